/*
 * Robolectric tests that launch the dashboard against a stubbed game server and drive its
 * secondary features end to end: theme download, invites, rating and support intents, the friends
 * tab, Google sign-in, first-run permission and tutorial prompts, the exit prompt, push
 * notifications and install referrals. Each test prepares the server stub first, then launches the
 * dashboard, then clicks views and waits for asynchronous results with waitFor or Screens.idle.
 * The private helpers find the newest dialog that has a body text, read that text, take the next
 * started activity and unwrap chooser intents. Static test accounts for Facebook and Google are
 * reset after every test.
 */
package com.garnera.wordsearchgame;

import static com.garnera.wordsearchgame.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import android.preference.PreferenceManager;

import com.facebook.FacebookHandler;
import com.garnera.UserTheme.UserOwnThemeListActivity;
import com.garnera.gcm.MyGcmListenerService;
import com.garnera.gcm.MyInstanceIDListenerService;
import com.garnera.gcm.RegistrationIntentService;
import com.garnera.part.ConfirmDialog;
import com.garnera.part.LoadingDialog;
import com.garnera.support.ApplicationStorage;
import com.google.android.finsky.externalreferrer.IGetInstallReferrerService;
import com.google.android.gms.auth.api.signin.GoogleSignIn;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import app.board.Theme;
import app.core.AppConfig;
import app.core.StringDecoder;
import app.network.ApiClient;
import server.GameServerStub;

