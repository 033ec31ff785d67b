package com.telnolin.android.theftprotection;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Service;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.view.Window;
import android.view.WindowManager;

import com.dexprotector.annotations.ClassEncryption;
import com.dexprotector.annotations.StringEncryption;
import com.telnolin.android.internal.theftprotection.DeviceLockerManifestChecker;
import com.telnolin.android.internal.utils.CommonManifestChecker;
import com.telnolin.android.internal.utils.Log;
import com.telnolin.android.internal.utils.SafeListenerCollection;
import com.telnolin.android.internal.utils.storage.BooleanStorageKey;
import com.telnolin.android.internal.utils.storage.StorageKey;
import com.telnolin.android.utils.ManifestRequirementsNotMetException;

import java.util.List;

/**
 * Static entry point for locking the device. Call initialize once, then lock or unlock. The
 * persisted USER_WANTS_DEVICE_TO_BE_LOCKED flag, not memory, decides whether lock screens keep
 * coming back, so the lock survives process restarts.
 */
@ClassEncryption
@StringEncryption
public final class IkarusDeviceLocker {
  
  /**
   * Guards the check of staticContext and the lockedWithAlarm flag.
   */
  private static final Object LOCK = new Object();
  /**
   * Lowest SDK version of Android 3.x.
   */
  private static final int ANDROID_3_SDK_VERSION_LOWEST = Build.VERSION_CODES.HONEYCOMB;
  /**
   * Highest SDK version of Android 3.x.
   */
  private static final int ANDROID_3_SDK_VERSION_HIGHEST = Build.VERSION_CODES.HONEYCOMB_MR2;
  
  private static String getFullKey(String id) {
    return "com.telnolin.android.theftprotection." + id;
  }
  
  /**
   * Persisted flag, default false. Only doLock sets it to true and only
   * onUserEnteredCorrectPasswordOrEnforcedUnlock clears it. Every lock screen and the keep-visible
   * loop read it before showing anything.
   */
  private static final BooleanStorageKey USER_WANTS_DEVICE_TO_BE_LOCKED =
      StorageKey.newInstance(getFullKey("USER_WANTS_DEVICE_TO_BE_LOCKED"), false);
  
  private static Context staticContext;
  private static Class<? extends InformationActivity> staticInformationActivityClass;
  private static Class<? extends OldPasswordActivity> staticOldPasswordActivityClass;
  
  
  /**
   * Volatile because the keep-visible polling runnable reads it. While it is true, the loop does
   * not push the password screen over the dialer. The timer in launchEmergencyDialer resets it 5 s
   * after the dialer starts.
   */
  private static volatile boolean emergencyDialerLaunchedManually = false;

  /** Whether the device was locked with an alarm sound. */
  private static boolean lockedWithAlarm = false;
  
  public static final class NotInitializedException extends RuntimeException {
    
    private static final long serialVersionUID = -3287110786153472985L;
    
    private NotInitializedException(String msg) {
      super(msg);
    }
  }
  
  /**
   * Thrown when initializing on Android 3.x.
   */
  public static final class Android3NotSupportedException extends RuntimeException {
    
    private static final long serialVersionUID = 6982858278972075596L;
    
    private Android3NotSupportedException() {
      super("Android 3 is not supported");
    }
  }

  /**
   * Broadcast receiver that handles USER_PRESENT.
   */
  public static final class Receiver extends BroadcastReceiver {
    
