/*
 * Splash screen that loads the game's storage objects on a background thread and then moves on
 * after a one-second timer, a screen tap or a loading failure. Moving on shows an app-open ad
 * unless ads are removed or disabled, then opens the dashboard, or a theme screen when a referral
 * id or deep link names one. onCreate records push-notification launches, sets the background and
 * calls setupStorage, and init then starts the loading. The splashTimer is created by the loader
 * thread and is cancelled and cleared by the back key, a touch and onStop.
 */
package com.garnera.wordsearchgame;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.ImageView;

import androidx.core.content.res.ResourcesCompat;

import app.billing.BillingManager;
import app.core.AppConfig;
import app.core.prefs.PrefsHelper;
import app.data.PostLoadTask;
import app.data.StorageTask;

import com.google.android.gms.analytics.HitBuilders;
import com.garnera.UserTheme.UserOwnThemeListActivity;
import com.garnera.ads.AppOpenAdManager;
import com.garnera.support.ApplicationStorage;
import com.garnera.superwordsearch.BoardStore;
import com.garnera.superwordsearch.GameDatabase;

import java.util.Timer;
import java.util.TimerTask;

public class SplashActivity extends WordSearchBaseActivity
{
    /**
     * Set to this instance in onCreate and never cleared in the code shown.
     */
    static public WordSearchBaseActivity currentActivity=null;
    private ImageView backgroundView = null;

    /**
     * The "data" extra of the launch intent; it is passed unchanged to the dashboard intent and
     * cleared in onDestroyHook.
     */
    private String launchData = null;


    /*Timer that leaves the splash screen shortly after loading*/

    Timer splashTimer= null;

    private Bitmap backgroundBitmap = null;

