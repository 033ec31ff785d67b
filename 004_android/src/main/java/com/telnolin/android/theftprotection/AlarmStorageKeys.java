/*
 * Declares the persisted settings that let the alarm resume after a reboot: whether resuming is
 * enabled, whether an alarm was running, and which sound it used. Each key name gets the package
 * prefix from getFullKey, and each key has a default for when nothing is stored.
 */
package com.telnolin.android.theftprotection;

import com.telnolin.android.internal.utils.storage.BooleanStorageKey;
import com.telnolin.android.internal.utils.storage.IntegerStorageKey;
import com.telnolin.android.internal.utils.storage.StorageKey;
import com.telnolin.android.internal.utils.storage.StringStorageKey;

final class AlarmStorageKeys
{
   private AlarmStorageKeys()
   {
      // don't instantiate
   }


   private static String getFullKey(final String id)
   {
      return "com.telnolin.android.theftprotection." + id;
   }


   final static BooleanStorageKey CONTINUE_ALARM_AFTER_RESTART =
      StorageKey.newInstance(getFullKey("continueAlarmAfterRestart"), false);

   final static BooleanStorageKey WAS_ALARM_RUNNING =
      StorageKey.newInstance(getFullKey("wasAlarmRunning"), false);

   /**
    * 0 means no resource; a stored 0 together with an empty asset name makes the boot receiver
    * play the default system tone.
    */
   final static IntegerStorageKey ALARM_RESOURCE_ID =
     StorageKey.newInstance(getFullKey("alarmResourceId"), 0);

   final static StringStorageKey ALARM_SOUND_ASSET_NAME =
      StorageKey.newInstance(getFullKey("alarmSoundAssetName"), "");
}
