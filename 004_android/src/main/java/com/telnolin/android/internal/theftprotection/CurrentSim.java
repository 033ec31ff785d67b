/*
 * Reads the subscriber ID from TelephonyManager as the current SIM identity, and stores a given ID
 * under SimChangePreferenceKeys.PREVIOUS_SIM_CARD_ID for later comparison.
 */
package com.telnolin.android.internal.theftprotection;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.telnolin.android.internal.utils.Log;

public final class CurrentSim {

    public static void set(Context context, String currentSimCardId) {
        Log.i("Setting new SIM id: " + currentSimCardId);

        if (context != null) {
            SimChangePreferenceKeys.PREVIOUS_SIM_CARD_ID.set(context, currentSimCardId);
        }
    }

    public static String get(Context context) {
        if (context != null) {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // A null subscriber ID becomes "", the same value returned for a null context.
            return telephonyManager.getSubscriberId() == null ? "" : telephonyManager.getSubscriberId();
        }
        return "";
    }
}
