package com.garnera.wordsearchgame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.garnera.support.ApplicationStorage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The program's start as Android does it: the launcher intent opens SplashActivity inside
 * ApplicationStorage; the main looper runs until the dashboard is shown. Each activity reached is
 * printed and a screenshot of it written to target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartProgramTest {

    @Test
    public void launcherOpensSplashThenDashboardWithScores() throws Exception {
        Screens.server("start");
        // The first start fills the database from the bundled data in the background; the next start shows it.
        ApplicationStorage storage = (ApplicationStorage) Screens.launchWithPuzzles().getApplication();
        DashboardActivity dashboard = Screens.launch();
        String puzzles = storage.getDbHelper().getCompletedCount() + "/" + storage.getDbHelper().getPuzzleCount();
        TextView puzzleScore = dashboard.findViewById(R.id.tvScorePuzzle);
        for (int i = 0; i < 20 && !puzzles.contentEquals(puzzleScore.getText()); i++)
            Screens.idle(100);
        assertEquals(puzzles, puzzleScore.getText().toString());
        assertTrue(storage.getDbHelper().getPuzzleCount() > 0);
        Screens.reached(dashboard);
    }
}
