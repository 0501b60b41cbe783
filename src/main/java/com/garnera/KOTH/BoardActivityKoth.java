/*
 * Runs one King of the Hill word search round. It builds the word list views, loads the board from
 * the intent extras and a saved found-word snapshot, counts elapsed time on a one-second timer,
 * and scores each found word. Words at indices 0 to AppConfig.regularWordCount-1 are regular
 * words, and the rest, up to AppConfig.wordCount, are extra words that may show only a "BONUS"
 * label. Hints target the first unfound regular word first, then a hidden extra word. A session
 * manager listener delivers results, top scores and disconnects, and quitting, disconnects and
 * game over all end in onGameEnd. Orientation and size changes rebuild the screen through
 * restartBoard, which saves the found-word state first. Hint and size state is shared through
 * static AppConfig fields, so the order of calls matters.
 */
package com.garnera.KOTH;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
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
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.plattysoft.leonids.ParticleSystem;
import com.garnera.ads.BannerAdManager;
import com.garnera.ads.InterstitialAdManager;
import com.garnera.part.AdsStatusChecker;
import com.garnera.part.ConfirmDialog;
import com.garnera.part.DialogOption;
import com.garnera.part.HintPanel;
import com.garnera.wordsearchgame.GameActivity;
import com.garnera.wordsearchgame.R;
import com.garnera.wordsearchgame.WordSearchBaseActivity;

