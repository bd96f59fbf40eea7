/*
 * Writes an object, usually a Message, into AMF bytes through a new formatter and returns a copy
 * of them.
 */
package welmeto.util.io;

import welmeto.writer.MessageWriter;
import welmeto.writer.amf.AmfV3Formatter;

public class Serializer
{
  public static byte[] toBytes( Object obj ) throws Exception
  {
    AmfV3Formatter formatter = new AmfV3Formatter();
    MessageWriter.writeObject( obj, formatter );
    // Taken before cleanup, because cleanup empties the buffer.
    byte[] bytes = formatter.getBytes();
    formatter.cleanup();
    return bytes;
  }
}
