package com.telnolin.android.internal.utils.storage;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.telnolin.android.internal.utils.Log;

import java.util.HashSet;
import java.util.Set;

/**
 * <p>Manages the plugin's persistent storage (meaning it will survive after the app is
 * terminated).</p>
 * 
 */
final class Storage {
  
  /** This class is a utility class and should not be instantiated */
  private Storage() {
    // do nothing
  }
  
  private static String getPreferencesName() {
    // Every stored value lives under this file name, so changing it leaves all earlier values
    // unreachable.
    return "com.telnolin.android.internal.utils.storage_preferences";
  }
  
  private static SharedPreferences getPreferences(final Context context) {
    final Context applicationContext = context.getApplicationContext(); /* the application context makes the
                                                                         * storage independent of the given
                                                                         * context */
    
    return applicationContext.getSharedPreferences(getPreferencesName(), Context.MODE_PRIVATE);
  }
  
  /**
   * <p>Retrieves an integer from the plugin's persistent storage, given the storage key.</p>
   * 
   * @param context
   * the context object for accessing the application's preferences
   * @param key
   * the key object to use for reading the value
   *  
   * @return the stored value or the key's default value if nothing is stored
   */
  static int getInteger(final Context context, final StorageKey<Integer> key) {
    // Requires a non-null context; the getters have no null check.
    assert key != null : "key cannot be null";
    assert key.getType().equals(int.class) : "key must be int type, is " + key.getType();
    
    try {
      return getPreferences(context).getInt(key.getWrappedKey(),
          key.getDefaultValue());
    } catch (final ClassCastException ex) {
      Log.e("Key \"" + key + "\" does not denote an integer preference");

      throw ex;
    }
  }
  
  static boolean setInteger(final Context context, final StorageKey<Integer> key, final int value) {
    assert key != null : "key cannot be null";
    assert key.getType().equals(int.class) : "key must be int type, is " + key.getType();
    
    // A null context writes nothing and reports false.
    if (context == null) {
      return false;
    }
       
    // Negative values throw rather than return false, and only when the key carries
    // MUST_NOT_BE_NEGATIVE.
    if (key.mustNotBeNegative() && value < 0) {
      throw new IllegalArgumentException("Cannot set entry " + key + " to " + value +
                                         " because the value must not be negative");
    }
    
    // False means nothing would change. Writing the default to an absent key stores nothing, so
    // that key keeps following the default in code.
    if (getPreferences(context).contains(key.getWrappedKey())) {
      // The fallback of 0 cannot be returned, because contains was just checked.
      if (getPreferences(context).getInt(key.getWrappedKey(), 0) == value) {
        return false;
      }
    } else if (key.getDefaultValue() == value) {
      return false;
    }

    final SharedPreferences.Editor editor = getPreferences(context).edit();
    editor.putInt(key.getWrappedKey(), value);
    // commit writes synchronously; its result is ignored, so true only means a write was
    // attempted.
    editor.commit();
 
    return true;
  }

  /**
   * <p>Retrieves a long integer from the plugin's persistent storage, given the storage key.</p>
   * 
   * @param context
   * the context object for accessing the application's preferences
   * @param key
   * the key object to use for reading the value
   *  
   * @return the stored value or the key's default value if nothing is stored
   */
  static long getLong(final Context context, final StorageKey<Long> key) {
    assert key != null : "key cannot be null";
    assert key.getType().equals(long.class) : "key must be long type, is " + key.getType();
    
    try {
      return getPreferences(context).getLong(key.getWrappedKey(),
          key.getDefaultValue());
    } catch (final ClassCastException ex) {
      Log.e("Key \"" + key + "\" does not denote a long preference");

      throw ex;
    }
  }
  
  /**
   * Same rules as setInteger, for long values.
   */
  static boolean setLong(final Context context, final StorageKey<Long> key, final long value) {
    assert key != null : "key cannot be null";
    assert key.getType().equals(long.class) : "key must be long type, is " + key.getType();
    
    if (context == null) {
      return false;
    }

    if (key.mustNotBeNegative() && value < 0) {
      throw new IllegalArgumentException("Cannot set entry " + key + " to " + value +
                                         " because the value must not be negative");
    }
    
    if (getPreferences(context).contains(key.getWrappedKey())) {
      if (getPreferences(context).getLong(key.getWrappedKey(), 0) == value) {
        return false;
      }
    } else if (key.getDefaultValue() == value) {
      return false;
    }
    
    final SharedPreferences.Editor editor = getPreferences(context).edit();
    editor.putLong(key.getWrappedKey(), value);
    editor.commit();
    
    return true;
  }

