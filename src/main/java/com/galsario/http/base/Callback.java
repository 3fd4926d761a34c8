package com.galsario.http.base;

import java.io.IOException;

/**
 * Result of an enqueued HttpCall; called on the call's worker thread.
 */
public interface Callback {

    void onResponse(HttpCall httpCall, HttpResponse httpResponse) throws IOException;

    void onFailure(HttpCall httpCall, IOException e);
}
