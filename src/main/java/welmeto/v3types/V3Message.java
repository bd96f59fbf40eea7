package welmeto.v3types;

import java.util.HashMap;
import java.util.Map;

/**
 * A Flex message; the field names are those the messages carry on the wire.
 */
public class V3Message
{
  /**
   * The Flex class aliases of the V3 messages, read by the writer and the reader.
   */
  public static final Map<String, Class> ALIASES = Map.of(
    "flex.messaging.messages.RemotingMessage", ReqMessage.class,
    "flex.messaging.messages.CommandMessage", CommandMessage.class,
    "flex.messaging.messages.AsyncMessage", AsyncMessage.class,
    "flex.messaging.messages.AcknowledgeMessage", AckMessage.class,
    "flex.messaging.messages.ErrorMessage", ErrMessage.class );

  /**
   * These public instance fields are exactly what the writer sends and what the reader matches by
   * name. The writer skips the static ALIASES map.
   */
  public Map headers = new HashMap();
  public Object clientId;
  public String destination;
  public BodyHolder body;

  /**
   * Among these types, only ErrMessage overrides this.
   */
  public boolean isError()
  {
    return false;
  }
}
