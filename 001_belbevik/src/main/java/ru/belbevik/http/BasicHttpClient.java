/*
 * Sends HTTP requests asynchronously over a non-blocking I/O reactor that the constructor starts
 * on its own thread. Each request call builds a request, creates an HttpRequestFutureImpl and asks
 * the reactor to connect, attaching the future to the session. SessionRequestHandler then caches
 * the resolved address on success, or fails or cancels the future. Responses flow through
 * HttpRequestExecutionHandler, whose redirect callback here either resubmits on the open
 * connection or closes it and connects again. resolvedHosts is shared between connection callbacks
 * and redirect handling, hence the synchronized map.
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
import org.apache.http.HttpRequestInterceptor;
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
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpProcessor;
import org.apache.http.protocol.ImmutableHttpProcessor;
import org.apache.http.protocol.RequestConnControl;
import org.apache.http.protocol.RequestContent;
import org.apache.http.protocol.RequestExpectContinue;
import org.apache.http.protocol.RequestTargetHost;
import org.apache.http.protocol.RequestUserAgent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BasicHttpClient extends HttpClientHelper implements HttpClient {

    private static final Logger log = LoggerFactory.getLogger(BasicHttpClient.class);

    /**
     * Caller settings layered over HttpClientConfig.defaults(), so any key the caller leaves unset
     * falls back to its default.
     */
    private final HttpParams params;
    private final ConnectingIOReactor ioReactor;
    private final SessionRequestHandler sessionRequestHandler;
    /**
     * Maps host, port and scheme to the socket address last connected for it; redirect handling
     * reads it to tell whether two host names reach one server.
     */
    private final Map<HttpHost, InetSocketAddress> resolvedHosts;

    public BasicHttpClient() throws IOException {
       this(new BasicHttpParams());
    }

    public BasicHttpClient(HttpParams config) throws IOException {
        /* Configure HTTP client */
        params = new DefaultedHttpParams(config, HttpClientConfig.defaults());
        // Uses 1 dispatching thread unless the caller's config sets DISPATCHING_THREADS, since
        // defaults() does not set it.
        ioReactor = new DefaultConnectingIOReactor(
                params.getIntParameter(HttpClientConfig.DISPATCHING_THREADS, 1),
                params
        );
        sessionRequestHandler = new SessionRequestHandler();
        resolvedHosts = Collections.synchronizedMap(new HashMap<HttpHost, InetSocketAddress>());

        /* Setup protocol processors */
        final HttpProcessor processor = new ImmutableHttpProcessor(new HttpRequestInterceptor[] {
            new RequestContent(),
            new RequestTargetHost(),
            new RequestConnControl(),
            new RequestUserAgent(),
            new RequestExpectContinue()
        });
        // The redirect handler is an inner class so it can reach the reactor, the session callback
        // and the resolved-host map.
        final HttpRequestExecutionHandler executionHandler = new HttpRequestExecutionHandler(new RedirectHandler());
        final BufferingHttpClientHandler protocolHandler = new BufferingHttpClientHandler(processor, executionHandler, new DefaultConnectionReuseStrategy(), params);
        final HttpClientConnectionHandler clientConnectionHandler = new HttpClientConnectionHandler(protocolHandler);
        final IOEventDispatch ioEventDispatch = new DefaultClientIOEventDispatch(clientConnectionHandler, params);
        // execute blocks until the reactor shuts down, so it needs its own thread; an I/O error is
        // only logged and the thread then ends.
        final Thread webThread = new Thread(new Runnable() {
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

    IOReactorStatus getStatus() {
        return ioReactor.getStatus();
    }

    void shutdown(long waitMs) throws IOException {
        ioReactor.shutdown(waitMs);
    }

    void shutdown() throws IOException {
        ioReactor.shutdown();
    }

    @Override
    protected void finalize() throws Throwable {
        shutdown();
        super.finalize();
    }

    /**
     * The future is the session attachment; SessionRequestHandler and HttpRequestExecutionHandler
     * both read it back from there, which is how a connection finds its request. The address is
     * connected as given, not looked up from the request.
     */
    public HttpRequestFuture executeRequest(InetSocketAddress address, HttpRequest request) {
        HttpRequestFutureImpl future = new HttpRequestFutureImpl(request, params);
        ioReactor.connect(address, null, future, sessionRequestHandler);
        return future;
    }

    /**
     * getAddress and buildRequest come from HttpClientHelper; the verb methods differ only in
     * method name and whether an entity is sent.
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
     * Handles the outcome of each connection attempt; every connect call here attaches an
     * HttpRequestFutureImpl.
     */
    private class SessionRequestHandler implements SessionRequestCallback {
        public void completed(SessionRequest request) {
            HttpRequestFutureImpl state = getState(request);
            try {
                // Keyed by the active request's host, so after a cross-host redirect the redirect
                // target's address is cached.
                resolvedHosts.put(getHost(state.getActiveRequest()), (InetSocketAddress)request.getRemoteAddress());
            } catch (MalformedURLException ignore) {
                // the host is simply not cached
            }
        }

        public void failed(SessionRequest request) {
            getState(request).failed(request.getException());
        }

        public void timeout(SessionRequest request) {
            getState(request).failed(new ConnectionClosedException("Connection request timed out"));
        }

        public void cancelled(SessionRequest request) {
            getState(request).cancel(false);
        }

        private HttpRequestFutureImpl getState(SessionRequest request) {
            return (HttpRequestFutureImpl)request.getAttachment();
        }
    }

    private class RedirectHandler implements HttpRequestExecutionHandler.RedirectHandler {
        public void handleRedirect(HttpRequestFutureImpl state, HttpContext context) throws IOException {
            NHttpClientConnection connection = (NHttpClientConnection) context.getAttribute(ExecutionContext.HTTP_CONNECTION);
            List<HttpRequest> redirects = state.getRedirects();
            // The request that led to this redirect is the previous redirect when there are at
            // least two, else the original; with redirects [A, B], B is the target and A the
            // source.
            final HttpRequest initial = redirects.size() > 1 ? redirects.get(redirects.size()-2) : state.getRequest();
            final HttpRequest redirect = redirects.get(redirects.size()-1);
            final HttpHost initialHost = getHost(initial);
            final HttpHost redirectHost = getHost(redirect);
            log.debug("Redirected to {} from {}", redirectHost, initial);
            // The address check holds only when both hosts are cached, because a missing second
            // host yields null and equals(null) is false.
            if (initialHost.equals(redirectHost) || haveSameAddress(initialHost, redirectHost)) {
                try {
                    connection.submitRequest(redirect);
                } catch (HttpException e) {
                    state.failed(e);
                }
            }  else  {
                // The future is detached from the old connection, which is closed, and a new
                // connection to the redirect host carries the same future, so submitRequest sends
                // the redirect there.
                state.setActiveConnection(null); // reset connection
                connection.close(); // close previous connection
                ioReactor.connect(new InetSocketAddress(redirectHost.getHostName(), redirectHost.getPort()), null, state, sessionRequestHandler);
            }
        }

        private boolean haveSameAddress(HttpHost h1, HttpHost h2) {
            return resolvedHosts.containsKey(h1) && resolvedHosts.get(h1).equals(resolvedHosts.get(h2));
        }
    }

    /**
     * Parses the request-line URI as an absolute URL; a relative URI throws MalformedURLException.
     * getPort comes from HttpClientHelper.
     */
    private HttpHost getHost(HttpRequest request) throws MalformedURLException {
        final URL url = new URL(request.getRequestLine().getUri());
        return new HttpHost(url.getHost(), getPort(url), url.getProtocol());
    }
}
