package ru.belbevik.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpResponse;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicHttpRequest;
import org.apache.http.nio.params.NIOReactorPNames;
import org.apache.http.nio.reactor.IOReactorStatus;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class BasicHttpClientTest {

  private TestServer server;
  private BasicHttpClient client;

  @Before
  public void setUp() throws Exception {
    server = new TestServer("127.0.0.1");
  }

  @After
  public void tearDown() throws Exception {
    if (client != null) {
      // Shutdown is bounded by 1000; a test that has already shut its client down sets the field
      // to null to skip this.
      client.shutdown(1000);
    }
    server.stop();
  }

  private static String body(HttpRequestFuture future) throws Exception {
    HttpResponse response = future.get(5, TimeUnit.SECONDS);
    // Formats as "STATUS body", for example "200 GET " for a GET to the echo path.
    return response.getStatusLine().getStatusCode() + " " + EntityUtils.toString(response.getEntity());
  }

  @Test
  public void sendsEachMethodOnce() throws Exception {
    client = new BasicHttpClient();
    URL url = server.url("/echo");
    assertEquals("200 GET ", body(client.get(url)));
    // HEAD gets no body back, so only the status is checked.
    assertEquals(200, client.head(url).get(5, TimeUnit.SECONDS).getStatusLine().getStatusCode());
    assertEquals("200 POST posted", body(client.post(url, new StringEntity("posted"))));
    assertEquals("200 PUT put", body(client.put(url, new StringEntity("put"))));
    // This DELETE is the fifth request sent, so its header is read back from index 4 below.
    assertEquals("200 DELETE ", body(client.delete(url, new BasicHeader("X-Test", "yes"))));
    // executeRequest takes the connect address separately from the request; here it is the
    // server's own host and port.
    HttpResponse response = client.executeRequest(new InetSocketAddress("127.0.0.1", url.getPort()),
      new BasicHttpRequest("GET", url.toString())).get();
    assertEquals("GET ", EntityUtils.toString(response.getEntity()));
    // A kept-alive connection must not send its request again once the response is in.
    Thread.sleep(300);
    // Six calls were made above, so exactly six recorded requests; a re-sent request would raise
    // the count.
    assertEquals(6, server.requests.size());
    assertEquals("yes", server.requests.get(4).headers.getFirst("X-Test"));
  }

  @Test
  public void listenerIsToldBeforeAndAfterCompletion() throws Exception {
    // A 200 ms socket timeout and a 100 ms select interval let the idle kept-alive connection time
    // out well within the 500 ms sleep below.
    client = new BasicHttpClient(new BasicHttpParams().setIntParameter(CoreConnectionPNames.SO_TIMEOUT, 200)
      .setLongParameter(NIOReactorPNames.SELECT_INTERVAL, 100));
    TestServer.Listener early = new TestServer.Listener();
    HttpRequestFuture future = client.get(server.url("/echo"));
    future.setListener(early);
    // The listener is set after the request was submitted; next waits up to five seconds for its
    // event.
    assertEquals("finished 200", early.next());
    assertTrue(future.isDone());
    TestServer.Listener late = new TestServer.Listener();
    future.setListener(late);
    // poll does not wait, so the late listener must already have been told during setListener.
    assertEquals("finished 200", late.events.poll());
    // The idle connection's timeout does not fail the finished request.
    Thread.sleep(500);
    assertTrue(early.events.isEmpty());
    assertNull(future.getError());
  }

  @Test
  public void followsSameHostRedirectsOnTheOpenConnection() throws Exception {
    client = new BasicHttpClient();
    // For each status the client must send exactly two requests, /from then /to, from the same
    // remote address and port, so the redirect is followed on one connection; getRedirects yields
    // the followed request, whose URI is the full /to URL.
    for (int status : new int[] {301, 302, 307}) {
      // Cleared each round so indexes 0 and 1 refer to this round's requests; redirect replaces
      // the previous status set for /from.
      server.requests.clear();
      server.redirect("/from", status, server.url("/to"));
      HttpRequestFuture future = client.get(server.url("/from"));
      assertEquals("200 GET ", body(future));
      assertEquals(server.url("/to").toString(), future.getRedirects().iterator().next().getRequestLine().getUri());
      Thread.sleep(200);
      assertEquals(2, server.requests.size());
      assertEquals("/to", server.requests.get(1).path);
      assertEquals(server.requests.get(0).client, server.requests.get(1).client);
    }
  }

  @Test
  public void crossHostRedirectDropsCredentialsAndHost() throws Exception {
    TestServer other = new TestServer("127.0.0.2");
    try {
      client = new BasicHttpClient();
      server.redirect("/from", 302, other.url("/to"));
      HttpRequestFuture future = client.get(server.url("/from"), new BasicHeader("Authorization", "Basic eDp5"),
        new BasicHeader("Proxy-Authorization", "Basic eDp5"), new BasicHeader("Cookie", "a=b"),
        new BasicHeader("X-Kept", "1"));
      assertEquals("200 GET ", body(future));
      Thread.sleep(200);
      assertEquals(1, server.requests.size());
      assertEquals(1, other.requests.size());
      TestServer.Request redirect = other.requests.get(0);
      assertEquals("1", redirect.headers.getFirst("X-Kept"));
      assertNull(redirect.headers.getFirst("Authorization"));
      assertNull(redirect.headers.getFirst("Proxy-Authorization"));
      assertNull(redirect.headers.getFirst("Cookie"));
      // The Host header carries the second server's port, not the first one's.
      assertTrue(redirect.headers.getFirst("Host").endsWith(":" + other.url("/").getPort()));
    } finally {
      other.stop();
    }
  }

  @Test
  public void seeOtherTurnsPostIntoGetWithoutBodyHeaders() throws Exception {
    client = new BasicHttpClient();
    server.redirect("/form", 303, server.url("/result"));
    assertEquals("200 GET ", body(client.post(server.url("/form"), new StringEntity("payload"))));
    // Index 1 is the redirected request, following the POST at index 0.
    TestServer.Request redirect = server.requests.get(1);
    assertNull(redirect.headers.getFirst("Content-Length"));
    assertNull(redirect.headers.getFirst("Content-Type"));
  }

  @Test
  public void redirectLimitAndSwitchLetTheRedirectComplete() throws Exception {
    server.redirect("/one", 302, server.url("/two"));
    server.redirect("/two", 302, server.url("/three"));
    // With a limit of 1, the hop from /one to /two is followed and the 302 from /two, pointing at
    // /three, is returned as the final response.
    HttpParams params = new BasicHttpParams().setIntParameter("http.protocol.max-redirects", 1);
    client = new BasicHttpClient(params);
    HttpRequestFuture future = client.get(server.url("/one"));
    assertEquals(302, future.get(5, TimeUnit.SECONDS).getStatusLine().getStatusCode());
    assertEquals(server.url("/three").toString(), future.get().getFirstHeader("Location").getValue());
    client.shutdown(1000);

    // With redirect handling off, the first 302 comes back unchanged, pointing at /two, and no
    // redirect is recorded.
    params = new BasicHttpParams().setBooleanParameter("http.protocol.handle-redirects", false);
    client = new BasicHttpClient(params);
    future = client.get(server.url("/one"));
    assertEquals(server.url("/two").toString(), future.get(5, TimeUnit.SECONDS).getFirstHeader("Location").getValue());
    assertFalse(future.getRedirects().iterator().hasNext());
  }

  @Test
  public void refusedConnectionFailsAndCancelCancels() throws Exception {
    client = new BasicHttpClient();
    ServerSocket closed = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
    closed.close();
    TestServer.Listener listener = new TestServer.Listener();
    HttpRequestFuture future = client.get(new URL("http://127.0.0.1:" + closed.getLocalPort() + "/"));
    future.setListener(listener);
    assertEquals("failed", listener.next());
    assertNotNull(future.getError());
    // The request has already failed, so get without a timeout returns null at once.
    assertNull(future.get());

    future = client.get(server.url("/echo"));
    future.setListener(listener);
    future.cancel(true);
    assertTrue(future.isCancelled());
    assertTrue(listener.events.contains("cancelled"));
  }

  @Test
  public void dispatchingThreadsAndShutdown() throws Exception {
    // Dispatcher threads left by earlier clients in the same JVM are counted first, so the check
    // below sees only the three this client adds.
    int before = dispatchers();
    HttpParams params = new BasicHttpParams().setIntParameter(HttpClientConfig.DISPATCHING_THREADS, 3);
    client = new BasicHttpClient(params);
    assertEquals("200 GET ", body(client.get(server.url("/echo"))));
    assertEquals(IOReactorStatus.ACTIVE, client.getStatus());
    assertEquals(before + 3, dispatchers());
    client.shutdown(1000);
    assertEquals(IOReactorStatus.SHUT_DOWN, client.getStatus());
    // Already shut down, so tearDown must not do it again.
    client = null;
  }

  /**
   * Counts live threads whose names start with "I/O dispatcher".
   */
  private static int dispatchers() {
    int count = 0;
    for (Thread thread : Thread.getAllStackTraces().keySet()) {
      if (thread.getName().startsWith("I/O dispatcher") && thread.isAlive()) {
        count++;
      }
    }
    return count;
  }
}
