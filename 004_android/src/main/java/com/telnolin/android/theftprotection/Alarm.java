/*
 * Plays a looping theft alarm sound from an app asset, a raw resource or the system's default
 * alarm tone, while keeping the device awake and forcing the music volume to maximum. Each start
 * overload first creates a shared wake lock through init. Then, only when no alarm is on, it
 * acquires the lock, sets isAlarmOn, starts playback and posts two runnables to a main-thread
 * handler. One runnable ends the alarm after five minutes and the other reapplies full volume
 * every second. stop undoes all of this and restores the volume saved before the alarm began; all
 * state is static, so only one alarm can be on at a time.
 */
package com.telnolin.android.theftprotection;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;

import com.telnolin.android.internal.utils.Log;

final class Alarm
{
   private static final Object mediaPlayerLock = new Object();
   /**
    * Player for the asset and resource overloads; stop releases it whenever no ringtone is set.
    */
   private static MediaPlayer mediaPlayer;

   /**
    * Created once in init, acquired when an alarm starts and released by stop.
    */
   private static PowerManager.WakeLock wakeLockAlarm;

   /**
    * Five minutes; after this StopAlarmRunnable ends the alarm even if nobody calls stop.
    */
   private static final long TOTAL_ALARM_MILLISECONDS = 300000;

   /**
    * Volatile because MaximizeVolumeRunnable reads it on the main thread, while start and stop may
    * set it from other threads under the class lock.
    */
   private static volatile boolean isAlarmOn;

   /**
    * -1 means no level is saved; otherwise it holds the music volume seen by the first
    * maximizeVolume call of the current alarm.
    */
   private static int savedVolume = -1;


   /**
    * Puts back the saved music volume, if one was saved, and marks it as unsaved, so the next alarm
    * records a fresh level.
    */
   private static void resetStreamVolume(final Context context)
   {
      final AudioManager audioManager =
         (AudioManager)context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
      // Without a saved level there is nothing to restore, so only the sentinel reset below
      // happens.
      if (savedVolume != -1)
      {
         audioManager.setStreamVolume(
            AudioManager.STREAM_MUSIC,
            savedVolume,
            0);
      }
      savedVolume = -1;
   }


