/*
 * Drives the game's screens under Robolectric with the server answering from a named reply folder,
 * and checks how ads behave. An ad-free reply to getadsvalidity removes the banner and the
 * purchase offer. Screen changes with interstitials enabled still reach each screen when no ad is
 * filled. A free-hint video that is not filled shows a network error and grants no hint. Each test
 * picks its replies with Screens.server before launching, then reads the recorded requests, shared
 * preferences and views.
 */
package com.garnera.ads;

import static com.garnera.wordsearchgame.Screens.withText;
import static com.garnera.wordsearchgame.Screens.launchWithPuzzles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.garnera.wordsearchgame.BoardActivity;
import com.garnera.wordsearchgame.DashboardActivity;
import com.garnera.wordsearchgame.LevelActivity;
import com.garnera.wordsearchgame.MainActivity;
import com.garnera.wordsearchgame.R;
import com.garnera.wordsearchgame.Screens;
import com.garnera.wordsearchgame.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import server.GameServerStub;

/** Ads through their stand-ins (no fill) and the game server's ad replies. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    /**
     * Sends a full Back press (key down, then key up) as the device does, then idles 500 ms so the
     * screen's reaction and any finish are processed before the caller checks isFinishing.
     */
    private static void back(Activity activity) throws Exception {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        Screens.idle(500);
    }

    @Test
    public void serverAdFreeReplyHidesTheBanner() throws Exception {
        GameServerStub server = Screens.server("adfree"); // getadsvalidity: an ad-free period running to 2100
        DashboardActivity dashboard = launchWithPuzzles();
        Screens.idle(1000);
        // The ad-free state must come from the server: the recorded request bodies are turned into
        // one string and searched for the getadsvalidity action.
        assertTrue(server.requests.toString().contains("\"action\":\"getadsvalidity\""));
        assertEquals(0, ((ViewGroup) dashboard.findViewById(R.id.rlAdLayout)).getChildCount()); // no banner
        // The reply is also stored: adsPurchased in MyPrefsFile defaults to false here, so only a
        // saved true passes.
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("MyPrefsFile", 0).getBoolean("adsPurchased", false));
        // The settings screen shows the period and offers no ad-free purchase.
        dashboard.findViewById(R.id.ivActionSetting).performClick();
        SettingsActivity settings = Screens.follow(dashboard, SettingsActivity.class);
        Screens.idle(500);
        assertEquals("Active till 01-Jan-00", ((TextView) settings.findViewById(R.id.tvBlockAdsTxt)).getText().toString());
        settings.findViewById(R.id.rlBlockAds).performClick();
        Screens.idle(300);
        // With the period running, tapping the block-ads row must not inflate the purchase
        // options, so the first option's view is not found at all.
        assertEquals(null, settings.findViewById(R.id.tvOptPurchase1));
    }

    @Test
    public void everyInterstitialTagWithNoFillContinuesToItsScreen() throws Exception {
        GameServerStub server = Screens.server("adconfig"); // adsdisplay: an interstitial every screen change
        // A move was played before, so interstitials are on.
        android.preference.PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("new_user_played_move", true).commit();
        DashboardActivity dashboard = launchWithPuzzles();
        Screens.idle(500);
        // Launching the dashboard counts as one screen in SCREEN_COUNT of ADS_PROPERTY. Each later
        // screen change is followed to its target to show that an unfilled interstitial never
        // blocks navigation.
        assertEquals(1, RuntimeEnvironment.getApplication().getSharedPreferences("ADS_PROPERTY", 0).getInt("SCREEN_COUNT", 0));
        dashboard.findViewById(R.id.ivActionSetting).performClick(); // goSettingScreen
        SettingsActivity settings = Screens.follow(dashboard, SettingsActivity.class);
        back(settings); // goBackScreen
        assertTrue(settings.isFinishing());
        dashboard.findViewById(R.id.ivCenterPlay).performClick(); // goPuzzleScreen
        MainActivity main = Screens.follow(dashboard, MainActivity.class);
        Screens.idle(1000);
        while (shadowOf(main).getNextStartedActivity() != null) ; // the first install's own board is not followed
        ExpandableListView list = main.findViewById(R.id.themeList);
        // Builds the child row of group 1 straight from the adapter, without laying out the list,
        // and taps its first difficulty tile.
        list.getExpandableListAdapter().getChildView(1, 0, false, null, list).findViewById(R.id.llLevel1Container).performClick();
        LevelActivity level = Screens.follow(main, LevelActivity.class); // goLevelScreen
        level.findViewById(R.id.llLevelPuzzle1).performClick();
        BoardActivity board = Screens.follow(level, BoardActivity.class); // goGameBoardScreen
        back(board);
        // Back on a board opens a pause dialog instead of leaving; only its OK finishes the board.
        ShadowDialog.getLatestDialog().findViewById(R.id.llBtnYes).performClick(); // the pause dialog's OK
        Screens.idle(500);
        assertTrue(board.isFinishing()); // goBackScreen
        back(level);
        assertTrue(level.isFinishing()); // goBackScreen
        back(main);
        assertTrue(main.isFinishing()); // goBackScreen
    }

    @Test
    public void freeHintVideoWithNoFillGrantsNothing() throws Exception {
        Screens.server("start");
        DashboardActivity dashboard = launchWithPuzzles();
        dashboard.findViewById(R.id.ivCenterPlay).performClick();
        MainActivity main = Screens.follow(dashboard, MainActivity.class);
        Screens.idle(1000);
        // The count is read before the video is asked for, so it can be compared once the error
        // dialog shows; an unfilled video must leave it unchanged.
        int hints = main.getHintCount();
        ViewGroup panel = main.findViewById(R.id.llhintView);
        TextView free = withText(panel, main.getString(R.string.hint_button_free_hint));
        free.performClick();
        Screens.idle(3000);
        Dialog error = ShadowDialog.getLatestDialog();
        assertTrue(error.isShowing());
        assertNotNull(withText(error.getWindow().getDecorView(), main.getString(R.string.alert_Network_Error_message)));
        assertEquals(hints, main.getHintCount());
    }
}
