/*
 * Lets an app turn process restarting on or off through the static enable method, which first
 * checks the manifest declarations and then starts or stops a nested service together with a
 * native routine. The static started flag, guarded by LOCK, is the shared state. Start and stop
 * change it only when both the service call and the native call succeed, and isEnabled reads it
 * under the same lock. The activity finishes as soon as it is created, and its class name is
 * passed to the native side as the root activity name. The nested service only logs its creation
 * and destruction.
 */
package com.telnolin.android.continuousexecution;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.IBinder;

import com.telnolin.android.internal.utils.CommonManifestChecker;
import com.telnolin.android.internal.utils.Log;
import com.telnolin.android.utils.ManifestRequirementsNotMetException;

/**
  * Controls native process restarting.
  *
  * Enabling or disabling requires both this activity and its nested {@link Service} to be
  * declared in AndroidManifest.xml.
  */
public final class IkarusProcessRestarter extends Activity {

    /** A service that does nothing but log its creation and destruction. */
    public static final class Service extends android.app.Service {
        @Override
        public void onCreate() {
            super.onCreate();
            Log.i("Process protection service created");
        }

        @Override
        public void onDestroy() {
            Log.i("Process protection service about to be destroyed");
            super.onDestroy();
        }

        @Override
        public IBinder onBind(Intent intent) {
            // Returning null means the service cannot be bound, so it runs only as a started
            // service.
            return null;
        }

        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            // Keeps the base class's default start mode and does nothing with the intent.
            return super.onStartCommand(intent, flags, startId);
        }
    }

    /**
     * start, stop and isEnabled all synchronize on this object, so each check of started and the
     * change that follows it happen together.
     */
    private static final Object LOCK = new Object();
    private static boolean started = false;
    private static boolean nativeLibraryLoaded = false;

    /**
     * Both are implemented in the ikarus_android_continuousexecution library, which start loads
     * before calling them, and both return true on success.
     */
    private static native boolean startImpl(String packageName, String rootActivityName);
    private static native boolean stopImpl();

    private static boolean startService(final Context context) {
        assert context != null: "context cannot be null";
        final Intent intent = new Intent(context, IkarusProcessRestarter.Service.class);
        // Context.startService returns the service's component name, or null when the service
        // cannot be found, so null counts as a failure.
        if (context.startService(intent) == null) {
            Log.e("Could not start service " + IkarusProcessRestarter.Service.class.getName());
            return false;
        } else {
            Log.i("startService succeeded");
            return true;
        }
    }

    private static boolean stopService(final Context context) {
        final Intent intent = new Intent(context, IkarusProcessRestarter.Service.class);
        // Context.stopService returns false when no matching running service was stopped, and that
        // counts as a failure here.
        if (!context.stopService(intent)) {
            Log.e("Could not stop service " + IkarusProcessRestarter.Service.class.getName());
            return false;
        } else {
            return true;
        }
    }

    private static boolean start(final Context context) {
        assert context != null: "context cannot be null";
        synchronized (LOCK) {
            // An enable call while already started skips loading and starting, and just returns
            // true.
            if (!started) {
                System.loadLibrary("ikarus_android_continuousexecution");
                // The native side starts only if the service started; if either fails, started
                // stays false, the service is stopped again, and the next enable retries both.
                started = startService(context)
                    && startImpl(context.getPackageName(), IkarusProcessRestarter.class.getName());
                if (!started) {
                    stopService(context);
                }
            }
            return started;
        }
    }

    private static boolean stop(final Context context) {
        assert context != null: "context cannot be null";
        synchronized (LOCK) {
            // Stopping when not started does nothing and reports success, so repeated disables
            // return true.
            if (!started) {
                return true;
            }
            // Because of &&, stopImpl runs only after the service has stopped. If either call
            // fails, started stays true and isEnabled keeps reporting enabled.
            boolean success = stopService(context) && stopImpl();
            if (success) {
                started = false;
                return true;
            } else {
                return false;
            }
        }
    }

    private static void checkManifest(final Context context) {
        assert context != null: "context cannot be null";
        // The activity is checked before the service, so when both are missing the exception names
        // the activity.
        final PackageInfo packageInfo = CommonManifestChecker.getOwnPackageInfo(context);
        {
            boolean processRestarterFound = false;
            if (packageInfo != null && packageInfo.activities != null) {
                for (final ActivityInfo activityInfo: packageInfo.activities) {
                    // The manifest entry's name is compared with the fully qualified class name.
                    if (activityInfo != null && activityInfo.name.equals(IkarusProcessRestarter.class.getName())) {
                        processRestarterFound = true;
                        break;
                    }
                }
            }
            if (!processRestarterFound) {
                throw new ManifestRequirementsNotMetException(
                    IkarusProcessRestarter.class.getName() + " not declared");
            }
        }
        {
            boolean serviceFound = false;
            if (packageInfo.services != null) {
                for (final ServiceInfo serviceInfo: packageInfo.services) {
                    if (serviceInfo != null && serviceInfo.name.equals(IkarusProcessRestarter.Service.class.getName())) {
                        serviceFound = true;
                        break;
                    }
                }
            }
            if (!serviceFound) {
                throw new ManifestRequirementsNotMetException(
                    IkarusProcessRestarter.Service.class.getName() + " not declared");
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Finishing at once means launching this activity shows no screen; start uses only its
        // class name.
        finish();
    }

    /** Enables or disables process restarting.
      *
      * Requires this activity and its {@link Service} to be declared in AndroidManifest.xml.
      *
      * @return false on failure of any kind.
      * @throws ManifestRequirementsNotMetException if the activity or the service is not declared
      * @throws NullPointerException if context is null
      */
    public static boolean enable(final Context context, final boolean enable) {
        if (context == null) {
            throw new NullPointerException("context cannot be null");
        }
        // The manifest is checked on every call, including disabling, so a missing declaration
        // throws before any state changes.
        checkManifest(context);
        if (enable) {
            return start(context);
        } else {
            return stop(context);
        }
    }

    /** Returns whether process restarting is enabled. */
    public static boolean isEnabled() {
        synchronized (LOCK) {
            return started;
        }
    }
}
