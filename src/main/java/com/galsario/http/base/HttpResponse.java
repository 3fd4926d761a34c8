package com.galsario.http.base;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * A finished response with its body read into memory. A failed call gives code -1 and the error
 * as the message.
 */
public class HttpResponse {

    private final int code;
    private final String message;
    private final byte[] body;
    private final Map<String, String> headers;

    private HttpResponse(int code, String message, byte[] body, Map<String, String> headers) {
        this.code = code;
        this.message = message;
        this.body = body;
        this.headers = headers;
    }

    /**
     * Reads the stream to its end and closes it; a null stream gives an empty body.
     */
    public static HttpResponse readResponse(int code, String message, InputStream stream, HttpCall call,
                                            Map<String, String> headers) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (stream != null) {
            try (InputStream in = stream) {
                byte[] buffer = new byte[4096];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            }
        }
        return new HttpResponse(code, message, out.toByteArray(), headers);
    }

    public static HttpResponse ofError(HttpCall call, IOException e) {
        return new HttpResponse(-1, e.toString(), new byte[0], null);
    }

    public String getBody() {
        return new String(body, StandardCharsets.UTF_8);
    }

    public int getCode() {
        return code;
    }

    /**
     * One value per name; null for a failed call.
     */
    public Map<String, String> getHeaders() {
        return headers;
    }

    public String getMessage() {
        return message;
    }
}
