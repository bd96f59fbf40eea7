package welmeto.client;

/**
 * Stands in for a null responder: the response is dropped and a fault is printed.
 */
public class DefaultResponder implements IResponder
{
  public void responseHandler( Object adaptedObject )
  {
  }

  /**
   * Used when the caller gave no responder, so faults still reach standard error.
   */
  public void errorHandler( Fault fault )
  {
    System.err.println( "Fault: " + fault.getMessage() + " " + fault.getDetail() );
  }
}
