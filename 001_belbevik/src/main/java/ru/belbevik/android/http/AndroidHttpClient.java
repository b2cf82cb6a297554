/*
 * Adapts an Apache HttpClient to the project's HttpClient interface on Android. Each request
 * method builds an Apache request from a URL, adds the caller's headers and passes it to execute.
 * execute wraps the request in an AndroidHttpRequestFuture and starts it on a background AsyncTask
 * at once. The returned future reports the response or the error later, through its listener. A
 * raw HttpRequest is first adapted by wrapRequest, because the Apache client only executes
 * HttpUriRequest objects.
 */
package ru.belbevik.android.http;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpRequest;
import org.apache.http.ProtocolException;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.EntityEnclosingRequestWrapper;
import org.apache.http.impl.client.RequestWrapper;
import org.apache.http.nio.reactor.IOReactorStatus;
import org.apache.http.params.HttpParams;

import ru.belbevik.http.HttpClient;
import ru.belbevik.http.HttpClientHelper;
import ru.belbevik.http.HttpRequestFuture;

public class AndroidHttpClient extends HttpClientHelper implements HttpClient {

    /**
     * Every future this adapter creates shares this client, and each request runs on it from its
     * own background task.
     */
    private final org.apache.http.client.HttpClient client;

    public AndroidHttpClient(org.apache.http.client.HttpClient client) {
        this.client = client;
    }

    public AndroidHttpClient(HttpParams preferences) throws IOException {
        this(new DefaultHttpClient(preferences));
    }

    public AndroidHttpClient() throws IOException {
        this(new DefaultHttpClient());
    }
    
    /**
     * Headers are added before the future is created and started, because the task thread may send
     * the request right away. Since the request is started here, callers never start it
     * themselves.
     */
    private HttpRequestFuture execute(HttpUriRequest request, Header... headers) {
        for (Header header : headers) {
            request.addHeader(header);
        }
        AndroidHttpRequestFuture result = new AndroidHttpRequestFuture(client, request);
        result.execute();
        return result;
    }
    
    public HttpRequestFuture executeRequest(InetSocketAddress target, HttpRequest request) {
        
        // The checked ProtocolException from wrapping is rethrown unchecked, so a malformed
        // request fails on the caller's thread and no future is returned.
        try {
            return execute(wrapRequest(request));
        } catch (ProtocolException ex) {
            
            throw new RuntimeException(ex);
        }
    }
    
    private HttpUriRequest wrapRequest(HttpRequest request) throws ProtocolException {
        
        if (request instanceof HttpEntityEnclosingRequest) {
            return new EntityEnclosingRequestWrapper((HttpEntityEnclosingRequest) request);
        } else {
            return new RequestWrapper(request); 
        }
    }    

    public HttpRequestFuture head(URL url, Header... headers) {
        
        return execute(new HttpHead(url.toExternalForm()), headers);
    }
    
    public HttpRequestFuture get(URL url, Header... headers) {
        
        return execute(new HttpGet(url.toExternalForm()), headers);
    }
    
    public HttpRequestFuture post(URL url, HttpEntity body, Header... headers) {
        
        // The entity must be set before execute, because the background task may send the request
        // as soon as it starts.
        HttpPost request = new HttpPost(url.toExternalForm());
        request.setEntity(body);
        return execute(request, headers);
    }
    
    public HttpRequestFuture put(URL url, HttpEntity body, Header... headers) {
        
        HttpPut request = new HttpPut(url.toExternalForm());
        request.setEntity(body);
        return execute(request, headers);
    }
    
    public HttpRequestFuture delete(URL url, Header... headers) {
        
        return execute(new HttpDelete(url.toExternalForm()), headers);
    }

    public IOReactorStatus getStatus() {
        
        return IOReactorStatus.ACTIVE;
    }

    public void shutdown(long graceMillis) throws IOException {
        
    }

    public void shutdown() throws IOException {
        
    }
}
