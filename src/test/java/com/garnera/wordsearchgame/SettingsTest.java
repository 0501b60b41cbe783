/*
 * Drives the settings screen along the path a user takes. openSettings picks the "settings" server
 * data, launches the program, clicks the dashboard's settings button and follows the
 * SettingsActivity it starts. Each test then clicks rows, answers confirmation dialogs and checks
 * what reached the APP_PROPERTY preferences, the intents started or a board opened afterwards.
 * click and answer both idle after the tap, so a dialog or write caused by one step is in place
 * for the next. backAndPlay uses the dashboard field that openSettings sets, so it must run after
 * it in the same test.
 */
package com.garnera.wordsearchgame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.garnera.support.ApplicationStorage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The settings screen, opened from the dashboard's settings button as the program does it. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Set by openSettings and used by backAndPlay to play once settings is closed; it is null
     * until openSettings runs.
     */
    DashboardActivity dashboard;

    /**
     * Order matters: the server data is chosen before the launch. The half-second idle after
     * following the started activity gives the new screen time to settle before tests click its
     * rows.
     */
    SettingsActivity openSettings() throws Exception {
        Screens.server("settings");
        dashboard = Screens.launch();
        dashboard.findViewById(R.id.ivActionSetting).performClick();
        SettingsActivity settings = Screens.follow(dashboard, SettingsActivity.class);
        Screens.idle(500);
        return settings;
    }

    /** Leaves settings with its back button and plays from the dashboard: a first install goes straight to a board. */
    BoardActivity backAndPlay(SettingsActivity settings) throws Exception {
        // The back row must finish settings so the dashboard is in front again, and the assertion
        // checks this before the play button is pressed.
        click(settings, R.id.llBack);
        assertTrue(settings.isFinishing());
        dashboard.findViewById(R.id.ivCenterPlay).performClick();
        BoardActivity board = Screens.follow(dashboard, BoardActivity.class);
        // Two seconds of idling give the board time to build its puzzle before the caller inspects
        // it.
        Screens.idle(2000);
        return board;
    }

    /**
     * Each click idles 300 ms afterwards, so a dialog or preference write it causes is there when
     * the next line looks for it.
     */
    static void click(Activity a, int id) throws Exception {
        a.findViewById(id).performClick();
        Screens.idle(300);
    }

    static void answer(boolean yes) throws Exception {
        // Answers the most recently created dialog, so it must follow the click that opened the
        // confirmation. It fails if that dialog is no longer showing.
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        d.findViewById(yes ? R.id.llBtnYes : R.id.llBtnNo).performClick();
        Screens.idle(300);
    }

    /**
     * The preference file the settings screen writes to, opened in private mode.
     */
    static SharedPreferences appProperty(Context c) {
        return c.getSharedPreferences("APP_PROPERTY", Context.MODE_PRIVATE);
    }

    /**
     * Adds every view of the given type to out in depth-first pre-order, with the root itself
     * first. It returns the same list so calls can be nested, and a view that is not a group ends
     * the recursion.
     */
    static <T extends View> List<T> views(View v, Class<T> type, List<T> out) {
        if (type.isInstance(v)) out.add(type.cast(v));
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) views(((ViewGroup) v).getChildAt(i), type, out);
        return out;
    }

    /**
     * Returns the first TextView in that order whose text equals the string exactly; contentEquals
     * also compares spanned text. It throws an AssertionError instead of returning null, so a
     * missing label fails with the text in the message.
     */
    static TextView textView(View root, String text) {
        for (TextView t : views(root, TextView.class, new ArrayList<TextView>()))
            if (text.contentEquals(t.getText())) return t;
        throw new AssertionError("no view shows " + text);
    }

    /** Pixels of the grid colour (#B0BEC5, any alpha from a half-covered line) the board view draws. */
    static int gridPixels(View board) {
        // The bitmap takes the view's laid-out size, so the view must already be measured; a zero
        // width or height makes createBitmap throw.
        Bitmap bmp = Bitmap.createBitmap(board.getWidth(), board.getHeight(), Bitmap.Config.ARGB_8888);
        board.draw(new Canvas(bmp));
        int n = 0;
        for (int x = 0; x < bmp.getWidth(); x++)
            for (int y = 0; y < bmp.getHeight(); y++) {
                int p = bmp.getPixel(x, y);
                // The unsigned shift keeps alpha in 0..255. A pixel counts when alpha is at least
                // 0x70 and each colour channel is within 3 of B0, BE and C5. For example,
                // 0xFFB1BEC4 counts (differences 1, 0, 1), while the same colour at alpha 0x60
                // does not.
                if ((p >>> 24) >= 0x70 && Math.abs(((p >> 16) & 255) - 0xB0) < 4 && Math.abs(((p >> 8) & 255) - 0xBE) < 4
                        && Math.abs((p & 255) - 0xC5) < 4) n++;
            }
        return n;
    }

    /**
     * Turns every toggle away from its default, confirming the three that ask, then checks the
     * stored values and that a board started afterwards uses them. Native graphics mode lets
     * drawing the board into a bitmap give real pixels for gridPixels.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void togglesAreSavedAndUsedByTheBoard() throws Exception {
        // Gives every media source an empty MediaInfo so the background player can be prepared and
        // report playing rather than failing on an unknown source.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        SettingsActivity settings = openSettings();
        click(settings, R.id.rlSoundProperty);
        click(settings, R.id.rlBGSoundProperty);
        // Background sound starts as soon as its row is turned on, before settings is left.
        assertTrue(settings.session.backgroundPlayer.isPlaying());
        click(settings, R.id.rlMonochromeProperty);
        // Monochrome, notifications and the disabled timer each show a confirmation, answered yes
        // here; grid lines, hidden theme and black board switch without one.
        answer(true);
        click(settings, R.id.rlNotificationProperty);
        answer(true);
        click(settings, R.id.rlGridLinesProperty);
        click(settings, R.id.rlHideTheme);
        click(settings, R.id.rlDisableTimerProperty);
        answer(true);
        click(settings, R.id.rlBlackBoardProperty);

        // Each read passes the default opposite to the expected value, so a key that was never
        // written fails. For example, getBoolean("GAME_SOUND", true) returns false only if false
        // was stored.
        SharedPreferences prefs = appProperty(settings);
        assertFalse(prefs.getBoolean("GAME_SOUND", true));
        assertTrue(prefs.getBoolean("BACKGROUND_SOUND", false));
        assertTrue(prefs.getBoolean("MONOCHROME", false));
        assertFalse(prefs.getBoolean("NOTIFICATION", true));
        assertTrue(prefs.getBoolean("GRID_LINES", false));
        assertTrue(prefs.getBoolean("HIDETHEME", false));
        assertTrue(prefs.getBoolean("DISABLE_TIMER", false));
        assertTrue(prefs.getBoolean("BLACK_BOARD", false));

        BoardActivity board = backAndPlay(settings);
        Screens.reached(board);
        View body = board.findViewById(R.id.rlBoardBody);
        // The black board setting leaves a solid colour drawable on the board body; the cast fails
        // if the background is of another type.
        assertEquals(0xFF121212, ((ColorDrawable) body.getBackground()).getColor());
        assertEquals(View.GONE, board.findViewById(R.id.tvBoardTimer).getVisibility());
        // The first WordSearchView under the decor view is the board. More than 100 grid-coloured
        // pixels show that the grid lines are drawn.
        assertTrue(gridPixels(views(board.getWindow().getDecorView(), app.board.WordSearchView.class,
                new ArrayList<app.board.WordSearchView>()).get(0)) > 100);
        List<TextView> words = views(board.findViewById(R.id.rlBoardWord), TextView.class, new ArrayList<TextView>());
        // At least eight word labels sit under the word area, and every one must use text colour
        // 0xFF999999. The word itself is the failure message, so a mismatch names the label.
        assertTrue(words.size() >= 8);
        for (TextView word : words)
            assertEquals(word.getText().toString(), 0xFF999999, word.getCurrentTextColor());
        // The hidden-theme setting and the background sound both carry over into the board.
        assertTrue(board.isFinishedThemeHidden(100));
        assertTrue(board.session.backgroundPlayer.isPlaying());
    }

    /**
     * A No answer must leave both the stored value and its switch unchanged: notifications stay on
     * and the timer stays enabled. The defaults read are again opposite to the expected values.
     */
    @Test
    public void cancelledConfirmationsKeepTheStoredValue() throws Exception {
        SettingsActivity settings = openSettings();
        click(settings, R.id.rlNotificationProperty);
        answer(false);
        assertTrue(appProperty(settings).getBoolean("NOTIFICATION", false));
        assertTrue(((android.widget.CompoundButton) settings.findViewById(R.id.notificationSwitchButton)).isChecked());
        click(settings, R.id.rlDisableTimerProperty);
        answer(false);
        assertFalse(appProperty(settings).getBoolean("DISABLE_TIMER", true));
        assertFalse(((android.widget.CompoundButton) settings.findViewById(R.id.disableTimerSwitchButton)).isChecked());
        // Turning monochrome on writes it at once; its notice only informs.
        click(settings, R.id.rlMonochromeProperty);
        assertTrue(appProperty(settings).getBoolean("MONOCHROME", false));
        // Notifications are still on after the monochrome notice, so the earlier No was not
        // undone.
        assertTrue(appProperty(settings).getBoolean("NOTIFICATION", false));
    }

    /**
     * The orientation row opens three choices. Picking Landscape stores LANDSCAPE, shows its label
     * on the row and makes a later board request sensor landscape.
     */
    @Test
    public void orientationPickerSavesTheModeTheBoardUses() throws Exception {
        SettingsActivity settings = openSettings();
        click(settings, R.id.rlScreenOrientation);
        ViewGroup options = settings.findViewById(R.id.llOrientation);
        assertEquals(3, options.getChildCount());
        // The option is picked by its visible label; textView throws if no option shows it.
        textView(options, "Landscape").performClick();
        Screens.idle(300);
        assertEquals("LANDSCAPE", appProperty(settings).getString("DISPLAYMODE", null));
        assertEquals("Landscape", ((TextView) settings.findViewById(R.id.tvOrientationModeTxt)).getText().toString());
        BoardActivity board = backAndPlay(settings);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, board.getRequestedOrientation());
    }

    /**
     * Opens the block-ads picker once per option and checks that each choice launched one billing
     * flow, with the product ids in order. The screen must still report ads as not removed.
     */
    @Test
    public void blockAdsOffersThreeProductsAndStaysUnpaid() throws Exception {
        SettingsActivity settings = openSettings();
        // Counting beforehand lets only the flows started by this test be compared, even if the
        // list already holds entries.
        int before = BillingClient.getLaunchedFlowsForTest().size();
        for (int option : new int[]{R.id.tvOptPurchase1, R.id.tvOptPurchase2, R.id.tvOptPurchase3}) {
            // The row is clicked before each option so the picker that shows the option is open.
            click(settings, R.id.rlBlockAds);
            click(settings, option);
        }
        List<String> launched = BillingClient.getLaunchedFlowsForTest();
        assertEquals(Arrays.asList("comrjswordsearchgame_adfreeoneweek", "comrjswordsearchgame_adfreeonemonth",
                "comrjswordsearchgame_adfreethreemonths"), launched.subList(before, launched.size()));
        assertEquals("Inactive", ((TextView) settings.findViewById(R.id.tvBlockAdsTxt)).getText().toString());
        // No purchase completes, so the static ads flag stays false.
        assertFalse(app.core.AppConfig.adsRemoved);
        // The consent row shows only where the ad SDK says consent applies; the stand-in knows no region.
        assertEquals(View.GONE, settings.findViewById(R.id.rlUserConsent).getVisibility());
    }

    /**
     * The ranking row first asks about location. After the positive answer, coarse location is
     * requested with request code 2. The result handler is then called directly, as Android would
     * after granting, and must start RankingActivity.
     */
    @Test
    public void rankingRowAsksForLocationThenOpensRanking() throws Exception {
        SettingsActivity settings = openSettings();
        click(settings, R.id.rlScore);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screens.idle(300);
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, shadowOf(settings).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(2, shadowOf(settings).getLastRequestedPermission().requestCode);
        // The permission is granted on the application before the result is delivered, so later
        // checks, including the second click, see it as held.
        shadowOf(settings.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        settings.onRequestPermissionsResult(2, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED});
        Screens.idle(300);
        assertEquals(RankingActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        // With the permission held, the row opens the ranking at once.
        click(settings, R.id.rlScore);
        assertEquals(RankingActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * The row is visible and announces one new puzzle for the served theme. A tap downloads it
     * into the database, and the closing notice, answered yes, finishes settings.
     */
    @Test
    public void downloadNewPuzzlesImportsTheServedTheme() throws Exception {
        SettingsActivity settings = openSettings();
        ApplicationStorage storage = (ApplicationStorage) settings.getApplication();
        int puzzles = storage.getDbHelper().getPuzzleCount();
        View row = settings.findViewById(R.id.rl_download_new_puzzles);
        assertEquals(View.VISIBLE, row.getVisibility());
        assertEquals("1 " + settings.getString(R.string.txt_new_puzzle_1),
                ((TextView) settings.findViewById(R.id.tvdownload_new_puzzlesMainTxt)).getText().toString());
        row.performClick();
        // Polls up to 30 times at 200 ms, stopping as soon as the puzzle count grows; if it never
        // grows, the next assertion fails.
        for (int i = 0; i < 30 && storage.getDbHelper().getPuzzleCount() == puzzles; i++)
            Screens.idle(200);
        assertTrue(storage.getDbHelper().getPuzzleCount() > puzzles);
        // The extra idling lets the completion dialog appear before answer looks for it.
        Screens.idle(500);
        answer(true);
        assertTrue(settings.isFinishing());
    }

    /**
     * Confirms the recalculation, waits for the LoadingDialog it shows, then checks that this
     * dialog has closed again.
     */
    @Test
    public void recalculateProgressRunsAfterTheConfirmation() throws Exception {
        SettingsActivity settings = openSettings();
        click(settings, R.id.rlRe_cal);
        answer(true);
        Dialog loading = ShadowDialog.getLatestDialog();
        // Up to 20 polls of 100 ms, because the loading dialog may appear only after the
        // confirmation has closed.
        for (int i = 0; i < 20 && !(loading instanceof com.garnera.part.LoadingDialog); i++) {
            Screens.idle(100);
            loading = ShadowDialog.getLatestDialog();
        }
        assertTrue(loading instanceof com.garnera.part.LoadingDialog);
        Screens.idle(500);
        // The loading dialog closes only when the recalculation ended without an error.
        assertFalse(loading.isShowing());
    }

    /**
     * Moves three settings away from their defaults, resets, and checks that every value written
     * is a default, that English is chosen and that the process restarts into SplashActivity.
     */
    @Test
    public void resetWritesTheDefaultsAndRestartsInEnglish() throws Exception {
        SettingsActivity settings = openSettings();
        click(settings, R.id.rlGridLinesProperty);
        click(settings, R.id.rlBlackBoardProperty);
        click(settings, R.id.rlSoundProperty);
        click(settings, R.id.rlReset);
        answer(true);
        SharedPreferences prefs = appProperty(settings);
        assertTrue(prefs.getBoolean("GAME_SOUND", false));
        assertFalse(prefs.getBoolean("GRID_LINES", true));
        assertFalse(prefs.getBoolean("BLACK_BOARD", true));
        assertTrue(prefs.getBoolean("NOTIFICATION", false));
        assertEquals("AUTO", prefs.getString("DISPLAYMODE", null));
        assertEquals("en", prefs.getString("LOCALE_LANGUAGE", null));
        assertEquals(settings.getString(R.string.lang_english), app.core.prefs.PrefsHelper.getString(settings, "swrd_lang", null));
        // The restart goes through ProcessPhoenix, started with its restart intents in an extra;
        // the first of these must open the splash screen.
        Intent rebirth = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("com.jakewharton.processphoenix.ProcessPhoenix", rebirth.getComponent().getClassName());
        ArrayList<Intent> restart = rebirth.getParcelableArrayListExtra("phoenix_restart_intents");
        assertEquals(SplashActivity.class.getName(), restart.get(0).getComponent().getClassName());
    }

    /**
     * Each row starts its own intent. The tutorial opens for a result with request code 10008, the
     * contact row opens a chooser around a send-mail intent to the support address, the privacy
     * row opens a view intent for the policy page, and back finishes settings.
     */
    @Test
    public void rowsOpenTutorialMailPrivacyAndBack() throws Exception {
        SettingsActivity settings = openSettings();
        click(settings, R.id.rlTutoroal);
        org.robolectric.shadows.ShadowActivity.IntentForResult tutorial = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(TutorialActivity.class.getName(), tutorial.intent.getComponent().getClassName());
        assertEquals(10008, tutorial.requestCode);
        click(settings, R.id.rlContactus);
        Intent chooser = shadowOf(settings).getNextStartedActivity();
        // The chooser carries the mail intent in EXTRA_INTENT, so the action and recipient are
        // read from that inner intent.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("support@puzzlehub.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        click(settings, R.id.rlPrivacy);
        Intent privacy = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        assertEquals("https://www.puzzlegame.example/privacypolicy.htm", privacy.getDataString());
        click(settings, R.id.llBack);
        assertTrue(settings.isFinishing());
    }
}
