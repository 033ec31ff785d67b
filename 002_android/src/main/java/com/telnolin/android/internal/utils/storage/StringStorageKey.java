package com.telnolin.android.internal.utils.storage;

import android.content.Context;

/**
 * <p>Defines the key/value pair that can be stored in Androids "Shared Preferences".</p>
 * 
 */
public final class StringStorageKey extends StorageKey<String> {

  StringStorageKey(final String key, final String defaultValue) {
    // The default must not be null; setString compares against it with equals when nothing is
    // stored yet.
    super(key, String.class, defaultValue, 0);
  }
  
  @Override
  protected boolean doSet(final Context context, final String value) {
    return Storage.setString(context, this, value);
  }

  @Override
  protected String doGet(final Context context) {
    return Storage.getString(context, this);
  }
}
