/*
 * Process-wide application object that holds the game's shared state: puzzle groups, the current
 * puzzle's indices, score, time and found words, plus helpers such as the database helper, sound
 * manager and billing manager that other code sets and reads through accessors. onCreate stores
 * the framework instance for getInstance, hooks the app-open ad manager into the activity and
 * process lifecycles, starts the ads SDK and creates the collections. A finished puzzle is
 * recorded either by saveResult directly or by uploadGameResult, which posts the result to the
 * server on a background thread and then calls saveResult with the outcome. onTerminate empties
 * the collections and resets the shared static state in AppConfig.
 */
package com.garnera.support;

import android.database.sqlite.SQLiteDatabase;

import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.multidex.MultiDexApplication;

import com.facebook.FacebookHandler;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.garnera.ads.AppOpenAdManager;
import com.garnera.UserTheme.ThemeManager;
import com.garnera.superwordsearch.BoardStore;
import com.garnera.superwordsearch.GameSession;
import com.garnera.superwordsearch.LevelState;
import com.garnera.superwordsearch.NamePair;
import com.garnera.wordsearchgame.ForegroundDetector;
import com.garnera.wordsearchgame.R;
import com.garnera.wordsearchgame.WordSearchBaseActivity;

import app.billing.BillingManager;
import app.board.GameStats;
import app.board.LocationInfo;
import app.board.StoryInfo;
import app.board.Theme;
import app.core.board.UserProgress;
import app.board.WordPathBoard;
import app.board.WordSearchView;

import app.data.PostLoadTask;
import app.data.StorageTask;
import app.core.AppConfig;
import app.network.ApiClient;

