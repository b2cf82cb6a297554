/*
 * Runs HTTP requests asynchronously on an HttpCore NIO connecting reactor, which works on its own
 * thread started by the constructor. The constructor lays the settings passed in over
 * HttpClientConfig defaults. It builds a chain of request interceptors, wraps the buffering
 * protocol handler in HttpClientConnectionHandler and starts the reactor. Each request gets an
 * HttpRequestFutureImpl, which is passed as the session attachment. That way the session
 * callbacks, the connection context and the redirect logic all reach the same future. Reactor
 * callbacks record the address each host resolved to in a shared synchronized map. RedirectHandler
 * reads that map to decide whether a redirect can reuse the open connection.
 */
package ru.belbevik.http;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.ConnectionClosedException;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.impl.DefaultConnectionReuseStrategy;
import org.apache.http.impl.nio.DefaultClientIOEventDispatch;
import org.apache.http.impl.nio.reactor.DefaultConnectingIOReactor;
import org.apache.http.nio.NHttpClientConnection;
import org.apache.http.nio.protocol.BufferingHttpClientHandler;
import org.apache.http.nio.reactor.ConnectingIOReactor;
import org.apache.http.nio.reactor.IOEventDispatch;
import org.apache.http.nio.reactor.IOReactorStatus;
import org.apache.http.nio.reactor.SessionRequest;
import org.apache.http.nio.reactor.SessionRequestCallback;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.DefaultedHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpProcessor;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.RequestConnControl;
import org.apache.http.protocol.RequestContent;
import org.apache.http.protocol.RequestExpectContinue;
import org.apache.http.protocol.RequestTargetHost;
import org.apache.http.protocol.RequestUserAgent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BasicHttpClient extends HttpClientHelper implements HttpClient {

  private static final Logger log = LoggerFactory.getLogger(BasicHttpClient.class);

  private final HttpParams params;
  private final ConnectingIOReactor ioReactor;
  private final SessionRequestHandler sessionRequestHandler;
  /**
   * Remote address last connected to for each host, keyed by scheme, host and port. It is written
   * when a session completes and read by haveSameAddress, both from reactor callbacks, hence the
   * synchronized wrapper.
   */
  private final Map<HttpHost, InetSocketAddress> resolvedHosts;

  public BasicHttpClient() throws IOException {
    this(new BasicHttpParams());
  }

  public BasicHttpClient(HttpParams config) throws IOException {
    // Any parameter missing from config is looked up in HttpClientConfig.defaults().
    params = new DefaultedHttpParams(config, HttpClientConfig.defaults());
    // The reactor's worker count comes from DISPATCHING_THREADS, falling back to 1 only when
    // neither config nor the defaults set it.
    ioReactor = new DefaultConnectingIOReactor(
      params.getIntParameter(HttpClientConfig.DISPATCHING_THREADS, 1), params);
    sessionRequestHandler = new SessionRequestHandler();
    resolvedHosts = Collections.synchronizedMap(new HashMap<HttpHost, InetSocketAddress>());

    // Before each request is sent, these interceptors fill in standard headers such as
    // Content-Length or Transfer-Encoding, Host, Connection, User-Agent and Expect.
    BasicHttpProcessor processor = new BasicHttpProcessor();
    processor.addInterceptor(new RequestContent());
    processor.addInterceptor(new RequestTargetHost());
    processor.addInterceptor(new RequestConnControl());
    processor.addInterceptor(new RequestUserAgent());
    processor.addInterceptor(new RequestExpectContinue());

    // The redirect handler is an inner class, so it can reach this client's reactor and
    // resolved-host map.
    HttpRequestExecutionHandler executionHandler = new HttpRequestExecutionHandler(new RedirectHandler());
    BufferingHttpClientHandler protocolHandler = new BufferingHttpClientHandler(
      processor, executionHandler, new DefaultConnectionReuseStrategy(), params);
    HttpClientConnectionHandler clientConnectionHandler = new HttpClientConnectionHandler(protocolHandler);
    final IOEventDispatch ioEventDispatch = new DefaultClientIOEventDispatch(clientConnectionHandler, params);
    // execute blocks until the reactor shuts down, so it runs on its own thread and the
    // constructor can return.
    Thread webThread = new Thread(new Runnable() {
      @Override
      public void run() {
        try {
          ioReactor.execute(ioEventDispatch);
        } catch (InterruptedIOException ex) {
          log.error("Web thread interrupted.", ex);
        } catch (IOException e) {
          log.error("I/O error in web thread.", e);
        }
        log.debug("Shutdown web thread.");
      }
    });
    webThread.start();
  }

  public IOReactorStatus getStatus() {
    return ioReactor.getStatus();
  }

  /**
   * waitMs limits how long the reactor may take to stop its sessions gracefully.
   */
  public void shutdown(long waitMs) throws IOException {
    ioReactor.shutdown(waitMs);
  }

  public void shutdown() throws IOException {
    ioReactor.shutdown();
  }

  @Override
  protected void finalize() throws Throwable {
    shutdown();
    super.finalize();
  }

  /**
   * Returns at once. The future becomes the session attachment, so it reaches
   * SessionRequestHandler and, through initalizeContext, the new connection's context, where
   * submitRequest takes its request from it.
   */
  public HttpRequestFuture executeRequest(InetSocketAddress address, HttpRequest request) {
    HttpRequestFutureImpl future = new HttpRequestFutureImpl(request, params);
    ioReactor.connect(address, null, future, sessionRequestHandler);
    return future;
  }

  /**
   * The verb methods take the address from getAddress(url) and the request from buildRequest, both
   * in HttpClientHelper.
   */
  public HttpRequestFuture head(URL url, Header... headers) {
    return executeRequest(getAddress(url), buildRequest("HEAD", url, headers));
  }

  public HttpRequestFuture get(URL url, Header... headers) {
    return executeRequest(getAddress(url), buildRequest("GET", url, headers));
  }

  public HttpRequestFuture post(URL url, HttpEntity entity, Header... headers) {
    return executeRequest(getAddress(url), buildRequest("POST", url, entity, headers));
  }

  public HttpRequestFuture put(URL url, HttpEntity entity, Header... headers) {
    return executeRequest(getAddress(url), buildRequest("PUT", url, entity, headers));
  }

  public HttpRequestFuture delete(URL url, Header... headers) {
    return executeRequest(getAddress(url), buildRequest("DELETE", url, headers));
  }

  /**
   * The request-line URI must be an absolute URL; a relative one throws MalformedURLException. The
   * port comes from getPort, so two URIs compare equal only if scheme, host name and that port
   * match.
   */
  private HttpHost getHost(HttpRequest request) throws MalformedURLException {
    URL url = new URL(request.getRequestLine().getUri());
    return new HttpHost(url.getHost(), getPort(url), url.getProtocol());
  }

  private class RedirectHandler implements HttpRequestExecutionHandler.RedirectHandler {

    public void handleRedirect(HttpRequestFutureImpl state, HttpContext context) throws IOException {
      NHttpClientConnection connection = (NHttpClientConnection) context.getAttribute(ExecutionContext.HTTP_CONNECTION);
      List<HttpRequest> redirects = state.getRedirects();
      // The redirect just added is the target, and the hop before it is where it came from. With
      // redirects [r1, r2] the source is r1; with only [r1] it is the original request.
      HttpRequest initial = redirects.size() > 1 ? redirects.get(redirects.size() - 2) : state.getRequest();
      HttpRequest redirect = redirects.get(redirects.size() - 1);
      HttpHost initialHost = getHost(initial);
      HttpHost redirectHost = getHost(redirect);
      log.debug("Redirected to {} from {}", redirectHost, initial);
      // If the hosts are the same, or resolved earlier to the same address, the redirect goes out
      // on the open connection. Otherwise the old connection is dropped and a new one is opened.
      if (initialHost.equals(redirectHost) || haveSameAddress(initialHost, redirectHost)) {
        try {
          connection.submitRequest(redirect);
        } catch (HttpException e) {
          state.failed(e);
        }
      } else {
        // Clearing the active connection before closing means HttpClientConnectionHandler.closed
        // no longer sees it as active and does not fail the future.
        state.setActiveConnection(null);
        connection.close();
        // The same future is the attachment again, so on the new connection submitRequest sends
        // getActiveRequest(), which is this redirect.
        ioReactor.connect(new InetSocketAddress(redirectHost.getHostName(), redirectHost.getPort()), null, state,
          sessionRequestHandler);
      }
    }

    private boolean haveSameAddress(HttpHost h1, HttpHost h2) {
      // This needs a recorded address for h1. If h2 was never connected, get returns null and
      // equals gives false, so only hosts that were both seen before can match.
      return resolvedHosts.containsKey(h1) && resolvedHosts.get(h1).equals(resolvedHosts.get(h2));
    }
  }

  private class SessionRequestHandler implements SessionRequestCallback {

    public void completed(SessionRequest request) {
      HttpRequestFutureImpl state = getState(request);
      try {
        // The address is stored under the host of the active request, which for a connection
        // opened after a redirect is the redirect target. A URI that does not parse records
        // nothing.
        resolvedHosts.put(getHost(state.getActiveRequest()), (InetSocketAddress) request.getRemoteAddress());
      } catch (MalformedURLException ignore) {
      }
    }

    public void failed(SessionRequest request) {
      getState(request).failed(request.getException());
    }

    public void timeout(SessionRequest request) {
      // A connect timeout fails the future like a closed connection.
      getState(request).failed(new ConnectionClosedException("Connection request timed out"));
    }

    public void cancelled(SessionRequest request) {
      // A cancelled connect attempt cancels the future without asking to interrupt.
      getState(request).cancel(false);
    }

    private HttpRequestFutureImpl getState(SessionRequest request) {
      return (HttpRequestFutureImpl) request.getAttachment();
    }
  }
}
