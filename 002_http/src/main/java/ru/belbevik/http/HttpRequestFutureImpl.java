/*
 * Tracks one request through its redirect hops and holds its outcome. The original request stays
 * fixed, and each accepted redirect is appended, with the last one being the request to send next.
 * Reactor threads call finished, failed, cancel and redirect. Caller threads block in get on this
 * object's monitor, which each outcome notifies. Listeners are called after the lock is released.
 */
package ru.belbevik.http;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.message.BasicHttpRequest;
import org.apache.http.nio.NHttpClientConnection;
import org.apache.http.params.HttpParams;

class HttpRequestFutureImpl implements HttpRequestFuture {

  private final HttpRequest request;
  private final HttpParams params;
  /**
   * Requests built for each accepted redirect, in order; the last one is the active request.
   */
  private final List<HttpRequest> redirects;
  private volatile HttpResponse response;
  private volatile Exception error;
  private volatile HttpClientListener listener;
  private volatile boolean cancelled = false;
  private volatile boolean failed = false;
  /**
   * Connection now carrying the request. It is set when a connection connects and cleared before a
   * cross-host redirect closes the old one.
   */
  private NHttpClientConnection activeConnection;

  public HttpRequestFutureImpl(HttpRequest request, HttpParams params) {
    this.request = request;
    this.params = params;
    redirects = new ArrayList<HttpRequest>();
  }

  public HttpRequest getRequest() {
    return request;
  }

  public HttpRequest getActiveRequest() {
    // With no redirects this is the original request; after two accepted redirects it is the
    // second redirect.
    return redirects.size() > 0 ? redirects.get(redirects.size() - 1) : request;
  }

  public boolean isDone() {
    // Done as soon as any one outcome is recorded: a response, cancellation or failure.
    return response != null || cancelled || failed;
  }

  public void finished(HttpResponse response) {
    // Setting and notifying under the lock wakes threads waiting in get. The listener is called
    // outside the lock.
    synchronized (this) {
      this.response = response;
      notifyAll();
    }
    if (listener != null) {
      listener.requestFinished(this, response);
    }
  }

  public HttpResponse get() throws InterruptedException, ExecutionException {
    synchronized (this) {
      // Waits again after a spurious wakeup, until the request is done.
      while (!isDone()) {
        wait();
      }
    }
    return response;
  }

  public HttpResponse get(long timeout, TimeUnit timeUnit) throws InterruptedException, ExecutionException, TimeoutException {
    synchronized (this) {
      // Waits again after a spurious wakeup, until the request is done or the timeout has passed.
      long left = timeUnit.toNanos(timeout);
      long deadline = System.nanoTime() + left;
      while (!isDone() && left > 0) {
        // Object.wait accepts only the sub-millisecond remainder as nanos
        wait(left / 1000000L, (int) (left % 1000000L));
        left = deadline - System.nanoTime();
      }
    }
    return response;
  }

  public List<HttpRequest> getRedirects() {
    return redirects;
  }

  public boolean redirect(HttpResponse response) {
    if (isDone()) {
      return false;
    }
    // Redirects are off unless the parameter is set to true.
    if (!params.getBooleanParameter("http.protocol.handle-redirects", false)) {
      return false;
    }
    int maxRedirects = params.getIntParameter("http.protocol.max-redirects", -1);
    // A negative or absent limit means no limit. With max-redirects 2 and two redirects recorded,
    // 2 >= 2 rejects a third.
    if (redirects.size() >= maxRedirects && maxRedirects >= 0) {
      return false;
    }
    HttpRequest activeRequest = getActiveRequest();
    int statusCode = response.getStatusLine().getStatusCode();
    // A 303 always becomes a GET. Other statuses keep the method of the active request, so a POST
    // answered with 307 stays a POST.
    String method = statusCode == HttpStatus.SC_SEE_OTHER
            ? "GET"
            : activeRequest.getRequestLine().getMethod();
    // The Location value is used as the new request URI unchanged; getHost later parses it as an
    // absolute URL.
    String location = response.getFirstHeader(HttpHeaders.LOCATION).getValue();
    BasicHttpRequest redirect = new BasicHttpRequest(method, location);
    // The origin is compared with the active request, the hop that got this response, not with the
    // original request.
    boolean sameOrigin = isSameOrigin(activeRequest, location);
    for (Header header : activeRequest.getAllHeaders()) {
      // Authorization, Proxy-Authorization, Cookie and Host headers are copied only if scheme,
      // host and effective port all match. Headers of the previous hop's body are never copied.
      if ((sameOrigin || !isCredentialHeader(header) && !"Host".equalsIgnoreCase(header.getName()))
              && !isBodyHeader(header)) {
        redirect.addHeader(header);
      }
    }
    redirects.add(redirect);
    return true;
  }

  private static boolean isSameOrigin(HttpRequest from, String location) {
    try {
      URL a = new URL(from.getRequestLine().getUri());
      URL b = new URL(location);
      // Scheme and host are compared ignoring case, and ports through HttpClientHelper.getPort. A
      // URL that fails to parse on either side counts as a different origin.
      return a.getProtocol().equalsIgnoreCase(b.getProtocol())
              && a.getHost().equalsIgnoreCase(b.getHost())
              && HttpClientHelper.getPort(a) == HttpClientHelper.getPort(b);
    } catch (MalformedURLException e) {
      return false;
    }
  }

  private static boolean isCredentialHeader(Header header) {
    String name = header.getName();
    return "Authorization".equalsIgnoreCase(name)
            || "Proxy-Authorization".equalsIgnoreCase(name)
            || "Cookie".equalsIgnoreCase(name);
  }

  private static boolean isBodyHeader(Header header) {
    String name = header.getName();
    // Compares the first 8 characters with "Content-" ignoring case, so Content-Type and
    // content-length both match, while a name shorter than 8 characters does not.
    return name.regionMatches(true, 0, "Content-", 0, 8) || "Transfer-Encoding".equalsIgnoreCase(name);
  }

  public boolean isCancelled() {
    return cancelled;
  }

  public boolean cancel(boolean mayInterrupt) {
    // The flag is set and waiters are woken under the lock; the listener is told after it is
    // released.
    synchronized (this) {
      cancelled = true;
      notifyAll();
    }
    if (listener != null) {
      listener.requestCancelled(this);
    }
    return true;
  }

  public Exception getError() {
    return error;
  }

  public void failed(Exception exception) {
    // The error and the flag are set together under the lock, so a waiter that wakes sees both.
    synchronized (this) {
      error = exception;
      failed = true;
      notifyAll();
    }
    if (listener != null) {
      listener.requestFailed(this);
    }
  }

  public HttpClientListener getListener() {
    return listener;
  }

  /**
   * A listener set after the outcome is told at once, so registering late still delivers the
   * result.
   */
  public void setListener(HttpClientListener listener) {
    this.listener = listener;
    if (listener != null) {
      if (response != null) {
        listener.requestFinished(this, response);
      }
      if (cancelled) {
        listener.requestCancelled(this);
      } else if (failed) {
        listener.requestFailed(this);
      }
    }
  }

  public void setActiveConnection(NHttpClientConnection connection) {
    this.activeConnection = connection;
  }

  public NHttpClientConnection getActiveConnection() {
    return activeConnection;
  }
}
