// Part of the AMF gateway stand-in: the service object its remoting calls reach.
package gateway;

public class Calculator
{
  public int add( int a, int b )
  {
    return a + b;
  }

  public int[] range( int count )
  {
    int[] values = new int[ count ];

    for( int i = 0; i < count; i++ )
      values[ i ] = i + 1;

    return values;
  }

  public void fail( String message )
  {
    throw new IllegalArgumentException( message );
  }
}
