/*
 * Runs on its own thread from UserOwnThemeListActivity.loadThemeById. It parses the typed theme id
 * and rejects ids that are non-positive or already unlocked with a toast. Otherwise it sends a
 * theme-details request through the shared ApiClient, and ThemeDetailsCallback finishes the work.
 */
package com.garnera.UserTheme;

import app.core.AppConfig;
import app.network.ApiClient;

import com.facebook.FacebookHandler;
import com.garnera.wordsearchgame.R;

import org.json.JSONObject;

class ThemeLoader implements Runnable {
    final UserOwnThemeListActivity activity;
    final String themeIdText;

    ThemeLoader(UserOwnThemeListActivity activity, String themeIdText) {
        this.activity = activity;
        this.themeIdText = themeIdText;
    }

    @Override
    public void run() {
        try {
            activity.showLoadingDialog();
            // Non-numeric text throws NumberFormatException, and the catch below then dismisses
            // the dialog.
            int themeId = Integer.parseInt(themeIdText);
            if (themeId <= 0 || activity.isPuzzleUnlocked(themeId)) {
                activity.dismissLoadingDialogOnUi();
                activity.showToast(activity.getResources().getString(R.string.theme_already_available));
                return;
            }
            String fbUserId = FacebookHandler.getFBUserId(activity);
            // An empty or null Facebook user id is sent as "guest".
            JSONObject jsonObject = new JSONObject().put("action", "wrdsrch_themedetails").put("device", "AP").put("fb_sig_user", (fbUserId == null || fbUserId.length() <= 0) ? "guest" : FacebookHandler.getFBUserId(activity)).put("ver", AppConfig.appVersion).put("themeid", themeId);
            ApiClient client = ApiClient.getInstance();
            // The callback is set on the shared client before send and is given the parsed id, so
            // the reply is stored under that id.
            client.setCallback(new ThemeDetailsCallback(this, themeId));
            client.send("https://api.puzzles.example/engine/en/index.php", jsonObject, activity);
        } catch (Exception e) {
            e.printStackTrace();
            activity.dismissLoadingDialogOnUi();
        }
    }
}
