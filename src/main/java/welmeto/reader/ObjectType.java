/*
 * Holds an object as read: its alias and its properties by name. defaultAdapt looks the alias up
 * in V3Message.ALIASES. An unknown alias gives a HashMap of the recursively adapted values. A
 * known alias gives a new instance from the public no-argument constructor, whose public fields
 * are set from properties of the same name.
 */
package welmeto.reader;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import welmeto.types.IAdaptingType;
import welmeto.util.IArgumentObjectFactory;
import welmeto.util.ObjectFactories;
import welmeto.v3types.V3Message;

/**
 * An object as read: its class alias and its properties. An alias of the V3 messages adapts to an
 * instance of that class, any other object to a map.
 */
public class ObjectType implements IAdaptingType
{
  private String alias;
  /**
   * Package-private so MessageDataReader can fill it while reading.
   */
  Map<String, IAdaptingType> properties = new HashMap<String, IAdaptingType>();

  public ObjectType( String alias )
  {
    this.alias = alias;
  }

  public Object defaultAdapt()
  {
    Class type = V3Message.ALIASES.get( alias );

    if( type == null )
    {
      HashMap<String, Object> map = new HashMap<String, Object>();

      for( Map.Entry<String, IAdaptingType> property : properties.entrySet() )
        map.put( property.getKey(), property.getValue().defaultAdapt() );

      return map;
    }

    try
    {
      Object object = type.getConstructor().newInstance();

      for( Map.Entry<String, IAdaptingType> property : properties.entrySet() )
      {
        Field field;

        try
        {
          field = type.getField( property.getKey() );
        }
        catch( NoSuchFieldException e )
        {
          // A property with no public field of that name is dropped.
          continue;
        }

        // The factory is looked up by the field type's full class name, for example that of
        // BodyHolder. Without one, the value's defaultAdapt is stored.
        IArgumentObjectFactory factory = ObjectFactories.getArgumentObjectFactory( field.getType().getName() );
        field.set( object, factory != null ? factory.createObject( property.getValue() ) : property.getValue().defaultAdapt() );
      }

      return object;
    }
    catch( ReflectiveOperationException e )
    {
      // Reflection failures are rethrown unchecked, with the alias in the message.
      throw new IllegalStateException( "cannot adapt " + alias, e );
    }
  }
}
