package com.garnera.gcm;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;
import com.garnera.f.Prefs;

public class MyInstanceIDListenerService extends InstanceIDListenerService {

    @Override
    public void onTokenRefresh() {
    	
    	Prefs.putBoolean(getApplicationContext(), "is_gcm_pin_send_to_server", false);
    	
        Intent intent = new Intent(this, RegistrationIntentService.class);
        startService(intent);
    }

}
