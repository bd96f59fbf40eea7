/*
 * Turns a response message into JSON-RPC text built up in one JsonTextWriter. beginWriteMessage
 * opens the envelope, writes the version marker and id, and leaves a "result" or "error" member
 * open. The serializer then calls the write and begin/end methods to fill in the body value,
 * endWriteMessage closes the envelope, and getBytes returns the text as UTF-8. A stack holds one
 * set per open object or array, collecting the date strings written by writeDate(long), and
 * writeDatesMeta emits and pops that set when the scope closes, so begin and end calls must pair.
 * Most writer failures are logged rather than rethrown.
 */
package welmeto.writer.jsonrpc;

import java.io.IOException;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Stack;

import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

import welmeto.ORBConstants;
import welmeto.exceptions.ServiceException;
import welmeto.message.Body;
import welmeto.message.Message;
import welmeto.protocols.jsonrpc.JsonTextWriter;
import welmeto.protocols.jsonrpc.JsonWriterBracket;
import welmeto.reader.jsonrpc.ObjectReader;
import welmeto.util.log.ILoggingConstants;
import welmeto.util.log.Log;
import welmeto.writer.IObjectSerializer;
import welmeto.writer.IProtocolFormatter;
import welmeto.writer.ITypeWriter;
import welmeto.writer.MessageWriter;
import welmeto.writer.ObjectSerializer;
import welmeto.writer.ReferenceCache;

public class JsonRPCFormatter implements IProtocolFormatter
{
  private ObjectSerializer objectSerializer;
  /**
   * Set in beginWriteMessage when the first response body holds an Exception; it decides whether
   * the open member is "error" or "result".
   */
  private boolean fault;
  /**
   * Filled by addCachedWriter and read by getCachedWriter/hasCachedWriter; kept apart from
   * customWriters, which getWriter reads.
   */
  private HashMap<Class, ITypeWriter> cachedWriters;
  private ReferenceCache referenceCache;
  private JsonTextWriter writer;
  /**
   * One set per open object or array, pushed by beginWriteObject()/beginWriteArray and popped by
   * writeDatesMeta; a set, so the same date string written twice in a scope is listed once.
   */
  private Stack<HashSet<String>> serializedStrings;

  /**
   * Character length of the output text at beginSelectCacheObject, used as the start of the slice
   * endSelectCacheObject returns.
   */
  private int beginSelectBytesIndex;
  /**
   * Looked up by exact class, so getWriter returns null for any type not registered here,
   * including Number subclasses other than the ones listed.
   */
  private HashMap<Class,ITypeWriter> customWriters;

  public JsonRPCFormatter()
  {
    cachedWriters = new HashMap<Class, ITypeWriter>();
    serializedStrings = new Stack<HashSet<String>>();
    customWriters = new HashMap<Class, ITypeWriter>();

    objectSerializer = new ObjectSerializer();
    referenceCache = new ReferenceCache();
    writer = new JsonTextWriter();

    // A single JsonNumberWriter instance is shared by every primitive and boxed numeric type and
    // by Number itself; char and boolean are not registered.
    JsonNumberWriter numberWriter = new JsonNumberWriter();

    customWriters.put( int.class, numberWriter );
    customWriters.put( Integer.class, numberWriter );
    customWriters.put( long.class, numberWriter );
    customWriters.put( Long.class, numberWriter );
    customWriters.put( float.class, numberWriter );
    customWriters.put( Float.class, numberWriter );
    customWriters.put( double.class, numberWriter );
    customWriters.put( Double.class, numberWriter );
    customWriters.put( short.class, numberWriter );
    customWriters.put( Short.class, numberWriter );
    customWriters.put( byte.class, numberWriter );
    customWriters.put( Byte.class, numberWriter );
    customWriters.put( Number.class, numberWriter );
  }

  public void beginSelectCacheObject()
  {
    // The writer's toString is the whole output so far, so its length marks where the next written
    // value starts.
    beginSelectBytesIndex = writer.toString().length();
  }

