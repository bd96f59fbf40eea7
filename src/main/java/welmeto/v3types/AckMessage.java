/*
 * Acknowledgement message, mapped to the AcknowledgeMessage alias in V3Message.ALIASES.
 */
package welmeto.v3types;

public class AckMessage extends AsyncMessage
{
}
