/*
 * Callable that h_2.c() runs on h_2's executor. It turns the list from l_2.f(true) into m_2
 * entries, marking each one COMBINED or SDK. The mark comes from comparing the entry's f() value
 * with a running timestamp that starts at l_2.e().
 */
package com.google.firebase.heartbeatinfo;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

final class d_2 implements Callable {
    private final h_2 controller;

    private d_2(h_2 heartBeatInfo) {
        this.controller = heartBeatInfo;
    }

    public static Callable a(h_2 heartBeatInfo) {
        return new d_2(heartBeatInfo);
    }

    @Override
    public Object call() throws Exception {
        ArrayList arrayList = new ArrayList();
        l_2 heartBeatController = this.controller.a.get();
        List<n_2> storedHeartBeats = heartBeatController.f(true);
        long lastGlobalHeartBeatMillis = heartBeatController.e();
        for (n_2 heartBeatResult : storedHeartBeats) {
            // When g returns true, the entry becomes COMBINED and its f() becomes the new
            // reference. For example, starting at 100 with entries 150 and 160: if g(100,150) is
            // true, 160 is then tested as g(150,160).
            boolean shouldCombine = l_2.g(lastGlobalHeartBeatMillis, heartBeatResult.f());
            k_2.a_2 heartBeatType = shouldCombine ? k_2.a_2.COMBINED : k_2.a_2.SDK;
            if (shouldCombine) {
                lastGlobalHeartBeatMillis = heartBeatResult.f();
            }
            arrayList.add(m_2.a(heartBeatResult.g(), heartBeatResult.f(), heartBeatType));
        }
        // k is called only for a positive timestamp, so a non-positive start with no combined
        // entries writes nothing.
        if (lastGlobalHeartBeatMillis > 0) {
            heartBeatController.k(lastGlobalHeartBeatMillis);
        }
        return arrayList;
    }
}
