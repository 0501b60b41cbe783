/*
 * Adds the popups shown over the game board to the base game activity: the hint-earn dialog, the
 * hint purchase panel, the pause popup, and the theme and timer tips. Each popup stops the clock
 * while it is up, and its buttons or dismissal restart it. The "Activate PRO" option of
 * showHintEarnDialog opens showHintPurchaseLayout in the same parent, and each of that panel's
 * buttons hides the panel and starts a billing purchase. updateOrientation sets isLandscape, which
 * showPausePopup passes on to pick the popup layout.
 */
package com.garnera.wordsearchgame;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.garnera.part.ConfirmDialog;
import com.garnera.part.DialogOption;
import com.garnera.part.DialogOption.OptionResultListener;
import com.garnera.part.HintEarnPopup;

import app.core.AppConfig;
import app.core.AppConfig.Orientation;
import app.core.prefs.PrefsHelper;

/**
 * Game screens share one flag, clockRunning: it is set false while a tip, dialog or board popup
 * is up, which stops the game clock, and set back true when it is dismissed.
 */
public class GameActivity extends WordSearchBaseActivity {
	
	public boolean isLandscape = false;

	/**
	 * Built on the first showPausePopup call and reused for every later one.
	 */
	public ResumeView popupHelper = null;

	/**
	 * dismissBoardPopup removes this from boardLayout's tree observer before hiding the board.
	 */
	public ViewTreeObserver.OnGlobalLayoutListener layoutListener = null;

	public boolean clockRunning = true;

	/**
	 * Set true by the hint dialog's watch-video button; nothing in this class sets it back.
	 */
	public Boolean watchVideoChosen = false;

	/**
	 * Container that board popups slide into; when null, onFocusHook shows nothing.
	 */
	public RelativeLayout boardLayout = null;
	
	private int hintCounter = 0;
	
	/**
	 * True from the moment a hint animation starts until its end callback, and while true
	 * hintCounter is not advanced.
	 */
	public boolean isHintAnimating = false;
	
	/**
	 * Built once and reused, so its end listener is attached only once.
	 */
	Animation hintAnimation = null;
	
