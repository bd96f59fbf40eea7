/*
 * Error reply; isError answers true instead of V3Message's false.
 */
package welmeto.v3types;

public class ErrMessage extends AckMessage
{
  public String faultString;
  public String faultDetail;

  public boolean isError()
  {
    return true;
  }
}
