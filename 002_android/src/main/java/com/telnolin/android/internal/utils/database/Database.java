package com.telnolin.android.internal.utils.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.telnolin.android.internal.utils.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Abstracts the access to the SQLite database.
 * 
 */
public abstract class Database {

  private final SQLiteOpenHelper helper;
  
  /**
   * <p>Gives write access to the database with foreign key constraints enabled.</p>
   * 
   * @return writable database handle to the database
   */
  private SQLiteDatabase getWritableDatabase() {
    // Foreign key enforcement in SQLite is off by default and holds only per connection, so it is
    // switched on every time a writable handle is handed out.
    final SQLiteDatabase database = helper.getWritableDatabase();
    
    database.execSQL("PRAGMA foreign_keys = ON");
    
    return database;
  }

  /**
   * <p>Gives read-only access to the database.</p>
   * 
   * @return readable database handle to the database
   */
  private SQLiteDatabase getReadableDatabase() {
    return helper.getReadableDatabase();
  }

  /**
   * <p>Initializes the database.</p>
   * 
   * @param context
   * the context object (cannot be null)
   * @param version
   * the version of the tables that is expected to be used
   * @param name
   * name of the database file
   */
  protected Database(final Context context, final int version, final String name) {
    assert context != null : "context cannot be null";
    assert name != null : "name cannot be null";
    
    // The helper opens the file lazily, so the subclass's onCreate or onUpgrade runs on the first
    // read or write, not in this constructor.
    helper = new SQLiteOpenHelper(context, name, null, version) {
      
      @Override
      public void onCreate(final SQLiteDatabase db) {
        Database.this.onCreate(db);
      }
      
      @Override
      public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        Database.this.onUpgrade(db, oldVersion, newVersion);
      }
    };
  }
  
  /**
   * <p>Gets called when the database is first created.</p>
   * 
   * @param db
   * the database passed by Android's SQLite module
   */
  protected abstract void onCreate(final SQLiteDatabase db);
  
  /**
   * <p>Gets called when the version of the database gets bumped.</p>
   * 
   * @param db
   * the database passed by Android's SQLite module
   * @param oldVersion
   * the old version
   * @param newVersion
   * the new version
   */
  protected abstract void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion);
  
  /**
   * <p>Sends an SQL statement (read-only) to the database.</p>
   * 
   * @param sql
   * SQL statement to execute (must be read-only, i.e. "SELECT" statement)
   * @param args
   * the parameters to be passed to the statement (can be null)
   * 
   * @return the cursor for this statement or null if an error occurred
   */
  public final Cursor getCursorForSql(final String sql, final String[] args) {
    assert sql != null : "SQL statement cannot be null";
    
    // Any failure, bad SQL included, is logged and turned into a null return, so callers must
    // null-check and close a returned cursor.
    try {
      return getReadableDatabase().rawQuery(sql, args);
    } catch (final Exception ex) {
      Log.e("getCursorForSql failed for query \"" + sql + "\"", ex);
    }
    
    return null;
  }
  
  /**
   * <p>Sends an SQL statement (modifying) to the database.</p>
   * 
   * @param sql
   * SQL statement
   * @param args
   * the parameters to be passed to the statement
   */
  public final void executeSql(final String sql, final String[] args) {
    assert sql != null : "SQL statement cannot be null";
    
    // Errors are logged and swallowed, so the caller cannot tell whether the statement took
    // effect.
    try {
      getWritableDatabase().execSQL(sql, args);
    } catch (final Exception ex) {
      Log.e("executeSql failed for query \"" + sql + "\"", ex);
    }
  }
  
  /**
   * <p>Sends an SQL statement (modifying but without parameters) to the database.</p>
   * 
   * @param sql
   * SQL statement
   */
  public final void executeSql(final String sql) {
    assert sql != null : "SQL statement cannot be null";
    
    try {
      getWritableDatabase().execSQL(sql);
    } catch (final Exception ex) {
      Log.e("executeSql failed for query \"" + sql + "\"", ex);
    }
  }
  
  /**
   * <p>Converts an SQLite date/time (as string) to a calendar object representing the corresponding date in the
   * system's time zone.</p>
   * 
   * @param timestampValue
   * the date/time value to be converted
   * 
   * @return a Calendar object representing the given date, or null if the value is empty or cannot be parsed
   */
  public static Calendar getCalendarFromSqliteDateTime(final String timestampValue) {
    // Null and the empty string both give null without logging.
    if (timestampValue == null || timestampValue.length() == 0) {
      return null;
    }
    
    try {
      final Calendar calendar = Calendar.getInstance();
      
      // The pattern requires milliseconds, so a value stored without the ".SSS" part fails to
      // parse and yields null. Locale.ENGLISH keeps digit parsing fixed, and the text is read in
      // the default time zone.
      calendar.setTime(
          new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ENGLISH).parse(
              timestampValue));
      
      return calendar;
    } catch (final ParseException ex) {
      Log.e("Cannot interpret SQLite DATETIME value \"" + timestampValue + "\"", ex);
    }
    
    return null;
  }
}
