/*
 * On token refresh, clears the is_gcm_pin_send_to_server flag so that RegistrationIntentService,
 * started next, uploads the new token again.
 */
package com.garnera.gcm;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;

import app.core.prefs.PrefsHelper;

public class MyInstanceIDListenerService extends InstanceIDListenerService {

    @Override
    public void onTokenRefresh() {
    	
    	PrefsHelper.putBoolean(getApplicationContext(), "is_gcm_pin_send_to_server", false);
    	
        Intent intent = new Intent(this, RegistrationIntentService.class);
        startService(intent);
    }

}
