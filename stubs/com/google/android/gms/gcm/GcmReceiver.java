// Stand-in for GCM's GcmReceiver: takes the host's RECEIVE broadcast and hands its extras to the app's service that
// declares the same action (the GcmListenerService).
package com.google.android.gms.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GcmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        context.startService(new Intent(intent.getAction()).putExtras(intent).setPackage(context.getPackageName()));
    }
}
