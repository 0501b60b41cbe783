/*
 * Builds and drives a hint-offer strip: createView inflates the layout and puts it in one of three
 * states, chosen from time stored in the "Date" preferences, review and puzzle-count values in
 * "MyPrefsFile", and whether all puzzle groups are finished. The states are a one-second countdown
 * with three paid hint packs, a free-hint (or download-theme) button, and a review prompt.
 * createView must run first, because the show methods draw into the layouts it stores. A Timer
 * ticks remainingMillis down on the UI thread and swaps in the free-hint button when it runs out.
 * A click on the free hint shows a rewarded ad or starts loading one; rewardAdPending lets
 * showPendingRewardAd show it later.
 */
package com.garnera.part;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garnera.ads.RewardedAdManager;
import com.garnera.wordsearchgame.R;
import com.garnera.wordsearchgame.WordSearchBaseActivity;

import app.core.AppConfig;
import app.board.Theme;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public class HintPanel {
	/**
	 * Host activity; supplies scaling, preferences, puzzle storage, billing, dialogs and ad
	 * display for every state.
	 */
	public WordSearchBaseActivity	 activity		= null;
	public RelativeLayout	 reviewLayout	= null;
	public RelativeLayout	 mainLayout		= null;
	private LinearLayout	 leftLayout		= null;
	private LinearLayout	 centerLayout	= null;
	private LinearLayout	 rightLayout	= null;
	private TextView		 topText		= null;
	private TextView		 bottomText		= null;
	public ReviewPrompt	 ratingDialog	= null;
	private SharedPreferences prefs			= null;
	/**
	 * Milliseconds left in the 30-minute wait, set by createView and showHintButtons and reduced
	 * by 1000 on each countdown tick.
	 */
	public 		long		 remainingMillis= 0;
	public 		boolean		 compactLayout	= false;
	/**
	 * Alternates the review prompt with hint offers: when true, the next createView skips the
	 * review prompt and clears it.
	 */
	public 		boolean      reviewPending  = false;
	/**
	 * True when createView found every puzzle group complete; the free button then opens settings
	 * to download a theme instead of offering a hint.
	 */
	private 	boolean      downloadMode		= false;
	TextView hintButton =null;
	/**
	 * True only while the review prompt is shown; each show method sets it.
	 */
	boolean					reviewState	= false;
	/**
	 * Set while a rewarded ad is loading after a free-hint click; showPendingRewardAd or a failed
	 * load clears it.
	 */
	private boolean			rewardAdPending	= false;
	final Object timerLock = new Object();
	private Timer			countdownTimer		= null;
	/**
	 * Callback fired on a free-hint or review click before the ad or rating step starts.
	 */
	public interface HintActionListener {
		public void onHintAction();
	}

	HintActionListener	  actionListener;

	public HintPanel(WordSearchBaseActivity activity, HintActionListener actionListener) {
		this.activity = activity;
		this.actionListener = actionListener;
        prefs = activity.getSharedPreferences("MyPrefsFile",
                Context.MODE_PRIVATE);
	}

	/**
	 * Called once per tick after the time is checked. It subtracts one second first, so the text
	 * shows the time after this tick; for example, 1,200,000 ms becomes 1,199,000, formatted as
	 * 00:19:59.
	 */
	private void updateCountdownText() {
		remainingMillis = remainingMillis-1000;
		// Minutes and seconds are taken as remainders after the whole hours and minutes, so each
		// field stays below 60.
		String hms = String.format("%02d:%02d:%02d", TimeUnit.MILLISECONDS.toHours(remainingMillis),
				TimeUnit.MILLISECONDS.toMinutes(remainingMillis) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(remainingMillis)),
				TimeUnit.MILLISECONDS.toSeconds(remainingMillis) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(remainingMillis)));
		if(topText!=null) {
			if(activity!=null)
			topText.setText(activity.getString(R.string.hint_screen3_text1, hms));
		}
	}

	/**
	 * Returns true only when the flag is on, the session has no non-English language, and the
	 * group list exists and is either empty or has every group at 100 percent; a null list or any
	 * thrown exception gives false.
	 */
	private boolean isPuzzleProgressComplete(boolean cfrs_enable) {
		try {
			if (cfrs_enable==true && !activity.hasNonEnglishLanguage() && activity.appStorage.getPuzzleGroups() != null) {
				if (activity.appStorage.getPuzzleGroups().size() == 0)
					return true;
				for (Theme theme : activity.appStorage.getPuzzleGroups()) {
					if (theme.percent < 100)
						return false;
				}
				return true;
			}
		} catch (Exception e) {
			WordSearchBaseActivity.logException(e);
		}
		return false;
	}
    /**
     * If an ad for the unit is ready, it is shown at once. Otherwise rewardAdPending is set, a
     * loading dialog appears and a load starts; success hands off to the activity, and failure
     * closes the dialog.
     */
    private void showRewardAd() {
        if (RewardedAdManager.isRewardedAdReady( activity.getResources().getString(R.string.reward_ad_unit_id))) {
            activity.showRewardedAd();
            WordSearchBaseActivity.logEvent("Themes","Free Hint Reward Ad Show");
        } else {
            rewardAdPending = true;
            activity.showLoadingDialog();
            RewardedAdManager.loadRewardedAd( activity.getResources().getString(R.string.reward_ad_unit_id), activity,new RewardedAdManager.RewardLoadCallback() {
                @Override
                public void onLoadResult( String adUnitId,  boolean success) {
                    // Ignores results for other ad units or after the activity reference is gone.
                    if (activity != null && adUnitId.equalsIgnoreCase(activity.getResources().getString(R.string.reward_ad_unit_id))) {
                        if (success) {
                            activity.onRewardedAdLoaded();
                        } else {
                            activity.dismissLoadingDialogOnUi();
                            // The error dialog appears only if the request is still pending, so a
                            // load already consumed by showPendingRewardAd does not also report an
                            // error.
                            if (rewardAdPending) activity.showNetworkErrorDialog();
                            rewardAdPending = false;

                        }
                    }
                }
            });
            WordSearchBaseActivity.logEvent("Themes","Free Hint Reward Ad Load");
        }
    }
	/**
	 * Cancels any running timer first, so only one ticks at a time. The first tick runs at once,
	 * then once a second.
	 */
	private void startCountdown() {
		if (countdownTimer != null) {
			countdownTimer.cancel();
			countdownTimer = null;
		}
		countdownTimer = new Timer();
		countdownTimer.scheduleAtFixedRate(new TimerTask() {

			@Override
			public void run() {
				synchronized (timerLock) {
					// Timer tasks run off the main thread, so view changes are posted to the UI
					// thread.
					activity.runOnUiThread(new Thread() {
						public void run() {
							try {
								// At one second or less the countdown ends; showFreeHintButton
								// cancels this timer.
								if (remainingMillis <= 1000) {
									showFreeHintButton();
								} else {
									updateCountdownText();
								}
							} catch (Exception e) {

							}
						}
					});
				}
			}
		}, 0, 1000);
	}

	/**
	 * In compact mode the download state from the last non-compact call is kept. The stored date
	 * defaults to 0, so with nothing saved the elapsed time is huge and the non-countdown branch
	 * runs.
	 */
	public View createView(boolean compact, boolean cfrs_enable) {
		long lastDate;
		if(compact==false) {
			if (isPuzzleProgressComplete(cfrs_enable)) {
				downloadMode = true;
			}else{
				downloadMode = false;
			}
		}
		compactLayout = compact;
		View view = View.inflate(activity, R.layout.hint_earn, null);
		RelativeLayout.LayoutParams rp;
		reviewLayout = (RelativeLayout) view.findViewById(R.id.rlReview);
		mainLayout = (RelativeLayout) view.findViewById(R.id.rlMain);
		leftLayout = (LinearLayout) view.findViewById(R.id.llLeft);
		centerLayout = (LinearLayout) view.findViewById(R.id.llCenter);
		rightLayout = (LinearLayout) view.findViewById(R.id.llRight);
		topText = (TextView) view.findViewById(R.id.tvTop);
		bottomText = (TextView) view.findViewById(R.id.tvBottom);
		rp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		reviewLayout.setLayoutParams(rp);
		mainLayout.setPadding(activity.scaleWidth(6), activity.scaleWidth(6), activity.scaleWidth(6), activity.scaleWidth(6));
		// Elapsed time since the saved date; for example, a date saved 10 minutes ago gives
		// 600,000 ms, so 1,200,000 ms remain.
		lastDate = System.currentTimeMillis()-getLastDate();
		if(lastDate <=1800*1000 && !downloadMode) {
			// The review prompt is shown only when no review is recorded, at least five puzzles
			// are complete, and the previous call did not already show it.
			if (prefs.getBoolean("reviewStatus", false) ||
					prefs.getInt("puzzleComplete_1", 0) < 5 ||
					reviewPending) {
				reviewPending = false;
				remainingMillis = 1800 * 1000 - lastDate;
				// More than 30 minutes left means the saved date is later than now, so it is reset
				// to the current time.
				if (remainingMillis > (1800 * 1000)) {
					saveLastDate();
					remainingMillis = 30 * 60 * 1000;
				}
				showHintButtons(lastDate);
			} else {
				reviewPending = true;
				showReviewButton();
			}
		}else {
			if (prefs.getBoolean("reviewStatus", false) ||
					prefs.getInt("puzzleComplete_1", 0) < 5 ||
					reviewPending) {
				reviewPending = false;
				remainingMillis = 0;
				showFreeHintButton();
			} else {
				reviewPending = true;
				showReviewButton();
			}
		}
		return view;
	}

	/**
	 * Time of the last saved date in epoch milliseconds, or 0 if none was saved.
	 */
	public long getLastDate() {
		SharedPreferences dateutils = activity.getSharedPreferences("Date",
				0);
		return dateutils.getLong("Last_Date", 0);
	}

	public ReviewPrompt getRatingDialog() {
			return ratingDialog;
	}

	/**
	 * Called once a pending rewarded ad has loaded; clearing the flag first makes sure the ad is
	 * shown at most once per request.
	 */
	public void showPendingRewardAd() {
		if (rewardAdPending) {
			rewardAdPending = false;
			if(activity!=null){
				activity.dismissLoadingDialogOnUi();
				activity.showRewardedAd();
				WordSearchBaseActivity.logEvent("Themes","Free Hint Reward Ad Load Show");
			}
		}
	}

	/**
	 * commit writes at once, so a createView right after this sees the new date.
	 */
	public void saveLastDate() {
		SharedPreferences dateutils = activity.getSharedPreferences("Date",
				0);
		SharedPreferences.Editor date = dateutils.edit();
		date.putLong("Last_Date", System.currentTimeMillis());
		date.commit();

	}

	/**
	 * Shows the countdown state: three purchase buttons on the right, and the timer text in the
	 * top line, which the ticks fill. It recomputes the remaining time from timeDifference and
	 * starts the countdown at the end, after the views it updates exist.
	 */
	public void showHintButtons(long timeDifference) {
		TextView  free30Button;
		TextView  moreGoldButton;
		TextView  free60Button;
		LinearLayout.LayoutParams llp;
		try {
			reviewState = false;
			remainingMillis = (30 * 60 * 1000) - timeDifference;
			leftLayout.removeAllViews();
			rightLayout.removeAllViews();
			free30Button = new TextView(activity);
			// One layout-params object is shared by all three buttons, so they are the same size.
			llp = new LinearLayout.LayoutParams(activity.scaleWidth(compactLayout ? 40 : 44), activity.scaleWidth(compactLayout ? 30 : 33));
			llp.setMargins(activity.scaleWidth(3), 0, 0, 0);
			free30Button.setLayoutParams(llp);
			free30Button.setGravity(Gravity.CENTER);
			free30Button.setFocusable(true);
			free30Button.setText(R.string.hint_button_50);
			free30Button.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.scaleTextSize(compactLayout?9:9));
			free30Button.setTextColor(Color.parseColor("#000000"));
			free30Button.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// On TV, purchases are not offered; a toast is shown instead, and the click is
					// still logged.
					if(AppConfig.isTv) {
						Toast.makeText(activity, activity.getResources().getString(R.string.function_not_support_android_tv), Toast.LENGTH_SHORT).show();
					}
					else{
						activity.appStorage.getBillingManager().purchaseInAppProduct(activity, "comrjswordsearchgame_fiftyhints");
					}
					WordSearchBaseActivity.logEvent("Themes", "Hint 50");
				}
			});
			free30Button.setBackgroundResource(R.drawable.ic_hint_ticket);
			rightLayout.addView(free30Button);

			moreGoldButton = new TextView(activity);
			moreGoldButton.setLayoutParams(llp);
			moreGoldButton.setGravity(Gravity.CENTER);
			moreGoldButton.setText(R.string.hint_button_100);
			moreGoldButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.scaleTextSize(compactLayout?9:9));
			moreGoldButton.setTextColor(Color.parseColor("#000000"));
			moreGoldButton.setFocusable(true);
			moreGoldButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if(AppConfig.isTv){
						Toast.makeText(activity, activity.getResources().getString(R.string.function_not_support_android_tv), Toast.LENGTH_SHORT).show();
					}else {
						activity.appStorage.getBillingManager().purchaseInAppProduct(activity, "comrjswordsearchgame_hundredhints");
					}
					WordSearchBaseActivity.logEvent("Themes", "Hint 100");
				}
			});
			moreGoldButton.setBackgroundResource(R.drawable.ic_hint_ticket);
			rightLayout.addView(moreGoldButton);

			free60Button = new TextView(activity);
			free60Button.setLayoutParams(llp);
			free60Button.setGravity(Gravity.CENTER);
			free60Button.setText(R.string.hint_button_200);
			free60Button.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.scaleTextSize(compactLayout?9:9));
			free60Button.setTextColor(Color.parseColor("#000000"));
			free60Button.setFocusable(true);
			free60Button.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if(AppConfig.isTv) {
						Toast.makeText(activity, activity.getResources().getString(R.string.function_not_support_android_tv), Toast.LENGTH_SHORT).show();
					}else{
						activity.appStorage.getBillingManager().purchaseInAppProduct(activity, "comrjswordsearchgame_twohundredhints");
					}
					WordSearchBaseActivity.logEvent("Themes", "Hint 200");
				}
			});
			free60Button.setBackgroundResource(R.drawable.ic_hint_ticket);
			rightLayout.addView(free60Button);
			// On TV the buttons take focus and one listener switches the focused button to the TV
			// highlight with white text, then back to the ticket with black text.
			if(AppConfig.isTv) {
				OnFocusChangeListener focusListener;
				focusListener = new OnFocusChangeListener() {

					@Override
					public void onFocusChange(View view, boolean hasFocus) {
						if (hasFocus) {
							if (view == free30Button) {
								free30Button
										.setBackgroundResource(R.drawable.android_tv_native_ad_btn_bg_state_define);
								free30Button.setTextColor(Color.WHITE);
							} else if (view == moreGoldButton) {
								moreGoldButton
										.setBackgroundResource(R.drawable.android_tv_native_ad_btn_bg_state_define);
								moreGoldButton.setTextColor(Color.WHITE);
							} else if (view == free60Button) {
									free60Button
											.setBackgroundResource(R.drawable.android_tv_native_ad_btn_bg_state_define);
								free60Button.setTextColor(Color.WHITE);
							}
						} else {
							if (view == free30Button) {
								free30Button.setBackgroundResource(R.drawable.ic_hint_ticket);
								free30Button.setTextColor(Color.BLACK);
							} else if (view == moreGoldButton) {
								moreGoldButton
										.setBackgroundResource(R.drawable.ic_hint_ticket);
								moreGoldButton.setTextColor(Color.BLACK);
							} else if (view == free60Button) {
									free60Button
											.setBackgroundResource(R.drawable.ic_hint_ticket);
								free60Button.setTextColor(Color.BLACK);
							}
						}
					}
				};
				free30Button.setOnFocusChangeListener(focusListener);
				moreGoldButton.setOnFocusChangeListener(focusListener);
				free60Button.setOnFocusChangeListener(focusListener);
			}
			RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			rp.addRule(RelativeLayout.CENTER_IN_PARENT, 0);

			topText.setTypeface(null, Typeface.NORMAL);
			topText.setTextColor(Color.parseColor("#ffffff"));
			topText.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.scaleTextSize(compactLayout?8:10));

			bottomText.setVisibility(View.VISIBLE);
			bottomText.setText(R.string.hint_screen3_text2);
			bottomText.setTypeface(null, Typeface.BOLD);
			bottomText.setTextColor(Color.parseColor("#FED15A"));
			bottomText.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.scaleTextSize(compactLayout?8:10));

			startCountdown();
		}catch(Exception e){
			e.printStackTrace();
		}

	}

	/**
	 * Shows the free-hint or download-theme state. It cancels the countdown, replaces the
	 * right-hand button and left-hand icon, and sets the text for the current mode.
	 */
	public void showFreeHintButton() {
		TextView  freeHintButton;
		LinearLayout.LayoutParams llp;
		try {
			reviewState = false;
			if (countdownTimer != null) {
				countdownTimer.cancel();
				countdownTimer = null;
			}
			rightLayout.removeAllViews();

			freeHintButton = new TextView(activity);
			llp = new LinearLayout.LayoutParams(activity.scaleWidth(compactLayout?60:67), activity.scaleWidth(compactLayout?24:28));
			freeHintButton.setLayoutParams(llp);
			freeHintButton.setGravity(Gravity.CENTER);
			freeHintButton.setText(downloadMode?R.string.download_new_theme:R.string.hint_button_free_hint);
			freeHintButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.scaleTextSize(compactLayout?8:10));
			freeHintButton.setBackgroundResource(R.drawable.hint_btn_rounded_bg);
			freeHintButton.setTextColor(Color.parseColor("#FEFEFE"));
			if (AppConfig.isTv) {
				freeHintButton.setFocusable(true);
				freeHintButton.setOnFocusChangeListener(new OnFocusChangeListener() {

					@Override
					public void onFocusChange(View view, boolean hasFocus) {
						if (hasFocus) {
							freeHintButton.setBackgroundResource(R.drawable.android_tv_native_ad_btn_bg_state_define);
						} else {
							freeHintButton.setBackgroundResource(R.drawable.hint_btn_rounded_bg);
						}
					}
				});

			}
			freeHintButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// In download mode the click opens settings; otherwise the network is checked
					// first, and without it only the error dialog appears.
					if(downloadMode){
						activity.openSettings();
					}else {
						if (activity.isNetworkAvailable()) {
							if (actionListener != null)
								actionListener.onHintAction();
							// On a TV device the focus hook runs instead of the rewarded ad.
							if (activity.isTvDevice()) {
								activity.onFocusHook(freeHintButton, false);
							} else {
								showRewardAd();
							}
						} else {
							activity.showNetworkErrorDialog();
						}
					}
				}
			});
			rightLayout.addView(freeHintButton);

			RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			rp.addRule(RelativeLayout.CENTER_IN_PARENT);

			topText.setTypeface(null, Typeface.BOLD);
			topText.setTextColor(Color.parseColor("#ffffff"));
			topText.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.scaleTextSize(compactLayout?8:10));

			if(downloadMode){
				topText.setText(R.string.hint_screen1_download_theme_text);
				bottomText.setVisibility(View.GONE);
			}else {
				topText.setText(R.string.hint_screen1_text1);
				bottomText.setTypeface(null, Typeface.NORMAL);
				bottomText.setVisibility(View.VISIBLE);
				bottomText.setTextColor(Color.parseColor("#FED15A"));
				Spannable wordtoSpan = new SpannableString(activity.getString(R.string.hint_screen1_text2));
				// Colours the last four characters of the string with a separate accent colour.
				wordtoSpan.setSpan(new ForegroundColorSpan(Color.parseColor("#12ae8f")), wordtoSpan.length()-4, wordtoSpan.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				bottomText.setText(wordtoSpan);
				bottomText.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.scaleTextSize(compactLayout ? 8 : 10));
			}
			leftLayout.removeAllViews();
			ImageView iv = new ImageView(activity);
			llp = new LinearLayout.LayoutParams(activity.scaleWidth(compactLayout?25:30), activity.scaleWidth(compactLayout?25:30));
			iv.setLayoutParams(llp);
			iv.setBackgroundResource(downloadMode?R.drawable.ic_puzzle_download_colored:R.drawable.ic_hint);
			leftLayout.addView(iv);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Shows the review prompt: a button that creates a review prompt and marks it reviewed, a star
	 * image on the left, and the bottom line hidden.
	 */
	public void showReviewButton() {
		TextView  reviewButton;
		LinearLayout.LayoutParams llp;
		try {
			reviewState = true;
			if (countdownTimer != null) {
				countdownTimer.cancel();
				countdownTimer = null;
			}
			rightLayout.removeAllViews();
			reviewButton = new TextView(activity);
			llp = new LinearLayout.LayoutParams(activity.scaleWidth(compactLayout?60:67), activity.scaleWidth(compactLayout?24:28));
			reviewButton.setLayoutParams(llp);
			reviewButton.setGravity(Gravity.CENTER);
			reviewButton.setText(R.string.ok_sure);
			reviewButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.scaleTextSize(compactLayout?8:10));
			reviewButton.setBackgroundResource(R.drawable.hint_btn_rounded_bg);
			reviewButton.setTextColor(Color.parseColor("#FEFEFE"));
			if (AppConfig.isTv) {
				reviewButton.setFocusable(true);
				reviewButton.setOnFocusChangeListener(new OnFocusChangeListener() {

					@Override
					public void onFocusChange(View view, boolean hasFocus) {
						if (hasFocus) {
							reviewButton.setBackgroundResource(R.drawable.android_tv_native_ad_btn_bg_state_define);
						} else {
							reviewButton.setBackgroundResource(R.drawable.hint_btn_rounded_bg);
						}
					}
				});

			}
			reviewButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (activity.isNetworkAvailable()){
						if (actionListener != null)
							actionListener.onHintAction();
						WordSearchBaseActivity.logEvent("Themes", "Submit Rating");
						// The new prompt is kept in ratingDialog so getRatingDialog can return it.
						ratingDialog = new ReviewPrompt(activity);
						ratingDialog.markReviewed();
					}
					else{
						activity.showNetworkErrorDialog();
					}
				}
			});
			rightLayout.addView(reviewButton);

			RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			rp.addRule(RelativeLayout.CENTER_IN_PARENT);

			topText.setText(R.string.review_to_get_surprise);
			topText.setTypeface(null, Typeface.BOLD);
			topText.setTextColor(Color.parseColor("#ffffff"));
			topText.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.scaleTextSize(compactLayout?8:10));

			bottomText.setTypeface(null, Typeface.NORMAL);
			bottomText.setVisibility(View.GONE);
			bottomText.setTextColor(Color.parseColor("#FED15A"));
			Spannable wordtoSpan = new SpannableString(activity.getString(R.string.hint_screen1_text2));
			wordtoSpan.setSpan(new ForegroundColorSpan(Color.parseColor("#12ae8f")), wordtoSpan.length()-4, wordtoSpan.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			bottomText.setText(wordtoSpan);
			bottomText.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.scaleTextSize(compactLayout?8:10));

			leftLayout.removeAllViews();
			ImageView iv = new ImageView(activity);
			llp = new LinearLayout.LayoutParams(activity.scaleWidth(compactLayout?56:77), activity.scaleWidth(compactLayout?16:22));
			iv.setLayoutParams(llp);
			iv.setBackgroundResource(R.drawable.ic_rating_stars);
			leftLayout.addView(iv);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
}