import com.garnera.superwordsearch.WordSelection;
import app.board.ThemeInfo;
import app.board.WordSearchView;
import app.core.AppConfig;
import app.games.koth.KothSessionManager;
import app.core.prefs.PrefsHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public class BoardActivityKoth extends GameActivity implements WordSearchView.SelectionListener, View.OnTouchListener {

    /**
     * Seconds part of the on-screen clock, kept in 0–59 by the timer tick. minutes and hours are
     * the other two parts.
     */
    private int seconds;
    /**
     * Interstitial manager fetched in onCreate and used by showAdAndExit.
     */
    InterstitialAdManager adController;
    RelativeLayout adContainer;
    int boardStartOffset;
    private int hours;
    private int minutes;
    private RelativeLayout rlAllContainer = null;
    private RelativeLayout rlBoardHeading = null;
    private RelativeLayout rlBoardWord = null;
    private RelativeLayout rlBoardBody = null;
    private RelativeLayout rlBoardBodyContainer = null;
    private RelativeLayout rlMainContainer = null;
    private RelativeLayout rlScoreTips = null;
    private RelativeLayout extraLayoutH = null;
    private RelativeLayout extraLayoutI = null;
    private RelativeLayout hintView = null;
    private LinearLayout llBoardWord = null;
    private LinearLayout llGameBoardAdTab = null;
    private LinearLayout llBoardTheme = null;
    private LinearLayout llKothHint = null;
    private LinearLayout llWordFoundImage = null;
    private TextView extraTextP = null;
    private TextView tvBoardTheme = null;
    private TextView tvThemeTitle = null;
    private TextView tvWordsFound = null;
    private TextView tvMyWordFound = null;
    private TextView tvMaxWordFound = null;
    private TextView tvScoreTip = null;
    private TextView extraTextW = null;
    private TextView extraTextX = null;
    private ImageView ivHint = null;
    private View extraViewZ = null;
    private View vView1 = null;
    private View vView2 = null;
    /**
     * Free space in dp, measured one second after applyThemeColors. It stays 0 until then, and
     * onScreenHook ignores size reports while it is 0.
     */
    private int columnLimit = 0;
    private String statusText = "";
    private boolean pendingReload = false;
    private boolean boardLoaded = false;
    SharedPreferences prefs = null;
    /**
     * board, valWord and themeName come from the intent extras in onCreate. board and valWord seed
     * the board in loadBoard.
     */
    String board = null;
    String valWord = null;
    String themeName = null;
    /**
     * Set by onSessionOver so the delayed check in scheduleGameOverCheck does not end the game a
     * second time. That check also resets it.
     */
    boolean gameEnded = false;
    /**
     * True between onResume and onPause. It decides whether the game-over dialog is shown and
     * whether onGameEnd shows an ad or finishes at once.
     */
    private boolean isResumed = false;
    private boolean resumeAllowed = true;
    /**
     * Replaced with a new view in every bindViews call. It is not on screen until onBoardLoaded
     * adds it.
     */
    private WordSearchView boardView = null;
    private int boardPadding = 0;
    private RelativeLayout spareOverlay = null;
    public boolean busy = false;
    private WordSearchBoard gameBoard = null;
    /**
     * Taken from gameBoard.finished on load, or from onAllWordsFound, and passed to
     * dismissBoardPopup.
     */
    private boolean boardFinished = false;
    /**
     * One TextView per word, at the same index as boardView.getBoardInfo().words. applyThemeColors
     * rebuilds it with 12 entries in either orientation.
     */
    private Vector<TextView> wordTextViews = new Vector<TextView>();
    /**
     * The timer task holds this monitor while it posts each tick to the UI thread.
     */
    public Object lock = new Object();
    private int elapsedSeconds = 0;
    private String elapsedTime = "0:0";
    /**
     * Cleared by hint dialogs and onPause, and set again when play resumes. Ticks that arrive
     * while it is false are dropped, not queued.
     */
    private boolean timerRunning = true;
    private Timer timer = null;
    private BannerAdManager bannerAdManager = null;
    private ScaleAnimation scaleAnimation = null;
    private String foundWords = "";
    /**
     * Found-word state saved by restartBoard before the views are replaced. loadBoard passes it to
     * the board generator.
     */
    private String wordsSnapshot = "";
    /**
     * Reset in init and incremented only when revealNextWord reveals a word without a purchased
     * hint.
     */
    int moveCount = 0;
    /**
     * True until onRestart, so init does its first-start setup only once.
     */
    private boolean firstStart = true;
    /**
     * Starts from the saved board score in loadBoard. markWordFound adds to it for each word.
     */
    private int score = 0;
    /**
     * Counts onWordFound calls. It is not reset by a rebuild, so the "Me:" label survives
     * rotation. Reaching 12 ends the player's session.
     */
    private int wordsFoundCount = 0;
    /**
     * Last top score parsed by updateTopScore. loadBoard shows it again after a rebuild.
     */
    private int topScore = 0;
    private RelativeLayout.LayoutParams layoutParams = null;
    /**
     * Index into AppConfig.toneSounds, advanced once per regular word found.
     */
    private int sfxIndex = 0;
    private int lastWordPoints = 0;
    /**
     * Ensures onBoardLoaded attaches boardView only once per layout. restartBoard clears it so the
     * new view gets attached.
     */
    private boolean overlayAdded = false;
    KothSessionManager multiplayer = null;
    private ConfirmDialog dialog = null;
    /**
     * Word index picked by prepareHint or findNextHint. It is copied to AppConfig.activeHintIndex
     * when a hint is used.
     */
    private int hintIndex = -1;
    /**
     * True when the hint target is a hidden extra word, whose full name is revealed instead of a
     * first letter.
     */
    private boolean hintRevealed = false;
    /**
     * Set when the extra-word scan finds nothing left to reveal.
     */
    private boolean hintAtEnd = false;
    int hintReward = 0;
    private List<Integer> hintedIndices = new ArrayList<Integer>();
    /**
     * Stops onHintShown from stacking a second hint circle while one is already showing.
     */
    boolean hintAnimating = false;
    /**
     * Small dot placed next to the hinted word in its container. onHintCleared removes it.
     */
    View hintMarker = null;
    /**
     * Row containers in the same order as wordTextViews, used to hold the hint dot.
     */
    private Vector<LinearLayout> wordContainers = new Vector<LinearLayout>();


    @Override
    public void onAdFreeGranted() {

    }

    /**
     * Every tap is ignored while AppConfig.clicksEnabled is false.
     */
    @Override
    public void onClick(View view) {
        if (AppConfig.clicksEnabled) {
            switch (view.getId()) {
                // A tap on the board popup hides the keyboard and closes the popup.
                case R.id.rlBottomDialogView:
                    handleKeyboard("hide");
                    dismissBoardPopup(boardFinished);
                    break;
                case R.id.tvThemeNameHeader:
                case R.id.llboardTheme:
                    showThemeMessage(themeName);
                    break;
                // Without a purchased hint, an outstanding hint (activeHintIndex not -1) must be
                // completed first. A count of zero opens the earn dialog, and otherwise
                // prepareHint picks a target and asks for confirmation. A purchased hint skips the
                // dialog and the count.
                case R.id.llKothHint:
                case R.id.ivHint:
                    session.playSound(AppConfig.clickSound);
                    if (!AppConfig.hintPurchased) {
                        if (AppConfig.activeHintIndex != -1) {
                            showCompleteWordPrompt();
                        } else {
                            if (getHintCount() == 0) {
                                if (!isFinishing()) {
                                    showHintEarnDialog(boardLayout);
                                }
                            } else {
                                prepareHint();
                                if (!isFinishing()) {
                                    showHintDialog("hint");
                                }
                            }
                        }
                    } else {
                        prepareHint();
                        revealHint();
                    }
                    // Logged for every hint tap, whichever branch ran.
                    WordSearchBaseActivity.logEvent("Board", "Hint Popup");
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Returning false leaves the touch to the view's normal handling.
        return false;
    }

    @Override
    public void showAds() {
        // Any banner attached earlier is removed before maybeLoadAd may attach one again.
        llGameBoardAdTab.removeAllViews();
        maybeLoadAd();
    }

    /**
     * Scans the extra words for the first one whose on-screen text differs from the word itself,
     * i.e. one that is still shown in its hidden form.
     */
    public int findFirstMismatch() {
        // Cleared first so that only a match found in this call leaves it true.
        hintRevealed = false;
        try {
            int i;
            for (i = AppConfig.regularWordCount; i < AppConfig.wordCount; i++) {
                ThemeInfo wInfo = boardView.getBoardInfo().words
                        .get(i);

                // Found extra words are skipped even though their text already matches.
                if (!wInfo.found) {
                    if (!wInfo.name.equalsIgnoreCase(wordTextViews.get(i).getText().toString())) {
                        // A hidden word to reveal means no letter hint stays active.
                        AppConfig.activeHintIndex = -1;
                        hintRevealed = true;
                        return i;
                    }
                }
            }
            if (i == AppConfig.wordCount) {
                hintAtEnd = true;
            }
        } catch (Exception ex) {
            // Any failure in the scan, such as fewer views or words than AppConfig.wordCount,
            // calls restartApp.
            restartApp();
        }
        return -1;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The reduction is reset, and the board is rebuilt for the new configuration with its
        // found words kept by restartBoard.
        super.onConfigurationChanged(newConfig);
        AppConfig.boardReductionPercent = 0;
        restartBoard();
    }

    /**
     * Registers the board's hint callbacks. loadBoard calls this first, because bindViews creates
     * a new boardView each time and the new view has no listener yet.
     */
    public void setHintListener() {
        try {
            // Reset so the new board view can show its first hint circle.
            hintAnimating = false;
            boardView.setOnHintLetterListener(new WordSearchView.HintListener() {
                @Override
                public void onHintCleared() {
                    try {
                        if (hintView != null) {
                            hintView.clearAnimation();
                        }
                        if (rlBoardBody != null) {
                            rlBoardBody.removeView(hintView);
                        }
                        if (hintMarker != null) {
                            hintMarker.clearAnimation();
                            // Marker and underline are tied to AppConfig.activeHintIndex. An index
                            // of -1 makes get throw, which the catch below only logs.
                            wordContainers.get(AppConfig.activeHintIndex).removeView(hintMarker);
                        }
                        hintAnimating = false;

                        TextView tv = wordTextViews.get(AppConfig.activeHintIndex);
                        tv.setPaintFlags(tv.getPaintFlags() & (~Paint.UNDERLINE_TEXT_FLAG));
                    } catch (Exception ex) {
                        WordSearchBaseActivity.logException(ex);
                    }

                }

                @Override
                public void onHintShown(int x, int y) {
                    try {

                        // Only the first call while a hint is showing draws anything.
                        // onHintCleared allows the next one.
                        if (hintAnimating == false) {
                            hintAnimating = true;

                            session.playSound(AppConfig.hintSound);
                            hintView = new RelativeLayout(BoardActivityKoth.this);
                            hintView.setBackgroundResource(R.drawable.round_hint);
                            hintView.setAlpha(0.7f);
                            RelativeLayout.LayoutParams layoutParams1 = new RelativeLayout.LayoutParams(AppConfig.cellSize,
                                    AppConfig.cellSize);

                            // offsets centre the hint circle on the letter cell
                            if (isLandscape) {
                                if (AppConfig.gridColumns == 9) {
                                    layoutParams1.setMargins(x - scaleWidth((AppConfig.largeScreen ? 9 : 11)), y - scaleWidth((AppConfig.largeScreen ? 9 : 11)), 0, 0);
                                } else {
                                    layoutParams1.setMargins(x - scaleWidth((AppConfig.largeScreen ? 6 : 7)), y - scaleWidth((AppConfig.largeScreen ? 6 : 7)), 0, 0);
                                }
                            } else {
                                if (AppConfig.gridColumns == 9) {
                                    layoutParams1.setMargins(x - scaleWidth(10), y - scaleWidth(10), 0, 0);
                                } else {
                                    layoutParams1.setMargins(x - scaleWidth(9), y - scaleWidth(9), 0, 0);
                                }
                            }
                            if (rlBoardBody != null) {
                                rlBoardBody.removeView(hintView);

                                rlBoardBody.addView(hintView, layoutParams1);
                            }
                            hintView.startAnimation(createAnimation(AnimationType.HINT));

                            // The dot is added only after applyThemeColors has built the word
                            // containers.
                            if (wordContainers.size() > 0) {

                                hintMarker = new View(BoardActivityKoth.this);


                                hintMarker.setBackgroundResource(R.drawable.round_hint);
                                wordContainers.get(AppConfig.activeHintIndex).removeView(hintMarker);
                                // A 7×7 scaled dot, offset by 5 scaled units, sits in the same row
                                // container as the hinted word.
                                LinearLayout.LayoutParams layoutParams11 = new LinearLayout.LayoutParams(scaleWidth(7), scaleWidth(7));
                                layoutParams11.setMargins(scaleWidth(5), scaleWidth(5), 0, 0);

                                wordContainers.get(AppConfig.activeHintIndex).addView(hintMarker, layoutParams11);
                                hintMarker.startAnimation(createAnimation(AnimationType.HINT));
                            }

                            // The underline marks the hinted word. onHintCleared removes it by
                            // masking out the same flag.
                            TextView tv = wordTextViews.get(AppConfig.activeHintIndex);
                            tv.setPaintFlags(tv.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

                        }
                    } catch (Exception ex) {
                        WordSearchBaseActivity.logException(ex);
                    }
                }
            });
        } catch (Exception ex) {
            WordSearchBaseActivity.logException(ex);
        }
    }

    /**
     * Reveals the first extra word that is still unfound and still shows its label. It shows the
     * star effect, replaces the label with the real name and records the index in hintedIndices.
     */
    public void revealNextWord() {
        try {

            int i;
            for (i = AppConfig.regularWordCount; i < AppConfig.wordCount; i++) {
                ThemeInfo wInfo = boardView.getBoardInfo().words
                        .get(i);


                if (!wInfo.found) {
                    if (!wInfo.name.equalsIgnoreCase(wordTextViews.get(i).getText().toString())) {
                        showStarEffect(wordTextViews.get(i));
                        wordTextViews.get(i).setText(wInfo.name);
                        hintedIndices.add(i);

                        // A bonus word takes its word line colour with the first two characters of
                        // the stored string dropped before "#" is added. Other words turn black.
                        if (wInfo.bonus) {
                            wordTextViews.get(i).setTextColor(Color.parseColor("#" + AppConfig.wordLineColors[i].substring(2, AppConfig.wordLineColors[i].length())));

                        } else {
                            wordTextViews.get(i).setTextColor(Color.parseColor("#000000"));
                        }

                        // The word is now fully shown, so no letter hint stays active.
                        AppConfig.hintActive = false;
                        AppConfig.activeHintIndex = -1;

                        // Only hints used without a purchase count as moves.
                        if (AppConfig.hintPurchased == false) {
                            moveCount++;
                        }

                        // Only one word is revealed per call.
                        return;

                    }
                }
            }

            // Every extra word is either found or already shown.
            if (i == AppConfig.wordCount) {
                hintAtEnd = true;
            }

        } catch (Exception ex) {
            restartApp();
        }
    }

    public void showHintDialog(String source) {
        try {
            // The clock pauses while the dialog is up. Yes and No resume it.
            timerRunning = false;

            // The title is singular only for a count of exactly one, so 1 gives "1 hint
            // remaining!" and 3 gives "3 hints remaining!".
            String str = getHintCount() == 1 ? getHintCount() + " hint remaining!" : getHintCount() + " hints remaining!";

            String message = "";

            // Both branches build the same message, so the source argument does not change the
            // text.
            if (source.equalsIgnoreCase("ads")) {
                if (hintRevealed) {
                    message = this.getResources().getString(R.string.hint_detail);
                } else {
                    // With no valid target, for example a hintIndex of -1, no dialog is shown.
                    if (hintIndex >= 0 && hintIndex < boardView.getBoardInfo().words.size()) {
                        // The word is named by the first comma-separated field of its toString
                        // text.
                        message = "The first letter of " + boardView.getBoardInfo().words.get(hintIndex).toString().split(",")[0] + " will be revealed on the board. Are you sure you wish to use 1 hint?";
                    } else {
                        return;
                    }
                }
            } else {
                if (hintRevealed) {
                    message = this.getResources().getString(R.string.hint_detail);
                } else {

                    if (hintIndex >= 0 && hintIndex < boardView.getBoardInfo().words.size()) {
                        message = "The first letter of " + boardView.getBoardInfo().words.get(hintIndex).toString().split(",")[0] + " will be revealed on the board. Are you sure you wish to use 1 hint?";
                    } else {
                        return;
                    }
                }
            }

            DialogOption option1 = new DialogOption(this.getResources().getString(R.string.yes1), new DialogOption.OptionResultListener() {


                @Override
                public void onResult(boolean yes) {

                    // One hint is taken from the stored count before it is applied.
                    consumeHint();

                    // Setting the active index lets the board draw that word's first letter. For a
                    // hidden extra word, revealNextWord shows the full name instead.
                    AppConfig.hintActive = true;
                    AppConfig.activeHintIndex = hintIndex;

                    if (hintRevealed) {
                        revealNextWord();
                    }


                    // The board is redrawn so the hint appears at once.
                    boardView.invalidate();
                    timerRunning = true;
                    WordSearchBaseActivity.logEvent("Board", "Hint Popup Yes");

                }
            });

            DialogOption option2 = new DialogOption(this.getResources().getString(R.string.no), new DialogOption.OptionResultListener() {
                @Override
                public void onResult(boolean result) {
                    timerRunning = true;
                    WordSearchBaseActivity.logEvent("Board", "Hint Popup No");
                }
            });

            final ConfirmDialog dgAlert = new ConfirmDialog(this, str, message,
                    R.drawable.ic_earned_free_hint, option1, option2);
            // The dialog can't be dismissed with back, only closed through one of its buttons.
            dgAlert.setCancelable(false);
            DialogOption option3 = new DialogOption(this.getResources().getString(R.string.watch_video), new DialogOption.OptionResultListener() {
                @Override
                public void onResult(boolean yes) {
                    // Only watchVideoChosen is set here, and the timer stays paused.
                    // onRewardVideoResult resumes it when it receives zero or less.
                    watchVideoChosen = Boolean.TRUE;
                }
            });


            dgAlert.addSpecialButton(option3);

            if (!isFinishing()) {

                dgAlert.show();
            }
        } catch (Exception ex) {
            WordSearchBaseActivity.logException(ex);
        }
    }

    /**
     * Takes one hint from the count kept through the base class accessors.
     */
    private void consumeHint() {
        setHintCount(getHintCount() - 1);
    }

    public void showCompleteWordPrompt() {
        try {
            // Names the word at AppConfig.activeHintIndex with the same comma split as the hint
            // dialog. Any exception, such as an index out of range, is swallowed and no prompt is
            // shown.
            String message = "Please complete the word " + boardView.getBoardInfo().words.get(AppConfig.activeHintIndex).toString().split(",")[0] + " first.";
            DialogOption option = new DialogOption("OK", new DialogOption.OptionResultListener() {
                @Override
                public void onResult(boolean yes) {

                }
            });
            final ConfirmDialog dgAlert = new ConfirmDialog(BoardActivityKoth.this, null, message,
                    R.drawable.ic_info_dialog, option, null);
            if (!isFinishing()) {
                dgAlert.show();
            }

        } catch (Exception ex) {
        }
    }

    /**
     * Applies a purchased hint straight away, with no dialog and no change to the hint count.
     */
    private void revealHint() {
        AppConfig.hintActive = true;
        AppConfig.activeHintIndex = hintIndex;

        if (hintRevealed) {
            revealNextWord();
        } else {
            // activeHintIndex was set before this call, so the index picked here is stored only in
            // hintIndex.
            if (hintAtEnd) {
                findNextHint();

            }
        }
        boardView.invalidate();
    }


    /**
     * Finds the first unfound extra word, whatever its text, and stores it in hintIndex. It
     * returns -1 and leaves hintIndex unchanged when every extra word is found.
     */
    private int findNextHint() {
        for (int i = AppConfig.regularWordCount; i < AppConfig.wordCount; i++) {
            if (!boardView.getBoardInfo().words
                    .get(i).found) {
                hintIndex = i;
                return i;
            }
        }
        return -1;
    }

    /**
     * Only regular words are scanned. The result is -1 when all of them are found.
     */
    private int findFirstUnfound() {
        for (int i = 0; i < AppConfig.regularWordCount; i++) {
            if (!boardView.getBoardInfo().words
                    .get(i).found) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Rebuilds the board in a fixed order: hint listener, generation from the snapshot, the
     * AppConfig hint fields, the board view, the clock, the score and the 12 word labels.
     * applyThemeColors calls it only after the word views exist.
     */
    private void loadBoard() {

        try {
            setHintListener();
            gameBoard = new WordSearchBoard(0, false);

            boardStartOffset = gameBoard.padding;
            // The snapshot carries the intent's board and word strings plus the saved found-word
            // state. done, score, rank and verified keep LeaderboardEntry's defaults.
            LeaderboardEntry snapshot = new LeaderboardEntry();
            snapshot.key = board;
            snapshot.note = valWord;


            // wordsSnapshot is empty on first load and holds the collected end cells after a
            // rebuild.
            if (wordsSnapshot != null) {
                snapshot.name = wordsSnapshot;
            }


            if (topScore > 0) {
                tvMaxWordFound.setText("Top: " + topScore);
            }


            gameBoard.generate(snapshot.key, snapshot.name, snapshot.note, snapshot.done, snapshot.score, snapshot.rank, snapshot.verified, isLandscape);

            // wordCount is the number of comma-separated fields in the word string, so "A,B,C"
            // gives 3. A null valWord throws here and leads to the splash screen.
            AppConfig.hintSeed = snapshot.key;
            AppConfig.hintKeys = snapshot.note;
            AppConfig.wordCount = snapshot.note.split(",").length;

            boardView.loadBoard(gameBoard.gridData, gameBoard.wordData, gameBoard.pathData, isLandscape);

            // For example, 3725 elapsed seconds give hours 1, remainder 125, minutes 2, seconds 5,
            // which shows as "01:02:05". 125 gives "02:05", because the hour field is dropped when
            // it is zero.
            int elapsed = gameBoard.elapsedSeconds;
            elapsedSeconds = elapsed;
            // All three parts are zeroed so that a board with no saved time shows "00:00".
            seconds = minutes = hours = 0;

            if (elapsed > 0) {

                hours = elapsed / 3600;
                int remainder = elapsed - (hours * 3600);

                minutes = remainder / 60;

                seconds = remainder - (minutes * 60);

            }


            elapsedTime = (hours > 0 ? (hours > 9 ? hours : "0" + hours) + ":" : "") + (minutes > 9 ? minutes : "0" + minutes) + ":" + (seconds > 9 ? seconds : "0" + seconds);

            score = gameBoard.score;

            // Shows the words found so far in this activity, not the score.
            updateMyScore(wordsFoundCount);

            tvBoardTheme.setText(themeName);

            // Walks 4×3 = 12 words in index order. Fewer than 12 words or views throws and sends
            // the player to the splash screen.
            int counter = 0;
            for (int i = 0; i < 4; i++) {

                for (int j = 0; j < 3; j++) {
                    ThemeInfo wInfo = boardView.getBoardInfo().words
                            .get(counter);
                    // The monochrome theme shows found words in black and the rest in grey.
                    if (session.isMonochrome()) {
                        if (wInfo.found) {
                            wordTextViews.get(counter).setTextColor(Color.parseColor("#000000"));
                        } else {
                            wordTextViews.get(counter).setTextColor(Color.parseColor("#999999"));
                        }
                    } else {
                        if (wInfo.bonus) {
                            wordTextViews.get(counter).setTextColor(Color.parseColor("#" + AppConfig.wordLineColors[counter].substring(2, AppConfig.wordLineColors[counter].length())));
                        } else {
                            wordTextViews.get(counter).setTextColor(wInfo.getColor());
                        }
                    }
                    // Found words show their full name struck through.
                    if (wInfo.found) {

                        wordTextViews.get(counter).setText(
                                wInfo.name);
                        wordTextViews.get(counter).setPaintFlags(wordTextViews.get(counter).getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    } else {
                        // An unfound bonus word shows only its label, so its text differs from
                        // wInfo.name. findFirstMismatch and revealNextWord rely on that difference
                        // to tell hidden extra words apart.
                        wordTextViews.get(counter).setText(wInfo.bonus ? "BONUS " + formatBonusLabel(wInfo.name) : wInfo.name);

                    }
                    counter++;
                }
            }
            boardFinished = gameBoard.finished;


            // Restarts the clock from the time just restored.
            startTimer();

            AppConfig.hintPurchased = isHintPurchased();


        } catch (Exception ex) {

            // Any failure while loading opens the splash screen.
            openSplashScreen();
        }

    }

    /**
     * Builds the short bonus label from the first letter and the length, so "TIGER" gives "(T5)".
     * Null or one-letter words give an empty string.
     */
    private String formatBonusLabel(String word) {
        if (word != null && word.length() > 1) {
            return "(" + word.charAt(0) + word.length() + ")";
        }
        return "";
    }

    /**
     * Joins endCells[0] and endCells[1] of every word, found or not, with commas. Two words with
     * end cells {"3","7"} and {"10","2"} give "37,102". On an exception, whatever was built so far
     * is returned.
     */
    private String collectFoundWords() {

        try {
            foundWords = "";

            for (int i = 0; i < boardView.getBoardInfo().words.size(); i++) {

                String[] data = boardView.getBoardInfo().words.get(i).endCells;


                if (foundWords.length() > 0) {
                    foundWords += ",";
                }
                foundWords += data[0] + data[1];

            }

        } catch (Exception ex) {

            WordSearchBaseActivity.logException(ex);
        }
        return foundWords;

    }

    private void setupMultiplayer() {
        // The session manager is shared through getInstance, so this activity's listener is set on
        // that shared object.
        multiplayer = KothSessionManager.getInstance(this);

        multiplayer.setListener(new KothSessionManager.KothSessionListener() {

            // Lets onSessionOver skip its own dialog when onResult has already shown one.
            boolean resultReceived = false;

            @Override
            public void onResult(String message, String status) {
                resultReceived = true;
                showGameOverDialog(message, status);


            }

            @Override
            public void onMessage(String keyword) {

            }

            @Override
            public void onNotice(String smallMessage, String key, String langCode) {

            }

            @Override
            public void onSessionInfo(String status, String important, String sessionKey, String language, String name, String word) {

            }

            @Override
            public void onError(String message, String errorMsg) {

            }

            // Losing the connection ends the game the same way as quitting.
            @Override
            public void onDisconnected() {


                onGameEnd();
            }

            @Override
            public void onConnected() {


            }

            @Override
            public void onWaiting() {

            }

            @Override
            public void onTopScore(String text) {

                updateTopScore(text);
            }

            @Override
            public void onSessionJoined(String important, String scoreKey, String rankKey, String noteKey, String verifiedKey, String request) {

            }

            @Override
            public void onSessionClosed() {

                onGameEnd();
            }

            // Marks the round as ended for both this screen and the session manager, and shows the
            // result unless onResult already did.
            @Override
            public void onSessionOver(String words, String fullmessage) {

                gameEnded = true;
                if (multiplayer != null) {
                    multiplayer.finished = true;
                }
                if (!resultReceived) {
                    showGameOverDialog(words, fullmessage);
                }


                // While paused, no dialog is shown, so the game ends at once. While resumed, the
                // dialog's Continue button ends it.
                if (isResumed == false) {
                    onGameEnd();
                }
            }
        });
    }

    /**
     * Fetches the banner manager only if onCreate did not, then attaches the banner to the ad tab.
     */
    private void showBanner() {

        if (bannerAdManager == null) {
            bannerAdManager = BannerAdManager.getInstance(this);
        }
        bannerAdManager.attachToContainer(llGameBoardAdTab);

    }

    /**
     * When resumed, an interstitial tagged "goBackScreen" is shown, and onMessageHook maps that
     * tag to onGamePaused. When not resumed, the activity finishes directly.
     */
    private void onGameEnd() {

        AppConfig.skipPause = true;

        if (isResumed) {
            showAdAndExit();
        } else {
            onGamePaused();
        }

    }

    /**
     * Drops the view references and the session manager reference. Callbacks that check
     * multiplayer for null then skip their work.
     */
    private void clearViews() {

        rlBoardHeading = null;
        rlBoardWord = null;
        rlBoardBody = null;
        if (llBoardWord != null) {
            llBoardWord.removeAllViews();
        }
        llBoardWord = null;
        tvBoardTheme = null;
        tvMyWordFound = null;
        tvMaxWordFound = null;
        tvThemeTitle = null;
        tvWordsFound = null;
        vView1 = null;
        vView2 = null;


        multiplayer = null;


    }

    /**
     * Fires 80 golden star particles from the given label, each living 1000 ms and fading out over
     * the last 800 ms. Nothing happens before rlBoardWord is bound.
     */
    private void showStarEffect(TextView tv) {
        try {
            if (rlBoardWord != null) {

                session.playSound(AppConfig.hintSound);
                new ParticleSystem(BoardActivityKoth.this, 100, R.drawable.ic_star_golden, 1000L).setSpeedRange(0.1f, 0.25f).setFadeOut(800L).oneShot(tv, 80);

            }
        } catch (Exception ex) {

            WordSearchBaseActivity.logException(ex);
        }
    }

    /**
     * Rebuilds the screen while keeping progress. The found words are collected from the old board
     * view before setContentLayout replaces it, and applyThemeColors then rebuilds the word list
     * and reloads the board.
     */
    private void restartBoard() {

        try {
            timerRunning = true;
            // Cleared so that onBoardLoaded attaches the new board view.
            overlayAdded = false;

            wordsSnapshot = collectFoundWords();

            setContentLayout();

            boardLoaded = false;
            applyThemeColors();

            refreshTheme();
            maybeLoadAd();


        } catch (Exception ex) {
            WordSearchBaseActivity.logException(ex);
        }

    }

    private void maybeLoadAd() {
        // A banner is shown only with a network connection and with neither ads flag set.
        if (PrefsHelper.isNetworkAvailable(getBaseContext()) && !AppConfig.adsRemoved && !AppConfig.adsDisabled) {
            showBanner();
        }
    }

    private void reportWordCompleted(String word) {

        if (multiplayer != null) {
            // Tells the session which word this player completed, under the key "word".
            multiplayer.sendEvent("wordCompleted", "word", word);
        }
    }

    private void startTimer() {

        // Any earlier timer is cancelled so that only one clock ticks.
        Timer timer = this.timer;
        if (timer != null) {
            timer.cancel();

            this.timer = null;

        }

        this.timer = new Timer();


        // Ticks start with no delay and repeat every 1000 ms on the timer thread. Each tick is
        // posted to the UI thread, so the first one adds a second almost as soon as the clock
        // starts.
        this.timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {

                synchronized (lock) {
                    runOnUiThread(new Thread() {

                        @Override
                        public void run() {


                            try {
                                if (timerRunning) {
                                    elapsedSeconds++;
                                    seconds++;


                                    // Seconds roll over before minutes, so 59:59 becomes 1:00:00
                                    // in a single tick. elapsedSeconds keeps the running total in
                                    // seconds.
                                    if (seconds == 60) {

                                        minutes++;

                                        seconds = 0;
                                    }

                                    if (minutes == 60) {

                                        hours++;

                                        minutes = 0;
                                    }


                                    // Formatted the same way as in loadBoard, so 3599 seconds
                                    // shows "59:59" and the next tick shows "01:00:00".
                                    elapsedTime = (hours > 0 ? (hours > 9 ? hours : "0" + hours) + ":" : "") + (minutes > 9 ? minutes : "0" + minutes) + ":" + (seconds > 9 ? seconds : "0" + seconds);

                                    animateHintButton(ivHint);

                                }


                            } catch (Exception ex) {

                            }

                        }
                    });


                }

            }
        }, 0L, 1000L);


    }

    /**
     * Picks the hint target in priority order. The first unfound regular word comes first, then an
     * extra word still shown as a label, then the first unfound extra word.
     */
    private void prepareHint() {

        hintRevealed = false;
        hintAtEnd = false;


        int index = findFirstUnfound();


        if (index != -1) {
            hintIndex = index;
        } else {
            boardView.invalidate();
            // On a match, findFirstMismatch sets hintRevealed, and hintIndex keeps its previous
            // value. revealNextWord later finds the word itself.
            if (findFirstMismatch() == -1) {
                hintAtEnd = true;
                hintIndex = findNextHint();

            } else {

                hintRevealed = true;

            }
        }
    }

    private void setContentLayout() {

        updateOrientation();
        // The landscape and portrait layouts differ, so every view must be bound again after this.
        setContentView(isLandscape ? R.layout.activity_board_koth_land : R.layout.activity_board_koth);

        bindViews();
    }

    private void bindViews() {
        // vView1 and vView2 exist only in the landscape layout.
        if (isLandscape) {
            vView1 = findViewById(R.id.vView1);
            vView2 = findViewById(R.id.vView2);
        }
        rlBoardHeading = (RelativeLayout) findViewById(R.id.rlBoardHeading);
        rlAllContainer = (RelativeLayout) findViewById(R.id.rlAllContainer);
        adContainer = (RelativeLayout) findViewById(R.id.rlGameboardADTab);
        tvBoardTheme = (TextView) findViewById(R.id.tvBoardTheme);
        tvThemeTitle = (TextView) findViewById(R.id.tvThemeTitle);
        tvWordsFound = (TextView) findViewById(R.id.tvWordsFound);
        tvMyWordFound = (TextView) findViewById(R.id.tvMyWordFound);
        tvMaxWordFound = (TextView) findViewById(R.id.tvMaxWordFound);
        rlBoardBody = (RelativeLayout) findViewById(R.id.rlBoardBody);
        rlBoardWord = (RelativeLayout) findViewById(R.id.rlBoardWord);
        llBoardWord = (LinearLayout) findViewById(R.id.llBoardWord);
        rlBoardBodyContainer = (RelativeLayout) findViewById(R.id.rlBoardBodyContainer);
        rlMainContainer = (RelativeLayout) findViewById(R.id.rlMAinContainer);
        rlScoreTips = (RelativeLayout) findViewById(R.id.rlScoretips);
        tvScoreTip = (TextView) findViewById(R.id.tvScoretip);
        llGameBoardAdTab = (LinearLayout) findViewById(R.id.llGameBoardAdTab);
        llBoardTheme = (LinearLayout) findViewById(R.id.llboardTheme);
        llBoardTheme.setOnClickListener(this);
        // The old board is dropped and a new WordSearchView is created. onBoardLoaded puts it on
        // screen later.
        gameBoard = null;
        boardView = new WordSearchView(this);
        // boardLayout is the popup area that onClick and onKeyHook close.
        boardLayout = (RelativeLayout) findViewById(R.id.rlBottomDialogView);
        boardLayout.setOnClickListener(this);
        llKothHint = (LinearLayout) findViewById(R.id.llKothHint);
        llKothHint.setOnClickListener(this);
        ivHint = (ImageView) findViewById(R.id.ivHint);
        ivHint.setOnClickListener(this);
        llWordFoundImage = (LinearLayout) findViewById(R.id.llWordFoundImage);
    }

    /**
     * Shows the round result only while the activity is resumed. When paused, onSessionOver ends
     * the game without it.
     */
    private void showGameOverDialog(final String message, final String status) {
        runOnUiThread(new Thread() {

            @Override
            public void run() {

                try {

                    if (isResumed) {

                        session.playSound(AppConfig.gameOverSound);

                        DialogOption option1 = new DialogOption("Continue", new DialogOption.OptionResultListener() {

                            @Override
                            public void onResult(boolean yes) {
                                session.playSound(AppConfig.clickSound);

                                onGameEnd();

                            }
                        });


                        // A previous dialog that is no longer showing is cancelled before it is
                        // replaced.
                        if ((!isFinishing() && dialog != null) && !dialog.isShowing()) {
                            dialog.cancel();
                            dialog = null;
                        }


                        // message becomes the title and status the body. The dialog can't be
                        // cancelled, so Continue is the only way to onGameEnd.
                        dialog = new ConfirmDialog(BoardActivityKoth.this, message, status,
                                R.drawable.ic_info_dialog, option1, null);
                        dialog.setCancelable(false);
                        if (!isFinishing()) {
                            dialog.show();
                        }

                        WordSearchBaseActivity.logEvent("KOTH Board", "KOTH Game Over");


                    }
                } catch (Exception ex) {
                    ex.printStackTrace();

                }
            }
        });

    }

    /**
     * Asks before quitting. Yes ends the game through onGameEnd, and No only plays the click
     * sound.
     */
    private void confirmQuit() {
        try {
            String yes = this.getResources().getString(R.string.yes1);
            String no = this.getResources().getString(R.string.no);
            DialogOption option1 = new DialogOption(yes, new DialogOption.OptionResultListener() {

                @Override
                public void onResult(boolean yes) {

                    session.playSound(AppConfig.clickSound);
                    onGameEnd();
                }
            });

            DialogOption option2 = new DialogOption(no, new DialogOption.OptionResultListener() {

                @Override
                public void onResult(boolean result) {

                    session.playSound(AppConfig.clickSound);
                }
            });

            final ConfirmDialog dgAlert = new ConfirmDialog(this, null,
                    "Are you sure you want to quit?",
                    R.drawable.ic_info_dialog, option1, option2);

            if (!isFinishing()) {
                dgAlert.show();
            }

        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    private void showAdAndExit() {
        runOnUiThread(new Thread() {

            @Override
            public void run() {


                if (adController != null) {
                    adController = InterstitialAdManager.getInstance(BoardActivityKoth.this);

                }
                if (adController != null) {
                    // The "goBackScreen" tag comes back through onMessageHook, which finishes the
                    // activity.
                    adController.showInterstitialAd("goBackScreen");
                }
            }
        });
    }

    /**
     * The value must be an integer string for parseInt. The parsed score is reused by loadBoard
     * after a rebuild.
     */
    private void updateTopScore(final String value) {
        runOnUiThread(new Thread() {

            @Override
            public void run() {
                if (tvMaxWordFound != null) {
                    tvMaxWordFound.setText("Top: " + value);
                    topScore = Integer.parseInt(value);
                }

            }
        });
    }

    /**
     * Writes the number of words found, not the point score, to the "Me:" label on the UI thread.
     */
    private void updateMyScore(final int count) {
        runOnUiThread(new Thread() {

            @Override
            public void run() {
                if (tvMyWordFound != null) {
                    tvMyWordFound.setText("Me: " + count);
                }

            }
        });
    }

    /**
     * Reapplies the theme name and reloads the purchased-hint flag, which is needed after
     * returning to the screen.
     */
    private void refreshTheme() {

        tvBoardTheme.setText(themeName);
        AppConfig.hintPurchased = isHintPurchased();

    }

    /**
     * Marks a word found on the UI thread. It resumes the clock, adds 9000 points for a bonus word
     * or 7000 for a regular one, and colours and strikes the label.
     */
    private void markWordFound(final int position) {
        runOnUiThread(new Thread() {

            @Override
            public void run() {

                try {
                    timerRunning = true;
                    ThemeInfo wInfo = boardView.getBoardInfo().words
                            .get(position);
                    if (wInfo.bonus) {

                        // A bonus word drops its label and shows its real name once found.
                        wordTextViews.get(position).setText(wInfo.name);


                        // Bonus words add 9000 to score, and ordinary words add 7000.
                        lastWordPoints = 9000;

                        score = score + 9000;
                        session.playSound(AppConfig.bonusWordSound);

                    } else {
                        lastWordPoints = 7000;
                        score = score + 7000;

                        // Each regular word plays the next tone, so the fourth regular word uses
                        // toneSounds[3].
                        session.playSound(AppConfig.toneSounds[sfxIndex]);
                        sfxIndex++;

                    }
                    // Here the full word line colour string is used after "#", unlike the trimmed
                    // form used in loadBoard and revealNextWord.
                    wordTextViews.get(position).setTextColor(Color.parseColor(session.isMonochrome() ? "#000000" : "#" + AppConfig.wordLineColors[position]));
                    wordTextViews.get(position).setPaintFlags(wordTextViews.get(position).getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

                } catch (Exception ex) {


                }

            }
        });
    }

    @Override
    public void onGamePaused() {

        runOnUiThread(new Thread() {

            @Override
            public void run() {

                // Finishes with a slide-out transition. Every exit in this class reaches this
                // point.
                finish();
                BoardActivityKoth.this.overridePendingTransition(R.anim.slideinfromleft,
                        R.anim.slideouttoright);


            }
        });
    }

    /**
     * mina is compared with columnLimit, which is in dp. Any excess becomes
     * AppConfig.boardReductionPercent.
     */
    @Override
    public void onScreenHook(final int mina) {

        // Only small screens in portrait shrink the board. With a columnLimit of 40 and mina of
        // 52, the reduction becomes 12 and the board is rebuilt, while a mina of 40 or less
        // changes nothing.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (AppConfig.largeScreen == false) {
                        if (isLandscape == false) {
                            if (columnLimit > 0 && mina > columnLimit) {
                                AppConfig.boardReductionPercent = mina - columnLimit;
                                restartBoard();
                            }
                        }
                    }

                } catch (Exception ex) {
                    WordSearchBaseActivity.logException(ex);
                }
            }
        });
    }

    @Override
    public void onDestroyHook() {

        // The timer is stopped first so no pending tick touches the views that are cleared next.
        Timer timer = this.timer;
        if (timer != null) {
            timer.cancel();

            this.timer = null;

        }


        clearViews();

        boardView = null;

        foundWords = null;


        // The shared board bitmap is recycled and its static reference cleared.
        Bitmap bitmap = AppConfig.boardBitmap;
        if (bitmap != null) {
            bitmap.recycle();
            AppConfig.boardBitmap = null;
        }


        rlScoreTips = null;
        tvScoreTip = null;
        gameBoard = null;

    }

    @Override
    public void onBoardLoaded() {
        runOnUiThread(new Thread() {

            @Override
            public void run() {
                // Wraps the board view in a square container of AppConfig.boardSize pixels and
                // adds it to the board body once per layout.
                if (overlayAdded == false) {
                    RelativeLayout.LayoutParams layoutParams3 = new RelativeLayout.LayoutParams(AppConfig.boardSize, AppConfig.boardSize);
                    RelativeLayout container = new RelativeLayout(BoardActivityKoth.this);


                    container.addView(boardView, layoutParams3);
                    rlBoardBody.addView(container);
                    overlayAdded = true;

                }
            }
        });
    }

    @Override
    public void onWordFound(int wordIndex, int row, int col) {
        // The word count and label update before the word is styled and reported to the session.
        wordsFoundCount++;
        updateMyScore(wordsFoundCount);
        markWordFound(wordIndex);
        reportWordCompleted(AppConfig.selectedWord);

        // all twelve words found: the session is over for this player
        if (wordsFoundCount >= 12) {
            multiplayer.finished = true;
            scheduleGameOverCheck();
        }
    }

    @Override
    public void onSelectionFailed() {

        session.playSound(AppConfig.incorrectWordSound);

    }

    @Override
    public void onAllWordsFound(boolean result) {

        // Stores the board's completion state for dismissBoardPopup and sets the shared completion
        // flag.
        boardFinished = result;
        AppConfig.boardCompleted = true;
    }

    /**
     * Waits 20 seconds on the UI thread. If onSessionOver has not run by then, the game ends, and
     * gameEnded is reset in both cases.
     */
    private void scheduleGameOverCheck() {

        runOnUiThread(new Thread() {

            @Override
            public void run() {

                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {


                    @Override
                    public void run() {

                        if ((!gameEnded)) {
                            onGameEnd();
                        }
                        gameEnded = false;

                    }
                }, 20000L);

            }
        });
    }

    @Override
    public void onHintsGranted(boolean purchased, int hintCount) {
        // Adds the granted hints to the stored count and shows the hint dialog for the target
        // prepareHint chose earlier.
        hintReward = hintCount;
        setHintCount(getHintCount() + hintReward);


        if (!isFinishing()) {
            showHintDialog("ads");
        }

    }

    @Override
    public void init() {
        // The move count restarts each time init runs.
        moveCount = 0;

        if (firstStart) {

            // Without a database helper the board can't load, so the splash screen opens instead.
            if (appStorage.getDbHelper() == null) {

                openSplashScreen();
                return;
            }


            applyThemeColors();
            maybeLoadAd();

        }
    }

    /**
     * Styles the screen and builds the 12 word labels on the UI thread, then loads the board. A
     * second pass one second later measures the free space used for ads and for onScreenHook.
     */
    private void applyThemeColors() {

        runOnUiThread(new Thread() {

            @Override
            public void run() {


                if (session.isBlackBoard()) {

                    // The black board theme recolours the body, the word area and the outer
                    // container. The landscape divider lines match the word colour when grid lines
                    // are off.
                    rlBoardBody.setBackgroundColor(getResources().getColor(R.color.board_black_color));
                    rlBoardWord.setBackgroundColor(getResources().getColor(R.color.board_black_word_color));
                    rlAllContainer.setBackgroundColor(getResources().getColor(R.color.board_black_word_color));
                    if (!session.isGridLines()) {
                        if (isLandscape && vView1 != null && vView2 != null) {
                            vView1.setBackgroundColor(getResources().getColor(R.color.board_black_word_color));
                            vView2.setBackgroundColor(getResources().getColor(R.color.board_black_word_color));
                        }
                    }

                }


                scaleWidth(10);

                boardPadding = scaleHeight(isLandscape ? (AppConfig.largeScreen ? 95 : 78) : 45);

                // Both lists are cleared so that the indices rebuilt below match word indices
                // again.
                wordTextViews.clear();
                wordContainers.clear();
                if (isLandscape) {

                    LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    linearLayoutParams.setMargins(0, 0, 0, scaleWidth(1));

                    int rightMargin = scaleWidth(1);


                    // Landscape uses 6 rows of 2 labels, so the label in row i and column j holds
                    // word i*2+j. Rows 4 and 5 hold words 8 to 11.
                    for (int i = 0; i < 6; i++) {


                        LinearLayout linearLayout1 = new LinearLayout(BoardActivityKoth.this);

                        linearLayout1.setOrientation(LinearLayout.HORIZONTAL);
                        // Rows 4 and 5 get a click listener that does nothing.
                        if (i >= 4) {
                            linearLayout1.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    noOp();
                                }
                            });
                        }
                        for (int j = 0; j < 2; j++) {
                            LinearLayout linearLayout3 = new LinearLayout(BoardActivityKoth.this);
                            linearLayout3.setOrientation(LinearLayout.HORIZONTAL);


                            final TextView tvWordFoundSingle = new TextView(BoardActivityKoth.this);
                            tvWordFoundSingle.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleTextSize(12));
                            if (appStorage != null && appStorage.getUserProgress() != null) {
                                tvWordFoundSingle.setTypeface(appStorage.getUserProgress().boldTypeface, Typeface.BOLD);
                            }

                            LinearLayout.LayoutParams linearLayoutParams44 = new LinearLayout.LayoutParams(scaleWidth((110)), LinearLayout.LayoutParams.WRAP_CONTENT);

                            LinearLayout.LayoutParams linearLayoutParams2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, scaleWidth(30));
                            linearLayoutParams2.setMargins(rightMargin, 0, 0, 0);

                            LinearLayout.LayoutParams linearLayoutParams4 = new LinearLayout.LayoutParams(scaleWidth(100), LinearLayout.LayoutParams.WRAP_CONTENT);
                            linearLayoutParams4.setMargins(scaleWidth((AppConfig.largeScreen ? 1 : 15)), 0, 0, 0);


                            LinearLayout.LayoutParams linearLayoutParams7 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, scaleWidth((28)));
                            linearLayoutParams7.setMargins(rightMargin, 0, 0, scaleWidth(!AppConfig.largeScreen ? 1 : 0));


                            // The last row is 30 scaled units high and the others are 28, since j
                            // is below 2 on every pass.
                            if (i == 5 && j < 2) {
                                linearLayout1.setLayoutParams(linearLayoutParams2);
                            } else {
                                linearLayout1.setLayoutParams(linearLayoutParams7);
                            }


                            linearLayout3.setPadding(scaleWidth(1), 0, scaleWidth(1), 0);
                            linearLayout3.addView(tvWordFoundSingle);
                            wordTextViews.add(tvWordFoundSingle);
                            wordContainers.add(linearLayout3);


                            linearLayout1.addView(linearLayout3, linearLayoutParams4);

                            tvWordFoundSingle.setBackgroundResource(R.drawable.btn_pressed_state_define);

                            final int row = i;
                            tvWordFoundSingle.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {


                                    // In the first four rows a tap opens the pause popup with the
                                    // label's text. In the last two rows a "BONUS" label does
                                    // nothing.
                                    if (row < 4) {
                                        showPausePopup(null, null, null, tvWordFoundSingle.getText().toString());
                                    } else {
                                        if (tvWordFoundSingle.getText().toString().contains("BONUS")) {
                                            noOp();
                                        } else {
                                            showPausePopup(null, null, null, tvWordFoundSingle.getText().toString());
                                        }
                                    }
                                }
                            });
                        }

                        llBoardWord.addView(linearLayout1);


                    }

                    tvBoardTheme.getLayoutParams().width = scaleWidth(90);
                    llKothHint.getLayoutParams().width = scaleWidth(125);
                    ivHint.getLayoutParams().width = scaleWidth(30);
                    ivHint.getLayoutParams().height = scaleWidth(30);
                    llWordFoundImage.getLayoutParams().width = scaleWidth(30);


                } else {

                    // Portrait splits the width into three columns with a left gap each. With a
                    // screen width of 1080 and a gap of 30, each column is (1080 - 90) / 3 = 330
                    // px wide.
                    int wordBoxSize = scaleWidth(10);

                    int validWords = AppConfig.screenWidth - (wordBoxSize * 3);
                    int tempWordsWidth = (validWords / 3);

                    LinearLayout.LayoutParams layoutParams5 = new LinearLayout.LayoutParams(tempWordsWidth, scaleWidth(22));
                    layoutParams5.setMargins(wordBoxSize, 0, 0, scaleWidth(4));

                    // Columns are filled top to bottom, so the label in column i and slot j holds
                    // word i*4+j, and column 2 holds words 8 to 11.
                    for (int i = 0; i < 3; i++) {

                        LinearLayout linearLayout1 = new LinearLayout(BoardActivityKoth.this);

                        linearLayout1.setOrientation(LinearLayout.VERTICAL);

                        for (int j = 0; j < 4; j++) {
                            LinearLayout linearLayout3 = new LinearLayout(BoardActivityKoth.this);
                            linearLayout3.setGravity(Gravity.TOP | Gravity.LEFT);
                            final TextView tvWordFoundSingle = new TextView(BoardActivityKoth.this);
                            tvWordFoundSingle.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleTextSize(12));
                            if (appStorage != null && appStorage.getUserProgress() != null) {
                                tvWordFoundSingle.setTypeface(appStorage.getUserProgress().typeface);
                            }
                            linearLayout3.addView(tvWordFoundSingle);
                            wordTextViews.add(tvWordFoundSingle);
                            wordContainers.add(linearLayout3);
                            linearLayout1.addView(linearLayout3, layoutParams5);
                            tvWordFoundSingle.setBackgroundResource(R.drawable.btn_pressed_state_define);
                            final int row = i;
                            tvWordFoundSingle.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    TextView tvWord = (TextView) view;

                                    // Columns 0 and 1 always open the pause popup. Column 2
                                    // ignores labels that still read "BONUS".
                                    if (row < 2) {
                                        showPausePopup(null, null, null, tvWord.getText().toString());
                                    } else {
                                        if (tvWord.getText().toString().contains("BONUS")) {
                                            noOp();
                                        } else {
                                            showPausePopup(null, null, null, tvWord.getText().toString());
                                        }
                                    }
                                }
                            });
                        }
                        llBoardWord.addView(linearLayout1);
                    }
                    ivHint.getLayoutParams().width = scaleWidth(28);
                    ivHint.getLayoutParams().height = scaleWidth(28);
                }


                rlBoardWord.setPadding(0, scaleWidth(5), 0, 0);
                tvBoardTheme.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleTextSize(12));
                tvThemeTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleTextSize(14));
                tvWordsFound.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleTextSize(14));
                tvMyWordFound.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleTextSize(10));
                tvMaxWordFound.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleTextSize(10));

                // The selection listeners and focus must be set on the new board view before
                // loadBoard fills it.
                boardView.setOnPositionListener(new WordSelection());
                boardView.setOnWordSelectionListener(BoardActivityKoth.this);

                boardView.requestFocus();

                loadBoard();

                scaleWidth(10);
                if (isLandscape && vView1 != null && vView2 != null) {
                    vView1.getLayoutParams().width = scaleHeight(1);
                    vView2.getLayoutParams().height = scaleHeight(1);
                    vView1.getLayoutParams().height = AppConfig.boardSize;
                    vView2.getLayoutParams().width = AppConfig.boardSize;
                }

                int fontSize2 = 18;
                tvScoreTip.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleTextSize(fontSize2));
                if (appStorage.getUserProgress() != null) {
                    tvScoreTip.setTypeface(appStorage.getUserProgress().typeface);
                }


            }
        });

        // The free space is measured one second later, once the new layout exists, and stored in
        // dp.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                columnLimit = 0;
                if (isLandscape) {

                    // Landscape uses the width left beside the board, minus a small scaled margin,
                    // converted to dp.
                    int temp = AppConfig.screenWidth
                            - AppConfig.boardSize;

                    temp -= scaleWidth(2);
                    columnLimit = (int) (temp / Resources.getSystem().getDisplayMetrics().density);
                    maybeLoadAd();

                } else {
                    rlMainContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {


                            // Portrait waits for the first layout pass. With a screen height of
                            // 1920 px, measured parts totalling 1800 px and a density of 3,
                            // columnLimit is 40 dp. The listener removes itself after that first
                            // pass.
                            int tempWordsWidth = AppConfig.screenHeight
                                    - (
                                    rlBoardHeading.getMeasuredHeight() + rlBoardBody.getMeasuredHeight() + rlBoardWord.getMeasuredHeight() + scaleWidth(8));
                            columnLimit = (int) (tempWordsWidth / Resources.getSystem().getDisplayMetrics().density);
                            maybeLoadAd();
                            rlMainContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }
                    });
                }
            }
        }, 1000L);


    }

    private void noOp() {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {


    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Coming back from the background marks the start as not first, so init skips the database
        // check and the first-time ad setup.
        firstStart = false;
        refreshTheme();

    }

    @Override
    public void onPause() {

        super.onPause();


        // Pausing stops the clock and routes later game endings to a direct finish.
        isResumed = false;

        timerRunning = false;

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Views are bound before anything else. The board itself loads later, when
        // applyThemeColors runs from init.
        setContentLayout();


        // No hint carries over from another board.
        AppConfig.hintActive = false;
        AppConfig.activeHintIndex = -1;
        board = getIntent().getStringExtra("board");
        valWord = getIntent().getStringExtra("valWord");
        themeName = getIntent().getStringExtra("themeName");


        adController = InterstitialAdManager.getInstance(this);
        prefs = getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
        setupMultiplayer();
        bannerAdManager = BannerAdManager.getInstance(this);
    }

    @Override
    public void onMessageHook(String code) {

        // Only the "goBackScreen" tag is handled. It closes the board once the ad shown by
        // onGameEnd is done.
        switch (code) {
            case "goBackScreen":
                onGamePaused();
                break;
        }
    }

    @Override
    public void onRewardVideoResult(int data) {
        // A positive reward adds hints, records the date through HintPanel, then picks a target
        // and shows the hint dialog. Zero or less resumes the paused clock.
        if (data > 0) {
            hintReward = data;
            setHintCount(getHintCount() + hintReward);


            new HintPanel(this, null).saveLastDate();

            if (!isFinishing()) {
                prepareHint();
                showHintDialog("ads");
            }
        } else {
            timerRunning = true;
        }
    }

    @Override
    protected void onResume() {

        super.onResume();

        isResumed = true;
        onTitleHook("KOTH Board");

        if (!AppConfig.adsRemoved) {
            new AdsStatusChecker(this);
        }

        Resources res = this.getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        // The resource locale is set to Italian or French to match the language setting, and to
        // English for anything else.
        if (session.getLanguage2().equalsIgnoreCase("it")) {
            conf.locale = new Locale("it");
        } else if (session.getLanguage2().equalsIgnoreCase("fr")) {
            conf.locale = new Locale("fr");
        } else {
            conf.locale = new Locale("en");
        }

        res.updateConfiguration(conf, dm);
        refreshTheme();

        // Asks the session for the current top score, which arrives through onTopScore.
        if (multiplayer != null) {
            multiplayer.sendEvent("getMaxWordOfSession", null, null);

        }
    }

    @Override
    public void onKeyHook(int keyCode, KeyEvent event) {

        // Back closes the board popup when it is visible and otherwise asks whether to quit.
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            if (boardLayout.getVisibility() == View.VISIBLE) {
                dismissBoardPopup(boardFinished);
            } else {
                confirmQuit();
            }
        }
    }
}
