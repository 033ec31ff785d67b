/*
 * Holds the SQLite schema and SQL text for a weights table and a key/value settings table, and
 * seeds both tables in onCreate. WeightsDatabaseClient runs the statements declared here through
 * executeSql and getCursorForSql. It reaches the one shared instance through getInstance.
 */
package com.telnolin.android.internal.privacycontrol;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.dexprotector.annotations.StringEncryption;
import com.telnolin.android.internal.utils.database.Database;

import java.util.Map;

@StringEncryption
/*package*/ final class WeightsDatabase extends Database {
    /*--- Attributes ------------------------------------------------------*/

    private static WeightsDatabase INSTANCE;
    /*package*/
    static final String SQL_CREATE_TABLE_WEIGHTS = "CREATE TABLE weights(permission_name VARCHAR(128) PRIMARY KEY NOT NULL, weight DOUBLE)"; //$NON-NLS-0$
    /*package*/
    static final String SQL_CREATE_TABLE_SETTINGS = "CREATE TABLE settings(key VARCHAR(128) PRIMARY KEY NOT NULL, value VARCHAR(128))"; //$NON-NLS-0$
    /*package*/
    static final String SQL_INSERT_OR_UPDATE_WEIGHT = "INSERT OR REPLACE INTO weights(permission_name, weight) VALUES (?,?)"; //$NON-NLS-0$
    /*package*/
    static final String SQL_INSERT_OR_UPDATE_SETTINGS = "INSERT OR REPLACE INTO settings(key, value) VALUES (?,?)"; //$NON-NLS-0$
    /*package*/
    static final String SQL_SELECT_ALL = "SELECT * FROM weights"; //$NON-NLS-0$
	/*package*/
	static final String SQL_SELECT_PERMISSION = "SELECT * FROM weights WHERE permission_name=?"; //$NON-NLS-0$
    /*package*/
    static final String SQL_SELECT_SETTING = "SELECT value FROM settings WHERE key=?"; //$NON-NLS-0$

    private static final int DATABASE_VERSION = 1;

    /*--- Private ---------------------------------------------------------*/

    private WeightsDatabase(Context context) {
        // The constructor is private, so getInstance is the only way to obtain this database.
        super(context, DATABASE_VERSION, "ikarus_android_privacycontrol.db"); //$NON-NLS-0$
    }

    /*--------------------------------------------------------[ Package ]---*/

	/*package*/
	static WeightsDatabase getInstance(Context context) {
		// The instance is created lazily on first use and built with the first caller's context;
		// contexts passed in later calls are ignored.
		if(INSTANCE == null)
			INSTANCE = new WeightsDatabase(context);
		return INSTANCE;
	}

	@Override
	protected void onCreate(SQLiteDatabase db) {
		// Both tables must exist before the inserts below run.
		String[] sql = { SQL_CREATE_TABLE_WEIGHTS, SQL_CREATE_TABLE_SETTINGS };
		for (String s : sql)
			db.execSQL(s);

		Map<String, Double> permissions = Weights.getInitialPermissionWeights();
		for (Map.Entry<String, Double> entry : permissions.entrySet()) {
			String key = entry.getKey();
			Double value = entry.getValue();

			// Each weight is bound as a string, so 2.48 becomes "2.48". SQLite's affinity for the
			// DOUBLE column stores it as a real number, which the client reads back with getString
			// and Double.parseDouble.
			db.execSQL(SQL_INSERT_OR_UPDATE_WEIGHT, new String[] { key, String.valueOf(value) });
		}

		// The keys thres_low, thres_high and timestamp are the same ones that
		// WeightsDatabaseClient reads and that updateDatabase overwrites.
		db.execSQL(SQL_INSERT_OR_UPDATE_SETTINGS, new String[] { "thres_low", String.valueOf(0.13) }); //$NON-NLS-0$
		db.execSQL(SQL_INSERT_OR_UPDATE_SETTINGS, new String[] { "thres_high", String.valueOf(0.24) }); //$NON-NLS-0$
		// A stored "0" is what getLastUpdateTimestamp returns until an update stores another
		// value.
		db.execSQL(SQL_INSERT_OR_UPDATE_SETTINGS, new String[] { "timestamp", String.valueOf(0) }); //$NON-NLS-0$
	}

	/**
	 * Empty, so a change of version alters no stored data here.
	 */
	@Override
	protected void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}

}
