/*
 * Turns incoming SMS broadcasts into remote commands of the form command, separator, password.
 * onReceive first checks that a handler is registered and that any device-admin requirement is
 * met. It then decodes each PDU and hands it to processSms, which applies the optional filter,
 * splits the body on the stored separator, and looks up the command. For a known command it aborts
 * the broadcast and either posts the command to the handler or reports a wrong password. All
 * static configuration is shared by every receiver instance and guarded by LOCK, and setHandler
 * must run before any SMS arrives.
 */
package com.telnolin.android.theftprotection.remotecontrol;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.SmsMessage;

import com.dexprotector.annotations.ClassEncryption;
import com.telnolin.android.internal.utils.Log;
import com.telnolin.android.theftprotection.IkarusDeviceAdminstratorControl;
import com.telnolin.android.theftprotection.IkarusDeviceLockerPassword;
import com.telnolin.android.theftprotection.NoIkarusPasswordAvailableException;

import java.util.regex.Pattern;

@ClassEncryption
public final class IkarusRemoteControlSmsReceiver extends BroadcastReceiver {

    /**
     * Guards every static field. processSms and onWrongPassword run while onReceive already holds
     * it, which works because Java monitors are reentrant.
     */
    private static final Object LOCK = new Object();

    private static Handler staticHandler = null;

    private static IkarusRemoteControlSmsFilter staticFilter = null;

    /**
     * When false, a body without any separator is accepted as a bare command with no password; see
     * the single-part branch in processSms.
     */
    private static boolean staticIsPasswordCheckEnabled = true;

    private static IkarusRemoteControlWrongPasswordHandler staticWrongPasswordHandler = null;



    /**
     * The handler can be set only once: while assertions are enabled, a second call fails instead
     * of replacing it.
     */
    static void setHandler(Handler handler) {
        assert handler != null : "handler cannot be null";
        synchronized (LOCK) {
            assert staticHandler == null : "static handler must be null";
            staticHandler = handler;
        }
    }



    /**
     * With separator ":", the body "lock: 1234" splits into ["lock", " 1234"], and this returns
     * "1234" after trimming.
     */
    private static String getPasswordReceived(String[] messageParts) {
        assert messageParts != null : "message parts cannot be null";
        assert messageParts.length == 2 : "message parts must have two elements, has " + messageParts.length + " elements";
        return messageParts[1].trim();
    }



    /**
     * Reads index 0 of the same two-part split, so "lock: 1234" gives "lock".
     */
    private static String getCommandKey(String[] messageParts) {
        assert messageParts != null : "message parts cannot be null";
        assert messageParts.length == 2 : "message parts must have two elements, has " + messageParts.length + " elements";
        return messageParts[0].trim();
    }



    /**
     * A null result makes processSms leave the SMS alone, without aborting the broadcast, so other
     * receivers still get it.
     */
    private static IkarusRemoteCommand getCommand(String commandKey, boolean caseInsensitive) {
        final IkarusRemoteCommand command = IkarusRemoteControl.COMMANDS.get(commandKey, caseInsensitive);
        if (command == null) {
            Log.w("Received unknown command or sms does not contain a remote command");
        }
        return command;
    }

    /**
     * The remote-control password is checked first, with the device-locker password as fallback,
     * matching the order used by equalsSavedPassword.
     */
    private static boolean isPasswordSaved(Context context) {
        if (IkarusRemoteControlPassword.isPasswordSaved(context)) {
            return true;
        }
        return IkarusDeviceLockerPassword.isPasswordSaved(context);
    }

    private static boolean equalsSavedPassword(Context context, String plainPasswordString) {
        if (IkarusRemoteControlPassword.isPasswordSaved(context)) {
            return IkarusRemoteControlPassword.equalsSavedPassword(context, plainPasswordString);
        }
        // if remote control password is not set, use ikarus device locker password
        return IkarusDeviceLockerPassword.equalsSavedPassword(context, plainPasswordString);
    }



