package com.telnolin.android.theftprotection.remotecontrol;

import android.content.Context;

import com.dexprotector.annotations.ClassEncryption;
import com.dexprotector.annotations.StringEncryption;
import com.telnolin.android.internal.utils.Log;
import com.telnolin.android.theftprotection.IkarusDeviceLocker;

/**
 * Locks the device so that the user needs to unlock it.
 * 
 */
@ClassEncryption
@StringEncryption
public final class IkarusRemoteCommandLock extends IkarusRemoteCommand {
	private final String answerExecuting;
	private final String answerFailure;

	/**
	 * An exception from lock() or from sending the SMS is caught and logged. The failure SMS is
	 * sent when configured, and listeners are not notified.
	 */
	@Override
	protected void doExecute(Context context) {
		try {
			IkarusDeviceLocker.lock();
			// Null acknowledgment text skips the SMS, but listeners are still notified.
			if (answerExecuting != null) {
				IkarusRemoteControl.sendSms(getSender(context), answerExecuting);
			}
			IkarusRemoteControl.notifyListeners(getClass());
		} catch (Exception ex) {
			Log.e("Could not lock device", ex);
			if (answerFailure != null) {
				IkarusRemoteControl.sendSms(getSender(context), answerFailure);
			}
		}
	}

	/**
	 * Creates a new remote command object.
	 * 
	 * @param answerSmsOk
	 *            The text of the acknowledgment SMS message. You can pass
	 *            <tt>null</tt> to disable SMS notification.
	 * @param answerSmsFailure
	 *            The text of the failure SMS message. You can pass
	 *            <tt>null</tt> to disable SMS notification.
	 * 
	 */
	public IkarusRemoteCommandLock(String answerSmsOk, String answerSmsFailure) {
		answerExecuting = answerSmsOk;
		answerFailure = answerSmsFailure;
	}
}
