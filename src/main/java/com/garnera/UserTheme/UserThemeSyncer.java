/*
 * Asks the game server for the themes tied to this device's Android id and, when the reply's
 * "check" field equals "Success" in any letter case, writes each theme into the ThemeManager with
 * its played count. Each of the theme's games is then stored along with a progress row that starts
 * at zero words found. The outcome goes to the SyncCallback, so setCallback has to be called
 * before startSync.
 */
package com.garnera.UserTheme;

import org.json.JSONArray;
import org.json.JSONObject;

import app.network.ApiClient;

/**
 * Fetches the themes this device created from the server and stores them as own themes, with
 * the number of times each was played and their games. Runs on the caller's thread.
 */
public class UserThemeSyncer {
	UserOwnThemeListActivity activity;
	SyncCallback callback;

	public interface SyncCallback {
		void onCompleted(boolean success);
		void onFailed();
	}

	public UserThemeSyncer(UserOwnThemeListActivity activity) {
		this.activity = activity;
	}

	public void setCallback(SyncCallback callback) {
		this.callback = callback;
	}

	public void startSync() {
		try {
			JSONObject request = new JSONObject().put("action", "wrdsrch_mythemes").put("device", "AP").put("deviceid", activity.getAndroidId());
			JSONObject result = ApiClient.postJson(false, "https://www.gamehost.example/engine/en/index.php", request);
			// A null reply or any other check value ends the sync before anything is stored.
			if (result == null || !result.optString("check").equalsIgnoreCase("Success")) {
				callback.onFailed();
				return;
			}
			JSONArray themes = result.optJSONArray("themes");
			// A reply with no "themes" array skips the loop and still reports success with nothing
			// stored.
			for (int i = 0; themes != null && i < themes.length(); i++) {
				JSONObject theme = themes.getJSONObject(i);
				ThemeManager manager = activity.appStorage.getThemeManager();
				// Numeric fields are read with optInt, so a missing themeid or played count is
				// stored as 0.
				manager.insertTheme(theme.optInt("themeid"), 0, theme.optString("themename"), "", "r", theme.optInt("played"));
				JSONArray games = theme.optJSONArray("games");
				for (int g = 0; games != null && g < games.length(); g++) {
					JSONObject game = games.getJSONObject(g);
					manager.addGame(game.optInt("gid"), theme.optInt("themeid"), game.optString("board"), game.optString("valword"));
					// The words to find are counted as the comma-separated entries of valword; for
					// example, "cat,dog,owl" gives 3.
					manager.addGameProgress(game.optInt("gid"), theme.optInt("themeid"), game.optString("valword").split(",").length, 0);
				}
			}
			callback.onCompleted(true);
		} catch (Exception e) {
			callback.onFailed();
		}
	}
}
