/*
 * Relays each request callback to a wrapped listener by posting it to an Android Handler, so the
 * wrapped listener runs on the thread whose Looper that handler is bound to, not on the thread
 * that reported the result. The future and response are captured as final and handed over
 * unchanged.
 */
package ru.belbevik.android.http;

import android.os.Handler;

import org.apache.http.HttpResponse;

import ru.belbevik.http.HttpClientListener;
import ru.belbevik.http.HttpRequestFuture;

public class AndroidHttpClientListener implements HttpClientListener {

    private final Handler handler;
    private final HttpClientListener listener;

    public AndroidHttpClientListener(Handler handler, HttpClientListener listener) {
        this.handler = handler;
        this.listener = listener;
    }

    /**
     * Returns the caller's own listener, which the future adapter uses to unwrap this relay in its
     * getListener.
     */
    public HttpClientListener getListener() {
        return listener;
    }

    public void requestFinished(final HttpRequestFuture future, final HttpResponse response) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.requestFinished(future, response);
            }
        });
    }

    public void requestFailed(final HttpRequestFuture future) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.requestFailed(future);
            }
        });
    }

    public void requestCancelled(final HttpRequestFuture future) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.requestCancelled(future);
            }
        });
    }
}
