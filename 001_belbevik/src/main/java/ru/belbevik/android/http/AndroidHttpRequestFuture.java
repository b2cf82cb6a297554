/*
 * Exposes one AsyncRequestTask as an HttpRequestFuture. Blocking get calls wait on the task, and
 * state queries read its AsyncTask status. Completion arrives through the task's Listener
 * callbacks, which this class forwards to an optional HttpClientListener. The listener may be set
 * after the task has already finished, so setListener replays the outcome at once and a late
 * subscriber still hears the result.
 */
package ru.belbevik.android.http;

import android.os.AsyncTask;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;

import ru.belbevik.http.HttpClientListener;
import ru.belbevik.http.HttpRequestFuture;

public class AndroidHttpRequestFuture implements HttpRequestFuture, AsyncRequestTask.Listener {

    private final AsyncRequestTask task;
    private HttpClientListener listener;

    public AndroidHttpRequestFuture(HttpClient client, HttpUriRequest request) {
        
        this.task = new AsyncRequestTask(client, request);
        task.setListener(this);
    }
    
    public void execute() {

        task.execute();
    }

    public HttpRequest getRequest() {
        
        return task.getRequest();
    }

    public Iterable<HttpRequest> getRedirects() {
        
        return null;
    }

    public Exception getError() {
        
        return task.getError();
    }

    public HttpClientListener getListener() {
        
        return listener;
    }

    public void setListener(HttpClientListener listener) {

        this.listener = listener;
        
        // A null listener clears the current one, and no replay is attempted.
        if (listener == null) {
            return;
        }
        
        // The replay checks cancellation first, then the task's recorded error, and only then the
        // stored response. For example, a task that finished with an IOException gets
        // requestFailed.
        if (isDone()) {

            if (isCancelled()) {

                listener.requestCancelled(this);

            } else if (task.getError() != null) {

                listener.requestFailed(this);

            } else {

                listener.requestFinished(this, task.getResponse());
            }
        }
    }

    public boolean cancel(boolean mayInterruptIfRunning) {
        
        boolean result = task.cancel(mayInterruptIfRunning);

        // The listener hears requestCancelled whatever value cancel returned.
        if (listener != null) {
            
            listener.requestCancelled(this);
        }

        return result;
    }

    public boolean isCancelled() {
        
        return task.isCancelled();
    }

    /**
     * AsyncTask sets FINISHED only after onPostExecute or its cancellation handling has completed,
     * so a pending or running task counts as not done.
     */
    public boolean isDone() {
        
        return task.getStatus() == AsyncTask.Status.FINISHED;
    }

    public HttpResponse get() throws InterruptedException, ExecutionException {

        return task.get();
    }
    
    public HttpResponse get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {

        return task.get(timeout, unit);
    }

    public void taskFinished(HttpResponse response) {

        if (listener != null) {

            listener.requestFinished(this, response);
        }
    }

    public void taskFailed(Exception error) {

        if (listener != null) {

            listener.requestFailed(this);
        }
    }
}
