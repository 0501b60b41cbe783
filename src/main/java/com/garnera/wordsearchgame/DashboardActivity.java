/*
 * Runs the word search game's home screen: it binds the dashboard views, sizes them for phone or
 * TV, fills the score panel from storage on a background thread, and routes the puzzle, story,
 * sharing, sign-in, settings and feedback actions. Puzzle, settings and exit navigation first asks
 * the interstitial manager for an ad with a task name such as goPuzzleScreen, and onMessageHook
 * later turns that name into the actual screen change. The one-time setup in init loads ads, syncs
 * themes and shows first-run prompts, and the needsInit flag keeps it from repeating. A download
 * tap hands this activity to PuzzleDownloader as its DownloadListener; onDownloaded then starts
 * ThemeDownloader, whose refresh callback returns to checkDownloadedPuzzles to reload scores and
 * the download prompt. Screens started for a result come back through onActivityResult, which
 * dispatches on the request code to refresh state or reset sign-in flags.
 */
package com.garnera.wordsearchgame;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.DTBAdNetwork;
import com.amazon.device.ads.DTBAdNetworkInfo;
import com.amazon.device.ads.MRAIDPolicy;
import com.facebook.FacebookHandler;
import com.garnera.DeviceMessaging.MessagingInitializer;
import com.garnera.ads.AdSdkManager;
import com.garnera.ads.BannerAdManager;
import com.garnera.ads.InterstitialAdHelper;
import com.garnera.ads.InterstitialAdManager;
import com.garnera.ads.NativeAdContainer;
import com.garnera.ads.RewardedAdManager;
import com.garnera.part.AdsStatusChecker;
import com.garnera.part.ConfirmDialog;
import com.garnera.part.DialogOption;
import com.garnera.part.DownloadListener;
import com.garnera.part.FriendsTab;
import com.garnera.part.PuzzleDownloader;
import com.garnera.part.SharePopup;
import com.garnera.part.ThemeDownloader;
import com.garnera.support.ApplicationStorage;
import com.garnera.support.LocaleHelper;

import app.billing.BillingManager;
import app.core.AppConfig;
import app.games.GoogleSignInHelper;
import app.core.prefs.PrefsHelper;
import app.board.ReferrerReceiver;
import app.board.SyncManager;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements DownloadListener so PuzzleDownloader can call back onDownloaded and
 * setDownloadButtonClickable. The inherited appStorage, session, pendingIntent and scaling helpers
 * from the base activity are used throughout.
 */
public class DashboardActivity extends WordSearchBaseActivity implements DownloadListener {

    /**
     * Shared interstitial manager created in onCreate with initialize, then fetched again through
     * getInstance before each ad-gated navigation and released in onDestroy.
     */
    private InterstitialAdManager adManager;
    /**
     * Separate interstitial for the exit flow; handleBackPressed checks whether it is ready, the
     * SDK init callback loads it and onDestroy destroys it.
     */
    private InterstitialAdHelper exitInterstitial;
    /**
     * Stays true until init finishes its setup; when init bails out to the splash screen the flag
     * is left true, so a later init call runs the whole setup again.
     */
    private boolean needsInit=true;
    /**
     * Banner manager singleton, set in onCreate and fetched again in loadAds only if still null.
     */
    private BannerAdManager bannerAd=null;
    private RelativeLayout mainLayout=null;
    private RelativeLayout actionLayout=null;
    private RelativeLayout adLayout=null;
    private RelativeLayout settingActionLayout=null;
    private RelativeLayout bottomDialogLayout=null;
    private LinearLayout centerLayout=null;
    private LinearLayout puzzleDownloadButton=null;
    private LinearLayout topLayout=null;
    private LinearLayout actionButtonsLayout=null;
    private LinearLayout puzzleLayout=null;
    private LinearLayout storyLayout=null;
    private LinearLayout supportLayout=null;
    private LinearLayout nativeAdRightLayout=null;
    private LinearLayout nativeAdLeftLayout=null;
    private TextView scoreTitle1=null;
    private TextView scoreTitle2=null;
    private TextView scoreTopLabel=null;
    private TextView scoreTopValue=null;
    private TextView scoreStoryLabel=null;
    private TextView scoreStoryValue=null;
    private TextView scorePuzzleLabel=null;
    private TextView scorePuzzleValue=null;
    private TextView centerPlayLabel=null;
    private TextView supportLabel=null;
    private ImageView headerLogo=null;
    private ImageView scoreTopIcon=null;
    private ImageView scoreStoryIcon=null;
    private ImageView scorePuzzleIcon=null;
    private ImageView supportIcon=null;
    private ImageView centerBackground=null;
    private ImageView centerPlayButton=null;
    private ImageView favActionButton=null;
    private ImageView facebookActionButton=null;
    private ImageView shareActionButton=null;
    private ImageView settingActionButton=null;
    private ImageView shineImage=null;
    private ImageView leaderboardActionButton=null;
    private ImageView achievementActionButton=null;
    /**
     * Created in loadAds on TV only; it stays null on phones, so the SDK callback and onDestroy
     * skip it there.
     */
    private NativeAdContainer nativeAdLoader=null;
    /**
     * Small indicator that is visible only while there are themes waiting to be downloaded in
     * English.
     */
    private View downloadPuzzlesView=null;
    /**
     * On TV this holds the view that had focus when a bottom popup opened, so the back key can
     * return focus to it after the popup slides out.
     */
    private View focusView=null; //used for TV

    /**
     * Height in dp left below the top, center and action rows; reset to 0 and recomputed once
     * after a layout pass on phones.
     */
    private int availableHeightDp=0;

    /**
     * Blocks repeated achievement requests; cleared by onSignInComplete after it sends the event
     * and by onActivityResult for codes 33 and 5001.
     */
    private boolean achievementsPending=false;
    /**
     * These two record which action the user last asked for so onSignInComplete can replay it; the
     * click handlers set exactly one of them and the same results clear both.
     */
    private boolean achievementsAction=false;
    private boolean leaderboardAction=false;

    FriendsTab popupBuilder=null;
    /**
     * This holds the filter for the puzzle screen until onMessageHook builds the intent after the
     * interstitial. It is cleared there, so a later open without a filter does not carry the old
     * one.
     */
    String pendingInfo=null;

    /**
     * Created on the first online download tap and kept for later taps.
     */
    private SyncManager dataHelper=null;
    /**
     * Replaced with a new instance on each download request that has theme ids to fetch.
     */
    public PuzzleDownloader puzzleDownloader=null;

    /**
     * Number of theme ids in the last download request; passed to ThemeDownloader only when that
     * downloader is first built.
     */
    private int themeCount=0;
    /**
     * Built on the first onDownloaded call and reused for every later one.
     */
    private ThemeDownloader themeDownloader=null;

