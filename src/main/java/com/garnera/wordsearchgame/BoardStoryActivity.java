/*
 * Runs the story-mode word search screen: a WordSearchView grid sits beside a WebView that shows
 * the story text, in which each hidden word appears as its display word until it is found or
 * hinted and as its solution word after that. onCreate builds the layout and takes the story id
 * from the "info" extra; init then wires billing and builds the board, and loadBoard pulls the
 * current puzzle from the database, restores score and elapsed time, and starts a one-second
 * clock. Board callbacks add score, save progress and animate a score tip, and the end of that
 * animation runs onPuzzleComplete. The clockRunning flag, shared with the base class, stops and
 * restarts the clock around dialogs, pauses and reward flows. On TV, D-pad keys move a highlight
 * over the grid, and two Enter presses pick a start cell and an end cell.
 */
package com.garnera.wordsearchgame;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.FacebookHandler;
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

import app.games.GoogleSignInHelper;
import app.billing.BillingManager;
import app.board.GameRecord;
import app.board.StoryInfo;
import app.board.ThemeInfo;
import app.board.WordPathBoardAlt;
import app.board.WordSearchView;

import app.core.AppConfig;
import app.core.prefs.PrefsHelper;
import com.garnera.superwordsearch.WordSelection;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class BoardStoryActivity extends GameActivity implements WordSearchView.SelectionListener, GameOverDialog.GameOverListener, View.OnTouchListener {

    /**
     * Created afresh by each setupBoardViews call and attached to bodyLayout by onBoardLoaded
     * while overlayAdded is false.
     */
    private WordSearchView boardView = null;
    private int boardTopOffset = 0;

    private RelativeLayout headingLayout = null;
    private RelativeLayout wordLayout = null;
    private RelativeLayout buttonsLayout = null;
    private RelativeLayout bodyLayout = null;
    /**
     * Only recoloured here, for the black board theme.
     */
    private RelativeLayout selectionLayout;
    private RelativeLayout mainContainer = null;
    private RelativeLayout scoreTipLayout = null;
    /**
     * The single TV highlight square, removed and rebuilt by every showSelectionHighlight call.
     */
    private RelativeLayout selectionOverlay = null;
    private RelativeLayout rootLayout = null;

    private LinearLayout timerLayout = null;
    private LinearLayout wordListLayout = null;
    private LinearLayout adTabLayout = null;
    private LinearLayout leftAdLayout = null;
    private LinearLayout rightAdLayout = null;
    private LinearLayout nextNavLayout = null;
    private LinearLayout prevNavLayout = null;
    private LinearLayout themeLayout = null;

    private TextView scoreText = null;
    private TextView timerText = null;
    private TextView themeText = null;
    private TextView levelText = null;
    private TextView scoreTipText = null;
    private TextView extraText = null;

    private ImageView pauseButton = null;
    private ImageView hintButton = null;
    ImageView nextButton;
    ImageView prevButton;

    private View topDivider = null;
    private View divider1 = null;
    private View divider2 = null;
    /**
     * The view that had focus when the pause popup opened; on TV the back key gives focus back to
     * it.
     */
    private View focusedView = null;

    private int puzzleNumber = 0;
    private int unusedCounter = 0;
    private int storyId = 0;
    /**
     * Pixel offsets of the TV highlight, moved in steps of AppConfig.cellSize. They may sit one
     * cell outside the grid (-cellSize or boardSize) after focus leaves the board, so that the
     * next press back in lands on the edge cell.
     */
    private int focusX = 0;
    private int focusY = 0;
    /**
     * Start cell of a TV selection, kept between the first and second Enter press.
     */
    private int anchorX = 0;
    private int anchorY = 0;
    private int endX = 0;
    private int endY = 0;
    /**
     * 0 while waiting for the start cell of a TV selection, 1 while waiting for its end cell.
     */
    private int selectState = 0;
    /**
     * Overwritten one second after setupBoardViews; in landscape it is converted from pixels to
     * density-independent units.
     */
    private int boardPadding = 50;
    private ScaleAnimation scaleAnim = null;

    SharedPreferences prefs = null;
    Activity activity = null;

    /**
     * Parallel arrays split on commas from the record's hiddenWords and valWord; entry i belongs
     * to board word i and to story key 77729 + i.
     */
    String[] displayWords = null;
    String[] solutionWords = null;
    WebView boardWebView;
    /**
     * Ordered puzzle ids for the story; the position of currentPuzzleId plus one is the puzzle
     * number shown to the user.
     */
    ArrayList<String> puzzleIds = new ArrayList<>();
    /**
     * Kept as a string and parsed with Integer.parseInt in loadBoard, so it must hold digits.
     */
    String currentPuzzleId = "";
    /**
     * True after the previous or next buttons choose currentPuzzleId, which makes loadBoard keep
     * it rather than ask the database for the first puzzle id.
     */
    boolean isNavigating = false;
    private boolean isBoardReady = true;
    private Timer hintTimer = null;

    private int unusedCounterIndex = 0;
    private boolean overlayAdded = false;
    private int score = 0;
    private int toneIndex = 0;
    private int lastPoints = 0;
    private boolean isFirstCreate = true;
    private boolean bannerEnabled = true;
    InterstitialAdManager gameAd;
    InterstitialAdHelper interstitialAd;
    AlertDialog.Builder dialogBuilder = null;

    int hintCounter2 = 0;
    private Timer clockTimer = null;
    private BannerAdManager bannerAd = null;
    public Object timerLock = new Object();

    /**
     * Total seconds on this puzzle; the clock keeps hours, minutes and seconds in step with it,
     * and saveGameState stores it.
     */
    private int elapsedSeconds = 0;
    private String timeString = "0:0";
    /**
     * Per-puzzle state rebuilt by loadBoard from the GameRecord and written back by saveGameState.
     */
    private WordPathBoardAlt progress = null;
    private GameRecord puzzleInfo = null;
    /**
     * Story keys, as strings, of words shown solved; found and hinted words both go in.
     */
    private ArrayList<String> foundWords = new ArrayList<>();
    /**
     * Board indices revealed through hints; loadBoard reapplies them and openNextBoard clears
     * them.
     */
    private List<Integer> hintedIndices = new ArrayList<>();
    private boolean isComplete = false;
    /**
     * Placed in the html id of each page, so every render produces different markup.
     */
    private int htmlCounter = 0;
    private int wordsFoundCount = 0;
    private String infoExtra = null;
    private AlertDialog dialog = null;

    private ReviewPrompt reviewDialog = null;
    /**
     * Set when all words are found; while it is true, onConfigurationChanged does not rebuild the
     * screen.
     */
    private boolean isPaused = false;
    /**
     * Set by onStop when no video or review flow is under way; the next init then shows the pause
     * popup.
     */
    private boolean resumePending = false;

    private NativeAdContainer nativeAd = null;

    private int hours;
    private int minutes;
    private int seconds;

    private String positionsString = "";
    private RelativeLayout.LayoutParams overlayParams = null;
    /**
     * Hint count from the latest reward, quoted in the "ads" version of the hint popup.
     */
    int hintsEarned = 0;

    /**
     * Each call drops the previous overlay and adds a fresh cellSize square at pixel offset (x, y)
     * inside bodyLayout, at 70% opacity. For example, with a cellSize of 60 and the focus on the
     * third column of the second row, x is 120 and y is 60.
     */
    public void showSelectionHighlight(int x, int y) {
        bodyLayout.removeView(selectionOverlay);
        selectionOverlay = new RelativeLayout(this);
        selectionOverlay.setBackgroundResource(R.drawable.android_tv_board_letter_selector);
        selectionOverlay.setAlpha(0.7F);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(AppConfig.cellSize, AppConfig.cellSize);
        params.setMargins(x, y, 0, 0);
        if (bodyLayout != null)
            bodyLayout.addView(selectionOverlay, params);
    }

    /**
     * Cancelling an existing timer first keeps a second clock from ticking alongside it. The timer
     * thread posts each tick to the UI thread because the tick writes to timerText, and the first
     * tick runs at once (delay 0) before repeating every 1000 ms.
     */
    private void startClockTimer() {
        if (clockTimer != null) {
            clockTimer.cancel();
            clockTimer = null;
        }

        clockTimer = new Timer();
        clockTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                synchronized (timerLock) {
                    runOnUiThread(new Thread() {
                        @Override
                        public void run() {
                            try {
                                // Counting only happens while clockRunning is true. onPause and
                                // the hint dialogs clear it, which freezes the clock.
                                if (clockRunning) {
                                    elapsedSeconds++;
                                    seconds++;
                                    // Seconds carry into minutes and minutes into hours: a tick at
                                    // 0:59 gives minutes + 1 and seconds 0.
                                    if (seconds == 60) {
                                        minutes++;
                                        seconds = 0;
                                    }
                                    if (minutes == 60) {
                                        hours++;
                                        minutes = 0;
                                    }
                                    // Hours appear only once above zero, and every part below 10
                                    // gets a leading zero; for example 3725 elapsed seconds show
                                    // as "01:02:05" and 65 seconds as "01:05".
                                    timeString = "" + (hours > 0 ? ((hours > 9 ? hours : "0" + hours) + ":") : "")
                                            + "" + (minutes > 9 ? minutes : "0" + minutes)
                                            + ":" + (seconds > 9 ? seconds : "0" + seconds);
                                    timerText.setText(timeString);
                                    animateHintButton(hintButton);
                                }
                            } catch (Exception e) {
                            }
                        }
                    });
                }
            }
        }, 0, 1 * 1000);
    }

    /**
     * TV navigation runs only while bodyLayout holds focus. A move past an edge hands focus to the
     * control on that side (hint button below, word list above, native ad panels left and right),
     * removes the highlight and parks the focus one cell outside the grid. The back key is handled
     * on every device type.
     */
    @Override
    public void onKeyHook(int keyCode, KeyEvent event) {
        try {
            if (AppConfig.isTv) {
                if (bodyLayout.isFocused()) {
                    // Before moving down, focusX is clamped into 0 to boardSize - cellSize, in
                    // case an earlier horizontal exit left it outside the grid.
                    if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                        focusY += AppConfig.cellSize;
                        if (focusX > (AppConfig.boardSize - AppConfig.cellSize))
                            focusX = AppConfig.boardSize - AppConfig.cellSize;
                        else if (focusX < 0)
                            focusX = 0;

                        // Past the last row: the hint button takes focus, and focusY = boardSize
                        // makes the next UP land on the bottom row.
                        if (focusY > (AppConfig.boardSize - AppConfig.cellSize)) {
                            hintButton.requestFocus();
                            hintButton.setImageResource(R.drawable.android_tv_bg_state_define);
                            bodyLayout.removeView(selectionOverlay);
                            focusY = AppConfig.boardSize;
                        } else {
                            showSelectionHighlight(focusX, focusY);
                        }
                    } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                        focusY -= AppConfig.cellSize;
                        if (focusX > (AppConfig.boardSize - AppConfig.cellSize))
                            focusX = AppConfig.boardSize - AppConfig.cellSize;
                        else if (focusX < 0)
                            focusX = 0;

                        // Past the first row: the word list takes focus, and focusY = -cellSize
                        // makes the next DOWN land on the top row.
                        if (focusY < 0) {
                            wordListLayout.requestFocus();
                            wordListLayout.setBackgroundResource(R.drawable.android_tv_bg_state_define);
                            bodyLayout.removeView(selectionOverlay);
                            focusY = -AppConfig.cellSize;
                        } else {
                            showSelectionHighlight(focusX, focusY);
                        }
                    } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                        focusX += AppConfig.cellSize;

                        // Horizontal moves clamp focusY only against the bottom edge, since a
                        // downward exit parks it at boardSize.
                        if (focusY > (AppConfig.boardSize - AppConfig.cellSize))
                            focusY = AppConfig.boardSize - AppConfig.cellSize;
                        if (focusX > (AppConfig.boardSize - AppConfig.cellSize)) {
                            rightAdLayout.requestFocus();
                            bodyLayout.removeView(selectionOverlay);
                            focusX = AppConfig.boardSize;
                        } else {
                            showSelectionHighlight(focusX, focusY);
                        }
                    } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                        focusX -= AppConfig.cellSize;

                        if (focusY > (AppConfig.boardSize - AppConfig.cellSize))
                            focusY = AppConfig.boardSize - AppConfig.cellSize;
                        if (focusX < 0) {
                            leftAdLayout.requestFocus();
                            bodyLayout.removeView(selectionOverlay);
                            focusX = -AppConfig.cellSize;
                        } else {
                            showSelectionHighlight(focusX, focusY);
                        }
                    } else if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
                        // The first Enter inside the grid stores the anchor and starts a drag with
                        // handleDrag(..., true). The second Enter inside the grid ends it with
                        // handleDrag(anchor, end, false) and returns to state 0. Presses while the
                        // focus is parked outside the grid do nothing. For example, with a
                        // cellSize of 60, an anchor at (0, 0) and an end at (180, 0), the board
                        // receives a drag across the top row.
                        if (selectState == 0) {
                            if (focusX >= 0 && focusX < AppConfig.boardSize && focusY >= 0 && focusY < AppConfig.boardSize) {
                                anchorX = focusX;
                                anchorY = focusY;
                                boardView.handleDrag(focusX, focusY, 0, 0, true);
                                selectState = 1;
                            }
                        } else if (selectState == 1) {
                            if (focusX >= 0 && focusX < AppConfig.boardSize && focusY >= 0 && focusY < AppConfig.boardSize) {
                                endX = focusX;
                                endY = focusY;
                                showSelectionHighlight(focusX, focusY);
                                boardView.handleDrag(anchorX, anchorY, endX, endY, false);
                                selectState = 0;
                            }
                        } else {
                            selectState = 0;
                            anchorX = 0;
                            endX = 0;
                            anchorY = 0;
                            endY = 0;
                        }
                    }
                } else {
                    // Off the board on TV, only the pause button's image and the dictionary
                    // field's background change.
                    if (pauseButton.isFocused()) {
                        pauseButton.setImageResource(R.drawable.android_tv_bg_state_define);
                    }

                    if (getCurrentFocus() != null &&
                            getCurrentFocus() == findViewById(R.id.et_dictionary)) {
                        getCurrentFocus().setBackgroundResource(R.drawable.rounded_white_corner_dic);
                    }
                }
            }

            // Back closes the bottom popup when it is showing, returning TV focus to focusedView
            // first. Otherwise a finished puzzle leaves through onGamePaused, and an unfinished
            // one shows the pause dialog unless the "game_pause_dialog" preference is false.
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (boardLayout.getVisibility() == View.VISIBLE) {
                    if (AppConfig.isTv)
                        if (focusedView != null)
                            focusedView.requestFocus();
                    dismissBoardPopup(isComplete);
                } else {
                    if (isComplete) {
                        onGamePaused();
                    } else {
                        if (PrefsHelper.getBoolean(activity, "game_pause_dialog", true)) {
                            if (!isFinishing())
                                showPauseDialog();
                        } else {
                            onGamePaused();
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any failure while handling a key is logged and sends the user to the splash screen.
            WordSearchBaseActivity.logException(e);
            openSplashScreen();
        }
    }

    /**
     * Checks only the first word whose key is not in foundWords, and returns whether its display
     * word already contains its solution word. For example, display "catalog" with solution "cat"
     * gives true. If every word is found the result is false, and on an error the app restarts and
     * false is returned.
     */
    public boolean isWordHintShown() {
        try {
            for (int i = 0; i < boardView.getBoardInfo().words.size(); i++) {
                if (!foundWords.contains("" + (77729 + i))) {
                    if (!displayWords[i].contains(solutionWords[i])) {
                        return false;
                    } else {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            restartApp();
            return false;
        }

        return false;
    }

    /**
     * The star effect plays before the reveal, because it tests isWordHintShown against the word
     * about to be revealed. The first unfound word by index goes into foundWords and
     * hintedIndices, so the story shows its solution and loadBoard reapplies it; the board entry's
     * found flag and the score are not changed here. A hint is taken from the count unless hints
     * are purchased.
     */
    public void useHint() {
        try {
            playStarEffect();
            for (int i = 0; i < boardView.getBoardInfo().words.size(); i++) {
                if (!foundWords.contains("" + (77729 + i))) {
                    markWordFound(i);
                    hintedIndices.add(i);
                    break;
                }
            }
            if (!AppConfig.hintPurchased)
                setHintCount(getHintCount() - 1);
        } catch (Exception e) {
            restartApp();
        }
    }

    /**
     * Positions the floating points tip near the cell of the found word and starts its animation.
     * In landscape, a word ending in column gridColumns/2 - 1 shifts half a cell left, and any
     * other column uses (int)(col - 0.1), which is col - 1 for col of 1 or more and 0 for col 0.
     * For example, col 3 with a cellSize of 60 gives a left margin of 120.
     */
    public void placeScoreTip(int row, int col) {
        overlayParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        if (isLandscape) {
            int marginLeft = col == (AppConfig.gridColumns / 2) - 1
                    ? (AppConfig.cellSize * col) - (AppConfig.cellSize / 2)
                    : (int) (col - 0.1) * AppConfig.cellSize;
            overlayParams.setMargins(marginLeft, row * AppConfig.cellSize, 0, 0);
        } else {
            int marginLeft = col == AppConfig.gridColumns - 1
                    ? (AppConfig.cellSize * col) - (AppConfig.cellSize / 2)
                    : col * AppConfig.cellSize;
            overlayParams.setMargins(marginLeft, boardTopOffset + (row - 1) * AppConfig.cellSize, 0, 0);
        }

        scoreTipLayout.setLayoutParams(overlayParams);
        // lastPoints is set by scoreFoundWord before this runs; white text keeps the tip readable
        // on the black board.
        scoreTipText.setText(Integer.toString(lastPoints));
        if (session.isBlackBoard()) {
            scoreTipText.setTextColor(getResources().getColor(R.color.white));
        }
        animateScoreTip();
        overlayParams = null;
    }

    /**
     * Emptying the tab before reloading keeps an earlier banner from staying beside the new one.
     */
    @Override
    public void showAds() {
        bannerEnabled = true;
        adTabLayout.removeAllViews();
        showBannerAd();
    }

    /**
     * On a completed story that has more than one puzzle, pausing only shows an info dialog.
     * Otherwise the focused view is saved, so back can restore it, and the pause popup opens with
     * the score and time currently on screen.
     */
    private void onPauseClicked() {
        try {
            if (isComplete && puzzleIds.size() > 1) {
                DialogOption okButton = new DialogOption("OK",
                        new DialogOption.OptionResultListener() {
                            @Override
                            public void onResult(boolean isClicked) {
                            }
                        });
                ConfirmDialog confirmDialog = new ConfirmDialog(this, null, "Sorry, not applicable",
                        R.drawable.ic_info_dialog, okButton, null);
                if (!isFinishing())
                    confirmDialog.show();
            } else {
                session.playSound(AppConfig.clickSound);
                WordSearchBaseActivity.logEvent("Story Board", "Game Pause Popup");
                focusedView = getCurrentFocus();
                showPausePopup(scoreText.getText().toString(), timerText.getText().toString(), getCurrentFocus(), null);
            }
        } catch (Exception e) {
            WordSearchBaseActivity.logException(e);
        }
    }

    /**
     * A positive count is added to the stored hints, HintPanel saves the date of the reward, and
     * the hint popup opens in its "ads" form, which stops the clock again. A count of zero or less
     * simply restarts the clock.
     */
    @Override
    public void onRewardVideoResult(int hintText) {
        if (hintText > 0) {
            hintsEarned = hintText;
            setHintCount(getHintCount() + hintsEarned);
            HintPanel hintPanel = new HintPanel(BoardStoryActivity.this, null);
            hintPanel.saveLastDate();
            if (!isFinishing())
                showHintPopup("ads");
        } else {
            clockRunning = true;
        }
    }

    /**
     * Phones and tablets get a banner in adTabLayout, with the manager fetched if it is missing;
     * TV loads one native ad into each side panel.
     */
    private void showAdForType() {
        if (!AppConfig.isTv) {
            if (bannerAd == null)
                bannerAd = BannerAdManager.getInstance(BoardStoryActivity.this);
            bannerAd.attachToContainer(adTabLayout);
        } else {
            nativeAd = new NativeAdContainer(this);
            nativeAd.loadNativeAd(leftAdLayout, getResources().getString(R.string.native_left_ad_unit_id));
            nativeAd.loadNativeAd(rightAdLayout, getResources().getString(R.string.native_right_ad_unit_id));
        }
    }

    /**
     * Ads load only when the network is available and ads have not been removed.
     */
    private void showBannerAd() {
        if (PrefsHelper.isNetworkAvailable(getBaseContext())) {
            if (!AppConfig.adsRemoved)
                if (!AppConfig.adsRemoved)
                    showAdForType();
        }
    }

    /**
     * Slides the game-over view, built from score, story id and elapsed time, into boardLayout,
     * then updates the review counters in "MyPrefsFile". "puzzleComplete" is stored until its
     * incremented value reaches 10; from then on the value stays at 9 and each completion shows
     * the review prompt until "reviewStatus" is true. "puzzleComplete_1" counts every completion
     * while no review is recorded.
     */
    private void recordPuzzleComplete() {
        GameOverDialog go = new GameOverDialog(this,
                storyId, score, score,
                this, storyId, elapsedSeconds, isLandscape);
        slideInView(boardLayout, go.getView());

        if (!(prefs.getBoolean("reviewStatus", false))) {
            int count = prefs.getInt("puzzleComplete", 0) + 1;
            if (count >= 10) {
                if (!isFinishing()) {
                    if (reviewDialog == null)
                        reviewDialog = new ReviewPrompt(BoardStoryActivity.this);
                    reviewDialog.showReviewDialog(new ReviewPrompt.ReviewCallback() {
                        @Override
                        public void onSubmit() {
                            // Marking a video/review flow tells onStop not to set resumePending
                            // while the review screen is away.
                            watchVideoChosen = true;
                        }
                    });
                }
            } else {
                prefs.edit().putInt("puzzleComplete", count).commit();
            }
            count = prefs.getInt("puzzleComplete_" + 1, 0) + 1;
            prefs.edit().putInt("puzzleComplete_" + 1, count).commit();
        }
    }

    /**
     * Drops view references when the screen is destroyed; wordListLayout is emptied first, which
     * detaches boardWebView from it.
     */
    private void clearViewReferences() {
        headingLayout = null;
        wordLayout = null;
        bodyLayout = null;
        if (wordListLayout != null) {
            wordListLayout.removeAllViews();
            wordListLayout = null;
        }
        themeText = null;
        levelText = null;
        scoreText = null;
        timerText = null;
        pauseButton = null;
        hintButton = null;
        divider1 = null;
        divider2 = null;
    }

    /**
     * Landscape layouts provide themeLayout, the dividers and the side navigation holders, and
     * portrait provides buttonsLayout instead; code elsewhere touches each set only under the
     * matching isLandscape value. A new WebView is made on each call, so a rebuilt layout gets its
     * own story view.
     */
    private void bindViews() {
        if (isLandscape) {
            themeLayout = (LinearLayout) findViewById(R.id.llboardTheme);
            divider1 = findViewById(R.id.vView1);
            divider2 = findViewById(R.id.vView2);
            nextNavLayout = (LinearLayout) findViewById(R.id.ll_btnNxt);
            prevNavLayout = (LinearLayout) findViewById(R.id.ll_btnPrev);
        } else {
            buttonsLayout = (RelativeLayout) findViewById(R.id.rl_buttons);
        }

        headingLayout = (RelativeLayout) findViewById(R.id.rlBoardHeading);
        themeText = (TextView) findViewById(R.id.tvBoardTheme);
        levelText = (TextView) findViewById(R.id.tvBoardLevel);
        scoreText = (TextView) findViewById(R.id.tvBoardScore);
        pauseButton = (ImageView) findViewById(R.id.ivPause);
        pauseButton.setOnClickListener(this);
        hintButton = (ImageView) findViewById(R.id.ivHint);
        hintButton.setOnClickListener(this);
        timerText = (TextView) findViewById(R.id.tvBoardTimer);
        timerText.setOnClickListener(this);

        bodyLayout = (RelativeLayout) findViewById(R.id.rlBoardBody);
        selectionLayout = (RelativeLayout) findViewById(R.id.rlContainer);
        wordLayout = (RelativeLayout) findViewById(R.id.rlBoardWord);
        wordListLayout = (LinearLayout) findViewById(R.id.llBoardWord);
        mainContainer = (RelativeLayout) findViewById(R.id.rlMAinContainer);
        boardLayout = (RelativeLayout) findViewById(R.id.rlBottomDialogView);
        boardLayout.setOnClickListener(this);

        scoreTipLayout = (RelativeLayout) findViewById(R.id.rlScoretips);
        scoreTipText = (TextView) findViewById(R.id.tvScoretip);

        adTabLayout = (LinearLayout) findViewById(R.id.llGameBoardAdTab);
        prevButton = (ImageView) findViewById(R.id.btn_previous_screen);
        nextButton = (ImageView) findViewById(R.id.btn_next_screen);
        nextButton.setOnClickListener(this);
        prevButton.setOnClickListener(this);

        boardWebView = new WebView(this);
        if (AppConfig.isTv) {
            timerLayout = (LinearLayout) findViewById(R.id.llTimerTxt);
            timerLayout.setOnClickListener(this);
            // Posted to run after the current pass, once the new layout is attached: the board
            // takes focus, the highlight is drawn at the current focus, and focus moving to the
            // word list removes the highlight.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    bodyLayout.requestFocus();

                    showSelectionHighlight(focusX, focusY);

                    wordListLayout.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                        @Override
                        public void onFocusChange(View v, boolean hasFocus) {
                            if (hasFocus) {
                                if (bodyLayout != null && selectionOverlay != null) {
                                    bodyLayout.removeView(selectionOverlay);
                                    focusY -= AppConfig.cellSize;
                                }
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * Board setup runs on the UI thread: colours for the black theme, button sizes for the
     * orientation, a new WordSearchView, then loadBoard and a check for an already-solved board.
     * The WordSearchView must exist before loadBoard, which reads its board info. One second
     * later, landscape computes boardPadding in dp and shows the banner; for example, a 1920 px
     * screen, a 1080 px board, 4 px from scaleWidth(2) and a density of 2 give 418.
     */
    private void setupBoardViews() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (session.isBlackBoard()) {
                    bodyLayout.setBackgroundColor(getResources().getColor(R.color.board_black_color));
                    wordLayout.setBackgroundColor(getResources().getColor(R.color.board_black_word_color));
                    selectionLayout.setBackgroundColor(getResources().getColor(R.color.board_black_word_color));
                    if (!session.isGridLines() && isLandscape) {
                        if (divider1 != null && divider2 != null) {
                            divider1.setBackgroundColor(getResources().getColor(R.color.board_black_word_color));
                            divider2.setBackgroundColor(getResources().getColor(R.color.board_black_word_color));
                        }
                    }
                }
                int navHeight = scaleWidth(10);
                // boardTopOffset is read by placeScoreTip to place portrait tips.
                boardTopOffset = scaleHeight(isLandscape ? (AppConfig.largeScreen ? 95 : 78) : 45);
                if (isLandscape) {
                    wordLayout.setPadding(0, 0, 0, scaleWidth(5));
                    themeLayout.setPadding(scaleWidth(5), 0, 0, 0);
                    nextButton.getLayoutParams().width = scaleWidth(50);
                    nextButton.getLayoutParams().height = scaleWidth(100);
                    prevButton.getLayoutParams().width = scaleWidth(50);
                    prevButton.getLayoutParams().height = scaleWidth(100);
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT);
                    lp.setMargins(0, scaleWidth(7), 0, scaleWidth(7));
                    hintButton.setLayoutParams(lp);
                    pauseButton.setLayoutParams(lp);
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

                int scalePx1 = (isLandscape) ? 12 : 11;
                int scalePx2 = 14;
                int scalePx3 = 18;

                levelText.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleTextSize(scalePx1));
                timerText.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleTextSize(scalePx2));

                // This activity receives the board's selection callbacks, such as onWordFound and
                // onAllWordsFound.
                boardView = new WordSearchView(BoardStoryActivity.this);
                boardView.setOnPositionListener(new WordSelection());
                boardView.setOnWordSelectionListener(BoardStoryActivity.this);
                boardView.requestFocus();

                int spaceBoard = scaleWidth(10);
                int w3 = (int) ((AppConfig.screenWidth - (spaceBoard * 3)) / 3);
                loadBoard();
                int spacer = scaleWidth(10);

                scoreTipText.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleTextSize(scalePx3));
                if (appStorage.getUserProgress() != null)
                    scoreTipText.setTypeface(appStorage.getUserProgress().typeface);

                checkAllWordsFound();
            }
        });

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                boardPadding = 0;
                if (isLandscape) {
                    boardPadding = AppConfig.screenWidth - AppConfig.boardSize - scaleWidth(2);
                    boardPadding = (int) (((boardPadding) / Resources.getSystem().getDisplayMetrics().density));
                    showBannerAd();
                }
            }
        }, 1000);
    }

    /**
     * Runs once the board is loaded. If the puzzle is not yet complete but every board entry has
     * its found flag set, the puzzle is marked complete, saved, and getIntent() is passed to
     * finishAndStart. A board with no entries counts as all found. Errors are only printed.
     */
    private void checkAllWordsFound() {
        try {
            if (!isComplete) {
                boolean allFound = true;
                for (int i = 0; i < boardView.getBoardInfo().words.size(); i++) {
                    if (boardView != null) {
                        if (!boardView.getBoardInfo().words.get(i).found) {
                            allFound = false;
                            break;
                        }
                    }
                }

                if (allFound) {
                    isComplete = true;
                    saveGameState(false);
                    finishAndStart(getIntent());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * loadBoard reads progress back from the same fields. A database error is swallowed and leaves
     * progress unchanged.
     */
    private void saveGameState(boolean isFinished) {
        try {
            // Completion and finished state are stored as 1 or 0, and the word positions come from
            // buildWordPositionsString.
            appStorage.getDbAccess().saveGame(progress.gameId, elapsedSeconds,
                    buildWordPositionsString(), score, isComplete ? 1 : 0, isFinished ? 1 : 0);
            progress.finished = isFinished;
            progress.completed = isComplete;
            progress.points = this.score;
            progress.elapsedSeconds = elapsedSeconds;
        } catch (Exception e) {
        }
    }

    /**
     * Reached at the end of each score-tip fade, but it acts only once isComplete is set, for
     * example by onAllWordsFound. It stops the clock, refreshes the header and score, plays the
     * game-over sound, saves, and shows the game-over view unless the activity is finishing.
     */
    private void onPuzzleComplete() {
        try {
            if (isComplete) {
                if (clockTimer != null) {
                    clockTimer.cancel();
                    clockTimer = null;
                }

                refreshBoardUi();
                updateScoreText();
                session.playSound(AppConfig.gameOverSound);

                if (FacebookHandler.isValidFaceBookAccessToken(this)) {
                    saveGameState(false);
                    if (!isFinishing())
                        recordPuzzleComplete();
                } else {
                    saveGameState(false);
                    if (!isFinishing())
                        recordPuzzleComplete();
                }
                WordSearchBaseActivity.logEvent("Board", "Board Complete");
            }
        } catch (Exception e) {
        }
    }

    /**
     * Re-reads the story's puzzle ids, then sets the navigation buttons: the last puzzle hides
     * next, the first hides previous, and any other shows both. For example, ids [a, b, c] with b
     * current give position 2, so both show. A story with a single puzzle leaves the buttons
     * unchanged. The hint and pause icons become back and replay once the puzzle is complete.
     */
    private void refreshBoardUi() {
        if (session.getLanguage2().equalsIgnoreCase("it")) {
            scoreText.setText("" + score);
        } else if (session.getLanguage2().equalsIgnoreCase("fr")) {
            scoreText.setText("" + score);
        } else {
            scoreText.setText("" + score);
        }

        puzzleIds = appStorage.getDbAccess().getPuzzleIds(storyId);
        if (puzzleIds.size() > 1) {
            if (puzzleIds.indexOf(currentPuzzleId) + 1 == puzzleIds.size()) {
                nextButton.setVisibility(View.GONE);
                prevButton.setVisibility(View.VISIBLE);
            } else if (puzzleIds.indexOf(currentPuzzleId) + 1 == 1) {
                prevButton.setVisibility(View.GONE);
                nextButton.setVisibility(View.VISIBLE);
            } else {
                prevButton.setVisibility(View.VISIBLE);
                nextButton.setVisibility(View.VISIBLE);
            }
        }

        AppConfig.hintPurchased = isHintPurchased();
        if (!isComplete) {
            hintButton.setBackgroundResource(R.drawable.ic_btn_hint);
            pauseButton.setBackgroundResource(R.drawable.ic_game_pause);
        } else {
            hintButton.setBackgroundResource(R.drawable.ic_back_game);
            pauseButton.setBackgroundResource(R.drawable.ic_replay);
        }
    }

    /**
     * updateOrientation must run first because isLandscape picks the layout and the views
     * bindViews looks up. The TV layout is forced to a screenWidth square, with the banner tab
     * hidden and the two native ad panels located.
     */
    private void setupBoardLayout() {
        updateOrientation();

        if (AppConfig.isTv) {
            setContentView(R.layout.activity_board_story_for_tv);
            View baseView = findViewById(R.id.activity_board_story_for_tv);
            baseView.getLayoutParams().width = AppConfig.screenWidth;
            baseView.getLayoutParams().height = AppConfig.screenWidth;
            adTabLayout = (LinearLayout) findViewById(R.id.llGameBoardAdTab);
            adTabLayout.setVisibility(View.GONE);

            leftAdLayout = (LinearLayout) findViewById(R.id.native_ad_layout_left);
            rightAdLayout = (LinearLayout) findViewById(R.id.native_ad_layout_right);
        } else {
            setContentView(isLandscape ?
                    R.layout.activity_board_story_land_ : R.layout.activity_board_story);
            adTabLayout = (LinearLayout) findViewById(R.id.llGameBoardAdTab);
        }

        bindViews();
    }

    /**
     * Posted to the UI thread so board callbacks can call it from any thread.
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
     * Loads the current puzzle into both views and restores its saved time, score and found words;
     * any failure sends the user to the splash screen.
     */
    private void loadBoard() {
        try {
            // foundWords starts empty for each load, while hintedIndices carries over, so hints
            // already used on this puzzle are shown again below.
            foundWords = new ArrayList<>();
            themeText.setText("Story Mode");
            if (!isNavigating)
                currentPuzzleId = appStorage.getDbAccess().getFirstPuzzleId(storyId);

            // Without an id, puzzleInfo keeps its earlier value; on a first load it is null, and
            // the reads below throw into the splash-screen path.
            if (currentPuzzleId != null && currentPuzzleId.length() != 0) {
                puzzleInfo = appStorage.getDbAccess().getGameRecord(storyId, Integer.parseInt(currentPuzzleId));
                progress = new WordPathBoardAlt(Integer.parseInt(currentPuzzleId), 0, puzzleInfo.won);
                progress.load(puzzleInfo.board, puzzleInfo.foundWords, puzzleInfo.valWord,
                        puzzleInfo.won, puzzleInfo.score, puzzleInfo.elapsed, puzzleInfo.finished, isLandscape);
                // A puzzle with no record yet gets an empty one inserted, with zero score and
                // time.
                if (!appStorage.getDbAccess().hasRecord(storyId, currentPuzzleId))
                    appStorage.getDbAccess().insertRecord(currentPuzzleId, storyId, 0, "", 0, 0, 0);
            }

            puzzleIds = appStorage.getDbAccess().getPuzzleIds(storyId);
            // The "2/5"-style position is shown first, and updateWordsFoundText below replaces it
            // with the found-word count.
            levelText.setText("" + (puzzleIds.indexOf(currentPuzzleId) + 1) + "/" + puzzleIds.size());
            puzzleNumber = puzzleIds.indexOf(currentPuzzleId) + 1;
            // The record's won flag only sets up the navigation here; the final isComplete comes
            // from progress further down.
            isComplete = puzzleInfo.won;
            if (isComplete) {
                if (puzzleIds.size() > 1) {
                    if (isLandscape) {
                        prevNavLayout.setVisibility(View.VISIBLE);
                        nextNavLayout.setVisibility(View.VISIBLE);
                    } else
                        buttonsLayout.setVisibility(View.VISIBLE);
                    if (puzzleIds.indexOf(currentPuzzleId) + 1 == puzzleIds.size()) {
                        nextButton.setVisibility(View.GONE);
                        prevButton.setVisibility(View.VISIBLE);
                    } else if ((puzzleIds.indexOf(currentPuzzleId) + 1 == 1) && puzzleIds.size() != 1) {
                        prevButton.setVisibility(View.GONE);
                        nextButton.setVisibility(View.VISIBLE);
                    } else {
                        prevButton.setVisibility(View.VISIBLE);
                        nextButton.setVisibility(View.VISIBLE);
                    }
                }
            }

            // Both lists are split on commas and indexed by board word; renderBoardHtml reads them
            // up to the board's word count.
            displayWords = puzzleInfo.hiddenWords.split(",");
            solutionWords = puzzleInfo.valWord.split(",");
            wordsFoundCount = 0;
            updateWordsFoundText();

            boardView.loadBoard(progress.layout, progress.legend, progress.pathOutput, isLandscape);
            elapsedSeconds = (int) progress.elapsedSeconds;
            hours = 0;
            minutes = 0;
            seconds = 0;
            // Splits the saved total into clock parts; for example 3725 gives 1 hour, a remainder
            // of 125, 2 minutes and 5 seconds.
            if (elapsedSeconds > 0) {
                hours = (int) (elapsedSeconds / 3600);
                int rem = elapsedSeconds - (hours * 3600);
                minutes = (int) (rem / 60);
                seconds = rem - (minutes * 60);
            }

            timeString = "" + (hours > 0 ? (hours > 9 ? hours : "0" + hours) + ":" : "") + (minutes > 9 ? minutes : "0" + minutes) + ":"
                    + (seconds > 9 ? seconds : "0" + seconds);
            timerText.setText(timeString);

            if (session.isDisableTimer()) {
                timerText.setVisibility(View.GONE);
            } else {
                timerText.setVisibility(View.VISIBLE);
            }

            score = progress.points;
            scoreText.setText("" + score);

            wordLayout.setPadding(scaleWidth(5), scaleWidth(5), scaleWidth(5), scaleWidth(5));

            // The black theme gives the story page the word-area colour; otherwise its background
            // is transparent.
            if (session.isBlackBoard()) {
                WebSettings webSettings = boardWebView.getSettings();
                boardWebView.setBackgroundColor(getResources().getColor(R.color.board_black_word_color));
            } else {
                boardWebView.setBackgroundColor(getResources().getColor(R.color.transparent));
            }

            // The story text is display-only; swallow all touches
            boardWebView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });

            // Renders once with no words found; markWordFound renders again for each restored
            // word.
            renderBoardHtml(puzzleInfo.storyText);

            wordListLayout.removeAllViews();
            wordListLayout.addView(boardWebView);

            // Words already found add to the counter and show solved; unfound words that were
            // hinted show solved without adding to the counter. Both branches do the same for
            // either result of isHintPurchased.
            for (int i = 0; i < boardView.getBoardInfo().words.size(); i++) {
                ThemeInfo entry = boardView.getBoardInfo().words.get(i);
                if (isHintPurchased()) {
                    if (entry.found) {
                        wordsFoundCount++;
                        updateWordsFoundText();
                        markWordFound(i);
                    } else {
                        if (hintedIndices != null && hintedIndices.contains(i))
                            markWordFound(i);
                    }
                } else {
                    if (entry.found) {
                        wordsFoundCount++;
                        updateWordsFoundText();
                        markWordFound(i);
                    } else {
                        if (hintedIndices != null && hintedIndices.contains(i))
                            markWordFound(i);
                    }
                }
            }

            // progress.completed, not puzzleInfo.won, decides the final state, and the clock
            // starts only for an unfinished puzzle.
            isComplete = progress.completed;
            isPaused = false;
            if (!isComplete) {
                startClockTimer();
                hintButton.setBackgroundResource(R.drawable.ic_btn_hint);
                pauseButton.setBackgroundResource(R.drawable.ic_game_pause);
            } else {
                hintButton.setBackgroundResource(R.drawable.ic_back_game);
                pauseButton.setBackgroundResource(R.drawable.ic_replay);
            }

            // In landscape one divider runs the full board height and the other the full board
            // width, each one scaled pixel thick.
            if (isLandscape) {
                divider1.getLayoutParams().width = scaleHeight(1);
                divider1.getLayoutParams().height = AppConfig.boardSize;

                divider2.getLayoutParams().height = scaleHeight(1);
                divider2.getLayoutParams().width = AppConfig.boardSize;
            }
        } catch (Exception e) {
            openSplashScreen();
        }
    }

    /**
     * Compares the number of solution words with the keys in foundWords, which include hinted
     * words. For example, 6 words with 4 found and 1 hinted gives 5 < 6, so the result is true.
     */
    private boolean hasUnfoundWords() {
        return solutionWords.length > foundWords.size();
    }

    /**
     * For example, "Words Found 3/8" for 3 found words out of 8 solutions.
     */
    private void updateWordsFoundText() {
        levelText.setText("Words Found " + wordsFoundCount + "/" + solutionWords.length);
    }

    /**
     * Runs the database work off the UI thread. When the stored word state is 0 and the story has
     * progress, that progress is reset before the state is written back one higher.
     */
    private void saveWordFound() {
        new Thread() {
            @Override
            public void run() {
                int count = appStorage.getDbAccess().getWordState(storyId, currentPuzzleId);
                if (count == 0) {
                    if (appStorage.getDbAccess().hasProgress(storyId))
                        appStorage.getDbAccess().resetPuzzle(storyId);
                }
                appStorage.getDbAccess().updateWordState(storyId, currentPuzzleId, ++count);
            }
        }.start();
    }

    /**
     * An index past the end of displayWords is ignored. The key is added once, with duplicates
     * skipped, and the whole story is rendered again from the record's text.
     */
    private void markWordFound(int index) {
        String html = puzzleInfo.storyText;
        if (index < displayWords.length) {
            String id = "" + (77729 + index);
            if (!foundWords.contains(id))
                foundWords.add(id);
            renderBoardHtml(html);
        }
    }

    /**
     * Two stages of one second each: the tip scales from 0 to full size around the centre of its
     * parent and holds that size, then the fade is set on it. The fade's end listener hides the
     * tip and calls onPuzzleComplete, which links every found word to the completion check.
     */
    private void animateScoreTip() {
        try {
            scaleAnim = new ScaleAnimation(
                    0.0f, 1.0f, 0.0f, 1.0f,
                    Animation.RELATIVE_TO_PARENT, 0.5f, Animation.RELATIVE_TO_PARENT, 0.5f);
            scaleAnim.setDuration(1 * 1000);
            scaleAnim.setFillAfter(true);

            final AlphaAnimation btnClick = new AlphaAnimation(1.0F, 0.0F);
            btnClick.setDuration(1 * 1000);

            scaleAnim.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (scoreTipText != null)
                        scoreTipText.setAnimation(btnClick);
                }
            });

            btnClick.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation arg0) {

                }

                @Override
                public void onAnimationRepeat(Animation arg0) {

                }

                @Override
                public void onAnimationEnd(Animation arg0) {
                    if (scoreTipText != null)
                        scoreTipText.setVisibility(View.GONE);
                    onPuzzleComplete();
                }
            });
            scoreTipText.setVisibility(View.VISIBLE);
            scoreTipText.startAnimation(scaleAnim);
        } catch (Exception e) {
            WordSearchBaseActivity.logException(e);
        }

    }

    /**
     * Plays only when isWordHintShown is false: a hint sound, then a one-shot burst of 80 golden
     * stars from wordLayout, with at most 100 particles, each living 1000 ms and fading over the
     * last 800 ms.
     */
    private void playStarEffect() {
        try {
            if (!isWordHintShown()) {
                if (wordLayout != null) {
                    session.playSound(AppConfig.hintSound);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            new ParticleSystem(BoardStoryActivity.this, 100,
                                    R.drawable.ic_star_golden, 1000L)
                                    .setSpeedRange(0.1f, 0.25f)
                                    .setFadeOut(800L).oneShot(wordLayout, 80);
                        }
                    });
                }
            }
        } catch (Exception e) {
            WordSearchBaseActivity.logException(e);
        }
    }

    /**
     * Builds the story page. Each key 77729 + i in the story text is swapped for word i, coloured
     * with that word's colour. The solution word shows once its key is in foundWords, and the
     * display word shows until then. displayWords, solutionWords and AppConfig.wordLineColors must
     * each hold at least as many items as the board has entries.
     */
    private void renderBoardHtml(String html) {
        // Story line breaks become HTML breaks before the words are substituted.
        String marked = html.replaceAll("\\n", "<br/>");
        for (int i = 0; i < boardView.getBoardInfo().words.size(); i++) {
            String id = "" + (77729 + i);
            String hex = AppConfig.wordLineColors[i];
            // The first two characters of the colour entry are dropped; for example, "FF00AA55"
            // becomes "#00AA55".
            String color = "#" + hex.substring(2, hex.length());
            // String.replace swaps every occurrence of the key, so a word keyed twice in the story
            // changes in both places.
            if (foundWords.contains(id))
                marked = marked.replace(id + "", "<span style=\"color:" + color + "\">" + solutionWords[i] + "</span>");
            else
                marked = marked.replace(id + "", "<span style=\"color:" + color + "\">" + displayWords[i] + "</span>");
        }

        // The page opens with a bold header such as "<theme> puzzle 2 of 5" and two line breaks.
        String typeName = appStorage.getDbAccess().getThemeName(storyId);
        typeName.length();
        marked = "<b>" + typeName + " puzzle " + (puzzleIds.indexOf(currentPuzzleId) + 1) + " of " + puzzleIds.size() + " </b>" +
                "<br><br>" + marked;

        // Body text is grey on the black theme and white otherwise, justified in both cases.
        if (session.isBlackBoard()) {
            marked = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?><html id=\"" + (htmlCounter++) + "\"><head><meta http-equiv=\"content-type\" content=\"text/html; charset=utf-8\" /></head>"
                    + "<body style=\"text-align:justify; color:#999999\">" + marked + "</body></html>";
        } else {
            marked = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?><html id=\"" + (htmlCounter++) + "\"><head><meta http-equiv=\"content-type\" content=\"text/html; charset=utf-8\" /></head>"
                    + "<body style=\"text-align:justify; color:#ffffff\">" + marked + "</body></html>";
        }

        boardWebView.clearHistory();
        boardWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        int defaultFontSize = boardWebView.getSettings().getDefaultFontSize();
        boardWebView.getSettings().setSupportZoom(false);
        String encoded = Base64.encodeToString(marked.getBytes(), Base64.NO_PADDING);
        // With the "base64" encoding, loadData takes the bytes as they are, so the '#' in the
        // colour styles is not treated as a URL fragment.
        boardWebView.loadData(encoded, "text/html", "base64");
    }

    /**
     * Joins the first two endCells strings of each board entry, with commas between entries; for
     * example, entries with endCells starting "3","5" and "0","7" give "35,07". Each entry needs
     * at least two endCells.
     */
    private String buildWordPositionsString() {
        positionsString = "";
        for (int j = 0; j < boardView.getBoardInfo().words.size(); j++) {
            String[] positions = boardView.getBoardInfo().words.get(j).endCells;
            if (positionsString.length() > 0)
                positionsString = positionsString + ",";
            positionsString = positionsString + positions[0] + positions[1];
        }
        return positionsString;
    }

    /**
     * Sets AppConfig.skipPause first. When an ad is wanted and interstitialAd exists, the
     * interstitial is shown with "openNextBoard"; otherwise the next board opens at once.
     */
    private void goToNextBoard(boolean showAd) {
        AppConfig.skipPause = true;
        if (showAd) {
            if (gameAd != null)
                gameAd = InterstitialAdManager.getInstance(BoardStoryActivity.this);
            if (interstitialAd != null)
                interstitialAd.showInterstitial("openNextBoard");
            else
                onMessageHook("openNextBoard");
        } else {
            onMessageHook("openNextBoard");
        }
    }

    /**
     * Handles messages passed in directly or named as the action after an interstitial ad.
     */
    @Override
    public void onMessageHook(String message) {
        switch (message) {
            case "goBackScreen":
                finish();
                overridePendingTransition(R.anim.slideinfromleft, R.anim.slideouttoright);
                break;
            case "onMenu":
                closeWithTransition();
                break;
            // Resets the per-puzzle counters and advances puzzleNumber. One past the last puzzle
            // (for example 6 with 5 ids) marks the story complete and leaves through onGamePaused.
            // Otherwise the board is cleared and loaded with isNavigating false, so the id comes
            // from getFirstPuzzleId and not from stepping through puzzleIds.
            case "openNextBoard":
                try {
                    isComplete = false;
                    isPaused = false;
                    toneIndex = 0;
                    hintCounter2 = 0;
                    puzzleNumber++;
                    hintedIndices.clear();
                    if (puzzleNumber == puzzleIds.size() + 1) {
                        isComplete = true;
                        onGamePaused();
                    } else {
                        isNavigating = false;
                        progress.reset();
                        boardView.clearLines();
                        loadBoard();
                    }

                } catch (Exception e) {
                    restartApp();
                }
                break;
            case "goPauseScreen":
                // Request code 10004 brings the result back to onActivityResult, which clears the
                // dictionary input.
                AppConfig.pauseActivityClass = ResumeView.class;
                pendingIntent = new Intent(BoardStoryActivity.this, AppConfig.pauseActivityClass);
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
     * The layout is built before the extras are read. The "info" extra is an index into
     * appStorage.getThemes(); a missing, non-numeric or out-of-range value opens the splash
     * screen.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setupBoardLayout();

        activity = this;
        try {
            infoExtra = getIntent().getStringExtra("info");
            if (infoExtra != null && appStorage.getThemes() != null &&
                    appStorage.getThemes().size() > Integer.parseInt(infoExtra)) {
                StoryInfo info = appStorage.getThemes().get(Integer.parseInt(infoExtra));
                storyId = info.id;
            } else {
                openSplashScreen();
            }
        } catch (Exception e) {
            openSplashScreen();
        }

        // Ad helpers and prefs are set up even when the splash screen was requested above;
        // "MyPrefsFile" holds the review counters used by recordPuzzleComplete.
        gameAd = InterstitialAdManager.getInstance(BoardStoryActivity.this);
        interstitialAd = new InterstitialAdHelper(this,
                getResources().getString(R.string.interstitial_gameover_ad_unit_id));

        prefs = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
        bannerAd = BannerAdManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The interstitial is released before the base teardown, and any open dialog is dismissed
        // after it.
        if (interstitialAd != null)
            interstitialAd.destroyAd();
        super.onDestroy();
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    @Override
    public void onAdFreeGranted() {

    }

    /**
     * Cancelling the clock here stops ticks from posting to the views nulled below. The shared
     * board bitmap in AppConfig is recycled and cleared, and the native ads are released.
     */
    @Override
    public void onDestroyHook() {
        if (clockTimer != null) {
            clockTimer.cancel();
            clockTimer = null;
        }
        clearViewReferences();
        boardView = null;
        positionsString = null;
        if (AppConfig.boardBitmap != null) {
            AppConfig.boardBitmap.recycle();
            AppConfig.boardBitmap = null;
        }
        scoreTipLayout = null;
        scoreTipText = null;
        hintTimer = null;
        if (nativeAd != null)
            nativeAd.destroyAd();
    }

    @Override
    protected void onRestart() {
        // Clearing isFirstCreate keeps later init calls from building the board again; only the
        // header and navigation are refreshed.
        super.onRestart();
        isFirstCreate = false;
        refreshBoardUi();
    }

    /**
     * On every call a pending pause popup is shown for an unfinished puzzle. Only the first call,
     * while isFirstCreate is true, wires billing, checks the database (opening the splash screen
     * when it is missing), builds the board and shows the banner, plus the letter highlight tip on
     * TV.
     */
    @Override
    public void init() {
        hintCounter2 = 0;

        if (resumePending && !isFinishing()) {
            resumePending = false;
            WordSearchBaseActivity.logEvent("Story Board", "Game Pause Popup");
            if (!isComplete)
                showPausePopup(scoreText.getText().toString(), timerText.getText().toString(), null, null);
        }

        if (isFirstCreate) {
            AppConfig.tipShownCount = 0;

            setupGameListeners();
            if (appStorage.getDbAccess() == null) {
                openSplashScreen();
                return;
            }
            setupBoardViews();
            showBannerAd();
            if (isTvDevice())
                showLetterHighlightTip();
        }
    }

    /**
     * Shows the game interstitial with the "goBackScreen" message, the same message onMessageHook
     * handles by finishing with a slide-out.
     */
    @Override
    public void onGamePaused() {
        if (gameAd != null)
            gameAd = InterstitialAdManager.getInstance(BoardStoryActivity.this);
        if (gameAd != null)
            gameAd.showInterstitialAd("goBackScreen");

        AppConfig.skipPause = true;
    }

    /**
     * Goes through the interstitial when the helper exists, otherwise straight to
     * closeWithTransition.
     */
    @Override
    public void onMenu() {
        if (interstitialAd != null)
            interstitialAd.showInterstitial("onMenu");
        else
            onMessageHook("onMenu");
    }

    /**
     * Called from the game-over view: the popup closes before the next board loads, with or
     * without an ad.
     */
    @Override
    public void onNextLevel(boolean showAd) {
        dismissBoardPopup(true);
        goToNextBoard(showAd);
    }

    /**
     * Shown from the hint button when hints remain but hasUnfoundWords reports no unfound word.
     */
    public void showHintOnlyBonusPopup() {
        try {
            DialogOption okButton = new DialogOption("OK", new DialogOption.OptionResultListener() {
                @Override
                public void onResult(boolean isClicked) {

                }
            });

            ConfirmDialog confirmDialog = new ConfirmDialog(this, null, "You can use Hints only for Bonus Words.",
                    R.drawable.ic_info_dialog, okButton, null);

            if (!isFinishing())
                confirmDialog.show();
        } catch (Exception e) {

        }
    }

    /**
     * Clears clockRunning so the clock stops while the dialog is open; Yes and No set it back. For
     * page "ads" the text starts with the number of hints just earned.
     */
    public void showHintPopup(String page) {
        try {
            clockRunning = false;
            // For example, "You Have 1 Hint Left!" for one hint and "You Have 3 Hints Left!" for
            // three.
            String title = getHintCount() == 1 ? "You Have " + getHintCount()
                    + " Hint Left!" : "You Have " + getHintCount() + " Hints Left!";
            String hintDetail = getResources().getString(R.string.hint_detail);
            if (page.equalsIgnoreCase("ads"))
                hintDetail = "You have just earned " + hintsEarned + " hints. \n" + getResources().getString(R.string.hint_detail);

            DialogOption yesButton = new DialogOption(getResources()
                    .getString(R.string.yes1),
                    new DialogOption.OptionResultListener() {
                        @Override
                        public void onResult(boolean isYesNo) {
                            useHint();
                            clockRunning = true;
                            WordSearchBaseActivity.logEvent("Story Board", "Hint Popup Yes");
                        }
                    });

            DialogOption noButton = new DialogOption(getResources().getString(R.string.no),
                    new DialogOption.OptionResultListener() {
                        @Override
                        public void onResult(boolean isClicked) {
                            clockRunning = true;
                            WordSearchBaseActivity.logEvent("Story Board", "Hint Popup No");
                        }
                    });

            ConfirmDialog confirmDialog = new ConfirmDialog(this, title, hintDetail,
                    R.drawable.ic_earned_free_hint, yesButton, noButton);
            // The dialog cannot be cancelled, so one of its buttons must close it. Watch video
            // only sets watchVideoChosen and leaves the clock stopped until the reward result
            // comes back in onRewardVideoResult.
            confirmDialog.setCancelable(false);
            confirmDialog.addSpecialButton(new DialogOption(
                    getResources().getString(R.string.watch_video),
                    new DialogOption.OptionResultListener() {
                        @Override
                        public void onResult(boolean isClicked) {
                            watchVideoChosen = true;
                        }
                    }));

            if (!isFinishing())
                confirmDialog.show();
        } catch (Exception e) {
            WordSearchBaseActivity.logException(e);
        }
    }

    /**
     * Clicks are ignored while AppConfig.clicksEnabled is false.
     */
    @Override
    public void onClick(View v) {
        if (AppConfig.clicksEnabled) {
            switch (v.getId()) {
                // Previous and next move currentPuzzleId one step through puzzleIds, with
                // isNavigating set so loadBoard keeps that id; refreshBoardUi and loadBoard hide
                // the button at each end of the list.
                case R.id.btn_next_screen:
                    session.playSound(AppConfig.clickSound);
                    progress.reset();
                    int index1 = puzzleIds.indexOf(currentPuzzleId);
                    isNavigating = true;
                    currentPuzzleId = puzzleIds.get(index1 + 1);
                    boardView.clearLines();
                    loadBoard();
                    break;
                case R.id.btn_previous_screen:
                    session.playSound(AppConfig.clickSound);
                    progress.reset();
                    int index = puzzleIds.indexOf(currentPuzzleId);
                    isNavigating = true;
                    currentPuzzleId = puzzleIds.get(index - 1);
                    boardView.clearLines();
                    loadBoard();
                    break;
                // On a finished puzzle the hint button acts as back. Otherwise purchased hints
                // reveal a word at once; without a purchase the checks run in order: the next word
                // already visible in the story, then no hints left, then a confirmation when words
                // remain, else the bonus-word notice.
                case R.id.ivHint:
                    if (isComplete) {
                        session.playSound(AppConfig.clickSound);
                        onGamePaused();
                    } else {
                        session.playSound(AppConfig.clickSound);
                        if (!AppConfig.hintPurchased) {
                            if (isWordHintShown()) {
                                revealHintSameWord("", "");
                            } else if (getHintCount() == 0) {
                                if (!isFinishing())
                                    showHintEarnDialog(boardLayout);
                            } else {
                                int count = appStorage.getDbAccess().getWordState(storyId, currentPuzzleId);
                                if (hasUnfoundWords() && getHintCount() >= 1) {
                                    if (!isFinishing())
                                        showHintPopup("hint");
                                } else {
                                    if (!isFinishing())
                                        showHintOnlyBonusPopup();
                                }
                            }
                        } else
                            useHint();
                        WordSearchBaseActivity.logEvent("Story Board", "Hint Popup");
                    }
                    break;
                case R.id.ivPause:
                    onPauseClicked();
                    break;
                case R.id.llTimerTxt:
                case R.id.tvBoardTimer:
                    showTimerTip();
                    break;
                // Tapping the popup area hides the keyboard and closes the popup.
                case R.id.rlBottomDialogView:
                    handleKeyboard("hide");
                    dismissBoardPopup(isComplete);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Returning false lets touches go on to other handlers.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return false;
    }

    /**
     * The BillingManager is created once and kept in appStorage, then bound to this activity on
     * each call. A successful "wordsearch_show_all_hints" purchase restarts the clock and
     * refreshes AppConfig.hintPurchased; a failure shows the network error dialog.
     */
    private void setupGameListeners() {
        try {
            if (appStorage.getBillingManager() == null)
                appStorage.setBillingManager(new BillingManager(this));
            appStorage.getBillingManager().setActivity(this);
            appStorage.getBillingManager().setListener(new BillingManager.PurchaseCallback() {
                @Override
                public void onFailure() {
                    showNetworkErrorDialog();
                }

                @Override
                public void onSuccess(String sku) {
                    if (sku.equalsIgnoreCase("wordsearch_show_all_hints")) {
                        clockRunning = true;
                        AppConfig.hintPurchased = isHintPurchased();
                    }
                }
            });
        } catch (Exception e) {
            WordSearchBaseActivity.logException(e);
        }
    }

    /**
     * Skipped once the puzzle is finished (isPaused). Otherwise state is saved first, the layout
     * and a new board are rebuilt for the new orientation, and overlayAdded is cleared so
     * onBoardLoaded attaches the new board view.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        try {
            if (!isPaused) {
                saveGameState(false);
                clockRunning = true;
                overlayAdded = false;
                setupBoardLayout();
                isHintAnimating = false;
                setupBoardViews();
                if (boardWebView != null)
                    boardWebView.reload();
                showBannerAd();
            }
        } catch (Exception e) {
            WordSearchBaseActivity.logException(e);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result goes to the Google sign-in helper before the codes below are checked.
        GoogleSignInHelper.getInstance(this).onActivityResult(requestCode, resultCode, data, null);
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 10004:
                if (popupHelper != null)
                    popupHelper.clearDictionaryInput();
                break;
            // 10011 is the review-complete screen started in onResume; on RESULT_OK its
            // "hints_earned" extra is shown.
            case 10011:
                if (resultCode == Activity.RESULT_OK)
                    showHintEarnedDialog(data.getExtras().getInt("hints_earned"));
                break;
        }
    }

    /**
     * Wraps boardView in a new boardSize square layout and adds it to bodyLayout once per
     * overlayAdded cycle; the local bodyLayout hides the field of the same name.
     */
    @Override
    public void onBoardLoaded() {
        runOnUiThread(new Thread() {
            @Override
            public void run() {
                if (!overlayAdded) {
                    RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(AppConfig.boardSize, AppConfig.boardSize);
                    RelativeLayout bodyLayout = new RelativeLayout(BoardStoryActivity.this);
                    bodyLayout.addView(boardView, p);
                    BoardStoryActivity.this.bodyLayout.addView(bodyLayout);
                    overlayAdded = true;
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        onTitleHook("Story Board");
        if (!AppConfig.adsRemoved)
            new AdsStatusChecker(this);

        Resources res = getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        // The resources' locale is set to Italian or French when the session language matches, and
        // English otherwise, before the screen refreshes.
        if (session.getLanguage2().equalsIgnoreCase("it")) {
            conf.locale = new Locale("it");
        } else if (session.getLanguage2().equalsIgnoreCase("fr")) {
            conf.locale = new Locale("fr");
        } else {
            conf.locale = new Locale("en");
        }
        res.updateConfiguration(conf, dm);
        refreshBoardUi();
        Boolean videoChosen = watchVideoChosen = Boolean.FALSE;

        if (reviewDialog != null && reviewDialog.isReviewed()) {
            watchVideoChosen = true;
            if (!isFinishing()) {
                reviewDialog.setReviewed(false);
                // A finished review opens ParticleAnimationActivity with type "review_complete"
                // under request code 10011.
                AppConfig.rateClass = ParticleAnimationActivity.class;
                pendingIntent = new Intent(BoardStoryActivity.this, AppConfig.rateClass);
                pendingIntent.putExtra("type", "review_complete");
                pendingIntent.putExtra("analytics_category", "Story Board");
                pendingIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivityForResult(pendingIntent, 10011);
            }
        }
        watchVideoChosen = videoChosen;
    }

    /**
     * Runs per found word: counter and text, database word state on a background thread, score and
     * sound, then the tip, whose animation end leads to onPuzzleComplete.
     */
    @Override
    public void onWordFound(int wordIndex, int row, int col) {
        wordsFoundCount++;
        updateWordsFoundText();
        saveWordFound();
        scoreFoundWord(wordIndex);
        updateScoreText();
        placeScoreTip(row, col);
    }

    /**
     * Each found word adds 7000 points, and lastPoints shows the same 7000 in the tip. This runs on
     * the UI thread and errors are swallowed.
     */
    private void scoreFoundWord(int index) {
        runOnUiThread(new Thread() {
            @Override
            public void run() {
                try {
                    clockRunning = true;
                    score += 7000;
                    lastPoints = 7000;
                    boardView.getBoardInfo().words.get(index);
                    markWordFound(index);

                    // toneIndex picks the word-found sound and is reset to 0 in openNextBoard.
                    session.playSound(AppConfig.toneSounds[toneIndex]);
                    // Saves only while the puzzle is unfinished; the finished puzzle is saved by
                    // onPuzzleComplete.
                    if (!isComplete) {
                        saveGameState(false);
                    }
                    markFirstMovePlayed();
                } catch (Exception e) {
                }
            }
        });
    }

    @Override
    public void onSelectionFailed() {
        session.playSound(AppConfig.incorrectWordSound);
    }

    /**
     * Setting isPaused with isComplete keeps onConfigurationChanged from rebuilding a finished
     * board; AppConfig.boardCompleted is set regardless of the value passed.
     */
    @Override
    public void onAllWordsFound(boolean isComplete2) {
        isComplete = isComplete2;
        isPaused = isComplete2;
        AppConfig.boardCompleted = true;
    }

    /**
     * Clears clockRunning to stop the clock until OK is pressed. A non-empty extraInfo replaces
     * the default message.
     */
    public void revealHintSameWord(String hintInfo, String extraInfo) {
        WordSearchBaseActivity.logEvent("Story Board", "Hint Contains Word Popup");
        clockRunning = false;
        String sameHint = getResources().getString(R.string.hint_and_word_same_msg);
        // extraInfo must not be null; the hint button passes "" to keep the default message.
        if (extraInfo.length() > 0)
            sameHint = extraInfo;

        DialogOption okButton = new DialogOption("OK",
                new DialogOption.OptionResultListener() {
                    @Override
                    public void onResult(boolean isClicked) {
                        clockRunning = true;
                    }
                });

        ConfirmDialog confirmDialog = new ConfirmDialog(this, null, sameHint, R.drawable.ic_info_dialog, okButton, null);

        if (!isFinishing())
            confirmDialog.show();
    }

    /**
     * Adds the granted hints to the stored count and opens the hint popup in its "ads" form, which
     * stops the clock.
     */
    @Override
    public void onHintsGranted(boolean purchased, int hintCount) {
        hintsEarned = hintCount;
        setHintCount(getHintCount() + hintsEarned);
        if (!isFinishing())
            showHintPopup("ads");
    }

    @Override
    protected void onStop() {
        super.onStop();
        // A stop with no video or review flow under way marks the pause popup for the next init.
        if (!watchVideoChosen)
            resumePending = true;
    }

    /**
     * Clearing clockRunning stops the clock, and an unfinished puzzle is saved.
     */
    @Override
    public void onPause() {
        super.onPause();
        clockRunning = false;

        if (!isComplete) {
            saveGameState(false);
        }
    }
}
