/*
 * Reads and writes permission weights and three settings (thres_low, thres_high and timestamp) in
 * the shared WeightsDatabase. It turns numbers into strings on write and parses them back on read.
 * WeightsManager holds one client and forwards its calls here, and updateDatabase is the batch
 * path for server data parsed by JSONConverter. Every method catches and logs its own exceptions.
 * A failed read returns a default (0.0, 0, or whatever the map already held), and a failed write
 * is skipped without telling the caller.
 */
package com.telnolin.android.internal.privacycontrol;

import android.content.Context;
import android.database.Cursor;

import com.telnolin.android.internal.utils.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class WeightsDatabaseClient {
    /*--- Attributes ------------------------------------------------------*/

    private final WeightsDatabase database;
    /**
     * This cache is filled by getAllPermissions. Its entries are only ever added or overwritten,
     * never removed.
     */
    private Map<String, Double> permissions = new HashMap<>();

    /*--------------------------------------------------------[ Package ]---*/

    WeightsDatabaseClient(Context context) {
        assert context != null : "context must not be null";
        this.database = WeightsDatabase.getInstance(context);
    }

    void addOrUpdatePermission(WeightedPermission weightedPermission) {
        // Assertions run only when they are enabled, so a negative weight or a null name can still
        // arrive here. A null name then throws inside the try block and is only logged.
        assert weightedPermission.getWeight() >= 0 : "weight cannot not be < 0"; //$NON-NLS-0$
        assert weightedPermission.getName() != null : "name cannot not be null"; //$NON-NLS-0$

        try {
            // Locale.ROOT keeps the case mapping independent of the device locale. Under a Turkish
            // locale, "internet" would become "İNTERNET" and miss the INTERNET row seeded from
            // Weights.
            String permissionNameUC = weightedPermission.getName().toUpperCase(Locale.ROOT);

            // INSERT OR REPLACE overwrites any row with the same name, so applying one update
            // twice still leaves a single row. The weight is turned into a string by
            // concatenation, so 2.5 becomes "2.5".
            database.executeSql(WeightsDatabase.SQL_INSERT_OR_UPDATE_WEIGHT, new String[]{permissionNameUC, "" + weightedPermission.getWeight()});
        } catch (Exception e) {
            Log.e("adding/updating permission failed"); //$NON-NLS-0$
        }
    }

    void addOrUpdateSetting(String key, String value) {
        assert key != null : "key cannot not be null"; //$NON-NLS-0$
        assert value != null : "value cannot not be null"; //$NON-NLS-0$

        try {
            database.executeSql(WeightsDatabase.SQL_INSERT_OR_UPDATE_SETTINGS, new String[]{key, value});
        } catch (Exception e) {
            Log.e("adding/updating setting failed"); //$NON-NLS-0$
        }
    }

    void addAllPermissions(ArrayList<WeightedPermission> permissions) {
        assert permissions != null : "permissions cannot be null"; //$NON-NLS-0$

        // Each entry is written on its own, so a failing entry is logged and the loop goes on to
        // the next.
        for (WeightedPermission wp : permissions)
            addOrUpdatePermission(wp);
    }

    void updateDatabase(List<WeightedPermission> permissions, double thresLow, double thresHigh, long timestamp) {
        assert permissions != null;

        for (WeightedPermission wp : permissions)
            addOrUpdatePermission(wp);

        // The settings are written after the weights, each as a separate statement with no
        // enclosing transaction here. A failure partway through therefore leaves the earlier rows
        // already changed.
        addOrUpdateSetting("thres_low", String.valueOf(thresLow)); //$NON-NLS-0$
        addOrUpdateSetting("thres_high", String.valueOf(thresHigh)); //$NON-NLS-0$
        addOrUpdateSetting("timestamp", String.valueOf(timestamp)); //$NON-NLS-0$
    }

    Map<String, Double> getAllPermissions() {
        Cursor cursor = null;
        try {
            cursor = database.getCursorForSql(WeightsDatabase.SQL_SELECT_ALL, null);

            // moveToFirst is false for an empty table, which leaves the map unchanged. A null
            // cursor throws and is caught below.
            if (cursor.moveToFirst()) {
                do {
                    // cursor.getString(0) returns the permission name. cursor.getString(1) returns the corresponding weight.
                    permissions.put(cursor.getString(0), Double.parseDouble(cursor.getString(1)));

                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Log.e("getAllPermissions failed"); //$NON-NLS-0$
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // Returns the cached field itself, so a caller that edits the result also edits what later
        // calls return.
        return permissions;
    }

    double getRatingThresholdDangerous() {
        Cursor cursor = null;
        double ratingThresholdDangerous = 0.0;
        try {
            cursor = database.getCursorForSql(WeightsDatabase.SQL_SELECT_SETTING, new String[]{"thres_high"}); //$NON-NLS-0$

            // A missing thres_high row leaves the default of 0.0. Parsing reverses String.valueOf,
            // so "0.24" gives 0.24.
            if (cursor != null && cursor.moveToFirst())
                ratingThresholdDangerous = Double.parseDouble(cursor.getString(0));
        } catch (Exception e) {
            Log.e("checking timestamp of last udpate failed"); //$NON-NLS-0$
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return ratingThresholdDangerous;
    }

    double getRatingThresholdSafe() {
        Cursor cursor = null;
        double ratingThresholdSafe = 0.0;
        try {
            cursor = database.getCursorForSql(WeightsDatabase.SQL_SELECT_SETTING, new String[]{"thres_low"}); //$NON-NLS-0$

            // As with thres_high, a missing row or an unparsable value yields 0.0. The seeded
            // "0.13" reads back as 0.13.
            if (cursor != null && cursor.moveToFirst())
                ratingThresholdSafe = Double.parseDouble(cursor.getString(0));
        } catch (Exception e) {
            Log.e("checking timestamp of last udpate failed"); //$NON-NLS-0$
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return ratingThresholdSafe;
    }

    long getLastUpdateTimestamp() {
        Cursor cursor = null;
        long timestamp = 0;
        try {
            cursor = database.getCursorForSql(WeightsDatabase.SQL_SELECT_SETTING, new String[]{"timestamp"}); //$NON-NLS-0$

            // Long.parseLong rejects a decimal string such as "0.0"; that exception is logged and
            // 0 is returned.
            if (cursor != null && cursor.moveToFirst())
                timestamp = Long.parseLong(cursor.getString(0));
        } catch (Exception e) {
            Log.e("checking timestamp of last udpate failed"); //$NON-NLS-0$
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return timestamp;
    }

    void updatePermissionWeight(WeightedPermission wp) {
        try {
            // Unlike addOrUpdatePermission, this stores the name exactly as given, without
            // upper-casing it.
            database.executeSql(WeightsDatabase.SQL_INSERT_OR_UPDATE_WEIGHT, new String[]{wp.getName(), "" + wp.getWeight()});
        } catch (Exception e) {
            Log.e("updating permission " + wp.getName() + " failed"); //$NON-NLS-0$
        }
    }
}
