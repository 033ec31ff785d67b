/*
 * Builds the built-in table of permission weights. The result is a fresh map from a permission
 * name, written in upper case with no package prefix, to a weight. WeightsDatabase.onCreate copies
 * every entry into the weights table, next to the default thresholds. The client's
 * addOrUpdatePermission upper-cases incoming names, so that names arriving in any case land on
 * these same keys. Nothing is kept between calls, because each call builds its map from scratch.
 */
package com.telnolin.android.internal.privacycontrol;

import com.dexprotector.annotations.ClassEncryption;

import java.util.HashMap;
import java.util.Map;

/**
 * Contains default values for weighted permissions.
 */
@ClassEncryption
final class Weights {
	/*--- Private ---------------------------------------------------------*/

	private Weights() {}

	/*--- Public ----------------------------------------------------------*/

	/**
	 * Default weights for weighted permissions.
	 *
	 * @return the permission weights.
	 */
	public static Map<String, Double> getInitialPermissionWeights() {
		// HashMap keeps no insertion order, so the alphabetical order below has no effect on
		// iteration, and onCreate inserts the rows in hash order. That does no harm, because
		// permission_name is the primary key and each key appears once here. If a key were
		// repeated, only the value of its last put would survive.
		Map<String, Double> result = new HashMap<>();
		// Every weight in this table is at least 1.0 and at most 5.0, and many entries share 1.0.
		// Each stored permission therefore adds no less than 1.0 to the total that
		// WeightsManager.getSum computes.
		result.put("ACCESS_CHECKIN_PROPERTIES",1.0);
		result.put("ACCESS_COARSE_LOCATION",2.48);
		result.put("ACCESS_FINE_LOCATION",2.36);
		result.put("ACCESS_LOCATION_EXTRA_COMMANDS",1.36);
		result.put("ACCESS_MOCK_LOCATION",1.04);
		result.put("ACCESS_NETWORK_STATE",4.56);
		result.put("ACCESS_SURFACE_FLINGER",1.0);
		result.put("ACCESS_WIFI_STATE",3.16);
		result.put("ACCOUNT_MANAGER",1.0);
		result.put("ADD_VOICEMAIL",1.0);
		result.put("AUTHENTICATE_ACCOUNTS",1.0);
		result.put("BATTERY_STATS",1.04);
		result.put("BIND_ACCESSIBILITY_SERVICE",1.0);
		result.put("BIND_APPWIDGET",1.0);
		result.put("BIND_DEVICE_ADMIN",1.04);
		result.put("BIND_INPUT_METHOD",1.0);
		result.put("BIND_REMOTEVIEWS",1.0);
		result.put("BIND_TEXT_SERVICE",1.0);
		result.put("BIND_VPN_SERVICE",1.0);
		result.put("BIND_WALLPAPER",1.24);
		result.put("BLUETOOTH",1.12);
		result.put("BLUETOOTH_ADMIN",1.04);
		result.put("BRICK",1.0);
		result.put("BROADCAST_PACKAGE_REMOVED",1.0);
		result.put("BROADCAST_SMS",1.0);
		result.put("BROADCAST_STICKY",1.04);
		result.put("BROADCAST_WAP_PUSH",1.0);
		result.put("CALL_PHONE",1.52);
		result.put("CALL_PRIVILEGED",1.08);
		result.put("CAMERA",1.2);
		result.put("CHANGE_COMPONENT_ENABLED_STATE",1.04);
		result.put("CHANGE_CONFIGURATION",1.04);
		result.put("CHANGE_NETWORK_STATE",1.4);
		result.put("CHANGE_WIFI_MULTICAST_STATE",1.0);
		result.put("CHANGE_WIFI_STATE",1.6);
		result.put("CLEAR_APP_CACHE",1.08);
		result.put("CLEAR_APP_USER_DATA",1.0);
		result.put("CONTROL_LOCATION_UPDATES",1.0);
		result.put("DELETE_CACHE_FILES",1.0);
		result.put("DELETE_PACKAGES",1.2);
		result.put("DEVICE_POWER",1.04);
		result.put("DIAGNOSTIC",1.0);
		result.put("DISABLE_KEYGUARD",1.16);
		result.put("DUMP",1.0);
		result.put("EXPAND_STATUS_BAR",1.04);
		result.put("FACTORY_TEST",1.0);
		result.put("FLASHLIGHT",1.12);
		result.put("FORCE_BACK",1.0);
		result.put("GET_ACCOUNTS",1.64);
		result.put("GET_PACKAGE_SIZE",1.08);
		result.put("GET_TASKS",2.04);
		result.put("GLOBAL_SEARCH",1.0);
		result.put("HARDWARE_TEST",1.0);
		result.put("INJECT_EVENTS",1.0);
		result.put("INSTALL_LOCATION_PROVIDER",1.0);
		result.put("INSTALL_PACKAGES",1.24);
		result.put("INTERNAL_SYSTEM_WINDOW",1.0);
		// INTERNET carries 5.0, the largest weight here. getSum adds every stored weight, so
		// replacing one value shifts the total by exactly the difference. For example, a server
		// update that sets INTERNET to 4.0 lowers the sum by 1.0.
		result.put("INTERNET",5.0);
		result.put("KILL_BACKGROUND_PROCESSES",1.12);
		result.put("MANAGE_ACCOUNTS",1.0);
		result.put("MANAGE_APP_TOKENS",1.04);
		result.put("MASTER_CLEAR",1.0);
		result.put("MODIFY_AUDIO_SETTINGS",1.12);
		result.put("MODIFY_PHONE_STATE",1.12);
		result.put("MOUNT_FORMAT_FILESYSTEMS",1.0);
		result.put("MOUNT_UNMOUNT_FILESYSTEMS",1.44);
		result.put("NFC",1.0);
		result.put("PERSISTENT_ACTIVITY",1.04);
		result.put("PROCESS_OUTGOING_CALLS",1.16);
		result.put("READ_CALENDAR",1.0);
		result.put("READ_CALL_LOG",1.0);
		result.put("READ_CONTACTS",1.68);
		result.put("READ_EXTERNAL_STORAGE",1.32);
		result.put("READ_FRAME_BUFFER",1.0);
		result.put("READ_HISTORY_BOOKMARKS",1.0);
		result.put("READ_INPUT_STATE",1.0);
		result.put("READ_LOGS",1.4);
		result.put("READ_PHONE_STATE",4.68);
		result.put("READ_PROFILE",1.0);
		result.put("READ_SMS",1.84);
		result.put("READ_SOCIAL_STREAM",1.0);
		result.put("READ_SYNC_SETTINGS",1.0);
		result.put("READ_SYNC_STATS",1.0);
		result.put("READ_USER_DICTIONARY",1.0);
		result.put("REBOOT",1.0);
		result.put("RECEIVE_BOOT_COMPLETED",2.64);
		result.put("RECEIVE_MMS",1.04);
		result.put("RECEIVE_SMS",2.04);
		result.put("RECEIVE_WAP_PUSH",1.08);
		result.put("RECORD_AUDIO",1.16);
		result.put("REORDER_TASKS",1.0);
		result.put("RESTART_PACKAGES",1.44);
		result.put("SEND_SMS",2.32);
		result.put("SET_ACTIVITY_WATCHER",1.0);
		result.put("SET_ALARM",1.0);
		result.put("SET_ALWAYS_FINISH",1.0);
		result.put("SET_ANIMATION_SCALE",1.0);
		result.put("SET_DEBUG_APP",1.0);
		result.put("SET_ORIENTATION",1.0);
		result.put("SET_POINTER_SPEED",1.0);
		result.put("SET_PREFERRED_APPLICATIONS",1.0);
		result.put("SET_PROCESS_LIMIT",1.0);
		result.put("SET_TIME",1.0);
		result.put("SET_TIME_ZONE",1.0);
		result.put("SET_WALLPAPER",1.32);
		result.put("SET_WALLPAPER_HINTS",1.04);
		result.put("SIGNAL_PERSISTENT_PROCESSES",1.0);
		result.put("STATUS_BAR",1.0);
		result.put("SUBSCRIBED_FEEDS_READ",1.0);
		result.put("SUBSCRIBED_FEEDS_WRITE",1.0);
		result.put("SYSTEM_ALERT_WINDOW",1.72);
		result.put("UPDATE_DEVICE_STATS",1.08);
		result.put("USE_CREDENTIALS",1.0);
		result.put("USE_SIP",1.0);
		result.put("VIBRATE",2.24);
		result.put("WAKE_LOCK",2.8);
		result.put("WRITE_APN_SETTINGS",1.12);
		result.put("WRITE_CALENDAR",1.0);
		result.put("WRITE_CALL_LOG",1.0);
		result.put("WRITE_CONTACTS",1.16);
		result.put("WRITE_EXTERNAL_STORAGE",4.12);
		result.put("WRITE_GSERVICES",1.0);
		result.put("WRITE_HISTORY_BOOKMARKS",1.0);
		result.put("WRITE_PROFILE",1.0);
		result.put("WRITE_SECURE_SETTINGS",1.12);
		result.put("WRITE_SETTINGS",1.6);
		result.put("WRITE_SMS",1.32);
		result.put("WRITE_SOCIAL_STREAM",1.0);
		result.put("WRITE_SYNC_SETTINGS",1.0);
		result.put("WRITE_USER_DICTIONARY",1.0);

		// The map is returned unwrapped, so callers may modify it freely. Such changes never reach
		// later calls, since each call builds a new map.
		return result;
	}
}
