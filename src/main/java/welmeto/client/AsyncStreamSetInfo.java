/*
 * Carries one call's encoded request, its responder and optional command operation code.
 */
package welmeto.client;

class AsyncStreamSetInfo
  {
  public byte[] requestBytes;
  
  public IResponder responder;
  
  public Integer operation = null;  
  }
