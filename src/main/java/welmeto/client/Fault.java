/*
 * Carries the message and detail of a failed call to an IResponder's errorHandler; both are set
 * once, in the constructor.
 */
package welmeto.client;

public class Fault
{
  private String message;
  private String detail;

  public Fault( String message, String detail )
  {
    this.message = message;
    this.detail = detail;
  }

  public String getMessage()
  {
    return message;
  }

  public String getDetail()
  {
    return detail;
  }
}
