/*
 * Runs a word-search board for one puzzle of a user-made theme, either the player's own or a
 * friend's, picked by the numeric theme id in the intent extra "info". onCreate picks a layout and
 * binds views, and the first init call runs setupBoardView, which calls loadBoard to read the
 * puzzle record and saved progress from the theme manager, fill the WordSearchView, build the word
 * list and start a one-second timer. Board callbacks update the score, the word labels and the
 * saved progress. When the score-tip animation fades after the last word, checkBoardComplete adds
 * the time bonus and shows the game-over view. Hints, ads, TV D-pad navigation and the pause flow
 * work through dialogs, onMessageHook string messages and static AppConfig fields (hintActive,
 * activeHintIndex, wordCount, hintKeys, cell and board sizes) that this activity shares with the
 * board view.
 */
package com.garnera.UserTheme;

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
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garnera.ads.BannerAdManager;
import com.garnera.ads.InterstitialAdHelper;
import com.garnera.ads.InterstitialAdManager;
import com.garnera.ads.NativeAdContainer;
import com.garnera.part.AdsStatusChecker;
import com.garnera.part.ConfirmDialog;
import com.garnera.part.DialogOption;
import com.garnera.part.GameOverDialog;
import com.garnera.part.ReviewPrompt;
import com.garnera.wordsearchgame.GameActivity;
import com.garnera.wordsearchgame.ParticleAnimationActivity;
import com.garnera.wordsearchgame.R;
import com.garnera.wordsearchgame.ResumeView;