    private void processSms(Context context, SmsMessage sms) {
        assert sms != null : "SMS message cannot be null";
        final String sender = sms.getOriginatingAddress();
        final String smsString = sms.getMessageBody();

        synchronized(LOCK) {
            // A filter that returns false drops the message quietly, and the broadcast is not
            // aborted.
            if (staticFilter != null && !staticFilter.executeFilter(context, sender, smsString)) {
                return;
            }

            // Remote control counts as disabled when no password is stored or when the stored
            // password matches the empty string, so an empty password can never run a command.
            try {
                // not enabled
                if (!isPasswordSaved(context) || equalsSavedPassword(context, "")) {
                    return;
                }

                String separator = RemoteControlStorageKeys.COMMAND_PASSWORD_SEPARATOR.get(context);
                // Quoting makes the stored separator match literally; otherwise a separator such
                // as "." or "|" would be read as a regular expression.
                separator = Pattern.quote(separator);
                // split drops trailing empty strings, so "lock:" yields ["lock"]. That is a single
                // part, which only the no-password branch accepts. A body containing the separator
                // twice yields three parts and is ignored.
                final String[] messageParts = smsString.split(separator);
                if (messageParts.length == 2) {
                    final String commandKey = getCommandKey(messageParts);
                    final IkarusRemoteCommand command =
                            getCommand(commandKey, IkarusRemoteControl.isCaseInsensitiveKeyComparisonEnabled());
                    if (command != null) {
                        // The broadcast is aborted before the password is checked, so a recognized
                        // command is hidden from later receivers even when its password is wrong.
                        abortBroadcast();
                        final String passwordReceived = getPasswordReceived(messageParts);
                        if (equalsSavedPassword(context, passwordReceived)) {
                            executeCommand(command, sender, context);
                        } else {
                            onWrongPassword(context, sender, commandKey, passwordReceived);
                        }
                    }
                } else if (!staticIsPasswordCheckEnabled && messageParts.length == 1) {
                    // Unlike the two-part branch, the key is used as received, without trimming.
                    final String commandKey = messageParts[0];
                    final IkarusRemoteCommand command =
                            getCommand(commandKey, IkarusRemoteControl.isCaseInsensitiveKeyComparisonEnabled());
                    if (command != null) {
                        abortBroadcast();
                        executeCommand(command, sender, context);
                    }
                }
            } catch (NoIkarusPasswordAvailableException e) {
                // Reached if the password disappears between the isPasswordSaved check and the
                // comparison; the SMS is then logged and not processed.
                Log.w("No IkarusRemoteControlPassword set. Hint: was the password cleared roughly at the " +
                        "same time an SMS arrived?", e);
            }
        }
    }

    private void executeCommand(final IkarusRemoteCommand command, final String sender, final Context context) {
        // Posting moves execution to the handler's thread, so the command runs later and outside
        // both LOCK and this broadcast callback.
        staticHandler.post(new Runnable() {
            @Override
            public void run() {
                command.execute(context, sender);
            }
        });
    }

    /**
     * Called from processSms with LOCK already held. If no handler is set, a wrong password has no
     * effect beyond the aborted broadcast.
     */
    private static void onWrongPassword(Context context, String sender, String commandKey, String wrongPassword) {
        synchronized (LOCK) {
            if (staticWrongPasswordHandler != null) {
                staticWrongPasswordHandler.handleOnWrongPassword(context, sender, commandKey, wrongPassword);
            }
        }
    }

    /**
     * Passing null removes the filter, so every message reaches the password and command checks.
     */
    static void setFilter(IkarusRemoteControlSmsFilter filter) {
        synchronized (LOCK) {
            staticFilter = filter;
        }
    }

    static void enablePasswordCheck(boolean enable) {
        synchronized (LOCK) {
            staticIsPasswordCheckEnabled = enable;
        }
    }

    static void setWrongPasswordHandler(IkarusRemoteControlWrongPasswordHandler handler) {
        synchronized (LOCK) {
            staticWrongPasswordHandler = handler;
        }
    }



    @Override
    public void onReceive(Context context, Intent intent) {
        synchronized (LOCK) {
            if (staticHandler == null) {
                Log.e("No handler set. Guess: did you call IkarusRemoteControl.initialize " +
                        "in the onCreate method of your Application subclass?");
                return;
            }

            // When device admin is required but missing, every SMS is ignored without aborting the
            // broadcast, so the default SMS app still receives it.
            if (RemoteControlStorageKeys.REQUIRE_DEVICE_ADMIN_FOR_ALL_COMMANDS.get(context) &&
                    !IkarusDeviceAdminstratorControl.isAppDeviceAdministrator(context)) {
                Log.w("Device administrator not set, forwarding SMS to default SMS app");
                return;
            }

            final Bundle bundle = intent.getExtras();
            if (bundle != null) {
                // Each PDU is parsed and processed on its own, so the parts of a multipart SMS are
                // matched separately rather than as one joined body.
                final Object[] messages = (Object[]) bundle.get("pdus");
                if (messages != null) {
                    for (Object message : messages) {
                        SmsMessage sms = null;
                        try {
                            sms = SmsMessage.createFromPdu((byte[]) message);
                        } catch (Exception e) {
                            Log.e("Creating or processing SMS", e);
                        }
                        if (sms != null) {
                            processSms(context, sms);
                        }
                    }
                }
            }
        }
    }
}
