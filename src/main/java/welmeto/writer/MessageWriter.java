/*
 * Turns Java values into AMF through AmfV3Formatter. writeObject checks the runtime type in a
 * fixed order, and a Message goes to the envelope writer. Maps become anonymous dynamic objects,
 * and collections and arrays become dense arrays. A BodyHolder is written as its body, and any
 * other object as a typed object with its public instance fields. Nested values are written by
 * recursion, and no references are written, so a value reached twice is written twice.
 */
package welmeto.writer;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Map;

import welmeto.message.Body;
import welmeto.message.Header;
import welmeto.message.Message;
import welmeto.v3types.BodyHolder;
import welmeto.v3types.V3Message;
import welmeto.writer.amf.AmfV3Formatter;

public class MessageWriter
{
  public static void writeObject( Object obj, AmfV3Formatter formatter ) throws Exception
  {
    // The order matters: Map is tested before Collection, and BodyHolder before the typed-object
    // fallback. A null must be handled before getClass is called.
    if( obj instanceof Message )
      writeMessage( (Message) obj, formatter );
    else if( obj == null )
      formatter.writeNull();
    else if( obj instanceof Boolean )
      formatter.writeBoolean( (Boolean) obj );
    else if( obj instanceof Number )
      writeNumber( (Number) obj, formatter );
    else if( obj instanceof String )
      formatter.writeString( (String) obj );
    else if( obj instanceof Date )
      formatter.writeDate( (Date) obj );
    else if( obj instanceof Map )
    {
      Map<?, ?> map = (Map<?, ?>) obj;
      // The size is passed on, but members are ended by an empty name, so the count is not in the
      // bytes.
      formatter.beginWriteObjectMap( map.size() );

      for( Map.Entry<?, ?> entry : map.entrySet() )
      {
        // Keys that are not strings are written as their string form; a null key becomes "null".
        formatter.writeFieldName( String.valueOf( entry.getKey() ) );
        writeObject( entry.getValue(), formatter );
      }

      formatter.endWriteObjectMap();
    }
    else if( obj instanceof Collection )
      writeObject( ( (Collection) obj ).toArray(), formatter );
    else if( obj.getClass().isArray() )
    {
      // java.lang.reflect.Array also handles primitive arrays, boxing each element; for example,
      // boolean[] {true, false} goes as two Boolean values.
      int length = Array.getLength( obj );
      formatter.beginWriteArray( length );

      for( int i = 0; i < length; i++ )
        writeObject( Array.get( obj, i ), formatter );

      formatter.endWriteArray();
    }
    else if( obj instanceof BodyHolder )
      writeObject( ( (BodyHolder) obj ).body, formatter );
    else
      writeTypedObject( obj, formatter );
  }

  private static void writeMessage( Message message, AmfV3Formatter formatter ) throws Exception
  {
    // The int version widens to the formatter's float parameter.
    formatter.writeMessageVersion( message.getVersion() );
    formatter.directWriteShort( message.getHeaders().length );

    for( Header header : message.getHeaders() )
    {
      formatter.directWriteString( header.getName() );
      formatter.directWriteBoolean( header.getMustUnderstand() );
      formatter.directWriteInt( header.getLength() );
      formatter.beginWriteBodyContent();
      // A header keeps an IAdaptingType, so it is adapted here before it is written.
      writeObject( header.getValue().defaultAdapt(), formatter );
    }

    formatter.directWriteShort( message.getResponseBodies().length );

    for( Body body : message.getResponseBodies() )
    {
      formatter.directWriteString( body.getServiceURI() );
      formatter.directWriteString( body.getResponseURI() );
      formatter.directWriteInt( body.getLength() );
      formatter.beginWriteBodyContent();
      // The response object is written, not the data object, so a Message built for sending needs
      // setResponseBodyData first.
      writeObject( body.getResponseObject(), formatter );
    }
  }

  private static void writeNumber( Number number, AmfV3Formatter formatter ) throws Exception
  {
    long value = number.longValue();
    // Only these four types count as integral; Float, Double and others always go as doubles.
    boolean integral = number instanceof Integer || number instanceof Long || number instanceof Short || number instanceof Byte;

    // AMF3 integers hold 29 signed bits; any other number goes as a double.
    if( integral && value >= -0x10000000 && value < 0x10000000 )
      formatter.writeInteger( (int) value );
    else
      formatter.writeDouble( number.doubleValue() );
  }

  private static void writeTypedObject( Object obj, AmfV3Formatter formatter ) throws Exception
  {
    // The full class name is used unless the class equals an ALIASES entry exactly; for example,
    // CommandMessage goes as "flex.messaging.messages.CommandMessage".
    String alias = obj.getClass().getName();

    for( Map.Entry<String, Class> entry : V3Message.ALIASES.entrySet() )
      if( entry.getValue() == obj.getClass() )
        alias = entry.getKey();

    ArrayList<Field> fields = new ArrayList<Field>();

    // getFields includes inherited public fields; statics are skipped, so ALIASES is not written.
    for( Field field : obj.getClass().getFields() )
      if( !Modifier.isStatic( field.getModifiers() ) )
        fields.add( field );

    formatter.beginWriteNamedObject( alias, fields.size() );

    for( Field field : fields )
    {
      formatter.writeFieldName( field.getName() );
      // Each field value is written by the same dispatch, so nested messages and BodyHolders
      // follow the rules above.
      writeObject( field.get( obj ), formatter );
    }

    formatter.endWriteNamedObject();
  }
}
