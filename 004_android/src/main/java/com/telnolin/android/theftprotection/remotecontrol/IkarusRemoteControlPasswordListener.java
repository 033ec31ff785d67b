package com.telnolin.android.theftprotection.remotecontrol;

/**
 * You can have multiple IkarusRemoteControlPasswordListener objects that will be notified
 * when the remote control password is saved or removed.
 *
 */
public interface IkarusRemoteControlPasswordListener {
    /**
     * Both callbacks run synchronously on the thread that saved or cleared the password.
     */
    void onRemoteControlPasswordSaved();

    void onRemoteControlPasswordRemoved();
}
