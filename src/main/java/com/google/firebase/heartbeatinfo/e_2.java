/*
 * Callable that h_2.a(sdkName) runs on h_2's executor. It reads the clock once, and only when
 * l_2.i(sdkName, now) returns true does it call l_2.j with the same name and time, so both calls
 * see one timestamp. It always returns null.
 */
package com.google.firebase.heartbeatinfo;

import java.util.concurrent.Callable;

final class e_2 implements Callable {
    private final h_2 controller;
    private final String sdkName;

    private e_2(h_2 heartBeatInfo, String sdkName) {
        this.controller = heartBeatInfo;
        this.sdkName = sdkName;
    }

    public static Callable a(h_2 heartBeatInfo, String sdkName) {
        return new e_2(heartBeatInfo, sdkName);
    }

    @Override
    public Object call() throws Exception {
        long currentTimeMillis = System.currentTimeMillis();
        if (this.controller.a.get().i(this.sdkName, currentTimeMillis)) {
            this.controller.a.get().j(this.sdkName, currentTimeMillis);
        }
        return null;
    }
}