  /**
   * <p>Retrieves a Boolean value from the plugin's persistent storage, given the storage key.</p>
   * 
   * @param context
   * the context object for accessing the application's preferences
   * @param key
   * the key to use for reading the value
   *  
   * @return the stored value or the key's default value if nothing is stored
   */
  static boolean getBoolean(final Context context, final StorageKey<Boolean> key) {
    assert key != null : "key cannot be null";
    assert key.getType().equals(boolean.class) : "key must be boolean type, is " + key.getType();
    
    try {
      return getPreferences(context).getBoolean(key.getWrappedKey(),
          key.getDefaultValue());
    } catch (final ClassCastException ex) {
      Log.e("Key \"" + key + "\" does not denote a boolean preference");

      throw ex;
    }
  }
  
  /**
   * Same rules as setInteger, except that no sign check applies.
   */
  static boolean setBoolean(final Context context, final StorageKey<Boolean> key, final boolean value) {
    assert key != null : "key cannot be null";
    assert key.getType().equals(boolean.class) : "key must be boolean type, is " + key.getType();
    
    if (context == null) {
      return false;
    }
    
    if (getPreferences(context).contains(key.getWrappedKey())) {
      if (getPreferences(context).getBoolean(key.getWrappedKey(), false) == value) {
        return false;
      }
    } else if (key.getDefaultValue() == value) {
      return false;
    }
    
    final SharedPreferences.Editor editor = getPreferences(context).edit();
    editor.putBoolean(key.getWrappedKey(), value);
    editor.commit();
  
    return true;
  }

  /**
   * <p>Retrieves a string from the plugin's persistent storage, given the storage key.</p>
   * 
   * @param context
   * the context object for accessing the application's preferences
   * @param key
   * the key to use to get the value (with type string! Not e.g. {@link StringSetStorageKey}! Only for string!)
   * @return the stored string or the key's default value if nothing is stored
   */
  static String getString(final Context context, final StorageKey<String> key) {
    assert key != null : "key cannot be null";
    assert key.getType().equals(String.class) : "key must be string type, is " + key.getType();
    
    try {
      return getPreferences(context).getString(key.getWrappedKey(),
          key.getDefaultValue());
    } catch (final ClassCastException ex) {
      Log.e("Key \"" + key + "\" does not denote a string preference");
      
      throw ex;
    }
  }
  
  /**
   * The type assertion comes after the early returns, so it only fires when a write would happen.
   */
  static boolean setString(final Context context, final StorageKey<String> key, final String value) {
    assert key != null : "key cannot be null";
    assert !key.getWrappedKey().equals("") : "key cannot be empty";
    assert value != null : "value cannot be null";

    if (context == null) {
      return false;
    }

    if (getPreferences(context).contains(key.getWrappedKey())) {
      final String stored = getPreferences(context).getString(key.getWrappedKey(), null);
      
      if (stored != null && stored.equals(value)) {
        return false;
      }
    } else if (key.getDefaultValue().equals(value)) {
      return false;
    }
    
    assert key.getType().equals(String.class) : "key must be string type, is " + key.getType();
    
    final SharedPreferences.Editor editor = getPreferences(context).edit();
    editor.putString(key.getWrappedKey(), value);
    editor.commit();

    return true;
  }
  
  /**
   * <p>Reads a set of strings from persistent storage given the storage key.</p>
   * 
   * @param context
   * the context object for accessing the application's preferences
   * @param key
   * the key under which the set of strings was stored
   * 
   * @return the set of strings or the key's default value if nothing is stored
   */
  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  static Set<String> getStringSet(final Context context, final StorageKey<Set<String>> key) {
    assert key != null : "key cannot be null";
    assert key.getType().equals(Set.class) : "key must be set type, is " + key.getType();
    
    try {
      return getPreferences(context).getStringSet(key.getWrappedKey(), key.getDefaultValue());
    } catch (final ClassCastException ex) {
      Log.e("Key \"" + key + "\" does not denote a set preference");
      
      throw ex;
    }
  }
  
  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  static boolean setStringSet(final Context context, final StorageKey<Set<String>> key,
                              final Set<String> value) {
    assert key != null : "key cannot be null";
    assert !key.getWrappedKey().equals("") : "key cannot be empty";
    assert value != null : "value cannot be null";

    if (context == null) {
      return false;
    }
    
    if (getPreferences(context).contains(key.getWrappedKey())) {
      // The empty set fallback is not reached once contains has returned true.
      final Set<String> stored = getPreferences(context).getStringSet(key.getWrappedKey(), new HashSet<String>());
      
      if (stored != null && stored.equals(value)) {
        return false;
      }
    } else if (key.getDefaultValue().equals(value)) {
      return false;
    }
    
    assert key.getType().equals(Set.class) : "key must be set type, is " + key.getType();
    
    final SharedPreferences.Editor editor = getPreferences(context).edit();
    editor.putStringSet(key.getWrappedKey(), value);
    editor.commit();

    return true;
  }
}
