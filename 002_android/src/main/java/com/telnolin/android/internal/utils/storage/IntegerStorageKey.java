package com.telnolin.android.internal.utils.storage;

import android.content.Context;

/**
 * <p>Defines the key/value pair that can be stored in Androids "Shared Preferences".</p>
 * 
 */
public final class IntegerStorageKey extends StorageKey<Integer> {

  IntegerStorageKey(final String key, final int defaultValue, final int flags) {
    // int.class is the type tag Storage asserts on; MUST_NOT_BE_NEGATIVE in flags is enforced by
    // setInteger.
    super(key, int.class, defaultValue, flags);
  }
  
  @Override
  protected boolean doSet(final Context context, final Integer value) {
    return Storage.setInteger(context, this, value);
  }

  @Override
  protected Integer doGet(final Context context) {
    return Storage.getInteger(context, this);
  }
}