import java.util.HashMap;
import java.util.Locale;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class ApplicationStorage extends MultiDexApplication {
    /**
     * Set to the framework-created object in onCreate, so after startup getInstance returns that
     * object.
     */
    private static ApplicationStorage instance = null;

    private FirebaseAnalytics analytics = null;
    private Tracker tracker = null;

    private boolean soundEnabled = false;
    private boolean exitRequested = false;
    private SoundManager soundManager = null;
    private Vector<Theme> puzzleGroups = null;
    private UserProgress userProgress = null;
    private StorageTask dbHelper = null;
    private GameStats gameStore = null;
    private SQLiteDatabase database = null;
    private Locale locale = null;
    private BillingManager billingManager = null;

    /**
     * Current puzzle position and result, read whenever saveResult(boolean) or uploadGameResult
     * runs, so callers set them first; puzzleIndex is 1-based, while groupIndex and levelIndex
     * index directly.
     */
    private int groupIndex = 0;
    private int levelIndex = 0;
    private int puzzleIndex = 0;
    private int score = 0;
    private int elapsedTime = 0;
    private String foundWords = "";
    private boolean puzzleSolved = false;
    private Vector<StoryInfo> themes = null;
    private HashMap<String, LocationInfo> cachedData = null;
    private HashMap<Integer, String> levelNames = null;
    private PostLoadTask dbAccess = null;
    private ThemeManager themeManager = null;
    /**
     * These three are created with the object rather than in onCreate; onTerminate empties
     * sessions but leaves levelStates and lookupCache as they are.
     */
    private Vector<GameSession> sessions = new Vector<GameSession>();
    private HashMap<Integer, LevelState> levelStates = new HashMap<Integer, LevelState>();
    private HashMap<String, NamePair> lookupCache = new HashMap<String, NamePair>();
    private BoardStore gameConfig = null;

    public static ApplicationStorage getInstance() {
        if (instance == null)
            instance = new ApplicationStorage();

        return instance;
    }

    /**
     * Returns at once: the network call and the save that follows run on a new thread, so the
     * puzzle is not yet saved when this method returns.
     */
    public void uploadGameResult() {
        (new Thread() {
            @Override
            public void run() {
                // The fields are copied when the thread starts, and the callback saves these
                // copies, so setter calls made while the upload is in flight do not change what is
                // sent or saved.
                final String found = foundWords;
                final int group = groupIndex;
                final int level = levelIndex;
                final int puzzle = puzzleIndex;
                final boolean hint = puzzleSolved;
                // puzzleIndex is 1-based, so puzzle 1 is at array slot 0.
                int gameId = puzzleGroups.get(group).levels[level].puzzles[puzzle - 1].gameId;
                final int elapsed = elapsedTime;
                final int score = ApplicationStorage.this.score;

                JSONObject json = new JSONObject();
                JSONArray array = new JSONArray();
                try {
                    json.put("action", "updategames");
                    // The player is identified by the Facebook user id from FacebookHandler.
                    json.put("fb_sig_user", FacebookHandler.getFBUserId(ApplicationStorage.this));

                    json.put("sync", "0");
                    JSONObject game = new JSONObject();
                    game.put("found", found);
                    // Every game value is sent as a string, and the games array holds only this
                    // one entry.
                    game.put("gid", "" + gameId);
                    game.put("elapsed", "" + elapsed);
                    game.put("score", "" + score);
                    array.put(game);

                    json.put("games", array);

                    // The endpoint includes the sound manager's engine path; if soundManager is
                    // unset, the resulting exception is logged and nothing is sent.
                    String url = "https://api.puzzle-host.example/engine/" + soundManager.getEnginePath() + "/index.php";

                    ApiClient client = ApiClient.getInstance();
                    client.setCallback(new ApiClient.ApiCallback() {
                        @Override
                        public void onCompleted(boolean error, JSONObject response) {
                            try {
                                // The puzzle is saved as completed only when the response's check
                                // field equals "Success" ignoring case. A null response, a missing
                                // field (optString gives an empty string) or any other value still
                                // saves the result, but as not completed. Example:
                                // {"check":"success"} saves completed true.
                                if (response != null) {
                                    String check = response.optString("check");
                                    if (check.equalsIgnoreCase("Success")) {
                                        saveResult(true, group, level, puzzle, elapsed, found, score, hint);
                                    } else {
                                        saveResult(false, group, level, puzzle, elapsed, found, score, hint);
                                    }
                                } else {
                                    saveResult(false, group, level, puzzle, elapsed, found, score, hint);
                                }
                            } catch (Exception ex) {
                                WordSearchBaseActivity.logException(ex);
                            }
                        }
                    });
                    client.send(url, json, ApplicationStorage.this);
                } catch (Exception ex) {
                    WordSearchBaseActivity.logException(ex);
                }
            }
        }).start();
    }

    public void setBillingManager(BillingManager billingManager) {
        this.billingManager = billingManager;
    }

    public void setSoundManager(SoundManager soundManager) {
        this.soundManager = soundManager;
    }

    public void setElapsedTime(int elapsedTime) {
        this.elapsedTime = elapsedTime;
    }

    public void setFoundWords(String foundWords) {
        this.foundWords = foundWords;
    }

    public void setPuzzleSolved(boolean puzzleSolved) {
        this.puzzleSolved = puzzleSolved;
    }

    public void setLevelIndex(int levelIndex) {
        this.levelIndex = levelIndex;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public void setPuzzleIndex(int puzzleIndex) {
        this.puzzleIndex = puzzleIndex;
    }

    public void setGroupIndex(int groupIndex) {
        this.groupIndex = groupIndex;
    }

    public void setDbHelper(StorageTask helper) {
        dbHelper = helper;
    }

    public void setGameConfig(BoardStore config) {
        this.gameConfig = config;
    }

    public void setDbAccess(PostLoadTask access) {
        dbAccess = access;
    }

    public void setThemeManager(ThemeManager manager) {
        themeManager = manager;
    }

    public void setExitRequested(boolean requested) {
        exitRequested = requested;
    }

    public void setGameStore(GameStats s) {
        gameStore = s;
    }

    public void setUserProgress(UserProgress a) {
        userProgress = a;
    }

    public void setSoundEnabled(boolean enabled) {
        soundEnabled = enabled;
    }

    /**
     * Saves using the current fields, the same values uploadGameResult would copy.
     */
    public void saveResult(boolean completed) {
        saveResult(completed, groupIndex, levelIndex, puzzleIndex, elapsedTime, foundWords, score, puzzleSolved);
    }

    /**
     * Writes one puzzle's result to memory and the database, then unlocks the next level when the
     * level's cell-score total is high enough. Any exception is printed and swallowed, so steps
     * finished before it stay done.
     */
    private void saveResult(boolean completed, int groupIndex, int levelIndex, int puzzleIndex,
                            int elapsedTime, String foundWords, int score, boolean puzzleSolved) {
        try {
            puzzleGroups.get(groupIndex).levels[levelIndex].puzzles[puzzleIndex - 1].finished = completed;
            // Theme progress is saved with the static WordSearchView.foundCount as it stands at
            // this call, not with a value passed in.
            dbHelper.saveThemeProgress(puzzleGroups.get(groupIndex).id, WordSearchView.foundCount);

            // pz refers to the same array element, so the field updates below change the stored
            // puzzle directly, and the final assignment stores that same reference.
            WordPathBoard pz = puzzleGroups.get(groupIndex).levels[levelIndex].puzzles[puzzleIndex - 1];
            // The booleans become 1 or 0 for the database.
            dbHelper.saveBoardState(pz.gameId, elapsedTime, foundWords, score,
                    puzzleSolved ? 1 : 0, completed ? 1 : 0);
            pz.finished = completed;
            pz.solved = puzzleSolved;
            pz.points = score;
            pz.elapsedSeconds = elapsedTime;
            puzzleGroups.get(groupIndex).levels[levelIndex].puzzles[puzzleIndex - 1] = pz;

            // A level total of at least 280000 unlocks the next level, but only for levelIndex 0
            // to 2, so index 3 is the last that can be unlocked. Example: levelIndex 2 with a
            // total of 300000 clears locked on level 3 and stores lock value 0 for it.
            if (gameStore.sumCellScores(groupIndex,
                    levelIndex) >= 280000) { //unlock next level
                if (levelIndex < 3) {
                    puzzleGroups.get(groupIndex).levels[levelIndex + 1].locked = false;
                    dbHelper.setLevelLock(puzzleGroups.get(groupIndex).id, levelIndex + 1, 0);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public BillingManager getBillingManager() {
        return billingManager;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    public StorageTask getDbHelper() {
        return dbHelper;
    }

    public BoardStore getGameConfig() {
        return gameConfig;
    }

    public PostLoadTask getDbAccess() {
        return dbAccess;
    }

    public ThemeManager getThemeManager() {
        return themeManager;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Assigned before anything else, so code reached during the rest of onCreate already finds
        // this object through getInstance.
        instance = this;

        // The same ad manager instance receives activity callbacks here and process lifecycle
        // events below.
        registerActivityLifecycleCallbacks(AppOpenAdManager.getInstance());

        // Initialize the Google Mobile Ads SDK.
        MobileAds.initialize(
                this,
                new OnInitializationCompleteListener() {
                    // The completion listener is empty, so nothing waits for the ads SDK to finish
                    // starting.
                    @Override
                    public void onInitializationComplete(InitializationStatus initializationStatus) {
                    }
                });

        ProcessLifecycleOwner.get().getLifecycle().addObserver(AppOpenAdManager.getInstance());

        // These collections exist only after onCreate; their getters return null before it and
        // after onTerminate.
        puzzleGroups = new Vector<Theme>();

        themes = new Vector<StoryInfo>();
        cachedData = new HashMap<String, LocationInfo>();
        levelNames = new HashMap<Integer, String>();

        // Called for the detector's creation with this context; the returned object is not kept.
        ForegroundDetector.getInstance(this);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();

        // Each collection is emptied before its field is nulled, so a caller still holding a
        // reference from a getter sees it empty.
        if (puzzleGroups != null) {
            puzzleGroups.removeAllElements();
            puzzleGroups = null;
        }
        userProgress = null;
        if (themes != null) {
            themes.removeAllElements();
            themes = null;
        }
        if (cachedData != null) {
            cachedData.clear();
            cachedData = null;
        }
        if (levelNames != null) {
            levelNames.clear();
            levelNames = null;
        }
        // dbAccess is released before the reference is dropped.
        if (dbAccess != null) {
            dbAccess.release();
            dbAccess = null;
        }
        if (sessions != null) {
            sessions.removeAllElements();
        }
        gameStore = null;
        // Static shared state in AppConfig is cleared, and the session flags go back to their
        // start values: firstSession true, the others false.
        AppConfig.sharedState = null;
        AppConfig.sharedResult = null;
        AppConfig.sharedSettings = null;
        AppConfig.sharedProgress = null;
        AppConfig.sharedProfile = null;
        AppConfig.sharedSelection = null;

        exitRequested = false;
        soundEnabled = false;
        soundManager = null;
        AppConfig.sessionStarted = false;
        AppConfig.firstSession = true;
        AppConfig.dataSynced = false;
        AppConfig.gameRunning = false;
    }

    public GameStats getGameStore() {
        return gameStore;
    }

    public UserProgress getUserProgress() {
        return userProgress;
    }

    public Vector<Theme> getPuzzleGroups() {
        return puzzleGroups;
    }

    public Vector<GameSession> getSessions() {
        return sessions;
    }

    public Vector<StoryInfo> getThemes() {
        return themes;
    }

    public HashMap<String, LocationInfo> getCachedData() {
        return cachedData;
    }

    public HashMap<String, NamePair> getLookupCache() {
        return lookupCache;
    }

    /**
     * Synchronized, so two first calls cannot both store a separate FirebaseAnalytics reference.
     */
    public synchronized FirebaseAnalytics getAnalytics() {
        if (analytics == null)
            analytics = FirebaseAnalytics.getInstance(this);

        return analytics;
    }

    /**
     * The Google Analytics tracker that the push service reports to, made on first use.
     */
    public synchronized Tracker getTracker() {
        // Built on first use from the global_tracker configuration; synchronization keeps two
        // first calls from each making a tracker.
        if (tracker == null)
            tracker = GoogleAnalytics.getInstance(this).newTracker(R.xml.global_tracker);

        return tracker;
    }

    public HashMap<Integer, LevelState> getLevelStates() {
        return levelStates;
    }

    public boolean isExitRequested() {
        return exitRequested;
    }

    public boolean isSoundEnabled() {
        return soundEnabled;
    }
}