   /**
    * Unmutes the music stream and sets it to its maximum, recording the earlier level only on the
    * first call of an alarm; with max 15 and current 6, savedVolume becomes 6, and later ticks
    * leave it at 6 even though the current volume is then 15.
    */
   private static void maximizeVolume(final Context context)
   {
      final AudioManager audioManager =
         (AudioManager)context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
      audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
      final int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
      final int current = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
      if (savedVolume == -1)
      {
         savedVolume = current;
      }
      // setStreamVolume runs last, so the stream ends at max whatever the two raise steps did.
      audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, 0);
      audioManager.adjustVolume        (AudioManager.ADJUST_RAISE, 0);
      audioManager.setStreamVolume     (AudioManager.STREAM_MUSIC, max, 0);
   }


   /**
    * Reapplies maximum volume every second while the alarm is on, which undoes any lowering in
    * between. stop removes it from the handler and restores the volume itself.
    */
   private static final class MaximizeVolumeRunnable implements Runnable
   {
      private final Context context;


      private MaximizeVolumeRunnable(final Context context)
      {
         this.context = context;
      }


      public void run()
      {
         // Reschedules itself only while the alarm is on; once isAlarmOn is false it ends the loop
         // and restores the volume.
         if (isAlarmOn)
         {
            maximizeVolume(context);
            HANDLER.postDelayed(this, 1000);
         }
         else
         {
            // Reset volume
            resetStreamVolume(context);
            HANDLER.removeCallbacks(this);
         }
      }
   }


   /**
    * Posted with a five-minute delay by each start so that a running alarm ends on its own; stop
    * removes it early.
    */
   private static final class StopAlarmRunnable implements Runnable
   {
      private final Context context;


      private StopAlarmRunnable(final Context context)
      {
         this.context = context;
      }


      public void run()
      {
         Alarm.stop(context);
         Log.i("Alarm has timed out");
      }
   }


   /**
    * Main-looper handler, so both runnables run on the main thread.
    */
   private static final Handler HANDLER = new Handler(Looper.getMainLooper());


   /**
    * Plays an asset file in a loop; the descriptor's offset and length pick the sound's bytes
    * inside the app package. A call while an alarm is already on does nothing, and failures are
    * logged, not thrown.
    */
   static synchronized void start(final Context context, final String assetAlarmSound)
   {
      init(context);
      assert assetAlarmSound != null : "assetAlarmSound cannot be null";
      if (!isAlarmOn)
      {
         wakeLockAlarm.acquire();
         isAlarmOn = true;
         Log.i("Starting alarm");
         try
         {
            // Starts the play asset sound alarm
            final AssetFileDescriptor afd = context.getAssets().openFd(assetAlarmSound);
            mediaPlayer = new MediaPlayer();
            final long offset = afd.getStartOffset();
            final long length = afd.getLength();
            mediaPlayer.setDataSource(afd.getFileDescriptor(), offset, length);
            synchronized (mediaPlayerLock)
            {
               mediaPlayer.prepare();
               mediaPlayer.start();
               mediaPlayer.setLooping(true);
            }
            HANDLER.postDelayed(new StopAlarmRunnable(context), TOTAL_ALARM_MILLISECONDS);
            HANDLER.post(new MaximizeVolumeRunnable(context));
         }
         catch (final Exception ex)
         {
            Log.e("Starting the alarm failed", ex);
         }
      }
   }


   /**
    * Same flow as the asset overload but for a raw resource; MediaPlayer.create returns an already
    * prepared player, so start follows without a prepare call.
    */
   static synchronized void start(
      final Context context, final int resourceIdAlarm)
   {
      init(context);
      if (!isAlarmOn)
      {
         wakeLockAlarm.acquire();
         isAlarmOn = true;
         Log.i("Starting alarm");
         try
         {
            // Starts the play custom ringtone
            mediaPlayer = MediaPlayer.create(
               context,
               resourceIdAlarm);
            synchronized (mediaPlayerLock)
            {
               mediaPlayer.start();
               mediaPlayer.setLooping(true);
            }
            HANDLER.postDelayed(new StopAlarmRunnable(context), TOTAL_ALARM_MILLISECONDS);
            HANDLER.post(new MaximizeVolumeRunnable(context));
         }
         catch (final Exception ex)
         {
            Log.e("Starting the alarm failed", ex);
         }
      }
   }


   /**
    * Plays the system's default alarm tone as a Ringtone on the alarm stream; setting
    * ringtoneAlarm is what sends stop down the ringtone branch instead of the player branch.
    */
   static synchronized void start(final Context context)
   {
      init(context);
      if (!isAlarmOn)
      {
         wakeLockAlarm.acquire();
         isAlarmOn = true;
         Log.i("Starting (default system) alarm");
         try
         {
            // Play default alarm ringtone
            final Uri alarmTone =
               RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
            ringtoneAlarm     = RingtoneManager.getRingtone(context, alarmTone);
            ringtoneAlarm.setStreamType(AudioManager.STREAM_ALARM);
            ringtoneAlarm.play();
            HANDLER.postDelayed(new StopAlarmRunnable(context), TOTAL_ALARM_MILLISECONDS);
            HANDLER.post(new MaximizeVolumeRunnable(context));
         }
         catch (final Exception ex)
         {
            Log.e("Starting the (default system) alarm failed", ex);
         }
      }
   }


   /**
    * Does nothing unless an alarm is on; the flag is cleared first so that a volume tick that is
    * already running does not post itself again.
    */
   static synchronized void stop(final Context context)
   {
      init(context);
      if (isAlarmOn)
      {
         try
         {
            isAlarmOn = false;
            // A null token removes both the timeout and the volume loop, along with anything else
            // pending on HANDLER.
            HANDLER.removeCallbacksAndMessages(null);
            assert wakeLockAlarm.isHeld() : "wakeLockAlarm must be held";
            wakeLockAlarm.release();
            // A non-null ringtone means the default-tone overload started this alarm; otherwise
            // one of the player overloads did.
            if (ringtoneAlarm != null)
            {
               ringtoneAlarm.stop();
               ringtoneAlarm = null;
            }
            else
            {
               assert mediaPlayer != null : "mediaPlayer cannot be null";
               mediaPlayer.stop();
               mediaPlayer.release();
            }
            // Restores the level saved by the first maximizeVolume call and sets the sentinel back
            // to -1.
            resetStreamVolume(context);
         }
         catch (final Exception ex)
         {
            Log.e("Stopping the alarm failed", ex);
         }
      }
   }


   private static boolean initialized = false;


   /**
    * Creates the wake lock once; every entry point calls it first, so acquire and release always
    * find a lock, and the context of later calls is ignored.
    */
   private static void init(final Context context)
   {
      if (!initialized)
      {
         assert context != null : "context cannot be null";
         final PowerManager powerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
         // FULL_WAKE_LOCK keeps the CPU running and the screen on while held.
         wakeLockAlarm     = 
            powerManager.newWakeLock(
               PowerManager.FULL_WAKE_LOCK,
               "com.telnolin.android.theftprotection.Alarm");
         Log.i("Alarm context set");
         initialized = true;
      }
   }


   private Alarm()
   {
      // classes containing only static fields methods should not have a public constructor
   }


   /**
    * Set only by the default-tone overload and cleared by stop.
    */
   private static Ringtone ringtoneAlarm;
}
