/*
 * Robolectric tests that drive AndroidHttpClient and AndroidHttpRequestFutureAdapter against a JDK
 * HttpServer on a loopback port. The server echoes each request's method and body back as the
 * response. Each test gets a fresh server from setUp, which tearDown stops. Responses are awaited
 * through the future with a five-second limit. Listener callbacks are expected on the main Looper,
 * which only runs them when the shadow Looper is idled, so idleUntil polls and idles until enough
 * events have arrived. Events are kept as strings so that a whole sequence can be compared at
 * once.
 */
package ru.belbevik.android.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpResponse;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHttpEntityEnclosingRequest;
import org.apache.http.util.EntityUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import ru.belbevik.http.BasicHttpClient;
import ru.belbevik.http.HttpClientListener;
import ru.belbevik.http.HttpRequestFuture;

@RunWith(RobolectricTestRunner.class)
public class AndroidHttpClientTest {

    /**
     * Fresh for each test; url points at /echo, but echo answers any path because the context is
     * bound to "/".
     */
    private HttpServer server;
    private URL url;

    /**
     * Records callbacks as "finished STATUS", "failed" or "cancelled", and whether each ran on the
     * main Looper's thread.
     */
    static class Listener implements HttpClientListener {

        /**
         * Grows by one entry per callback, in arrival order; tests compare it whole through
         * toString, as "[finished 200]".
         */
        final List<String> events = new ArrayList<String>();
        /**
         * Starts true and is ANDed with every callback's thread check, so a single callback off
         * the main Looper's thread makes it false for good; it stays true if no callback ran.
         */
        boolean onMainThread = true;

        private void record(String event) {
            onMainThread &= Looper.getMainLooper().isCurrentThread();
            events.add(event);
        }

        public void requestFinished(HttpRequestFuture request, HttpResponse response) {
            record("finished " + response.getStatusLine().getStatusCode());
        }

        public void requestFailed(HttpRequestFuture request) {
            record("failed");
        }

        public void requestCancelled(HttpRequestFuture request) {
            record("cancelled");
        }
    }

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port and backlog 0 takes the system default; the
        // chosen port is read back to build url.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> echo(exchange));
        server.start();
        url = new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/echo");
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * Answers with the method, a space and the request body, for example "POST posted", or "GET "
     * for a GET without a body. HEAD gets length -1, meaning no response body, so body() returns
     * "" for it.
     */
    private static void echo(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(exchange.getRequestMethod().getBytes("UTF-8"));
        body.write(' ');
        for (int b; (b = in.read()) >= 0; ) {
            body.write(b);
        }
        if (exchange.getRequestMethod().equals("HEAD")) {
            exchange.sendResponseHeaders(200, -1);
        } else {
            exchange.sendResponseHeaders(200, body.size());
            exchange.getResponseBody().write(body.toByteArray());
        }
        exchange.close();
    }

    /**
     * Waits at most five seconds; a response without an entity, as for HEAD, reads as the empty
     * string.
     */
    private static String body(HttpRequestFuture future) throws Exception {
        HttpResponse response = future.get(5, TimeUnit.SECONDS);
        return response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity());
    }

    /**
     * Up to 500 rounds of a 10 ms sleep followed by a Looper idle, about five seconds, stopping
     * once the listener holds the given number of events; on timeout it returns quietly and leaves
     * the next assertion to fail.
     */
    private static void idleUntil(Listener listener, int events) throws InterruptedException {
        for (int i = 0; i < 500 && listener.events.size() < events; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void runsEachMethod() throws Exception {
        AndroidHttpClient client = new AndroidHttpClient();
        assertEquals("", body(client.head(url)));
        assertEquals("GET ", body(client.get(url)));
        assertEquals("POST posted", body(client.post(url, new StringEntity("posted"))));
        assertEquals("PUT put", body(client.put(url, new StringEntity("put"))));
        assertEquals("DELETE ", body(client.delete(url)));
        BasicHttpEntityEnclosingRequest request = new BasicHttpEntityEnclosingRequest("POST", url.toString());
        request.setEntity(new StringEntity("custom"));
        // The address argument is null, yet the test expects the echoed custom POST, so the
        // request has to reach the server through the absolute URL in its request line.
        assertEquals("POST custom", body(client.executeRequest(null, request)));
    }

    @Test
    public void listenerRunsOnTheLooperAndLateListenerIsTold() throws Exception {
        Listener listener = new Listener();
        HttpRequestFuture future = new AndroidHttpClient().get(url);
        future.setListener(listener);
        // get blocks on the test thread; the callback is then delivered by idling the Looper in
        // idleUntil.
        future.get(5, TimeUnit.SECONDS);
        idleUntil(listener, 1);
        assertEquals("[finished 200]", listener.events.toString());
        assertTrue(future.isDone());
        Listener late = new Listener();
        // The late listener is checked right after setListener, without idling the Looper, so a
        // finished future must report to it at once.
        future.setListener(late);
        assertEquals("[finished 200]", late.events.toString());
    }

    @Test
    public void refusedConnectionFailsAndCancelCancels() throws Exception {
        // Binding to port 0 and closing the socket yields a local port with nothing listening, so
        // connecting to it is refused.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        closed.close();
        AndroidHttpClient client = new AndroidHttpClient();
        Listener listener = new Listener();
        URL refused = new URL("http://127.0.0.1:" + closed.getLocalPort() + "/");
        HttpRequestFuture future = client.get(refused);
        future.setListener(listener);
        // A failed request completes with a null response rather than throwing, and its cause is
        // kept in getError as an IOException.
        assertNull(future.get(5, TimeUnit.SECONDS));
        idleUntil(listener, 1);
        assertEquals("[failed]", listener.events.toString());
        assertTrue(future.getError() instanceof IOException);

        // The cancelled request also goes to the closed port: one still waiting on the test server
        // when it stops could block AsyncTask's serial executor for the next tests.
        listener = new Listener();
        future = client.get(refused);
        future.setListener(listener);
        future.cancel(true);
        assertTrue(future.isCancelled());
        // Checked without idling the Looper, so the cancelled callback must arrive during cancel
        // itself.
        assertEquals("cancelled", listener.events.get(0));
    }

    @Test
    public void adapterMovesCallbacksToTheLooper() throws Exception {
        // A plain client whose callbacks the adapter is expected to hand over to the main Looper;
        // it is shut down in finally.
        BasicHttpClient client = new BasicHttpClient();
        try {
            Listener listener = new Listener();
            HttpRequestFuture future = new AndroidHttpRequestFutureAdapter(client.get(url));
            future.setListener(listener);
            assertSame(listener, future.getListener());
            assertEquals("GET ", body(future));
            idleUntil(listener, 1);
            assertEquals("[finished 200]", listener.events.toString());
            assertTrue(listener.onMainThread);

            // A listener cleared before completion is not called, and nothing fails on the Looper.
            future = new AndroidHttpRequestFutureAdapter(client.get(url));
            future.setListener(listener);
            future.setListener(null);
            assertNull(future.getListener());
            assertEquals("GET ", body(future));
            // An absent callback cannot be waited for, so the test sleeps 100 ms, idles once and
            // checks that only the earlier "finished 200" is recorded.
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("[finished 200]", listener.events.toString());
        } finally {
            client.shutdown(1000);
        }
    }
}
