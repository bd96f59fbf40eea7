/*
 * Checks the bytes that HttpIOEngine.createRequest and Serializer produce by decoding them with
 * the Flex messaging AmfMessageDeserializer. Nothing is sent; the engine only builds request
 * bytes. It covers the remoting request, headers and message forms of createRequest, and a map of
 * boundary values written as a response body.
 */
package welmeto.client;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import flex.messaging.io.SerializationContext;
import flex.messaging.io.amf.ActionContext;
import flex.messaging.io.amf.ActionMessage;
import flex.messaging.io.amf.AmfMessageDeserializer;
import flex.messaging.messages.CommandMessage;
import flex.messaging.messages.RemotingMessage;
import welmeto.message.Body;
import welmeto.message.Message;
import welmeto.util.io.Serializer;
import welmeto.v3types.AsyncMessage;

public class RequestBytesTest
{
  private HttpIOEngine engine = new HttpIOEngine( "http://127.0.0.1:1/amf", 0, new IdInfo() );

  /**
   * Reads one ActionMessage from the bytes using the default serialization context.
   */
  private static ActionMessage decode( byte[] bytes ) throws Exception
  {
    AmfMessageDeserializer deserializer = new AmfMessageDeserializer();
    deserializer.initialize( SerializationContext.getSerializationContext(), new ByteArrayInputStream( bytes ), null );
    ActionMessage message = new ActionMessage();
    deserializer.readMessage( message, new ActionContext() );
    return message;
  }

  @Test
  public void aRemotingRequestDecodesAsARemotingMessage() throws Exception
  {
    // The destination in IdInfo is set, but the explicit "calc" is expected to be used instead.
    engine.getIdInfo().destination = "other";
    ActionMessage request = decode( engine.createRequest( "add", new Object[] { 2, 3.5, "x" }, "calc" ) );

    assertEquals( 1, request.getBodyCount() );
    RemotingMessage message = (RemotingMessage) request.getBody( 0 ).getData();
    assertEquals( "calc", message.getDestination() );
    assertEquals( "add", message.getOperation() );
    // 2 stays an Integer, 3.5 a Double and "x" a String.
    assertEquals( Arrays.asList( 2, 3.5, "x" ), message.getParameters() );
  }

  @Test
  public void headersAndTheMessageFormsDecode() throws Exception
  {
    welmeto.v3types.CommandMessage poll = new welmeto.v3types.CommandMessage();
    poll.operation = 2;

    // The header map is expected to be written as a header named token, and the body as an array
    // holding the one message.
    ActionMessage request = decode( engine.createRequest( poll, Map.of( "token", "t1" ) ) );
    assertEquals( "token", request.getHeader( 0 ).getName() );
    assertEquals( "t1", request.getHeader( 0 ).getData() );
    Object[] data = (Object[]) request.getBody( 0 ).getData();
    assertEquals( 1, data.length );
    assertEquals( 2, ( (CommandMessage) data[ 0 ] ).getOperation() );

    // The form without headers writes a header count of 0.
    assertEquals( 0, decode( engine.createRequest( new AsyncMessage() ) ).getHeaderCount() );

    Hashtable headers = new Hashtable();
    headers.put( "token", 7 );
    // With a Hashtable of headers, the integer 7 and the source "Calc" must decode as given.
    request = decode( engine.createRequest( "Calc", "add", new Object[ 0 ], headers ) );
    assertEquals( 7, request.getHeader( 0 ).getData() );
    assertEquals( "Calc", ( (RemotingMessage) request.getBody( 0 ).getData() ).getSource() );
  }

  @Test
  public void valuesAreWrittenAsAGatewayReadsThem() throws Exception
  {
    Map<String, Object> values = new LinkedHashMap<String, Object>();
    // The largest value that still fits an AMF3 integer.
    values.put( "largestInteger", 0x0FFFFFFF );
    // One past that range, so it is written as a double.
    values.put( "pastIntegers", 0x10000000 );
    // A negative value becomes 536670912 after the 29-bit mask, so it takes four bytes.
    values.put( "negative", -200000 );
    // A Long in range goes as an integer and is read back as an Integer.
    values.put( "long", 100000L );
    values.put( "double", 0.5 );
    // é takes two UTF-8 bytes, so the length prefix must count bytes.
    values.put( "text", "h\u00e9llo" );
    values.put( "date", new Date( 1234567890123L ) );
    // A primitive array is expected back as an Object[] of Booleans.
    values.put( "flags", new boolean[] { true, false } );
    // The list goes as an array, and its inner map as an anonymous object.
    values.put( "list", List.of( "a", Map.of( "k", "v" ) ) );
    // A null value must still be written, so its key is present when read back.
    values.put( "none", null );
    // Null headers give a header count of 0; the body has no data, and its response is set on the
    // next line.
    Message message = new Message( 3, null, new Body[] { new Body( "null", "/1", -1, null ) } );
    message.setResponseBodyData( values );

    // The anonymous object written for the map is decoded as a Map.
    Map<?, ?> read = (Map<?, ?>) decode( Serializer.toBytes( message ) ).getBody( 0 ).getData();

    assertEquals( 0x0FFFFFFF, read.get( "largestInteger" ) );
    // It is read back as the Double 268435456.0.
    assertEquals( (double) 0x10000000, read.get( "pastIntegers" ) );
    assertEquals( -200000, read.get( "negative" ) );
    assertEquals( 100000, read.get( "long" ) );
    assertEquals( 0.5, read.get( "double" ) );
    assertEquals( "h\u00e9llo", read.get( "text" ) );
    assertEquals( new Date( 1234567890123L ), read.get( "date" ) );
    assertArrayEquals( new Object[] { true, false }, (Object[]) read.get( "flags" ) );
    assertEquals( "v", ( (Map<?, ?>) ( (Object[]) read.get( "list" ) )[ 1 ] ).get( "k" ) );
    assertTrue( read.containsKey( "none" ) );
  }
}
