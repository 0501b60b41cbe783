/*
 * Builds the end-of-game panel view. It picks a landscape, TV or portrait layout, sizes the
 * widgets with the activity's scaling helpers, shows the score and time, and rates the game from
 * zero to three stars by the type of board activity. For the plain board it can also unlock the
 * next difficulty level, both in memory and in the database. The caller places the view taken from
 * getView. Clicks on its two containers then go to the GameOverListener, either to the menu or to
 * the next level. Going next first offers a rewarded video for hints when the network is up and an
 * ad is ready.
 */
package com.garnera.part;

import android.app.Activity;
import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garnera.UserTheme.UserThemeBoardActivity;
import com.garnera.ads.RewardedAdManager;
import com.garnera.superwordsearch.SWRDBoardActivity;
import com.garnera.wordsearchgame.BoardActivity;
import com.garnera.wordsearchgame.BoardStoryActivity;
import com.garnera.wordsearchgame.R;
import com.garnera.wordsearchgame.WordSearchBaseActivity;

import app.core.AppConfig;
import app.board.Theme;

/**
 * Listens for clicks on the menu and next containers only.
 */
public class GameOverDialog implements View.OnClickListener
{
	private WordSearchBaseActivity activity = null;
	private GameOverListener listener = null;

	private LinearLayout gameOverLayout = null, backNextLayout = null, timeSpentLayout=null;

	private TextView tvGameOverText = null, tvStarEarned = null, tvTimeSpentText=null, tvTimeSpent=null, tvScoreText=null, tvScore=null,
			tvMenu = null, tvNext = null;
	private ImageView ivWinStar = null, ivMenu = null, ivScore=null, ivTimeSpent=null, ivCompletePuzzle=null, ivNext=null;
	/**
	 * Stays 0 unless one of the rating rules sets it; 0 hides the stars-earned text.
	 */
	private byte starCount = 0;

	private int levelIndex = 0;
	/**
	 * Set to true by unlockLevel only when a level actually changed from locked.
	 */
	private boolean levelUnlocked = false;

