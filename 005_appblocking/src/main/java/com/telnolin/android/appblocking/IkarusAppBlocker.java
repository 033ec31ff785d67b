package com.telnolin.android.appblocking;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.telnolin.android.internal.utils.Log;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Allows you to block local apps. Apps are blocked by opening a specific
 * activity on top of them.
 */
public final class IkarusAppBlocker {

    /**
     * Guards the block list and both static fields; the launch listener reads the list under this
     * same lock.
     */
    private static final Object LOCK = new Object();
    private static final Set<String> PACKAGE_NAMES_OF_APPS_TO_BE_BLOCKED = new HashSet<>();
    /**
     * One shared instance, so start() and stop() register and unregister the same object.
     */
    private static final IkarusAppLaunchDetector.Listener LISTENER = new IkarusAppLaunchDetector.Listener() {

        @Override
        public void onAppLaunched(final String packageName) {
            // Holding the lock means a concurrent setAppsToBeBlocked can never be seen
            // half-applied. block() only posts a message, so the lock is held briefly.
            synchronized (LOCK) {
                if (PACKAGE_NAMES_OF_APPS_TO_BE_BLOCKED.contains(packageName)) {
                    Log.i("Blocking app: " + packageName);
                    block(packageName);
                }
            }
        }

        @Override
        public void onUsageStatsPermissionNotGranted() {
            // We do not ask the user to grant permissions
        }

    };
    private static final String INTENT_EXTRA_KEY_PACKAGE_NAME = "blockedAppPackageName";

    private static Context staticContext;
    private static Class<? extends Activity> staticBlockScreenClass;

    private IkarusAppBlocker() {
        // we don't allow instantiation
    }

    /**
     * Opens the block screen on the main thread, whatever thread the launch callback ran on.
     */
    private static void block(final String packageName) {
        assert packageName != null : "packageName cannot be null";
        assert staticContext != null : "staticContext cannot be null";
        assert staticBlockScreenClass != null : "staticBlockScreen cannot be null";

        new Handler(Looper.getMainLooper()).post(new Runnable() {

            @Override
            public void run() {
                final Intent intent = new Intent(staticContext,
                        staticBlockScreenClass);
                // staticContext may be an Application rather than an Activity, and starting an
                // activity from a non-Activity context requires NEW_TASK.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // The block screen reads this via getBlockScreenActivityIntentExtraKey() to learn
                // which app it covers.
                intent.putExtra(INTENT_EXTRA_KEY_PACKAGE_NAME, packageName);
                staticContext.startActivity(intent);
            }

        });
    }

    /**
     * Check if {@link #initialize(Context, Class)} has been called.
     * Passes silently if it has been called, otherwise throws an
     * IkarusAppBlockerNotInitializedException.
     */
    private static void checkInitializeCalled() {
        synchronized (LOCK) {
            // Initialization is detected by the block screen class alone, not by the context.
            if (staticBlockScreenClass == null) {
                throw new IkarusAppBlockerNotInitializedException();
            }
        }
    }

    /**
     * Start local app blocking. Should be called in the onCreate() of your initial activity or Application.
     *
     * @param context context to use to initialize
     * @param blockScreenMainActivity the class that describes your blocking screen,
     * i.e. the activity that is opened on top of blocked apps. Within that class you can
     * use {@link #getAppsToBeBlocked()} and {@link #getBlockScreenActivityIntentExtraKey()}
     * to find out which app you should be blocking.
     * @throws NullPointerException if context is null
     */
    public static void initialize(final Context context, final Class<? extends Activity> blockScreenMainActivity) {
        if (context == null) {
            throw new NullPointerException("context cannot be null");
        }

        synchronized (LOCK) {
            // A second call is ignored, so the first context and block screen class stay in
            // effect.
            if (staticBlockScreenClass != null) {
                Log.w("Already initialized");
                return;
            }

            // Runs before the fields are set, so if the detector throws here, the blocker stays
            // uninitialized and a later call can retry.
            IkarusAppLaunchDetector.initialize(context);

            staticContext = context;
            staticBlockScreenClass = blockScreenMainActivity;
        }
    }