    /**
     * Posts to the UI thread and, only when appStorage is already set, refetches the storage
     * singleton and gives it a BillingManager bound to this activity if it has none. Any exception
     * here is swallowed.
     */
    private void initStorage(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (appStorage != null) {
                        appStorage = ApplicationStorage.getInstance();
                        if(appStorage.getBillingManager() == null)
                            appStorage.setBillingManager(new BillingManager(DashboardActivity.this));
                    }
                }catch (Exception ignored){}
            }
        });
    }

    /**
     * Rebuilds the download state after a theme download or after a result with code 10002: scores
     * reload, and for English the theme list is refreshed so the ids still to collect decide the
     * prompt. Other languages hide the prompt straight away.
     */
    private void checkDownloadedPuzzles(){
        try {
            refreshScores();
            if(!hasNonEnglishLanguage()){
                final SyncManager syncManager = new SyncManager(DashboardActivity.this);
                syncManager.refreshThemes(DashboardActivity.this, new SyncManager.CompletionListener() {
                    @Override
                    public void onCompleted(boolean downloadFailed) {
                        updateDownloadVisibility(syncManager.getCollectedThemeIds());
                    }
                });
            }else{
                updateDownloadVisibility(null);
            }
        } catch (Exception e) {
            WordSearchBaseActivity.logException(e);
        }
    }

    /**
     * Sends a getgames request for the collected theme ids when online, otherwise shows the
     * network error dialog. Exceptions anywhere are printed rather than rethrown.
     */
    private void onDownloadPuzzlesClicked(){
        try {
            if(isNetworkAvailable()){
                // Made non-clickable before the request starts, so repeated taps cannot launch
                // parallel downloads while this one runs.
                setDownloadButtonClickable(false);
                if(dataHelper==null){
                    dataHelper=new SyncManager(DashboardActivity.this);
                }
                // A request is built only when this list has at least one entry; with none, no
                // downloader is created.
                JSONArray themeIds=getCollectedThemeIds(true);

                if (themeIds != null && themeIds.length() > 0 && !themeIds.equals("[]")) {
                    // Kept so onDownloaded can size the ThemeDownloader to this request.
                    themeCount=themeIds.length();
                    try {
                        JSONObject data=new JSONObject();
                        // The user id from FacebookHandler is sent when it is non-null and
                        // non-empty; otherwise the request goes as guest. Example: an empty id
                        // gives fb_sig_user = "guest".
                        data.put("fb_sig_user", (FacebookHandler.getFBUserId(DashboardActivity.this) != null && FacebookHandler.getFBUserId(DashboardActivity.this).length() > 0) ? FacebookHandler.getFBUserId(DashboardActivity.this) : "guest");
                        data.put("action","getgames");
                        data.put("themeids",themeIds);
                        puzzleDownloader =new PuzzleDownloader(DashboardActivity.this,data);
                        // Registering this activity as listener routes the download completion to
                        // onDownloaded.
                        puzzleDownloader.listener=DashboardActivity.this;
                        puzzleDownloader.startDownload();
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
                // Logged on every online tap, including taps where no ids were found and nothing
                // was sent.
                WordSearchBaseActivity.logEvent("Dashboard", "Theme Download Start");
            }else{
                showNetworkErrorDialog();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sizes text and images from scaled pixel values, with smaller values and no banner area on
     * TV, then lays out the action row and, on phones, measures the leftover height before loading
     * ads.
     */
    private void applyResponsiveLayout() {
        //set sizes
        if (AppConfig.isTv) {

            // TV shows native ads in side slots instead of the banner, so banner views are cleared
            // and their container hidden.
            removeAds();
            adLayout.setVisibility(View.GONE);
            // Sizes are set in px, so the value from scaleTextSize is used as-is with no further
            // density scaling.
            scoreTitle1.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleTextSize(15));
            scoreTitle2.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleTextSize(14));

            scoreTopLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleTextSize(9));
            scoreTopValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleTextSize(10));

            scoreStoryLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleTextSize(9));
            scoreStoryValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleTextSize(10));

            scorePuzzleLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleTextSize(9));
            scorePuzzleValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleTextSize(10));

            supportLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleTextSize(9));

            centerPlayLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleTextSize(15));

            centerBackground.getLayoutParams().height = scaleWidth(55);

            centerPlayButton.getLayoutParams().width = scaleWidth(85);
            centerPlayButton.getLayoutParams().height = scaleWidth(85);

            // TV margins for the action row; the top uses scaleWidth(15) and the bottom is zero.
            RelativeLayout.LayoutParams rlLp = (RelativeLayout.LayoutParams) actionLayout.getLayoutParams();
            rlLp.setMargins(scaleWidth(5), scaleWidth(15), scaleWidth(5), scaleWidth(0));
            actionLayout.setLayoutParams(rlLp);

        } else {

            // Phone layout shows the banner container and uses the larger text and image sizes.
            adLayout.setVisibility(View.VISIBLE);
            scoreTitle1.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleTextSize(30));
            scoreTitle2.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleTextSize(27));

            scoreTopLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleTextSize(12));
            scoreTopValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleTextSize(15));

            scoreStoryLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleTextSize(12));
            scoreStoryValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleTextSize(15));

            scorePuzzleLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleTextSize(12));
            scorePuzzleValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleTextSize(15));

            supportLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleTextSize(12));

            centerPlayLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleTextSize(25));

            centerBackground.getLayoutParams().height = scaleWidth(100);

            centerPlayButton.getLayoutParams().width = scaleWidth(130);
            centerPlayButton.getLayoutParams().height = scaleWidth(130);

            RelativeLayout.LayoutParams rlLp = (RelativeLayout.LayoutParams) actionLayout.getLayoutParams();
            rlLp.setMargins(scaleWidth(5), scaleWidth(20), scaleWidth(5), 0);
            actionLayout.setLayoutParams(rlLp);
        }
        // Sizes below apply to both TV and phone.
        headerLogo.getLayoutParams().width = scaleWidth(160);
        headerLogo.getLayoutParams().height = scaleWidth(16);

        shineImage.getLayoutParams().width = scaleWidth(250);
        shineImage.getLayoutParams().height = scaleWidth(250);

        scoreTopIcon.getLayoutParams().width = scaleWidth(22);
        scoreTopIcon.getLayoutParams().height = scaleWidth(22);

        scoreStoryIcon.getLayoutParams().width = scaleWidth(22);
        scoreStoryIcon.getLayoutParams().height = scaleWidth(22);

        scorePuzzleIcon.getLayoutParams().width = scaleWidth(22);
        scorePuzzleIcon.getLayoutParams().height = scaleWidth(22);

        supportIcon.getLayoutParams().width = scaleWidth(22);
        supportIcon.getLayoutParams().height = scaleWidth(22);

        // Applied after both branches, so these are the final margins of the action row on every
        // device, TV included.
        RelativeLayout.LayoutParams rlLayoutParams =(RelativeLayout.LayoutParams) actionLayout.getLayoutParams();
        rlLayoutParams.setMargins(scaleWidth(5), scaleWidth(20), scaleWidth(5), 0);
        actionLayout.setLayoutParams(rlLayoutParams);
        actionLayout.setPadding(0, scaleWidth(10), 0, scaleWidth(10));

        // Width of the action row: the screen width minus the left and right margins set just
        // above.
        int actionLayoutWidth=AppConfig.screenWidth - (scaleWidth(5) + scaleWidth(5));
        // The provider is fixed to AMAZON, whose enum name is not "google", so the item count is 6
        // and the else branch further down runs.
        AppConfig.SignInProvider signInProvider = AppConfig.SignInProvider.AMAZON;
        int actionItemsCount="google".equalsIgnoreCase(signInProvider.name()) ? 4 :6 ;
        // Each button gets half of its share of the row and the other half becomes a right gap.
        // Example: screenWidth 1080 with scaleWidth(5) of 15 gives 1050 / 6 = 175, halved to 87 px
        // per button with an 87 px gap.
        int actionButtonsWidth=((actionLayoutWidth) / actionItemsCount)/2;
        // One params object is shared by the fav, facebook, share and leaderboard buttons: square,
        // with a right margin equal to the button width.
        LinearLayout.LayoutParams llLayoutParams =new LinearLayout.LayoutParams(actionButtonsWidth, actionButtonsWidth);
        llLayoutParams.setMargins(0,0,actionButtonsWidth,0);
        favActionButton.setLayoutParams(llLayoutParams);
        facebookActionButton.setLayoutParams(llLayoutParams);
        shareActionButton.setLayoutParams(llLayoutParams);

        // The settings button sits in a RelativeLayout, so it needs RelativeLayout params of the
        // same square size.
        RelativeLayout.LayoutParams rlLayoutParam=new RelativeLayout.LayoutParams(actionButtonsWidth, actionButtonsWidth);
        settingActionButton.setLayoutParams(rlLayoutParam);


        downloadPuzzlesView.getLayoutParams().width = scaleWidth(10);
        downloadPuzzlesView.getLayoutParams().height = scaleWidth(10);
        // With a google provider the whole action button row would be emptied; otherwise the
        // settings wrapper, leaderboard and achievement buttons get their sizes.
        if ("google".equalsIgnoreCase(signInProvider.name())) {
            actionButtonsLayout.removeAllViews();
        } else {
            LinearLayout.LayoutParams llLayoutParams2=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
            llLayoutParams2.setMargins(0,0,actionButtonsWidth,0);
            settingActionLayout.setLayoutParams(llLayoutParams2);
            leaderboardActionButton.setLayoutParams(llLayoutParams);
            // The achievement button gets its own square params without a right margin.
            LinearLayout.LayoutParams params3=new LinearLayout.LayoutParams(actionButtonsWidth,actionButtonsWidth);
            achievementActionButton.setLayoutParams(params3);
        }


        // Only phones measure the leftover height; TV relies on its fixed layout and native ad
        // slots.
        if (!AppConfig.isTv) {
            Handler handler = new Handler();
            // Waits one second, then waits for the next global layout pass so the rows have
            // measured heights before they are read.
            handler.postDelayed(new Runnable() {
                public void run() {
                    availableHeightDp = 0;
                    mainLayout.getViewTreeObserver().addOnGlobalLayoutListener(
                            new ViewTreeObserver.OnGlobalLayoutListener() {
                                @Override
                                public void onGlobalLayout() {
                                    // Example: screenHeight 1920, rows measuring 300 + 900 + 200
                                    // and scaleWidth(2) of 6 leave 514 px; at density 2.75 the
                                    // cast gives 186 dp.
                                    int remainingHeight = AppConfig.screenHeight - (topLayout.getMeasuredHeight() + centerLayout.getMeasuredHeight() + actionLayout.getMeasuredHeight() + (scaleWidth(2)));
                                    availableHeightDp = (int) (remainingHeight / Resources.getSystem().getDisplayMetrics().density);
                                    // Ads load again here once the height is known, in addition to
                                    // the earlier load in init.
                                    loadAds();
                                    // Removing the listener keeps this to one measurement and one
                                    // ad load, because global layout fires on every relayout.
                                    mainLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                }
                            });

                }
            }, 1000);
        }

    }

    /**
     * Back with no dialog open goes here. If the exit ad exists but is not ready, a confirmation
     * popup is shown. If the ad is ready, it is shown with "onAppExit", which the ad flow then
     * routes to onMessageHook. With no ad helper at all, the app goes straight to AppExit and
     * finishes.
     */
    private void handleBackPressed(){
        // The same interstitial-requested flag is set before every ad-gated navigation in this
        // class.
        AppConfig.interstitialRequested =true;
        adManager = InterstitialAdManager.getInstance(this);
        adManager.setScreenCount(adManager.getScreenCountToLoad());
        if(exitInterstitial != null && !exitInterstitial.isAdReady()){
            showExitPopup();
        }else{
            if(exitInterstitial != null)
                exitInterstitial.showInterstitial("onAppExit");
            else
                onMessageHook("onAppExit");
        }
    }

    /**
     * "Yes" records the exit request and finishes the activity; "No" only closes the dialog.
     */
    private void showExitPopup() {
        try {
            logEvent("Dashboard", "App Exit Popup");
            DialogOption option1 = new DialogOption("Yes", new DialogOption.OptionResultListener() {
                @Override
                public void onResult(boolean isPositive) {
                    // Sets the shared exit flag and finishes with a reverse slide; unlike the
                    // onAppExit path, AppExit is not started here.
                    appStorage.setExitRequested(true);
                    finish();
                    overridePendingTransition(R.anim.slideinfromleft, R.anim.slideouttoright);
                }
            });

            DialogOption option2 = new DialogOption("No", new DialogOption.OptionResultListener() {
                @Override
                public void onResult(boolean isPositive) {

                }
            });

            ConfirmDialog confDlg = new ConfirmDialog(DashboardActivity.this, getResources().getString(R.string.see_you_later), getResources().getString(R.string.app_exit_confirmation_txt), R.drawable.ic_info_dialog, option1, option2);
            confDlg.show();
        } catch (Exception e) {
            logException(e);
        }
    }

    /**
     * This only stores the filter and requests an interstitial; the screen itself opens in
     * onMessageHook("goPuzzleScreen").
     */
    private void openPuzzleScreen(String filter){
        // A null filter opens the default puzzle list; names such as storylist or koth are carried
        // through as the info extra.
        pendingInfo=filter;
        AppConfig.interstitialRequested = true;
        adManager = InterstitialAdManager.getInstance(this);
        adManager.showInterstitialAd("goPuzzleScreen");
    }

    /**
     * Same pattern as openPuzzleScreen: the interstitial flow later calls onMessageHook with
     * goSettingScreen, which opens settings.
     */
    private void openSettingScreen() {
        AppConfig.interstitialRequested = true;
        adManager = InterstitialAdManager.getInstance(this);
        adManager.showInterstitialAd("goSettingScreen");
    }

    /**
     * Starts the tutorial directly, with no interstitial, using request code 10008 so
     * onActivityResult checks the referral bonus when it returns.
     */
    private void openTutorial() {
        AppConfig.tutorialClass = TutorialActivity.class;
        pendingIntent = new Intent(DashboardActivity.this, AppConfig.tutorialClass);
        pendingIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        // setFlags replaces the flags added before it, so the intent ends with CLEAR_TOP plus the
        // NO_ANIMATION added next.
        pendingIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        pendingIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivityForResult(pendingIntent, 10008);
        overridePendingTransition(R.anim.slideinfromright,R.anim.slideouttoleft);
    }

    /**
     * Sends the show-achievements event once; further calls do nothing until the pending flag is
     * cleared.
     */
    private void showAchievements(){
        if(!achievementsPending) {
            achievementsPending=true;
            GoogleSignInHelper.getInstance(this).handleEvent(AppConfig.GoogleConfig.google_showAchievements);
        }
    }

    /**
     * On TV the current focus is saved first so the back key can restore it when the popup closes.
     */
    private void showFacebookOptions(){
        if(AppConfig.isTv){
            focusView=this.getCurrentFocus();
        }

        // When the popup's sync completes, the score panel is reloaded.
        FriendsTab popupBuilder = new FriendsTab(focusView,DashboardActivity.this,new SyncManager.CompletionListener() {
            @Override
            public void onCompleted(boolean downloadFailed) {
                refreshScores();
            }
        });
        // The popup builds its view inside bottomDialogLayout, which the back key and a tap on the
        // container slide out again.
        View view = popupBuilder.getView(bottomDialogLayout);
        slideInView(bottomDialogLayout,view);
    }

    /**
     * GOOGLE's enum name matches "google" ignoring case, so the score-submit event is sent; if it
     * throws, only the loading dialog is dismissed.
     */
    private void showLeaderboard(){
        logEvent("Dashboard", "Leader Board");
        if("google".equalsIgnoreCase(AppConfig.SignInProvider.GOOGLE.name())){
            try{
                GoogleSignInHelper.getInstance(this).handleEvent(AppConfig.GoogleConfig.google_scoreSubmit);
            }catch(Exception e){
                dismissLoadingDialogOnUi();
            }
        }
    }

    /**
     * Reads all score figures on a new thread and posts the text updates to the UI thread; any
     * failure is only logged.
     */
    private void refreshScores(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Points come from the language config for non-English and from the database
                    // total for English, with story score added in both cases. Example: 1200 theme
                    // points and 300 story points show 1500.
                    final int total = (hasNonEnglishLanguage() ? appStorage.getGameConfig().getThemeScore() : appStorage.getDbHelper().getTotalScore()) + appStorage.getDbAccess().getStoryScore();
                    final int completed = hasNonEnglishLanguage() ? appStorage.getGameConfig().getCompletedCount() : appStorage.getDbHelper().getCompletedCount();
                    final int puzzleCount = hasNonEnglishLanguage() ? appStorage.getGameConfig().getPuzzleCount() : appStorage.getDbHelper().getPuzzleCount();
                    final String storyProgress = appStorage.getDbAccess().getStoryProgress();
                    // Only the view updates run on the UI thread; the storage reads above stay off
                    // it.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                scoreTopValue.setText(""+ total);
                                // Shown as completed over total, e.g. 42 completed of 150 gives
                                // "42/150".
                                scorePuzzleValue.setText(completed+"/"+ puzzleCount);
                                scoreStoryValue.setText(storyProgress);
                            }catch(Exception e){
                                logException(e);
                            }
                        }
                    });
                }catch(Exception e){
                    logException(e);
                }
            }
        }).start();
    }

    /**
     * Shows the referral reward dialog built from AppConfig, then clears the reward fields.
     */
    private void showReferralBonus(){
        int rewards= AppConfig.referralHints;
        String title=getResources().getString(R.string.referral_bonus);
        // A null referring app name becomes an empty string in the message.
        String message=getResources().getString(R.string.app_referral_bonus,AppConfig.referralApp==null?"":AppConfig.referralApp,String.valueOf(rewards));
        String okText=getResources().getString(R.string.ok);
        try {
            DialogOption option1 = new DialogOption(okText, new DialogOption.OptionResultListener() {
                @Override
                public void onResult(boolean isPositive) {
                    session.playSound(AppConfig.clickSound);
                }
            });

            ConfirmDialog confDlg = new ConfirmDialog(this, title, message, R.drawable.ic_earned_free_hint, option1, null);
            // The dialog is skipped while the activity is finishing, yet the event is still logged
            // and the reward still cleared.
            if (!isFinishing()) {
                confDlg.show();
            }
            logEvent("Dashboard", "App Refer Benefit");
        } catch (Exception ignored) {
        } finally {
            // Cleared in finally so the bonus is offered only once, even when building or showing
            // the dialog throws.
            AppConfig.referralHints =0;
            AppConfig.referralApp =null;
        }
    }

    /**
     * Acts only on API 33 and later, where posting notifications needs a runtime grant, and only
     * while that grant is missing.
     */
    private void requestNotificationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {// Android 13 and above
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                // When the system reports a rationale is due, an explanatory dialog comes first
                // and its button triggers the request; otherwise the system prompt appears at
                // once. Request code 57 is the one onRequestPermissionsResult checks.
                if (shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
                    DialogOption option1 = new DialogOption(getResources().getString(R.string.ok_continue), new DialogOption.OptionResultListener() {
                        @Override
                        public void onResult(boolean isPositive) {
                            ActivityCompat.requestPermissions(DashboardActivity.this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 57);
                        }
                    });

                    ConfirmDialog confDlg = new ConfirmDialog(this, getResources().getString(R.string.notification_dialog_title), getResources().getString(R.string.notification_dialog_desc), R.drawable.ic_info_dialog, option1, null);
                    confDlg.show();
                } else {
                    // Directly request permission
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 57);
                }
            }
        }
    }

    /**
     * Switches the title between the download call-to-action and the progress heading, and enables
     * the download button only while the call-to-action shows.
     */
    private void updateDownloadPrompt(final boolean downloadPuzzlesPrompt){

        if (AppConfig.isTv) {
            if(downloadPuzzlesPrompt) {
                puzzleDownloadButton.setEnabled(true);
                scoreTitle1.setText(getString(R.string.tap_here_to));
                scoreTitle2.setText(getString(R.string.download_new_puzzles));
            }else {
                scoreTitle1.setText(getString(R.string.your));
                scoreTitle2.setText(getString(R.string.progress));
                puzzleDownloadButton.setEnabled(false);
            }
        }else {
            // On phones the longer call-to-action uses smaller sizes (22 and 18) and the progress
            // heading returns to 30 and 27, the values applyResponsiveLayout sets.
            if(downloadPuzzlesPrompt) {
                puzzleDownloadButton.setEnabled(true);
                scoreTitle1.setText(getString(R.string.tap_here_to));
                scoreTitle2.setText(getString(R.string.download_new_puzzles));
                scoreTitle1.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleTextSize(22));
                scoreTitle2.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleTextSize(18));
            }else {
                scoreTitle1.setText(getString(R.string.your));
                scoreTitle2.setText(getString(R.string.progress));
                scoreTitle1.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleTextSize(30));
                scoreTitle2.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleTextSize(27));
                puzzleDownloadButton.setEnabled(false);
            }
        }
    }

    /**
     * Runs after the tutorial returns and after the tutorial offer is declined; nothing shows when
     * no hints are pending.
     */
    private void checkReferralBonus(){
        if(AppConfig.referralHints>0 && !isFinishing()){
            showReferralBonus();
        }
    }

    /**
     * Does nothing when ads are removed or disabled; phones attach the banner to adLayout, TV
     * fills the two native side slots.
     */
    private void loadAds() {

        if(! AppConfig.adsRemoved && ! AppConfig.adsDisabled) {
            if (!AppConfig.isTv) {
                if(bannerAd == null){
                    bannerAd = BannerAdManager.getInstance(DashboardActivity.this);
                }
                bannerAd.attachToContainer(adLayout);
            } else {
                // A new container is built on every call, replacing any earlier one, and each side
                // slot is requested with its own ad unit id.
                nativeAdLoader = new NativeAdContainer(this);
                nativeAdLoader.loadNativeAd(nativeAdLeftLayout, getResources().getString(R.string.native_left_ad_unit_id));
                nativeAdLoader.loadNativeAd(nativeAdRightLayout, getResources().getString(R.string.native_right_ad_unit_id));
            }
        }
    }

    @Override
    public void showAds() {
        loadAds();
    }

    @Override
    public void onMessageHook(String taskAfterAds) {
        // Called with the task name that was passed when the ad was requested; names not listed
        // here do nothing.
        switch (taskAfterAds){
            case "goPuzzleScreen":
                pendingIntent = new Intent(DashboardActivity.this, MainActivity.class);
                if(pendingInfo!=null){
                    pendingIntent.putExtra("info", pendingInfo);
                    pendingInfo=null;
                }
                pendingIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                pendingIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                pendingIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                // Request code 10012 makes onActivityResult reload the scores when the puzzle
                // screen returns.
                startActivityForResult(pendingIntent, 10012);
                overridePendingTransition(R.anim.slideinfromright,R.anim.slideouttoleft);
                break;
            case "goSettingScreen":
                openSettings();
                break;
            case "onAppExit":
                // Starts AppExit and finishes, so the dashboard does not stay on the back stack.
                startActivity(new Intent(this, AppExit.class));
                finish();
                overridePendingTransition(R.anim.slideinfromleft, R.anim.slideouttoright);
                break;
        }
    }

    /**
     * Saves auto sign-in so onCreate reconnects on the next launch, then replays the leaderboard
     * or the achievements request the user made before signing in.
     */
    public void onSignInComplete() {
        PrefsHelper.putBoolean(getBaseContext(), "IS_AUTO_SIGN_IN", true);
        if (leaderboardAction) {
            showLeaderboard();
        } else if (achievementsAction) {
            GoogleSignInHelper.getInstance(this).handleEvent(AppConfig.GoogleConfig.google_showAchievements);
            // Cleared right after the event is sent so a later tap can request achievements again.
            achievementsPending = false;
        }
    }

    @Override
    public void setDownloadButtonClickable(boolean state) {
        puzzleDownloadButton.setClickable(state);
    }

    @Override
    public void removeAds() {
        if (adLayout != null) {
            adLayout.removeAllViews();
        }
    }

    /**
     * Shows how many invite hints were earned and the new hint total, then zeroes the stored
     * count.
     */
    public void showInviteHintEarned() {
        int earned = PrefsHelper.getInt(this, "app_invited_hint_earn", 0);
        int total = getHintCount();

        String message="";
        // Singular or plural wording is chosen separately for each figure. Example: 3 earned and 1
        // total use the plural earned text and the singular total text; 0 earned uses the singular
        // earned text.
        if(earned>1){
            message = getResources().getString(R.string.txt_you_have_received)+" "+earned+" "+getResources().getString(R.string.txt_free_hints_msg);
        }else{
            message = getResources().getString(R.string.txt_you_have_received)+" "+earned+" "+getResources().getString(R.string.txt_free_hint_msg);
        }

        if(total>1){
            message+=" "+getResources().getString(R.string.txt_you_now_have_a_total_of)+" "+total+" "+getResources().getString(R.string.txt_hints_available);
        }else{
            message+=" "+getResources().getString(R.string.txt_you_now_have_a_total_of)+" "+total+" "+getResources().getString(R.string.txt_hint_available);
        }
        DialogOption option = new DialogOption("OK", new DialogOption.OptionResultListener() {
            @Override
            public void onResult(boolean isPositive) {}
        });

        ConfirmDialog confDlg = new ConfirmDialog(this, null, message, R.drawable.ic_earned_free_hint,option, null);
        if (!isFinishing()) {
            confDlg.show();
        }
        // Reset to 0 so init does not show this dialog again on the next setup.
        PrefsHelper.putInt(this, "app_invited_hint_earn", 0);
    }

    /**
     * May be called from background callbacks; the work runs on the UI thread.
     */
    public void updateDownloadVisibility(final JSONArray themeIdsToDownload){
            // The Thread object serves only as a Runnable: runOnUiThread calls its run on the UI
            // thread and no separate thread starts.
            runOnUiThread(new Thread() {
                @Override
                public void run() {
                    try {
                        if (!hasNonEnglishLanguage()) {
                            // The prompt shows only for English with at least one theme id
                            // pending; a null list, an empty list or any non-English language hide
                            // it.
                            if (themeIdsToDownload != null && themeIdsToDownload.length() > 0 && !themeIdsToDownload.equals("[]")) {
                                updateDownloadPrompt(true);
                                downloadPuzzlesView.setVisibility(View.VISIBLE);
                            } else {
                                updateDownloadPrompt(false);
                                downloadPuzzlesView.setVisibility(View.GONE);
                            }
                        } else {
                            updateDownloadPrompt(false);
                            downloadPuzzlesView.setVisibility(View.GONE);
                        }
                    }catch (Exception ex){
                        logException(ex);
                    }
                }
            });
    }


    @Override
    public void onLanguageSaved() {
        try {
            logEvent("Dashboard", "First Time Tutorial Popup");

            String title=getResources().getString(R.string.dialog_title_first_install);
            String message=getResources().getString(R.string.dialog_title_first_install_msg);
            LayoutInflater inflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            final View v_ = inflater.inflate(R.layout.tutorial_view, null);

            TextView tvTitle = (TextView) v_.findViewById(R.id.tvTitle);
            TextView tvSubTitle = (TextView) v_.findViewById(R.id.tvSubTitle);
            LinearLayout buttonTutorial = (LinearLayout) v_.findViewById(R.id.llBtnTutorial);
            LinearLayout buttonFinish = (LinearLayout) v_.findViewById(R.id.llBtnFinish);

            tvTitle.setText(title);
            tvSubTitle.setText(message);

            // On TV the Tutorial button takes focus and the button row is placed below the text
            // container with extra top padding.
            if(AppConfig.isTv){
                buttonTutorial.requestFocus();
                LinearLayout llBtnContainer=(LinearLayout) v_.findViewById(R.id.ll_btn_container);

                RelativeLayout.LayoutParams params=(RelativeLayout.LayoutParams)llBtnContainer.getLayoutParams();
                params.addRule(RelativeLayout.BELOW,R.id.ll_tv_container);

                llBtnContainer.setPadding(0,scaleHeight(18), 0,0);
            }


            tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX,scaleTextSize(16));
            tvSubTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX,scaleTextSize(14));

            buttonTutorial.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    session.playSound(AppConfig.clickSound);
                    logEvent("Dashboard", "Tutorial Seen Yes");
                    // Both buttons clear show_tutorial, so init offers this prompt only until one
                    // of them is chosen.
                    PrefsHelper.putBoolean(DashboardActivity.this, "show_tutorial", false);
                    slideOutAndHide(bottomDialogLayout);
                    openTutorial();
                }

            });

            buttonFinish.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    session.playSound(AppConfig.clickSound);
                    // Finish also sets board_tutorial_show; the Tutorial button leaves it
                    // unchanged.
                    PrefsHelper.putBoolean(DashboardActivity.this, "board_tutorial_show", true);
                    logEvent("Dashboard", "Tutorial Seen No");
                    PrefsHelper.putBoolean(DashboardActivity.this, "show_tutorial", false);
                    slideOutAndHide(bottomDialogLayout);
                    // The referral bonus is checked here on Finish; on the Tutorial path it is
                    // checked when the tutorial returns with code 10008.
                    checkReferralBonus();
                    if(AppConfig.isTv){
                        centerPlayButton.requestFocus();
                    }
                }
            });
            slideInView(bottomDialogLayout,v_);
        } catch (Exception ex) {
            ex.printStackTrace();
            // If the prompt cannot be built, board_tutorial_show is still set, the same as on
            // Finish.
            PrefsHelper.putBoolean(this, "board_tutorial_show", true);
        }
    }

    @Override
    public void onDownloaded() {
        if (themeDownloader == null) {
            themeDownloader = new ThemeDownloader(DashboardActivity.this, themeCount, new ThemeDownloader.ThemeRefreshListener() {
                @Override
                public void onRefresh() {
                    checkDownloadedPuzzles();
                }
            });
        }
        themeDownloader.startDownload();
    }

    @Override
    public void init() {
        // Setup runs once per activity instance, unless it bails out to the splash screen.
        if (needsInit) {

            // The setup below reads the database helper, so without one the splash screen opens
            // and init returns with needsInit still true.
            if(appStorage.getDbHelper()==null){
                openSplashScreen();
                return;
            }
            MessagingInitializer.initialize(this);
            // Ads load here at once; on phones applyResponsiveLayout loads them again after
            // measuring the free height.
            loadAds();
            applyResponsiveLayout();

            refreshScores();
            SyncManager syncManager = new SyncManager(DashboardActivity.this);
            // Bundled data loads at most once per session. The session flag is set whether or not
            // anything was pending, and scores refresh again when the load completes.
            if (!session.isAppDbStarted()) {
                if (appStorage.getDbHelper().settings.bundledDataPending) {
                    syncManager.loadBundledDataInBackground(new SyncManager.CompletionListener() {
                        @Override
                        public void onCompleted(boolean success) {
                            refreshScores();
                        }
                    });
                }
                session.setAppDbStarted(true);
            }

            // Theme sync runs only for English, optionally resetting stored themes first, and its
            // result drives the download prompt.
            if (!hasNonEnglishLanguage()) {
                if (AppConfig.resetThemesOnStart) {
                    appStorage.getDbHelper().resetThemes();
                }
                syncManager.refreshThemes(DashboardActivity.this, new SyncManager.CompletionListener() {
                    @Override
                    public void onCompleted(boolean downloadFailed) {
                        updateDownloadVisibility(syncManager.getCollectedThemeIds());
                    }
                });
            }

            if (PrefsHelper.getInt(this, "app_invited_hint_earn", 0) > 0 && !isFinishing()) {
                showInviteHintEarned();
            }

            // The tutorial offer waits while a language prompt is pending; dismissing that prompt
            // leads to onLanguageSaved instead.
            if(!AppConfig.languagePromptPending && PrefsHelper.getBoolean(this, "show_tutorial", false)){
                onLanguageSaved();
            }

            if(AppConfig.languagePromptPending){
                showLanguageView(bottomDialogLayout,true);
            }

            markFirstMoveIfUnsynced();
            requestNotificationPermission();

            // Cleared only after every step above, so an exception thrown before here leaves setup
            // to run again.
            needsInit = false;
        }
    }

    @Override
    public void onKeyHook(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // Each arrow key restyles the focused view with the TV state background; an exception
            // logs and opens the splash screen.
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                try{
                    if(getCurrentFocus()!=null)
                    getCurrentFocus().setBackgroundResource(R.drawable.android_tv_bg_state_define);
                }catch(Exception e){
                    logException(e);
                    openSplashScreen();
                }
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                try {
                    if(getCurrentFocus()!=null)
                    getCurrentFocus().setBackgroundResource(R.drawable.android_tv_bg_state_define);
                }catch(Exception e){
                    logException(e);
                    openSplashScreen();
                }
                break;
            case KeyEvent.KEYCODE_DPAD_UP:
                try {
                    if(getCurrentFocus()!=null)
                    getCurrentFocus().setBackgroundResource(R.drawable.android_tv_bg_state_define);
                }catch(Exception e){
                    logException(e);
                    openSplashScreen();
                }
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                try {
                    if (getCurrentFocus() != null)
                        getCurrentFocus().setBackgroundResource(R.drawable.android_tv_bg_state_define);
                }catch(Exception e){
                    logException(e);
                    openSplashScreen();
                }
                break;
            case KeyEvent.KEYCODE_BACK:
                try {
                    // Back first closes an open bottom panel, restoring the saved TV focus; only
                    // with no panel open does it start the exit flow.
                    if (bottomDialogLayout.getVisibility() == View.VISIBLE) {
                        if(focusView!=null && AppConfig.isTv) {
                            focusView.requestFocus();
                        }
                        slideOutAndHide(bottomDialogLayout);
                        // Dismissing a pending language prompt means English: another current
                        // language is saved as en and the activity restarts, while English already
                        // in use goes on to the tutorial offer.
                        if(AppConfig.languagePromptPending){
                            AppConfig.languagePromptPending = false;
                            String currentLanguage=session.getLanguage2();
                            if(! currentLanguage.equalsIgnoreCase("en")) {
                                LocaleHelper.saveLanguage(this, "en");
                                this.finishAndStart(getIntent());
                            }else{
                                onLanguageSaved();
                            }
                            ApplicationStorage.getInstance().getAnalytics().setUserProperty("PuzzleLanguage","en");
                            logEvent("Dashboard", "Puzzle_Language_Proceed");
                        }
                    } else {
                        handleBackPressed();
                    }
                } catch (Exception ex) {
                    logException(ex);
                    openSplashScreen();
                }
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Each branch catches its own exception, so one failing refresh does not stop the others.
        switch (requestCode) {
            // Returning from the puzzle screen reloads the scores.
            case 10012:
                try{
                    refreshScores();
                }catch (Exception e){
                    logException(e);
                }
                break;
            // Returning from the tutorial checks for a pending referral bonus.
            case 10008:
               try {
                   checkReferralBonus();
               }catch (Exception e){
                   logException(e);
               }
               break;
            // Result code 9001 is forwarded to the sign-in helper.
            case 9001:
                try {
                    GoogleSignInHelper.getInstance(DashboardActivity.this).onActivityResult(requestCode, resultCode, data, null);
                }catch (Exception e){
                    logException(e);
                }
                break;
            // Either code clears all three achievement and leaderboard flags, so the next tap
            // sends a fresh request.
            case 33:
            case 5001:
                try {
                    achievementsPending= false;
                    achievementsAction=false;
                    leaderboardAction=false;
                }catch (Exception e){
                    logException(e);
                }
                break;
            // Code 10002 rebuilds scores and the download prompt.
            case 10002:
                try {
                    checkDownloadedPuzzles();
                }catch (Exception e){
                    logException(e);
                }
                break;
            // Code 64206 is forwarded to the callback manager from FacebookHandler.
            case 64206:
                try{
                    FacebookHandler.getInstance(DashboardActivity.this).getCallbackManager().onActivityResult(requestCode, resultCode, data);
                }catch(Exception e){
                    logException(e);
                }
                break;
        }

    }

    @Override
    public void onClick(View v) {
        // Every click runs the base handler and plays the click sound before dispatching on the
        // view id.
        super.onClick(v);
        session.playSound(AppConfig.clickSound);
        switch (v.getId()) {
            case R.id.llPuzzle:
                logEvent("Dashboard", "Puzzle_List");
                openPuzzleScreen(null);
                break;
            case R.id.llStory:
                logEvent("Dashboard", "Story_List");
                // The story entry uses the same ad-gated path as the puzzle list, with storylist
                // as the filter.
                openPuzzleScreen(AppConfig.MenuScreen.storylist.name());
                break;
            case R.id.llSupport:
                try {
                    sendFeedbackEmail();
                    logEvent("Dashboard", "Feedback");
                } catch (Exception e) {
                    logException(e);
                    // The toast appears only on TV; phones just log the failure.
                    if(isTvDevice()){
                        Toast.makeText(this,"Couldn't find any Internet Browser!",Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            case R.id.ivCenterPlay:
                logEvent("Dashboard", "Play_Puzzle_List");
                openPuzzleScreen(null);
                break;
            case R.id.ivActionFav:
                if(AppConfig.isTv){
                    focusView=this.getCurrentFocus();
                }
                logEvent("Dashboard", "Heart Popup");
                // On TV the saved focus is passed to the popup; on phones focusView keeps whatever
                // value it already had.
                SharePopup favoritePopup = new SharePopup(DashboardActivity.this,null,focusView);
                favoritePopup.show2(bottomDialogLayout);
                break;
            case R.id.ivActionFB:
                showFacebookOptions();
                break;
            case R.id.ivActionShare:
                if(AppConfig.isTv){
                    focusView=this.getCurrentFocus();
                }
                logEvent("Dashboard", "Invitation share popup");
                showInviteView(bottomDialogLayout,true,0,null,focusView);
                break;
            case R.id.ivActionAcv:
                if(AppConfig.isTv){
                    focusView=this.getCurrentFocus();
                }
                // achievementsPending is cleared first so showAchievements sends the event on
                // every tap.
                achievementsAction=true;
                leaderboardAction=false;
                achievementsPending=false;
                showAchievements();
                logEvent("Dashboard", "Achievements");
                break;
            case R.id.ivActionLB:
                if(AppConfig.isTv) {
                    focusView=this.getCurrentFocus();
                }
                achievementsAction=false;
                leaderboardAction=true;
                showLeaderboard();
                break;
            case R.id.ivActionSetting:
                openSettingScreen();
                break;
            // A tap on the bottom panel container behaves like back with a panel open, including
            // the English default for a pending language prompt.
            case R.id.rlBottomDialogView:
                slideOutAndHide(bottomDialogLayout);
                if(AppConfig.languagePromptPending){
                    AppConfig.languagePromptPending = false;
                    String currentLanguage=session.getLanguage2();
                    if(! currentLanguage.equalsIgnoreCase("en")) {
                        LocaleHelper.saveLanguage(this, "en");
                        this.finishAndStart(getIntent());
                    }else{
                        onLanguageSaved();
                    }
                    ApplicationStorage.getInstance().getAnalytics().setUserProperty("PuzzleLanguage","en");
                    logEvent("Dashboard", "Puzzle_Language_Proceed");
                }
                break;
            case R.id.llPuzzleDownloadBtn:
                onDownloadPuzzlesClicked();
                break;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        updateOrientation();

        // The referrer check runs once per process, because the static flag is cleared before the
        // receiver is created.
        if(AppConfig.checkReferrer){

            AppConfig.checkReferrer=false;

            if("google".equalsIgnoreCase(AppConfig.SignInProvider.GOOGLE.name())){
                new ReferrerReceiver(DashboardActivity.this);
            }

        }

        if (AppConfig.isTv) {
            setContentView(R.layout.activity_dashboard_for_tv);

            // The TV root is sized to a square whose sides equal the screen width.
            View mainLayout=findViewById(R.id.activity_dashboard_for_tv);
            mainLayout.getLayoutParams().width=AppConfig.screenWidth;
            mainLayout.getLayoutParams().height=AppConfig.screenWidth;

            // TV starts with focus on the play button so the remote can act at once.
            findViewById(R.id.ivCenterPlay).requestFocus();
            nativeAdLeftLayout = (LinearLayout) findViewById(R.id.native_ad_layout_left);
            nativeAdRightLayout = (LinearLayout) findViewById(R.id.native_ad_layout_right);

        } else {
            setContentView(R.layout.activity_dashboard);

        }


        mainLayout=(RelativeLayout) findViewById(R.id.rlMain);
        actionLayout=(RelativeLayout) findViewById(R.id.rlAction);
        adLayout=(RelativeLayout) findViewById(R.id.rlAdLayout);
        settingActionLayout=(RelativeLayout) findViewById(R.id.rlActionSetting);
        bottomDialogLayout=(RelativeLayout) findViewById(R.id.rlBottomDialogView);
        // The bottom panel container itself is clickable, so a tap on it goes to onClick and hides
        // the panel.
        bottomDialogLayout.setOnClickListener(this);

        puzzleDownloadButton =(LinearLayout) findViewById(R.id.llPuzzleDownloadBtn);
        puzzleDownloadButton.setOnClickListener(this);

        topLayout=(LinearLayout) findViewById(R.id.llTop);
        centerLayout=(LinearLayout) findViewById(R.id.llCenter);

        actionButtonsLayout=(LinearLayout) findViewById(R.id.llActionAL);
        puzzleLayout = (LinearLayout) findViewById(R.id.llPuzzle);
        storyLayout = (LinearLayout) findViewById(R.id.llStory);
        puzzleLayout.setOnClickListener(this);
        storyLayout.setOnClickListener(this);

        scoreTitle1=(TextView) findViewById(R.id.tvScoreTitle1);
        scoreTitle2=(TextView) findViewById(R.id.tvScoreTitle2);

        scoreTopLabel = (TextView) findViewById(R.id.tvScoreTopTxt);
        scoreTopValue = (TextView) findViewById(R.id.tvScoreTop);

        scoreStoryLabel = (TextView) findViewById(R.id.tvScoreStoryTxt);
        scoreStoryValue = (TextView) findViewById(R.id.tvScoreStory);

        scorePuzzleLabel = (TextView) findViewById(R.id.tvScorePuzzleTxt);
        scorePuzzleValue = (TextView) findViewById(R.id.tvScorePuzzle);

        centerPlayLabel=(TextView) findViewById(R.id.tvCenterPlay);

        supportLayout = (LinearLayout) findViewById(R.id.llSupport);
        supportLayout.setOnClickListener(this);

        supportLabel = (TextView) findViewById(R.id.tvSupportTxt);

        headerLogo=(ImageView) findViewById(R.id.ivHeaderLogo);

        scoreTopIcon=(ImageView) findViewById(R.id.ivScoreTop);
        scoreStoryIcon=(ImageView) findViewById(R.id.ivScoreStory);
        scorePuzzleIcon=(ImageView) findViewById(R.id.ivScorePuzzle);
        supportIcon=(ImageView) findViewById(R.id.ivSupport);

        centerBackground=(ImageView) findViewById(R.id.ivCenterBg);

        centerPlayButton =(ImageView) findViewById(R.id.ivCenterPlay);
        favActionButton=(ImageView) findViewById(R.id.ivActionFav);
        facebookActionButton=(ImageView) findViewById(R.id.ivActionFB);
        shareActionButton = (ImageView) findViewById(R.id.ivActionShare);
        settingActionButton = (ImageView) findViewById(R.id.ivActionSetting);
        leaderboardActionButton = (ImageView) findViewById(R.id.ivActionLB);
        achievementActionButton = (ImageView) findViewById(R.id.ivActionAcv);
        centerPlayButton.setOnClickListener(this);
        downloadPuzzlesView = findViewById(R.id.view_download_puzzles);
        shineImage = (ImageView) findViewById(R.id.ivshineImg);

        favActionButton.setOnClickListener(this);
        facebookActionButton.setOnClickListener(this);
        shareActionButton.setOnClickListener(this);
        settingActionButton.setOnClickListener(this);
        leaderboardActionButton.setOnClickListener(this);
        achievementActionButton.setOnClickListener(this);

        // Registers the ad SDK and sets its network info, accepted MRAID versions and MRAID policy
        // before any ad loads.
        AdRegistration.getInstance("YOUR_AMAZON_APP_ID", getApplicationContext());
        AdRegistration.setAdNetworkInfo(new DTBAdNetworkInfo(DTBAdNetwork.MAX));
        AdRegistration.setMRAIDSupportedVersions(new String[] {"1.0", "2.0", "3.0"});
        AdRegistration.setMRAIDPolicy(MRAIDPolicy.CUSTOM);

        bannerAd = BannerAdManager.getInstance(DashboardActivity.this);

        // init ads
        adManager = InterstitialAdManager.initialize(this,"https://www.adnetwork.example/index.php");
        // Created here but not loaded until the SDK init callback runs.
        exitInterstitial = new InterstitialAdHelper(this,getResources().getString(R.string.interstitial_app_exit_ad_unit_id));
        // Ads load only after the SDK reports it is initialized; consent is checked first inside
        // the callback.
        AdSdkManager.getInstance().initSdk(this, new AdSdkManager.InitCallback() {
            @Override
            public void onInitialized() {
                try {
                    AdSdkManager.getInstance().checkConsent(DashboardActivity.this);
                    RewardedAdManager.loadRewardedAd(getResources().getString(R.string.reward_ad_unit_id), DashboardActivity.this,null);

                    if(exitInterstitial != null)
                        exitInterstitial.loadInterstitial();

                    if(adManager != null)
                        adManager.loadInterstitial();

                    if(bannerAd != null)
                        bannerAd.loadAd(DashboardActivity.this);

                    // Null on phones, and on TV until loadAds has run.
                    if(nativeAdLoader != null)
                        nativeAdLoader.loadAd();
                } catch (Exception e) {
                    logException(e);
                }
            }
        });

        // Initializes sign-in and, when an earlier sign-in saved the auto flag, connects again on
        // start.
        if("google".equalsIgnoreCase(AppConfig.SignInProvider.GOOGLE.name())) {
            GoogleSignInHelper.getInstance(this).handleEvent(AppConfig.GoogleConfig.google_initialize);

            boolean isAutoSignIn=PrefsHelper.getBoolean(getBaseContext(), "IS_AUTO_SIGN_IN", false);

            if(isAutoSignIn)
            GoogleSignInHelper.getInstance(this).handleEvent(AppConfig.GoogleConfig.google_onStartConnect);
        }
        // Posts to the UI thread, so billing setup runs after onCreate returns.
        initStorage();
    }

    @Override
    public void onDestroy() {
        if (exitInterstitial != null) {
            exitInterstitial.destroyAd();
        }

        if (nativeAdLoader != null) {
            nativeAdLoader.destroyAd();
        }

        super.onDestroy();
        GoogleSignInHelper.getInstance(this).handleEvent(AppConfig.GoogleConfig.google_apiClientDisconnect);
        InterstitialAdManager.getInstance(this).destroyAd();
        BannerAdManager.getInstance(this).release();
    }

    @Override
    public void onPause() {
        super.onPause();
        updateOnPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Matches the request code used in requestNotificationPermission.
        switch (requestCode) {
            case 57: {
                // If request is canceled, the result arrays are empty
                if (grantResults.length > 0) {
                    int notificationPermission = grantResults[0];
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(!AppConfig.adsRemoved){
            AdsStatusChecker chk=new AdsStatusChecker(this);
        }
        updateOnResume();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        hideSystemUi();
    }

    @Override
    public void onLinkHook(String screenName) {
        if (screenName.equalsIgnoreCase(AppConfig.MenuScreen.friendlist.name())) {
            showFacebookOptions();
        }else if (screenName.equalsIgnoreCase(AppConfig.MenuScreen.settings.name())) {
            openSettings();
        }else if (screenName.equalsIgnoreCase(AppConfig.MenuScreen.themelist.name())) {
            openPuzzleScreen(null);
        }else if (screenName.equalsIgnoreCase(AppConfig.MenuScreen.storylist.name())) {
            openPuzzleScreen(AppConfig.MenuScreen.storylist.name());
        }else if (screenName.equalsIgnoreCase(AppConfig.MenuScreen.koth.name())) {
            openPuzzleScreen(AppConfig.MenuScreen.koth.name());
        }
    }

    /**
     * Sums unsynced items from the database and, when present, the language config on a new
     * thread, and calls markFirstMovePlayed when the total is above zero.
     */
    public void markFirstMoveIfUnsynced() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    int unsyncedCount = appStorage.getDbHelper().getUnsyncedCount();
                    if (appStorage.getGameConfig() != null) {
                        // The language config contributes only when one exists; the database count
                        // is always read.
                        unsyncedCount += appStorage.getGameConfig().getUnsyncedCount();
                    }

                    if (unsyncedCount > 0) {
                        markFirstMovePlayed();
                    }
                }catch(Exception e){
                    logException(e);
                }
            }
        }).start();
    }

    private void updateOnResume() {
    }

    private void updateOnPause() {
    }

}
