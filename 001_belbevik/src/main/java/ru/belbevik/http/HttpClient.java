package ru.belbevik.http;

import java.net.InetSocketAddress;
import java.net.URL;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpRequest;

/**
 * Every method returns a future at once; the request runs asynchronously on the client's I/O
 * thread.
 */
public interface HttpClient {

    /**
     * Execute custom request
     * @param request HTTP request
     * @param address HTTP server address and port
     */
    HttpRequestFuture executeRequest(InetSocketAddress address, HttpRequest request);

    /**
     * Execute HEAD request
     * @param url HTTP URL
     * @param headers Request headers
     */
    HttpRequestFuture head(URL url, Header... headers);

    /**
     * Execute GET request
     * @param url HTTP URL
     * @param headers Request headers
     */
    HttpRequestFuture get(URL url, Header... headers);

    /**
     * Execute POST request
     * @param url HTTP URL
     * @param entity Request entity
     * @param headers Request headers
     */
    HttpRequestFuture post(URL url, HttpEntity entity, Header... headers);

    /**
     * Execute PUT request
     * @param url HTTP URL
     * @param entity Request entity
     * @param headers Request headers
     */
    HttpRequestFuture put(URL url, HttpEntity entity, Header... headers);

    /**
     * Execute DELETE request
     * @param url HTTP URL
     * @param headers Request headers
     */
    HttpRequestFuture delete(URL url, Header... headers);
}
