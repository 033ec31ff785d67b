package com.telnolin.android.theftprotection.remotecontrol;

import android.content.Context;

import com.dexprotector.annotations.ClassEncryption;
import com.dexprotector.annotations.StringEncryption;
import com.telnolin.android.theftprotection.IkarusDeviceAdminstratorControl;
import com.telnolin.android.theftprotection.IkarusDeviceWiper;
import com.telnolin.android.theftprotection.IkarusNotDeviceAdministratorException;

/**
 * Wipes the data on the device. This is irreversible.
 * 
 */
@ClassEncryption
@StringEncryption
public final class IkarusRemoteCommandWipe extends IkarusRemoteCommand {
	private final String answerSmsOk;
	private final String answerSmsFailure;

	private void onFailure(Context context) {
		IkarusRemoteControl.sendSms(getSender(context), answerSmsFailure);
	}

	@Override
	protected void doExecute(Context context) {
		// Without device-admin rights no wipe is attempted, and only the failure SMS is sent, when
		// configured.
		if (IkarusDeviceAdminstratorControl.isAppDeviceAdministrator(context)) {
			// The acknowledgment SMS and listener notification are issued before the wipe of
			// everything starts, so they happen even if the wipe then fails.
			if (answerSmsOk != null) {
				IkarusRemoteControl.sendSms(getSender(context), answerSmsOk);
			}

			try {
				IkarusRemoteControl.notifyListeners(getClass());
				IkarusDeviceWiper.wipeDevice(context,
						IkarusDeviceWiper.Scope.EVERYTHING);
			} catch (IkarusNotDeviceAdministratorException ex) {
				if (answerSmsFailure != null) {
					onFailure(context);
				}
			}
		} else {
			if (answerSmsFailure != null) {
				onFailure(context);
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
	public IkarusRemoteCommandWipe(String answerSmsOk, String answerSmsFailure) {
		this.answerSmsOk = answerSmsOk;
		this.answerSmsFailure = answerSmsFailure;
	}
}
