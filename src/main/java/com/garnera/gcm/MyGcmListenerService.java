/*
 * Handles incoming push messages. onMessageReceived reads the message and url extras, checks the
 * stored notification switch and the board helper's pushEnabled field, and hands display to the
 * part-package helper. sendNotification builds a system notification itself: it either opens the
 * url or launches the splash screen with hint extras parsed from the message text. It credits
 * those hints through saveEarnedHints and sendAnalyticsEvent. Earned hints add up as an int under
 * Hint_earn in the Date preferences file, which RegistrationIntentService also adds to.
 */
package com.garnera.gcm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.gcm.GcmListenerService;
import com.garnera.support.ApplicationStorage;
import com.garnera.wordsearchgame.R;
import com.garnera.wordsearchgame.SplashActivity;

import java.util.Random;

import app.board.NotificationHelper;
import app.core.AppConfig;

public class MyGcmListenerService extends GcmListenerService {

    @Override
    public void onMessageReceived(String from, Bundle data) {
        // Either extra may be absent, and the resulting null is passed on unchanged.
        String message = data.getString("message");
        String url=data.getString("url");
        
        Log.d("MyGcmListenerService", "Bundledata: " + data.toString());
        Log.d("MyGcmListenerService", "From: " + from);
        Log.d("MyGcmListenerService", "Message: " + message);

        if (from.startsWith("/topics/")) {
        }
        
        // The switch defaults to true, so a device that never saved this preference still gets
        // notifications.
        SharedPreferences preferences = getSharedPreferences(AppConfig.PrefKey.APP_PROPERTY.name(), Context.MODE_PRIVATE);
        boolean isNotification = preferences.getBoolean(AppConfig.PrefKey.NOTIFICATION.name(), true);
        
        if(isNotification){
            // Posting happens only when this helper reports pushEnabled false; otherwise the
            // message goes no further here.
            NotificationHelper filter = new NotificationHelper(getApplicationContext(), SplashActivity.class, message);
            if (!filter.pushEnabled) {
                com.garnera.part.NotificationHelper.postNotification(getApplicationContext(), message, url);
            }
        }
    }