  public Object endSelectCacheObject()
  {
    int length = writer.toString().length() - beginSelectBytesIndex;

    // Nothing written since the mark gives length zero and an empty string.
    if( length <= 0 )
      return "";

    // Returns the text written since the mark, e.g. mark 10 and output now 25 characters long
    // gives characters 10 to 24.
    return writer.toString().substring( beginSelectBytesIndex, writer.toString().length() );
  }

  public void writeCachedObject( Object cached ) throws Exception
  {
    // The cast needs a String, such as one returned by endSelectCacheObject; any other type throws
    // ClassCastException.
    writer.writeCachedJSON( (String) cached );
  }

  public ITypeWriter getWriter( Class type )
  {
    return customWriters.get( type );
  }

  public ReferenceCache getReferenceCache()
  {
    return referenceCache;
  }

  @Override
  public void resetReferenceCache()
  {
    referenceCache.reset();
  }

  public void beginWriteMessage( Message message )
  {
    Body[] body = message.getResponseBodies();
    // Only the first body is checked; an empty body array counts as success.
    fault = body.length > 0 && body[ 0 ].getResponseObject() instanceof Exception;

    try
    {
      writer.writeStartObject();

      // Any exception in this block, such as a failed cast of the version value, is logged and the
      // envelope stays partly written.
      String version = (String) message.getHeader( "version" ).getValue().defaultAdapt();

      // "1.1" gets a "version" member and "2.0" a "jsonrpc" member; any other version, "1.0"
      // included, gets no version marker.
      if( version.equals( "1.1" ) )
      {
        writer.writeMember( "version" );
        writer.writeString( "1.1" );
      }
      else if( version.equals( "2.0" ) )
      {
        writer.writeMember( "jsonrpc" );
        writer.writeString( "2.0" );
      }

      if( fault )
        body[ 0 ].setResponseObject( processExceptionStack( version, (Exception) body[ 0 ].getResponseObject() ) );

      if( message.getHeader( "id" ).getValue() != null )
      {
        writer.writeMember( "id" );
        Object id = message.getHeader( "id" ).getValue().defaultAdapt();
        // The id goes through general object serialization, so it keeps its own type rather than
        // being forced to a string.
        MessageWriter.writeObject( id, message.getFormatter() );
      }

      if( version.equals( "1.0" ) )
      {
        // Version 1.0 carries both members, so the unused one is written as null first, e.g. on
        // success "error":null and then the open "result".
        writer.writeMember( fault ? "result" : "error" );
        writer.writeNull();
      }

      // Only the member name is written; the body value from later calls fills it, and
      // endWriteMessage closes the object.
      writer.writeMember( !fault ? "result" : "error" );
    }
    catch( Exception e )
    {
      if( Log.isLogging( ILoggingConstants.EXCEPTION ) )
        Log.log( ILoggingConstants.EXCEPTION, e );
    }
  }

  /**
   * Version 1.0 returns the exception unchanged; otherwise it builds a map with message and code
   * and recurses down the cause chain. For a ServiceException whose description starts with
   * "unable to find method" and has no cause, version 2.0 gives message from getMessage(), code
   * -32601 and data holding the stack trace array.
   */
  private Object processExceptionStack( String version, Throwable exception )
  {
    if( version.equals( "1.0" ) )
      return exception;

    HashMap<String, Object> newError = new HashMap<String, Object>();
    newError.put( "message", exception.getMessage() );

    int code = -32603;

    if( exception instanceof ServiceException )
    {
      if( ((ServiceException) exception).description.startsWith( "unable to find method" ) )
        code = -32601;

      if( ((ServiceException) exception).description.startsWith( "None of the handlers were able to invoke" ) )
        code = -32600;

      // Only when neither known prefix matched is the message replaced by the description.
      if( code == -32603 )
        newError.put( "message", ((ServiceException) exception).description );
    }

    newError.put( "code", code );

    if( version.equals( "1.1" ) )
    {
      newError.put( "name", "JSONRPCError" );
      // Version 1.1 nests the cause under "error", while other versions use "data"; the innermost
      // exception contributes its stack trace array.
      newError.put( "error", exception.getCause() != null ? processExceptionStack( version, exception.getCause() ) : exception.getStackTrace() );
    }
    else
      newError.put( "data", exception.getCause() != null ? processExceptionStack( version, exception.getCause() ) : exception.getStackTrace() );

    return newError;
  }

