/*
 * Runs the game's settings screen: onCreate picks the phone or TV layout and binds every row,
 * while init and onResume load the stored values into the switches, and each change goes back to
 * the session. A sliding bottom panel, bottomDialogLayout, is shared by the block-ads purchase
 * sheet, the orientation picker and the language view. The back key and a tap on that panel close
 * it before the screen itself can be left. Puzzle downloads run from downloadThemes or
 * startThemeDownload into PuzzleDownloader, whose callback onDownloaded hands the saved themeCount
 * to ThemeDownloader. Rank-screen and back moves pass through InterstitialAdManager and finish in
 * onMessageHook, and the rank screen also needs network and, from Android M, coarse location
 * permission.
 */
package com.garnera.wordsearchgame;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.ActivityCompat;

import com.bumptech.glide.Glide;
import com.facebook.FacebookHandler;
import com.garnera.ads.AdSdkManager;
import com.garnera.ads.InterstitialAdManager;
import com.garnera.ads.NativeAdContainer;
import com.garnera.part.ConfirmDialog;
import com.garnera.part.DialogOption;
import com.garnera.part.DownloadListener;
import com.garnera.part.PuzzleDownloader;
import com.garnera.part.ThemeDownloader;
import com.garnera.support.LocaleHelper;

import app.billing.BillingManager;
import app.core.board.PuzzleData;
import app.board.SyncManager;
import app.core.AppConfig;
import app.core.prefs.PrefsHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Settings screen. Each toggle is kept three ways: a boolean field, a SwitchCompat and a session
 * pref. Row taps flip the field and call setChecked. onCheckedChanged then stores the pref, except
 * when disabling the timer or turning notifications off, which wait for a confirmation dialog.
 * Moves that may show an interstitial go through InterstitialAdManager and finish in
 * onMessageHook.
 */
