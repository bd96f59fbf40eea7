package welmeto.types;

/**
 * A value as it was read, turned into a Java object by defaultAdapt.
 */
public interface IAdaptingType
{
  /**
   * Array and object types build new results on every call.
   */
  Object defaultAdapt();
}
