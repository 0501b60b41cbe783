/*
 * A dialog option listener that ignores the dialog result and shows the rewarded ad. It wraps
 * itself in a RewardAdListener, so the stored activity, theme index and difficulty reach that
 * listener's reward callback.
 */
package com.garnera.wordsearchgame;

import com.garnera.ads.RewardedAdManager;
import com.garnera.part.DialogOption.OptionResultListener;

class RewardUnlockListener implements OptionResultListener {

final WordSearchBaseActivity activity;
final int themeIndex, difficulty;

RewardUnlockListener(WordSearchBaseActivity activity, int themeIndex, int difficulty) {
        this.activity=activity;
        this.themeIndex=themeIndex;
        this.difficulty=difficulty;
        }

@Override
public void onResult(boolean result) {

        RewardedAdManager.showRewardedAd(activity.getResources().
        getString(R.string.reward_ad_unit_id), new RewardAdListener(this));
        }
        }
