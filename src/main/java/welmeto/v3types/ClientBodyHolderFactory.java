package welmeto.v3types;

import welmeto.reader.ArrayType;
import welmeto.types.IAdaptingType;
import welmeto.util.IArgumentObjectFactory;

/**
 * Builds the body of a read message as an array whose first element is the value: the raw elements
 * of an array, else the value's adapting type.
 */
public class ClientBodyHolderFactory implements IArgumentObjectFactory
{
  public Object createObject( IAdaptingType argument )
  {
    BodyHolder holder = new BodyHolder();
    // For an array, the elements stay unadapted adapting types. The one-element wrapper is added
    // in every case.
    holder.body = new Object[] { argument instanceof ArrayType ? ( (ArrayType) argument ).getArray() : argument };
    return holder;
  }
}
