/*
 * Sends AMF3 requests to an HTTP gateway and hands the decoded reply to a responder. Both invoke
 * and sendRequest open a fresh connection per call, POST bytes from a createRequest overload,
 * record them with the responder in an AsyncStreamSetInfo, and then pass the response stream to
 * processAMFResponse. That method decodes the first body as a V3Message and copies the DSId and
 * client id into the shared IdInfo the first time they appear. It then routes errors to
 * errorHandler, and passes results to responseHandler after adapting and unwrapping them, and
 * flattening them for messaging responders.
 */
package welmeto.client;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;

import welmeto.message.Body;
import welmeto.message.Header;
import welmeto.message.Message;
import welmeto.reader.ConcreteObject;
import welmeto.reader.MessageDataReader;
import welmeto.types.IAdaptingType;
import welmeto.util.IArgumentObjectFactory;
import welmeto.util.ObjectFactories;
import welmeto.util.io.Serializer;
import welmeto.v3types.AckMessage;
import welmeto.v3types.AsyncMessage;
import welmeto.v3types.BodyHolder;
import welmeto.v3types.CommandMessage;
import welmeto.v3types.ErrMessage;
import welmeto.v3types.ReqMessage;
import welmeto.v3types.V3Message;
import welmeto.writer.MessageWriter;
import welmeto.writer.amf.AmfV3Formatter;

/**
  * AMF binary over HTTP transport engine.
  */

public class HttpIOEngine
{
  private String gatewayURL;
  /**
   * Read timeout in milliseconds given to URLConnection.setReadTimeout; zero means the read waits
   * indefinitely.
   */
  private int soTimeout = 0;
  /**
   * Shared state: the remoting createRequest reads its destination, and processAMFResponse fills
   * dsId and clientId while they are still null.
   */
  private IdInfo idInfo;

  public HttpIOEngine( String gatewayURL, int soTimeout, IdInfo idInfo )
  {
    this.gatewayURL = gatewayURL;
    this.soTimeout = soTimeout;
    this.idInfo = idInfo;
  }

  public String getGatewayURL()
  {
    return gatewayURL;
  }

  public IdInfo getIdInfo()
  {
    return idInfo;
  }

  /**
   * Synchronous call: builds a remoting request with a null header table, posts it, and returns
   * only after the response has been processed and the responder invoked.
   */
  public void invoke( String classPath, String methodName, Object[] parameters, IResponder responder, AsyncStreamSetInfo asyncStreamSetInfo ) throws Exception
  {
    URL url = new URL( gatewayURL );
    
    URLConnection connection = url.openConnection();
    connection.setReadTimeout( soTimeout );
    connection.setDoOutput( true );

    // Non-HTTP URL schemes skip setting the request method.
    if( connection instanceof HttpURLConnection )
      ((HttpURLConnection) connection).setRequestMethod( "POST" );

    connection.setRequestProperty( "Content-type", "application/x-amf" );
    
    byte[] requestBytes = createRequest( classPath, methodName, parameters, null );
    asyncStreamSetInfo.requestBytes = requestBytes;
    
    // A null responder is replaced so processAMFResponse can call a handler without checking for
    // null.
    if( responder != null )
      asyncStreamSetInfo.responder = responder;
    else
      asyncStreamSetInfo.responder = new DefaultResponder();

    // Closing the output stream finishes the request body; getInputStream then waits for the
    // reply, subject to the read timeout.
    OutputStream outputStream  = connection.getOutputStream();
    outputStream.write( requestBytes );
    outputStream.close();

    InputStream inputStream = connection.getInputStream();

    processAMFResponse( inputStream, asyncStreamSetInfo );
    inputStream.close();
  }
  
  /**
   * Posts a prebuilt V3 message; for a CommandMessage its operation code is recorded so
   * processAMFResponse can drop a bare acknowledgement of operation 2.
   */
  public void sendRequest( V3Message v3Msg, IResponder responder ) throws IOException
    {
      try
        {
          byte[] requestBytes = createRequest( v3Msg );
          AsyncStreamSetInfo asyncStreamSetInfo = new AsyncStreamSetInfo();
          
          if( v3Msg instanceof CommandMessage )
            asyncStreamSetInfo.operation = ((CommandMessage)v3Msg).operation;          
          
          URL url = new URL( gatewayURL );

          URLConnection connection = url.openConnection();
          connection.setReadTimeout( soTimeout );
          connection.setDoOutput( true );

          if( connection instanceof HttpURLConnection )
            ((HttpURLConnection) connection).setRequestMethod( "POST" );

          connection.setRequestProperty( "Content-type", "application/x-amf" );

          asyncStreamSetInfo.requestBytes = requestBytes;

          if( responder != null )
            asyncStreamSetInfo.responder = responder;
          else
            asyncStreamSetInfo.responder = new DefaultResponder();

          OutputStream outputStream = connection.getOutputStream();
          outputStream.write( requestBytes );
          outputStream.close();

          InputStream inputStream = connection.getInputStream();

          processAMFResponse( inputStream, asyncStreamSetInfo );
          inputStream.close();
        }
      catch( Exception e )
        {
          // Any failure, including one thrown by the responder, is printed and rethrown as an
          // IOException carrying only the original's text.
          e.printStackTrace();
          throw new IOException( e.toString() );
        }
    }
  
