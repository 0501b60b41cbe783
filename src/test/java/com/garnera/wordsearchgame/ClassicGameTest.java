/*
 * Plays the classic word search mode under Robolectric on a 360×640 dp xhdpi screen, from the
 * dashboard with the bundled puzzle data. openThemeList launches the program twice, first to fill
 * the database and then for a fresh dashboard, and opens the theme list. openLevel and openBoard
 * follow the taps to a level screen and a board, where locate and drag find words by simulated
 * touches. Expected values come from the JSON in src/main/res/raw and from the database through
 * storage, which openThemeList sets. returnTo passes finished screens' results back, and
 * freshProcess clears the static hint state before each test.
 */
package com.garnera.wordsearchgame;

import static com.garnera.wordsearchgame.Screens.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import app.board.WordGrid;
import app.board.WordSearchView;
import app.core.AppConfig;
import app.core.board.BoardData;

import com.garnera.support.ApplicationStorage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Classic game from the program's start with the bundled data: Play → theme list → level screen → board, played to the end.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ClassicGameTest {

    /**
     * Set by openThemeList, or directly in reviewFromTheHintPanelEarnsHints; gives the database
     * helper and the puzzle groups used to check saved boards.
     */
    private ApplicationStorage storage;
    /**
     * The last BoardActivity start request seen while the list opened, or null when none was
     * started.
     */
    private Intent firstInstallBoard;

    /** Each test is a new start of the program: the hint in progress is a process-wide value. */
    @Before
    public void freshProcess() {
        // These AppConfig fields are static, so they outlive one test in the same JVM; a hint left
        // active would change the next test's hint dialogs. -1 means no word is hinted.
        AppConfig.hintActive = false;
        AppConfig.activeHintIndex = -1;
    }

    /** Starts the program (the first start fills the database from the bundled data), then the dashboard's Play. */
    private MainActivity openThemeList() throws Exception {
        Screens.server("start");
        // The first launch fills the database. Its dashboard is not tapped; the second launch
        // gives the screen that is.
        storage = (ApplicationStorage) Screens.launchWithPuzzles().getApplication();
        DashboardActivity dashboard = Screens.launch();
        dashboard.findViewById(R.id.ivCenterPlay).performClick();
        MainActivity main = Screens.follow(dashboard, MainActivity.class);
        Screens.idle(500);
        // what the screens started meanwhile (the permission request, the first-install board) is kept aside
        firstInstallBoard = null;
        // Drains every start request the list queued, keeping only a BoardActivity one; requests
        // with no component, such as the permission request, are skipped.
        for (Intent i; (i = shadowOf(main).getNextStartedActivity()) != null; )
            if (i.getComponent() != null && i.getComponent().getClassName().equals(BoardActivity.class.getName())) firstInstallBoard = i;
        return main;
    }

    /** Taps theme `group` in the list, then the tile of `difficulty` (0 QUICK .. 3 CHAMP) in its expanded row. */
    private LevelActivity openLevel(MainActivity main, int group, int difficulty) throws Exception {
        ExpandableListView list = main.findViewById(R.id.themeList);
        // The list is measured and laid out by hand so its child views exist before the click, and
        // again after expanding so the new child row is placed.
        layout(list);
        list.performItemClick(list.getChildAt(group), group, list.getItemIdAtPosition(group));
        Screens.idle(300);
        layout(list);
        int[] tiles = {R.id.llLevel1Container, R.id.llLevel2Container, R.id.llLevel3Container, R.id.llLevel4Container};
        // After group is expanded, its child row is the list child just after its header, at index
        // group + 1, as long as the groups above it are collapsed.
        list.getChildAt(group + 1).findViewById(tiles[difficulty]).performClick();
        LevelActivity level = Screens.follow(main, LevelActivity.class);
        Screens.idle(500);
        return level;
    }

    private BoardActivity openBoard(LevelActivity level, int puzzle) throws Exception {
        // puzzle is 0-based: 0 taps llLevelPuzzle1.
        int[] ids = {R.id.llLevelPuzzle1, R.id.llLevelPuzzle2, R.id.llLevelPuzzle3, R.id.llLevelPuzzle4, R.id.llLevelPuzzle5};
        level.findViewById(ids[puzzle]).performClick();
        BoardActivity board = Screens.follow(level, BoardActivity.class);
        Screens.idle(1000);
        return board;
    }

    private BoardActivity openFruitsQuickBoard1() throws Exception {
        // Theme group 1, difficulty 0 (QUICK), puzzle 0; the checks read it as bundled theme id 2,
        // level 1, game 0.
        return openBoard(openLevel(openThemeList(), 1, 0), 0);
    }

    @Test
    public void themeListShowsBundledThemes() throws Exception {
        MainActivity main = openThemeList();
        ExpandableListView list = main.findViewById(R.id.themeList);
        layout(list);
        // The expected names come from the bundled theme.json in its own order, one per list
        // group, each with nothing played yet.
        JSONArray themes = bundled("theme").getJSONArray("themes");
        assertEquals(themes.length(), list.getExpandableListAdapter().getGroupCount());
        for (int i = 0; i < themes.length(); i++) {
            assertEquals(themes.getJSONObject(i).getString("name"), text(list.getChildAt(i), R.id.themeName));
            assertEquals("0%", text(list.getChildAt(i), R.id.playedGamePercentage));
        }
        Screens.reached(main);
    }

    @Test
    public void firstInstallOpensTheFirstBoard() throws Exception {
        openThemeList();
        assertNotNull("the first start opens a board", firstInstallBoard);
        // openThemeList only records the request, so it is built into a real activity here.
        BoardActivity board = Robolectric.buildActivity(BoardActivity.class, firstInstallBoard).setup().visible().get();
        Screens.idle(1000);
        assertEquals(storage.getPuzzleGroups().get(0).name, text(board, R.id.tvBoardTheme));
        // The first 12 characters of the bundled board text are compared with row 0 in upper case,
        // so the assertion holds only for a 12-letter first row.
        assertEquals(bundledGame(1, 1, 0).getString("board").substring(0, 12), rowOf(grid(board), 0));
        // only once: the next time the list opens no board is started
        openThemeList();
        assertEquals(null, firstInstallBoard);
    }

    @Test
    public void levelTileOpensLevelScreen() throws Exception {
        LevelActivity level = openLevel(openThemeList(), 1, 0);
        assertEquals("Vegetables & fruits", text(level, R.id.tvLevel));
        assertEquals("0%", text(level, R.id.tvLevelProgress));
        assertEquals("In-Progress", text(level, R.id.tvStatusQuick));
        assertEquals("Locked", text(level, R.id.tvStatusEasy));
        assertEquals("Locked", text(level, R.id.tvStatusTough));
        assertEquals("Locked", text(level, R.id.tvStatusChamp));
        int[] names = {R.id.tvLevelPuzzle1, R.id.tvLevelPuzzle2, R.id.tvLevelPuzzle3, R.id.tvLevelPuzzle4, R.id.tvLevelPuzzle5};
        int[] scores = {R.id.tvP1Score, R.id.tvP2Score, R.id.tvP3Score, R.id.tvP4Score, R.id.tvP5Score};
        int[] times = {R.id.tvP1SpentTime, R.id.tvP2SpentTime, R.id.tvP3SpentTime, R.id.tvP4SpentTime, R.id.tvP5SpentTime};
        for (int i = 0; i < 5; i++) {
            assertEquals("" + (i + 1), text(level, names[i]));
            assertEquals("-", text(level, scores[i]));
            assertEquals("00:00", text(level, times[i]));
        }
        ViewGroup back = level.findViewById(R.id.llBack);   // the header's back control keeps its word on one line
        TextView backLabel = (TextView) back.getChildAt(1);
        assertEquals(1, backLabel.getLineCount());
        assertTrue(backLabel.getBottom() <= back.getHeight());
        Screens.reached(level);
    }

    @Test
    public void puzzleOpensBoardWithBundledLetters() throws Exception {
        BoardActivity board = openFruitsQuickBoard1();
        WordGrid grid = grid(board);
        JSONObject game = bundledGame(2, 1, 0);
        // The bundled board is rows split by commas. The grid must match them letter by letter in
        // upper case, and its word list must follow valword in the same order.
        String[] rows = game.getString("board").split(",");
        assertEquals(rows.length, grid.cells.length);
        for (int r = 0; r < rows.length; r++)
            for (int c = 0; c < rows.length; c++)
                assertEquals(rows[r].charAt(c), Character.toUpperCase(grid.cells[r][c].letter));
        String[] words = game.getString("valword").split(",");
        for (int w = 0; w < words.length; w++)
            assertEquals(words[w], grid.words.get(w).name);
        assertEquals("Vegetables & Fruits", text(board, R.id.tvBoardTheme));
        assertEquals("0", text(board, R.id.tvBoardScore));
        // the timer runs while the board is in play
        String start = text(board, R.id.tvBoardTimer);
        Thread.sleep(2000);
        Screens.idle(100);
        // Compares the timer texts as strings, so a later time must sort after the earlier one.
        assertTrue(start + " then " + text(board, R.id.tvBoardTimer), text(board, R.id.tvBoardTimer).compareTo(start) > 0);
    }

    @Test
    public void dragsFindEachWordThenGameOverAndSaved() throws Exception {
        BoardActivity board = openFruitsQuickBoard1();
        WordSearchView view = find(board.getWindow().getDecorView(), WordSearchView.class);
        WordGrid grid = view.getBoardInfo();
        // a drag over two letters that spell no word is rejected
        drag(view, grid, new int[]{0, 0, 0, 1});
        Screens.idle(500);
        assertEquals("0", text(board, R.id.tvBoardScore));
        int last = 0;
        for (int w = 0; w < grid.words.size(); w++) {
            int[] path = locate(grid, grid.words.get(w).name);
            // every other word is dragged from its last letter back to its first
            drag(view, grid, w % 2 == 0 ? path : new int[]{path[2], path[3], path[0], path[1]});
            Screens.idle(2500);
            assertTrue(grid.words.get(w).name, grid.words.get(w).found);
            TextView label = labelOf(board, grid.words.get(w).name);
            assertTrue(label.getText() + " struck", (label.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
            int score = Integer.parseInt(text(board, R.id.tvBoardScore));
            // Each found word must raise the score strictly, starting from 0.
            assertTrue(score + " after " + last, score > last);
            last = score;
            if (w == 6) {
                Screens.reached(board);
                // The screenshot taken after the seventh word is kept under another name before
                // the later reached(board) call.
                new File("target/screens/BoardActivity.png").renameTo(new File("target/screens/BoardInPlay.png"));
            }
        }
        Screens.idle(2000);
        View over = board.findViewById(R.id.rlBottomDialogView);
        assertEquals(View.VISIBLE, over.getVisibility());
        assertEquals("" + last, text(over, R.id.tvScore));
        assertNotNull(over.findViewById(R.id.llLevel2Container)); // Next
        Screens.reached(board);
        // The board is looked up by the bundled game's gid; its solved flag and points must match
        // the game-over score.
        BoardData saved = storage.getDbHelper().loadBoardData(bundledGame(2, 1, 0).getInt("gid"));
        assertTrue(saved.solved);
        assertEquals(last, saved.points);
    }

    @Test
    public void hintRevealsFirstLetterAndCountGoesDown() throws Exception {
        BoardActivity board = openFruitsQuickBoard1();
        int hints = board.getHintCount();
        assertTrue(hints > 0);
        board.findViewById(R.id.ivHint).performClick();
        Screens.idle(300);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.llBtnYes).performClick();
        Screens.idle(300);
        assertEquals(hints - 1, board.getHintCount());
        Screens.reached(board); // draws the board, as the screen does after invalidate()
        Screens.idle(300);
        WordGrid grid = grid(board);
        int[] path = locate(grid, grid.words.get(0).name);
        Rect first = grid.cells[path[0]][path[1]].bounds;
        View marker = null;
        ViewGroup body = board.findViewById(R.id.rlBoardBody);
        // Any view after index 0 in the board body counts as the marker; the last such view is
        // kept.
        for (int i = 1; i < body.getChildCount(); i++) marker = body.getChildAt(i);
        assertNotNull("no hint marker on the board", marker);
        // The marker's centre, from its left and top plus half its size, must lie inside the
        // first-letter cell of word 0, the word the first hint picks.
        int x = marker.getLeft() + marker.getWidth() / 2, y = marker.getTop() + marker.getHeight() / 2;
        assertTrue("marker at " + x + "," + y + " not on " + first, first.contains(x, y));
    }

    @Test
    public void pausePopupResumesAndBackKeyLeaves() throws Exception {
        BoardActivity board = openFruitsQuickBoard1();
        WordSearchView view = find(board.getWindow().getDecorView(), WordSearchView.class);
        WordGrid grid = view.getBoardInfo();
        drag(view, grid, locate(grid, grid.words.get(0).name));
        Screens.idle(2500);
        board.findViewById(R.id.ivPause).performClick();
        Screens.idle(1000);
        View popup = board.findViewById(R.id.rlBottomDialogView);
        assertEquals(View.VISIBLE, popup.getVisibility());
        // The pause popup repeats the board's current score.
        assertEquals(text(board, R.id.tvBoardScore), text(popup, R.id.tvScore));
        String paused = text(board, R.id.tvBoardTimer);
        Thread.sleep(2000);
        Screens.idle(100);
        assertEquals("the timer stops while paused", paused, text(board, R.id.tvBoardTimer));
        board.findViewById(R.id.llResume).performClick();
        Screens.idle(1000);
        assertEquals(View.GONE, popup.getVisibility());
        Thread.sleep(2000);
        Screens.idle(100);
        assertTrue("the timer runs again", text(board, R.id.tvBoardTimer).compareTo(paused) > 0);
        // Back with the popup open closes the popup only
        board.findViewById(R.id.ivPause).performClick();
        Screens.idle(1000);
        assertEquals(View.VISIBLE, popup.getVisibility());
        board.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        board.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        Screens.idle(1000);
        assertEquals(View.GONE, popup.getVisibility());
        assertFalse(board.isFinishing());
        // Back on the board: the pause dialog, whose OK leaves the board with the game saved
        board.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        board.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        Screens.idle(300);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.llBtnYes).performClick();
        Screens.idle(1000);
        assertTrue(board.isFinishing());
        BoardData saved = storage.getDbHelper().loadBoardData(bundledGame(2, 1, 0).getInt("gid"));
        // One word was found before leaving; the saved board holds 7000 points for it and is not
        // solved.
        assertEquals(7000, saved.points);
        assertFalse(saved.solved);
    }

    @Test
    public void progressShownOnLevelScreenAndNextDifficultyUnlocked() throws Exception {
        LevelActivity level = openLevel(openThemeList(), 1, 0);
        BoardActivity board = openBoard(level, 0);
        int total = 0;
        for (int p = 0; p < 3; p++) {
            // playToEnd returns each board's final score; total adds them up for the level screen
            // check.
            total += playToEnd(board);
            View over = board.findViewById(R.id.rlBottomDialogView);
            assertEquals(View.VISIBLE, over.getVisibility());
            // the stars follow the level's total: none at 100000, one at 200000, two at 300000
            Drawable stars = over.findViewById(R.id.iv_winstar).getBackground();
            int[] starArt = {0, R.drawable.img_star_one_gameover, R.drawable.img_star_two_gameover};
            // A null background means no star art and maps to 0, matching starArt[0]; otherwise
            // the drawable's resource id is compared.
            assertEquals(starArt[p], stars == null ? 0 : shadowOf(stars).getCreatedFromResId());
            // Next on the game-over panel loads the next puzzle; Menu after the third goes back
            over.findViewById(p < 2 ? R.id.llLevel2Container : R.id.llLevel1Container).performClick();
            Screens.idle(1500);
            if (p < 2) assertEquals(bundledGame(2, 1, p + 1).getString("board").substring(0, 12), rowOf(grid(board), 0));
        }
        assertTrue(board.isFinishing());
        returnTo(level, board);
        assertEquals("" + total, text(level, R.id.tvLevelScore));
        assertEquals(text(level, R.id.tvP3Score), "" + storage.getDbHelper().loadBoardData(bundledGame(2, 1, 2).getInt("gid")).points);
        assertEquals("-", text(level, R.id.tvP4Score));
        // the solved puzzles show the completed icon
        int[] icons = {R.id.ivLevelPuzzle1, R.id.ivLevelPuzzle2, R.id.ivLevelPuzzle3, R.id.ivLevelPuzzle4, R.id.ivLevelPuzzle5};
        for (int i = 0; i < 5; i++) {
            Drawable icon = level.findViewById(icons[i]).getBackground();
            // Only the three played puzzles carry the completed icon; the others have no
            // background.
            assertEquals(i < 3 ? R.drawable.ic_puzzle_completed : 0, icon == null ? 0 : shadowOf(icon).getCreatedFromResId());
        }
        assertEquals("In-Progress", text(level, R.id.tvStatusEasy));
        assertEquals("Locked", text(level, R.id.tvStatusTough));
        Screens.reached(level);
        // the unlock is in the database: a new start reads EASY open
        storage.getDbHelper().loadThemes();
        assertFalse(storage.getPuzzleGroups().get(1).levels[1].locked);
        assertTrue(storage.getPuzzleGroups().get(1).levels[2].locked);

        // two stars: the level can be shared; "More" sends a text with the score and the link
        while (shadowOf(level).getNextStartedActivity() != null) { }
        View share = level.findViewById(R.id.llLevelShare);
        assertEquals(View.VISIBLE, share.getVisibility());
        share.performClick();
        Screens.idle(300);
        // No in the share dialog picks the text share, which opens a chooser around a send intent;
        // its text must hold the level total.
        ShadowDialog.getLatestDialog().findViewById(R.id.llBtnNo).performClick();
        Screens.idle(300);
        Intent chooser = shadowOf(level).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        String message = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(message, message.contains("" + total) && message.contains("https://www.puzzlegame.example"));
        // "Facebook" with nobody signed in shares nothing
        share.performClick();
        Screens.idle(300);
        // Yes with nobody signed in starts nothing.
        ShadowDialog.getLatestDialog().findViewById(R.id.llBtnYes).performClick();
        Screens.idle(300);
        assertEquals(null, shadowOf(level).getNextStartedActivity());
    }

    @Test
    public void dragRules() throws Exception {
        BoardActivity board = openFruitsQuickBoard1();
        WordSearchView view = find(board.getWindow().getDecorView(), WordSearchView.class);
        WordGrid grid = view.getBoardInfo();
        int n = grid.cells.length;
        // a drag one cell past the end of a word finds the word; its line ends on the word's last letter
        int w = 0;
        int[] p = null;
        for (; w < 8; w++) {
            p = locate(grid, grid.words.get(w).name);
            int dr = Integer.signum(p[2] - p[0]), dc = Integer.signum(p[3] - p[1]);
            if (p[2] + dr >= 0 && p[2] + dr < n && p[3] + dc >= 0 && p[3] + dc < n) {
                drag(view, grid, new int[]{p[0], p[1], p[2] + dr, p[3] + dc});
                break;
            }
        }
        Screens.idle(2500);
        assertTrue(grid.words.get(w).found);
        assertEquals("7000", text(board, R.id.tvBoardScore));
        // endCells[1] names the end cell as a row letter then a column letter counted from 'A';
        // for end (2,5) it is CF, so the extra cell dragged over is left out.
        assertEquals("" + (char) ('A' + p[2]) + (char) ('A' + p[3]), grid.words.get(w).endCells[1]);
        // the same word again scores nothing
        drag(view, grid, p);
        Screens.idle(2500);
        assertEquals("7000", text(board, R.id.tvBoardScore));
        // a bent drag (not along a row, column or diagonal) and a tap on one cell are rejected
        int[] q = locate(grid, grid.words.get(w == 0 ? 1 : 0).name);
        // The end lies 2 rows and 1 column away, with the sign flipped where that would leave the
        // grid; no row, column or diagonal makes that step.
        drag(view, grid, new int[]{q[0], q[1], q[0] + (q[0] + 2 < n ? 2 : -2), q[1] + (q[1] + 1 < n ? 1 : -1)});
        drag(view, grid, new int[]{q[0], q[1], q[0], q[1]});
        Screens.idle(2500);
        assertEquals("7000", text(board, R.id.tvBoardScore));
        int found = 0;
        for (int i = 0; i < grid.words.size(); i++) if (grid.words.get(i).found) found++;
        // After the rejected drags, only the first word is found.
        assertEquals(1, found);
        // a drag that starts off the grid selects from the first cell it enters
        int z = 0;
        while (z == w || z == (w == 0 ? 1 : 0)) z++;
        int[] e = locate(grid, grid.words.get(z).name);
        Rect a = grid.cells[e[0]][e[1]].bounds, b = grid.cells[e[2]][e[3]].bounds;
        long t = SystemClock.uptimeMillis();
        // DOWN at (-10,-10) is outside the view; the MOVE enters the word's first cell, where the
        // selection must begin.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, -10, -10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, a.exactCenterX(), a.exactCenterY(), 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, b.exactCenterX(), b.exactCenterY(), 0));
        Screens.idle(2500);
        assertTrue(grid.words.get(z).found);
    }

    @Test
    public void hintRules() throws Exception {
        BoardActivity board = openFruitsQuickBoard1();
        WordSearchView view = find(board.getWindow().getDecorView(), WordSearchView.class);
        WordGrid grid = view.getBoardInfo();
        int hints = board.getHintCount();
        board.findViewById(R.id.ivHint).performClick();
        Screens.idle(300);
        ShadowDialog.getLatestDialog().findViewById(R.id.llBtnYes).performClick();
        Screens.idle(300);
        // a second hint before the hinted word is found: "complete the word first", no hint spent
        board.findViewById(R.id.ivHint).performClick();
        Screens.idle(300);
        assertTrue(text(ShadowDialog.getLatestDialog().findViewById(R.id.tvBodySubTxt), R.id.tvBodySubTxt).contains(grid.words.get(0).name));
        ShadowDialog.getLatestDialog().findViewById(R.id.llBtnYes).performClick();
        assertEquals(hints - 1, board.getHintCount());
        // finding the hinted word ends the hint; the next hint is for the next word
        Screens.reached(board);
        drag(view, grid, locate(grid, grid.words.get(0).name));
        Screens.idle(2500);
        // Finding the hinted word resets the static active hint index to -1.
        assertEquals(-1, AppConfig.activeHintIndex);
        board.findViewById(R.id.ivHint).performClick();
        Screens.idle(300);
        assertTrue(text(ShadowDialog.getLatestDialog().findViewById(R.id.tvBodySubTxt), R.id.tvBodySubTxt).contains(grid.words.get(1).name));
        // No on the hint offered for word 1 declines it, so the count stays one below the start.
        ShadowDialog.getLatestDialog().findViewById(R.id.llBtnNo).performClick();
        Screens.idle(300);
        assertEquals(hints - 1, board.getHintCount());
        // none left: the hints-finished dialog
        board.setHintCount(0);
        board.findViewById(R.id.ivHint).performClick();
        Screens.idle(300);
        assertEquals(board.getString(R.string.hint_finish), text(ShadowDialog.getLatestDialog().findViewById(R.id.tvCustomDialogHeaderTxt), R.id.tvCustomDialogHeaderTxt));
        assertEquals(0, board.getHintCount());
    }

    @Test
    public void leftBoardReopensWithItsWordsAndSolvedBoardReplays() throws Exception {
        LevelActivity level = openLevel(openThemeList(), 1, 0);
        BoardActivity board = openBoard(level, 0);
        WordSearchView view = find(board.getWindow().getDecorView(), WordSearchView.class);
        WordGrid grid = view.getBoardInfo();
        for (int w = 0; w < 3; w++) {
            drag(view, grid, locate(grid, grid.words.get(w).name));
            Screens.idle(2500);
        }
        board.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        board.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        Screens.idle(300);
        ShadowDialog.getLatestDialog().findViewById(R.id.llBtnYes).performClick();
        Screens.idle(1000);
        returnTo(level, board);
        // Three words at 7000 each give 21000, saved when OK on the pause dialog leaves the board.
        assertEquals("21000", text(level, R.id.tvP1Score));
        // reopened: the three words are found and struck, the score kept, the rest still to find
        board = openBoard(level, 0);
        grid = grid(board);
        assertEquals("21000", text(board, R.id.tvBoardScore));
        for (int w = 0; w < grid.words.size(); w++) {
            // The reopened board must have exactly words 0 to 2 found; the strike-through check
            // covers the first 8 labels.
            assertEquals(grid.words.get(w).name, w < 3, grid.words.get(w).found);
            if (w < 8) assertEquals(w < 3, (labelOf(board, grid.words.get(w).name).getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
        }
        int total = playToEnd(board);
        board.findViewById(R.id.rlBottomDialogView).findViewById(R.id.llLevel1Container).performClick();
        Screens.idle(1000);
        returnTo(level, board);
        assertEquals("" + total, text(level, R.id.tvP1Score));
        // a solved board opens solved; its replay button asks, then starts it again from nothing
        board = openBoard(level, 0);
        assertEquals("" + total, text(board, R.id.tvBoardScore));
        board.findViewById(R.id.ivPause).performClick();
        Screens.idle(300);
        // On a solved board the pause button asks to replay. OK finishes this board and queues a
        // new BoardActivity for the same game.
        ShadowDialog.getLatestDialog().findViewById(R.id.llBtnYes).performClick();
        Screens.idle(300);
        assertTrue(board.isFinishing());
        BoardActivity again = Robolectric.buildActivity(BoardActivity.class, shadowOf(board).getNextStartedActivity()).setup().visible().get();
        Screens.idle(1000);
        assertEquals("0", text(again, R.id.tvBoardScore));
        for (int w = 0; w < grid(again).words.size(); w++) assertFalse(grid(again).words.get(w).found);
        // Replaying clears the saved solved flag in the database.
        assertFalse(storage.getDbHelper().loadBoardData(bundledGame(2, 1, 0).getInt("gid")).solved);
    }

    @Test
    public void lockedLevelTilesAskToUnlock() throws Exception {
        MainActivity main = openThemeList();
        ExpandableListView list = main.findViewById(R.id.themeList);
        layout(list);
        // Group 2 is expanded, so its child row at index 3 holds the level tiles;
        // llLevel3Container is TOUGH.
        list.performItemClick(list.getChildAt(2), 2, list.getItemIdAtPosition(2));
        Screens.idle(300);
        layout(list);
        View row = list.getChildAt(3);
        row.findViewById(R.id.llLevel3Container).performClick();
        Screens.idle(500);
        // A locked tile must start nothing and show the locked dialog instead.
        assertEquals(null, shadowOf(main).getNextStartedActivity());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Level TOUGH is locked!", text(dialog.findViewById(R.id.tvCustomDialogHeaderTxt), R.id.tvCustomDialogHeaderTxt));
        dialog.dismiss();
        // the same on the level screen's tab
        row.findViewById(R.id.llLevel1Container).performClick();
        LevelActivity level = Screens.follow(main, LevelActivity.class);
        Screens.idle(500);
        assertEquals("Sports", text(level, R.id.tvLevel));
        level.findViewById(R.id.llLevel4Container).performClick();
        Screens.idle(500);
        assertEquals("Level CHAMP is locked!", text(ShadowDialog.getLatestDialog().findViewById(R.id.tvCustomDialogHeaderTxt), R.id.tvCustomDialogHeaderTxt));
        assertEquals("Locked", text(level, R.id.tvStatusChamp));
        // a rewarded video unlocks CHAMP while another tab is selected: its status is updated at once
        level.onLevelUnlockedByVideo(2, 3);
        Screens.idle(500);
        assertEquals("In-Progress", text(level, R.id.tvStatusChamp));
    }

    @Test
    public void allFiveBoardsCelebrateWithHintsAndCompleteTheLevel() throws Exception {
        LevelActivity level = openLevel(openThemeList(), 1, 0);
        BoardActivity board = openBoard(level, 0);
        int hints = board.getHintCount();
        for (int p = 0; p < 5; p++) {
            // Each board's start requests are drained before play, so after the fifth board the
            // next request read is the celebration screen.
            while (shadowOf(board).getNextStartedActivity() != null) { }
            playToEnd(board);
            if (p < 4) {
                board.findViewById(R.id.rlBottomDialogView).findViewById(R.id.llLevel2Container).performClick();
                Screens.idle(1500);
            }
        }
        // the fifth solved board opens the celebration screen, which gives hints
        Intent party = shadowOf(board).getNextStartedActivity();
        assertEquals(ParticleAnimationActivity.class.getName(), party.getComponent().getClassName());
        assertEquals("level_complete", party.getStringExtra("type"));
        ParticleAnimationActivity particles = Robolectric.buildActivity(ParticleAnimationActivity.class, party).setup().visible().get();
        Screens.idle(2500);
        // The celebration screen finishes by itself within 2.5 s of idling; its result is then
        // passed back to the board.
        assertTrue(particles.isFinishing());
        returnTo(board, particles);
        assertTrue(board.getHintCount() > hints);
        // The dialog names the hints earned: the count now minus the count before the five boards.
        assertTrue(text(ShadowDialog.getLatestDialog().findViewById(R.id.tvBodySubTxt), R.id.tvBodySubTxt).contains("earned " + (board.getHintCount() - hints)));
        ShadowDialog.getLatestDialog().dismiss();
        board.findViewById(R.id.rlBottomDialogView).findViewById(R.id.llLevel1Container).performClick();
        Screens.idle(1000);
        returnTo(level, board);
        assertEquals("Completed", text(level, R.id.tvStatusQuick));
    }

    @Test
    public void firstWordAndFirstBoardShowAchievements() throws Exception {
        BoardActivity board = openFruitsQuickBoard1();
        WordSearchView view = find(board.getWindow().getDecorView(), WordSearchView.class);
        WordGrid grid = view.getBoardInfo();
        drag(view, grid, locate(grid, grid.words.get(0).name));
        Screens.idle(2500);
        // The first found word opens an achievement dialog with the first-word art.
        assertEquals(R.drawable.achievement_first_word, achievementArt());
        ShadowDialog.getLatestDialog().findViewById(R.id.llBtnYes).performClick(); // claim: nobody signed in, nothing else
        drag(view, grid, locate(grid, grid.words.get(1).name));
        Screens.idle(2500);
        // The latest dialog is still the first-word one, so the second word brought no new
        // achievement.
        assertEquals(R.drawable.achievement_first_word, achievementArt()); // no new one for the second word
        for (int w = 2; w < grid.words.size(); w++) {
            drag(view, grid, locate(grid, grid.words.get(w).name));
            Screens.idle(2500);
        }
        Screens.idle(2000);
        assertEquals(R.drawable.achievement_first_puzzle, achievementArt());
    }

    /**
     * Reads the latest dialog, checks its fixed message, and returns the resource id of its top
     * icon for the caller to compare.
     */
    private static int achievementArt() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("You unlocked an achievement!", text(dialog.findViewById(R.id.tvBodySubTxt), R.id.tvBodySubTxt));
        return shadowOf(((ImageView) dialog.findViewById(R.id.ivTopIcon)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void reviewFromTheHintPanelEarnsHints() throws Exception {
        Screens.server("start");
        DashboardActivity dashboard = Screens.launch();
        storage = (ApplicationStorage) dashboard.getApplication();
        // five puzzles completed before (the count the board keeps in the preferences)
        dashboard.getSharedPreferences("MyPrefsFile", 0).edit().putInt("puzzleComplete_1", 5).commit();
        dashboard.findViewById(R.id.ivCenterPlay).performClick();
        Screens.idle(500);
        Intent open = null;
        // The MainActivity request is picked from everything the dashboard queued and built here,
        // keeping its controller so the test can pause and resume it.
        for (Intent i; (i = shadowOf(dashboard).getNextStartedActivity()) != null; )
            if (i.getComponent() != null && i.getComponent().getClassName().equals(MainActivity.class.getName())) open = i;
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class, open).setup().visible();
        MainActivity main = screen.get();
        Screens.idle(500);
        int hints = main.getHintCount();
        TextView review = null;
        for (TextView t : textViews(main.findViewById(R.id.llhintView))) if (t.getText().toString().equals(main.getString(R.string.ok_sure))) review = t;
        assertNotNull("the hint panel offers a review", review);
        review.performClick();
        Screens.idle(300);
        // Tapping review stores reviewStatus; pause then resume below acts out coming back from
        // the store page.
        assertTrue(main.getSharedPreferences("MyPrefsFile", 0).getBoolean("reviewStatus", false));
        // back from the store page: the reward screen, then the hints dialog
        while (shadowOf(main).getNextStartedActivity() != null) { }
        screen.pause().resume();
        Screens.idle(300);
        Intent party = shadowOf(main).getNextStartedActivity();
        // On resume the list starts the celebration screen with type review_complete; it is only
        // set up here, not made visible.
        assertEquals("review_complete", party.getStringExtra("type"));
        ParticleAnimationActivity particles = Robolectric.buildActivity(ParticleAnimationActivity.class, party).setup().get();
        Screens.idle(2500);
        returnTo(main, particles);
        assertTrue(main.getHintCount() > hints);
        assertTrue(text(ShadowDialog.getLatestDialog().findViewById(R.id.tvBodySubTxt), R.id.tvBodySubTxt).contains("earned " + (main.getHintCount() - hints)));
    }

    private static List<TextView> textViews(View root) {
        List<TextView> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    @Test
    public void resumeRowOpensTheLastPlayedTheme() throws Exception {
        MainActivity main = openThemeList();
        // No unfinished game exists yet, so the resume row is hidden.
        assertEquals(View.GONE, main.findViewById(R.id.llresumeView).getVisibility());
        BoardActivity board = openBoard(openLevel(main, 1, 0), 0);
        // "Play later" on the pause popup leaves the board
        board.findViewById(R.id.ivPause).performClick();
        Screens.idle(1000);
        // Play later finishes the board and leaves the game unfinished, which the next list shows.
        board.findViewById(R.id.llPlayLater).performClick();
        Screens.idle(500);
        assertTrue(board.isFinishing());
        // the next start: the list offers the unfinished game, and a tap opens its theme
        DashboardActivity dashboard = Screens.launch();
        dashboard.findViewById(R.id.ivCenterPlay).performClick();
        main = Screens.follow(dashboard, MainActivity.class);
        Screens.idle(500);
        View row = main.findViewById(R.id.llresumeView);
        assertEquals(View.VISIBLE, row.getVisibility());
        assertEquals("Unfinished Game", text(row, R.id.tvResumeRight));
        row.findViewById(R.id.rlThemeMain).performClick();
        LevelActivity level = Screens.follow(main, LevelActivity.class);
        Screens.idle(500);
        assertEquals("Vegetables & fruits", text(level, R.id.tvLevel));
    }

    @Test
    public void popularGridOpensItsThemes() throws Exception {
        MainActivity main = openThemeList();
        ExpandableListView list = main.findViewById(R.id.themeList);
        layout(list);
        // the first group holds the popular category grid; a tile opens the theme of its name
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        Screens.idle(300);
        layout(list);
        View grid = list.getChildAt(1).findViewById(R.id.llPopularTheme);
        assertTrue(grid.isShown() && grid.getHeight() > 0);
        Screens.reached(main);
        grid.findViewById(R.id.llFruits).performClick();
        LevelActivity level = Screens.follow(main, LevelActivity.class);
        Screens.idle(500);
        assertEquals("Vegetables & fruits", text(level, R.id.tvLevel));
        // a tile whose theme is not in the list opens nothing
        level.finish();
        // A tile whose theme is not listed must queue no start request on the list screen.
        grid.findViewById(R.id.llJewelry).performClick();
        Screens.idle(500);
        assertEquals(null, shadowOf(main).getNextStartedActivity());
    }

    // ---- helpers ----

    /** Drags over every word of the board's list; returns the final score. */
    private static int playToEnd(BoardActivity board) throws Exception {
        WordSearchView view = find(board.getWindow().getDecorView(), WordSearchView.class);
        WordGrid grid = view.getBoardInfo();
        for (int w = 0; w < grid.words.size(); w++) {
            drag(view, grid, locate(grid, grid.words.get(w).name));
            // 2.5 s per word and 2 s at the end let each find and the game-over panel settle
            // before the score is read.
            Screens.idle(2500);
        }
        Screens.idle(2000);
        return Integer.parseInt(text(board, R.id.tvBoardScore));
    }

    /** Hands the finished screen's result back to the screen that started it, as Android does. */
    private static void returnTo(Activity parent, Activity child) throws Exception {
        // Does not check that the child is finishing; callers assert that themselves where it
        // matters.
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(),
                shadowOf(child).getResultIntent());
        Screens.idle(500);
    }

    /**
     * Reads row r across as many columns as there are rows, in upper case, to compare with the
     * bundled board text.
     */
    private static String rowOf(WordGrid grid, int r) {
        StringBuilder b = new StringBuilder();
        for (int c = 0; c < grid.cells.length; c++) b.append(Character.toUpperCase(grid.cells[r][c].letter));
        return b.toString();
    }

    /**
     * Returns the first label under llBoardWord whose text equals the word exactly; the test fails
     * if there is none.
     */
    private static TextView labelOf(BoardActivity board, String word) {
        for (TextView t : labels(board)) if (t.getText().toString().equals(word)) return t;
        throw new AssertionError("no label " + word);
    }

    private static JSONObject bundled(String name) throws Exception {
        // The path is relative to the working directory, so these tests must run from the module
        // root, where src/main/res/raw exists.
        return new JSONObject(new String(Files.readAllBytes(new File("src/main/res/raw/" + name + ".json").toPath()), "UTF-8"));
    }

    /** The bundled game (res/raw/puzzle.json) of theme `themeId`, level `level` (1-based), game index `game`. */
    private static JSONObject bundledGame(int themeId, int level, int game) throws Exception {
        // Themes are matched by their themeid value, not by position; level is 1-based and game is
        // 0-based.
        JSONArray themes = bundled("puzzle").getJSONArray("themes");
        for (int t = 0; t < themes.length(); t++)
            if (themes.getJSONObject(t).getInt("themeid") == themeId)
                return themes.getJSONObject(t).getJSONArray("levels").getJSONObject(level - 1).getJSONArray("games").getJSONObject(game);
        throw new AssertionError("no theme " + themeId);
    }

    private static WordGrid grid(BoardActivity board) {
        return find(board.getWindow().getDecorView(), WordSearchView.class).getBoardInfo();
    }

    private static List<TextView> labels(BoardActivity board) {
        List<TextView> out = new ArrayList<>();
        collect(board.findViewById(R.id.llBoardWord), out);
        return out;
    }

    /**
     * Depth first, each view before its children, so labels come out in layout order.
     */
    private static void collect(View v, List<TextView> out) {
        if (v instanceof TextView) out.add((TextView) v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }

    private static String text(Object root, int id) {
        // Accepts a View or an Activity; anything else fails with a ClassCastException, as does an
        // id that is not a TextView.
        View v = root instanceof View ? ((View) root).findViewById(id) : ((Activity) root).findViewById(id);
        return ((TextView) v).getText().toString();
    }

    /** Start row, start column, end row, end column of `word` on the grid, read letter by letter in the eight directions. */
    static int[] locate(WordGrid grid, String word) {
        int n = grid.cells.length;
        // Tries every cell and the 8 directions in scan order: row, column, then dr and dc from
        // -1. In direction (0,0) the loop condition fails at once, leaving k at 0.
        for (int r = 0; r < n; r++) for (int c = 0; c < n; c++) for (int dr = -1; dr <= 1; dr++) for (int dc = -1; dc <= 1; dc++) {
            int k = 0;
            // k counts letters that match, ignoring case, until the word ends or the next cell
            // leaves the grid; for CHAT at row 0 going right from column 0, k reaches 4 and
            // {0,0,0,3} is returned.
            while ((dr != 0 || dc != 0) && k < word.length() && r + k * dr >= 0 && r + k * dr < n && c + k * dc >= 0 && c + k * dc < n
                    && Character.toUpperCase(grid.cells[r + k * dr][c + k * dc].letter) == Character.toUpperCase(word.charAt(k))) k++;
            if (k == word.length()) return new int[]{r, c, r + (k - 1) * dr, c + (k - 1) * dc};
        }
        throw new AssertionError(word + " not on the board");
    }

    /** A finger drag on the board view from the centre of one cell to the centre of another (DOWN, MOVE, UP). */
    static void drag(WordSearchView view, WordGrid grid, int[] path) {
        // The MOVE goes to the midpoint of the two centres (centres at x 30 and x 210 give 120),
        // and UP lands on the end cell.
        Rect a = grid.cells[path[0]][path[1]].bounds, b = grid.cells[path[2]][path[3]].bounds;
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, a.exactCenterX(), a.exactCenterY(), 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, (a.exactCenterX() + b.exactCenterX()) / 2, (a.exactCenterY() + b.exactCenterY()) / 2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, b.exactCenterX(), b.exactCenterY(), 0));
    }
    private static void layout(View v) {
        // 720×1280 px is the configured 360×640 dp at xhdpi's 2× density, so the hand layout
        // matches the screen size.
        v.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 720, 1280);
    }
}
