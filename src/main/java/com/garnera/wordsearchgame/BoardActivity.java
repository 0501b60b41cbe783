/*
 * Runs one word-search board. buildBoardGrid creates twelve word labels for the landscape,
 * portrait or TV layout, and loadBoard then reads the current puzzle's saved data from the
 * database, fills the grid view and the labels, and starts a one-second timer. The grid view
 * reports each found word through onWordFound, which scores it, saves progress and starts a
 * score-tip animation whose end calls finishPuzzle. Once the view reports the board solved, that
 * call adds the time bonus, stores the result and slides in the level-complete view. Hints pass
 * through prepareHint, a confirmation dialog and the view's hint callbacks, sharing hintWordIndex,
 * canRevealWord, allWordsFound and the static AppConfig.activeHintIndex. The clockRunning flag is
 * how dialogs and lifecycle methods stop and resume the timer, and navigation is routed by action
 * name through onMessageHook, often after an interstitial ad.
 */
package com.garnera.wordsearchgame;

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
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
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

import app.billing.BillingManager;
import app.core.board.BoardData;
import app.board.GameStats;
import com.garnera.superwordsearch.WordSelection;
import app.board.ThemeInfo;
import app.board.WordPathBoard;
import app.board.WordSearchView;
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

/**
 * Gameplay screen: renders the word search grid, word list, timer, score,
 * hints, ads and the level-complete flow.
 */
public class BoardActivity extends GameActivity implements WordSearchView.SelectionListener, GameOverDialog.GameOverListener, View.OnTouchListener {
    /**
     * Hours, minutes and seconds shown by the timer. loadBoard derives them from
     * totalElapsedSeconds, and each counted tick carries seconds into minutes at 60 and minutes
     * into hours at 60.
     */
    private int elapsedHours, elapsedMinutes, elapsedSeconds;

    InterstitialAdHelper interstitialAd;
    InterstitialAdManager fullscreenAd;

    /**
     * Game id of the current board. The task posted in onCreate sets it, and loadBoard sets it
     * again from the puzzle entry it loads.
     */
    int boardId;
    private RelativeLayout containerLayout = null, gameBtnContainer = null, placeholderLayout = null,
            wordPanel = null, boardBody = null, boardBodyContainer = null, gameFrame = null,
            mainContainer = null, scoreTipLayout = null, hintOverlay = null;
    private LinearLayout timerLayout = null, wordListLayout = null, adTabLayout = null, themeLayout = null,
            nativeAdLeft = null, nativeAdRight = null;
    RelativeLayout adTabContainer;


    private TextView levelLabel = null, scoreText = null, timerText = null, statusText = null;
    private TextView themeText = null, levelText = null;
    private TextView scoreTipText = null, hintText = null;
    private ImageView pauseButton = null, hintButton = null;

    private View spareView = null, leftDividerView = null, rightDividerView = null, lastFocusedView = null;
    /**
     * levelIndex picks the entry in appStorage's puzzle groups. difficulty picks
     * levels[difficulty], with 0 to 3 matching the titles in loadBoard. puzzleNumber is 1-based,
     * so board N is puzzles[N - 1]. All three are parsed from the "info" extra in onCreate.
     */
    private int levelIndex = 0, difficulty = 0, puzzleNumber = 0;
    /**
     * Pixel position of the TV selection box, moved a whole cell per D-pad press in onKeyHook. A
     * value just outside 0 to boardSize - cellSize means focus has left the board, and the
     * position is parked there.
     */
    private int selectionX = 0, selectionY = 0;
    /**
     * Pixel corners of a TV D-pad selection. The first ENTER stores the start and the second
     * stores the end, and both are passed to boardView.handleDrag.
     */
    private int dragStartX = 0, dragStartY = 0, dragEndX = 0, dragEndY = 0;
    /**
     * dragState is 0 before the first ENTER of a selection and 1 after it. scrollThreshold is the
     * measured free space in dp that onScreenHook compares against.
     */
    private int dragState = 0, scrollThreshold = 0;
    private String levelTitle = "";
    private String infoExtra;

    SharedPreferences prefs = null;


    Activity activityRef = null;

    /**
     * Index of the word the next hint targets. prepareHint and getCorrectWordIndex set it, and the
     * hint dialog copies it to AppConfig.activeHintIndex when the player accepts.
     */
    private int hintWordIndex = -1;
    /**
     * True when every regular word is found and some unfound bonus label still hides its name. In
     * that case the next hint reveals that name instead of marking a first letter.
     */
    private boolean canRevealWord = false;
    /**
     * Set when no bonus label is left to reveal. applyHint then looks again for an unfound bonus
     * word to target.
     */
    private boolean allWordsFound = false;
    /**
     * finishPuzzle clears this when the review counter reaches its limit, which makes it also show
     * the review dialog. loadBoard sets it back to true for each board.
     */
    private boolean hasMorePuzzles = true;

    private AlertDialog dialog = null;

    private ReviewPrompt reviewDialog = null;

    private BoardAdHelper interstitialHelper = null;
    private WordSearchView boardView = null;
    private int tipOffsetY = 0; // vertical offset for score tip based on orientation/device

    private RelativeLayout spareLayer = null;

    /**
     * Keeps showBonusPrompt from opening a second dialog. Only the bonus dialog's two buttons
     * clear it.
     */
    public boolean bonusPromptShown = false;
    private WordPathBoard currentLevel = null;
    private GameOverDialog unusedHelper = null;

    /**
     * True while the current board is solved. It turns the hint and pause buttons into back and
     * replay, and it gates finishPuzzle, saving on pause and the redo offer.
     */
    public boolean puzzleSolved = false;


    /**
     * wordTextViews and wordCells hold the twelve labels and their holders in build order, so
     * index i in either list belongs to word i of the board info.
     */
    private Vector<TextView> wordTextViews = new Vector<>();
    /**
     * Indices of bonus words whose names a hint revealed. loadBoard keeps these labels showing the
     * name, and advanceToNextBoard empties the list.
     */
    private List<Integer> revealedIndices = new ArrayList<>();
    private Vector<LinearLayout> wordCells = new Vector<>();

    /**
     * The timer task holds this lock while it posts a tick to the UI thread.
     */
    public Object timerLock = new Object();

    /**
     * Seconds spent on this board. It is loaded from the saved board, grows by one per counted
     * tick, is saved by saveProgress and feeds the time bonus in finishPuzzle.
     */
    private int totalElapsedSeconds = 0;
    private String elapsedTimeText = "0:0";
    private Timer gameTimer = null;
    /**
     * onStop sets this unless a video or celebration was chosen, so init shows the pause popup
     * when the player returns.
     */
    private boolean pausedFromBackground = false;
    private BannerAdManager bannerAd = null;

    private NativeAdContainer nativeAd = null;

    private boolean adReady = true;
    private ScaleAnimation scoreTipAnimation = null;
    /**
     * Blocks restartBoard. onAllWordsFound sets it from its solved flag, and loadBoard and
     * advanceToNextBoard clear it.
     */
    private boolean hintInProgress = false;
    private String wordPositions = "";
    /**
     * Counts bonus names revealed by hints without the hint purchase. init and advanceToNextBoard
     * reset it to 0.
     */
    int revealCount = 0;


    /**
     * True until onRestart, so init builds the grid and loads ads only on the first resume after
     * creation.
     */
    private boolean firstResume = true;

    private int score = 0;

    private RelativeLayout.LayoutParams scoreTipParams = null;
    /**
     * Index into AppConfig.toneSounds for the next regular word found, so successive words play
     * successive tones. It returns to 0 for each new board.
     */
    private int bonusIndex = 0;
    /**
     * Points given for the last found word, 7000 or 9000, which placeScoreTip shows.
     */
    private int lastPoints = 0;


    /**
     * Whether boardView has been placed in boardBody. onBoardLoaded adds it only while this is
     * false, and restartBoard clears it because setContentView replaces boardBody.
     */
    private boolean gameViewAttached = false;
    int hintsEarned = 0;
    /**
     * Guards onHintShown so a second call adds no second overlay until onHintCleared resets it.
     */
    boolean hintActive = false;
    /**
     * Small marker added to the hinted word's holder in the word list, while hintOverlay marks the
     * cell on the board.
     */
    View hintCellOverlay = null;
    private RelativeLayout selectionBox = null;


    /**
     * Called only from the hint dialog's Yes button. It reads the stored hint count and writes it
     * back one lower.
     */
    private void useHint() {
        int remaining = getHintCount() - 1;
        setHintCount(remaining);

    }

    /**
     * Show the level-complete view and, when every board of the difficulty is done, the celebration screen.
     */
    private void showLevelComplete() {
        // The board time comes from GameStats at puzzleNumber - 1, the same 1-based to 0-based
        // shift used for the puzzles array. The level total comes from sumCellScores, and both
        // feed the slide-in level-complete view.
        try {

            GameStats gs = appStorage.getGameStore();

            int boardSeconds = gs.getCellTime(levelIndex, difficulty, puzzleNumber - 1);
            GameOverDialog helper = new GameOverDialog(this, difficulty, score,
                    appStorage.getGameStore().sumCellScores(levelIndex, difficulty), this, levelIndex, boardSeconds, isLandscape);
            slideInView(boardLayout, helper.getView());

            // Checks puzzles 1 to 5 of this difficulty. Any exception from the lookup counts as
            // not all solved, so the celebration screen does not open.
            boolean allHardPuzzlesSolved = true;
            try {
                for (int i = 1; i <= 5; i++) {
                    if (!appStorage.getPuzzleGroups().get(levelIndex).levels[difficulty].puzzles[i - 1].solved) {
                        allHardPuzzlesSolved = false;
                        break;
                    }
                }
            } catch (Exception e) {
                allHardPuzzlesSolved = false;
            }

            // When all five boards are solved, ParticleAnimationActivity opens with type
            // "level_complete". Request code 10011 makes onActivityResult read the "hints_earned"
            // extra, and watchVideoChosen keeps onStop from flagging a background pause.
            if (allHardPuzzlesSolved) {
                watchVideoChosen = true;
                if (!isFinishing()) {
                    AppConfig.rateClass = ParticleAnimationActivity.class;
                    pendingIntent = new Intent(this, AppConfig.rateClass);
                    pendingIntent.putExtra("type", "level_complete");
                    pendingIntent.putExtra("analytics_category", "Board");
                    pendingIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivityForResult(pendingIntent, 10011);
                }
            }

            // Lets the ad helper count puzzle milestones and the first theme unlock. The helper is
            // created only off TV, hence the null check.
            if (interstitialHelper != null) {
                interstitialHelper.checkPuzzleMilestones();
                interstitialHelper.checkFirstThemeUnlock(prefs, levelIndex);
            }
        } catch (Exception e) {
            // Any failure while building the level-complete view restarts the app.
            e.printStackTrace();
            restartApp();
        }
    }

    /**
     * Advance to the next board: increment puzzle number, clear UI, and load.
     */
    private void advanceToNextBoard() {
        // Per-board state returns to its start values before the number advances, so the next
        // board begins unsolved, with tone index 0 and a running clock.
        puzzleSolved = false;
        hintInProgress = false;
        bonusIndex = 0;
        clockRunning = true;
        revealCount = 0;

        puzzleNumber++;

        // Each difficulty has boards 1 to 5, so reaching 6 means none is left. The board is marked
        // solved, and onGamePaused leaves through an interstitial carrying "goBackScreen".
        if (puzzleNumber == 6) {
            puzzleSolved = true;
            onGamePaused();
        } else {
            // Lines, revealed names and label styles are cleared and the puzzle entry is reset, so
            // loadBoard draws the next board from its stored data.
            boardView.clearLines();
            revealedIndices.clear();
            resetWordColors();
            currentLevel = null;

            appStorage.getPuzzleGroups().get(levelIndex).levels[difficulty].puzzles[puzzleNumber - 1].reset();

            loadBoard();
        }
    }