  /**
   * Leaves this engine's IdInfo untouched by encoding through a throwaway engine whose IdInfo
   * holds only the given destination; classPath is null so no source is set, and the empty
   * Hashtable gives a zero-length header array.
   */
  public byte[] createRequest( String methodName, Object[] args, String destination ) throws Exception
    {
      IdInfo requestIdInfo = new IdInfo();
      requestIdInfo.destination = destination;
      return new HttpIOEngine( gatewayURL, soTimeout, requestIdInfo ).createRequest( null, methodName, args, new Hashtable() );
    }
  
  public byte[] createRequest( V3Message v3Msg ) throws Exception
    {
      return createRequest( v3Msg, null );
    }
    
    /**
     * Wraps an already built V3 message in a version 3 envelope; each map entry becomes a Header
     * wrapping its value in a ConcreteObject, and a null map gives an empty header array.
     */
    public byte[] createRequest( V3Message v3Msg, Map<String, Object> headers ) throws Exception
      {    
        Header[] headersArray = null;
        
        if( headers != null )
          {
            headersArray = new Header[headers.size()];

            int i = 0;
            for( String headerName : headers.keySet() )
            {
              headersArray[ i ] = new Header( headerName, false, -1, new ConcreteObject( headers.get( headerName ) ) );
              i++;
            }
          }
        else
          {
            headersArray = new Header[0];
          }
  
        Body bodiesArray[] = new Body[ 1 ];
        // Target and response strings are the literal "null"; the real payload is attached
        // afterwards through setResponseBodyData.
        bodiesArray[ 0 ] = new Body( "null", "null", -1, null );
  
        Message request = new Message( 3, headersArray, bodiesArray );
        request.setResponseBodyData( new Object[] { v3Msg } );
        return Serializer.toBytes( request );
      }  
    
    /**
     * Builds an AMF3 request carrying a remoting message for the given method.
     */
    public byte[] createRequest( String classPath, String methodName, Object[] args, Hashtable headers ) throws Exception
      {    
        Header[] headersArray = null;
        
        // Unlike the V3Message overload, a null table leaves headersArray null rather than empty.
        if( headers != null )
          {
            headersArray = new Header[headers.size()];
    
            Enumeration keys = headers.keys();
            int i = 0;
            String headerName;
            while( keys.hasMoreElements() )
            {
              headerName = (String) keys.nextElement();
              headersArray[ i ] = new Header( headerName, false, -1, new ConcreteObject( headers.get( headerName ) ) );
              i++;
            }
          }
        
        Body bodiesArray[] = new Body[ 1 ];
        
        // The argument array becomes the remoting body, methodName the operation, and classPath,
        // when given, the source.
        ReqMessage bodyMessage = new ReqMessage();
        bodyMessage.body = new BodyHolder();
        bodyMessage.body.body = args;
        
        bodyMessage.destination = idInfo.destination;
        
        if( classPath != null )
        	bodyMessage.source = classPath;
        
        bodyMessage.operation = methodName;
        
        bodiesArray[ 0 ] = new Body( "null", "null", -1, null );
    
        Message request = new Message( 3, headersArray, bodiesArray );
        request.setResponseBodyData( bodyMessage );

        AmfV3Formatter formatter = new AmfV3Formatter();
        MessageWriter.writeObject( request, formatter );
        
        // The bytes are read out before cleanup, which is the formatter's last use here.
        byte[] requestBytes = formatter.getBytes();
        
        formatter.cleanup();
        
        return requestBytes;
    }
  
