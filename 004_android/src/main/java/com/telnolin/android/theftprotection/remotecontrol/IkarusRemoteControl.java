package com.telnolin.android.theftprotection.remotecontrol;

import android.Manifest;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.telnolin.android.internal.utils.IkarusPermissionChecker;
import com.telnolin.android.internal.utils.Log;
import com.telnolin.android.internal.utils.SmsSender;
import com.telnolin.android.theftprotection.IkarusAlarm;

import java.util.ArrayList;
import java.util.List;

/**
 * This is the entry point for an SDK user. The Remote Control allows 3rd party apps to have remote commands, such as
 * locking the device, locating it and deleting data.
 * 
 */
public final class IkarusRemoteControl {
	private IkarusRemoteControl() {
		// empty constructor to prevent instantiation of this class
	}

	/**
	 * Package-visible registry. CommandMap synchronizes itself, so it stays consistent even when
	 * accessed outside LOCK.
	 */
	static final CommandMap COMMANDS = new CommandMap();

	/**
	 * Written by every initialize call before the initialized check. sendSms uses it for the
	 * permission check, so it must be set before any command runs.
	 */
	private static Context staticContext;

	/**
	 * Read and written under LOCK. Once true it is never reset.
	 */
	private static boolean initialized = false;

	/**
	 * Volatile because it is written without LOCK and read without any lock.
	 */
	private static volatile boolean staticCaseInsensitiveKeyComparison = false;

	/**
	 * Mutated only under LOCK, while the notify methods iterate it without taking LOCK.
	 */
	private static final List<IkarusRemoteCommandListener> listeners = new ArrayList<IkarusRemoteCommandListener>();
	private static final Object LOCK = new Object();

	/**
	 * Throws IkarusRemoteControlNotInitializedException before initialize. Callers run it inside
	 * LOCK, so the flag is read under the same lock that sets it.
	 */
	private static void checkInitialized() {
		if (!initialized) {
			throw new IkarusRemoteControlNotInitializedException();
		}
	}

	/**
	 * Without SEND_SMS the message is dropped, and listeners are told of the missing permission
	 * instead.
	 */
	protected static void sendSms(String sender, String text) {
		if (IkarusPermissionChecker.hasOwnAppPermission(staticContext,
				Manifest.permission.SEND_SMS)) {
			SmsSender.sendSms(sender, text);
		} else {
			notifyListenersPermissionNotAvailable(Manifest.permission.SEND_SMS);
		}
	}

	/**
	 * Dispatch is by exact class. Only the four built-in command classes map to a callback; any
	 * other IkarusRemoteCommand subclass notifies nobody.
	 */
	protected static void notifyListeners(
			final Class<? extends IkarusRemoteCommand> commandType) {
		for (IkarusRemoteCommandListener listener : listeners) {

			if (commandType == IkarusRemoteCommandAlarm.class) {
				listener.onRemoteCommandAlarm();
				continue;
			}

			if (commandType == IkarusRemoteCommandLocate.class) {
				listener.onRemoteCommandLocate();
				continue;
			}

			if (commandType == IkarusRemoteCommandLock.class) {
				listener.onRemoteCommandLock();
				continue;
			}

			if (commandType == IkarusRemoteCommandWipe.class) {
				listener.onRemoteCommandWipe();
				continue;
			}
		}
	}

	/**
	 * Notifies all registered {@link IkarusRemoteCommandListener
	 * IkarusRemoteCommandListeners} that the specified permission is required
	 * for correct operation.
	 */
	protected static void notifyListenersPermissionNotAvailable(
			String permission) {
		// Logs once per call, even when no listeners are registered.
		Log.w(permission + " permission not available");

		for (IkarusRemoteCommandListener listener : listeners) {
			listener.onPermissionNotAvailable(permission);
		}
	}

	static boolean isCaseInsensitiveKeyComparisonEnabled() {
		return staticCaseInsensitiveKeyComparison;
	}

	/**
	 * Initializes the IKARUS Remote Control. This method should be called once,
	 * during the initialization of your app. Normally, you should call it in
	 * the <code>onCreate()</code> method of your <code>Application</code>
	 * instance.
	 * 
	 * @param context
	 *            The context of the caller
	 */
	public static void initialize(Context context) {
		// Defaults to a Handler bound to the main looper.
		initialize(context, new Handler(Looper.getMainLooper()));
	}

