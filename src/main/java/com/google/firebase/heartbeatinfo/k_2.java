/*
 * Interface implemented by h_2. Its nested enum a_2 assigns NONE, SDK, GLOBAL and COMBINED the
 * fixed integer codes 0 to 3, read back through d().
 */
package com.google.firebase.heartbeatinfo;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Task;

import java.util.List;

public interface k_2 {

    enum a_2 {
        NONE(0),
        SDK(1),
        GLOBAL(2),
        COMBINED(3);
        
        private final int code;

        a_2(int code) {
            this.code = code;
        }

        public int d() {
            return this.code;
        }
    }

    @NonNull
    Task<List<m_2>> c();

    @NonNull
    a_2 b(@NonNull String sdkName);

    @NonNull
    Task<Void> a(@NonNull String sdkName);
}
