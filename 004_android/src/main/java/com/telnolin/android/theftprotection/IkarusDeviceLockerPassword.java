package com.telnolin.android.theftprotection;

import android.content.Context;

import com.dexprotector.annotations.ClassEncryption;
import com.dexprotector.annotations.StringEncryption;
import com.telnolin.android.internal.theftprotection.DeviceLockerPasswordStorageKeys;
import com.telnolin.android.internal.theftprotection.Password;

/**
 * Static wrapper over one Password kept under a plain key and a hashed key. Whether a hash is
 * stored decides which lock mode the locker uses.
 */
@StringEncryption
@ClassEncryption
public final class IkarusDeviceLockerPassword {
  private IkarusDeviceLockerPassword() {
  }
  
  private static final Password PASSWORD =
      new Password(DeviceLockerPasswordStorageKeys.STORAGE_KEY_NOT_HASHED,
          DeviceLockerPasswordStorageKeys.STORAGE_KEY);
  
  
  /**
   * Package-private: only the locker reads the stored password or hash.
   */
  static String getDecryptedPassword(Context context) {
    return PASSWORD.getDecryptedPassword(context);
  }
  
  static boolean isHashSaved(Context context) {
    return PASSWORD.isHashSaved(context);
  }
  
  static String getHash(Context context) {
    return PASSWORD.getHash(context);
  }
  
  /**
   * Saves the password.
   * 
   * @param context Context. Can be an Activity Context or the applicationContext.
   * @param plainPasswordString password.
   */
  public static void savePassword(Context context, String plainPasswordString) {
    PASSWORD.savePassword(context, plainPasswordString);
  }

  /**
   * @param context Context. Can be an Activity Context or the applicationContext.
   * @param plainPasswordString Password to check against.
   * @return True if equal to the saved password.
   */
  public static boolean equalsSavedPassword(Context context, String plainPasswordString) {
    return PASSWORD.equalsSavedPassword(context, plainPasswordString);
  }

  public static void clearPassword(Context context) {
    PASSWORD.clearPassword(context);
  }

  public static boolean isPasswordSaved(Context context) {
    return PASSWORD.isPasswordSaved(context);
  }
}