/** Issue 11: the dashboard's extra jobs, each from the program's start (Screens.launch(); NATIVE for its screenshots). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DashboardExtrasTest {

    /**
     * Both handlers are set through static test hooks, so without this reset a signed-in user from
     * one test would still be signed in when the next test launches the dashboard.
     */
    @After
    public void signOut() {
        FacebookHandler.setUserForTest(null, null);
        GoogleSignIn.setAccountForTest(null, null, null);
    }
    /** The latest showing dialog of the type that has a body text (others, like the loading spinner, may be above it). */
    private static <T extends Dialog> T shown(Class<T> type) {
        // Robolectric's list of shown dialogs is in showing order, so walking it from the end
        // returns the most recently shown match first.
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        // A dialog counts only if it is of the asked type, is still showing and has the body text
        // view, so a spinner shown later or a dismissed prompt is skipped.
        for (int i = dialogs.size() - 1; i >= 0; i--)
            if (type.isInstance(dialogs.get(i)) && dialogs.get(i).isShowing() && dialogs.get(i).findViewById(R.id.tvBodySubTxt) != null)
                return type.cast(dialogs.get(i));
        // Null tells the caller nothing matched yet; callers either poll on it with waitFor or
        // assert it is not null.
        return null;
    }

    /**
     * Narrows the search to ConfirmDialog, the Yes/No prompt type used for download results, exit,
     * permission and bonus messages.
     */
    private static ConfirmDialog confirmDialog() {
        return shown(ConfirmDialog.class);
    }

    /**
     * Only safe on a dialog returned by shown(), which guarantees the tvBodySubTxt view exists.
     */
    private static String dialogText(Dialog d) {
        return ((TextView) d.findViewById(R.id.tvBodySubTxt)).getText().toString();
    }

    /**
     * A one-element array lets the lambda store the intent, because a captured local must be
     * effectively final. getNextStartedActivity removes the intent it returns, so repeated calls
     * walk the started activities in order, and waitFor keeps polling until one appears.
     */
    private static Intent nextStarted(Activity a) throws Exception {
        Intent[] next = new Intent[1];
        waitFor("a started activity", () -> (next[0] = shadowOf(a).getNextStartedActivity()) != null);
        return next[0];
    }

    /** The chooser's target intent, or the intent itself. */
    private static Intent target(Intent started) {
        // A chooser intent carries the real share or mail intent in EXTRA_INTENT; a plain started
        // intent has no such extra and is returned as is.
        Intent inner = started.getParcelableExtra(Intent.EXTRA_INTENT);
        return inner != null ? inner : started;
    }

    @Test
    public void downloadButtonImportsServedThemeIntoThemeList() throws Exception {
        GameServerStub server = Screens.server("dashboard");
        DashboardActivity dashboard = Screens.launch();
        ApplicationStorage storage = (ApplicationStorage) dashboard.getApplication();
        // The download prompt is checked only once the database holds the bundled puzzles, so the
        // later theme id check is against a filled store.
        waitFor("bundled themes", () -> storage.getDbHelper().getPuzzleCount() > 0);
        View button = dashboard.findViewById(R.id.llPuzzleDownloadBtn);
        // Both the visible prompt and an enabled button are required before clicking, since
        // clicking a disabled view would do nothing.
        waitFor("the download prompt", () -> dashboard.findViewById(R.id.view_download_puzzles).getVisibility() == View.VISIBLE && button.isEnabled());
        assertEquals(dashboard.getString(R.string.download_new_puzzles), ((TextView) dashboard.findViewById(R.id.tvScoreTitle2)).getText().toString());
        Screens.reached(dashboard);

        button.performClick();
        // The result dialog is matched by the added-puzzle text, so an earlier confirm dialog on
        // screen does not end the wait.
        waitFor("the download result", () -> confirmDialog() != null && dialogText(confirmDialog()).contains(dashboard.getString(R.string.txt_new_puzzle_added_1)));
        assertTrue(server.requests.toString().contains("\"action\":\"getgames\""));
        // The stub's getgames reply must have been saved as theme id 4 by the time the result
        // dialog shows.
        assertTrue(storage.getDbHelper().getThemeIds().contains("4"));
        // Closing the result dialog first lets the puzzle button's click reach the dashboard.
        confirmDialog().findViewById(R.id.llBtnYes).performClick();

        dashboard.findViewById(R.id.llPuzzle).performClick();
        MainActivity main = Screens.follow(dashboard, MainActivity.class);
        ExpandableListView list = main.findViewById(R.id.themeList);
        // The adapter can still be null or empty right after MainActivity starts, hence the null
        // check inside the loop condition and the polling.
        waitFor("Planets in the theme list", () -> {
            ExpandableListAdapter adapter = list.getExpandableListAdapter();
            for (int i = 0; adapter != null && i < adapter.getGroupCount(); i++)
                if ("Planets".equals(((Theme) adapter.getGroup(i)).name)) return true;
            return false;
        });
    }

    @Test
    public void failedDownloadLeavesButtonUsable() throws Exception {
        // This stub setup answers getgames with no games, so the download ends without adding
        // anything.
        GameServerStub server = Screens.server("dashboard-nogames");
        DashboardActivity dashboard = Screens.launch();
        View button = dashboard.findViewById(R.id.llPuzzleDownloadBtn);
        waitFor("the download prompt", () -> dashboard.findViewById(R.id.view_download_puzzles).getVisibility() == View.VISIBLE);
        button.performClick();
        // The reply counts as handled once the request was sent and no progress dialog is on top
        // and showing.
        waitFor("the getgames reply", () -> server.requests.toString().contains("\"action\":\"getgames\"") && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing()));
        // Extra idle time lets any work queued after the reply run before clickability is checked.
        Screens.idle(500);
        assertTrue("the download button can be tapped again", button.isClickable());
    }

    @Test
    public void inviteSharesLinkThenServedReferralCode() throws Exception {
        GameServerStub server = Screens.server("dashboard");
        DashboardActivity dashboard = Screens.launch();
        // Activities started during launch are dropped so nextStarted returns the share intent.
        shadowOf(dashboard).clearNextStartedActivities();

        dashboard.findViewById(R.id.ivActionShare).performClick();
        // The idle lets the share panel open before its invite button is tapped.
        Screens.idle(500);
        dashboard.findViewById(R.id.llBtnInvite).performClick();
        String first = target(nextStarted(dashboard)).getStringExtra(Intent.EXTRA_TEXT);
        // No referral code is stored yet, so the first share text ends with the bare site link.
        assertTrue(first, first.endsWith(" https://www.puzzlehub.example"));
        // The code is the pin id from the stub's iphonepin_insert reply, kept in default shared
        // preferences under app_invited_referrer_code.
        waitFor("the served pin id", () -> "PIN42".equals(PreferenceManager.getDefaultSharedPreferences(dashboard).getString("app_invited_referrer_code", "")));
        assertTrue(server.requests.toString().contains("\"action\":\"iphonepin_insert\""));

        dashboard.findViewById(R.id.ivActionShare).performClick();
        Screens.idle(500);
        dashboard.findViewById(R.id.llBtnInvite).performClick();
        String second = target(nextStarted(dashboard)).getStringExtra(Intent.EXTRA_TEXT);
        // With the code stored, the second share appends it as a ref query parameter to the same
        // link.
        assertTrue(second, second.endsWith("https://www.puzzlehub.example/?ref=PIN42"));
    }

    @Test
    public void heartPopupAndFeedbackStartTheirIntents() throws Exception {
        Screens.server("dashboard");
        DashboardActivity dashboard = Screens.launch();
        shadowOf(dashboard).clearNextStartedActivities();

        // The heart icon opens the rating popup, and its review button starts a VIEW intent at the
        // app's store page.
        dashboard.findViewById(R.id.ivActionFav).performClick();
        dashboard.findViewById(R.id.tvBtnReview).performClick();
        Intent rate = nextStarted(dashboard);
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.garnera.wordsearchgame", rate.getDataString());

        // Waiting a second lets the first popup's work finish before the heart is tapped again.
        Screens.idle(1000);
        dashboard.findViewById(R.id.ivActionFav).performClick();
        dashboard.findViewById(R.id.ivBtnTwitter).performClick();
        Intent tweet = nextStarted(dashboard);
        // The other popup button starts a VIEW intent whose data is a tweet-compose URL.
        assertTrue(tweet.getDataString(), tweet.getDataString().startsWith("https://twitter.com/intent/tweet?"));

        dashboard.findViewById(R.id.llSupport).performClick();
        // Support goes through a chooser, so the mail intent is unwrapped before its type and
        // recipient are checked.
        Intent mail = target(nextStarted(dashboard));
        assertEquals("message/rfc822", mail.getType());
        assertEquals("support@puzzlehub.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    @Test
    public void friendsTabShowsLoginPromptUntilFacebookUser() throws Exception {
        GameServerStub server = Screens.server("dashboard");
        DashboardActivity dashboard = Screens.launch();
        dashboard.findViewById(R.id.ivActionFB).performClick();
        View signedOut = dashboard.findViewById(R.id.rlFriendTabContainerSignout);
        assertEquals(View.VISIBLE, signedOut.getVisibility());
        dashboard.findViewById(R.id.ivFriendSignin).performClick();
        // With no Facebook user, tapping sign-in leaves the signed-out panel showing.
        assertEquals(View.VISIBLE, signedOut.getVisibility());

        FacebookHandler.setUserForTest("1001", "Ann");
        TextView total = dashboard.findViewById(R.id.tvScoreTop);
        // Emptying the score text lets the later wait detect that the sync rewrote the score card.
        total.setText("");
        dashboard.findViewById(R.id.ivFriendSignin).performClick();
        Screens.idle(500);
        assertEquals(View.GONE, signedOut.getVisibility());
        assertEquals(View.VISIBLE, dashboard.findViewById(R.id.rlFriendTabContainerSignin).getVisibility());
        // Signing in syncs the scores behind a spinner; a reply with no games still ends the sync, which refreshes
        // the score card, and the spinner goes away.
        waitFor("the score sync", () -> server.requests.toString().contains("\"action\":\"updategames\""));
        waitFor("the refreshed score", () -> total.getText().length() > 0);
        Screens.idle(1000);
        // Each LoadingDialog ever shown must be closed by now; other dialog types are not checked.
        for (Dialog d : ShadowDialog.getShownDialogs())
            assertTrue(d + " still showing", !(d instanceof LoadingDialog) || !d.isShowing());
    }

    @Test
    public void oneClientSendsEachNewRequest() throws Exception {
        GameServerStub server = Screens.server("dashboard");
        // getInstance returns the shared client, and the loop sends two actions through it one
        // after the other.
        ApiClient client = ApiClient.getInstance();
        for (String action : new String[] {"first", "second"}) {
            client.send("https://www.puzzlehub.example/engine/en/index.php", new JSONObject().put("action", action),
                    RuntimeEnvironment.getApplication());
            // Each action is waited for before the next is sent, so the second send is checked
            // after the first one completed.
            waitFor(action, () -> server.requests.toString().contains("\"action\":\"" + action + "\""));
        }
    }

    @Test
    public void achievementsAndLeaderboardAskSignInThenOpen() throws Exception {
        Screens.server("dashboard");
        DashboardActivity dashboard = Screens.launch();
        shadowOf(dashboard).clearNextStartedActivities();

        // With no Google account, the leaderboard icon starts the GOOGLE_SIGN_IN intent instead of
        // the leaderboard.
        dashboard.findViewById(R.id.ivActionLB).performClick();
        Intent signIn = nextStarted(dashboard);
        assertEquals("com.google.android.gms.auth.GOOGLE_SIGN_IN", signIn.getAction());

        // The user picks the device's account on the sign-in screen: the leaderboard opens.
        GoogleSignIn.setAccountForTest("Ann", "ann@example.com", "token");
        // receiveResult hands the sign-in intent's OK result back to the dashboard as an activity
        // result.
        shadowOf(dashboard).receiveResult(signIn, Activity.RESULT_OK, new Intent());
        assertEquals("com.google.android.gms.games.VIEW_LEADERBOARD", nextStarted(dashboard).getAction());
        // A successful sign-in also stores IS_AUTO_SIGN_IN as true.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(dashboard).getBoolean("IS_AUTO_SIGN_IN", false));

        dashboard.findViewById(R.id.ivActionAcv).performClick();
        // Once signed in, achievements open directly with no second sign-in intent.
        assertEquals("com.google.android.gms.games.SHOW_ACHIEVEMENTS", nextStarted(dashboard).getAction());
    }

    @Test
    public void firstRunAsksNotificationsThenOffersTutorialAfterLanguage() throws Exception {
        Screens.server("dashboard");
        DashboardActivity dashboard = Screens.launch();
        // On first launch the dashboard itself requests POST_NOTIFICATIONS, with request code 57.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(dashboard).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(57, shadowOf(dashboard).getLastRequestedPermission().requestCode);
        // The intents started before the prompt is closed are dropped, so nextStarted returns the
        // tutorial.
        shadowOf(dashboard).clearNextStartedActivities();

        // Closing the first-run language prompt keeps English and offers the tutorial.
        dashboard.findViewById(R.id.rlBottomDialogView).performClick();
        // The idle lets the tutorial offer show before its button is tapped.
        Screens.idle(500);
        dashboard.findViewById(R.id.llBtnTutorial).performClick();
        Intent tutorial = nextStarted(dashboard);
        assertEquals(TutorialActivity.class.getName(), tutorial.getComponent().getClassName());
        // Starting the tutorial clears show_tutorial, which defaults to true when absent.
        assertTrue(!PreferenceManager.getDefaultSharedPreferences(dashboard).getBoolean("show_tutorial", true));
    }

    @Test
    public void notificationPermissionExplainedFirstWhenAndroidAsksRationale() throws Exception {
        Screens.server("dashboard");
        // The rationale flag has to be set before launch, because the dashboard decides at startup
        // whether to explain first.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS, true);
        DashboardActivity dashboard = Screens.launch();
        ConfirmDialog why = confirmDialog();
        assertNotNull(why);
        assertEquals(dashboard.getString(R.string.notification_dialog_desc), dialogText(why));
        // While the explanation is showing, no permission request has been made.
        assertEquals(null, shadowOf(dashboard).getLastRequestedPermission());
        why.findViewById(R.id.llBtnYes).performClick();
        // Agreeing makes the request with the same code 57 as the direct first-run path.
        assertEquals(57, shadowOf(dashboard).getLastRequestedPermission().requestCode);
    }

    @Test
    public void backAsksExitConfirmation() throws Exception {
        Screens.server("dashboard");
        DashboardActivity dashboard = Screens.launch();
        // Closing the language prompt and pressing its finish button clears the first-run dialogs,
        // and the idle lets them go, so the back key meets the exit prompt alone.
        dashboard.findViewById(R.id.rlBottomDialogView).performClick();
        dashboard.findViewById(R.id.llBtnFinish).performClick();
        Screens.idle(1000);

        // onKeyUp is called directly with a back key event.
        dashboard.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        ConfirmDialog exit = confirmDialog();
        assertNotNull(exit);
        assertEquals(dashboard.getString(R.string.app_exit_confirmation_txt), dialogText(exit));
        exit.findViewById(R.id.llBtnNo).performClick();
        // Answering No leaves the dashboard running.
        assertTrue(!dashboard.isFinishing());

        dashboard.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        confirmDialog().findViewById(R.id.llBtnYes).performClick();
        // Answering Yes makes the dashboard finish.
        assertTrue(dashboard.isFinishing());
    }

    @Test
    public void pushPayloadPostsNotificationAndItsPopupOpensScreen() throws Exception {
        Screens.server("dashboard");
        Context app = RuntimeEnvironment.getApplication();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Bundle data = new Bundle();
        data.putString("message", "{\"rjspush\":true,\"action\":\"app\",\"params\":{\"notification_bar_text\":\"New puzzles\","
                + "\"title\":\"Hello\",\"body\":\"See your settings\",\"ok_button\":\"Open\",\"popup_action\":\"settings\"}}");
        // Notifications switched off in the settings: nothing is posted.
        app.getSharedPreferences(AppConfig.PrefKey.APP_PROPERTY.name(), 0).edit().putBoolean(AppConfig.PrefKey.NOTIFICATION.name(), false).commit();
        // setupService creates the listener service, and the message is delivered to it on the
        // global topic.
        Robolectric.setupService(MyGcmListenerService.class).onMessageReceived("/topics/global", data);
        Screens.idle(500);
        // The idle above gives any posting time to run, so zero here means the NOTIFICATION
        // setting suppressed it.
        assertEquals(0, shadowOf(nm).getAllNotifications().size());
        app.getSharedPreferences(AppConfig.PrefKey.APP_PROPERTY.name(), 0).edit().putBoolean(AppConfig.PrefKey.NOTIFICATION.name(), true).commit();
        Bundle link = new Bundle();
        // An action of url sends a browser_url to open instead of a popup.
        link.putString("message", "{\"rjspush\":true,\"action\":\"url\",\"params\":{\"notification_bar_text\":\"Tips\",\"browser_url\":\"https://www.puzzlehub.example/tips\"}}");
        Robolectric.setupService(MyGcmListenerService.class).onMessageReceived("/topics/global", link);
        waitFor("the link notification", () -> shadowOf(nm).getAllNotifications().size() == 1);
        // The notification's content intent is a VIEW intent at the pushed URL.
        Intent open = shadowOf(shadowOf(nm).getAllNotifications().get(0).contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("https://www.puzzlehub.example/tips", open.getDataString());
        Robolectric.setupService(MyGcmListenerService.class).onMessageReceived("/topics/global", data);
        // The app-popup message sent again now posts, making two notifications.
        waitFor("the popup notification", () -> shadowOf(nm).getAllNotifications().size() == 2);

        DashboardActivity dashboard = Screens.launch();
        // Dialog.class matches any dialog type with a body text, since the push popup may not be a
        // ConfirmDialog.
        Dialog popup = shown(Dialog.class);
        assertEquals("See your settings", ((TextView) popup.findViewById(R.id.tvBodySubTxt)).getText().toString());
        // One of the two notifications is removed once the popup shows.
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        shadowOf(dashboard).clearNextStartedActivities();
        popup.findViewById(R.id.tvBtnYes).performClick();
        // popup_action is settings in the pushed params, so Yes opens SettingsActivity.
        assertEquals(SettingsActivity.class.getName(), nextStarted(dashboard).getComponent().getClassName());
    }

    @Test
    public void freeHintsPushTapCreditsHintsAndShowsDialog() throws Exception {
        Screens.server("dashboard");
        Context app = RuntimeEnvironment.getApplication();
        // Play services' delivery: the RECEIVE broadcast, handed on to the service that declares its action.
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
                .putExtra("from", "/topics/global").putExtra("message", "Claim 5 " + app.getString(R.string.txt_free_hints)));
        // A short idle lets the broadcast run and forward its intent to a service.
        Screens.idle(100);
        Intent delivered = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // The forwarded intent must resolve, through the manifest, to MyGcmListenerService.
        assertEquals(MyGcmListenerService.class.getName(), app.getPackageManager().resolveService(delivered, 0).serviceInfo.name);
        // The service is created and given that intent with start id 1, as Android would start it.
        Robolectric.buildService(MyGcmListenerService.class, delivered).create().startCommand(0, 1);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor("the push notification", () -> shadowOf(nm).getAllNotifications().size() == 1);
        List<Notification> posted = shadowOf(nm).getAllNotifications();
        // The notification text is the claim string, the number 5 taken from the message, and the
        // friend-hints string.
        assertEquals(app.getString(R.string.txt_claim) + " 5 " + app.getString(R.string.txt_free_hints_from_your_friend),
                shadowOf(posted.get(0)).getContentText().toString());
        // Receiving the push already stores the 5 hints in the Date preferences under Hint_earn.
        assertEquals(5, app.getSharedPreferences("Date", Context.MODE_PRIVATE).getInt("Hint_earn", 0));
        // A token refresh from the host renews the registration.
        Intent refresh = new Intent("com.google.android.gms.iid.InstanceID").setPackage(app.getPackageName());
        Robolectric.buildService(MyInstanceIDListenerService.class, refresh).create().startCommand(0, 1);
        // The refresh intent's action must resolve to MyInstanceIDListenerService, which in turn
        // starts RegistrationIntentService.
        assertEquals(MyInstanceIDListenerService.class.getName(), app.getPackageManager().resolveService(refresh, 0).serviceInfo.name);
        assertEquals(RegistrationIntentService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());

        // The tap: Android starts the notification's intent.
        Intent[] tapped = shadowOf(posted.get(0).contentIntent).getSavedIntents();
        Intent tap = tapped[tapped.length - 1];
        Activity splash = Robolectric.buildActivity(SplashActivity.class, tap).setup().get();
        // Opening the splash screen from the tap removes the notification.
        assertEquals(0, shadowOf(nm).getAllNotifications().size());
        DashboardActivity dashboard = Screens.follow(splash, DashboardActivity.class);
        waitFor("the hints dialog", () -> confirmDialog() != null && dialogText(confirmDialog()).startsWith(app.getString(R.string.txt_you_have_received) + " 5 "));
        assertTrue(dialogText(confirmDialog()).contains(" 20 "));
        // After the dialog shows, app_invited_hint_earn is left at 0; the default of -1 would
        // reveal a missing key.
        assertEquals(0, PreferenceManager.getDefaultSharedPreferences(dashboard).getInt("app_invited_hint_earn", -1));
    }

    @Test
    public void dashboardRegistersPushTokenThenClaimsFriendHints() throws Exception {
        GameServerStub server = Screens.server("dashboard");
        // An install referred by a friend (ReferrerReceiver stores the sender's push id); freehintpush (.json) grants 3.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("app_invitation_sender_gcm_reg_id", "SENDER").commit();
        DashboardActivity dashboard = Screens.launch();
        Intent started;
        // Launch may start other services before registration, so started services are drained
        // until RegistrationIntentService is found or none remain.
        do {
            started = shadowOf(dashboard.getApplication()).getNextStartedService();
        } while (started != null && !RegistrationIntentService.class.getName().equals(started.getComponent().getClassName()));
        assertNotNull(started);
        // Running the registration service sends the push token to the server as the pin.
        Robolectric.buildService(RegistrationIntentService.class, started).create().startCommand(0, 1);
        waitFor("the served pin id", () -> "PIN42".equals(PreferenceManager.getDefaultSharedPreferences(dashboard).getString("app_invited_referrer_code", "")));
        // After the pin reply, the pin id is stored and is_gcm_pin_send_to_server is set.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(dashboard).getBoolean("is_gcm_pin_send_to_server", false));
        assertTrue(server.requests.toString().contains("\"pin\":\"" + AppConfig.gcmToken + "\""));
        waitFor("the friend's hints dialog", () -> confirmDialog() != null && dialogText(confirmDialog()).equals(
                dashboard.getString(R.string.txt_you_have_earned) + " 3 " + dashboard.getString(R.string.txt_hints_from_your_friend)));
        // The dashboard starts with 15 hints and the friend grant adds 3, giving 18.
        assertEquals(15 + 3, dashboard.getHintCount());
        // (?s) lets . match across lines of the request log, and [^}]* keeps the senderid check
        // inside the body of the freehintpush request.
        assertTrue(server.requests.toString(), server.requests.toString().matches("(?s).*/engine/freehintpush.php \\{[^}]*\"senderid\":\"SENDER\".*"));
    }

    @Test
    public void installReferrerGivesBonusDialogAndOpensTheme() throws Exception {
        Screens.server("dashboard");
        Context app = RuntimeEnvironment.getApplication();
        // The Play Store side of the install-referrer client: the store app and its referrer service.
        ComponentName store = new ComponentName("com.android.vending", "com.google.android.finsky.externalreferrer.GetInstallReferrerService");
        // A store package and its referrer service, with the bind action as intent filter, let the
        // install-referrer client find and bind to the store.
        PackageInfo vending = new PackageInfo();
        vending.packageName = "com.android.vending";
        vending.versionCode = 80837300;
        shadowOf(app.getPackageManager()).installPackage(vending);
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(store);
        shadowOf(app.getPackageManager()).addIntentFilterForService(store, new IntentFilter("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE"));
        // Each referrer value is passed through b64, and the later assertions check that the
        // dashboard reads back theme 7, 10 hints and the app name.
        final String referrer = "theme_id=" + b64("7") + "&reff_hint=" + b64("10") + "&reff_app=" + b64("Puzzle Friends");
        // Binding to the store's component returns this stub, whose c method answers every request
        // with a bundle holding the referrer string.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(store, new IGetInstallReferrerService.Stub() {
            @Override
            public Bundle c(Bundle request) {
                Bundle reply = new Bundle();
                reply.putString("install_referrer", referrer);
                return reply;
            }
        });
        AppConfig.checkReferrer = true; // a new process

        DashboardActivity dashboard = Screens.launch();
        Screens.idle(500);
        // The referral's 10 hints are credited at launch, on top of the starting 15.
        assertEquals(15 + 10, dashboard.getHintCount());
        dashboard.findViewById(R.id.rlBottomDialogView).performClick();
        Screens.idle(500);
        // The bonus dialog shows only after the first-run prompts are closed through the finish
        // button.
        dashboard.findViewById(R.id.llBtnFinish).performClick();
        ConfirmDialog bonus = confirmDialog();
        assertNotNull(bonus);
        // The message is the referral-bonus string filled with the referring app's name and the
        // hint count.
        assertEquals(dashboard.getString(R.string.app_referral_bonus, "Puzzle Friends", "10"), dialogText(bonus));

        // The next start of the app opens the referred theme instead of the dashboard.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        shadowOf(dashboard).clearNextStartedActivities();
        Activity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        // The splash screen reads the stored referral and starts UserOwnThemeListActivity with
        // theme id 7 instead of the dashboard.
        Intent theme = nextStarted(splash);
        assertEquals(UserOwnThemeListActivity.class.getName(), theme.getComponent().getClassName());
        assertEquals("7", theme.getStringExtra("themeid"));
    }

    /**
     * Encodes the string's bytes with StringDecoder.encodeToChars; getBytes uses the default
     * charset, which covers the plain ASCII values used here.
     */
    private static String b64(String s) {
        return new String(StringDecoder.encodeToChars(s.getBytes()));
    }
}
