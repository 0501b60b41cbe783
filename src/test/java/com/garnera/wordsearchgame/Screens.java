/*
 * Runs the app the way Android does under Robolectric. server() points GameServerStub at a reply
 * folder, and launch() builds SplashActivity from the launcher intent. follow() keeps advancing
 * the main looper and opens whatever each screen starts until an activity of the wanted type
 * appears. All waiting goes through idle(), which sleeps real time for background threads before
 * advancing the looper. reached() prints and screenshots each screen that opens, and find() and
 * withText() search view trees depth first.
 */
package com.garnera.wordsearchgame;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garnera.support.ApplicationStorage;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.concurrent.Callable;

import server.GameServerStub;

/** Test helper: runs the program as Android does, from the launcher intent, and follows the screens it starts. */
public final class Screens {
    private Screens() {}

    /** Starts the server stand-in with the replies of src/test/resources/server/{folder}. */
    public static GameServerStub server(String folder) throws Exception {
        // The path is relative to the working directory, and the File is passed whether or not the
        // folder exists.
        return GameServerStub.start(new File("src/test/resources/server/" + folder));
    }

    /** Opens SplashActivity from the launcher intent and follows the started screens to the dashboard. */
    public static DashboardActivity launch() throws Exception {
        // The intent comes from the package manager, so the manifest's launcher entry decides
        // which activity it names.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().visible().get();
        reached(splash);
        return follow(splash, DashboardActivity.class);
    }

    /** Starts the program and waits until its first start has filled the database from the bundled data. */
    public static DashboardActivity launchWithPuzzles() throws Exception {
        DashboardActivity dashboard = launch();
        ApplicationStorage storage = (ApplicationStorage) dashboard.getApplication();
        // Polls the puzzle count at most 50 times with 100 ms of looper time each; if the count is
        // still zero, it returns anyway and leaves the caller to fail.
        for (int i = 0; i < 50 && storage.getDbHelper().getPuzzleCount() == 0; i++)
            idle(100);
        return dashboard;
    }

    /** Runs the looper until the condition holds, or fails after 12 s of looper time. */
    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // 60 rounds of 200 ms make the 12 s. Each round also sleeps 100 ms of real time inside
        // idle, so at least 6 s of wall time pass before the failure.
        for (int i = 0; i < 60; i++) {
            if (condition.call()) return;
            idle(200);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    /** The first view of the type in the tree under v, or null. */
    public static <T> T find(View v, Class<T> type) {
        // The root is tested before its children, then each child subtree in order, so the first
        // match in depth-first order wins.
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), type);
                if (t != null) return t;
            }
        return null;
    }

    /** The first TextView showing exactly the text in the tree under v, or null. */
    public static TextView withText(View v, String text) {
        // contentEquals compares characters against any CharSequence, including styled text. The
        // search order is the same as in find.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return (TextView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = withText(((ViewGroup) v).getChildAt(i), text);
                if (t != null) return t;
            }
        return null;
    }

    /** Lets the main looper and the background threads run until `from` starts an activity of `type`, then opens it. */
    public static <T extends Activity> T follow(Activity from, Class<T> type) throws Exception {
        Activity current = from;
        // Takes up to 100 steps of 500 ms of looper time. Each step takes at most one started
        // intent from the current screen and moves on to it when it names a component. If from is
        // already of the type, it is returned without idling.
        for (int step = 0; step < 100 && !type.isInstance(current); step++) {
            idle(500);
            Intent next = shadowOf(current).getNextStartedActivity();
            // An intent with no component is printed and skipped, and the loop keeps waiting on
            // the same screen.
            if (next != null && next.getComponent() == null) {
                System.out.println("started outside the app: " + next);
            } else if (next != null) {
                // The class is loaded by name from the intent, so every screen in the chain, not
                // only the target, is created, resumed, made visible and screenshotted.
                current = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                        .setup().visible().get();
                reached(current);
            }
        }
        if (!type.isInstance(current))
            throw new AssertionError(type.getSimpleName() + " not reached; last screen " + current.getClass().getSimpleName());
        return type.cast(current);
    }

    /** Gives the background threads 100 ms of real time, then runs the main looper `millis` forward. */
    public static void idle(long millis) throws InterruptedException {
        // Background threads run on wall time, which idleFor does not advance; the sleep lets them
        // post their results before the looper runs.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Prints the screen reached and writes its screenshot to target/screens/. */
    public static void reached(Activity activity) throws Exception {
        System.out.println("reached " + activity.getClass().getSimpleName());
        View root = activity.getWindow().getDecorView();
        // A decor view that has not been laid out has zero size, so 480 by 800 is used to still
        // get a bitmap.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth() > 0 ? root.getWidth() : 480, root.getHeight() > 0 ? root.getHeight() : 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        // The file is named after the activity class, so a later screen of the same class
        // overwrites the earlier screenshot.
        try (FileOutputStream out = new FileOutputStream(new File(dir, activity.getClass().getSimpleName() + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
