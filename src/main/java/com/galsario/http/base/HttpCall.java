package com.galsario.http.base;

/**
 * One request, run either blocking (execute) or on a worker thread (enqueue).
 */
public interface HttpCall {

    void cancel();

    void enqueue(Callback callback);

    /**
     * I/O failures come back as an error response, not as an exception.
     */
    HttpResponse execute();

    HttpRequest getRequest();
}
