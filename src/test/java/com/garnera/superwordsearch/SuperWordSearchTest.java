/*
 * Plays the Super Word Search mode end to end under Robolectric in French. The theme list is
 * synced from the server, the first theme's boards are downloaded and opened on their own, and
 * boards are solved by simulated drags. Every test first calls openFrenchPuzzles, which fills the
 * fields. awaitFirstThemeOpened must then run before the list rows are used, because it waits for
 * the sync and the download. Tests switch the server's reply folder mid-test to serve another
 * theme's boards or a failing sync, check the list rows, BoardStore counts and board views, and
 * pass results back to callers with returnTo.
 */
package com.garnera.superwordsearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.garnera.support.ApplicationStorage;
import com.garnera.wordsearchgame.DashboardActivity;
import com.garnera.wordsearchgame.MainActivity;
import com.garnera.wordsearchgame.R;
import com.garnera.wordsearchgame.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import server.GameServerStub;

/**
 * Super Word Search from the program's start in French (the language saved as the picker's Proceed
 * saves it), with the server stand-in serving two themes (server/swrd) and the boards of the theme
 * asked for (swrd: Animaux, swrd-fruits: Fruits; swrd-fail: a failed theme sync).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SuperWordSearchTest {

    /**
     * The server whose request log the checks read; reassigned when a test switches reply folders,
     * so that it reads the new folder's requests.
     */
    private GameServerStub server;
    private DashboardActivity dashboard;
    private MainActivity main;
    private RecyclerView list;
    /**
     * The application's game config, read for the database name, the downloaded puzzle count and
     * the completed count.
     */
    private BoardStore store;

    /** Starts the program in French and opens the puzzle list from the dashboard. */
    private void openFrenchPuzzles(String serverFolder) throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        // Both preference stores are written before Screens.launch, so the program starts in
        // French. swrd_lang holds the French label from the resources.
        ctx.getSharedPreferences("APP_PROPERTY", Context.MODE_PRIVATE).edit().putString("LOCALE_LANGUAGE", "fr").commit();
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("swrd_lang", ctx.getString(R.string.lang_french)).commit();
        server = Screens.server(serverFolder);
        dashboard = Screens.launch();
        dashboard.findViewById(R.id.llPuzzle).performClick();
        main = Screens.follow(dashboard, MainActivity.class);
        // The list and store come from this first MainActivity; a test that reopens the list must
        // fetch the view again from the new activity.
        list = main.findViewById(R.id.rvSWRDPuzzle);
        store = ((ApplicationStorage) main.getApplication()).getGameConfig();
    }

    /**
     * On the first start the list is synced, the first theme's boards are downloaded and its board
     * is opened; returns that start request.
     */
    private Intent awaitFirstThemeOpened() throws Exception {
        // Polls up to 50 rounds of 200 ms idle (10 s of idling) for the first start request that
        // names a component.
        for (int i = 0; i < 50; i++) {
            Screens.idle(200);
            Intent next = shadowOf(main).getNextStartedActivity();
            if (next != null && next.getComponent() != null)
                return next; // requests outside the app (the notification permission) are passed over
        }
        throw new AssertionError("the first theme's board was not opened");
    }

    private String rowText(int position, int id) {
        // Needs the row's view holder to exist, so the list must be drawn (Screens.reached) before
        // a row is read; position picks the row and id the TextView inside it.
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
    }

    /** Delivers a finished screen's result to the screen that started it, as Android does. */
    private static void returnTo(Activity caller, Activity finished) throws Exception {
        // The result is read from the finished screen's shadow, so the screen must already be
        // finishing; the 500 ms idle lets the caller refresh its views.
        assertTrue(finished.isFinishing());
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        Screens.idle(500);
    }

    @Test
    public void themesListedDownloadedPlayedAndCounted() throws Exception {
        openFrenchPuzzles("swrd");
        Intent first = awaitFirstThemeOpened();
        assertEquals(SWRDBoardActivity.class.getName(), first.getComponent().getClassName());
        // The automatic opening passes info 0, the first theme's index.
        assertEquals(0, first.getIntExtra("info", -1));
        // Draws the list so its view holders exist for the row checks below.
        Screens.reached(main);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Animaux", rowText(0, R.id.tvThemeName));
        assertEquals("Fruits", rowText(1, R.id.tvThemeName));
        assertTrue(list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.tvThemeName).getWidth() > 0);
        // the first theme's boards are in superWordSearch_fr
        assertEquals("superWordSearch_fr", store.getDatabaseName());
        assertEquals(1, store.getPuzzleCount());

        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        SWRDBoardActivity board = Screens.follow(main, SWRDBoardActivity.class);
        WordSearchView view = find(board.getWindow().getDecorView(), WordSearchView.class);
        BoardInfo info = view.getBoardInfo();
        StringBuilder letters = new StringBuilder();
        for (Cell[] row : info.cells)
            for (Cell cell : row)
                letters.append(cell.letter);
        // The 36 letters are the 6×6 grid read row by row: row 0 is CHATBL, row 1 LIONMO, row 2
        // OURSDU and row 3 CHIENP, which hold the words findAllWords drags over.
        assertEquals("CHATBLLIONMOOURSDUCHIENPABCDEFGHIJKM", letters.toString());
        assertEquals("Animaux", ((TextView) board.findViewById(R.id.tvBoardTheme)).getText().toString());

        findAllWords(board);
        Screens.reached(board);
        TextView gameOver = board.findViewById(R.id.tv_gameovertext);
        assertTrue(gameOver.isShown());
        assertEquals(board.getString(R.string.awesome), gameOver.getText().toString());
        // Finding every word marks the board completed in the store, taking the count from 0 to 1.
        assertEquals(1, store.getCompletedCount());

        // Menu on the game-over panel goes back to the list, which shows the theme's progress
        board.findViewById(R.id.llLevel1Container).performClick();
        Screens.idle(500);
        // Menu finishes the board; its result must reach the list before the percentage rows are
        // read.
        returnTo(main, board);
        assertEquals("100%", rowText(0, R.id.tvPercentage));
        assertEquals("0%", rowText(1, R.id.tvPercentage));

        // back on the dashboard, the score card counts the finished board
        main.onBackPressed();
        Screens.idle(500);
        returnTo(dashboard, main);
        TextView puzzleScore = dashboard.findViewById(R.id.tvScorePuzzle);
        // The score card can update after a delay, so it is polled up to 20 × 100 ms before the
        // final check.
        for (int i = 0; i < 20 && !"1/1".contentEquals(puzzleScore.getText()); i++)
            Screens.idle(100);
        assertEquals("1/1", puzzleScore.getText().toString());
    }

    @Test
    public void pendingThemeDownloadedOnNextVisit() throws Exception {
        openFrenchPuzzles("swrd");
        awaitFirstThemeOpened();
        assertEquals(1, store.getPuzzleCount());
        // the stand-in now answers with the second theme's boards, as the server does when asked for them
        server = Screens.server("swrd-fruits");
        main.onBackPressed();
        Screens.idle(500);
        returnTo(dashboard, main);
        dashboard.findViewById(R.id.llPuzzle).performClick();
        main = Screens.follow(dashboard, MainActivity.class);
        // Reopening the list starts the download of the theme still pending, so the test polls
        // until the store holds 2 boards.
        for (int i = 0; i < 50 && store.getPuzzleCount() < 2; i++)
            Screens.idle(200);
        assertEquals(2, store.getPuzzleCount());
        // The download request asks for theme id 102 alone, the one not yet downloaded.
        assertTrue(server.requests.toString().contains("\"sperwrdsrch_ids\":[102]"));
        // getPuzzleId returns text, parsed to pick that theme's board settings. The title is cut
        // down to capital letters before the prefix check, so spacing and punctuation don't count.
        assertTrue(store.getSettings(102, Integer.parseInt(store.getPuzzleId(102))).title.replaceAll("[^A-Z]", "").startsWith("POMMEA"));

        // "Next" after the first theme's last word opens the next downloaded theme on the same screen
        Screens.idle(1000);
        // The list view is fetched again from the new MainActivity.
        list = main.findViewById(R.id.rvSWRDPuzzle);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        SWRDBoardActivity board = Screens.follow(main, SWRDBoardActivity.class);
        findAllWords(board);
        // Next on the game-over panel loads the Fruits board in the same activity, so the board
        // must not finish and its first cell becomes P.
        board.findViewById(R.id.llLevel2Container).performClick();
        Screens.idle(1000);
        assertFalse(board.isFinishing());
        assertEquals("Fruits", ((TextView) board.findViewById(R.id.tvBoardTheme)).getText().toString());
        assertEquals("P", find(board.getWindow().getDecorView(), WordSearchView.class).getBoardInfo().cells[0][0].letter);
    }

    @Test
    public void failedThemeSyncShowsRetryAndRetryFillsList() throws Exception {
        openFrenchPuzzles("swrd-fail");
        View retry = main.findViewById(R.id.btnSWRDThemeRetry);
        // Retry shows only after every sync attempt has failed, so its visibility is polled.
        for (int i = 0; i < 50 && retry.getVisibility() != View.VISIBLE; i++)
            Screens.idle(200);
        assertEquals(View.VISIBLE, retry.getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.tvSWRDContainer).getVisibility());
        assertEquals(0, list.getAdapter().getItemCount());
        int syncs = 0;
        // Counts the requests that name superwordsearchthemes.
        for (String request : server.requests)
            if (request.contains("superwordsearchthemes")) syncs++;
        assertEquals(4, syncs); // the first try and 3 retries

        // A working reply folder is set before the tap, so the retry succeeds.
        Screens.server("swrd");
        retry.performClick();
        for (int i = 0; i < 50 && list.getAdapter().getItemCount() < 2; i++)
            Screens.idle(200);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals(View.GONE, retry.getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.tvSWRDContainer).getVisibility());
    }

    @Test
    public void hintMarksFirstLetterAndPauseStopsTimer() throws Exception {
        openFrenchPuzzles("swrd");
        awaitFirstThemeOpened();
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        SWRDBoardActivity board = Screens.follow(main, SWRDBoardActivity.class);
        WordSearchView view = find(board.getWindow().getDecorView(), WordSearchView.class);
        BoardInfo info = view.getBoardInfo();
        // Read before the hint, so the dialog header (which shows the count before spending) and
        // the drop by one can both be checked.
        int hints = board.getHintCount();

        board.findViewById(R.id.ivHint).performClick();
        Screens.idle(500);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(hints + " hints remaining!", ((TextView) dialog.findViewById(R.id.tvCustomDialogHeaderTxt)).getText().toString());
        assertTrue(((TextView) dialog.findViewById(R.id.tvBodySubTxt)).getText().toString().startsWith("The first letter of CHAT"));
        dialog.findViewById(R.id.llBtnYes).performClick();
        Screens.idle(500);
        Screens.reached(board); // draws the screen, as the display does
        assertEquals(hints - 1, board.getHintCount());
        // the first letter of CHAT blinks on the board and the word is underlined
        TextView chat = wordText(board, "CHAT");
        assertTrue((chat.getPaintFlags() & Paint.UNDERLINE_TEXT_FLAG) != 0);
        ViewGroup body = board.findViewById(R.id.rlBoardBody);
        // The blinking marker is a second child of the board body, laid over the grid; its left
        // margin must fall within one cell width of cell (0,0).
        assertEquals(2, body.getChildCount());
        View marker = body.getChildAt(1);
        Rect first = info.cells[0][0].bounds;
        assertTrue(Math.abs(((ViewGroup.MarginLayoutParams) marker.getLayoutParams()).leftMargin - first.left) < first.width());
        // a second hint waits for that word
        board.findViewById(R.id.ivHint).performClick();
        Screens.idle(500);
        assertEquals("Please complete the word CHAT first.", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvBodySubTxt)).getText().toString());
        ShadowDialog.getLatestDialog().dismiss();
        // Dragging CHAT from (0,0) to (0,3) ends the hint: the underline goes and the marker is
        // removed, leaving one child.
        drag(view, info.cells[0][0].bounds, info.cells[0][3].bounds);
        Screens.idle(3000);
        assertEquals(0, chat.getPaintFlags() & Paint.UNDERLINE_TEXT_FLAG);
        assertEquals(1, body.getChildCount());

        // pause: the popup shows the score and the timer stops until resume
        board.findViewById(R.id.ivPause).performClick();
        Screens.idle(500);
        View resume = board.findViewById(R.id.llResume);
        assertTrue(resume.isShown());
        assertEquals(((TextView) board.findViewById(R.id.tvBoardScore)).getText().toString(),
                ((TextView) board.findViewById(R.id.rl_main).findViewById(R.id.tvScore)).getText().toString());
        TextView timer = board.findViewById(R.id.tvBoardTimer);
        // The timer text must stay the same across 2.2 s of real time while paused, and differ
        // after resume.
        String time = timer.getText().toString();
        Thread.sleep(2200);
        Screens.idle(500);
        assertEquals(time, timer.getText().toString());
        resume.performClick();
        Thread.sleep(2200);
        Screens.idle(500);
        assertFalse(resume.isShown());
        assertFalse(time.equals(timer.getText().toString()));
    }

    @Test
    public void tapOnThemeNotDownloadedDownloadsAndOpensIt() throws Exception {
        openFrenchPuzzles("swrd");
        awaitFirstThemeOpened();
        Screens.server("swrd-fruits");
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        // The tapped row shows the loading label at once, before the download finishes and the
        // board opens.
        assertTrue(rowText(1, R.id.tvThemeName).startsWith(main.getString(R.string.swrd_loading)));
        SWRDBoardActivity board = Screens.follow(main, SWRDBoardActivity.class);
        assertEquals(2, store.getPuzzleCount());
        assertEquals("Fruits", ((TextView) board.findViewById(R.id.tvBoardTheme)).getText().toString());
        assertEquals("P", find(board.getWindow().getDecorView(), WordSearchView.class).getBoardInfo().cells[0][0].letter);
    }

    /** Drags over each word of the first theme's board: CHAT, LION, CHIEN across, OURS backwards, LOUP down. */
    private static void findAllWords(SWRDBoardActivity board) throws Exception {
        WordSearchView view = find(board.getWindow().getDecorView(), WordSearchView.class);
        Cell[][] cells = view.getBoardInfo().cells;
        // Each entry is start row, start column, end row, end column; {2,3,2,0} drags OURS from
        // its last letter to its first.
        int[][] words = {{0, 0, 0, 3}, {1, 0, 1, 3}, {2, 3, 2, 0}, {3, 0, 3, 4}, {0, 5, 3, 5}};
        for (int[] w : words) {
            drag(view, cells[w[0]][w[1]].bounds, cells[w[2]][w[3]].bounds);
            // The 3 s idle after each drag lets the board handle the word before the next drag.
            Screens.idle(3000);
        }
    }

    /**
     * Returns the first TextView under the word list whose text equals the word exactly.
     */
    private static TextView wordText(Activity board, String word) {
        for (TextView text : all(board.findViewById(R.id.llBoardWord), TextView.class))
            if (text.getText().toString().equals(word)) return text;
        throw new AssertionError(word + " not in the word list");
    }

    /**
     * Sends DOWN at the centre of from, then a MOVE straight to the centre of to 50 ms later, then
     * UP there at 100 ms, all with the same down time t.
     */
    private static void drag(View view, Rect from, Rect to) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from.centerX(), from.centerY(), 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, to.centerX(), to.centerY(), 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, to.centerX(), to.centerY(), 0));
    }

    /**
     * Collects matching views depth first, the root before its children, so find returns the first
     * one in that order.
     */
    private static <T extends View> List<T> all(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) found.add(type.cast(root));
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
                found.addAll(all(((ViewGroup) root).getChildAt(i), type));
        return found;
    }

    private static <T extends View> T find(View root, Class<T> type) {
        List<T> found = all(root, type);
        // Returns null, not an exception, when no view of that type exists.
        return found.isEmpty() ? null : found.get(0);
    }
}
