package com.telnolin.android.theftprotection.remotecontrol;

import android.content.Context;

import com.dexprotector.annotations.ClassEncryption;
import com.dexprotector.annotations.StringEncryption;
import com.telnolin.android.internal.theftprotection.Password;

import java.util.ArrayList;
import java.util.List;

/**
 * This class is used to set or remove the password for the password check.
 * The password check ensures that the remote command sender enters the same
 * password to prevent unauthorized people from taking
 * control of your phone.
 * 
 * @see IkarusRemoteControl#enablePasswordCheck(boolean)
 * @see IkarusRemoteControl#setMessageSeparator(Context, String)
 * 
 */
@ClassEncryption
@StringEncryption
public final class IkarusRemoteControlPassword {
	private IkarusRemoteControlPassword() {
		// To prevent instantiation of this class
	}
	
	/**
	 * Mutated only under LOCK, while the notify methods iterate it without taking LOCK.
	 */
	private static final List<IkarusRemoteControlPasswordListener> listeners = new ArrayList<IkarusRemoteControlPasswordListener>();
	private static final Object LOCK = new Object();

	private static final Password PASSWORD = new Password(RemoteControlPasswordStorageKeys.STORAGE_KEY_NOT_HASHED, RemoteControlPasswordStorageKeys.STORAGE_KEY);

	/**
	 * Listeners must not register or unregister from inside a callback, because the ArrayList
	 * iterator would then throw ConcurrentModificationException.
	 */
	private static void notifyListenersPasswordSaved() {
		for (IkarusRemoteControlPasswordListener listener : listeners) {
			listener.onRemoteControlPasswordSaved();
		}
	}

	private static void notifyListenersPasswordRemoved() {
		for (IkarusRemoteControlPasswordListener listener : listeners) {
			listener.onRemoteControlPasswordRemoved();
		}
	}

	/**
	 * Saves the password and notifies all
	 * {@link IkarusRemoteControlPasswordListener
	 * IkarusRemoteControlPasswordListeners} that they can change their user
	 * interface.
	 * 
	 * @param context
	 *            The context of the caller
	 * @param plainPasswordString
	 *            The password saved as plain string
	 * @see #clearPassword(Context)
	 */
	public static void savePassword(Context context, String plainPasswordString) {
		// Listeners are notified only after savePassword returns; an exception from it skips the
		// notification. None of the methods in this class require IkarusRemoteControl to be
		// initialized.
		PASSWORD.savePassword(context, plainPasswordString);
		notifyListenersPasswordSaved();
	}

	/**
	 * This method checks whether the stored password is equal to a
	 * specified plain text password.
	 * 
	 * @param context
	 *            The context of the caller
	 * @param plainPasswordString
	 *            The password saved as plain string
	 * @return <code>true</code> if equal, otherwise <code>false</code>
	 */
	public static boolean equalsSavedPassword(Context context, String plainPasswordString) {
		// The comparison is delegated to Password; this class keeps no copy of the password.
		return PASSWORD.equalsSavedPassword(context, plainPasswordString);
	}

	/**
	 * This method clears the stored password and notifies all
	 * {@link IkarusRemoteControlPasswordListener
	 * IkarusRemoteControlPasswordListeners} that they can change their user
	 * interface.
	 * 
	 * @param context
	 *            The context of the caller
	 * @see #savePassword(Context, String)
	 */
	public static void clearPassword(Context context) {
		// Listeners are told of the removal even when no password was stored.
		PASSWORD.clearPassword(context);
		notifyListenersPasswordRemoved();
	}

	/**
	 * Checks whether the password is stored.
	 * 
	 * @param context
	 *            The context of the caller
	 * @return <code>true</code> if the password is stored, otherwise
	 *         <code>false</code>.
	 */
	public static boolean isPasswordSaved(Context context) {
		return PASSWORD.isPasswordSaved(context);
	}

	/**
	 * Registers a listener that will be notified about events concerning the
	 * storage of a remote control password. You can register multiple
	 * listeners.
	 * 
	 * @param listener
	 *            The registered listener
	 * @see #unregisterListener(IkarusRemoteControlPasswordListener)
	 */
	public static void registerListener(IkarusRemoteControlPasswordListener listener) {
		synchronized (LOCK) {
			// Null and duplicate listeners are ignored, with duplicates detected by equals.
			if (listener != null && !listeners.contains(listener)) {
				listeners.add(listener);
			}
		}
	}

	/**
	 * Removes the listener.
	 * 
	 * @param listener
	 *            The listener that was previously added
	 * @see #registerListener(IkarusRemoteControlPasswordListener)
	 */
	public static void unregisterListener(IkarusRemoteControlPasswordListener listener) {
		synchronized (LOCK) {
			if (listener != null) {
				listeners.remove(listener);
			}
		}
	}
}