public class SettingsActivity
        extends WordSearchBaseActivity
        implements SyncManager.CompletionListener,
        CompoundButton.OnCheckedChangeListener,
        DownloadListener {

    // ── Toggle switches ───────────────────────────────────────────────────────
    SwitchCompat hideThemeSwitch;
    /**
     * Turning this switch on stores nothing by itself; only the OK of showDisableTimerDialog
     * writes true, and Cancel or dismiss turn the switch back off.
     */
    SwitchCompat disableTimerSwitch;
    SwitchCompat buttonSoundSwitch;
    SwitchCompat bgSoundSwitch;
    SwitchCompat blackBoardSwitch;

    // ── News views ────────────────────────────────────────────────────────────
    RelativeLayout newsLayout;
    LinearLayout   newsItemsContainer;
    ScrollView     settingsScrollView;
    ProgressBar    newsProgressBar;
    WebView        newsWebView;

    /**
     * Display text of the orientation option last chosen in createOrientationView, such as
     * Portrait. A stored PORT is rewritten to Portrait so that it matches the option text.
     */
    String         selectedDisplayMode;
    /**
     * The option view currently drawn as selected in the orientation picker, kept so that the next
     * tap can put it back to the plain style. It starts as orientationModeText until an option
     * matches the stored mode.
     */
    TextView       displayModeTextView;

    /**
     * Shared interstitial manager. An action string passed to showInterstitialAd is completed in
     * onMessageHook under the same string.
     */
    InterstitialAdManager adManager;

    SwitchCompat gridLinesSwitch;
    SwitchCompat notificationSwitch;
    SwitchCompat monochromeSwitch;

    // ── Option row layouts ────────────────────────────────────────────────────
    private RelativeLayout headingLayout            = null;
    private RelativeLayout soundPropertyLayout      = null;
    private RelativeLayout bgSoundPropertyLayout    = null;
    private RelativeLayout monochromePropertyLayout = null;
    private RelativeLayout contactUsLayout          = null;

    // ── Dialog support (bottom panel) ─────────────────────────────────────────
    private RelativeLayout bottomDialogLayout       = null;

    private RelativeLayout recalProgressLayout      = null;
    private RelativeLayout blockAdsLayout           = null;
    private RelativeLayout privacyLayout            = null;
    private RelativeLayout resetLayout              = null;
    private RelativeLayout notificationPropertyLayout = null;
    private RelativeLayout languageLayout           = null;
    private RelativeLayout screenOrientationLayout  = null;
    private RelativeLayout gridLinesPropertyLayout  = null;
    private RelativeLayout hideThemeLayout          = null;
    private RelativeLayout disableTimerPropertyLayout = null;
    private RelativeLayout blackBoardPropertyLayout = null;
    private RelativeLayout tutorialLayout           = null;
    private RelativeLayout scoreLayout              = null;
    private RelativeLayout userConsentLayout        = null;

    private ImageView backImage          = null;
    private ImageView subHeadingImage    = null;
    private ImageView downloadPuzzlesImage = null;

    private TextView headingText              = null;
    private TextView contactUsText            = null;
    private TextView soundPropertyText        = null;
    private TextView bgSoundPropertyText      = null;
    private TextView monochromePropertyText   = null;
    private TextView notificationPropertyText = null;
    private TextView gridLinesPropertyText    = null;
    private TextView disableTimerPropertyText = null;
    private TextView languageLabelText        = null;
    private TextView languageText             = null;
    private TextView screenOrientationText    = null;
    private TextView userConsentText          = null;
    private TextView blackBoardPropertyText   = null;
    private TextView tutorialText             = null;
    private TextView resetText                = null;
    private TextView scoreText                = null;

    private TextView orientationModeText      = null;
    private TextView recalProgressText        = null;
    private TextView downloadPuzzlesText      = null;
    private TextView hideThemeText            = null;
    private TextView newsText                 = null;
    private TextView privacyText              = null;
    private TextView blockAdsText             = null;
    private TextView blockAdsStatusText       = null;

    private LinearLayout backButtonLayout     = null;

    // ── Native ad containers ──────────────────────────────────────────────────
    private LinearLayout nativeAdLeftLayout  = null;
    private LinearLayout nativeAdRightLayout = null;

    // ── App logic fields ──────────────────────────────────────────────────────
    private String              dataExtra      = null;

    private FacebookHandler fbHandler         = null;
    private HashMap<String, PuzzleData> puzzleData = null;
    private SyncManager downloadManager = null;
    /**
     * Set to this activity in onCreate and used as the context for the privacy intent and the
     * location dialog.
     */
    private WordSearchBaseActivity  self            = null;
    /**
     * The current puzzle request. Each download start replaces it and sets this activity as its
     * listener, so its completion reaches onDownloaded.
     */
    public  PuzzleDownloader  downloadTask  = null;

    /**
     * Number of theme ids sent in the last download request. onDownloaded passes it to
     * ThemeDownloader only when it first builds that dialog.
     */
    private int         themeCount  = 0;
    private Vector<String>      themeIds    = null;
    private HashMap<String, String> filePathMap = new HashMap<>();
    private JSONArray   downloadedGamesAvailable = null;
    private RelativeLayout downloadPuzzlesLayout    = null;

    boolean newsExpanded = false,newsLoading = false,newsFailed = false;
    NativeAdContainer nativeAdLoader = null;

    // ── Lifecycle state ───────────────────────────────────────────────────────
    private boolean shouldInitialize = true;

    /**
     * Option texts of the orientation picker in display order. createOrientationView clears and
     * refills it on each open, so repeated opens never add duplicates.
     */
    List<String>     orientationDisplayModes = new ArrayList<>();

    /**
     * Mirror of each switch's checked state. onClick flips a flag and passes it to setChecked, and
     * a CompoundButton notifies its listener only when the state actually changes, so each flag
     * must stay equal to its switch for a tap to have an effect.
     */
    private boolean soundOn         = false,  bgSoundOn     = false,  monochromeOn    = false,
            notificationOn = false,  gridLinesOn   = false,
            isChanged      = false,  hideThemeOn   = false,
            disableTimerOn = false,  blackBoardOn  = false;

    /**
     * Created on the first onDownloaded and reused after that.
     */
    private ThemeDownloader themeDownloadDialog = null;

    // ══════════════════════════════════════════════════════════════════════════
    // Block-Ads purchase dialog
    // ══════════════════════════════════════════════════════════════════════════
    private void showBlockAdsDialog()
    {
        // Builds the purchase sheet from hint_adblock_purchase and slides it into
        // bottomDialogLayout. Any exception while inflating or binding skips the sheet, so nothing
        // is shown.
        try
        {
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            View dialogView = inflater.inflate(R.layout.hint_adblock_purchase, null);

            ImageView            ivBG              = dialogView.findViewById(R.id.ivContainerBG);
            TextView  tvTitle	   = dialogView.findViewById(R.id.tvTopTitle);
            TextView  tvDesc1 	   = dialogView.findViewById(R.id.tvTopDesc);
            TextView             tvOpt1Icon        = dialogView.findViewById(R.id.tvOpt1);
            TextView             tvOpt2Icon        = dialogView.findViewById(R.id.tvOpt2);
            TextView             tvOpt3Icon        = dialogView.findViewById(R.id.tvOpt3);
            TextView             tvOpt1Title       = dialogView.findViewById(R.id.tvOpt1Title);
            TextView             tvOpt1Desc        = dialogView.findViewById(R.id.tvOpt1Desc);
            TextView             tvOpt2Title       = dialogView.findViewById(R.id.tvOpt2Title);
            TextView             tvOpt2Desc        = dialogView.findViewById(R.id.tvOpt2Desc);
            TextView             tvOpt3Title       = dialogView.findViewById(R.id.tvOpt3Title);
            TextView             tvOpt3Desc        = dialogView.findViewById(R.id.tvOpt3Desc);
            TextView             tvOpt1Purchase    = dialogView.findViewById(R.id.tvOptPurchase1);
            TextView             tvOpt2Purchase    = dialogView.findViewById(R.id.tvOptPurchase2);
            TextView             tvOpt3Purchase    = dialogView.findViewById(R.id.tvOptPurchase3);

            // The background drawable goes through Glide with dontTransform, so Glide applies none
            // of its default fit or crop transformations to it.
            Glide.with(SettingsActivity.this)
                    .load(getResources().getDrawable(R.drawable.hint_adblock_layout_bg))
                    .dontTransform()
                    .into(ivBG);

            tvTitle.setText(R.string.block_ads_screen1_text1);
            tvDesc1.setText(R.string.block_ads_screen1_text2);
            tvOpt1Icon.setBackgroundResource(R.drawable.ic_ads_block);
            tvOpt2Icon.setBackgroundResource(R.drawable.ic_ads_block);
            tvOpt3Icon.setBackgroundResource(R.drawable.ic_ads_block);
            tvOpt1Title.setText(R.string.block_ads_btn_1week);
            // Each option description is the shared resource text followed by a fixed duration
            // written in English, so only the prefix comes from resources.
            tvOpt1Desc.setText(getResources().getString(R.string.block_ads_screen2_text1) + " 1 week");
            tvOpt2Title.setText(R.string.block_ads_btn_1month);
            tvOpt2Desc.setText(getResources().getString(R.string.block_ads_screen2_text1) + " 1 month");
            tvOpt3Title.setText(R.string.block_ads_btn_3months);
            tvOpt3Desc.setText(getResources().getString(R.string.block_ads_screen2_text1) + " 3 months");

            // Each purchase button first closes the sheet and then starts the in-app purchase for
            // its own product id. The three listeners differ only in that id.
            tvOpt1Purchase.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    slideOutAndHide(bottomDialogLayout);
                    appStorage.getBillingManager().purchaseInAppProduct(SettingsActivity.this, "comrjswordsearchgame_adfreeoneweek");
                }
            });
            tvOpt2Purchase.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    slideOutAndHide(bottomDialogLayout);
                    appStorage.getBillingManager().purchaseInAppProduct(SettingsActivity.this, "comrjswordsearchgame_adfreeonemonth");
                }
            });
            tvOpt3Purchase.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    slideOutAndHide(bottomDialogLayout);
                    appStorage.getBillingManager().purchaseInAppProduct(SettingsActivity.this, "comrjswordsearchgame_adfreethreemonths");
                }
            });
            // The panel slides in only after all three listeners are set, so every button already
            // works when the sheet appears.
            slideInView(bottomDialogLayout,dialogView);
        }
        catch (Exception ignored){}
    }

    // ══════════════════════════════════════════════════════════════════════════
    // Disable-timer confirmation dialog
    // ══════════════════════════════════════════════════════════════════════════
    private void showDisableTimerDialog()
    {
        // OK is the only path that stores DISABLE_TIMER as true and logs the event, because
        // onCheckedChanged left the stored value unchanged when the switch went on.
        DialogOption yesOpt = new DialogOption(getResources().getString(R.string.ok),
        new DialogOption.OptionResultListener()
        {
            @Override
            public void onResult(boolean yesOrNo)
            {
                disableTimerOn = true;
                session.setSetting(AppConfig.PrefKey.DISABLE_TIMER.name(), disableTimerOn);
                logEvent("Settings","Disable Timer On");
            }
        });

        // Cancel unchecks the switch, which re-enters onCheckedChanged with false. That branch
        // stores false, and since the stored value is still false, it logs nothing.
        DialogOption noOpt = new DialogOption(getResources().getString(R.string.cancel),
        new DialogOption.OptionResultListener()
        {
            @Override
            public void onResult(boolean yesOrNo)
            {
                disableTimerSwitch.setChecked(false);
            }
        });

        ConfirmDialog cdialog = new ConfirmDialog(SettingsActivity.this,
                getResources().getString(R.string.disable_timer_dialog_title),
                getResources().getString(R.string.disable_timer_dialog_msg),
                R.drawable.ic_info_dialog,yesOpt,noOpt);
        cdialog.show();
        // Dismissing the dialog with back or an outside tap takes the same undo path as Cancel.
        // Setting the listener after show still works because it only fires on a later cancel.
        cdialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                disableTimerSwitch.setChecked(false);
            }
        });
    }

    // ══════════════════════════════════════════════════════════════════════════
    // Download new puzzles (separate flow from re-calculate)
    // ══════════════════════════════════════════════════════════════════════════
    private void downloadThemes()
    {
        // Starts a request for themes that are not yet collected. Without a network connection it
        // only shows the error dialog.
        try
        {
            if(isNetworkAvailable())
            {
                // The download row is made unclickable before the request, so repeated taps cannot
                // start a second PuzzleDownloader.
                setDownloadButtonClickable(false);
                JSONArray collectedThemeIds = getCollectedThemeIds(true);
                if (collectedThemeIds != null && collectedThemeIds.length() > 0 && !collectedThemeIds.equals("[]"))
                {
                    // The count is saved for onDownloaded, which passes it to ThemeDownloader.
                    themeCount = collectedThemeIds.length();
                    try
                    {
                        JSONObject params = new JSONObject();
                        // fb_sig_user carries the id from getFBUserId when that id is non-null and
                        // non-empty, and the literal guest otherwise, so the request always has a
                        // user field.
                        params.put("fb_sig_user",FacebookHandler.getFBUserId(this) != null && FacebookHandler.getFBUserId(this).length() > 0 ? FacebookHandler.getFBUserId(this) : "guest");
                        params.put("action", "getgames");
                        params.put("themeids", collectedThemeIds);

                        // The listener is set before startDownload, so the downloader's completion
                        // reaches onDownloaded on this activity.
                        downloadTask = new PuzzleDownloader(SettingsActivity.this, params);
                        downloadTask.listener = SettingsActivity.this;
                        downloadTask.startDownload();
                    }
                    catch (Exception ignored)
                    {
                        ignored.printStackTrace();
                    }
                }
                // The start event is logged whenever the network is up, even when no theme ids
                // were found and no request was sent.
                logEvent("Settings", "Theme Download Start");
            }
            else
            {
                showNetworkErrorDialog();
            }
        }
        catch (Exception ignored)
        {
            ignored.printStackTrace();
        }
    }

    /**
     * Posts the layout sizing and the localized labels to a Handler on the calling thread, so they
     * run after the current message instead of inline.
     */
    private void updateViews()
    {
        Handler handler = new Handler();
        handler.post(new Thread()
        {
            @Override
            public void run()
            {
                // Sizes come from scaleHeight and scaleWidth, so the back control scales with the
                // screen: a frame 45 units square holding an icon 32 units square.
                int backButtonSize = scaleHeight(45);

                backButtonLayout.getLayoutParams().width  = backButtonSize;
                backButtonLayout.getLayoutParams().height = backButtonSize;
                backImage.getLayoutParams().width         = scaleWidth(32);
                backImage.getLayoutParams().height        = scaleWidth(32);

                Glide.with(SettingsActivity.this)
                        .load(getResources().getDrawable(R.drawable.img_settings_top))
                        .dontTransform()
                        .into(subHeadingImage);

		        // Unit PX makes setTextSize take the value from scaleTextSize as raw pixels rather
		        // than as sp.
		        headingText.setTextSize(TypedValue.COMPLEX_UNIT_PX,scaleTextSize(18));

                hideThemeText.setText(R.string.hide_theme);
                blackBoardPropertyText.setText(R.string.black_color_board);
                gridLinesPropertyText.setText(R.string.grid_lines);
                disableTimerPropertyText.setText(R.string.disable_timer);
                screenOrientationText.setText(R.string.screen_orientation);
                recalProgressText.setText(R.string.re_calProg);
                blockAdsText.setText(R.string.block_ads);
                userConsentText.setText(R.string.ad_policy_update_setting);
                privacyText.setText(R.string.privacy_policy);
                contactUsText.setText(R.string.contact_us);
                bgSoundPropertyText.setText(R.string.bck_music);
                monochromePropertyText.setText(R.string.monochrome);

                // The download icon is sized from scaleWidth(8) on both sides, so it stays square
                // on any screen.
                downloadPuzzlesImage.getLayoutParams().height = scaleWidth(8);
                downloadPuzzlesImage.getLayoutParams().width  = scaleWidth(8);

                tutorialText.setText(R.string.tutorial);
                resetText.setText(R.string.reset);

                LinearLayout.LayoutParams relativeParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                relativeParams.setMargins(0, 0, scaleWidth(50), 0);


                // Apply custom fonts where available
                if (appStorage.getUserProgress() != null)
                {
                    headingText.setTypeface(appStorage.getUserProgress().typeface);
                    contactUsText.setTypeface(appStorage.getUserProgress().typeface);
                    tutorialText.setTypeface(appStorage.getUserProgress().typeface);
                }

                // Show the consent option where consent applies
                if (AdSdkManager.getInstance().isConsentApplicable(SettingsActivity.this))
                {
                    userConsentLayout.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Loads each stored setting into its flag and switch, along with the language and orientation
     * labels. setChecked here can trigger onCheckedChanged when a switch differs from the stored
     * value, and the branches there that compare against the session before logging then log
     * nothing.
     */
    private void updateStates()
    {
        Handler handler = new Handler();
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                // Read saved preferences and sync switches
                soundOn = session.isGameSound();
                buttonSoundSwitch.setChecked(soundOn);

                bgSoundOn = session.isBackgroundSound();
                bgSoundSwitch.setChecked(bgSoundOn);

                monochromeOn = session.isMonochrome();
                monochromeSwitch.setChecked(monochromeOn);

                notificationOn = session.isNotification();
                notificationSwitch.setChecked(notificationOn);

                gridLinesOn = session.isGridLines();
                gridLinesSwitch.setChecked(gridLinesOn);

                // Display language name in the language option row
                Locale locale = new Locale(session.getLanguage2());
                String lang   = locale.getDisplayLanguage(locale);
                languageText.setText(lang);

                // Display current orientation mode
                String savedMode = session.getDisplayMode();
                // Stored orientation names map to fixed English labels. A value that matches none
                // of the three leaves the label as it was.
                if (savedMode.equals(AppConfig.Orientation.AUTO.name()))
                {
                    orientationModeText.setText("Auto");
                }
                else if (savedMode.equals(AppConfig.Orientation.PORT.name()))
                {
                    orientationModeText.setText("Portrait");
                }
                else if (savedMode.equals(AppConfig.Orientation.LANDSCAPE.name()))
                {
                    orientationModeText.setText("Landscape");
                }

                hideThemeOn = session.isHideTheme();
                hideThemeSwitch.setChecked(hideThemeOn);

                disableTimerOn = session.isDisableTimer();
                disableTimerSwitch.setChecked(disableTimerOn);

                blackBoardOn = session.isBlackBoard();
                blackBoardSwitch.setChecked(blackBoardOn);
            }
        });
    }

    private void openRankScreen()
    {
        // Offline, the ad manager is never asked and the network error dialog is shown instead.
        if(isNetworkAvailable())
        {
            // The rank screen opens from onMessageHook when the ad manager reports
            // "goRankScreen".
            adManager = InterstitialAdManager.getInstance(SettingsActivity.this);
            // If getInstance returns null, the tap does nothing and no message is shown.
            if(adManager != null)
            {
                adManager.showInterstitialAd("goRankScreen");
            }
        }
        else
        {
            showNetworkErrorDialog();
        }
    }

    /**
     * Opens the tutorial directly, without an interstitial. It uses request code 10008, the same
     * code as the goTutorialScreen action in onMessageHook, but sends no info extra.
     */
    private void openTutorial()
    {
        AppConfig.tutorialClass = TutorialActivity.class;
        pendingIntent   = new Intent(SettingsActivity.this, AppConfig.tutorialClass);
        startActivityForResult(pendingIntent, 10008);
        overridePendingTransition(R.anim.slideinfromright, R.anim.slideouttoleft);
    }

    // ══════════════════════════════════════════════════════════════════════════
    // Monochrome confirmation dialog
    // ══════════════════════════════════════════════════════════════════════════
    private void showMonochromeDialog()
    {
        // Only an OK option is given, with null in the second option slot. OK stores monochrome as
        // on.
        DialogOption yesOpt = new DialogOption(getResources().getString(R.string.ok),
        new DialogOption.OptionResultListener()
        {
            @Override
            public void onResult(boolean yesOrNo)
            {
                monochromeOn = true;
                session.setSetting(AppConfig.PrefKey.MONOCHROME.name(), monochromeOn);
            }
        });

        ConfirmDialog cdialog = new ConfirmDialog(SettingsActivity.this, null,getResources().getString(R.string.monochrome_msg),R.drawable.ic_info_dialog,yesOpt,null);
        cdialog.show();

        cdialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                monochromeSwitch.setChecked(true);
            }
        });
    }

    // ══════════════════════════════════════════════════════════════════════════
    // Notification-off confirmation dialog
    // ══════════════════════════════════════════════════════════════════════════
    private void showNotificationOffDialog()
    {
        // OK is the only path that stores NOTIFICATION as false. onCheckedChanged left the stored
        // value on while it asked.
        DialogOption yesOpt = new DialogOption(getResources().getString(R.string.ok),
        new DialogOption.OptionResultListener()
        {
            @Override
            public void onResult(boolean yesOrNo)
            {
                notificationOn = false;
                session.setSetting(AppConfig.PrefKey.NOTIFICATION.name(), notificationOn);
                logEvent("Settings","Notification Off");
            }
        });

        // Cancel turns the switch back on, which re-enters onCheckedChanged with true. The stored
        // value is still true, so no On event is logged and true is stored again.
        DialogOption noOpt = new DialogOption(getResources().getString(R.string.cancel),
        new DialogOption.OptionResultListener()
        {
            @Override
            public void onResult(boolean yesOrNo)
            {
                notificationSwitch.setChecked(true);
            }
        });

        ConfirmDialog cdialog = new ConfirmDialog(SettingsActivity.this,null,getResources().getString(R.string.notification_off_msg),R.drawable.ic_info_dialog,yesOpt,noOpt);
        cdialog.show();
        // Back or an outside tap restores the switch in the same way as the Cancel button.
        cdialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                notificationSwitch.setChecked(true);
            }
        });
    }

    /**
     * Drops the references held in these fields to views of the destroyed layout, so the fields no
     * longer keep those views reachable.
     */
    private void clearViews()
    {
        headingLayout              =null;
        soundPropertyLayout        =null;
        bgSoundPropertyLayout      =null;
        monochromePropertyLayout   =null;
        contactUsLayout            =null;
        backButtonLayout           =null;
        backImage                  =null;
        headingText                =null;
        soundPropertyText          =null;
        bgSoundPropertyText        =null;
        monochromePropertyText     =null;
        contactUsText              =null;
        tutorialText               =null;
        hideThemeLayout            =null;
        hideThemeText              =null;
    }

    /**
     * Shows the ad-free status from expiryTime, a millisecond timestamp in the MyPrefsFile
     * preferences. A missing key reads as 0, which shows Inactive.
     */
    private void loadExpiry()
    {
        Handler handler = new Handler();
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    SharedPreferences prefs = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
                    long expiryTime = prefs.getLong("expiryTime", 0);
                    if (expiryTime > 0)
                    {
                        // SimpleDateFormat built from a pattern alone uses the default locale, so
                        // the abbreviated month follows the device language, with a two-digit day
                        // and year.
                        SimpleDateFormat formatter = new SimpleDateFormat("dd-MMM-yy");
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTimeInMillis(expiryTime); // Set the timestamp
                        String date = formatter.format(calendar.getTime()); // Convert to formatted date
                        blockAdsStatusText.setText("Active till " + date); // Update UI
                    }
                    else
                    {
                        blockAdsStatusText.setText("Inactive"); // Show inactive status
                    }
                }
                catch (Exception ignored)
                {
                    // On an exception the status line keeps its previous text and the exception
                    // goes to logException.
                    logException(ignored);
                }
            }
        });
    }

    // ══════════════════════════════════════════════════════════════════════════
    // Reset confirmation dialog
    // ══════════════════════════════════════════════════════════════════════════
    private void resetOptions()
    {
        // Asks once, and on Yes writes the default of every option this screen edits, then
        // restarts the app so that the new values are loaded from scratch.
        try
        {
            DialogOption yesOpt = new DialogOption(getResources().getString(R.string.yes1),
                    new DialogOption.OptionResultListener()
                    {
                        @Override
                        public void onResult(boolean yesOrNo)
                        {
                            try
                            {
                                // Defaults are game sound and notifications on, every other toggle
                                // off, and orientation AUTO.
                                session.setSetting(AppConfig.PrefKey.GAME_SOUND.name(), true);
                                session.setSetting(AppConfig.PrefKey.BACKGROUND_SOUND.name(), false);
                                session.setSetting(AppConfig.PrefKey.MONOCHROME.name(), false);
                                session.setSetting(AppConfig.PrefKey.NOTIFICATION.name(), true);
                                session.setSetting(AppConfig.PrefKey.GRID_LINES.name(), false);
                                session.setSetting(AppConfig.PrefKey.HIDETHEME.name(), false);
                                session.setSetting(AppConfig.PrefKey.DISABLE_TIMER.name(), false);
                                session.setSetting(AppConfig.PrefKey.BLACK_BOARD.name(), false);
                                session.setDisplayMode(AppConfig.PrefKey.DISPLAYMODE.name(), AppConfig.Orientation.AUTO.name());

                                // Language is reset in two places: the stored display label under
                                // swrd_lang and the locale code en saved through LocaleHelper.
                                // This keeps the label shown and the locale applied in step.
                                PrefsHelper.putString(SettingsActivity.this,"swrd_lang", getResources().getString(R.string.lang_english));
                                LocaleHelper.saveLanguage(SettingsActivity.this,"en");

                                // restartApp runs last, so the restart picks up all the writes
                                // above it.
                                restartApp();
                            }
                            catch (Exception ignored)
                            {
                                logException(ignored);
                            }
                        }
                    });

            // No has an empty handler, so choosing it only closes the dialog.
            DialogOption noOpt = new DialogOption(getResources().getString(R.string.cancel),
            new DialogOption.OptionResultListener()
            {
                @Override
                public void onResult(boolean o)
                {
                }
            });
            ConfirmDialog cdialog = new ConfirmDialog(SettingsActivity.this,null,"Reset all options to default?",R.drawable.ic_info_dialog,yesOpt,noOpt);
            cdialog.show();
        }
        catch (Exception ignored)
        {
            logException(ignored);
        }
    }

    /**
     * Returns a new array ordered by the numeric value of each entry's gid string, ascending.
     * Comparing with parseInt instead of as text orders gids 12, 3 and 7 as 3, 7, 12 rather than
     * 12, 3, 7. Elements that are not JSON objects are printed and left out of the result.
     */
    public static JSONArray sortGamesByGid(JSONArray gameArray)
    {
        List<JSONObject> jsonValues = new ArrayList<>();
        for (int i = 0; i < gameArray.length(); i++)
        {
            try
            {
                jsonValues.add(gameArray.getJSONObject(i));
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
        Collections.sort(jsonValues, new Comparator<JSONObject>()
        {
            @Override
            public int compare(JSONObject a, JSONObject b)
            {
                String va = null;
                String vb = null;

                try
                {
                    va = a.getString("gid");
                    vb = b.getString("gid");
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }

                // A gid that is not a valid integer makes parseInt throw NumberFormatException,
                // which leaves the sort.
                return Integer.valueOf(Integer.parseInt(va)).compareTo(Integer.valueOf(Integer.parseInt(vb)));
            }
        });

        return new JSONArray(jsonValues);
    }

    /**
     * Public entry to the same flow as tapping the download row, including the network check and
     * the row lock.
     */
    public void requestThemeDownload()
    {
        downloadThemes();
    }

    /**
     * Completes moves that were requested through showInterstitialAd, keyed by the same action
     * string. Unknown actions fall to default and are ignored.
     */
    @Override
    public void onMessageHook(String action)
    {
        switch (action)
        {
            case "goRankScreen":
                AppConfig.skipPause = true;
                AppConfig.rankingClass     = RankingActivity.class;
                pendingIntent = new Intent(SettingsActivity.this, AppConfig.rankingClass);
                // The rank screen is started without a request code, so nothing comes back from it
                // to onActivityResult.
                startActivity(pendingIntent);
                overridePendingTransition(R.anim.slideinfromright, R.anim.slideouttoleft);
                break;
            case "goTutorialScreen":
                AppConfig.tutorialClass = TutorialActivity.class;
                pendingIntent = new Intent(SettingsActivity.this, AppConfig.tutorialClass);
                pendingIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                // setFlags replaces every flag set so far, so the intent leaves with CLEAR_TOP, to
                // which NO_ANIMATION is then added.
                pendingIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                pendingIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                // The info extra call_from_setting is what tells this launch apart from
                // openTutorial's, which sends no extra.
                pendingIntent.putExtra("info", "call_from_setting");
                startActivityForResult(pendingIntent, 10008);
                overridePendingTransition(R.anim.slideinfromright, R.anim.slideouttoleft);
                break;
            case "goBackScreen":
                // overridePendingTransition comes right after finish, so the exit uses the
                // slide-to-the-right animation pair.
                finish();
                overridePendingTransition(R.anim.slideinfromleft, R.anim.slideouttoright);
                break;
            default:
                break;
        }
    }

    /**
     * Releases the view references first and the native ads after. nativeAdLoader exists only on
     * TV with ads allowed, so it is checked for null.
     */
    @Override
    public void onDestroyHook()
    {
        clearViews();

        if(nativeAdLoader != null)
        {
            nativeAdLoader.destroyAd();
        }
    }

    /**
     * The download flow calls this with false before a request, so that repeated taps on the row
     * are ignored.
     */
    @Override
    public void setDownloadButtonClickable(boolean selectable)
    {
        downloadPuzzlesLayout.setClickable(selectable);
    }

    /**
     * Refreshes the block-ads status line by reading the stored expiry again.
     */
    @Override
    public void onAdFreeGranted()
    {
        loadExpiry();
    }

    @Override
    public void onDownloaded()
    {
        // The dialog is created on the first call and then reused, so it keeps the themeCount it
        // was built with.
        if(themeDownloadDialog == null)
        {
            themeDownloadDialog = new ThemeDownloader(SettingsActivity.this, themeCount, null);
        }
        // startDownload runs on every call, including repeat downloads on the reused dialog.
        themeDownloadDialog.startDownload();
    }

    // ══════════════════════════════════════════════════════════════════════════
    // Activity lifecycle
    // ══════════════════════════════════════════════════════════════════════════
    @Override
    public void init()
    {
        // All of init is skipped once onRestart has cleared shouldInitialize, so a return from the
        // stopped state only gets the refresh done in onResume.
        if (shouldInitialize)
        {
            // The billing manager is shared through appStorage. It is created once, and after that
            // only pointed at this activity so that purchases attach to the current screen.
            if(appStorage.getBillingManager() == null)
            {
                appStorage.setBillingManager(new BillingManager(SettingsActivity.this));
            }
            else
            {
                appStorage.getBillingManager().setActivity(SettingsActivity.this);
            }

            // Check new puzzles count and show/hide download widget
            new Handler().post(new Runnable()
            {
                @Override
                public void run()
                {
                    // Without a database helper, the app goes back to the splash screen instead of
                    // counting themes.
                    if(appStorage.getDbHelper() == null)
                    {
                        openSplashScreen();
                    }
                    else
                    {
                        // The SyncManager is created on the first run and kept for later init
                        // calls.
                        if(downloadManager == null)
                        {
                            downloadManager = new SyncManager(SettingsActivity.this);
                        }

                        JSONArray count = downloadManager.getCollectedThemeIds();

                        // For a non-English language, both the download row and the recalculate
                        // row are hidden, whatever the count is.
                        if(hasNonEnglishLanguage())
                        {
                            downloadPuzzlesLayout.setVisibility(View.GONE);
                            recalProgressLayout.setVisibility(View.GONE);
                        }
                        else
                        {
                            // No ids hides the row. Otherwise the count is shown with the plural
                            // label for more than one, so 3 shows as 3 with txt_new_puzzles and 1
                            // shows as 1 with txt_new_puzzle_1.
                            if (count == null || count.length() <= 0 || count.equals("[]"))
                            {
                                downloadPuzzlesLayout.setVisibility(View.GONE);
                            }
                            else
                            {
                                if (count.length() > 1)
                                {
                                    downloadPuzzlesText.setText(count.length() + " " + getResources().getString(R.string.txt_new_puzzles));
                                }
                                else
                                {
                                    downloadPuzzlesText.setText(count.length() + " " + getResources().getString(R.string.txt_new_puzzle_1));
                                }
                            }
                        }
                    }
                }
            });

            // Each of these also posts its work, so the queue runs the count check first and then
            // views, states and expiry in call order.
            updateViews();
            updateStates();
            loadExpiry();
        }
    }

    @Override
    public void onKeyHook(int keyCode, KeyEvent event)
    {
        // Back first closes an open bottom panel. Only when no panel is visible does it start the
        // goBack move, which waits on an interstitial.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            if (bottomDialogLayout.getVisibility() == View.VISIBLE)
            {
                slideOutAndHide(bottomDialogLayout);
            }
            else
            {
                goBack();
            }
        }
    }

    /**
     * Request code 2 sends the answer to the rank-screen branch of onRequestPermissionsResult.
     * Before Android M, or when the permission is already held, nothing is asked.
     */
    public void requestLocationPermission()
    {
        try
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 2);
                }
            }
        }
        catch (Exception ignored)
        {
            ignored.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int responseCode, Intent data)
    {
        super.onActivityResult(requestCode, responseCode, data);

        // request code of the Facebook callback
        if (requestCode == 64206)
        {
            // An OK result shows the loading dialog before the callback manager handles the
            // result.
            if (responseCode == Activity.RESULT_OK)
            {
                showLoadingDialog();
            }
            // Every result with this request code is forwarded, including cancels, so the callback
            // manager sees the outcome either way.
            fbHandler = FacebookHandler.getInstance(SettingsActivity.this);
            if (fbHandler != null)
            {
                fbHandler.getCallbackManager().onActivityResult(requestCode, responseCode, data);
            }
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton switchButton, boolean bool)
    {
        // Handles all eight switches by view id. Most branches log only when the new value differs
        // from the stored one, so a setChecked that re-applies the stored value logs nothing.
        switch (switchButton.getId())
        {
            case R.id.bgSoundSwitchButton:
                if (session.isBackgroundSound() != bool)
                {
                    if (bool)
                    {
                        logEvent("Settings", "Music On");
                    }
                    else
                    {
                        logEvent("Settings", "Music Off");
                    }
                }

                // The flag and the pref are written even when the value is unchanged, and then the
                // music starts or stops at once to match.
                bgSoundOn = bool;
                session.setSetting(AppConfig.PrefKey.BACKGROUND_SOUND.name(), bgSoundOn);

                if (bgSoundOn)
                {
                    session.playBackgroundMusic();
                }
                else
                {
                    session.stopBackgroundMusic();
                }
                break;

            case R.id.blackBoardSwitchButton:
                if (session.isBlackBoard() != bool)
                {
                    if (bool)
                    {
                        logEvent("Settings", "Black Board On");
                    }
                    else
                    {
                        logEvent("Settings", "Black Board Off");
                    }
                }

                blackBoardOn = bool;
                session.setSetting(AppConfig.PrefKey.BLACK_BOARD.name(), blackBoardOn);
                break;

            case R.id.buttonSoundSwitchButton:
                if (session.isGameSound() != bool)
                {
                    if (bool)
                    {
                        logEvent("Settings", "Sound On");
                    }
                    else
                    {
                        logEvent("Settings", "Sound Off");
                    }
                }

                soundOn = bool;
                session.setSetting(AppConfig.PrefKey.GAME_SOUND.name(), soundOn);
                break;

            case R.id.disableTimerSwitchButton:
                // turning the timer off is logged inside showDisableTimerDialog
                if (session.isDisableTimer() != bool && !bool)
                {
                    logEvent("Settings", "Disable Timer Off");
                }

                // The flag follows the switch at once, but for on, the pref is written only by the
                // dialog's OK. isFinishing keeps the dialog from opening on an activity that is
                // closing.
                disableTimerOn = bool;

                if (disableTimerOn)
                {
                    if (!isFinishing())
                    {
                        showDisableTimerDialog();
                    }
                }
                else
                {
                    session.setSetting(AppConfig.PrefKey.DISABLE_TIMER.name(), disableTimerOn);
                }
                break;

            case R.id.gridLinesSwitchButton:
                if (session.isGridLines() != bool)
                {
                    if (bool)
                    {
                        logEvent("Settings", "Grid Line On");
                    }
                    else
                    {
                        logEvent("Settings", "Grid Line Off");
                    }
                }

                gridLinesOn = bool;
                session.setSetting(AppConfig.PrefKey.GRID_LINES.name(), gridLinesOn);
                break;

            // Hide theme logs its On event on every change to on, without comparing against the
            // stored value.
            case R.id.hideThemeSwitchButton:
                if (bool)
                {
                    logEvent("Settings", "Hide Theme On");
                }

                hideThemeOn = bool;
                session.setSetting(AppConfig.PrefKey.HIDETHEME.name(), hideThemeOn);
                break;

            case R.id.monochromeSwitchButton:
                // Monochrome stores the new value only when it differs from the stored one.
                // Turning it on stores true at once and also opens the notice dialog, whose OK
                // stores true again.
                if (session.isMonochrome() != bool)
                {
                    if (bool)
                    {
                        logEvent("Settings", "Monochrome On");
                        showMonochromeDialog();
                    }
                    else
                    {
                        logEvent("Settings", "Monochrome Off");
                    }

                    monochromeOn = bool;
                    session.setSetting(AppConfig.PrefKey.MONOCHROME.name(), monochromeOn);
                }
                break;

            case R.id.notificationSwitchButton:
                // Turning notifications on stores true at once. Turning them off only opens the
                // dialog, leaving the stored value on until OK.
                if (session.isNotification() != bool && bool)
                {
                    logEvent("Settings", "Notification On");
                }

                notificationOn = bool;

                if (!notificationOn)
                {
                    if (!isFinishing())
                    {
                        showNotificationOffDialog();
                    }
                }
                else
                {
                    session.setSetting(AppConfig.PrefKey.NOTIFICATION.name(), notificationOn);
                }
                break;
        }
    }

    @Override
    public void onClick(View viewText)
    {
        // Every click plays the click sound first, including taps on the switches themselves.
        // Their ids match no case below, and their state change reaches onCheckedChanged instead.
        session.playSound(AppConfig.clickSound);
        switch (viewText.getId())
        {
            case R.id.llBack:
                goBack();
                break;

            case R.id.rlSoundProperty:
                // Row taps toggle by flipping the mirror flag and pushing it into the switch, so
                // that onCheckedChanged does the storing and logging.
                soundOn = !soundOn;
                buttonSoundSwitch.setChecked(soundOn);
                break;

            case R.id.rlBGSoundProperty:
                bgSoundOn = !bgSoundOn;
                bgSoundSwitch.setChecked(bgSoundOn);
                break;

            case R.id.rlMonochromeProperty:
                monochromeOn = !monochromeOn;
                monochromeSwitch.setChecked(monochromeOn);
                break;

            case R.id.rlNotificationProperty:
                notificationOn = !notificationOn;
                notificationSwitch.setChecked(notificationOn);
                break;

            case R.id.rlGridLinesProperty:
                gridLinesOn = !gridLinesOn;
                gridLinesSwitch.setChecked(gridLinesOn);
                break;

            case R.id.rlBlackBoardProperty:
                blackBoardOn = !blackBoardOn;
                blackBoardSwitch.setChecked(blackBoardOn);
                break;

            case R.id.rlContactus:
                // Contact and block-ads check isTvDevice, while orientation checks AppConfig.isTv.
                // On TV, each of them only shows a not-supported toast.
                if(isTvDevice())
                {
                    Toast.makeText(SettingsActivity.this, getResources().getString(R.string.function_not_support_android_tv), Toast.LENGTH_SHORT).show();
                }
                else
                {
                    sendFeedbackEmail();
                    logEvent("Settings", "Contact Us");
                }
                break;

            case R.id.rlBottomDialogView:
                // A tap on the bottom panel layout itself closes the panel.
                slideOutAndHide(bottomDialogLayout);
                break;

            case R.id.rlTutoroal:
                logEvent("Settings", "Tutorial");
                openTutorial();
                break;

            case R.id.rlScreenOrientation:
                try
                {
                    if(AppConfig.isTv)
                    {
                        Toast.makeText(SettingsActivity.this, getResources().getString(R.string.function_not_support_android_tv), Toast.LENGTH_SHORT).show();
                    }
                    else
                    {
                        // A fresh picker view is built on every open, so it always starts from the
                        // stored mode.
                        View v = createOrientationView();
                        slideInView(bottomDialogLayout,v);
                    }
                }
                catch (Exception ignored)
                {
                    logException(ignored);
                }

                break;

            case R.id.rlDisableTimerProperty:
                disableTimerOn = !disableTimerOn;
                disableTimerSwitch.setChecked(disableTimerOn);
                break;

            case R.id.rlHideTheme:
                hideThemeOn = !hideThemeOn;
                hideThemeSwitch.setChecked(hideThemeOn);
                break;

            case R.id.rlPrivacy:
                // The link is checked with URLUtil before the ACTION_VIEW intent is sent, and an
                // invalid link makes the tap do nothing.
                if (URLUtil.isValidUrl("https://www.puzzlegame.example/privacypolicy.htm"))
                {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.puzzlegame.example/privacypolicy.htm"));
                    self.startActivity(i);
                }
                break;

            case R.id.rl_download_new_puzzles:
                downloadThemes();
                break;

            case R.id.rlReset:
                resetOptions();
                break;

			case R.id.rlLanguage:
				showLanguageView(SettingsActivity.this.bottomDialogLayout,false);
				break;

            case R.id.rlScore:
                // From Android M on, the rank screen needs coarse location. Without it, a dialog
                // explains why, Turn on requests the permission, and a grant comes back through
                // onRequestPermissionsResult with code 2 to openRankScreen. Later does not open
                // the screen.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                {
                    if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                    {
                        AlertDialog.Builder builder = new AlertDialog.Builder(self);
                        builder.setTitle(R.string.turn_location_on);
                        builder.setMessage(R.string.need_location_to_fetch_info);
                        builder.setPositiveButton(R.string.turn_on, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                requestLocationPermission();
                                // Allow is logged when the request is made, before the user
                                // answers the system prompt.
                                logEvent("Location Access","Location Access Allow");
                            }
                        });
                        builder.setNegativeButton(getResources().getString(R.string.download_later), new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                logEvent("Location Access","Location Access canceled");
                                dialog.dismiss();
                            }
                        });
                        builder.show();
                        // The popup event is logged after show, once for each tap made without the
                        // permission.
                        logEvent("Location Access","Location Access Popup");
                    }
                    else
                    {
                        openRankScreen();
                    }
                }
                else
                {
                    openRankScreen();
                }
                break;

            case R.id.rlUserConsent:
                AdSdkManager.getInstance().showConsentDialog(SettingsActivity.this);
                break;

            case R.id.rlBlockAds:
                if(isTvDevice())
                {
                    Toast.makeText(SettingsActivity.this, getResources().getString(R.string.function_not_support_android_tv), Toast.LENGTH_SHORT).show();
                }
                else
                {
                    // The purchase sheet opens only while ads are neither removed nor disabled;
                    // otherwise the tap does nothing.
                    if (!AppConfig.adsRemoved && !AppConfig.adsDisabled)
                    {
                        showBlockAdsDialog();
                    }
                }
                break;

            case R.id.rlRe_cal:
            // The row id and its text id share this case, so both start the same confirmation.
            case R.id.tvRe_calTxt:
                logEvent("Settings", "Recalculate Progress");
                if (!isFinishing())
                {
                    confirmRecalculateProgress();
                }
                break;

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        updateOrientation();

        // TV mode uses its own layout, forced to a square of AppConfig.screenWidth on each side,
        // with two native ad slots.
        if(AppConfig.isTv)
        {
            setContentView(R.layout.activity_setting_for_tv);

            View mainView = (View) findViewById(R.id.activity_setting_for_tv);
            mainView.getLayoutParams().width  = AppConfig.screenWidth;
            mainView.getLayoutParams().height = AppConfig.screenWidth;

            // Native ad containers for TV layout
            nativeAdLeftLayout  = (LinearLayout) findViewById(R.id.native_ad_layout_left);
            nativeAdRightLayout = (LinearLayout) findViewById(R.id.native_ad_layout_right);

            // Native ads load only when ads are neither removed nor disabled. Otherwise
            // nativeAdLoader stays null, which onDestroyHook checks.
            if(!AppConfig.adsRemoved && !AppConfig.adsDisabled)
            {
                nativeAdLoader = new NativeAdContainer(SettingsActivity.this);

                nativeAdLoader.loadNativeAd(nativeAdLeftLayout, getResources().getString(R.string.native_left_ad_unit_id));
                nativeAdLoader.loadNativeAd(nativeAdRightLayout, getResources().getString(R.string.native_right_ad_unit_id));
            }
        }
        else
        {
            setContentView(R.layout.activity_settings);
        }

        self      = SettingsActivity.this;
        dataExtra     = getIntent().getStringExtra("data");

        headingLayout               = (RelativeLayout) findViewById(R.id.rlHeading);

        backButtonLayout = findViewById(R.id.llBack);
        backImage = findViewById(R.id.ivBack);
        backImage.requestFocus();
        subHeadingImage = findViewById(R.id.ivSubHeading);
        headingText     = (TextView) findViewById(R.id.tvHeading);

        soundPropertyLayout               = (RelativeLayout) findViewById(R.id.rlSoundProperty);
        soundPropertyText     = findViewById(R.id.tvSoundPropertyMainTxt);

        bgSoundPropertyLayout = (RelativeLayout) findViewById(R.id.rlBGSoundProperty);
        bgSoundPropertyText   = findViewById(R.id.tvBGSoundPropertyMainTxt);

        monochromePropertyLayout               = (RelativeLayout) findViewById(R.id.rlMonochromeProperty);
        monochromePropertyText              = findViewById(R.id.tvMonochromePropertyMainTxt);

        contactUsLayout                     = (RelativeLayout) findViewById(R.id.rlContactus);
        bottomDialogLayout                  = (RelativeLayout) findViewById(R.id.rlBottomDialogView);
        tutorialLayout                      = (RelativeLayout) findViewById(R.id.rlTutoroal);
        contactUsText                       =findViewById(R.id.tvContactus);
        tutorialText                        =findViewById(R.id.tvTutorial);
        resetText                           =findViewById(R.id.tvReset);

        scoreLayout                         = findViewById(R.id.rlScore);
        scoreText                         = findViewById(R.id.tvScoreMainTxt);

        // The ad manager is fetched once here, and openRankScreen fetches it again before each
        // use.
        adManager = InterstitialAdManager.getInstance(this);

        recalProgressLayout                 =findViewById(R.id.rlRe_cal);
        recalProgressText            = findViewById(R.id.tvRe_calMainTxt);

        blockAdsText            = findViewById(R.id.tvBlockAdsMainTxt);
        blockAdsStatusText            = findViewById(R.id.tvBlockAdsTxt);

        privacyLayout                 = (RelativeLayout) findViewById(R.id.rlPrivacy);
        privacyText                   = (TextView) findViewById(R.id.tvPrivacyTxt);

        blockAdsLayout                 = (RelativeLayout) findViewById(R.id.rlBlockAds);

        notificationPropertyLayout               = (RelativeLayout) findViewById(R.id.rlNotificationProperty);
        notificationPropertyText              = findViewById(R.id.tvNotificationPropertyMainTxt);
        gridLinesPropertyLayout               = (RelativeLayout) findViewById(R.id.rlGridLinesProperty);
        gridLinesPropertyText              = findViewById(R.id.tvGridLinesPropertyMainTxt);
        screenOrientationLayout               = (RelativeLayout) findViewById(R.id.rlScreenOrientation);
        screenOrientationText              = findViewById(R.id.tvScreenOrientationMainTxt);
        languageLayout                      = (RelativeLayout) findViewById(R.id.rlLanguage);
        languageLabelText = findViewById(R.id.tvLanguageTxt);
        languageText = findViewById(R.id.tvLanguage);

        userConsentLayout                  = (RelativeLayout) findViewById(R.id.rlUserConsent);
        userConsentText                         = findViewById(R.id.tvUserConsentMainTxt);

        disableTimerPropertyLayout                = (RelativeLayout) findViewById(R.id.rlDisableTimerProperty);
        disableTimerPropertyText               = findViewById(R.id.tvDisableTimerPropertyMainTxt);
        blackBoardPropertyLayout               = (RelativeLayout) findViewById(R.id.rlBlackBoardProperty);
        blackBoardPropertyText              = findViewById(R.id.tvBlackBoardPropertyMainTxt);
        blackBoardSwitch               = (SwitchCompat) findViewById(R.id.blackBoardSwitchButton);
        hideThemeLayout               = (RelativeLayout) findViewById(R.id.rlHideTheme);
        hideThemeText              = findViewById(R.id.tvHideThemeMainTxt);
        orientationModeText              = findViewById(R.id.tvOrientationModeTxt);

        gridLinesSwitch               = (SwitchCompat) findViewById(R.id.gridLinesSwitchButton);
        notificationSwitch               = (SwitchCompat) findViewById(R.id.notificationSwitchButton);
        monochromeSwitch               = (SwitchCompat) findViewById(R.id.monochromeSwitchButton);
        hideThemeSwitch               = (SwitchCompat) findViewById(R.id.hideThemeSwitchButton);
        disableTimerSwitch               = (SwitchCompat) findViewById(R.id.disableTimerSwitchButton);
        buttonSoundSwitch               = (SwitchCompat) findViewById(R.id.buttonSoundSwitchButton);
        bgSoundSwitch               = (SwitchCompat) findViewById(R.id.bgSoundSwitchButton);

        downloadPuzzlesImage    = (ImageView) findViewById(R.id.iv_download_puzzles);
        downloadPuzzlesLayout   = (RelativeLayout) findViewById(R.id.rl_download_new_puzzles);
        downloadPuzzlesText              = findViewById(R.id.tvdownload_new_puzzlesMainTxt);
        resetLayout   = (RelativeLayout) findViewById(R.id.rlReset);
        newsLayout = (RelativeLayout) findViewById(R.id.rlNews);
        newsText= (TextView) findViewById(R.id.tvNewsMainTxt);
        newsItemsContainer = (LinearLayout) findViewById(R.id.ll_news_items_containers);
        settingsScrollView = (ScrollView) findViewById(R.id.settings_items_scrl_view);
        newsProgressBar = (ProgressBar) findViewById(R.id.news_progress_bar);
        newsWebView = (WebView) findViewById(R.id.news_webview);

        // The news item container starts hidden.
        newsItemsContainer.setVisibility(View.GONE);
        // Listeners are attached on a separate thread started at the end of onCreate, so they are
        // set after the view lookups above.
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // This activity handles every row and switch, dispatching by view id in onClick
                // and onCheckedChanged.
                bgSoundSwitch.setOnCheckedChangeListener(SettingsActivity.this);
                buttonSoundSwitch.setOnCheckedChangeListener(SettingsActivity.this);
                disableTimerSwitch.setOnCheckedChangeListener(SettingsActivity.this);
                hideThemeSwitch.setOnCheckedChangeListener(SettingsActivity.this);
                monochromeSwitch.setOnCheckedChangeListener(SettingsActivity.this);
                notificationSwitch.setOnCheckedChangeListener(SettingsActivity.this);
                gridLinesSwitch.setOnCheckedChangeListener(SettingsActivity.this);
                blackBoardSwitch.setOnCheckedChangeListener(SettingsActivity.this);

                backButtonLayout.setOnClickListener(SettingsActivity.this);
                soundPropertyLayout.setOnClickListener(SettingsActivity.this);
                bgSoundPropertyLayout.setOnClickListener(SettingsActivity.this);
                monochromePropertyLayout.setOnClickListener(SettingsActivity.this);
                contactUsLayout.setOnClickListener(SettingsActivity.this);
                bottomDialogLayout.setOnClickListener(SettingsActivity.this);
                tutorialLayout.setOnClickListener(SettingsActivity.this);
                scoreLayout.setOnClickListener(SettingsActivity.this);

                recalProgressLayout.setOnClickListener(SettingsActivity.this);
                privacyLayout.setOnClickListener(SettingsActivity.this);
                blockAdsLayout.setOnClickListener(SettingsActivity.this);

                notificationPropertyLayout.setOnClickListener(SettingsActivity.this);
                gridLinesPropertyLayout.setOnClickListener(SettingsActivity.this);
                screenOrientationLayout.setOnClickListener(SettingsActivity.this);
                languageLayout.setOnClickListener(SettingsActivity.this);
                userConsentLayout.setOnClickListener(SettingsActivity.this);
                disableTimerPropertyLayout.setOnClickListener(SettingsActivity.this);
                blackBoardPropertyLayout.setOnClickListener(SettingsActivity.this);
                // Each switch gets both listeners: onCheckedChanged handles its state, and onClick
                // only plays the click sound for switch ids.
                blackBoardSwitch.setOnClickListener(SettingsActivity.this);
                hideThemeLayout.setOnClickListener(SettingsActivity.this);
                gridLinesSwitch.setOnClickListener(SettingsActivity.this);
                notificationSwitch.setOnClickListener(SettingsActivity.this);
                monochromeSwitch.setOnClickListener(SettingsActivity.this);
                hideThemeSwitch.setOnClickListener(SettingsActivity.this);
                disableTimerSwitch.setOnClickListener(SettingsActivity.this);
                buttonSoundSwitch.setOnClickListener(SettingsActivity.this);
                bgSoundSwitch.setOnClickListener(SettingsActivity.this);
                downloadPuzzlesLayout.setOnClickListener(SettingsActivity.this);
                resetLayout.setOnClickListener(SettingsActivity.this);
                newsLayout.setOnClickListener(SettingsActivity.this);
            }
        }).start();
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    /**
     * Request 1 restarts the theme download and request 2 opens the rank screen, but only when the
     * first result is a grant; a denial does nothing. An empty grantResults array throws, and the
     * catch sends that to logException.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        try
        {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                if(requestCode == 1)
                {
                    logEvent("PurchasePopup","Storage Permission Grant");
                    downloadThemes();
                }
                else if(requestCode == 2)
                {
                    logEvent("Location Access","Location Access Received");
                    openRankScreen();
                }
            }
        }
        catch (Exception e)
        {
            logException(e);
        }
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Clearing the flag here makes every later init call on this instance do nothing.
        shouldInitialize = false;
    }

    /**
     * Refreshes the switch states when the activity resumes.
     */
    @Override
	protected void onResume()
	{
		onTitleHook("Settings");
        // The switches are refreshed before super.onResume, so values changed on other screens
        // show on return.
        updateStates();
		super.onResume();
	}

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        hideSystemUi();
    }

    /**
     * Builds the orientation picker as three TextViews in fixed order. The one matching the stored
     * mode is drawn large and bold in the highlight colors, and the rest small and grey. A tap
     * restyles the previous choice, highlights the tapped one, stores the matching Orientation
     * name and updates the row label.
     */
    public  View createOrientationView()
    {
        LayoutInflater       inflater            = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View                 view                = inflater.inflate(R.layout.board_display_mode_view, null);
        TextView             tvTitle = view.findViewById(R.id.tvTitle);
        ScrollView           svOrientation = view.findViewById(R.id.svOrientation);
        LinearLayout         llOrientation = view.findViewById(R.id.llOrientation);

        tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX,scaleTextSize(16));
        svOrientation.getLayoutParams().width = scaleWidth(180);
        svOrientation.setPadding(0,scaleHeight(18),0,scaleHeight(18));

        orientationDisplayModes.clear();

        orientationDisplayModes.add("Portrait");
        orientationDisplayModes.add("Auto");
        orientationDisplayModes.add("Landscape");

        displayModeTextView = orientationModeText;
        // Stored values are enum names. AUTO and LANDSCAPE match their option texts when case is
        // ignored, but PORT does not, so it is rewritten to Portrait first.
        selectedDisplayMode = session.getDisplayMode();

        if(selectedDisplayMode.equalsIgnoreCase("PORT"))
        {
            selectedDisplayMode = "Portrait";
        }

        for (int i = 0; i < orientationDisplayModes.size(); i++)
        {
            final TextView option = new TextView(SettingsActivity.this);

            // Each option is full width, with its height from scaleWidth(30), so option height
            // scales with screen width.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, scaleWidth(30));
            option.setLayoutParams(layoutParams);
            option.setGravity(Gravity.CENTER);
            option.setText(orientationDisplayModes.get(i));

            if (orientationDisplayModes.get(i).equalsIgnoreCase(selectedDisplayMode))
            {
                displayModeTextView = option;
                option.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleTextSize(16));
                option.setTypeface(Typeface.DEFAULT_BOLD);
                option.setBackgroundColor(Color.parseColor("#7e2e9d"));
                option.setTextColor(Color.parseColor("#ffffff"));
            }
            else
            {
                option.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleTextSize(12));
                option.setTextColor(Color.parseColor("#595856"));
            }

            option.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // The option's own text decides the stored value, so the texts added above and
                    // the if-chain below must use the same spellings.
                    selectedDisplayMode = option.getText().toString();

                    displayModeTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleTextSize(12));
                    displayModeTextView.setTypeface(Typeface.DEFAULT);
                    displayModeTextView.setBackgroundColor(Color.parseColor("#ffffff"));
                    displayModeTextView.setTextColor(Color.parseColor("#595856"));
                    option.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleTextSize(16));
                    option.setTypeface(Typeface.DEFAULT_BOLD);
                    option.setBackgroundColor(Color.parseColor("#7e2e9d"));
                    option.setTextColor(Color.parseColor("#ffffff"));

                    displayModeTextView = option;

                    if (selectedDisplayMode.equalsIgnoreCase("Auto"))
                    {
                        session.setDisplayMode(AppConfig.PrefKey.DISPLAYMODE.name(), AppConfig.Orientation.AUTO.name());
                        logEvent("Settings","Auto");
                    }
                    else if (selectedDisplayMode.equalsIgnoreCase("Portrait"))
                    {
                        session.setDisplayMode(AppConfig.PrefKey.DISPLAYMODE.name(), AppConfig.Orientation.PORT.name());
                        logEvent("Settings","Portrait");
                    }
                    else if (selectedDisplayMode.equalsIgnoreCase("Landscape"))
                    {
                        session.setDisplayMode(AppConfig.PrefKey.DISPLAYMODE.name(), AppConfig.Orientation.LANDSCAPE.name());
                        logEvent("Settings","Landscape");
                    }

                    // The row label gets the option text, for example Portrait, which matches what
                    // updateStates shows for a stored PORT.
                    orientationModeText.setText(selectedDisplayMode);
                }
            });
            llOrientation.addView(option);
        }//end of for loop

        return view;
    }

    /**
     * Requests the back navigation through the interstitial ad manager.
     */
    public void goBack()
    {
        // Set before the ad so the next screen sees a return. The actual finish happens in
        // onMessageHook("goBackScreen").
        AppConfig.skipPause = true;

        if (this.adManager != null)
        {
            this.adManager = InterstitialAdManager.getInstance(this);
        }

        if(this.adManager != null)
        {
            this.adManager.showInterstitialAd("goBackScreen");
        }
    }

    /**
     * Yes runs refreshProgress on a new thread, between showLoadingDialog and
     * dismissLoadingDialogOnUi, so the database work stays off the UI thread. No only logs.
     */
    public void confirmRecalculateProgress()
    {
        try
        {
            String msg = getResources().getString(R.string.askForReCal);

            DialogOption yesOpt = new DialogOption(getResources().getString(R.string.yes1),
                    new DialogOption.OptionResultListener()
            {
                @Override
                public void onResult(boolean yesOrNo)
                {
                    try
                    {
                        logEvent("Settings", "Recalculate Progress Yes");
                        new Thread()
                        {
                            @Override
                            public void run()
                            {
                                try
                                {
                                    showLoadingDialog();
                                    appStorage.getDbHelper().refreshProgress();
                                    dismissLoadingDialogOnUi();
                                }
                                catch (Exception ignored)
                                {
                                }
                            }
                        }.start();
                    }
                    catch (Exception ignored)
                    {
                        logException(ignored);
                    }
                }
            });

            DialogOption noOpt = new DialogOption(getResources().getString(R.string.no),
                    new DialogOption.OptionResultListener()
            {
                @Override
                public void onResult(boolean yesOrNo)
                {
                    logEvent("Settings", "Recalculate Progress No");
                }
            });

            ConfirmDialog cdialog = new ConfirmDialog(SettingsActivity.this, null, msg, R.drawable.ic_info_dialog, yesOpt, noOpt);
            cdialog.show();
        }
        catch (Exception ignored)
        {
        }
    }

    /**
     * Starts the same puzzle request as downloadThemes when result is above zero, but passes false
     * to getCollectedThemeIds and skips both the network check and the row lock. A result of 0 or
     * less does nothing.
     */
    public void startThemeDownload(int result)
    {
        if(result > 0)
        {
            try
            {
                JSONArray collectedThemeIds = getCollectedThemeIds(false);
                if (collectedThemeIds != null && collectedThemeIds.length() > 0 && !collectedThemeIds.equals("[]"))
                {
                    themeCount = collectedThemeIds.length();
                    try
                    {
                        JSONObject params = new JSONObject();
                        params.put("fb_sig_user",FacebookHandler.getFBUserId(this) != null && FacebookHandler.getFBUserId(this).length() > 0 ? FacebookHandler.getFBUserId(this) : "guest");
                        params.put("action", "getgames");
                        params.put("themeids", collectedThemeIds);

                        downloadTask = new PuzzleDownloader(SettingsActivity.this, params);
                        downloadTask.listener = SettingsActivity.this;
                        downloadTask.startDownload();
                    }
                    catch (Exception ignored)
                    {
                        ignored.printStackTrace();
                    }
                }
            }
            catch (Exception ignored)
            {
                logException(ignored);
            }
        }
    }

    /**
     * The sync completion callback does nothing on this screen, whether or not the sync succeeded.
     */
    @Override
    public void onCompleted(boolean success)
    {
    }
}
