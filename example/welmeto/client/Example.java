/*
 * Starts an AmfGateway around a Calculator and points an HttpIOEngine at its URL with the
 * "calculator" destination. It makes three remoting calls, then subscribes to "chat", publishes a
 * string body and an array body there, and polls. Each call gets its own Printer, which prints its
 * label with the adapted response or the fault message. The gateway is stopped at the end, after
 * every request has been sent.
 */
package welmeto.client;

import java.util.Arrays;

import gateway.AmfGateway;
import gateway.Calculator;
import welmeto.v3types.AsyncMessage;
import welmeto.v3types.BodyHolder;
import welmeto.v3types.CommandMessage;

/**
 * Calls the gateway stand-in from stubs/ through HttpIOEngine and prints what the responders get.
 */
public class Example
{
  static class Printer implements IResponder
  {
    private String label;

    Printer( String label )
    {
      this.label = label;
    }

    public void responseHandler( Object adaptedObject )
    {
      // The cast expects every adapted response to be an array, as RemoteInvocationTest also
      // expects of invoke; any other value throws ClassCastException here.
      System.out.println( label + ": " + Arrays.deepToString( (Object[]) adaptedObject ) );
    }

    public void errorHandler( Fault fault )
    {
      System.out.println( label + " failed: " + fault.getMessage() );
    }
  }

  /**
   * Adds nothing but the IBasicMessagingResponder marker, so the poll below gets the bodies of the
   * pending messages rather than the messages themselves.
   */
  static class MessagePrinter extends Printer implements IBasicMessagingResponder
  {
    MessagePrinter( String label )
    {
      super( label );
    }
  }

  public static void main( String[] args ) throws Exception
  {
    AmfGateway gateway = new AmfGateway( new Calculator() );
    IdInfo idInfo = new IdInfo();
    idInfo.destination = "calculator";
    HttpIOEngine engine = new HttpIOEngine( gateway.getURL(), 5000, idInfo );

    engine.invoke( null, "add", new Object[] { 2, 3 }, new Printer( "add(2, 3)" ), new AsyncStreamSetInfo() );
    engine.invoke( null, "range", new Object[] { 4 }, new Printer( "range(4)" ), new AsyncStreamSetInfo() );
    engine.invoke( null, "fail", new Object[] { "no such number" }, new Printer( "fail" ), new AsyncStreamSetInfo() );

    // The operation is left at 0, which the CommandMessage comment gives as subscribe.
    CommandMessage subscribe = new CommandMessage();
    subscribe.destination = "chat";
    engine.sendRequest( subscribe, new Printer( "subscribe" ) );

    for( Object body : new Object[] { "hello", new Object[] { 1, 2 } } )
    {
      AsyncMessage message = new AsyncMessage();
      message.destination = "chat";
      message.body = new BodyHolder();
      message.body.body = body;
      engine.sendRequest( message, new Printer( "publish" ) );
    }

    CommandMessage poll = new CommandMessage();
    poll.destination = "chat";
    // Operation 2 polls for the messages published above.
    poll.operation = 2;
    engine.sendRequest( poll, new MessagePrinter( "poll" ) );

    gateway.stop();
  }
}
