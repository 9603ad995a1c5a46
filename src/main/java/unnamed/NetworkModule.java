/*
 * Runs a dedicated HandlerThread whose Handler takes messages with what 1 and a NetworkRequest as
 * obj, and opens one POST per request with the body written as UTF-8 JSON. Requests are sent one
 * at a time, in queue order.
 */
package unnamed;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Posts segments to the collection server on its own thread; message 1 carries a NetworkRequest. */
public final class NetworkModule
{
  public final String endpoint;
  public final Handler handler;

  public NetworkModule(String endpoint)
  {
    this.endpoint = endpoint;
    HandlerThread thread = new HandlerThread("QuagoNetwork");
    thread.start();
    // The callback returns true only for code 1, because post always returns true. Any other code
    // returns false and falls through to the Handler's own handleMessage.
    handler = new Handler(thread.getLooper(), msg -> msg.what == 1 && post((NetworkRequest) msg.obj));
  }

  private static boolean post(NetworkRequest request)
  {
    try {
      HttpURLConnection connection = (HttpURLConnection) new URL(request.endpoint).openConnection();
      connection.setRequestMethod("POST");
      connection.setDoOutput(true);
      connection.setRequestProperty("Content-Type", "application/json");
      // Closing the stream finishes the body before getResponseCode waits for the server's reply.
      try (OutputStream out = connection.getOutputStream()) {
        out.write(request.body.getBytes(StandardCharsets.UTF_8));
      }
      SdkCore.LOG.info("Network", "Segment sent, status %s", connection.getResponseCode());
      connection.disconnect();
    } catch (IOException e) {
      // I/O failures are only logged, and the request is not queued again.
      SdkCore.LOG.exception("Network", e);
    }
    return true;
  }
}
