/*
 * Drives the game's home screen: a list of puzzle themes (an expandable list in English, or a
 * recycler of sessions when hasNonEnglishLanguage is true), a story theme list, a resume shortcut,
 * a hint panel, ads, and either a floating tab menu or TV tab buttons. init does its full setup
 * once per instance: billing, ad refresh, intent handling, layout, and a background load of
 * themes. Later calls only refresh the hint panel and the resume shortcut. Navigation goes through
 * the interstitial ad manager: each open method stores its target in a field and passes a tag, and
 * onMessageHook turns that tag into an Intent with a fixed request code. onActivityResult uses
 * those codes and the stored positions to update or drop the finished theme, both in appStorage
 * and in the local copies the adapters show, so the two must stay in the same order.
 */
package com.garnera.wordsearchgame;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.oguzdev.circularfloatingactionmenu.library.FloatingActionButton;
import com.garnera.KOTH.LobbyActivity;
import com.garnera.UserTheme.UserOwnThemeListActivity;
import com.garnera.ads.BannerAdManager;
import com.garnera.ads.InterstitialAdManager;
import com.garnera.ads.NativeAdContainer;
import com.garnera.part.AdsStatusChecker;
import com.garnera.part.ConfirmDialog;
import com.garnera.part.DialogOption;
import com.garnera.part.HintEarnPopup;
import com.garnera.part.HintPanel;
import com.garnera.superwordsearch.GameSession;
import com.garnera.superwordsearch.SWRDBoardActivity;
import com.garnera.superwordsearch.StoryGameCollector;
import com.garnera.superwordsearch.ThemeAdapter;
import com.garnera.superwordsearch.ThemeSync;

import app.games.GoogleSignInHelper;
import app.billing.BillingManager;
import app.core.AppConfig;
import app.board.FileDownloader;
import app.board.StoryInfo;
import app.board.Theme;
import app.games.koth.KothSessionManager;
import app.core.prefs.PrefsHelper;

import java.util.Timer;
import java.util.Vector;

import org.json.JSONObject;

/**
 * Extends WordSearchBaseActivity, from which it inherits the hooks overridden here (init,
 * onMessageHook, onKeyHook, onFocusHook, onDestroyHook and the hint and reward callbacks). It also
 * inherits the appStorage, session and pendingIntent fields that are used throughout without being
 * declared in this class.
 */
public class MainActivity extends WordSearchBaseActivity {

    private TextView tabHeading = null;
    private TextView puzzleEmptyText = null;
    private TextView storyTitle = null;
    private TextView storyRetryText = null;
    private TextView storyEmptyText = null;
    private TextView storyExpireText = null;
    private RelativeLayout headingLayout = null;
    private RelativeLayout mainContainer = null;
    private RelativeLayout adMobLayout = null;
    private RelativeLayout storyTabContainer = null;
    private RelativeLayout storyExpireLayout = null;
    private RelativeLayout bottomDialogView = null;
    private LinearLayout puzzleTabContainer = null;
    private LinearLayout puzzleMainContainer = null;
    private LinearLayout adContainer = null;
    private LinearLayout resumeContainer = null;
    private LinearLayout hintAdLayout = null;
    private LinearLayout hintView = null;
    private ProgressBar fabProgress = null;
    private ImageView logoView = null;
    private Button storyRetryButton = null;
    private Button puzzleRetryButton = null;
    /**
     * Expandable list for English themes, one group per theme in themes. The expanded state of
     * group 0 is saved under popular_theme_open by the listeners set in onCreate, and
     * displayThemeList restores it.
     */
    ExpandableListView themeList = null;
    boolean themeListEnabled = true;
    /**
     * tapLocked and navLocked are both reset to false at the start of every onClick call.
     */
    boolean tapLocked = false;
    boolean navLocked = false;
    /**
     * Created in onCreate with a null second argument and set to null in onDestroyHook.
     */
    public HintPanel hintManager = null;
    private RelativeLayout unusedLayout = null;

    /**
     * The two tab flags are always changed together by selectPuzzleTab and selectStoryTab, so
     * exactly one of them is true after either call. setupFabMenu reads them to choose which
     * sub-button gets the highlighted background, and onMenuOpened reads them to choose which
     * sub-button takes focus.
     */
    private boolean puzzleTabSelected = true;
    private boolean storyTabSelected = false;
    /**
     * Makes init run its full setup only on the first call for this activity instance.
     */
    private boolean firstLaunch = true;


    private com.garnera.ads.BannerAdManager bannerAd = null;
    private Timer retryTimer = null;
    private AlertDialog.Builder alertBuilder = null;
    private AlertDialog alertDialog2 = null;


    private Vector<String> pendingKeys = null;
    /**
     * Copy of appStorage.getPuzzleGroups() used by themeAdapter; positions must match appStorage.
     */
    Vector<Theme> themes = new Vector<>();// stores level data
    /**
     * Copy of appStorage.getSessions(); positions must match it, since selectedPuzzle and
     * completedIndex index both.
     */
    Vector<GameSession> puzzles = new Vector<>();
    private RecyclerView puzzleRecycler = null;
    ThemeAdapter puzzleAdapter = null;
    private LinearLayout puzzleRow1 = null, puzzleRow2 = null,  puzzleRow3 = null;
    private NativeAdContainer nativeAd = null;
    /**
     * openLevelScreen sets all three together. selectedLevel and selectedSubLevel form the level
     * screen's "level|sub" info extra. levelIndex is the theme position that onActivityResult
     * passes to removeCompletedTheme when the board or level screen returns. openFirstPuzzle also
     * sets levelIndex to 0 before opening the board.
     */
    private int levelIndex = 0, selectedLevel = 0, selectedSubLevel = 0;
    StoryThemeAdapter storyAdapter = null;
    /**
     * Copy of appStorage.getThemes() shown by storyAdapter. onActivityResult removes or updates
     * the same position in both vectors, so their order must match.
     */
    Vector<StoryInfo> storyItems = new Vector<StoryInfo>();
    /**
     * Set by openStoryBoard, passed as the story screen's info extra, and parsed back as a list
     * position in onActivityResult.
     */
    private String selectedStory = null;
    /**
     * Counts automatic resyncs after a failed theme sync while the session list is empty; no more
     * than three happen before the retry button is shown.
     */
    int retryCount = 0;
    /**
     * Position of the session opened through gotoSwrdBoard. It is sent as the SWRD board's info
     * extra and used again when request 10009 returns.
     */
    private int selectedPuzzle = 0;
    /**
     * Search position in downloadPuzzlesFrom; it also says which adapter row to redraw.
     */
    int completedIndex = 0;
    /**
     * Holds the last view built by createResumeView; that method returns this field.
     */
    private View resumeView = null;
    /**
     * Set by showKothScreen. handleLoginResult saves the signed-in user into it only when it is
     * not null.
     */
    KothSessionManager kothSession;
    String boardParams;

    /**
     * setupFabMenu builds both of these again after each tab change made from the menu. Many
     * handlers close the menu before navigating, and they show or hide the button around the
     * bottom dialog and at the end of long lists.
     */
    FloatingActionButton fabMenuButton;
    com.oguzdev.circularfloatingactionmenu.library.FloatingActionMenu fabMenu;
    LevelListAdapter themeAdapter;
    RecyclerView storyList;
    public static boolean isTvMode;
    /**
     * The private "MyPrefsFile" preferences; this class uses them only for the popular_theme_open
     * flag.
     */
    SharedPreferences prefs;
    private LinearLayout tvTabBtnContainer, tvTabHome, tvTabStory, tvTabCustom;
    private TextView allCompletedText;
    /**
     * Interstitial manager. Each navigation shows an interstitial with a tag string, and
     * onMessageHook maps that tag to the screen to open.
     */
    InterstitialAdManager adManager;
    /**
     * Set at the start of every init call; displayThemeList logs the milliseconds elapsed since
     * then.
     */
    long startTime;


    //opens the first puzzle
    private void openFirstPuzzle() {
        // Exceptions are logged and swallowed, so a failure here leaves the user on the theme
        // list.
        try {
            // For a non-English language, the adapter loads the session at position 0. Otherwise
            // theme 0 is marked as a loaded room in the adapter, and its board opens through
            // gotoBoardScreen.
            if (hasNonEnglishLanguage()) {
                if (puzzleAdapter != null) {
                    puzzleAdapter.loadTheme(0, null);
                }

            } else {
                levelIndex = 0;
                if (themeAdapter != null) {
                    themeAdapter.markRoomLoaded(0);
                }
                gotoBoardScreen(0);
            }
        } catch (Exception e) {
            WordSearchBaseActivity.logException(e);
        }
    }