	/**
	 * gameTime is shown as minutes and seconds and drives the star rating for story, SWRD and
	 * user-theme boards. levelScore and difficulty are used only for BoardActivity.
	 */
	public GameOverDialog(final WordSearchBaseActivity activity, int difficulty, int score,int levelScore, GameOverListener listener, int levelIndex,
			int gameTime, boolean isLandscape)
	{
		this.listener = listener;
		this.levelIndex = levelIndex;
		this.activity = activity;
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

		// isLandscape picks the landscape layout and locks the orientation. Every exit path resets it
		// to UNSPECIFIED. gameOverLayout stays null in this branch and is used only in the TV
		// branch below.
		if (isLandscape)
		{
			rootView = inflater.inflate(R.layout.gameover_landscape, null);
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		}
		else
		{
			if(AppConfig.isTv)
			{
				rootView = inflater.inflate(R.layout.game_over_for_tv, null);
				// On TV the container is made square, one screen width on each side.
				View rlContainer = rootView.findViewById(R.id.gameover_for_tv);
				rlContainer.getLayoutParams().width = AppConfig.screenWidth;
				rlContainer.getLayoutParams().height = AppConfig.screenWidth;
			}
			else
			{
				rootView = inflater.inflate(R.layout.gameover, null);
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
			gameOverLayout = (LinearLayout) rootView.findViewById(R.id.llGameOver);

		}

		timeSpentLayout = (LinearLayout) rootView.findViewById(R.id.llTimeSpent);

        tvScoreText = (TextView) rootView.findViewById(R.id.tvScoreTxt);
        tvScore = (TextView) rootView.findViewById(R.id.tvScore);

        tvTimeSpentText = (TextView) rootView.findViewById(R.id.tvTimeSpentTxt);
        tvTimeSpent = (TextView) rootView.findViewById(R.id.tvTimeSpent);

        tvGameOverText = (TextView) rootView.findViewById(R.id.tv_gameovertext);
		ivCompletePuzzle = (ImageView)rootView.findViewById(R.id.ivPuzzleComplete);
		ivWinStar = (ImageView) rootView.findViewById(R.id.iv_winstar);
		tvStarEarned = (TextView) rootView.findViewById(R.id.tvStarsEarned);
		ivTimeSpent = (ImageView) rootView.findViewById(R.id.ivTimeSpent);
		ivScore = (ImageView) rootView.findViewById(R.id.ivScore);

		ivMenu = (ImageView) rootView.findViewById(R.id.iv_menu);
		tvMenu = (TextView) rootView.findViewById(R.id.tv_menu);
		ivNext = (ImageView) rootView.findViewById(R.id.iv_next);
		tvNext = (TextView) rootView.findViewById(R.id.tv_next);

		LinearLayout.LayoutParams textParams = null;
		if (!isLandscape)
		{
			ivWinStar = (ImageView) rootView.findViewById(R.id.iv_winstar);

            if(AppConfig.isTv)
            {
                // TV uses a shorter header, smaller title text and a smaller star image than the
                // portrait phone layout below.
                gameOverLayout.getLayoutParams().height = activity.scaleHeight(60);
                tvGameOverText.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.scaleTextSize(20));
                textParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, activity.scaleHeight(26));
                textParams.setMargins(0, activity.scaleHeight(7), 0, 0);
                ivWinStar.getLayoutParams().width = activity.scaleWidth(80);
                ivWinStar.getLayoutParams().height = activity.scaleWidth(44);
            }
            else
            {
                tvGameOverText.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.scaleTextSize(34));
                textParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, activity.scaleHeight(52));
                textParams.setMargins(0, activity.scaleHeight(15), 0, 0);
                ivWinStar.getLayoutParams().width = activity.scaleWidth(140);
                ivWinStar.getLayoutParams().height = activity.scaleWidth(77);
            }

			tvGameOverText.setLayoutParams(textParams);
			tvStarEarned.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.scaleTextSize(18));
			ivCompletePuzzle.getLayoutParams().width = activity.scaleWidth(280);
			ivCompletePuzzle.getLayoutParams().height = activity.scaleWidth(35);

			LinearLayout.LayoutParams l1;
			l1 = new LinearLayout.LayoutParams(activity.scaleWidth(65), activity.scaleWidth(65));
			ivMenu.setLayoutParams(l1);
			ivNext.setLayoutParams(l1);
			tvMenu.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.scaleTextSize(16));
			tvNext.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.scaleTextSize(16));

		}
		else
		{
			backNextLayout = (LinearLayout) rootView.findViewById(R.id.ll_BackNext);
			tvGameOverText.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.scaleTextSize(18));
			textParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, activity.scaleHeight(42));
			textParams.setMargins(0, activity.scaleHeight(10), 0, 0);
			tvGameOverText.setLayoutParams(textParams);
			tvStarEarned.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.scaleTextSize(14));
			ivWinStar.getLayoutParams().width = activity.scaleWidth(150);
			ivWinStar.getLayoutParams().height = activity.scaleWidth(78);
			ivCompletePuzzle.getLayoutParams().width = activity.scaleWidth(275);
			ivCompletePuzzle.getLayoutParams().height = activity.scaleWidth(30);
			LinearLayout.LayoutParams l1;
			l1 = new LinearLayout.LayoutParams(activity.scaleWidth(45), activity.scaleWidth(45));
			// Landscape reuses the existing layout params of the puzzle image and the button row
			// and changes only their margins. The cast requires both views to sit inside a
			// LinearLayout.
			LinearLayout.LayoutParams l2 = (LinearLayout.LayoutParams) ivCompletePuzzle.getLayoutParams();
			l2.setMargins(0, activity.scaleWidth(5), 0, activity.scaleWidth(5));
			ivCompletePuzzle.setLayoutParams(l2);
			ivMenu.setLayoutParams(l1);
			ivNext.setLayoutParams(l1);
			l2 = (LinearLayout.LayoutParams) backNextLayout.getLayoutParams();
			l2.setMargins(0, 0, 0, activity.scaleWidth(5));
			backNextLayout.setLayoutParams(l2);
			tvMenu.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.scaleTextSize(14));
			tvNext.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.scaleTextSize(14));

		}
		tvGameOverText.setText(R.string.awesome);
		tvScore.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.scaleTextSize(13));
		tvScoreText.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.scaleTextSize(13));

		tvTimeSpentText.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.scaleTextSize(13));
		tvTimeSpent.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.scaleTextSize(13));

		// The score row is always filled. The time row below depends on the session's timer
		// setting.
		tvScore.setText(score + "");
		// The time row is shown only while the timer is not disabled. For example, 125 shows "2m
		// 5s", 120 shows "2m " and 0 shows an empty string.
		if(!activity.session.isDisableTimer()) {
		    int mins = gameTime/60;
		    int secs = gameTime%60;
		    String timeText = "";
		    if(mins!=0){
                timeText = mins + "m ";
            }
            if(secs!=0){
                timeText += secs + "s";
            }
            timeSpentLayout.setVisibility(View.VISIBLE);
            tvTimeSpent.setText(timeText);
        }
		if (activity instanceof BoardStoryActivity)
		{
			// Story boards need 60, 120 or 180 seconds or less for three, two or one stars. For
			// example, 90 seconds earns two stars and 200 seconds earns none.
			if (gameTime <= 60)
				starCount = 3;
			else if (gameTime <= 120)
				starCount = 2;
			else if (gameTime <= 180)
				starCount = 1;
		}
		else if ((activity instanceof SWRDBoardActivity) || (activity instanceof UserThemeBoardActivity))
		{
			// SWRD and user-theme boards double the story limits, so 300 seconds earns one star.
			if (gameTime <= 120)
				starCount = 3;
			else if (gameTime <= 240)
				starCount = 2;
			else if (gameTime <= 360)
				starCount = 1;

		}
		else
		{
			if (activity instanceof BoardActivity)
			{
				// The next level is unlocked only when levelScore reaches 280000. difficulty 0, 1 and
				// 2 map to levels 1, 2 and 3, and any other value unlocks nothing.
				if (levelScore >= 280000)
				{
					// For example, difficulty 1 with a levelScore of 300000 unlocks level 2, and
					// the rule below gives it two stars.
					switch (difficulty)
					{
						case 0:
							unlockLevel(1);
							break;
						case 1:
							unlockLevel(2);
							break;
						case 2:
							unlockLevel(3);
							break;
						default:
							break;
					}
				}

				// Here a larger levelScore earns more stars, unlike the gameTime rules. Below 150000
				// the count stays 0.
				if ((levelScore >= 150000) && (levelScore < 280000))
				{
					starCount = 1;
				}
				else if ((levelScore >= 280000) && (levelScore < 450000))
				{
					starCount = 2;
				}
				else if (levelScore >= 450000)
				{
					starCount = 3;
				}

			}
		}

		// Counts 1 to 3 pick a star drawable. Any other count hides the stars text and clears the
		// background with resource 0.
		if (starCount == 1)
		{
			ivWinStar.setBackgroundResource(R.drawable.img_star_one_gameover);
		}
		else if (starCount == 2)
		{
			ivWinStar.setBackgroundResource(R.drawable.img_star_two_gameover);
		}
		else if (starCount == 3)
		{
			ivWinStar.setBackgroundResource(R.drawable.img_star_three_gameover);
		}
		else
		{
			tvStarEarned.setVisibility(View.GONE);
			ivWinStar.setBackgroundResource(0);
		}

		// Per onClick, the level-1 container opens the menu and the level-2 container goes to the
		// next level. The menu container gets the first focus for D-pad use.
		LinearLayout levelCont = (LinearLayout) rootView.findViewById(R.id.llLevel1Container);
		levelCont.setOnClickListener(this);
		levelCont.requestFocus();
		levelCont = (LinearLayout) rootView.findViewById(R.id.llLevel2Container);
		levelCont.setOnClickListener(this);

        ivScore.getLayoutParams().width = activity.scaleWidth(25);
        ivScore.getLayoutParams().height = activity.scaleWidth(25);

        ivTimeSpent.getLayoutParams().width = activity.scaleWidth(25);
        ivTimeSpent.getLayoutParams().height = activity.scaleWidth(25);
	}

	/**
	 * Offers a video in return for hints. Both answers end with onNextLevel(false): the no button
	 * calls it at once, and the yes path calls it after the reward confirmation is accepted.
	 */
	private void showRewardDialog() {
		try {
			final Dialog dialog = new Dialog(activity);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

			dialog.setContentView(R.layout.reviewpopup);
			dialog.getWindow().setBackgroundDrawableResource(R.color.transparent);

			ImageView ivTopIcon = (ImageView) dialog.findViewById(R.id.ivTopIcon);
			ivTopIcon.setImageResource(R.drawable.ic_next_level);
			ivTopIcon.getLayoutParams().height = activity.scaleHeight(55);
			ivTopIcon.getLayoutParams().width = activity.scaleHeight(55);

			final TextView tvHeading1 = (TextView) dialog.findViewById(R.id.tvLike);
			tvHeading1.setText("Would you like to watch a video for 5 free hints?");
			final TextView tvHeading2 = (TextView) dialog.findViewById(R.id.tvShare);
			tvHeading2.setText("The hints will help you in the next game.");

			final TextView tvBtNo = (TextView) dialog.findViewById(R.id.tvBtnNo);
			final TextView tvBtnYes = (TextView) dialog.findViewById(R.id.tvBtnYes);
			tvBtnYes.setText("Yes, please");

			tvHeading1.setPadding(activity.scaleWidth(5), activity.scaleHeight(5), activity.scaleWidth(5), activity.scaleHeight(5));
			tvHeading2.setPadding(activity.scaleWidth(5), activity.scaleHeight(5), activity.scaleWidth(5), activity.scaleHeight(10));

			tvBtnYes.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					watchRewardAd();

					WordSearchBaseActivity.logEvent("Board", "Gameover reward yes");
					dialog.dismiss();
				}
			});

			tvBtNo.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					listener.onNextLevel(false);

					WordSearchBaseActivity.logEvent("Board", "Gameover reward no");
					activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
					dialog.dismiss();
				}
			});

			// On TV the yes button starts focused, and the listener below swaps backgrounds as
			// focus moves between the two buttons.
			if (AppConfig.isTv) {
				// Focus the yes button first
				tvBtnYes.requestFocus();
				tvBtnYes.setBackgroundResource(R.drawable.android_tv_native_ad_btn_bg_state_define);

				// A focused no button gets the TV state background and loses it when unfocused. A
				// focused yes button gets the ad button background and turns to the green rounded
				// background when unfocused.
				View.OnFocusChangeListener onFocusChangeListener = new View.OnFocusChangeListener() {
					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						if (hasFocus) {
							if (v == tvBtNo) {
								tvBtNo.setBackgroundResource(R.drawable.android_tv_bg_state_define);
							} else if (v == tvBtnYes) {
								tvBtnYes.setBackgroundResource(R.drawable.android_tv_native_ad_btn_bg_state_define);
							}
						} else {
							if (v == tvBtNo) {
								tvBtNo.setBackground(null);
							} else if (v == tvBtnYes) {
								tvBtnYes.setBackgroundResource(R.drawable.btn_rounded_bg_green);
							}
						}
					}
				};

				tvBtNo.setOnFocusChangeListener(onFocusChangeListener);
				tvBtnYes.setOnFocusChangeListener(onFocusChangeListener);
			}

			// Cancelling with back only closes the dialog; it calls no listener method and leaves
			// the orientation as it is.
			dialog.setCancelable(true);

			if (!activity.isFinishing()) {
				// On API 19 and later, off TV, the activity window is made non-focusable while the
				// dialog opens and the stored system UI flags are applied again. This keeps the
				// activity's immersive bar state from being reset, and focus is restored right
				// after show.
				if (Build.VERSION.SDK_INT >= 19 && !AppConfig.isTv) {
					activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
							WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
					activity.getWindow().getDecorView().setSystemUiVisibility(AppConfig.uiVisibilityFlags);
					dialog.show();
					activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

				} else
					dialog.show();
			}

			WordSearchBaseActivity.logEvent("Board", "Gameover reward dialog show");
		}
		catch(Exception e)
		{
			WordSearchBaseActivity.logException(e);
		}
	}

	/**
	 * Does nothing unless the rewarded ad is ready. When the ad grants a reward, the callback adds
	 * hints and shows a confirmation that cannot be cancelled; its OK button moves on to the next
	 * level and resets the orientation.
	 */
	private void watchRewardAd() {
		try {
			// Show ad if loaded
			if (RewardedAdManager.isRewardedAdReady(activity.getResources().getString(R.string.reward_ad_unit_id))) {
				RewardedAdManager.RewardGrantedCallback callback = new RewardedAdManager.RewardGrantedCallback() {
					@Override
					public void onRewardGranted(String rewardedAdUnitId, Integer rewardAmount) {

						int total = 0;
						if (rewardAmount > 0) {
							// Five hints are added only for a positive reward amount; for example,
							// 3 hints become 8.
							total = activity.getHintCount() + 5;
							activity.setHintCount(total);
						}

						String title = activity.getResources().getString(R.string.you_have_got_free_hints);
						String message = "You now have " + total + " hints.";

						DialogOption okOption = new DialogOption(activity.getResources().getString(R.string.ok), new DialogOption.OptionResultListener() {
							@Override
							public void onResult(boolean optionResult) {
								listener.onNextLevel(false);
								activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
							}
						});


						ConfirmDialog confirmDialog = new ConfirmDialog(activity, title, message, R.drawable.ic_earned_free_hint, okOption, null);
						confirmDialog.setCancelable(false);

						if (!activity.isFinishing()) {
							confirmDialog.show();
						}
					}
				};

				// The same ad unit id resource is used for the readiness check and for showing the
				// ad.
				RewardedAdManager.showRewardedAd(activity.getResources().getString(R.string.reward_ad_unit_id), callback);
			}
		} catch (Exception ex) {
			WordSearchBaseActivity.logException(ex);
		}
	}

	/**
	 * Assigned once in the constructor from whichever layout was chosen there.
	 */
	View rootView;

	/**
	 * Logs an analytics event on every call, not only the first.
	 */
	public View getView()
	{
        WordSearchBaseActivity.logEvent("Board", "Gameover popup");
		return rootView;
	}

	/**
	 * Level num of the theme is unlocked only once: in memory and in the database. levelUnlocked
	 * becomes true only when it was still locked. Errors such as an out-of-range index are logged
	 * and otherwise ignored.
	 */
	public void unlockLevel(int num)
	{
		try
		{
			// Works on the puzzle group at levelIndex. num is the position in that group's level
			// array, 1 to 3 when called from the constructor.
			if (activity.appStorage.getPuzzleGroups().get(levelIndex).levels[num].locked)
			{
				activity.appStorage.getPuzzleGroups().get(levelIndex).levels[num].locked = false;

				// Saves the change under the group's id and the level number, so the unlock lasts
				// beyond this session.
				activity.appStorage.getDbHelper().setLevelLock(activity.appStorage.getPuzzleGroups().get(levelIndex).id, num, 0);
				levelUnlocked = true;
			}
		}
		catch (Exception e)
		{
			WordSearchBaseActivity.logException(e);
		}
	}

	@Override
	public void onClick(View v)
	{
		// The click sound plays for every click before it is routed, including ids that match no case.
		activity.session.playSound(AppConfig.clickSound);
		switch (v.getId())
		{
			// Online with a ready ad, the reward dialog is shown in place of advancing. Otherwise
			// the listener is told to go to the next level with the online state.
			case R.id.llLevel2Container:
				if (activity.isNetworkAvailable())
				{
                    WordSearchBaseActivity.logEvent("Board", "Gameover next online");
					if (RewardedAdManager.isRewardedAdReady(activity.getResources().getString(R.string.reward_ad_unit_id))) {
						showRewardDialog();
					}
					else {
						listener.onNextLevel(true);
						activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
					}
				}
				else
				{
					WordSearchBaseActivity.logEvent("Board", "Gameover offline");
					listener.onNextLevel(true);
					activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
				}
				break;

			case R.id.llLevel1Container:
				listener.onMenu();
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
				break;
		}
	}

	/**
	 * Implemented by the board screen that hosts the panel; the dialog never dismisses itself and
	 * leaves that to the listener.
	 */
	public interface GameOverListener
	{
		/**
		 * isOnline is true when the next click found no ready ad, whether online or offline, and
		 * false after either answer in the reward dialog.
		 */
		public void onNextLevel(boolean isOnline);

		public void onMenu();
	}
}