    /**
     * Tell the library which packages need to be blocked. Replaces any previously
     * set list of packages.
     *
     * @param packageNames the package names of the apps that need to be blocked
     * @throws IkarusAppBlockerNotInitializedException if {@link #initialize(Context, Class)} has not been called previously
     * @throws NullPointerException if packageNames is null
     * @throws IkarusAppBlockerIllegalPackageNameException      if any string is packageNames is empty or null
     */
    public static void setAppsToBeBlocked(final Collection<String> packageNames) {
        checkInitializeCalled();
        if (packageNames == null) {
            throw new NullPointerException("packageNames cannot be null");
        }
        // All validation happens before the lock is taken, so a rejected collection leaves the
        // previous list unchanged.
        if (packageNames.contains("")) {
            throw new IkarusAppBlockerIllegalPackageNameException("Empty package name not allowed");
        }

        if (packageNames.contains(null)) {
            throw new IkarusAppBlockerIllegalPackageNameException("null package name not allowed");
        }

        synchronized (LOCK) {
            // Blocking one's own package is only logged; the name is still added to the list.
            if (packageNames.contains(staticContext.getPackageName())) {
                Log.e("Attempt to block oneself detected!");
            }

            // Clear and add under one lock so the list is replaced, not merged, and is never seen
            // empty mid-update.
            PACKAGE_NAMES_OF_APPS_TO_BE_BLOCKED.clear();
            PACKAGE_NAMES_OF_APPS_TO_BE_BLOCKED.addAll(packageNames);
        }
    }

    /**
     * Start checking whether specified apps are launched and blocks them if they are.
     *
     * @throws IkarusAppBlockerNotInitializedException if {@link #initialize(Context, Class)} has not been called previously
     */
    public static void start() {
        checkInitializeCalled();
        IkarusAppLaunchDetector.registerListener(LISTENER);
    }

    /**
     * Stop checking for specified apps. This method doesn't reset the previously set list
     * of apps to be blocked, just the checking process.
     *
     * @throws IkarusAppBlockerNotInitializedException if {@link #initialize(Context, Class)} has not been called previously
     */
    public static void stop() {
        checkInitializeCalled();
        IkarusAppLaunchDetector.unregisterListener(LISTENER);
    }

    /**
     * Check which apps are currently blocked, i.e. the list of apps that were passed
     * via {@link #setAppsToBeBlocked(Collection)}.
     *
     * @return the list of apps
     * @throws IkarusAppBlockerNotInitializedException if {@link #initialize(Context, Class)} has not been called previously
     */
    public static Set<String> getAppsToBeBlocked() {
        checkInitializeCalled();

        final Set<String> result;

        synchronized (LOCK) {
            // Returns a copy, so callers cannot change the internal set and need no lock to
            // iterate.
            result = new HashSet<>(PACKAGE_NAMES_OF_APPS_TO_BE_BLOCKED);
        }

        assert !result.contains("") : "result cannot contain empty string";
        assert !result.contains(null) : "result cannot contain null";

        return result;
    }

    /**
     * The name of the intent extra passed to the activity that you will render,
     * i.e. the key via which you can know the package name of the app that you
     * should be blocking. Also refer to {@link #initialize(Context, Class)} as
     * this might provide additional help.
     *
     * @return the key; will be never null, never empty, but is not guaranteed to have the same value across future releases
     */
    public static String getBlockScreenActivityIntentExtraKey() {
        checkInitializeCalled();
        assert INTENT_EXTRA_KEY_PACKAGE_NAME != null : "INTENT_EXTRA_KEY_PACKAGE_NAME cannot be null";
        assert !INTENT_EXTRA_KEY_PACKAGE_NAME.equals("") : "INTENT_EXTRA_KEY_PACKAGE_NAME cannot be empty";
        return INTENT_EXTRA_KEY_PACKAGE_NAME;
    }

}
