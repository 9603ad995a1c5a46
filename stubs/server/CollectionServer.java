// Stand-in for the collection server: it takes each POSTed segment, decodes the Base64 payload,
// gunzips it, prints app_token, env, sdk_version and the segment JSON, and answers 200.
package server;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPInputStream;

public final class CollectionServer
{
  /** The segment JSON of each request received. */
  public static final List<String> received = new CopyOnWriteArrayList<>();

  public static void main(String[] args) throws IOException
  {
    HttpServer server = start(Integer.parseInt(args[0]));
    System.out.println("Collection server on port " + server.getAddress().getPort());
  }

  /** Starts a server on this machine's loopback address; port 0 picks a free one. */
  public static HttpServer start(int port) throws IOException
  {
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/", exchange -> {
      try (InputStream body = exchange.getRequestBody()) {
        JsonObject request = new Gson().fromJson(new String(body.readAllBytes(), StandardCharsets.UTF_8),
            JsonObject.class);
        byte[] compressed = Base64.getMimeDecoder().decode(request.get("payload").getAsString());
        String segment = new String(new GZIPInputStream(new ByteArrayInputStream(compressed)).readAllBytes(),
            StandardCharsets.UTF_8);
        System.out.println("app_token=" + request.get("app_token").getAsString() + " env="
            + request.get("env").getAsString() + " sdk_version=" + request.get("sdk_version").getAsString());
        System.out.println(segment);
        received.add(segment);
        exchange.sendResponseHeaders(200, -1);
      } catch (RuntimeException e) {
        e.printStackTrace();
        exchange.sendResponseHeaders(400, -1);
      }
      exchange.close();
    });
    server.start();
    return server;
  }
}
