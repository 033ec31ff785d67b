/*
 * Public entry points for the theft alarm. The startAlarm overloads and stopAlarm check their
 * arguments, delegate to Alarm, and persist whether an alarm is running and which sound it uses.
 * As a broadcast receiver, the class reads those stored values at boot and restarts the same kind
 * of alarm when enablePersistentAlarm has turned resuming on. The storage writes in startAlarm and
 * enablePersistentAlarm share one lock, so two concurrent starts cannot interleave their three-key
 * records.
 */
package com.telnolin.android.theftprotection;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.telnolin.android.internal.utils.Log;

public final class IkarusAlarm extends BroadcastReceiver
{
   /**
    * Stores the resource id and clears the asset name, so a boot restart takes the resource
    * branch; for id 0 the stored values match the default-tone case instead.
    */
   public static void startAlarm(final Context context, final int resourceIdAlarm)
   {
      if (context == null)
      {
         throw new NullPointerException("context cannot be null");
      }
      Log.i("Starting alarm");
      Alarm.start(context, resourceIdAlarm);
      synchronized(LOCK)
      {
         AlarmStorageKeys.WAS_ALARM_RUNNING.set(context, true);
         AlarmStorageKeys.ALARM_RESOURCE_ID.set(context, resourceIdAlarm);
         AlarmStorageKeys.ALARM_SOUND_ASSET_NAME.set(context, "");
      }
   }


   /**
    * Stores the asset name with a resource id of 0; an empty name would be read at boot as no
    * asset and fall through to the default tone.
    */
   public static void startAlarm(final Context context, final String assetAlarmSound)
   {
      if (context == null)
      {
         throw new NullPointerException("context cannot be null");
      }
      if (assetAlarmSound == null)
      {
         throw new NullPointerException("assetAlarmSound cannot be null");
      }
      Log.i("Starting alarm");
      Alarm.start(context, assetAlarmSound);
      synchronized (LOCK)
      {
         AlarmStorageKeys.WAS_ALARM_RUNNING.set(context, true);
         AlarmStorageKeys.ALARM_RESOURCE_ID.set(context, 0);
         AlarmStorageKeys.ALARM_SOUND_ASSET_NAME.set(context, assetAlarmSound);
      }
   }


   public static void startAlarm(final Context context)
   {
      if (context == null)
      {
         throw new NullPointerException("context cannot be null");
      }
      Log.i("Starting alarm");
      Alarm.start(context);
      synchronized (LOCK)
      {
         AlarmStorageKeys.WAS_ALARM_RUNNING.set(context, true);
         AlarmStorageKeys.ALARM_RESOURCE_ID.set(context, 0);
         AlarmStorageKeys.ALARM_SOUND_ASSET_NAME.set(context, "");
      }
   }


   /**
    * Clears only the running flag, which onReceive checks first; the stored sound is kept but not
    * used.
    */
   public static void stopAlarm(final Context context)
   {
      if (context == null)
      {
         throw new NullPointerException("context cannot be null");
      }
      Log.i("Stopping alarm");
      Alarm.stop(context);
      AlarmStorageKeys.WAS_ALARM_RUNNING.set(context, false);
   }


   /**
    * Resumes the alarm only if it was running, resuming after restart is enabled, and the device
    * is still locked. A non-empty stored asset name is used before the resource id, and resource id
    * 0 stands for the default system sound.
    */
   public void onReceive(final Context context, final Intent intent)
   {
      if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()))
      {
         final KeyguardManager keyguardManager = (KeyguardManager)context.getSystemService(Context.KEYGUARD_SERVICE);
         if (
            AlarmStorageKeys.WAS_ALARM_RUNNING.get(context) &&
            AlarmStorageKeys.CONTINUE_ALARM_AFTER_RESTART.get(context) &&
            keyguardManager != null &&
            keyguardManager.inKeyguardRestrictedInputMode()) // phone is locked
         {
            if (AlarmStorageKeys.ALARM_SOUND_ASSET_NAME.get(context) != null &&
               !AlarmStorageKeys.ALARM_SOUND_ASSET_NAME.get(context).equals(""))
            {
               final String assetAlarmSound = AlarmStorageKeys.ALARM_SOUND_ASSET_NAME.get(context);
               // The public startAlarm rewrites the stored keys with the same values, so
               // WAS_ALARM_RUNNING stays true and a further reboot while locked resumes the alarm
               // again.
               startAlarm(context, assetAlarmSound);
            }
            else if (AlarmStorageKeys.ALARM_RESOURCE_ID.get(context) != 0)
            {
               startAlarm(context,
                          AlarmStorageKeys.ALARM_RESOURCE_ID.get(context));
            }
            else
            {
               startAlarm(context);
            }
            Log.i("Starting alarm after device boot");
         }
      }
   }


   /**
    * Only sets the flag read at boot and neither starts nor stops an alarm now; its stored default
    * is false.
    */
   public static void enablePersistentAlarm(final Context context, final boolean enable)
   {
      if (context == null)
      {
         throw new NullPointerException("context cannot be null");
      }
      synchronized (LOCK)
      {
         AlarmStorageKeys.CONTINUE_ALARM_AFTER_RESTART.set(context, enable);
      }
   }


   /**
    * Guards only the storage writes, not the Alarm calls, which Alarm synchronizes itself.
    */
   private static final Object LOCK = new Object();
}
