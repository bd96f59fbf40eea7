package welmeto.client;

/**
 * A responder that gets the adapted bodies of the messages a reply carries instead of the messages.
 */
public interface IBasicMessagingResponder extends IResponder
{
}
