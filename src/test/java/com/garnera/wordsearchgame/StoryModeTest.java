/*
 * Plays story mode end to end. openStoryTab launches the program and follows the Story button into
 * MainActivity, and waitForRows idles until the list shows the expected rows. openFirstBoard
 * downloads story 101 and opens its first board. drag turns grid cells into touch events on the
 * WordSearchView, and storyPage decodes the HTML the board loaded so found and masked words can be
 * read. The dashboard and main fields are set by these helpers and used later in the same test, so
 * the helpers must run first.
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
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.board.WordSearchView;
import app.core.AppConfig;
import app.data.PostLoadTask;

import com.garnera.support.ApplicationStorage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import server.GameServerStub;

/**
 * Story mode from the program's start: the story tab of MainActivity lists the catalogue that the server stand-in
 * serves from src/test/resources/server/story/ (lasttoken.json: "The Lost Key" id 101 and the premium "Royal
 * Secrets" id 102, icons under wsstory/; ws_story_games.json: the two games of story 101), a tap downloads a story's
 * games and a tap again opens BoardStoryActivity, where words are found by dragging on the board.
 * The list shows the newest story first: row 0 is "Royal Secrets", row 1 "The Lost Key".
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StoryModeTest {
    /**
     * Kept so a test can return to the dashboard and open the story tab again.
     */
    private DashboardActivity dashboard;
    /**
     * Set by openFirstBoard; the progress test hands the board's result back to it and later
     * replaces it with the reopened tab.
     */
    private MainActivity main;

    /** Dashboard → Story button → MainActivity's story tab. */
    private MainActivity openStoryTab() throws Exception {
        // The caller must already have chosen the server data, because the launch here does not
        // pick it.
        dashboard = Screens.launch();
        dashboard.findViewById(R.id.llStory).performClick();
        return Screens.follow(dashboard, MainActivity.class);
    }

    /** Idles until the story list holds `count` rows and lays them out. */
    private static RecyclerView waitForRows(MainActivity main, int count) throws Exception {
        RecyclerView list = main.findViewById(R.id.lvStoryPuzzle);
        // The i == 0 term forces at least one idle even when the list already matches. The loop
        // then runs until the adapter has count items and that many children are laid out, or
        // until 50 polls of 200 ms have passed; the assertion reports any shortfall.
        for (int i = 0; i == 0 || i < 50 && (list.getAdapter() == null || list.getAdapter().getItemCount() != count || list.getChildCount() != count); i++) {
            Screens.idle(200);
        }
        assertEquals(count, list.getAdapter().getItemCount());
        return list;
    }

    private static View row(RecyclerView list, int position) {
        // Valid only for a laid-out position; otherwise findViewHolderForAdapterPosition returns
        // null and the access throws.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static PostLoadTask stories(Activity activity) {
        return ((ApplicationStorage) activity.getApplication()).getDbAccess();
    }

    /** Taps story 101, waits for its games, taps it again and opens the board the code starts. */
    private BoardStoryActivity openFirstBoard() throws Exception {
        Screens.server("story");
        main = openStoryTab();
        RecyclerView list = waitForRows(main, 2);
        // Row 1 is story 101 because the newest story is listed first. The first tap starts the
        // download, the loop waits until both games are stored, and the second tap on the
        // refreshed row opens the board.
        row(list, 1).findViewById(R.id.rlMain).performClick();
        for (int i = 0; i < 50 && stories(main).getPuzzleIds(101).size() < 2; i++) Screens.idle(200);
        waitForRows(main, 2);
        row(list, 1).findViewById(R.id.rlMain).performClick();
        BoardStoryActivity board = Screens.follow(main, BoardStoryActivity.class);
        Screens.idle(500);
        return board;
    }
    /** The story page the board shows (the HTML loaded into its WebView). */
    private static String storyPage(BoardStoryActivity board) {
        // The page was loaded base64-encoded, so the last loaded data is decoded back to the HTML
        // text.
        WebView web = find(board.findViewById(R.id.llBoardWord), WebView.class);
        return new String(Base64.decode(shadowOf(web).getLastLoadData().data, Base64.DEFAULT));
    }

    /** A finger drag on the board from cell (r1,c1) to cell (r2,c2). */
    private static void drag(BoardStoryActivity board, int r1, int c1, int r2, int c2) throws Exception {
        WordSearchView view = find(board.getWindow().getDecorView(), WordSearchView.class);
        // Each point is a cell centre: index times cell size plus half a cell. With a cell size of
        // 60, cell (1,3) maps to x = 3*60+30 = 210 and y = 1*60+30 = 90.
        int h = AppConfig.cellSize / 2;
        float x1 = c1 * AppConfig.cellSize + h, y1 = r1 * AppConfig.cellSize + h;
        float x2 = c2 * AppConfig.cellSize + h, y2 = r2 * AppConfig.cellSize + h;
        // Down, one move at the midpoint, and up, 50 ms apart and sharing one down time, make a
        // single gesture. The events go straight to the view, not through its parents.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, y1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, (x1 + x2) / 2, (y1 + y2) / 2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x2, y2, 0));
        Screens.idle(300);
    }

    /** The centre pixel of a row's icon. */
    private static int iconPixel(View row, int id) {
        Bitmap icon = ((BitmapDrawable) ((ImageView) row.findViewById(id)).getDrawable()).getBitmap();
        // The alpha byte is masked off so only the RGB colour is compared.
        return icon.getPixel(icon.getWidth() / 2, icon.getHeight() / 2) & 0xffffff;
    }

    /**
     * Checks both rows' names and story 101's progress, that each row shows its own downloaded
     * icon, and that the story name and catalogue token were stored and a lasttoken request was
     * sent.
     */
    @Test
    public void storyTabListsTheCatalogueWithItsIcons() throws Exception {
        GameServerStub server = Screens.server("story");
        MainActivity main = openStoryTab();
        RecyclerView list = waitForRows(main, 2);
        // Waits up to 30 polls for story 101's icon file, then waits for the two rows again before
        // reading them.
        for (int i = 0; i < 30 && !new File(main.getFilesDir(), "story101.png").isFile(); i++) Screens.idle(200);
        Screens.idle(500);
        list = waitForRows(main, 2);
        assertEquals("Royal Secrets", text(row(list, 0), R.id.tvThemeName));
        assertEquals("The Lost Key", text(row(list, 1), R.id.tvThemeName));
        assertEquals("0%", text(row(list, 1), R.id.tvThemeProgress));
        // The icons come from the CDN host into the files folder, and each row shows its own.
        assertEquals(0x1e6ec8, iconPixel(row(list, 1), R.id.ivThemeIcon));
        assertEquals(0xc83c8c, iconPixel(row(list, 0), R.id.ivThemeIcon));
        // Stored through PostLoadTask, with the catalogue token kept for the next request.
        assertEquals("The Lost Key", stories(main).getThemeName(101));
        assertEquals(1700000000, main.getSharedPreferences("MyPrefsFile", 0).getInt("story_theme_token", 0));
        assertTrue(server.requests.toString().contains("\"action\":\"lasttoken\""));
    }

    /**
     * With the "story/expired" data, the expiry notice appears and only Winter Night remains
     * listed with its remaining days. No name is stored for story 201.
     */
    @Test
    public void expiredStoriesAreCountedAndRemoved() throws Exception {
        Screens.server("story/expired");
        MainActivity main = openStoryTab();
        RecyclerView list = waitForRows(main, 1);
        assertEquals(View.VISIBLE, main.findViewById(R.id.rlStoryThemeExpire).getVisibility());
        assertEquals(main.getString(R.string.stories_expired), ((TextView) main.findViewById(R.id.tvStoryThemeExpire)).getText().toString());
        assertEquals("Winter Night", text(row(list, 0), R.id.tvThemeName));
        assertTrue(text(row(list, 0), R.id.tvThemeExpireTime).endsWith("Days Remaining"));
        assertEquals("", stories(main).getThemeName(201));
    }

    /**
     * Row 0 is the premium story. Its type badge shows, and a tap offers the purchase. After Yes
     * without a completed payment, no games are requested or stored, and a new tap offers the
     * purchase again.
     */
    @Test
    public void premiumStoryOffersThePurchaseAndStaysLocked() throws Exception {
        GameServerStub server = Screens.server("story");
        MainActivity main = openStoryTab();
        RecyclerView list = waitForRows(main, 2);
        // Waits for the file type_p.png before reading the badge pixel.
        for (int i = 0; i < 30 && !new File(main.getFilesDir(), "type_p.png").isFile(); i++) Screens.idle(200);
        Screens.idle(500);
        list = waitForRows(main, 2);
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.rlThemeType).getVisibility());
        assertEquals(0xf0c828, iconPixel(row(list, 0), R.id.ivThemeType));
        row(list, 0).findViewById(R.id.rlMain).performClick();
        Screens.idle(300);
        Dialog offer = ShadowDialog.getLatestDialog();
        assertTrue(offer.isShowing());
        assertEquals(main.getString(R.string.story_purchase_message), ((TextView) offer.findViewById(R.id.tvBodySubTxt)).getText().toString());
        offer.findViewById(R.id.llBtnYes).performClick();
        Screens.idle(1000);
        // The billing stand-in answers unpaid: the story is not downloaded and a tap offers the purchase again.
        assertFalse(server.requests.toString().contains("ws_story_games"));
        assertEquals(0, stories(main).getPuzzleIds(102).size());
        row(list, 0).findViewById(R.id.rlMain).performClick();
        Screens.idle(300);
        Dialog again = ShadowDialog.getLatestDialog();
        // This must be a new dialog object, not the first offer still showing.
        assertTrue(again != offer && again.isShowing());
        assertEquals(main.getString(R.string.story_purchase_message), ((TextView) again.findViewById(R.id.tvBodySubTxt)).getText().toString());
    }

    /**
     * With the "story/failed" data, the catalogue does not load and the retry button and tab
     * container appear. After the server is restarted on the normal story folder, Retry must load
     * both rows and hide itself.
     */
    @Test
    public void failedCatalogueShowsRetryAndRetryLoadsIt() throws Exception {
        GameServerStub server = Screens.server("story/failed");
        MainActivity main = openStoryTab();
        Button retry = main.findViewById(R.id.btnStoryThemeRetry);
        for (int i = 0; i < 30 && retry.getVisibility() != View.VISIBLE; i++) Screens.idle(200);
        assertEquals(View.VISIBLE, retry.getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.tvStoryTabContainer).getVisibility());
        // The app stays usable: with the server answering again, Retry loads the catalogue.
        GameServerStub.start(new File("src/test/resources/server/story"));
        retry.performClick();
        waitForRows(main, 2);
        assertEquals(View.GONE, retry.getVisibility());
    }

    /**
     * A first tap shows a progress bar on the row while games 1011 and 1012 of story 101 download,
     * and the request names the story id. Once the games are stored, the row swaps the progress
     * for its stars, and a second tap opens the first board.
     */
    @Test
    public void tapDownloadsTheStoryThenOpensItsFirstBoard() throws Exception {
        GameServerStub server = Screens.server("story");
        MainActivity main = openStoryTab();
        RecyclerView list = waitForRows(main, 2);
        row(list, 1).findViewById(R.id.rlMain).performClick();
        ViewGroup progress = row(list, 1).findViewById(R.id.rlDownloadProgress);
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertTrue(progress.getChildAt(0) instanceof ProgressBar);
        for (int i = 0; i < 50 && stories(main).getPuzzleIds(101).size() < 2; i++) Screens.idle(200);
        assertEquals("[1011, 1012]", stories(main).getPuzzleIds(101).toString());
        assertTrue(server.requests.toString().contains("\"ws_story_ids\":[101]"));
        list = waitForRows(main, 2);
        assertEquals(View.GONE, row(list, 1).findViewById(R.id.rlDownloadProgress).getVisibility());
        assertEquals(View.VISIBLE, row(list, 1).findViewById(R.id.llThemeStar).getVisibility());
        row(list, 1).findViewById(R.id.rlMain).performClick();
        BoardStoryActivity board = Screens.follow(main, BoardStoryActivity.class);
        Screens.idle(500);
        // The board receives "1" as its info extra and starts with none of its three words found;
        // its story page shows K_Y, a word still masked.
        assertEquals("1", board.getIntent().getStringExtra("info"));
        assertTrue(storyPage(board).contains("The Lost Key puzzle 1 of 2"));
        assertTrue(storyPage(board).contains(">K_Y</span> under the "));
        assertEquals("Words Found 0/3", ((TextView) board.findViewById(R.id.tvBoardLevel)).getText().toString());
    }

    /**
     * Finds the three words of the first board by dragging. A drag one cell short (row 2, columns
     * 0 to 2) counts nothing, while the full drag to column 3 ends the board. After 2.5 seconds,
     * the next-level button opens puzzle 2 with a fresh count.
     */
    @Test
    public void findingAllWordsEndsTheGameAndNextOpensTheSecondBoard() throws Exception {
        BoardStoryActivity board = openFirstBoard();
        TextView found = board.findViewById(R.id.tvBoardLevel);
        drag(board, 0, 0, 0, 2);
        // Dragging right to left, from column 3 to 0, also finds a word, as the count of 2 shows.
        drag(board, 1, 3, 1, 0);
        assertEquals("Words Found 2/3", found.getText().toString());
        assertTrue(storyPage(board).contains(">KEY</span> under the ") && storyPage(board).contains(">DOOR</span>"));
        drag(board, 2, 0, 2, 2);
        assertEquals("Words Found 2/3", found.getText().toString());
        drag(board, 2, 0, 2, 3);
        assertEquals("Words Found 3/3", found.getText().toString());
        Screens.idle(2500);
        View next = board.findViewById(R.id.llLevel2Container);
        assertNotNull(next);
        next.performClick();
        Screens.idle(500);
        assertTrue(storyPage(board).contains("The Lost Key puzzle 2 of 2"));
        assertEquals("Words Found 0/3", found.getText().toString());
        drag(board, 0, 0, 0, 3);
        assertTrue(storyPage(board).contains(">SHIP</span>"));
    }

    /**
     * After one word is found, a confirmed hint reveals DOOR in the story page while the next word
     * stays masked, and the hint count drops by one.
     */
    @Test
    public void hintRevealsTheNextWordInTheStory() throws Exception {
        BoardStoryActivity board = openFirstBoard();
        int hints = board.getHintCount();
        assertTrue(hints > 0);
        drag(board, 0, 0, 0, 2);
        board.findViewById(R.id.ivHint).performClick();
        Screens.idle(300);
        Dialog offer = ShadowDialog.getLatestDialog();
        offer.findViewById(R.id.llBtnYes).performClick();
        Screens.idle(300);
        assertTrue(storyPage(board).contains(">DOOR</span>"));
        assertTrue(storyPage(board).contains(">L__P</span>"));
        assertEquals(hints - 1, board.getHintCount());
    }

    /**
     * Finds all three words of board 1 and one of board 2, then leaves with Play later. That is 4
     * of the story's 6 words, so 4*100/6 = 66% by integer division. The list shows it both after
     * the result and after the tab is reopened, with three stars.
     */
    @Test
    public void playLaterSavesProgressShownAsPercentAndStarsOnTheList() throws Exception {
        BoardStoryActivity board = openFirstBoard();
        Intent sent = board.getIntent();
        drag(board, 0, 0, 0, 2);
        drag(board, 1, 0, 1, 3);
        drag(board, 2, 0, 2, 3);
        Screens.idle(2500);
        board.findViewById(R.id.llLevel2Container).performClick();
        Screens.idle(500);
        drag(board, 3, 0, 3, 2);
        board.findViewById(R.id.ivPause).performClick();
        Screens.idle(500);
        board.findViewById(R.id.llPlayLater).performClick();
        Screens.idle(500);
        assertTrue(board.isFinishing());
        // Android hands the board's result back to the list, which shows the share of the story's words found.
        shadowOf(main).receiveResult(sent, Activity.RESULT_CANCELED, null);
        RecyclerView list = waitForRows(main, 2);
        assertEquals(4 * 100 / 6 + "%", text(row(list, 1), R.id.tvThemeProgress));
        // Back home and into the story tab again: the rebuilt list also shows the stars of the best time (a board
        // solved within a minute: three).
        main.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        Screens.idle(500);
        assertTrue(main.isFinishing());
        dashboard.findViewById(R.id.llStory).performClick();
        main = Screens.follow(dashboard, MainActivity.class);
        list = waitForRows(main, 2);
        assertEquals(4 * 100 / 6 + "%", text(row(list, 1), R.id.tvThemeProgress));
        ViewGroup stars = row(list, 1).findViewById(R.id.llThemeStar);
        assertEquals(3, stars.getChildCount());
        for (int i = 0; i < 3; i++)
            assertEquals(R.drawable.ic_star, shadowOf(stars.getChildAt(i).getBackground()).getCreatedFromResId());
        Screens.reached(main);
    }
}