    /**
     * Bind the XML view references to fields.
     */
    private void bindViews() {
        // The divider views exist only in the landscape layout. Elsewhere they stay null, and
        // later code checks for that before using them.
        if (isLandscape) {
            leftDividerView = findViewById(R.id.vView1);
            rightDividerView = findViewById(R.id.vView2);
            leftDividerView.setVisibility(View.VISIBLE);
            rightDividerView.setVisibility(View.VISIBLE);
        }
        themeLayout = (LinearLayout) findViewById(R.id.llboardTheme);
        themeLayout.setOnClickListener(this);
        gameBtnContainer = (RelativeLayout) findViewById(R.id.rlGameBtnContainer);
        // boardLayout hosts the slide-in popups. A tap on it reaches onClick, which hides the
        // keyboard and dismisses the popup.
        boardLayout = (RelativeLayout) findViewById(R.id.rlBottomDialogView);
        boardLayout.setOnClickListener(this);
        containerLayout = (RelativeLayout) findViewById(R.id.rlContainer);
        adTabContainer = (RelativeLayout) findViewById(R.id.rlGameboardADTab);
        themeText = (TextView) findViewById(R.id.tvBoardTheme);
        levelText = (TextView) findViewById(R.id.tvBoardLevel);
        levelLabel = (TextView) findViewById(R.id.tvBoardLevelTxt);
        scoreText = (TextView) findViewById(R.id.tvBoardScore);


        hintButton = (ImageView) findViewById(R.id.ivHint);
        hintButton.setOnClickListener(this);
        pauseButton = (ImageView) findViewById(R.id.ivPause);
        pauseButton.setOnClickListener(this);
        timerText = (TextView) findViewById(R.id.tvBoardTimer);
        timerText.setOnClickListener(this);

        boardBody = (RelativeLayout) findViewById(R.id.rlBoardBody);
        wordPanel = (RelativeLayout) findViewById(R.id.rlBoardWord);
        wordListLayout = (LinearLayout) findViewById(R.id.llBoardWord);
        boardBodyContainer = (RelativeLayout) findViewById(R.id.rlBoardBodyContainer);
        mainContainer = (RelativeLayout) findViewById(R.id.rlMAinContainer);
        scoreTipLayout = (RelativeLayout) findViewById(R.id.rlScoretips);
        scoreTipText = (TextView) findViewById(R.id.tvScoretip);

        // A fresh grid view is made on every bind, so after restartBoard the new view must be
        // attached again by onBoardLoaded.
        boardView = new WordSearchView(this);

    }

    /**
     * Build the word list labels for the current orientation and device, then load the board.
     * Tapping a label shows the word popup; bonus labels open the bonus prompt.
     */
    private void buildBoardGrid() {
        // The work runs on the UI thread because it creates views and changes layout parameters.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The black theme recolours the board and panels. Without grid lines, the
                // landscape dividers take the panel colour so they blend in.
                if (session.isBlackBoard()) {
                    boardBody.setBackgroundColor(getResources().getColor(R.color.board_black_color));
                    wordPanel.setBackgroundColor(getResources().getColor(R.color.board_black_word_color));
                    containerLayout.setBackgroundColor(getResources().getColor(R.color.board_black_word_color));

                    if (!session.isGridLines()) {
                        if (isLandscape && leftDividerView != null && rightDividerView != null) {
                            leftDividerView.setBackgroundColor(getResources().getColor(R.color.board_black_word_color));
                            rightDividerView.setBackgroundColor(getResources().getColor(R.color.board_black_word_color));
                        }
                    }
                }

                // Reset word text view tracking
                wordTextViews.clear();
                wordCells.clear();

                LinearLayout.LayoutParams containerParams;
                // Landscape builds six rows of two labels and both portrait layouts build three
                // columns of four. Each gives twelve labels, which matches the 4 by 3 loops in
                // loadBoard and resetWordColors.
                final int solutionRowCount = 6;
                scaleWidth(10);
                // tipOffsetY is the vertical start that placeScoreTip adds in portrait. The base
                // value depends on orientation and on whether the screen is large.
                tipOffsetY = scaleHeight(isLandscape ? (AppConfig.largeScreen ? 95 : 78) : 45);
                if (isLandscape) {
                    LinearLayout.LayoutParams bgParams = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    bgParams.setMargins(0, 0, 0, scaleWidth(1));
                    int padR = scaleWidth(1);

                    int availableHeight = AppConfig.screenHeight;
                    final int maxCols = 2;

                    // Labels are added row by row and left to right, so a label's index is row * 2
                    // + col. Rows 4 and 5 therefore hold labels 8 to 11, the same indices the
                    // portrait layouts place in column 2.
                    for (int row = 0; row < solutionRowCount; row++) {
                        LinearLayout rowLayout = new LinearLayout(BoardActivity.this);
                        rowLayout.setOrientation(LinearLayout.HORIZONTAL);
                        // A tap on the empty part of a bonus row opens the bonus prompt.
                        if (row >= 4) {
                            rowLayout.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    showBonusPrompt();
                                }
                            });
                        }

                        for (int col = 0; col < maxCols; col++) {
                            LinearLayout cellContainer = new LinearLayout(BoardActivity.this);
                            cellContainer.setOrientation(LinearLayout.HORIZONTAL);

                            TextView wordLabel = new TextView(BoardActivity.this);
                            wordLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleTextSize(12));
                            if (appStorage != null && appStorage.getUserProgress() != null) {
                                wordLabel.setTypeface(appStorage.getUserProgress().boldTypeface, Typeface.BOLD);
                            }

                            int cellHeight = scaleWidth(110);
                            LinearLayout.LayoutParams cellParams = new LinearLayout.LayoutParams(
                                    cellHeight,
                                    ViewGroup.LayoutParams.WRAP_CONTENT);

