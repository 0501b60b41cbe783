/*
 * Decides whether the game shows ads, using flags in the "MyPrefsFile" preferences and replies
 * from the puzzle engine server. The constructor reads the stored state and then applies a saved
 * purchase, shows ads, or starts a background "getadsvalidity" request. A saved purchase that is
 * still in its time window removes ads, while an out-of-window one starts an "archiveads" request
 * that turns ads back on. The activity sits in a static field, so every callback acts on the
 * activity of the most recently built checker.
 */
package com.garnera.part;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.garnera.wordsearchgame.WordSearchBaseActivity;

import app.core.AppConfig;
import app.network.ApiClient;

import org.json.JSONObject;

public class AdsStatusChecker {
	/**
	 * Static, so building a new checker changes which activity the pending callbacks of earlier
	 * checkers will act on.
	 */
	private static WordSearchBaseActivity gameActivity;
	/**
	 * The last activity for which ads were shown or an archive request was sent; the constructor
	 * compares against it so the same activity does not get showAds twice in a row.
	 */
	public static Activity activeActivity;
	private SharedPreferences prefs;

	public AdsStatusChecker(WordSearchBaseActivity gameActivity) {
		AdsStatusChecker.gameActivity = gameActivity;
		prefs = AdsStatusChecker.gameActivity.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);

		// Nothing happens when the activity already reports a purchase and no server reply is
		// stored; otherwise stored server state, when present, is used instead of a new request.
		if (!AdsStatusChecker.gameActivity.isAdsPurchased() || prefs.getBoolean("serverReceived", false)) {

			if (prefs.getBoolean("serverReceived", false)) {
				if (prefs.getBoolean("adsPurchased", false)) {
					applyStoredPurchase();
				} else {
					if (AdsStatusChecker.gameActivity != activeActivity) {
						activeActivity = AdsStatusChecker.gameActivity;
						AdsStatusChecker.gameActivity.showAds();
					}
				}
			} else {
				requestAdsValidity();
			}

		}
	}

	/**
	 * In both branches below, ads are turned back on. Only a "Success" reply also reports a server
	 * reply with no purchase through saveBillingInfo.
	 */
	private void requestArchiveAds() {
		Thread wordSearchThread = new Thread() {
			@Override
			public void run() {
				try {

					JSONObject localJSONObject = new JSONObject();
					localJSONObject.put("action", "archiveads");
					localJSONObject.put("deviceId", AdsStatusChecker.gameActivity.getAndroidId());
					String apiKeyParams = gameActivity.session.getEnginePath() + "/index.php";
					String apiUrl = "https://api.puzzles.example/engine/" + apiKeyParams;
					ApiClient requestClient = ApiClient.getInstance();
					requestClient.setCallback(new ApiClient.ApiCallback() {
						@Override
						public void onCompleted(boolean success, JSONObject data) {
							try {
								if (data != null && data.optString("check").equalsIgnoreCase("Success")) {
									AppConfig.adsRemoved = false;
									AdsStatusChecker.gameActivity.setAdsPurchased(false);
									AdsStatusChecker.gameActivity.saveBillingInfo(true, "", false, 0, 0);
									AdsStatusChecker.gameActivity.runOnUiThread(new Thread() {
										@Override
										public void run() {
											AdsStatusChecker.gameActivity.showAds();
										}
									});
								} else {
									AppConfig.adsRemoved = false;
									AdsStatusChecker.gameActivity.setAdsPurchased(false);
									AdsStatusChecker.gameActivity.runOnUiThread(new Thread() {
										@Override
										public void run() {
											AdsStatusChecker.gameActivity.showAds();
										}
									});
								}
							} catch (Exception e) {
								WordSearchBaseActivity.logException(e);
							}
						}
					});
					requestClient.send(apiUrl, localJSONObject, AdsStatusChecker.gameActivity);
					// Marked as soon as the request is sent, before any reply arrives.
					AdsStatusChecker.activeActivity = AdsStatusChecker.gameActivity;

				} catch (Exception e) {

				}
			}
		};
		wordSearchThread.start();
	}

	/**
	 * Reads the saved times, which default to 0 when absent, and removes ads only inside the
	 * purchase window; outside it, the server is asked to archive the purchase.
	 */
	private void applyStoredPurchase() {
		long purchaseTime = prefs.getLong("purchaseTime", 0);
		long expiryTime = prefs.getLong("expiryTime", 0);

		// The stored purchase counts while the current time lies between purchase and expiry, with some clock tolerance
		if (System.currentTimeMillis() + 10 * 60 * 1000 >= purchaseTime
				&& System.currentTimeMillis() + 50 * 1000 <= expiryTime) {
			AppConfig.adsRemoved = true;
			gameActivity.setAdsPurchased(true);
			gameActivity.removeAds();
		} else {
			requestArchiveAds();
		}
	}

	/**
	 * saveBillingInfo gets true as its first argument whenever a reply arrived, and false when
	 * the request failed or returned no data.
	 */
	private void requestAdsValidity() {
		Thread checkAdsThread = new Thread() {
			@Override
			public void run() {
				try {
					JSONObject localJSONObject = new JSONObject();
					localJSONObject.put("action", "getadsvalidity");
					localJSONObject.put("deviceId", AdsStatusChecker.gameActivity.getAndroidId());
					String apiKeyParams = gameActivity.session.getEnginePath() + "/index.php";
					String apiUrl = "https://api.puzzles.example/engine/" + apiKeyParams;

					ApiClient requestClient = ApiClient.getInstance();
					requestClient.setCallback(new ApiClient.ApiCallback() {
						@Override
						public void onCompleted(boolean success, JSONObject data) {
							try {
								if (success && data != null) {
									String check = data.optString("check");

									if (check.equalsIgnoreCase("Success")) {
										String productId = data.optString("productId");
										long purchaseTime = data.optLong("purchaseTime");
										long expiryTime = data.optLong("expiryTime");
										AdsStatusChecker.gameActivity.saveBillingInfo(true, productId, true,
												purchaseTime, expiryTime);
										// applyStoredPurchase reads the times from preferences,
										// not from this reply, so it sees them only if
										// saveBillingInfo stored them there; an already expired
										// reply leads on to the archive request.
										applyStoredPurchase();
									} else {
										AdsStatusChecker.gameActivity.saveBillingInfo(true, "", false, 0, 0);
									}
								} else {
									AdsStatusChecker.gameActivity.saveBillingInfo(false, "", false, 0, 0);
								}
							} catch (Exception e) {
								WordSearchBaseActivity.logException(e);
							}
						}
					});

					requestClient.send(apiUrl, localJSONObject, AdsStatusChecker.gameActivity);

				} catch (Exception e) {

				}
			}
		};
		checkAdsThread.start();

	}
}
