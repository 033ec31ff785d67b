package com.telnolin.android.smsblacklist;

import com.telnolin.android.internal.smsblacklist.InternalBlacklistItem;

/**
 * Holds information about an item in the SMS blacklist, including the phone number and the hit count.
 *
 */
public final class BlacklistItem {
    private final String number;
    private final int hitCount;

    /**
     * Copies the number and hit count out of the internal item once, so this object is a snapshot
     * that later blocks or a clear() do not change.
     */
    BlacklistItem(InternalBlacklistItem internalItem) {
        assert internalItem != null : "internal item cannot be null";
        number = internalItem.getPhoneNumber();
        hitCount = internalItem.getHitCount();
        assert number != null : "number cannot be null";
        assert hitCount >= 0 : "hit count must be positive, is " + hitCount;
    }

    /**
     * Returns the phone number.
     * @return the phone number
     */
    public String getPhoneNumber() {
        return number;
    }

    /**
     * Returns the hit count, i.e. the number of SMS messages that have been blocked from the phone number.
     * @return the hit count
     * @see IkarusSmsBlacklist#clear() 
     */
    public int getHitCount() {
        return hitCount;
    }
}