  public void endWriteMessage()
  {
    try
    {
      // Closes the envelope from beginWriteMessage, which pushed no date scope, so nothing is
      // popped here.
      writer.writeEndObject();
    }
    catch( Exception e )
    {
      if( Log.isLogging( ILoggingConstants.EXCEPTION ) )
        Log.log( ILoggingConstants.EXCEPTION, e.getMessage(), e );
    }
  }

  public void writeMessageVersion( float version )
  {
  }

  public void beginWriteArray( int length )
  {
    try
    {
      writer.writeStartArray();
      // Opens a date scope for this array; endWriteArray pops it through writeDatesMeta.
      serializedStrings.push( new HashSet<String>() );
    }
    catch( Exception e )
    {
      if( Log.isLogging( ILoggingConstants.EXCEPTION ) )
        Log.log( ILoggingConstants.EXCEPTION, e.getMessage(), e );
    }
  }

  public void endWriteArray()
  {
    try
    {
      // Must run before the closing bracket so any dates meta lands inside this array.
      writeDatesMeta();
      writer.writeEndArray();
    }
    catch( Exception e )
    {
      if( Log.isLogging( ILoggingConstants.EXCEPTION ) )
        Log.log( ILoggingConstants.EXCEPTION, e.getMessage(), e );
    }
  }

  public void writeBoolean( boolean b )
  {
    try
    {
      writer.writeBoolean( b );
    }
    catch( Exception e )
    {
      if( Log.isLogging( ILoggingConstants.EXCEPTION ) )
        Log.log( ILoggingConstants.EXCEPTION, e.getMessage(), e );
    }
  }

  public void writeDate( Date datetime )
  {
    // A new formatter per call keeps a SimpleDateFormat out of shared use; it formats in the
    // default locale and time zone. Dates written here are not recorded in serializedStrings.
    DateFormat dateFormat = new SimpleDateFormat( "MMMM dd, yyyy HH:mm:ss" );
    String date = dateFormat.format( datetime );

    try
    {
      writer.writeString( date );
    }
    catch( Exception e )
    {
      if( Log.isLogging( ILoggingConstants.EXCEPTION ) )
        Log.log( ILoggingConstants.EXCEPTION, e.getMessage(), e );
    }
  }

  public void beginWriteObjectMap( int size )
  {
    beginWriteObject( size );
  }

  public void beginWriteObject( int fieldCount )
  {
    try
    {
      beginWriteObject();
    }
    catch( Exception e )
    {
      if( Log.isLogging( ILoggingConstants.EXCEPTION ) )
        Log.log( ILoggingConstants.EXCEPTION, e.getMessage(), e );
    }
  }

  public void endWriteObject()
  {
    try
    {
      // Runs before the closing brace so the dates meta field is the last member of this object.
      writeDatesMeta();

      writer.writeEndObject();
    }
    catch( Exception e )
    {
      if( Log.isLogging( ILoggingConstants.EXCEPTION ) )
        Log.log( ILoggingConstants.EXCEPTION, e.getMessage(), e );
    }
  }

  @Override
  public void writeArrayReference( int refID )
  {
    try
    {
      writeReference( refID, ObjectReader.ARRAYREF );
    }
    catch( Exception e )
    {
      if( Log.isLogging( ILoggingConstants.EXCEPTION ) )
        Log.log( ILoggingConstants.EXCEPTION, e.getMessage(), e );
    }
  }

