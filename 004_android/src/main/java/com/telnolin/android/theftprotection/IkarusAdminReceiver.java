/*
 * Receives the callbacks for device administrator enable and disable, records the new state in the
 * DeviceAdmin singleton and then passes the event on to DeviceAdminReceiverMonitoring; password
 * changes are ignored.
 */
package com.telnolin.android.theftprotection;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;

import com.telnolin.android.internal.theftprotection.DeviceAdmin;
import com.telnolin.android.internal.theftprotection.DeviceAdminReceiverMonitoring;
import com.telnolin.android.internal.utils.Log;

/** MDM Administrator/observation component. */
public final class IkarusAdminReceiver
extends DeviceAdminReceiver
{
   /**
    * The state is set before monitoring is told, so anything it reads from DeviceAdmin already
    * holds the new value.
    */
   public void onEnabled(final Context context, final Intent intent)
   {
      DeviceAdmin.getInstance().setActive(true);
      Log.i("onEnabled");
      DeviceAdminReceiverMonitoring.onDeviceAdminEnabled(context);
   }


   public void onDisabled(final Context context, final Intent intent)
   {
      DeviceAdmin.getInstance().setActive(false);
      Log.i("onDisabled");
      DeviceAdminReceiverMonitoring.onDeviceAdminDisabled(context);
   }


   public void onPasswordChanged(final Context context, final Intent intent)
   {
      // do nothing
   }
}
