/*
 * Value holder for an sdkName and a millis count, exposed through g() and f(). The constructor
 * rejects a null name with NullPointerException("Null sdkName"), so equals and hashCode can use
 * sdkName without a null check.
 */
package com.google.firebase.heartbeatinfo;

final class b_2 extends n_2 {
    private final long millis;
    private final String sdkName;

    b_2(String sdkName, long millis) {
        if (sdkName != null) {
            this.sdkName = sdkName;
            this.millis = millis;
            return;
        }
        throw new NullPointerException("Null sdkName");
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        // Equality holds against any n_2, not only b_2, by comparing g() and f().
        if (!(obj instanceof n_2)) {
            return false;
        }
        n_2 heartBeatResult = (n_2) obj;
        return this.sdkName.equals(heartBeatResult.g()) && this.millis == heartBeatResult.f();
    }

    @Override
    public long f() {
        return this.millis;
    }

    @Override
    public String g() {
        return this.sdkName;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit millis into 32 bits by XORing its two halves. For example, 0x100000001
        // gives high 1 ^ low 1 = 0. The result is then XORed with the mixed name hash.
        int hashCode = (this.sdkName.hashCode() ^ 1000003) * 1000003;
        long millis = this.millis;
        return ((int) (millis ^ (millis >>> 32))) ^ hashCode;
    }

    @Override
    public String toString() {
        return "SdkHeartBeatResult{sdkName=" + this.sdkName + ", millis=" + this.millis + "}";
    }
}
