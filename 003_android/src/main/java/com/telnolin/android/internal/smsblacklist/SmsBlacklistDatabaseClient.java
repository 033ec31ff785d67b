/*
 * Wraps the blacklist database with typed operations: adding, removing and checking numbers,
 * listing entries with hit counts, and logging and counting blocked messages. Each call binds
 * NUM_LAST_DIGITS next to the number, so the SQL compares only trailing digits. Reads open a
 * cursor and close it in finally. Most methods catch exceptions, log them and fall back to an
 * empty list, false or -1, while the add and delete methods let database errors propagate.
 */
package com.telnolin.android.internal.smsblacklist;

import android.content.Context;
import android.database.Cursor;

import com.telnolin.android.internal.utils.Log;

import java.util.ArrayList;
import java.util.List;

final class SmsBlacklistDatabaseClient {
    private final SmsBlacklistDatabase database;

    /**
     * Seven keeps, for example, 1234567 from +436641234567.
     */
    private static final int NUM_LAST_DIGITS = 7;

    SmsBlacklistDatabaseClient(Context context) {
        assert context != null : "context cannot be null";
        database = new SmsBlacklistDatabase(context);
    }

    void deleteFromBlacklist(String number) {
        assert number != null : "number cannot not be null";

        // Parameters follow the placeholders in order: N for the stored column, then the number
        // and N for the argument; this removes every row whose key shares the last N digits.
        database.executeSql(SmsBlacklistDatabase.SQL_DELETE_FROM_BLACKLIST,
            new String[] {String.valueOf(NUM_LAST_DIGITS), number,
                String.valueOf(NUM_LAST_DIGITS)});
    }

    /**
     * Retrieves the blacklist from the database
     *
     * @return A list containing all entries from the blacklist
     */
    List<InternalBlacklistItem> getBlacklist() {
        List<InternalBlacklistItem> blacklist = new ArrayList<InternalBlacklistItem>();

        Cursor cursor = null;
        try {
            cursor = database.getCursorForSql(SmsBlacklistDatabase.SQL_SELECT_ALL_FROM_BLACKLIST,
                null);
            if(cursor != null && cursor.moveToFirst()) {
                do {
                    // The item holds the user-entered text, not the shortened key, so a caller
                    // that deletes by it still matches through the trailing-digit comparison.
                    int columnIdNumberAsEnteredByUser = cursor.getColumnIndexOrThrow(
                        "NumberAsEnteredByUser");
                    int columnIdHitCount = cursor.getColumnIndexOrThrow("HitCount");
                    InternalBlacklistItem newItem = new InternalBlacklistItem(
                        cursor.getString(columnIdNumberAsEnteredByUser),
                        cursor.getInt(columnIdHitCount));
                    blacklist.add(newItem);
                } while(cursor.moveToNext());
            }
        } catch(Exception ex) {
            // Errors are logged, and the rows read up to that point are returned.
            Log.e("getBlacklist failed", ex);
        } finally {
            if(cursor != null)
                cursor.close();
        }
        return blacklist;
    }

    /**
     * Determines whether a number is in the blacklist
     *
     * @param number Number to be checked
     * @return True if the number is in the blacklist, false otherwise.
     */
    boolean isNumberInBlacklist(String number) {
        assert number != null : "number cannot not be null";

        Cursor cursor = null;
        try {
            cursor = database.getCursorForSql(SmsBlacklistDatabase.SQL_IS_NUMBER_IN_BLACKLIST,
                new String[] {String.valueOf(NUM_LAST_DIGITS), number,
                    String.valueOf(NUM_LAST_DIGITS)});
            // Any returned row means a match; the finally block still closes the cursor after this
            // return.
            return (cursor != null && cursor.moveToFirst());
        } catch(Exception ex) {
            Log.e("isNumberInBlacklist failed", ex);
        } finally {
            if(cursor != null)
                cursor.close();
        }
        return false;
    }

