package com.telnolin.android.internal.utils.storage;

import android.content.Context;

import com.telnolin.android.internal.utils.Log;

import java.util.HashSet;
import java.util.Set;

/**
 * <p>Defines the key/value pair that can be stored in Androids "Shared Preferences".</p>
 * 
 */
public abstract class StorageKey<Value> {
  
  /**
   * Holds every key ever created, for the life of the process; it is used only to catch duplicate
   * names.
   */
  private static final Set<StorageKey<?>> INSTANCES = new HashSet<StorageKey<?>>();
  
  /**
   * Compares raw names across all key types, so an integer key and a string key may not share a
   * name.
   */
  private static boolean exists(final String key) {
    synchronized (INSTANCES) {
      for (final StorageKey<?> instance : INSTANCES) {
        if (instance.key.equals(key)) {
          return true;
        }
      }
      
      return false;
    }
  }
  
  /**
   * Only this bit is interpreted; other bits in flags are ignored.
   */
  public static final int MUST_NOT_BE_NEGATIVE = 0x00000004;
  
  private final Class<?> type;
  private final Value defaultValue;
  private final String key;
  private final int flags;
  
  final String getWrappedKey() {
    return key;
  }
  
  final Class<?> getType() {
    return type;
  }
  
  final Value getDefaultValue() {
    return defaultValue;
  }
  
  final boolean mustNotBeNegative() {
    // For example flags 0x5 gives true and 0x1 gives false.
    return (this.flags & MUST_NOT_BE_NEGATIVE) == MUST_NOT_BE_NEGATIVE;
  }
  
  protected StorageKey(final String key, final Class<?> type, final Value defaultValue, final int flags) {
    assert key != null : "key cannot be null";
    assert type != null : "type cannot be null";
    // Checked only with assertions enabled; otherwise two keys with one name read and write the
    // same preference.
    assert !exists(key) : "key must not yet exist";

    assert defaultValue != null : "default value cannot be null";
    
    // The type tag and the default's class must agree, because Storage passes the default straight
    // to the typed SharedPreferences getter.
    assert !type.equals(int.class) || defaultValue.getClass().equals(Integer.class) :
            "if type is integer, then default value must be integer, but is " + defaultValue.getClass();
    assert !type.equals(long.class) || defaultValue.getClass().equals(Long.class) :
            "if type is long, then default value must be long, but is " + defaultValue.getClass();
    assert !type.equals(boolean.class) || defaultValue.getClass().equals(Boolean.class) :
            "if type is boolean, then default value must be boolean, but is " + defaultValue.getClass();
    assert !type.equals(String.class) || defaultValue.getClass().equals(String.class) :
            "if type is string, then default value must be string, but is " + defaultValue.getClass();
    // instanceof is used because Set is an interface with many concrete classes.
    assert !type.equals(Set.class) || defaultValue instanceof Set :
            "if type is set, then default value must be set, but is " + defaultValue.getClass();
    
    this.key = key;
    this.type = type;
    this.defaultValue = defaultValue;
    this.flags = flags;
    
    synchronized (INSTANCES) {
      INSTANCES.add(this);
    }
  }
  
  protected abstract boolean doSet(final Context context, final Value value);
  
  protected abstract Value doGet(final Context context);
  
  /**
   * <p>Enables logging of stored and retrieved values; should stay disabled, since the values may contain
   * personal information of end users.</p>
   */
  @SuppressWarnings("javadoc")
  public static volatile boolean logging = false;
  
  /**
   * <p>Storage keys of the same class with the same underlying key have the same hash code.</p>
   */
  @Override
  public final int hashCode() {
    // Hashes only the name while equals also compares the class, so equal keys still hash alike.
    final int prime = 31;
    int result = 1;
    result = prime * result + ((key == null) ? 0 : key.hashCode());
    return result;
  }
 
  /**
   * <p>Storage keys are equal if they are of the same class and have the same underlying key.</p>
   */
  @Override
  public final boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    
    if (obj == null) {
      return false;
    }
    
    // An IntegerStorageKey and a LongStorageKey with the same name are therefore not equal.
    if (getClass() != obj.getClass()) {
      return false;
    }
    
