/*
 * Ids the caller shares with an HttpIOEngine; RemoteInvocationTest expects dsId and clientId to be
 * filled from the first reply.
 */
package welmeto.client;

public class IdInfo
{
  public String destination;
  public String dsId;
  public String clientId;
}
