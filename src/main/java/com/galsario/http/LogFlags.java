package com.galsario.http;

/**
 * Bits of HttpConfig's log level, one per section that LoggingInterceptor logs. The default level
 * 1 logs only the API begin/end lines.
 */
public final class LogFlags {
    public static final int API = 1;
    public static final int URL = 1 << 1;
    public static final int BODY = 1 << 2;
    public static final int HEADER = 1 << 3;
    public static final int RESPONSE = 1 << 4;

    private LogFlags() {
    }

    public static boolean isApiLogEnabled(int level) {
        return (level & API) != 0;
    }

    public static boolean isUrlLogEnabled(int level) {
        return (level & URL) != 0;
    }

    public static boolean isBodyLogEnabled(int level) {
        return (level & BODY) != 0;
    }

    public static boolean isHeaderLogEnabled(int level) {
        return (level & HEADER) != 0;
    }

    public static boolean isResponseLogEnabled(int level) {
        return (level & RESPONSE) != 0;
    }
}
