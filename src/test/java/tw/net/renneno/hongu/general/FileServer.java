package tw.net.renneno.hongu.general;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

/**
 * A loopback HTTP server for the tests: serves the files put into it (with Range requests, and
 * slowly when asked), answers 404 for others and records every request.
 */
public class FileServer implements AutoCloseable {
  /** One request as the server saw it. */
  public static class Request {
    public String method;
    public String path;
    public Map<String, List<String>> headers;
    public byte[] body;

    public String header(String name) {
      List<String> values = headers.get(name);
      return values == null ? null : values.get(0);
    }
  }

  public final Map<String, byte[]> files = new ConcurrentHashMap<>();
  public final List<Request> requests = new CopyOnWriteArrayList<>();
  /** Milliseconds to wait between chunks of 512 bytes; 0 sends at once. */
  public volatile int chunkPause;
  /** Milliseconds to wait before answering. */
  public volatile int responseDelay;
  private final HttpServer server;

  public FileServer() throws IOException {
    // Port 0 lets the system pick a free port; url() reads the one chosen.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.setExecutor(Executors.newCachedThreadPool());
    server.createContext("/", this::handle);
    server.start();
  }

  public String url(String path) {
    return "http://127.0.0.1:" + server.getAddress().getPort() + path;
  }

  private void handle(HttpExchange exchange) throws IOException {
    Request request = new Request();
    request.method = exchange.getRequestMethod();
    request.path = exchange.getRequestURI().toString();
    request.headers = exchange.getRequestHeaders();
    // The body is read in full before answering, so tests can inspect what was posted.
    request.body = exchange.getRequestBody().readAllBytes();
    requests.add(request);
    try {
      // A delay of 0 answers at once.
      Thread.sleep(responseDelay);
    } catch (InterruptedException e) {
      return;
    }
    // Looked up by path alone, so "/confirm?op=..." is served from "/confirm".
    byte[] data = files.get(exchange.getRequestURI().getPath());
    if (data == null) {
      exchange.sendResponseHeaders(404, -1);
      exchange.close();
      return;
    }
    int from = 0;
    String range = request.header("Range");
    if (range != null) {
      // "bytes=100-" gives from = 100; for 1000 bytes the header then reads "bytes 100-999/1000".
      from = Integer.parseInt(range.replaceAll("bytes=(\\d+)-.*", "$1"));
      exchange.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + (data.length - 1) + "/" + data.length);
    }
    // The length is the bytes left after from, sent with 206 when a Range was given.
    exchange.sendResponseHeaders(range == null ? 200 : 206, data.length - from);
    try (OutputStream os = exchange.getResponseBody()) {
      for (int i = from; i < data.length; i += 512) {
        os.write(data, i, Math.min(512, data.length - i));
        os.flush();
        if (chunkPause > 0) {
          Thread.sleep(chunkPause);
        }
      }
    } catch (IOException | InterruptedException e) {
      // the client went away, as a paused download does
    }
    exchange.close();
  }

  @Override
  public void close() {
    server.stop(0);
  }
}
