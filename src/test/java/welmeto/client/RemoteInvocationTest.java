/*
 * Tests remoting calls through an HttpIOEngine against an AmfGateway that wraps a Calculator, with
 * the destination "calculator". The responder puts results and faults in separate lists, so each
 * test can check which handler ran. The tests cover a return value wrapped in an Object[], an
 * adapted array return, a thrown exception's message as the Fault, a null responder, and the ids
 * kept in IdInfo.
 */
package welmeto.client;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import gateway.AmfGateway;
import gateway.Calculator;

public class RemoteInvocationTest
{
  private AmfGateway gateway;
  private IdInfo idInfo = new IdInfo();
  private HttpIOEngine engine;
  private List<Object> responses = new ArrayList<Object>();
  private List<Fault> faults = new ArrayList<Fault>();

  private IResponder responder = new IResponder()
  {
    public void responseHandler( Object adaptedObject )
    {
      responses.add( adaptedObject );
    }

    public void errorHandler( Fault fault )
    {
      faults.add( fault );
    }
  };

  @Before
  public void start() throws Exception
  {
    gateway = new AmfGateway( new Calculator() );
    // Set on the shared idInfo, which the last test also reads the ids back from.
    idInfo.destination = "calculator";
    engine = new HttpIOEngine( gateway.getURL(), 5000, idInfo );
  }

  @After
  public void stop()
  {
    gateway.stop();
  }

  private void invoke( String method, Object... args ) throws Exception
  {
    // The Calculator class name is passed as the source.
    engine.invoke( Calculator.class.getName(), method, args, responder, new AsyncStreamSetInfo() );
  }

  @Test
  public void invokeHandsTheReturnValueToTheResponder() throws Exception
  {
    invoke( "add", 2, 3 );

    // The sum 5 arrives wrapped in a one-element array.
    assertArrayEquals( new Object[] { 5 }, (Object[]) responses.get( 0 ) );
    assertTrue( faults.isEmpty() );
  }

  @Test
  public void anArrayReturnValueIsWrappedAndAdapted() throws Exception
  {
    invoke( "range", 3 );

    // The returned array arrives adapted to an Object[] inside the wrapper.
    assertArrayEquals( new Object[] { new Object[] { 1, 2, 3 } }, (Object[]) responses.get( 0 ) );
  }

  @Test
  public void aThrowingMethodReachesOnlyTheErrorHandler() throws Exception
  {
    invoke( "fail", "no luck" );

    assertTrue( responses.isEmpty() );
    // The exception's message becomes the Fault message.
    assertEquals( "no luck", faults.get( 0 ).getMessage() );
  }

  @Test
  public void aNullResponderDoesNotFailTheCall() throws Exception
  {
    AsyncStreamSetInfo info = new AsyncStreamSetInfo();
    // Both calls share the info object; the test expects a DefaultResponder to be stored in it,
    // which prints the failed call's fault to standard error.
    engine.invoke( null, "fail", new Object[] { "dropped" }, null, info );
    engine.invoke( null, "add", new Object[] { 1, 1 }, null, info );

    assertTrue( info.responder instanceof DefaultResponder );
  }

  @Test
  public void idInfoTakesIdsFromTheFirstReplyAndKeepsThem() throws Exception
  {
    invoke( "add", 1, 1 );
    String dsId = idInfo.dsId;
    String clientId = idInfo.clientId;
    assertNotNull( dsId );
    assertNotNull( clientId );

    // The second reply must not replace a dsId that is already set, and the clientId must stay the
    // same.
    idInfo.dsId = "mine";
    invoke( "add", 1, 1 );
    assertEquals( "mine", idInfo.dsId );
    assertEquals( clientId, idInfo.clientId );
  }
}
