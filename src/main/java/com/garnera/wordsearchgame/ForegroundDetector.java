/*
 * Tracks whether the app as a whole is in the foreground from activity pause and resume callbacks,
 * and calls WordSearchBaseActivity to pause or resume offline tracking on each switch. A pause
 * only schedules a check 500 ms later, and a resume in that window cancels it, so moving from one
 * activity to the next never counts as going to the background. The Handler binds to the Looper of
 * the thread that builds the instance, so getInstance needs a thread with a Looper, normally the
 * main thread.
 */
package com.garnera.wordsearchgame;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

public class ForegroundDetector implements Application.ActivityLifecycleCallbacks {
	public static final String TAG = ForegroundDetector.class.getName();

	private Handler handler;
	
	private Runnable backgroundCheck;
	
    private boolean isForeground = false;
    
    /**
     * Starts true, so the app counts as paused until the first resume.
     */
    private boolean isPaused = true;
    
    private static ForegroundDetector instance;

    /**
     * Registers the callbacks only on the first call; the application passed to later calls is
     * ignored.
     */
    public static ForegroundDetector getInstance(Application application) {
        if (instance == null) {
        	instance = new ForegroundDetector();
            application.registerActivityLifecycleCallbacks(instance);
        }
        return instance;
    }

    public ForegroundDetector() {
    	this.handler = new Handler();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

    @Override
    public void onActivityDestroyed(Activity activity) {}

    @Override
    public void onActivityPaused(Activity activity) {
    	isPaused = true;
    	
        // Keeps at most one pending check, so only the latest pause decides.
        if (backgroundCheck != null) {
            handler.removeCallbacks(backgroundCheck);
        }

        backgroundCheck = new Runnable() {		
			@Override
			public void run() {
                // Both flags are tested because a resume sets isForeground true and isPaused
                // false, and a report is only wanted after a real foreground period.
                if (isForeground && isPaused) {
                    isForeground = false;
                    Log.i(TAG, "went background");
                    
                    WordSearchBaseActivity.pauseOfflineTracking();
                } else {
                    Log.i(TAG, "still foreground");
                }
			}
		};
		
        handler.postDelayed(backgroundCheck, 500);
    }

    @Override
    public void onActivityResumed(Activity activity) {
    	isPaused = false;
    	
        boolean wasBackground = !isForeground;
        
        isForeground = true;

        if (backgroundCheck != null) {
            handler.removeCallbacks(backgroundCheck);
        }

        if (wasBackground) {
            Log.i(TAG, "went foreground");
            
            WordSearchBaseActivity.resumeOfflineTracking();
        } else {
            Log.i(TAG, "still foreground");
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

	@Override
    public void onActivityStarted(Activity activity) {}

    @Override
    public void onActivityStopped(Activity activity) {}
}
