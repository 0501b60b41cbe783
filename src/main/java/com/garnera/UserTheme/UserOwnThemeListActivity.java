/*
 * Screen with two tabs: themes the user created and themes downloaded from friends by id. onCreate
 * inflates a square TV layout or the phone layout, makes sure a theme manager exists, binds the
 * views and rebuilds the shown tab whenever the radio group changes. init, while needsInit holds,
 * treats a "themeid" intent extra as a referral by starting a download and setting themeReferrer,
 * then sizes the header, picks the first tab and loads ads. Downloads run through ThemeLoader and
 * ThemeDetailsCallback, which reach back into this activity's package-private fields. Boards open
 * with request code 10007, and onActivityResult refreshes the visible list.
 */
package com.garnera.UserTheme;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.games.GoogleSignInHelper;
import app.board.StoryInfo;
import app.core.AppConfig;
import app.network.ContextHolder;
import app.core.prefs.PrefsHelper;

import com.garnera.ads.BannerAdManager;
import com.garnera.ads.InterstitialAdManager;
import com.garnera.ads.NativeAdContainer;
import com.garnera.part.AdsStatusChecker;
import com.garnera.wordsearchgame.R;
import com.garnera.wordsearchgame.WordSearchBaseActivity;

import java.util.Vector;

/**
 * Fields left package-private, such as friendThemes, friendGamesAdapter, themeReferrer and
 * appStorage use, are read and written by ThemeLoader and ThemeDetailsCallback in the same
 * package.
 */
public class UserOwnThemeListActivity extends WordSearchBaseActivity {

    private RelativeLayout myGameContainer = null;
    private RelativeLayout friendGameContainer = null;
    private RelativeLayout bottomDialogView = null;
    private RelativeLayout mainContainer = null;
    private LinearLayout headerLayout = null;
    private LinearLayout adContainer = null;
    private LinearLayout backLayout = null;
    private ImageView logoImage = null;
    private ImageView backImage = null;
    private TextView headingText = null;
    private RadioGroup themeTabGroup = null;
    InterstitialAdManager adManager;
    SharedPreferences prefs;
    OwnThemeAdapter myGamesAdapter;
    ThemeListAdapter friendGamesAdapter;
    TextView gameCountText;
    EditText themeIdInput;
    RadioButton friendThemeTab = null;
    RadioButton myThemeTab = null;
    /**
     * Set by init when the intent carries "themeid". onRestart and the download callback clear it.
     * It decides which tab applyLayoutSizes shows first and is sent to the board as
     * "isThemeReferrer".
     */
    boolean themeReferrer = false;
    private View savedFocus = null;
    /**
     * onRestart clears this, so a restarted activity skips the referral, layout and ad work in
     * init.
     */
    private boolean needsInit = true;
    ContextHolder helper;
    private BannerAdManager bannerAd = null;

    /**
     * Both lists are the backing data of their adapters and are refilled with removeAllElements
     * and addAll, never replaced, so adapters and callbacks keep sharing one instance.
     */
    Vector<StoryInfo> myThemes = new Vector<>();
    Vector<StoryInfo> friendThemes = new Vector<>();
    private RelativeLayout headingLayout = null;
    private NativeAdContainer nativeAd = null;

    /**
     * Only drops these two view references; onDestroyHook calls it.
     */
    private void releaseViews() {
        this.headingLayout = null;
        this.logoImage = null;
    }

    /**
     * Counts sync retries triggered from onFailed, where it is capped at 3.
     */
    int retryCount = 0;

