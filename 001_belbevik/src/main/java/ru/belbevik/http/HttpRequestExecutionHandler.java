/*
 * Connects the asynchronous protocol handler to HttpRequestFutureImpl: the future attached to each
 * I/O session supplies the request to send and receives the response. A redirect status that the
 * future accepts is passed to the RedirectHandler, which sends the next request; any other
 * response, or a redirect the future declines, completes the future.
 */
package ru.belbevik.http;

import java.io.IOException;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.nio.reactor.IOSession;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;

class HttpRequestExecutionHandler implements org.apache.http.nio.protocol.HttpRequestExecutionHandler {
    private final RedirectHandler redirectHandler;

    public HttpRequestExecutionHandler(RedirectHandler redirectHandler) {
        this.redirectHandler = redirectHandler;
    }

    /**
     * Context setup and teardown are empty because the per-request state lives in the session
     * attachment, read by getState.
     */
    public void initalizeContext(HttpContext context, Object attachment) {
    }

    public void finalizeContext(HttpContext context) {
    }

    public static HttpRequestFutureImpl getState(HttpContext context) {
        return (HttpRequestFutureImpl) context.getAttribute(IOSession.ATTACHMENT_KEY);
    }

    public HttpRequest submitRequest(HttpContext context) {
        HttpRequestFutureImpl state = getState(context);
        // Only a fresh connection, which has sent nothing yet, gets the active request, which is the
        // latest redirect if any; same-host redirects are submitted by the RedirectHandler.
        // Returning null means nothing is sent, so a cancelled request never goes out.
        boolean fresh = context.getAttribute(ExecutionContext.HTTP_REQUEST) == null;
        return state.isCancelled() || !fresh ? null : state.getActiveRequest();
    }

    public void handleResponse(HttpResponse response, HttpContext context) throws IOException {
        HttpRequestFutureImpl state = getState(context);

        // Drops responses once the future is done, for example one arriving after the request was
        // cancelled or failed.
        if (state.isDone())
            return;
        StatusLine status = response.getStatusLine();
        if (isRedirect(status) && state.redirect(response)) {
            redirectHandler.handleRedirect(state, context);
        } else {
            state.finished(response);
        }
    }

    /**
     * Only 301, 302, 303 and 307 count as redirects; other 3xx codes such as 304 complete the
     * future as ordinary responses.
     */
    private static boolean isRedirect(StatusLine status) {
        switch (status.getStatusCode()) {
            case HttpStatus.SC_MOVED_PERMANENTLY:
            case HttpStatus.SC_MOVED_TEMPORARILY:
            case HttpStatus.SC_SEE_OTHER:
            case HttpStatus.SC_TEMPORARY_REDIRECT:
                return true;
        }
        return false;
    }

    public interface RedirectHandler {
        void handleRedirect(HttpRequestFutureImpl state, HttpContext context) throws IOException;
    }
}
