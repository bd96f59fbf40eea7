/*
 * Sends values through BlazeDS's AMF3 serializer and reads the bytes back with MessageDataReader
 * to check what the reader produces. readBack wraps a value in a response body, serializes it,
 * parses it, and adapts the result to plain Java objects. One test repeats values so that later
 * copies are written as AMF3 references. The other checks that the associative part of an array is
 * skipped.
 */
package welmeto.reader;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import flex.messaging.io.SerializationContext;
import flex.messaging.io.amf.ActionMessage;
import flex.messaging.io.amf.AmfMessageSerializer;
import flex.messaging.io.amf.MessageBody;
import flex.messaging.messages.AsyncMessage;
import welmeto.message.Message;
import welmeto.types.IAdaptingType;
import welmeto.util.ObjectFactories;
import welmeto.v3types.BodyHolder;
import welmeto.v3types.ClientBodyHolderFactory;

public class MessageDataReaderTest
{
  private static Object readBack( Object value, boolean mapsAsArrays ) throws Exception
  {
    SerializationContext context = new SerializationContext();
    // When true, BlazeDS writes a Map as an ECMA array rather than as an object.
    context.legacyMap = mapsAsArrays;
    ActionMessage message = new ActionMessage( 3 );
    message.addBody( new MessageBody( "/1/onResult", "null", value ) );
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    AmfMessageSerializer serializer = new AmfMessageSerializer();
    serializer.initialize( context, bytes, null );
    serializer.writeMessage( message );

    Message read = new MessageDataReader().readMessage( new ByteArrayInputStream( bytes.toByteArray() ) );
    // The parsed body data is cast to an array, and its first element is taken as an adapting
    // type. defaultAdapt then gives the value that was written.
    return ( (IAdaptingType) ( (Object[]) read.getRequestBodyData() )[ 0 ] ).defaultAdapt();
  }

  @Test
  public void referencesResolveToWhatTheyReferTo() throws Exception
  {
    ObjectFactories.addArgumentObjectFactory( BodyHolder.class.getName(), new ClientBodyHolderFactory() );
    Map<String, Object> map = new HashMap<String, Object>();
    map.put( "name", "same" );
    Date date = new Date( 1000 );
    AsyncMessage first = new AsyncMessage();
    first.setBody( "same" );
    AsyncMessage second = new AsyncMessage();
    second.setDestination( "chat" );

    // "same", map and date each appear twice, so their later copies are written as references; the
    // asserts read those later slots. The last value, -2^28 (-268435456), is the lowest integer
    // that AMF3's 29-bit integer encoding can hold.
    Object[] read = (Object[]) readBack( new Object[] { "same", map, map, date, date, first, second, -0x10000000 }, false );

    assertEquals( "same", read[ 0 ] );
    assertEquals( "same", ( (Map<?, ?>) read[ 2 ] ).get( "name" ) );
    assertEquals( date, read[ 4 ] );
    // The message body comes back wrapped in a holder whose body is an array. Its first element
    // still has to be adapted to give the string.
    assertEquals( "same", ( (ConcreteObject) ( (Object[]) ( (welmeto.v3types.AsyncMessage) read[ 5 ] ).body.body )[ 0 ] ).defaultAdapt() );
    assertEquals( "chat", ( (welmeto.v3types.AsyncMessage) read[ 6 ] ).destination );
    assertEquals( -0x10000000, read[ 7 ] );
  }

  @Test
  public void theAssociativePartOfAnArrayIsReadPast() throws Exception
  {
    // With maps written as arrays, this map has one string-keyed entry and no dense part, so it
    // reads as an empty array. "after" is read correctly only if the reader steps past that entry.
    Object[] read = (Object[]) readBack( new Object[] { Map.of( "k", 1 ), "after" }, true );

    assertArrayEquals( new Object[ 0 ], (Object[]) read[ 0 ] );
    assertEquals( "after", read[ 1 ] );
  }
}