    /**
     * A non-empty url wins and is opened with ACTION_VIEW; otherwise the splash screen is launched
     * with the push marker extra. Any exception in the splash branch, such as a null message or a
     * non-numeric count, leaves showNotification false, so nothing is posted and the exception is
     * logged.
     */
    private void sendNotification(String gcmMessage,String url) {
    	boolean showNotification = false;
    	Intent intent = null;
    	if(url != null && !url.equals("")){
    		
    		 intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    		 showNotification = true;
    	}else{
    		try {
    			intent = new Intent(this, SplashActivity.class);
    			intent.putExtra(AppConfig.callFromKey, AppConfig.pushNotificationKey);
    			
    			// The count is taken as the second space-separated word. For a message whose
    			// second word is 3, hintMessage[1] is "3", the plural wording is chosen because 3
    			// > 1, analytics gets value 3 and Hint_earn grows by 3. A one-word message skips
    			// this and shows its original text.
    			if(gcmMessage.contains(getString(R.string.txt_free_hints))){
    				String[] hintMessage = gcmMessage.split(" ");
    				Bundle hintAttr=new Bundle();
    				if(hintMessage.length>1){
    					hintAttr.putString(AppConfig.earnHintsKey, hintMessage[1]);
    					intent.putExtras(hintAttr);
    				
    				if(Integer.parseInt(hintMessage[1])>1){
    				gcmMessage=(getResources().getString(R.string.txt_claim)+" "+hintMessage[1]+" "+getResources().getString(R.string.txt_free_hints_from_your_friend));
    				
    				}else{
    				gcmMessage=(getResources().getString(R.string.txt_claim)+" "+hintMessage[1]+" "+getResources().getString(R.string.txt_free_hint_from_your_friend));	
    				}
    				sendAnalyticsEvent("Push Notification", " Free Hints Friend Invite", Long.valueOf(hintMessage[1]));
    				// The count was already parsed above, so a non-numeric word throws before
    				// anything is stored.
    				saveEarnedHints(hintMessage[1]);
    				}
    			}else if(gcmMessage.contains(getString(R.string.txt_free_hints_admin))){
    				String[] hintCountStr = gcmMessage.split(" ");
    				Bundle hintAttr=new Bundle();
    				if(hintCountStr.length>1){
    					hintAttr.putString(AppConfig.earnHintsKey, hintCountStr[1]);
    					intent.putExtras(hintAttr);
    					
    				
    				if(Integer.parseInt(hintCountStr[1])>1){
    				gcmMessage=(getResources().getString(R.string.txt_you_have_received)+" "+hintCountStr[1]+" "+getResources().getString(R.string.txt_free_hints_msg)+" "+getResources().getString(R.string.txt_claim_now));
    				
    				}else{
    				gcmMessage=(getResources().getString(R.string.txt_you_have_received)+" "+hintCountStr[1]+" "+getResources().getString(R.string.txt_free_hint_msg)+" "+getResources().getString(R.string.txt_claim_now));	
    				}
    				sendAnalyticsEvent("Push Notification", "Free Hints", Long.valueOf(hintCountStr[1]));
    				saveEarnedHints(hintCountStr[1]);
    			
    				}
    			}
    			showNotification = true;
    		}catch (Exception e) {
    			Crashlytics.logException(e);
    		}
    		
    	}
        if(showNotification){
            // Both ids fall in 0 to 999, so two notifications that draw the same id replace each
            // other.
            Random r=new Random();
            int notificationId=r.nextInt(1000);
            int requestID = r.nextInt(1000);
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
            // Places SplashActivity's declared parent activities beneath the opened intent on the
            // back stack.
            stackBuilder.addParentStack(SplashActivity.class);
            stackBuilder.addNextIntent(intent);
            // FLAG_ONE_SHOT lets the tap fire only once.
            PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(
              requestID,
              PendingIntent.FLAG_ONE_SHOT
            );

            Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);
            mBuilder.setSmallIcon(R.drawable.ic_stat_notification)
            .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.icon))
            .setContentTitle("Word Search")
            .setContentText(gcmMessage)
            .setAutoCancel(true)
            .setSound(defaultSoundUri);
            
            mBuilder.setContentIntent(resultPendingIntent);
            NotificationManager mNotificationManager =(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.notify(notificationId, mBuilder.build());
        }
    }
    
    /**
     * Sends one Analytics event through the application's tracker. The application context must be
     * an ApplicationStorage, and any failure, including a failed cast, is ignored.
     */
    public void sendAnalyticsEvent(String category,String action,long value) {
		try {
			ApplicationStorage applicationStorage = (ApplicationStorage) getApplicationContext(); 
			if("GOOGLE".equalsIgnoreCase("GOOGLE")){
				applicationStorage.getTracker().send(
			  	  		new HitBuilders.EventBuilder()
			  	  			.setCategory(category)
			  	  			.setAction(action)
			  	  			.setValue(value)
			  	  			.build());
			}else if("GOOGLE".equalsIgnoreCase("AMAZON")){
				applicationStorage.getTracker().send(
			  	  		new HitBuilders.EventBuilder()
			  	  			.setCategory(category+"_amazon_"+AppConfig.appVersion)
			  	  			.setAction(action)
			  	  			.build());
			}else if("GOOGLE".equalsIgnoreCase("OPERA")){
				applicationStorage.getTracker().send(
			  	  		new HitBuilders.EventBuilder()
			  	  			.setCategory(category+"_opera_"+AppConfig.appVersion)
			  	  			.setAction(action)
			  	  			.build());
			}
		} catch (Exception e) {
		}
	}

    /**
     * Read-modify-write of the Hint_earn total: a stored 4 plus "2" gives 6. Parsing runs before
     * the write, so a bad count leaves the total unchanged, and commit writes synchronously.
     */
    private void saveEarnedHints(String earnedHint){
    	try {
    		int hintCount=0;
    		SharedPreferences DateStorage = getSharedPreferences("Date", Context.MODE_PRIVATE);
    		SharedPreferences.Editor DateStorageEditor = DateStorage.edit();
    		hintCount=DateStorage.getInt("Hint_earn", 0);
    		hintCount=hintCount+Integer.parseInt(earnedHint);
    		DateStorageEditor.putInt("Hint_earn",hintCount);
    		DateStorageEditor.commit();
    	}catch (Exception e) {
    		Crashlytics.logException(e);
		}
    }
}
