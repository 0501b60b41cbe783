/*
 * Drives the app under Robolectric from its dashboard and checks how each purchase path works with
 * the billing client's test hooks. The client records every launched flow and returns only the
 * purchases a test has put in its owned store. Each test fills or leaves that store, moves through
 * screens with the Screens helpers and clicks buy buttons. It then reads hint counts, purchase
 * flags and labels back from the activities. Order matters: a purchase placed in the store before
 * a click is what the app finds when that flow completes.
 */
package app.billing;

import static com.garnera.wordsearchgame.Screens.withText;
import static com.garnera.wordsearchgame.Screens.launchWithPuzzles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.applovin.mediation.ads.MaxAdView;
import com.garnera.wordsearchgame.DashboardActivity;
import com.garnera.wordsearchgame.LevelActivity;
import com.garnera.wordsearchgame.MainActivity;
import com.garnera.wordsearchgame.R;
import com.garnera.wordsearchgame.Screens;
import com.garnera.wordsearchgame.SettingsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import server.GameServerStub;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Billing through the Play Billing stand-in (unpaid unless the test's own call puts a purchase in the store): every
 * buy button from the program's start, a bought hint pack, the level unlock, a timed ad-free period.
 */
@RunWith(RobolectricTestRunner.class)
public class BillingTest {

    /**
     * Runs before each test. Passing null for both product types leaves no owned purchases, so any
     * purchase a flow finds was put there by that test's own call.
     */
    @Before
    public void emptyStore() {
        BillingClient.setOwnedPurchasesForTest("inapp", null);
        BillingClient.setOwnedPurchasesForTest("subs", null);
    }

    /**
     * Builds a completed purchase with an empty signature. The token is built from the sku, so
     * fiftyhints gives token-fiftyhints and each product has its own token. In these tests the app
     * credits state 1, unlike the state 2 used later for the pending case.
     */
    private static Purchase purchase(String sku) throws Exception {
        return new Purchase("{\"productId\":\"" + sku + "\",\"purchaseToken\":\"token-" + sku + "\",\"purchaseState\":1}", "");
    }

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }
    /** Dashboard → Play → the theme list. */
    private static MainActivity themeList(DashboardActivity dashboard) throws Exception {
        dashboard.findViewById(R.id.ivCenterPlay).performClick();
        MainActivity main = Screens.follow(dashboard, MainActivity.class);
        // Waits for the list to load. The loop below drains every started intent, so later
        // getNextStartedActivity checks see only what the test's own clicks start.
        Screens.idle(1000);
        while (shadowOf(main).getNextStartedActivity() != null) ; // the first install's own board is not followed
        return main;
    }
    /** Clicks the hint panel's buy button that shows `text`. */
    private static void buyHints(MainActivity main, String text) throws Exception {
        // The search runs only under the hint panel, and the label must match the button text. A
        // missing button fails with that label as the message.
        TextView button = withText(main.findViewById(R.id.llhintView), text);
        assertNotNull(text, button);
        button.performClick();
        // Idling lets the billing flow and its callbacks finish before the next click or
        // assertion.
        Screens.idle(300);
    }

    /** Taps the EASY tile of theme row `group` in the theme list, as the list binds it. */
    private static void tapEasy(MainActivity main, int group) throws Exception {
        ExpandableListView list = main.findViewById(R.id.themeList);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        // Builds the row straight from the adapter with no convertView, so the click runs the
        // listeners the adapter binds without the list being laid out. Group 1 is the second
        // theme.
        View row = adapter.getChildView(group, 0, false, null, list);
        row.findViewById(R.id.llLevel2Container).performClick();
        Screens.idle(300);
    }

    private static Dialog clickDialog(int buttonId) throws Exception {
        // Acts on whichever dialog opened last, so it must follow the click that shows the dialog.
        // The dialog is returned so callers can check whether it closed.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        dialog.findViewById(buttonId).performClick();
        Screens.idle(300);
        return dialog;
    }

    @Test
    public void everyBuyButtonReachesTheStandInAndTheAppStaysUnpaid() throws Exception {
        Screens.server("billing"); // a premium story in the catalogue
        // The free hint was taken a minute ago, so the hint panel offers the three hint packs.
        app().getSharedPreferences("Date", 0).edit().putLong("Last_Date", System.currentTimeMillis() - 60000).commit();
        // Launched flows pile up across tests, so only the part after this count is compared at
        // the end.
        int before = BillingClient.getLaunchedFlowsForTest().size();
        DashboardActivity dashboard = launchWithPuzzles();
        assertTrue(((ViewGroup) dashboard.findViewById(R.id.rlAdLayout)).getChildAt(0) instanceof MaxAdView); // ads on
        MainActivity main = themeList(dashboard);
        // Taken before any buy click. The final check expects the same count, because the empty
        // store returns no purchase.
        int hints = main.getHintCount();
        buyHints(main, "50 hints");
        buyHints(main, "100 hints");
        buyHints(main, "200 hints");
        tapEasy(main, 1);
        clickDialog(R.id.llBtnNo); // UNLOCK ANYWAYS on the locked level
        // The dialog closes after the unlock click even though nothing was paid; the level stays
        // locked, as the end of the test checks.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        dashboard.findViewById(R.id.llStory).performClick();
        MainActivity stories = Screens.follow(dashboard, MainActivity.class);
        RecyclerView list = stories.findViewById(R.id.lvStoryPuzzle);
        // A RecyclerView binds no rows until it is measured and laid out. The loop idles and lays
        // it out at a fixed 480 by 800 size, up to 50 times (about ten seconds of idling), until a
        // story row exists.
        for (int i = 0; i < 50 && list.getChildCount() == 0; i++) {
            Screens.idle(200);
            list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 480, 800);
        }
        // Row 0 is the premium story. Its Yes button starts the same level-unlock product as the
        // theme list, which is why wordsearch_unlock_levels appears twice below.
        list.getChildAt(0).findViewById(R.id.rlMain).performClick();
        clickDialog(R.id.llBtnYes); // Unlock the premium story

        dashboard.findViewById(R.id.ivActionSetting).performClick();
        SettingsActivity settings = Screens.follow(dashboard, SettingsActivity.class);
        // Each ad-free option sits behind the Block Ads row, so the row is clicked again before
        // every option. This gives the week, month and three-month products in that order.
        for (int id : new int[]{R.id.tvOptPurchase1, R.id.tvOptPurchase2, R.id.tvOptPurchase3}) {
            settings.findViewById(R.id.rlBlockAds).performClick();
            Screens.idle(300);
            settings.findViewById(id).performClick();
            Screens.idle(300);
        }

        List<String> launched = BillingClient.getLaunchedFlowsForTest();
        // Compares the new flows in click order: the three hint packs, the unlock from the theme
        // list, the unlock from the story, then the three ad-free periods.
        assertEquals(Arrays.asList("comrjswordsearchgame_fiftyhints", "comrjswordsearchgame_hundredhints",
                "comrjswordsearchgame_twohundredhints", "wordsearch_unlock_levels", "wordsearch_unlock_levels",
                "comrjswordsearchgame_adfreeoneweek", "comrjswordsearchgame_adfreeonemonth",
                "comrjswordsearchgame_adfreethreemonths"), launched.subList(before, launched.size()));
        // Unpaid: no hints added, nothing unlocked, ads still on; the screens go on working.
        assertEquals(hints, settings.getHintCount());
        assertFalse(settings.isLevelPurchased());
        assertFalse(settings.isAdsPurchased());
        // Inactive is the label shown while no ad-free period has been bought.
        assertEquals("Inactive", ((TextView) settings.findViewById(R.id.tvBlockAdsTxt)).getText().toString());
        // Tapping the same tile again must show the locked-level dialog once more.
        tapEasy(main, 1);
        assertTrue(ShadowDialog.getLatestDialog().isShowing()); // still locked
    }

    @Test
    public void boughtHintPacksAreCreditedOnceAndConsumedAndAPendingOneStopsTheNext() throws Exception {
        Screens.server("start");
        // Sets the last free hint one minute back, as in the first test, so the panel shows the
        // paid packs.
        app().getSharedPreferences("Date", 0).edit().putLong("Last_Date", System.currentTimeMillis() - 60000).commit();
        // A pack bought earlier and not yet consumed is restored at the start, silently.
        BillingClient.setOwnedPurchasesForTest("inapp", Collections.singletonList(purchase("comrjswordsearchgame_hundredhints")));
        MainActivity main = themeList(launchWithPuzzles());
        assertEquals(15 + 100, main.getHintCount()); // the first start's 15 hints and the restored pack

        // Set just before the click, so the completed flow finds this pack and adds 50: 115 + 50 =
        // 165.
        BillingClient.setOwnedPurchasesForTest("inapp", Collections.singletonList(purchase("comrjswordsearchgame_fiftyhints")));
        buyHints(main, "50 hints");
        assertEquals(165, main.getHintCount());
        assertTrue(ShadowDialog.getLatestDialog().isShowing()); // the hints-earned dialog
        ShadowDialog.getLatestDialog().dismiss();
        buyHints(main, "50 hints"); // consumed: buying again gets nothing from the unpaid store
        assertEquals(165, main.getHintCount());
        // A purchase still pending in the store stops the next one with its message.
        BillingClient.setOwnedPurchasesForTest("inapp", Collections.singletonList(new Purchase(
                "{\"productId\":\"comrjswordsearchgame_twohundredhints\",\"purchaseToken\":\"p\",\"purchaseState\":2}", "")));
        // The store now holds a purchase in state 2. The app refuses the new buy, adds nothing,
        // and shows the pending message from its own string resource.
        buyHints(main, "200 hints");
        assertEquals(165, main.getHintCount());
        // The message is searched anywhere in the dialog's decor view, not in a fixed view id.
        assertNotNull(withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), main.getString(R.string.your_last_purchase_is_pending)));
    }

    @Test
    public void boughtLevelUnlockOpensTheLockedLevel() throws Exception {
        Screens.server("start");
        MainActivity main = themeList(launchWithPuzzles());
        // Placed before the click, so the unlock flow started from the locked-level dialog
        // completes with this purchase.
        BillingClient.setOwnedPurchasesForTest("inapp", Collections.singletonList(purchase("wordsearch_unlock_levels")));
        tapEasy(main, 1);
        clickDialog(R.id.llBtnNo); // UNLOCK ANYWAYS
        assertTrue(main.isLevelPurchased());
        // The purchase restarts the app from its launcher intent; the theme list then opens the level.
        MainActivity again = themeList(Screens.follow(main, DashboardActivity.class));
        tapEasy(again, 1);
        LevelActivity level = Screens.follow(again, LevelActivity.class);
        assertEquals("1|1", level.getIntent().getStringExtra("info")); // the EASY level of the second theme
        // Once the unlock is recorded, both the EASY and the CHAMP statuses read In-Progress
        // rather than Locked.
        assertEquals("In-Progress", ((TextView) level.findViewById(R.id.tvStatusEasy)).getText().toString());
        assertEquals("In-Progress", ((TextView) level.findViewById(R.id.tvStatusChamp)).getText().toString());
    }

    @Test
    public void boughtAdFreeMonthIsVerifiedWithTheServerAndHidesTheBanner() throws Exception {
        GameServerStub server = Screens.server("adfree-bought"); // storeadstime: the period runs to 2100
        DashboardActivity dashboard = launchWithPuzzles();
        dashboard.findViewById(R.id.ivActionSetting).performClick();
        SettingsActivity settings = Screens.follow(dashboard, SettingsActivity.class);
        // Put in the store after Settings opens and before the month option is clicked, so it is
        // the purchase that flow returns.
        BillingClient.setOwnedPurchasesForTest("inapp", Collections.singletonList(purchase("comrjswordsearchgame_adfreeonemonth")));
        settings.findViewById(R.id.rlBlockAds).performClick();
        Screens.idle(300);
        settings.findViewById(R.id.tvOptPurchase2).performClick();
        Screens.idle(1000);
        // The request log holds each request body; the app must have sent the period to the server
        // with the storeadstime action.
        assertTrue(server.requests.toString().contains("\"action\":\"storeadstime\""));
        assertEquals("Active till 01-Jan-00", ((TextView) settings.findViewById(R.id.tvBlockAdsTxt)).getText().toString());
        assertTrue(settings.isAdsPurchased());
        // Consumed: the store holds nothing more, so buying it again gets nothing to verify.
        settings.findViewById(R.id.rlBlockAds).performClick();
        Screens.idle(300);
        settings.findViewById(R.id.tvOptPurchase2).performClick();
        Screens.idle(1000);
        // Splitting the log on the action name gives one more piece than there are occurrences.
        // Length minus one therefore counts the storeadstime requests, and exactly one means the
        // second buy sent nothing.
        assertEquals(1, server.requests.toString().split("\"storeadstime\"").length - 1);
        // The next dashboard shows no banner.
        DashboardActivity next = Screens.launch();
        Screens.idle(1000);
        // An ad container with no children means no banner view was added.
        assertEquals(0, ((ViewGroup) next.findViewById(R.id.rlAdLayout)).getChildCount());
    }
}
