package com.telnolin.android.theftprotection;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.telnolin.android.internal.theftprotection.CurrentSim;
import com.telnolin.android.internal.theftprotection.SimChangePreferenceKeys;
import com.telnolin.android.internal.utils.CommonManifestChecker;
import com.telnolin.android.internal.utils.IkarusPermissionChecker;
import com.telnolin.android.internal.utils.Log;
import com.telnolin.android.internal.utils.SafeListenerCollection;
import com.telnolin.android.utils.ManifestRequirementsNotMetException;

/**
 * The {@link IkarusSimChangeDetector} class monitors changes of the SIM-card.
 * 
 * To receive information about the SIM-change, its {@link #initialize(Context)} has first to be called.
 * Register a {@link IkarusSimChangeDetector.Listener} to know when the SIM changes. Every callback is executed on
 * a {@link Handler} passed to {@link #initialize(Context, Handler)} method or the application main thread.
 * 
 * It needs READ_PHONE_STATE permission.
 * 
 */
public final class IkarusSimChangeDetector {
    /**
     * Guards the one-time assignment of applicationContext in initialize() and its null check in
     * checkInitializeCalled().
     */
    @NonNull
    private final static Object LOCK_APPLICATION_CONTEXT = new Object();
    
    // DO NOT ACCESS DIRECTLY, BUT ONLY INSIDE A synchronized BLOCK ON LOCK_APPLICATION_CONTEXT  
    private static Context applicationContext;

    private IkarusSimChangeDetector() {
    }

    private static final String ACTION_SHUTDOWN = "android.intent.action.ACTION_SHUTDOWN";

    @Nullable
    private static ActivityInfo getSimReceiverInfo(@NonNull PackageInfo ownPackageInfo) {
        for(ActivityInfo activityInfo : ownPackageInfo.receivers) {
            if(activityInfo.name.equals(IkarusSimReceiver.class.getName())) {
                if(!activityInfo.enabled)
                    throw new ManifestRequirementsNotMetException(IkarusSimReceiver.class.getName() + " not enabled");

                return activityInfo;
            }
        }

        return null;
    }

    private static boolean hasSimReceiverIntent(String action) {
        Intent intent = new Intent(action);

        for(ResolveInfo resolveInfo : applicationContext.getPackageManager().queryBroadcastReceivers(intent, 0)) {
            if(resolveInfo.activityInfo == null)
                continue;

            if(resolveInfo.activityInfo.name.equals(IkarusSimReceiver.class.getName()))
                return true;
        }

        return false;
    }

    private static void checkSimReceiverIntent(String action) {
        if(!deviceHasSimSlot())
            return;

        if(!hasSimReceiverIntent(action)) {
            if(!ACTION_SHUTDOWN.equals(action))
                throw new ManifestRequirementsNotMetException(action + " intent filter for " +
                        IkarusSimReceiver.class.getName());

            Log.e(ACTION_SHUTDOWN + " not available in manifest (ManifestRequirementsNotMetException)");
        }
    }

    /**
     * From API 23, a phone count of 0 means no slot. Before that, both a mobile network entry and
     * a device id must exist.
     */
    private static boolean deviceHasSimSlot() {
        TelephonyManager telephonyManager = (TelephonyManager) applicationContext.getSystemService(Context.TELEPHONY_SERVICE);

        // getPhoneCount is only available from Marshmallow on
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return telephonyManager.getPhoneCount() != 0;
        else {
            // Check if SIM is plugged in
            ConnectivityManager connectivityManager = (ConnectivityManager) applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

            return networkInfo != null && telephonyManager.getDeviceId() != null;
        }
    }

