/*
 * Defines the SQLite schema and the SQL text for an SMS blacklist: one table of blocked numbers
 * and one table with a row per blocked message, linked by number. The base class calls onCreate to
 * build both tables. The client class binds the statements' parameters, where each SUBSTR(?, -?)
 * keeps only the last N characters of a number, so numbers written with different prefixes compare
 * as equal.
 */
package com.telnolin.android.internal.smsblacklist;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.dexprotector.annotations.StringEncryption;
import com.telnolin.android.internal.utils.database.Database;

@StringEncryption
final class SmsBlacklistDatabase extends Database {
    /**
     * Number holds the shortened key, while NumberAsEnteredByUser keeps the full text that was
     * given, so the list can show it.
     */
    private static final String SQL_CREATE_TABLE_BLACKLIST = "CREATE TABLE blacklist(\nNumber VARCHAR(128) PRIMARY KEY,                              \nNumberAsEnteredByUser VARCHAR(128),                           \nInsertionTime TIMESTAMP                                       \n)";
    private static final String SQL_CREATE_TABLE_BLACKLIST_HIT = "CREATE TABLE blacklist_hit(\n_id INTEGER PRIMARY KEY AUTOINCREMENT,                                \nNumber VARCHAR(128) NOT NULL,                                         \nWhenBlocked DATETIME NOT NULL,                                        \nFOREIGN KEY(Number) REFERENCES blacklist(Number)                      \nON DELETE CASCADE ON UPDATE CASCADE                                   \n)";

    /**
     * Inserts only when no row has the same shortened key; for example, with 7, +436641234567 and
     * 06641234567 both reduce to 1234567, so the second insert is skipped.
     */
    static final String SQL_INSERT_INTO_BLACKLIST = "INSERT INTO blacklist (Number, NumberAsEnteredByUser, InsertionTime) SELECT SUBSTR(?, -?), ?, DATETIME('NOW') WHERE NOT EXISTS (SELECT * FROM blacklist WHERE Number = SUBSTR(?, -?))";
    static final String SQL_INSERT_INTO_BLACKLIST_FULL = "INSERT OR IGNORE INTO blacklist (Number, NumberAsEnteredByUser, InsertionTime) VALUES(SUBSTR(?, -?), ?, ?)";
    /**
     * Compares the last N characters on both sides, so a stored key and a full number passed by
     * the caller can match.
     */
    static final String SQL_DELETE_FROM_BLACKLIST = "DELETE FROM blacklist WHERE SUBSTR(Number, -?) = SUBSTR(?, -?)";
    /**
     * The LEFT JOIN with COUNT over the hit column gives 0 for numbers that have no logged hits,
     * instead of dropping those numbers from the result.
     */
    static final String SQL_SELECT_ALL_FROM_BLACKLIST = "SELECT " + "blacklist.Number AS Number, NumberAsEnteredByUser, COUNT(blacklist_hit.Number) " + "AS HitCount " + "FROM blacklist " + "LEFT JOIN blacklist_hit ON blacklist.Number = blacklist_hit.Number " + "GROUP BY blacklist.Number " + "ORDER BY InsertionTime, blacklist.Number";
    static final String SQL_IS_NUMBER_IN_BLACKLIST = "SELECT Number FROM blacklist WHERE SUBSTR(Number, -?) = SUBSTR(?, -?)";
    static final String SQL_INSERT_INTO_BLACKLIST_HIT = "INSERT INTO blacklist_hit (Number, WhenBlocked) VALUES(SUBSTR(?, -?), DATETIME('NOW'))";
    static final String SQL_INSERT_INTO_BLACKLIST_HIT_FULL = "INSERT INTO blacklist_hit (Number, WhenBlocked) VALUES(SUBSTR(?, -?), ?)";
    static final String SQL_GET_BLACKLIST_HIT_COUNT_TOTAL = "SELECT COUNT(*) AS Count FROM blacklist_hit";
    static final String SQL_GET_BLACKLIST_HIT_COUNT = "SELECT COUNT(*) AS Count FROM blacklist_hit WHERE SUBSTR(Number, -?) " + "= SUBSTR(?, -?)";

    private static final int DATABASE_VERSION = 1;

    SmsBlacklistDatabase(Context context) {
        super(context, DATABASE_VERSION, "ikarus_android_smsblacklist.db");
    }

    @Override
    protected void onCreate(SQLiteDatabase db) {
        String[] sqlStatementsCreateTable = new String[] {SQL_CREATE_TABLE_BLACKLIST, SQL_CREATE_TABLE_BLACKLIST_HIT};
        for(String sql : sqlStatementsCreateTable) {
            db.execSQL(sql);
        }
    }

    @Override
    protected void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // nothing to do yet
    }
}
