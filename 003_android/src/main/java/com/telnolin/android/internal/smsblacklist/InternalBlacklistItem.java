/*
 * Immutable value pairing the number text shown for a blacklist entry with the count of blocked
 * messages logged for it; the database client builds it from the blacklist query.
 */
package com.telnolin.android.internal.smsblacklist;

public final class InternalBlacklistItem {
    private final String number;
    private final int hitCount;

    InternalBlacklistItem(String number, int hitCount) {
        assert number != null : "number cannot not be null";
        assert hitCount >= 0 : "hit count must be positive, is " + hitCount;

        this.number = number;
        this.hitCount = hitCount;
    }

    public String getPhoneNumber() {
        return number;
    }

    public int getHitCount() {
        return hitCount;
    }
}
