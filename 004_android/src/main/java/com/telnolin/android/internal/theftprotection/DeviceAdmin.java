/*
 * Wraps DevicePolicyManager calls for the app's own IkarusAdminReceiver: checking whether it is an
 * active admin, asking the user to activate it, removing it and wiping the device. The active flag
 * is cached in the single shared instance. It is read from DevicePolicyManager once, and after
 * that only setActive changes it.
 */
package com.telnolin.android.internal.theftprotection;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.dexprotector.annotations.ClassEncryption;
import com.telnolin.android.internal.utils.Log;
import com.telnolin.android.theftprotection.IkarusAdminReceiver;

/**
 * Encapsulates handling IkarusAdminReceiver using DevicePolicyManager.
 * <p/>
 * Contains only methods for handling own admin receiver.
 */
@ClassEncryption
public final class DeviceAdmin {

    private static final DeviceAdmin INSTANCE = new DeviceAdmin();

    public static DeviceAdmin getInstance() {
        return INSTANCE;
    }

    private DeviceAdmin() {

    }

    /**
     * Null means not yet read; the first isActive call fills it.
     */
    private Boolean isActive = null;

    public void setActive(boolean isActive) {
        this.isActive = isActive;
    }

    private void readDeviceAdminStatus(Context context) {
        assert context != null : "context cannot be null";

        ComponentName ikarusAdminReceiver = new ComponentName(context, IkarusAdminReceiver.class);
        DevicePolicyManager dpm = (DevicePolicyManager) context.getApplicationContext().getSystemService(Context.DEVICE_POLICY_SERVICE);
        setActive(dpm.isAdminActive(ikarusAdminReceiver));
    }

    /**
     * Note: This method might block, since it has to read the device admin status from
     * the DevicePolicyManager.
     */
    public boolean isActive(Context context) {
        assert context != null : "context cannot be null";
        // Once filled, the cached value is returned even if the admin was added or removed since.
        if (isActive == null) {
            readDeviceAdminStatus(context);
        }
        return isActive;
    }

    /**
     * Removes IkarusAdminReceiver
     */
    public static void deactivate(Context context) {
        assert context != null : "context cannot be null";

        ComponentName deviceAdminReceiver = new ComponentName(context, IkarusAdminReceiver.class);
        DevicePolicyManager manager = (DevicePolicyManager) context.getApplicationContext().getSystemService(Context.DEVICE_POLICY_SERVICE);
        // The cache is not reset here, so isActive keeps the old answer until setActive is called.
        manager.removeActiveAdmin(deviceAdminReceiver);
    }

    /**
     * @see android.app.admin.DevicePolicyManager#ACTION_ADD_DEVICE_ADMIN
     */
    public static void activate(Context context) {
        assert context != null : "context cannot be null";

        final ComponentName ikarusAdminReceiver = new ComponentName(context.getApplicationContext(), IkarusAdminReceiver.class);

        Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
        intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, ikarusAdminReceiver);
        // This flag is needed because a non-activity context cannot start an activity outside a
        // task. This overload gets no result back, unlike the Activity one.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        Log.i("Started activity for result");
    }

    public static void activate(Activity activity, int requestCode) {
        assert activity != null : "activity cannot be null";

        final ComponentName ikarusAdminReceiver = new ComponentName(activity.getApplicationContext(), IkarusAdminReceiver.class);

        Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
        intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, ikarusAdminReceiver);
        // The user's choice reaches the activity's onActivityResult under requestCode, with
        // RESULT_OK when the admin was enabled.
        activity.startActivityForResult(intent, requestCode);
        Log.i("Started activity for result");
    }

    public static void wipeData(Context context) throws SecurityException {
        DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.getApplicationContext().getSystemService(Context.DEVICE_POLICY_SERVICE);
        // Flags of 0 request a plain wipe with no extra options. The call throws SecurityException
        // when the receiver is not an active admin holding the wipe-data policy.
        devicePolicyManager.wipeData(0);
    }

}
