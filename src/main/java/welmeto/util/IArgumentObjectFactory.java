/*
 * Builds a field's value from its unadapted read value; ObjectType picks the factory by the
 * field's type name.
 */
package welmeto.util;

import welmeto.types.IAdaptingType;

public interface IArgumentObjectFactory
{
  Object createObject( IAdaptingType argument );
}
