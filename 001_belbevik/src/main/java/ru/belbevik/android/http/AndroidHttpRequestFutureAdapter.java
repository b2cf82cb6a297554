/*
 * Wraps an HttpRequestFuture so that listener callbacks arrive through an Android Handler, while
 * every other call (request, redirects, error, cancellation and blocking get) goes straight to the
 * wrapped future. setListener wraps the caller's listener in an AndroidHttpClientListener and
 * installs that wrapper on the inner future. getListener unwraps it again, so callers see the
 * listener they set, not the relay.
 */
package ru.belbevik.android.http;

import android.os.Handler;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;

import ru.belbevik.http.HttpClientListener;
import ru.belbevik.http.HttpRequestFuture;

public class AndroidHttpRequestFutureAdapter implements HttpRequestFuture {

    private final HttpRequestFuture future;
    /**
     * Holds the relaying wrapper rather than the caller's listener; null while no listener is set.
     */
    private AndroidHttpClientListener listener;

    public AndroidHttpRequestFutureAdapter(HttpRequestFuture future) {
        this.future = future;
    }

    public HttpRequest getRequest() {
        return future.getRequest();
    }

    public Iterable<HttpRequest> getRedirects() {
        return future.getRedirects();
    }

    public Exception getError() {
        return future.getError();
    }

    public HttpClientListener getListener() {
        return listener != null ? listener.getListener() : null;
    }

    public void setListener(HttpClientListener listener) {
        // new Handler() binds to the calling thread's Looper, so this must be called on a thread
        // with a Looper. A null listener clears the current one.
        this.listener = listener != null ? new AndroidHttpClientListener(new Handler(), listener) : null;
        future.setListener(this.listener);
    }

    public boolean cancel(boolean mayInterruptIfRunning) {
        return future.cancel(mayInterruptIfRunning);
    }

    public boolean isCancelled() {
        return future.isCancelled();
    }

    public boolean isDone() {
        return future.isDone();
    }

    /**
     * Blocks the calling thread, so calling it on the Handler's thread holds back the callbacks
     * posted there until it returns.
     */
    public HttpResponse get() throws InterruptedException, ExecutionException {
        return future.get();
    }

    public HttpResponse get(long timeout, TimeUnit timeUnit) throws InterruptedException, ExecutionException, TimeoutException {
        return future.get(timeout, timeUnit);
    }
}
