/*
 * A base activity that the game's screens extend. It keeps shared audio, preference, locale and
 * analytics state in ApplicationStorage and AppConfig, and tracks time spent offline in static
 * fields. onCreate and onStart take the shared SoundManager from ApplicationStorage, or create it
 * if there is none. onStart also seeds first-run preferences, screen metrics and device flags once
 * sound is marked enabled, and picks the server path and leaderboard id from the language on a
 * background thread. The connectivity receiver starts an offline clock when the network drops and
 * logs the elapsed seconds as an analytics event when it returns, unless tracking is paused. Empty
 * methods such as onPauseHook, onKeyHook, onRewardVideoResult and onLevelUnlockedByVideo are
 * called from the lifecycle, from ad callbacks or from RewardAdListener, so subclasses can react
 * by overriding them. Purchases, the hint count and first-run flags live in the SharedPreferences
 * files "Date", "purchaseInfo" and "MyPrefsFile".
 */
package com.garnera.wordsearchgame;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Outline;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.view.inputmethod.InputMethodManager;
import android.webkit.URLUtil;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bumptech.glide.Glide;
import com.facebook.FacebookHandler;
import com.google.android.gms.analytics.HitBuilders;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.jakewharton.processphoenix.ProcessPhoenix;
import com.garnera.DeviceMessaging.Registrar;
import com.garnera.ads.RewardedAdManager;
import com.garnera.part.ConfirmDialog;
import com.garnera.part.DialogOption;
import com.garnera.part.LoadingDialog;
import com.garnera.support.ApplicationStorage;
import com.garnera.support.LocaleHelper;
import com.garnera.support.SoundManager;
import com.garnera.superwordsearch.BoardStore;
import com.garnera.superwordsearch.GameDatabase;