import com.garnera.superwordsearch.WordSelection;
import app.board.ThemeInfo;
import app.board.WordSearchView;
import app.core.AppConfig;
import app.core.BoardAdHelper;
import app.games.GoogleSignInHelper;
import app.core.prefs.PrefsHelper;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public class UserThemeBoardActivity extends GameActivity implements WordSearchView.SelectionListener, GameOverDialog.GameOverListener, View.OnTouchListener {

    /**
     * Outer container. It is recoloured for the black board, and in portrait its layout pass gives
     * the measured heights used for scrollThreshold.
     */
    private RelativeLayout boardContainer;
    /**
     * hours, minutes and seconds are the parts of the shown clock. loadBoard rebuilds them from
     * elapsedSeconds and each timer tick advances them.
     */
    private int hours;
    private int minutes;
    private int seconds;
    /**
     * Shared interstitial manager used by onGamePaused when the player leaves the board.
     */
    InterstitialAdManager interstitialAd;
    /**
     * Interstitial shown before the next board or the menu. showInterstitial gets the message
     * name, and when this is null the same name goes straight to onMessageHook.
     */
    InterstitialAdHelper gameOverAd;
    private ImageView pauseButton;
    RelativeLayout adContainer;
    private ImageView hintButton;
    private RelativeLayout wordPanel = null;
    private RelativeLayout boardBody = null;
    /**
     * Pulsing circle over the hinted letter. The hint listener adds it to boardBody and removes it
     * again.
     */
    private RelativeLayout hintHighlight = null;
    private RelativeLayout boardBodyContainer = null;
    private RelativeLayout mainContainer = null, scoreTipLayout = null, extraLayout = null;
    private LinearLayout timerLayout = null, boardAdTab = null, boardThemeLayout = null;
    private LinearLayout nativeAdLeft = null;
    private LinearLayout nativeAdRight = null;
    private TextView scoreText = null, timerText = null, themeNameText = null, levelText = null, scoreTipText = null, spareText = null;
    private View spareView = null, sideViewLeft = null, sideViewRight = null, lastFocusedView = null;

    /**
     * themeId comes from the "info" extra. nextThemeId is filled by loadNextTheme, and 0 means no
     * further puzzle.
     */
    private int themeId = 0, nextThemeId = 0;
    private String nextThemeName = "";
    /**
     * TV cursor position in board pixels, moved in steps of cellSize. When focus leaves the board
     * it is parked one cell outside (-cellSize or boardSize), so the opposite key brings the
     * cursor back to the edge row or column.
     */
    private int focusX = 0, focusY = 0;
    /**
     * Two-press D-pad selection. dragState 0 waits for the start cell and 1 waits for the end
     * cell, and the start and end coordinates are pixel positions handed to boardView.handleDrag.
     */
    private int dragStartX = 0, dragStartY = 0, dragEndX = 0, dragEndY = 0, dragState = 0;
    /**
     * Free space beside or below the board in dp, computed one second after setup. onScreenHook
     * shrinks the board by however far a scroll position goes past it, and 0 turns that off.
     */
    private int scrollThreshold = 0;

    SharedPreferences prefs = null;

    Activity activity = null;
    int levelNumber = 1;
    /**
     * Words of the current puzzle, split from AppConfig.hintKeys at commas. Its length is the
     * total in "Words Found x/n".
     */
    String[] wordList = null;
    /**
     * Puzzle ids of the current theme, reloaded by loadBoard and refreshScoreAndHints.
     */
    ArrayList<String> puzzleIds = new ArrayList<String>();
    /**
     * Puzzle id as text, parsed to an int for the theme-record and progress lookups. An empty
     * value means no puzzle record is loaded.
     */
    String currentPuzzleId = "";
    /**
     * When true, loadBoard keeps the current currentPuzzleId instead of reading the theme's
     * current puzzle again. openNextBoard sets it back to false.
     */
    boolean isRestored = false;

    private WordSearchView boardView = null;
    /**
     * Pixel top of the board in portrait, from scaleHeight in setupBoardView. placeScoreTip adds
     * it to the row offset.
     */
    private int boardTopOffset = 0;
    /**
     * Guards onBoardLoaded so the board view is wrapped and added only once per layout.
     * restartBoard clears it before building a new layout.
     */
    private boolean boardAdded = false;
    /**
     * soundIndex picks the tone in AppConfig.toneSounds. scoreTipValue is the number shown in the
     * floating score tip.
     */
    private int soundIndex = 0, scoreTipValue = 0;
    private int score = 0;
    /**
     * Stays true until onRestart. init builds the board only while it is true, so coming back from
     * another screen keeps the existing board.
     */
    private boolean firstInit = true;
    private ScaleAnimation scoreTipAnimation = null;
    private Timer gameTimer = null;
    private BannerAdManager bannerAd = null;
    /**
     * Lock the timer thread holds while it posts each tick to the UI thread.
     */
    public Object timerLock = new Object();
    /**
     * Seconds of play on this puzzle. It is saved with the progress, restored by loadBoard and
     * turned into the time bonus in checkBoardComplete.
     */
    private int elapsedSeconds = 0;
    private String timerLabel = "0:0";
    /**
     * In-memory progress of the current puzzle: board text, found words, score, elapsed time and
     * flags. saveProgress copies the saved values into it after writing them to the theme manager.
     */
    private com.garnera.UserTheme.WordSearchBoard currentProgress = null;
    private com.garnera.UserTheme.ThemeRecord currentThemeRecord = null;
    private boolean isComplete = false;
    private int wordsFound = 0;
    private AlertDialog dialog = null;
    /**
     * Parallel lists filled by loadBoard. Entry i holds the label, and its row, for word i of
     * boardView.getBoardInfo().words.
     */
    private Vector<TextView> wordViews = new Vector<TextView>();
    private Vector<LinearLayout> wordRows = new Vector<LinearLayout>();
    /**
     * Word chosen for the next hint, or -1 when none is chosen.
     */
    private int hintWordIndex = -1;
    /**
     * hasMismatch is set when an unfound word's label differs from its real name. allWordsFound is
     * set when every unfound label already shows its real name.
     */
    private boolean hasMismatch = false, allWordsFound = false;
    private LinearLayout wordListLayout = null;
    private String extraInfo = null;
    /**
     * Both flags come from intent extras. isOwnTheme chooses between the own-theme and
     * friend-theme lookups, and isThemeReferrer makes "goBackScreen" restart the app.
     */
    private boolean isOwnTheme = false, isThemeReferrer = false;
    private BoardAdHelper boardAdHelper = null;
    private ReviewPrompt reviewPrompter = null;
    String themeName = "";
    private GameOverDialog boardGenerator = null;
    /**
     * isPaused is set when the board completes and stops restartBoard from rebuilding.
     * resumeFromStop is set in onStop unless a video or review flow is open, and it makes init
     * show the pause popup.
     */
    private boolean isPaused = false, resumeFromStop = false;
    private NativeAdContainer nativeAd = null;
    /**
     * Comma-separated end-cell code of all words, rebuilt by buildBoardCode on every save.
     */
    private String boardCode = "";
    /**
     * Counts labels revealed by revealScrambledWord while hints are not purchased. It is reset for
     * each board.
     */
    int hintsUsed = 0;
    private RelativeLayout.LayoutParams scoreTipParams = null;
    int hintsEarned = 0;
    private boolean showTimer = true;
    /**
     * True while a hint highlight is on the board, so onHintShown adds only one highlight and dot
     * until onHintCleared runs.
     */
    boolean hintActive = false;
    View hintDot = null;
    /**
     * Translucent one-cell square that marks the TV cursor. moveCursor replaces it on each move.
     */
    private RelativeLayout cursorLayout = null;

    /**
     * Forwards the connect event to the sign-in helper singleton.
     */
    public void connectAchievements()
    {
        GoogleSignInHelper.getInstance(this).handleEvent(AppConfig.GoogleConfig.google_achievementOnConnect);
    }

    public void afterHintsRewarded(int count)
    {
        isFinishing();
    }

    /**
     * Adds the granted count to the stored hint count whatever the rewarded flag says, so 2 stored
     * hints and a grant of 3 give 5.
     */
    @Override
    public void onHintsGranted(boolean rewarded, int count) {
        this.hintsEarned = count;
        setHintCount(getHintCount() + this.hintsEarned);
        afterHintsRewarded(count);
    }

    @Override
    public void onRewardedAdLoaded()
    {
    }

    public void moveCursor(int x , int y){
        // Dropping the old square first keeps a single cursor on the board, because a new layout
        // is built on each move.
        boardBody.removeView(cursorLayout);
        cursorLayout = new RelativeLayout(UserThemeBoardActivity.this);
        cursorLayout.setBackgroundResource(R.drawable.android_tv_board_letter_selector);
        cursorLayout.setAlpha(0.7f);
        RelativeLayout.LayoutParams params=new RelativeLayout.LayoutParams(AppConfig.cellSize, AppConfig.cellSize);
        params.setMargins(x,y,0,0);
        if(boardBody!=null)
            boardBody.addView(cursorLayout,params);
    }

    /**
     * Board callback. The work is posted to the UI thread because it adds views.
     */
    @Override
    public void onBoardLoaded()
    {
        runOnUiThread(new Thread()
        {
            @Override
            public void run()
            {
                // The board view is wrapped in a boardSize square. Without the boardAdded guard a
                // second callback would add the same view again, which Android refuses for a view
                // that already has a parent.
                if (!UserThemeBoardActivity.this.boardAdded)
                {
                    RelativeLayout.LayoutParams localLayoutParams = new RelativeLayout.LayoutParams(AppConfig.boardSize, AppConfig.boardSize);
                    RelativeLayout localRelativeLayout = new RelativeLayout(UserThemeBoardActivity.this);
                    localRelativeLayout.addView(UserThemeBoardActivity.this.boardView, localLayoutParams);
                    UserThemeBoardActivity.this.boardBody.addView(localRelativeLayout);
                    UserThemeBoardActivity.this.boardAdded = true;
                }
            }
        });
    }

    /**
     * Order matters here. The private onWordFound(int) sets scoreTipValue and adds to score, and
     * runOnUiThread runs it at once on the UI thread, so updateScoreText and placeScoreTip then
     * read the new values.
     */
    @Override
    public void onWordFound(int index, int row, int col) {
        wordsFound++;
        updateWordCount();
        saveWordStats();
        onWordFound(index);
        updateScoreText();
        placeScoreTip(row, col);
        com.garnera.wordsearchgame.WordSearchBaseActivity.logEvent("CustomTheme","Puzzle Word Found");
    }

    @Override
    public void onSelectionFailed() {
        session.playSound(AppConfig.incorrectWordSound);
    }

    /**
     * Only records completion. isPaused set to true keeps restartBoard from rebuilding the board,
     * and the bonus and game-over steps run later in checkBoardComplete, after the score tip
     * fades.
     */
    @Override
    public void onAllWordsFound(boolean complete) {
        isComplete = complete;
        isPaused = complete;
        AppConfig.boardCompleted = true;
    }

    /**
     * Goes to the menu, with an interstitial first when one exists.
     */
    @Override
    public void onMenu() {
        if (gameOverAd != null) {
            gameOverAd.showInterstitial("onMenu");
        } else {
            onMessageHook("onMenu");
        }
    }

    /**
     * Leaves the board. It flags that an interstitial was requested, then loads and shows the
     * shared ad tagged "goBackScreen".
     */
    @Override
    public void onGamePaused() {
        AppConfig.interstitialRequested = true;
        if(interstitialAd!=null)
            interstitialAd=InterstitialAdManager.getInstance(this);
        if (interstitialAd != null) {
            interstitialAd.loadInterstitial();
            interstitialAd.showInterstitialAd("goBackScreen");
        }
    }

    /**
     * Closes the game-over popup first so it is not left over the next board.
     */
    @Override
    public void onNextLevel(boolean timed) {
        dismissBoardPopup(true);
        showInterstitialThenNext(timed);
    }

    /**
     * Empties the ad tab before loading, so a reload does not stack a second ad.
     */
    @Override
    public void showAds() {
        boardAdTab.removeAllViews();
        maybeLoadAds();
    }

    /**
     * Runs on each (re)entry. hintsUsed is reset every time, while the board itself is built only
     * on the first call.
     */
    @Override
    public void init() {
        hintsUsed = 0;
        // Coming back after onStop shows the pause popup with the shown score and clock, unless
        // the board is already complete.
        if (resumeFromStop && !isFinishing()) {
            resumeFromStop = false;
            com.garnera.wordsearchgame.WordSearchBaseActivity.logEvent("CustomTheme","Game Pause Popup Resume");
            if (!isComplete) {
                showPausePopup(scoreText.getText().toString(), timerText.getText().toString(), null, null);
            }
        }
        // Without a theme manager no puzzle can be read, so the app is restarted instead of
        // building the board.
        if (firstInit) {
            if (appStorage.getThemeManager() == null) {
                restartApp();
                return;
            }
            setupBoardView();
            // Clears the tutorial flag when it is set.
            if (PrefsHelper.getBoolean(UserThemeBoardActivity.this, "board_tutorial_show", false))
            {
                PrefsHelper.putBoolean(UserThemeBoardActivity.this, "board_tutorial_show",false);
            }
            maybeLoadAds();
        }
    }

    /**
     * The sign-in helper gets every result before the request codes below are checked.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        GoogleSignInHelper.getInstance(this).onActivityResult(requestCode, resultCode, data,null);
        super.onActivityResult(requestCode, resultCode, data);
        // 10004 is the pause screen started by "goPauseScreen". Its return clears the dictionary
        // input of the popup helper.
        if (requestCode == 10004) {
            if(popupHelper!=null)
            popupHelper.clearDictionaryInput();
        }
        // 10011 is the review-complete screen started from onResume, and its "hints_earned" extra
        // is shown in the earned-hints dialog.
        if(requestCode==10011){
            if(resultCode==RESULT_OK){
                int no=data.getExtras().getInt("hints_earned");
                showHintEarnedDialog(no);
            }
        }
    }

    /**
     * Nothing reacts while AppConfig.clicksEnabled is false.
     */
    @Override
    public void onClick(View clickedView) {
        if(AppConfig.clicksEnabled)
        switch (clickedView.getId()) {
            case R.id.ivHint: {

                // On a completed board the hint button shows the back icon and leaves the board.
                if(isComplete)
                {
                    session.playSound(AppConfig.clickSound);
                    onGamePaused();
                }
                else
                {
                    session.playSound(AppConfig.clickSound);
                    // With purchased hints, a hint applies at once with no dialog. Otherwise an
                    // active hint must be finished first, zero hints leads to the earn dialog, and
                    // any other count selects a word and asks for confirmation.
                    if(!AppConfig.hintPurchased) {
                        if (AppConfig.activeHintIndex != -1)
                            showNeedWordDialog();
                        else {
                            if (getHintCount() == 0) {
                                if (!isFinishing()) {
                                    showHintEarnDialog(boardLayout);
                                }
                            } else {
                                selectNextHintWord();
                                if (!isFinishing()) {
                                    showHintDialog("hint");
                                }
                            }
                        }
                    }
                    else
                    {
                        selectNextHintWord();
                        applyPendingHint();
                    }
                    com.garnera.wordsearchgame.WordSearchBaseActivity.logEvent("CustomTheme","Hint Popup");
                }
            }
            break;

            case R.id.ivPause: {
                onPauseRequested();
            }
            break;
            case R.id.llboardTheme:
            case R.id.tvThemeNameHeader:
                showThemeMessage(themeName);
                break;
            case R.id.llTimerTxt:
            case R.id.tvBoardTimer: {
                showTimerTip();
            }
            break;

            // A tap on the bottom popup area hides the keyboard and closes the popup.
            case R.id.rlBottomDialogView:
                handleKeyboard("hide");
                dismissBoardPopup(isComplete);
                break;
            default:
                break;
        }
    }

    /**
     * Only phones in portrait react, and only after scrollThreshold has been computed. For
     * example, threshold 40 and scroll position 55 set boardReductionPercent to 15 and rebuild the
     * board. Any error is logged and the current board stays.
     */
    @Override
    public void onScreenHook(final int scrollPosition) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try{
                if(!AppConfig.largeScreen) {
                    if (!isLandscape) {
                        if (scrollThreshold > 0) {
                            if (scrollPosition > scrollThreshold) {
                                AppConfig.boardReductionPercent = scrollPosition - scrollThreshold;
                                restartBoard();
                            }
                        }
                    }
                }
                }catch(Exception e){ com.garnera.wordsearchgame.WordSearchBaseActivity.logException(e); }
            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        // The reduction is reset so the new orientation starts with a full-size board.
        AppConfig.boardReductionPercent = 0;
        restartBoard();
    }

    /**
     * The layout is chosen before the views are used, and the static hint state in AppConfig is
     * reset because it outlives earlier boards.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupContentView();
        GoogleSignInHelper.getInstance(this).handleEvent(AppConfig.GoogleConfig.google_initialize);
        activity = this;
        extraInfo = getIntent().getStringExtra("info");
        prefs = getSharedPreferences(
                "MyPrefsFile", MODE_PRIVATE);
        // "info" must hold a decimal integer. When the extra is absent, themeId stays 0.
        if (extraInfo != null) {
            themeId = Integer.parseInt(extraInfo);
        }
        isOwnTheme = getIntent().getBooleanExtra("isOwnTheme", false);
        isThemeReferrer = getIntent().getBooleanExtra("isThemeReferrer", false);
        com.garnera.wordsearchgame.WordSearchBaseActivity.logEvent("CustomTheme","Game Pause Popup");
        AppConfig.hintActive = false;
        AppConfig.activeHintIndex = -1;
        interstitialAd = InterstitialAdManager.getInstance(this);
        gameOverAd = new InterstitialAdHelper(this, getResources().getString(R.string.interstitial_gameover_ad_unit_id));
        // On TV no BoardAdHelper is made, and every milestone check below first tests it for null.
        if (!AppConfig.isTv) {
            boardAdHelper = new BoardAdHelper(this);
        }
        bannerAd = BannerAdManager.getInstance(this);
    }

    /**
     * The game-over ad is destroyed before super.onDestroy. Any open dialog is dismissed after it.
     */
    @Override
    public void onDestroy() {
        if (gameOverAd != null) {
            gameOverAd.destroyAd();
        }
        super.onDestroy();
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    /**
     * The clock stops, and an unfinished board is saved so a later load resumes with the same
     * time, score and found words.
     */
    @Override
    public void onPause() {
        super.onPause();
        clockRunning = false;
        if (!isComplete) {
            saveProgress(false);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Stops init from rebuilding the board when the activity comes back from the stopped
        // state.
        firstInit = false;
        refreshScoreAndHints();
    }

    @Override
    protected void onResume() {
        super.onResume();
        onTitleHook("Board");
        if (!AppConfig.adsRemoved) {
            new AdsStatusChecker(this);
        }

        android.content.res.Resources res = getResources();
        android.util.DisplayMetrics dm = res.getDisplayMetrics();
        android.content.res.Configuration conf = res.getConfiguration();
        // The locale is forced to Italian, French or English from the session language. Any other
        // language falls back to English.
        if (session.getLanguage2().equalsIgnoreCase("it")) {
            conf.locale = new Locale("it");
        } else if (session.getLanguage2().equalsIgnoreCase("fr")) {
            conf.locale = new Locale("fr");
        } else {
            conf.locale = new Locale("en");
        }
        res.updateConfiguration(conf, dm);
        refreshScoreAndHints();
        watchVideoChosen = false;
        // After a review, watchVideoChosen is set so onStop does not mark the board for the pause
        // popup. The review-complete screen then starts with request code 10011, and its result
        // grants hints in onActivityResult.
        if(reviewPrompter!=null && reviewPrompter.isReviewed())
        {
            watchVideoChosen = true;
            if (!isFinishing()) {
                reviewPrompter.setReviewed(false);
                AppConfig.rateClass = ParticleAnimationActivity.class;
                pendingIntent = new Intent(this, AppConfig.rateClass);
                pendingIntent.putExtra("type", "review_complete");
                pendingIntent.putExtra("analytics_category", "Board");
                pendingIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivityForResult(pendingIntent, 10011);
            }
        }
    }

    /**
     * The pause popup on return is skipped when a video or review flow started the stop.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (!watchVideoChosen) {
            resumeFromStop = true;
        }
    }
    /**
     * The timer is cancelled first so no tick touches the view references that are nulled next.
     * The shared board bitmap is recycled and cleared here.
     */
    @Override
    public void onDestroyHook() {
        if (gameTimer != null) {
            gameTimer.cancel();
            gameTimer = null;
        }
        clearViewRefs();
        boardView = null;
        boardCode = null;
        if (AppConfig.boardBitmap != null) {
            AppConfig.boardBitmap.recycle();
            AppConfig.boardBitmap=null;
        }
        scoreTipLayout = null;
        scoreTipText = null;
        if (nativeAd != null)
            nativeAd.destroyAd();
    }

    /**
     * Landscape, TV and phone each have their own layout. bindViews then looks up the ids they
     * share.
     */
    private void setupContentView() {
        updateOrientation();
        if (isLandscape) {
            setContentView(R.layout.activity_board_land);
        } else if (AppConfig.isTv) {
            setContentView(R.layout.activity_board_for_tv);
            View v = (View) findViewById(R.id.activity_board_for_tv);
            v.getLayoutParams().width = AppConfig.screenWidth;
            v.getLayoutParams().height = AppConfig.screenWidth;
            boardAdTab = (LinearLayout) findViewById(R.id.llGameBoardAdTab);
            boardAdTab.setVisibility(View.GONE);

            nativeAdLeft = (LinearLayout) findViewById(R.id.native_ad_layout_left);
            nativeAdRight = (LinearLayout) findViewById(R.id.native_ad_layout_right);
            timerLayout=(LinearLayout) findViewById(R.id.llTimerTxt);
            timerLayout.setOnClickListener(this);

        } else {
            setContentView(R.layout.activity_board);
            boardAdTab = (LinearLayout) findViewById(R.id.llGameBoardAdTab);
        }
        bindViews();
    }

    /**
     * Every call makes a new WordSearchView and clears currentProgress, so restartBoard always
     * gets a fresh board that loadBoard fills again.
     */
    private void bindViews() {
        if (isLandscape) {
            sideViewLeft = findViewById(R.id.vView1);
            sideViewRight = findViewById(R.id.vView2);
            sideViewLeft.setVisibility(View.VISIBLE);
            sideViewRight.setVisibility(View.VISIBLE);
        }
        boardThemeLayout = (LinearLayout) findViewById(R.id.llboardTheme);
        boardThemeLayout.setOnClickListener(this);
        boardContainer = (RelativeLayout) findViewById(R.id.rlContainer);
        adContainer = (RelativeLayout) findViewById(R.id.rlGameboardADTab);
        themeNameText = (TextView) findViewById(R.id.tvBoardTheme);
        levelText = (TextView) findViewById(R.id.tvBoardLevel);
        scoreText = (TextView) findViewById(R.id.tvBoardScore);
        pauseButton = (ImageView) findViewById(R.id.ivPause);
        pauseButton.setOnClickListener(this);
        hintButton = (ImageView) findViewById(R.id.ivHint);
        hintButton.setOnClickListener(this);
        timerText = (TextView) findViewById(R.id.tvBoardTimer);
        timerText.setOnClickListener(this);
        boardBody = (RelativeLayout) findViewById(R.id.rlBoardBody);
        wordPanel = (RelativeLayout) findViewById(R.id.rlBoardWord);
        wordListLayout = (LinearLayout) findViewById(R.id.llBoardWord);
        boardBodyContainer = (RelativeLayout) findViewById(R.id.rlBoardBodyContainer);
        mainContainer = (RelativeLayout) findViewById(R.id.rlMAinContainer);
        boardLayout = (RelativeLayout) findViewById(R.id.rlBottomDialogView);
        boardLayout.setOnClickListener(this);
        scoreTipLayout = (RelativeLayout) findViewById(R.id.rlScoretips);
        scoreTipText = (TextView) findViewById(R.id.tvScoretip);
        boardAdTab = (LinearLayout) findViewById(R.id.llGameBoardAdTab);
        currentProgress = null;
        boardView = new WordSearchView(this);
    }

    /**
     * Drops view references at destroy time. The word list is emptied first, while the reference
     * still exists.
     */
    private void clearViewRefs() {
        boardBody = null;
        if (wordListLayout != null) {
            wordListLayout.removeAllViews();
            wordListLayout = null;
        }
        themeNameText = null;
        levelText = null;
        scoreText = null;
        timerText = null;
        sideViewLeft = null;
        sideViewRight = null;
    }

    /**
     * Dispatcher for string messages from ads, dialogs and this activity. Unknown messages are
     * ignored.
     */
    @Override
    public void onMessageHook(String msg) {
        switch (msg) {
            // Any exception while switching boards restarts the app.
            case "openNextBoard":
                try {
                    isComplete = false;
                    isPaused = false;
                    soundIndex = 0;
                    // nextThemeId 0 means no next puzzle, so the board is marked complete and the
                    // player leaves.
                    if (nextThemeId == 0) {
                        isComplete = true;
                        onGamePaused();
                    } else {
                        isRestored = false;
                        // The old progress, drawn lines, word rows and label lists are cleared
                        // before loadBoard, because loadBoard appends new label views to wordViews
                        // and wordRows.
                        currentProgress.reset();
                        if (boardView != null) {
                            boardView.clearLines();
                        }
                        removeBoardViews();
                        themeId = nextThemeId;
                        hintsUsed = 0;
                        wordViews.clear();
                        wordRows.clear();
                        loadBoard();
                    }
                }catch (Exception e){
                    restartApp();
                }
                break;

            // The activity finishes first. Opened through a theme referrer, the app restarts;
            // otherwise the screen slides out to the right.
            case "goBackScreen":
                finish();
                if(isThemeReferrer)
                {
                    restartApp();
                }
                else
                    overridePendingTransition(R.anim.slideinfromleft, R.anim.slideouttoright);
                break;
            case "onMenu":
                closeWithTransition();
                break;
            case "goGameOverDialog":
                submitScore();
                break;
            // The pause screen opens with REORDER_TO_FRONT, so an existing instance is reused. Its
            // result comes back under 10004.
            case "goPauseScreen":
                AppConfig.pauseActivityClass = ResumeView.class;
                pendingIntent = new Intent(this, AppConfig.pauseActivityClass);
                pendingIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                pendingIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivityForResult(pendingIntent, 10004);
                overridePendingTransition(R.anim.slideinfromright, R.anim.slideouttoleft);
                break;
            default:
                break;
        }
    }

    /**
     * A positive count adds the hints, picks a word and opens the confirm dialog tagged "ads".
     * Zero or less only restarts the clock that the video flow stopped.
     */
    @Override
    public void onRewardVideoResult(int no) {
        if(no>0) {
            this.hintsEarned = no;
            setHintCount(getHintCount() + this.hintsEarned);
            selectNextHintWord();
            if (!isFinishing()) {
                showHintDialog("ads");
            }
        }
        else
            clockRunning = true;
    }

    /**
     * Only a timed finish shows the game-over interstitial before the next board. Otherwise the
     * next board opens at once.
     */
    private void showInterstitialThenNext(boolean timed) {
        AppConfig.interstitialRequested = true;
        if (timed) {
            if(interstitialAd!=null)
                interstitialAd=InterstitialAdManager.getInstance(this);
            if (gameOverAd != null) {
                gameOverAd.showInterstitial("openNextBoard");
            } else {
                onMessageHook("openNextBoard");
            }
        } else {
            onMessageHook("openNextBoard");
        }
    }

    /**
     * Any exception in key handling is logged and the app is restarted.
     */
    @Override
    public void onKeyHook(int keyCode, KeyEvent event) {
        try {
            // On TV the D-pad moves a selection cursor over the board cells
            if (AppConfig.isTv) {
                // D-pad moves apply only while the board body holds focus. Other focus changes
                // only restyle the focused pause button or dictionary field.
                if(boardBody.isFocused()){
                    switch (keyCode)
                    {
                        // UP first clamps focusX into 0..boardSize-cellSize. Leaving the top row
                        // hands focus to the first word column and parks focusY at -cellSize, so
                        // the next DOWN gives 0 again. With cellSize 60: focusY 0 goes to -60 and
                        // focus moves to the word list.
                        case KeyEvent.KEYCODE_DPAD_UP:
                            focusY-=AppConfig.cellSize;
                            if(focusX>(AppConfig.boardSize-AppConfig.cellSize))
                                focusX=(AppConfig.boardSize-AppConfig.cellSize);
                            else if(focusX<0)
                                focusX=0;
                            if(focusY<0) {
                                wordListLayout.getChildAt(0).requestFocus();
                                boardBody.removeView(cursorLayout);
                                focusY= -AppConfig.cellSize;
                            }
                            else
                            moveCursor(focusX,focusY);
                            break;
                        // Leaving the bottom row focuses the hint button and parks focusY at
                        // boardSize, so the next UP lands on the last row, boardSize-cellSize.
                        case KeyEvent.KEYCODE_DPAD_DOWN:
                            focusY+=AppConfig.cellSize;
                            if(focusX>(AppConfig.boardSize-AppConfig.cellSize))
                                focusX=(AppConfig.boardSize-AppConfig.cellSize);
                            else if(focusX<0)
                                focusX=0;
                            if(focusY>(AppConfig.boardSize-AppConfig.cellSize)) {
                                hintButton.requestFocus();
                                hintButton.setImageResource(R.drawable.android_tv_bg_state_define);
                                boardBody.removeView(cursorLayout);
                                focusY=AppConfig.boardSize;
                            }
                            else
                            moveCursor(focusX,focusY);
                            break;
                        // LEFT clamps focusY, then tests focusX. Past column 0 the left native ad
                        // takes focus and focusX parks one cell to the left.
                        case KeyEvent.KEYCODE_DPAD_LEFT:
                            focusX-=AppConfig.cellSize;
                            if(focusY>(AppConfig.boardSize-AppConfig.cellSize))
                                focusY=(AppConfig.boardSize-AppConfig.cellSize);

                            if(focusX<0) {
                                nativeAdLeft.requestFocus();
                                boardBody.removeView(cursorLayout);
                                focusX= -AppConfig.cellSize;
                            }
                            else
                                moveCursor(focusX,focusY);
                            break;
                        case KeyEvent.KEYCODE_DPAD_RIGHT:
                            // Past the last column the right native ad takes focus and focusX
                            // parks at boardSize.
                            focusX+=AppConfig.cellSize;
                            if(focusY>(AppConfig.boardSize-AppConfig.cellSize))
                                focusY=(AppConfig.boardSize-AppConfig.cellSize);

                            if(focusX>(AppConfig.boardSize-AppConfig.cellSize)) {
                                nativeAdRight.requestFocus();
                                boardBody.removeView(cursorLayout);
                                focusX=AppConfig.boardSize;
                            }
                            else
                            moveCursor(focusX,focusY);
                            break;
                        case KeyEvent.KEYCODE_DPAD_CENTER:
                        case KeyEvent.KEYCODE_ENTER:
                            // The first press inside the board stores the start cell and opens a
                            // selection. The second stores the end cell and passes both to
                            // handleDrag, which completes it. Presses while the cursor is parked
                            // outside the board are ignored.
                            switch (dragState){
                                case 0:
                                    if(focusX>=0 && focusX<AppConfig.boardSize && focusY>=0 && focusY<AppConfig.boardSize) {
                                        dragStartX = focusX;
                                        dragStartY= focusY;
                                        boardView.handleDrag(focusX, focusY, 0, 0, true);
                                        dragState = 1;
                                    }
                                    break;
                                case 1:
                                    if(focusX>=0 && focusX<AppConfig.boardSize && focusY>=0 && focusY<AppConfig.boardSize) {
                                        dragEndX = focusX;
                                        dragEndY = focusY;
                                        moveCursor(dragEndX,dragEndY);
                                        boardView.handleDrag(dragStartX, dragStartY, dragEndX, dragEndY, false);
                                        dragState = 0;
                                    }
                                    break;
                                // Any other state resets the selection to a clean start.
                                default:
                                    dragState=0;
                                    dragStartX=0;
                                    dragEndX=0;
                                    dragStartY=0;
                                    dragEndY=0;
                                    break;
                            }
                            break;
                        default:
                            break;
                    }
                }
                else
                {
                    if(pauseButton.isFocused()){
                        pauseButton.setBackgroundResource(R.drawable.android_tv_bg_state_define);
                    }
                    if(getCurrentFocus()!=null && getCurrentFocus() == findViewById(R.id.et_dictionary))
                    {
                        getCurrentFocus().setBackgroundResource(R.drawable.rounded_white_corner_dic);
                    }


                }
            }
            // BACK closes an open popup first. On a complete board it leaves; otherwise it shows
            // the pause dialog when the "game_pause_dialog" preference is true, which is the
            // default, and leaves at once when it is false.
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (boardLayout.getVisibility() == View.VISIBLE) {
                    dismissBoardPopup(isComplete);
                } else {
                    if (isComplete) {
                        onGamePaused();
                    } else {
                        if (PrefsHelper.getBoolean(activity, "game_pause_dialog", true)) {
                            if (!isFinishing()) {
                                showPauseDialog();
                            }
                        } else {
                            onGamePaused();
                        }
                    }
                }
            }
        } catch (Exception e) { com.garnera.wordsearchgame.WordSearchBaseActivity.logException(e);
            restartApp();
        }
    }

    /**
     * Places the floating score tip near the found word's cell and starts its animation.
     */
    public void placeScoreTip(int row, int column) {
        scoreTipParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);

        if (isLandscape) {
            int left;
            // Landscape: in the middle column (gridColumns/2 - 1) the tip moves half a cell left.
            // Otherwise (int)(column - 0.1) is taken before multiplying, so column 3 gives
            // 2*cellSize and column 0 gives 0.
            if (column == AppConfig.gridColumns / 2 - 1) {
                left = column * AppConfig.cellSize - AppConfig.cellSize / 2;
            } else {
                left = (int) (column - 0.1) * AppConfig.cellSize;
            }
            scoreTipParams.setMargins(left, row * AppConfig.cellSize, 0, 0);
        } else {
            int left;
            // Portrait: the tip sits one row above the cell, and on the last column half a cell
            // left. With cellSize 60, boardTopOffset 100, row 4 and column 3, the margins are left
            // 180 and top 280.
            if (column == AppConfig.gridColumns - 1) {
                left = column * AppConfig.cellSize - AppConfig.cellSize / 2;
            } else {
                left = column * AppConfig.cellSize;
            }
            scoreTipParams.setMargins(left, boardTopOffset + (row - 1) * AppConfig.cellSize, 0, 0);
        }

        scoreTipLayout.setLayoutParams(scoreTipParams);
        scoreTipText.setText(Integer.toString(scoreTipValue));
        if (session.isBlackBoard()) {
            scoreTipText.setTextColor(getResources().getColor(R.color.white));
        }
        animateScoreTip();
        // The params object is built again on each call, so the field is cleared after use.
        scoreTipParams = null;
    }

    /**
     * Lays out the board on the UI thread and loads the puzzle. One second later it computes
     * scrollThreshold.
     */
    private void setupBoardView() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A black board recolours the body, word panel and container. Landscape separators
                // are recoloured only when grid lines are off.
                if (session.isBlackBoard()) {
                    boardBody.setBackgroundColor(getResources().getColor(R.color.board_black_color));
                    wordPanel.setBackgroundColor(getResources().getColor(R.color.board_black_word_color));
                    boardContainer.setBackgroundColor(getResources().getColor(R.color.board_black_word_color));
                    if (!session.isGridLines()) {
                        if (isLandscape && sideViewLeft != null && sideViewRight != null) {
                            sideViewLeft.setBackgroundColor(getResources().getColor(R.color.board_black_word_color));
                            sideViewRight.setBackgroundColor(getResources().getColor(R.color.board_black_word_color));
                        }
                    }
                }
                scaleWidth(10);
                // Pixel offset of the board's top edge, from scaleHeight of a base value set by
                // orientation and screen size.
                boardTopOffset = scaleHeight(isLandscape ? (AppConfig.largeScreen ? 95 : 78) : 45);
                wordViews.clear();
                wordRows.clear();
                if (isLandscape) {
                    pauseButton.getLayoutParams().width = scaleWidth(27);
                    pauseButton.getLayoutParams().height = scaleWidth(27);
                    hintButton.getLayoutParams().width = scaleWidth(27);
                    hintButton.getLayoutParams().height = scaleWidth(27);
                } else {
                    pauseButton.getLayoutParams().width = scaleWidth(35);
                    pauseButton.getLayoutParams().height = scaleWidth(35);
                    hintButton.getLayoutParams().width = scaleWidth(35);
                    hintButton.getLayoutParams().height = scaleWidth(35);
                }
                levelText.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleTextSize(isLandscape ? 12 : 11));
                themeNameText.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleTextSize(12));
                // Listeners are attached before loadBoard so the board reports selections and
                // hints from the start.
                boardView.setOnPositionListener(new WordSelection());
                boardView.setOnWordSelectionListener(UserThemeBoardActivity.this);
                boardView.requestFocus();
                loadBoard();
                scaleWidth(10);
                // The two landscape separators become a one-unit line with a boardSize length.
                if (isLandscape && sideViewLeft != null && sideViewRight != null) {
                    sideViewLeft.getLayoutParams().width = scaleHeight(1);
                    sideViewRight.getLayoutParams().height = scaleHeight(1);
                    sideViewLeft.getLayoutParams().height = AppConfig.boardSize;
                    sideViewRight.getLayoutParams().width = AppConfig.boardSize;
                }
                scoreTipText.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleTextSize(18));
                if (appStorage.getUserProgress() != null) {
                    scoreTipText.setTypeface(appStorage.getUserProgress().boldTypeface);
                }
                // Runs after loadBoard so a saved board whose words are all found is caught at
                // once.
                checkAllFound();
            }
        });
        // The delay gives the new layout time to appear before any space is measured.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                scrollThreshold = 0;
                if (isLandscape) {
                    // Landscape uses the width left beside the board, converted from pixels to dp.
                    // For example, 1920 - 1000 - 4 = 916 px at density 2 gives 458.
                    int available = AppConfig.screenWidth - AppConfig.boardSize - scaleWidth(2);
                    scrollThreshold = (int) (available / Resources.getSystem().getDisplayMetrics().density);
                    maybeLoadAds();
                } else {
                    // Portrait needs measured heights, which exist only after a layout pass. The
                    // listener removes itself after the first pass, so the threshold is computed
                    // and ads are requested once.
                    boardContainer.getViewTreeObserver()
                            .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            int available = AppConfig.screenHeight - (mainContainer.getMeasuredHeight()
                                    + boardBodyContainer.getMeasuredHeight() + scaleWidth(8));
                            scrollThreshold = (int) (available / Resources.getSystem().getDisplayMetrics().density);
                            maybeLoadAds();
                            boardContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }
                    });
                }
            }
        }, 1000L);
    }

    /**
     * Fills the board for themeId. It reads the names, puzzle record and saved progress, builds
     * the word-list views for the current layout, colours found words and starts the clock. Any
     * exception restarts the app.
     */
    private void loadBoard() {
        try {
            // Resets hintActive and attaches a fresh hint listener to the new board view.
            setupHintListener();

        if (isOwnTheme) {
            themeName = appStorage.getThemeManager().getOwnThemeName(themeId);
        } else {
            themeName = appStorage.getThemeManager().getFriendThemeName(themeId);
        }
        levelNumber = appStorage.getThemeManager().getThemeLevel(themeId);
        themeNameText.setText(themeName);
        themeNameText.setSingleLine(true);

        // A restored board keeps its puzzle id. Otherwise the theme manager supplies the theme's
        // current puzzle.
        if (!isRestored) {
            currentPuzzleId = appStorage.getThemeManager().getCurrentPuzzleId(themeId);
        }
        // With an empty puzzle id no record is loaded, and while currentThemeRecord is still null
        // the read a few steps below throws into the outer catch.
        if (currentPuzzleId != null && currentPuzzleId.length() != 0) {
            currentThemeRecord = appStorage.getThemeManager().getThemeRecord(themeId, Integer.parseInt(currentPuzzleId));
            // The record's themeId and icon become AppConfig.hintSeed and AppConfig.hintKeys, and
            // the progress object is built from them. A progress row with zero values is inserted
            // when none exists yet.
            AppConfig.hintSeed = currentThemeRecord.themeId;
            AppConfig.hintKeys = currentThemeRecord.icon;
            currentProgress = new com.garnera.UserTheme.WordSearchBoard(Integer.parseInt(currentPuzzleId), 0, currentThemeRecord.played);
            currentProgress.load(AppConfig.hintSeed, currentThemeRecord.name, AppConfig.hintKeys, currentThemeRecord.played, currentThemeRecord.wordCount,
                    currentThemeRecord.timesPlayed, currentThemeRecord.uploaded, isLandscape);
            if (!appStorage.getThemeManager().hasProgress(themeId, currentPuzzleId)) {
                appStorage.getThemeManager().insertProgress(currentPuzzleId, themeId, 0, "", 0, 0, 0);
            }
        }
        puzzleIds = appStorage.getThemeManager().getPuzzleIds(themeId);
        levelText.setText((puzzleIds.indexOf(currentPuzzleId) + 1) + "/" + puzzleIds.size());

        isComplete = currentThemeRecord.played;
        // For example, hintKeys "CAT,DOG,EMU" gives three words, and AppConfig.wordCount becomes 3
        // for the scans below.
        wordList = AppConfig.hintKeys.split(",");
        AppConfig.wordCount =wordList.length;
        wordsFound = 0;
        updateWordCount();

            // The board view takes the saved board, word and found texts, so found words come back
            // marked.
            boardView.loadBoard(currentProgress.boardText, currentProgress.wordsText, currentProgress.foundText, isLandscape);
            elapsedSeconds = currentProgress.elapsedSeconds;
        hours = 0;
        minutes = 0;
        seconds = 0;
        // Splits saved seconds into the clock parts. For example, 3725 gives 1 hour, remainder
        // 125, 2 minutes and 5 seconds, so the label is "01:02:05". Without hours, 125 shows as
        // "02:05".
        if(elapsedSeconds > 0)
        {
            hours = elapsedSeconds / 3600;
            int remainder = elapsedSeconds - (hours * 3600);
            minutes = remainder / 60;
            seconds = remainder - (minutes * 60);
        }
            timerLabel=((hours > 0) ? ((hours > 9) ? hours + ":" : "0" + hours + ":") : "") + ((minutes > 9) ? minutes + ":" : "0" + minutes + ":") + ((seconds > 9) ? seconds : "0" + seconds);
            timerText.setText(timerLabel);
            // The session setting hides the clock label. The clock still counts in the background.
            if(session.isDisableTimer()){
                timerText.setVisibility(View.GONE);
                }
            else
            {
                timerText.setVisibility(View.VISIBLE);
            }
        score = currentProgress.score;
        scoreText.setText("" + score);
        // Landscape builds 6 rows of 2 cells, 12 labels in all, and the last row uses the shorter
        // column params.
        if (isLandscape) {
            int sep = scaleWidth(1);
            int cell = AppConfig.screenHeight;
            LinearLayout.LayoutParams clmParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, scaleWidth(30));
            clmParams.setMargins(sep, 0, 0, 0);
            for (int j = 0; j < 6; j++) {
                LinearLayout llrow = new LinearLayout(UserThemeBoardActivity.this);
                llrow.setOrientation(LinearLayout.HORIZONTAL);
                for (int i = 0; i < 2; i++) {
                    LinearLayout llcol = new LinearLayout(UserThemeBoardActivity.this);
                    llcol.setOrientation(LinearLayout.HORIZONTAL);
                    TextView wordText = new TextView(UserThemeBoardActivity.this);
                    wordText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                            scaleTextSize(12));
                    if(appStorage!=null)
                        if(appStorage.getUserProgress()!=null)
                            wordText.setTypeface(appStorage.getUserProgress().boldTypeface, Typeface.BOLD);
                    LinearLayout.LayoutParams celParams = new LinearLayout.LayoutParams(
                            scaleWidth(110), LinearLayout.LayoutParams.WRAP_CONTENT);
                    LinearLayout.LayoutParams celParams1 = new LinearLayout.LayoutParams(
                            scaleWidth(100), LinearLayout.LayoutParams.WRAP_CONTENT);
                    celParams1.setMargins(scaleWidth(AppConfig.largeScreen?1:15), 0, 0, 0);
                    LinearLayout.LayoutParams rowParams = null;
                    rowParams = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            scaleWidth(AppConfig.largeScreen?28:32));
                    rowParams.setMargins(sep, 0, 0, scaleWidth(AppConfig.largeScreen?0:1));
                    if (j == 5 && i < 2) {
                        llrow.setLayoutParams(clmParams);
                    } else {
                        llrow.setLayoutParams(rowParams);
                    }
                    llcol.setPadding(scaleWidth(1), 0, scaleWidth(1), 0);
                    llcol.addView(wordText);
                    wordViews.add(wordText);
                    wordRows.add(llcol);
                    llrow.addView(llcol, celParams1);
                    wordText.setBackgroundResource(R.drawable.btn_pressed_state_define);
                    // Tapping a word label opens the pause popup with that word's text.
                    wordText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            TextView v1 =(TextView)v;
                            showPausePopup(scoreText.getText().toString(),
                                    timerText.getText().toString(), null, v1.getText().toString());
                        }
                    });
                }
                wordListLayout.addView(llrow);
            }

        } else if (AppConfig.isTv) {
            int sep = scaleWidth(10);
            // TV and phone layouts build 3 columns of 4 rows, again 12 labels. Each cell is a
            // third of the screen width less the gaps, so 1080 px with sep 30 gives 330.
            int cell = (int) ((AppConfig.screenWidth - (sep * 3)) / 3);
            LinearLayout.LayoutParams celParams = new LinearLayout.LayoutParams(
                    cell, scaleWidth(14));
            celParams.setMargins(sep, 0, 0, scaleWidth(3));
            wordPanel.setPadding(0, scaleWidth(3), 0, 0);
            for (int j = 0; j < 3; j++) {
                LinearLayout llcolom = new LinearLayout(this);
                llcolom.setOrientation(LinearLayout.VERTICAL);
                for (int i = 0; i < 4; i++) {
                    LinearLayout llrow = new LinearLayout(this);
                    llrow.setOrientation(LinearLayout.HORIZONTAL);
                    llrow.setGravity(Gravity.LEFT
                            | Gravity.TOP);
                    TextView wordText = new TextView(this);
                    wordText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                            scaleTextSize(11));
                    wordText.setFocusable(true);
                    wordText.setBackgroundResource(R.drawable.android_tv_bg_state_define);

                    if(appStorage!=null)
                        if(appStorage.getUserProgress()!=null)
                            wordText.setTypeface(appStorage.getUserProgress().boldTypeface, Typeface.BOLD);
                    llrow.addView(wordText);
                    wordViews.add(wordText);
                    wordRows.add(llrow);
                    llcolom.addView(llrow, celParams);
                    wordText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            TextView v1 =(TextView)v;
                            showPausePopup(scoreText.getText().toString(),
                                    timerText.getText().toString(), null, v1.getText().toString());
                        }
                    });
                    // last word of each column hands the focus down to the board
                    if (i == 3) {
                        if (j == 0) {
                            wordText.setId(1121);
                        } else if (j == 1) {
                            wordText.setId(1122);
                        } else if (j == 2) {
                            wordText.setId(1123);
                        }
                    }
                    wordText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                        @Override
                        public void onFocusChange(View v, boolean hasFocus) {
                            if(hasFocus) {
                                if(v.getId() ==1121 || v.getId() ==1122 || v.getId() ==1123)
                                    v.setNextFocusDownId(R.id.rlBoardBody);
                            }
                        }
                    });
                }
                wordListLayout.addView(llcolom);
            }
            // Posted so the board takes focus and the cursor is drawn after the new views are
            // attached.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    boardBody.requestFocus();
                    moveCursor(focusX,focusY);
                }
            });
            // With the timer hidden, the hint and pause buttons link to each other for D-pad
            // focus.
            if(timerText.getVisibility()==View.GONE){
                pauseButton.setNextFocusLeftId(R.id.ivHint);
                hintButton.setNextFocusRightId(R.id.ivPause);
            }
        } else {
            int sep = scaleWidth(10);
            int cell = (int) ((AppConfig.screenWidth - (sep * 3)) / 3);
            LinearLayout.LayoutParams celParams = new LinearLayout.LayoutParams(
                    cell, scaleWidth(22));
            celParams.setMargins(sep, 0, 0, scaleWidth(4));
            for (int j = 0; j < 3; j++) {
                LinearLayout llcolom = new LinearLayout(this);
                llcolom.setOrientation(LinearLayout.VERTICAL);
                for (int i = 0; i < 4; i++) {
                    LinearLayout llrow = new LinearLayout(this);
                    llrow.setOrientation(LinearLayout.HORIZONTAL);
                    llrow.setGravity(Gravity.LEFT
                            | Gravity.TOP);
                    TextView wordText = new TextView(this);
                    wordText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                            scaleTextSize(12));
                    if(appStorage!=null)
                        if(appStorage.getUserProgress()!=null)
                            wordText.setTypeface(appStorage.getUserProgress().boldTypeface, Typeface.BOLD);
                    llrow.addView(wordText);
                    wordViews.add(wordText);
                    wordRows.add(llrow);
                    llcolom.addView(llrow, celParams);
                    wordText.setBackgroundResource(R.drawable.btn_pressed_state_define);
                    wordText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            TextView v1 =(TextView)v;
                            showPausePopup(scoreText.getText().toString(),
                                    timerText.getText().toString(), null, v1.getText().toString());
                        }
                    });
                }
                wordListLayout.addView(llcolom);
            }
        }
        // Labels are filled in board-info order. wordViews holds twelve labels, so an index past
        // that throws and the inner catch stops the loop.
        wordPanel.setPadding(0, scaleWidth(5), 0, 0);
        // Monochrome colours found words white on a black board and grey otherwise, and unfound
        // words grey. Colour mode uses each word's own colour.
        int i = 0;
        try {
            for(i=0;i<boardView.getBoardInfo().words.size(); i++) {
                ThemeInfo wordSet = boardView.getBoardInfo().words.get(i);
                if(session.isMonochrome()) {
                    if (wordSet.found) {
                        if (session.isBlackBoard()) {
                            wordViews.get(i).setTextColor(
                                    Color.parseColor("#ffffff"));
                        } else {
                            wordViews.get(i).setTextColor(
                                    Color.parseColor("#999999"));
                        }
                    } else {
                        wordViews.get(i).setTextColor(
                                Color.parseColor("#999999"));
                    }
                }
                else
                {
                    if(wordSet.bonus)
                    {
                        wordViews.get(i).setTextColor(wordSet.getColor());
                    }
                    else
                    {
                        wordViews.get(i).setTextColor(wordSet.getColor());
                    }
                }
                // Found words are struck through and counted again, because wordsFound was reset
                // above.
                if (wordSet.found) {
                    wordsFound++;
                    wordViews.get(i).setText(wordSet.name);
                    wordViews.get(i).setPaintFlags(
                            wordViews.get(i).getPaintFlags()
                                    | Paint.STRIKE_THRU_TEXT_FLAG);
                } else {
                    wordViews.get(i).setText(wordSet.name);
                }
            }
        }
        catch (Exception e){ e.printStackTrace(); }
        updateWordCount();
        isPaused = false;
        // Completion comes from the saved progress, which overrides the record flag read earlier.
        isComplete = currentProgress.finished;

        // nextThemeId is refreshed only here, for an unfinished board. A finished board turns the
        // hint button into a back button and blanks the pause button.
        if (!isComplete) {
            startTimer();
            hintButton.setBackgroundResource(R.drawable.ic_btn_hint);
            pauseButton.setBackgroundResource(R.drawable.ic_game_pause);
                loadNextTheme();
        } else {
            hintButton.setBackgroundResource(R.drawable.ic_back_game);
            pauseButton.setImageBitmap(null);
            if (AppConfig.isTv) {
                pauseButton.setFocusable(false);
            }
        }
        }catch (Exception e){
            e.printStackTrace();
            restartApp();
        }
    }

    /**
     * Rebuilds the whole layout after an orientation or size change, after saving progress so the
     * new board view reloads the same state.
     */
    private void restartBoard() {
        try {
            // Skipped once the board is complete, because isPaused is set together with
            // isComplete.
            if (!isPaused) {
                saveProgress(false);
                clockRunning = true;
                boardAdded = false;
                setupContentView();
                hintActive = false;
                setupBoardView();
                maybeLoadAds();
            }
        }catch(Exception e){ com.garnera.wordsearchgame.WordSearchBaseActivity.logException(e); }
    }

    /**
     * Ads load only with a network connection and when ads are neither removed nor disabled.
     */
    private void maybeLoadAds() {
        if(PrefsHelper.isNetworkAvailable(getBaseContext())&& !AppConfig.adsRemoved && !AppConfig.adsDisabled) {
            loadAds();
        }
    }

    /**
     * Clears the word-list views so loadBoard can add fresh ones for the next board.
     */
    private void removeBoardViews() {
        wordListLayout.removeAllViewsInLayout();
    }

    /**
     * nextThemeId 0 means there is no next puzzle. openNextBoard then ends the session instead
     * of loading another board.
     */
    private void loadNextTheme() {
        nextThemeId = 0;
        nextThemeName = "";
        if (isOwnTheme) {
            nextThemeId = appStorage.getThemeManager().getNextOwnThemeId(themeId);
            nextThemeName = appStorage.getThemeManager().getOwnThemeName(nextThemeId);
        } else {
            nextThemeId = appStorage.getThemeManager().getNextFriendThemeId(themeId);
            nextThemeName = appStorage.getThemeManager().getFriendThemeName(nextThemeId);
        }
    }

    /**
     * Opens the pause popup for an unfinished board and passes it the focused view, which is also
     * kept in lastFocusedView.
     */
    private void onPauseRequested() {
        if(!isComplete) {
            session.playSound(AppConfig.clickSound);
            if (!isComplete) {
                lastFocusedView = getCurrentFocus();
                com.garnera.wordsearchgame.WordSearchBaseActivity.logEvent("CustomTheme","Game Pause Popup Resume");
                showPausePopup(scoreText.getText().toString(),
                        timerText.getText().toString(), getCurrentFocus(),
                        null);
            }
        }
    }

    /**
     * Posts the score text to the UI thread, so callers on other threads can use it. Every
     * language branch shows the bare number.
     */
    private void updateScoreText() {
        runOnUiThread(new Thread() {
            @Override
            public void run() {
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
     * Runs the theme-manager reads and writes on a background thread. When the stored stat is 0
     * and the theme is active, the theme is cleared before the same value is saved back.
     */
    private void saveWordStats() {
        new Thread() {
            @Override
            public void run() {
                int idx = appStorage.getThemeManager().getWordStat(themeId, currentPuzzleId);
                if(idx==0)
                {
                    if(appStorage.getThemeManager().isThemeActive(themeId))
                    appStorage.getThemeManager().clearTheme(themeId);
                }
                appStorage.getThemeManager().saveWordStat(themeId, currentPuzzleId, idx);
            }
        }.start();
    }

    /**
     * For example, 3 found of 10 words shows "Words Found 3/10".
     */
    private void updateWordCount() {
        levelText.setText("Words Found " + wordsFound + "/" + wordList.length);
    }

    /**
     * Cancelling any old timer first stops two timers from ticking together after a reload.
     */
    private void startTimer() {
        if (gameTimer != null) {
            gameTimer.cancel();
            gameTimer = null;
        }
        gameTimer = new Timer();
        // Fires at once and then every 1000 ms on the timer's own thread. Every view change is
        // posted to the UI thread.
        gameTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                synchronized (timerLock) {
                    UserThemeBoardActivity.this.runOnUiThread(new Thread() {
                        @Override
                        public void run() {
                            try {
                                if (UserThemeBoardActivity.this.clockRunning) {
                                    // Ticks only while clockRunning is true, so the clock stands
                                    // still while a hint dialog is open or the activity is paused.
                                    // elapsedSeconds and the h/m/s fields must advance together,
                                    // because loadBoard rebuilds h/m/s from elapsedSeconds alone.
                                    elapsedSeconds = elapsedSeconds + 1;
                                    seconds++;
                                    // Carries seconds into minutes and minutes into hours, so
                                    // 59:59 plus one tick shows "01:00:00". Each tick also
                                    // animates the hint button.
                                    if (seconds == 60) {
                                        minutes++;
                                        seconds = 0;
                                    }
                                    if (minutes == 60) {
                                        hours++;
                                        minutes = 0;
                                    }
                                    timerLabel=((hours > 0) ? ((hours > 9) ? hours + ":" : "0" + hours + ":") : "") + ((minutes > 9) ? minutes + ":" : "0" + minutes + ":") + ((seconds > 9) ? seconds : "0" + seconds);
                                    timerText.setText(timerLabel);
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

    /**
     * Scans the first wordCount words for an unfound word whose label is not its real name,
     * ignoring case, and returns its index. It then clears activeHintIndex and sets hasMismatch.
     */
    public int findFirstWrongIndex() {
        hasMismatch = false;
        int i = 0;
        try {
            for (i = 0;
                 i < AppConfig.wordCount; i++) {
                ThemeInfo wordSet = boardView
                        .getBoardInfo().words.get(i);
                if (!wordSet.found) {
                    if (!wordSet.name.equalsIgnoreCase(wordViews
                            .get(i).getText().toString())) {
                        AppConfig.activeHintIndex = -1;
                        hasMismatch = true;
                        return i;
                    }
                }
            }
            // A full scan with no mismatch sets allWordsFound and returns -1. An exception
            // restarts the app, and -1 is returned as well.
            if (i == (AppConfig.wordCount)) {
                allWordsFound = true;
            }
        } catch (Exception e) {
            restartApp();
            return -1;
        }
        return -1;
    }

    /**
     * Returns the first unfound word and also stores it in hintWordIndex. It returns -1 when every
     * word is found.
     */
    private int findFirstUnfoundIndex() {
        for (int i = 0; i < AppConfig.wordCount; i++) {
            if (!boardView.getBoardInfo().words.get(i).found) {
                hintWordIndex = i;
                return i;
            }
        }
        return -1;
    }

    /**
     * Shown when a hint is still active. The word's name is the text before the first comma of the
     * word entry's string form, and any failure skips the dialog silently.
     */
    public void showNeedWordDialog() {
        try {
            String wordX = boardView
                    .getBoardInfo().words.get(AppConfig.activeHintIndex).toString()
                    .split(",")[0];
            String m = "Please complete the word " + wordX + " first.";
            DialogOption option1 = new DialogOption("OK", new DialogOption.OptionResultListener() {
                @Override
                public void onResult(boolean result) {

                }
            });
            ConfirmDialog cd=new ConfirmDialog(this,null,m, R.drawable.ic_info_dialog,option1,null);
            if (!isFinishing()) {
                cd.show();
            }
        }
        catch (Exception e)
        {

        }
    }

    /**
     * Takes one hint from the stored count.
     */
    private void consumeHint() {
        setHintCount(getHintCount() - 1);
    }

    /**
     * The clock stops while the dialog is open. The title uses "hint" for a count of exactly 1 and
     * "hints" otherwise.
     */
    public void showHintDialog(String msg) {
        try {
            clockRunning=false;
            String title = "";
            if (getHintCount() == 1) {
                title = getHintCount() + " hint remaining!";
            } else {
                title = getHintCount() + " hints remaining!";
            }
            String message;
            // Returns without a dialog when hintWordIndex is outside the word list. On the "ads"
            // path the clock is started again first.
            if (msg.equalsIgnoreCase("ads")) {
                if (hintWordIndex < 0 || hintWordIndex >= boardView.getBoardInfo().words.size()) {
                    clockRunning = true;
                    return;
                }
                message = "The first letter of " + boardView
                        .getBoardInfo().words.get(hintWordIndex).toString()
                        .split(",")[0]
                        + " will be revealed on the board. Are you sure you wish to use 1 hint?";
            } else {
                if (hintWordIndex < 0 || hintWordIndex >= boardView.getBoardInfo().words.size()) {
                    return;
                }
                message = "The first letter of " + boardView
                        .getBoardInfo().words.get(hintWordIndex).toString()
                        .split(",")[0]
                        + " will be revealed on the board. Are you sure you wish to use 1 hint?";
            }

            // Yes spends a hint and makes hintWordIndex the active hint. It reveals a scrambled
            // label if one was found, redraws the board so the view can draw the hint, and
            // restarts the clock.
            DialogOption option1 = new DialogOption(getResources().getString(R.string.yes1), new DialogOption.OptionResultListener() {
                @Override
                public void onResult(boolean result) {
                    consumeHint();
                    AppConfig.hintActive = true;
                    AppConfig.activeHintIndex = hintWordIndex;
                        if (hasMismatch) {
                            revealScrambledWord();
                        }
                        boardView.invalidate();
                        clockRunning=true;
                    com.garnera.wordsearchgame.WordSearchBaseActivity.logEvent("CustomTheme","Hint Popup Yes");
                }
            });

            // No restarts the clock without spending a hint.
            DialogOption option2 = new DialogOption(getResources().getString(R.string.no), new DialogOption.OptionResultListener() {
                @Override
                public void onResult(boolean result) {
                    clockRunning=true;
                    com.garnera.wordsearchgame.WordSearchBaseActivity.logEvent("Board","Hint Popup No");
                }
            });
            // The dialog can't be cancelled, so one of its buttons must run. The extra video
            // button sets watchVideoChosen, so onStop does not mark the board for the pause popup
            // while the video is in front.
            ConfirmDialog confirmDialog=new ConfirmDialog(this,title,message, R.drawable.ic_earned_free_hint,option1,option2);
            confirmDialog.setCancelable(false);
            DialogOption option3 = new DialogOption(getResources().getString(R.string.watch_video), new DialogOption.OptionResultListener() {
                @Override
                public void onResult(boolean result) {
                    watchVideoChosen=true;
                }
            });
            confirmDialog.addSpecialButton(option3);
            if (!isFinishing()) {
                confirmDialog.show();
            }
        }catch (Exception e){ com.garnera.wordsearchgame.WordSearchBaseActivity.logException(e); }
    }

    /**
     * The tip grows from its centre for 1 s, then fades for 1 s, and then checkBoardComplete runs.
     * So completion scoring follows the last word by about two seconds.
     */
    private void animateScoreTip() {
        scoreTipAnimation = new ScaleAnimation(0.0f, 1.0f, 0.0f,
                1.0f,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        scoreTipAnimation.setDuration(1000);
        scoreTipAnimation.setFillAfter(true);
        // The fade is attached in onAnimationEnd of the grow animation. Both ends check
        // scoreTipText for null, because onDestroyHook may have cleared it.
        final Animation fadeOutAnim = new AlphaAnimation(1.0f, 0.0f);
        fadeOutAnim.setDuration(1000);
        scoreTipAnimation
                .setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(
                            Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(
                            Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        if (scoreTipText != null) {
                            scoreTipText.setAnimation(fadeOutAnim);
                        }
                    }
                });
        fadeOutAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (scoreTipText != null) {
                    scoreTipText.setVisibility(View.GONE);
                }
                // The completion check runs after every word, but it acts only when
                // onAllWordsFound has set isComplete.
                checkBoardComplete();
            }
        });
        scoreTipText.setVisibility(View.VISIBLE);
        scoreTipText.startAnimation(scoreTipAnimation);
    }

    /**
     * For a saved board not yet marked finished, this checks whether every word is already found.
     */
    private void checkAllFound() {
        try {
            if (!isComplete) {
                boolean allFound = true;
                for (int i = 0; i < AppConfig.wordCount; i++) {
                    if (boardView != null && !boardView.getBoardInfo().words.get(i).found) {
                        allFound = false;
                        break;
                    }
                }
                // Then it marks the board complete, saves, and relaunches with the same intent, so
                // the reload takes the finished-board path in loadBoard.
                if (allFound) {
                    isComplete = true;
                    saveProgress(false);
                    finishAndStart(getIntent());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops the clock and scores the finished board: time bonus, score floor at 0, game-over view
     * and review counters. Any exception is swallowed.
     */
    private void checkBoardComplete() {
        try {
            if (isComplete) {
                if (gameTimer != null) {
                    gameTimer.cancel();
                    gameTimer = null;
                }
                refreshScoreAndHints();
                // Example: 75 s gives remaining 45, 15, -15 and steps 2, so the bonus is 8000 -
                // 1000 = 7000. Zero seconds gives the full 8000. Above 510 s the bonus turns
                // negative.
                int steps = -1;
                int remaining = elapsedSeconds;
                // time bonus shrinks by 500 for every started 30 seconds of play
                if (!session.isDisableTimer()) {
                    do {
                        remaining -= 30;
                        steps++;
                    } while (remaining > 0);
                    score += 8000 - steps * 500;
                }
                // A negative total is floored at 0.
                if (score < 0) {
                    score = 0;
                }
                updateScoreText();
                session.playSound(AppConfig.gameOverSound);
                // Only friend themes report the finish through sendGameFinish, with the theme id
                // as a one-element list.
                if (!isOwnTheme) {
                    ArrayList<String> list = new ArrayList<String>();
                    list.add("" + themeId);
                    sendGameFinish(list);
                    com.garnera.wordsearchgame.WordSearchBaseActivity.logEvent("CustomTheme","Friend Theme Complete");
                } else {
                    com.garnera.wordsearchgame.WordSearchBaseActivity.logEvent("CustomTheme","Own Theme Complete");
                }
                saveProgress(false);
                submitScore();
                // While "reviewStatus" is false, "puzzleComplete" counts finishes up to 9. From
                // the tenth on the count is no longer written, so each later finish shows the
                // review dialog. "puzzleComplete_1" counts every finish.
                if (!prefs.getBoolean("reviewStatus", false)) {
                    int completed = prefs.getInt("puzzleComplete", 0) + 1;
                    if (completed >= 10) {
                        if (reviewPrompter == null) {
                            reviewPrompter = new ReviewPrompt(this);
                        }
                        reviewPrompter.showReviewDialog(new ReviewPrompt.ReviewCallback() {
                            @Override
                            public void onSubmit() {
                                watchVideoChosen = Boolean.TRUE;
                            }
                        });
                    } else {
                        prefs.edit().putInt("puzzleComplete", completed).apply();
                    }
                    int total = prefs.getInt("puzzleComplete_1", 0);
                    prefs.edit().putInt("puzzleComplete_1", total + 1).apply();
                }
                com.garnera.wordsearchgame.WordSearchBaseActivity.logEvent("Board","Board Complete");
            }
        } catch (Exception e) {
        }
    }

    /**
     * Writes elapsed time, end-cell code, score and the finished and paused flags to the theme
     * manager, then copies them into currentProgress. Any failure, such as a missing progress
     * object, is ignored.
     */
    private void saveProgress(boolean paused) {
        try {
            appStorage.getThemeManager().updateProgress(currentProgress.boardId, elapsedSeconds, buildBoardCode(),
                    score, isComplete?1:0, paused?1:0);
            currentProgress.paused = paused;
            currentProgress.finished = isComplete;
            currentProgress.score = score;
            currentProgress.elapsedSeconds = elapsedSeconds;
        }
        catch (Exception e)
        {

        }
    }

    /**
     * Joins the first two endCells entries of every word, comma-separated. For example, ["3","7"]
     * and ["12","0"] give "37,120".
     */
    private String buildBoardCode() {
        boardCode="";
        for(int i=0;i<boardView.getBoardInfo().words.size();i++)
        {
            String word[] = boardView.getBoardInfo().words.get(i).endCells;
            if(boardCode.length()>0)
                boardCode+=",";
            boardCode=boardCode+word[0]+word[1];
        }
        return boardCode;
    }

    /**
     * Refreshes the score text and button icons for the current state, reloads the puzzle ids and
     * re-reads whether hints are purchased. A failed id read restarts the app.
     */
    private void refreshScoreAndHints() {
        if (session.getLanguage2().equalsIgnoreCase("it")) {
            scoreText.setText("" + score);
        } else if (session.getLanguage2().equalsIgnoreCase("fr")) {
            scoreText.setText("" + score);
        } else {
            scoreText.setText("" + score);
        }
        if(!isComplete) {
            hintButton.setBackgroundResource(R.drawable.ic_btn_hint);
        }
        else
        {
            hintButton.setBackgroundResource(R.drawable.ic_back_game);
            pauseButton.setBackgroundResource(0);
        }
        try {
            puzzleIds = appStorage.getThemeManager().getPuzzleIds(themeId);
        }
        catch (Exception e)
        {
            restartApp();
        }
        AppConfig.hintPurchased=isHintPurchased();
    }

    /**
     * Runs on the UI thread. It shows the found word's real name, adds 7000 points, which is also
     * the tip value, colours and strikes the label, and saves unless the board is complete.
     */
    private void onWordFound(final int wordIdx) {
        runOnUiThread(new Thread() {
            @Override
            public void run() {
                try {

                    if(boardAdHelper!=null)
                        boardAdHelper.checkWordMilestones();
                    ThemeInfo wordSet = boardView
                            .getBoardInfo().words.get(wordIdx);

                    // Bonus and regular words score the same 7000. soundIndex is only ever set to
                    // 0 in this class, so the first tone plays.
                    if (wordSet.bonus) {
                        wordViews.get(wordIdx).setText(wordSet.name);
                        int points =7000;
                        scoreTipValue = points;
                        score += 7000;
                        session.playSound(AppConfig.toneSounds[soundIndex]);
                    } else {
                        wordViews.get(wordIdx).setText(wordSet.name);
                        int points = 7000;
                        scoreTipValue = points;
                        score += 7000;
                        session.playSound(AppConfig.toneSounds[soundIndex]);
                    }
                    // Monochrome with a black board uses white and monochrome alone uses grey.
                    // Colour mode uses the hex line colour at the same index as the word.
                    wordViews
                            .get(wordIdx)
                            .setTextColor(Color.parseColor(
                                    (session.isMonochrome() && session
                                            .isBlackBoard()) ? "#FFFFFF"
                                            : (session.isMonochrome()) ? "#999999"
                                            : "#" + AppConfig.wordLineColors[wordIdx]));
                    wordViews
                            .get(wordIdx)
                            .setPaintFlags(
                                    wordViews.get(wordIdx)
                                            .getPaintFlags()
                                            | Paint.STRIKE_THRU_TEXT_FLAG);

                    if (!isComplete) {
                        saveProgress(false);
                    }
                    // Any exception in this block is swallowed, so one bad index does not stop the
                    // game.
                    markFirstMovePlayed();
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * Slides the game-over view, built with the theme id, score and elapsed time, into the bottom
     * popup. Puzzle and first-unlock milestones are checked when an ad helper exists.
     */
    private void submitScore() {
        GameOverDialog gameOverDialog = new GameOverDialog(this, themeId, score, score, this, themeId,
                elapsedSeconds, isLandscape);
        slideInView(boardLayout, gameOverDialog.getView());
        if (boardAdHelper != null) {
            boardAdHelper.checkPuzzleMilestones();
            boardAdHelper.checkFirstThemeUnlock(prefs, themeId);
        }
    }

    private void selectNextHintWord() {
        hasMismatch = false;
        allWordsFound = false;
        // A scrambled label wins, so its index becomes the hint word. If there is none, the first
        // unfound word is chosen and allWordsFound is set, giving -1 when every word is found.
        int index = findFirstWrongIndex();
        if (index == -1) {
            boardView.invalidate();
            allWordsFound = true;
            hintWordIndex = findFirstUnfoundIndex();
        } else {
            hintWordIndex = index;
        }
    }

    /**
     * With purchased hints, a board whose labels all show real names gets the hint highlight at
     * once. Otherwise the first scrambled label is revealed instead.
     */
    private void applyPendingHint() {
        if (allWordsFound) {
            AppConfig.hintActive = true;
            AppConfig.activeHintIndex = hintWordIndex;
            boardView.invalidate();
        } else {
            revealScrambledWord();
        }
    }

    /**
     * Reveals one label per call: the first unfound word whose label is not its real name. It sets
     * the name and colour and clears the active hint, and counts hintsUsed only when hints are not
     * purchased.
     */
    public void revealScrambledWord() {
        int i = 0;
        try {
            for (i = 0;
                 i < AppConfig.wordCount; i++) {
                ThemeInfo wordSet = boardView
                        .getBoardInfo().words.get(i);
                if (!wordSet.found) {
                    if (!wordSet.name.equalsIgnoreCase(wordViews
                            .get(i).getText().toString())) {

                        wordViews.get(i).setText(wordSet.name);
                        wordViews
                                .get(i)
                                .setTextColor(Color.parseColor(
                                        (session.isMonochrome() && session
                                                .isBlackBoard()) ? "#FFFFFF"
                                                : (session.isMonochrome()) ? "#3F51B5"
                                                : "#" + AppConfig.wordLineColors[i]));
                        AppConfig.hintActive = false;
                        AppConfig.activeHintIndex = -1;
                        if(!AppConfig.hintPurchased)
                        hintsUsed += 1;
                        return;
                    }
                }
            }
            // If no label needed revealing, allWordsFound is set. An exception restarts the app.
            if (i == (AppConfig.wordCount)) {
                allWordsFound = true;
            }
        } catch (Exception e) {
            restartApp();
        }
    }

    /**
     * Phones attach the shared banner to the ad tab. TV creates a native container and fills the
     * left and right slots.
     */
    private void loadAds() {
        if (!AppConfig.isTv) {
            if (bannerAd == null) {
                bannerAd = BannerAdManager.getInstance(this);
            }
            bannerAd.attachToContainer(boardAdTab);
        }else {
            nativeAd = new NativeAdContainer(this);
            nativeAd.loadNativeAd(nativeAdLeft, getResources().getString(R.string.native_left_ad_unit_id));
            nativeAd.loadNativeAd(nativeAdRight, getResources().getString(R.string.native_right_ad_unit_id));
        }
    }

    /**
     * onHintShown gets the pixel centre of the hinted letter. It draws a pulsing circle there, a
     * dot beside the active word's row and an underline under that word, and onHintCleared removes
     * all three.
     */
    public void setupHintListener() {
        try {
        hintActive = false;
        boardView.setOnHintLetterListener(new WordSearchView.HintListener() {

            @Override
            public void onHintShown(int x, int y) {
                try{
                // The guard keeps a second callback from adding another highlight until the
                // current one is cleared.
                if (!hintActive) {
                    hintActive = true;

                    hintHighlight = new RelativeLayout(UserThemeBoardActivity.this);
                    hintHighlight.setBackgroundResource(R.drawable.round_hint);
                    hintHighlight.setAlpha(0.7f);
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                            AppConfig.lineWidth, AppConfig.lineWidth);
                    // The circle is lineWidth square, and its top-left is moved back from the
                    // centre by an amount set by orientation, TV, screen size and the 9-column
                    // grid.
                    if (isLandscape) {
                        if (AppConfig.gridColumns == 9) {
                            params.setMargins((x - scaleWidth(AppConfig.largeScreen?9:11)),
                                    (y - scaleWidth(AppConfig.largeScreen?9:11)), 0, 0);
                        } else {
                            params.setMargins((x - scaleWidth(AppConfig.largeScreen?6:7)),
                                    (y - scaleWidth(AppConfig.largeScreen?6:7)), 0, 0);
                        }
                    } else {
                        if (AppConfig.isTv) {
                            if (AppConfig.gridColumns == 9) {
                                params.setMargins((x - scaleWidth(11)),
                                        (y - scaleWidth(11)), 0, 0);
                            } else {
                                params.setMargins((x - scaleWidth(5)), (y - scaleWidth(5)), 0,
                                        0);
                            }
                        } else {

                            if (AppConfig.gridColumns == 9) {
                                params.setMargins((x - scaleWidth(11)), (y - scaleWidth(11)), 0,
                                        0);
                            } else {
                                params.setMargins((x - scaleWidth(9)), (y - scaleWidth(9)), 0, 0);
                            }
                        }
                    }
                    // Removing before adding keeps a view that is already attached from being
                    // added twice.
                    if (boardBody != null) {
                        boardBody.removeView(hintHighlight);
                        boardBody.addView(hintHighlight, params);
                    }
                    Animation anim = createAnimation(AnimationType.HINT);
                    hintHighlight.startAnimation(anim);
                    if (wordRows.size() > 0) {
                        hintDot = new View(UserThemeBoardActivity.this);
                        hintDot.setBackgroundResource(R.drawable.round_hint);
                        // The dot and underline use AppConfig.activeHintIndex, so that index must
                        // point at a built word row and label.
                        wordRows.get(AppConfig.activeHintIndex).removeView(hintDot);
                        LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(
                                scaleWidth(7), scaleWidth(7));
                        params1.setMargins(scaleWidth(5), scaleWidth(5), 0, 0);
                        wordRows.get(AppConfig.activeHintIndex).addView(hintDot, params1);
                        Animation anim1 = createAnimation(AnimationType.HINT);
                        hintDot.startAnimation(anim1);
                    }
                    TextView v1 = (TextView)wordViews
                                .get(AppConfig.activeHintIndex);
                    v1.setPaintFlags(v1.getPaintFlags()
                                    | Paint.UNDERLINE_TEXT_FLAG);
                    // On TV the cursor jumps to the hinted cell. For example, x 150 with cellSize
                    // 60 gives focusX 120.
                    if(AppConfig.isTv) {
                        boardBody.requestFocus();
                        focusX=x-AppConfig.cellSize/2;
                        focusY=y-AppConfig.cellSize/2;
                        moveCursor(focusX,focusY);
                    }
                }
            }catch(Exception e){com.garnera.wordsearchgame.WordSearchBaseActivity.logException(e);}
            }

            @Override
            public void onHintCleared() {
                try {
                    if(hintHighlight!=null)
                        hintHighlight.clearAnimation();
                    if(boardBody!=null)
                        boardBody.removeView(hintHighlight);
                    // The dot is detached from the active word's row and the underline flag is
                    // cleared, so the next hint can draw again.
                    if(hintDot!=null) {
                        hintDot.clearAnimation();
                        wordRows.get(AppConfig.activeHintIndex).removeView(hintDot);
                    }
                    hintActive = false;
                    TextView v1 =(TextView)wordViews
                            .get(AppConfig.activeHintIndex);
                    v1.setPaintFlags(v1
                            .getPaintFlags()
                            & ~Paint.UNDERLINE_TEXT_FLAG);
                }catch(Exception e){com.garnera.wordsearchgame.WordSearchBaseActivity.logException(e);}
            }
        });
    }catch(Exception e){com.garnera.wordsearchgame.WordSearchBaseActivity.logException(e);}
    }

    /**
     * Returns false, so touches always pass on to other handlers.
     */
    @Override
    public boolean onTouch(View view , MotionEvent p1)
    {
        return false;
    }
}
