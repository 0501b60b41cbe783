/*
 * Wraps Google Sign-In and Play Games calls for whichever WordSearchBaseActivity most recently
 * asked for the shared instance. It checks Play Services, builds sign-in clients, unlocks
 * achievements, submits the total score and opens the achievements and leaderboard screens.
 * Callers mostly come in through handleEvent, which maps an AppConfig.GoogleConfig value to one of
 * these actions. The static activity and the signInClient field are shared state:
 * startSignInIntent and silentSignIn do nothing until google_initialize has run createClient.
 * Results come back through the activity's onActivityResult, which has to forward them to
 * onActivityResult here so the request codes are matched.
 */
package app.games;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.garnera.KOTH.LobbyActivity;
import com.garnera.UserTheme.UserThemeBoardActivity;
import com.garnera.part.ConfirmDialog;
import com.garnera.part.DialogOption;
import com.garnera.superwordsearch.SWRDBoardActivity;
import com.garnera.wordsearchgame.BoardActivity;
import com.garnera.wordsearchgame.DashboardActivity;
import com.garnera.wordsearchgame.MainActivity;
import com.garnera.wordsearchgame.R;
import com.garnera.wordsearchgame.WordSearchBaseActivity;

import app.core.AppConfig;
import app.core.prefs.PrefsHelper;

import org.json.JSONObject;

public class GoogleSignInHelper {

    /**
     * Created lazily; clearInstance drops it, so the next getInstance builds a fresh object whose
     * signInClient is unset.
     */
    private static GoogleSignInHelper instance = null;
    /**
     * Games-scoped client made by createClient; startSignInIntent and silentSignIn skip their work
     * while it is null.
     */
    private GoogleSignInClient signInClient;
    /**
     * Static and replaced on every getInstance call, so every method acts on the most recently
     * passed activity, even when reached through an older reference to the singleton.
     */
    private static WordSearchBaseActivity activity;

    private GoogleSignInHelper() {
    }

    public static GoogleSignInHelper getInstance(WordSearchBaseActivity activity) {
        // Stored before the null check, so every call retargets the existing instance, not only
        // the first call.
        GoogleSignInHelper.activity = activity;
        if (instance == null)
            instance = new GoogleSignInHelper();

        return instance;
    }

    /**
     * Returns true only when Play Services report SUCCESS; otherwise it shows the library's
     * resolution dialog when the error is user-resolvable and the activity is not finishing, then
     * returns false.
     */
    public boolean checkPlayServices() {
        final int GOOGLE_API_NOT_FOUND = 9000;
        final GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(activity);

        if(result != ConnectionResult.SUCCESS) {
            if(googleAPI.isUserResolvableError(result) && !activity.isFinishing()) {
                googleAPI.getErrorDialog(activity, result, GOOGLE_API_NOT_FOUND)
                        .show();
            }

            return false;
        }

        return true;
    }

    public void signIn() {
        // Interactive sign-in that asks for an ID token for the default web client ID plus the
        // email; the result comes back as request code 9999, which onActivityResult handles only
        // for MainActivity or LobbyActivity.
        GoogleSignInOptions signInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(activity.getString(R.string.default_web_client_id))
                .requestEmail()
                .build();

        // A local client built from these options, separate from the signInClient field used
        // elsewhere.
        GoogleSignInClient signInClient = GoogleSignIn.getClient(activity, signInOptions);
        activity.startActivityForResult(signInClient.getSignInIntent(), 9999);
    }

    public void clearInstance() {
        instance = null;
    }

    public void createClient() {
        if (signInClient != null)
            signInClient = null;

        // Replaces any previous client with one using the default games sign-in options;
        // handleEvent calls this only after checkPlayServices succeeds.
        signInClient = GoogleSignIn.getClient(activity, GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN);
    }

    public boolean isSignedIn() {
        // Has a side effect: when no account is cached it also launches startSignInIntent, which
        // does nothing without a client, and reports false so callers skip their Games calls.
        if (GoogleSignIn.getLastSignedInAccount(activity) == null) {
            startSignInIntent();
            return false;
        } else
            return true;
    }