  public void writeDateReference( int refID )
  {
    try
    {
      writeReference( refID, ObjectReader.DATEREF );
    }
    catch( Exception e )
    {
      if( Log.isLogging( ILoggingConstants.EXCEPTION ) )
        Log.log( ILoggingConstants.EXCEPTION, e.getMessage(), e );
    }
  }

  public void writeObjectReference( int refID )
  {
    try
    {
      writeReference( refID, ObjectReader.OBJECTREF );
    }
    catch( Exception e )
    {
      if( Log.isLogging( ILoggingConstants.EXCEPTION ) )
        Log.log( ILoggingConstants.EXCEPTION, e.getMessage(), e );
    }
  }

  @Override
  public void writeStringReference( int refID )
  {
    try
    {
      writeReference( refID, ObjectReader.STRINGREF );
    }
    catch( Exception e )
    {
      if( Log.isLogging( ILoggingConstants.EXCEPTION ) )
        Log.log( ILoggingConstants.EXCEPTION, e.getMessage(), e );
    }
  }

  // writes a reference as an object with a single field: { refType: refID }
  private void writeReference( int refID, String refType ) throws Exception
  {
    // Goes through beginWriteObject/endWriteObject, so it pushes and pops a scope that holds no
    // dates and adds no meta.
    beginWriteObject();
    writeFieldName( refType );
    writeNumber( refID );
    endWriteObject();
  }

  public void writeString( String s )
  {
    try
    {
      writer.writeString( s );
    }
    catch( Exception e )
    {
      if( Log.isLogging( ILoggingConstants.EXCEPTION ) )
        Log.log( ILoggingConstants.EXCEPTION, e.getMessage(), e );
    }
  }

  public void writeXML( Document document )
  {
    try
    {
      StringWriter xml = new StringWriter();
      // A default Transformer copies the DOM to text, which is then sent as one JSON string.
      TransformerFactory.newInstance().newTransformer().transform( new DOMSource( document ), new StreamResult( xml ) );
      writer.writeString( xml.toString() );
    }
    catch( Exception e )
    {
      if( Log.isLogging( ILoggingConstants.EXCEPTION ) )
        Log.log( ILoggingConstants.EXCEPTION, e.getMessage(), e );
    }
  }

  public byte[] getBytes()
  {
    String s = writer.toString();

    byte[] bytes = null;

    try
    {
      // If the charset lookup fails, the error is logged and null is returned.
      bytes = s.getBytes( "UTF8" );
    }
    catch( UnsupportedEncodingException e )
    {
      if( Log.isLogging( ILoggingConstants.EXCEPTION ) )
        Log.log( ILoggingConstants.EXCEPTION, e.getMessage(), e );
    }

    return bytes;
  }

  public void cleanup()
  {
    writer.close();
  }

  public String getContentType()
  {
    return "application/json";
  }

  public IObjectSerializer getObjectSerializer()
  {
    return objectSerializer;
  }

  public void addCachedWriter( Class clazz, ITypeWriter writer )
  {
    // A second call for the same class replaces the earlier writer.
    cachedWriters.put( clazz, writer );
  }

  public void beginWriteBodyContent()
  {
  }

  public void beginWriteFieldValue() throws IOException
  {
  }

  public void beginWriteNamedObject( String objectName, int fieldCount ) throws IOException
  {
    beginWriteObject( fieldCount );

    // A named object gets its type name under two fields, the class-name property and the WelmeTo
    // type-name field, both set to the same value.
    if( objectName != null && objectName.length() > 0 )
    {
      writeFieldName( ObjectReader.CLASSNAMEPROPERTY );
      writeString( objectName );
      writeFieldName( (String) ORBConstants.WELMETO_TYPE_NAME );
      writeString( objectName );
    }
  }

  public void beginWriteObject() throws IOException
  {
    try
    {
      writer.writeStartObject();
      // Pushes the scope that the matching endWriteObject pops.
      serializedStrings.push( new HashSet<String>() );
    }
    catch( Exception e )
    {
      if( Log.isLogging( ILoggingConstants.EXCEPTION ) )
        Log.log( ILoggingConstants.EXCEPTION, e.getMessage(), e );
    }
  }

