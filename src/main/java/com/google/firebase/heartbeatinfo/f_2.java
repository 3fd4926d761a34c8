/*
 * Shared stateless factory that builds an h_2 from the container's Context and its set of i_2, the
 * two dependencies declared in h_2.d().
 */
package com.google.firebase.heartbeatinfo;

import android.content.Context;

import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;

final class f_2 implements ComponentFactory {
    private static final f_2 INSTANCE = new f_2();

    private f_2() {
    }

    public static ComponentFactory b() {
        return INSTANCE;
    }

    @Override
    public Object create(ComponentContainer container) {
        return new h_2(container.a(Context.class), container.b(i_2.class));
    }
}
