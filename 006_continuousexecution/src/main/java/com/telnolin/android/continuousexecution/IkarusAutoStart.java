/*
 * Receives a broadcast and only logs that it is starting; the context and intent are not used.
 */
package com.telnolin.android.continuousexecution;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.telnolin.android.internal.utils.Log;

public final class IkarusAutoStart extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("Starting");
    }
}
