/*
 * Checks that what the app stores on one visit is read back by its screens on a later visit. Most
 * tests switch the server script between visits, so the second read can only come from local
 * storage. Screens are opened from a dashboard through the Screens helpers, and idling waits for
 * loading that runs in the background. texts flattens any view tree into its TextView texts, each
 * followed by "|". This lets assertions match whole texts such as "fruits|" rather than parts of
 * longer ones.
 */
package app.data;

import static com.garnera.wordsearchgame.Screens.launchWithPuzzles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.garnera.UserTheme.UserOwnThemeListActivity;
import com.garnera.wordsearchgame.BoardActivity;
import com.garnera.wordsearchgame.DashboardActivity;
import com.garnera.wordsearchgame.LevelActivity;
import com.garnera.wordsearchgame.MainActivity;
import com.garnera.wordsearchgame.R;
import com.garnera.wordsearchgame.Screens;
import com.garnera.wordsearchgame.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's own stores: what the program writes is read back by the screens that use it. */
@RunWith(RobolectricTestRunner.class)
public class StoresTest {
    /**
     * Clicks a dashboard button, follows to the MainActivity it starts, and idles a second so that
     * screen's loading completes. The same dashboard can be used again for a later visit.
     */
    private static MainActivity open(DashboardActivity dashboard, int button) throws Exception {
        dashboard.findViewById(button).performClick();
        MainActivity main = Screens.follow(dashboard, MainActivity.class);
        Screens.idle(1000);
        return main;
    }