  public void directWriteBoolean( boolean b ) throws IOException
  {
  }

  public void directWriteInt( int i ) throws IOException
  {
  }

  public void endWriteBodyContent()
  {
  }

  public void endWriteFieldValue() throws IOException
  {
  }

  public void endWriteNamedObject() throws IOException
  {
    endWriteObject();
  }

  public void endWriteObjectMap() throws IOException
  {
    endWriteObject();
  }

  public ITypeWriter getCachedWriter( Class clazz )
  {
    return cachedWriters.get( clazz );
  }

  public void writeFieldName( String s ) throws IOException
  {
    try
    {
      writer.writeMember( s );
    }
    catch( Exception e )
    {
      if( Log.isLogging( ILoggingConstants.EXCEPTION ) )
        Log.log( ILoggingConstants.EXCEPTION, e.getMessage(), e );
    }
  }

  public void writeNull() throws IOException
  {
    try
    {
      writer.writeNull();
    }
    catch( Exception e )
    {
      if( Log.isLogging( ILoggingConstants.EXCEPTION ) )
        Log.log( ILoggingConstants.EXCEPTION, e.getMessage(), e );
    }
  }

  public void writeNumber( double number ) throws IOException
  {
    try
    {
      writer.writeNumber( number );
    }
    catch( Exception e )
    {
      if( Log.isLogging( ILoggingConstants.EXCEPTION ) )
        Log.log( ILoggingConstants.EXCEPTION, e.getMessage(), e );
    }
  }

  public void writeNumber( long number ) throws IOException
  {
    try
    {
      writer.writeNumber( number );
    }
    catch( Exception e )
    {
      if( Log.isLogging( ILoggingConstants.EXCEPTION ) )
        Log.log( ILoggingConstants.EXCEPTION, e.getMessage(), e );
    }
  }

  public void writeInteger( int number )
  {
    // Unlike most writers here, writeInteger and writeDouble do not catch and log, so any
    // exception reaches the caller.
    writer.writeNumber( number );
  }

  public void writeDouble( double number ) throws Exception
  {
    writer.writeNumber( number );
  }

  public void writeReference( short refID ) throws IOException
  {
  }

  public boolean hasCachedWriter( Class clazz )
  {
    return cachedWriters.containsKey( clazz );
  }

  public void writeDate( long time ) throws IOException
  {
    // The time is written as its decimal digits, e.g. 1500 gives "1500", and recorded in the
    // innermost scope so writeDatesMeta lists it; with no open scope it is written but not
    // recorded.
    String dateStr = String.valueOf( time );
    writeString( dateStr );

    if( !serializedStrings.empty() )
      serializedStrings.peek().add( dateStr );
  }

  public void directWriteShort( int s ) throws IOException
  {
  }

  public void directWriteString( String s ) throws IOException
  {
  }

  // closes the current scope and, if dates were written in it, emits them under the dates meta field
  private void writeDatesMeta()
  {
    // An end without a matching begin makes pop throw EmptyStackException, which the calling end
    // method logs, skipping its closing bracket.
    HashSet<String> currentScopeDates = serializedStrings.pop();
    try
    {
      if( currentScopeDates.size() > 0 )
      {
        // Inside an object the meta field is added directly; inside an array it is wrapped in its
        // own object, e.g. [..., {DATESMETA: ["1500"]}].
        boolean isInObject = writer.getBracket() == JsonWriterBracket.Object;

        if( !isInObject )
          writer.writeStartObject();

        writeFieldName( ObjectReader.DATESMETA );
        // This array pushes its own scope, but its items go through writeString, not writeDate, so
        // that scope stays empty and endWriteArray adds no further meta.
        beginWriteArray( serializedStrings.size() );

        for( String dateStr : currentScopeDates )
          writeString( dateStr );

        endWriteArray();

        if( !isInObject )
          writer.writeEndObject();
      }
    }
    catch( Exception ignored )
    {
    }
  }
}
