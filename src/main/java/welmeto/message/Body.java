package welmeto.message;

/**
 * One body of a message: the data object is what was read, the response object what is written.
 */
public class Body
{
  private String serviceURI;
  private String responseURI;
  /**
   * Written back exactly as stored, never measured, so -1 passes through unchanged.
   */
  private int length;
  private Object dataObject;
  private Object responseObject;

  /**
   * The response object starts null, so a body written without setResponseObject goes out as AMF3
   * null.
   */
  public Body( String serviceURI, String responseURI, int length, Object dataObject )
  {
    this.serviceURI = serviceURI;
    this.responseURI = responseURI;
    this.length = length;
    this.dataObject = dataObject;
  }

  public String getServiceURI()
  {
    return serviceURI;
  }

  public String getResponseURI()
  {
    return responseURI;
  }

  public int getLength()
  {
    return length;
  }

  public Object getDataObject()
  {
    return dataObject;
  }

  public Object getResponseObject()
  {
    return responseObject;
  }

  public void setResponseObject( Object responseObject )
  {
    this.responseObject = responseObject;
  }
}
