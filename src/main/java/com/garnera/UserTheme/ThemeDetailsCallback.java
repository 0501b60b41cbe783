/*
 * Handles the server reply to a theme-details request. When "check" is "Success", it takes the
 * first game of the first theme in "themes" and stores that theme, its board, its word list and a
 * new progress row through the theme manager. It then refills the activity's friend-theme list and
 * refreshes its adapter, and opens the board if the screen was reached by referral. A failed check
 * that carries "msgcode" shows a toast instead. The finally block dismisses the loading dialog
 * that ThemeLoader showed.
 */
package com.garnera.UserTheme;

import app.network.ApiClient;

import com.garnera.wordsearchgame.WordSearchBaseActivity;

import org.json.JSONArray;
import org.json.JSONObject;

class ThemeDetailsCallback implements ApiClient.ApiCallback {
    private final ThemeLoader loader;
    private final int themeId;

    ThemeDetailsCallback(ThemeLoader loader, int themeId) {
        this.loader = loader;
        this.themeId = themeId;
    }

    @Override
    public void onCompleted(boolean success, JSONObject json) {
        try {
            if (success) {
                // optString returns an empty string for a missing key, so a reply without "check"
                // falls through to the else branch instead of throwing.
                if (json != null && json.optString("check").equalsIgnoreCase("Success")) {
                    JSONArray playableThemes = json.optJSONArray("themes");
                    if (playableThemes != null && playableThemes.length() > 0) {
                        JSONObject message = playableThemes.getJSONObject(0);
                        JSONArray jsonArray = message.optJSONArray("games");
                        if (jsonArray != null && jsonArray.length() > 0) {
                            JSONObject gameObject = jsonArray.optJSONObject(0);
                            int gamePuzzleID = gameObject.optInt("gid");
                            String str = gameObject.optString("board");
                            String str2 = gameObject.optString("valword");
                            int wordCount;
                            // "CAT,DOG,OWL" gives 3. An empty list still splits into one element,
                            // so the length check below, not wordCount, is what blocks storing an
                            // empty game.
                            wordCount = str2.split(",").length;
                            if (str2.length() > 0) {
                                loader.activity.appStorage.getThemeManager().addTheme(this.themeId, 0, message.optString("themename"), "", "r");
                                loader.activity.appStorage.getThemeManager().addGame(gamePuzzleID, this.themeId, str, str2);
                                loader.activity.appStorage.getThemeManager().addGameProgress(gamePuzzleID, this.themeId, wordCount, 0);
                                // The Vector is refilled in place because the friend adapter holds
                                // this same instance.
                                loader.activity.friendThemes.removeAllElements();
                                loader.activity.friendThemes.addAll(loader.activity.appStorage.getThemeManager().getFriendThemes());
                                if (loader.activity.friendGamesAdapter != null)
                                    loader.activity.friendGamesAdapter.notifyDataSetChanged();
                                // The flag is cleared after opening, so the board gets it and the
                                // referred theme opens only once.
                                if (loader.activity.themeReferrer) {
                                    loader.activity.openOwnTheme(loader.themeIdText, false);
                                    loader.activity.themeReferrer = false;
                                }
                            }
                        }
                    }
                } else if (json != null && json.has("msgcode")) {
                    loader.activity.showToast("Theme does not exist!");
                }
            }
        } catch (Exception e) {
            WordSearchBaseActivity.logException(e);
        } finally {
            // This runs on success, on every early exit and after a caught exception, so the
            // dialog never stays open.
            loader.activity.dismissLoadingDialogOnUi();
        }
    }
}
