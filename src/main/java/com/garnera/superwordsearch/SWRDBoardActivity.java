/*
 * Runs one word-search board: it builds the phone-portrait, landscape or TV layout, loads a
 * puzzle's letter grid and word list from the stored game config, then tracks time, score, hints
 * and found words until every word is found. onCreate calls setupLayout, which binds fresh views
 * and creates a new WordSearchView; init then calls applyThemeAndLayout, which sizes the views,
 * registers listeners and calls loadBoard, and onBoardReady attaches the view once per layout.
 * Each found word updates the counters and label and then plays a score-tip animation, and the end
 * of that animation calls onBoardComplete, which acts only once boardFinished is set. State is
 * shared through static AppConfig fields such as hintActive, activeHintIndex, wordCount, hintJson,
 * cellSize and boardSize. Navigation choices pass through onMessageHook string keys, either
 * directly or after an interstitial.
 */
package com.garnera.superwordsearch;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.plattysoft.leonids.ParticleSystem;
import com.garnera.ads.BannerAdManager;
import com.garnera.ads.InterstitialAdHelper;
import com.garnera.ads.InterstitialAdManager;
import com.garnera.ads.NativeAdContainer;
import com.garnera.part.AdsStatusChecker;
import com.garnera.part.ConfirmDialog;
import com.garnera.part.DialogOption;
import com.garnera.part.GameOverDialog;
import com.garnera.part.HintPanel;
import com.garnera.part.ReviewPrompt;
import com.garnera.wordsearchgame.GameActivity;
import com.garnera.wordsearchgame.ParticleAnimationActivity;
import com.garnera.wordsearchgame.R;
import com.garnera.wordsearchgame.ResumeView;
import com.garnera.wordsearchgame.WordSearchBaseActivity;

import app.board.ThemeInfo;
import app.core.AppConfig;
import app.core.BoardAdHelper;
import app.games.GoogleSignInHelper;
import app.core.prefs.PrefsHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives callbacks from the board view (word found, board ready, wrong selection) and from the
 * game-over dialog. Every view field below is rebound by bindViews each time the layout is
 * rebuilt, so references held across a rotation go stale.
 */