    private static void checkManifest() {
        // On Android Marshmallow, READ_PHONE_STATE is a "dangerous" permission. However
        // on Android versions before Marshmallow, the permission gets granted as soon as
        // the app is installed. So there is no reason to throw if READ_PHONE_STATE is
        // not declared and we are using an SDK before Marshmallow.
        if(!IkarusPermissionChecker.hasOwnAppPermission(applicationContext, Manifest.permission.READ_PHONE_STATE)) {
            // Below API 23, a missing permission means it was never declared, which is a manifest
            // error. From API 23 it may just be a run-time denial, so listeners are told instead.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                throw new ManifestRequirementsNotMetException(Manifest.permission.READ_PHONE_STATE);
            } else {
                notifyListenersPermissionNotAvailable();
            }
        }

        // If the package info cannot be read, the remaining check is skipped silently.
        PackageInfo ownPackageInfo = CommonManifestChecker.getOwnPackageInfo(applicationContext);
        if(ownPackageInfo == null)
            return;

        if(!CommonManifestChecker.hasApplicationSubclass(ownPackageInfo))
            Log.w("There is no <application> tag in your manifest file. You are encouraged to put your IkarusSimChangeDetector.initialize call into an Application subclass.");
    }

    @SuppressLint("HardwareIds")
    private static boolean isSimCardReady() {
        TelephonyManager telephonyManager = (TelephonyManager) applicationContext.getSystemService(Context.TELEPHONY_SERVICE);

        if(deviceHasSimSlot()) {
            return telephonyManager.getSubscriberId() != null ||
                   telephonyManager.getSimState() == TelephonyManager.SIM_STATE_ABSENT;
        }
        else
            return false;
    }

    /**
     * Called whenever the SIM state has changed. It checks if the SIM
     * card previously saved is not the same as the current one. If it has changed and
     * replacement detection is enabled, it notifies the listeners.
     */
    private static void checkSimCardChange() {
        Log.i("Checking SIM change");

        // Checked first, so SIM state broadcasts received while powering off are never treated as
        // a swap.
        if(deviceIsShuttingDown) {
            Log.w("Device is shutting down");
            return;
        }

        if(!IkarusPermissionChecker.hasOwnAppPermission(applicationContext, Manifest.permission.READ_PHONE_STATE)) {
            Log.w("READ_PHONE_STATE permission not available");
            notifyListenersPermissionNotAvailable();
            return;
        }

        // Returns without saving, so the stored id is kept until a later broadcast finds the SIM
        // ready.
        if(!isSimCardReady()) {
            Log.w("SIM not ready");
            return;
        }

        setCurrentSimAsNormalIfFirstCall();
        final String currentSimCardId = CurrentSim.get(applicationContext);
        final String previousSimCardId = SimChangePreferenceKeys.PREVIOUS_SIM_CARD_ID.get(applicationContext);

        Log.i("Current: " + currentSimCardId + ", previous: " + previousSimCardId);

        assert currentSimCardId != null : "current SIM-card id cannot be null";
        assert previousSimCardId != null : "previous SIM-card id cannot be null";

        // Listeners are notified only when detection is enabled, but the current id is saved
        // either way. A swap made while detection was disabled is therefore not reported after it
        // is enabled.
        if(!previousSimCardId.equals(currentSimCardId)) {
            Log.i("SIM changed");
            if(SimChangePreferenceKeys.SIM_CHANGE_DETECTION_ENABLED.get(applicationContext)) {
                LISTENERS.iterate(new SafeListenerCollection.ListenerTask<Listener>() {
                    @Override
                    protected void doRun(Listener listener) {
                        listener.onSimChanged(previousSimCardId, currentSimCardId);
                    }
                });
            }
        }
        else
            Log.i("SIM unchanged");

        setCurrentSimCardIdAsNormal();
    }

    private static void notifyListenersPermissionNotAvailable() {
        LISTENERS.iterate(new SafeListenerCollection.ListenerTask<Listener>() {
            @Override
            protected void doRun(Listener listener) {
                listener.onPermissionNotAvailable(Manifest.permission.READ_PHONE_STATE);
            }
        });
    }

    // Set once a shutdown broadcast has been received; SIM checks are skipped afterwards.
    private volatile static boolean deviceIsShuttingDown = false;

    /**
     * Never cleared in this class. A new process after reboot starts with false again.
     */
    private static void onShutdown() {
        deviceIsShuttingDown = true;
    }

    /**
     * Stores the current SIM id as the baseline for the next comparison. Without the permission,
     * listeners are told and nothing is stored.
     */
    private static void setCurrentSimCardIdAsNormal() {
        if(!IkarusPermissionChecker.hasOwnAppPermission(applicationContext, Manifest.permission.READ_PHONE_STATE)) {
            Log.w("READ_PHONE_STATE permission not available");
            LISTENERS.iterate(new SafeListenerCollection.ListenerTask<Listener>() {
                @Override
                protected void doRun(Listener listener) {
                    listener.onPermissionNotAvailable(Manifest.permission.READ_PHONE_STATE);
                }
            });
            return;
        }

        // Skipped during shutdown, so nothing read while powering off becomes the baseline.
        if(!deviceIsShuttingDown) {
            CurrentSim.set(applicationContext, CurrentSim.get(applicationContext));
        }
        else
            Log.w("Device is shutting down");
    }

    private static void checkInitializeCalled() {
        synchronized(LOCK_APPLICATION_CONTEXT) {
            if(applicationContext == null)
                throw new IkarusSimChangeDetectorNotInitializedException();
        }
    }

    /**
     * On first initialization, the current SIM is saved as the baseline, so the first check
     * compares against it instead of reporting a change. The flag is stored once the baseline is,
     * so later initializations skip this step; without the permission, the first check after the
     * grant saves the baseline instead.
     */
    private static void setCurrentSimAsNormalIfFirstCall() {
        if(!SimChangePreferenceKeys.SIM_CHANGE_DETECTION_INITIALIZED.get(applicationContext)) {
            setCurrentSimCardIdAsNormal();
            SimChangePreferenceKeys.SIM_CHANGE_DETECTION_INITIALIZED.set(applicationContext,
                    IkarusPermissionChecker.hasOwnAppPermission(applicationContext, Manifest.permission.READ_PHONE_STATE));
        }
    }

    /**
     * Runs on the handler given to initialize(), posted there by IkarusSimReceiver.
     * QUICKBOOT_POWEROFF is treated like ACTION_SHUTDOWN, and all other actions are ignored.
     */
    static void onBroadcastReceiverAction(@Nullable String action) {
        assert action != null : "action cannot be null";
        
        Log.i(action);
        
        if(action.equals(Intent.ACTION_SHUTDOWN)
                || action.equals("android.intent.action.QUICKBOOT_POWEROFF")) {
            onShutdown();
        }
        else if(action.equals("android.intent.action.SIM_STATE_CHANGED")) {
            checkSimCardChange();
        }
    }
    
    /**
     * Listener to be called when some events involving SIM management occur.
     */
    public static interface Listener {
        /**
         * Method called when a different SIM card has been detected.
         * 
         * @param previousSimCardId
         *            the previous SIM card id. It cannot be null. Note: this may not be the id of the
         *            previous SIM card from the user point of view, but from the application point of view. If the
         *            application has just been activated/re-activated, the current SIM card may be saved and the
         *            information about the previous SIM is not saved.
         * @param currentSimCardId
         *            the current SIM card id. It cannot be null.
         * 
         * @see IkarusSimChangeDetector
         */
        public abstract void onSimChanged(@NonNull String previousSimCardId, @NonNull String currentSimCardId);
        
        /**
         * Method called when the required READ_PHONE_STATE permission is not available.
         * 
         * @param permissionThatIsNotAvailable
         *            the permission that is not available. It cannot be null.
         *            
         * @see IkarusSimChangeDetector
         */
        public abstract void onPermissionNotAvailable(@NonNull String permissionThatIsNotAvailable);
    }
    
    private static final SafeListenerCollection<Listener> LISTENERS = SafeListenerCollection.newInstance();
    
    /**
     * Initialize the SIM-change detection service. To be notified in case of SIM-change, register a
     * {@link IkarusSimChangeDetector.Listener} by calling {@link #registerListener(Listener)}.
     * 
     * @param context
     *            the non-null context.
     */
    public static void initialize(@NonNull Context context) {
        // By default, listener callbacks run on the main thread.
        initialize(context, new Handler(Looper.getMainLooper()));
    }

    /**
     * Initialize the SIM-change detection service. To be notified in case of SIM-change, register a
     * {@link IkarusSimChangeDetector.Listener} by calling {@link #registerListener(Listener)}.
     *
     * @param context
     *            the non-null context.
     * @param handler
     *            the non-null {@link Handler}. All the
     *            methods of {@link IkarusSimChangeDetector.Listener}
     *            will be called on the thread this {@link Handler} is running on.
     */
    public static void initialize(@NonNull Context context, @NonNull Handler handler) {
        //noinspection ConstantConditions
        if(context == null)
            throw new NullPointerException("context cannot be null");
        //noinspection ConstantConditions
        if(handler == null)
            throw new NullPointerException("handler cannot be null");

        // Held through the manifest check and the baseline save, so a concurrent second call waits
        // and then sees the context already set.
        synchronized(LOCK_APPLICATION_CONTEXT) {
            // A repeated call is ignored instead of raising an error.
            if(applicationContext != null) {
                Log.w("SIM-change detection already initialized, returning");
                return;
            }

            // Only the application context is kept, so a passed Activity is not retained.
            applicationContext = context.getApplicationContext();

            checkManifest();

            // IkarusSimReceiver asserts that its handler is set only once; the early return above
            // keeps that rule.
            IkarusSimReceiver.setHandler(handler);
            
            // Needs applicationContext, hence it runs after the assignment.
            setCurrentSimAsNormalIfFirstCall();
        }
    }
    
    /**
     * Enables or disables SIM-change detection.
     *
     * If it is enabled and the SIM-card is replaced, the {@link IkarusSimChangeDetector.Listener#onSimChanged(String, String)}
     * is called. Listeners can be added and removed by calling {@link #registerListener(Listener)}
     * and {@link #unregisterListener(Listener)}.
     * 
     * @param beEnabled true if SIM-change detection should be enabled, false otherwise.
     */
    public static void enable(boolean beEnabled) {
        // Throws IkarusSimChangeDetectorNotInitializedException if initialize() has not run yet.
        checkInitializeCalled();

        SimChangePreferenceKeys.SIM_CHANGE_DETECTION_ENABLED.set(applicationContext, beEnabled);
    }
    
    
    /**
     * Returns true if SIM-change detection is enabled, false otherwise.
     * 
     * @return true if SIM-change detection is enabled, false otherwise.
     */
    public static boolean isEnabled() {
        checkInitializeCalled();

        return SimChangePreferenceKeys.SIM_CHANGE_DETECTION_ENABLED.get(applicationContext);
    }

    /**
     * Registers a {@link IkarusSimChangeDetector.Listener}, which will be notified when SIM-change occurs.
     *
     * @param listener the non-null listener to register.
     */
    public static void registerListener(@NonNull Listener listener) {
        // Null is checked before initialization, so a null listener always gives
        // NullPointerException.
        if(listener == null)
            throw new NullPointerException("listener cannot be null");

        checkInitializeCalled();

        LISTENERS.add(listener);
    }

    /**
     * Unregisters a {@link IkarusSimChangeDetector.Listener} that was previously registered.
     *
     * @param listener the non-null listener to remove.
     */
    public static void unregisterListener(@NonNull Listener listener) {
        if(listener == null)
            throw new NullPointerException("listener cannot be null");

        checkInitializeCalled();

        LISTENERS.remove(listener);
    }
}