    //downloads the given puzzles one after another
    final void downloadPuzzlesFrom(final Vector<Integer> puzzleIds, final int index) {
        try {
            // Each fetch's callback starts the next index from the UI thread, so the ids download
            // one at a time and in order. The chain stops once index passes the end of puzzleIds,
            // the activity is finishing, or the network is gone. A stopped chain is not resumed
            // here.
            StoryGameCollector.CollectCallback res = new StoryGameCollector.CollectCallback() {

                @Override
                public void onCompleted(boolean inserted) {
                    try {
                        if (inserted) {
                            // completedIndex is not reset between ids, so the search for each id
                            // starts at the row where the previous id matched. Example: ids [7, 9]
                            // over sessions with ids [3, 7, 9] match 7 at row 1; the search for 9
                            // then starts at row 1 and stops at row 2. When inserted is false, the
                            // index is left unchanged.
                            for (; completedIndex < appStorage.getSessions().size(); completedIndex++) {
                                if (puzzleIds.get(index) == appStorage.getSessions().get(completedIndex).id) {
                                    // The two lists are bounds-checked separately because puzzles
                                    // is a copy that loadPuzzleThemes refills while this chain
                                    // runs, so it can be shorter than the sessions list.
                                    if (appStorage.getSessions().size() > completedIndex) appStorage.getSessions().get(completedIndex).purchased = true;
                                    if (puzzles.size() > completedIndex) puzzles.get(completedIndex).purchased = true;

                                    break;
                                }
                            }
                        }
                        // The row redraw must run on the UI thread. Starting the next download
                        // from the same Runnable keeps the calls in sequence.
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                if (puzzleAdapter != null && !isFinishing()) puzzleAdapter.notifyItemChanged(completedIndex);
                                downloadPuzzlesFrom(puzzleIds, index + 1);
                            }
                        });
                    } catch (Exception e) {
                        WordSearchBaseActivity.logException(e);
                    }
                }
            };
            // When this guard fails, the chain simply ends. StoryGameCollector receives the
            // current id, a null third argument and the callback built above.
            if (!isFinishing() && puzzleIds.size() > index && isNetworkAvailable()) {
                new StoryGameCollector(this, puzzleIds.get(index), null, res).fetch();
            }
        } catch (Exception e) {
            WordSearchBaseActivity.logException(e);
        }
    }

    //show hint view
    private void showHintView(final boolean earnMode) {
        // This can be called from the loader thread, so all view work is posted to the UI thread.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                try {
                    if (!AppConfig.hintsHidden) {
                        hintView.setVisibility(View.VISIBLE);
                        // Old contents are removed first, so repeated calls replace the panel
                        // rather than stacking a second one. earnMode is true from init and on the
                        // puzzle tab, and false on the story tab.
                        hintView.removeAllViews();
                        hintView.addView(hintManager.createView(false, earnMode));
                    }
                } catch (Exception e) {
                    WordSearchBaseActivity.logException(e);
                }
            }
        });

    }

    private void checkAdsRefresh() {
        // Ads load only when a network is present, statusChecked is false and hint rewards are not
        // locked. An expiry time of zero or less means none was stored, so ads load at once.
        // Otherwise ads load only after that time has passed; for example, an expiry 5000 ms in
        // the future skips the load.
        if (PrefsHelper.isNetworkAvailable(getBaseContext()) && !AppConfig.statusChecked && !AppConfig.hintRewardLocked) {
            if (session.getAdExpireTime() > 0) {
                if (session.getAdExpireTime() - System.currentTimeMillis() <= 0) {
                    loadNativeAds();
                }
            } else {
                loadNativeAds();
            }

        }
    }
    private void updateResumeVisibility() {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                try {
                    // The shortcut is hidden while a review is pending or when no last-played
                    // theme was saved. -999 is the default value meaning nothing was saved. With a
                    // non-English language the key carries the language suffix, matching the keys
                    // that resumeLastPlayed reads.
                    if ((hintManager != null && hintManager.reviewPending) || PrefsHelper.getInt(MainActivity.this, hasNonEnglishLanguage() ? "last_theme_played_swrd_" + session.getLanguage2() : "last_theme_played", -999) == -999) {
                        resumeContainer.setVisibility(View.GONE);
                    } else {
                        resumeContainer.setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {
                    WordSearchBaseActivity.logException(e);
                }
            }
        });
    }
    //loads puzzle themes
    private void loadPuzzleThemes() {
        try {
            // The retry button is hidden at the start of every attempt; only onFailed can show it
            // again.
            if (puzzleRetryButton != null) {
                puzzleRetryButton.setVisibility(View.GONE);
            }
            ThemeSync fi = new ThemeSync(this);
            fi.setCallback(new ThemeSync.ThemeSyncCallback() {


                @Override
                public void onCompleted(boolean created) {
                    // The Thread passed to runOnUiThread is used only as a Runnable. Its run
                    // method executes on the UI thread, and no new thread is started.
                    runOnUiThread(new Thread() {

                        @Override
                        public void run() {
                            try {
                                // Caches are refreshed before puzzles is refilled from
                                // appStorage.getSessions(). This keeps the adapter's copy in the
                                // same order as the sessions that selectedPuzzle and
                                // completedIndex index into.
                                reloadPuzzleData();
                                puzzles.removeAllElements();
                                puzzles.addAll(appStorage.getSessions());
                                if (puzzleAdapter != null) {
                                    puzzleAdapter.notifyDataSetChanged();
                                    if (puzzleAdapter.getItemCount() == 0) {
                                        puzzleEmptyText.setVisibility(View.VISIBLE);
                                    } else {
                                        // The flag is cleared before openFirstPuzzle, so the
                                        // first-install reset runs only once even when this
                                        // callback fires again.
                                        if (PrefsHelper.getBoolean(MainActivity.this, "first_installed", false)) {
                                            PrefsHelper.putBoolean(MainActivity.this, "first_installed", false);
                                            openFirstPuzzle();
                                        }
                                        puzzleEmptyText.setVisibility(View.GONE);

                                    }
                                }
                            } catch (Exception e) {
                                WordSearchBaseActivity.logException(e);
                            }
                        }
                    });
                }

                @Override
                public void onFailed() {
                    runOnUiThread(new Thread() {

                        @Override
                        public void run() {
                            // Failures are retried only while the list is empty. With retryCount
                            // starting at 0, each of the first three failures increments it and
                            // starts another sync; the fourth failure shows the retry button. When
                            // rows are already showing, the button stays hidden.
                            if (puzzleAdapter != null && puzzleAdapter.getItemCount() == 0) {
                                if (retryCount < 3) {
                                    retryCount++;
                                    loadPuzzleThemes();
                                } else {
                                    if (puzzleRetryButton != null) {
                                        puzzleRetryButton.setVisibility(View.VISIBLE);
                                    }
                                }
                            } else {
                                if (puzzleRetryButton != null) {
                                    puzzleRetryButton.setVisibility(View.GONE);
                                }
                            }
                        }
                    });
                }
            });
            fi.start();
        } catch (Exception e) {
            WordSearchBaseActivity.logException(e);

        }

    }


    private void loadStoryThemes() {
        // The downloader is created and started on a new background thread. Its callbacks post
        // back to the UI thread before touching adapters or buttons.
        Thread _stoThread = new Thread() {
            @Override
            public void run() {
                FileDownloader fi = new FileDownloader(MainActivity.this);
                fi.setListener(new FileDownloader.ThemeListener() {


                    @Override
                    public void onCompleted(boolean created) {
                        runOnUiThread(new Thread() {

                            @Override
                            public void run() {
                                // When the download created new data, the adapter is dropped,
                                // because displayStoryList rebuilds the list only while
                                // storyAdapter is null. Otherwise the existing rows are just
                                // redrawn. If the story list was never displayed, nothing happens.
                                if (storyAdapter != null && created) {
                                    storyAdapter = null;
                                    displayStoryList();
                                } else if (storyAdapter != null) {
                                    storyAdapter.notifyDataSetChanged();
                                }
                            }
                        });
                    }

                    @Override
                    public void onError() {
                        runOnUiThread(new Thread() {

                            @Override
                            public void run() {
                                // The retry button appears only when the failed download left the
                                // story list empty.
                                if (storyAdapter != null) {
                                    if (storyAdapter.getItemCount() == 0) {
                                        storyRetryButton.setVisibility(View.VISIBLE);
                                    } else {
                                        storyRetryButton.setVisibility(View.GONE);
                                    }
                                }
                            }
                        });
                    }
                });
                fi.startFetch();
            }
        };
        _stoThread.start();
    }

    //initialize layout prms
    private void setupLayout() {
        BitmapDrawable drawable = (BitmapDrawable) getResources().getDrawable(R.drawable.logo);
        drawable.getBitmap().getHeight();
        drawable.getBitmap().getWidth();
        scaleHeight(25);
        // Sizes are derived from the screen width through scaleWidth and scaleTextSize, so the
        // logo, hint margins and padding keep their proportions across screens.
        logoView.getLayoutParams().height = scaleWidth(16);
        logoView.getLayoutParams().width = scaleWidth(160);
        RelativeLayout.LayoutParams hintParams = (RelativeLayout.LayoutParams)hintView.getLayoutParams();
        hintParams.setMargins(scaleWidth(10), scaleWidth(10), scaleWidth(10), 0);
        hintView.setLayoutParams(hintParams);
        puzzleMainContainer.setPadding(0, scaleWidth(10), 0, scaleWidth(5));
        tabHeading.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleTextSize(16));
        // getUserProgress can return null; in that case the heading keeps its default typeface.
        if (appStorage.getUserProgress() != null) {
            tabHeading.setTypeface(appStorage.getUserProgress().typeface);
        }
        allCompletedText.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleTextSize(12));
        allCompletedText.setPadding(scaleWidth(12), 0 , scaleWidth(12), 0);
        RelativeLayout rlThemeContainer = (RelativeLayout)findViewById(R.id.rlThemeContainer);
        RelativeLayout rlSWRDContainer = (RelativeLayout)findViewById(R.id.rlSWRDContainer);
        // Non-English languages show the session recycler container instead of the theme list.
        // puzzleEmptyText and puzzleRetryButton are assigned only on this path, and the retry
        // button is wired to this activity's onClick.
        if (hasNonEnglishLanguage()) {
            rlThemeContainer.setVisibility(View.GONE);
            rlSWRDContainer.setVisibility(View.VISIBLE);
            puzzleEmptyText = (TextView) findViewById(R.id.tvSWRDContainer);
            puzzleRetryButton = (Button) findViewById(R.id.btnSWRDThemeRetry);
            puzzleRetryButton.setOnClickListener(this);
        } else {
            rlThemeContainer.setVisibility(View.VISIBLE);
            rlSWRDContainer.setVisibility(View.GONE);
        }
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)resumeContainer.getLayoutParams();
        params.setMargins(scaleWidth(5), 0, scaleWidth(5), 0);
        resumeContainer.setLayoutParams(params);
        // The resume shortcut is rebuilt on every call, and createResumeView replaces resumeView.
        resumeContainer.removeAllViews();
        resumeContainer.addView(createResumeView());
        // TV gets fixed tab buttons with the current tab preselected; other devices get the
        // floating menu instead.
        if (AppConfig.isTv) {
            tvTabBtnContainer.setVisibility(View.VISIBLE);
            if (puzzleTabSelected) {
                tvTabHome.setSelected(true);
            } else {
                tvTabStory.setSelected(true);
            }
        } else {
            setupFabMenu();
        }


    }
    private void animateFabIcon(final boolean hide) {
        try {
            // Shows the progress background by scaling it from 0 to 1, or hides it by scaling from
            // 1 to 0. Both run for 400 ms around a pivot at 40% across and 50% down the parent.
            // fillAfter keeps the final scale. The view is made VISIBLE first in both cases so the
            // hide animation can be seen, and after a hide it is set to GONE when the animation
            // ends.
            ScaleAnimation scaleIn = new ScaleAnimation(0, 1, 0, 1, Animation.RELATIVE_TO_PARENT, 0.4f, Animation.RELATIVE_TO_PARENT, 0.5f);
            if (hide) {
                scaleIn = new ScaleAnimation(1, 0, 1, 0, Animation.RELATIVE_TO_PARENT, 0.4f, Animation.RELATIVE_TO_PARENT, 0.5f);
            }
            scaleIn.setDuration(400);
            scaleIn.setFillAfter(true);
            scaleIn.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (hide) {
                        fabProgress.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            fabProgress.setVisibility(View.VISIBLE);
            fabProgress.startAnimation(scaleIn);
        } catch (Exception e) {
            WordSearchBaseActivity.logException(e);
        }
    }

    private void setupFabMenu() {
        // Sizes come from dimension resources as pixel offsets. The menu is rebuilt from scratch
        // on each call, and the tab handlers detach the old button before calling again.
        int fabOffsetSize = getResources().getDimensionPixelOffset(R.dimen.fab_action_button_size);
        int actionMargin = getResources().getDimensionPixelOffset(R.dimen.action_button_margin);
        int fabIconSize =  getResources().getDimensionPixelOffset(R.dimen.fab_action_content_size);
        int fabMenuRadius =  getResources().getDimensionPixelOffset(R.dimen.fab_action_menu_radius);
        int fabSubButtonSize = getResources().getDimensionPixelOffset(R.dimen.fab_action_sub_button_size);
        int fabSubButtonIconSize = getResources().getDimensionPixelOffset(R.dimen.fab_action_sub_button_icon_size);
        int fabSubButtonContentMargin = getResources().getDimensionPixelOffset(R.dimen.fab_action_sub_content_margin);
        final ImageView fabIconNew = new ImageView(this);
        fabIconNew.setImageDrawable(getResources().getDrawable(R.drawable.ic_fab_action));
        com.oguzdev.circularfloatingactionmenu.library.FloatingActionButton.LayoutParams fabIconNewParams = new com.oguzdev.circularfloatingactionmenu.library.FloatingActionButton.LayoutParams(fabOffsetSize, fabOffsetSize);
        fabIconNewParams.setMargins(actionMargin,
                actionMargin,
                actionMargin,
                actionMargin);
        fabIconNew.setLayoutParams(fabIconNewParams);

        com.oguzdev.circularfloatingactionmenu.library.FloatingActionButton.LayoutParams fabIconNewContentParams = new com.oguzdev.circularfloatingactionmenu.library.FloatingActionButton.LayoutParams(fabIconSize, fabIconSize);
        fabMenuButton = new com.oguzdev.circularfloatingactionmenu.library.FloatingActionButton.Builder(this)
                .setContentView(fabIconNew, fabIconNewContentParams)
                .setBackgroundDrawable(R.drawable.fab_action_selector)
                .setPosition(5)
                .setLayoutParams(fabIconNewParams)
                .build();

        // Two builders provide the two backgrounds. itemHome's sub-action selector is the normal
        // look, and itemPuzzle's action selector marks the active tab.
        com.oguzdev.circularfloatingactionmenu.library.SubActionButton.Builder itemHome = new com.oguzdev.circularfloatingactionmenu.library.SubActionButton.Builder(this);
        itemHome.setBackgroundDrawable(getResources().getDrawable(R.drawable.fab_sub_action_selector));

        com.oguzdev.circularfloatingactionmenu.library.SubActionButton.Builder itemPuzzle = new com.oguzdev.circularfloatingactionmenu.library.SubActionButton.Builder(this);
        itemPuzzle.setBackgroundDrawable(getResources().getDrawable(R.drawable.fab_action_selector));

        FrameLayout.LayoutParams itemSubIconsLayoutParams = new FrameLayout.LayoutParams(fabSubButtonSize, fabSubButtonSize);
        FrameLayout.LayoutParams itemSubIconsContentParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        itemSubIconsContentParams.setMargins(fabSubButtonContentMargin,
                fabSubButtonContentMargin,
                fabSubButtonContentMargin,
                fabSubButtonContentMargin);
        itemHome.setLayoutParams(itemSubIconsLayoutParams);
        itemPuzzle.setLayoutParams(itemSubIconsLayoutParams);

        LinearLayout.LayoutParams contentImageParams = new LinearLayout.LayoutParams(fabSubButtonIconSize, fabSubButtonIconSize);
        contentImageParams.gravity = Gravity.CENTER;

        LinearLayout.LayoutParams contentTextParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        contentTextParams.gravity = Gravity.CENTER;

        //Header
        ImageView iconHeader = new ImageView(this);
        iconHeader.setImageDrawable(getResources().getDrawable(R.drawable.ic_home_back));
        iconHeader.setLayoutParams(contentImageParams);

        TextView homeTabname = new TextView(this);
        homeTabname.setLayoutParams(contentTextParams);
        homeTabname.setText("HOME");
        homeTabname.setTextColor(Color.parseColor("#FFFFFF"));
        homeTabname.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleTextSize(8));

        LinearLayout tabButton = new LinearLayout(this);
        tabButton.setOrientation(LinearLayout.VERTICAL);
        tabButton.addView(iconHeader);
        tabButton.addView(homeTabname);

        //Help
        ImageView itemIconHelp = new ImageView(this);
        itemIconHelp.setImageDrawable(getResources().getDrawable(R.drawable.ic_fab_puzzle));
        itemIconHelp.setLayoutParams(contentImageParams);

        TextView puzzleTabName = new TextView(this);
        puzzleTabName.setLayoutParams(contentTextParams);
        puzzleTabName.setText("GAMES");
        puzzleTabName.setTextColor(Color.parseColor("#FFFFFF"));
        puzzleTabName.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleTextSize(8));

        LinearLayout tabButtonHelp = new LinearLayout(this);
        tabButtonHelp.setOrientation(LinearLayout.VERTICAL);
        tabButtonHelp.addView(itemIconHelp);
        tabButtonHelp.addView(puzzleTabName);


        //Story
            ImageView iconStory = new ImageView(this);
            iconStory.setImageDrawable(getResources().getDrawable(R.drawable.ic_fab_story));
            iconStory.setLayoutParams(contentImageParams);

            TextView storyTabName = new TextView(this);
            storyTabName.setLayoutParams(contentTextParams);
            storyTabName.setText("STORY");
            storyTabName.setTextColor(Color.parseColor("#FFFFFF"));
            storyTabName.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleTextSize(8));

            LinearLayout tabButtonStory = new LinearLayout(this);
            tabButtonStory.setOrientation(LinearLayout.VERTICAL);
            tabButtonStory.addView(iconStory);
            tabButtonStory.addView(storyTabName);

        //KOTH
        ImageView iconKoth = new ImageView(this);
        iconKoth.setImageDrawable(getResources().getDrawable(R.drawable.ic_fab_koth));
        iconKoth.setLayoutParams(contentImageParams);

        TextView kothTabName = new TextView(this);
        kothTabName.setLayoutParams(contentTextParams);
        kothTabName.setText("KOTH");
        kothTabName.setTextColor(Color.parseColor("#FFFFFF"));
        kothTabName.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleTextSize(8));

        LinearLayout tabButtonKoth = new LinearLayout(this);
        tabButtonKoth.setOrientation(LinearLayout.VERTICAL);
        tabButtonKoth.addView(iconKoth);
        tabButtonKoth.addView(kothTabName);

        //Custom User
        ImageView iconCustom = new ImageView(this);
        iconCustom.setImageDrawable(getResources().getDrawable(R.drawable.ic_fab_user_puzzle));
        iconCustom.setLayoutParams(contentImageParams);

        TextView customTabName = new TextView(this);
        customTabName.setLayoutParams(contentTextParams);
        customTabName.setText("CUSTOM");
        customTabName.setTextColor(Color.parseColor("#FFFFFF"));
        customTabName.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleTextSize(8));

        LinearLayout tabButtonCustom = new LinearLayout(this);
        tabButtonCustom.setOrientation(LinearLayout.VERTICAL);
        tabButtonCustom.addView(iconCustom);
        tabButtonCustom.addView(customTabName);


        // Builders are reused: each build() takes the content view set just before it, so
        // setContentView must come before every build.
        final com.oguzdev.circularfloatingactionmenu.library.SubActionButton itemIconHome = itemHome.setContentView(tabButton).build();
        // The active tab's button is built with the itemPuzzle builder, and every other button
        // with itemHome. Example: with the puzzle tab selected on a phone, Games uses itemPuzzle
        // and Story uses itemHome; after switching to Story, the menu is rebuilt and the choice
        // flips. On TV, both use itemHome.
        final com.oguzdev.circularfloatingactionmenu.library.SubActionButton itemIconPuzzle = (puzzleTabSelected && !AppConfig.isTv ? itemPuzzle : itemHome).setContentView(tabButtonHelp).build();

        final com.oguzdev.circularfloatingactionmenu.library.SubActionButton itemIconStory = (!storyTabSelected || AppConfig.isTv ? itemHome : itemPuzzle).setContentView(tabButtonStory).build();

        final com.oguzdev.circularfloatingactionmenu.library.SubActionButton itemIconKoth  = itemHome.setContentView(tabButtonKoth).build();
        final com.oguzdev.circularfloatingactionmenu.library.SubActionButton itemIconCustom = itemHome.setContentView(tabButtonCustom).build();

        // Sub-buttons get generated ids so they can name each other as focus neighbours on TV.
        if (AppConfig.isTv) {

            itemIconHome.setFocusable(true);
            itemIconPuzzle.setFocusable(true);
            itemIconStory.setFocusable(true);
            itemIconKoth.setFocusable(true);
            itemIconCustom.setFocusable(true);

            itemIconHome.setId(View.generateViewId());
            itemIconPuzzle.setId(View.generateViewId());
            itemIconStory.setId(View.generateViewId());
            itemIconKoth.setId(View.generateViewId());
            itemIconCustom.setId(View.generateViewId());

            // Focus neighbours are set when a button gains focus. Moving right goes Home, Games,
            // Story, KOTH, Custom and back to Home, and moving left runs the same ring backwards.
            View.OnFocusChangeListener fl = new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        if (v == itemIconHome) {
                            itemIconHome.setNextFocusLeftId(itemIconCustom.getId());
                            itemIconHome.setNextFocusUpId(itemIconPuzzle.getId());
                            itemIconHome.setNextFocusRightId(itemIconPuzzle.getId());
                            itemIconHome.setNextFocusDownId(itemIconCustom.getId());
                        } else if (v == itemIconPuzzle) {
                            itemIconPuzzle.setNextFocusLeftId(itemIconHome.getId());
                            itemIconPuzzle.setNextFocusUpId(itemIconStory.getId());
                            itemIconPuzzle.setNextFocusRightId(itemIconStory.getId());
                            itemIconPuzzle.setNextFocusDownId(itemIconHome.getId());
                        } else if (v == itemIconStory) {
                            itemIconStory.setNextFocusLeftId(itemIconPuzzle.getId());
                            itemIconStory.setNextFocusUpId(itemIconKoth.getId());
                            itemIconStory.setNextFocusRightId(itemIconKoth.getId());
                            itemIconStory.setNextFocusDownId(itemIconKoth.getId());
                        } else if (v == itemIconKoth) {
                            itemIconKoth.setNextFocusLeftId(itemIconStory.getId());
                            itemIconKoth.setNextFocusUpId(itemIconStory.getId());
                            itemIconKoth.setNextFocusRightId(itemIconCustom.getId());
                            itemIconKoth.setNextFocusDownId(itemIconCustom.getId());
                        } else if (v == itemIconCustom) {
                            itemIconCustom.setNextFocusLeftId(itemIconKoth.getId());
                            itemIconCustom.setNextFocusUpId(itemIconKoth.getId());
                            itemIconCustom.setNextFocusRightId(itemIconHome.getId());
                            itemIconCustom.setNextFocusDownId(itemIconHome.getId());
                        }
                    }
                }
            };

            itemIconHome.setOnFocusChangeListener(fl);
            itemIconPuzzle.setOnFocusChangeListener(fl);
            itemIconStory.setOnFocusChangeListener(fl);
            itemIconKoth.setOnFocusChangeListener(fl);
            itemIconCustom.setOnFocusChangeListener(fl);
        }

        // the KOTH button is built but not added to the menu
        com.oguzdev.circularfloatingactionmenu.library.FloatingActionMenu tempFabMenu = new com.oguzdev.circularfloatingactionmenu.library.FloatingActionMenu.Builder(this)
                .addSubActionView(itemIconHome)
                .addSubActionView(itemIconPuzzle)
                .addSubActionView(itemIconStory)
                .addSubActionView(itemIconCustom)
                .setRadius(fabMenuRadius)
                .setEndAngle(360)
                .attachTo(fabMenuButton)
                .build();

        // The built menu is kept in fabMenu so other handlers can check isOpen and close it.
        fabMenu = tempFabMenu;
        tempFabMenu.setStateChangeListener(new com.oguzdev.circularfloatingactionmenu.library.FloatingActionMenu.MenuStateChangeListener() {
            @Override
            public void onMenuOpened(com.oguzdev.circularfloatingactionmenu.library.FloatingActionMenu menu) {
                // Opening turns the icon to 180 degrees and closing turns it back to 0. On open,
                // focus goes to the current tab's button. The progress background is scaled in on
                // open and out on close.
                fabIconNew.setRotation(180);
                PropertyValuesHolder pvhRotation = PropertyValuesHolder.ofFloat(View.ROTATION, 180);
                ObjectAnimator animation = ObjectAnimator.ofPropertyValuesHolder(fabIconNew, pvhRotation);
                animation.start();
                if (puzzleTabSelected) {
                    itemIconPuzzle.requestFocus();
                } else if (storyTabSelected) {
                    itemIconStory.requestFocus();
                }
                animateFabIcon(false);
            }

            @Override
            public void onMenuClosed(com.oguzdev.circularfloatingactionmenu.library.FloatingActionMenu menu) {
                fabIconNew.setRotation(0);
                PropertyValuesHolder pvhRotation = PropertyValuesHolder.ofFloat(View.ROTATION, 0);
                ObjectAnimator animation = ObjectAnimator.ofPropertyValuesHolder(fabIconNew, pvhRotation);
                animation.start();
                animateFabIcon(true);
            }
        });

        itemIconHome.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Each sub-button closes the menu first, with animation, before acting.
                if (fabMenu != null) fabMenu.close(true);
                goBackScreen();
            }
        });

        itemIconPuzzle.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (fabMenu != null) fabMenu.close(true);
                // The menu is rebuilt only when the tab actually changed, so the highlighted
                // background moves to the new tab. Detaching the old button before setupFabMenu
                // builds a new one leaves a single button attached.
                if (selectPuzzleTab()) {
                    if (fabMenuButton != null) fabMenuButton.detach();
                    setupFabMenu();
                }
            }
        });

        itemIconStory.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (fabMenu != null) fabMenu.close(true);
                if (selectStoryTab()) {
                    if (fabMenuButton != null) fabMenuButton.detach();
                    setupFabMenu();
                }
            }
        });

        itemIconKoth.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (fabMenu != null) fabMenu.close(true);
                // On TV devices, KOTH is refused with a toast.
                if (isTvDevice()) {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.function_not_support_android_tv), Toast.LENGTH_SHORT).show();
                } else {
                    showKothScreen();
                }
            }
        });

        itemIconCustom.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (fabMenu != null) fabMenu.close(true);
                openUserThemes();
            }
        });

    }
    //reloads puzzle data
    private void reloadPuzzleData() {
        try {
            // Refreshes themes, then levels, then progress. Because they share one try block, a
            // failure in one is logged and the remaining refreshes are skipped.
            appStorage.getGameConfig().refreshThemes();
            appStorage.getGameConfig().refreshLevels();
            appStorage.getGameConfig().refreshProgress();
        } catch (Exception e) {
            WordSearchBaseActivity.logException(e);
        }
    }

    //clears and reloads story data
    private void clearStoryData() {
        // Empties the cached data and the story theme vector and deletes expired stories, then has
        // the database load stories again. displayStoryList copies appStorage.getThemes() right
        // after this call.
        if (appStorage.getCachedData() != null && appStorage.getCachedData().size() > 0) {
            appStorage.getCachedData().clear();

        }
        appStorage.getDbAccess().deleteExpired();
        if (appStorage.getThemes() != null && appStorage.getThemes().size() > 0) {
            appStorage.getThemes().removeAllElements();


        }
        appStorage.getDbAccess().loadStories();
    }
    //shows theme list
    private void displayThemeList() {
        // This can run from the loader thread, so all list setup is posted to the UI thread. A new
        // adapter is created on every call.
        runOnUiThread(new Thread() {

            @Override
            public void run() {
                try {
                    onTitleHook("Themes");
                    hintView.setVisibility(View.VISIBLE);
                    if (hasNonEnglishLanguage()) {

                        // Non-English path: puzzles is refilled from appStorage.getSessions()
                        // before a new ThemeAdapter is attached to the session recycler.
                        puzzles.removeAllElements();
                        puzzles.addAll(appStorage.getSessions());
                        puzzleAdapter = new ThemeAdapter(MainActivity.this, puzzles);
                        LinearLayoutManager llm = new LinearLayoutManager(MainActivity.this);
                        llm.setOrientation(RecyclerView.VERTICAL);
                        puzzleRecycler = (RecyclerView) findViewById(R.id.rvSWRDPuzzle);
                        puzzleRecycler.setLayoutManager(llm);
                        puzzleRecycler.setAdapter(puzzleAdapter);
                        if (puzzleAdapter.getItemCount() == 0) {

                            puzzleEmptyText.setVisibility(View.VISIBLE);
                        } else {

                            puzzleEmptyText.setVisibility(View.GONE);
                        }
                        puzzleRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
                            @Override
                            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                                super.onScrolled(recyclerView, dx, dy);

                                // In a list of more than 10 rows that cannot scroll further down,
                                // the menu is closed and the button hidden. Otherwise the button
                                // shows, unless the bottom dialog is open. Example: 12 rows
                                // scrolled to the end hide it, while 8 rows never do.
                                if (puzzleAdapter.getItemCount() > 10 && !recyclerView.canScrollVertically(1)) {
                                    if (fabMenu != null && fabMenu.isOpen()) {
                                        fabMenu.close(true);
                                    }
                                    if (fabMenuButton != null)
                                        fabMenuButton.setVisibility(View.GONE);
                                } else {
                                    if (fabMenuButton != null) {
                                        if (bottomDialogView.getVisibility() == View.VISIBLE) {
                                            fabMenuButton.setVisibility(View.GONE);
                                        } else {
                                            fabMenuButton.setVisibility(View.VISIBLE);
                                        }
                                    }
                                }
                            }

                        });
                    } else {

                        themes.removeAllElements();
                        themes.addAll(appStorage.getPuzzleGroups());
                        themeAdapter = new LevelListAdapter(MainActivity.this, themes);
                        themeList.setAdapter(themeAdapter);
                        themeList.setLayerType(View.LAYER_TYPE_HARDWARE, new Paint());
                        themeList.setDividerHeight(0);
                        themeList.setSmoothScrollbarEnabled(true);
                        themeAdapter.notifyDataSetChanged();

                        // This is the English counterpart of the first-install check in
                        // loadPuzzleThemes.
                        if (PrefsHelper.getBoolean(MainActivity.this, "first_installed", false)) {
                            PrefsHelper.putBoolean(MainActivity.this, "first_installed", false);
                            openFirstPuzzle();
                        }

                        // Group 0 is expanded again when its open state was saved, restoring the
                        // state written by the expand and collapse listeners in onCreate.
                        if (AppConfig.popularThemeEnabled && prefs.getBoolean("popular_theme_open", false)) {
                            themeList.expandGroup(0);
                        }


                        themeList.setOnScrollListener(new AbsListView.OnScrollListener() {
                            @Override
                            public void onScrollStateChanged(AbsListView absListView, int i) {
                            }

                            @Override
                            public void onScroll(AbsListView absListView, int i, int i1, int i2) {
                                try {
                                    // Same end-of-list rule as the session recycler, counted by
                                    // groups; exceptions while scrolling are ignored.
                                    if (themeAdapter != null && themeAdapter.getGroupCount() > 10 && !absListView.canScrollVertically(1)) {
                                        if (fabMenu != null && fabMenu.isOpen()) {
                                            fabMenu.close(true);
                                        }
                                        if (fabMenuButton != null)
                                            fabMenuButton.setVisibility(View.GONE);
                                    } else {
                                        if (fabMenuButton != null) {
                                            if (bottomDialogView.getVisibility() == View.VISIBLE) {
                                                fabMenuButton.setVisibility(View.GONE);
                                            } else {
                                                fabMenuButton.setVisibility(View.VISIBLE);
                                            }
                                        }
                                    }
                                } catch (Exception e) {
                                }
                            }
                        });
                    }

                    // Logs the time from the start of init to the end of this list setup.
                    logEvent("Display Theme List Time Taken", String.valueOf(System.currentTimeMillis() - startTime));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
    //displays story content list
    private void displayStoryList() {
        try {
            // Expired stories are counted against the current time in seconds. One expired story
            // uses the singular message, more pass the count into the plural message, and none
            // hides the banner.
            AppConfig.expiredStoryCount = appStorage.getDbAccess().countExpired(System.currentTimeMillis() / 1000);
            if (AppConfig.expiredStoryCount > 0) {
                storyExpireLayout.setVisibility(View.VISIBLE);
                if (AppConfig.expiredStoryCount == 1) {
                    storyExpireText.setText(getResources().getString(R.string.stories_expired));
                } else {
                    storyExpireText.setText(getResources().getString(R.string.stories_expired_multi, "" + AppConfig.expiredStoryCount));
                }
            } else {
                storyExpireLayout.setVisibility(View.GONE);
            }
            // The list is rebuilt only while storyAdapter is null, which means the first time or
            // after loadStoryThemes dropped it; otherwise only the expiry banner is refreshed. A
            // rebuild clears and reloads story data, then copies appStorage.getThemes() into
            // storyItems so that positions line up.
            if (storyAdapter == null) {
                clearStoryData();
                storyItems.removeAllElements();
                storyItems.addAll(appStorage.getThemes());
                storyAdapter = new StoryThemeAdapter(this, storyItems);
                storyList.setAdapter(storyAdapter);
                storyAdapter.notifyDataSetChanged();
                if (storyAdapter.getItemCount() == 0) {

                    storyEmptyText.setVisibility(View.VISIBLE);
                } else {

                    storyEmptyText.setVisibility(View.GONE);
                }
                storyList.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                        super.onScrolled(recyclerView, dx, dy);

                        // Same end-of-list rule as the puzzle lists, except that the bottom
                        // dialog's visibility is not checked here.
                        if (storyAdapter.getItemCount() > 10 && !recyclerView.canScrollVertically(1)) {
                            if (fabMenu != null && fabMenu.isOpen()) {
                                fabMenu.close(true);
                            }
                            if (fabMenuButton != null) fabMenuButton.setVisibility(View.GONE);
                        } else {
                            if (fabMenuButton != null) fabMenuButton.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure while building the story list sends the user to the splash screen.
            openSplashScreen();
        }


    }
    private void goBackScreen() {
        // Sets skipPause, as every interstitial-driven navigation in this class does. With no ad
        // manager, the activity finishes directly. With one, the manager is fetched again and the
        // close happens through the ad tag.
        AppConfig.skipPause = true;
        if (adManager != null) adManager =  InterstitialAdManager.getInstance(this);
        if (adManager != null) {
            // The "goBackScreen" tag matches the onMessageHook branch that finishes the activity.
            adManager.showInterstitialAd("goBackScreen");
        } else {
            finish();
        }
    }

    private void goLobbyScreen() {
        AppConfig.skipPause = true;
        if (adManager != null) adManager =  InterstitialAdManager.getInstance(this);
        // Unlike goBackScreen, this opens nothing when adManager is null.
        if (adManager != null) {
            adManager.showInterstitialAd("goLobbyScreen");
        }

    }

    //opens the board for a level
    private void gotoBoardScreen(int levelno) {
        // boardParams is "level|1|0": opening level 0 gives "0|1|0". onMessageHook passes it to the
        // board screen as the "info" extra.
        boardParams = levelno + "|1|0";
        AppConfig.skipPause = true;
        if (adManager != null) adManager =  InterstitialAdManager.getInstance(this);
        // The tag given to show() is the same key that onMessageHook switches on; when adManager is
        // null nothing opens.
        if (adManager != null) {
            adManager.showInterstitialAd("gotoBoardActivity");

        }
    }
    //resumes last played level
    private void resumeLastPlayed() {
        // Non-English: the saved session id is searched for in appStorage.getSessions(), and
        // position 0 is used when no session has that id. English: -11 marks a theme id that is
        // not in the current groups, and then nothing opens; a match is marked loaded and its
        // level screen opened at sub-level 0. Any exception sends the user to the splash screen.
        try {
            if (hasNonEnglishLanguage()) {
                int theme = PrefsHelper.getInt(this, "last_theme_played_swrd_" + session.getLanguage2(), -999);
                if (theme != -999 && appStorage != null) {
                    int themePos = 0;
                    for (int i = 0; i < appStorage.getSessions().size(); i++) {
                        if (appStorage.getSessions().get(i).id == theme) {
                            themePos = i;
                            break;
                        }
                    }
                    gotoSwrdBoard(themePos);
                }
            } else {
                int theme = PrefsHelper.getInt(this, "last_theme_played", -999);


                if (theme != -999 && appStorage != null) {
                    int themePos = -11;
                    for (int i = 0; i < appStorage.getPuzzleGroups().size(); i++) {
                        if (appStorage.getPuzzleGroups().get(i).id == theme) {
                            themePos = i;
                            break;
                        }
                    }
                    if (themePos != -11) {
                        if (themeAdapter != null) {
                            themeAdapter.markRoomLoaded(themePos);
                        }
                        openLevelScreen(themePos, 0);
                    }
                }
            }
        } catch (Exception e) {
            openSplashScreen();
        }

    }
    private void handleLoginResult(JSONObject result) {
        try {
            // optString returns an empty string for a key that is absent, so absent fields are
            // saved as empty strings. The finally block dismisses the loading dialog whether or
            // not saving succeeds.
            String name = result.optString("name");
            String email = result.optString("email");
            String token = result.optString("token");
            if (kothSession != null) {
                kothSession.saveUser(token, email, name);
            }
            goLobbyScreen();
        } catch (Exception e) {
            WordSearchBaseActivity.logException(e);
        } finally {
            dismissLoadingDialogOnUi();
        }
    }
    //loads all data for theme/ story display
    private void loadAllData() {
        // Loading runs on a new background thread; displayThemeList, showHintView and
        // updateResumeVisibility post their view work to the UI thread. English themes are cleared
        // and reloaded from the database first, while non-English refreshes the session caches.
        // The loading dialog shown by init is dismissed at the end, and exceptions are dropped
        // silently.
        Thread _dsAThread = new Thread() {

            @Override
            public void run() {
                try {
                    if (hasNonEnglishLanguage()) {
                        reloadPuzzleData();
                    } else {
                        appStorage.getPuzzleGroups().removeAllElements();
                        appStorage.getDbHelper().loadThemes();
                    }
                    displayThemeList();

                    showHintView(true);

                    updateResumeVisibility();
                    dismissLoadingDialogOnUi();
                } catch (Exception e) {

                }
            }
        };
        _dsAThread.start();
    }
    //loads new puzzles list
    private void loadPuzzleData() {
        // Runs only with a network and a non-English language. completedIndex is reset to 0 before
        // the download chain starts, and the theme sync runs alongside the chain.
        if (isNetworkAvailable()) {
            if (hasNonEnglishLanguage()) {
                final Vector<Integer> puzzleIds = appStorage.getGameConfig().getPendingPuzzleIds();
                completedIndex = 0;
                downloadPuzzlesFrom(puzzleIds, 0);
                loadPuzzleThemes();
            }
        }
    }
    //removes a finished theme from the list or updates its progress
    private void removeCompletedTheme(final int index) {
        this.runOnUiThread(new Thread() {
            @Override
            public void run() {
                try {
                    // index is the theme's position in both appStorage.getPuzzleGroups() and
                    // themes. A theme that isFinishedThemeHidden accepts is removed from both at
                    // that position; otherwise both get the new solved percent. Either way, the
                    // adapter is redrawn on the UI thread.
                    int themeId = appStorage.getPuzzleGroups().get(index).id;
                    int solvedPercent = appStorage.getDbHelper().getSolvedPercent(themeId);
                    if (isFinishedThemeHidden(solvedPercent)) {
                        appStorage.getPuzzleGroups().remove(index);
                        themes.remove(index);
                    } else {
                        appStorage.getPuzzleGroups().get(index).solvedPercent = solvedPercent;
                        themes.get(index).solvedPercent = solvedPercent;
                    }
                    // Integer.valueOf makes this remove the element equal to index rather than, on
                    // a list, the element at that position.
                    LevelListAdapter.loadedRooms.remove(Integer.valueOf(index));
                    if (themeAdapter != null) themeAdapter.notifyDataSetChanged();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
    //clears views
    private void clearViewRefs() {
        storyEmptyText = null;
        storyExpireText = null;
        headingLayout = null;
        logoView = null;
    }

    //selects puzzle tab
    private boolean selectPuzzleTab() {
        // Returns true only when the tab changes, which tells the menu handlers to rebuild the
        // menu; selecting the current tab changes nothing.
        if (!puzzleTabSelected) {
            puzzleTabSelected = true;
            storyTabSelected = false;
            onTitleHook("Themes");
            switchTab(true);
            return true;
        } else {
            return false;
        }
    }
    //refreshes story list
    private void refreshStoryTab() {
        // Shows what is stored now, then starts a download that redraws or rebuilds the list when
        // it finishes.
        displayStoryList();
        loadStoryThemes();
    }

    //selects story tab
    private boolean selectStoryTab() {
        if (!storyTabSelected) {
            puzzleTabSelected = false;
            storyTabSelected = true;
            onTitleHook("Story Themes");
            switchTab(false);
            return true;
        } else {
            return false;
        }
    }

    private void openUserThemes() {
        logEvent("Themes", "User Theme Button");
        // Custom themes open as a separate screen with the same slide-in animation as the other
        // screens; the current tab is left unchanged.
        pendingIntent = new Intent(this, UserOwnThemeListActivity.class);
        pendingIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        pendingIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(pendingIntent);
        overridePendingTransition(R.anim.slideinfromright, R.anim.slideouttoleft);

    }

    private void handleIntentInfo() {
        // The "info" extra names a menu screen and is compared case-insensitively with the
        // MenuScreen names. storylist selects the story tab, koth opens KOTH, and any other value
        // is ignored.
        if (getIntent().hasExtra("info")) {
            String data = getIntent().getStringExtra("info");
            if (data.equalsIgnoreCase(AppConfig.MenuScreen.storylist.name())) {
                selectStoryTab();
            } else if (data.equalsIgnoreCase(AppConfig.MenuScreen.koth.name())) {
                showKothScreen();
            }
        }
    }

    private void initAdsAndLogin() {
        try {
            // One BillingManager is kept in appStorage and reused. Each time, it is bound to this
            // activity and given a new listener.
            if (appStorage.getBillingManager() == null) {
                appStorage.setBillingManager(new BillingManager(this));
            }
            appStorage.getBillingManager().setActivity(this);
            appStorage.getBillingManager().setListener(new BillingManager.PurchaseCallback() {
                @Override
                public void onSuccess(String sku) {
                    // After a successful purchase of wordsearch_unlock_levels, the purchase state
                    // is read again. If it is now granted, the app's launch intent is started with
                    // CLEAR_TOP.
                    if (sku.equalsIgnoreCase("wordsearch_unlock_levels")) {
                        AppConfig.levelPurchased = isLevelPurchased();
                        if (AppConfig.levelPurchased) {
                            Intent mStartActivity = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());

                            mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                            startActivity(mStartActivity);
                        }
                    }
                }


                @Override
                public void onFailure() {
                    showNetworkErrorDialog();
                }
            });
        } catch (Exception e) {
            WordSearchBaseActivity.logException(e);
        }
    }

    public void setTvTabHeadingVisibility(int visibility) {
        allCompletedText.setVisibility(visibility);
    }
    //switches between puzzle and story tabs
    private void switchTab(final boolean puzzlesMode) {
        try {
            // Puzzle mode hides the story container and its expiry banner. Story mode shows the
            // story container and refreshes its contents.
            if (puzzlesMode) {
                tabHeading.setText("Puzzles");
                puzzleTabContainer.setVisibility(View.VISIBLE);
                storyTabContainer.setVisibility(View.GONE);
                storyExpireLayout.setVisibility(View.GONE);

            } else {
                tabHeading.setText("Story");
                puzzleTabContainer.setVisibility(View.GONE);
                storyTabContainer.setVisibility(View.VISIBLE);
                refreshStoryTab();

            }
            // The hint panel update is posted to this thread's handler, so it runs after the
            // current message has finished. Earn mode is on only for the puzzle tab.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    showHintView(puzzlesMode);
                }
            });
        } catch (Exception e) {
            WordSearchBaseActivity.logException(e);
        }
    }

    private void showKothScreen() {
        // A saved KOTH user goes straight to the lobby; otherwise Google sign-in (result 9999) saves one first.
        kothSession = KothSessionManager.getInstance(this);
        adManager = InterstitialAdManager.getInstance(this);
        if (kothSession.getLoginToken() != null) {
            goLobbyScreen();
        } else {
            GoogleSignInHelper.getInstance(this).handleEvent(AppConfig.GoogleConfig.login);
        }
    }

    @Override
    public void onAdFreeGranted() {
    }

    @Override
    public void showAds() {
        // Ad display requests are routed through the same expiry check used at startup.
        checkAdsRefresh();
    }


    //screen navigation handler
    @Override
    public void onMessageHook(String screen) {
        // Each tag opens its screen with a fixed request code that onActivityResult checks: 10005
        // for the level screen, 10009 for the SWRD board, 10003 for the board, 10008 for the
        // tutorial, 1001 for the lobby and 10007 for the story board. goBackScreen finishes the
        // activity instead.
        if (screen.equals("goLevelScreen")) {
            AppConfig.themeClass = LevelActivity.class;
            pendingIntent = new Intent(MainActivity.this, AppConfig.themeClass);
            pendingIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            pendingIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            // The info extra is "level|sub"; for example, theme 2 at sub-level 4 gives "2|4".
            pendingIntent.putExtra("info", selectedLevel + "|" + selectedSubLevel);
            startActivityForResult(pendingIntent, 10005);
            overridePendingTransition(R.anim.slideinfromright, R.anim.slideouttoleft);
        } else if (screen.equals("gotoSWRDBoardActivity")) {
            pendingIntent = new Intent(MainActivity.this, SWRDBoardActivity.class);
            pendingIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            pendingIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            // The SWRD board receives the session position as an int extra, unlike the string
            // extras sent to the other screens.
            pendingIntent.putExtra("info", selectedPuzzle);
            startActivityForResult(pendingIntent, 10009);

            overridePendingTransition(R.anim.slideinfromright, R.anim.slideouttoleft);

        } else if (screen.equals("gotoBoardActivity")) {
            AppConfig.gameClass = BoardActivity.class;
            pendingIntent = new Intent(MainActivity.this, AppConfig.gameClass);
            pendingIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            pendingIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            pendingIntent.putExtra("info", boardParams);
            startActivityForResult(pendingIntent, 10003);
            overridePendingTransition(R.anim.slideinfromright, R.anim.slideouttoleft);

        } else if (screen.equals("goBackScreen")) {
            finish();
            overridePendingTransition(R.anim.slideinfromleft, R.anim.slideouttoright);
        } else if (screen.equals("goTutorialScreen")) {
            AppConfig.tutorialClass = TutorialActivity.class;
            pendingIntent = new Intent(MainActivity.this, AppConfig.tutorialClass);
            pendingIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            // setFlags replaces every flag set so far, so only CLEAR_TOP and the NO_ANIMATION
            // added next are kept; the lobby branch builds its flags the same way.
            pendingIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            pendingIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

            startActivityForResult(pendingIntent, 10008);
            overridePendingTransition(R.anim.slideinfromright, R.anim.slideouttoleft);

        } else if (screen.equals("goLobbyScreen")) {
            pendingIntent = new Intent(this, LobbyActivity.class);
            pendingIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            pendingIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            pendingIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

            startActivityForResult(pendingIntent, 1001);
            overridePendingTransition(R.anim.slideinfromright, R.anim.slideouttoleft);

        } else if (screen.equals("gotoStoryBoard")) {
            AppConfig.storyClass = BoardStoryActivity.class;
            pendingIntent = new Intent(MainActivity.this, AppConfig.storyClass);
            pendingIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            pendingIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            pendingIntent.putExtra("info", selectedStory);
            startActivityForResult(pendingIntent, 10007);
            overridePendingTransition(R.anim.slideinfromright, R.anim.slideouttoleft);
        }

    }

    //screen cleanup
    @Override
    public void onDestroyHook() {

        // Drops view and helper references, empties the ad container, and destroys the native ads
        // if any were loaded on TV.
        clearViewRefs();

        retryTimer = null;
        bannerAd = null;
        alertBuilder = null;
        alertDialog2 = null;
        if (pendingKeys != null) {
            pendingKeys.removeAllElements();
            pendingKeys = null;
        }
        puzzleRow1 = null;
        puzzleRow2 = null;
        puzzleRow3 = null;
        if (adContainer != null) {
            adContainer.removeAllViews();
            adContainer = null;
        }
        if (nativeAd != null) nativeAd.destroyAd();

        if (hintManager != null) {
            hintManager = null;
        }
    }

    //hints free recieved handler
    @Override
    public void onRewardVideoResult(int freeHints) {
        // Only a positive count is passed on, as free hints with earned set to false.
        if (freeHints > 0) {
            onHintsGranted(false, freeHints);
        }
    }

    //hints earned handler
    @Override
    public void onHintsGranted(final boolean earned, int eHints) {
        // The new total is the current hint count plus eHints. For hints that were not earned, the
        // date is recorded and showHintButtons is called with 0L. The dialog is posted to the UI
        // thread.
        setHintCount(getHintCount() + eHints);
        if (!earned && hintManager != null) {
            hintManager.saveLastDate();
            hintManager.showHintButtons(0L);
        }
        final int hintsB = eHints;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showRewardDialog(earned, hintsB);
            }
        });
    }
    //hints refresh handler
    @Override
    public void onRewardedAdLoaded() {
        if (hintManager != null) hintManager.showPendingRewardAd();
    }

    //unlocked video handler
    @Override
    public void onLevelUnlockedByVideo(int levelIndex, int subIndex) {
        // The levelIndex parameter hides the field of the same name. Non-English only reloads the
        // session through the adapter. English unlocks the level in the database and in memory,
        // counts the unlock in preferences, redraws the list, and shows a dialog unless the
        // activity is finishing.
        if (hasNonEnglishLanguage()) {

            if (puzzleAdapter != null) {
                puzzleAdapter.loadTheme(levelIndex, null);
            }

        } else {
            int theme = appStorage.getPuzzleGroups().get(levelIndex).id;

            // 0 is passed as the lock value, matching the in-memory locked = false set on the next
            // line.
            appStorage.getDbHelper().setLevelLock(theme, subIndex, 0);
            appStorage.getPuzzleGroups().get(levelIndex).levels[subIndex].locked = false;

            int vidCount = PrefsHelper.getInt(MainActivity.this.getBaseContext(), "count_level_unlock_by_watch_video", 0);
            vidCount++;
            PrefsHelper.putInt(MainActivity.this.getBaseContext(), "count_level_unlock_by_watch_video", vidCount);

            if (themeAdapter != null) themeAdapter.notifyDataSetChanged();

            String lockText = MainActivity.this.getResources().getString(R.string.msg_video_unlocked);
            DialogOption dO = new DialogOption("OK", new DialogOption.OptionResultListener() {

                @Override
                public void onResult(boolean accepted) {
                    //nothing to do
                }
            });
            ConfirmDialog alertDialog = new ConfirmDialog(this, getResources().getString(R.string.level_unlocked), lockText, R.drawable.ic_level_unlocked, dO, null);
            if (!isFinishing()) alertDialog.show();
        }

    }

    @Override
    public void onFocusHook(View targetView, boolean fromKey) {
        if (targetView != null) {
            try {
                // The popup is built inside bottomDialogView and slid in. While it shows, the menu
                // is closed and its button hidden; the back key or a tap on the dialog hides it
                // again and restores the button.
                HintEarnPopup popUpView = new HintEarnPopup(this, bottomDialogView, targetView);
                if (bottomDialogView != null) {
                    if (fabMenuButton != null) fabMenuButton.setVisibility(View.GONE);
                    if (fabMenu != null && fabMenu.isOpen()) fabMenu.close(true);
                    View popupView = popUpView.createPopupView();
                    slideInView(bottomDialogView, popupView);
                    logEvent("Dashboard", "Android TV Hint Earn Popup");
                }
            } catch (Exception e) {
                WordSearchBaseActivity.logException(e);
            }
        }
    }


    public View createResumeView() {
        try {
            // The view is inflated without a parent, so the caller adds it; its sizes scale with
            // the screen width. If inflation or setup throws, the exception is printed and
            // resumeView is returned as it stands.
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            resumeView = inflater.inflate(R.layout.puzzle_room_resume, null);
            RelativeLayout rlThemeMain = (RelativeLayout) resumeView.findViewById(R.id.rlThemeMain);
            RelativeLayout rlThemeMainBg = (RelativeLayout) resumeView.findViewById(R.id.rlThemeMainBg);
            TextView tvResumeRight = (TextView) resumeView.findViewById(R.id.tvResumeRight);
            TextView tvResumeLeft = (TextView) resumeView.findViewById(R.id.tvResumeLeft);
            ImageView ivPuzzleResume = (ImageView) resumeView.findViewById(R.id.ivPuzzleResume);
            rlThemeMainBg.getLayoutParams().height = scaleWidth(38);
            tvResumeLeft.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleTextSize(12));
            tvResumeLeft.setTextColor(Color.parseColor("#ffffff"));
            tvResumeRight.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleTextSize(12));
            tvResumeRight.setTextColor(Color.parseColor("#ffffff"));
            ivPuzzleResume.getLayoutParams().width = scaleWidth(40);
            ivPuzzleResume.getLayoutParams().height = scaleWidth(40);

            rlThemeMain.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    logEvent("Themes", "Jumped to last played");
                    resumeLastPlayed();
                }
            });
            tvResumeLeft.setText("Resume Your");
            tvResumeRight.setText("Unfinished Game");
            ivPuzzleResume.setBackgroundResource(R.drawable.ic_resume);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return resumeView;
    }
    //shows rewarded dialog

    public void showRewardDialog(boolean background, int hints) {
        try {
            String title, message;
            // background set to true means hints were earned, and the message states how many were
            // just earned. false means free hints, and the message states the new total from
            // getHintCount. Singular wording is used only for exactly one; for example, 3 gives "3
            // hints". Any failure is ignored.
            if (background ) {
                title = "Hint Earned";
                if (hints == 1) {
                    message = "You have just earned " + hints + " hint";
                } else {
                    message = "You have just earned " + hints + " hints";
                }
            } else {
                title = getResources().getString(R.string.you_have_got_free_hints);
                int hCount = getHintCount();
                if (hCount == 1) {
                    message = "You now have " + hCount + " hint. Come back in 30 minutes to get as much as 10 hints if you're lucky!";
                } else {
                    message = "You now have " + hCount + " hints. Come back in 30 minutes to get as much as 10 hints if you're lucky!";
                }
            }

            DialogOption dO = new DialogOption("OK", new DialogOption.OptionResultListener() {

                @Override
                public void onResult(boolean accepted) {
                    //nothing to do
                }
            });
            ConfirmDialog alertDialog = new ConfirmDialog(this, title, message, R.drawable.ic_earned_free_hint, dO, null);
            alertDialog.show();
        } catch (Exception e) {

        }
    }

    //goto swrd activity
    public void gotoSwrdBoard(final int i) {
        // Posted to the UI thread. selectedPuzzle is stored before the interstitial so the
        // gotoSWRDBoardActivity branch can read it. This method always fetches the ad manager
        // again, rather than only when one already exists.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (fabMenu != null && fabMenu.isOpen()) {
                    fabMenu.close(true);
                }
                selectedPuzzle = i;
                AppConfig.skipPause = true;
                adManager =  InterstitialAdManager.getInstance(MainActivity.this);
                if (adManager != null) {
                    adManager.showInterstitialAd("gotoSWRDBoardActivity");
                }
            }
        });
    }
    //loads banner or native ads
    public void loadNativeAds() {
        runOnUiThread(new Thread() {

            @Override
            public void run() {
                try {
                    // Phones and tablets attach a banner to hintAdLayout, reusing the banner
                    // manager if one exists. TV loads two native ads, one into the left layout and
                    // one into the right. Errors are ignored.
                    if (!AppConfig.isTv) {
                        if (bannerAd == null) bannerAd = com.garnera.ads.BannerAdManager.getInstance(MainActivity.this);
                        bannerAd.attachToContainer(hintAdLayout);
                    } else {
                        nativeAd = new NativeAdContainer(MainActivity.this);
                        LinearLayout rlLeftAd = (LinearLayout)findViewById(R.id.native_ad_layout_left);
                        nativeAd.loadNativeAd(rlLeftAd, getResources().getString(R.string.native_left_ad_unit_id));
                        LinearLayout rlRightAd = (LinearLayout)findViewById(R.id.native_ad_layout_right);
                        nativeAd.loadNativeAd(rlRightAd, getResources().getString(R.string.native_right_ad_unit_id));
                    }
                } catch (Exception e) {
                }

            }
        });
    }

    @Override
    public void openLevelScreen(int mlevel, int sublevel) {
        // The menu is closed and all three level fields are set before the interstitial, because
        // the goLevelScreen branch and onActivityResult read them afterwards.
        if (fabMenu != null && fabMenu.isOpen()) {
            fabMenu.close(true);
        }
        levelIndex = mlevel;
        selectedLevel = mlevel;
        selectedSubLevel = sublevel;
        AppConfig.skipPause = true;
        if (adManager != null) adManager =  InterstitialAdManager.getInstance(this);
        if (adManager != null) {
            adManager.showInterstitialAd("goLevelScreen");
        }
    }

    @Override
    public void init() {
        startTime = System.currentTimeMillis();
        if (firstLaunch) {
           firstLaunch = false;
           initAdsAndLogin();
           checkAdsRefresh();
           handleIntentInfo();
           // This database check runs after billing, ad refresh and intent handling. If the
           // database helper is absent, or for non-English the game config is absent, the splash
           // screen opens and nothing else is set up. Otherwise the loading dialog shows before
           // layout and the loaders run, and loadAllData dismisses it.
           if (appStorage.getDbHelper() == null || (hasNonEnglishLanguage() && appStorage.getGameConfig() == null)) {
                openSplashScreen();
                return;
            }
           showLoadingDialog();
           setupLayout();
           loadPuzzleData();
           loadAllData();
   
       } else {
           showHintView(true);
           updateResumeVisibility();
       }

    }

    @Override
    public void openStoryBoard(String info) {
        // info is stored before the interstitial, so the gotoStoryBoard branch can pass it on and
        // onActivityResult can parse it as a position.
        selectedStory = info;
        if (fabMenu != null && fabMenu.isOpen()) {
            fabMenu.close(true);
        }
        AppConfig.skipPause = true;
        if (adManager != null) adManager =  InterstitialAdManager.getInstance(this);
        if (adManager != null) {
            adManager.showInterstitialAd("gotoStoryBoard");
        }
    }


    @Override
    public void onKeyHook(int keycode, KeyEvent event) {
        try {
            switch (keycode) {
                case KeyEvent.KEYCODE_BACK:
                    // Back closes an open bottom dialog first and shows the menu button again.
                    // Only when no dialog is open does it leave through goBackScreen.
                    if (bottomDialogView.getVisibility() == View.VISIBLE) {
                        slideOutAndHide(bottomDialogView);
                        if (fabMenuButton != null) fabMenuButton.setVisibility(View.VISIBLE);
                    } else {
                        goBackScreen();
                    }

                    break;
                case KeyEvent.KEYCODE_SHIFT_LEFT:
                case KeyEvent.KEYCODE_SHIFT_RIGHT:
                    // The shift keys open the menu only on Chromebooks; elsewhere they are
                    // ignored.
                    if (!isChromebook()) break;
                    if (fabMenuButton != null) {
                        fabMenuButton.callOnClick();
                    }
                    break;
            }
        } catch (Exception e) {
            WordSearchBaseActivity.logException(e);
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 10003 and 10005 are the request codes used for the board and level screens in
        // onMessageHook; levelIndex still holds the theme that was opened.
        if (requestCode == 10003 || requestCode == 10005) {
            try {
                removeCompletedTheme(levelIndex);
            } catch (Exception e) {
                WordSearchBaseActivity.logException(e);
                return;
            }

        } else if (requestCode == 10009) {
            try {
                // selectedPuzzle indexes both appStorage.getSessions() and puzzles, so the two
                // vectors must stay in the same order; a finished theme is removed from both.
                int themeId = appStorage.getSessions().get(selectedPuzzle).id;
                int solvedPercent = appStorage.getGameConfig().getSolvedCount(themeId);
                // Here isFinishedThemeHidden judges the solved count from getSolvedCount. A row
                // that is kept gets a fresh solved count and percent, and only that row is
                // redrawn.
                if (isFinishedThemeHidden(solvedPercent)) {
                    appStorage.getSessions().remove(selectedPuzzle);
                   puzzles.remove(selectedPuzzle);
                    if (puzzleAdapter != null) {
                        puzzleAdapter.notifyDataSetChanged();
                    }
                } else {
                    puzzles.get(selectedPuzzle).solvedCount = appStorage.getGameConfig().getSolvedCount(themeId);
                    puzzles.get(selectedPuzzle).percent = appStorage.getGameConfig().getProgress(themeId);
                    if (puzzleAdapter != null) {
                        puzzleAdapter.notifyItemChanged(selectedPuzzle);
                    }
                }
            } catch (Exception e) {
                try {
                    WordSearchBaseActivity.logException(e);
                } catch (Exception ex) {
                    WordSearchBaseActivity.logException(ex);
                    return;
                }
            }
        } else if (requestCode == 10007) {
            try {
                // selectedStory is the info string passed to openStoryBoard and is parsed as a
                // position in both story vectors; a non-numeric value throws and is logged.
                int themeId = appStorage.getThemes().get(Integer.parseInt(selectedStory)).id;
                int solvedPercent = appStorage.getDbAccess().getStorySolvedCount(themeId);
                // The story result follows the same rule: a hidden story is removed from both
                // vectors at the parsed position, while a kept story gets a fresh solved count and
                // progress, and only that row is redrawn.
                if (isFinishedThemeHidden(solvedPercent)) {
                    appStorage.getThemes().remove(Integer.parseInt(selectedStory));
                    storyItems.remove(Integer.parseInt(selectedStory));
                    if (storyAdapter != null) {
                        storyAdapter.notifyDataSetChanged();
                    }
                } else {
                    storyItems.get(Integer.parseInt(selectedStory)).solvedCount = appStorage.getDbAccess().getStorySolvedCount(themeId);
                    storyItems.get(Integer.parseInt(selectedStory)).progress = appStorage.getDbAccess().getStoryProgress(themeId);
                    if (storyAdapter != null) {
                        storyAdapter.notifyItemChanged(Integer.parseInt(selectedStory));
                    }
                }
            } catch (Exception e) {
                WordSearchBaseActivity.logException(e);
                return;
            }
        } else if (requestCode == 10011) {

            // 10011 is the code onResume uses for the review screen. On RESULT_OK, the
            // hints_earned extra is shown, with 0 when that extra is absent.
            if (resultCode == RESULT_OK) {
                try {
                    Bundle extras = data.getExtras();
                    int hintCount = extras.getInt("hints_earned");
                    showHintEarnedDialog(hintCount);
                } catch (Exception e) {
                    WordSearchBaseActivity.logException(e);
                    return;
                }
            }
        }
        try {
            // Sign-in results are passed on for every request code that reaches this point; the
            // branches above return early only when they fail. A successful sign-in saves the user
            // and opens the lobby.
            if ("google".equalsIgnoreCase(AppConfig.SignInProvider.GOOGLE.name())) {
                GoogleSignInHelper.getInstance(this)
                        .onActivityResult(requestCode, resultCode, data, new GoogleSignInHelper.SignInCallback() {
                            @Override
                            public void onSignInResult(boolean success, JSONObject result) {
                                if (success) handleLoginResult(result);
                            }
                        });
            }
        } catch (Exception ex) {
            WordSearchBaseActivity.logException(ex);
        }
    }
    @Override
    public void onClick(View view) {
        // Both lock flags are cleared and the click sound plays before the inputBlocked check, so
        // even a blocked tap resets them.
        tapLocked = false;
        navLocked = false;
        session.playSound(AppConfig.clickSound);
        if (AppConfig.inputBlocked) return;

        switch (view.getId()) {

            case R.id.btnSWRDThemeRetry:
                // Retrying the puzzle themes needs a network; without one, an error dialog is
                // shown instead.
                if (isNetworkAvailable()) {
                    loadPuzzleThemes();
                } else {
                    showNetworkErrorDialog();
                }
                break;
            case R.id.btnStoryThemeRetry:
                // The story retry button hides as soon as it is pressed; onError shows it again if
                // the download fails with the list still empty.
                if (storyRetryButton != null) {
                    storyRetryButton.setVisibility(View.GONE);
                }
                loadStoryThemes();
                break;
            case R.id.llTVTabHome:
                tvTabHome.setSelected(true);
                tvTabHome.requestFocus();
                tvTabStory.setSelected(false);
                tvTabCustom.setSelected(false);
                selectPuzzleTab();
                break;
            case R.id.llTVTabStory:

                tvTabStory.setSelected(true);
                tvTabStory.requestFocus();
                tvTabHome.setSelected(false);
                tvTabCustom.setSelected(false);
                selectStoryTab();
                break;
            case R.id.llTVTabCustom:
                // Custom opens another screen instead of becoming a tab, so the selection goes
                // back to whichever tab is current.
                openUserThemes();
                if (puzzleTabSelected) {
                    tvTabHome.setSelected(true);
                    tvTabStory.setSelected(false);
                    tvTabCustom.setSelected(false);
                } else {
                    tvTabHome.setSelected(false);
                    tvTabStory.setSelected(true);
                    tvTabCustom.setSelected(false);
                }
                break;
            case R.id.rlBottomDialogView:
                try {
                    if (bottomDialogView.getVisibility() == View.VISIBLE) {
                        slideOutAndHide(bottomDialogView);
                        if (fabMenuButton != null) {
                            fabMenuButton.setVisibility(View.VISIBLE);
                        }
                    }

                } catch (Exception e) {
                    WordSearchBaseActivity.logException(e);
                }

                break;
            default:

        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        updateOrientation();
        // TV uses its own layout, sized to a square of the screen width, and hides the banner
        // area; other devices show the banner area.
        if (AppConfig.isTv) {
            setContentView(R.layout.activity_main_for_tv);
            View view = findViewById(R.id.activity_main_for_tv);
            view.getLayoutParams().width = AppConfig.screenWidth;
            view.getLayoutParams().height = AppConfig.screenWidth;
            hintAdLayout = (LinearLayout) findViewById(R.id.lladView);
            hintAdLayout.setVisibility(View.GONE);
        } else {
            setContentView(R.layout.activity_main);
            hintAdLayout = (LinearLayout) findViewById(R.id.lladView);
            hintAdLayout.setVisibility(View.VISIBLE);
        }

        headingLayout = (RelativeLayout) findViewById(R.id.rlHeading);
        logoView = (ImageView) findViewById(R.id.ivwordsearch);
        fabProgress = (ProgressBar) findViewById(R.id.pbFabMenuBg);
        adMobLayout = (RelativeLayout) findViewById(R.id.rlAdMob);
        hintView = (LinearLayout) findViewById(R.id.llhintView);

        tabHeading = (TextView) findViewById(R.id.tvTabHeading);
        puzzleMainContainer = (LinearLayout) findViewById(R.id.llPuzzleMainContainer);
        puzzleTabContainer = (LinearLayout) findViewById(R.id.llPuzzleTabContainer);
        storyTabContainer = (RelativeLayout) findViewById(R.id.rlStoryTabContainer);
        storyExpireLayout = (RelativeLayout) findViewById(R.id.rlStoryThemeExpire);
        storyEmptyText = (TextView) findViewById(R.id.tvStoryTabContainer);
        storyExpireText = (TextView) findViewById(R.id.tvStoryThemeExpire);
        storyRetryButton = (Button) findViewById(R.id.btnStoryThemeRetry);
        storyRetryButton.setOnClickListener(this);
        mainContainer = (RelativeLayout) findViewById(R.id.rlMAinContainer);
        resumeContainer = (LinearLayout) findViewById(R.id.llresumeView);
        bottomDialogView = (RelativeLayout) findViewById(R.id.rlBottomDialogView);
        bottomDialogView.setOnClickListener(this);

        tvTabBtnContainer = (LinearLayout) findViewById(R.id.llTVTabBtnContainer);
        tvTabHome = (LinearLayout) findViewById(R.id.llTVTabHome);
        tvTabHome.setOnClickListener(this);
        tvTabStory = (LinearLayout) findViewById(R.id.llTVTabStory);
        tvTabStory.setOnClickListener(this);
        tvTabCustom = (LinearLayout) findViewById(R.id.llTVTabCustom);
        tvTabCustom.setOnClickListener(this);

        // Input is unblocked each time the activity is created.
        AppConfig.inputBlocked = false;
        themeList = (ExpandableListView) findViewById(R.id.themeList);

        themeList.requestLayout();
        themeList.setItemsCanFocus(true);
        allCompletedText = (TextView) findViewById(R.id.tvAllThemeCompleted);
        try {
            prefs = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);

            themeList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
                @Override
                public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                    session.playSound(AppConfig.clickSound);
                    if (fabMenu != null && fabMenu.isOpen()) {
                        fabMenu.close(true);
                    }

                    // Return false to let the ExpandableListView
                    // perform its standard behavior.
                    return false;
                }
            });
            themeList.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
                @Override
                public void onGroupExpand(int groupPosition) {
                    // Group 0's expanded state is saved with commit, so displayThemeList can
                    // restore it later.
                    if (AppConfig.popularThemeEnabled && groupPosition == 0) {
                        prefs.edit().putBoolean("popular_theme_open", true).commit();
                    }
                }
            });
            themeList.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
                @Override
                public void onGroupCollapse(int groupPosition) {
                    if (AppConfig.popularThemeEnabled && groupPosition == 0) {
                        prefs.edit().putBoolean("popular_theme_open", false).commit();
                    }
                }
            });

            if (AppConfig.isTv) {
                // On TV, selecting a theme row sets the left and right focus targets to the native
                // ad layouts.
                themeList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        parent.requestFocus();
                        parent.setNextFocusRightId(R.id.native_ad_layout_right);
                        parent.setNextFocusLeftId(R.id.native_ad_layout_left);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });
            }
            int selectedItem = themeList.getSelectedItemPosition();
            themeList.getExpandableListPosition(selectedItem);
            storyList = (RecyclerView) findViewById(R.id.lvStoryPuzzle);
            LinearLayoutManager llm = new LinearLayoutManager(MainActivity.this);
            llm.setOrientation(RecyclerView.VERTICAL);
            storyList.setLayoutManager(llm);

            if ("google".equalsIgnoreCase(AppConfig.SignInProvider.AMAZON.name()) && !KothSessionManager.getInstance(this).isLoggedIn()) {
                GoogleSignInHelper.getInstance(this)
                        .onActivityResult(0, 0, null, new GoogleSignInHelper.SignInCallback() {
                            @Override
                            public void onSignInResult(boolean success, JSONObject result) {
                                if (success) handleLoginResult(result);
                            }
                        });
            }
        } catch (Exception e) {
            WordSearchBaseActivity.logException(e);
        }
        // The ad, hint and banner managers are created last, after all views are bound.
        adManager =  InterstitialAdManager.getInstance(this);
        hintManager = new HintPanel(this, null);
        bannerAd = com.garnera.ads.BannerAdManager.getInstance(this);
    }



    @Override
    protected void onResume() {
        super.onResume();
        // The ads status check runs on a new thread while AppConfig.statusChecked is false.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (!AppConfig.statusChecked) {
                    new AdsStatusChecker(MainActivity.this);
                }
            }
        }).start();

        // After a completed review, the flag is reset so this runs only once. The particle screen
        // then opens with request 10011, whose RESULT_OK onActivityResult handles.
        if (hintManager != null && hintManager.getRatingDialog() != null && hintManager.getRatingDialog().isReviewed() && !isFinishing()) {
            hintManager.getRatingDialog().setReviewed(false);
            AppConfig.rateClass = ParticleAnimationActivity.class;
            pendingIntent = new Intent(this, AppConfig.rateClass);
            pendingIntent.putExtra("type", "review_complete");
            pendingIntent.putExtra("analytics_category", "Themes");
            pendingIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivityForResult(pendingIntent, 10011);
        }
    }
}
