/*
 * Static facade for checking, granting and removing this app's device administrator status. Each
 * method rejects a null argument with NullPointerException and delegates to DeviceAdmin. Both
 * grant overloads call AdminReceiverManifestChecker.checkManifest first, so activation is
 * attempted only after that check returns.
 */
package com.telnolin.android.theftprotection;

import android.app.Activity;
import android.content.Context;

import com.telnolin.android.internal.theftprotection.AdminReceiverManifestChecker;
import com.telnolin.android.internal.theftprotection.DeviceAdmin;

public final class IkarusDeviceAdminstratorControl
{
   public static boolean isAppDeviceAdministrator(final Context context)
   {
      if (context == null)
      {
         throw new NullPointerException("context cannot be null");
      }
      return DeviceAdmin.getInstance().isActive(context);
   }


   public static void removeAppAsDeviceAdministrator(final Context context)
   {
      if (context == null)
      {
         throw new NullPointerException("context cannot be null");
      }
      DeviceAdmin.deactivate(context);
   }


   public static void setAppAsDeviceAdministrator(final Context context)
   {
      if (context == null)
      {
         throw new NullPointerException("context cannot be null");
      }
      AdminReceiverManifestChecker.checkManifest(context);
      DeviceAdmin.activate(context);
   }


   /**
    * Unlike the Context overload, this passes the Activity and request code through to
    * DeviceAdmin.activate.
    */
   public static void setAppAsDeviceAdministrator(final Activity activity, final int requestCode)
   {
      if (activity == null)
      {
         throw new NullPointerException("activity cannot be null");
      }
      AdminReceiverManifestChecker.checkManifest(activity);
      DeviceAdmin.activate(activity, requestCode);
   }


   private IkarusDeviceAdminstratorControl()
   {
      // don't let them initialize
   }
}
