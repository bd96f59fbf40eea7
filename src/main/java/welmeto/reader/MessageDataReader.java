/*
 * Reads an AMF envelope from a stream into a Message. The version and counts are fixed-width
 * fields, and each header or body value must be AMF0 null or an AMF3 switch marker followed by one
 * AMF3 value. AMF3 values become trees of ConcreteObject, ArrayType and ObjectType. Three
 * reference tables are held on the instance and shared by the recursive reads. They are cleared at
 * each envelope-level value, so a reference only reaches back within one header or body value, and
 * a reader reads one stream at a time.
 */
package welmeto.reader;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;

import welmeto.message.Body;
import welmeto.message.Header;
import welmeto.message.Message;
import welmeto.types.IAdaptingType;

/**
 * Reads an AMF message: the AMF0 envelope, whose values are AMF3 values.
 */
public class MessageDataReader
{
  private DataInputStream in;
  /**
   * Non-empty inline strings, in the order read; a string reference is an index into this list.
   */
  private ArrayList<String> strings = new ArrayList<String>();
  /**
   * Dates, arrays and objects, in the order they are met; each is added before its children, so a
   * child can refer back to its parent.
   */
  private ArrayList<IAdaptingType> objects = new ArrayList<IAdaptingType>();
  /**
   * Each entry holds the alias, the dynamic flag and then the sealed member names.
   */
  private ArrayList<Object[]> traits = new ArrayList<Object[]>();

  public Message readMessage( InputStream input ) throws IOException
  {
    in = new DataInputStream( input );
    int version = in.readUnsignedShort();
    Header[] headers = new Header[ in.readUnsignedShort() ];

    for( int i = 0; i < headers.length; i++ )
      headers[ i ] = new Header( in.readUTF(), in.readBoolean(), in.readInt(), readData() );

    Body[] bodies = new Body[ in.readUnsignedShort() ];

    for( int i = 0; i < bodies.length; i++ )
      bodies[ i ] = new Body( in.readUTF(), in.readUTF(), in.readInt(), readData() );

    return new Message( version, headers, bodies );
  }

  private IAdaptingType readData() throws IOException
  {
    int type = in.readUnsignedByte();

    // AMF0 null needs no AMF3 part.
    if( type == 0x05 )
      return new ConcreteObject( null );

    if( type != 0x11 )
      throw new IOException( "unsupported AMF0 type " + type );

    // Each envelope value starts new tables, so an index from an earlier value cannot resolve
    // here.
    strings.clear();
    objects.clear();
    traits.clear();
    return readAmf3Data();
  }

  private IAdaptingType readAmf3Data() throws IOException
  {
    int type = in.readUnsignedByte();

    switch( type )
    {
      // Undefined and null both read as a Java null.
      case 0x00:
      case 0x01:
        return new ConcreteObject( null );
      case 0x02:
        return new ConcreteObject( Boolean.FALSE );
      case 0x03:
        return new ConcreteObject( Boolean.TRUE );
      case 0x04:
        // readU29 gives 29 unsigned bits; shifting left 3 and back with sign fills bit 28 upward.
        // For example, 0x1FFFFFFF becomes -1 and 0x0FFFFFFF stays 268435455.
        return new ConcreteObject( readU29() << 3 >> 3 );
      case 0x05:
        return new ConcreteObject( in.readDouble() );
      case 0x06:
        return new ConcreteObject( readString() );
      case 0x08:
        return readDate();
      case 0x09:
        return readArray();
      case 0x0A:
        return readObject();
      default:
        throw new IOException( "unsupported AMF3 type " + type );
    }
  }

  /**
   * The first three bytes each give 7 bits, and a clear high bit ends the value; a fourth byte
   * gives all 8 bits, making 7+7+7+8 = 29. For example, 0x81 0x48 gives 1<<7 | 0x48 = 200.
   */
  private int readU29() throws IOException
  {
    int value = 0;

    for( int i = 0; i < 3; i++ )
    {
      int b = in.readUnsignedByte();
      value = value << 7 | b & 0x7F;

      if( b < 0x80 )
        return value;
    }

    return value << 8 | in.readUnsignedByte();
  }

  private String readString() throws IOException
  {
    int ref = readU29();

    // A clear low bit marks a reference, with the table index in the upper bits. A set bit marks
    // an inline string whose byte length is in the upper bits; for example, 11 is inline with 5
    // bytes.
    if( ( ref & 1 ) == 0 )
      return strings.get( ref >> 1 );

    byte[] bytes = new byte[ ref >> 1 ];
    in.readFully( bytes );
    String s = new String( bytes, StandardCharsets.UTF_8 );

    // The empty string is never added, so the indexes count only non-empty strings.
    if( bytes.length > 0 )
      strings.add( s );

    return s;
  }

  private IAdaptingType readDate() throws IOException
  {
    int ref = readU29();

    if( ( ref & 1 ) == 0 )
      return objects.get( ref >> 1 );

    // The milliseconds come as a double, which is truncated to a long.
    IAdaptingType date = new ConcreteObject( new Date( (long) in.readDouble() ) );
    objects.add( date );
    return date;
  }

  private IAdaptingType readArray() throws IOException
  {
    int ref = readU29();

    if( ( ref & 1 ) == 0 )
      return objects.get( ref >> 1 );

    // The upper bits give the count of dense elements.
    ArrayType array = new ArrayType( new Object[ ref >> 1 ] );
    // Registered before its elements are read, so an element can refer to this array.
    objects.add( array );

    // The associative part is read past.
    while( readString().length() > 0 )
      readAmf3Data();

    // The dense elements are read after the associative part, which ends at an empty name.
    for( int i = 0; i < array.getArray().length; i++ )
      array.getArray()[ i ] = readAmf3Data();

    return array;
  }

  private IAdaptingType readObject() throws IOException
  {
    int ref = readU29();

    if( ( ref & 1 ) == 0 )
      return objects.get( ref >> 1 );

    // A class's traits: its alias, whether it is dynamic, then its sealed member names.
    Object[] classTraits;

    // Bit 1 clear means a traits reference at index ref>>2. Bit 2 marks an externalizable object.
    // Otherwise bit 3 is the dynamic flag and ref>>4 is the sealed count. For example, the
    // writer's 0x0B gives inline, dynamic, 0 sealed names, so the array has 2 slots.
    if( ( ref & 2 ) == 0 )
      classTraits = traits.get( ref >> 2 );
    else if( ( ref & 4 ) != 0 )
      throw new IOException( "externalizable objects are not read" );
    else
    {
      classTraits = new Object[ 2 + ( ref >> 4 ) ];
      classTraits[ 0 ] = readString();
      classTraits[ 1 ] = ( ref & 8 ) != 0;

      for( int i = 2; i < classTraits.length; i++ )
        classTraits[ i ] = readString();

      traits.add( classTraits );
    }

    // The alias is empty for an anonymous object.
    ObjectType object = new ObjectType( (String) classTraits[ 0 ] );
    // Registered before its properties are read, so they can refer back to it.
    objects.add( object );

    // Sealed values come in the same order as the names in the traits.
    for( int i = 2; i < classTraits.length; i++ )
      object.properties.put( (String) classTraits[ i ], readAmf3Data() );

    // Dynamic name/value pairs end at an empty name; a repeated name replaces the earlier value.
    if( (Boolean) classTraits[ 1 ] )
      for( String name = readString(); name.length() > 0; name = readString() )
        object.properties.put( name, readAmf3Data() );

    return object;
  }
}
