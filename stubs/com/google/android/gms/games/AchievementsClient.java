// Stand-in for Play Games services' AchievementsClient: there is no Play Games service, so an unlock goes nowhere.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class AchievementsClient {
    AchievementsClient() {
    }

    /**
     * Drops the unlock, so nothing is recorded.
     */
    public void unlock(String id) {
    }

    public Task<Intent> getAchievementsIntent() {
        return Tasks.forResult(new Intent("com.google.android.gms.games.SHOW_ACHIEVEMENTS"));
    }
}
