package com.telnolin.android.smsblacklist;

/**
 * Used to receive callbacks whenever something related to the SMS blacklist changes, or an SMS is blocked.
 * Listeners can be registered through <code>IkarusSmsBlacklist.registerListener()</code>.
 *
 * The callbacks are posted to the Handler passed on initialization of the SMS blacklist.
 *
 */
public interface IkarusSmsBlacklistListener {
    /**
     * Notifies that the SMS blacklist has changed.
     */
    void onSmsBlacklistChanged();

    /**
     * Notifies about an incoming SMS from a phone number that is in the blacklist.
     * @param phoneNumber the phone number the message was originating from
     */
    void onSmsBlocked(String phoneNumber);
}
