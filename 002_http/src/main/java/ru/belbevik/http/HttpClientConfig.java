/*
 * Holds the parameter name for the reactor's dispatching thread count and builds the default HTTP
 * settings that BasicHttpClient falls back to.
 */
package ru.belbevik.http;

import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;

public class HttpClientConfig {
    /** Parameter prefix */
    public static final String PREFIX = "HTTP_CLIENT.";
    /** Amount of IO dispatching threads */
    public static final String DISPATCHING_THREADS = PREFIX + "DISPATCHING_THREADS";

    /**
     * Default parameters.
     */
    public static HttpParams defaults() {
        // Timeouts are in milliseconds: 5 s for socket reads and 10 s for connects, with 8 KB
        // socket buffers, Nagle disabled, and redirect handling on with a limit of 30; the thread
        // count is not set here.
        return new BasicHttpParams()
                .setIntParameter(CoreConnectionPNames.SO_TIMEOUT, 5000)
                .setIntParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 10000)
                .setIntParameter(CoreConnectionPNames.SOCKET_BUFFER_SIZE, 8 * 1024)
                .setBooleanParameter(CoreConnectionPNames.STALE_CONNECTION_CHECK, false)
                .setBooleanParameter(CoreConnectionPNames.TCP_NODELAY, true)
                .setParameter(CoreProtocolPNames.USER_AGENT, "HttpComponents/1.1")
                .setBooleanParameter("http.protocol.handle-redirects", true)
                .setIntParameter("http.protocol.max-redirects", 30);
    }
}
