/*
 * Wraps another NHttpClientHandler and passes every I/O event on to it. Along the way, it mirrors
 * connection-level events into the request future stored in the connection context. A connection
 * becomes the future's active connection when it connects. Closes, exceptions and timeouts fail
 * the future unless it already has an outcome or, for a close, the connection is no longer active.
 */
package ru.belbevik.http;

import java.io.IOException;

import org.apache.http.ConnectionClosedException;
import org.apache.http.HttpException;
import org.apache.http.nio.ContentDecoder;
import org.apache.http.nio.ContentEncoder;
import org.apache.http.nio.NHttpClientConnection;
import org.apache.http.nio.NHttpClientHandler;

public class HttpClientConnectionHandler implements NHttpClientHandler {

  private final NHttpClientHandler handler;

  public HttpClientConnectionHandler(NHttpClientHandler handler) {
    this.handler = handler;
  }

  public void connected(NHttpClientConnection connection, Object attachment) {
    handler.connected(connection, attachment);
    // The attachment must be the HttpRequestFutureImpl passed to the reactor's connect, or this
    // cast fails.
    HttpRequestFutureImpl state = (HttpRequestFutureImpl) attachment;
    state.setActiveConnection(connection);
  }

  public void closed(NHttpClientConnection conn) {
    HttpRequestFutureImpl state = getState(conn);
    // The future is failed only while it is still open and this is still its active connection. A
    // connection closed after completion, or after a cross-host redirect cleared it, leaves the
    // future as it is.
    if (!state.isDone() && conn == state.getActiveConnection()) {
      state.failed(new ConnectionClosedException("Connection closed"));
    }
    handler.closed(conn);
  }

  public void requestReady(NHttpClientConnection conn) {
    handler.requestReady(conn);
  }

  public void outputReady(NHttpClientConnection conn, ContentEncoder encoder) {
    handler.outputReady(conn, encoder);
  }

  public void responseReceived(NHttpClientConnection conn) {
    handler.responseReceived(conn);
  }

  public void inputReady(NHttpClientConnection conn, ContentDecoder decoder) {
    handler.inputReady(conn, decoder);
  }

  public void exception(NHttpClientConnection conn, HttpException ex) {
    // The future is failed before the delegate handles the exception, so waiters wake with the
    // error recorded.
    getState(conn).failed(ex);
    handler.exception(conn, ex);
  }

  public void exception(NHttpClientConnection conn, IOException ex) {
    getState(conn).failed(ex);
    handler.exception(conn, ex);
  }

  public void timeout(NHttpClientConnection conn) {
    HttpRequestFutureImpl state = getState(conn);
    // A kept-alive connection also times out once idle, after its request finished.
    if (!state.isDone()) {
      state.failed(new ConnectionClosedException("Connection timed out"));
    }
    handler.timeout(conn);
  }

  private HttpRequestFutureImpl getState(NHttpClientConnection conn) {
    // Reads the future that HttpRequestExecutionHandler.initalizeContext stored in this
    // connection's context.
    return HttpRequestExecutionHandler.getState(conn.getContext());
  }
}
