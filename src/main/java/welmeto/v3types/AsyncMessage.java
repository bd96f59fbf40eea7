/*
 * Publishable message; it adds no fields to V3Message.
 */
package welmeto.v3types;

public class AsyncMessage extends V3Message
{
}
