package com.telnolin.android.smsblacklist;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.dexprotector.annotations.ClassEncryption;
import com.telnolin.android.internal.smsblacklist.InternalBlacklistItem;
import com.telnolin.android.internal.smsblacklist.SmsBlacklistManager;
import com.telnolin.android.internal.utils.Log;
import com.telnolin.android.internal.utils.storage.BooleanStorageKey;
import com.telnolin.android.internal.utils.storage.StorageKey;

import java.util.ArrayList;
import java.util.List;

/**
 * The <tt>IkarusSmsBlacklist</tt> class provides methods to
 * <ul>
 * <li>enable/disable the SMS blacklist</li>
 * <li>add/remove phone numbers to/from the blacklist</li>
 * <li>query the blacklist</li>
 * </ul>
 * In addition, it provides a broadcast receiver which you need to register in your application's AndroidManifest.xml
 * file. The broadcast receiver is <code>com.telnolin.android.smsblacklist.IkarusSmsBlacklistReceiver</code>. You
 * have to register this class as receiver for the Intent <code>android.provider.Telephony.SMS_RECEIVED</code> and to
 * make sure that receiving messages is allowed by specifying the respective permissions. The receiver filters incoming
 * SMS messages according to the SMS blacklist (if it is enabled).
 */
@ClassEncryption
public final class IkarusSmsBlacklist {
    /**
     * LOCK guards applicationContext, which also serves as the initialized flag.
     */
    private static final Object LOCK = new Object();
    private static Context applicationContext = null;

    private IkarusSmsBlacklist() {
        // prevents instantiation
    }

    /**
     * Example: "blacklistActive" becomes
     * "com.telnolin.android.smsblacklist.blacklistActive".
     */
    private static String getFullPreferenceKey(String id) {
        return "com.telnolin.android.smsblacklist." + id;
    }

    /**
     * Every public operation except initialize calls this first and throws
     * IkarusSmsBlacklistNotInitializedException until initialize has run.
     */
    private static void checkInitializeCalled() {
        synchronized (LOCK) {
            if (applicationContext == null) {
                throw new IkarusSmsBlacklistNotInitializedException();
            }
        }
    }

    /**
     * Package-visible so the receiver can read it. It defaults to false, so the blacklist stays
     * inactive until enable(true) is called.
     */
    static final BooleanStorageKey BLACKLIST_ACTIVE = StorageKey.newInstance(getFullPreferenceKey("blacklistActive"),
            false);

    /**
     * Initializes the SMS blacklist module, using a Handler on the main looper.
     * @param context a Context instance, used to access preferences; its application context is
     *        stored internally
     */
    public static void initialize(Context context) {
        // Listener callbacks then run on the main thread.
        initialize(context, new Handler(Looper.getMainLooper()));
    }

    /**
     * Initializes the SMS blacklist module.
     * @param context a Context instance, used to access preferences; its application context is
     *        stored internally
     * @param handler a Handler instance
     */
    public static void initialize(Context context, Handler handler) {
        if (context == null) {
            throw new NullPointerException("context cannot be null");
        }
        if (handler == null) {
            throw new NullPointerException("handler cannot be null");
        }
        // Only the first call has any effect; later calls log a warning, and their context and
        // handler are ignored. The manager is initialized before the receiver gets its handler,
        // and onReceive refuses to run until that handler is set.
        synchronized (LOCK) {
            if (applicationContext != null) {
                Log.w("IkarusSmsBlacklist already initialized, returning");
                return;
            } else {
                applicationContext = context.getApplicationContext();
                SmsBlacklistManager.initialize(applicationContext);
                IkarusSmsBlacklistReceiver.setHandler(handler);
            }
        }
    }

    /**
     * Activates or deactivates the SMS blacklist.
     * @param enable flag indicating whether the blacklist should be enabled or not
     */
    public static void enable(boolean enable) {
        checkInitializeCalled();
        BLACKLIST_ACTIVE.set(applicationContext, enable);
    }

