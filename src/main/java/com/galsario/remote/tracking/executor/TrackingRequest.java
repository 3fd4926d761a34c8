/*
 * Plain holder with a getter and setter for each part of one tracking report;
 * DefaultTrackingExecutor reads all six fields to build its HTTP request.
 */
package com.galsario.remote.tracking.executor;

import java.net.URI;

/**
 * One report: the collector's endpoint and path, and the query values source, language and refer.
 */
public class TrackingRequest {

    public enum Method {
        /**
         * The only constant; DefaultTrackingExecutor maps it by name onto HttpRequest.Method, so
         * any new constant needs one of the same name there.
         */
        GET
    }

    /**
     * No field has a default: unset strings go out as null params, and uri and method must be set
     * before DefaultTrackingExecutor uses the request.
     */
    private URI uri;
    private String path;
    private String source;
    private Method method;
    private String language;
    private String refer;

    public URI getUri() {
        return uri;
    }

    public void setUri(URI uri) {
        this.uri = uri;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public Method getMethod() {
        return method;
    }

    public void setMethod(Method method) {
        this.method = method;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getRefer() {
        return refer;
    }

    public void setRefer(String refer) {
        this.refer = refer;
    }
}