    @Override
    public void onReceive(Context context, Intent intent) {
      // Broadcasts without an action are ignored rather than failing on equals.
      if (intent.getAction() == null) {
        /* Do nothing */
      } else if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
        // Only react while the screen is on.
        if (((PowerManager)context.getSystemService(Context.POWER_SERVICE)).isScreenOn()) {
          // USER_PRESENT means the keyguard was passed, so the lock state is cleared and unlock
          // listeners run.
          IkarusDeviceLocker.onUserEnteredCorrectPasswordOrEnforcedUnlock(context);
        }
      }
    }
  }
  
  public static interface UnlockListener {
    /**
     * Called when the device is unlocked.
     */
    void onDeviceUnlocked(Context context);
  }
  
  /**
   * Screen shown while locked when no hash is stored. onCreate and onDestroy are final so
   * subclasses cannot skip the listener registration or the screen polling; they use doOnCreate
   * and doOnDestroy instead.
   */
  public static abstract class InformationActivity extends Activity {
    
    protected InformationActivity() {
    }
    
    /**
     * Finishes this Activity.
     */
    protected final void forwardToPasswordScreen() {
      finish();
    }
    
    /**
     * @return Layout to display.
     */
    protected abstract int getLayoutId();

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // If the lock was already lifted, close at once without showing a layout or starting the
      // poll.
      if (!USER_WANTS_DEVICE_TO_BE_LOCKED.get(this)) {
        finish();
        return;
      }
      setContentView(getLayoutId());
      
      // Removed again in onDestroy. The listener finishes this activity once the device is
      // unlocked.
      registerUnlockListener(unlockListener);
      Window window = getWindow();
      // These flags let the activity appear over the keyguard instead of behind it.
      window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
      window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
      
      // Starts the 50 ms poll. It reschedules itself until the unlock listener or onDestroy
      // removes all callbacks.
      handler.postDelayed(screenTurnedOnRunnable, SCREEN_CHECK_FREQUENCY_MILLISECONDS);
      doOnCreate();
    }
    
    /** Override this instead of {@link #onCreate}. */
    protected void doOnCreate() {
    }
    
    @Override
    protected final void onDestroy() {
      unregisterUnlockListener(unlockListener);
      // Stops the screen poll of this instance; a recreated activity starts its own.
      handler.removeCallbacksAndMessages(null);
      doOnDestroy();
      super.onDestroy();
    }
    
    /** Override this instead of {@link #onDestroy}. */
    protected void doOnDestroy() {
    }
    
    private final Handler handler = new Handler();
    private final UnlockListener unlockListener = new UnlockListener() {
      @Override
      public void onDeviceUnlocked(Context context) {
        finish();
        // Stops the screen poll, which would otherwise keep starting this activity after it
        // finished.
        handler.removeCallbacksAndMessages(null);
      }
    };
    
    private static final long SCREEN_CHECK_FREQUENCY_MILLISECONDS = 50;
    // Brings this activity back to the front whenever the screen turns on or off.
    private final Runnable screenTurnedOnRunnable = new Runnable() {
      // Starts false, so if the screen is already on at the first tick the activity is relaunched
      // once.
      private boolean previous = false;
      
      public void run() {
        boolean current = ((PowerManager)getSystemService(
            Context.POWER_SERVICE)).isScreenOn();
        if (previous != current) {
          Intent intent = getIntent();
          // SINGLE_TOP delivers the intent to the existing instance instead of stacking a new copy
          // on every screen change.
          intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
          startActivity(intent);
        }
        previous = current;
        // 50 ms between checks gives about 20 checks a second.
        handler.postDelayed(this, SCREEN_CHECK_FREQUENCY_MILLISECONDS);
      }
    };
    
    protected final void launchEmergencyDialer() {
      IkarusDeviceLocker.launchEmergencyDialer(this);
    }
  }
  
  /**
   * Opens the platform emergency dialer in its own task and keeps it out of recents.
   */
  private static void launchEmergencyDialer(Context context) {
    Intent intent = new Intent("com.android.phone.EmergencyDialer.DIAL");
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
    context.startActivity(intent);
    emergencyDialerLaunchedManually = true;
    
    // Only onFinish matters. It clears the flag 5000 ms after the dialer is started; the 1 ms
    // ticks do nothing.
    new CountDownTimer(5000, 1) {
      
      @Override
      public void onTick(long millisUntilFinished) {
      }
      
      @Override
      public void onFinish() {
        emergencyDialerLaunchedManually = false;
      }
    }.start();
  }
  
  /**
   * Password screen used when a hash is stored. Creating it removes the admin's lock timeout and,
   * if a hash exists, starts KeepVisibleService to keep this screen in front.
   */
  public static abstract class OldPasswordActivity extends Activity {
    
    protected OldPasswordActivity() {
    }

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(getLayoutId());
      DevicePolicyManager devicePolicyManager =
          (DevicePolicyManager)getSystemService(Context.DEVICE_POLICY_SERVICE);
      // 0 lifts the 100 ms maximum lock time that doLock sets.
      devicePolicyManager.setMaximumTimeToLock(new ComponentName(this,
          IkarusAdminReceiver.class), 0);
      if (IkarusDeviceLockerPassword.isHashSaved(this)) {
        // Started only when a hash exists, the same condition under which doLock launches this
        // activity.
        startService(new Intent(this, KeepVisibleService.class));
      }
      Window window = getWindow();
      window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
      window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
      doOnCreate();
    }
    
    /** Override this instead of {@link #onCreate}. */
    protected void doOnCreate() {
    }
    
    /**
     * @return Layout to display.
     */
    protected abstract int getLayoutId();
    
    protected final void launchEmergencyDialer() {
      IkarusDeviceLocker.launchEmergencyDialer(this);
    }
    
    /**
     * Polls every 100 ms and brings the password screen back to the front when something else is
     * on top.
     */
    public static final class KeepVisibleService extends Service {

      @Override
      public IBinder onBind(Intent intent) {
        return null;
      }

      static void checkManifestDeclaration(Context context) {
        PackageInfo ownPackageInfo = CommonManifestChecker.getOwnPackageInfo(context);
        // A manifest without services has a null array; it falls through to "not declared".
        for (ServiceInfo serviceInfo : ownPackageInfo.services == null ? new ServiceInfo[0] : ownPackageInfo.services) {
          if (serviceInfo.name.equals(KeepVisibleService.class.getName())) {
            return;
          }
        }
        throw new ManifestRequirementsNotMetException(KeepVisibleService.class.getName()
            + " not declared");
      }
      
      @Override
      public void onCreate() {
        Handler handler = new Handler();
        final long repetitionTimeMilliseconds = 100L;
        Runnable runnable = new Runnable() {
          
          private static final String OUTGOING_CALL_ACTIVITY = "com.android.phone.OutgoingCallBroadcaster";
          private static final String IN_CALL_ACTIVITY = "com.android.phone.InCallScreen";
          private static final String EMERGENCY_DIALER_ACTIVITY = "com.android.phone.EmergencyDialer";
          
          private boolean isEmergencyCallActive() {
            ActivityManager activityManager =
                (ActivityManager)staticContext.getSystemService(Context.ACTIVITY_SERVICE);
            // At most one task, the foreground one, is returned. get(0) expects at least one. The
            // root (base) activity is compared, not the top one.
            List<ActivityManager.RunningTaskInfo> taskInfo = activityManager.getRunningTasks(1);
            String baseActivityClassName = taskInfo.get(0).baseActivity.getClassName();
            return baseActivityClassName.equals(OUTGOING_CALL_ACTIVITY) ||
                baseActivityClassName.equals(IN_CALL_ACTIVITY) ||
                baseActivityClassName.equals(EMERGENCY_DIALER_ACTIVITY);
          }
          
          private void start() {
            if (!isEmergencyCallActive()) {
              // Relies on initialize having set staticContext and staticOldPasswordActivityClass
              // in this process.
              Intent intent = new Intent(staticContext, staticOldPasswordActivityClass);
              // CLEAR_TOP and RESET_TASK_IF_NEEDED bring an existing instance forward instead of
              // piling up copies.
              intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                  | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
              startActivity(intent);
            }
          }
          
          @Override
          public void run() {
            ActivityManager activityManager =
                (ActivityManager)getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningTaskInfo> taskInfo = activityManager.getRunningTasks(1);
            String baseActivityClassName = taskInfo.get(0).baseActivity.getClassName();
            // Any activity whose class name starts with this app's package name counts as visible.
            // Other screens of the app therefore also stop the relaunch.
            boolean isDeviceLockedActivityVisible =
                baseActivityClassName.startsWith(staticContext.getPackageName());
            // Only start the activity if it isn't already visible and no emergency
            // call is running.
            if (IkarusDeviceLockerPassword.isHashSaved(staticContext) &&
                USER_WANTS_DEVICE_TO_BE_LOCKED.get(staticContext) &&
                !isDeviceLockedActivityVisible &&
                !isEmergencyCallActive() &&
                !emergencyDialerLaunchedManually) {
              start();
            }
            // Rescheduled whether or not the screen was started, so checking continues every 100
            // ms.
            handler.postDelayed(this, repetitionTimeMilliseconds);
          }
        };
        handler.post(runnable);
      }
    }
  }
  
  private IkarusDeviceLocker() {
  }
  
  /**
   * Shared by both initialize overloads. The manifest check and the Android 3 check (SDK 11 to 13)
   * run before the single-call guard, so they throw on every call.
   */
  private static void doInitialize(Context context,
      Class<? extends InformationActivity> informationActivityClass,
      Class<? extends OldPasswordActivity> oldPasswordActivityClass) {
    assert context != null : "context cannot be null";
    DeviceLockerManifestChecker.checkManifest(context);
    if (Build.VERSION.SDK_INT >= ANDROID_3_SDK_VERSION_LOWEST &&
        Build.VERSION.SDK_INT <= ANDROID_3_SDK_VERSION_HIGHEST) {
      throw new Android3NotSupportedException();
    }
    // A second call only logs a warning. The first context and activity classes stay in effect.
    synchronized (LOCK) {
      if (staticContext != null) {
        Log.w("Multiple initialize calls, returning");
        return;
      }
    }
    staticContext = context;
    staticInformationActivityClass = informationActivityClass;
    staticOldPasswordActivityClass = oldPasswordActivityClass;
    
    // Show the lock screen again if the device is still supposed to be locked.
    if (USER_WANTS_DEVICE_TO_BE_LOCKED.get(context)) {
      // Which screen comes back depends on whether a hash is stored. Without a hash it is the
      // information activity, with one the password activity. If the matching class is null,
      // nothing is shown.
      if (informationActivityClass != null && !IkarusDeviceLockerPassword.isHashSaved(context)) {
        Intent intent = new Intent(context, informationActivityClass);
        // NEW_TASK is required to start an activity from a context that is not an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.getApplicationContext().startActivity(intent);
      } else if (oldPasswordActivityClass != null && IkarusDeviceLockerPassword.isHashSaved(context)) {
        Intent intent = new Intent(context, oldPasswordActivityClass);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.getApplicationContext().startActivity(intent);
      }
    }
  }
  
  private static void checkInitialized() throws NotInitializedException {
    synchronized (LOCK) {
      if (staticContext == null) {
        throw new NotInitializedException("IkarusDeviceLocker not initialized");
      }
    }
  }
  
  /**
   * Initializes {@link IkarusDeviceLocker}.
   * 
   * @param context Context. Can be an Activity Context or the applicationContext.
   * @param informationActivityClass activity shown while the device is locked.
   * @throws ManifestRequirementsNotMetException
   * @throws NullPointerException if context is null.
   * @throws Android3NotSupportedException for Android 3.x
   */
  public static void initialize(Context context,
      Class<? extends InformationActivity> informationActivityClass)
      throws ManifestRequirementsNotMetException,
      Android3NotSupportedException, NullPointerException {
    if (context == null) {
      throw new NullPointerException("context cannot be null");
    }
    doInitialize(context, informationActivityClass, null);
  }
  
  /**
   * @param context Context. Can be an Activity Context/Activity or the applicationContext.
   * @param informationActivityClass activity shown while the device is locked.
   * @param oldPasswordActivityClass class cannot be null.
   * @throws ManifestRequirementsNotMetException
   * @throws NullPointerException if context or oldPasswordActivityClass is null.
   * @throws Android3NotSupportedException for Android 3.x
   */
  public static void initialize(Context context,
      Class<? extends InformationActivity> informationActivityClass,
      Class<? extends OldPasswordActivity> oldPasswordActivityClass)
      throws ManifestRequirementsNotMetException, Android3NotSupportedException,
      NullPointerException {
    if (context == null) {
      throw new NullPointerException("context cannot be null");
    }
    if (oldPasswordActivityClass == null) {
      throw new NullPointerException("oldPasswordActivityClass cannot be null");
    }
    OldPasswordActivity.KeepVisibleService.checkManifestDeclaration(context);
    doInitialize(context, informationActivityClass, oldPasswordActivityClass);
  }
  
  /**
   * Does nothing unless the device is marked locked, so repeated USER_PRESENT broadcasts have no
   * further effect. A null context falls back to staticContext.
   */
  private static void onUserEnteredCorrectPasswordOrEnforcedUnlock(Context context) {
    Context localContext = context != null ? context : staticContext;
    if (localContext == null) {
      Log.e("Context is null, can not perform actions");
    } else {
      if (USER_WANTS_DEVICE_TO_BE_LOCKED.get(localContext)) {
        synchronized (LOCK) {
          // The persisted WAS_ALARM_RUNNING value also triggers the stop, so an alarm started
          // before a process restart is still stopped.
          if (lockedWithAlarm || AlarmStorageKeys.WAS_ALARM_RUNNING.get(localContext)) {
            IkarusAlarm.stopAlarm(localContext);
            lockedWithAlarm = false;
          }
        }
        // Cleared before listeners run, so activities and the keep-visible loop see the device as
        // unlocked.
        USER_WANTS_DEVICE_TO_BE_LOCKED.set(localContext, false);
        DevicePolicyManager devicePolicyManager = (DevicePolicyManager)localContext.getSystemService(
            Context.DEVICE_POLICY_SERVICE);
        devicePolicyManager.setMaximumTimeToLock(new ComponentName(localContext,
            IkarusAdminReceiver.class), 0);
        UNLOCK_LISTENERS.iterate(new SafeListenerCollection.ListenerTask<UnlockListener>(){
          @Override
          protected void doRun(UnlockListener listener) {
            listener.onDeviceUnlocked(localContext);
          }});
      }
    }
  }

  /**
   * Callers rely on resetPassword throwing SecurityException when the app is not an active admin.
   */
  private static void resetPasswordOrThrow(DevicePolicyManager devicePolicyManager, String password) {
    devicePolicyManager.resetPassword(password, 0);
  }

  /**
   * Locks the device.
   * 
   * @throws NoIkarusPasswordAvailableException if no password was set.
   * @throws IkarusNotDeviceAdministratorException if IkarusDeviceLocker is not a device
   *           administrator (anymore).
   */
  private static void doLock() throws IkarusNotDeviceAdministratorException,
      NoIkarusPasswordAvailableException {
    Log.i("Locking");
    if (!IkarusDeviceLockerPassword.isPasswordSaved(staticContext)) throw new NoIkarusPasswordAvailableException();
    // Does nothing if the device is already marked locked, so repeated calls never change the
    // password again.
    if (!USER_WANTS_DEVICE_TO_BE_LOCKED.get(staticContext)) {
      try {
        DevicePolicyManager devicePolicyManager = (DevicePolicyManager)staticContext.getSystemService(
            Context.DEVICE_POLICY_SERVICE);
        devicePolicyManager
            .setMaximumTimeToLock(new ComponentName(staticContext, IkarusAdminReceiver.class), 100L);
        USER_WANTS_DEVICE_TO_BE_LOCKED.set(staticContext, true);

        // With no hash, the decrypted password becomes the device password and the information
        // activity explains how to unlock. With a hash, the hash string itself becomes the device
        // password.
        if (!IkarusDeviceLockerPassword.isHashSaved(staticContext)) {
          String password = IkarusDeviceLockerPassword.getDecryptedPassword(staticContext);
          if (password == null) {
            Log.i("Clearing password (setting null)");
          }
          resetPasswordOrThrow(devicePolicyManager, password);
          // Locks after the password change so the new password is needed to get back in.
          devicePolicyManager.lockNow();
          if (staticInformationActivityClass == null) {
            // No information activity to show.
          } else {
            Intent intent = new Intent(staticContext, staticInformationActivityClass);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            staticContext.getApplicationContext().startActivity(intent);
          }
        } else {
          // With a hash but no password activity class, the device password is left unchanged and
          // nothing is shown.
          if (staticOldPasswordActivityClass != null) {
            resetPasswordOrThrow(devicePolicyManager, IkarusDeviceLockerPassword.getHash(staticContext));
            Intent intent = new Intent(staticContext, staticOldPasswordActivityClass);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            staticContext.getApplicationContext().startActivity(intent);
          }
        }
      } catch (SecurityException e) {
        throw new IkarusNotDeviceAdministratorException(e.getMessage());
      }
    }
  }

  /**
   * This locks the device. This method will start an Activity to instruct the user on how to get
   * the device unlocked.
   * 
   * @throws NoIkarusPasswordAvailableException if no password was set.
   * @throws NotInitializedException if {@link #initialize} was not called previously.
   * @throws IkarusNotDeviceAdministratorException if IkarusDeviceLocker is not a device
   *           administrator (anymore).
   */
  public static void lock() throws IkarusNotDeviceAdministratorException,
      NoIkarusPasswordAvailableException, NotInitializedException {
    checkInitialized();
    if (!IkarusDeviceLockerPassword.isPasswordSaved(staticContext)) throw new NoIkarusPasswordAvailableException();
    doLock();
  }
  
  /**
   * Locks the device and plays an alarm sound.
   * 
   * @param assetAlarmSound asset of the alarm sound.
   * @throws IkarusNotDeviceAdministratorException if IkarusDeviceLocker is not a device
   *           administrator (anymore).
   * @throws NoIkarusPasswordAvailableException if no password was set.
   * @throws NotInitializedException if {@link #initialize} was not called previously.
   * @throws NullPointerException if assetAlarmSound is null.
   */
  @Deprecated
  public static void lockWithAlarm(String assetAlarmSound)
      throws IkarusNotDeviceAdministratorException, NoIkarusPasswordAvailableException,
      NotInitializedException {
    if (assetAlarmSound == null) throw new NullPointerException("assetAlarmSound cannot be null");
    checkInitialized();
    synchronized (LOCK) {
      // Marks the alarm so the next unlock stops it.
      lockedWithAlarm = true;
    }
    lock();
    IkarusAlarm.startAlarm(staticContext, assetAlarmSound);
  }
  
  /**
   * Locks the device and plays an alarm sound.
   * 
   * @param resourceIdAlarm Resource ID of an alarm sound.
   * @throws IkarusNotDeviceAdministratorException if IkarusDeviceLocker is not a device
   *           administrator (anymore).
   * @throws NoIkarusPasswordAvailableException if no password was set.
   * @throws NotInitializedException if {@link #initialize} was not called previously.
   */
  @Deprecated
  public static void lockWithAlarm(int resourceIdAlarm) throws IkarusNotDeviceAdministratorException,
      NoIkarusPasswordAvailableException, NotInitializedException {
    checkInitialized();
    synchronized (LOCK) {
      lockedWithAlarm = true;
    }
    lock();
    IkarusAlarm.startAlarm(staticContext, resourceIdAlarm);
  }
  
  /**
   * Unlocks the device by clearing the password and locking the screen.
   * 
   * @throws NotInitializedException if {@link #initialize} was not called previously.
   */
  public static void unlock() throws NotInitializedException {
    Log.i("Unlocking");
    checkInitialized();
    DevicePolicyManager devicePolicyManager = (DevicePolicyManager)staticContext.getSystemService(
        Context.DEVICE_POLICY_SERVICE);
    // An empty string removes the device password. After lockNow the next unlock needs no
    // credential, and the lock state and listeners are then cleared.
    devicePolicyManager.resetPassword("", 0);
    devicePolicyManager.lockNow();
    onUserEnteredCorrectPasswordOrEnforcedUnlock(staticContext);
  }
  
  private static final SafeListenerCollection<UnlockListener> UNLOCK_LISTENERS =
      SafeListenerCollection.newInstance();

  /**
   * Registers an {@link UnlockListener}
   * 
   * @param listener {@link UnlockListener} to register, cannot be null.
   * @throws NullPointerException if listener is null.
   */
  public static void registerUnlockListener(UnlockListener listener) {
    if (listener == null) {
      throw new NullPointerException("listener cannot be null");
    }
    UNLOCK_LISTENERS.add(listener);
  }

/**
   * Unregister an {@link UnlockListener}
   * 
   * @param listener {@link UnlockListener} to unregister, cannot be null.
   * @throws NullPointerException if listener is null.
   */
  public static void unregisterUnlockListener(UnlockListener listener) {
    if (listener == null) {
      throw new NullPointerException("listener cannot be null");
    }
    UNLOCK_LISTENERS.remove(listener);
  }
}
