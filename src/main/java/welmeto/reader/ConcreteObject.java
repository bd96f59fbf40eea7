package welmeto.reader;

import welmeto.types.IAdaptingType;

/**
 * A value that needs no adapting: undefined and null, booleans, numbers, strings and dates.
 */
public class ConcreteObject implements IAdaptingType
{
  private Object value;

  /**
   * Kept as read. defaultAdapt returns this same object on every call.
   */
  public ConcreteObject( Object value )
  {
    this.value = value;
  }

  public Object defaultAdapt()
  {
    return value;
  }
}
