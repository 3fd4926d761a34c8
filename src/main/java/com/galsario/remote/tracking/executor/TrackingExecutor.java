package com.galsario.remote.tracking.executor;

import java.net.PasswordAuthentication;

/**
 * Sends tracking requests without blocking; the callback hears how each one ended.
 */
public interface TrackingExecutor {

    enum Result {
        SUCCESS, FAILURE
    }

    interface Callback {
        /**
         * response is null when no response came, e.g. when the collector can't be reached.
         */
        boolean onResult(Result result, String message, Response response);
    }

    class Response {
        private final int code;
        private final String body;

        public Response(int code, String body) {
            this.code = code;
            this.body = body;
        }

        public int getCode() {
            return code;
        }

        @Override
        public String toString() {
            return "Response{code=" + code + ", body=" + body + '}';
        }
    }

    void execute(TrackingRequest request, Callback callback);

    /**
     * Cancels the requests still running.
     */
    void cancel();

    /**
     * With enable set and an auth, requests carry Basic authorization.
     */
    void setAuthentication(boolean enable, PasswordAuthentication auth);
}
