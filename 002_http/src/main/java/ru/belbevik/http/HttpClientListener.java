/*
 * Receives the outcome of a request future: finished with a response, failed, or cancelled.
 */
package ru.belbevik.http;

import org.apache.http.HttpResponse;

public interface HttpClientListener {

  void requestFinished(HttpRequestFuture request, HttpResponse response);
  void requestFailed(HttpRequestFuture request);
  void requestCancelled(HttpRequestFuture request);
}
