/*
 * Fetches the push registration token on the IntentService worker thread, stores it in
 * AppConfig.gcmToken, and subscribes to the global topic. Unless is_gcm_pin_send_to_server is
 * already true, it also uploads the token to the game server on a separate thread. After a
 * successful upload, that same thread may claim invitation hints and report a new install, and
 * both read and clear pending preference values. The static appContext, set on each run, is what
 * the broadcast and posting methods use for preferences and resources, so onHandleIntent must have
 * run first. Every run ends with a "registrationComplete" local broadcast.
 */
package com.garnera.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.gcm.GcmPubSub;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.garnera.wordsearchgame.R;

import org.json.JSONObject;

import app.core.AppConfig;
import app.core.PageUrls;
import app.core.prefs.PrefsHelper;
import app.network.ApiClient;

import java.io.IOException;

public class RegistrationIntentService extends IntentService {
	/**
	 * Set on each onHandleIntent; it stays null until the service has run once.
	 */
	public static Context appContext;
    private static final String TAG = "RegIntentService";

    /**
     * Each name is subscribed as /topics/ plus the name.
     */
    private static final String[] topics = { "global" };

    public RegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        SharedPreferences sharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(this);

        try {
        	appContext=this;
            InstanceID instanceID = InstanceID.getInstance(this);
            // Throws on failure, which skips the upload and the subscription and records
            // sentTokenToServer as false.
            String token = instanceID.getToken(getString(R.string.gcm_defaultSenderId),
                GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);

            Log.i(TAG, "GCM Registration Token: " + token);
            
          // The upload thread reads this field rather than its token parameter.
          AppConfig.gcmToken=token;
            
            // Send GCM registration id to server
            
            if(!PrefsHelper.getBoolean(getApplicationContext(), "is_gcm_pin_send_to_server", false)){
            	// Skipped once an earlier upload has succeeded; MyInstanceIDListenerService resets
            	// the flag on token refresh.
            	sendRegistrationToServer(token);
            }
            
           //  Subscribe to topic channels
            subscribeToTopics(token);

            // Marks only that the fetch and subscription finished; the upload's outcome lives in
            // is_gcm_pin_send_to_server, which is set later on its own thread.
            sharedPreferences.edit().putBoolean("sentTokenToServer", true).apply();
        } catch (Exception e) {
            Log.d(TAG, "Failed to complete token refresh", e);
            sharedPreferences.edit().putBoolean("sentTokenToServer", false).apply();
        }
        // Notify UI that registration has completed.
        Intent registrationComplete = new Intent("registrationComplete");
        LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
    }

    private void sendRegistrationToServer(String token) {
    	// Network work runs on its own thread, so onHandleIntent returns before the server
    	// replies. Any exception, including a missing key in the response, is swallowed; if it
    	// happens before the flag is set, the next run tries again.
    	Thread registerPIN = new Thread() {
    		JSONObject objectResponse;			JSONObject objectToSend;
    		
    		
    		@Override
    		public void run() {
    			objectToSend = new JSONObject();
    			try {
    				objectToSend.put("action", "iphonepin_insert");
    				objectToSend.put("device",      "AP");
    				objectToSend.put("pin",         AppConfig.gcmToken);
    				objectToSend.put("ver",     AppConfig.appVersion);
    				objectToSend.put("devid",    Settings.Secure.getString(getApplicationContext().getContentResolver(),Settings.Secure.ANDROID_ID));
    				objectResponse = ApiClient.postJson(false, "http://game-server.example/engine/"+PageUrls.INDEX_PATH, objectToSend);
    				if(objectResponse != null){
    					String checkStatus = objectResponse.getString("check");
    					if((checkStatus != null) && checkStatus.equals("success")){
    						// Set before pinid is read, so a response that lacks pinid still
    						// counts as registered, and the follow-up calls are skipped.
    						PrefsHelper.putBoolean(getApplicationContext(), "is_gcm_pin_send_to_server", true);
    						
    						String pinid=objectResponse.getString("pinid");
    						if(pinid!=null && pinid.length()>0){
    					    	PrefsHelper.putString(getApplicationContext(), "app_invited_referrer_code", pinid);
    					    	
    					    	// An invitation claim needs both a stored sender id and a
    					    	// non-empty token.
    					    	if(
    					    			PrefsHelper.getString(getApplicationContext(), "app_invitation_sender_gcm_reg_id", "").length()>0
	    							&& 
	    							AppConfig.gcmToken.length()>0){
    					    		
    					    		claimFreeHints();
    					    		
    					    	}
    					    	
    					    	// A stored click id means an install that has not yet been
    					    	// reported.
    					    	if(PrefsHelper.getString(getApplicationContext(), "new_install_click_id", "").length()>0){
    					    		
    					    		reportNewInstall();
    					    		
    					    	}
    							
    						}
    					}
    				}
    			}catch (Exception exception) {
    			}
    	}
    		
    	};
    	registerPIN.start();
        
    }

    /**
     * Subscribe to the GCM topics listed in {@code topics}.
     *
     * @param token GCM token
     * @throws IOException if unable to reach the GCM PubSub service
     */
    private void subscribeToTopics(String token) throws IOException {
        GcmPubSub pubSub = GcmPubSub.getInstance(this);
        for (String topic : topics) {
            pubSub.subscribe(token, "/topics/" + topic, null);
        }
    }

    public void claimFreeHints(){
    		JSONObject mainObj=new JSONObject();
    		try {
    			mainObj.put("installedid", Settings.Secure.getString(appContext.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID));
				mainObj.put("senderid", PrefsHelper.getString(appContext, "app_invitation_sender_gcm_reg_id", ""));
				JSONObject responseObj=ApiClient.postJson(false, "http://game-server.example/engine/"+"freehintpush.php", mainObj);
				if(responseObj!=null){
					String checkStatus=responseObj.getString("check");
					if(checkStatus!=null ){
						// Runs on the registration thread. On success the sender id is cleared
						// first, so the claim is made once. For example, a stored Hint_earn of 4
						// with freehints "3" becomes 7 and a plural message is broadcast. Any
						// other status also clears the id.
						if(checkStatus.equalsIgnoreCase("success")){
							
							PrefsHelper.putString(appContext, "app_invitation_sender_gcm_reg_id", "");
							String availHints=responseObj.getString("freehints");
							if(availHints!=null && availHints.length()>0){
								// A non-numeric count throws here after the sender id is already
								// cleared, so those hints are never added.
								int freeHints=Integer.parseInt(availHints);
								SharedPreferences DateStorage = appContext.getSharedPreferences("Date", Context.MODE_PRIVATE);
								SharedPreferences.Editor DateStorageEditor = DateStorage.edit();
								DateStorageEditor.putInt("Hint_earn", DateStorage.getInt("Hint_earn", 0) + freeHints);
								DateStorageEditor.commit();
								// show message that how many free hints have been added
								
								broadcastEarnedHints(freeHints);
								
							}
						}
						else{
							PrefsHelper.putString(appContext, "app_invitation_sender_gcm_reg_id", "");
						}
					}
				}
			}catch (Exception e) {
			}
    }

    private static void broadcastEarnedHints(int hintCount){
		Intent broadCastIntent = new Intent(AppConfig.earnHintBroadcastKey);
		// Counts of 1 or less use the singular wording; 3 gives the plural.
		String message = (hintCount > 1) ?
							appContext.getResources().getString(R.string.txt_you_have_earned) + " " + hintCount + " " + appContext.getResources().getString(R.string.txt_hints_from_your_friend) :
							appContext.getResources().getString(R.string.txt_you_have_earned) + " " + hintCount + " " + appContext.getResources().getString(R.string.txt_hint_from_your_friend);
		broadCastIntent.putExtra(AppConfig.broadcastMessageKey, message);
		LocalBroadcastManager.getInstance(appContext).sendBroadcast(broadCastIntent);
	}
    
    /**
     * Clears the stored click id when the server answers success or failure. Any other status, or
     * an exception, keeps the id for a later call.
     */
    public void reportNewInstall(){
    		JSONObject mainObj=new JSONObject();
    		try {
    			mainObj.put("action", "newinstall");
    			mainObj.put("clickid", PrefsHelper.getString(appContext, "new_install_click_id", ""));
    			mainObj.put("deviceId", Settings.Secure.getString(getApplicationContext().getContentResolver(),Settings.Secure.ANDROID_ID));
				JSONObject responseObj = ApiClient.postJson(false, "http://game-server.example/engine/"+"index.php", mainObj);
				if(responseObj!=null){
					String checkStatus=responseObj.getString("check");
					if(checkStatus!=null ){
						if(checkStatus.equalsIgnoreCase("success")){
							
							PrefsHelper.putString(appContext, "new_install_click_id", "");
							
						}
						else if(checkStatus.equalsIgnoreCase("failure")){
							
							PrefsHelper.putString(appContext, "new_install_click_id", "");
							
						}
					}
				}
			}catch (Exception e) {
				Crashlytics.logException(e);
			}
    }
    
    }
