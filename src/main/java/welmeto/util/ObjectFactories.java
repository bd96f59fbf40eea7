package welmeto.util;

import java.util.HashMap;

/**
 * Factories by the name of the type they build, used when a read object is adapted.
 */
public class ObjectFactories
{
  /**
   * Keyed by fully qualified type name and shared across the process. Adding a name again replaces
   * its factory.
   */
  private static HashMap<String, IArgumentObjectFactory> argumentObjectFactories = new HashMap<String, IArgumentObjectFactory>();

  public static void addArgumentObjectFactory( String typeName, IArgumentObjectFactory factory )
  {
    argumentObjectFactories.put( typeName, factory );
  }

  public static IArgumentObjectFactory getArgumentObjectFactory( String typeName )
  {
    return argumentObjectFactories.get( typeName );
  }
}
