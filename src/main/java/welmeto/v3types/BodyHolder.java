package welmeto.v3types;

/**
 * The body of a V3 message; it is written as its body alone.
 */
public class BodyHolder
{
  /**
   * May hold anything the writer accepts. Null is written as AMF3 null.
   */
  public Object body;
}
