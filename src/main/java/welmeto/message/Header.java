/*
 * One header of an AMF envelope, fixed at construction. The value stays a read IAdaptingType;
 * MessageWriter writes its defaultAdapt result after the AMF3 switch marker, following the name,
 * flag and length.
 */
package welmeto.message;

import welmeto.types.IAdaptingType;

public class Header
{
  private String name;
  private boolean mustUnderstand;
  private int length;
  /**
   * Kept unadapted, so it is only turned into a Java object when it is written.
   */
  private IAdaptingType value;

  public Header( String name, boolean mustUnderstand, int length, IAdaptingType value )
  {
    this.name = name;
    this.mustUnderstand = mustUnderstand;
    this.length = length;
    this.value = value;
  }

  public String getName()
  {
    return name;
  }

  public boolean getMustUnderstand()
  {
    return mustUnderstand;
  }

  public int getLength()
  {
    return length;
  }

  public IAdaptingType getValue()
  {
    return value;
  }
}