	/**
	 * Initializes the IKARUS Remote Control. This method should be called once,
	 * during the initialization of your app. Normally, you should call it in
	 * the <code>onCreate()</code> method of your <code>Application</code>
	 * instance. You may control which looper is used to handle the commands. If
	 * in doubt, you can use {@link #initialize(Context)} to set up the main
	 * thread.
	 * 
	 * @param context
	 *            The context of the caller
	 * @param handler
	 *            The handler which will receive intents.
	 */
	public static void initialize(Context context, Handler handler) {
		if (context == null) {
			throw new NullPointerException("context cannot be null");
		}

		if (handler == null) {
			throw new NullPointerException("handler cannot be null");
		}

		// Assigned before the initialized check, so a repeated call replaces the context even
		// though it then returns early with a warning.
		staticContext = context;

		// Checking and setting initialized together under LOCK means only the first of several
		// concurrent calls installs its handler.
		synchronized (LOCK) {
			if (initialized) {
				Log.w("IKARUS Remote Control already initialized");
				return;
			}

			initialized = true;
			IkarusRemoteControlSmsReceiver.setHandler(handler);
		}

		Log.i("Remote control initialized");
	}

	/**
	 * The SDK enables the case-insensitive key comparison of remote commands.
	 * The comparison of keys will be performed ignoring their case.
	 */
	public static void enableCaseInsensitiveKeyComparison(boolean value) {
		// Needs neither LOCK nor initialize. The volatile write is visible to the next
		// isCaseInsensitiveKeyComparisonEnabled call.
		staticCaseInsensitiveKeyComparison = value;
	}

	/**
	 * Registers a new command in the IKARUS Remote Control.
	 * 
	 * @param command
	 *            The command to be registered
	 */
	public static void addCommand(String key, IkarusRemoteCommand command) {

		// Adding an existing key replaces its command. Keys are stored as given, so keys that
		// differ only in case coexist.
		if (key == null) {
			throw new NullPointerException("key cannot be null");
		}

		if (command == null) {
			throw new NullPointerException("command cannot be null");
		}

		synchronized (LOCK) {
			checkInitialized();
			COMMANDS.put(key, command);
		}
	}

	/**
	 * Removes registered commands from the IKARUS Remote Control. All registered
	 * commands whose class matches the specified class will be removed.
	 * 
	 * @param commandClass
	 *            An already registered command class
	 */
	public static void removeCommands(
			Class<? extends IkarusRemoteCommand> commandClass) {
		if (commandClass == null) {
			throw new NullPointerException("commandClass cannot be null");
		}

		synchronized (LOCK) {
			checkInitialized();
			COMMANDS.remove(commandClass);
		}
	}

	/**
	 * Sets an {@link IkarusRemoteControlSmsFilter} for the IKARUS Remote
	 * Control.
	 * 
	 * @param smsFilter
	 *            The filter for the remote commands.
	 */
	public static void setFilter(IkarusRemoteControlSmsFilter smsFilter) {
		// Only the initialization check runs under LOCK. The value is handed on after the lock is
		// released, and the setters below follow the same pattern.
		synchronized (LOCK) {
			checkInitialized();
		}

		IkarusRemoteControlSmsReceiver.setFilter(smsFilter);
	}

	/**
	 * Enables a check of a password that is sent together with a remote
	 * command. The password must be stored previously, see
	 * {@link IkarusRemoteControlPassword#savePassword(Context, String)}.
	 * The password and the command are to be separated by a delimiter; the
	 * separator is defined by the method
	 * {@link #setMessageSeparator(Context, String)}
	 * 
	 * @param enable
	 *            Pass <code>true</code> if you want to enable password checks
	 *            for remote commands or <code>false</code> otherwise
	 */
	public static void enablePasswordCheck(boolean enable) {
		synchronized (LOCK) {
			checkInitialized();
		}

		IkarusRemoteControlSmsReceiver.enablePasswordCheck(enable);
	}

	/**
	 * Sets a {@link IkarusRemoteControlWrongPasswordHandler} that will be
	 * executed when a wrong password is entered.
	 * 
	 * @param handler
	 *            The password handler
	 */
	public static void setWrongPasswordHandler(
			IkarusRemoteControlWrongPasswordHandler handler) {
		synchronized (LOCK) {
			checkInitialized();
		}

		IkarusRemoteControlSmsReceiver.setWrongPasswordHandler(handler);
	}

