/*
 * Provider that holds a Context and returns l_2.d(context) on each get(); h_2 wraps it in Lazy so
 * the call is deferred.
 */
package com.google.firebase.heartbeatinfo;

import android.content.Context;

import com.google.firebase.inject.Provider;

final class c_2 implements Provider {
    private final Context context;

    private c_2(Context context) {
        this.context = context;
    }

    public static Provider a(Context context) {
        return new c_2(context);
    }

    @Override
    public Object get() {
        return l_2.d(this.context);
    }
}
