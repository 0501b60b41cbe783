package com.garnera.wordsearchgame;

import com.garnera.ads.RewardedAdManager.RewardGrantedCallback;

/**
 * Given to the rewarded ad by RewardUnlockListener. On a positive reward, it hands the stored
 * theme index and difficulty to the activity's onLevelUnlockedByVideo.
 */
class RewardAdListener implements RewardGrantedCallback {

final RewardUnlockListener unlockListener;
RewardAdListener(RewardUnlockListener unlockListener) {
        this.unlockListener=unlockListener;
        }

@Override
public void onRewardGranted(String unitId, Integer rewardType) {
        // rewardType must not be null, because unboxing null throws. A value of 0 or less grants
        // nothing.
        if (rewardType > 0) {
        unlockListener.activity.onLevelUnlockedByVideo(unlockListener.themeIndex, unlockListener.difficulty);
        }
        }
        }
