/*
 * Runs one Apache request off the main thread with AsyncTask. It keeps the response, or the
 * IOException the request raised, and hands the outcome to a single Listener once the task ends.
 */
package ru.belbevik.android.http;

import android.os.AsyncTask;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;

public class AsyncRequestTask extends AsyncTask<Integer, Integer, HttpResponse> {

    public static interface Listener {
        
        void taskFinished(HttpResponse response);
        void taskFailed(Exception error);
    }
    
    private final HttpClient client;
    private final HttpUriRequest request;
    /**
     * These fields are volatile because doInBackground writes them on the worker thread while
     * other threads read them through the getters.
     */
    private volatile HttpResponse response;
    private volatile Exception error;
    private Listener listener;

    public AsyncRequestTask(HttpClient client, HttpUriRequest request) {
        
        this.client = client;
        this.request = request;
    }

    public HttpUriRequest getRequest() {
        
        return request;
    }

    public HttpResponse getResponse() {
        
        return response;
    }

    public Exception getError() {
        
        return error;
    }

    public Listener getListener() {
        
        return listener;
    }

    public void setListener(Listener listener) {
        
        this.listener = listener;
    }
    
    @Override
    protected HttpResponse doInBackground(Integer... params) {
        
        try {
            
            // The assignment also keeps the response for getResponse, which the future reads when
            // it replays a finished result.
            return response = client.execute(request);
            
        } catch (IOException ex) {
            
            error = ex;
            
            return null;
        } 
    }
    
    @Override
    protected void onPostExecute(HttpResponse response) {
        
        // This runs on the main thread. The choice is made by error rather than by a null
        // response, so an IOException always goes to taskFailed.
        if (listener == null) {
            
            return;
            
        } else if (error == null) {
            
            listener.taskFinished(response);
            
        } else {
            
            listener.taskFailed(error);
        }
    }
}
