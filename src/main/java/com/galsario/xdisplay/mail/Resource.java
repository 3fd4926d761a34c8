package com.galsario.xdisplay.mail;

import b.m0_2;
import b.o0_2;

/**
 * Immutable holder of a status with optional data. Only successWithMessage and error carry a
 * message; success and loading always leave it null.
 */
public class Resource<T> {

    public enum Status {
        SUCCESS, ERROR, LOADING
    }

    @m0_2
    public final Status status;

    @o0_2
    public final T data;

    @o0_2
    public final String message;

    private Resource(@m0_2 Status status, @o0_2 T data, @o0_2 String message) {
        this.status = status;
        this.data = data;
        this.message = message;
    }

    public static <T> Resource<T> success(@m0_2 T data) {
        return new Resource<>(Status.SUCCESS, data, null);
    }

    public static <T> Resource<T> successWithMessage(String msg, @m0_2 T data) {
        return new Resource<>(Status.SUCCESS, data, msg);
    }

    public static <T> Resource<T> error(String msg, @o0_2 T data) {
        return new Resource<>(Status.ERROR, data, msg);
    }

    public static <T> Resource<T> loading(@o0_2 T data) {
        return new Resource<>(Status.LOADING, data, null);
    }

    @Override
    public String toString() {
        return "Resource{" +
                "status=" + status +
                ", data=" + data +
                ", message='" + message + '\'' +
                '}';
    }
}