	/**
	 * If anything throws, the exception is swallowed and no panel appears, so the clock stopped by
	 * showHintEarnDialog stays stopped.
	 */
	private void showHintPurchaseLayout(ViewGroup parent) {
		try {
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final View layout = inflater.inflate(R.layout.hint_adblock_purchase, null);
			
			ImageView ivBg = (ImageView) layout.findViewById(R.id.ivContainerBG);
			((RequestBuilder) Glide.with(this).load(getResources().getDrawable(R.drawable.hint_adblock_layout_bg)).dontTransform()).into(ivBg);
			
			TextView tvTitle = (TextView) layout.findViewById(R.id.tvTopTitle);
			TextView tvDesc = (TextView) layout.findViewById(R.id.tvTopDesc);
			
			// The three labels match the hint counts of the product ids bought below: 50, 100 and
			// 200.
			TextView tvHintOpt1 = (TextView) layout.findViewById(R.id.tvOpt1);
			tvHintOpt1.setText("50");
			TextView tvHintOpt2 = (TextView) layout.findViewById(R.id.tvOpt2);
			tvHintOpt2.setText("100");
			TextView tvHintOpt3 = (TextView) layout.findViewById(R.id.tvOpt3);
			tvHintOpt3.setText("200");
			
			TextView tvHintOpt1Title = (TextView) layout.findViewById(R.id.tvOpt1Title);
			tvHintOpt1Title.setText("Expert Plan");
			TextView tvHintOpt1Desc = (TextView) layout.findViewById(R.id.tvOpt1Desc);
			tvHintOpt1Desc.setText("Benefit: 50 Hints");
			
			TextView tvHintOpt2Title = (TextView) layout.findViewById(R.id.tvOpt2Title);
			tvHintOpt2Title.setText("Popular Plan");
			TextView tvHintOpt2Desc = (TextView) layout.findViewById(R.id.tvOpt2Desc);
			tvHintOpt2Desc.setText("Benefit: 100 Hints");

			TextView tvHintOpt3Title = (TextView) layout.findViewById(R.id.tvOpt3Title);
			tvHintOpt3Title.setText("Platinum Plan");
			TextView tvHintOpt3Desc = (TextView) layout.findViewById(R.id.tvOpt3Desc);
			tvHintOpt3Desc.setText("Benefit: 200 Hints");
			
			TextView tvOptPurchase1 = (TextView) layout.findViewById(R.id.tvOptPurchase1);
			TextView tvOptPurchase2 = (TextView) layout.findViewById(R.id.tvOptPurchase2);
			TextView tvOptPurchase3 = (TextView) layout.findViewById(R.id.tvOptPurchase3);
			
			tvOptPurchase1.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The panel is hidden and the clock restarted before the purchase flow opens,
					// whatever the purchase outcome.
					slideOutAndHide(parent);
					clockRunning = true;
					
					appStorage.getBillingManager().purchaseInAppProduct(GameActivity.this, "comrjswordsearchgame_fiftyhints");
				}
			});
			
			tvOptPurchase2.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					slideOutAndHide(parent);
					clockRunning = true;
					
					appStorage.getBillingManager().purchaseInAppProduct(GameActivity.this, "comrjswordsearchgame_hundredhints");
				}
			});
			
			tvOptPurchase3.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					slideOutAndHide(parent);
					clockRunning = true;
					
					appStorage.getBillingManager().purchaseInAppProduct(GameActivity.this, "comrjswordsearchgame_twohundredhints");
				}
			});
			
			slideInView(parent, layout);
		} catch (Exception e) {}
	}
	
	@Override
	public void updateOrientation() {
		try {
			// With no session, no orientation is requested, but isLandscape is still computed from
			// the current configuration.
			if (session != null) {
				if (session.getDisplayMode().equals(Orientation.PORT.name())) {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				} else if (session.getDisplayMode().equals(Orientation.LANDSCAPE.name())) {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
				}
			}
			
			// A landscape configuration still yields portrait layouts when
			// AppConfig.landscapeLayoutDisabled is set.
			if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT && !AppConfig.landscapeLayoutDisabled) {
				isLandscape = true;
			} else {
				isLandscape = false;
			}
		} catch (Exception e) {
			logException(e);
		}
    }

	@Override
	public void onFocusHook(View v, boolean hasFocus) {
		try {
			// A null view only restarts the clock on focus gain; a loss of focus leaves
			// clockRunning unchanged.
			if (v == null) {
				if (hasFocus) {
					clockRunning = true;
				}
				
				return;
			}
			
			// The clock is not stopped when this popup is shown.
			HintEarnPopup p = new HintEarnPopup(this, boardLayout, null);
			
			if (boardLayout != null) {
				View popup = p.createPopupView();
				
				slideInView(boardLayout, popup);
				
				logEvent("Board", "Android TV Hint Earn Popup");
			}
		} catch (Exception e) {
			logException(e);
		}
	}
	
	public void showHintEarnDialog(final ViewGroup parent) {
		// Stopped before the try, so if the dialog fails to build nothing here restarts the clock.
		clockRunning = false;
		
		try {
			String majorMessage = getResources().getString(R.string.hint_finish);
			String minorMessage = getResources().getString(R.string.hint_tomorrow);

			DialogOption optionAdBlock = new DialogOption("Activate PRO", new OptionResultListener() {
				@Override
				public void onResult(boolean result) {
					// Neither branch restarts the clock: on a TV the toast leaves it stopped, and
					// otherwise the purchase panel's buttons restart it.
					if (isTvDevice()) {
						Toast.makeText(getApplicationContext(), getResources().getString(R.string.function_not_support_android_tv), Toast.LENGTH_SHORT).show();
					} else {
						showHintPurchaseLayout(parent);
					}
				}
			});
			
			DialogOption optionOk = new DialogOption(getResources().getString(R.string.ok), new OptionResultListener() {
				@Override
				public void onResult(boolean result) {
					clockRunning = true;
				}
			});
			
			final ConfirmDialog dialog = new ConfirmDialog(this, majorMessage, minorMessage, R.drawable.ic_earned_free_hint, optionAdBlock, optionOk);
			// This button only records the choice and leaves the clock stopped.
			dialog.addSpecialButton(new DialogOption(getResources().getString(R.string.watch_video), new OptionResultListener() {			
				@Override
				public void onResult(boolean result) {
					watchVideoChosen = true;
				}
			}));

			// Not cancelable, so the dialog can only close through one of its options.
			dialog.setCancelable(false);
			
			if (!isFinishing()) {
				dialog.show();
			}
		} catch (Exception e) {}
	}

	public void dismissBoardPopup(boolean isAnnouncement) {
		if (boardLayout != null) {
			boardLayout.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
		}
		
		// Called even when boardLayout is null.
		slideOutAndHide(boardLayout);
		
		// Announcements leave clockRunning as it is.
		if (!isAnnouncement) {
			clockRunning = true;
		}
	}

	public void animateHintButton(ImageView buttonHint) {
		try {
			if (!AppConfig.hintAnimationDisabled) {
				if (!isHintAnimating) {
					// Trace: counts go 1, 2, …, and on the 20th the button animates and the
					// counter drops to 1, so the next animation comes 19 counted calls later.
					hintCounter++;
				}
				
				// Animate the hint button once every 20 counted calls
				if (hintCounter % 20 == 0) {
					// The reset happens even when buttonHint is null, in which case the turn
					// passes with no animation.
					hintCounter = 1;
					
					if (buttonHint != null) {
						this.isHintAnimating = true;
						if (hintAnimation == null) {
							hintAnimation = createAnimation(AnimationType.HINT_BUTTON);
							hintAnimation.setAnimationListener(new Animation.AnimationListener() {
								
								@Override
								public void onAnimationStart(Animation animation) {}
								
								@Override
								public void onAnimationRepeat(Animation animation) {}
								
								@Override
								public void onAnimationEnd(Animation animation) {
									isHintAnimating = false;
								}
							});
						}
						
						buttonHint.startAnimation(hintAnimation);
					}
				}
			}
		} catch (Exception e) {
			logException(e);
		}
	}
	
	public void showPauseDialog() {
		DialogOption optionOk = new DialogOption("OK", new OptionResultListener() {
			@Override
			public void onResult(boolean result) {
				// When the listener reports true, the game_pause_dialog preference is stored as
				// false; onGamePaused runs either way.
				if (result) {
					PrefsHelper.putBoolean(GameActivity.this, "game_pause_dialog", false);
				}
				
				onGamePaused();
			}
		});
		
		final ConfirmDialog dialog = new ConfirmDialog(this, null, "This game will be paused. You may return to it at a later time.", R.drawable.ic_info_dialog, optionOk, null);
		dialog.showPlayLaterCheckBox();
		
		if (!isFinishing()) {
			dialog.show();
		}
	}
	
	public void showLetterHighlightTip() {
		try {
			// Shown once: the preference defaults to true and is written false right after, even
			// when the activity is finishing and the dialog was skipped.
			if (PrefsHelper.getBoolean(this, "board_letter_highlight_tv", true)) {
				String majorMessage = getResources().getString(R.string.tv_letter_highlight);
				
				DialogOption dismissOption = new DialogOption(getResources().getString(R.string.ok), new OptionResultListener() {
					@Override
					public void onResult(boolean result) {}
				});

				final ConfirmDialog dialog = new ConfirmDialog(this, null, majorMessage, R.drawable.ic_info_dialog, dismissOption, null);
				
				if (!isFinishing()) {
					dialog.show();
				}
				
				PrefsHelper.putBoolean(this, "board_letter_highlight_tv", false);
				
				logEvent("Board", "Android TV Board Letter Highlight Popup");
			}
		} catch (Exception e) {
			logException(e);
		}
	}

	public void showThemeMessage(String theme) {
		try {
			clockRunning = false;
			
			String info = "All words in this puzzle are in the theme " + theme + ".";
			
			SpannableString ss = new SpannableString(info);
			// 42 is the length of the prefix "All words in this puzzle are in the theme ", so the
			// bold span covers the theme name and the final period; changing the prefix text means
			// changing this offset.
			ss.setSpan(new StyleSpan(Typeface.BOLD), 42, info.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			
			DialogOption okOption =  new DialogOption("OK", new OptionResultListener() {
				@Override
				public void onResult(boolean result) {
					clockRunning = true;
				}
			});
			
			ConfirmDialog confirmDialog = new ConfirmDialog(this, null, ss, R.drawable.ic_info_dialog, okOption, null);
			// Not cancelable, so only the OK option closes it and restarts the clock.
			confirmDialog.setCancelable(false);
			
			if (!isFinishing()) {
				confirmDialog.show();
			}
		} catch (Exception e) {}
	}

	public void showTimerTip() {
		try {
			// Same pattern as the theme message: the clock stops until the only option, OK, is
			// chosen.
			clockRunning = false;
			
			DialogOption dismissOption = new DialogOption("OK", new OptionResultListener() {
				@Override
				public void onResult(boolean result) {
					clockRunning = true;
				}
			});

			String infoMessage = "You can disable the timer from Settings.";
			ConfirmDialog dialog = new ConfirmDialog(this, null, infoMessage, R.drawable.ic_info_dialog, dismissOption, null);
			dialog.setCancelable(false);
			
			if (!isFinishing()) {
				dialog.show();
			}
		} catch (Exception e) {}
	}

	public void showPausePopup(final String score, final String timeSpent, final View focusView, final String dictionaryWord) {
		// The body runs later on this thread's message queue, so the clock stops when the runnable
		// runs, not when this method is called.
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				try {
					clockRunning = false;
					
					// The helper keeps the focus view from the first call, and later ones are
					// ignored.
					if (popupHelper == null) {
						// The helper keeps the focus view from the first call, and later focus
						// views are ignored.
						popupHelper = new ResumeView(GameActivity.this, focusView);
					}
					
					// A fresh view is built on each call with the latest score, time and word.
					View parent = popupHelper.createView(score, timeSpent, dictionaryWord, isLandscape);
					
					slideInView(boardLayout, parent);
				} catch (Exception e) {
					logException(e);
				}
			}
		});
	}
	
	/**
	 * Empty here; the pause dialog's OK option calls it after updating the preference.
	 */
	public void onGamePaused() {}
	
}
