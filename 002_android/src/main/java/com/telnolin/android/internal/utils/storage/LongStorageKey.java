package com.telnolin.android.internal.utils.storage;

import android.content.Context;

/**
 * <p>Defines the key/value pair that can be stored in Androids "Shared Preferences".</p>
 * 
 */
public final class LongStorageKey extends StorageKey<Long> {

  LongStorageKey(final String key, final long defaultValue, final int flags) {
    // long.class is the type tag Storage asserts on; MUST_NOT_BE_NEGATIVE is enforced by setLong.
    super(key, long.class, defaultValue, flags);
  }
  
  @Override
  protected boolean doSet(final Context context, final Long value) {
    return Storage.setLong(context, this, value);
  }

  @Override
  protected Long doGet(final Context context) {
    return Storage.getLong(context, this);
  }
}
