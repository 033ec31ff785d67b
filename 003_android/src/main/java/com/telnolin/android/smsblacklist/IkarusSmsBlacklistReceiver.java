/*
 * Filters incoming SMS broadcasts against the blacklist. When the stored blacklist flag is on,
 * onReceive parses each PDU and checks its sender with SmsBlacklistManager. For a sender on the
 * blacklist it records the hit, aborts the broadcast and notifies listeners. Listener callbacks
 * are posted to the static Handler that IkarusSmsBlacklist.initialize installs through setHandler,
 * and onReceive throws until that has happened. The listener collection and handler are statics
 * shared by the receiver instances and the IkarusSmsBlacklist facade.
 */
package com.telnolin.android.smsblacklist;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.SmsMessage;

import com.telnolin.android.internal.smsblacklist.SmsBlacklistManager;
import com.telnolin.android.internal.utils.Log;
import com.telnolin.android.internal.utils.SafeListenerCollection;

/**
 * Broadcast receiver for SMS messages which are checked against the SMS blacklist.
 *
 */

public class IkarusSmsBlacklistReceiver extends BroadcastReceiver {
	
    private static final Object LOCK = new Object();
    private static final SafeListenerCollection<IkarusSmsBlacklistListener> LISTENERS =
            SafeListenerCollection.newInstance();
    private static Handler staticHandler;

    private static void notifyListenersAboutBlocking(final String phoneNumber) {
        assert staticHandler != null : "static handler cannot be null";
        // Posting moves the listener callbacks off the broadcast thread onto the handler's thread,
        // so listeners run after onReceive returns.
        staticHandler.post(new Runnable() {
            @Override
            public void run() {
                LISTENERS.iterate(new SafeListenerCollection.ListenerTask<IkarusSmsBlacklistListener>() {
                    @Override
                    protected void doRun(IkarusSmsBlacklistListener listener) {
                        listener.onSmsBlocked(phoneNumber);
                    }
                });
            }
        });
    }

    private void blockSms(String number) {
        assert number != null : "number cannot not be null";
        // The hit is recorded before the broadcast is aborted and listeners are told, so a
        // listener's query of the hit count already sees it.
        SmsBlacklistManager.blockSms(number);
        // For an ordered SMS broadcast, this stops delivery to receivers of lower priority.
        abortBroadcast();
        notifyListenersAboutBlocking(number);
    }

    private void processSms(SmsMessage smsMessage) {
        assert smsMessage != null : "SMS message cannot be null";

        final String originatingAddress = smsMessage.getOriginatingAddress();
        if (SmsBlacklistManager.isNumberInBlacklist(originatingAddress)) {
            blockSms(originatingAddress);
        }
        
    }

    /**
     * Notifies all listeners that the state of the SMS blacklist has changed.
     */
    public static void notifyListenersAboutChange() {
        assert staticHandler != null : "static handler cannot be null";
        staticHandler.post(new Runnable() {
			@Override
            public void run() {
            	 LISTENERS.iterate(new SafeListenerCollection.ListenerTask<IkarusSmsBlacklistListener>() {
		            @Override
		            protected void doRun(IkarusSmsBlacklistListener listener) {
					 listener.onSmsBlacklistChanged();
		         }
		     });
            }
        });
    }

    static void addListener(IkarusSmsBlacklistListener listener) {
        assert listener != null : "listener cannot be null";
        LISTENERS.add(listener);
    }

    static void removeListener(IkarusSmsBlacklistListener listener) {
        assert listener != null : "listener cannot be null";
        LISTENERS.remove(listener);
    }

	static void setHandler(Handler handler) {
        assert handler != null : "handler cannot be null";
        synchronized (LOCK) {
            // Only set once, because a second initialize call returns before reaching this method.
            assert staticHandler == null : "static handler must be null";
            staticHandler = handler;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The lock spans the whole handling, so the handler check and every later post see the
        // same handler.
        synchronized (LOCK) {
            if (staticHandler == null) {
                throw new IkarusSmsBlacklistNotInitializedException();
            }
            
            // With the blacklist disabled, messages pass through untouched and nothing is counted.
            if (!IkarusSmsBlacklist.BLACKLIST_ACTIVE.get(context)) {
                return;
            }

            final Bundle bundle = intent.getExtras();
            if (bundle != null) {
                // The "pdus" extra holds one raw byte array per message part.
                final Object[] pdus = (Object[])bundle.get("pdus");
                if (pdus == null) {
                    return;
                }
                for (Object obj: pdus) {
                    SmsMessage smsMessage = null;
                	
                    // A PDU that fails to parse is logged and skipped, and the remaining PDUs are
                    // still checked.
                    try {
                        smsMessage = SmsMessage.createFromPdu((byte[])obj);
                    } catch (Exception ex) {
                        Log.e("Creating or processing SMS", ex);
                    }
                    if (smsMessage != null) {
                        processSms(smsMessage);
                    }
                }
            }
        }
    }
}
