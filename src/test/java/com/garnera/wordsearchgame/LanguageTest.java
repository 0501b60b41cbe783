/*
 * Drives the language picker along both of its paths. From the dashboard's first prompt, choosing
 * French finishes the dashboard, and the next started intent rebuilds it in French. From the
 * settings row, the choice asks ProcessPhoenix for a restart, and the test replays the saved
 * restart intent through SplashActivity. Both paths share chooseFrench, which needs the picker
 * already open on the given screen and checks both preference stores it writes.
 */
package com.garnera.wordsearchgame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import app.core.prefs.PrefsHelper;

/** The language picker: the dashboard's first prompt and the settings row. */
@RunWith(RobolectricTestRunner.class)
public class LanguageTest {

    /**
     * Needs the bottom picker (rlBottomDialogView) already shown on the screen. It clicks the row
     * whose text is the localized French label and confirms with llBtnProceed. After 300 ms of
     * looper time it checks that the code "fr" went to the APP_PROPERTY file and that the display
     * name went to PrefsHelper's swrd_lang key.
     */
    static void chooseFrench(Activity screen) throws Exception {
        View picker = screen.findViewById(R.id.rlBottomDialogView);
        SettingsTest.textView(picker, screen.getString(R.string.lang_french)).performClick();
        picker.findViewById(R.id.llBtnProceed).performClick();
        Screens.idle(300);
        assertEquals("fr", screen.getSharedPreferences("APP_PROPERTY", Context.MODE_PRIVATE).getString("LOCALE_LANGUAGE", null));
        assertEquals("Français", PrefsHelper.getString(screen, "swrd_lang", null));
    }

    /**
     * Casts the found view to TextView, so an id that is absent gives a NullPointerException and
     * an id on another kind of view gives a ClassCastException.
     */
    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void dashboardPromptSavesFrenchAndReopensInFrench() throws Exception {
        Screens.server("settings");
        DashboardActivity dashboard = Screens.launch();
        chooseFrench(dashboard);
        // On this path the choice finishes the dashboard and starts a fresh one, and building that
        // intent shows whether the new locale took hold.
        assertTrue(dashboard.isFinishing());
        Intent again = shadowOf(dashboard).getNextStartedActivity();
        DashboardActivity french = Robolectric.buildActivity(DashboardActivity.class, again).setup().visible().get();
        Screens.idle(500);
        assertEquals("fr", french.getResources().getConfiguration().getLocales().get(0).getLanguage());
        assertEquals("Jouer", french.getString(R.string.label_play));
        assertNull("the language prompt is not asked again", french.findViewById(R.id.llBtnProceed));
        french.findViewById(R.id.ivCenterPlay).performClick();
        MainActivity main = Screens.follow(french, MainActivity.class);
        Screens.idle(1000);
        assertEquals(View.VISIBLE, main.findViewById(R.id.rlSWRDContainer).getVisibility());
        androidx.recyclerview.widget.RecyclerView list = main.findViewById(R.id.rvSWRDPuzzle);
        // Polls up to 20 rounds until the adapter exists and holds rows: each round is 200 ms of
        // looper time plus the 100 ms real sleep inside idle.
        for (int i = 0; i < 20 && (list.getAdapter() == null || list.getAdapter().getItemCount() == 0); i++)
            Screens.idle(200);
        // The settings reply folder is expected to yield exactly two rows.
        assertEquals(2, list.getAdapter().getItemCount());
        Screens.reached(main);
    }

    @Test
    public void settingsRowRestartsTheAppInFrench() throws Exception {
        Screens.server("settings");
        DashboardActivity dashboard = Screens.launch();
        dashboard.findViewById(R.id.ivActionSetting).performClick();
        SettingsActivity settings = Screens.follow(dashboard, SettingsActivity.class);
        Screens.idle(500);
        settings.findViewById(R.id.rlLanguage).performClick();
        Screens.idle(300);
        chooseFrench(settings);
        // On this path no dashboard is started directly. The application's next started intent
        // names ProcessPhoenix's activity and carries the intents to replay in the
        // phoenix_restart_intents extra.
        Intent rebirth = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("com.jakewharton.processphoenix.ProcessPhoenix", rebirth.getComponent().getClassName());
        ArrayList<Intent> restart = rebirth.getParcelableArrayListExtra("phoenix_restart_intents");
        // Building SplashActivity from the first saved intent replays the restart in this test
        // process and follows it on to the dashboard.
        Activity splash = Robolectric.buildActivity(SplashActivity.class, restart.get(0)).setup().visible().get();
        DashboardActivity french = Screens.follow(splash, DashboardActivity.class);
        french.findViewById(R.id.ivActionSetting).performClick();
        SettingsActivity frenchSettings = Screens.follow(french, SettingsActivity.class);
        Screens.idle(500);
        assertEquals("Musique de fond", text(frenchSettings, R.id.tvBGSoundPropertyMainTxt));
        // The row shows the lowercase name, unlike the capitalized value chooseFrench found stored
        // under swrd_lang.
        assertEquals("français", text(frenchSettings, R.id.tvLanguage));
    }
}