    /**
     * Returns a flag indicating whether the SMS blacklist is enabled or not.
     * @return a flag indicating if blacklist is enabled
     */
    public static boolean isEnabled() {
        checkInitializeCalled();
        return BLACKLIST_ACTIVE.get(applicationContext);
    }

    /**
     * Returns a new list of snapshot items, so changing it does not change the blacklist.
     */
    public static List<BlacklistItem> getItems() {
        checkInitializeCalled();
        final List<InternalBlacklistItem> items = SmsBlacklistManager.getBlacklist();
        assert items != null : "items cannot be null";
        assert !items.contains(null) : "items cannot contain null";
        final List<BlacklistItem> result = new ArrayList<BlacklistItem>();
        for (InternalBlacklistItem internalItem: items) {
            result.add(new BlacklistItem(internalItem));
        }
        return result;
    }

    /**
     * Adds a phone number to the SMS blacklist.
     * Before anything is done, the phone number is cleaned of characters that are not part of a number.
     * @param phoneNumber the phone number to add
     */
    public static void addPhoneNumber(String phoneNumber) {
        if (phoneNumber == null) {
            throw new NullPointerException("phoneNumber cannot be null");
        }
        checkInitializeCalled();
        // Numbers are stored in cleaned form, e.g. "+43 660-123" is stored as "+43660123".
        SmsBlacklistManager.addToBlacklist(PhoneNumberCleaner.getCleanedPhoneNumber(phoneNumber));
    }

    /**
     * Removes a phone number from the SMS blacklist.
     * @param phoneNumber the phone number to remove
     */
    public static void removePhoneNumber(String phoneNumber) {
        if (phoneNumber == null) {
            throw new NullPointerException("phoneNumber cannot be null");
        }
        checkInitializeCalled();
        // Cleaned the same way as when adding, so the stored form matches.
        SmsBlacklistManager.deleteFromBlacklist(PhoneNumberCleaner.getCleanedPhoneNumber(phoneNumber));
    }

    /**
     * Removes all phone numbers from the SMS blacklist.
     */
    public static void clear() {
        checkInitializeCalled();
        SmsBlacklistManager.clearBlacklist();
    }

    /**
     * Returns the number of times SMS messages have been blocked from a certain phone number.
     * @param phoneNumber the phone number to check
     * @return the hit count
     */
    public static int getHitCount(String phoneNumber) {
        if (phoneNumber == null) {
            throw new NullPointerException("phoneNumber cannot be null");
        }
        checkInitializeCalled();
        return SmsBlacklistManager.getBlacklistHitCount(PhoneNumberCleaner.getCleanedPhoneNumber(phoneNumber));
    }

    /**
     * Returns the total number of times SMS messages have been blocked due to blacklist entries.
     * @return the SMS blacklist hit count
     */
    public static int getHitCountTotal() {
        checkInitializeCalled();
        return SmsBlacklistManager.getBlacklistHitCountTotal();
    }

    /**
     * Registers a listener that wants to be notified about changes of the SMS blacklist and blocked SMS messages.
     * Listeners will be called through the Handler passed on initialization. If <code>listener</code> is
     * <code>null</code> an exception is thrown.
     * @param listener the listener to add
     */
    public static void registerListener(IkarusSmsBlacklistListener listener) {
        // Registration requires initialize because callbacks are posted to the handler set there.
        if (listener == null) {
            throw new NullPointerException("listener cannot be null");
        }
        checkInitializeCalled();
        IkarusSmsBlacklistReceiver.addListener(listener);
    }

    /**
     * Unregisters a listener registered through {@link #registerListener(IkarusSmsBlacklistListener)}.
     * If <code>listener</code> is <code>null</code>, an exception is thrown.
     * @param listener the listener to remove
     */
    public static void unregisterListener(IkarusSmsBlacklistListener listener) {
        if (listener == null) {
            throw new NullPointerException("listener cannot be null");
        }
        checkInitializeCalled();
        IkarusSmsBlacklistReceiver.removeListener(listener);
    }
}
