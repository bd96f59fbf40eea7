/*
 * An AMF envelope with a version, headers and bodies. The same bodies carry both the read request
 * data and the response object that is later written.
 */
package welmeto.message;

public class Message
{
  private int version;
  private Header[] headers;
  private Body[] bodies;

  public Message( int version, Header[] headers, Body[] bodies )
  {
    this.version = version;
    // A null header array becomes an empty one, so the writer can still write a header count of 0.
    this.headers = headers == null ? new Header[ 0 ] : headers;
    // Bodies are kept as given, so they must not be null; setResponseBodyData also needs at least
    // one.
    this.bodies = bodies;
  }

  public int getVersion()
  {
    return version;
  }

  public Header[] getHeaders()
  {
    return headers;
  }

  public Body[] getResponseBodies()
  {
    return bodies;
  }

  public void setResponseBodyData( Object data )
  {
    // Only the first body gets the response; any further bodies keep a null response object.
    bodies[ 0 ].setResponseObject( data );
  }

  /**
   * Collects one data object per body, in body order, as an Object[].
   */
  public Object getRequestBodyData()
  {
    Object[] data = new Object[ bodies.length ];

    for( int i = 0; i < bodies.length; i++ )
      data[ i ] = bodies[ i ].getDataObject();

    return data;
  }
}
