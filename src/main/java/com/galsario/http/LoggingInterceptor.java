/*
 * OkHttp interceptor that writes trace lines about each request and response. Each kind of line is
 * gated by a LogFlags check on logLevel, which starts at 0 and is changed through setLogLevel.
 * Before proceeding down the chain it may log an API start marker, the URL, the request body and
 * the headers. After proceed returns it may log an API end marker with the status code, plus the
 * response body or its size. A body is logged only when its Content-Encoding is absent, identity
 * or gzip and its first bytes pass isPlainText.
 */
package com.galsario.http;

import java.io.EOFException;
import java.io.IOException;
import java.nio.charset.Charset;

import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.internal.http.HttpHeaders;

import okio.Buffer;
import okio.BufferedSource;
import okio.GzipSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoggingInterceptor implements Interceptor {
    private static final Logger LOGGER = LoggerFactory.getLogger("ST-HTTP");
    private static final Charset UTF8 = Charset.forName("UTF-8");
    private int logLevel = 0;

    /**
     * True only for a present encoding other than identity or gzip, compared case-insensitively.
     * For example, "br" gives true and skips body logging, while "GZIP" or a missing header gives
     * false.
     */
    private static boolean isBodyEncoded(Headers headers) {
        String contentEncoding = headers.get("Content-Encoding");
        return contentEncoding != null && !contentEncoding.equalsIgnoreCase("identity") && !contentEncoding.equalsIgnoreCase("gzip");
    }

    /**
     * Gives every log line of one call the same id. For example, tag "login" with hashCode 12345
     * gives "login@12345", and a request without a tag gives just "12345".
     */
    private String requestId(Request request) {
        Object tag = request.tag();
        String hash = "" + request.hashCode();
        if (tag == null) {
            return hash;
        }
        return tag + "@" + hash;
    }

    // Checks up to the first 16 code points of the buffer for non-whitespace control characters
    static boolean isPlainText(Buffer buffer) {
        try {
            Buffer prefix = new Buffer();
            // Copies at most 64 bytes without consuming the original, which is enough for 16 code
            // points of up to 4 bytes each. A multi-byte sequence cut off by the end of the data
            // throws EOFException, which counts as not plain text.
            buffer.copyTo(prefix, 0, buffer.size() < 64 ? buffer.size() : 64);
            int i = 0;
            while (i < 16) {
                if (prefix.exhausted()) {
                    return true;
                }
                int codePoint = prefix.readUtf8CodePoint();
                if (Character.isISOControl(codePoint)) {
                    if (!Character.isWhitespace(codePoint)) {
                        return false;
                    }
                }
                i++;
            }
            return true;
        } catch (EOFException e) {
            return false;
        }
    }

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        Request request = chain.request();
        String requestId = requestId(request);
        if (LogFlags.isApiLogEnabled(this.logLevel)) {
            LOGGER.trace("API:{}+", requestId);
        }
        if (LogFlags.isUrlLogEnabled(this.logLevel)) {
            LOGGER.trace("URL:{}:{}[{}]", request.method(), requestId, request.url().toString());
        }
        if (LogFlags.isBodyLogEnabled(this.logLevel) && request.body() != null && !isBodyEncoded(request.headers())) {
            RequestBody requestBody = request.body();
            Buffer buffer = new Buffer();
            // The body is written into a local buffer, so readString consumes only that copy.
            requestBody.writeTo(buffer);
            Charset charset = UTF8;
            MediaType contentType = requestBody.contentType();
            if (contentType != null) {
                charset = contentType.charset(UTF8);
            }
            if (isPlainText(buffer)) {
                LOGGER.trace("BODY:{}:{}[{}]", request.method(), requestId, buffer.readString(charset));
            }
        }
        if (LogFlags.isHeaderLogEnabled(this.logLevel)) {
            Headers headers = request.headers();
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < headers.size(); i++) {
                sb.append(headers.name(i));
                sb.append(":");
                sb.append(headers.value(i));
                sb.append(";");
            }
            LOGGER.trace("HEADER:{}:{}[{}]", request.method(), requestId, sb.toString());
        }
        Response response;
        try {
            // Any exception from the rest of the chain is logged once as HTTP FAILED and rethrown
            // unchanged, so no response lines are logged for that call.
            response = chain.proceed(request);
        } catch (Exception e) {
            LOGGER.error("HTTP FAILED: " + e);
            throw e;
        }
        ResponseBody responseBody = response.body();
        if (LogFlags.isApiLogEnabled(this.logLevel)) {
            LOGGER.trace("API:{}({})-", requestId, Integer.valueOf(response.code()));
        }
        if (responseBody != null) {
            long contentLength = responseBody.contentLength();
            // Returns early when response logging is off, when HttpHeaders.promisesBody(response) is
            // false, or when the encoding is neither identity nor gzip.
            if (!LogFlags.isResponseLogEnabled(this.logLevel) || !HttpHeaders.promisesBody(response) || isBodyEncoded(response.headers())) {
                return response;
            }
            BufferedSource source = responseBody.source();
            // Buffers the whole body into the source's own buffer. That buffer is afterwards only
            // cloned, copied or measured, never read, so the caller can still read the complete
            // body from the returned response.
            source.request(Long.MAX_VALUE);
            Buffer buffer = source.getBuffer();
            boolean gzipped = "gzip".equalsIgnoreCase(response.headers().get("Content-Encoding"));
            Long gzippedLength = null;
            if (gzipped) {
                gzippedLength = Long.valueOf(buffer.size());
                // Decompresses a clone, so the source keeps the compressed bytes for the caller.
                // buffer then points at the decompressed copy, which is used for the text check
                // and the logged sizes.
                try (GzipSource gzipSource = new GzipSource(buffer.clone())) {
                    buffer = new Buffer();
                    buffer.writeAll(gzipSource);
                }
            }
            Charset charset = UTF8;
            MediaType contentType = responseBody.contentType();
            if (contentType != null) {
                charset = contentType.charset(UTF8);
            }
            if (!isPlainText(buffer)) {
                LOGGER.trace("RESPONSE:{}:{}[binary {}-byte body omitted]", request.method(), requestId, Long.valueOf(buffer.size()));
                return response;
            }
            // contentLength is -1 when the length is unknown, so the text is logged for unknown or
            // positive lengths and skipped only for an explicit length of 0.
            if (contentLength != 0) {
                LOGGER.trace("RESPONSE:{}:{}[{}]", request.method(), requestId, buffer.clone().readString(charset));
            }
            if (gzippedLength != null) {
                LOGGER.trace("RESPONSE:{}:{}[{}-byte, {}-gzipped-byte body]", request.method(), requestId, Long.valueOf(buffer.size()), gzippedLength);
            } else {
                LOGGER.trace("RESPONSE:{}:{}[{}-byte body]", request.method(), requestId, Long.valueOf(buffer.size()));
            }
        }
        return response;
    }

    public LoggingInterceptor setLogLevel(int level) {
        LOGGER.trace("logLevel:{}", Integer.valueOf(level));
        this.logLevel = level;
        return this;
    }
}
