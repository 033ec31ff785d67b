/*
 * Holds one process-wide collection of listeners and relays device-admin enabled and disabled
 * events to each of them. Registration is static, so a listener stays registered until
 * unregisterListener is called with the same object. The two notify methods pass the given Context
 * to every listener through SafeListenerCollection.iterate.
 */
package com.telnolin.android.internal.theftprotection;

import android.content.Context;

import com.telnolin.android.internal.utils.SafeListenerCollection;

public final class DeviceAdminReceiverMonitoring {

    private DeviceAdminReceiverMonitoring() {

    }

    private static final SafeListenerCollection<Listener> LISTENERS = SafeListenerCollection.newInstance();

    public static void registerListener(Listener listener) {
        LISTENERS.add(listener);
    }

    public static void unregisterListener(Listener listener) {
        LISTENERS.remove(listener);
    }

    public static void onDeviceAdminEnabled(final Context context) {
        assert context != null : "context cannot be null";

        // The anonymous task is run once per registered listener; context is declared final so the
        // task can capture it.
        LISTENERS.iterate(new SafeListenerCollection.ListenerTask<Listener>() {
            @Override
            protected void doRun(Listener listener) {
                listener.onDeviceAdminEnabled(context);
            }
        });
    }

    public static void onDeviceAdminDisabled(final Context context) {
        assert context != null : "context cannot be null";

        LISTENERS.iterate(new SafeListenerCollection.ListenerTask<Listener>() {
            @Override
            protected void doRun(Listener listener) {
                listener.onDeviceAdminDisabled(context);
            }
        });
    }

    /**
     * @see android.app.admin.DeviceAdminReceiver#onEnabled(android.content.Context, android.content.Intent)
     */
    public static interface Listener {

        /**
         * Receives the Context given to DeviceAdminReceiverMonitoring.onDeviceAdminEnabled; the
         * method below mirrors onDeviceAdminDisabled.
         */
        void onDeviceAdminEnabled(Context context);

        void onDeviceAdminDisabled(Context context);

    }

}
