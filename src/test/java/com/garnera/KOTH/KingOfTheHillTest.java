/*
 * Runs King of the Hill end to end under Robolectric with native graphics. A dashboard link hook
 * opens MainActivity, which starts Google sign-in; the test answers that request, then opens the
 * lobby, board and prizes screens from the intents each screen starts. Server scripts chosen with
 * Screens.server decide every response. Switching scripts in the middle of a test changes what the
 * next request gets back, which is how a game ends or a connection is refused. The session manager
 * is one shared instance, reset before each test, and the test account is cleared after each.
 */
package com.garnera.KOTH;

import static com.garnera.wordsearchgame.Screens.withText;
import static com.garnera.wordsearchgame.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.garnera.wordsearchgame.DashboardActivity;
import com.garnera.wordsearchgame.MainActivity;
import com.garnera.wordsearchgame.R;
import com.garnera.wordsearchgame.Screens;
import com.google.android.gms.auth.api.signin.GoogleSignIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.net.URL;
import java.util.Scanner;

import app.board.Cell;
import app.board.WordSearchView;
import app.games.koth.KothSessionManager;
import server.GameServerStub;

/**
 * Issue 8, King of the Hill: from the program's start the "koth" screen name signs in with Google (stand-in account
 * set by the test) and opens the lobby; the lobby, the live board and the prizes screen run against the server
 * stand-in (src/test/resources/server/koth*).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class KingOfTheHillTest {

    /** Each test is a new start of the program: the KOTH client is one per process. */
    @Before
    public void freshProcess() throws Exception {
        // Clears the private static instance field through reflection, so the next getInstance
        // builds a new session manager, as a fresh process would.
        java.lang.reflect.Field instance = KothSessionManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @After
    public void signOut() {
        // Nulls clear the test account, so no signed-in user reaches the next test.
        GoogleSignIn.setAccountForTest(null, null, null);
    }
    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Launcher → dashboard → the "koth" screen name (as a notification link hands it on) → MainActivity. */
    private static MainActivity openKothScreenName() throws Exception {
        Screens.launchWithPuzzles();
        DashboardActivity dashboard = Screens.launch();
        // The dashboard receives the koth screen name as a link would hand it on, and starts
        // MainActivity for it.
        dashboard.onLinkHook("koth");
        MainActivity main = Screens.follow(dashboard, MainActivity.class);
        Screens.idle(500);
        return main;
    }

    /** Answers the Google sign-in screen that `main` started (request 9999); other started screens are set aside. */
    private static void answerSignIn(MainActivity main, int resultCode, Intent data) {
        Intent signIn = null;
        // Drains every started intent and keeps the last one with the sign-in action. Other
        // started screens are neither blocking nor opened.
        for (Intent i; (i = shadowOf(main).getNextStartedActivity()) != null; )
            if ("com.google.android.gms.auth.GOOGLE_SIGN_IN".equals(i.getAction())) signIn = i;
        assertNotNull("the Google sign-in screen is started", signIn);
        // Delivers the result as if the sign-in screen had returned. The account the app reads is
        // the one set through setAccountForTest, not anything in data.
        shadowOf(main).receiveResult(signIn, resultCode, data);
    }

    /** Opens the screen of `type` that `from` started, setting aside the others it started meanwhile. */
    private static <T extends Activity> ActivityController<T> open(Activity from, Class<T> type) throws Exception {
        // Runs up to 20 rounds with half a second of idling between them, about ten seconds. Each
        // round drains the started intents and opens the first one naming type; intents for other
        // screens are discarded. If none matches, the test fails.
        for (int step = 0; step < 20; step++) {
            for (Intent next; (next = shadowOf(from).getNextStartedActivity()) != null; )
                if (next.getComponent() != null && next.getComponent().getClassName().equals(type.getName())) {
                    // Built from the started intent itself, so its extras reach the new screen.
                    ActivityController<T> opened = Robolectric.buildActivity(type, next).setup().visible();
                    Screens.reached(opened.get());
                    return opened;
                }
            Screens.idle(500);
        }
        throw new AssertionError(type.getSimpleName() + " not started");
    }

    private static ActivityController<LobbyActivity> signInToLobby() throws Exception {
        // The account must be set before MainActivity starts sign-in, since the answer given below
        // carries only a result code.
        GoogleSignIn.setAccountForTest("Kim Player", "kim@example.com", "token-kim");
        MainActivity main = openKothScreenName();
        answerSignIn(main, Activity.RESULT_OK, new Intent());
        ActivityController<LobbyActivity> lobby = open(main, LobbyActivity.class);
        // The lobby counts as ready once the served status reads In-Progress.
        waitFor("the lobby status", () -> "In-Progress".equals(text(lobby.get(), R.id.tvGameStatus)));
        return lobby;
    }

    private static WordSearchView boardView(View root) {
        // Depth-first search that returns the first WordSearchView found, or null, so callers can
        // wait until the board has been added.
        if (root instanceof WordSearchView) return (WordSearchView) root;
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            WordSearchView found = boardView(((ViewGroup) root).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }
    private static void drag(View view, Rect from, Rect to) {
        // All three events share one down time, so they form one gesture. It goes down at the
        // centre of from, moves to the centre of to, and lifts there 100 ms after the start.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from.centerX(), from.centerY(), 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, to.centerX(), to.centerY(), 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, to.centerX(), to.centerY(), 0));
    }

    @Test
    public void kothScreenNameSignsInSavesUserAndLobbyShowsServedStatus() throws Exception {
        GameServerStub stub = Screens.server("koth");
        LobbyActivity lobby = signInToLobby().get();
        // getInstance returns the shared manager, which now holds the token and email from the
        // sign-in answer.
        KothSessionManager user = KothSessionManager.getInstance(lobby);
        assertEquals("token-kim", user.getLoginToken());
        assertEquals("kim@example.com", user.getEmail());
        assertEquals("Kim Player", text(lobby, R.id.tvKoth));
        assertEquals("42", text(lobby, R.id.tvPlayersOnLine));
        assertEquals("3 / 120", text(lobby, R.id.tvMyRank));
        assertEquals("2 Times", text(lobby, R.id.tvkingTime));
        assertEquals("5 Times", text(lobby, R.id.tvTopPlayerTime));
        assertEquals("JOIN GAME", text(lobby, R.id.tvJoin));
        assertTrue(lobby.findViewById(R.id.rlBtnJoin).isEnabled());
        // The connect request must carry the login token, which ties the lobby to the signed-in
        // session.
        assertTrue(stub.requests.stream().anyMatch(r -> r.contains("\"action\":\"connect\"") && r.contains("token-kim")));
        Screens.reached(lobby);
    }

    @Test
    public void withoutGoogleAccountLobbyIsNotReachedAndThemeListStays() throws Exception {
        Screens.server("koth");
        MainActivity main = openKothScreenName();
        answerSignIn(main, Activity.RESULT_CANCELED, null);
        Screens.idle(1000);
        assertNull(shadowOf(main).getNextStartedActivity());
        assertNull(KothSessionManager.getInstance(main).getLoginToken());
        assertFalse(main.isFinishing());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void joinPlayFindWordsResultEndsGameBackInLobbyWaiting() throws Exception {
        // The fixed 360 by 640 dp xhdpi screen from the Config annotation gives a known layout for
        // the visibility and drag checks below.
        GameServerStub stub = Screens.server("koth");
        LobbyActivity lobby = signInToLobby().get();
        lobby.findViewById(R.id.rlBtnJoin).performClick();
        BoardActivityKoth board = Screens.follow(lobby, BoardActivityKoth.class);
        Intent boardIntent = board.getIntent();
        assertEquals("Fruits", boardIntent.getStringExtra("themeName"));
        waitFor("the board view", () -> boardView(board.getWindow().getDecorView()) != null);
        WordSearchView view = boardView(board.getWindow().getDecorView());
        // The first index picks the row as the drags use it: row 0 holds APPLE from A, and row 8
        // holds KIWI, read backwards from column 3.
        Cell[][] cells = view.getBoardInfo().cells;
        assertEquals('A', cells[0][0].letter);
        assertEquals('O', cells[11][0].letter);
        waitFor("the top score", () -> "Top: 7".equals(text(board, R.id.tvMaxWordFound)));
        assertEquals("Me: 0", text(board, R.id.tvMyWordFound));

        // An unfound bonus word shows its first letter and length, K and 4 for KIWI, and shows the
        // word itself once found.
        TextView kiwi = withText(board.getWindow().getDecorView(), "BONUS (K4)");   // a bonus word (index > 7)
        assertNotNull(kiwi);
        View root = board.getWindow().getDecorView();   // the last served word is on screen, unfound words readable
        TextView orange = withText(root, "BONUS (O6)");
        Rect onScreen = new Rect();
        // The label must be wholly on screen: its visible width equals its width and its bottom
        // lies inside the window.
        assertTrue(orange.getGlobalVisibleRect(onScreen) && onScreen.width() == orange.getWidth() && onScreen.bottom <= root.getHeight());
        int panel = ((ColorDrawable) board.findViewById(R.id.rlBoardWord).getBackground()).getColor();
        // Color.luminance runs from 0 to 1, so a gap above 0.5 between the panel and an unfound
        // word's text color keeps the word readable.
        assertTrue(Math.abs(Color.luminance(panel) - Color.luminance(withText(root, "BANANA").getCurrentTextColor())) > 0.5);

        drag(view, cells[0][0].bounds, cells[0][4].bounds);   // APPLE
        drag(view, cells[8][3].bounds, cells[8][0].bounds);   // KIWI, backwards
        Screens.idle(500);
        // APPLE and KIWI make two words found, and the bonus label now shows KIWI instead of its
        // first letter and length.
        assertEquals("Me: 2", text(board, R.id.tvMyWordFound));
        assertEquals("KIWI", kiwi.getText().toString());
        // Word events reach the server in the background, so the test waits for KIWI before
        // checking that APPLE was sent as wordCompleted.
        waitFor("the word events", () -> stub.requests.stream().anyMatch(r -> r.contains("\"word\":\"KIWI\"")));
        assertTrue(stub.requests.stream().anyMatch(r -> r.contains("wordCompleted") && r.contains("\"word\":\"APPLE\"")));
        Screens.reached(board);

        // With koth-over, the next server response reports the end of the game, and the board
        // shows it in a result dialog.
        Screens.server("koth-over");
        waitFor("the result dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog result = ShadowDialog.getLatestDialog();
        assertEquals("Game Over", ((TextView) result.findViewById(R.id.tvCustomDialogHeaderTxt)).getText().toString());
        result.findViewById(R.id.llBtnYes).performClick();
        Screens.idle(500);
        assertTrue(board.isFinishing());

        // Hands the board's cancel result to the lobby by hand. The lobby then shows the waiting
        // state and rank that koth-over serves.
        shadowOf(lobby).receiveResult(boardIntent, Activity.RESULT_CANCELED, null);
        waitFor("the waiting status", () -> "About To Start".equals(text(lobby, R.id.tvGameStatus)));
        assertFalse(lobby.findViewById(R.id.rlBtnJoin).isEnabled());
        assertEquals("5 / 120", text(lobby, R.id.tvMyRank));
        // Only the form of the countdown is checked, two digits from 00 to 29 then " sec", since
        // its value depends on time already passed.
        waitFor("the countdown", () -> text(lobby, R.id.tvGameTime).matches("[0-2][0-9] sec"));
    }

    @Test
    public void boardHintShowsFirstLetterOfNextWordUntilItIsFound() throws Exception {
        Screens.server("koth");
        LobbyActivity lobby = signInToLobby().get();
        lobby.findViewById(R.id.rlBtnJoin).performClick();
        BoardActivityKoth board = Screens.follow(lobby, BoardActivityKoth.class);
        waitFor("the board view", () -> boardView(board.getWindow().getDecorView()) != null);
        WordSearchView view = boardView(board.getWindow().getDecorView());
        Cell[][] cells = view.getBoardInfo().cells;
        drag(view, cells[0][0].bounds, cells[0][4].bounds);   // APPLE
        Screens.idle(500);
        // Read after APPLE is found, so the hint offered next is for BANANA.
        int hints = board.getHintCount();
        assertTrue(hints > 0);

        board.findViewById(R.id.ivHint).performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) ask.findViewById(R.id.tvBodySubTxt)).getText().toString().startsWith("The first letter of BANANA"));
        // Confirming spends one hint and underlines the BANANA label on the board.
        ask.findViewById(R.id.llBtnYes).performClick();
        Screens.idle(200);
        Screens.reached(board);   // draws the board, which shows the hint
        TextView banana = withText(board.getWindow().getDecorView(), "BANANA");
        assertEquals(hints - 1, board.getHintCount());
        assertTrue((banana.getPaintFlags() & Paint.UNDERLINE_TEXT_FLAG) != 0);

        board.findViewById(R.id.ivHint).performClick();   // a pending hint: complete that word first
        assertEquals("Please complete the word BANANA first.", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvBodySubTxt)).getText().toString());
        ShadowDialog.getLatestDialog().dismiss();

        drag(view, cells[1][0].bounds, cells[1][5].bounds);   // BANANA
        Screens.idle(500);
        assertEquals("Me: 2", text(board, R.id.tvMyWordFound));
        // Finding BANANA clears the underline, so the next hint moves on to CHERRY.
        assertEquals(0, banana.getPaintFlags() & Paint.UNDERLINE_TEXT_FLAG);
        board.findViewById(R.id.ivHint).performClick();   // the next hint is for CHERRY
        assertTrue(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvBodySubTxt)).getText().toString().startsWith("The first letter of CHERRY"));
    }

    @Test
    public void prizesIconOpensServedLeaderboardSharesAndGoesBack() throws Exception {
        Screens.server("koth");
        LobbyActivity lobby = signInToLobby().get();
        lobby.findViewById(R.id.ivReward).performClick();
        PrizeActivity prizes = Screens.follow(lobby, PrizeActivity.class);
        String url = shadowOf((WebView) prizes.findViewById(R.id.news_webview)).getLastLoadedUrl();
        // The leaderboard page is loaded with the user passed as URL-encoded JSON in the json
        // parameter.
        assertTrue(url, url.startsWith("https://puzzlegame.example/engine/koth/index.php?type=1&json="));
        // Opens the loaded URL and reads it whole: the \A delimiter matches only at the start of
        // input, so next() returns everything.
        String page = new Scanner(new URL(url).openStream()).useDelimiter("\\A").next();
        assertTrue(page, page.contains("Kim Player: rank 3"));
        assertTrue(url, java.net.URLDecoder.decode(url, "UTF-8").contains("\"email\":\"kim@example.com\""));
        assertEquals("KOTH Prizes", text(prizes, R.id.tvHeading));

        prizes.findViewById(R.id.ivShare).performClick();
        // Sharing starts a chooser, and the send intent itself is its EXTRA_INTENT.
        Intent chooser = shadowOf(prizes).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("King Of The Hill", share.getStringExtra(Intent.EXTRA_SUBJECT));
        // A stream extra means an attachment goes with the subject.
        assertNotNull(share.getParcelableExtra(Intent.EXTRA_STREAM));

        prizes.findViewById(R.id.llBack).performClick();
        Screens.idle(200);
        assertTrue(prizes.isFinishing());
    }

    @Test
    public void savedUserGoesStraightToLobbyWhereRefusedConnectionShowsDialogThatLeaves() throws Exception {
        GameServerStub stub = Screens.server("koth");
        ActivityController<LobbyActivity> lobby = signInToLobby();
        // Leaving the lobby must send disconnect. The controller is taken through pause, stop and
        // destroy so the lobby's teardown has run before the request log is checked.
        lobby.get().findViewById(R.id.llBack).performClick();
        Screens.idle(500);
        assertTrue(lobby.get().isFinishing());
        lobby.pause().stop().destroy();
        Screens.idle(1000);
        assertTrue(stub.requests.stream().anyMatch(r -> r.contains("\"action\":\"disconnect\"")));

        // koth-refused makes the connection fail. With the account cleared, the lobby can only be
        // reached through the user saved by the first sign-in.
        Screens.server("koth-refused");
        GoogleSignIn.setAccountForTest(null, null, null);
        MainActivity main = openKothScreenName();
        // No sign-in answer is given: for a saved user, MainActivity starts the lobby straight
        // away.
        LobbyActivity again = open(main, LobbyActivity.class).get();
        waitFor("the error dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog error = ShadowDialog.getLatestDialog();
        assertEquals("Your sign-in has expired.", ((TextView) error.findViewById(R.id.tvBodySubTxt)).getText().toString());
        // The error dialog cannot be cancelled, so Yes is the only way out, and it finishes the
        // lobby.
        assertFalse(shadowOf(error).isCancelable());
        error.findViewById(R.id.llBtnYes).performClick();
        Screens.idle(500);
        assertTrue(again.isFinishing());
    }
}
