// Stand-in for the Gessie server, which cannot be had here: it serves the event-name allowlist and takes gzip JSON
// batches of events, printing each event on a line of its own. It listens on 127.0.0.1 only.
package standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.MissingNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.GZIPInputStream;

public final class GessieServerStandIn {

  private GessieServerStandIn() {
  }

  public static void main(String[] args) throws IOException {
    if (args.length < 3 || args.length > 4) {
      System.err.println("usage: GessieServerStandIn <port> <api key> <allowlist file> [max events a batch]");
      System.exit(2);
    }
    String apiKey = args[1];
    Path allowlist = Path.of(args[2]);
    int maxEvents = args.length == 4 ? Integer.parseInt(args[3]) : Integer.MAX_VALUE;
    var objectMapper = new ObjectMapper();

    var server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
    server.createContext("/allowed_events", exchange -> {
      exchange.getResponseHeaders().set("Content-Type", "application/json");
      respond(exchange, 200, Files.readAllBytes(allowlist));
    });
    server.createContext("/server", exchange -> {
      if (!apiKey.equals(exchange.getRequestHeaders().getFirst("x-api-key"))) {
        respond(exchange, 403, new byte[0]);
        return;
      }
      JsonNode events;
      try (InputStream body = "gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))
        ? new GZIPInputStream(exchange.getRequestBody()) : exchange.getRequestBody()) {
        events = objectMapper.readTree(body).path("events");
      } catch (IOException e) {
        events = MissingNode.getInstance();
      }
      if (!events.isArray()) {
        respond(exchange, 400, new byte[0]);
        return;
      }
      if (events.size() > maxEvents) {
        respond(exchange, 413, new byte[0]);
        return;
      }
      synchronized (System.out) {
        events.forEach(System.out::println);
      }
      respond(exchange, 200, new byte[0]);
    });
    server.start();
    System.out.println("Gessie server stand-in listening on http://127.0.0.1:" + server.getAddress().getPort());
  }

  private static void respond(HttpExchange exchange, int status, byte[] body) throws IOException {
    exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
    if (body.length > 0) {
      exchange.getResponseBody().write(body);
    }
    exchange.close();
  }
}
