/*
 * Each call starts a new thread that asks the instance-ID service for a token, scoped to the
 * sender id read from resources, and passes it on. Any exception is logged instead of being
 * reported.
 */
package com.garnera.DeviceMessaging;

import android.content.Context;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.garnera.wordsearchgame.R;
import com.garnera.wordsearchgame.WordSearchBaseActivity;

import app.core.SuccessListener;

/**
 * Gets this device's push token on a background thread and hands it to the listener there. When
 * no token can be had, the listener is not called.
 */
public class Registrar {

    public static void register(Context context, final SuccessListener listener) {
        // Only the application context reaches the thread, so an activity is not held while the
        // token request runs.
        final Context appContext = context.getApplicationContext();
        new Thread() {
            @Override
            public void run() {
                try {
                    String token = InstanceID.getInstance(appContext).getToken(
                            appContext.getString(R.string.gcm_defaultSenderId),
                            GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
                    // The listener runs on this worker thread, and an exception it throws is
                    // caught and logged like a failed token request.
                    listener.onSuccess(token);
                } catch (Exception e) {
                    WordSearchBaseActivity.logException(e);
                }
            }
        }.start();
    }
}