    final StorageKey<?> other = (StorageKey<?>) obj;
    if (key == null) {
      if (other.key != null) {
        return false;
      }
    } else if (!key.equals(other.key)) {
      return false;
    }
    
    return true;
  }
  
  @Override
  public final String toString() {
    return key;
  }
  
  /**
   * Returns true only when a new value was written; the same or default value gives false.
   */
  public final boolean set(final Context context, final Value value) {
    assert context != null : "context cannot be null";
    assert value != null : "value cannot be null";
    
    if (logging) {
      Log.i("Setting " + key + ": " + value);
    }
    
    return doSet(context, value);
  }
  
  public final Value get(final Context context) {
    assert context != null : "context cannot be null";
    
    final Value value = doGet(context);
    
    if (logging) {
      Log.i("Getting " + key + ": " + value);
    }
    
    return value;
  }
  
  /**
   * <p>Creates a new key/value pair (key: string, value: int).</p>
   * 
   * @param key
   * the key that will be used in the storage
   * @param defaultValue
   * the enforced default value (which will also be returned if anything goes wrong)
   * @param flags
   * some arbitrary flags (currently supported flags: {@link #MUST_NOT_BE_NEGATIVE}
   * 
   * @return new instance
   */
  public static IntegerStorageKey newInstance(final String key, final int defaultValue, final int flags) {
    // Meant to be created once, for example as a constant, since a second key with the same name
    // trips the constructor assertion.
    return new IntegerStorageKey(key, defaultValue, flags);
  }
  
  /**
   * <p>Creates a new key/value pair (key: string, value: int).</p>
   * 
   * @param key
   * the key that will be used in the storage
   * @param defaultValue
   * the enforced default value (which will also be returned if anything goes wrong)
   * 
   * @return new instance
   */
  public static IntegerStorageKey newInstance(final String key, final int defaultValue) {
    // Flags 0 means no constraint. newInstance("k", 5) lands here, while a long needs an explicit
    // 5L.
    return newInstance(key, defaultValue, 0);
  }
  
  /**
   * <p>Creates a new key/value pair (key: string, value: long).</p>
   * 
   * @param key
   * the key that will be used in the storage
   * @param defaultValue
   * the enforced default value (which will also be returned if anything goes wrong)
   * @param flags
   * some arbitrary flags (currently supported flags: {@link #MUST_NOT_BE_NEGATIVE}
   * 
   * @return new instance
   */
  public static LongStorageKey newInstance(final String key, final long defaultValue, final int flags) {
    return new LongStorageKey(key, defaultValue, flags);
  }

  /**
   * <p>Creates a new key/value pair (key: string, value: long).</p>
   * 
   * @param key
   * the key that will be used in the storage
   * @param defaultValue
   * the enforced default value (which will also be returned if anything goes wrong)
   * 
   * @return new instance
   */
  public static LongStorageKey newInstance(final String key, final long defaultValue) {
    return newInstance(key, defaultValue, 0);
  }
  
  /**
   * <p>Creates a new key/value pair (key: string, value: boolean).</p>
   * 
   * @param key
   * the key that will be used in the storage
   * @param defaultValue
   * the enforced default value (which will also be returned if anything goes wrong)
   * 
   * @return new instance
   */
  public static BooleanStorageKey newInstance(final String key, final boolean defaultValue) {
    return new BooleanStorageKey(key, defaultValue);
  }
  
  /**
   * <p>Creates a new key/value pair (key: string, value: string).</p>
   * 
   * @param key
   * the key that will be used in the storage
   * @param defaultValue
   * the enforced default value (which will also be returned if anything goes wrong) (cannot be null)
   * 
   * @return new instance
   */
  public static StringStorageKey newInstance(final String key, final String defaultValue) {
    return new StringStorageKey(key, defaultValue);
  }
  
  /**
   * <p>Creates a new key/value pair (key: string, value: set&lt;string&gt;).</p>
   * 
   * @param key
   * the key that will be used in the storage
   * @param defaultValue
   * the enforced default value (which will also be returned if anything goes wrong)
   * 
   * @return new instance
   */
  public static StringSetStorageKey newInstance(final String key, final Set<String> defaultValue) {
    return new StringSetStorageKey(key, defaultValue);
  }
}
