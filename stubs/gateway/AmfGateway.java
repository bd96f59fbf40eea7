// A stand-in for an AMF gateway server, for the tests and the example: the project holds no gateway.
// AMF is read and written by Apache BlazeDS's serialization.
package gateway;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import flex.messaging.io.SerializationContext;
import flex.messaging.io.amf.ActionContext;
import flex.messaging.io.amf.ActionMessage;
import flex.messaging.io.amf.AmfMessageDeserializer;
import flex.messaging.io.amf.AmfMessageSerializer;
import flex.messaging.io.amf.MessageBody;
import flex.messaging.io.amf.translator.ASTranslator;
import flex.messaging.messages.AcknowledgeMessage;
import flex.messaging.messages.AsyncMessage;
import flex.messaging.messages.CommandMessage;
import flex.messaging.messages.ErrorMessage;
import flex.messaging.messages.Message;
import flex.messaging.messages.RemotingMessage;

/**
 * Answers remoting calls on a service object, queues published messages and hands them to polls.
 */
public class AmfGateway
{
  private final HttpServer server;
  private final Object service;
  private final String dsId = UUID.randomUUID().toString();
  private final List<AsyncMessage> queue = new ArrayList<AsyncMessage>();

  public AmfGateway( Object service ) throws IOException
  {
    this.service = service;
    server = HttpServer.create( new InetSocketAddress( InetAddress.getLoopbackAddress(), 0 ), 0 );
    server.createContext( "/amf", this::handle );
    server.start();
  }

  public String getURL()
  {
    return "http://127.0.0.1:" + server.getAddress().getPort() + "/amf";
  }

  public void stop()
  {
    server.stop( 0 );
  }

  private void handle( HttpExchange exchange ) throws IOException
  {
    try
    {
      SerializationContext context = SerializationContext.getSerializationContext();
      AmfMessageDeserializer deserializer = new AmfMessageDeserializer();
      deserializer.initialize( context, exchange.getRequestBody(), null );
      ActionMessage request = new ActionMessage();
      deserializer.readMessage( request, new ActionContext() );

      MessageBody body = request.getBody( 0 );
      Object data = body.getData();
      Message message = (Message) ( data instanceof Object[] ? ( (Object[]) data )[ 0 ] : data instanceof List ? ( (List) data ).get( 0 ) : data );
      Message reply = answer( message );
      reply.setClientId( message.getClientId() != null ? message.getClientId() : UUID.randomUUID().toString() );
      reply.setHeader( "DSId", dsId );

      ActionMessage response = new ActionMessage( 3 );
      response.addBody( new MessageBody( body.getResponseURI() + ( reply instanceof ErrorMessage ? "/onStatus" : "/onResult" ), "null", reply ) );
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      AmfMessageSerializer serializer = new AmfMessageSerializer();
      serializer.initialize( context, bytes, null );
      serializer.writeMessage( response );

      exchange.getResponseHeaders().set( "Content-Type", "application/x-amf" );
      exchange.sendResponseHeaders( 200, bytes.size() );
      try( OutputStream out = exchange.getResponseBody() )
      {
        bytes.writeTo( out );
      }
    }
    catch( Exception e )
    {
      e.printStackTrace();
      exchange.sendResponseHeaders( 500, -1 );
    }
    finally
    {
      exchange.close();
    }
  }

  private Message answer( Message message ) throws Exception
  {
    AcknowledgeMessage ack = new AcknowledgeMessage();

    if( message instanceof RemotingMessage )
    {
      RemotingMessage call = (RemotingMessage) message;
      Object[] args = call.getParameters().toArray();

      for( Method method : service.getClass().getMethods() )
        if( method.getName().equals( call.getOperation() ) && method.getParameterCount() == args.length )
        {
          for( int i = 0; i < args.length; i++ )
            args[ i ] = new ASTranslator().convert( args[ i ], method.getParameterTypes()[ i ] );

          try
          {
            ack.setBody( method.invoke( service, args ) );
          }
          catch( InvocationTargetException e )
          {
            ErrorMessage error = new ErrorMessage();
            error.faultString = e.getCause().getMessage();
            return error;
          }
          return ack;
        }

      throw new NoSuchMethodException( call.getOperation() );
    }

    if( message instanceof CommandMessage )
    {
      if( ( (CommandMessage) message ).getOperation() != CommandMessage.POLL_OPERATION || queue.isEmpty() )
        return ack;

      CommandMessage messages = new CommandMessage();
      messages.setBody( queue.toArray() );
      queue.clear();
      return messages;
    }

    // A message that is neither a call nor a command is queued and handed to the next poll from
    // any client, unlike a BlazeDS message broker, which delivers only to subscribers of its
    // destination.
    queue.add( (AsyncMessage) message );
    return ack;
  }
}