    /** All texts shown under v, joined by "|". */
    private static String texts(View v) {
        // A TextView ends the walk and adds its own text. Other views add only their children's
        // texts, so a view with no TextView beneath it gives an empty string.
        if (v instanceof TextView) return ((TextView) v).getText() + "|";
        StringBuilder s = new StringBuilder();
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) s.append(texts(((ViewGroup) v).getChildAt(i)));
        return s.toString();
    }

    /** StorageTask: the bundled puzzles the first start imports (SyncManager) fill the theme list, the level screen and the board. */
    @Test
    public void storageTaskHoldsTheBundledPuzzlesForListLevelAndBoard() throws Exception {
        Screens.server("start");
        MainActivity main = open(launchWithPuzzles(), R.id.ivCenterPlay);
        while (shadowOf(main).getNextStartedActivity() != null) ; // the first install's own board is not followed
        ExpandableListView list = main.findViewById(R.id.themeList);
        // The bundled puzzles make three theme groups, and group 1 is the fruits theme.
        assertEquals(3, list.getExpandableListAdapter().getGroupCount());
        assertTrue(texts(list.getExpandableListAdapter().getGroupView(1, false, null, list)).toLowerCase().contains("fruits|"));
        // Child 0 of group 1 is built straight from the adapter. Its first level tile opens the
        // level screen for that theme.
        list.getExpandableListAdapter().getChildView(1, 0, false, null, list).findViewById(R.id.llLevel1Container).performClick();
        LevelActivity level = Screens.follow(main, LevelActivity.class);
        Screens.idle(500);
        String shown = texts(level.getWindow().getDecorView());
        assertTrue(shown, shown.toLowerCase().contains("fruits|"));
        // Before any purchase the EASY section of this theme reads Locked.
        assertEquals("Locked", ((TextView) level.findViewById(R.id.tvStatusEasy)).getText().toString());
        level.findViewById(R.id.llLevelPuzzle1).performClick();
        BoardActivity board = Screens.follow(level, BoardActivity.class); // game 211
        String words = texts(board.findViewById(R.id.llBoardWord));
        // Each word is checked with its trailing "|", so it must be a whole label.
        for (String word : "PAPAYA,BERRY,MELON,GUAVA,ORANGE,BANANA,APRICOT,CHERRY".split(","))
            assertTrue(words, words.contains(word + "|"));
    }

    /** PostLoadTask: the story catalogue the server sent is stored, and the story list shows it on the next visit with the server down. */
    @Test
    public void postLoadTaskKeepsTheServedStories() throws Exception {
        Screens.server("billing"); // lasttoken: one story, "Royal Secrets"
        DashboardActivity dashboard = launchWithPuzzles();
        assertTrue(storyNames(open(dashboard, R.id.llStory)).contains("Royal Secrets|"));
        Screens.server("start"); // lasttoken now fails
        // Second visit on the same dashboard. The catalogue request now fails, so the name can
        // only come from what the first visit stored.
        assertTrue(storyNames(open(dashboard, R.id.llStory)).contains("Royal Secrets|"));
    }

    private static String storyNames(MainActivity main) throws Exception {
        RecyclerView list = main.findViewById(R.id.lvStoryPuzzle);
        // Lays the list out at a fixed 480 by 800 size until it has rows or 50 rounds of 200 ms
        // have passed. texts then walks whatever rows were bound.
        for (int i = 0; i < 50 && list.getChildCount() == 0; i++) {
            Screens.idle(200);
            list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 480, 800);
        }
        return texts(list);
    }

    /** PrefsHelper: the first start's "first_installed" makes the theme list open the first board once, and no more. */
    @Test
    public void prefsHelperFirstInstallFlagOpensTheFirstBoardOnce() throws Exception {
        Screens.server("start");
        DashboardActivity dashboard = launchWithPuzzles();
        MainActivity main = open(dashboard, R.id.ivCenterPlay);
        // The first visit after install starts a board by itself; info carries "0|1|0" for it.
        Intent first = shadowOf(main).getNextStartedActivity();
        assertEquals(BoardActivity.class.getName(), first.getComponent().getClassName());
        assertEquals("0|1|0", first.getStringExtra("info"));
        while (shadowOf(main).getNextStartedActivity() != null) ;
        // Second visit on the same dashboard: nothing is started, so the first visit cleared the
        // first-install flag.
        MainActivity again = open(dashboard, R.id.ivCenterPlay);
        assertNull(shadowOf(again).getNextStartedActivity());
    }

    /** BoardStore: the French themes synced on the first visit are listed from superWordSearch_fr on the next, with the server down. */
    @Test
    public void boardStoreKeepsTheSyncedFrenchThemes() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        // Two settings select French: the app locale in APP_PROPERTY, and swrd_lang set to the
        // app's own French label. Both are committed before launch so the first sync asks for
        // French themes.
        ctx.getSharedPreferences("APP_PROPERTY", Context.MODE_PRIVATE).edit().putString("LOCALE_LANGUAGE", "fr").commit();
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("swrd_lang", ctx.getString(R.string.lang_french)).commit();
        Screens.server("stores-swrd"); // superwordsearchthemes: Animaux, Fruits
        DashboardActivity dashboard = launchWithPuzzles();
        // llPuzzle opens the screen whose rvSWRDPuzzle lists the synced themes in the order shown.
        assertEquals("Animaux|Fruits|", themeNames(open(dashboard, R.id.llPuzzle).findViewById(R.id.rvSWRDPuzzle)));
        Screens.server("start"); // the theme sync now fails
        assertEquals("Animaux|Fruits|", themeNames(open(dashboard, R.id.llPuzzle).findViewById(R.id.rvSWRDPuzzle)));
    }

    /** The theme names that `list` shows once it has rows, each followed by "|". */
    private static String themeNames(RecyclerView list) throws Exception {
        String names = "";
        // The loop stops as soon as any name was read, so it returns the rows bound in that round.
        // After 50 empty rounds it returns an empty string.
        for (int i = 0; i < 50 && names.isEmpty(); i++) {
            Screens.idle(200);
            list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 480, 800);
            for (int r = 0; r < list.getChildCount(); r++)
                names += ((TextView) list.getChildAt(r).findViewById(R.id.tvThemeName)).getText() + "|";
        }
        return names;
    }

    /** ThemeManager: a friend's theme downloaded from a theme link is in "friend themes" when the list is opened again, with the server down. */
    @Test
    public void themeManagerKeepsTheDownloadedFriendTheme() throws Exception {
        Screens.server("stores-theme"); // wrdsrch_themedetails: theme 77 "Farm"
        // A view intent carrying theme_id=77 is handed to the splash screen the way a link would
        // be. The splash screen then starts the friend theme list.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.puzzlehub.example/?ref=x&theme_id=77"));
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, link).setup().visible().get();
        UserOwnThemeListActivity first = Screens.follow(splash, UserOwnThemeListActivity.class);
        assertEquals("Farm|", themeNames(first.findViewById(R.id.rvFrndPuzzle)));
        Screens.server("start");
        // The list is built directly rather than through the splash screen, so the theme can only
        // come from what the download stored.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UserOwnThemeListActivity.class);
        UserOwnThemeListActivity again = Robolectric.buildActivity(UserOwnThemeListActivity.class, intent).setup().visible().get();
        // The friend tab must be selected for rvFrndPuzzle to list friend themes.
        again.findViewById(R.id.rbFriendThemeTab).performClick();
        assertEquals("Farm|", themeNames(again.findViewById(R.id.rvFrndPuzzle)));
    }
}
