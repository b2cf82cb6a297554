/*
 * Links HttpCore's buffering client handler to HttpRequestFutureImpl. It stores the future in each
 * connection context and tells the protocol handler which request to send. Each response either
 * completes the future or, for a redirect status the future accepts, is handed to the
 * RedirectHandler.
 */
package ru.belbevik.http;

import java.io.IOException;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;

class HttpRequestExecutionHandler implements org.apache.http.nio.protocol.HttpRequestExecutionHandler {

  /**
   * Context attribute under which the future for a connection is stored.
   */
  private static final String ATTACHMENT_KEY = "HTTP_CLIENT_ATTACHMENT_KEY";

  private final RedirectHandler redirectHandler;

  public HttpRequestExecutionHandler(RedirectHandler redirectHandler) {
    this.redirectHandler = redirectHandler;
  }

  public void initalizeContext(HttpContext context, Object attachment) {
    context.setAttribute(ATTACHMENT_KEY, attachment);
  }

  public void finalizeContext(HttpContext context) {
    context.removeAttribute(ATTACHMENT_KEY);
  }

  public static HttpRequestFutureImpl getState(HttpContext context) {
    return (HttpRequestFutureImpl) context.getAttribute(ATTACHMENT_KEY);
  }

  public HttpRequest submitRequest(HttpContext context) {
    HttpRequestFutureImpl state = getState(context);
    // Only a fresh connection, which has sent nothing yet, gets the active request; same-host
    // redirects are submitted by the RedirectHandler. Returning null tells the protocol handler to
    // send no request, also for a cancelled future.
    boolean fresh = context.getAttribute(ExecutionContext.HTTP_REQUEST) == null;
    return state.isCancelled() || !fresh ? null : state.getActiveRequest();
  }

  public void handleResponse(HttpResponse response, HttpContext context) throws IOException {
    HttpRequestFutureImpl state = getState(context);
    // A response that arrives after the future is cancelled, failed or finished is dropped.
    if (state.isDone()) {
      return;
    }
    StatusLine status = response.getStatusLine();
    // redirect() records the next hop and returns false when redirects are off or the limit is
    // reached. For example, a 302 with handle-redirects unset completes the future with that 302
    // response.
    if (isRedirect(status) && state.redirect(response)) {
      redirectHandler.handleRedirect(state, context);
    } else {
      state.finished(response);
    }
  }

  /**
   * Only 301, 302, 303 and 307 count as redirects; any other 3xx completes the future.
   */
  private static boolean isRedirect(StatusLine status) {
    switch (status.getStatusCode()) {
      case HttpStatus.SC_MOVED_PERMANENTLY:
      case HttpStatus.SC_MOVED_TEMPORARILY:
      case HttpStatus.SC_TEMPORARY_REDIRECT:
      case HttpStatus.SC_SEE_OTHER:
        return true;
      default:
        return false;
    }
  }

  /**
   * Implemented by BasicHttpClient, which either resends on the same connection or opens a new
   * one.
   */
  public interface RedirectHandler {

    public void handleRedirect(HttpRequestFutureImpl state, HttpContext context) throws IOException;
  }
}