    public void unlockAchievement(int achievementID) {
        String achievementName;
        // IDs 0 to 7 map to string resources that are passed to the achievements client; any other
        // ID gives an empty name, which skips the unlock but still runs the sign-in check.
        switch (achievementID) {
            case 0:
                achievementName = activity.getResources().getString(R.string.achievement_first_word_found);
                break;
            case 1:
                achievementName = activity.getResources().getString(R.string.achievement_first_puzzle_completed);
                break;
            case 2:
                achievementName = activity.getResources().getString(R.string.achievement_1000_words_found);
                break;
            case 3:
                achievementName = activity.getResources().getString(R.string.achievement_30_puzzles_completed);
                break;
            case 4:
                achievementName = activity.getResources().getString(R.string.achievement_1st_theme_completed);
                break;
            case 5:
                achievementName = activity.getResources().getString(R.string.leaderboard_high_score__global_leaderboard);
                break;
            case 6:
                achievementName = activity.getResources().getString(R.string.leaderboard_high_score_french__global_leaderboard);
                break;
            case 7:
                achievementName = activity.getResources().getString(R.string.leaderboard_high_score_italian__global_leaderboard);
                break;
            default:
                achievementName = "";
        }
        if (isSignedIn()) {
            try {
                if (achievementName.length() > 0) {
                    GoogleSignInAccount signInAccount = GoogleSignIn.getLastSignedInAccount(activity);
                    // A cached account is not enough; without the Games lite scope the user is
                    // sent through sign-in again and nothing is unlocked.
                    if (!GoogleSignIn.hasPermissions(signInAccount, Games.SCOPE_GAMES_LITE)) {
                        startSignInIntent();
                    } else {
                        AchievementsClient mAchievementsClient = Games.getAchievementsClient(activity, signInAccount);
                        // No listener is attached, so the outcome of the unlock is not reported
                        // here.
                        mAchievementsClient.unlock(achievementName);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void refreshActivity() {
        // Runs after a successful sign-in through request code 9001; each known activity type has
        // its own hook, and any other activity type is left untouched.
        if (activity instanceof DashboardActivity) {
            ((DashboardActivity) activity).onSignInComplete();
        } else if (activity instanceof BoardActivity) {
            ((BoardActivity) activity).unlockAchievements();
        } else if (activity instanceof UserThemeBoardActivity) {
            ((UserThemeBoardActivity) activity).connectAchievements();
        } else if (activity instanceof SWRDBoardActivity) {
            ((SWRDBoardActivity) activity).connectAchievements();
        }
    }

    public void showAchievements() {
        if (isSignedIn()) {
            try {
                GoogleSignInAccount signInAccount = GoogleSignIn.getLastSignedInAccount(activity);
                if (!GoogleSignIn.hasPermissions(signInAccount, Games.SCOPE_GAMES_LITE)) {
                    startSignInIntent();
                } else {
                    AchievementsClient mAchievementsClient = Games.getAchievementsClient(activity, signInAccount);
                    // The achievements screen intent arrives asynchronously; on success it is
                    // started as request code 5001, and on failure the user is sent back through
                    // sign-in.
                    mAchievementsClient.getAchievementsIntent().addOnSuccessListener(new OnSuccessListener<Intent>() {
                        @Override
                        public void onSuccess(Intent intent) {
                            try {
                                activity.startActivityForResult(intent, 5001);
                            } catch (Exception e) {
                                WordSearchBaseActivity.logException(e);
                            }
                        }
                    }).addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            startSignInIntent();
                        }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void onActivityResult(int requestCode, int resultCode, final Intent data, SignInCallback signInCallback) {
        try {
            // Code 9001 comes from startSignInIntent and only refreshes the activity on success;
            // code 9999 comes from signIn and feeds the callback.
            if (requestCode == 9001) {
                Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
                if (task.isSuccessful()) {
                    refreshActivity();
                }
            } else if (requestCode == 9999) {
                // For any other activity a 9999 result is ignored entirely.
                if (activity instanceof MainActivity || activity instanceof LobbyActivity) {
                    try {
                        Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
                        if (task.isSuccessful()) {
                            // getResult can still throw ApiException; the inner catch prints it,
                            // and the callback is then not called.
                            GoogleSignInAccount scount = task.getResult(ApiException.class);
                            JSONObject responseObj = new JSONObject();
                            // With a null account the callback still runs, with an empty JSON
                            // object.
                            if(scount != null) {
                                responseObj.put("name", scount.getDisplayName());
                                responseObj.put("email", scount.getEmail());
                                responseObj.put("token",scount.getIdToken());
                            }
                            // Reached only inside the success branch, so the flag passed is always
                            // true; failed sign-ins never call back.
                            if (signInCallback != null)
                                signInCallback.onSignInResult(task.isSuccessful(),responseObj);
                        }
                    } catch (ApiException e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            WordSearchBaseActivity.logException(e);
        }
    }

    public void silentSignIn() {
        try {
            if (signInClient != null) {
                // Tries to restore the games account without UI; a task that has already succeeded
                // needs no listener.
                Task<GoogleSignInAccount> task = signInClient.silentSignIn();
                if (!task.isSuccessful()) {
                    // For a pending or failed task, waits for completion; if getResult throws
                    // ApiException, IS_AUTO_SIGN_IN is set to false in preferences and the
                    // interactive flow starts.
                    task.addOnCompleteListener(new OnCompleteListener<GoogleSignInAccount>() {
                        @Override
                        public void onComplete(Task<GoogleSignInAccount> task) {
                            try {
                                GoogleSignInAccount account = task.getResult(ApiException.class);
                            } catch (ApiException e) {
                                PrefsHelper.putBoolean(activity.getBaseContext(), "IS_AUTO_SIGN_IN", false);
                                startSignInIntent();
                            }
                        }
                    });
                }
            }
        } catch (Exception e) {
            WordSearchBaseActivity.logException(e);
        }
    }

    // Offers to claim the achievement selected by WordSearchBaseActivity.pendingAchievementIndex.
    public void showAchievementDialog() {
        try {
            ConfirmDialog confirmDialog;
            int id = 0;
            // Indices 0 to 4 choose the dialog image, and 0, 1 and 4 also log a Board event; any
            // other index leaves id at 0.
            switch (WordSearchBaseActivity.pendingAchievementIndex) {
                case 0:
                    WordSearchBaseActivity.logEvent("Board", "First Word Played");
                    id = R.drawable.achievement_first_word;
                    break;
                case 1:
                    WordSearchBaseActivity.logEvent("Board", "First Board Complete");
                    id = R.drawable.achievement_first_puzzle;
                    break;
                case 2:
                    id = R.drawable.achievement_thousand_words;
                    break;
                case 3:
                    id = R.drawable.achievement_thirty_puzzle;
                    break;
                case 4:
                    WordSearchBaseActivity.logEvent("Board", "First Theme Completed");
                    id = R.drawable.achievement_first_theme;
                    break;
                default:
                    break;
            }
            String msg = activity.getResources().getString(R.string.achievement_msg);
            DialogOption claim = new DialogOption(activity.getResources().getString(R.string.achievement_claimed), new DialogOption.OptionResultListener() {
                @Override
                public void onResult(boolean isPositive) {
                    // The index is read again when the button is pressed, not when the dialog was
                    // built, so a change in between unlocks the newer value.
                    if (isSignedIn())
                        unlockAchievement(WordSearchBaseActivity.pendingAchievementIndex);
                }
            });
            DialogOption notClaim = new DialogOption(activity.getResources().getString(R.string.achievement_no), new DialogOption.OptionResultListener() {
                @Override
                public void onResult(boolean isPositive) {

                }
            });
            confirmDialog = new ConfirmDialog(
                    activity, null, msg, id, claim, notClaim);
            // Not cancelable, so the user has to pick one of the two options; nothing is shown if
            // the activity is finishing.
            confirmDialog.setCancelable(false);
            if (!activity.isFinishing())
                confirmDialog.show();
        } catch (Exception e) {
            WordSearchBaseActivity.logException(e);
        }
    }

    public void handleEvent(AppConfig.GoogleConfig eventID) {
        // Each action has its own try, so an exception is logged instead of reaching the caller;
        // values not listed do nothing.
        switch (eventID) {
            case login:
                try {
                    signIn();
                } catch (Exception e) {
                    WordSearchBaseActivity.logException(e);
                }
                break;
            case google_initialize:
                try {
                    // Play Services must pass before a games client is created; until then
                    // startSignInIntent and silentSignIn are no-ops.
                    if (checkPlayServices())
                        createClient();
                } catch (Exception e) {
                    WordSearchBaseActivity.logException(e);
                }
                break;
            case google_apiClientDisconnect:
                try {
                    // Drops only the singleton reference; a caller that still holds this object
                    // keeps its client.
                    clearInstance();
                } catch (Exception e) {
                    WordSearchBaseActivity.logException(e);
                }
                break;
            case google_achievementOnConnect:
                try {
                    unlockAchievement(WordSearchBaseActivity.pendingAchievementIndex);
                } catch (Exception e) {
                    WordSearchBaseActivity.logException(e);
                }
                break;
            case google_showAchievements:
                try {
                    showAchievements();
                } catch (Exception e) {
                    WordSearchBaseActivity.logException(e);
                }
                break;
            case google_scoreSubmit:
                try {
                    submitScore();
                } catch (Exception e) {
                    WordSearchBaseActivity.logException(e);
                }
                break;
            case google_onStartConnect:
                try {
                    // Silent sign-in is tried only when Play Services are usable; silentSignIn
                    // itself still does nothing without a client.
                    if (checkPlayServices())
                        silentSignIn();
                } catch (Exception e) {
                    WordSearchBaseActivity.logException(e);
                }
                break;
            case achievementCrossPoint:
                try {
                    showAchievementDialog();
                } catch (Exception e) {
                    WordSearchBaseActivity.logException(e);
                }
                break;
            default:
                break;
        }
    }

    public void startSignInIntent() {
        if (signInClient != null) {
            // signOut is called before the sign-in intent is launched; the result arrives as
            // request code 9001.
            signInClient.signOut();
            activity.startActivityForResult(signInClient.getSignInIntent(), 9001);
        }
    }

    public void submitScore() {
        try {
            // The score is read before the sign-in check, so a database failure lands in the catch
            // below even when no account is cached.
            int score = activity.appStorage.getDbHelper().getTotalScore();
            if (isSignedIn()) {
                GoogleSignInAccount signInAccount = GoogleSignIn.getLastSignedInAccount(activity);
                if (!GoogleSignIn.hasPermissions(signInAccount, Games.SCOPE_GAMES_LITE)) {
                    startSignInIntent();
                } else {
                    // Submits the total score, then asks separately for the leaderboard screen for
                    // the same ID, which is started as request code 33; failing to get that intent
                    // restarts sign-in.
                    Games.getLeaderboardsClient(activity, signInAccount).submitScore(AppConfig.leaderboardId, score);
                    Games.getLeaderboardsClient(activity, signInAccount).getLeaderboardIntent(AppConfig.leaderboardId).addOnSuccessListener(new OnSuccessListener<Intent>() {
                        @Override
                        public void onSuccess(Intent intent) {
                            try {
                                activity.startActivityForResult(intent, 33);
                            } catch (Exception e) {
                                WordSearchBaseActivity.logException(e);
                            }
                        }
                    }).addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            startSignInIntent();
                        }
                    });
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Receives the success flag and a JSON object holding name, email and token when an account
     * was returned.
     */
    public interface SignInCallback {
        void onSignInResult(boolean isSuccessful, JSONObject userData);
    }
}
