package com.telnolin.android.internal.utils.storage;

import android.content.Context;

/**
 * <p>Defines the key/value pair that can be stored in Androids "Shared Preferences".</p>
 * 
 */
public final class BooleanStorageKey extends StorageKey<Boolean> {

  BooleanStorageKey(final String key, final boolean defaultValue) {
    // Boolean keys carry no flags; boolean.class is the type tag that the assertions in Storage
    // check.
    super(key, boolean.class, defaultValue, 0);
  }
  
  @Override
  protected boolean doSet(final Context context, final Boolean value) {
    return Storage.setBoolean(context, this, value);
  }

  @Override
  protected Boolean doGet(final Context context) {
    return Storage.getBoolean(context, this);
  }
}
