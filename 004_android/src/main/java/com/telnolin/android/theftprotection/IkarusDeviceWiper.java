package com.telnolin.android.theftprotection;

import android.content.Context;

import com.dexprotector.annotations.ClassEncryption;
import com.dexprotector.annotations.StringEncryption;
import com.telnolin.android.internal.theftprotection.AdminReceiverManifestChecker;
import com.telnolin.android.internal.theftprotection.DeviceAdmin;
import com.telnolin.android.internal.utils.ExternalMounts;
import com.telnolin.android.internal.utils.Log;

import java.io.File;

/**
 * Wipes external mounts by deleting their files, and internal data through the device admin.
 */
@StringEncryption
@ClassEncryption
public final class IkarusDeviceWiper {
  
  private IkarusDeviceWiper() {
  }
  
  /**
   * Recursively erases the directory, including its subdirectories.
   */
  private static void eraseDirectory(File directory) {
    // listFiles returns null for a path that is not a directory or cannot be read. Nothing is
    // deleted then, not even the path itself.
    File[] directoryContents = directory.listFiles();
    if (directoryContents == null) return;
    for (File file : directoryContents) {
      if (file.isDirectory()) {
        eraseDirectory(file);
      } else {
        if (!file.delete()) {
          Log.d("Could not delete file...");
        }
      }
    }
    // Succeeds only once the directory is empty. Failures are logged and not thrown, so the
    // remaining entries are still tried.
    if (!directory.delete()) Log.d("Could not delete directory...");
  }

  /**
   * Erases the data on all external mounts.
   */
  private static void wipeExternalData(Context context) {
    // Each mount is wiped in its own try, so one failure does not stop the others.
    for (String externalMount : ExternalMounts.get(context)) {
      try {
        eraseDirectory(new File(externalMount));
      } catch (Exception e) {
        Log.e("Could not wipe directory " + externalMount, e);
      }
    }
  }
  
  /**
   * Catches failures in listing the mounts, which happen outside the per-mount try.
   */
  private static void wipeExternalDataSwallowException(Context context) {
    try {
      wipeExternalData(context);
    } catch (Exception e) {
      Log.e("Could not retrieve mounted devices", e);
    }
  }
  
  private static void wipeInternalData(Context context) {
      DeviceAdmin.wipeData(context);
  }
  
  private static void wipeInternalDataSwallowException(Context context) {
    try {
      DeviceAdmin.wipeData(context);
    } catch (Exception e) {
      Log.e("wiping failed", e);
    }

  }
  
  /**
   * Determines which data is wiped.
   */
  public enum Scope {
    /** Only wipe data from external storage. */
    ONLY_EXTERNAL_STORAGE,
    /** Only wipe data from system storage. */
    ONLY_SYSTEM,
    /** Wipe all data. */
    EVERYTHING,
  }

  /**
   * Wipes all external storage as well as the internal partition.
   * 
   * @param context Context.
   * @throws NullPointerException if context is null.
   */
  @Deprecated
  public static void wipeDevice(Context context) {
    if (context == null) throw new NullPointerException("context cannot be null");
    AdminReceiverManifestChecker.checkManifest(context);
    
    // External storage is wiped first. Both steps swallow every exception, so this overload never
    // reports lost admin rights.
    wipeExternalDataSwallowException(context);
    wipeInternalDataSwallowException(context);
  }
  
  /**
   * Wipes parts of a device. Unlike {@link #wipeDevice(Context)}, this method throws if the app
   * is no longer a device administrator.
   * 
   * @param context Context.
   * @param scope determines the type of data to wipe. Can't be null.
   * @throws NullPointerException if context or scope is null.
   * @throws IkarusNotDeviceAdministratorException if Ikarus is not a DeviceAdmin anymore.
   */
  public static void wipeDevice(Context context, Scope scope)
      throws IkarusNotDeviceAdministratorException {
    if (context == null) throw new NullPointerException("context cannot be null");
    if (scope == null) throw new NullPointerException("scope cannot be null");
    AdminReceiverManifestChecker.checkManifest(context);
    
    if (scope.equals(Scope.ONLY_EXTERNAL_STORAGE) || scope.equals(Scope.EVERYTHING)) {
      try {
        // Failures on external storage are only logged.
        wipeExternalData(context);
      } catch (Exception e) {
        Log.e("Could not wipe external data", e);
      }
    }
    if (scope.equals(Scope.ONLY_SYSTEM) || scope.equals(Scope.EVERYTHING)) {
      try {
        wipeInternalData(context);
      } catch (SecurityException e) {
        Log.e("Could not wipe internal data due to SecurityException; user probably removed app as a device administrator",
            e);
        throw new IkarusNotDeviceAdministratorException(e.getMessage());
      } catch (Exception e) {
        Log.e("Could not wipe internal data", e);
      }
    }
  }
}