  /**
   * Expects the reply's first body to adapt to a V3Message whose body is an array holding the
   * return value at index 0.
   */
  protected void processAMFResponse( InputStream streamResponse, AsyncStreamSetInfo asyncStreamSetInfo ) throws Exception
  {
    MessageDataReader parser = new MessageDataReader();

    Message responseObject = parser.readMessage(streamResponse);
    Object[] responseData = (Object[]) responseObject.getRequestBodyData();
    
    // The BodyHolder factory is registered before defaultAdapt runs, and is registered again on
    // every response.
    ObjectFactories.addArgumentObjectFactory( BodyHolder.class.getName(), createArgumentFactory( "welmeto.v3types.ClientBodyHolderFactory" ) );
    
    V3Message v3 = (V3Message)( (IAdaptingType)responseData[0] ).defaultAdapt();
    
    String incomingDSID = (String)v3.headers.get( "DSId" );
    
    // Ids are taken only while the stored values are null, so the first reply carrying them fixes
    // them for later calls sharing this IdInfo.
    if( idInfo != null && idInfo.dsId == null && incomingDSID != null  )
      idInfo.dsId = incomingDSID;
    
    if( idInfo != null && idInfo.clientId == null )
      idInfo.clientId = (String)v3.clientId;
    
    if( v3.isError() )
      {
        ErrMessage errorMessage = (ErrMessage)v3;
        Fault fault = new Fault( errorMessage.faultString, errorMessage.faultDetail );
        
        asyncStreamSetInfo.responder.errorHandler( fault );
      }
    else
      {
        // An acknowledgement of a command with operation 2 carries no result, so processing stops
        // without calling the responder.
        if( v3 instanceof AckMessage && asyncStreamSetInfo != null && asyncStreamSetInfo.operation != null && asyncStreamSetInfo.operation.intValue() == 2 )
          return;
                
        Object returnValue = ((Object[])v3.body.body)[ 0 ];
        
        Object[] adaptedObject;
        
        // Array results are adapted element by element and wrapped once, so a three-element reply
        // becomes {[a,b,c]}; a single value becomes {value}.
        if( returnValue.getClass().isArray() )
          {
            Object[] returnValueArray = (Object[])returnValue;
            Object[] values = new Object[ returnValueArray.length ];
            
            for( int i=0; i < values.length; i++ )
              values[ i ] = ( (IAdaptingType)returnValueArray[ i ] ).defaultAdapt();
            
            adaptedObject = new Object[] { values };
          }
        else
          adaptedObject = new Object[] { ( (IAdaptingType)returnValue ).defaultAdapt() };
        
        // When the result is a non-empty array whose first element is an AsyncMessage, each
        // message's body array is replaced by its first element and the messages themselves become
        // the argument array.
        if( adaptedObject[ 0 ] instanceof Object[] && ( (Object[])adaptedObject[ 0 ] ).length > 0 && ( (Object[])adaptedObject[ 0 ] )[ 0 ] instanceof AsyncMessage )
          {
            Object[] messages = (Object[])adaptedObject[ 0 ];
                        
            for( Object message : messages )
              {
                AsyncMessage mes = (AsyncMessage)message;
                mes.body.body = ( (Object[])mes.body.body )[ 0 ];
              }
        
            adaptedObject = messages;          
          }
              
        // Messaging responders receive the body values flattened out of the messages instead.
        if( asyncStreamSetInfo.responder instanceof IBasicMessagingResponder ){
          adaptedObject = adaptMessages( adaptedObject ).toArray();
        }

        asyncStreamSetInfo.responder.responseHandler( adaptedObject );
      }
  }
  
  /**
   * Recursively flattens arrays and AsyncMessages into a list of adapted body values; a non-array
   * message body counts as a one-element array, values that are not IAdaptingType are dropped, and
   * anything that is neither array nor AsyncMessage yields an empty list.
   */
  private ArrayList adaptMessages( Object adaptedObject )
    {
      ArrayList adaptedMessages = new ArrayList();
    
      if( adaptedObject instanceof Object[] )
        {
          Object[] messages = (Object[])adaptedObject;
          
          for( Object message : messages )
            adaptedMessages.addAll( adaptMessages( message ) );
          }
      else if( adaptedObject instanceof AsyncMessage )
        {
          AsyncMessage asyncMessage = (AsyncMessage)adaptedObject;
          
          if( asyncMessage.body.body instanceof Object[] )
            adaptedObject = asyncMessage.body.body;
          else
            adaptedObject = new Object[] { asyncMessage.body.body };
          
          Object[] bodyValues = (Object[])adaptedObject;
          
          for( Object bodyValue : bodyValues )
            if( bodyValue instanceof IAdaptingType )
              adaptedMessages.add( ( (IAdaptingType)bodyValue ).defaultAdapt() );        
        }
      
      return adaptedMessages;
    }
  
  /**
   * Loads the named class and instantiates it through its no-argument constructor; any reflection
   * failure propagates to processAMFResponse's caller.
   */
  private IArgumentObjectFactory createArgumentFactory( String factoryName ) throws ClassNotFoundException, IllegalAccessException, InstantiationException {
    return (IArgumentObjectFactory) Class.forName(factoryName).newInstance();
  }
  
}
