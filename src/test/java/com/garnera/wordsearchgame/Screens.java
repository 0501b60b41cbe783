package com.garnera.wordsearchgame;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import server.GameServerStub;

/** Test helper: runs the program as Android does, from the launcher intent, and follows the screens it starts. */
public final class Screens {
    private Screens() {}

    /** Starts the server stand-in with the replies of src/test/resources/server/{folder}. */
    public static GameServerStub server(String folder) throws Exception {
        return GameServerStub.start(new File("src/test/resources/server/" + folder));
    }

    /** Opens SplashActivity from the launcher intent and follows the started screens to the dashboard. */
    public static DashboardActivity launch() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().visible().get();
        reached(splash);
        return follow(splash, DashboardActivity.class);
    }

    /** Lets the main looper and the background threads run until `from` starts an activity of `type`, then opens it. */
    public static <T extends Activity> T follow(Activity from, Class<T> type) throws Exception {
        Activity current = from;
        for (int step = 0; step < 100 && !type.isInstance(current); step++) {
            idle(500);
            Intent next = shadowOf(current).getNextStartedActivity();
            if (next != null && next.getComponent() == null) {
                System.out.println("started outside the app: " + next);
            } else if (next != null) {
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
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Prints the screen reached and writes its screenshot to target/screens/. */
    public static void reached(Activity activity) throws Exception {
        System.out.println("reached " + activity.getClass().getSimpleName());
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth() > 0 ? root.getWidth() : 480, root.getHeight() > 0 ? root.getHeight() : 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, activity.getClass().getSimpleName() + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
