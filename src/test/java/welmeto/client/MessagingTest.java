/*
 * Tests publish, subscribe and poll on "chat" through an HttpIOEngine against a fresh AmfGateway
 * for each test. Responder puts each adapted response into the shared list and fails the test on
 * any fault. The tests expect these results. A subscribe replies with an empty array. A
 * basic-messaging poll gets the published bodies in one flat array, while a plain responder gets
 * the messages with unadapted bodies. An empty poll calls no responder. A request to a stopped
 * gateway throws IOException.
 */
package welmeto.client;

import static org.junit.Assert.*;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import gateway.AmfGateway;
import welmeto.reader.ConcreteObject;
import welmeto.v3types.AsyncMessage;
import welmeto.v3types.BodyHolder;
import welmeto.v3types.CommandMessage;
import welmeto.v3types.V3Message;

public class MessagingTest
{
  private AmfGateway gateway;
  private HttpIOEngine engine;
  private List<Object> responses = new ArrayList<Object>();

  /**
   * An inner class, so that it can add to this test's responses.
   */
  private class Responder implements IBasicMessagingResponder
  {
    public void responseHandler( Object adaptedObject )
    {
      responses.add( adaptedObject );
    }

    public void errorHandler( Fault fault )
    {
      fail( fault.getMessage() );
    }
  }

  @Before
  public void start() throws Exception
  {
    gateway = new AmfGateway( null );
    // Each test gets its own IdInfo, so no ids carry over between tests.
    engine = new HttpIOEngine( gateway.getURL(), 5000, new IdInfo() );
  }

  @After
  public void stop()
  {
    gateway.stop();
  }

  private V3Message command( int operation )
  {
    CommandMessage command = new CommandMessage();
    command.destination = "chat";
    command.operation = operation;
    return command;
  }

  private void publish( Object body ) throws IOException
  {
    AsyncMessage message = new AsyncMessage();
    message.destination = "chat";
    message.body = new BodyHolder();
    message.body.body = body;
    engine.sendRequest( message, new Responder() );
  }

  @Test
  public void publishedMessagesReachAPollAsTheirBodies() throws Exception
  {
    engine.sendRequest( command( 0 ), new Responder() );
    // The subscribe reply is expected to be an empty array.
    assertEquals( 0, ( (Object[]) responses.remove( 0 ) ).length );

    publish( "a" );
    publish( new Object[] { 1, 2 } );
    // The publish replies also land in responses; clearing them puts the poll reply at index 0.
    responses.clear();
    engine.sendRequest( command( 2 ), new Responder() );

    // The string gives one element and the published array gives its two elements.
    assertArrayEquals( new Object[] { "a", 1, 2 }, (Object[]) responses.get( 0 ) );
  }

  @Test
  public void aPlainResponderGetsTheMessagesWithTheirFirstBodyElement() throws Exception
  {
    publish( "a" );
    publish( new Object[] { 1, 2 } );
    engine.sendRequest( command( 2 ), new IResponder()
    {
      public void responseHandler( Object adaptedObject )
      {
        responses.add( adaptedObject );
      }

      public void errorHandler( Fault fault )
      {
      }
    } );

    // The two publish replies take indexes 0 and 1, so the poll reply is at 2.
    Object[] messages = (Object[]) responses.get( 2 );
    assertEquals( 2, messages.length );
    // A plain responder gets the message bodies unread: the string is still a ConcreteObject until
    // it is adapted.
    assertEquals( "a", ( (ConcreteObject) ( (AsyncMessage) messages[ 0 ] ).body.body ).defaultAdapt() );
    assertEquals( 2, ( (Object[]) ( (AsyncMessage) messages[ 1 ] ).body.body ).length );
  }

  @Test
  public void anEmptyPollDoesNotCallTheResponder() throws Exception
  {
    engine.sendRequest( command( 2 ), new Responder() );

    // With nothing published, the poll must not reach responseHandler at all; an empty array would
    // also fail this check.
    assertTrue( responses.isEmpty() );
  }

  @Test( expected = IOException.class )
  public void sendRequestWhereNothingListensThrows() throws Exception
  {
    // The URL is kept before the stop so that a new engine can aim at the closed port.
    String url = gateway.getURL();
    gateway.stop();
    new HttpIOEngine( url, 5000, new IdInfo() ).sendRequest( command( 0 ), null );
  }
}