    /**
     * Runs on the UI thread. Only when appStorage is already set does it fetch the
     * ApplicationStorage singleton again and attach a new BillingManager bound to this activity;
     * exceptions are only printed.
     */
    private void setupStorage(){
        runOnUiThread(new Runnable(){
            public void run(){
                try{
                    if(appStorage!=null){
                        appStorage=ApplicationStorage.getInstance();
                        appStorage.setBillingManager(new BillingManager(SplashActivity.this));
                    }
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
        });
    }

    private void startLoading(){
        Thread loaderThread = new Thread(){
            public void run(){
                try{

                    // Existing puzzle groups are cleared first, so a new launch starts from an
                    // empty list; the null and size checks keep removeAllElements from running on
                    // a missing list.
                    if(appStorage.getPuzzleGroups()!=null && appStorage.getPuzzleGroups().size() > 0)
                    {
                        appStorage.getPuzzleGroups().removeAllElements();
                    }



                    // The storage helpers are installed before the timer is scheduled, so they
                    // exist by the time the dashboard opens.
                    appStorage.setDbHelper(new StorageTask(SplashActivity.this));
                    if(hasNonEnglishLanguage()){
                        // The board database name is GameDatabase.namePrefix followed by
                        // session.getLanguage2(); existing sessions are cleared before the new
                        // BoardStore is set.
                        String dbName = GameDatabase.namePrefix + session.getLanguage2();
                        if(appStorage.getSessions()!=null && appStorage.getSessions().size() > 0)
                        {
                            appStorage.getSessions().removeAllElements();
                        }
                        appStorage.setGameConfig(new BoardStore(SplashActivity.this,dbName));
                    }


                    appStorage.setDbAccess(new PostLoadTask(SplashActivity.this));
                    /*Move on from the splash screen after one second*/
                    splashTimer = new Timer();
                    // The Timer task runs on the timer's own thread, which is why
                    // showOpenAdThenContinue posts its work to the UI thread.
                    splashTimer.schedule(new TimerTask(){
                        @Override
                        public void run(){

                            // Skips the transition when the back key has already finished the
                            // activity.
                            if(! SplashActivity.this.isFinishing()){
                                showOpenAdThenContinue();

                            }

                        }
                    }, 1000L);
                }catch(Exception e){
                    logException(e);
                    // A loading failure is logged and the screen moves on at once instead of
                    // waiting for the timer.
                    if(! SplashActivity.this.isFinishing()){
                        showOpenAdThenContinue();
                    }
                }
            }
        };
        loaderThread.start();
    }

    private void runEmptyUiTask(){
        // Posts an empty Runnable; when called on the UI thread, runOnUiThread runs it
        // immediately, so the call has no visible effect.
        runOnUiThread(new Thread(){
            public void run(){}
        });
    }

    /**
     * Show App Open Ad then proceed to Dashboard.
     * Called after game data loading completes or is skipped.
     */
    private void showOpenAdThenContinue() {
        // Posted to the UI thread because callers include the Timer thread, the loader thread and
        // the touch handler.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (AppConfig.adsRemoved || AppConfig.adsDisabled) {
                    openDashboard();
                    return;
                }
                // Without the early return, the dashboard opens only from the ad's onFinished
                // callback.
                AppOpenAdManager.getInstance().showAdWithCallback(
                        SplashActivity.this,
                        new AppOpenAdManager.AdDismissCallback() {
                            @Override
                            public void onFinished() {
                                openDashboard();
                            }
                        }
                );
            }
        });
    }

    /**
     * Navigate to DashboardActivity. Handles deep-link intents.
     */
    private void openDashboard() {
        try {
            // When a referral or deep link opened a theme screen, the dashboard is not started and
            // the splash is not finished here.
            boolean isLinkOpen = handleDeepLink(getIntent());
            if (!isLinkOpen) {
                AppConfig.skipPause = true;
                AppConfig.mainClass = DashboardActivity.class;
                // The intent is built with CLEAR_TOP, NEW_TASK and NO_ANIMATION flags and carries
                // launchData under "data".
                pendingIntent = new Intent(this, AppConfig.mainClass);
                pendingIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                pendingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                pendingIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                pendingIntent.putExtra("data", launchData);
                startActivity(pendingIntent);
                // finish follows startActivity so the splash leaves the back stack, and the
                // transition override has to come after finish.
                finish();
                overridePendingTransition(R.anim.slideinfrombottom, R.anim.slideouttotop);
            }
        } catch (Exception e) {
            logException(e);
        }
    }

    private boolean handleDeepLink(Intent intent){
        String themeId= null;
        // A referral theme id above zero takes priority and is reset to "0", so it is used only
        // once. This parseInt sits outside the try, so a non-numeric value throws to the caller.
        if(Integer.parseInt(AppConfig.referralThemeId)>0){
            themeId=AppConfig.referralThemeId;
            AppConfig.referralThemeId =  "0";
            logEvent("Splash", "Referrer Theme Open");
        }else{
            try{
                Uri deepLink  = intent.getData();
                // The intent data is cleared so the same link is not handled again if this intent
                // is read later.
                intent.setData(null);
                // getQuery returns null for a link without a query, and the resulting exception is
                // caught below.
                if(deepLink!= null && deepLink.getQuery().contains("theme_id=")){
                    // Takes the text after the last "="; for example, "a=1&theme_id=42" gives
                    // "42".
                    String idText=deepLink.getQuery().substring((deepLink.getQuery().lastIndexOf("=")+1));
                    // Ids that are empty or not above zero are ignored, and non-numeric ids throw
                    // into the catch. The event is logged whenever the query contains "theme_id=",
                    // even when the id is rejected.
                    if(! idText.isEmpty() && Integer.parseInt(idText)> 0){
                        themeId=idText;
                    }
                    logEvent("Splash", "Deeplink Theme Open");

                }
            }catch(Exception e){
                e.printStackTrace();
            }

        }


        // The theme screen receives the id under "themeid"; the method returns true so
        // openDashboard skips the dashboard.
        if(themeId != null) {
            Intent themeIntent = new Intent(this, UserOwnThemeListActivity.class);
            themeIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            themeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            themeIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            themeIntent.putExtra("themeid", themeId);
            startActivity(themeIntent);
            return true;
        }
        return false;
    }

    @Override
    public void onDestroyHook(){


        backgroundView = null;

        // recycle releases the bitmap's pixel memory, and the field is cleared so nothing touches
        // it afterwards.
        if(backgroundBitmap != null){
            backgroundBitmap.recycle();
            backgroundBitmap = null;
        }



        AppConfig.splashData = null;


        launchData = null;


    }
    /** Starts loading the game data.
     *
     * */

    @Override
    public void init(){
        // Queues the no-op UI task, then starts loading on a background thread; the timer that
        // leaves the screen is created by that thread.
        runEmptyUiTask();
        startLoading();
    }
    /**
     * This will handle the device backkey pressed
     * */
    @Override
    public void onKeyHook(int keyCode,KeyEvent evt){
        switch(keyCode){
            case KeyEvent.KEYCODE_BACK:{

                // Marks the exit on shared storage and cancels the timer, so no transition fires
                // after the activity finishes.
                appStorage.setExitRequested(true);

                if(splashTimer != null){
                    splashTimer.cancel();
                    splashTimer = null;
                }

                finish();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState){


        super.onCreate(savedInstanceState);
        launchData=getIntent().getStringExtra("data");
        String env=getIntent().getStringExtra(AppConfig.callFromKey);


        // Only launches tagged as coming from a push notification increment the
        // "app_load_from_notification" count, store the hint count if one was sent, and cancel
        // every shown notification.
        if(env!=null && env.equalsIgnoreCase(AppConfig.pushNotificationKey)){
            logEvent("Push Notification", "Clicked");
            PrefsHelper.putInt(SplashActivity.this,"app_load_from_notification",PrefsHelper.getInt(SplashActivity.this,"app_load_from_notification",0)+1);
            // getExtras is non-null here because the intent carried the extra read above. A
            // non-numeric count makes parseInt throw.
            String countString=getIntent().getExtras().getString(AppConfig.earnHintsKey);
            if(countString!=null && countString.length() > 0){
                PrefsHelper.putInt(SplashActivity.this,"app_invited_hint_earn",Integer.parseInt(countString));
            }
            NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.cancelAll();

        }

        try {
            if(screenViewBuilder==null){
                screenViewBuilder = new HitBuilders.ScreenViewBuilder();
            }
            // The launch count is sent as a string custom dimension; for example, a count of 3
            // becomes "3".
            String notificationCount =""+PrefsHelper.getInt(SplashActivity.this,"app_load_from_notification",0);
            screenViewBuilder.setCustomDimension(AppConfig.notificationCountDimension,notificationCount);
        }catch (Exception e) {
            logException(e);
        }




        currentActivity = this;

        // The orientation is set before setContentView, so the layout is inflated for the final
        // orientation.
        updateOrientation();
        setContentView(R.layout.activity_splash);
        backgroundView = (ImageView)findViewById(R.id.ivSplashBackground);
        backgroundView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // TV devices get their own splash drawable; both backgrounds are scaled with CENTER_CROP.
        if(isTvDevice()){
            backgroundView.setImageDrawable(ResourcesCompat.getDrawable(
                    getResources(), R.drawable.android_tv_bg_splash, null));
        } else {
            backgroundView.setImageDrawable(ResourcesCompat.getDrawable(
            getResources(), R.drawable.bg_splash, null));
        }
        // Posts the storage setup to the UI thread; init, which starts the loading, is called
        // separately.
        setupStorage();


    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // The result is ignored, so a matching link opens the theme screen while the splash stays
        // in place.
        handleDeepLink(intent);

    }

    @Override
    protected void onResume(){
        super.onResume();
        onTitleHook("Splash");
    }



    @Override
    protected void onStop(){

        // Stops a hidden splash from navigating on its own; the loader thread is not stopped.
        if(splashTimer != null){
            splashTimer.cancel();
            splashTimer = null;
        }

        super.onStop();

    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        int action = event.getAction();
        switch(action){
            // Any touch skips the remaining wait and moves on at once; returning true consumes
            // every touch event.
            case MotionEvent.ACTION_DOWN:{
                if(splashTimer != null){
                    splashTimer.cancel();
                    splashTimer = null;
                }

                showOpenAdThenContinue();
            }
        }

        return true;
    }

}