public class SWRDBoardActivity extends GameActivity
		implements WordSearchView.WordSelectionListener, GameOverDialog.GameOverListener, View.OnTouchListener {
	/**
	 * Banner container on phones; the TV layout hides it and shows the two native ad slots
	 * instead.
	 */
	private LinearLayout adTabLayout = null;
	private LinearLayout themeLayout = null;
	/**
	 * Bound only in the TV layout. They also take focus when the D-pad cursor leaves the board on
	 * the left or right.
	 */
	private LinearLayout nativeAdLeft = null;
	private LinearLayout nativeAdRight = null;
	private TextView scoreText = null;
	private TextView timerText = null;
	private TextView themeText = null;
	private TextView wordsFoundText = null;
	private TextView scoreTipText = null;

	/**
	 * Id of the level being played. onCreate reads it through the session index passed in the
	 * intent, and openNextBoard replaces it with nextBoardId.
	 */
	private int levelId = 0;

	String themeName;
	/**
	 * Set by loadBoardStats; a value of 0 means there is no next board, and openNextBoard then
	 * ends the game instead of loading one.
	 */
	private int nextBoardId = 0;
	private RelativeLayout containerLayout;
	private RelativeLayout measureContainer;
	RelativeLayout bottomAdLayout;
	private RelativeLayout wordBoardLayout = null;
	private RelativeLayout boardBody = null;
	private RelativeLayout hintLayout = null;
	private RelativeLayout boardBodyContainer = null;
	private RelativeLayout mainContainer = null;
	private RelativeLayout.LayoutParams hintLayoutParams = null;
	private RelativeLayout scoreTipsLayout = null;
	private RelativeLayout overlayLayout = null;
	private LinearLayout wordContainer = null;
	private LinearLayout timerLayout = null;
	private View dividerView = null;
	private View view1 = null;
	private View view2 = null;
	private View focusView = null;
	/**
	 * Display parts of elapsedTime. loadBoard splits them out from the saved seconds, and each
	 * timer tick advances them.
	 */
	private int hours;
	private int minutes;
	private int seconds;
	private ImageButton actionButton = null;
	private ImageButton menuButton = null;
	private TextView timerTitle = null;
	private ImageView pauseButton;
	private ImageView hintButton;
	private GameBoard gameBoard = null;
	private GameSettings gameSettings = null;
	private WordSearchView boardView = null;
	private boolean boardFinished = false;
	/**
	 * While true, onScreenRotated returns without rebuilding. It follows boardFinished on
	 * completion and is cleared when a board loads.
	 */
	private boolean skipUpdate = false;
	/**
	 * Guards onBoardReady so the current WordSearchView is added to boardBody only once per
	 * layout.
	 */
	private boolean boardAdded = false;

	private GameOverDialog gameOverDialog = null;

	/**
	 * Both vectors are indexed like the board's word list: slot i is word i's label and its row.
	 * They are cleared before loadBoard refills them.
	 */
	private Vector<TextView> wordViews = new Vector<TextView>();
	private Vector<LinearLayout> wordRows = new Vector<LinearLayout>();

	private int wordsFound = 0;
	/**
	 * 0 shows unfound words with their real spelling; any other value shows them scrambled until
	 * revealed.
	 */
	int puzzleMode = 1;
	private NativeAdContainer nativeAdContainer = null;
	private BoardAdHelper boardAdHelper = null;
	InterstitialAdManager interstitialAdManager;
	/**
	 * The puzzle's words, split from AppConfig.hintKeys. Its length is the total shown in "Words
	 * Found n/total".
	 */
	String[] words = null;
	InterstitialAdHelper interstitialAdHelper;
	private boolean loadPending = true;
	/**
	 * True until onRestart runs, so init builds the board only on the first start and not on a
	 * return from another screen.
	 */
	private boolean initPending = true;

	int hintReward = 0;
	Activity activity = null;
	/**
	 * Set in onStop unless a video or review was chosen. The next init consumes it to show the
	 * pause popup.
	 */
	private boolean stoppedWhileAway = false;
	private ReviewPrompt reviewPrompt = null;


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Passes the result to the sign-in helper before the superclass sees it.
		GoogleSignInHelper.getInstance(this).onActivityResult(requestCode, resultCode, data, null);
		super.onActivityResult(requestCode, resultCode, data);
		// 10004 is the request code goPauseScreen uses to open the pause screen, so the dictionary
		// input is cleared on return from it.
		if (requestCode == 10004 && popupHelper != null)
			popupHelper.clearDictionaryInput();
	}

	/**
	 * Applies only to phones in portrait. If the board reports a width greater than the space
	 * measured for the ad, the excess is stored in boardReductionPercent and the layout is rebuilt.
	 * boardDpWidth stays 0 until the delayed measurement in applyThemeAndLayout, so earlier
	 * reports are ignored.
	 */
	@Override
	public void onScreenHook(final int boardWidth) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				try {
					if (!AppConfig.largeScreen) {
						if (!isLandscape && boardDpWidth > 0 && boardWidth > boardDpWidth) {
							// Example: the board reports 340 while 320 dp were measured, so
							// boardReductionPercent becomes 20 and the layout is rebuilt with the
							// smaller board.
							AppConfig.boardReductionPercent = boardWidth - boardDpWidth;
							onScreenRotated();
						}
					}
				}
				catch (Exception e) {
					logException(e);
				}
			}
		});
	}

	@Override
	public void onHintsGranted(boolean purchased, int hintReward) {
		// Adds the granted amount to the hint count instead of replacing it.
		this.hintReward = hintReward;
		setHintCount(getHintCount()+this.hintReward);
	}
	@Override
	public void onAdFreeGranted() {
	}

	@Override
	public void onKeyHook(int keyCode, KeyEvent event) {
		try {

			// On TV the D-pad moves a one-cell cursor in pixel units. The cursor holds a cell's
			// top-left corner, from 0 to boardSize - cellSize. Moving past an edge hands focus to
			// the neighbouring view, removes the overlay and parks the cursor one cell outside.
			// Example with cellSize 100: LEFT from x 0 parks x at -100, and the next RIGHT brings
			// it back to 0.
			if (AppConfig.isTv) {
				if (boardBody.isFocused()) {
					switch (keyCode) {
						case KeyEvent.KEYCODE_DPAD_LEFT:
							cursorX -= AppConfig.cellSize;
							// The cursor may still be parked below the board after leaving it
							// downwards, so Y is pulled back onto the last row before moving
							// sideways.
							if (cursorY > AppConfig.boardSize - AppConfig.cellSize) {
								cursorY = AppConfig.boardSize - AppConfig.cellSize;
							}
							if (cursorX < 0) {
								nativeAdLeft.requestFocus();
								boardBody.removeView(focusLayout);
								cursorX = -AppConfig.cellSize;
								break;

							}
							moveSelectionFocus(cursorX, cursorY);
							break;
						case KeyEvent.KEYCODE_DPAD_RIGHT:
							cursorX += AppConfig.cellSize;
							if (cursorY > AppConfig.boardSize - AppConfig.cellSize) {
								cursorY = AppConfig.boardSize - AppConfig.cellSize;
							}

							if (cursorX > AppConfig.boardSize - AppConfig.cellSize) {
								nativeAdRight.requestFocus();
								boardBody.removeView(focusLayout);
								cursorX = AppConfig.boardSize;
								break;

							}
							moveSelectionFocus(cursorX, cursorY);
							break;
						case KeyEvent.KEYCODE_DPAD_UP:
							cursorY -= AppConfig.cellSize;

							// X may be parked outside the board after a left or right exit, so it
							// is clamped to the first or last column before moving vertically.
							if (cursorX > AppConfig.boardSize - AppConfig.cellSize) {
								cursorX = AppConfig.boardSize - AppConfig.cellSize;
							} else if (cursorX < 0) {
								cursorX = 0;
							}
							if (cursorY < 0) {
								wordContainer.requestFocus();
								wordContainer.setBackgroundResource(R.drawable.android_tv_bg_state_define);
								boardBody.removeView(focusLayout);
								cursorY = - AppConfig.cellSize;
								break;

							}
							moveSelectionFocus(cursorX, cursorY);
							break;
						case KeyEvent.KEYCODE_DPAD_DOWN:
							cursorY += AppConfig.cellSize;
							if (cursorX > AppConfig.boardSize - AppConfig.cellSize) {
								cursorX = AppConfig.boardSize - AppConfig.cellSize;
							} else if (cursorX < 0) {
								cursorX = 0;
							}
							if (cursorY > AppConfig.boardSize - AppConfig.cellSize) {
								hintButton.requestFocus();
								hintButton.setImageResource(R.drawable.android_tv_bg_state_define);
								boardBody.removeView(focusLayout);
								cursorY = AppConfig.boardSize;
								break;

							}
							moveSelectionFocus(cursorX, cursorY);
							break;
						// Selection takes two presses. The first press records the start cell and
						// starts a touch in the board view (dragMode 1). The second records the
						// end cell and submits the line from start to end, then returns to
						// dragMode 0. Any other mode value resets all drag coordinates.
						case KeyEvent.KEYCODE_DPAD_CENTER:
						case KeyEvent.KEYCODE_ENTER:
							if (dragMode == 0) {
								// Presses while the cursor is parked outside the board are
								// ignored.
								if (cursorX >= 0 && cursorX < AppConfig.boardSize && cursorY >= 0 && cursorY < AppConfig.boardSize) {
									dragStartX = cursorX;
									dragStartY = cursorY;
									boardView.handleTouch(cursorX, cursorY, 0, 0, true);
									dragMode = 1;
								}
							} else if (dragMode == 1) {
								if (cursorX >= 0 && cursorX < AppConfig.boardSize && cursorY >= 0 && cursorY < AppConfig.boardSize) {
									dragEndX = cursorX;
									dragEndY = cursorY;
									moveSelectionFocus(dragEndX, dragEndY);
									boardView.handleTouch(dragStartX, dragStartY, dragEndX, dragEndY, false);
									dragMode = 0;
								}
							} else {
								dragMode = 0;
								dragStartX = 0;
								dragEndX = 0;
								dragStartY = 0;
								dragEndY = 0;
							}

							break;
						default:
							break;
					}

				} else {
					// With focus off the board, the pause button and the dictionary field get
					// their focused backgrounds.
					if(pauseButton.isFocused()){
						pauseButton.setImageResource(R.drawable.android_tv_bg_state_define);
					}
					if(getCurrentFocus() != null) {
						if (getCurrentFocus() == findViewById(R.id.et_dictionary)) {
							getCurrentFocus().setBackgroundResource(R.drawable.rounded_white_corner_dic);
						}
					}
				}
			}
			// Back first closes the bottom popup if it is open, on TV giving focus back to the
			// view remembered in onPauseClicked. Otherwise a finished board leaves through
			// onGamePaused, and an unfinished one shows the pause dialog. If the game_pause_dialog
			// preference is off, it leaves at once.
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				if (boardLayout.getVisibility() == View.VISIBLE) {
					if (AppConfig.isTv && focusView != null) {
						focusView.requestFocus();
					}

					dismissBoardPopup(boardFinished);
				} else {
					if (boardFinished) {
						onGamePaused();
					}
					else {
						boolean showDialog = PrefsHelper.getBoolean(activity, "game_pause_dialog", true);
						if (!showDialog) {
							onGamePaused();
							return;
						}
						if(!isFinishing())
							showPauseDialog();
					}
				}
			}

		} catch (Exception e) {
			logException(e);
			// Any failure during key handling sends the user to the splash screen.
			openSplashScreen();
		}
	}
	@Override
	public void onPuzzleComplete(boolean boardFinished)
	{
		this.boardFinished = boardFinished;
		// skipUpdate follows completion, so a rotation after the board is solved does not rebuild
		// it.
		skipUpdate = boardFinished;
		AppConfig.boardCompleted = true;
	}
	@Override
	public void onNextLevel(boolean isLevelComplete)
	{
		// The popup is closed before the next-board flow, which may show an interstitial or load a
		// new board.
		dismissBoardPopup(true);
		openNextBoardFlow(isLevelComplete);
	}

	/**
	 * For a completed level an interstitial is shown under the key "openNextBoard", the same key
	 * that onMessageHook handles. With no helper, or when the level is not complete, the message
	 * is handled directly.
	 */
	private void openNextBoardFlow(boolean isLevelComplete) {
		AppConfig.skipPause=true;
		if (isLevelComplete) {
			if(interstitialAdManager != null)
				interstitialAdManager = InterstitialAdManager.getInstance(this);
			if(interstitialAdHelper != null){
				interstitialAdHelper.showInterstitial("openNextBoard");
			}else{
				onMessageHook("openNextBoard");
			}
		} else {
			onMessageHook("openNextBoard");
		}
	}

	@Override
	public void onMenu()
	{
		// Same pattern as the next-board flow, using the "onMenu" key.
		if(interstitialAdHelper != null){
			interstitialAdHelper.showInterstitial("onMenu");
		}else{
			onMessageHook("onMenu");
		}
	}


	@Override
	public void onGamePaused(){
		// skipPause is set before leaving. The screen count is set to the manager's own
		// count-to-load value before the "goBackScreen" interstitial is requested. With no
		// manager, nothing further happens here.
		AppConfig.skipPause=true;
		if(interstitialAdManager != null)
			interstitialAdManager = InterstitialAdManager.getInstance(this);
		if(interstitialAdManager != null){
			interstitialAdManager.setScreenCount(interstitialAdManager.getScreenCountToLoad());
			interstitialAdManager.showInterstitialAd("goBackScreen");
		}
	}

	@Override
	public void onMessageHook(String message) {
		// Dispatches the navigation keys used by the ad flows and dialogs. Unknown keys are
		// ignored.
		switch (message) {
			case "goBackScreen":
				finish();
				overridePendingTransition(R.anim.slideinfromleft, R.anim.slideouttoright);
				break;
			case "onMenu":
				closeWithTransition();
				break;
			case "openNextBoard":
				try {
					// Completion flags and the tone index are reset first, so the next board
					// starts as unfinished.
					boardFinished = false;
					skipUpdate = false;
					soundIndex = 0;
					// No next board: the game is marked finished and exits through the back-screen
					// flow.
					if (nextBoardId == 0) {
						boardFinished = true;
						onGamePaused();
						break;
					}
					// storedPuzzleLoaded is cleared so loadBoard looks up the puzzle id for the
					// new level. The old lines, word labels, rows and reveal tracking are dropped
					// before the reload refills them.
					storedPuzzleLoaded = false;
					gameBoard.reset();
					if (boardView != null) {
						boardView.clearLines();
					}
					clearWordContainer();
					levelId = nextBoardId;
					revealCount = 0;
					wordViews.clear();
					wordRows.clear();
					revealedIndices.clear();
					loadBoard();
				} catch (Exception e) {
					// A failure while switching boards restarts the app.
					restartApp();
				}
				break;
			case "goPauseScreen":
				AppConfig.pauseActivityClass = ResumeView.class;
				// Launched for a result with request code 10004, which onActivityResult checks.
				pendingIntent = new Intent(this, AppConfig.pauseActivityClass);
				pendingIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				pendingIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivityForResult(pendingIntent, 10004);
				overridePendingTransition(R.anim.slideinfromright, R.anim.slideouttoleft);
				break;
			case "goGameOverDialog":
				if (!isFinishing()) {
					showGameOverDialog();
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Set by findFirstWrongWord when some unfound word's label differs from its name, which means
	 * the label still shows the scrambled spelling.
	 */
	private	boolean hasWrongWord=false;
	/**
	 * True when no scrambled label remains, so a hint marks a letter on the board instead of
	 * unscrambling a label.
	 */
	private boolean allFound = false;
	boolean hintShown = false;
	private int cursorX = 0;
	private int cursorY = 0;
	private int dragStartX = 0;
	private int dragStartY = 0;
	private int dragEndX = 0;
	private int dragEndY = 0;
	/**
	 * 0 waits for a start cell; 1 means a start cell is chosen and the next press ends the
	 * selection.
	 */
	private int dragMode=0;
	private int hintWordIndex = -1;
	/**
	 * Indices of words whose scrambled labels were replaced by their real names. loadBoard shows
	 * these words unscrambled.
	 */
	private List<Integer> revealedIndices = new ArrayList<>();
	View hintLetterView = null;
	/**
	 * The TV cursor overlay. moveSelectionFocus replaces it on every move.
	 */
	private RelativeLayout focusLayout = null;

	/**
	 * Registers the board view's hint callbacks. onHintShown draws a pulsing marker at the given
	 * board pixel, a dot beside the hinted word's label and an underline on that label. The
	 * hintShown flag blocks a second marker until onHintClear removes all three.
	 */
	public void setHintListener()
	{
		try{
			hintShown = false;

			boardView.setOnHintLetterListener(new WordSearchView.HintListener() {

				@Override
				public void onHintShown(final int x, final int y)
				{
					try{
						if (!hintShown) {
							hintShown = true;
							hintLayout = new RelativeLayout(SWRDBoardActivity.this);
							hintLayout.setBackgroundResource(R.drawable.round_hint);
							hintLayout.setAlpha(.7f);
							// The marker is lineWidth square. Its margins pull it up and left of
							// the point by a scaled amount that depends on landscape, TV, large
							// screen and whether the grid has 9 columns.
							int hintLayoutSize = AppConfig.lineWidth;
							RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(hintLayoutSize, hintLayoutSize);

							if (isLandscape) {
								if(AppConfig.gridColumns == 9) {
									params.setMargins(x-scaleWidth(AppConfig.largeScreen ? 9 :11), y-scaleWidth(AppConfig.largeScreen ? 9 :11), 0, 0);
								}else{
									params.setMargins(x-scaleWidth(AppConfig.largeScreen ? 6 : 7), y-scaleWidth(AppConfig.largeScreen ? 6 : 7),0, 0);
								}
							} else if(AppConfig.isTv){
								if(AppConfig.gridColumns == 9){
									params.setMargins(x-scaleWidth(6), y-scaleWidth(6), 0, 0);
								}else {
									params.setMargins(x - scaleWidth(5), y - scaleWidth(5), 0, 0);
								}
							}else{
								if(AppConfig.gridColumns == 9){
									params.setMargins(x-scaleWidth(11), y-scaleWidth(11), 0, 0);
								}else{
									params.setMargins(x-scaleWidth(9), y-scaleWidth(9), 0, 0);
								}
							}

							if (boardBody != null) {
								boardBody.removeView(hintLayout);
								boardBody.addView(hintLayout, params);
							}
							hintLayout.startAnimation(createAnimation(WordSearchBaseActivity.AnimationType.HINT));

							// The dot is added only once word rows exist. It goes into the row at
							// AppConfig.activeHintIndex, the same index used for the underline.
							if (wordRows.size() > 0) {
								hintLetterView = new View(SWRDBoardActivity.this);
								hintLetterView.setBackgroundResource(R.drawable.round_hint);
								wordRows.get(AppConfig.activeHintIndex).removeView(hintLetterView);
								LinearLayout.LayoutParams letterParams = new LinearLayout.LayoutParams(
										scaleWidth(7),
										scaleWidth(7));
								letterParams.setMargins(scaleWidth(5),scaleWidth(5),0,0);
								wordRows.get(AppConfig.activeHintIndex).addView(hintLetterView, letterParams);
								hintLetterView.startAnimation(createAnimation(WordSearchBaseActivity.AnimationType.HINT));
							}
							TextView underlineTextView = wordViews.get(AppConfig.activeHintIndex);
							underlineTextView.setPaintFlags(underlineTextView
									.getPaintFlags()
									| Paint.UNDERLINE_TEXT_FLAG);
							// On TV the cursor jumps to the hint: subtracting half a cell from the
							// point gives the top-left corner, e.g. x 250 with cellSize 100 gives
							// 200.
							if (AppConfig.isTv) {
								boardBody.requestFocus();
								cursorX = x - AppConfig.cellSize / 2;
								cursorY = y - AppConfig.cellSize / 2;
								moveSelectionFocus(cursorX, cursorY);
							}
						}
					}catch(Exception e){
						logException(e);
					}
				}

				@Override
				public void onHintClear()
				{
					// Undoes onHintShown: it stops the animations, removes the board marker and
					// the label dot, clears the underline and allows a new marker.
					try{
						if (hintLayout != null)
							hintLayout.clearAnimation();
						if (boardBody != null)
							boardBody.removeView(hintLayout);
						if (hintLetterView != null){
							hintLetterView.clearAnimation();
							wordRows.get(AppConfig.activeHintIndex).removeView(hintLetterView);
						}

						hintShown = false;
						TextView underlineTextView = wordViews.get(AppConfig.activeHintIndex);
						underlineTextView.setPaintFlags(underlineTextView
								.getPaintFlags()
								& (~Paint.UNDERLINE_TEXT_FLAG));
					}catch(Exception e){
						logException(e);
					}
				}
			});
		}catch(Exception e){

			logException(e);
		}
	}

	private Timer gameTimer = null;


	@Override
	public void onDestroyHook() {
		// Stops the tick task before the views it writes to are released.
		if (gameTimer != null) {
			gameTimer.cancel();
			gameTimer = null;
		}
		releaseViews();

		boardView = null;
		solvedPositions = null;
		// The board bitmap is held statically in AppConfig. Recycling and clearing it here stops
		// it from outliving the activity.
		if(AppConfig.boardBitmap != null) {
			AppConfig.boardBitmap.recycle();
			AppConfig.boardBitmap = null;
		}
		scoreTipsLayout = null;
		scoreTipText = null;
		// On TV the native ads loaded into the side slots are destroyed with the activity.
		if(nativeAdContainer != null)
			nativeAdContainer.destroyAd();
	}

	private int soundIndex = 0;
	/**
	 * Points shown in the floating score tip for the last found word.
	 */
	private int scoreTip = 0;
	private int score = 0;
	private ScaleAnimation scaleAnimation = null;
	SharedPreferences prefs = null;
	private BannerAdManager bannerAdManager = null;
	/**
	 * Phones attach the shared banner to adTabLayout. TV loads one native ad into each side slot,
	 * each with its own ad unit string.
	 */
	private void loadAds()
	{
		if(!AppConfig.isTv) {
			if(bannerAdManager == null)
				bannerAdManager = BannerAdManager.getInstance(this);
			bannerAdManager.attachToContainer(adTabLayout);
		} else {
			nativeAdContainer = new NativeAdContainer(this);
			nativeAdContainer.loadNativeAd(nativeAdLeft, getResources().getString(
					R.string.native_left_ad_unit_id));
			nativeAdContainer.loadNativeAd(nativeAdRight, getResources().getString(
					R.string.native_right_ad_unit_id));
		}
	}

	private void releaseViews()
	{
		// Drops the view references so the destroyed layout is not kept alive, and empties the
		// word container first.
		boardBody = null;
		if (wordContainer != null) {
			wordContainer.removeAllViews();
			wordContainer = null;
		}
		themeText = null;
		scoreText = null;
		timerText = null;
		actionButton = null;
		view1 = null;
		view2 = null;
	}
	/**
	 * Free space for ads in dp, measured one second after the layout is built. It stays 0 until
	 * then, and onScreenHook ignores reports while it is 0.
	 */
	private int boardDpWidth = 0;
	/**
	 * Runs at the end of every score-tip animation but acts only once boardFinished is set. It
	 * stops the clock, adds the time bonus, saves, counts completions and shows the game-over
	 * dialog, with a review prompt from the tenth counted completion on.
	 */
	private void onBoardComplete()
	{
		try{
			if (boardFinished) {
				boolean showAd = true;
				if (gameTimer != null) {
					gameTimer.cancel();
					gameTimer = null;
				}
				refreshScoreAndButtons();
				int completionSecond = elapsedTime;
				int reduction = -1;
				if (!session.isDisableTimer()) {
					// Counts started 30-second blocks beyond the first. Example: 95 s becomes 65,
					// 35, 5, -25, so reduction is 3 and the bonus is 8000 - 1500 = 6500. Up to 30
					// s earns the full 8000. Past 510 s the bonus is negative and lowers the
					// score. With the timer disabled no bonus is added.
					do {
						completionSecond = completionSecond - 30;
						reduction++;
					} while (completionSecond > 0);
					score += 8000 - (reduction * 500);
				}
				if (score < 0)
					score = 0;
				updateScoreOnUi();
				session.playSound(AppConfig.gameOverSound);
				saveBoardState(false);
				// While no review is recorded, puzzleComplete counts up and stops being written
				// once the next value would reach 10. From then on every completion computes 10
				// and gets the review prompt. puzzleComplete_1 counts every completion without a
				// limit.
				boolean review = prefs.getBoolean("reviewStatus", false);
				if (!review) {
					int puzzleComplete = prefs.getInt("puzzleComplete", 0) + 1;
					if (puzzleComplete >= 10) {
						showAd = false;
					} else {
						prefs.edit().putInt("puzzleComplete", puzzleComplete).commit();
					}
					puzzleComplete = prefs.getInt("puzzleComplete_1", 0);
					prefs.edit().putInt("puzzleComplete_1", ++puzzleComplete).commit();
				}

				// Both branches show the game-over dialog. The review branch also opens the
				// prompt, and submitting it sets watchVideoChosen so onStop does not flag a pause.
				if(!isFinishing()) {
					if (showAd)
						showGameOverDialog();
					else {
						showGameOverDialog();
						if (reviewPrompt == null)
							reviewPrompt = new ReviewPrompt(this);
						reviewPrompt.showReviewDialog(new ReviewPrompt.ReviewCallback() {
							@Override
							public void onSubmit() {
								watchVideoChosen = true;
							}
						});
					}
				}


				logEvent("Board", "Board Complete");
			}
		}catch(Exception e){
		}
	}
	/**
	 * Saves this level as the last theme played for the current language, then reads the theme
	 * name, mode and puzzle settings. It builds the GameBoard and feeds the board view before
	 * creating the word labels and restoring time and score. Any failure opens the splash screen.
	 */
	private void loadBoard()
	{
		try{
			PrefsHelper.putInt(this, "last_theme_played_swrd_"+session.getLanguage2(), levelId);
			setHintListener();
			themeName = appStorage.getGameConfig().getThemeName(levelId);
			puzzleMode = appStorage.getGameConfig().getPuzzleMode(levelId);
			themeText.setText(themeName);
			themeText.setSingleLine(true);
			// A restored puzzle keeps its puzzleId; otherwise the level's configured puzzle id is
			// used.
			if(!storedPuzzleLoaded)
				puzzleId = appStorage.getGameConfig().getPuzzleId(levelId);
			// The hint JSON's val_word is an array of letter arrays. Each inner array is joined
			// into one word and the words are separated by commas. Example:
			// [["C","A","T"],["D","O","G"]] gives "CAT,DOG", and deleteCharAt drops the last
			// comma.
			if(puzzleId != null && puzzleId.length() != 0) {
				gameSettings = appStorage.getGameConfig().getSettings(levelId, Integer.parseInt(puzzleId));
				JSONObject json = new JSONObject(gameSettings.hint);
				JSONArray col = json.optJSONArray("val_word");
				StringBuilder hints = new StringBuilder();
				int intRow = col.length();
				for (int x = 0; x < intRow; x++) {
					JSONArray jrow = col.optJSONArray(x);
					for (int y = 0; y < jrow.length(); y++) {
						hints.append(jrow.get(y).toString());
					}
					hints.append(",");
				}
				hints.deleteCharAt(hints.length() - 1);
				AppConfig.hintSeed = gameSettings.title;
				AppConfig.hintJson = gameSettings.hint;
				AppConfig.hintKeys = hints.toString();
				gameBoard = new GameBoard(Integer.parseInt(puzzleId), 0, gameSettings.solved);
				gameBoard.loadBoard(AppConfig.hintSeed, gameSettings.word, AppConfig.hintKeys,
						gameSettings.solved, gameSettings.row, gameSettings.column, gameSettings.reversed, isLandscape);
				// A progress row is created with zeros the first time this puzzle is played, so
				// the later updates have a row to write to.
				if(!appStorage.getGameConfig().hasProgress(levelId, puzzleId))
					appStorage.getGameConfig().insertProgress(puzzleId, levelId, 0, "", 0, 0, 0);
			}

			savedSessions = appStorage.getGameConfig().getSavedSessions(levelId);
			boardFinished = gameSettings.solved;
			// The word total comes from hintKeys, one entry per inner val_word array.
			words = AppConfig.hintKeys.split(",");
			AppConfig.wordCount = words.length;
			wordsFound = appStorage.getGameConfig().getFoundCount(levelId, puzzleId);
			updateWordsFoundText();
			boardView.loadBoard(
					gameBoard.boardText,
					gameBoard.wordsText,
					gameBoard.pathText, isLandscape);


			// Restores the saved seconds into h:m:s. Example: 3725 gives 1 h, 2 min and 5 s, shown
			// as "01:02:05". Hours appear only when non-zero, so 65 s shows "01:05".
			elapsedTime = gameBoard.elapsedSeconds;
			hours = 0;
			minutes = 0;
			seconds = 0;
			if (elapsedTime > 0) {
				hours = (int) elapsedTime / 3600;
				int temp = elapsedTime - hours * 3600;
				minutes = temp / 60;
				temp = temp - minutes * 60;
				seconds = temp;
			}
			String fullString = "";
			if (hours > 0) {
				fullString += (hours > 9 ? hours : "0" + hours) + ":";
			}
			fullString += (minutes > 9 ? minutes : "0" + minutes) + ":";
			fullString += seconds > 9 ? seconds : "0" + seconds;
			timeText = fullString;
			timerText.setText(timeText);
			if(session.isDisableTimer()){
				timerText.setVisibility(View.GONE);
			}
			else{
				timerText.setVisibility(View.VISIBLE);
			}
			score = gameBoard.score;

			scoreText.setText("" + score);
			// Builds 12 label slots in all three layouts. Landscape uses 6 rows of 2, so word i
			// sits in row i/2. Portrait and TV use 3 columns of 4, so word i sits in column i/4;
			// word 5, for example, is column 1, row 1.
			if(isLandscape){
				int margin =scaleWidth(1);
				int height =scaleWidth(30);
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,height);
				layoutParams.setMargins(margin, 0, 0, 0);
				for(int x=0;x<6;x++){
					LinearLayout horizontalLayout = new LinearLayout(this);
					horizontalLayout.setOrientation(LinearLayout.HORIZONTAL);
					for(int y=0;y<2;y++){
						LinearLayout layout = new LinearLayout(this);
						layout.setOrientation(LinearLayout.HORIZONTAL);
						TextView itemText = new TextView(this);
						itemText.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleTextSize(12));
						if (appStorage != null && appStorage.getUserProgress() != null)
							itemText.setTypeface(appStorage.getUserProgress().boldTypeface, Typeface.BOLD);
						int width =scaleWidth(110);
						LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width,LinearLayout.LayoutParams.WRAP_CONTENT);
						width =scaleWidth(100);
						params = new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT);
						params.setMargins(scaleWidth(AppConfig.largeScreen ? 1 : 15), 0, 0, 0);
						height =scaleWidth(28);
						LinearLayout.LayoutParams safetyPinFiller = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height);
						safetyPinFiller.setMargins(margin, 0, 0, scaleWidth(AppConfig.largeScreen ? 0 : 1));
						// The last landscape row gets the 30-unit height without a bottom margin;
						// the other rows get 28 units.
						if(x == 5 && y < 2){
							horizontalLayout.setLayoutParams(layoutParams);
						}else {
							horizontalLayout.setLayoutParams(safetyPinFiller);
						}
						layout.setPadding(scaleWidth(1), 0, scaleWidth(1), 0);
						layout.addView(itemText);
						wordViews.add(itemText);
						wordRows.add(layout);
						horizontalLayout.addView(layout, params);
					}
					wordContainer.addView(horizontalLayout);
				}
			}else if(AppConfig.isTv){
				int margin =scaleWidth(10);
				int width = (AppConfig.screenWidth - (margin*3)) / 3;
				int height =scaleWidth(14);
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width,height);
				layoutParams.setMargins(margin, 0, 0, scaleWidth(3));
				wordBoardLayout.setPadding(0,scaleWidth(3),0,0);
				for(int x=0;x<3;x++){
					LinearLayout horizontalLayout = new LinearLayout(this);
					horizontalLayout.setOrientation(LinearLayout.VERTICAL);
					for(int y=0;y<4;y++){
						LinearLayout layout = new LinearLayout(this);
						layout.setOrientation(LinearLayout.HORIZONTAL);
						layout.setGravity(Gravity.LEFT | Gravity.TOP);
						TextView itemText = new TextView(this);
						itemText.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleTextSize(11));
						if (appStorage != null && appStorage.getUserProgress() != null)
							itemText.setTypeface(appStorage.getUserProgress().typeface);
						layout.addView(itemText);
						wordViews.add(itemText);
						wordRows.add(layout);
						horizontalLayout.addView(layout,layoutParams);
					}
					wordContainer.addView(horizontalLayout);
				}
				// Posted so it runs after the current layout pass. It puts focus on the board with
				// the cursor on the top-left cell. From then on, when the word list gains focus
				// the overlay is removed and cursorY moves up one cell.
				Handler handler = new Handler();
				handler.post(new Runnable() {
					@Override
					public void run() {
						boardBody.requestFocus();
						cursorX = 0;
						cursorY = 0;
						moveSelectionFocus(cursorX, cursorY);
						wordContainer.setOnFocusChangeListener(new View.OnFocusChangeListener() {
							@Override
							public void onFocusChange(View v, boolean hasFocus) {
								if (hasFocus) {
									if (focusLayout != null) {
										boardBody.removeView(focusLayout);
										cursorY = cursorY-AppConfig.cellSize;
									}
								}
							}
						});
					}
				});
			}
			else{
				int margin =scaleWidth(10);
				int width = (AppConfig.screenWidth - (margin*3)) / 3;
				int height =scaleWidth(AppConfig.largeScreen ? 22 : 22);
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width,height);
				layoutParams.setMargins(margin, 0, 0, scaleWidth(AppConfig.largeScreen ? 4 : 4));
				for(int x=0;x<3;x++){
					LinearLayout horizontalLayout = new LinearLayout(this);
					horizontalLayout.setOrientation(LinearLayout.VERTICAL);
					for(int y=0;y<4;y++){
						LinearLayout layout = new LinearLayout(this);
						layout.setOrientation(LinearLayout.HORIZONTAL);
						layout.setGravity(Gravity.LEFT | Gravity.TOP);
						TextView itemText = new TextView(this);
						itemText.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleTextSize(12));
						if (appStorage != null && appStorage.getUserProgress() != null)
							itemText.setTypeface(appStorage.getUserProgress().typeface);
						layout.addView(itemText);
						wordViews.add(itemText);
						wordRows.add(layout);
						horizontalLayout.addView(layout,layoutParams);
					}
					wordContainer.addView(horizontalLayout);
				}
			}
			wordBoardLayout.setPadding(0,scaleWidth(5),0,0);

			// Found words show their name struck through. Unfound words show their name in mode 0
			// or when already revealed, and a shuffled spelling otherwise. Monochrome boards use
			// grey, or white for found words on a black board. Other boards use each word's own
			// colour.
			try {
				for (int i = 0; i < (boardView.getBoardInfo().words.size()); i++) {
					ThemeInfo themeInfo = boardView.getBoardInfo().words.get(i);
					if (session.isMonochrome()) {
						if(themeInfo.found){
							wordViews.get(i).setTextColor(session.isBlackBoard() ? Color.parseColor("#ffffff") : Color.parseColor("#999999"));
						}else{
							wordViews.get(i).setTextColor(Color.parseColor("#999999"));
						}
					}else{
						if(themeInfo.bonus){
							wordViews.get(i).setTextColor(themeInfo.getColor());
						}else{
							wordViews.get(i).setTextColor(themeInfo.getColor());
						}
					}
					if(themeInfo.found) {
						wordViews.get(i).setText(themeInfo.name);
						wordViews.get(i).setPaintFlags(wordViews.get(i).getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
					}
					else{
						if(puzzleMode == 0){
							wordViews.get(i).setText(themeInfo.name);
						}else {
							if(revealedIndices != null && revealedIndices.contains(i)){
								wordViews.get(i).setText(themeInfo.name);
							}else {
								wordViews.get(i).setText(shuffleWord(themeInfo.name, i));
							}
						}
					}

				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			skipUpdate = false;
			// A finished board turns the hint button into a back button and the pause button into
			// replay, and starts no timer. An unfinished board starts the clock and looks up the
			// next board.
			boardFinished = gameBoard.finished;
			if (!boardFinished) {
				startTimer();
				hintButton.setBackgroundResource(R.drawable.ic_btn_hint);
				pauseButton.setBackgroundResource(R.drawable.ic_game_pause);
				loadBoardStats();
			} else {
				hintButton.setBackgroundResource(R.drawable.ic_back_game);
				pauseButton.setBackgroundResource(R.drawable.ic_replay);
			}
		}catch(Exception e){
			e.printStackTrace();
			openSplashScreen();
		}

	}
	/**
	 * Shuffles the letters taken from the hint JSON entry at the same index, not from inputString.
	 * It retries until the result differs from inputString, for at most 1000 tries. A word such as
	 * "AA" can never differ, so it comes back unchanged after 1000 tries.
	 */
	public String shuffleWord(String inputString, int index){
		StringBuilder builder = new StringBuilder(inputString.length());
		int shuffleCount = 0;
		while (shuffleCount < 1000)  {
			List<String> chars = new ArrayList<String>();
			try {
				JSONArray jsc= new JSONObject(AppConfig.hintJson).optJSONArray("val_word").optJSONArray(index);
				for (int x = 0; x < jsc.length(); x++) {
					chars.add(jsc.get(x).toString());
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			builder = new StringBuilder(inputString.length());
			while (chars.size() != 0) {
				int randPicker = (int) (Math.random() * chars.size());
				builder.append(chars.remove(randPicker));
			}
			shuffleCount++;
			if (!builder.toString().equals(inputString)) {
				break;
			}
		}
		return builder.toString();
	}
	@Override
	public void onWordFound(int wordIndex, int y, int x) {
		// Order matters: the count and its saved copy update first, then the label and score, and
		// last the score tip, whose animation end checks for completion.
		wordsFound++;
		updateWordsFoundText();
		saveWordFoundCount();
		markWordFound(wordIndex);
		updateScoreOnUi();
		positionFoundMarker(y,x);
		logEvent("CustomTheme", "Puzzle Word Found");
	}
	/**
	 * Returns the first unfound word whose label differs from its name, ignoring case, which means
	 * a scrambled label. It also clears activeHintIndex. Returns -1 when none remains, and
	 * allFound is set only if the loop ran through wordCount words.
	 */
	public int findFirstWrongWord() {
		int x = 0;
		hasWrongWord=false;
		try {
			for(; x < boardView.getBoardInfo().words.size(); x++){
				ThemeInfo themeInfo = boardView.getBoardInfo().words.get(x);
				if (!themeInfo.found) {
					if(!themeInfo.name.equalsIgnoreCase(wordViews.get(x).getText().toString())){
						AppConfig.activeHintIndex=-1;
						hasWrongWord=true;
						return x;
					}
				}
			}
			if(x == AppConfig.wordCount){
				allFound=true;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return -1;
	}
	/**
	 * Picks the hint target: a scrambled label first; if there is none, the first unfound word,
	 * for a letter hint. Here allFound means no scrambled labels remain, not that every word is
	 * found.
	 */
	private void prepareHint(){
		hasWrongWord=false;
		allFound=false;
		int wrongWordIndex = findFirstWrongWord();
		if(wrongWordIndex == -1) {
			boardView.invalidate();
			allFound=true;
			hintWordIndex = findNextUnsolvedIndex();
		} else {
			hintWordIndex = wrongWordIndex;
		}
	}
	/**
	 * Returns the first unfound word index and also stores it in hintWordIndex. Returns -1 when
	 * every word is found.
	 */
	private int findNextUnsolvedIndex(){
		for (int x = 0; x < AppConfig.wordCount; x++) {
			ThemeInfo themeInfo = boardView.getBoardInfo().words.get(x);
			if (!themeInfo.found) {
				hintWordIndex= x;
				return x ;
			}
		}
		return -1;
	}
	private void useHint()
	{
		// Spends one hint by writing back the current count minus one.
		setHintCount(getHintCount() - 1);
	}
	/**
	 * Plays the bonus sound and fires a one-shot burst of golden star particles from the label.
	 * Nothing happens if wordBoardLayout is not bound.
	 */
	private void showStarBurst(TextView view) {
		try {
			if (wordBoardLayout != null) {
				session.playSound(AppConfig.bonusWordSound);
				ParticleSystem particle = new ParticleSystem(this, 100, R.drawable.ic_star_golden, 1000L);
				particle.setSpeedRange(0.1F, 0.25F).setFadeOut(800L).oneShot(view, 80);
			}
		} catch (Exception e) {
			logException(e);
		}
	}
	/**
	 * Unscrambles the first scrambled unfound label and records its index so reloads keep it
	 * readable. It clears the active hint state and counts the reveal only when hints are not
	 * purchased. A failure restarts the app.
	 */
	public void revealWrongWord(){
		int x = 0;
		try {

			for (; x < AppConfig.wordCount; x++) {
				ThemeInfo themeInfo = boardView.getBoardInfo().words.get(x);
				if (!themeInfo.found) {
					if(!themeInfo.name.equalsIgnoreCase(wordViews.get(x).getText().toString())){
						showStarBurst(wordViews.get(x));
						wordViews.get(x).setText(themeInfo.name);
						revealedIndices.add(x);
						AppConfig.hintActive = false;
						AppConfig.activeHintIndex = -1;
						if(!AppConfig.hintPurchased)
							revealCount++;
						return;
					}
				}
			}
			if(x == AppConfig.wordCount){
				allFound=true;
			}

		}catch(Exception e){
			restartApp();
		}
	}
	int revealCount = 0;
	/**
	 * Purchased-hint path: with no scrambled labels left, it activates a letter hint on
	 * hintWordIndex and redraws the board; otherwise it unscrambles a label.
	 */
	private void useHintOnWord(){
		if(allFound) {
			AppConfig.hintActive = true;
			AppConfig.activeHintIndex = hintWordIndex;
			boardView.invalidate();
		} else {
			revealWrongWord();
		}
	}
	/**
	 * Places the score tip near the found word's cell, using x as the row and y as the column in
	 * pixels of cellSize. Portrait puts it one row above the cell and below headerOffset. In the
	 * last column it shifts left by half a cell: with 8 columns and cellSize 100, column 7 gives
	 * 650.
	 */
	public void positionFoundMarker(int x, int y)
	{
		hintLayoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

		if (isLandscape) {
			// In landscape the middle-left column, gridColumns/2 - 1, shifts half a cell left.
			// Other columns use (int)(y - 0.1), which is y - 1 for y of 1 or more and 0 for column
			// 0. Column 3 with cellSize 100 gives 200.
			int leftMargin= (y == AppConfig.gridColumns/2-1) ? ((y*AppConfig.cellSize) - (AppConfig.cellSize/2)) : (int) ((int) (y-0.1)*AppConfig.cellSize);
			hintLayoutParams.setMargins(leftMargin,x*AppConfig.cellSize,0,0);
		}else {
			int leftMargin= (y == AppConfig.gridColumns-1) ? ((y*AppConfig.cellSize) - (AppConfig.cellSize/2)) : y*AppConfig.cellSize;
			hintLayoutParams.setMargins(leftMargin, headerOffset + ((x-1)*AppConfig.cellSize), 0, 0);
		}
		scoreTipsLayout.setLayoutParams(hintLayoutParams);
		scoreTipText.setText(Integer.toString(scoreTip));
		if(session.isBlackBoard())
			scoreTipText.setTextColor(getResources().getColor(R.color.white));
		showScoreTipAnimation();
		hintLayoutParams = null;
	}
	/**
	 * Replaces the TV cursor overlay with a new one-cell square at pixel offset x, y inside
	 * boardBody.
	 */
	public void moveSelectionFocus(int x, int y) {
		boardBody.removeView(focusLayout);
		focusLayout = new RelativeLayout(this);
		focusLayout.setBackgroundResource(R.drawable.android_tv_board_letter_selector);
		focusLayout.setAlpha(.7f);
		int hintLayoutSize = AppConfig.cellSize;
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(hintLayoutSize, hintLayoutSize);
		params.setMargins(x, y, 0, 0);
		if (boardBody != null) {
			boardBody.addView(focusLayout, params);
		}
	}
	/**
	 * Grows the tip from nothing over one second, then fades it for one second, then hides it and
	 * calls onBoardComplete. The completion flow therefore waits for this animation to run to its
	 * end.
	 */
	private void showScoreTipAnimation()
	{

		scaleAnimation = new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f,
				Animation.RELATIVE_TO_PARENT, .5f, Animation.RELATIVE_TO_PARENT, .5f);
		scaleAnimation.setDuration(1000);
		scaleAnimation.setFillAfter(true);
		final AlphaAnimation alpha = new AlphaAnimation(1.0F, 0.0F);
		alpha.setDuration(1000);
		scaleAnimation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				if(scoreTipText != null)
					scoreTipText.setAnimation(alpha);
			}
		});
		alpha.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				if(scoreTipText != null)
					scoreTipText.setVisibility(View.GONE);
				onBoardComplete();
			}
		});
		scoreTipText.setVisibility(View.VISIBLE);
		scoreTipText.startAnimation(scaleAnimation);
	}
	/**
	 * Seconds played on this board. It is saved with progress and also drives the completion
	 * bonus.
	 */
	private int elapsedTime = 0;
	private String timeText = "0:0";
	public Object timerLock = new Object();

	/**
	 * Ticks once a second but posts the work to the UI thread, so the counters change only there.
	 * Time counts only while clockRunning is true; dialogs and onPause set it to false.
	 */
	private void startTimer() {
		// Any earlier timer is cancelled first, so only one task ticks after a reload or rotation.
		if (gameTimer != null) {
			gameTimer.cancel();
			gameTimer = null;
		}
		gameTimer = new Timer();
		gameTimer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				synchronized(timerLock) {
					runOnUiThread(new Thread() {
						@Override
						public void run() {
							try {
								if (clockRunning) {
									elapsedTime++;
									seconds++;
									// Rolls over as on a clock: 59 s ticks to 0 s with the minute
									// raised, and 60 minutes become a new hour.
									if (seconds == 60) {
										minutes++;
										seconds = 0;
									}
									if (minutes == 60) {
										hours++;
										minutes = 0;
									}
									String fullString = "";
									if (hours > 0) {
										fullString += (hours > 9 ? hours : "0" + hours) + ":";
									}
									fullString += (minutes > 9 ? minutes : "0" + minutes) + ":";
									fullString += seconds > 9 ? seconds : "0" + seconds;
									timeText = fullString;
									timerText.setText(timeText);

									// The hint button's animation is driven once per counted
									// second.
									animateHintButton(hintButton);
								}
							} catch (Exception e) {
							}
						}
					});
				}
			}
		}, 0, 1000);
	}

	private AlertDialog alertDialog = null;
	ArrayList<String> savedSessions = new ArrayList<>();
	private String solvedPositions = "";
	/**
	 * "Yes" clears the stored progress and found count, then restarts the activity with its own
	 * intent so the level loads fresh. "No" does nothing.
	 */
	private void showRedoDialog()
	{
		try
		{
			String noTimeTitle = getResources().getString(R.string.redo_msg);
			String online_tip = getResources().getString(R.string.yes1);
			String hide_tip = getResources().getString(R.string.no);

			DialogOption redoOption = new DialogOption(online_tip, new DialogOption.OptionResultListener() {
				@Override
				public void onResult(boolean selected) {
					appStorage.getGameConfig().updateProgress(gameBoard.boardId, 0, "", 0, 0, 0);
					appStorage.getGameConfig().setFoundCount(levelId, puzzleId, 0);
					finishAndStart(getIntent());
				}
			});
			DialogOption cancelOption = new DialogOption(hide_tip, new DialogOption.OptionResultListener() {
				@Override
				public void onResult(boolean selected) {
				}
			});
			ConfirmDialog confirmDialog = new ConfirmDialog(this, "Play again!", noTimeTitle, R.drawable.ic_replay_dialog, redoOption, cancelOption);
			confirmDialog.show();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	private void onPauseClicked()
	{
		session.playSound(AppConfig.clickSound);
		// A finished board offers a replay. Otherwise the focused view is remembered for TV back
		// handling and the pause popup shows the current score and time.
		if (boardFinished) showRedoDialog();
		else {
			focusView = getCurrentFocus();
			showPausePopup(scoreText.getText().toString(), timerText.getText().toString(), getCurrentFocus(), null);
		}
	}
	/**
	 * Joins the first two end cells of each word, with commas between words. Example: end cells
	 * "a","b" and "c","d" give "ab,cd". Every word must have at least two end cells.
	 */
	private String buildSolvedPositions()
	{
		solvedPositions = "";
		for (int x = 0; x < boardView.getBoardInfo().words.size(); x++) {
			String[] positions = boardView.getBoardInfo().words.get(x).endCells;
			if (solvedPositions.length() > 0) {
				solvedPositions = solvedPositions + ",";
			}
			solvedPositions = solvedPositions + positions[0] + positions[1];
		}
		return solvedPositions;
	}
	private void saveBoardState(boolean complete)
	{
		try
		{
			// Writes time, solved positions, score and the finished and complete flags to storage,
			// then copies the same values into gameBoard so a reload of this object matches
			// storage.
			appStorage.getGameConfig().updateProgress(gameBoard.boardId, elapsedTime, buildSolvedPositions(), score, boardFinished?1:0, complete?1:0);
			gameBoard.uploaded = complete;
			gameBoard.finished = boardFinished;
			gameBoard.score = score;
			gameBoard.elapsedSeconds = elapsedTime;
		} catch (Exception e)
		{

		}
	}
	private void refreshScoreAndButtons()
	{
		// Every language branch writes the same text.
		if (session.getLanguage2().equalsIgnoreCase("it")) {
			scoreText.setText("" + score);
		} else if (session.getLanguage2().equalsIgnoreCase("fr")) {
			scoreText.setText("" + score);
		} else {
			scoreText.setText("" + score);
		}

		if (!boardFinished) {
			hintButton.setBackgroundResource(R.drawable.ic_btn_hint);
			pauseButton.setBackgroundResource(R.drawable.ic_game_pause);
		}
		else {
			hintButton.setBackgroundResource(R.drawable.ic_back_game);
			pauseButton.setBackgroundResource(R.drawable.ic_replay);
		}
		try
		{
			// Re-reads the saved sessions and the hint-purchase state each time the screen resumes
			// or restarts. A read failure opens the splash screen.
			savedSessions = appStorage.getGameConfig().getSavedSessions(levelId);
		}
		catch (Exception e)
		{
			openSplashScreen();
		}
		AppConfig.hintPurchased = isHintPurchased();
	}
	private void onScreenRotated()
	{
		try
		{
			// Once the board is complete, no rebuild happens on rotation or resize.
			if (skipUpdate) return;

			// Progress is saved before the views and board object are recreated; the restarted
			// clock then keeps counting from the same elapsed time.
			saveBoardState(false);
			clockRunning = true;
			// Cleared so that onBoardReady attaches the new WordSearchView created by bindViews to the
			// new layout.
			boardAdded = false;
			setupLayout();
			isHintAnimating = false;
			applyThemeAndLayout();
			maybeLoadAds();
		} catch (Exception e)
		{
			logException(e);
		}
	}
	/**
	 * Picks the layout for TV, landscape or portrait. The TV root is forced to a square of
	 * screenWidth on each side. bindViews then runs, so every view reference points into the new
	 * layout.
	 */
	private void setupLayout()
	{
		updateOrientation();
		if (AppConfig.isTv) {
			setContentView(R.layout.activity_board_for_tv);
			View boardRoot = findViewById(R.id.activity_board_for_tv);
			boardRoot.getLayoutParams().width = AppConfig.screenWidth;
			boardRoot.getLayoutParams().height = AppConfig.screenWidth;
			nativeAdLeft = (LinearLayout) findViewById(R.id.native_ad_layout_left);
			nativeAdRight = (LinearLayout) findViewById(R.id.native_ad_layout_right);
			adTabLayout = (LinearLayout) findViewById(R.id.llGameBoardAdTab);
			adTabLayout.setVisibility(View.GONE);
			timerLayout = (LinearLayout) findViewById(R.id.llTimerTxt);
			timerLayout.setOnClickListener(this);
		} else {
			if (isLandscape) {
				setContentView(R.layout.activity_board_land);
			} else {
				setContentView(R.layout.activity_board);
			}
			adTabLayout = (LinearLayout) findViewById(R.id.llGameBoardAdTab);
		}
		bindViews();
	}
	private void clearWordContainer()
	{
		// Empties the word container so the next loadBoard can add fresh label rows.
		wordContainer.removeAllViewsInLayout();
	}
	private void updateScoreOnUi() {
		runOnUiThread(new Thread() {
			@Override
			public void run() {
				// Every language branch writes the same score text.
				if (session.getLanguage2().equalsIgnoreCase("it")) {
					scoreText.setText("" + score);
				} else if (session.getLanguage2().equalsIgnoreCase("fr")) {
					scoreText.setText("" + score);
				} else {
					scoreText.setText("" + score);
				}

			}
		});
	}
	/**
	 * Runs on the UI thread. Every found word, bonus or not, adds 7000 points and plays the
	 * current tone. The label gets its real name, its colour and a strike-through.
	 */
	private void markWordFound(final int currentWordIndex) {
		runOnUiThread(new Thread() {
			@Override
			public void run() {
				try {
					if(boardAdHelper != null) {
						boardAdHelper.checkWordMilestones();
					}
					ThemeInfo themeInfo = boardView.getBoardInfo().words.get(currentWordIndex);
					if (themeInfo.bonus) {
						wordViews.get(currentWordIndex).setText(themeInfo.name);
						scoreTip = 7000;
						score = score + scoreTip;
						session.playSound(AppConfig.toneSounds[soundIndex]);
					} else {
						wordViews.get(currentWordIndex).setText(themeInfo.name);
						scoreTip = 7000;
						score = score + scoreTip;
						session.playSound(AppConfig.toneSounds[soundIndex]);
					}
					// The colour is the word's entry in wordLineColors with its first two
					// characters dropped and "#" added, so "0x33AA55" becomes "#33AA55".
					// Monochrome boards use white or grey instead.
					wordViews.get(currentWordIndex).setTextColor(Color.parseColor(session.isMonochrome() ? (session.isBlackBoard() ? "#FFFFFF" : "#999999") : "#"
							+ AppConfig.wordLineColors[currentWordIndex].substring(2,
							AppConfig.wordLineColors[currentWordIndex].length())));
					wordViews.get(currentWordIndex).setPaintFlags(wordViews.get(currentWordIndex).getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
					// A finished board is saved by onBoardComplete instead of here.
					if (!boardFinished) {
						saveBoardState(false);
					}
					markFirstMovePlayed();
				} catch (Exception e) {
				}
			}
		});
	}
	private void saveWordFoundCount(){
		// Increments the stored found count on a background thread. The first found word in an
		// unstarted level also marks that level as started.
		new Thread() {
			@Override
			public void run() {
				int count = appStorage.getGameConfig().getFoundCount(levelId, puzzleId);
				if(count == 0){
					if(appStorage.getGameConfig().isLevelUnstarted(levelId))
						appStorage.getGameConfig().markLevelStarted(levelId);
				}
				appStorage.getGameConfig().setFoundCount(levelId, puzzleId, ++count);
			}
		}.start();
	}
	private void updateWordsFoundText()
	{
		// Example: 3 of 12 words gives "Words Found 3/12".
		wordsFoundText.setText("Words Found " + wordsFound + "/" + words.length);
	}
	private void maybeLoadAds()
	{
		// Ads load only with a network connection and when ads are neither removed nor disabled.
		if(PrefsHelper.isNetworkAvailable(getBaseContext()) && !(AppConfig.adsRemoved || AppConfig.adsDisabled))
			loadAds();
	}
	private void loadBoardStats(){
		nextBoardId = 0;
		nextBoardTheme = "";
		// A result of 0 means no next board; openNextBoard checks for it.
		nextBoardId = appStorage.getGameConfig().getNextBoardId(levelId);
		nextBoardTheme = appStorage.getGameConfig().getThemeName(nextBoardId);
	}
	private String nextBoardTheme = "";
	private void showGameOverDialog()
	{
		// The dialog's view slides into the bottom board layout. The milestone and first-unlock
		// checks run only on phones, where boardAdHelper exists.
		GameOverDialog dialog = new GameOverDialog(this, levelId, score, score, this, levelId, elapsedTime, isLandscape);
		slideInView(boardLayout, dialog.getView());
		if (boardAdHelper != null) {
			boardAdHelper.checkPuzzleMilestones();
			boardAdHelper.checkFirstThemeUnlock(prefs, levelId);
		}
	}
	/**
	 * Looks up every view again after setContentView. gameBoard is cleared and a new
	 * WordSearchView is created, which onBoardReady adds once boardAdded is false.
	 */
	private void bindViews()
	{
		if (isLandscape) {
			view1 = findViewById(R.id.vView1);
			view2 = findViewById(R.id.vView2);
			view1.setVisibility(View.VISIBLE);
			view2.setVisibility(View.VISIBLE);
		}
		themeLayout = (LinearLayout) findViewById(R.id.llboardTheme);
		themeLayout.setOnClickListener(this);
		containerLayout = (RelativeLayout) findViewById(R.id.rlContainer);
		bottomAdLayout = (RelativeLayout) findViewById(R.id.rlGameboardADTab);
		themeText = (TextView) findViewById(R.id.tvBoardTheme);
		wordsFoundText = (TextView) findViewById(R.id.tvBoardLevel);
		scoreText = (TextView) findViewById(R.id.tvBoardScore);
		pauseButton = (ImageView) findViewById(R.id.ivPause);
		pauseButton.setOnClickListener(this);
		hintButton = (ImageView) findViewById(R.id.ivHint);
		hintButton.setOnClickListener(this);
		timerText = (TextView) findViewById(R.id.tvBoardTimer);
		timerText.setOnClickListener(this);
		boardBody = (RelativeLayout) findViewById(R.id.rlBoardBody);
		wordBoardLayout = (RelativeLayout) findViewById(R.id.rlBoardWord);
		wordContainer = (LinearLayout) findViewById(R.id.llBoardWord);
		boardBodyContainer = (RelativeLayout) findViewById(R.id.rlBoardBodyContainer);
		measureContainer = (RelativeLayout) findViewById(R.id.rlContainer);
		mainContainer = (RelativeLayout) findViewById(R.id.rlMAinContainer);
		boardLayout = (RelativeLayout) findViewById(R.id.rlBottomDialogView);
		boardLayout.setOnClickListener(this);
		scoreTipsLayout = (RelativeLayout) findViewById(R.id.rlScoretips);
		scoreTipText = (TextView) findViewById(R.id.tvScoretip);
		gameBoard = null;
		boardView = new WordSearchView(this);
	}

	/**
	 * If every word is found but the board is not marked finished, it marks it finished, saves,
	 * and restarts with the same intent so the board loads in its finished state.
	 */
	private void checkBoardComplete()
	{
		try {
			if (!boardFinished) {
				boolean allWordsFound = true;
				for (int x = 0; x < boardView.getBoardInfo().words.size(); x++) {
					if (boardView != null && !boardView.getBoardInfo().words.get(x).found) {
						allWordsFound = false;
						break;
					}
				}
				if (allWordsFound) {
					boardFinished = true;
					saveBoardState(false);
					finishAndStart(getIntent());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The UI-thread part applies black-board colours and scales the buttons and texts. It
	 * registers the board listeners, runs loadBoard, sizes the landscape dividers to the board and
	 * checks for completion. The delayed part measures the space left for ads.
	 */
	private void applyThemeAndLayout() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (session.isBlackBoard()){
					boardBody.setBackgroundColor(getResources().getColor(R.color.board_black_color));
					wordBoardLayout.setBackgroundColor(getResources().getColor(R.color.board_black_word_color));
					containerLayout.setBackgroundColor(getResources().getColor(R.color.board_black_word_color));
					if(!session.isGridLines()){
						if(isLandscape && view1 != null && view2 != null) {
							view1.setBackgroundColor(getResources().getColor(R.color.board_black_word_color));
							view2.setBackgroundColor(getResources().getColor(R.color.board_black_word_color));
						}
					}
				}
				scaleWidth(10);
				// Header height in pixels, used by positionFoundMarker to place the portrait score
				// tip below the header.
				headerOffset = scaleHeight(isLandscape ?(AppConfig.largeScreen ? 95 : 78) : 45 );
				// Cleared so that loadBoard's new labels start again at index 0.
				wordViews.clear();
				wordRows.clear();
				if(isLandscape) {
					pauseButton.getLayoutParams().width = scaleWidth(27);
					pauseButton.getLayoutParams().height = scaleWidth(27);


					hintButton.getLayoutParams().width = scaleWidth(27);
					hintButton.getLayoutParams().height = scaleWidth(27);
				}
				else{
					pauseButton.getLayoutParams().width = scaleWidth(35);
					pauseButton.getLayoutParams().height = scaleWidth(35);


					hintButton.getLayoutParams().width = scaleWidth(35);
					hintButton.getLayoutParams().height = scaleWidth(35);
				}

				wordsFoundText.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleTextSize(isLandscape ? 12 : 11));
				themeText.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleTextSize(12));
				scoreText.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleTextSize(12));
				timerText.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleTextSize(12));
				boardView.setOnPositionListener(new WordSelection());
				boardView.setOnWordSelectionListener(SWRDBoardActivity.this);
				boardView.requestFocus();
				loadBoard();
				scaleWidth(10);
				if(isLandscape && view1 != null && view2 != null) {
					view1.getLayoutParams().width = scaleHeight(1);
					view2.getLayoutParams().height = scaleHeight(1);
					view1.getLayoutParams().height = AppConfig.boardSize;
					view2.getLayoutParams().width = AppConfig.boardSize;
				}
				scoreTipText.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleTextSize(18));
				if (appStorage.getUserProgress() != null)
					scoreTipText.setTypeface(appStorage.getUserProgress().typeface);
				checkBoardComplete();
			}
		});
		Handler handler = new Handler();
		// One second later the free space is measured in dp. Landscape uses the width beside the
		// board: screenWidth 2000, boardSize 1200, a 4-pixel gap and density 2 give 398 dp.
		// Portrait waits for one layout pass and uses the height left after the header and board.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				boardDpWidth = 0;
				if (isLandscape) {
					int  width = AppConfig.screenWidth - AppConfig.boardSize-scaleWidth(2);
					boardDpWidth = (int) (width / Resources.getSystem().getDisplayMetrics().density);
					maybeLoadAds();
				} else {
					measureContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
						@Override
						public void onGlobalLayout() {
							int height = AppConfig.screenHeight-(mainContainer.getMeasuredHeight()+boardBodyContainer.getMeasuredHeight() + scaleWidth(8));
							boardDpWidth = (int) (height / Resources.getSystem().getDisplayMetrics().density);
							maybeLoadAds();
							// The listener removes itself, so the measurement and ad load run only
							// once per layout.
							measureContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);

						}
					});

				}
			}
		}, 1000);
	}
	@Override
	public void showAds()
	{
		// Drops the current banner before a new load, so two banners are never stacked.
		if (adTabLayout != null)
			adTabLayout.removeAllViews();
		maybeLoadAds();
	}
	@Override
	public void init()
	{
		revealCount = 0;
		// After a stop that was not for a video or review, an unfinished board reopens on the
		// pause popup.
		if (stoppedWhileAway && !isFinishing()) {
			stoppedWhileAway = false;
			if (!boardFinished)
				showPausePopup(scoreText.getText().toString(), timerText.getText().toString(), null, null);
		}
		// The board is built only on the first start. With no game config loaded, the splash
		// screen opens instead.
		if (initPending) {
			if (appStorage.getGameConfig() == null) {
				openSplashScreen();
				return;
			}
			applyThemeAndLayout();
			if (PrefsHelper.getBoolean(this, "board_tutorial_show", false)) {
				PrefsHelper.putBoolean(this, "board_tutorial_show", false);
			}
			maybeLoadAds();
			if (isTvDevice()) {
				showLetterHighlightTip();
			}
		}
	}
	private int headerOffset = 0;
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return false;
	}
	String puzzleId = "";
	/**
	 * When true, loadBoard keeps the current puzzleId instead of reading the level's configured
	 * one.
	 */
	boolean storedPuzzleLoaded = false;

	/**
	 * Stops the clock while the dialog is open. A scrambled target gets the fixed reveal text;
	 * otherwise the text names the word, taken up to the first comma of its toString. An
	 * out-of-range target restarts the clock and shows nothing. The "ads" and "hint" types build
	 * the same text.
	 */
	public void showHintDialog(String type) {

		try {
			clockRunning = false;
			int pending = getHintCount();
			// Example: 1 gives "1 hint remaining!", and 3 gives "3 hints remaining!".
			String remainingHints = pending == 1 ? "" + pending + " hint remaining!"
					: "" + pending + " hints remaining!";
			String detail = "";
			if (type.equalsIgnoreCase("ads")) {
				if(hasWrongWord){
					detail = getResources().getString(R.string.swrd_hint_detail);
				}else {
					if (hintWordIndex < 0 || hintWordIndex >= boardView.getBoardInfo().words.size()) {
						clockRunning = true;
						return;
					}
					detail = "The first letter of " + boardView.getBoardInfo().words.get(hintWordIndex).toString().split(",")[0] + " will be revealed on the board. Are you sure you wish to use 1 hint?";
				}
			} else {
				if(hasWrongWord){
					detail = getResources().getString(R.string.swrd_hint_detail);
				}else {
					if (hintWordIndex < 0 || hintWordIndex >= boardView.getBoardInfo().words.size()) {
						clockRunning = true;
						return;
					}
					detail = "The first letter of " + boardView.getBoardInfo().words.get(hintWordIndex).toString().split(",")[0] + " will be revealed on the board. Are you sure you wish to use 1 hint?";
				}
			}
			String yesText = getResources().getString(R.string.yes1);
			String cancelText = getResources().getString(R.string.no);
			DialogOption yesOption = new DialogOption(yesText, new DialogOption.OptionResultListener() {
				@Override
				public void onResult(boolean selected) {
					// "Yes" spends a hint and activates it on the target. For a scrambled target,
					// revealWrongWord then clears hintActive and activeHintIndex again, so that
					// hint only unscrambles the label.
					useHint();
					AppConfig.hintActive = true;
					AppConfig.activeHintIndex = hintWordIndex;
					if(hasWrongWord){
						revealWrongWord();
					}
					boardView.invalidate();
					clockRunning = true;
					logEvent("CustomTheme", "Hint Popup Yes");
				}
			});
			DialogOption helpOption = new DialogOption(cancelText, new DialogOption.OptionResultListener() {
				@Override
				public void onResult(boolean selected) {
					clockRunning = true;
					logEvent("CustomTheme", "Hint Popup No");
				}
			});
			ConfirmDialog confirmDialog = new ConfirmDialog(this, remainingHints,  detail, R.drawable.ic_earned_free_hint, yesOption, helpOption);

			// The dialog cannot be cancelled, so one of its buttons must restart the clock. The
			// video button only sets watchVideoChosen and leaves the clock stopped.
			confirmDialog.setCancelable(false);
			confirmDialog.addSpecialButton(new DialogOption(getResources().getString(R.string.watch_video
			), new DialogOption.OptionResultListener() {
				@Override
				public void onResult(boolean selected) {
					watchVideoChosen = true;
				}
			}));
			if(!isFinishing())
				confirmDialog.show();

		} catch (Exception e) {
			logException(e);
		}

	}

	/**
	 * Shown while a hint is active, asking the player to finish that word first. It names the word
	 * at activeHintIndex.
	 */
	public void showWordHintDialog() {

		try {

			String detail = "";
			detail = "Please complete the word " + boardView.getBoardInfo().words.get(AppConfig.activeHintIndex).toString().split(",")[0] + " first.";
			DialogOption yesOption = new DialogOption("OK", new DialogOption.OptionResultListener() {
				@Override
				public void onResult(boolean selected) {
				}
			});
			ConfirmDialog confirmDialog = new ConfirmDialog(this, null,  detail, R.drawable.ic_info_dialog, yesOption, null);
			if(!isFinishing())
				confirmDialog.show();

		} catch (Exception e) {
		}

	}

	public void connectAchievements() {
		GoogleSignInHelper.getInstance(this).handleEvent(AppConfig.GoogleConfig.google_achievementOnConnect);
	}

	/**
	 * Wraps the board view in a holder of boardSize on each side. Once boardAdded is set, later
	 * calls for the same layout add nothing.
	 */
	@Override
	public void onBoardReady() {
		runOnUiThread(new Thread() {
			@Override
			public void run() {
				if (!boardAdded) {
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(AppConfig.boardSize, AppConfig.boardSize);
					RelativeLayout boardHolder = new RelativeLayout(SWRDBoardActivity.this);
					boardHolder.addView(boardView, params);
					boardBody.addView(boardHolder);
					boardAdded = true;
				}
			}
		});
	}

	@Override
	public void onWrongSelection() {
		session.playSound(AppConfig.clickSound);
	}

	/**
	 * A positive reward adds hints, records the date through the hint panel, picks a new target
	 * and shows the hint dialog. Zero or less only restarts the clock.
	 */
	@Override
	public void onRewardVideoResult(int hintReward) {
		if (hintReward > 0) {
			this.hintReward = hintReward;
			setHintCount(getHintCount() + this.hintReward);
			new HintPanel(this, null).saveLastDate();
			prepareHint();
			if(!isFinishing())
				showHintDialog("ads");
		} else {
			clockRunning = true;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration config) {
		super.onConfigurationChanged(config);
		// Resetting the reduction lets onScreenHook measure the new orientation from scratch
		// before the rebuild.
		AppConfig.boardReductionPercent = 0;
		onScreenRotated();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Stops init from rebuilding the board when the activity comes back.
		initPending = false;
		refreshScoreAndButtons();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The layout is built first so that views exist before the level and ads are set up.
		setupLayout();
		GoogleSignInHelper signInHelper = GoogleSignInHelper.getInstance(SWRDBoardActivity.this);
		signInHelper.handleEvent(AppConfig.GoogleConfig.google_initialize);
		activity = this;
		try {
			// The "info" extra is an index into the stored sessions, not a level id. A bad index
			// opens the splash screen.
			int levelIndex = getIntent().getIntExtra("info", 0);
			levelId = appStorage.getSessions().get(levelIndex).id;
		} catch (Exception e) {
			openSplashScreen();
		}
		prefs = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);

		// Clears any hint state left in AppConfig by an earlier board.
		AppConfig.hintActive = false;
		AppConfig.activeHintIndex = -1;
		interstitialAdManager = InterstitialAdManager.getInstance(SWRDBoardActivity.this);
		interstitialAdHelper = new InterstitialAdHelper(SWRDBoardActivity.this,getResources().getString(R.string.interstitial_gameover_ad_unit_id));
		// The ad milestone helper exists only on phones; later calls null-check it.
		if(!AppConfig.isTv)
			boardAdHelper = new BoardAdHelper(this);
		bannerAdManager = BannerAdManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The interstitial is destroyed before the superclass teardown.
		if (interstitialAdHelper != null) {
			interstitialAdHelper.destroyAd();
		}
		super.onDestroy();
		if (alertDialog != null) {
			alertDialog.dismiss();
			alertDialog = null;
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// The clock stops while the screen is hidden, and an unfinished board is saved.
		clockRunning = false;
		if (!boardFinished) {
			saveBoardState(false);
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		onTitleHook("Board");
		if(!AppConfig.adsRemoved)
			new AdsStatusChecker(this);
		Resources localResources = getResources();
		DisplayMetrics localDisplayMetrics = localResources.getDisplayMetrics();
		Configuration localConfiguration = localResources.getConfiguration();
		// Forces the app locale to Italian, French or English from the session language before the
		// score and buttons refresh.
		if (session.getLanguage2().equalsIgnoreCase("it")){
			localConfiguration.locale = new Locale("it");
		}
		else if (session.getLanguage2().equalsIgnoreCase("fr")){
			localConfiguration.locale = new Locale("fr");
		}
		else {
			localConfiguration.locale = new Locale("en");
		}
		localResources.updateConfiguration(localConfiguration,
				localDisplayMetrics);
		refreshScoreAndButtons();

		// Cleared on every resume. It is set again only when a finished review is detected, so the
		// review screen launch does not flag a pause in onStop.
		watchVideoChosen = false;
		if (reviewPrompt != null && reviewPrompt.isReviewed()) {
			watchVideoChosen = true;
			if(!isFinishing()) {
				reviewPrompt.setReviewed(false);
				AppConfig.rateClass = ParticleAnimationActivity.class;
				pendingIntent = new Intent(this, AppConfig.rateClass);
				pendingIntent.putExtra("type", "review_complete");
				pendingIntent.putExtra("analytics_category", "Board");
				pendingIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				// Request code 10011 marks the review-complete screen.
				startActivityForResult(pendingIntent, 10011);
			}
		}

	}

	@Override
	protected void onStop() {
		super.onStop();
		// Leaving for anything other than a video or review makes the next init show the pause
		// popup.
		if(!watchVideoChosen)
			stoppedWhileAway = true;
	}
	@Override
	public void onClick(View view)
	{
		// All taps are ignored while AppConfig.clicksEnabled is false.
		if (AppConfig.clicksEnabled) {
			switch (view.getId()) {
				case R.id.ivHint:
					// On a finished board the hint button acts as back. Without purchased hints,
					// an active hint brings a reminder, zero hints brings the earn dialog, and
					// otherwise a target is picked and confirmed. Purchased hints are used at
					// once, with no dialog and no count change.
					if (boardFinished) {
						session.playSound(AppConfig.clickSound);
						onGamePaused();
						break;
					}
					session.playSound(AppConfig.clickSound);
					if (!AppConfig.hintPurchased) {
						if (AppConfig.activeHintIndex != -1) {
							showWordHintDialog();
						} else if (getHintCount() == 0) {
							if (!isFinishing())
								showHintEarnDialog(boardLayout);
						} else {
							prepareHint();
							if (!isFinishing())
								showHintDialog("hint");
						}
					} else {
						prepareHint();
						useHintOnWord();
					}
					logEvent("CustomTheme", "Hint Popup");
					break;
				case R.id.ivPause:
					onPauseClicked();
					break;
				case R.id.llTimerTxt:
				case R.id.tvBoardTimer:
					showTimerTip();
					break;
				case R.id.llboardTheme:
				case R.id.tvThemeNameHeader:
					showThemeMessage(themeName);
					break;
				case R.id.rlBottomDialogView: {
					// Tapping the popup background hides the keyboard and closes the popup.
					handleKeyboard("hide");
					dismissBoardPopup(boardFinished);
				}
				break;
				default:
					break;
			}
		}
	}
}
