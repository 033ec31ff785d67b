package com.telnolin.android.theftprotection.remotecontrol;

import android.content.Context;

public abstract class IkarusRemoteControlWrongPasswordHandler {
    /**
     * Final, so the checks always run before the subclass callback. Sender may be null because the
     * originating address can be absent.
     */
    final void handleOnWrongPassword(Context context, String sender,
                                     String commandKey, String wrongPassword) {
        assert context != null : "context cannot be null";
        assert commandKey != null : "command key cannot be null";
        assert wrongPassword != null : "wrong password cannot be null";
        // no assertion for sender since it's ok if it's null
        onWrongPassword(context, sender, commandKey, wrongPassword);
    }

    /**
     * Only subclasses can be created; instances are registered through
     * IkarusRemoteControlSmsReceiver.setWrongPasswordHandler.
     */
    protected IkarusRemoteControlWrongPasswordHandler() {}

    /*
     * Called when a known remote command arrives with a wrong password.
     */
    protected abstract void onWrongPassword(Context context,
                                            String sender, String commandKey, String wrongPassword);
}
