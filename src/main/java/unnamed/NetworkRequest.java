package unnamed;

/** One POST for the collection server: its address and JSON body. */
public final class NetworkRequest
{
  public final String endpoint;
  public final String body;

  public NetworkRequest(String endpoint, String body)
  {
    this.endpoint = endpoint;
    this.body = body;
  }
}
