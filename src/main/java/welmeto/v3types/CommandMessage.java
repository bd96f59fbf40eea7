package welmeto.v3types;

/**
 * Operation 0 subscribes, 2 polls.
 */
public class CommandMessage extends AsyncMessage
{
  /**
   * Defaults to 0, so a new command subscribes unless this is set.
   */
  public int operation;
}
