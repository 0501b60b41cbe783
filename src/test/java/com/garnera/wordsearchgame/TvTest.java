/*
 * Drives the app under Robolectric as a television worked with a remote, from the dashboard
 * through the theme list, levels, board, free-hint form, settings and tutorial, and checks the TV
 * layouts and key handling. The @Config qualifiers and the TvDeviceResources shadow set up the
 * device, and remoteControl and phoneAgain set and restore process-wide state around each test:
 * the instrumentation's touch mode and the AppConfig hint and isTv fields. Each test first picks a
 * server stub by folder name with Screens.server, follows each activity the app starts with
 * Screens.follow, and calls Screens.idle between steps. Remote input goes through press, which
 * sends a key down and then up to an activity, while move and select turn board coordinates into
 * D-pad presses.
 */
package com.garnera.wordsearchgame;

import static com.garnera.wordsearchgame.Screens.withText;
import static com.garnera.wordsearchgame.Screens.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.res.Resources;
import android.graphics.Paint;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import app.board.WordGrid;
import app.board.WordSearchView;
import app.core.AppConfig;


import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;


import server.GameServerStub;

/**
 * Android TV variant of the screens: the program started on a television (Robolectric's television qualifier, which
 * isTvDevice() reads, and a TV's device setting of windows out of touch mode) and worked with the remote's D-pad.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi", shadows = TvTest.TvDeviceResources.class)
public class TvTest {

    /** A television's device setting: windows open out of touch mode (config_defaultInTouchMode is false on TV). */
    @Implements(Resources.class)
    public static class TvDeviceResources extends ShadowResources {
        /**
         * The Resources instance this shadow stands for, used to reach the real getBoolean for
         * every other id.
         */
        @RealObject Resources real;

        /**
         * Answers false for the framework's config_defaultInTouchMode id; the && short-circuits so
         * the real call is skipped for that id, and any other id gets the real value.
         */
        @Implementation
        protected boolean getBoolean(int id) {
            return id != Resources.getSystem().getIdentifier("config_defaultInTouchMode", "bool", "android")
                    && reflector(ResourcesDirect.class, real).getBoolean(id);
        }

        @ForType(Resources.class)
        interface ResourcesDirect {
            @Direct
            boolean getBoolean(int id);
        }
    }

    @Before
    public void remoteControl() {
        // Runs before each test: out of touch mode, views can take D-pad focus, and resetting
        // hintActive and activeHintIndex to false and -1 keeps hint state from an earlier test off
        // the board.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
        AppConfig.hintActive = false;
        AppConfig.activeHintIndex = -1;
    }

    /** AppConfig.isTv is process-wide and the program only ever sets it: the next test class runs on a phone again. */
    @After
    public void phoneAgain() {
        AppConfig.isTv = false;
        // Puts touch mode back so the next test starts as a phone would.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
    }

    /** Starts the program twice (the first start fills the database), checks the TV dashboard, then its Play. */
    private MainActivity openThemeList(String folder) throws Exception {
        Screens.server(folder);
        Screens.launchWithPuzzles();
        DashboardActivity dashboard = Screens.launch();
        // Checked only after the launches, since the program sets isTv itself once it has started.
        assertTrue(AppConfig.isTv);
        assertNotNull("TV dashboard layout", dashboard.findViewById(R.id.activity_dashboard_for_tv));
        dashboard.findViewById(R.id.ivCenterPlay).performClick();
        MainActivity main = Screens.follow(dashboard, MainActivity.class);
        Screens.idle(500);
        assertNotNull("TV theme list layout", main.findViewById(R.id.activity_main_for_tv));
        return main;
    }

    /**
     * Goes from theme list to level to board with the remote, then checks that a wrong pick scores
     * nothing, a right pick strikes the word, and up from the top row leaves the board.
     */
    @Test
    public void tvScreensAndDpadSelectsWord() throws Exception {
        MainActivity main = openThemeList("tv");
        // the TV tab buttons instead of the floating menu, the puzzle tab selected
        assertEquals(View.VISIBLE, main.findViewById(R.id.llTVTabBtnContainer).getVisibility());
        assertTrue(main.findViewById(R.id.llTVTabHome).isSelected());
        ExpandableListView list = main.findViewById(R.id.themeList);
        assertEquals(3, list.getExpandableListAdapter().getGroupCount());
        Screens.reached(main);
        // Position 1 is clicked to open it; the row that then sits at position 2 holds the level
        // buttons.
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        Screens.idle(300);
        list.getChildAt(2).findViewById(R.id.llLevel1Container).performClick();
        LevelActivity level = Screens.follow(main, LevelActivity.class);
        Screens.idle(500);
        assertNotNull("TV level layout", level.findViewById(R.id.activity_level_for_tv));
        level.findViewById(R.id.llLevelPuzzle1).performClick();
        BoardActivity board = Screens.follow(level, BoardActivity.class);
        Screens.idle(1000);
        assertNotNull("TV board layout", board.findViewById(R.id.activity_board_for_tv));
        // the one-time TV tip about the letter box
        assertEquals(board.getString(R.string.tv_letter_highlight),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvBodySubTxt)).getText().toString());
        ShadowDialog.getLatestDialog().dismiss();
        assertTrue("the board has the remote's focus", board.findViewById(R.id.rlBoardBody).isFocused());
        assertTrue("the whole board shows between the ad columns", board.findViewById(R.id.rlBoardBody).getWidth() >= AppConfig.boardSize);

        // The grid model behind the WordSearchView, found by type under the window's decor view;
        // its words and their found flags are read below.
        WordGrid grid = find(board.getWindow().getDecorView(), WordSearchView.class).getBoardInfo();
        // two presses over letters that spell no word: nothing found
        int[] w = ClassicGameTest.locate(grid, grid.words.get(0).name);
        // Start and end are both the first letter, so the second move sends no keys and both OK
        // presses land on the same cell; the box starts at 0,0.
        select(board, new int[]{w[0], w[1], w[0], w[1]}, new int[]{0, 0});
        Screens.idle(2500);
        assertEquals("0", text(board, R.id.tvBoardScore));
        // the box moves cell by cell; OK on the first letter, then on the last: the word is found and struck
        select(board, w, new int[]{w[0], w[1]});
        Screens.idle(2500);
        assertTrue(grid.words.get(0).found);
        assertTrue(Integer.parseInt(text(board, R.id.tvBoardScore)) > 0);
        TextView label = labelOf(board, grid.words.get(0).name);
        assertTrue((label.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
        Screens.reached(board);
        // up past the top row leaves the board for the word list; OK there selects nothing
        move(board, 0, w[3], w[2], w[3]);
        press(board, KeyEvent.KEYCODE_DPAD_UP);
        assertFalse(board.findViewById(R.id.rlBoardBody).isFocused());
    }

    /**
     * Takes the TV free-hint form through an empty e-mail, one the server refuses, a good one, and
     * then the code, checking each post and that the hint count rises by the server's 10.
     */
    @Test
    public void tvHintPopupChecksEmailThenPosts() throws Exception {
        MainActivity main = openThemeList("tv");
        // Read before claiming, to compare with the reward screen's count at the end.
        int hints = main.getHintCount();
        // the hint panel's free hint opens the e-mail form on TV (no rewarded video)
        TextView freeHint = withText(main.findViewById(R.id.llhintView), main.getString(R.string.hint_button_free_hint));
        freeHint.performClick();
        Screens.idle(1000);
        View popup = main.findViewById(R.id.rlBottomDialogView);
        assertEquals(View.VISIBLE, popup.getVisibility());
        EditText email = popup.findViewById(R.id.etPutUserEmailId);
        View submit = popup.findViewById(R.id.llBtnEarnHint);
        // The stub this call returns is the one whose requests are counted from here on.
        GameServerStub server = Screens.server("tv");
        // empty: refused on the form, nothing posted
        submit.performClick();
        Screens.idle(1000);
        assertNotNull(email.getError());
        assertEquals(0, server.requests.size());
        // malformed: the server refuses it and its message is shown; the form stays on the e-mail step
        server = Screens.server("tv-bad-email");
        email.setText("not-an-address");
        submit.performClick();
        Screens.idle(2000);
        // Exactly one post: the form sends the malformed address on and leaves the check to the
        // server.
        assertEquals(1, server.requests.size());
        assertEquals("Please enter a valid email ID.",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvBodySubTxt)).getText().toString());
        ShadowDialog.getLatestDialog().dismiss();
        // good: posted to the server, which mails a code; the same field now takes the code
        server = Screens.server("tv");
        email.setText("player@mail.example");
        submit.performClick();
        Screens.idle(2000);
        JSONObject posted = request(server, "getfreehint");
        assertEquals("player@mail.example", posted.getString("email"));
        assertEquals("Enter code", email.getHint().toString());
        assertEquals("", email.getText().toString());
        assertEquals("We sent a code to your e-mail.", text(popup, R.id.tvEmailDesc));
        Screens.reached(main);
        // Keeps the MainActivity.png under target/screens as TvHintPopup.png, so a later capture
        // of MainActivity does not replace this view of the popup.
        new java.io.File("target/screens/MainActivity.png").renameTo(new java.io.File("target/screens/TvHintPopup.png"));
        // the code claims the hints: the reward screen credits the server's count
        email.setText("4711");
        submit.performClick();
        Screens.idle(2000);
        posted = request(server, "claimfreehint");
        assertEquals("player@mail.example", posted.getString("email"));
        assertEquals("4711", posted.getString("code"));
        ParticleAnimationActivity particles = Screens.follow(main, ParticleAnimationActivity.class);
        assertEquals("android_tv_hint_earn", particles.getIntent().getStringExtra("type"));
        assertEquals(10, particles.getIntent().getIntExtra("hint_earned", 0));
        // Compared with the count read before the free hint, so exactly the server's 10 were
        // added.
        assertEquals(hints + 10, particles.getHintCount());
    }

    /**
     * Opens settings from the dashboard, checks that the rows a TV lacks only show a toast, then
     * pages the tutorial with the D-pad and leaves it with Back.
     */
    @Test
    public void tvSettingsToastsAndTutorialPagesWithDpad() throws Exception {
        Screens.server("tv");
        DashboardActivity dashboard = Screens.launch();
        dashboard.findViewById(R.id.ivActionSetting).performClick();
        SettingsActivity settings = Screens.follow(dashboard, SettingsActivity.class);
        Screens.idle(500);
        assertNotNull("TV settings layout", settings.findViewById(R.id.activity_setting_for_tv));
        // what a TV does not support: a toast, no mail app, no orientation picker
        int[] unsupported = {R.id.rlContactus, R.id.rlScreenOrientation};
        for (int row : unsupported) {
            // Cleared each round so getTextOfLatestToast reads this row's toast, not the previous
            // row's.
            ShadowToast.reset();
            while (shadowOf(settings).getNextStartedActivity() != null) ; // the screen's own start-up requests
            settings.findViewById(row).performClick();
            Screens.idle(300);
            assertEquals(settings.getString(R.string.function_not_support_android_tv), ShadowToast.getTextOfLatestToast());
            // With the queue drained above, this is null only if the click itself started nothing.
            assertNull(shadowOf(settings).getNextStartedActivity());
            assertEquals(View.GONE, settings.findViewById(R.id.rlBottomDialogView).getVisibility());
        }
        settings.findViewById(R.id.rlTutoroal).performClick();
        TutorialActivity tutorial = Screens.follow(settings, TutorialActivity.class);
        assertNotNull("TV tutorial layout", tutorial.findViewById(R.id.activity_tutorial_for_tv));
        // right pages forward, left back; up puts the focus on Skip
        press(tutorial, KeyEvent.KEYCODE_DPAD_RIGHT);
        press(tutorial, KeyEvent.KEYCODE_DPAD_RIGHT);
        Screens.idle(300);
        // getCreatedFromResId tells which drawable resource the page's ImageView was given.
        assertEquals(R.drawable.screen3, shadowOf(pageShown(tutorial).getDrawable()).getCreatedFromResId());
        press(tutorial, KeyEvent.KEYCODE_DPAD_LEFT);
        Screens.idle(300);
        assertEquals(R.drawable.screen2, shadowOf(pageShown(tutorial).getDrawable()).getCreatedFromResId());
        press(tutorial, KeyEvent.KEYCODE_DPAD_UP);
        assertTrue(tutorial.findViewById(R.id.rl_skip).isFocused());
        Screens.reached(tutorial);
        press(tutorial, KeyEvent.KEYCODE_BACK);
        Screens.idle(300);
        assertTrue(tutorial.isFinishing());
    }

    // ---- helpers ----

    private static JSONObject request(GameServerStub server, String action) throws Exception {
        // Each recorded request is text up to its first space and then a JSON body; for "x
        // {"action":"getfreehint"}" indexOf gives 1 and the body from index 2 is parsed, and the
        // first body whose action matches is returned.
        for (String r : server.requests) {
            int json = r.indexOf(' ');
            // json > 0 skips a request with no space or one that begins with a space; a body that
            // is not JSON throws JSONException and fails the test.
            if (json > 0 && new JSONObject(r.substring(json + 1)).optString("action").equals(action))
                return new JSONObject(r.substring(json + 1));
        }
        // Listing every request in the message shows what was posted instead.
        throw new AssertionError(action + " not posted: " + server.requests);
    }

    /** From the box at `from` (row, column): moves to the first cell of `path`, OK, moves to its last cell, OK. */
    private static void select(BoardActivity board, int[] path, int[] from) {
        move(board, path[0], path[1], from[0], from[1]);
        press(board, KeyEvent.KEYCODE_DPAD_CENTER);
        // The second move starts from path's first cell, where the first OK left the box.
        move(board, path[2], path[3], path[0], path[1]);
        press(board, KeyEvent.KEYCODE_DPAD_CENTER);
    }

    private static void move(BoardActivity board, int r, int c, int fromR, int fromC) {
        // Of each pair of loops only one runs, and rows move before columns: from (0,0) to (2,3)
        // this sends DOWN twice, then RIGHT three times; equal coordinates send nothing.
        for (int i = fromR; i < r; i++) press(board, KeyEvent.KEYCODE_DPAD_DOWN);
        for (int i = r; i < fromR; i++) press(board, KeyEvent.KEYCODE_DPAD_UP);
        for (int i = fromC; i < c; i++) press(board, KeyEvent.KEYCODE_DPAD_RIGHT);
        for (int i = c; i < fromC; i++) press(board, KeyEvent.KEYCODE_DPAD_LEFT);
    }

    /** One press of a remote's key, as the system hands it to the screen: down, then up. */
    private static void press(android.app.Activity activity, int key) {
        // Activity.dispatchKeyEvent hands each event to the window's focused view first, so the
        // board's or tutorial's own key handling receives it.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
    }

    /** The tutorial page's image view. */
    private static android.widget.ImageView pageShown(TutorialActivity tutorial) {
        return (android.widget.ImageView) ((ViewGroup) tutorial.findViewById(R.id.rlScreenImage)).getChildAt(0);
    }

    private static String text(Object root, int id) {
        // Takes either a View, such as the hint popup, or an Activity as root; any other object,
        // or an id that is not a TextView, fails with ClassCastException.
        View v = root instanceof View ? ((View) root).findViewById(id) : ((android.app.Activity) root).findViewById(id);
        return ((TextView) v).getText().toString();
    }

    private static TextView labelOf(BoardActivity board, String word) {
        TextView t = withText(board.findViewById(R.id.llBoardWord), word);
        assertNotNull("no label " + word, t);
        return t;
    }}
