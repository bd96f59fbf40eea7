/*
 * Callback pair for a call: responseHandler gets the adapted reply, errorHandler a Fault.
 */
package welmeto.client;

public interface IResponder
{
  void responseHandler( Object adaptedObject );

  void errorHandler( Fault fault );
}
