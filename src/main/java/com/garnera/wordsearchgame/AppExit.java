/*
 * Sets the shared exit flag and then finishes the app's whole task.
 */
package com.garnera.wordsearchgame;

import android.app.Activity;
import android.os.Bundle;

import com.garnera.support.ApplicationStorage;

/**
 * Started by the dashboard's exit path (after the exit interstitial), right before the dashboard
 * finishes. Like the exit popup's "Yes", it sets the exit flag, so the dashboard's onDestroy releases
 * the shared sounds and databases, and it then closes the app's task.
 */
public class AppExit extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The flag is set before the task is removed, so it is already in place when the
        // dashboard's onDestroy reads it.
        ApplicationStorage.getInstance().setExitRequested(true);
        // Finishes this activity and removes the task from the recent-apps list.
        finishAndRemoveTask();
    }
}
