/*
 * Checks the ranking and tutorial screens opened from the settings rows. settings() launches
 * through the dashboard and grants coarse location once the settings screen is up. ranking()
 * clicks the score row and follows to RankingActivity. The ranking tests read the GameServerStub
 * request log to confirm that the globalrank action was posted and that the flag image is fetched
 * only once, then read from the files directory. The tutorial test pages through the screens and
 * tracks the show_tutorial flag in PrefsHelper.
 */
package com.garnera.wordsearchgame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import app.core.prefs.PrefsHelper;
import server.GameServerStub;

/** RankingActivity and TutorialActivity, reached from the settings rows as the program opens them. */
@RunWith(RobolectricTestRunner.class)
public class RankingTutorialTest {

    /**
     * ACCESS_COARSE_LOCATION is granted only after the settings screen is reached, so the launch
     * runs without it and every later ranking visit runs with it.
     */
    static SettingsActivity settings() throws Exception {
        DashboardActivity dashboard = Screens.launch();
        dashboard.findViewById(R.id.ivActionSetting).performClick();
        SettingsActivity settings = Screens.follow(dashboard, SettingsActivity.class);
        Screens.idle(500);
        shadowOf(settings.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        return settings;
    }

    /**
     * Gives the ranking reply 1 s more of looper time after the screen opens. It can be called
     * twice on the same settings screen, because each click starts a new activity.
     */
    static RankingActivity ranking(SettingsActivity settings) throws Exception {
        settings.findViewById(R.id.rlScore).performClick();
        RankingActivity ranking = Screens.follow(settings, RankingActivity.class);
        Screens.idle(1000);
        return ranking;
    }

    static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Counts exact matches of the flag path in the stub's request log; a count still at 1 after a
     * revisit means the second visit made no new fetch.
     */
    static int flagRequests(GameServerStub stub) {
        int n = 0;
        for (String r : stub.requests) if (r.equals("/v2/images/flags/in.png")) n++;
        return n;
    }

    @Test
    public void rankingShowsTheServedRanksAndTheCachedFlag() throws Exception {
        GameServerStub stub = Screens.server("settings");
        SettingsActivity settings = settings();
        RankingActivity ranking = ranking(settings);
        ImageView flag = ranking.findViewById(R.id.ivCountryHead);
        // Polls up to 30 rounds of 200 ms until the flag view holds a BitmapDrawable.
        for (int i = 0; i < 30 && !(flag.getDrawable() instanceof BitmapDrawable); i++)
            Screens.idle(200);
        boolean sent = false;
        // Each log entry starts with the path followed by a space, so the match needs the engine
        // path and a JSON body naming the globalrank action.
        for (String r : stub.requests) sent |= r.startsWith("/engine/en/index.php ") && r.contains("\"action\":\"globalrank\"");
        assertTrue(stub.requests.toString(), sent);
        assertEquals("1542", text(ranking, R.id.tvUserGlobalScore));
        assertEquals("98120", text(ranking, R.id.tvTopGlobalScore));
        assertEquals("37", text(ranking, R.id.tvUserCountryScore));
        assertEquals("87400", text(ranking, R.id.tvTopCountryScore));
        // The country name and the user score keep a leading space in their labels.
        assertEquals(" in", text(ranking, R.id.tvCountryName));
        // The user score is read only after another 3 s of looper time.
        Screens.idle(3000);
        assertEquals(" 1250", text(ranking, R.id.tvUserScore));
        assertEquals(30, ((BitmapDrawable) flag.getDrawable()).getBitmap().getWidth());
        assertEquals(1, flagRequests(stub));
        // The flag file is checked after the flag is shown, and the save is polled for up to 20
        // rounds of 100 ms.
        File cached = new File(ranking.getFilesDir(), "in.png");
        for (int i = 0; i < 20 && !cached.isFile(); i++)
            Screens.idle(100);
        assertTrue(cached.isFile());

        // Back finishes the ranking screen, while the earlier settings screen stays in use for the
        // revisit.
        ranking.findViewById(R.id.llBack).performClick();
        Screens.idle(300);
        assertTrue(ranking.isFinishing());
        // A second visit shows the flag from the cache without fetching it again.
        RankingActivity again = ranking(settings);
        assertTrue(((ImageView) again.findViewById(R.id.ivCountryHead)).getDrawable() instanceof BitmapDrawable);
        assertEquals(1, flagRequests(stub));
    }

    @Test
    public void failedRankingReplyShowsTheNetworkError() throws Exception {
        Screens.server("settings/no-replies"); // no such folder: every action answers {"check":"Failed"}
        RankingActivity ranking = ranking(settings());
        // getLatestDialog returns the most recently shown dialog, so the error must be the last
        // dialog raised during the ranking visit.
        Dialog error = ShadowDialog.getLatestDialog();
        assertTrue(error.isShowing());
        assertEquals(ranking.getString(R.string.alert_Network_Error_message),
                ((TextView) error.findViewById(R.id.tvBodySubTxt)).getText().toString());
        assertEquals("-", text(ranking, R.id.tvUserGlobalScore));
    }

    @Test
    public void tutorialPagesForwardAndBackAndPlayNowRecordsItSeen() throws Exception {
        Screens.server("settings");
        SettingsActivity settings = settings();
        // The flag is read with a false default, so true means it was stored before the tutorial
        // opened.
        assertTrue(PrefsHelper.getBoolean(settings, "show_tutorial", false));
        settings.findViewById(R.id.rlTutoroal).performClick();
        TutorialActivity tutorial = Screens.follow(settings, TutorialActivity.class);
        assertEquals(R.drawable.screen1, shadowOf(pageShown(tutorial).getDrawable()).getCreatedFromResId());
        // Ten clicks move from screen1 to screen11, one page each. On the last page rl_skip is
        // gone, and stepping back to screen10 shows it again.
        for (int i = 0; i < 10; i++) tutorial.findViewById(R.id.rl_next_screen).performClick();
        Screens.idle(300);
        assertEquals(R.drawable.screen11, shadowOf(pageShown(tutorial).getDrawable()).getCreatedFromResId());
        assertEquals(View.GONE, tutorial.findViewById(R.id.rl_skip).getVisibility());
        tutorial.findViewById(R.id.rl_previous_screen).performClick();
        assertEquals(R.drawable.screen10, shadowOf(pageShown(tutorial).getDrawable()).getCreatedFromResId());
        assertEquals(View.VISIBLE, tutorial.findViewById(R.id.rl_skip).getVisibility());
        // The first click returns to screen11; the second, on the last page, raises the done
        // dialog while show_tutorial is still true.
        tutorial.findViewById(R.id.rl_next_screen).performClick();
        tutorial.findViewById(R.id.rl_next_screen).performClick();
        Screens.idle(300);
        assertTrue(PrefsHelper.getBoolean(settings, "show_tutorial", false));
        Dialog done = ShadowDialog.getLatestDialog();
        assertEquals(tutorial.getString(R.string.tutorial_seen_msg), ((TextView) done.findViewById(R.id.tvBodySubTxt)).getText().toString());
        // Pressing yes finishes the tutorial, and the flag, read this time with a true default,
        // must now be stored as false.
        done.findViewById(R.id.llBtnYes).performClick();
        Screens.idle(300);
        assertTrue(tutorial.isFinishing());
        assertFalse(PrefsHelper.getBoolean(settings, "show_tutorial", true));

        // Skip closes the tutorial without recording it.
        PrefsHelper.putBoolean(settings, "show_tutorial", true);
        // The flag was reset to true so the skip path starts from the same state.
        settings.findViewById(R.id.rlTutoroal).performClick();
        TutorialActivity skipped = Screens.follow(settings, TutorialActivity.class);
        skipped.findViewById(R.id.rl_next_screen).performClick();
        // Skip is pressed from a middle page and finishes the screen without clearing the flag.
        skipped.findViewById(R.id.rl_skip).performClick();
        assertTrue(skipped.isFinishing());
        assertTrue(PrefsHelper.getBoolean(settings, "show_tutorial", false));
    }

    /**
     * Takes the first child of rlScreenImage as the page shown; the shadow's getCreatedFromResId
     * then names the drawable resource it was made from.
     */
    static ImageView pageShown(TutorialActivity tutorial) {
        return (ImageView) ((android.view.ViewGroup) tutorial.findViewById(R.id.rlScreenImage)).getChildAt(0);
    }
}