    /**
     * Hides both containers, then builds the chosen one from scratch: it finds the views, scales
     * them, fills the list from the theme manager and sets a new adapter and layout manager each
     * call. The own-themes branch then starts a background sync. The friend branch wires the id
     * field and the download button.
     */
    private void showGameTab(boolean showMyGames) {
        this.myGameContainer.setVisibility(View.GONE);
        this.friendGameContainer.setVisibility(View.GONE);
        if (showMyGames) {
            this.myGameContainer.setVisibility(View.VISIBLE);
            // D-pad focus runs from the back button to the other tab, and from either tab down to
            // the create button.
            backLayout.setNextFocusDownId(R.id.rbFriendThemeTab);
            backLayout.setNextFocusRightId(R.id.rbFriendThemeTab);
            myThemeTab.setNextFocusDownId(R.id.llBtnCreateNew);
            friendThemeTab.setNextFocusDownId(R.id.llBtnCreateNew);
            //Create Button
            TextView textView = findViewById(R.id.tvMyPuzzleTitle);
            gameCountText = findViewById(R.id.tvMyGameCount);
            LinearLayout layout = findViewById(R.id.llBtnCreateNew);
            layout.setOnClickListener(this);
            TextView textView1 = findViewById(R.id.tvBtnCreateNew);
            textView1.setOnClickListener(this);
            RecyclerView myGames = findViewById(R.id.rvMyPuzzle);
            //Layout
            textView1.getLayoutParams().width = scaleWidth(100);
            textView1.getLayoutParams().height = scaleWidth(35);
            layout.getLayoutParams().width = scaleWidth(103);
            layout.getLayoutParams().height = scaleWidth(38);
            textView1.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleTextSize(12));
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleTextSize(20));
            gameCountText.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleTextSize(12));
            myThemes.removeAllElements();
            myThemes.addAll(appStorage.getThemeManager().getOwnThemes());
            // For example, one theme gives "Total 1 game created" and three give "Total 3 games
            // created".
            gameCountText.setText("Total " + myThemes.size() + (myThemes.size() == 1 ? " game" : " games") + " created");
            myGamesAdapter = new OwnThemeAdapter(this, myThemes);
            LinearLayoutManager llm = new LinearLayoutManager(this);
            llm.setOrientation(RecyclerView.VERTICAL);
            myGames.setLayoutManager(llm);
            myGames.setAdapter(myGamesAdapter);
            myGamesAdapter.notifyDataSetChanged();
            // Stored themes are shown first, and the sync refreshes the same list later if it
            // succeeds.
            loadMyThemes();
        } else {
            this.friendGameContainer.setVisibility(View.VISIBLE);
            backLayout.setNextFocusDownId(R.id.rbMyThemeTab);
            backLayout.setNextFocusRightId(R.id.rbMyThemeTab);
            friendThemeTab.setNextFocusDownId(R.id.etPutUserThemeId);
            myThemeTab.setNextFocusDownId(R.id.etPutUserThemeId);
            //UI
            TextView textView = findViewById(R.id.tvFrndTitle);
            TextView textView1 = findViewById(R.id.tvFrndSubTitle);
            RelativeLayout rl_user_theme_id = findViewById(R.id.rlUserThemeId);
            ImageView ivBtnFrndGameDownload = findViewById(R.id.ivBtnFrndGameDownload);
            ivBtnFrndGameDownload.setOnClickListener(this);
            themeIdInput = findViewById(R.id.etPutUserThemeId);
            // On TV the keyboard action is not wired; the download button is used instead.
            if (!AppConfig.isTv) {
                themeIdInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        // Both Next and Done submit the typed id; other actions return false so
                        // the system handles them.
                        if (actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_DONE) {
                            loadThemeById(themeIdInput.getText().toString());
                            themeIdInput.setText("");
                            return true;
                        }
                        return false;
                    }
                });
            }

            RecyclerView friendGames = findViewById(R.id.rvFrndPuzzle);
            //Layout
            rl_user_theme_id.getLayoutParams().width = scaleWidth(180);
            rl_user_theme_id.getLayoutParams().height = scaleWidth(35);
            ivBtnFrndGameDownload.getLayoutParams().width = scaleWidth(35);
            ivBtnFrndGameDownload.getLayoutParams().height = scaleWidth(35);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleTextSize(20));
            textView1.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleTextSize(12));


            // ThemeDetailsCallback refills this same Vector after a download.
            friendThemes.removeAllElements();
            friendThemes.addAll(appStorage.getThemeManager().getFriendThemes());
            friendGamesAdapter = new ThemeListAdapter(this, friendThemes);
            LinearLayoutManager llm = new LinearLayoutManager(this);
            llm.setOrientation(RecyclerView.VERTICAL);
            friendGames.setLayoutManager(llm);
            friendGames.setAdapter(friendGamesAdapter);
            friendGamesAdapter.notifyDataSetChanged();
        }
        // On TV, checking one tab moves focus to the other tab button, and onKeyHook depends
        // on which tab holds focus. Every call registers these listeners again, replacing the
        // previous ones.
        if (AppConfig.isTv) {
            friendThemeTab.setOnCheckedChangeListener(
                    new CompoundButton.OnCheckedChangeListener() {

                        @Override
                        public void onCheckedChanged(CompoundButton buttonView,
                                                     boolean isChecked) {
                            if (isChecked) {
                                myThemeTab.requestFocus();
                            }
                        }
                    }
            );
            myThemeTab.setOnCheckedChangeListener(
                    new CompoundButton.OnCheckedChangeListener() {

                        @Override
                        public void onCheckedChanged(CompoundButton buttonView,
                                                     boolean isChecked) {
                            if (isChecked) {
                                friendThemeTab.requestFocus();
                            }
                        }
                    }
            );
        }
    }

    /**
     * A banner is shown only with a network, with ads neither removed nor disabled, and with an ad
     * expiry time that is unset (zero or less) or already passed. For example, an expiry 5000 ms
     * in the future gives a positive difference and no banner, while an expiry in the past gives a
     * difference of zero or less and shows it.
     */
    private void loadAdsIfAllowed() {
        if (PrefsHelper.isNetworkAvailable(getBaseContext())) {
            if (!AppConfig.adsRemoved && !AppConfig.adsDisabled) {
                if (session.getAdExpireTime() > 0) {
                    if (session.getAdExpireTime() - System.currentTimeMillis() <= 0) {
                        showAdBanner();
                    }
                } else {
                    showAdBanner();
                }
            } else {
                showNoAdFallback();
            }
        } else {
            showNoAdFallback();
        }
    }

    private void showNoAdFallback() {
        runOnUiThread(new Thread() {
            @Override
            public void run() {
                // nothing
            }
        });
    }

    /**
     * The sync runs on a new thread. Both sync callbacks move back to the UI thread before
     * touching the list, the count text or the adapter.
     */
    private void loadMyThemes() {
        new Thread() {
            public void run() {
                UserThemeSyncer syncService = new UserThemeSyncer(UserOwnThemeListActivity.this);
                syncService.setCallback(new UserThemeSyncer.SyncCallback() {
                    @Override
                    public void onCompleted(boolean success) {
                        runOnUiThread(new Thread() {
                            @Override
                            public void run() {
                                try {
                                    // On a successful sync the stored own themes are reloaded, so
                                    // the count text and list match storage.
                                    if (success) {
                                        myThemes.removeAllElements();
                                        myThemes.addAll(appStorage.getThemeManager().getOwnThemes());
                                        gameCountText.setText("Total " + myThemes.size() + (myThemes.size() == 1 ? " game" : " games") + " created");
                                        if (myGamesAdapter != null)
                                            myGamesAdapter.notifyDataSetChanged();
                                    }
                                } catch (Exception ex) {
                                    logException(ex);
                                }
                            }
                        });
                    }

                    @Override
                    public void onFailed() {
                        runOnUiThread(new Thread() {
                            @Override
                            public void run() {
                                // retry the sync up to three times while the list is still empty
                                if (myGamesAdapter != null && myGamesAdapter.getItemCount() == 0 && retryCount < 3) {
                                    retryCount++;
                                    loadMyThemes();
                                }
                            }
                        });
                    }
                });
                syncService.startSync();
            }
        }.start();
    }

    /**
     * Empty input is ignored. Otherwise ThemeLoader runs on its own thread, and it reaches the UI
     * only through showToast and dismissLoadingDialogOnUi.
     */
    private void loadThemeById(String themeIdText) {
        if (themeIdText.isEmpty()) return;
        new Thread(new ThemeLoader(this, themeIdText)).start();
    }

    /**
     * Runs on the UI thread. It scales the header, back button and tab group, then picks the first
     * tab from themeReferrer.
     */
    private void applyLayoutSizes() {
        runOnUiThread(new Thread() {
            @Override
            public void run() {
                logoImage.getLayoutParams().height = scaleWidth(16);
                logoImage.getLayoutParams().width = scaleWidth(160);

                backLayout.getLayoutParams().width = scaleHeight(45);
                backLayout.getLayoutParams().height = scaleHeight(45);
                backImage.getLayoutParams().height = scaleWidth(32);
                backImage.getLayoutParams().width = scaleWidth(32);
                headingText.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleTextSize(16));

                themeTabGroup.getLayoutParams().width = scaleWidth(200);
                themeTabGroup.getLayoutParams().height = scaleWidth(30);
                // For a referral the friend radio button is checked too, so the selected tab
                // matches the friend list being shown.
                if (themeReferrer) {
                    themeTabGroup.check(R.id.rbFriendThemeTab);
                    showGameTab(false);
                } else {
                    showGameTab(true);
                }
            }
        });
    }

    /**
     * Sets skipPause before finishing, then slides the screen out to the right.
     */
    private void exitScreen() {
        AppConfig.skipPause = true;
        finish();
        overridePendingTransition(R.anim.slideinfromleft,
                R.anim.slideouttoright);
    }

    @Override
    public void showAds() {
        loadAdsIfAllowed();
    }

    /**
     * Runs on the UI thread, so any thread may call it. It closes the bottom panel, shows the
     * invite view for the new theme in that same panel with the saved focus, and reloads the
     * own-theme list and its count.
     */
    public void onThemeUploaded(int themeId, String themeName) {
        runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        try {
                            slideOutAndHide(bottomDialogView);
                            showInviteView(
                                    bottomDialogView, false, themeId, themeName, savedFocus);
                            myThemes.removeAllElements();
                            myThemes.addAll(appStorage.getThemeManager().getOwnThemes());
                            gameCountText.setText("Total " + myThemes.size() + (myThemes.size() == 1 ? " game" : " games") + " created");
                            if (myGamesAdapter != null)
                                myGamesAdapter.notifyDataSetChanged();
                        } catch (Exception e) {
                            logException(e);
                        }
                    }
                });
    }

    /**
     * Wrapped in runOnUiThread because ThemeLoader and ThemeDetailsCallback call it from other
     * threads.
     */
    public void showToast(String s) {
        runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(UserOwnThemeListActivity.this, s, Toast.LENGTH_LONG).show();
                    }
                });
    }

    @Override
    public void onMessageHook(String route) {
        // Only "gotoUserThemeBoard" is handled; any other route does nothing.
        switch (route) {
            case "gotoUserThemeBoard":
                // pendingThemeInfo is whatever openOwnTheme last stored. This route always marks
                // the theme as the user's own and uses the same request code 10007, so
                // onActivityResult refreshes the list afterwards.
                String str = this.pendingThemeInfo;
                AppConfig.nextActivityClass = UserThemeBoardActivity.class;
                this.pendingIntent = new Intent(this, AppConfig.nextActivityClass);
                this.pendingIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                this.pendingIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                this.pendingIntent.putExtra("info", str);
                this.pendingIntent.putExtra("isOwnTheme", true);
                startActivityForResult(this.pendingIntent, 10007);
                overridePendingTransition(R.anim.slideinfromright,
                        R.anim.slideouttoleft);
                break;
        }
    }

    /**
     * Null until openOwnTheme stores the info that onMessageHook later sends to the board.
     */
    private String pendingThemeInfo = null;

    @Override
    public void onDestroyHook() {
        // Releases the two header views, and the native ad if one was created for TV.
        releaseViews();
        if (nativeAd != null) nativeAd.destroyAd();
    }

    @Override
    public void init() {
        if (needsInit) {
            // The referral is handled before applyLayoutSizes, so themeReferrer is already true
            // when that runnable picks the tab. It must stay true until the download callback
            // opens the theme.
            if (getIntent().hasExtra("themeid")) {
                themeReferrer = true;
                loadThemeById(getIntent().getStringExtra("themeid"));
            }
            applyLayoutSizes();
            loadAdsIfAllowed();
        }
    }

    @Override
    public void onPauseHook() {
    }

    @Override
    public void onKeyHook(int keyCode, KeyEvent keyEvent) {
        try {
            if (AppConfig.isTv) {
                // On TV, left or right on a focused tab checks the other tab, which shows the
                // other list. The check listener from showGameTab returns focus to the pressed
                // tab, and the delayed request sets it again after 500 ms. Each arrow press
                // therefore toggles the list while focus stays put.
                if (friendThemeTab.isFocused()) {
                    if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                        myThemeTab.setChecked(true);
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                friendThemeTab.requestFocus();
                            }
                        }, 500);
                    } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                        myThemeTab.setChecked(true);
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                friendThemeTab.requestFocus();
                            }
                        }, 500);
                    }
                } else if (myThemeTab.isFocused()) {
                    if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                        friendThemeTab.setChecked(true);
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                myThemeTab.requestFocus();
                            }
                        }, 500);
                    } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                        friendThemeTab.setChecked(true);
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                myThemeTab.requestFocus();
                            }
                        }, 500);
                    }
                }
            }
            // Back first closes the bottom panel if it is open: it hides the keyboard and, on TV,
            // returns focus to the view saved in showCreateDialog. Only with the panel closed does
            // Back leave the screen.
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (bottomDialogView.getVisibility() == View.VISIBLE) {
                    handleKeyboard("hide");
                    slideOutAndHide(bottomDialogView);
                    if (AppConfig.isTv && savedFocus != null) savedFocus.requestFocus();
                } else {
                    exitScreen();
                }
            }
        } catch (Exception ex) {
            logException(ex);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            super.onActivityResult(requestCode, resultCode, data);

            // 10007 is the board request from openOwnTheme and onMessageHook; only the adapter of
            // the visible tab is refreshed.
            if (requestCode == 10007) {
                boolean isFriendTab = friendGameContainer.getVisibility() == View.VISIBLE;
                if (isFriendTab) {
                    if (friendGamesAdapter != null) friendGamesAdapter.notifyDataSetChanged();
                } else {
                    if (myGamesAdapter != null) myGamesAdapter.notifyDataSetChanged();
                }
            }
            // Every result, whatever its request code, is passed on to GoogleSignInHelper.
            GoogleSignInHelper.getInstance(this).onActivityResult(requestCode, resultCode, data, null);
        } catch (Exception ex) {
            WordSearchBaseActivity.logException(ex);
        }
    }

    @Override
    public void onClick(View view) {
        // Every click plays the sound first, even on views not handled below.
        session.playSound(AppConfig.clickSound);
        switch (view.getId()) {
            case R.id.llBack:
                exitScreen();
                return;
            // The create button's layout and its text both open the create panel.
            case R.id.llBtnCreateNew:
            case R.id.tvBtnCreateNew:
                logEvent("CustomTheme", "Create My Game");
                showCreateDialog();
                return;
            case R.id.ivBtnFrndGameDownload:
                logEvent("CustomTheme", "User Theme ID Submit");
                loadThemeById(themeIdInput.getText().toString());
                themeIdInput.setText("");
                break;
            // A tap on the panel's own background closes it.
            case R.id.rlBottomDialogView:
                handleKeyboard("hide");
                slideOutAndHide(bottomDialogView);
                return;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        updateOrientation();
        // The TV layout is forced square, AppConfig.screenWidth on each side.
        if (AppConfig.isTv) {
            setContentView(R.layout.activity_user_own_themes_for_tv);
            View mainLayout = findViewById(R.id.activity_user_own_themes_for_tv);
            mainLayout.getLayoutParams().width = AppConfig.screenWidth;
            mainLayout.getLayoutParams().height = AppConfig.screenWidth;
        } else {
            setContentView(R.layout.activity_user_own_themes);
        }
        // Creates the theme manager if none exists, before showGameTab, ThemeLoader and the
        // callbacks read from it.
        if (appStorage.getThemeManager() == null) {
            appStorage.setThemeManager(new ThemeManager(this));
        }
        //Header
        friendThemeTab = findViewById(R.id.rbFriendThemeTab);
        myThemeTab = findViewById(R.id.rbMyThemeTab);
        headingLayout = (RelativeLayout) findViewById(R.id.rlHeading);
        myGameContainer = (RelativeLayout) findViewById(R.id.rlMyGameContainer);
        friendGameContainer = (RelativeLayout) findViewById(R.id.rlFrndGameContainer);
        bottomDialogView = (RelativeLayout) findViewById(R.id.rlBottomDialogView);
        bottomDialogView.setOnClickListener(this);
        logoImage = (ImageView) findViewById(R.id.ivwordsearch);
        backImage = (ImageView) findViewById(R.id.ivBack);
        headingText = (TextView) findViewById(R.id.tvHeading);
        backLayout = (LinearLayout) findViewById(R.id.llBack);
        backLayout.setOnClickListener(this);
        adContainer = findViewById(R.id.lladView);
        themeTabGroup = findViewById(R.id.rgUserThemeTab);
        themeTabGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                // Any change of the checked tab rebuilds the content: checking the own-themes tab
                // passes true and the friend tab passes false.
                showGameTab(radioGroup.getCheckedRadioButtonId() == R.id.rbMyThemeTab);
            }
        });
        this.helper = new ContextHolder(getApplicationContext());
        this.adManager = InterstitialAdManager.getInstance(this);
        this.prefs = getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
        mainContainer = (RelativeLayout) findViewById(R.id.rlMainContainer);
        // On phones any touch hides the system bars again. Returning false lets the touch still
        // reach the child views.
        if (!AppConfig.isTv) {
            mainContainer.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    hideSystemUi();
                    return false;
                }
            });
        }
        bannerAd = BannerAdManager.getInstance(this);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Clearing both flags keeps a return from the board, or from the background, from running
        // init's referral and setup again.
        needsInit = false;
        themeReferrer = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!AppConfig.adsRemoved) new AdsStatusChecker(this);
    }

    /**
     * On phones the shared banner is attached to adContainer. On TV one NativeAdContainer loads
     * two native ads, right and left, each with its own ad unit id.
     */
    public void showAdBanner() {
        runOnUiThread(new Thread() {
            @Override
            public void run() {
                try {
                    if (!AppConfig.isTv) {
                        if (bannerAd == null) bannerAd = BannerAdManager.getInstance(UserOwnThemeListActivity.this);
                        bannerAd.attachToContainer(adContainer);
                    } else {
                        nativeAd = new NativeAdContainer(UserOwnThemeListActivity.this);
                        LinearLayout nativeAdLayout = findViewById(R.id.native_ad_layout_right);
                        nativeAd.loadNativeAd(nativeAdLayout, getResources().getString(R.string.native_right_ad_unit_id));
                        nativeAdLayout = findViewById(R.id.native_ad_layout_left);
                        nativeAd.loadNativeAd(nativeAdLayout, getResources().getString(R.string.native_left_ad_unit_id));
                    }
                } catch (Exception e) {
                }
            }
        });
    }


    public void showCreateDialog() {
        // On TV the focused view is remembered so Back can restore it after the panel closes.
        if (AppConfig.isTv) savedFocus = getCurrentFocus();
        // The panel is built by CreateThemeView and slid into bottomDialogView. The current focus
        // is handed over as well.
        CreateThemeView dialogHandler = new CreateThemeView(this, bottomDialogView, getCurrentFocus());
        View mainView = dialogHandler.buildView();
        slideInView(bottomDialogView, mainView);
    }

    /**
     * Stores the info for onMessageHook and passes the referrer flag. The download callback clears
     * that flag after calling here.
     */
    public void openOwnTheme(String str, boolean isMine) {
        // Stores the info for onMessageHook and launches the board with request code 10007, so
        // onActivityResult refreshes the list. isOwnTheme comes from the caller here. The download
        // callback passes the typed id text with false.
        this.pendingThemeInfo = str;
        AppConfig.skipPause = true;
        AppConfig.nextActivityClass = UserThemeBoardActivity.class;
        this.pendingIntent = new Intent(this, AppConfig.nextActivityClass);
        this.pendingIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        this.pendingIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        this.pendingIntent.putExtra("info", str);
        this.pendingIntent.putExtra("isOwnTheme", isMine);
        this.pendingIntent.putExtra("isThemeReferrer", themeReferrer);
        startActivityForResult(this.pendingIntent, 10007);
        overridePendingTransition(R.anim.slideinfromright,
                R.anim.slideouttoleft);
        logEvent("CustomTheme", "Own Theme open");
    }
}
