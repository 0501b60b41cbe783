/*
 * Starts RegistrationIntentService with an explicit intent; the registration work itself happens
 * in that service.
 */
package com.garnera.DeviceMessaging;

import android.content.Context;
import android.content.Intent;

import com.garnera.gcm.RegistrationIntentService;

/**
 * Registers the device for push messages: RegistrationIntentService gets the token, sends it to
 * the server once and subscribes to the topics.
 */
public class MessagingInitializer {

    public static void initialize(Context context) {
        context.startService(new Intent(context, RegistrationIntentService.class));
    }
}