    void logBlacklistHit(String number) {
        assert number != null : "number cannot not be null";
        try {
            // Stores only the last N digits of the sender, matching the key format of blacklist
            // rows; SQLite supplies the time.
            database.executeSql(SmsBlacklistDatabase.SQL_INSERT_INTO_BLACKLIST_HIT,
                new String[] {number, String.valueOf(NUM_LAST_DIGITS)});
        } catch(Exception ex) {
            Log.e("logBlacklistHit failed", ex);
        }
    }

    void addToBlacklistHits(String number, String whenBlocked) {
        assert number != null : "number cannot not be null";
        assert whenBlocked != null : "block date cannot be null";
        try {
            // Works like logBlacklistHit, but stores the timestamp supplied by the caller as
            // given.
            database.executeSql(SmsBlacklistDatabase.SQL_INSERT_INTO_BLACKLIST_HIT_FULL,
                new String[] {number, String.valueOf(NUM_LAST_DIGITS), whenBlocked});
        } catch(Exception ex) {
            Log.e("addToBlacklistHits failed", ex);
        }
    }

    int getBlacklistHitCountTotal() {
        // The result stays -1 when the query fails or yields no row, because the exception thrown
        // below is caught and logged.
        int result = -1;

        Cursor cursor = null;
        try {
            cursor = database.getCursorForSql(SmsBlacklistDatabase.SQL_GET_BLACKLIST_HIT_COUNT_TOTAL,
                null);
            if(cursor != null && cursor.moveToFirst()) {
                int columnIndexCount = cursor.getColumnIndex("Count");
                result = cursor.getInt(columnIndexCount);
            } else {
                throw new RuntimeException(
                    "SQL query \"" + SmsBlacklistDatabase.SQL_GET_BLACKLIST_HIT_COUNT_TOTAL + "\" failed");
            }
        } catch(Exception ex) {
            Log.e("getBlacklistHitCountTotal failed, reason", ex);
        } finally {
            if(cursor != null)
                cursor.close();
        }
        assert result >= 0 : "count must be positive, is " + result;
        return result;
    }

    int getBlacklistHitCount(String number) {
        assert number != null : "number cannot not be null";

        int result = -1;
        Cursor cursor = null;
        try {
            cursor = database.getCursorForSql(SmsBlacklistDatabase.SQL_GET_BLACKLIST_HIT_COUNT,
                new String[] {String.valueOf(NUM_LAST_DIGITS), number,
                    String.valueOf(NUM_LAST_DIGITS)});
            if(cursor != null && cursor.moveToFirst()) {
                int columnIndexCount = cursor.getColumnIndex("Count");
                // Returning inside try still runs finally, so the cursor is closed; without a row
                // the method falls through to -1.
                return cursor.getInt(columnIndexCount);
            }
        } catch(Exception ex) {
            Log.e("getBlacklistHitCount failed", ex);
        } finally {
            if(cursor != null)
                cursor.close();
        }
        assert (result == -1 || result >= 0) : "result must be -1 or positive, is " + result;
        return result;
    }

    void addToBlacklist(String number) {
        assert number != null : "number cannot not be null";
        // Parameter order: number and N for the stored key, number again as the user-entered text,
        // then number and N for the existence check.
        database.executeSql(SmsBlacklistDatabase.SQL_INSERT_INTO_BLACKLIST,
            new String[] {number, String.valueOf(NUM_LAST_DIGITS), number, number,
                String.valueOf(NUM_LAST_DIGITS)});
    }

    void addToBlacklistFull(String numberAsEnteredByUser, String insertionTime) {
        assert numberAsEnteredByUser != null : "number as entered by user cannot be null";
        assert insertionTime != null : "insertion time cannot be null";
        // INSERT OR IGNORE skips the row when its shortened key already exists, since Number is
        // the primary key; the insertion time is stored as given.
        database.executeSql(SmsBlacklistDatabase.SQL_INSERT_INTO_BLACKLIST_FULL,
            new String[] {numberAsEnteredByUser, String.valueOf(NUM_LAST_DIGITS),
                numberAsEnteredByUser, insertionTime});
    }
}
