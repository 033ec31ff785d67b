package com.telnolin.android.internal.utils.storage;

import android.content.Context;

import java.util.Set;

/**
 * <p>Defines the key/value pair that can be stored in Androids "Shared Preferences".</p>
 * 
 */
public final class StringSetStorageKey extends StorageKey<Set<String>> {
 
  
  /**
   * <p>Creates a new key - value pair.<p>
   * 
   * @param key
   * the key that will be used in the storage
   * @param defaultValue
   * the enforced default value (which will also be returned if anything goes wrong)
   */
  StringSetStorageKey(final String key, final Set<String> defaultValue) {
    // Set.class is the raw type tag Storage checks, and element types are not checked at runtime.
    // Reading or writing needs API 11.
    super(key, Set.class, defaultValue, 0);
  }
  
  @Override
  protected boolean doSet(final Context context, final Set<String> value) {
    return Storage.setStringSet(context, this, value);
  }

  @Override
  protected Set<String> doGet(final Context context) {
    return Storage.getStringSet(context, this);
  }
}