import app.board.FileUtils;
import app.board.NotificationHelper;
import app.core.board.UserProgress;
import app.core.AppConfig;
import app.core.PageUrls;
import app.core.SuccessListener;
import app.network.ApiClient;
import app.core.prefs.PrefsHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class WordSearchBaseActivity
        extends AppCompatActivity
        implements View.OnClickListener {
	
    public static HitBuilders.ScreenViewBuilder screenViewBuilder;
    public static int pendingAchievementIndex;
    /**
     * True while an offline span is being timed. The receiver sets it on disconnect, and
     * resumeOfflineTracking sets it again when the network is still down. pauseOfflineTracking
     * logs elapsed time only when it is true. Being static, it is shared by every screen built on
     * this class.
     */
    private static Boolean isOffline = false;
    /**
     * The last connectivity state the receiver saw. The receiver acts only on a change of state,
     * so repeated broadcasts reporting the same state do nothing.
     */
    private static Boolean networkAvailable = true;
    /**
     * Epoch seconds at which the current offline span began. 0 means no span has started yet, and
     * getOfflineSeconds then reports 0.
     */
    private static Long offlineStartSeconds = 0L;
    /**
     * When true, reconnecting does not log the offline span. pauseOfflineTracking sets it after
     * logging the span so far itself, and resumeOfflineTracking clears it.
     */
    private static Boolean offlineTrackingPaused = false;
    /**
     * Holds the last intent built by openSplashScreen or openSettings, and is cleared in
     * onDestroy.
     */
    public Intent pendingIntent = null;
    /**
     * Reassigned from the ApplicationStorage singleton in both onCreate and onStart, and set to
     * null in onDestroy only when an exit was requested.
     */
    public ApplicationStorage appStorage = null;
    /**
     * The shared sound and settings manager. Many methods here (onPause, onResume, the invite
     * button, the language panel) dereference it, so they rely on onCreate having set it.
     */
    public SoundManager session = null;
    /**
     * Registered on the local broadcast manager in onCreate for AppConfig.earnHintBroadcastKey. The
     * message extra is shown as a one-button dialog.
     */
    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(android.content.Context localContext, Intent intent) {

            // The text is passed to the dialog as getStringExtra returns it, with no check that
            // the extra exists.
            String str = intent.getStringExtra(AppConfig.broadcastMessageKey);
            showMessageDialog(str);

        }
    };
    /**
     * Holds at most one loading dialog. showLoadingDialog creates one only when this is null, and
     * dismissLoadingDialog dismisses it and nulls the field.
     */
    private LoadingDialog loadingDialog = null;
    /**
     * showAlert resets this to null in its finally block right after showing, so every showAlert
     * call builds and shows a new dialog.
     */
    private ConfirmDialog alertDialog = null;
    /**
     * Registered for CONNECTIVITY_ACTION in onCreate and unregistered in onDestroy. It updates the
     * static offline-tracking fields on every broadcast.
     */
    public BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(android.content.Context context, Intent intent) {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            // Connected: always clears isOffline, but does more only on an offline-to-online
            // change. For example, if the clock started at 500 s and the network returns at 620 s,
            // "120" is logged as Offline_Time.
            if ((networkInfo != null) && networkInfo.isConnected()) {
                isOffline = false;
                // Online again after being offline
                if (!networkAvailable) {
                    long offlineSeconds = getOfflineSeconds();
                    // Zero means no start was recorded or the reconnect came within the same
                    // second. When paused, pauseOfflineTracking has already logged up to the
                    // pause.
                    if (offlineSeconds != 0L && !offlineTrackingPaused) {
                        logOfflineTime(offlineSeconds);
                    }
                    networkAvailable = true;

                }
            } else if (networkAvailable) {
                networkAvailable = false;
                restartOfflineTimer();
                isOffline = true;
            }
        }
    };
    /**
     * Display name of the language currently highlighted in the language panel. Proceed saves it
     * to "swrd_lang" and maps it to a language code.
     */
    String selectedLanguage;
    /**
     * The option TextView that is currently highlighted. The focus and click listeners restyle it
     * to normal before highlighting the newly chosen option, so it must be set before any option
     * can be picked.
     */
    TextView selectedLanguageView;
    /**
     * Cleared and refilled each time createLanguageView builds the panel.
     */
    List<String> languageNames = new ArrayList<>();

    public WordSearchBaseActivity() {
    }

    /**
     * Gives whole seconds between offlineStartSeconds and now, or 0 when no start is recorded. For
     * example, a start of 500 and a current time of 620 gives 120.
     */
    private static long getOfflineSeconds() {
        long offlineSeconds = 0;
        try {
            if (offlineStartSeconds > 0) {
                long nowSeconds = (System.currentTimeMillis()) / 1000;
                offlineSeconds = nowSeconds - offlineStartSeconds;
            }
        } catch (Throwable e) {
        }

        return offlineSeconds;
    }

    /**
     * Integer division of milliseconds truncates the start to the whole second.
     */
    private static void setOfflineStart() {
        offlineStartSeconds = (System.currentTimeMillis()) / 1000;
    }

    /**
     * Logs the seconds as the event's "value" string, then restarts the clock from now, so the
     * next log covers only time after this one.
     */
    private static void logOfflineTime(long offlineSeconds) {
        logEvent("" + offlineSeconds, "Offline_Time");
        setOfflineStart();
    }

    /**
     * Both the event name and the value have spaces replaced by underscores. For example, event
     * "Invitation Initiated" becomes "Invitation_Initiated". Any exception, including a null
     * argument, goes to logException and is not rethrown.
     */
    public static void logEvent(String value, String eventName) {
        Bundle bundle = null;
        try {
            bundle = new Bundle();
            bundle.putString("value", value.replace(" ", "_"));
            ApplicationStorage.getInstance().getAnalytics().logEvent(eventName.replace(" ", "_"), bundle);
        } catch (Exception e) {
            logException(e);
        }
    }

    /**
     * Clears the pause. If the network is still down, the clock restarts now, so the paused
     * interval is never counted.
     */
    public static void resumeOfflineTracking() {
        offlineTrackingPaused = false;
        if (!networkAvailable) {
            setOfflineStart();
            isOffline = true;
        }
    }

    /**
     * Sets the pause and, when offline, logs the span so far. logOfflineTime also restarts the
     * clock, so any later log starts from this moment.
     */
    public static void pauseOfflineTracking() {
        offlineTrackingPaused = true;
        if (isOffline) {
            long offlineSeconds = getOfflineSeconds();
            if (offlineSeconds != 0) {
                logOfflineTime(offlineSeconds);
            }
        }
    }

    /**
     * Prints the stack trace and records the exception to Crashlytics as a non-fatal report, then
     * returns normally.
     */
    public static void logException(Exception exception) {
        exception.printStackTrace();
        FirebaseCrashlytics.getInstance().recordException(exception);

    }

    static void restartOfflineTimer() {
        setOfflineStart();
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Wraps the base context with the saved locale before the activity uses it, so resources
        // resolve in the chosen language from the first lookup.
        super.attachBaseContext(LocaleHelper.applySavedLocale(base));
    }

    public void onRewardedAdLoaded() {

    }

    /**
     * Inflates the invite panel and slides it into container. invite=true shows a free-hints
     * caption, and false shows a theme-share caption containing theme_id. The large button plays a
     * click, hides the panel and calls shareThemeInvite with the same arguments. The share icon
     * only hides the panel and, on TV, hands focus back to focusView.
     */
    public void showInviteView(final ViewGroup container, final boolean invite, final int theme_id, final String theme_name, final View focusView) {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.invite_view, null);
        ImageView ivContainerBG = view.findViewById(R.id.ivContainerBG);
        // Above API 21 the background is clipped to a rounded outline. Otherwise Glide loads the
        // drawable stretched with FIT_XY and no clipping.
        if (Build.VERSION.SDK_INT > 21) {
            try {
                ivContainerBG.setScaleType(ImageView.ScaleType.CENTER_CROP);
                ivContainerBG.setOutlineProvider(new ViewOutlineProvider() {
                    @Override
                    public void getOutline(View view, Outline outline) {
                        // The outline extends 100 px below the view, so the bottom corners fall
                        // outside it and only the top corners look rounded. The radius goes
                        // through scaleWidth: 14 on a 720-px-wide screen gives 14/320*720=31.5,
                        // truncated to 31 px, and TV uses 10.
                        outline.setRoundRect(0, 0, view.getWidth(), view.getHeight() + 100, scaleWidth(AppConfig.isTv ? 10 : 14));
                    }
                });
                ivContainerBG.setClipToOutline(true);
            } catch (Exception e) {
                logException(e);

            }
        } else {
            ivContainerBG.setScaleType(ImageView.ScaleType.FIT_XY);
            Glide
                    .with(this)
                    .load(this
                            .getResources()
                            .getDrawable(R.drawable.invite_bg))
                    .dontTransform()
                    .into(ivContainerBG);
        }
        final LinearLayout llBtnInvite = view.findViewById(R.id.llBtnInvite);
        final TextView tvInviteDesc = view.findViewById(R.id.tvInviteDesc);
        ImageView ivShareIcon = view.findViewById(R.id.ivShareIcon);
        ivShareIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    slideOutAndHide(container);
                    if (AppConfig.isTv) {
                        if (focusView != null) {
                            focusView.requestFocus();
                        }
                    }
                } catch (Exception e2) {
                    logException(e2);
                }
            }
        });
        // Gives the share icon initial focus, so a D-pad user lands on it first.
        ivShareIcon.requestFocus();
        if (!invite) {
            tvInviteDesc.setText(getResources().getString(R.string.user_theme_share_message, "" + theme_id));
            tvInviteDesc.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleTextSize(16));

        } else {
            tvInviteDesc.setText("GET FREE \n HINTS");
            tvInviteDesc.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleTextSize(20));

        }
        tvInviteDesc.setTextColor(Color.parseColor("#FF5151AE"));
        // A vertical gradient from y=0 down to the text size in pixels, so it covers about one
        // line of text; CLAMP holds the end color below that.
        Shader textShader = new LinearGradient(0, 0, 0, tvInviteDesc.getTextSize(),
                new int[]{
                        Color.parseColor("#FF5151AE"),
                        Color.parseColor("#FFA73FAE"),
                }, new float[]{0, 1}, Shader.TileMode.CLAMP);
        tvInviteDesc.getPaint().setShader(textShader);
        llBtnInvite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Uses session, so this needs onCreate to have set it before the button is
                    // clicked.
                    session.playSound(AppConfig.clickSound);
                    slideOutAndHide(container);
                    shareThemeInvite(invite, theme_id, theme_name);
                } catch (Exception e) {
                    logException(e);
                }
            }
        });
        slideInView(container, view);
    }

    public void onCloseButtonHook() {

    }

    public void onMessageHook(String msg) {

    }

    /**
     * The panel's cross button flag controls the subtitle and what Proceed does; see
     * createLanguageView.
     */
    public void showLanguageView(ViewGroup container, boolean showCrossButton) {
        slideInView(container, createLanguageView(container, showCrossButton));

    }

    /**
     * Does nothing unless the container is visible. The dim background is cleared as the slide
     * starts, and the container becomes GONE only when the animation ends, so it stays on screen
     * during the slide.
     */
    public void slideOutAndHide(final ViewGroup view) {
        try {
            if (view.getVisibility() == View.VISIBLE) {
                Animation slideOut = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slideouttobottom);
                slideOut.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        view.setBackgroundColor(0x00000000);
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        view.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                view.startAnimation(slideOut);
            }
        } catch (Exception e) {
            logException(e);

        }
    }

    public void openLevelScreen(int themeIndex, int difficulty) {
    }

    public void onPauseHook() {

    }

    /**
     * Posts to the UI thread, so background callers may use it. The single OK option does nothing
     * but close the dialog.
     */
    public void showNetworkErrorDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String alert = getResources().getString(R.string.alert_Network_Error_message);
                String ok = getResources().getString(R.string.ok);
                DialogOption positiveOption = new DialogOption(ok, new DialogOption.OptionResultListener() {
                    @Override
                    public void onResult(boolean result) {

                    }
                });

                final ConfirmDialog dialog = new ConfirmDialog(WordSearchBaseActivity.this, null, alert, R.drawable.ic_info_dialog, positiveOption, null);


                // Skipped while the activity is finishing, because its window is going away.
                if (!isFinishing()) {
                    dialog.show();
                }
            }
        });


    }

    /**
     * Replaces the container's children with view, makes the container visible and slides it up.
     * The dim background is applied only after the slide ends, the reverse of slideOutAndHide,
     * which clears it as the slide starts.
     */
    public void slideInView(final ViewGroup container, View view) {
        try {
            container.removeAllViews();
            container.addView(view);
            Animation slide = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slideinfrombottom);
            slide.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    container.setBackgroundColor(Color.parseColor("#b5000000"));
                }
            });

            container.setVisibility(View.VISIBLE);
            container.startAnimation(slide);
        } catch (Exception e) {
            logException(e);

        }
    }

    /**
     * app=true opens the chooser without waiting for a result. app=false uses request code 10010,
     * so a subclass's onActivityResult can tell when the share returns. shareThemeInvite passes
     * its invite flag here.
     */
    public void shareText(boolean app, String subject, String bodyText) {
        Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
        sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, bodyText);
        if (app) {
            startActivity(Intent.createChooser(sharingIntent, "Share via"));
        } else {
            startActivityForResult(Intent.createChooser(sharingIntent, "Share via"), 10010);
        }

    }

    /**
     * Finishes this screen and starts the intent. The language panel passes getIntent() to reopen
     * the same screen under the new locale.
     */
    public void finishAndStart(Intent intent) {
        finish();
        startActivity(intent);

    }

    /**
     * The Thread object serves only as a Runnable here: runOnUiThread runs it on the UI thread and
     * no new thread starts. Exceptions are swallowed.
     */
    public void dismissLoadingDialogOnUi() {
        runOnUiThread(new Thread() {
            @Override
            public void run() {
                try {
                    dismissLoadingDialog();
                } catch (Exception ignore) {
                }

            }
        });

    }

    /**
     * Depends on AppConfig.isTv, which onStart sets for TV and Chromebook devices; those get
     * landscape and every other device gets portrait.
     */
    public void updateOrientation() {
        try {
            if (AppConfig.isTv) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        } catch (Exception e) {
            logException(e);

        }

    }

    public void onResumeHookA() {

    }

    /**
     * True only when finished themes are hidden and solvedPercent is 100 or more.
     */
    public boolean isFinishedThemeHidden(int solvedPercent) {
        if (session.isHideTheme() && solvedPercent >= 100) {
            return true;
        } else {
            return false;
        }
    }

    public void onAdFreeGranted() {

    }

    /**
     * Sets "new_user_played_move" on a background thread. The read first skips the write once the
     * flag is already true.
     */
    public void markFirstMovePlayed() {

        new Thread(new Runnable() {
            @Override
            public void run() {
                if (!PrefsHelper.getBoolean(WordSearchBaseActivity.this, "new_user_played_move", false)) {
                    PrefsHelper.putBoolean(WordSearchBaseActivity.this, "new_user_played_move", true);
                }

            }
        }).start();
    }

    /**
     * Shows msg with the earned-hint icon and a single OK option that only closes. Nothing is
     * shown if the activity is finishing.
     */
    private void showMessageDialog(String msg) {

        DialogOption positiveOption = new DialogOption("OK", new DialogOption.OptionResultListener() {
            @Override
            public void onResult(boolean result) {
            }
        });

        final ConfirmDialog dialog = new ConfirmDialog(WordSearchBaseActivity.this, null, msg, R.drawable.ic_earned_free_hint, positiveOption, null);
        if (!isFinishing()) {
            dialog.show();
        }
    }

    public void openStoryBoard(String storyPosition) {

    }

    public void init() {
    }

    public void restartApp() {

            // ProcessPhoenix restarts the whole process, so static state such as AppConfig and the
            // offline-tracking fields starts fresh.
            ProcessPhoenix.triggerRebirth(getApplicationContext());
    }

    /**
     * "hide" closes the soft keyboard if an input is accepting text and returns false. "check"
     * returns whether text input is active. Any other action, or a missing input service, returns
     * false. With no focused view, a throwaway View stands in, whose window token is not attached
     * to a window.
     */
    public boolean handleKeyboard(String action) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = this.getCurrentFocus();
        if (view == null) {
            view = new View(this);
        }
        if (imm != null) {
            switch (action) {
                case "hide":
                    if (imm.isAcceptingText()) {
                        imm.hideSoftInputFromWindow(view.getWindowToken(),
                                0);
                    }
                    break;
                case "check":
                    return imm.isAcceptingText();
            }
        }
        return false;
    }

    /**
     * Deletes the app cache directory and everything in it through deleteRecursive. Any error is
     * ignored. onDestroy calls this only on a requested exit.
     */
    public void clearCache(Context context) {
        try {
            File dir = context.getCacheDir();
            if (dir != null && dir.isDirectory()) {
                deleteRecursive(dir);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Nulling the field lets the next showLoadingDialog create a fresh dialog.
     */
    protected void dismissLoadingDialog() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    public void onLevelSelectHook(int score) {

    }

    public void onLevelUnlockedByVideo(int themeIndex, int difficulty) {

    }

    public void setDownloadButtonClickable(boolean clickable) {

    }

    public void onDestroyHook() {

    }

    public void onTitleHook(String title) {

    }

    public void onHintsGranted(boolean purchased, int hintCount) {

    }

    public void onFocusHook(View view, boolean focused) {

    }

    public void onRewardVideoResult(int rewardAmount) {

    }

    public void onLinkHook(String link) {

    }

    public void showAds() {

    }

    public void removeAds() {

    }

    public void onScreenHook(int size) {

    }

    /**
     * Written synchronously with commit to "purchaseInfo". isLevelPurchased reads it back, and
     * onStart copies it into AppConfig.levelPurchased.
     */
    public void setLevelPurchased(Boolean flag) {
        SharedPreferences purchasedpref = getSharedPreferences("purchaseInfo", Context.MODE_PRIVATE);
        Editor prefsPrivateEditor = purchasedpref.edit();
        prefsPrivateEditor.putBoolean("Level_purchase_Flag", flag);
        prefsPrivateEditor.commit();
    }

    @Override
    public void onClick(View v) {

    }

    /**
     * The message/rfc822 type limits the chooser to mail apps. Only the recipient is filled in,
     * with no subject or body.
     */
    public void sendFeedbackEmail() {


        Intent sharingIntent = new Intent(Intent.ACTION_SEND);

        sharingIntent.setType("message/rfc822");

        sharingIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@puzzlehub.example"});

        startActivity(Intent.createChooser(sharingIntent, "Word Search Feedback Mail"));


    }

    /**
     * Deletes depth-first: children go first, stopping at the first one that cannot be deleted,
     * then the directory itself. The return value is the result of the final delete call. A plain
     * file is deleted directly, a null or missing path returns false, and a directory whose
     * listing is null returns false without deleting anything.
     */
    public boolean deleteRecursive(File dir) {
        boolean deleted = false;
        try {
            if (dir != null && dir.isDirectory()) {
                String[] children = dir.list();
                boolean success = false;
                try {
                    for (int i = 0; i < children.length; i++) {
                        success = deleteRecursive(new File(dir, children[i]));
                        if (!success) {
                            break;
                        }
                    }
                } catch (Exception e) {
                    return success;
                }
                deleted = success;
                deleted = dir.delete();
            } else if (dir != null && dir.isFile()) {
                deleted = dir.delete();
            }
        } catch (Exception e) {
        }
        return deleted;
    }

    /**
     * Posts the finished theme ids to the game server from the UI thread. The body carries action
     * "wrdsrch_gamefinish", the user id or "guest", the app version, the device id and the ids as
     * a JSON array. Errors are only printed.
     */
    public void sendGameFinish(final ArrayList<String> themeIds) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // fb_sig_user is the Facebook user id when one exists and is non-empty, and
                    // "guest" otherwise.
                    JSONObject postParams = new JSONObject().put("action", "wrdsrch_gamefinish").put("device", "AP")
                            .put("fb_sig_user",
                                    FacebookHandler.getFBUserId(WordSearchBaseActivity.this) != null
                                            && FacebookHandler.getFBUserId(WordSearchBaseActivity.this).length() > 0
                                            ? FacebookHandler.getFBUserId(WordSearchBaseActivity.this)
                                            : "guest").put("ver", AppConfig.appVersion).put("deviceid", getAndroidId())
                            .put("themeid", new JSONArray(themeIds));
                    ApiClient.getInstance().send("https://www.puzzlehub.example/engine/en/index.php", postParams, WordSearchBaseActivity.this);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public void onKeyHook(int keyCode, KeyEvent event) {

    }

    /**
     * Scales a size designed for a 320-px-wide screen to the real width. For example, 16 at a
     * width of 1080 gives 16/320*1080=54.0. A 0 result, as when screenWidth is still 0, becomes 1.
     */
    public float scaleTextSize(int key) {
        float size = (float) (key / 320.0 * AppConfig.screenWidth);

        if (size == 0) {
            size = 1;
        }
        return size;
    }

    /**
     * The same scaling as scaleTextSize, truncated to int: 180 at 720 gives 405, and 1 at 300
     * gives 0.93, which truncates to 0 and is then raised to 1.
     */
    public int scaleWidth(int key) {
        int i = (int) (key / 320.0 * AppConfig.screenWidth);

        if (i == 0) {
            i = 1;
        }
        return i;
    }

    /**
     * Reads "collectThemes.txt", expected as {"themes":[{"id":...},...]}. all=true returns every
     * id, and false returns only the first. A missing or empty file gives an empty array. On a
     * parse error the error is logged and the ids gathered so far are returned.
     */
    public JSONArray getCollectedThemeIds(boolean all) {
        String collectedThemes = FileUtils.readFile(this, "collectThemes.txt");
        JSONArray id = new JSONArray();
        try {
            if (collectedThemes != null && collectedThemes.length() > 0) {
                JSONObject jsonObject = new JSONObject(collectedThemes);
                JSONArray themeJSONArray = jsonObject.optJSONArray("themes");
                if (themeJSONArray != null && themeJSONArray.length() > 0 && !themeJSONArray.equals("[]")) {
                    if (all) {
                        for (int i = 0; i < themeJSONArray.length(); i++) {
                            JSONObject jsonObject2 = themeJSONArray.getJSONObject(i);
                            id.put(jsonObject2.getString("id"));
                        }
                    } else {
                        JSONObject jsonObject2 = themeJSONArray.getJSONObject(0);
                        id.put(jsonObject2.getString("id"));
                    }

                }
            }
        } catch (Exception e) {
            logException(e);
        }
        return id;
    }

    /**
     * Height counterpart of scaleWidth on a 480-px baseline. For example, 100 at a height of 1920
     * gives 400. A 0 result becomes 1.
     */
    public int scaleHeight(final int i) {
        int c = (int) (i / 480.0 * AppConfig.screenHeight);

        if (c == 0) {
            c = 1;
        }
        return c;

    }

    /**
     * The "yes" option plays a rewarded ad through RewardUnlockListener, which carries themeIndex
     * and difficulty to onLevelUnlockedByVideo once the reward arrives. Errors are ignored.
     */
    public void showWatchVideoDialog(final int themeIndex, final int difficulty) {

        try {
            String title = getResources().getString(R.string.title_unlock_via_video);
            String message = getResources().getString(R.string.msg_watch_video_and_unlock_level);
            String yes = getResources().getString(R.string.yes_please);
            DialogOption positiveOption = new DialogOption(yes, new RewardUnlockListener(WordSearchBaseActivity.this, themeIndex, difficulty));
            String no = getResources().getString(R.string.no_thanks2);
            DialogOption negativeOption = new DialogOption(no, new DialogOption.OptionResultListener() {
                @Override
                public void onResult(boolean result) {

                }
            });

            ConfirmDialog dialog = new ConfirmDialog(this, title, message, R.drawable.ic_video_unlock, positiveOption, negativeOption);
            dialog.show();
        } catch (Exception e) {

        }

    }

    /**
     * Kept in the "Date" preferences file under "Consume_Ads_Purchase_Flag". onStart copies it
     * into AppConfig.adsRemoved through isAdsPurchased.
     */
    public void setAdsPurchased(boolean val) {
        SharedPreferences purchaseAdspref = getSharedPreferences("Date", Context.MODE_PRIVATE);
        Editor prefsPrivateEditor = purchaseAdspref.edit();
        prefsPrivateEditor.putBoolean("Consume_Ads_Purchase_Flag", val);
        prefsPrivateEditor.commit();
    }

    public boolean isAdsPurchased() {
        SharedPreferences purchaseAdspref = getSharedPreferences("Date", Context.MODE_PRIVATE);
        return purchaseAdspref.getBoolean("Consume_Ads_Purchase_Flag", false);
    }

    /**
     * Setting skipPause lets this screen's onPause leave background music playing, since the app
     * is only moving between screens. The slide transition is applied after finish.
     */
    public void closeWithTransition() {
        AppConfig.skipPause = true;
        finish();
        overridePendingTransition(R.anim.slideinfromleft, R.anim.slideouttoright);
    }

    /**
     * Stored in "Date" under "Hint_Purches_Flag", which isHintPurchased reads with the same
     * spelling, so both must change together.
     */
    public void setHintPurchased(boolean val) {
        SharedPreferences purchaseAdspref = getSharedPreferences("Date", Context.MODE_PRIVATE);
        Editor prefsPrivateEditor = purchaseAdspref.edit();
        prefsPrivateEditor.putBoolean("Hint_Purches_Flag", val);
        prefsPrivateEditor.commit();
    }

    /**
     * Builds a pulsing scale animation centered on the view, which REVERSE plays back and forth.
     * HINT grows to 1.5x in 1 s forever; PLAY shrinks to 0.7x over 2 s forever; RESUME_PUZZLE
     * shrinks to 0.9x in 1 s with 3 repeats; HINT_BUTTON shrinks to 0.6x in 1 s with 10 repeats. A
     * null id makes the switch throw, so the exception is logged and null is returned.
     */
    public Animation createAnimation(AnimationType id) {
        ScaleAnimation rotate = null;
        try {
            switch (id) {
                case HINT:
                    rotate = new ScaleAnimation(1.0f, 1.5f, 1.0f, 1.5f, Animation.RELATIVE_TO_SELF,
                            0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                    rotate.setDuration(1000);
                    rotate.setRepeatCount(Animation.INFINITE);
                    break;
                case PLAY:
                    rotate = new ScaleAnimation(1.0f, 0.7f, 1.0f, 0.7f, Animation.RELATIVE_TO_SELF,
                            0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                    rotate.setDuration(2000);
                    rotate.setRepeatCount(Animation.INFINITE);
                    break;
                case RESUME_PUZZLE:
                    rotate = new ScaleAnimation(1.0f, 0.9f, 1.0f, 0.9f, Animation.RELATIVE_TO_SELF,
                            0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                    rotate.setDuration(1000);
                    rotate.setRepeatCount(3);
                    break;
                case HINT_BUTTON:
                    rotate = new ScaleAnimation(1.0f, 0.6f, 1.0f, 0.6f, Animation.RELATIVE_TO_SELF,
                            0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                    rotate.setDuration(1000);
                    rotate.setRepeatCount(10);
                    break;
                default:
                    break;
            }
            rotate.setRepeatMode(Animation.REVERSE);
        } catch (Exception e) {
            logException(e);
        }
        return rotate;
    }

    /**
     * Takes the shared SoundManager, or creates and stores one, then registers both receivers.
     * onDestroy unregisters both, so each onCreate is matched by one onDestroy.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appStorage = ApplicationStorage.getInstance();
        session = appStorage.getSoundManager();
        if (session == null) {
            session = new SoundManager(this);
            appStorage.setSoundManager(session);
        }

        LocalBroadcastManager.getInstance(WordSearchBaseActivity.this).registerReceiver(messageReceiver, new IntentFilter(AppConfig.earnHintBroadcastKey));
        // This receiver uses the activity context, unlike messageReceiver, which goes through the
        // local broadcast manager.
        registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public void onDestroy() {
        // The subclass hook runs before any shared resources are released.
        onDestroyHook();
        // Music players, the database and the session are released only when isExitRequested is true.
        // After that, appStorage is null for this instance.
        if (appStorage.isExitRequested()) {
            try {

                if (session != null) {
                    if (session.isGameSound()) {
                        session.stopBackgroundMusic();
                    }
                    session.releasePlayers();
                }
            } catch (Exception e) {

            }
            if (appStorage.getDbHelper() != null) {
                appStorage.getDbHelper().close();
                appStorage.setDbHelper(null);
            }
            appStorage.setSoundManager(null);
            appStorage.onTerminate();
            appStorage = null;

            // Runs after appStorage is nulled, using this activity as the context.
            clearCache(this);
        }


        // These steps run on every destroy, not only on exit, so the receivers registered in
        // onCreate are always unregistered.
        pendingIntent = null;
        System.gc();
        LocalBroadcastManager.getInstance(WordSearchBaseActivity.this).unregisterReceiver(messageReceiver);
        unregisterReceiver(connectivityReceiver);
        super.onDestroy();
    }

    /**
     * Kept in "purchaseInfo" beside the level purchase flag, written synchronously.
     */
    public void setThemeDownloadEnabled(Boolean flag) {
        SharedPreferences purchasedpref = getSharedPreferences("purchaseInfo", Context.MODE_PRIVATE);
        Editor prefsPrivateEditor = purchasedpref.edit();
        prefsPrivateEditor.putBoolean("Theme_Download_Enabled_Flag", flag);
        prefsPrivateEditor.commit();
    }

    /**
     * Posts the pin (the Registrar token when called from shareThemeInvite) with action
     * "iphonepin_insert". When the response has check=="success" and a non-empty "pinid", that id
     * is saved as "app_invited_referrer_code". shareThemeInvite later adds it to share links, and
     * sendLastActiveRequest sends it on each resume.
     */
    public void sendPinToServer(final String pin) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                JSONObject postParams = new JSONObject();
                try {
                    // The enum name GOOGLE equals "google" when case is ignored, so device is "AP"
                    // here.
                    String device = "google".equalsIgnoreCase(AppConfig.SignInProvider.GOOGLE.name()) ? "AP" : "AZ";
                    postParams.put("action", "iphonepin_insert");
                    postParams.put("device", device);
                    postParams.put("pin", pin);
                    postParams.put("ver", AppConfig.appVersion);
                    postParams.put("devid", Settings.Secure.getString(getApplicationContext().getContentResolver(),
                            Settings.Secure.ANDROID_ID));
                    // INDEX_PATH is the language-specific path that the onStart background thread
                    // picks.
                    String url = "https://www.puzzlehub.example/engine/" + PageUrls.INDEX_PATH;
                    ApiClient apiClient = ApiClient.getInstance();
                    // The callback is attached to the shared ApiClient instance before send is
                    // called.
                    apiClient.setCallback(new ApiClient.ApiCallback() {
                        @Override
                        public void onCompleted(boolean success, JSONObject response) {
                            if (response != null) {
                                try {
                                    String check = response.getString("check");
                                    if (check != null && check.equals("success")) {
                                        String pinId = response.getString("pinid");
                                        if (pinId != null && pinId.length() > 0) {
                                            PrefsHelper.putString(getApplicationContext(), "app_invited_referrer_code", pinId);
                                        }
                                    }
                                } catch (Exception e) {
                                    logException(e);
                                }
                            }
                        }
                    });
                    apiClient.send(url, postParams, WordSearchBaseActivity.this);
                } catch (Exception e) {

                }
            }
        });
    }

    /**
     * Runs on the UI thread. If a loading dialog is already showing, nothing new is created, so
     * repeated calls show one dialog until dismissLoadingDialog.
     */
    public void showLoadingDialog() {
        runOnUiThread(new Thread() {
            @Override
            public void run() {
                try {
                    if (loadingDialog == null) {
                        loadingDialog = new LoadingDialog(WordSearchBaseActivity.this);
                        loadingDialog.show();
                    }
                } catch (Exception ignore) {
                }
            }
        });
    }

    /**
     * Shows message with an OK option that only closes and with icon id 0. Exceptions are
     * swallowed.
     */
    public void showAlert(final String message) {
        runOnUiThread(new Thread() {
            @Override
            public void run() {
                try {
                    DialogOption positiveOption = new DialogOption(getResources().getString(R.string.ok), new DialogOption.OptionResultListener() {
                        @Override
                        public void onResult(boolean result) {

                        }
                    });
                    if (alertDialog == null) {
                        alertDialog = new ConfirmDialog(WordSearchBaseActivity.this, null, message, 0, positiveOption, null);
                        alertDialog.show();
                    }
                } catch (Exception ignore) {
                } finally {
                    alertDialog = null;
                }
            }
        });
    }

    /**
     * Returns ANDROID_ID, or "AP" plus the current milliseconds when it is null, so the fallback
     * differs on every call.
     */
    public String getAndroidId() {
        String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        return androidId == null ? "AP" + System.currentTimeMillis() : androidId;
    }

    /**
     * Shows the rewarded ad for the configured unit. Whatever reward type the callback reports is
     * unboxed and passed to the onRewardVideoResult hook.
     */
    public void showRewardedAd() {
        RewardedAdManager.showRewardedAd(getResources().getString(R.string.reward_ad_unit_id), new RewardedAdManager.RewardGrantedCallback() {
            @Override
            public void onRewardGranted(String unitId, Integer rewardType) {
                onRewardVideoResult(rewardType);
            }
        });
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Volume keys keep the default handling, so the system volume still changes. Every other
        // key goes to onKeyHook and returns false, reported as not consumed.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            return super.onKeyUp(keyCode, event);
        } else {
            onKeyHook(keyCode, event);
            return false;
        }

    }

    /**
     * Shares either an invite or a theme link, with the stored referral code as the link's ref
     * parameter and, for themes, the theme id as a second parameter. Without a stored code it
     * still shares, then registers with Registrar and sends the token through sendPinToServer, so
     * a later share can include a code.
     */
    @SuppressLint("StringFormatMatches")
    public void shareThemeInvite(boolean isInvite, final int theme_id, String theme_name) {
        logEvent("Themes", "Invitation Initiated");
        // An empty string means no referral code has been stored yet.
        String ref_code = PrefsHelper.getString(this, "app_invited_referrer_code", "");
        if (isInvite) {
            String txt = this.getResources().getString(R.string.invitation_txt_with_link);
            if (ref_code.length() > 0) {
                shareText(isInvite, "Sending free hints for a new word game", txt + " https://www.puzzlehub.example/?ref=" + ref_code);
            } else {
                shareText(isInvite, "Sending free hints for a new word game", txt + " https://www.puzzlehub.example");
                Registrar.register(this, new SuccessListener() {
                    @Override
                    public void onSuccess(String token) {
                        if (token != null && token.length() > 0) {
                            sendPinToServer(token);
                        }
                    }
                });
            }
        } else {
            if (ref_code.length() > 0) {
                String appUrl = "https://www.puzzlehub.example/?ref=" + ref_code + "&theme_id=" + theme_id;
                String body = getResources().getString(R.string.user_theme_share_body_1, theme_id, theme_name) + "\n\n"
                        + appUrl + "\n\n" + getResources().getString(R.string.user_theme_share_body_2);
                shareText(isInvite, getResources().getString(R.string.user_theme_share_subject), body);
            } else {
                String appUrl = "https://www.puzzlehub.example?&theme_id=" + theme_id;
                String body = getResources().getString(R.string.user_theme_share_body_1, theme_id, theme_name) + "\n\n"
                        + appUrl + "\n\n" + getResources().getString(R.string.user_theme_share_body_2);
                shareText(isInvite, getResources().getString(R.string.user_theme_share_subject), body);
                Registrar.register(this, new SuccessListener() {
                    @Override
                    public void onSuccess(String token) {
                        if (token != null && token.length() > 0) {
                            sendPinToServer(token);
                        }
                    }
                });

            }

        }
    }

    /**
     * Reads the flag that setHintPurchased writes; onStart copies it into AppConfig.hintPurchased.
     */
    public boolean isHintPurchased() {
        SharedPreferences purchasedpref = getSharedPreferences("Date", Context.MODE_PRIVATE);
        Boolean value = purchasedpref.getBoolean("Hint_Purches_Flag", false);
        return value;
    }

    /**
     * Starts a new thread on every onResume. It posts action "lastactive" with the version, device
     * id and referral code, but only after sendPinToServer has stored a code.
     */
    private void sendLastActiveRequest() {
        new Thread() {
            @Override
            public void run() {
                String referrer = PrefsHelper.getString(WordSearchBaseActivity.this.getBaseContext(), "app_invited_referrer_code", "");
                if (referrer != null && referrer.length() > 0) {
                    JSONObject postParams = new JSONObject();
                    try {
                        postParams.put("action", "lastactive");
                        postParams.put("ver", AppConfig.appVersion);
                        postParams.put("devid", Settings.Secure.getString(getApplicationContext().getContentResolver(),
                                Settings.Secure.ANDROID_ID));
                        postParams.put("pinid", PrefsHelper.getString(WordSearchBaseActivity.this.getBaseContext(), "app_invited_referrer_code", ""));
                        postParams.put("device", "AP");

                        String url = "https://www.puzzlehub.example/engine/" + PageUrls.INDEX_PATH;
                        ApiClient.getInstance().send(url, postParams, WordSearchBaseActivity.this);
                    } catch (Exception e) {

                    }
                }

            }
        }.start();
    }

    @Override
    protected void onPause() {
        onPauseHook();
        // skipPause is used once here and reset, so only the pause right after closeWithTransition
        // keeps the music playing.
        if (AppConfig.skipPause) {
            AppConfig.skipPause = false;
        } else {
            session.stopBackgroundMusic();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        onResumeHookA();
        // Music starts when background sound is on and no player exists or the player is silent.
        // skipPause is reset because music has just been restarted.
        MediaPlayer bgPlayer = session.backgroundPlayer;
        if ((bgPlayer == null || !bgPlayer.isPlaying()) && session.isBackgroundSound()) {
            session.playBackgroundMusic();
            AppConfig.skipPause = false;
        }
        sendLastActiveRequest();
        super.onResume();
        if (!AppConfig.isTv) {
            // Not used on TV or Chromebook. Popup links that are valid URLs open in a viewer app,
            // and any other string goes to onLinkHook for the subclass to handle.
            new NotificationHelper(WordSearchBaseActivity.this, DashboardActivity.class, new NotificationHelper.NotificationListener() {
                @Override
                public void onPopupAction(String link) {
                    if (URLUtil.isValidUrl(link)) {
                        Intent openUrlIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                        startActivity(openUrlIntent);
                    } else {
                        onLinkHook(link);
                    }

                }

                @Override
                public void onTrackingId(String trackingId) {
                    // The tracking id becomes part of the event value, with spaces turned into
                    // underscores by logEvent.
                    logEvent("Push", "Tracking ID " + trackingId);
                }
            });
        }
        hideSystemUi();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onStart fetches storage again because the process may have been restored without this
        // instance's onCreate filling it from the same storage.
        appStorage = ApplicationStorage.getInstance();
        session = appStorage.getSoundManager();
        if (session == null) {
            session = new SoundManager(this);
            appStorage.setSoundManager(session);
        }

        // Runs only while the storage's sound flag is false. The block ends with
        // setSoundEnabled(true), so later starts skip it while that flag stays true.
        if (!appStorage.isSoundEnabled()) {
            SharedPreferences MyPrefs = getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
            // First install only, because "my_first_time" is written false below. It enables game
            // sounds, turns background music off, sets the tutorial and install flags, stores the
            // install time and grants 15 hints.
            if (MyPrefs.getBoolean("my_first_time", true)) {
                AppConfig.languagePromptPending = true;
                try {
                    session.stopBackgroundMusic();
                    session.setSetting(AppConfig.PrefKey.GAME_SOUND.name(), true);
                    session.setSetting(AppConfig.PrefKey.BACKGROUND_SOUND.name(), false);
                } catch (Exception e) {

                }

                PrefsHelper.putBoolean(this, "first_installed", true);
                PrefsHelper.putBoolean(this, "show_tutorial", true);
                MyPrefs.edit().putBoolean("my_first_time", false).apply();
                PrefsHelper.putLong(this, "APP_INSTALATION_TIME", System.currentTimeMillis());
                // getHintCount clamps a negative stored value to 0 first, so a fresh install ends
                // with 15.
                setHintCount(getHintCount() + 15);
            }
            AppConfig.adShown = false;
            // Counts starts until the counter reaches 12, after which it stays at 12.
            if (session.getGameCount() < 12L) {
                session.incrementGameCount();
            }
            appStorage.onCreate();

            DisplayMetrics displaymetrics = new DisplayMetrics();
            ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(displaymetrics);

            AppConfig.screenWidth = displaymetrics.widthPixels;
            AppConfig.screenHeight = displaymetrics.heightPixels;
            // Swaps so width is always the shorter side, keeping scaleWidth and scaleHeight
            // portrait-based even in landscape or on TV.
            if (AppConfig.screenWidth > AppConfig.screenHeight) {
                AppConfig.screenWidth = displaymetrics.heightPixels;
                AppConfig.screenHeight = displaymetrics.widthPixels;
            }

            // Adds the navigation bar, which getMetrics leaves out, so the height covers the full
            // physical screen.
            AppConfig.screenHeight += getNavigationBarHeight();
            int height = AppConfig.screenHeight;
            int width = AppConfig.screenWidth;
            // Integer math: true when width holds exactly three whole quarters of the height. For
            // example, 768x1024 gives 768/256=3, true, and 1080x2040 gives 1080/510=2, false.
            AppConfig.largeScreen = width / (height / 4) == 3;
            AppConfig.hintPurchased = isHintPurchased();
            AppConfig.levelPurchased = isLevelPurchased();
            AppConfig.adsRemoved = isAdsPurchased();
            loadAppVersion();

            // Both TV and Chromebook set isTv, which drives landscape orientation, focus handling
            // and the TV layout sizes.
            if (isTvDevice()) {
                AppConfig.isTv = true;
                logEvent("Splash", "Android TV");
            } else if (isChromebook()) {
                AppConfig.isTv = true;
                logEvent("Splash", "Chromebook");

            }

            // A new UserProgress is attached each time this block runs.
            appStorage.setUserProgress(new UserProgress(WordSearchBaseActivity.this));

            appStorage.setSoundEnabled(true);

        }

        // Runs on a background thread, so PageUrls.INDEX_PATH and AppConfig.leaderboardId may still
        // hold their previous values when init() is called just below.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A change from the last recorded language sets load data. Italian and French get
                // their own server path and leaderboard id, and every other language uses the
                // English ones and records "en".
                if (!session.getLanguage2().equalsIgnoreCase(session.getOldLanguage())) {
                    session.setLoadData(true);
                }
                if (session.getLanguage2().equalsIgnoreCase("it")) {
                    PageUrls.INDEX_PATH = "it/index.php";
                    AppConfig.leaderboardId = "PLAY_GAMES_ID_IT";
                    session.setOldLanguage("it");
                } else if (session.getLanguage2().equalsIgnoreCase("fr")) {
                    PageUrls.INDEX_PATH = "fr/index.php";
                    AppConfig.leaderboardId = "PLAY_GAMES_ID_FR";
                    session.setOldLanguage("fr");
                } else {
                    PageUrls.INDEX_PATH = "en/index.php";
                    AppConfig.leaderboardId = "PLAY_GAMES_ID_EN";
                    session.setOldLanguage("en");
                }
                LocaleHelper.wrapContext(WordSearchBaseActivity.this, session.getLanguage2());
            }
        }).start();
        init();
    }

    /**
     * AppConfig.appVersion is sent with every server request here. If the package lookup fails,
     * the previous value stays.
     */
    public void loadAppVersion() {
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            AppConfig.appVersion = pInfo.versionName;

        } catch (Exception e) {
        }
    }

    /**
     * On API 23+ the active network counts as available if it uses cellular, Wi-Fi, Ethernet, VPN
     * or Wi-Fi Aware transport, and as unavailable if there is none or it has other transports
     * only. Older versions use NetworkInfo.isConnected. A missing ConnectivityManager gives false.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        if (cm != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                NetworkCapabilities nc = cm.getNetworkCapabilities(cm.getActiveNetwork());
                if (nc != null) {

                    if (nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                        return true;
                    }
                    if (nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                        return true;
                    }
                    if (nc.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                        return true;
                    }
                    if (nc.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                        return true;
                    }
                    if (nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI_AWARE)) {
                        return true;
                    }

                }

            } else {

                NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                boolean isConnected = activeNetwork != null &&
                        activeNetwork.isConnected();
                return isConnected;
            }
            return false;
        }


        return false;
    }

    /**
     * Reads "Hint_earn" from "Date", default 0. A negative stored value is written back as 0 and
     * returned as 0.
     */
    public int getHintCount() {
        SharedPreferences purchaseHintpref = getSharedPreferences("Date", Context.MODE_PRIVATE);
        int hint_count = purchaseHintpref.getInt("Hint_earn", 0);
        if (hint_count < 0) {
            hint_count = 0;
            setHintCount(hint_count);
        }
        return hint_count;
    }

    /**
     * Builds the language list panel. subTitle shows the subtitle and decides what Proceed does
     * after a change: true reopens the current screen, false restarts the app. It also skips the
     * initial auto-scroll when true. Options get touch and D-pad listeners that move the highlight
     * and selectedLanguage.
     */
    public View createLanguageView(final ViewGroup ll, final boolean subTitle) {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View languageRoot = inflater.inflate(R.layout.language_view, null);

        RelativeLayout rlLanguageAllContainer = languageRoot.findViewById(R.id.rlLanguageAllContainer);
        RelativeLayout rlLanguageBody = languageRoot.findViewById(R.id.rlLanguageBody);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        // Top margin of 100 on the 480-px baseline, for example 400 px on a 1920-px-tall screen,
        // and none on TV.
        params.setMargins(0, scaleHeight(AppConfig.isTv ? 0 : 100), 0, 0);
        rlLanguageAllContainer.setLayoutParams(params);
        final TextView tvTitle = languageRoot.findViewById(R.id.tvTitle);
        TextView tvSubTitle = languageRoot.findViewById(R.id.tvSubTitle);
        final LinearLayout llBtnProceed = languageRoot.findViewById(R.id.llBtnProceed);
        final ScrollView svLanguage = languageRoot.findViewById(R.id.svLanguage);
        LinearLayout llLanguage = languageRoot.findViewById(R.id.llLanguage);
        tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleTextSize(16));
        if (subTitle) {
            tvSubTitle.setVisibility(View.VISIBLE);
        } else {
            tvSubTitle.setVisibility(View.GONE);
        }
        // The list viewport is square, 180/320 of the screen width on each side.
        svLanguage.getLayoutParams().width = scaleWidth(180);
        svLanguage.getLayoutParams().height = scaleWidth(180);

        languageNames.clear();
        languageNames.add(getResources().getString(R.string.lang_indonesian));
        languageNames.add(getResources().getString(R.string.lang_danish));
        languageNames.add(getResources().getString(R.string.lang_german));
        languageNames.add(getResources().getString(R.string.lang_english));
        languageNames.add(getResources().getString(R.string.lang_spanish));
        languageNames.add(getResources().getString(R.string.lang_french));
        languageNames.add(getResources().getString(R.string.lang_irish));
        languageNames.add(getResources().getString(R.string.lang_italian));
        languageNames.add(getResources().getString(R.string.lang_norwegian));
        languageNames.add(getResources().getString(R.string.lang_portuguese));
        languageNames.add(getResources().getString(R.string.lang_finnish));
        languageNames.add(getResources().getString(R.string.lang_swedish));
        languageNames.add(getResources().getString(R.string.lang_bengali));
        languageNames.add(getResources().getString(R.string.lang_hindi));
        // Prefixed with a left-to-right mark to control text direction, so the Proceed handler
        // must add the same prefix when matching this name.
        languageNames.add("\u200e" + getResources().getString(R.string.lang_urdu));
        // The saved value is a display name, not a code; English's display name is the default.
        selectedLanguage = PrefsHelper.getString(this, "swrd_lang", getResources().getString(R.string.lang_english));

        for (int i = 0; i < languageNames.size(); i++) {
            final TextView option = new TextView(this);
            option.setLayoutParams(new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, scaleWidth(30)));
            option.setGravity(Gravity.CENTER);
            option.setText(languageNames.get(i));
            option.setFocusable(true);
            // A case-insensitive match highlights the saved language and makes it
            // selectedLanguageView.
            if (languageNames.get(i).equalsIgnoreCase(selectedLanguage)) {

                selectedLanguageView = option;
                option.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleTextSize(16));
                option.setTypeface(Typeface.DEFAULT_BOLD);
                option.setBackgroundColor(Color.parseColor("#7e2e9d"));
                option.setTextColor(Color.parseColor("#ffffff"));
            } else {

                option.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleTextSize(12));
                option.setTextColor(Color.parseColor("#595856"));
            }

            // D-pad path: focusing an option selects it and restyles the previous one. All four
            // focus directions then point at Proceed, and the option's click is replaced so it
            // moves focus to Proceed rather than re-selecting.
            option.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                public void onFocusChange(View view, boolean hasFocus) {

                    selectedLanguage = option.getText().toString();
                    selectedLanguageView.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleTextSize(12));
                    selectedLanguageView.setTypeface(Typeface.DEFAULT);
                    selectedLanguageView.setBackgroundColor(Color.parseColor("#ffffff"));
                    selectedLanguageView.setTextColor(Color.parseColor("#595856"));

                    option.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleTextSize(16));
                    option.setTypeface(Typeface.DEFAULT_BOLD);
                    option.setBackgroundColor(Color.parseColor("#7e2e9d"));
                    option.setTextColor(Color.parseColor("#ffffff"));
                    option.setNextFocusUpId(R.id.llBtnProceed);
                    option.setNextFocusDownId(R.id.llBtnProceed);
                    option.setNextFocusRightId(R.id.llBtnProceed);
                    option.setNextFocusLeftId(R.id.llBtnProceed);

                    option.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            llBtnProceed.requestFocus();
                        }
                    });
                    selectedLanguageView = option;
                }
            });

            // Touch path: restores the previous option to the normal style and highlights this
            // one, with no change to focus order.
            option.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {


                    selectedLanguage = option.getText().toString();
                    selectedLanguageView.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleTextSize(12));
                    selectedLanguageView.setTypeface(Typeface.DEFAULT);
                    selectedLanguageView.setBackgroundColor(Color.parseColor("#ffffff"));
                    selectedLanguageView.setTextColor(Color.parseColor("#595856"));

                    option.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleTextSize(16));
                    option.setTypeface(Typeface.DEFAULT_BOLD);
                    option.setBackgroundColor(Color.parseColor("#7e2e9d"));
                    option.setTextColor(Color.parseColor("#ffffff"));
                    selectedLanguageView = option;
                }
            });
            llLanguage.addView(option);
        }

        selectedLanguageView.setFocusable(true);
        // Posted so the focus request runs after this method returns and slideInView has added the
        // panel to the window.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                selectedLanguageView.requestFocus();
            }
        }, 1);
        // A fixed id lets Proceed's focus links target the highlighted option. With the option
        // pointing back at Proceed, D-pad movement loops between the two.
        selectedLanguageView.setId(121);
        llBtnProceed.setNextFocusLeftId(selectedLanguageView.getId());
        llBtnProceed.setNextFocusRightId(selectedLanguageView.getId());
        llBtnProceed.setNextFocusUpId(selectedLanguageView.getId());
        llBtnProceed.setNextFocusDownId(selectedLanguageView.getId());

        llBtnProceed.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                // The analytics event is tagged by screen: the dashboard or settings.
                if (WordSearchBaseActivity.this instanceof DashboardActivity) {
                    logEvent("Dashboard", "Puzzle_Language_Proceed");
                } else {
                    logEvent("Settings", "Puzzle_Language_Proceed");
                }
                // Maps the display name back to a code, so "French" becomes "fr". English and any
                // unmatched name stay "en", and Indonesian uses "in".
                String language2 = "en";
                if (selectedLanguage.equals(getResources().getString(R.string.lang_indonesian))) {
                    language2 = "in";
                } else if (selectedLanguage.equals(getResources().getString(R.string.lang_danish))) {
                                        language2 = "da";
                } else if (selectedLanguage.equals(getResources().getString(R.string.lang_german))) {
                                        language2 = "de";
                } else if (!selectedLanguage.equals(getResources().getString(R.string.lang_english))) {
                    if (selectedLanguage.equals(getResources().getString(R.string.lang_spanish))) {
                                                language2 = "es";
                    } else if (selectedLanguage.equals(getResources().getString(R.string.lang_french))) {
                                                language2 = "fr";
                    } else if (selectedLanguage.equals(getResources().getString(R.string.lang_irish))) {
                                                language2 = "ga";
                    } else if (selectedLanguage.equals(getResources().getString(R.string.lang_italian))) {
                                                language2 = "it";
                    } else if (selectedLanguage.equals(getResources().getString(R.string.lang_norwegian))) {
                                                language2 = "nb";
                    } else if (selectedLanguage.equals(getResources().getString(R.string.lang_portuguese))) {
                                                language2 = "pt";
                    } else if (selectedLanguage.equals(getResources().getString(R.string.lang_finnish))) {
                                                language2 = "fi";
                    } else if (selectedLanguage.equals(getResources().getString(R.string.lang_swedish))) {
                                                language2 = "sv";
                    } else if (selectedLanguage.equals(getResources().getString(R.string.lang_bengali))) {
                                                language2 = "bn";
                    } else if (selectedLanguage.equals(getResources().getString(R.string.lang_hindi))) {
                                                language2 = "hi";
                    } else if (selectedLanguage.equals("\u200e" + getResources().getString(R.string.lang_urdu))) {
                                                language2 = "ur";
                    }
                }
                // Saves the display name, not the code, so the next panel can match it against
                // languageNames.
                PrefsHelper.putString(WordSearchBaseActivity.this, "swrd_lang", selectedLanguage);
                if (AppConfig.languagePromptPending) {
                    AppConfig.languagePromptPending = false;
                }

                slideOutAndHide(ll);
                // On a changed language, records the user property, saves the code through
                // LocaleHelper and, for non-English, clears stored sessions and opens the game
                // database for the session language. The screen is then reopened or the app
                // restarted.
                if (!session.getLanguage2().equalsIgnoreCase(language2)) {
                    ApplicationStorage.getInstance().getAnalytics().setUserProperty("PuzzleLanguage", language2);
                    LocaleHelper.saveLanguage(WordSearchBaseActivity.this, language2);
                    if (hasNonEnglishLanguage()) {
                        String gameDbName = GameDatabase.namePrefix + session.getLanguage2();
                        if (appStorage.getSessions() != null && appStorage.getSessions().size() > 0) {
                            appStorage.getSessions().removeAllElements();
                        }

                        BoardStore helper = new BoardStore(WordSearchBaseActivity.this, gameDbName);
                        appStorage.setGameConfig(helper);
                    }
                    if (subTitle) {
                        finishAndStart(getIntent());
                    } else {
                        restartApp();
                    }
                } else if (subTitle) {
                    ApplicationStorage.getInstance().getAnalytics().setUserProperty("PuzzleLanguage", language2);
                    if (hasNonEnglishLanguage()) {
                        String gameDbName = GameDatabase.namePrefix + session.getLanguage2();
                        if (appStorage.getSessions() != null && appStorage.getSessions().size() > 0) {
                            appStorage.getSessions().removeAllElements();
                        }

                        BoardStore helper = new BoardStore(WordSearchBaseActivity.this, gameDbName);
                        appStorage.setGameConfig(helper);
                        finishAndStart(getIntent());
                    }
                    onLanguageSaved();
                }
            }
        });
        // After 500 ms the options have been laid out, so the list can scroll to the highlighted
        // option's Y position.
        if (!subTitle) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    svLanguage.smoothScrollTo(0, (int) selectedLanguageView.getY());
                }
            }, 500);
        }
        return languageRoot;
    }

    public void onLanguageSaved() {

    }

    /**
     * Real display height minus usable height. For example, 2340 real and 2208 usable gives 132.
     * It returns 0 when the two are equal.
     */
    public int getNavigationBarHeight() {
        DisplayMetrics usableMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(usableMetrics);
        int usableHeight = usableMetrics.heightPixels;
        getWindowManager().getDefaultDisplay().getRealMetrics(usableMetrics);
        int realHeight = usableMetrics.heightPixels;
        if (realHeight > usableHeight) {
            return realHeight - usableHeight;
        } else {
            return 0;
        }
    }

    /**
     * Nothing is shown for 0 or fewer hints. The text shows the stored total, so it includes the
     * new hints only if they were saved before the call: earned 1 with a total of 1 reads "1
     * hint", and earned 3 with a total of 8 reads "8 hints left".
     */
    public void showHintEarnedDialog(int earned) {
        if (earned > 0) {
            try {
                int hintCount = getHintCount();
                String message = earned == 1
                        ? "You have just earned " + earned + " hint. You now have " + hintCount + (hintCount > 1 ? " hints" : " hint")
                        : "You have just earned " + earned + " hints. You now have " + hintCount + " hints left";
                DialogOption positiveOption = new DialogOption("OK", new DialogOption.OptionResultListener() {
                    @Override
                    public void onResult(boolean result) {

                    }
                });
                ConfirmDialog dialog = new ConfirmDialog(this, "Hint Earned", message, R.drawable.ic_earned_free_hint, positiveOption, null);
                if (!isFinishing()) {
                    dialog.show();
                }
            } catch (Exception e) {

            }
        }
    }

    /**
     * Detected through a package manager system feature; onStart treats a Chromebook like a TV.
     */
    public boolean isChromebook() {
        if (getApplicationContext().getPackageManager().hasSystemFeature("org.chromium.arc.device_management"))
            return true;
        return false;
    }

    /**
     * Masks uiMode to its type bits and compares them with the television type.
     */
    @TargetApi(13)
    public boolean isTvDevice() {
        return (getApplicationContext().getResources()
                .getConfiguration().uiMode & Configuration.UI_MODE_TYPE_MASK)
                == Configuration.UI_MODE_TYPE_TELEVISION;
    }

    /**
     * True only when the session language is not "en" and a language name has been saved under
     * "swrd_lang".
     */
    public boolean hasNonEnglishLanguage() {
        if (session != null && !session.getLanguage2().equalsIgnoreCase("en")) {
            if (PrefsHelper.getString(this, "swrd_lang", null) != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads "Level_purchase_Flag" from "purchaseInfo", false if never written.
     */
    public Boolean isLevelPurchased() {
        SharedPreferences purchasedpref = getSharedPreferences("purchaseInfo", Context.MODE_PRIVATE);
        Boolean value = purchasedpref.getBoolean("Level_purchase_Flag", false);
        return value;
    }

    /**
     * Any exception, such as a missing theme manager, gives false.
     */
    public boolean isPuzzleUnlocked(int gameId) {
        boolean unlocked = false;
        try {
            unlocked = appStorage.getThemeManager().isUnlocked(gameId);


        } catch (Exception e) {

        }


        return unlocked;
    }

    /**
     * Finishes this screen before opening the splash screen. REORDER_TO_FRONT brings an existing
     * splash instance forward instead of creating a new one.
     */
    public void openSplashScreen() {
        finish();
        AppConfig.splashClass = SplashActivity.class;
        pendingIntent = new Intent(this, AppConfig.splashClass);
        pendingIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        pendingIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(pendingIntent);
        overridePendingTransition(R.anim.slideinfromleft, R.anim.slideouttoright);
    }

    /**
     * Started for a result with request code 10002, so the caller's onActivityResult can react
     * when settings close.
     */
    public void openSettings() {
        AppConfig.settingsClass = SettingsActivity.class;
        pendingIntent = new Intent(this, AppConfig.settingsClass);
        pendingIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        pendingIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        pendingIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivityForResult(pendingIntent, 10002);
        overridePendingTransition(R.anim.slideinfromright, R.anim.slideouttoleft);

    }

    /**
     * Applies AppConfig.uiVisibilityFlags to the decor view on API 19+ for non-TV devices.
     * onResume calls it, so the flags are reapplied after every return to the screen.
     */
    public void hideSystemUi() {
        try {
            if (Build.VERSION.SDK_INT >= 19) {
                if (!AppConfig.isTv) {
                    View decorView = getWindow().getDecorView();
                    decorView.setSystemUiVisibility
                            (AppConfig.uiVisibilityFlags);
                }
            }
        } catch (Exception e) {
            logException(e);
        }
    }

    /**
     * Written synchronously, so getHintCount right after sees the new value.
     */
    public void setHintCount(int hintCount) {
        SharedPreferences preferences = getSharedPreferences("Date", Context.MODE_PRIVATE);
        Editor prefsPrivateEditor = preferences.edit();
        prefsPrivateEditor.putInt("Hint_earn", hintCount);
        prefsPrivateEditor.commit();
    }

    /**
     * Stored in "MyPrefsFile"; the genuineOrderId argument is kept under the key "sku".
     */
    public void saveBillingInfo(boolean received, String genuineOrderId, boolean adsPurchased, long purchaseTime, long expiryTime) {
        SharedPreferences preferences = getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
        Editor editor = preferences.edit();
        editor.putBoolean("serverReceived", received);
        editor.putString("sku", genuineOrderId);
        editor.putBoolean("adsPurchased", adsPurchased);
        editor.putLong("purchaseTime", purchaseTime);
        editor.putLong("expiryTime", expiryTime);
        editor.commit();
    }

    /**
     * OK only logs. "UNLOCK ANYWAYS" opens the watch-video dialog when a rewarded ad is ready.
     * Otherwise it starts the "wordsearch_unlock_levels" purchase and reopens the splash screen if
     * AppConfig.levelPurchased is true at that moment.
     */
    public void showLockedLevelDialog(String categoryName, String str, final int difficulty, final int themeIndex) {

        logEvent("Puzzles", "Locked Category");
        try {
            DialogOption positiveOption = new DialogOption("OK", new DialogOption.OptionResultListener() {
                @Override
                public void onResult(boolean result) {
                    logEvent("Puzzles", "Locked Cateogry Now");                }
            });
            DialogOption negativeOption = new DialogOption("UNLOCK ANYWAYS", new DialogOption.OptionResultListener() {
                @Override
                public void onResult(boolean result) {
                    logEvent("Puzzles", "Locked Category Later");
                    if (RewardedAdManager.isRewardedAdReady(getResources().getString(R.string.reward_ad_unit_id))) {
                        showWatchVideoDialog(themeIndex, difficulty);
                    } else {
                        appStorage.getBillingManager().purchaseInAppProduct(WordSearchBaseActivity.this,"wordsearch_unlock_levels");
                        if(AppConfig.levelPurchased) {
                            openSplashScreen();
                        }
                    }
                }
            });
            ConfirmDialog dialog = new ConfirmDialog(WordSearchBaseActivity.this, categoryName, str, R.drawable.ic_locked_level, positiveOption, negativeOption);
            dialog.show();
        } catch (Exception e) {

        }
    }

    public void onMenuButtonPress() {
    }

    /**
     * Selects the pulse style built by createAnimation.
     */
    public enum AnimationType {
        HINT,
        PLAY,
        RESUME_PUZZLE,
        HINT_BUTTON
    }
}
