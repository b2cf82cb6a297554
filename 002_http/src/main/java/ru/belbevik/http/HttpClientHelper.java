package ru.belbevik.http;

import java.net.InetSocketAddress;
import java.net.URL;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpRequest;
import org.apache.http.message.BasicHttpEntityEnclosingRequest;
import org.apache.http.message.BasicHttpRequest;

/**
 * Request building shared by the clients. The request line carries the absolute URL, so the host
 * can be read back from the request.
 */
public abstract class HttpClientHelper {

  /**
   * A URL without a port gets the scheme's default port.
   */
  protected InetSocketAddress getAddress(URL url) {
    // InetSocketAddress tries to resolve the host name here; a name that does not resolve gives an
    // unresolved address, not an exception.
    return new InetSocketAddress(url.getHost(), getPort(url));
  }

  /**
   * Missing ports count as the scheme default, so port 80 matches an http URL with no port.
   */
  protected static int getPort(URL url) {
    return url.getPort() == -1 ? url.getDefaultPort() : url.getPort();
  }

  protected HttpRequest buildRequest(String method, URL url, Header... headers) {
    HttpRequest request = new BasicHttpRequest(method, url.toExternalForm());
    // setHeaders replaces any headers already on the request.
    request.setHeaders(headers);
    return request;
  }

  protected HttpRequest buildRequest(String method, URL url, HttpEntity entity, Header... headers) {
    BasicHttpEntityEnclosingRequest request = new BasicHttpEntityEnclosingRequest(method, url.toExternalForm());
    request.setEntity(entity);
    request.setHeaders(headers);
    return request;
  }
}
