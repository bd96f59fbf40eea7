package welmeto.v3types;

/**
 * A remoting call: the operation is the method name, the source the class path.
 */
public class ReqMessage extends V3Message
{
  /**
   * Both are written as plain field values. A null source is written as AMF3 null.
   */
  public String operation;
  public String source;
}
