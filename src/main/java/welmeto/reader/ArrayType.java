package welmeto.reader;

import welmeto.types.IAdaptingType;

/**
 * An array as read: its elements are kept as adapting types.
 */
public class ArrayType implements IAdaptingType
{
  private Object[] array;

  public ArrayType( Object[] array )
  {
    this.array = array;
  }

  public Object[] getArray()
  {
    return array;
  }

  /**
   * Every element must be an adapting type. Each call builds a fresh array and leaves the read
   * array untouched.
   */
  public Object defaultAdapt()
  {
    Object[] adapted = new Object[ array.length ];

    for( int i = 0; i < array.length; i++ )
      adapted[ i ] = ( (IAdaptingType) array[ i ] ).defaultAdapt();

    return adapted;
  }
}
