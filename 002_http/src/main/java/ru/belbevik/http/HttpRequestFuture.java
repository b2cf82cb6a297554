/*
 * Future of the final HTTP response, which also exposes the original request, any redirect hops,
 * the error and an outcome listener.
 */
package ru.belbevik.http;

import java.util.concurrent.Future;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;

public interface HttpRequestFuture extends Future<HttpResponse> {

  HttpRequest getRequest();
  Iterable<HttpRequest> getRedirects();

  Exception getError();

  HttpClientListener getListener();
  void setListener(HttpClientListener listener);
}
