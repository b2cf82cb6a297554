/*
 * Wraps a JDK HttpServer bound to the given loopback host on a free port, with every path handled
 * by handle. Tests register redirects by path, send requests, then read the requests list, which
 * handle fills from the server's threads and is therefore a synchronized list. Listener turns
 * client callbacks into strings in a blocking queue so tests can wait for them.
 */
package ru.belbevik.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpResponse;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * HTTP server on a loopback address for the tests. It records every request and answers with the
 * redirect set for the path, or with 200 and "METHOD body".
 */
class TestServer {

  /**
   * One received request; client is the remote address and port, which tells apart the connections
   * requests came in on.
   */
  static class Request {
    String method;
    String path;
    Headers headers;
    byte[] body;
    InetSocketAddress client;
  }

  /**
   * Records each callback as "finished STATUS", "failed" or "cancelled".
   */
  static class Listener implements HttpClientListener {

    /**
     * A blocking queue, since callbacks arrive on client threads while the test thread waits.
     */
    final BlockingQueue<String> events = new LinkedBlockingQueue<String>();

    String next() throws InterruptedException {
      // Returns null if no event arrives within five seconds.
      return events.poll(5, TimeUnit.SECONDS);
    }

    public void requestFinished(HttpRequestFuture request, HttpResponse response) {
      events.add("finished " + response.getStatusLine().getStatusCode());
    }

    public void requestFailed(HttpRequestFuture request) {
      events.add("failed");
    }

    public void requestCancelled(HttpRequestFuture request) {
      events.add("cancelled");
    }
  }

  final List<Request> requests = Collections.synchronizedList(new ArrayList<Request>());
  /**
   * Set by the test before requests are sent; each value is {status, location}.
   */
  private final Map<String, String[]> redirects = new HashMap<String, String[]>();
  private final HttpServer server;

  TestServer(String host) throws IOException {
    server = HttpServer.create(new InetSocketAddress(host, 0), 0);
    server.createContext("/", exchange -> handle(exchange));
    server.start();
  }

  URL url(String path) throws IOException {
    InetSocketAddress address = server.getAddress();
    return new URL("http://" + address.getAddress().getHostAddress() + ":" + address.getPort() + path);
  }

  void redirect(String path, int status, URL location) {
    redirects.put(path, new String[] {String.valueOf(status), location.toString()});
  }

  void stop() {
    server.stop(0);
  }

  private void handle(HttpExchange exchange) throws IOException {
    Request request = new Request();
    request.method = exchange.getRequestMethod();
    request.path = exchange.getRequestURI().getPath();
    request.headers = exchange.getRequestHeaders();
    request.body = read(exchange.getRequestBody());
    request.client = exchange.getRemoteAddress();
    requests.add(request);
    String[] redirect = redirects.get(request.path);
    if (redirect != null) {
      exchange.getResponseHeaders().add("Location", redirect[1]);
      // Length -1 sends the redirect without a body.
      exchange.sendResponseHeaders(Integer.parseInt(redirect[0]), -1);
    } else if (request.method.equals("HEAD")) {
      exchange.sendResponseHeaders(200, -1);
    } else {
      // ISO-8859-1 maps each byte to one char and back, so the body is echoed byte for byte after
      // the method and a space.
      byte[] body = (request.method + " " + new String(request.body, "ISO-8859-1")).getBytes("ISO-8859-1");
      exchange.sendResponseHeaders(200, body.length);
      exchange.getResponseBody().write(body);
    }
    exchange.close();
  }

  private static byte[] read(InputStream in) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buffer = new byte[4096];
    // Stops at end of stream, or on any read that returns zero bytes.
    for (int n; (n = in.read(buffer)) > 0; ) {
      out.write(buffer, 0, n);
    }
    return out.toByteArray();
  }
}
