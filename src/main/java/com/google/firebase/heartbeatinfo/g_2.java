/*
 * Single shared ThreadFactory that gives every thread it makes the name
 * "heartbeat-information-executor", the name of h_2's worker thread.
 */
package com.google.firebase.heartbeatinfo;

import java.util.concurrent.ThreadFactory;

final class g_2 implements ThreadFactory {
    private static final g_2 INSTANCE = new g_2();

    private g_2() {
    }

    public static ThreadFactory a() {
        return INSTANCE;
    }

    @Override
    public Thread newThread(Runnable runnable) {
        return new Thread(runnable, "heartbeat-information-executor");
    }
}
