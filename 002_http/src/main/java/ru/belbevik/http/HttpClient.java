/*
 * Contract of an asynchronous HTTP client. Every request method returns a future at once. HEAD,
 * GET and DELETE take a URL and headers, POST and PUT also take a body, and executeRequest sends a
 * prepared request to an explicit address.
 */
package ru.belbevik.http;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpRequest;
import org.apache.http.nio.reactor.IOReactorStatus;

public interface HttpClient {

  IOReactorStatus getStatus();

  HttpRequestFuture executeRequest(InetSocketAddress address, HttpRequest request);
  HttpRequestFuture head(URL url, Header... headers);
  HttpRequestFuture get(URL url, Header... headers);
  HttpRequestFuture post(URL url, HttpEntity entity, Header... headers);
  HttpRequestFuture put(URL url, HttpEntity entity, Header... headers);
  HttpRequestFuture delete(URL url, Header... headers);

  void shutdown(long waitMs) throws IOException;
  void shutdown() throws IOException;
}
