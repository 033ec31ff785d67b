package com.telnolin.android.internal.smsblacklist;

import android.content.Context;

import com.telnolin.android.smsblacklist.IkarusSmsBlacklistReceiver;

import java.util.List;

/**
 * All state lives in one static client, so initialize must run before any other method, or they
 * fail on a null client.
 */
public final class SmsBlacklistManager {
    /**
     * This is not an instance class.
     */
    private SmsBlacklistManager() {
    }

    private static SmsBlacklistDatabaseClient databaseClient = null;

    /**
     * Adds a new phone number to the blacklist which will cause future sms from this sender to be
     * ignored.
     * 
     * @param number
     *            The sender's phone number will be passed to the method.
     */
    public static synchronized void addToBlacklist(String number) {
        assert number != null : "number cannot not be null";

        // The check and insert run under the class lock, so listeners are notified only when the
        // number was not already listed, and after the insert, so they read the new list.
        if(!isNumberInBlacklist(number)) {
            databaseClient.addToBlacklist(number);
            IkarusSmsBlacklistReceiver.notifyListenersAboutChange();
        }
    }

    public static synchronized void addToBlacklistFull(String numberAsEnteredByUser,
        String insertionTime) {
        databaseClient.addToBlacklistFull(numberAsEnteredByUser, insertionTime);
    }

    public static synchronized void addToBlacklistHits(String number, String whenBlocked) {
        databaseClient.addToBlacklistHits(number, whenBlocked);
    }

    /**
     * Removes a phone number from the blacklist, future sms from this sender will be accepted
     * again.
     * 
     * @param number
     *            The sender's phone number will be passed to the method.
     */
    public static synchronized void deleteFromBlacklist(String number) {
        assert (number != null) : "number cannot not be null";

        // Listeners are notified after the delete even when nothing matched.
        databaseClient.deleteFromBlacklist(number);
        IkarusSmsBlacklistReceiver.notifyListenersAboutChange();
    }

    /**
     * Returns all blacklisted phone numbers.
     * 
     * @return returns the list of all numbers in the blacklist
     */
    public static synchronized List<InternalBlacklistItem> getBlacklist() {
        return databaseClient.getBlacklist();
    }

    /**
     * Checks if a phone number is on the blacklist.
     * 
     * @param number
     *            The sender's phone number will be passed to the method.
     * @return Returns true if the phone number is on the blacklist and false otherwise
     */
    public static synchronized boolean isNumberInBlacklist(String number) {
        assert (number != null) : "number cannot not be null";
        return databaseClient.isNumberInBlacklist(number);
    }

    private static synchronized void logBlacklistHit(String number) {
        assert number != null : "number cannot not be null";
        databaseClient.logBlacklistHit(number);
    }

    /**
     * @return returns the total number of blacklist hits
     */
    public static synchronized int getBlacklistHitCountTotal() {
        int count = databaseClient.getBlacklistHitCountTotal();
        assert (count == -1 || count >= 0) : "count must be -1 or positive, is " + count;
        return count;
    }

    /**
     * Returns the number of blocked SMS from a certain number
     *
     * @param number
     *            The sender's phone number
     * @return returns the number of blacklist hits for the phone number
     */
    public static synchronized int getBlacklistHitCount(String number) {
        assert (number != null) : "number cannot not be null";

        int count = databaseClient.getBlacklistHitCount(number);
        assert (count == -1 || count >= 0) : "count must be -1 or positive, is " + count;
        return count;
    }

    /**
     * Blocks a SMS.
     * 
     * @param number
     *            The sender's phone number
     */
    public static void blockSms(String number) {
        // Not synchronized itself; the lock is taken inside logBlacklistHit.
        logBlacklistHit(number);
    }

    /**
     * Clear the blacklist
     */
    public static void clearBlacklist() {
        // Each delete takes the lock separately, so other calls can run between deletions.
        // Deleting by the user-entered number still matches the stored key through the
        // trailing-digit comparison.
        for(InternalBlacklistItem blacklistItem : getBlacklist()) {
            deleteFromBlacklist(blacklistItem.getPhoneNumber());
        }
    }

    public static synchronized void initialize(Context context) {
        assert context != null : "context cannot be null";
        assert databaseClient == null : " database client cannot be null";

        // A repeated call keeps the first client when assertions are disabled.
        if(databaseClient == null)
            databaseClient = new SmsBlacklistDatabaseClient(context);
    }
}
