/*
 * Implements k_2 using an l_2 obtained from a provider and a single background executor. c() and
 * a() queue d_2 and e_2 jobs on that executor and return Tasks, while b() queries l_2 directly on
 * the calling thread.
 */
package com.google.firebase.heartbeatinfo;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.components.Component;
import com.google.firebase.components.Dependency;
import com.google.firebase.components.Lazy;
import com.google.firebase.inject.Provider;

import java.util.List;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class h_2 implements k_2 {
    private static final ThreadFactory THREAD_FACTORY = g_2.a();
    Provider<l_2> a;
    private final Executor executor;
    private final Set<i_2> b;

    h_2(Context context, Set<i_2> set) {
        // With core size 0, maximum 1 and an unbounded queue, at most one thread runs the queued
        // jobs, one at a time in submission order. That thread exits after 30 seconds idle.
        this(new Lazy(c_2.a(context)), set, new ThreadPoolExecutor(0, 1, 30, TimeUnit.SECONDS, new LinkedBlockingQueue(), THREAD_FACTORY));
    }

    @VisibleForTesting
    h_2(Provider<l_2> provider, Set<i_2> set, Executor executor) {
        this.a = provider;
        this.b = set;
        this.executor = executor;
    }

    @NonNull
    public static Component<k_2> d() {
        return Component.a(k_2.class).add(Dependency.j(Context.class)).add(Dependency.l(i_2.class)).factory(f_2.b()).d();
    }

    @Override
    public Task<List<m_2>> c() {
        return Tasks.call(this.executor, d_2.a(this));
    }

    @Override
    public Task<Void> a(@NonNull String sdkName) {
        // When the i_2 set is empty, nothing is queued and Tasks.g(null) is returned instead.
        return this.b.size() <= 0 ? Tasks.g(null) : Tasks.call(this.executor, e_2.a(this, sdkName));
    }

    @Override
    @NonNull
    public k_2.a_2 b(@NonNull String sdkName) {
        // Both checks use one timestamp. i true with h false gives SDK, h true alone gives GLOBAL,
        // both true give COMBINED and neither gives NONE.
        long currentTimeMillis = System.currentTimeMillis();
        boolean shouldSendSdkHeartBeat = this.a.get().i(sdkName, currentTimeMillis);
        boolean shouldSendGlobalHeartBeat = this.a.get().h(currentTimeMillis);
        if (shouldSendSdkHeartBeat && shouldSendGlobalHeartBeat) {
            return k_2.a_2.COMBINED;
        }
        if (shouldSendGlobalHeartBeat) {
            return k_2.a_2.GLOBAL;
        }
        return shouldSendSdkHeartBeat ? k_2.a_2.SDK : k_2.a_2.NONE;
    }
}
