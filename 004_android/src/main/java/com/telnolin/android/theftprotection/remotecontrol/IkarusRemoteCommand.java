package com.telnolin.android.theftprotection.remotecontrol;

import android.content.Context;

/**
 * Base class for remote commands.
 * 
 */
public abstract class IkarusRemoteCommand {
	/**
	 * The sender is stored before doExecute runs so that getSender can return it there. It is a
	 * single stored value, so each new command overwrites the previous sender.
	 */
	final void execute(final Context context, final String sender) {
		RemoteControlStorageKeys.REMOTE_CONTROL_SENDER.set(context, sender);

		doExecute(context);
	}

	/**
	 * Executes the remote command.
	 * 
	 * @param context
	 *            The context which the command executes in
	 */
	protected abstract void doExecute(Context context);

	/**
	 * Gets the sender (sender phone number) of the current command. Should be
	 * used from within the {@link #doExecute(Context)} method.
	 * 
	 * @param context
	 *            The context which the command executes in
	 * @return The sender phone number
	 */
	protected static String getSender(Context context) {
		return RemoteControlStorageKeys.REMOTE_CONTROL_SENDER.get(context);
	}
}
