/*
 * Drives the user-theme screens end to end under Robolectric, acting as a user would by clicking,
 * typing, pressing Back and dragging over the board. Each test first picks a reply set on the
 * server with Screens.server. It then opens the theme list either through the dashboard's floating
 * menu or with a direct intent. After every action the helpers run the main looper with
 * Screens.idle and then read back view text, the server's request log, or the application's
 * ThemeManager. Board play relies on word i lying in row i, columns 0 to 2, so drag(board, r, 0,
 * r, 2) finds word r. Waits on asynchronous work are bounded polling loops, so a hung request
 * fails an assertion instead of blocking.
 */
package com.garnera.UserTheme;

import static com.garnera.wordsearchgame.Screens.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.board.StoryInfo;
import app.board.WordSearchView;
import app.core.AppConfig;

import com.garnera.support.ApplicationStorage;
import com.garnera.wordsearchgame.DashboardActivity;
import com.garnera.wordsearchgame.MainActivity;
import com.garnera.wordsearchgame.R;
import com.garnera.wordsearchgame.Screens;
import com.garnera.wordsearchgame.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Vector;

import server.GameServerStub;

/**
 * User themes from the program's start (issue 9). The server stand-in answers from
 * src/test/resources/server/usertheme/: a created theme is stored as id 501 "Animals", the theme
 * downloaded by id as "Farm"; both carry the same 8x8 board, where word i lies in row i, columns 0-2.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UserThemesTest {

    /** Dashboard → story button → MainActivity → floating menu → CUSTOM → the user-theme list. */
    private static UserOwnThemeListActivity openFromMenu() throws Exception {
        // Screens.launch returns the dashboard, and the story tile starts MainActivity, which
        // Screens.follow builds from the dashboard's started intent.
        DashboardActivity dashboard = Screens.launch();
        dashboard.findViewById(R.id.llStory).performClick();
        MainActivity main = Screens.follow(dashboard, MainActivity.class);
        View content = main.findViewById(android.R.id.content);
        // find returns the first view of that class in the tree; clicking it opens the circular
        // menu, whose items need the following idle before they can be clicked.
        find(content, com.oguzdev.circularfloatingactionmenu.library.FloatingActionButton.class).performClick();
        Screens.idle(500);
        // The "CUSTOM" label itself has no listener, so the loop climbs its ancestors until it
        // reaches the view that does, which is the clickable menu item.
        View custom = text(content, "CUSTOM");
        while (!custom.hasOnClickListeners()) custom = (View) custom.getParent();
        custom.performClick();
        UserOwnThemeListActivity list = Screens.follow(main, UserOwnThemeListActivity.class);
        Screens.idle(500);
        return list;
    }
    /**
     * A depth-first search that returns the first TextView whose text matches exactly, or null;
     * contentEquals compares styled CharSequence text without a toString.
     */
    private static View text(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View t = text(((ViewGroup) v).getChildAt(i), text);
                if (t != null) return t;
            }
        return null;
    }

    /** Idles until the list holds `count` rows and lays them out. */
    private static RecyclerView rows(UserOwnThemeListActivity screen, int id, int count) throws Exception {
        RecyclerView list = screen.findViewById(id);
        // The i == 0 test forces at least one idle-and-layout pass even when the counts already
        // match. The loop gives up after 40 passes, about 8 seconds of idling, and then the
        // assertion below reports the mismatch. It also keeps waiting while the adapter is still
        // null.
        for (int i = 0; i == 0 || i < 40 && (list.getAdapter() == null || list.getAdapter().getItemCount() != count || list.getChildCount() != count); i++) {
            Screens.idle(200);
            // Measuring and laying out the RecyclerView at a fixed 480x800 makes it bind and
            // attach its rows, which is what getChildCount and findViewHolderForAdapterPosition
            // depend on.
            list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 480, 800);
        }
        assertEquals(count, list.getAdapter().getItemCount());
        return list;
    }

    /**
     * Only positions that rows() has laid out have a view holder; any other position gives null,
     * and reading itemView from it throws.
     */
    private static View row(RecyclerView list, int position) {
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * The view with this id must be a TextView under parent, otherwise the cast or the null lookup
     * throws.
     */
    private static String str(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * Reads the ThemeManager held by the application, which is the state the activities write to,
     * so assertions see what they stored.
     */
    private static ThemeManager themes(android.app.Activity a) {
        return ((ApplicationStorage) a.getApplication()).getThemeManager();
    }

    /**
     * Formats each theme as "id name"; for example id 501 with name "Animals" gives "501 Animals",
     * so the Vector's toString reads "[501 Animals]".
     */
    private static Vector<String> names(Vector<StoryInfo> infos) {
        Vector<String> names = new Vector<>();
        for (StoryInfo info : infos) names.add(info.id + " " + info.name);
        return names;
    }

    /** Types into the form's field and clicks its button. */
    private static void enter(View form, int field, String text, int button) throws Exception {
        ((EditText) form.findViewById(field)).setText(text);
        // The 200 ms idle lets the click's validation and visibility changes run before the caller
        // asserts.
        form.findViewById(button).performClick();
        Screens.idle(200);
    }

    /** A finger drag on the board from cell (r1,c1) to cell (r2,c2). */
    private static void drag(UserThemeBoardActivity board, int r1, int c1, int r2, int c2) throws Exception {
        WordSearchView view = find(board.getWindow().getDecorView(), WordSearchView.class);
        // h is half a cell, rounded down by integer division, so the touch points land on cell
        // centres rather than edges.
        int h = AppConfig.cellSize / 2;
        // Cell (r, c) maps to x = c*cellSize + h and y = r*cellSize + h; with a cell size of 40,
        // cell (2, 0) is at (20, 100).
        float x1 = c1 * AppConfig.cellSize + h, y1 = r1 * AppConfig.cellSize + h;
        float x2 = c2 * AppConfig.cellSize + h, y2 = r2 * AppConfig.cellSize + h;
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, y1, 0));
        // All three events share down time t and are 50 ms apart. The move at the midpoint passes
        // through the middle cell, column 1 for a drag from column 0 to column 2.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, (x1 + x2) / 2, (y1 + y2) / 2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x2, y2, 0));
        // The idle lets the view handle the finished selection, marking the word and updating the
        // counter.
        Screens.idle(300);
    }

    @Test
    public void createdThemeIsStoredListedSharedAndPlayable() throws Exception {
        // The returned server records every request in its requests field; the tests search that
        // log as one string.
        GameServerStub server = Screens.server("usertheme");
        UserOwnThemeListActivity screen = openFromMenu();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.rlMyGameContainer).getVisibility());
        // The user starts with no themes, so the count and the list are both empty.
        assertEquals("Total 0 games created", str(screen.findViewById(android.R.id.content), R.id.tvMyGameCount));
        rows(screen, R.id.rvMyPuzzle, 0);
        screen.findViewById(R.id.llBtnCreateNew).performClick();
        Screens.idle(500);
        ViewGroup dialog = screen.findViewById(R.id.rlBottomDialogView);
        assertEquals(View.VISIBLE, dialog.getVisibility());
        enter(dialog, R.id.etEnterThemeName, "Animals", R.id.llBtnEnterThemeName);
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.llEnterThemeWords).getVisibility());
        enter(dialog, R.id.etEnterThemeWords, "cat dog owl eel bee ant cow pig", R.id.ivBtnEnterThemeWords);
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.rlSubmitThemeWords).getVisibility());
        dialog.findViewById(R.id.rlSubmitThemeWords).performClick();
        // Polls for up to 30 × 200 ms until the reply is stored as an own theme; the extra second
        // lets the list and the share card update.
        for (int i = 0; i < 30 && themes(screen).getOwnThemes().isEmpty(); i++) Screens.idle(200);
        Screens.idle(1000);
        String request = server.requests.toString();
        assertTrue(request, request.contains("\"action\":\"wrdsrch_manualgameinsert\""));
        // Space-separated words arrive uppercased in the order typed, joined by commas that the
        // request carries percent-encoded as %2C.
        assertTrue(request, request.contains("\"val_word\":\"CAT%2CDOG%2COWL%2CEEL%2CBEE%2CANT%2CCOW%2CPIG\""));
        // The reply is stored as the user's own theme with its board, and listed under "my themes".
        assertEquals("[501 Animals]", names(themes(screen).getOwnThemes()).toString());
        // The stored theme 501 has one board, puzzle 9001, which the board screen later reads
        // back.
        assertEquals("[9001]", themes(screen).getPuzzleIds(501).toString());
        RecyclerView list = rows(screen, R.id.rvMyPuzzle, 1);
        assertEquals("Animals", str(row(list, 0), R.id.tvOwnThemeName));
        assertEquals("ID 501", str(row(list, 0), R.id.tvThemeID));
        // With one theme the label uses the singular "game".
        assertEquals("Total 1 game created", str(screen.findViewById(android.R.id.content), R.id.tvMyGameCount));
        // The share card for the new theme is shown.
        assertEquals(screen.getString(R.string.user_theme_share_message, "501"), str(dialog, R.id.tvInviteDesc));
        Screens.reached(screen);
        // Clicking the share icon only has to work here; what it shares is checked in
        // ownThemesComeFromTheServerAndAreSharedWithTheirLink.
        dialog.findViewById(R.id.ivShareIcon).performClick();
        Screens.idle(500);

        // Play: the row opens the board of theme 501; each word is found by dragging over it.
        row(list, 0).findViewById(R.id.row_container).performClick();
        UserThemeBoardActivity board = Screens.follow(screen, UserThemeBoardActivity.class);
        Screens.idle(500);
        View root = board.findViewById(android.R.id.content);
        assertEquals("Animals", str(root, R.id.tvBoardTheme));
        assertEquals("Words Found 0/8", str(root, R.id.tvBoardLevel));
        // One drag per row, columns 0 to 2, finds each of the eight words in turn.
        for (int r = 0; r < 8; r++) drag(board, r, 0, r, 2);
        assertEquals("Words Found 8/8", str(root, R.id.tvBoardLevel));
        // The game-over dialog appears after a delay, so the test idles three seconds before
        // looking for it.
        Screens.idle(3000);
        Screens.reached(board);
        // Game over: the board is stored as finished with its score, and the dialog offers Menu and Next.
        ViewGroup over = board.findViewById(R.id.rlBottomDialogView);
        assertEquals(View.VISIBLE, over.getVisibility());
        assertNotNull(over.findViewById(R.id.llLevel1Container));
        ThemeRecord record = themes(board).getThemeRecord(501, 9001);
        assertTrue(record.played);
        // The check is 8 × 7000 = 56000, a floor of 7000 per word over the eight words.
        assertTrue(record.timesPlayed >= 8 * 7000);
        // Only friends' themes are reported as finished to the server.
        assertFalse(server.requests.toString().contains("wrdsrch_gamefinish"));
        // The first button of the game-over dialog is Menu, which closes the board.
        over.findViewById(R.id.llLevel1Container).performClick();
        Screens.idle(500);
        assertTrue(board.isFinishing());
    }

    @Test
    public void themeLinkDownloadsTheThemeIntoFriendThemesAndOpensItsBoard() throws Exception {
        GameServerStub server = Screens.server("usertheme");
        // A view intent carrying theme_id=77 and a ref parameter, in the shape of a shared theme
        // link.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.puzzlehub.example/?ref=x&theme_id=77"));
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, link).setup().visible().get();
        // The splash screen routes the link straight to the theme list rather than the dashboard.
        UserOwnThemeListActivity screen = Screens.follow(splash, UserOwnThemeListActivity.class);
        // Polls for up to 6 seconds until the downloaded theme is stored among the friend themes.
        for (int i = 0; i < 30 && themes(screen).getFriendThemes().isEmpty(); i++) Screens.idle(200);
        Screens.idle(500);
        assertTrue(server.requests.toString().contains("\"themeid\":77"));
        // A link opens the list on the friends tab with its container shown.
        assertTrue(((android.widget.RadioButton) screen.findViewById(R.id.rbFriendThemeTab)).isChecked());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.rlFrndGameContainer).getVisibility());
        assertEquals("[77 Farm]", names(themes(screen).getFriendThemes()).toString());
        RecyclerView list = rows(screen, R.id.rvFrndPuzzle, 1);
        assertEquals("Farm", str(row(list, 0), R.id.tvThemeName));
        assertEquals("ID 77", str(row(list, 0), R.id.tvThemeID));
        // The referred theme opens on its own, and the board knows it came from a referral.
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(UserThemeBoardActivity.class.getName(), next.getComponent().getClassName());
        // The board receives the theme id as a string extra named "info", along with flags saying
        // it is a friend's theme reached by referral.
        assertEquals("77", next.getStringExtra("info"));
        assertFalse(next.getBooleanExtra("isOwnTheme", true));
        assertTrue(next.getBooleanExtra("isThemeReferrer", false));
        UserThemeBoardActivity board = Robolectric.buildActivity(UserThemeBoardActivity.class, next).setup().visible().get();
        Screens.idle(500);
        assertEquals("Farm", str(board.findViewById(android.R.id.content), R.id.tvBoardTheme));
        // Finishing a friend's theme reports it to the server.
        for (int r = 0; r < 8; r++) drag(board, r, 0, r, 2);
        Screens.idle(3000);
        String request = server.requests.toString();
        assertTrue(request, request.contains("\"action\":\"wrdsrch_gamefinish\""));
        // The finished theme id is sent as a JSON array of strings, not as a number.
        assertTrue(request, request.contains("\"themeid\":[\"77\"]"));
        // Next, with no further friend theme, leaves the board; a referred theme restarts the app.
        board.findViewById(R.id.rlBottomDialogView).findViewById(R.id.llLevel2Container).performClick();
        Screens.idle(500);
        assertTrue(board.isFinishing());
        String started = "";
        // Drains every start queued on the application's shadow and joins the component names, so
        // the restart through ProcessPhoenix can be found among them.
        for (Intent i; (i = shadowOf(board.getApplication()).getNextStartedActivity()) != null; ) started += i.getComponent() + " ";
        assertTrue(started, started.contains("ProcessPhoenix"));
    }

    /** The list screen as MainActivity starts it. */
    private static UserOwnThemeListActivity openList() throws Exception {
        // The dashboard is launched first, and its result is ignored; only the list is driven from
        // here on.
        Screens.launch();
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), UserOwnThemeListActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT).addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        UserOwnThemeListActivity screen = Robolectric.buildActivity(UserOwnThemeListActivity.class, intent).setup().visible().get();
        Screens.idle(500);
        return screen;
    }

    /**
     * Returns the field's error, or null; String.valueOf turns null into "null", so a missing
     * error fails the comparison visibly.
     */
    private static CharSequence error(View form, int id) {
        return ((EditText) form.findViewById(id)).getError();
    }

    @Test
    public void createFormRefusesEmptyNameShortWordsAndTooFewWords() throws Exception {
        GameServerStub server = Screens.server("usertheme");
        UserOwnThemeListActivity screen = openList();
        // tvBtnCreateNew opens the same form as llBtnCreateNew used elsewhere.
        screen.findViewById(R.id.tvBtnCreateNew).performClick();
        Screens.idle(500);
        ViewGroup form = screen.findViewById(R.id.rlBottomDialogView);
        String nameError = screen.getString(R.string.err_theme_name);
        // Step 1: an empty or blank name is refused and step 2 stays hidden.
        enter(form, R.id.etEnterThemeName, "", R.id.llBtnEnterThemeName);
        assertEquals(nameError, String.valueOf(error(form, R.id.etEnterThemeName)));
        enter(form, R.id.etEnterThemeName, "   ", R.id.tvBtnEnterThemeName);
        assertEquals(View.GONE, form.findViewById(R.id.llEnterThemeWords).getVisibility());
        enter(form, R.id.etEnterThemeName, "Fruit", R.id.tvBtnEnterThemeName);
        assertEquals(View.VISIBLE, form.findViewById(R.id.llEnterThemeWords).getVisibility());
        // Once accepted, the name is shown as a label that can be tapped to edit it again.
        assertEquals("Fruit", str(form, R.id.tvEnterThemeName));
        // Step 2: a one-letter entry is refused; words with other signs and repeats are skipped.
        enter(form, R.id.etEnterThemeWords, "a", R.id.ivBtnEnterThemeWords);
        assertEquals(screen.getString(R.string.err_word_length), String.valueOf(error(form, R.id.etEnterThemeWords)));
        // From this list kiwi and lime become chips; fig2 is skipped for its digit and the second
        // kiwi as a repeat, leaving two words.
        enter(form, R.id.etEnterThemeWords, "kiwi,fig2,lime,kiwi", R.id.ivBtnEnterThemeWords);
        assertNotNull(text(form, "kiwi"));
        assertNull(text(form, "fig2"));
        // pear makes three words, still one short of the four needed to submit.
        enter(form, R.id.etEnterThemeWords, "pear", R.id.ivBtnEnterThemeWords);
        // Fewer than 4 words: no submit button.
        assertEquals(View.GONE, form.findViewById(R.id.rlSubmitThemeWords).getVisibility());
        // plum makes four, the threshold at which the submit button appears.
        enter(form, R.id.etEnterThemeWords, "plum", R.id.ivBtnEnterThemeWords);
        assertEquals(View.VISIBLE, form.findViewById(R.id.rlSubmitThemeWords).getVisibility());
        // Removing a word (its chip's cross) takes the form back below 4 words.
        form.findViewById(1000).performClick();
        Screens.idle(200);
        assertNull(text(form, "kiwi"));
        assertEquals(View.GONE, form.findViewById(R.id.rlSubmitThemeWords).getVisibility());
        // Adding kiwi again restores four words, so submit is shown and only the name is left to
        // fail.
        enter(form, R.id.etEnterThemeWords, "kiwi", R.id.ivBtnEnterThemeWords);
        // The name, reopened and emptied, is refused at submit; nothing is sent.
        form.findViewById(R.id.tvEnterThemeName).performClick();
        ((EditText) form.findViewById(R.id.etEnterThemeName)).setText("");
        // Submit checks the name again, so the name emptied after reopening blocks the request and
        // no theme is stored.
        form.findViewById(R.id.tvSubmitThemeWords).performClick();
        Screens.idle(1000);
        assertEquals(nameError, String.valueOf(error(form, R.id.etEnterThemeName)));
        assertFalse(server.requests.toString().contains("wrdsrch_manualgameinsert"));
        assertTrue(themes(screen).getOwnThemes().isEmpty());
        // The form's back arrow closes it.
        form.findViewById(R.id.ivBack).performClick();
        Screens.idle(1000);
        assertEquals(View.GONE, form.getVisibility());
        // The Back key first closes the form, then leaves the screen.
        screen.findViewById(R.id.llBtnCreateNew).performClick();
        Screens.idle(500);
        // The first Back only hides the open form; the screen finishes only on the second Back.
        backKey(screen);
        assertEquals(View.GONE, form.getVisibility());
        assertFalse(screen.isFinishing());
        backKey(screen);
        assertTrue(screen.isFinishing());
    }

    /**
     * Sends a full down and up pair of KEYCODE_BACK, then idles a second so the form's close
     * animation or the finish can happen.
     */
    private static void backKey(android.app.Activity screen) throws Exception {
        screen.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
        screen.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_BACK));
        Screens.idle(1000);
    }

    @Test
    public void themeDownloadedByIdIsListedAndDeletedAfterConfirm() throws Exception {
        GameServerStub server = Screens.server("usertheme");
        UserOwnThemeListActivity screen = openList();
        screen.findViewById(R.id.rbFriendThemeTab).performClick();
        Screens.idle(300);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.rlFrndGameContainer).getVisibility());
        EditText id = screen.findViewById(R.id.etPutUserThemeId);
        // An id of 0 is answered with the already-available toast and fetches nothing.
        id.setText("0");
        screen.findViewById(R.id.ivBtnFrndGameDownload).performClick();
        Screens.idle(500);
        assertEquals(screen.getString(R.string.theme_already_available), ShadowToast.getTextOfLatestToast());
        id.setText("77");
        screen.findViewById(R.id.ivBtnFrndGameDownload).performClick();
        for (int i = 0; i < 30 && themes(screen).getFriendThemes().isEmpty(); i++) Screens.idle(200);
        // A successful download clears the id field.
        assertEquals("", id.getText().toString());
        RecyclerView list = rows(screen, R.id.rvFrndPuzzle, 1);
        assertEquals("Farm", str(row(list, 0), R.id.tvThemeName));
        // The friend row shows three star views.
        assertEquals(3, ((ViewGroup) row(list, 0).findViewById(R.id.llThemeStar)).getChildCount());
        // The downloaded theme 77 brings one board, puzzle 7701.
        assertEquals("[7701]", themes(screen).getPuzzleIds(77).toString());
        // A theme already on the device is not fetched again; an unknown id is reported.
        id.setText("77");
        screen.findViewById(R.id.ivBtnFrndGameDownload).performClick();
        Screens.idle(500);
        assertEquals(screen.getString(R.string.theme_already_available), ShadowToast.getTextOfLatestToast());
        // Switching the reply set returns a new server, so the request log checked below belongs
        // only to this lookup of id 78.
        server = Screens.server("usertheme/missing");
        id.setText("78");
        // The keyboard's Done action on the id field starts a download, just as the download
        // button does.
        id.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
        // Polls for up to 4 seconds until the not-found toast appears.
        for (int i = 0; i < 20 && !"Theme does not exist!".equals(ShadowToast.getTextOfLatestToast()); i++) Screens.idle(200);
        assertEquals("Theme does not exist!", ShadowToast.getTextOfLatestToast());
        assertTrue(server.requests.toString().contains("\"themeid\":78"));
        // Delete: Cancel keeps the theme, Yes removes it from the list and the database.
        row(list, 0).findViewById(R.id.iv_ThemeDelete).performClick();
        // The delete icon opens a confirm dialog that names the theme.
        android.app.Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("Delete Farm?", str(confirm.findViewById(R.id.rlCustomDialogContainer), R.id.tvBodySubTxt));
        confirm.findViewById(R.id.llBtnNo).performClick();
        Screens.idle(500);
        assertEquals(1, themes(screen).getFriendThemes().size());
        row(list, 0).findViewById(R.id.iv_ThemeDelete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.llBtnYes).performClick();
        // Polls until the adapter is empty; rows(..., 0) then lays the list out again and checks
        // the count.
        for (int i = 0; i < 20 && list.getAdapter().getItemCount() > 0; i++) Screens.idle(200);
        rows(screen, R.id.rvFrndPuzzle, 0);
        assertTrue(themes(screen).getFriendThemes().isEmpty());
        // Deleting a theme also removes its puzzle ids, not just the list entry.
        assertTrue(themes(screen).getPuzzleIds(77).isEmpty());
        assertEquals("Theme Successfully Deleted", ShadowToast.getTextOfLatestToast());
        // Back to the "my themes" tab; the header's back button leaves the screen.
        screen.findViewById(R.id.rbMyThemeTab).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.rlMyGameContainer).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.rlFrndGameContainer).getVisibility());
        // The header's back button finishes the screen directly, without a confirm.
        screen.findViewById(R.id.llBack).performClick();
        assertTrue(screen.isFinishing());
    }

    /** The text shared through the chooser that the screen started last. */
    private static String shared(UserOwnThemeListActivity screen) {
        // Consumes the next started intent, so each share click must be followed by exactly one
        // call; the chooser wraps a SEND intent with the share subject.
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(screen.getString(R.string.user_theme_share_subject), send.getStringExtra(Intent.EXTRA_SUBJECT));
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void ownThemesComeFromTheServerAndAreSharedWithTheirLink() throws Exception {
        // This reply set supplies two own themes for the user, which the list fetches with the
        // mythemes action when it opens.
        GameServerStub server = Screens.server("usertheme/sync");
        UserOwnThemeListActivity screen = openList();
        RecyclerView list = rows(screen, R.id.rvMyPuzzle, 2);
        assertTrue(server.requests.toString().contains("\"action\":\"wrdsrch_mythemes\""));
        assertEquals("Planets", str(row(list, 0), R.id.tvOwnThemeName));
        assertEquals("3 times", str(row(list, 0), R.id.tvPlayedByCount));
        assertEquals("Rivers", str(row(list, 1), R.id.tvOwnThemeName));
        assertEquals("Total 2 games created", str(screen.findViewById(android.R.id.content), R.id.tvMyGameCount));
        // Theme 601, the first row, is stored with its board 9101.
        assertEquals("[9101]", screen.appStorage.getThemeManager().getPuzzleIds(601).toString());
        // Share: the card names the theme's id and its button opens the chooser with the theme link.
        row(list, 0).findViewById(R.id.btnShareTheme).performClick();
        Screens.idle(500);
        ViewGroup card = screen.findViewById(R.id.rlBottomDialogView);
        assertEquals(screen.getString(R.string.user_theme_share_message, "601"), str(card, R.id.tvInviteDesc));
        card.findViewById(R.id.llBtnInvite).performClick();
        String text = shared(screen);
        // No referral code is stored yet, so the first link carries no ref value, only the theme
        // id.
        assertTrue(text, text.contains("https://www.puzzlehub.example?&theme_id=601"));
        assertTrue(text, text.contains("Planets"));
        // Without a referral code the device registers; the served code goes into the next share's link.
        for (int i = 0; i < 20 && !server.requests.toString().contains("iphonepin_insert"); i++) Screens.idle(200);
        Screens.idle(500);
        row(list, 1).findViewById(R.id.btnShareTheme).performClick();
        Screens.idle(500);
        card.findViewById(R.id.llBtnInvite).performClick();
        text = shared(screen);
        // The second share, for theme 602, now carries the code served by the registration reply
        // as its ref value.
        assertTrue(text, text.contains("https://www.puzzlehub.example/?ref=K7Q2&theme_id=602"));
    }

    @Test
    public void boardGivesHintsAndPauses() throws Exception {
        Screens.server("usertheme");
        UserOwnThemeListActivity screen = openList();
        // Setting Hint_earn to 0 in the "Date" preferences starts the board with no hints; commit
        // writes synchronously, so the board reads 0.
        screen.getSharedPreferences("Date", 0).edit().putInt("Hint_earn", 0).commit();
        screen.findViewById(R.id.rbFriendThemeTab).performClick();
        ((EditText) screen.findViewById(R.id.etPutUserThemeId)).setText("77");
        screen.findViewById(R.id.ivBtnFrndGameDownload).performClick();
        RecyclerView list = rows(screen, R.id.rvFrndPuzzle, 1);
        row(list, 0).findViewById(R.id.rlMain).performClick();
        UserThemeBoardActivity board = Screens.follow(screen, UserThemeBoardActivity.class);
        Screens.idle(500);
        View root = board.findViewById(android.R.id.content);
        // With no hints left, the hint button offers ways to earn some instead.
        board.findViewById(R.id.ivHint).performClick();
        android.app.Dialog earn = ShadowDialog.getLatestDialog();
        assertEquals(board.getString(R.string.hint_finish), str(earn.findViewById(R.id.rlCustomDialogContainer), R.id.tvCustomDialogHeaderTxt));
        earn.findViewById(R.id.llBtnNo).performClick();
        // Hints earned by a video are offered at once, on the first word.
        board.onRewardVideoResult(3);
        assertTrue(str(ShadowDialog.getLatestDialog().findViewById(R.id.rlCustomDialogContainer), R.id.tvBodySubTxt).startsWith("The first letter of CAT"));
        ShadowDialog.getLatestDialog().findViewById(R.id.llBtnNo).performClick();
        // Hint: the confirm dialog names the first word; Yes spends a hint and marks it on the board and in the list.
        board.findViewById(R.id.ivHint).performClick();
        android.app.Dialog confirm = ShadowDialog.getLatestDialog();
        View body = confirm.findViewById(R.id.rlCustomDialogContainer);
        // The header still shows 3 because the hint is spent only when Yes is pressed.
        assertEquals("3 hints remaining!", str(body, R.id.tvCustomDialogHeaderTxt));
        assertTrue(str(body, R.id.tvBodySubTxt).startsWith("The first letter of CAT"));
        confirm.findViewById(R.id.llBtnYes).performClick();
        Screens.reached(board);
        Screens.idle(300);
        assertEquals(2, board.getHintCount());
        TextView cat = (TextView) text(root, "CAT");
        // The word with an active hint is underlined in the word list.
        assertTrue((cat.getPaintFlags() & android.graphics.Paint.UNDERLINE_TEXT_FLAG) != 0);
        // A second hint waits until that word is found.
        board.findViewById(R.id.ivHint).performClick();
        // While the hinted word is unfound, another hint is refused; Yes here only dismisses the
        // message.
        assertEquals("Please complete the word CAT first.", str(ShadowDialog.getLatestDialog().findViewById(R.id.rlCustomDialogContainer), R.id.tvBodySubTxt));
        ShadowDialog.getLatestDialog().findViewById(R.id.llBtnYes).performClick();
        drag(board, 0, 0, 0, 2);
        // Finding CAT removes the underline.
        assertEquals(0, cat.getPaintFlags() & android.graphics.Paint.UNDERLINE_TEXT_FLAG);
        assertEquals("Words Found 1/8", str(root, R.id.tvBoardLevel));
        // Pause: the pause card stops the clock; Resume hides it and the clock runs again.
        board.findViewById(R.id.ivPause).performClick();
        Screens.idle(500);
        ViewGroup popup = board.findViewById(R.id.rlBottomDialogView);
        assertEquals(View.VISIBLE, popup.getVisibility());
        // The timer text is captured while the pause card is open; after more than two real
        // seconds it must be unchanged.
        String time = str(root, R.id.tvBoardTimer);
        Thread.sleep(2100); // the clock is a java.util.Timer: it ticks in real time
        Screens.idle(100);
        assertEquals(time, str(root, R.id.tvBoardTimer));
        popup.findViewById(R.id.llResume).performClick();
        Thread.sleep(2100);
        Screens.idle(1000);
        assertEquals(View.GONE, popup.getVisibility());
        // After Resume, the same real-time wait must change the timer text.
        assertFalse(time.equals(str(root, R.id.tvBoardTimer)));
    }

    @Test
    public void boardLeftWithPlayLaterReopensWithItsFoundWords() throws Exception {
        Screens.server("usertheme");
        UserOwnThemeListActivity screen = openList();
        screen.findViewById(R.id.rbFriendThemeTab).performClick();
        ((EditText) screen.findViewById(R.id.etPutUserThemeId)).setText("77");
        screen.findViewById(R.id.ivBtnFrndGameDownload).performClick();
        RecyclerView list = rows(screen, R.id.rvFrndPuzzle, 1);
        row(list, 0).findViewById(R.id.rlMain).performClick();
        UserThemeBoardActivity board = Screens.follow(screen, UserThemeBoardActivity.class);
        Screens.idle(500);
        drag(board, 0, 0, 0, 2);
        drag(board, 1, 0, 1, 2);
        // The drag from (2,0) to (3,2) crosses two rows, matches no word, and must not be counted.
        drag(board, 2, 0, 3, 2); // not a word
        board.findViewById(R.id.ivPause).performClick();
        Screens.idle(500);
        // Play Later finishes the board while keeping the words found so far.
        board.findViewById(R.id.rlBottomDialogView).findViewById(R.id.llPlayLater).performClick();
        Screens.idle(500);
        assertTrue(board.isFinishing());
        // Reopened from the list, the board shows the two words found before.
        shadowOf(screen).getNextStartedActivity();
        row(list, 0).findViewById(R.id.rlMain).performClick();
        board = Screens.follow(screen, UserThemeBoardActivity.class);
        Screens.idle(500);
        View root = board.findViewById(android.R.id.content);
        assertEquals("Words Found 2/8", str(root, R.id.tvBoardLevel));
        int strike = android.graphics.Paint.STRIKE_THRU_TEXT_FLAG;
        // DOG, found before leaving, is struck through; OWL is not, because the row 2 drag missed
        // it.
        assertTrue((((TextView) text(root, "DOG")).getPaintFlags() & strike) != 0);
        assertEquals(0, ((TextView) text(root, "OWL")).getPaintFlags() & strike);
        // Finding the remaining six words, rows 2 to 7, brings the restored count of 2 up to 8/8.
        for (int r = 2; r < 8; r++) drag(board, r, 0, r, 2);
        assertEquals("Words Found 8/8", str(root, R.id.tvBoardLevel));
    }
}
