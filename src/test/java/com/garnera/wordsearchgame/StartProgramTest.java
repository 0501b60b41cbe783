/*
 * Starts the program from the launcher with the "start" server data and checks the dashboard it
 * reaches. The score card must show completed and total puzzles matching the database counts, and
 * one recorded request must carry the version name.
 */
package com.garnera.wordsearchgame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.garnera.support.ApplicationStorage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import server.GameServerStub;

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
        // The returned server keeps the request bodies it received; the test reads them at the
        // end.
        GameServerStub server = Screens.server("start");
        // A new user's first start: the bundled data fills the database behind the dashboard, whose card then shows it.
        DashboardActivity dashboard = Screens.launch();
        ApplicationStorage storage = (ApplicationStorage) dashboard.getApplication();
        TextView puzzleScore = dashboard.findViewById(R.id.tvScorePuzzle);
        // Waits until the card reads 0/60, then checks that the same text is built from the
        // completed and total counts in the database, so the card and the data agree.
        Screens.waitFor("the bundled puzzles on the score card", () -> "0/60".contentEquals(puzzleScore.getText()));
        assertEquals(storage.getDbHelper().getCompletedCount() + "/" + storage.getDbHelper().getPuzzleCount(), puzzleScore.getText().toString());
        // The requests carry the manifest's versionName.
        assertTrue(server.requests.toString(), server.requests.stream().anyMatch(r -> r.contains("\"ver\":\"1.0\"")));
        Screens.reached(dashboard);
    }
}
