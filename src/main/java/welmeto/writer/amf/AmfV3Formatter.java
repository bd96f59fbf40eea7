/*
 * Writes into an in-memory buffer. The direct methods write the envelope's fixed-width fields
 * big-endian. The value methods write an AMF3 type marker and then the payload, and writeU29
 * encodes variable-length integers. Every object goes with inline dynamic traits and no sealed
 * members, so each field is a name/value pair ended by an empty name. getBytes returns a copy, and
 * cleanup resets the buffer for reuse.
 */
package welmeto.writer.amf;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Date;

/**
 * Writes the AMF0 envelope and AMF3 values. Objects go with inline dynamic traits and strings
 * inline, so no reference tables are kept.
 */
public class AmfV3Formatter
{
  private ByteArrayOutputStream bytes = new ByteArrayOutputStream();
  private DataOutputStream out = new DataOutputStream( bytes );

  public void writeMessageVersion( float version ) throws IOException
  {
    // A fractional version is truncated.
    out.writeShort( (int) version );
  }

  public void directWriteShort( int s ) throws IOException
  {
    out.writeShort( s );
  }

  public void directWriteInt( int i ) throws IOException
  {
    out.writeInt( i );
  }

  public void directWriteBoolean( boolean b ) throws IOException
  {
    out.writeBoolean( b );
  }

  public void directWriteString( String s ) throws IOException
  {
    // The length prefix holds the UTF-8 byte count, not the character count.
    byte[] utf = s.getBytes( StandardCharsets.UTF_8 );
    out.writeShort( utf.length );
    out.write( utf );
  }

  // A header or body value is an AMF3 value behind the AMF0 switch marker.
  public void beginWriteBodyContent() throws IOException
  {
    out.writeByte( 0x11 );
  }

  public void writeNull() throws IOException
  {
    // 0x01 is AMF3 null.
    out.writeByte( 0x01 );
  }

  public void writeBoolean( boolean b ) throws IOException
  {
    out.writeByte( b ? 0x03 : 0x02 );
  }

  public void writeInteger( int number ) throws IOException
  {
    out.writeByte( 0x04 );
    // Masking keeps 29 bits in two's complement; for example, -1 becomes 0x1FFFFFFF, and the
    // reader sign-extends it back to -1.
    writeU29( number & 0x1FFFFFFF );
  }

  public void writeDouble( double number ) throws IOException
  {
    out.writeByte( 0x05 );
    out.writeDouble( number );
  }

  public void writeString( String s ) throws IOException
  {
    out.writeByte( 0x06 );
    writeFieldName( s );
  }

  public void writeDate( Date datetime ) throws IOException
  {
    out.writeByte( 0x08 );
    // 1 marks an inline date, not a reference.
    writeU29( 1 );
    // The long millisecond value is widened to a double.
    out.writeDouble( datetime.getTime() );
  }

  public void beginWriteArray( int length ) throws IOException
  {
    out.writeByte( 0x09 );
    // The low bit marks the array as inline; for example, length 3 goes as 7.
    writeU29( length << 1 | 1 );
    // no associative part
    writeU29( 1 );
  }

  /**
   * Nothing follows the elements, because the count was written up front.
   */
  public void endWriteArray()
  {
  }

  public void beginWriteObjectMap( int size ) throws IOException
  {
    // An empty alias makes the object anonymous, which a reader takes as a plain map.
    beginWriteNamedObject( "", size );
  }

  public void endWriteObjectMap() throws IOException
  {
    endWriteNamedObject();
  }

  public void beginWriteNamedObject( String objectName, int fieldCount ) throws IOException
  {
    out.writeByte( 0x0A );
    // inline object with inline, dynamic traits and no sealed members
    writeU29( 0x0B );
    // No traits table is kept, so each object repeats its traits inline.
    writeFieldName( objectName );
  }

  public void endWriteNamedObject() throws IOException
  {
    // 1 is an inline empty string, which ends the dynamic members.
    writeU29( 1 );
  }

  // An inline string without its type marker.
  public void writeFieldName( String s ) throws IOException
  {
    byte[] utf = s.getBytes( StandardCharsets.UTF_8 );
    // The UTF-8 byte count goes shifted left with the inline bit set; for example, "chat" goes as
    // 9, then 4 bytes.
    writeU29( utf.length << 1 | 1 );
    out.write( utf );
  }

  public byte[] getBytes()
  {
    // A copy, so a later cleanup does not change the returned array.
    return bytes.toByteArray();
  }

  public void cleanup()
  {
    bytes.reset();
  }

  /**
   * Values of 2^21 and above take four bytes: three 7-bit groups with the continuation bit set,
   * then a full last byte. Smaller values take one to three 7-bit bytes. For example, 200 gives
   * 0x81 0x48, and 0x1FFFFFFF gives 0xFF four times.
   */
  private void writeU29( int value ) throws IOException
  {
    if( value >= 0x200000 )
    {
      // The callers' values are under 2^29, so value>>22 fits in 7 bits.
      out.writeByte( value >> 22 | 0x80 );
      out.writeByte( value >> 15 & 0x7F | 0x80 );
      out.writeByte( value >> 8 & 0x7F | 0x80 );
      out.writeByte( value & 0xFF );
      return;
    }

    if( value >= 0x4000 )
      out.writeByte( value >> 14 | 0x80 );

    if( value >= 0x80 )
      out.writeByte( value >> 7 & 0x7F | 0x80 );

    out.writeByte( value & 0x7F );
  }
}