                            int rowHeight = scaleWidth(30);
                            containerParams = new LinearLayout.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                    rowHeight);
                            containerParams.setMargins(padR, 0, 0, 0);

                            int textHeight = scaleWidth(100);
                            LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                                    textHeight,
                                    ViewGroup.LayoutParams.WRAP_CONTENT);
                            int textOffset = scaleWidth(AppConfig.largeScreen ? 1 : 15);
                            textParams.setMargins(textOffset, 0, 0, 0);

                            LinearLayout.LayoutParams normalRowParams = new LinearLayout.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                    scaleWidth(AppConfig.largeScreen ? 28 : 28));
                            normalRowParams.setMargins(padR, 0, 0, scaleWidth(AppConfig.largeScreen ? 0 : 1));

                            // The last row gets the taller containerParams height, and all other
                            // rows use normalRowParams.
                            if (row == (solutionRowCount - 1) && col < maxCols) {
                                rowLayout.setLayoutParams(containerParams);
                            } else {
                                rowLayout.setLayoutParams(normalRowParams);
                            }

                            int cellPadding = scaleWidth(1);
                            cellContainer.setPadding(cellPadding, 0, cellPadding, 0);

                            cellContainer.addView(wordLabel);
                            wordTextViews.add(wordLabel);
                            wordCells.add(cellContainer);
                            rowLayout.addView(cellContainer, textParams);

                            wordLabel.setBackgroundResource(R.drawable.btn_pressed_state_define);

                            // The row is copied into a final local because the listener runs
                            // later, after the loop has moved on.
                            final int rowIndex = row;
                            wordLabel.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // In regular rows a tap shows the pause popup for the tapped
                                    // word. In bonus rows, a label still reading BONUS opens the
                                    // bonus prompt, while a revealed or found name shows the popup
                                    // like a regular word.
                                    if (rowIndex < 4) {
                                        showPausePopup(scoreText.getText().toString(), timerText.getText().toString(), null, wordLabel.getText().toString());
                                    } else {
                                        if (wordLabel.getText().toString().contains("BONUS")) {
                                            showBonusPrompt();
                                        } else {
                                            showPausePopup(scoreText.getText().toString(), timerText.getText().toString(), null, wordLabel.getText().toString());
                                        }
                                    }
                                }
                            });
                        }
                        wordListLayout.addView(rowLayout);
                    }

                    // Landscape buttons are sized to 27 scaled units, and portrait uses 35 further
                    // down.
                    pauseButton.getLayoutParams().width = scaleWidth(27);
                    pauseButton.getLayoutParams().height = scaleWidth(27);
                    hintButton.getLayoutParams().width = scaleWidth(27);
                    hintButton.getLayoutParams().height = scaleWidth(27);

                } else {
                    int padding = scaleWidth(10);
                    // TV and phone portrait both use three columns of four. Each column width is
                    // the screen width minus three paddings, divided by three: a 1080 px screen
                    // with 30 px padding gives (1080 - 90) / 3 = 330 px.
                    if (AppConfig.isTv) {
                        int numCols = 3;
                        int availWidth = AppConfig.screenWidth - padding * numCols;
                        int cellW = availWidth / numCols;
                        /** Height of each cell (row height in a column list) */
                        int cellHeight = scaleWidth(14);

                        LinearLayout.LayoutParams wordCellParams = new LinearLayout.LayoutParams(
                                cellW,
                                cellHeight);
                        wordCellParams.setMargins(padding, 0, 0, scaleWidth(3));

                        wordPanel.setPadding(0, scaleWidth(3), 0, 0);

                        for (int col = 0; col < numCols; col++) {
                            LinearLayout columnContainer = new LinearLayout(BoardActivity.this);
                            columnContainer.setOrientation(LinearLayout.VERTICAL);

                            // Labels fill each column top to bottom, so their index is col * 4 +
                            // row and column 2 holds the bonus labels 8 to 11. Tapping that column
                            // opens the bonus prompt.
                            if (col == 2) {
                                columnContainer.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        showBonusPrompt();
                                    }
                                });
                            }

                            for (int row = 0; row < 4; row++) {
                                LinearLayout textHolder = new LinearLayout(BoardActivity.this);
                                textHolder.setOrientation(LinearLayout.HORIZONTAL);
                                textHolder.setGravity(Gravity.TOP | Gravity.LEFT);

                                TextView wordLabel = new TextView(BoardActivity.this);
                                wordLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleTextSize(11));
                                // TV labels are focusable so the D-pad can reach them, and the TV
                                // state drawable shows which one has focus.
                                wordLabel.setFocusable(true);
                                wordLabel.setBackgroundResource(R.drawable.android_tv_bg_state_define);
                                if (appStorage != null && appStorage.getUserProgress() != null) {
                                    wordLabel.setTypeface(appStorage.getUserProgress().typeface);
                                }

                                textHolder.addView(wordLabel);
                                wordTextViews.add(wordLabel);
                                wordCells.add(textHolder);
                                columnContainer.addView(textHolder, wordCellParams);

                                final int c = col;
                                wordLabel.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        TextView wl = (TextView) v;
                                        if (c < 2) {
                                            showPausePopup(scoreText.getText().toString(), timerText.getText().toString(), null, wl.getText().toString());
                                        } else {
                                            if (wl.getText().toString().contains("BONUS")) {
                                                showBonusPrompt();
                                            } else {
                                                showPausePopup(scoreText.getText().toString(), timerText.getText().toString(), getCurrentFocus(), wl.getText().toString());
                                            }
                                        }
                                    }
                                });

                                // The bottom label of each column gets a fixed id. The focus
                                // listener below checks that id and sends D-pad DOWN from those
                                // labels to the board body.
                                if (row == 3) {
                                    switch (col) {
                                        case 0:
                                            wordLabel.setId(1121);
                                            break;
                                        case 1:
                                            wordLabel.setId(1122);
                                            break;
                                        case 2:
                                            wordLabel.setId(1123);
                                            break;
                                    }
                                }

                                wordLabel.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                                    @Override
                                    public void onFocusChange(View v, boolean hasFocus) {
                                        if (hasFocus && (v.getId() == 1121 || v.getId() == 1122 || v.getId() == 1123)) {
                                            v.setNextFocusDownId(R.id.rlBoardBody);
                                        }
                                    }
                                });
                            }
                            wordListLayout.addView(columnContainer);
                        }

                        // With the timer hidden, the hint and pause buttons point focus at each
                        // other, so the D-pad moves between them directly.
                        if (timerText.getVisibility() == View.GONE) {
                            pauseButton.setNextFocusLeftId(R.id.ivHint);
                            hintButton.setNextFocusRightId(R.id.ivPause);
                        }
                    } else {
                        int numCols = 3;
                        int availWidth = AppConfig.screenWidth - padding * numCols;
                        int cellW = availWidth / numCols;
                        /** Height of each cell (row height in a column list) */
                        int cellHeight = scaleWidth(22);

                        LinearLayout.LayoutParams wordCellParams = new LinearLayout.LayoutParams(
                                cellW,
                                cellHeight);
                        wordCellParams.setMargins(padding, 0, 0, scaleWidth(4));

                        // Phone portrait repeats the TV column layout with larger cells, no focus
                        // handling and no click handler on the bonus column. The bonus labels
                        // still react through their own listeners.
                        for (int col = 0; col < numCols; col++) {
                            LinearLayout columnContainer = new LinearLayout(BoardActivity.this);
                            columnContainer.setOrientation(LinearLayout.VERTICAL);

                            for (int row = 0; row < 4; row++) {
                                LinearLayout textHolder = new LinearLayout(BoardActivity.this);
                                textHolder.setOrientation(LinearLayout.HORIZONTAL);
                                textHolder.setGravity(Gravity.TOP | Gravity.LEFT);

                                TextView wordLabel = new TextView(BoardActivity.this);
                                wordLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleTextSize(12));
                                if (appStorage != null && appStorage.getUserProgress() != null) {
                                    wordLabel.setTypeface(appStorage.getUserProgress().typeface);
                                }

                                textHolder.addView(wordLabel);
                                wordTextViews.add(wordLabel);
                                wordCells.add(textHolder);
                                columnContainer.addView(textHolder, wordCellParams);

                                wordLabel.setBackgroundResource(R.drawable.btn_pressed_state_define);

                                final int c = col;
                                wordLabel.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        TextView wl = (TextView) v;
                                        if (c < 2) {
                                            showPausePopup(scoreText.getText().toString(), timerText.getText().toString(), null, wl.getText().toString());
                                        } else {
                                            if (wl.getText().toString().contains("BONUS")) {
                                                showBonusPrompt();
                                            } else {
                                                showPausePopup(scoreText.getText().toString(), timerText.getText().toString(), null, wl.getText().toString());
                                            }
                                        }
                                    }
                                });
                            }
                            wordListLayout.addView(columnContainer);
                        }
                    }

                    pauseButton.getLayoutParams().width = scaleWidth(35);
                    pauseButton.getLayoutParams().height = scaleWidth(35);
                    hintButton.getLayoutParams().width = scaleWidth(35);
                    hintButton.getLayoutParams().height = scaleWidth(35);
                }

                wordPanel.setPadding(0, scaleWidth(5), 0, 0);
                levelText.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleTextSize(12));
                themeText.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleTextSize(12));
                levelLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleTextSize(12));
                scoreText.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleTextSize(12));
                timerText.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleTextSize(14));
                // This activity becomes the view's selection listener, so found and failed
                // selections come back to the overrides further down.
                boardView.setOnPositionListener(new WordSelection());
                boardView.setOnWordSelectionListener(BoardActivity.this);
                boardView.requestFocus();
                boardView.setNextFocusDownId(R.id.rlBoardBody);
                loadBoard();

                int vMargin = scaleWidth(10);
                // In landscape the left divider is a one-unit-wide strip the height of the board,
                // and the right divider is a one-unit-high strip the width of the board.
                if (isLandscape && leftDividerView != null && rightDividerView != null) {
                    leftDividerView.getLayoutParams().width = scaleHeight(1);
                    leftDividerView.getLayoutParams().height = AppConfig.boardSize;

                    rightDividerView.getLayoutParams().height = scaleHeight(1);
                    rightDividerView.getLayoutParams().width = AppConfig.boardSize;
                }
                scoreTipText.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleTextSize(18));
                if (appStorage.getUserProgress() != null)
                    scoreTipText.setTypeface(appStorage.getUserProgress().typeface);
                // Runs after loadBoard, so a board whose stored words are all found but which is
                // not marked solved is saved as solved and reopened.
                checkBoardSolved();
            }
        });

        // This waits 1 s for the layout to settle and then measures the free space next to the
        // board (landscape) or below it (portrait) in dp. onScreenHook compares against that
        // value. It stays 0 until measured, and 0 disables the rebuild.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                scrollThreshold = 0;
                if (isLandscape) {
                    int width = AppConfig.screenWidth - AppConfig.boardSize - scaleWidth(2);
                    // Pixels become dp by dividing by display density. For example, 300 px of free
                    // width at density 2.0 gives a threshold of 150.
                    scrollThreshold = (int) (width / Resources.getSystem().getDisplayMetrics().density);
                    maybeShowAds();
                } else {
                    // Portrait waits for a layout pass so the header and board container have
                    // measured heights. The free space is the screen height minus both heights and
                    // a small scaled margin.
                    containerLayout.getViewTreeObserver().addOnGlobalLayoutListener(
                            new ViewTreeObserver.OnGlobalLayoutListener() {
                                @Override
                                public void onGlobalLayout() {
                                    int height = AppConfig.screenHeight - (mainContainer.getMeasuredHeight() +
                                            boardBodyContainer.getMeasuredHeight() +
                                            scaleWidth(8));

                                    scrollThreshold = (int) (height / Resources.getSystem().getDisplayMetrics().density);
                                    maybeShowAds();
                                    // The listener removes itself after its first pass, so the
                                    // threshold and the ad load happen once per build.
                                    containerLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                }
                            });
                }
            }
        }, 1000);

    }

    /**
     * Scans the bonus range, regularWordCount up to wordCount, for the first unfound word. It
     * stores that index in hintWordIndex and returns it; if every bonus word is found it returns
     * -1 and leaves hintWordIndex unchanged.
     */
    private int getCorrectWordIndex() {
        int index = -1;
        for (int i = AppConfig.regularWordCount; i < AppConfig.wordCount; i++) {
            ThemeInfo wordInfo = boardView.getBoardInfo().words.get(i);
            if (!wordInfo.found) {
                index = i;
                hintWordIndex = index;
                break;
            }
        }
        return index;
    }

    /**
     * Returns the first unfound regular word, from index 0 to regularWordCount - 1, or -1 when all
     * regular words are found.
     */
    private int findFirstUnfoundIndex() {
        for (int i = 0; i < AppConfig.regularWordCount; i++) {
            ThemeInfo wordInfo = boardView.getBoardInfo().words.get(i);
            if (!wordInfo.found) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Decides what the next hint does. While a regular word is unfound, the hint targets that
     * word. Otherwise findFirstMismatchIndex looks for a bonus label still hiding its name
     * (canRevealWord), or, with none left, an unfound bonus word becomes the target. For example,
     * with regularWordCount 8, words 0 to 8 found and label 9 still reading BONUS, the reveal
     * targets 9.
     */
    private void prepareHint() {
        allWordsFound = false;
        canRevealWord = false;
        int unfound = findFirstUnfoundIndex();
        if (unfound == -1) {
            boardView.invalidate();
            // findFirstMismatchIndex also sets canRevealWord, allWordsFound and activeHintIndex as
            // side effects, so the flags set here may be overwritten by that call.
            if (findFirstMismatchIndex() == -1) {
                allWordsFound = true;
                hintWordIndex = getCorrectWordIndex();
            } else
                canRevealWord = true;
        } else {
            hintWordIndex = unfound;
        }
    }

    /**
     * Check if the board is solved and handle transition.
     */
    private void checkBoardSolved() {
        // Acts only on an unsolved board. If every word up to AppConfig.wordCount is found, it
        // marks the board solved, saves it and passes the same intent to finishAndStart.
        try {
            if (!puzzleSolved) {
                boolean allFound = true;
                for (int i = 0; i < AppConfig.wordCount; i++) {
                    if (boardView != null && !boardView.getBoardInfo().words.get(i).found) {
                        allFound = false;
                        break;
                    }
                }
                if (allFound) {
                    puzzleSolved = true;
                    saveProgress(false);
                    finishAndStart(getIntent());
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Finalize the puzzle after the last word is found.
     */
    private void finishPuzzle() {
        // Runs at the end of each score-tip fade, so it is reached after every found word. The
        // scoring and saving block acts only once onAllWordsFound has marked the board solved.
        try {
            if (puzzleSolved) {
                // The timer is stopped first so totalElapsedSeconds is final before the bonus
                // reads it.
                if (gameTimer != null) {
                    gameTimer.cancel();
                    gameTimer = null;
                }
                updateHeader();

                int remainingSeconds = totalElapsedSeconds;
                // The time bonus is 8000 minus 500 per step, where steps are counted by
                // subtracting 30 until the remainder is no longer positive. For 75 s the remainder
                // goes 45, 15, -15, giving 2 steps and 7000. For 0 s or 30 s there are 0 steps and
                // 8000. For 540 s there are 17 steps and -500. No bonus is added when the timer is
                // disabled.
                int halfMinuteSteps = -1;

                if (!session.isDisableTimer()) {
                    do {
                        halfMinuteSteps++;
                        remainingSeconds -= 30;
                    } while (remainingSeconds > 0);
                    score += 8000 - halfMinuteSteps * 500;
                }

                // The score is clamped so a negative time bonus never leaves the board below zero.
                if (score < 0) score = 0;
                updateScoreUi();

                session.playSound(AppConfig.gameOverSound);

                // Until a review is recorded, puzzleComplete counts finished boards. Once the next
                // value would be 10 or more it is not stored, and hasMorePuzzles becomes false,
                // which adds the review dialog below. puzzleComplete_1 grows on every finish.
                if (!prefs.getBoolean("reviewStatus", false)) {
                    int completedCount = prefs.getInt("puzzleComplete", 0) + 1;
                    if (completedCount >= 10) {
                        hasMorePuzzles = false;
                    } else {
                        prefs.edit().putInt("puzzleComplete", completedCount).commit();
                    }
                    completedCount = prefs.getInt("puzzleComplete_1", 0);
                    prefs.edit().putInt("puzzleComplete_1", completedCount + 1).commit();
                }
                // When FacebookHandler reports a valid access token, the result is copied into
                // appStorage and uploaded. Otherwise it is saved through saveProgress.
                if (FacebookHandler.isValidFaceBookAccessToken(BoardActivity.this)) {
                    appStorage.setGroupIndex(levelIndex);
                    appStorage.setLevelIndex(difficulty);
                    appStorage.setPuzzleIndex(puzzleNumber);
                    appStorage.setFoundWords(buildWordPositions());
                    appStorage.setScore(score);
                    appStorage.setElapsedTime(totalElapsedSeconds);
                    appStorage.setPuzzleSolved(puzzleSolved);
                    appStorage.uploadGameResult();
                } else {
                    saveProgress(false);
                }

                // Both paths show the level-complete view. The review dialog is added only when
                // the counter above reached its limit, and submitting it sets watchVideoChosen so
                // onStop does not flag a background pause.
                if (!isFinishing()) {
                    if (hasMorePuzzles) {
                        showLevelComplete();
                    } else {
                        showLevelComplete();
                        if (reviewDialog == null)
                            reviewDialog = new ReviewPrompt(this);
                        reviewDialog.showReviewDialog(new ReviewPrompt.ReviewCallback() {
                            @Override
                            public void onSubmit() {
                                watchVideoChosen = true;
                            }
                        });
                    }
                }

                // Reloads the theme's found-word total for the grid view. When it equals 240, the
                // last-played theme preference is set to -999.
                WordSearchView.foundCount = appStorage.getDbHelper().getThemeProgress(appStorage.getPuzzleGroups().get(levelIndex).id);
                if (WordSearchView.foundCount == 240) {
                    PrefsHelper.putInt(BoardActivity.this, "last_theme_played", -999);
                }

                WordSearchBaseActivity.logEvent("Board", "Board Complete");
            }

            // This check runs after every found word, solved or not, until showAllWordsFoundDialog
            // stores false for the preference.
            if (PrefsHelper.getBoolean(getApplicationContext(), "all_non_bonus_complete_dialog", true)) {
                // All regular words found while no bonus word is found yet
                boolean allNonBonusFound = true;

                for (int i = 0; i < AppConfig.wordCount; i++) {
                    boolean found = boardView.getBoardInfo().words.get(i).found;
                    // At a regular index a missing word fails the test, and at a bonus index a
                    // found word fails it. With 8 regular words of 12, having 0 to 7 found and 8
                    // to 11 unfound passes, but once word 9 is also found it fails.
                    if (i < AppConfig.regularWordCount ? !found : found) {
                        allNonBonusFound = false;
                        break;
                    }
                }

                if (allNonBonusFound) {
                    showAllWordsFoundDialog();
                }
            }
        } catch (Exception e) {
            logException(e);
        }
    }

    /**
     * Load the board for the current puzzle.
     */
    private void loadBoard() {
        // Fills the grid view and labels from the current puzzle's stored data. Any exception
        // opens the splash screen.
        try {
            // Posted so the TV selection box is placed after the current work finishes. It starts
            // at the top-left cell.
            new Handler().post(new java.lang.Runnable() {
                @Override
                public void run() {
                    if (AppConfig.isTv) {
                        selectionX = 0;
                        selectionY = 0;
                        boardBody.requestFocus();
                        placeSelectionBox(selectionX, selectionY);
                    }
                }
            });
            setHintListener();

            hasMorePuzzles = true;

            String themeName = appStorage.getPuzzleGroups().get(levelIndex).name;
            themeText.setText(themeName);

            // Difficulty 0 to 3 maps to the quick, easy, tough and champ titles. Any other value
            // keeps the previous title before " Level" is appended.
            switch (difficulty) {
                case 0:
                    levelTitle = getResources().getString(R.string.quick);
                    break;
                case 1:
                    levelTitle = getResources().getString(R.string.easy);
                    break;
                case 2:
                    levelTitle = getResources().getString(R.string.tough);
                    break;
                case 3:
                    levelTitle = getResources().getString(R.string.champ);
                    break;
            }
            levelTitle += " Level";
            levelText.setText(levelTitle);
            // puzzleNumber is 1-based, so board N sits at puzzles[N - 1]. The board's gameId is
            // also the key used to load and save its database row in saveProgress and offerRedo.
            currentLevel = appStorage.getPuzzleGroups().get(levelIndex).levels[difficulty].puzzles[puzzleNumber - 1];
            boardId = currentLevel.gameId;
            BoardData boardData = appStorage.getDbHelper().loadBoardData(currentLevel.gameId);
            currentLevel.load(boardData.letters, boardData.foundPaths, boardData.wordList, boardData.solved, boardData.elapsedSeconds, boardData.points, boardData.finished, isLandscape);
            // The letters and the comma-separated word list are also kept in AppConfig. wordCount
            // is the number of comma parts, so "CAT,DOG,OWL" gives 3.
            AppConfig.hintSeed = boardData.letters;
            AppConfig.hintKeys = boardData.wordList;
            AppConfig.wordCount = AppConfig.hintKeys.split(",").length;
            boardView.loadBoard(currentLevel.layout, currentLevel.legend, currentLevel.pathOutput, isLandscape);
            totalElapsedSeconds = currentLevel.elapsedSeconds;
            // Splits stored seconds into hours, minutes and seconds: 3725 s gives 1 h, 2 min and 5
            // s, shown as 01:02:05. Under an hour the hour part is dropped, so 65 s shows as
            // 01:05.
            elapsedHours = elapsedMinutes = elapsedSeconds = 0;
            if (totalElapsedSeconds > 0) {
                elapsedHours = totalElapsedSeconds / 3600;
                int remaining = totalElapsedSeconds - elapsedHours * 3600;
                elapsedMinutes = remaining / 60;
                elapsedSeconds = remaining - elapsedMinutes * 60;
            }
            String time = (elapsedHours > 0 ? (elapsedHours > 9 ? elapsedHours : "0" + elapsedHours) + ":" : "") +
                    (elapsedMinutes > 9 ? elapsedMinutes : "0" + elapsedMinutes) + ":" +
                    (elapsedSeconds > 9 ? elapsedSeconds : "0" + elapsedSeconds);
            elapsedTimeText = time;
            timerText.setText(time);
            if(session.isDisableTimer()){
                timerText.setVisibility(View.GONE);
            }else{
                timerText.setVisibility(View.VISIBLE);
            }
            score = currentLevel.points;
            scoreText.setText("" + score);
            // idx runs from 0 to 11 over the twelve labels and indexes both the word list and
            // wordTextViews, so label i always shows word i.
            int idx = 0;
            for (int r = 0; r < 4; r++) {
                for (int c = 0; c < 3; c++) {
                    ThemeInfo wordInfo = boardView.getBoardInfo().words.get(idx);

                    // Monochrome shows found words in black and others in grey. Colour mode gives
                    // bonus words their line colour with the first two characters dropped, and
                    // other words their own colour.
                    if (session.isMonochrome()) {
                        if (wordInfo.found) {
                            wordTextViews.get(idx).setTextColor(Color.parseColor("#000000"));
                        } else {
                            wordTextViews.get(idx).setTextColor(Color.parseColor("#999999"));
                        }
                    } else {
                        if (wordInfo.bonus) {
                            wordTextViews.get(idx).setTextColor(Color.parseColor("#" + AppConfig.wordLineColors[idx].substring(2, AppConfig.wordLineColors[idx].length())));
                        } else {
                            wordTextViews.get(idx).setTextColor(wordInfo.getColor());
                        }
                    }

                    // Found words show their name struck through. Hint-revealed bonus words show
                    // their name in a highlight colour. Any other word shows its name, or BONUS
                    // plus hintLabel if it is a bonus word.
                    if (wordInfo.found) {
                        wordTextViews.get(idx).setText(wordInfo.name);
                        wordTextViews.get(idx).setPaintFlags(wordTextViews.get(idx).getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    } else {
                        if (revealedIndices != null && revealedIndices.contains(idx)) {
                            wordTextViews.get(idx).setText(wordInfo.name);
                            if (session.isMonochrome() && session.isBlackBoard()) {
                                wordTextViews.get(idx).setTextColor(Color.parseColor("#FFFFFF"));
                            } else if (session.isMonochrome()) {
                                wordTextViews.get(idx).setTextColor(Color.parseColor("#3F51B5"));
                            } else {
                                wordTextViews.get(idx).setTextColor(Color.parseColor("#" + AppConfig.wordLineColors[idx]));
                            }
                        } else {
                            wordTextViews.get(idx).setText(wordInfo.bonus ? "BONUS " + hintLabel(wordInfo.name) : wordInfo.name);
                        }
                    }
                    idx++;
                }
            }
            hintInProgress = false;

            // solved marks a board that is already solved. A solved board starts no timer, and
            // its hint and pause buttons become back and replay. onClick and onPauseClicked branch
            // on the same flag.
            puzzleSolved = currentLevel.solved;
            if (!puzzleSolved) {
                startTimer();
                hintButton.setBackgroundResource(R.drawable.ic_btn_hint);
                pauseButton.setBackgroundResource(R.drawable.ic_game_pause);
                PrefsHelper.putInt(BoardActivity.this, "last_theme_played", appStorage.getPuzzleGroups().get(levelIndex).id);
            } else {
                hintButton.setBackgroundResource(R.drawable.ic_back_game);
                pauseButton.setBackgroundResource(R.drawable.ic_replay);
            }
            // The hint purchase state is refreshed on every load, so the hint button picks the
            // right path in onClick.
            AppConfig.hintPurchased = isHintPurchased();
        } catch (Exception e) {
            openSplashScreen();
        }
    }

    /**
     * Builds the clue after BONUS from the difficulty. Difficulty 0 gives first letter and length,
     * so APPLE becomes (A5); 1 gives (A); 2 gives (5). Difficulty 3, a null word or a word of
     * length 1 or less gives an empty string.
     */
    private String hintLabel(String word) {
        String label = "";
        if ((word == null) || (word.length() <= 1))
            return label;
        switch (difficulty) {
            case 0:
                label = "(" + word.charAt(0) + word.length() + ")";
                break;

            case 1:
                label = "(" + word.charAt(0) + ")";
                break;

            case 2:
                label = "(" + word.length() + ")";
                break;
        }
        return label;
    }

    /**
     * Joins each word's two end cells into one token, in word order and comma-separated: if a
     * word's endCells are "a" and "b", its token is "ab". The result is kept in wordPositions,
     * saved by saveProgress and uploaded by finishPuzzle.
     */
    private String buildWordPositions() {
        wordPositions = "";
        for (int i = 0; i < boardView.getBoardInfo().words.size(); i++) {
            String pos[] = boardView.getBoardInfo().words.get(i).endCells;
            if (wordPositions.length() > 0)
                wordPositions += ",";
            wordPositions += pos[0] + pos[1];
        }
        return wordPositions;
    }

    /**
     * Navigate to the theme/level selection screen.
     */
    private void openLevelScreen() {
        // The action "gotoLevelScreen" goes to the interstitial helper when it exists, otherwise
        // straight to onMessageHook, which calls closeWithTransition.
        AppConfig.skipPause = true;
        if (fullscreenAd != null)
            fullscreenAd = InterstitialAdManager.getInstance(this);

        if (interstitialAd != null)
            interstitialAd.showInterstitial("gotoLevelScreen");
        else
            this.onMessageHook("gotoLevelScreen");
    }

    /**
     * Handle the Pause button tap: offers a redo on a solved board, otherwise shows the pause popup.
     */
    private void onPauseClicked() {
        session.playSound(AppConfig.clickSound);
        if (puzzleSolved) {
            offerRedo();
        } else {
            // The focused view is remembered so the BACK key can give focus back to it on TV after
            // the popup closes.
            lastFocusedView = getCurrentFocus();
            showPausePopup(scoreText.getText().toString(), timerText.getText().toString(), getCurrentFocus(), null);
        }
    }

    /**
     * Apply a hint without asking for confirmation.
     */
    private void applyHint() {
        // Follows the Yes path of the hint dialog but skips useHint, so the stored hint count does
        // not change. Only the hint purchase leads here.
        AppConfig.hintActive = true;
        AppConfig.activeHintIndex = hintWordIndex;
        if (canRevealWord) {
            revealNextWord();
        } else if (allWordsFound) {
            getCorrectWordIndex();
        }
        boardView.invalidate();
    }

    /**
     * Load the banner ad, or the native ads on TV.
     */
    private void loadAds() {

        // Phones reuse one banner manager instance and attach it to the ad tab. TV loads two
        // native ads into the side panels instead.
        if (!AppConfig.isTv) {

            if (bannerAd == null)
                bannerAd = BannerAdManager.getInstance(this);

            bannerAd.attachToContainer(adTabLayout);

        } else {
            nativeAd = new NativeAdContainer(this);
            nativeAd.loadNativeAd(nativeAdLeft, getResources().getString(R.string.native_left_ad_unit_id));
            nativeAd.loadNativeAd(nativeAdRight, getResources().getString(R.string.native_right_ad_unit_id));
        }
    }

    /**
     * Offer the player a redo (fresh board) after completing the puzzle.
     */
    private void offerRedo() {
        // Asks before resetting. Yes wipes the board's database row, replaces the puzzle entry
        // with an empty WordPathBoard and reopens this activity on the same board; No only logs.
        // Any exception closes nothing and shows no dialog.
        WordSearchBaseActivity.logEvent("Board", "Redo");
        try {
            final int themeId = appStorage.getPuzzleGroups().get(levelIndex).id;
            final int gameId = appStorage.getPuzzleGroups().get(levelIndex).levels[difficulty].puzzles[puzzleNumber - 1].gameId;
            String redoMessage = getResources().getString(R.string.redo_msg);
            String yes = getResources().getString(R.string.yes1);
            String no = getResources().getString(R.string.no);

            DialogOption btnPositive = new DialogOption(yes, new DialogOption.OptionResultListener() {
                @Override
                public void onResult(boolean accept) {
                    appStorage.getDbHelper().resetBoard(themeId, gameId);
                    WordPathBoard freshLevel = new WordPathBoard(gameId, 0, false);
                    appStorage.getPuzzleGroups().get(levelIndex).levels[difficulty].puzzles[puzzleNumber - 1] = freshLevel;
                    Intent intent = getIntent();
                    // The extra uses the levelIndex|puzzleNumber|difficulty order that onCreate
                    // parses.
                    intent.putExtra("info", levelIndex + "|" + puzzleNumber + "|" + difficulty);
                    finishAndStart(intent);
                    WordSearchBaseActivity.logEvent("Board", "Redo Accept");
                }
            });
            DialogOption btnNegative = new DialogOption(no, new DialogOption.OptionResultListener() {
                @Override
                public void onResult(boolean accept) {
                    WordSearchBaseActivity.logEvent("Board", "Redo Reject");
                }
            });
            ConfirmDialog redoDialog = new ConfirmDialog(this, "Play again!", redoMessage, R.drawable.ic_replay_dialog, btnPositive, btnNegative);
            redoDialog.show();
        } catch (Exception e) {
        }
    }


    /**
     * Release view references to aid GC.
     */
    private void releaseViews() {
        // Drops view references and empties the word list. It is called only from onDestroyHook.
        themeLayout = null;
        wordPanel = null;
        boardBody = null;
        if (wordListLayout != null) {
            wordListLayout.removeAllViews();
            wordListLayout = null;
        }
        themeText = null;
        levelText = null;
        scoreText = null;
        timerText = null;
        pauseButton = null;
        leftDividerView = null;
        rightDividerView = null;
    }

    /**
     * Move to the next board in sequence.
     */
    private void openNextBoardScreen(boolean showInterstitial) {

        AppConfig.skipPause = true;
        // The ad helper gets the same action name that onMessageHook handles.
        if (showInterstitial) {
            if (fullscreenAd != null)
                fullscreenAd = InterstitialAdManager.getInstance(this);

            if (interstitialAd != null)
                interstitialAd.showInterstitial("openNextBoard");
            else
                onMessageHook("openNextBoard");
        } else {
            // Without the ad, the next board loads directly through onMessageHook and
            // advanceToNextBoard.
            onMessageHook("openNextBoard");
        }
    }

    /**
     * Animate a golden star particle emission above the revealed word label.
     */
    private void animateStar(final TextView wordlabel) {
        // Plays the hint sound and emits one burst of 80 star particles from the label, with at
        // most 100 alive. Each particle lives 1000 ms and fades over its last 800 ms.
        try {
            if (wordPanel != null) {
                session.playSound(AppConfig.hintSound);
                new ParticleSystem(this, 100, R.drawable.ic_star_golden, 1000L)
                        .setSpeedRange(0.1f, 0.25f).setFadeOut(800L).oneShot(wordlabel, 80);
            }
        } catch (Exception e) {
            WordSearchBaseActivity.logException(e);
        }
    }

    /**
     * Reset all word labels to default grey and remove strikethrough.
     */
    private void resetWordColors() {
        // Walks all twelve labels, setting grey text and clearing strikethrough with a bit mask so
        // the other paint flags stay set.
        int cellIndex = 0;
        for (int row = 0; row < 4; row++) {
            for (int col = 0; col < 3; col++) {
                wordTextViews.get(cellIndex).setTextColor(Color.parseColor("#808080"));
                wordTextViews.get(cellIndex).setPaintFlags(wordTextViews.get(cellIndex).getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
                cellIndex++;
            }
        }
    }

    /**
     * Rebuild the board layout, e.g. after a configuration change.
     */
    private void restartBoard() {
        // Skipped while hintInProgress is set, which onAllWordsFound sets on a solved board.
        // Otherwise it saves, sets a fresh content view, marks the grid view as not attached and
        // rebuilds the labels and the board before reloading ads.
        try {
            if (!hintInProgress) {
                saveProgress(false);
                clockRunning = true;
                setupLayout();
                gameViewAttached = false;
                isHintAnimating = false;
                buildBoardGrid();
                maybeShowAds();
            }
        } catch (Exception e) {
            WordSearchBaseActivity.logException(e);
        }
    }

    /**
     * Animate the score tip text popping up near the found word.
     */
    private void showScoreTip() {
        try {
            // Pivot type 2 is Animation.RELATIVE_TO_PARENT, so the pop scales from the centre of
            // the parent over 1 s and keeps its end state.
            scoreTipAnimation = new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f, 2, 0.5f, 2, 0.5f);
            scoreTipAnimation.setDuration(1000L);
            scoreTipAnimation.setFillAfter(true);
            final Animation fadeAnim = new AlphaAnimation(1.0f, 0.0f);
            fadeAnim.setDuration(1000L);

            // When the pop ends, the fade is set on the text. When the fade ends, the text hides
            // and finishPuzzle runs, so finishing a board waits for this animation.
            scoreTipAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (scoreTipText != null) {
                        scoreTipText.setAnimation(fadeAnim);
                    }
                }
            });
            fadeAnim.setAnimationListener(new Animation.AnimationListener() {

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
                    finishPuzzle();
                }
            });
            scoreTipText.setVisibility(View.VISIBLE);
            scoreTipText.startAnimation(scoreTipAnimation);
        } catch (Exception e) {
            WordSearchBaseActivity.logException(e);
        }
    }

    /**
     * Start or restart the elapsed-time timer.
     */
    private void startTimer() {
        // Any earlier timer is cancelled so that only one task ticks for the board.
        if (gameTimer != null) {
            gameTimer.cancel();
            gameTimer = null;
        }

        gameTimer = new java.util.Timer();
        // The task fires at once and then every 1000 ms on the Timer thread. It posts each tick to
        // the UI thread, and the lock covers only the posting. A tick counts only while
        // clockRunning is true, so open dialogs and onPause stop the clock.
        gameTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                synchronized (timerLock) {
                    runOnUiThread(new Thread() {
                        @Override
                        public void run() {
                            try {
                                if (clockRunning) {

                                    totalElapsedSeconds++;
                                    elapsedSeconds++;
                                    if (elapsedSeconds == 60) {
                                        elapsedMinutes++;
                                        elapsedSeconds = 0;
                                    }

                                    if (elapsedMinutes == 60) {
                                        elapsedHours++;
                                        elapsedMinutes = 0;
                                    }

                                    elapsedTimeText = ((elapsedHours > 0 ? ((elapsedHours > 9 ? elapsedHours + ":" : "0" + elapsedHours + ":")) : "") +
                                            (elapsedMinutes > 9 ? elapsedMinutes + ":" : "0" + elapsedMinutes + ":") +
                                            (elapsedSeconds > 9 ? elapsedSeconds : "0" + elapsedSeconds));

                                    timerText.setText(elapsedTimeText);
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
     * updateOrientation refreshes isLandscape first, then the TV, landscape or portrait layout is
     * set and every view is bound again. buildBoardGrid has to follow, because the new layout
     * holds no labels.
     */
    private void setupLayout() {
        updateOrientation();
        if (AppConfig.isTv) {
            setContentView(R.layout.activity_board_for_tv);
            View contentView = findViewById(R.id.activity_board_for_tv);
            // The TV content view is sized to a square of the screen width.
            contentView.getLayoutParams().width = AppConfig.screenWidth;
            contentView.getLayoutParams().height = AppConfig.screenWidth;

            adTabLayout = (LinearLayout) findViewById(R.id.llGameBoardAdTab);
            // On TV the banner tab stays hidden, and loadAds fills the two native panels instead.
            adTabLayout.setVisibility(View.GONE);
            nativeAdLeft = (LinearLayout) findViewById(R.id.native_ad_layout_left);
            nativeAdRight = (LinearLayout) findViewById(R.id.native_ad_layout_right);

            timerLayout = (LinearLayout) findViewById(R.id.llTimerTxt);
            timerLayout.setOnClickListener(this);
        } else {
            setContentView(isLandscape ? R.layout.activity_board_land : R.layout.activity_board);
            adTabLayout = (LinearLayout) findViewById(R.id.llGameBoardAdTab);
        }
        bindViews();
    }

    /**
     * Set up the billing manager and its purchase callback.
     */
    private void initGameHelper() {
        // The billing manager is created once and kept in appStorage. Each call points it at this
        // activity and replaces its listener. Buying the all-hints product restarts the clock and
        // refreshes hintPurchased, and a failure shows the network error dialog.
        try {
            if (appStorage.getBillingManager() == null)
                appStorage.setBillingManager(new BillingManager(this));
            appStorage.getBillingManager().setActivity(this);
            appStorage.getBillingManager().setListener(new BillingManager.PurchaseCallback() {
                @Override
                public void onSuccess(String productId) {
                    if (productId.equalsIgnoreCase("wordsearch_show_all_hints")) {
                        clockRunning = true;
                        AppConfig.hintPurchased = isHintPurchased();
                    }
                }

                @Override
                public void onFailure() {
                    showNetworkErrorDialog();
                }
            });
        } catch (Exception e) {
            logException(e);
        }
    }

    /**
     * Each difficulty has its own message, and a dialog opens only while the board is unsolved.
     * bonusPromptShown is set afterwards either way, and only the bonus dialog's buttons clear it.
     */
    private void showBonusPrompt() {
        if (!bonusPromptShown) {
            switch (difficulty) {
                case 0:
                    if (!puzzleSolved)
                        showBonusWordDialog("bonus_word_click", getResources().getString(R.string.find_bouns_words));
                    break;
                case 1:
                    if (!puzzleSolved)
                        showBonusWordDialog("bonus_word_click", getResources().getString(R.string.completed_quick));
                    break;
                case 2:
                    if (!puzzleSolved)
                        showBonusWordDialog("bonus_word_click", getResources().getString(R.string.completed_easy));
                    break;
                case 3:
                    if (!puzzleSolved)
                        showBonusWordDialog("bonus_word_click", getResources().getString(R.string.completed_tought));
                    break;
            }
            bonusPromptShown = true;
        }
    }

    /**
     * Writes the theme total and the board row (time, word positions, score, solved and finished
     * flags). It then copies the same values into currentLevel and back into the puzzle array, so
     * the in-memory board matches the database. Exceptions are dropped.
     */
    private void saveProgress(boolean finished) {
        try {
            appStorage.getDbHelper().saveThemeProgress(appStorage.getPuzzleGroups().get(levelIndex).id, WordSearchView.foundCount);
            appStorage.getDbHelper().saveBoardState(currentLevel.gameId, totalElapsedSeconds, buildWordPositions(), score, puzzleSolved ? 1 : 0, finished ? 1 : 0);
            currentLevel.finished = finished;
            currentLevel.solved = puzzleSolved;
            currentLevel.points = score;
            currentLevel.elapsedSeconds = totalElapsedSeconds;
            appStorage.getPuzzleGroups().get(levelIndex).levels[difficulty].puzzles[puzzleNumber - 1] = currentLevel;

            // Reaching 280000 points summed over this difficulty unlocks the next one, both in
            // memory and in the database. Difficulty 3 has no next level to unlock.
            int levelScore = appStorage.getGameStore().sumCellScores(levelIndex, difficulty);
            if (levelScore >= 280000 && difficulty < 3) {
                appStorage.getPuzzleGroups().get(levelIndex).levels[difficulty + 1].locked = false;
                appStorage.getDbHelper().setLevelLock(appStorage.getPuzzleGroups().get(levelIndex).id, difficulty + 1, 0);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Update the score, level title and the hint/pause button icons.
     */
    private void updateHeader() {
        if (session.getLanguage2().equalsIgnoreCase("it")) {
            scoreText.setText("" + score);
        } else if (session.getLanguage2().equalsIgnoreCase("fr")) {
            scoreText.setText("" + score);
        } else {
            scoreText.setText("" + score);
        }
        levelText.setText(levelTitle);
        // Solved boards show the back and replay icons, the same choice loadBoard makes.
        if (!puzzleSolved) {
            hintButton.setBackgroundResource(R.drawable.ic_btn_hint);
            pauseButton.setBackgroundResource(R.drawable.ic_game_pause);
        } else {
            hintButton.setBackgroundResource(R.drawable.ic_back_game);
            pauseButton.setBackgroundResource(R.drawable.ic_replay);
        }
        AppConfig.hintPurchased = isHintPurchased();
    }


    /**
     * Update the score display on the UI thread.
     */
    private void updateScoreUi() {
        // Posted through runOnUiThread so callers on other threads can update the score text.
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
     * Mark the given word index as found on the board.
     */
    private void markWordFound(final int wordIndex) {
        // Bonus words score 9000 and show their name. Regular words score 7000 and play the next
        // tone. The label then takes the word's line colour, or black in monochrome, with
        // strikethrough, and the board is saved only while unsolved.
        runOnUiThread(new Thread() {

            @Override
            public void run() {
                try {
                    if (interstitialHelper != null)
                        interstitialHelper.checkWordMilestones();
                    // Setting clockRunning here means finding a word also resumes a stopped clock.
                    clockRunning = true;
                    ThemeInfo wordInfo = boardView.getBoardInfo().words.get(wordIndex);
                    if (wordInfo.bonus) {
                        wordTextViews.get(wordIndex).setText(wordInfo.name);
                        lastPoints = 9000;
                        score += lastPoints;
                        session.playSound(AppConfig.bonusWordSound);
                    } else {
                        lastPoints = 7000;
                        score += lastPoints;
                        session.playSound(AppConfig.toneSounds[bonusIndex]);
                        bonusIndex++;
                    }

                    wordTextViews.get(wordIndex).setTextColor(Color.parseColor(session.isMonochrome() ? "#000000" : "#" + AppConfig.wordLineColors[wordIndex]));
                    wordTextViews.get(wordIndex).setPaintFlags(wordTextViews.get(wordIndex).getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    if (!puzzleSolved)
                        saveProgress(false);
                    markFirstMovePlayed();
                } catch (Exception e) {
                }
            }

        });

    }

    /**
     * Loads ads only when a network is available and ads are neither removed nor disabled.
     */
    private void maybeShowAds() {
        if (PrefsHelper.isNetworkAvailable(getBaseContext())) {
            if (!AppConfig.adsRemoved && !AppConfig.adsDisabled) {
                loadAds();
            }
        }
    }

    @Override
    public void showAds() {
        // The ad tab is emptied before maybeShowAds attaches again, so old ad views do not stay in
        // it.
        adReady = true;
        adTabLayout.removeAllViews();
        maybeShowAds();
    }

    /**
     * Performs a named navigation action. The interstitial helpers receive these same names, and
     * an unknown name does nothing.
     */
    @Override
    public void onMessageHook(String action) {
        switch (action) {
            case "goGameOverDialog":
                showLevelComplete();
                break;
            case "openNextBoard":
                try {
                    // A failure while loading the next board restarts the app.
                    advanceToNextBoard();
                } catch (Exception e) {
                    restartApp();
                }
                break;
            case "gotoLevelScreen":
                closeWithTransition();
                break;

            case "goBackScreen":
                // Leaving saves an unsolved board. A solved board was already saved when it
                // finished.
                if (!puzzleSolved)
                    saveProgress(false);
                finish();
                overridePendingTransition(R.anim.slideinfromleft, R.anim.slideouttoright);
                break;
            case "goHintScreen":
                AppConfig.helpClass = HelpActivity.class;
                // The help screen receives the theme name. Request code 10006 has no case in
                // onActivityResult.
                pendingIntent = new Intent(this, AppConfig.helpClass);
                pendingIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                pendingIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                pendingIntent.putExtra("tinfo", appStorage.getPuzzleGroups().get(levelIndex).name);
                startActivityForResult(pendingIntent, 10006);
                overridePendingTransition(R.anim.slideinfromright, R.anim.slideouttoleft);
                break;
            case "goPauseScreen":
                AppConfig.pauseActivityClass = ResumeView.class;
                pendingIntent = new Intent(this, AppConfig.pauseActivityClass);
                pendingIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                pendingIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

                // The pause screen's result returns as 10004, which clears the dictionary input.
                startActivityForResult(pendingIntent, 10004);
                overridePendingTransition(R.anim.slideinfromright, R.anim.slideouttoleft);
                break;
        }
    }

    /**
     * Reached when a hint is requested while an earlier one is still pending. split(",")[0] keeps
     * the text of the word's toString up to its first comma.
     */
    public void showCompleteWordFirst() {
        try {
            clockRunning = false;
            // The word named is the one at the pending activeHintIndex. clockRunning stays false
            // until OK is pressed, which keeps the timer stopped.
            String firstWord = "Please complete the word " + boardView.getBoardInfo().words.get(AppConfig.activeHintIndex).toString().split(",")[0] + " first.";
            DialogOption btnPositive = new DialogOption("OK", new DialogOption.OptionResultListener() {
                @Override
                public void onResult(boolean accept) {
                    clockRunning = true;
                }
            });
            ConfirmDialog reviewDialog = new ConfirmDialog(this, null, firstWord, R.drawable.ic_info_dialog, btnPositive, null);
            if (!isFinishing()) reviewDialog.show();
        } catch (Exception e) {
        }
    }

    /**
     * Only small portrait screens react. When the reported offset exceeds the measured free space,
     * the excess becomes boardReductionPercent and the board is rebuilt: a threshold of 40 and an
     * offset of 55 give 15. While the threshold is still 0, nothing happens.
     */
    @Override
    public void onScreenHook(final int offset) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if ((!AppConfig.largeScreen) && (!isLandscape)) {
                        if ((scrollThreshold > 0) && (offset > scrollThreshold)) {
                            AppConfig.boardReductionPercent = offset - scrollThreshold;
                            restartBoard();
                        }
                    }
                } catch (Exception e) {
                    WordSearchBaseActivity.logException(e);
                }
            }
        });

    }

    @Override
    public void onDestroyHook() {
        // Stops the timer before releasing the views its ticks update, then recycles the shared
        // board bitmap and destroys the TV native ads.
        if (gameTimer != null) {
            gameTimer.cancel();
            gameTimer = null;
        }

        releaseViews();
        boardView = null;
        wordPositions = null;

        if (AppConfig.boardBitmap != null) {
            AppConfig.boardBitmap.recycle();
            AppConfig.boardBitmap = null;
        }

        if (scoreTipLayout != null)
            scoreTipLayout = null;
        if (scoreTipText != null)
            scoreTipText = null;

        if (currentLevel != null)
            currentLevel = null;


        if (nativeAd != null)
            nativeAd.destroyAd();
    }


    /**
     * Adds the granted hints to the stored count, then prepares and offers a hint right away.
     */
    @Override
    public void onHintsGranted(boolean purchased, int quantity) {

        hintsEarned = quantity;
        setHintCount(getHintCount() + hintsEarned);
        if (!isFinishing()) {
            prepareHint();
            showHintDialog("ads");
        }

    }

    /**
     * Finds the first unfound bonus word whose label text differs from its name, ignoring case. In
     * that case it sets canRevealWord and clears activeHintIndex. When every unfound bonus label
     * already matches, it sets allWordsFound and returns -1. Any exception restarts the app.
     */
    public int findFirstMismatchIndex() {

        int index = -1;
        canRevealWord = false;

        try {
            for (index = AppConfig.regularWordCount; index < AppConfig.wordCount; index++) {
                ThemeInfo wordInfo = boardView.getBoardInfo().words.get(index);
                String targetWord;

                if (wordInfo.found)
                    continue;
                targetWord = wordInfo.name;

                if (!targetWord.equalsIgnoreCase(wordTextViews.get(index).getText().toString())) {
                    AppConfig.activeHintIndex = -1;
                    break;
                }
            }
            if (index == AppConfig.wordCount)
                allWordsFound = true;
            else if (index < AppConfig.wordCount) {
                canRevealWord = true;

                return index;
            }
        } catch (Exception e) {
            restartApp();
            return -1;
        }

        return -1;
    }

    /**
     * Installs the grid view's hint callbacks. onHintShown draws a pulsing circle over the hinted
     * cell plus a dot and an underline on the word's label, and onHintCleared undoes all three.
     * hintActive is reset so a newly loaded board can show a hint.
     */
    public void setHintListener() {
        try {
            hintActive = false;
            boardView.setOnHintLetterListener(new WordSearchView.HintListener() {
                @Override
                public void onHintShown(final int xPos, final int yPos) {
                    try {
                        if (!hintActive) {
                            hintActive = true;
                            session.playSound(AppConfig.hintSound);
                            hintOverlay = new RelativeLayout(BoardActivity.this);

                            hintOverlay.setBackgroundResource(R.drawable.round_hint);
                            hintOverlay.setAlpha(0.7F);
                            RelativeLayout.LayoutParams ovParams = new RelativeLayout.LayoutParams(
                                    AppConfig.lineWidth, AppConfig.lineWidth);
                            // The circle's offset from the reported point depends on orientation,
                            // TV and whether the grid has 9 columns. A 9-column grid uses a larger
                            // offset than other grids.
                            if (isLandscape) {
                                if (AppConfig.gridColumns == 9) {
                                    ovParams.setMargins((int) (xPos - scaleWidth(AppConfig.largeScreen ? 9 : 11)), (int) (yPos - scaleWidth(AppConfig.largeScreen ? 9 : 11)), 0, 0);
                                } else {
                                    ovParams.setMargins((int) (xPos - scaleWidth(AppConfig.largeScreen ? 6 : 7)), (int) (yPos - scaleWidth(AppConfig.largeScreen ? 6 : 7)), 0, 0);
                                }
                            } else {
                                if (AppConfig.isTv) {
                                    if (AppConfig.gridColumns == 9) {
                                        ovParams.setMargins((int) (xPos - scaleWidth(7)), (int) (yPos - scaleWidth(7)), 0, 0);
                                    } else {
                                        ovParams.setMargins((int) (xPos - scaleWidth(5)), (int) (yPos - scaleWidth(5)), 0, 0);
                                    }
                                } else {
                                    if (AppConfig.gridColumns == 9) {
                                        ovParams.setMargins((int) (xPos - scaleWidth(12)), (int) (yPos - scaleWidth(12)), 0, 0);
                                    } else {
                                        ovParams.setMargins((int) (xPos - scaleWidth(9)), (int) (yPos - scaleWidth(9)), 0, 0);
                                    }
                                }
                            }

                            if (boardBody != null) {
                                boardBody.removeView(hintOverlay);
                                boardBody.addView(hintOverlay, ovParams);
                            }
                            hintOverlay.startAnimation(createAnimation(AnimationType.HINT));

                            // The small marker and the underline go on the label at
                            // activeHintIndex. onHintCleared removes them from the same index, so
                            // that index must not change while a hint is shown.
                            if (wordCells.size() > 0) {
                                hintCellOverlay = new View(BoardActivity.this);
                                hintCellOverlay.setBackgroundResource(R.drawable.round_hint);
                                wordCells.get(AppConfig.activeHintIndex).removeView(hintCellOverlay);
                                LinearLayout.LayoutParams onParams = new LinearLayout.LayoutParams(scaleWidth(7), scaleWidth(7));
                                onParams.setMargins(scaleWidth(5), scaleWidth(5), 0, 0);
                                wordCells.get(AppConfig.activeHintIndex).addView(hintCellOverlay, onParams);
                                hintCellOverlay.startAnimation(createAnimation(AnimationType.HINT));
                            }

                            TextView label = wordTextViews.get(AppConfig.activeHintIndex);
                            label.setPaintFlags(label.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                        }

                        // On TV the selection box jumps to the hinted cell, half a cell up and to
                        // the left of the reported point.
                        if (AppConfig.isTv) {
                            boardBody.requestFocus();
                            selectionX = xPos - (AppConfig.cellSize / 2);
                            selectionY = yPos - (AppConfig.cellSize / 2);
                            placeSelectionBox(selectionX, selectionY);
                        }
                    } catch (Exception e) {
                        logException(e);
                    }
                }

                @Override
                public void onHintCleared() {
                    try {
                        if (hintOverlay != null)
                            hintOverlay.clearAnimation();
                        if (boardBody != null)
                            boardBody.removeView(hintOverlay);

                        if (hintCellOverlay != null) {
                            hintCellOverlay.clearAnimation();
                            wordCells.get(AppConfig.activeHintIndex).removeView(hintCellOverlay);
                        }
                        // hintActive goes false so the next onHintShown can draw again.
                        hintActive = false;

                        TextView label = wordTextViews.get(AppConfig.activeHintIndex);
                        label.setPaintFlags(label.getPaintFlags() & (~Paint.UNDERLINE_TEXT_FLAG));
                    } catch (Exception e) {
                        logException(e);
                    }
                }
            });
        } catch (Exception e) {
            logException(e);
        }

    }

    /**
     * Finds the first unfound bonus word whose label text differs from its name, ignoring case,
     * and reveals it: star burst, name shown, index added to revealedIndices, colour set and the
     * pending hint cleared. revealCount grows only without the hint purchase. If no such label
     * exists, allWordsFound is set, and exceptions restart the app.
     */
    public void revealNextWord() {

        int index = -1;
        try {
            for (index = AppConfig.regularWordCount; index < AppConfig.wordCount; index++) {

                ThemeInfo wordInfo = boardView.getBoardInfo().words.get(index);
                String targetWord;

                if (wordInfo.found)
                    continue;
                targetWord = wordInfo.name;

                if (!targetWord.equalsIgnoreCase(wordTextViews.get(index).getText().toString())) {
                    animateStar(wordTextViews.get(index));
                    wordTextViews.get(index).setText(wordInfo.name);
                    revealedIndices.add(index);
                    if (wordInfo.bonus) {
                        // Bonus labels take their line colour with the first two characters
                        // dropped, and other words turn black.
                        wordTextViews.get(index).setTextColor(Color.parseColor("#" + AppConfig.wordLineColors[index].substring(2, AppConfig.wordLineColors[index].length())));
                    } else
                        wordTextViews.get(index).setTextColor(Color.parseColor("#000000"));

                    AppConfig.hintActive = false;
                    AppConfig.activeHintIndex = -1;
                    if (!AppConfig.hintPurchased)
                        revealCount++;
                    break;
                }

            }
            if (index == AppConfig.wordCount)
                allWordsFound = true;
            else
                return;
        } catch (Exception e) {
            restartApp();
        }
    }

    /**
     * Forwards the achievement event to the sign-in helper.
     */
    public void unlockAchievements() {
        GoogleSignInHelper helper = GoogleSignInHelper.getInstance(this);
        helper.handleEvent(AppConfig.GoogleConfig.google_achievementOnConnect);
    }

    /**
     * Positions the score tip near the found word's cell, shows lastPoints and starts the tip
     * animation. In portrait the left margin is col * cellSize, shifted half a cell left for the
     * last column, and the top is tipOffsetY + (row - 1) * cellSize. With cellSize 40 and
     * tipOffsetY 45, row 3 and column 2 give left 80 and top 125.
     */
    public void placeScoreTip(int rowIndex, int colIndex) {
        RelativeLayout.LayoutParams tipParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        scoreTipParams = tipParams;
        int marginLeft, marginTop;
        if (isLandscape) {
            // In landscape the column before the middle is shifted half a cell left. Elsewhere the
            // (int) cast truncates colIndex - 0.1, so column 3 gives 2 * cellSize and column 0
            // gives 0.
            if (colIndex == (AppConfig.gridColumns / 2) - 1) {
                marginLeft = (colIndex * AppConfig.cellSize) - AppConfig.cellSize / 2;
            } else {
                marginLeft = (int) ((double) colIndex - 0.1) * AppConfig.cellSize;
            }
            marginTop = rowIndex * AppConfig.cellSize;
            tipParams.setMargins(marginLeft, marginTop, 0, 0);
        } else {
            if (colIndex == (AppConfig.gridColumns - 1)) {
                marginLeft = (colIndex * AppConfig.cellSize) - AppConfig.cellSize / 2;
            } else {
                marginLeft = colIndex * AppConfig.cellSize;
            }
            marginTop = tipOffsetY + ((rowIndex - 1) * AppConfig.cellSize);
            tipParams.setMargins(marginLeft, marginTop, 0, 0);
        }
        scoreTipLayout.setLayoutParams(scoreTipParams);

        scoreTipText.setText(Integer.toString(lastPoints));
        if (session.isBlackBoard()) {
            scoreTipText.setTextColor(getResources().getColor(R.color.white));
        }
        showScoreTip();
        scoreTipParams = null;
    }

    /**
     * Wraps the grid view in a board-sized square layout and adds it to boardBody, at most once
     * per content view.
     */
    @Override
    public void onBoardLoaded() {
        runOnUiThread(new Thread() {
            @Override
            public void run() {
                if (!gameViewAttached) {
                    RelativeLayout.LayoutParams svParams = new RelativeLayout.LayoutParams(AppConfig.boardSize, AppConfig.boardSize);
                    RelativeLayout layout = new RelativeLayout(BoardActivity.this);
                    layout.addView(boardView, svParams);
                    boardBody.addView(layout);
                    gameViewAttached = true;
                }
            }
        });
    }

    /**
     * When this runs on the UI thread, runOnUiThread in markWordFound executes at once, so
     * lastPoints is set before placeScoreTip shows it. The tip's animation then leads into
     * finishPuzzle.
     */
    @Override
    public void onWordFound(int wordIndex, int row, int col) {
        markWordFound(wordIndex);
        updateScoreUi();
        int themeIdx = appStorage.getPuzzleGroups().get(levelIndex).id;
        placeScoreTip(row, col);

        WordSearchBaseActivity.logEvent("Story Board", "Puzzle Word Found");
    }


    @Override
    public void onSelectionFailed() {
        session.playSound(AppConfig.errorSound);
    }

    /**
     * Stores whether the view considers the board solved. hintInProgress takes the same value,
     * which blocks restartBoard while a solved board finishes.
     */
    @Override
    public void onAllWordsFound(boolean solved) {
        this.puzzleSolved = solved;
        this.hintInProgress = solved;
        AppConfig.boardCompleted = true;
    }

    @Override
    public void onMenu() {
        openLevelScreen();
    }

    @Override
    public void onGamePaused() {
        // When an ad manager exists, it is fetched again from its getInstance call before use.
        if (fullscreenAd != null) {
            fullscreenAd = InterstitialAdManager.getInstance(this);
        }
        // The interstitial carries "goBackScreen", the onMessageHook case that saves an unsolved board
        // and finishes.
        if (fullscreenAd != null) {
            fullscreenAd.showInterstitialAd("goBackScreen");

        }
        AppConfig.skipPause = true;
    }

    /**
     * Replaces the previous selection box with a new cell-sized one whose top-left corner sits at
     * (x, y) inside boardBody.
     */
    public void placeSelectionBox(int x, int y) {
        boardBody.removeView(selectionBox);
        selectionBox = new RelativeLayout(this);
        selectionBox.setBackgroundResource(R.drawable.android_tv_board_letter_selector);
        selectionBox.setAlpha(0.7F);
        final RelativeLayout.LayoutParams overlayParams = new RelativeLayout.LayoutParams(
                AppConfig.cellSize, AppConfig.cellSize);
        overlayParams.setMargins(x, y, 0, 0);

        if (boardBody != null) {
            boardBody.addView(selectionBox, overlayParams);
        }
    }

    /**
     * Closes the level-complete popup, then moves to the next board. hasNext decides whether an
     * interstitial is shown first.
     */
    @Override
    public void onNextLevel(boolean hasNext) {
        dismissBoardPopup(true);
        openNextBoardScreen(hasNext);
    }

    /**
     * After a background stop, it shows the pause popup for an unsolved board. On the first resume
     * it sets up billing and stats, builds the grid and loads ads. A missing database helper sends
     * the player to the splash screen before anything is built.
     */
    @Override
    public void init() {
        revealCount = 0;
        if (pausedFromBackground) {
            if (!isFinishing()) {
                pausedFromBackground = false;
                WordSearchBaseActivity.logEvent("Board", "Game Pause Popup");
                if (!puzzleSolved) {
                    showPausePopup(scoreText.getText().toString(), timerText.getText().toString(), null, null);
                }
            }
        }
        if (firstResume) {
            initGameHelper();

            if (appStorage.getDbHelper() == null) {
                openSplashScreen();
                return;
            }

            if (appStorage.getGameStore() == null)
                appStorage.setGameStore(new GameStats(this));

            buildBoardGrid();
            // A stored true for the tutorial flag is reset to false.
            if (PrefsHelper.getBoolean(BoardActivity.this, "board_tutorial_show", false)) {
                PrefsHelper.putBoolean(BoardActivity.this, "board_tutorial_show", false);
            }

            if (isTvDevice())
                showLetterHighlightTip();
            maybeShowAds();
        }
    }

    public void showHintDialog(String method) {
        try {
            // clockRunning stays false while the dialog is open, which stops the timer. The count
            // shown is the count before this hint is used.
            clockRunning = false;
            String remaining = getHintCount() == 1 ? (getHintCount() + " hint remaining!") : (getHintCount() + " hints remaining!");
            String hints = null;
            if (method.equalsIgnoreCase("ads")) {
                if (canRevealWord) {
                    hints = getResources().getString(R.string.hint_detail);
                } else {
                    // Without a bonus name to reveal, the dialog names the word whose first letter
                    // will show. An out-of-range index returns before any dialog opens.
                    if (hintWordIndex < 0 || hintWordIndex >= boardView.getBoardInfo().words.size())
                        return;
                    hints = ("The first letter of " + boardView.getBoardInfo().words.get(hintWordIndex).toString().split(",")[0] + " will be revealed on the board. Are you sure you wish to use 1 hint?");
                }
            } else {
                if (canRevealWord) {
                    hints = getResources().getString(R.string.hint_detail);
                } else {
                    if (hintWordIndex < 0 || hintWordIndex >= boardView.getBoardInfo().words.size())
                        return;
                    hints = ("The first letter of " + boardView.getBoardInfo().words.get(hintWordIndex).toString().split(",")[0] + " will be revealed on the board. Are you sure you wish to use 1 hint?");
                }
            }
            // Yes spends a hint, marks it pending at hintWordIndex, reveals a bonus name when
            // canRevealWord is set, and redraws the board so the letter hint appears.
            DialogOption btnPositive = new DialogOption(getResources().getString(R.string.yes1), new DialogOption.OptionResultListener() {
                @Override
                public void onResult(boolean accept) {
                    useHint();
                    AppConfig.hintActive = true;
                    AppConfig.activeHintIndex = hintWordIndex;
                    if (canRevealWord) {
                        revealNextWord();
                    }
                    boardView.invalidate();
                    clockRunning = true;
                    WordSearchBaseActivity.logEvent("Board", "Hint Popup Yes");
                }
            });
            DialogOption btnNegative = new DialogOption(getResources().getString(R.string.no), new DialogOption.OptionResultListener() {
                @Override
                public void onResult(boolean accept) {
                    clockRunning = true;
                    WordSearchBaseActivity.logEvent("Board", "Hint Popup No");
                }
            });
            ConfirmDialog hintDialog = new ConfirmDialog(this, remaining, hints, R.drawable.ic_earned_free_hint, btnPositive, btnNegative);
            hintDialog.setCancelable(false);
            // The extra watch-video button sets watchVideoChosen, so leaving for the video is not
            // treated as a background pause.
            btnPositive = new DialogOption(getResources().getString(R.string.watch_video), new DialogOption.OptionResultListener() {
                @Override
                public void onResult(boolean accept) {
                    watchVideoChosen = true;
                }
            });
            hintDialog.addSpecialButton(btnPositive);
            if (!isFinishing()) hintDialog.show();
        } catch (Exception e) {
            logException(e);
        }
    }

    @Override
    public void onKeyHook(int keyCode, KeyEvent event) {
        try {
            if (AppConfig.isTv) {
                if (boardBody.isFocused()) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_DPAD_UP:
                            // UP clamps the column into the board, then moves one row. Stepping
                            // above row 0 sends focus to the first word column and parks the
                            // position one cell above, so a later DOWN lands on row 0 again.
                            selectionY = (selectionY - AppConfig.cellSize);
                            if (selectionX > (AppConfig.boardSize - AppConfig.cellSize)) {
                                selectionX = (AppConfig.boardSize - AppConfig.cellSize);
                            } else if (selectionX < 0) {
                                selectionX = 0;
                            }
                            if (selectionY < 0) {
                                wordListLayout.getChildAt(0).requestFocus();
                                boardBody.removeView(selectionBox);
                                selectionY = -AppConfig.cellSize;
                            } else {
                                placeSelectionBox(selectionX, selectionY);
                            }
                            break;
                        // DOWN past the last row moves focus to the hint button and parks the
                        // position at boardSize, so a later UP returns to boardSize - cellSize,
                        // the last row.
                        case KeyEvent.KEYCODE_DPAD_DOWN:
                            selectionY = (selectionY + AppConfig.cellSize);
                            if (selectionX > (AppConfig.boardSize - AppConfig.cellSize)) {
                                selectionX = (AppConfig.boardSize - AppConfig.cellSize);
                            } else if (selectionX < 0) {
                                selectionX = 0;
                            }
                            if (selectionY > (AppConfig.boardSize - AppConfig.cellSize)) {
                                hintButton.requestFocus();
                                hintButton.setImageResource(R.drawable.android_tv_bg_state_define);
                                boardBody.removeView(selectionBox);
                                selectionY = (AppConfig.boardSize);
                            } else {
                                placeSelectionBox(selectionX, selectionY);
                            }
                            break;
                        // LEFT past column 0 focuses the left native ad and parks at -cellSize,
                        // and RIGHT past the last column focuses the right ad and parks at
                        // boardSize. The row is clamped the same way first.
                        case KeyEvent.KEYCODE_DPAD_LEFT:
                            selectionX = (selectionX - AppConfig.cellSize);
                            if (selectionY > (AppConfig.boardSize - AppConfig.cellSize)) {
                                selectionY = (AppConfig.boardSize - AppConfig.cellSize);
                            }
                            if (selectionX < 0) {
                                nativeAdLeft.requestFocus();
                                boardBody.removeView(selectionBox);
                                selectionX = -AppConfig.cellSize;
                            } else {
                                placeSelectionBox(selectionX, selectionY);
                            }
                            break;
                        case KeyEvent.KEYCODE_DPAD_RIGHT:
                            selectionX = (selectionX + AppConfig.cellSize);
                            if (selectionY > (AppConfig.boardSize - AppConfig.cellSize)) {
                                selectionY = (AppConfig.boardSize - AppConfig.cellSize);
                            }
                            if (selectionX > (AppConfig.boardSize - AppConfig.cellSize)) {
                                nativeAdRight.requestFocus();
                                boardBody.removeView(selectionBox);
                                selectionX = AppConfig.boardSize;
                            } else {
                                placeSelectionBox(selectionX, selectionY);
                            }
                            break;
                        case KeyEvent.KEYCODE_DPAD_CENTER:
                        case KeyEvent.KEYCODE_ENTER:
                            // The first press inside the board starts a selection at the box, and
                            // the second press inside the board ends it there and sends the full
                            // line to handleDrag. Presses while the box is parked outside the
                            // board are ignored.
                            if (dragState == 0) {
                                if ((selectionX >= 0 && selectionX < AppConfig.boardSize) &&
                                        (selectionY >= 0 && selectionY < AppConfig.boardSize)) {
                                    dragStartX = selectionX;
                                    dragStartY = selectionY;
                                    boardView.handleDrag(dragStartX, dragStartY, 0, 0, true);
                                    dragState = 1;
                                }
                            } else if (dragState == 1) {
                                if ((selectionX >= 0 && selectionX < AppConfig.boardSize) &&
                                        (selectionY >= 0 && selectionY < AppConfig.boardSize)) {
                                    dragEndX = selectionX;
                                    dragEndY = selectionY;
                                    placeSelectionBox(dragEndX, dragEndY);
                                    boardView.handleDrag(dragStartX, dragStartY, dragEndX, dragEndY, false);
                                    dragState = 0;
                                }
                            } else {
                                dragState = 0;
                                dragStartX = 0;
                                dragEndX = 0;
                                dragStartY = 0;
                                dragEndY = 0;
                            }
                            break;
                    }
                } else {
                    // With focus outside the board, key presses only restyle the pause button or
                    // the dictionary field.
                    if (pauseButton.isFocused()) {
                        pauseButton.setImageResource(R.drawable.android_tv_bg_state_define);
                    }

                    if ((getCurrentFocus() != null) && (getCurrentFocus() == findViewById(R.id.et_dictionary))) {
                        getCurrentFocus().setBackgroundResource(R.drawable.rounded_white_corner_dic);
                    }
                }
            }

            // BACK closes a visible popup first. Otherwise a solved board leaves through
            // onGamePaused, and an unsolved one shows the pause dialog unless the
            // game_pause_dialog preference is off, in which case it leaves too.
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (boardLayout.getVisibility() == View.VISIBLE) {
                    if (AppConfig.isTv) {
                        if (lastFocusedView != null)
                            lastFocusedView.requestFocus();
                    }
                    dismissBoardPopup(puzzleSolved);
                } else if (puzzleSolved) {
                    onGamePaused();
                } else if (PrefsHelper.getBoolean(activityRef, "game_pause_dialog", true)) {
                    if (!isFinishing()) showPauseDialog();
                } else {
                    onGamePaused();
                }
            }
        } catch (Exception e) {
            logException(e);
            openSplashScreen();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The sign-in helper sees every result first. 10004 comes from the pause screen, and 10011
        // from the celebration screen, whose OK result carries the hints earned.
        GoogleSignInHelper helper = GoogleSignInHelper.getInstance(this);
        helper.onActivityResult(requestCode, resultCode, data, null);
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 10004:
                if (popupHelper != null) {
                    popupHelper.clearDictionaryInput();
                }
                break;
            case 10011:
                if (resultCode == RESULT_OK) {
                    int hintsEarned = data.getExtras().getInt("hints_earned");
                    showHintEarnedDialog(hintsEarned);
                }
                break;
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returns false so touches are not consumed here.
        return false;
    }

    @Override
    public void onClick(View v) {
        // Clicks are ignored while AppConfig.clicksEnabled is false.
        if (!AppConfig.clicksEnabled)
            return;

        switch (v.getId()) {
            case R.id.ivHint:
                // On a solved board the hint button acts as back.
                if (puzzleSolved) {
                    session.playSound(AppConfig.clickSound);
                    onGamePaused();
                } else {
                    session.playSound(AppConfig.clickSound);
                    if (!AppConfig.hintPurchased) {
                        // An activeHintIndex other than -1 means an earlier hint is still pending,
                        // so the player must finish that word before taking another. With the hint
                        // purchase, the hint is applied with no dialog and no count change.
                        if (AppConfig.activeHintIndex != -1)
                            showCompleteWordFirst();
                        else if (getHintCount() == 0) {
                            if (!isFinishing()) showHintEarnDialog(boardLayout);
                        } else {
                            prepareHint();
                            if (!isFinishing()) showHintDialog("hint");
                        }
                    } else {
                        prepareHint();
                        applyHint();
                    }
                    WordSearchBaseActivity.logEvent("Board", "Hint Popup");
                }
                break;
            case R.id.ivPause:
                onPauseClicked();
                break;
            case R.id.tvBoardTimer:
            case R.id.llTimerTxt:
                showTimerTip();
                break;
            case R.id.llboardTheme:
                showThemeMessage(appStorage.getPuzzleGroups().get(levelIndex).name);
                break;
            case R.id.rlBottomDialogView:
                handleKeyboard("hide");
                dismissBoardPopup(puzzleSolved);
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // A configuration change clears any board reduction before rebuilding, so onScreenHook can
        // shrink the board again from zero.
        AppConfig.boardReductionPercent = 0;
        restartBoard();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupLayout();

        GoogleSignInHelper helper = GoogleSignInHelper.getInstance(this);
        helper.handleEvent(AppConfig.GoogleConfig.google_initialize);
        activityRef = this;

        infoExtra = getIntent().getStringExtra("info");
        // The "info" extra has the form "levelIndex|puzzleNumber|difficulty", for example "2|3|1".
        // The pipe is escaped because split takes a regex. Without the extra, all three stay 0,
        // the puzzles[puzzleNumber - 1] lookup below throws, and the splash screen opens.
        if (infoExtra != null) {
            String[] extras = infoExtra.split("\\|");
            levelIndex = Integer.parseInt(extras[0]);
            puzzleNumber = Integer.parseInt(extras[1]);
            difficulty = Integer.parseInt(extras[2]);
        }

        prefs = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
        // Hint state is cleared at start so no pending hint carries over from an earlier board.
        AppConfig.hintActive = false;
        AppConfig.activeHintIndex = -1;

        fullscreenAd = InterstitialAdManager.getInstance(this);
        interstitialAd = new InterstitialAdHelper(this, getResources().getString(R.string.interstitial_gameover_ad_unit_id));
        // Posted so the lookups run after onCreate returns. A failure, such as a missing puzzle
        // entry, opens the splash screen.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                try {

                    WordSearchView.foundCount = appStorage.getDbHelper().getThemeProgress(appStorage.getPuzzleGroups().get(levelIndex).id);
                    boardId = appStorage.getPuzzleGroups().get(levelIndex).levels[difficulty].puzzles[puzzleNumber - 1].gameId;

                } catch (Exception e) {
                    openSplashScreen();
                }
            }
        });
        // The board ad helper is created only off TV, which is why its uses check for null.
        if (!AppConfig.isTv)
            interstitialHelper = new BoardAdHelper(this);

        bannerAd = BannerAdManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The interstitial is destroyed before the superclass call, and any stored dialog is
        // dismissed afterwards.
        if (interstitialAd != null)
            interstitialAd.destroyAd();

        super.onDestroy();
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving the screen stops the clock and saves an unsolved board.
        clockRunning = false;
        if (!puzzleSolved)
            saveProgress(false);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Marks later resumes, so init skips its one-time setup.
        firstResume = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Sets the resource locale to Italian, French or English from the session language and
        // refreshes the header. watchVideoChosen is reset. If the review dialog reports a review,
        // the celebration screen opens with type review_complete and its result returns as 10011.
        onTitleHook("Board");
        if (!AppConfig.adsRemoved)
            new AdsStatusChecker(this);
        Resources resources = this.getResources();
        DisplayMetrics dm = resources.getDisplayMetrics();
        Configuration config = resources.getConfiguration();
        if (session.getLanguage2().equalsIgnoreCase("it")) {
            config.locale = new Locale("it");
        } else if (session.getLanguage2().equalsIgnoreCase("fr")) {
            config.locale = new Locale("fr");
        } else {
            config.locale = new Locale("en");
        }
        resources.updateConfiguration(config, dm);
        updateHeader();
        watchVideoChosen = false;
        if ((reviewDialog != null) && (reviewDialog.isReviewed())) {
            watchVideoChosen = true;
            if (!isFinishing()) {
                reviewDialog.setReviewed(false);
                AppConfig.rateClass = ParticleAnimationActivity.class;
                pendingIntent = new Intent(this, AppConfig.rateClass);
                pendingIntent.putExtra("type", "review_complete");
                pendingIntent.putExtra("analytics_category", "Board");
                pendingIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivityForResult(pendingIntent, 10011);
            }
        }
    }


    @Override
    protected void onStop() {
        super.onStop();
        // Unless a video or celebration was chosen, leaving the screen marks a background pause
        // for init to handle.
        if (!watchVideoChosen)
            pausedFromBackground = true;
    }

    /**
     * Stops the clock while shown and cannot be cancelled. OK restarts the clock and, when
     * accepted, stores false for the preference so the dialog does not return.
     */
    public void showAllWordsFoundDialog() {
        try {
            WordSearchBaseActivity.logEvent("Board", "Non Bonus Words Completed Popup");
            clockRunning = false;
            String message = getResources().getString(R.string.all_non_bonus_word_found_message);
            String message2 = getResources().getString(R.string.bonus_word_click_txt);
            DialogOption btnPositive = new DialogOption("OK", new DialogOption.OptionResultListener() {
                @Override
                public void onResult(boolean accept) {
                    session.playSound(AppConfig.clickSound);
                    if (accept)
                        PrefsHelper.putBoolean(activityRef, "all_non_bonus_complete_dialog", false);
                    clockRunning = true;
                }
            });
            ConfirmDialog confirmDialog = new ConfirmDialog(this, message, message2, R.drawable.ic_info_dialog, btnPositive, null);
            confirmDialog.showPlayLaterCheckBox();
            confirmDialog.setCancelable(false);
            if (!isFinishing()) confirmDialog.show();
        } catch (Exception e) {
            logException(e);
        }
    }

    @Override
    public void onRewardVideoResult(int amount) {
        // A positive amount adds hints, records the date through HintPanel and offers a hint. Zero
        // or less just restarts the clock.
        if (amount > 0) {
            hintsEarned = amount;
            setHintCount(getHintCount() + hintsEarned);
            HintPanel panel = new HintPanel(BoardActivity.this, null);
            panel.saveLastDate();
            if (!isFinishing()) {

                prepareHint();
                showHintDialog("ads");
            }
        } else
            clockRunning = true;
    }

    /**
     * Stops the clock and offers a hint or No, Thanks. Both buttons clear bonusPromptShown and
     * restart the clock, and the hint button follows the same rules as the hint button in onClick.
     */
    public void showBonusWordDialog(String method, String message) {
        try {
            WordSearchBaseActivity.logEvent("Board", "Bonus Word Clicked Popup");
            clockRunning = false;
            String message2 = getResources().getString(R.string.bonus_word_click_txt);
            DialogOption btnPositive = new DialogOption(getResources().getString(R.string.take_a_hint), new DialogOption.OptionResultListener() {
                @Override
                public void onResult(boolean accept) {
                    try {
                        session.playSound(AppConfig.clickSound);
                        bonusPromptShown = false;
                        clockRunning = true;
                        if (!AppConfig.hintPurchased) {
                            if (AppConfig.activeHintIndex != -1)
                                showCompleteWordFirst();
                            else if (getHintCount() == 0) {
                                if (!isFinishing()) showHintEarnDialog(boardLayout);
                            } else {
                                prepareHint();
                                if (!isFinishing()) showHintDialog("hint");
                            }
                        } else {
                            prepareHint();
                            applyHint();
                        }
                        WordSearchBaseActivity.logEvent("Board", "Bonus Word Popup Hint");
                    } catch (Exception e) {
                        logException(e);
                    }
                }
            });
            DialogOption btnNegative = new DialogOption("No, Thanks", new DialogOption.OptionResultListener() {
                @Override
                public void onResult(boolean accept) {
                    session.playSound(AppConfig.clickSound);
                    bonusPromptShown = false;
                    clockRunning = true;
                }
            });
            ConfirmDialog confirmDialog = new ConfirmDialog(this, null, message2, R.drawable.ic_info_dialog, btnPositive, btnNegative);
            confirmDialog.setCancelable(false);
            if (!isFinishing()) confirmDialog.show();
        } catch (Exception e) {
        }
    }

    @Override
    public void removeAds() {
    }

}