	/**
	 * Defines whether all remote commands must have the rights of the device
	 * administrator in order to be executed.
	 * 
	 * @param context
	 *            The context of the caller
	 * @param require
	 *            Pass <code>true</code> if you want to require for remote
	 *            commands to be a device administrator or <code>false</code>
	 *            otherwise
	 * @see #isDeviceAdministratorRequiredForAllCommands(Context)
	 */
	public static void requireDeviceAdministratorForAllCommands(
			Context context, boolean require) {
		if (context == null) {
			throw new NullPointerException("context cannot be null");
		}

		synchronized (LOCK) {
			checkInitialized();
		}

		// Stored via RemoteControlStorageKeys under the caller's context rather than in a static
		// field.
		RemoteControlStorageKeys.REQUIRE_DEVICE_ADMIN_FOR_ALL_COMMANDS.set(
				context, require);
	}

	/**
	 * Retrieves the value that indicates whether the rights of the device
	 * administrator are required for all the remote commands or not.
	 * 
	 * @param context
	 *            The context of the caller
	 * 
	 * @return <code>true</code> if it is required for all remote commands to
	 *         have device administrator rights, otherwise <code>false</code>
	 * @see #requireDeviceAdministratorForAllCommands(Context, boolean)
	 */
	public static boolean isDeviceAdministratorRequiredForAllCommands(
			Context context) {
		if (context == null) {
			throw new NullPointerException("context cannot be null");
		}

		synchronized (LOCK) {
			checkInitialized();
		}

		return RemoteControlStorageKeys.REQUIRE_DEVICE_ADMIN_FOR_ALL_COMMANDS
				.get(context);
	}

	/**
	 * Sets a separator string that separates the password from the command in
	 * a remote command message.
	 * 
	 * @param context
	 *            The context of the caller
	 * @param separator
	 *            The password separator string
	 * @see #getMessageSeparator(Context)
	 * @see #enablePasswordCheck(boolean)
	 */
	public static void setMessageSeparator(Context context, String separator) {
		if (context == null) {
			throw new NullPointerException("context cannot be null");
		}

		if (separator == null) {
			throw new NullPointerException("separator cannot be null");
		}

		synchronized (LOCK) {
			checkInitialized();
		}

		RemoteControlStorageKeys.COMMAND_PASSWORD_SEPARATOR.set(context,
				separator);
	}

	/**
	 * Retrieves the password separator that is used in the remote command.
	 * 
	 * @param context
	 *            The context of the caller
	 * 
	 * @return the password separator string
	 * @see #setMessageSeparator(Context, String)
	 */
	public static String getMessageSeparator(Context context) {
		if (context == null) {
			throw new NullPointerException("context cannot be null");
		}

		synchronized (LOCK) {
			checkInitialized();
		}

		return RemoteControlStorageKeys.COMMAND_PASSWORD_SEPARATOR.get(context);
	}

	/**
	 * Enables or disables the persistent alarm functionality.
	 * 
	 * @param context
	 *            The context of the caller
	 * @param enableAlarm
	 *            Pass <code>true</code> if you want to enable persistent alarm
	 *            or <code>false</code> otherwise
	 */
	public static void enablePersistentAlarm(Context context, boolean enableAlarm) {
		if (context == null) {
			throw new NullPointerException("context cannot be null");
		}

		synchronized (LOCK) {
			checkInitialized();
			// Unlike the other setters, this call runs while LOCK is held.
			IkarusAlarm.enablePersistentAlarm(context, enableAlarm);
		}
	}

	/**
	 * Registers a listener that will be notified about the successful execution
	 * of remote commands or about permission problems. You can register
	 * multiple listeners.
	 * 
	 * @param listener
	 *            The registered listener
	 * @see #unregisterListener(IkarusRemoteCommandListener)
	 */
	public static void registerListener(IkarusRemoteCommandListener listener) {
		synchronized (LOCK) {
			checkInitialized();

			// Null and duplicate registrations are ignored silently. Duplicates are detected with
			// the listener's equals.
			if (listener != null && !listeners.contains(listener)) {
				listeners.add(listener);
			}
		}
	}

	/**
	 * Removes the listener from the IKARUS Remote Control.
	 * 
	 * @param listener
	 *            The listener that was previously added
	 * @see #registerListener(IkarusRemoteCommandListener)
	 */
	public static void unregisterListener(IkarusRemoteCommandListener listener) {
		synchronized (LOCK) {
			checkInitialized();

			// Removing a null or unregistered listener does nothing.
			if (listener != null) {
				listeners.remove(listener);
			}
		}
	}
}
