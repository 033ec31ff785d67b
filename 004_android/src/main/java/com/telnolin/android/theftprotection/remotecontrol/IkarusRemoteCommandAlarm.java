package com.telnolin.android.theftprotection.remotecontrol;

import android.content.Context;

import com.dexprotector.annotations.ClassEncryption;
import com.dexprotector.annotations.StringEncryption;
import com.telnolin.android.internal.utils.Log;
import com.telnolin.android.theftprotection.IkarusAlarm;
import com.telnolin.android.theftprotection.IkarusDeviceLocker;

/**
 * A remote control action that locks the device and triggers the alarm to
 * notify the device owner.
 * 
 */
@ClassEncryption
@StringEncryption
public final class IkarusRemoteCommandAlarm extends IkarusRemoteCommand {
	private final int resourceIdAlarmSound;
	private final String assetAlarmSound;
	private final String answerExecuting;
	private final String answerFailure;

	/**
	 * The device is locked before the alarm starts. An exception from either step skips the
	 * success SMS and the listener notification, and sends the failure SMS instead.
	 */
	@Override
	protected void doExecute(Context context) {
		try {
			IkarusDeviceLocker.lock();
			// An asset path takes precedence over a resource id. With neither set (null and 0),
			// the default alarm sound plays. The constructors never set both.
			if (assetAlarmSound == null && resourceIdAlarmSound == 0) {
				IkarusAlarm.startAlarm(context);
			} else if (assetAlarmSound == null && resourceIdAlarmSound != 0) {
				IkarusAlarm.startAlarm(context, resourceIdAlarmSound);
			} else if (assetAlarmSound != null) {
				IkarusAlarm.startAlarm(context, assetAlarmSound);
			}
			// Null acknowledgment text disables only the SMS; listeners are still notified.
			if (answerExecuting != null) {
				IkarusRemoteControl.sendSms(getSender(context), answerExecuting);
			}
			// getClass() is this final class, so listeners receive onRemoteCommandAlarm.
			IkarusRemoteControl.notifyListeners(getClass());
		} catch (Exception ex) {
			Log.e("Could not lock device with alarm", ex);
			if (answerFailure != null) {
				IkarusRemoteControl.sendSms(getSender(context), answerFailure);
			}
		}
	}

	/**
	 * Creates a new remote command object without a specified alarm sound
	 * resource.
	 * 
	 * @param answerSmsOk
	 *            The text of the acknowledgment SMS message. You can pass
	 *            <tt>null</tt> to disable SMS notification.
	 * @param answerSmsFailure
	 *            The text of the failure SMS message. You can pass
	 *            <tt>null</tt> to disable SMS notification.
	 */
	public IkarusRemoteCommandAlarm(String answerSmsOk, String answerSmsFailure) {
		// Zero means no resource sound, which selects the default alarm in doExecute.
		resourceIdAlarmSound = 0;
		answerExecuting = answerSmsOk;
		answerFailure = answerSmsFailure;
		assetAlarmSound = null;
	}

	/**
	 * Creates a new remote command object with a specified alarm sound resource.
	 * 
	 * @param resourceIdAlarmSound
	 *            A raw resource identifier for an alarm sound which will be
	 *            played when the alarm is triggered instead of the default
	 *            alarm sound. You can pass <tt>0</tt> to use the default alarm
	 *            sound.
	 * 
	 * @param answerSmsOk
	 *            The text of the acknowledgment SMS message. You can pass
	 *            <tt>null</tt> to disable SMS notification.
	 * 
	 * @param answerSmsFailure
	 *            The text of the failure SMS message. You can pass
	 *            <tt>null</tt> to disable SMS notification.
	 * 
	 */
	public IkarusRemoteCommandAlarm(int resourceIdAlarmSound,
			String answerSmsOk, String answerSmsFailure) {
		this.resourceIdAlarmSound = resourceIdAlarmSound;
		answerExecuting = answerSmsOk;
		answerFailure = answerSmsFailure;
		assetAlarmSound = null;
	}

	/**
	 * Creates a new remote command object with a specified alarm sound
	 * provided as an asset.
	 * 
	 * @param assetAlarmSound
	 *            Relative asset path of an alarm sound, which will be played
	 *            when the alarm is triggered instead of the default alarm
	 *            sound.
	 * 
	 * @param answerSmsOk
	 *            The text of the acknowledgment SMS message. You can pass
	 *            <tt>null</tt> to disable SMS notification.
	 * @param answerSmsFailure
	 *            The text of the failure SMS message. You can pass
	 *            <tt>null</tt> to disable SMS notification.
	 * 
	 */
	public IkarusRemoteCommandAlarm(String assetAlarmSound,
			String answerSmsOk, String answerSmsFailure) {
		resourceIdAlarmSound = 0;
		answerExecuting = answerSmsOk;
		answerFailure = answerSmsFailure;
		// A null path here falls through to resourceIdAlarmSound, which is 0, so the default sound
		// plays.
		this.assetAlarmSound = assetAlarmSound;
	}

}
