package app.core;

import android.graphics.Bitmap;

import com.garnera.wordsearchgame.R;

/**
 * Process-wide settings kept in public, mutable statics. Android re-runs these initializers
 * whenever the process is recreated, so any value that must survive has to be stored persistently.
 */
public final class AppConfig
{
    public static String encodedToken = "YOUR_PLAY_GAMES_ID";
    

    public static boolean offlineMode = false;  
    /**
     * The default target size is 240 by 320, a 3:4 ratio.
     */
    public static int targetWidth = 240;
    public static int targetHeight = 320;
    public static boolean debugMode = false;
    public static boolean soundEnabled = true;
    public static boolean soundMuted = false;
    public static boolean musicOn = false;
    public static boolean hintsEnabled = false;
    public static boolean gridVisible = false;
    public static boolean rateDialogShown = false;
    public static boolean facebookLoggedIn = false;
    public static boolean amazonStore = false;
    /**
     * This static reference keeps the bitmap alive for the life of the process until it is
     * reassigned.
     */
    public static Bitmap featuredBitmap;
    public static int lastTheme = 0; 
    
    public static int gameTimer = 0;
    public static int boardSize = 0;
    public static int hintCount = 0;
    public static int sessionCount = 0;
    public static String defaultCode = "99999999";
    public static String[] themeHashes = {"9912ae8f", "99139178", "991eb960", "991f9c54", "99298ccf", "991e72a9", "9912ae2e", "9912ae8f", "99b08f0a", "99e08f10", "99d47017", "99d33d2e"};
    /**
     * These are raw resource ids from the generated R class. They are not file paths and may
     * differ between builds.
     */
    public static int bonusWordSound = R.raw.bonus_word, incorrectWordSound = R.raw.incorrect_word, backgroundSound = R.raw.background, clickSound = R.raw.click, 
     openSound = R.raw.open, closeSound = R.raw.close, errorSound = R.raw.error, gameOverSound = R.raw.gameover,  
     hintSound = R.raw.hint, pauseSound = R.raw.pause;
    public static int currentTone = 0;
    /**
     * Nine entries. The last one reuses the bonus_word resource, which bonusWordSound also holds.
     */
    public static int toneSounds[] = {R.raw.tone1, R.raw.tone2, R.raw.tone3, R.raw.tone4, R.raw.tone5, R.raw.tone6, R.raw.tone7, R.raw.tone8, R.raw.bonus_word};
    public static int toneIndex = 0;
    public static String selectedThemeId = "0";
    /**
     * Every screen class starts as null; none is assigned in this class.
     */
    public static Class<?> loginClass = null;
    public static Class<?> friendListClass = null;
    public static Class<?> mainClass = null;
    public static Class<?> gameClass = null;
    public static Class<?> settingsClass = null;
    public static Class<?> themeClass = null;
    public static Class<?> storyClass = null;
    public static Class<?> kothClass = null;
    public static Class<?> shopClass = null;
    public static Class<?> rateClass = null;
    public static Class<?> achievementClass = null;
    public static Class<?> helpClass = null;
    public static boolean timerDisabled = false, boardLocked = false;

    public static int sortMode = 2;

    public static boolean proVersion = false;

    public static String storedJson = "";
    public static int requestCode = 5638;
    public static String pushNotificationKey = "push_notification", callFromKey = "call_from", earnHintsKey = "earn_hints", earnHintBroadcastKey = "earn_hint_broadcast", broadcastMessageKey = "broadcast_message";

    public static int hintLimit = 2;
    public static String pendingMessage = null;

    public static boolean adsLoaded = false;
    public static int maxWordCount = 6;

    public static String facebookInterstitialId = "YOUR_FACEBOOK_INTERSTITIAL_PLACEMENT_ID";
    public static String facebookBannerId = "YOUR_FACEBOOK_BANNER_PLACEMENT_ID";
    public static boolean adsInitialized = false;
    public static String admobBannerId = "YOUR_ADMOB_BANNER_AD_UNIT_ID";
    public static String admobInterstitialId = "YOUR_ADMOB_INTERSTITIAL_AD_UNIT_ID";
    public static boolean rewardAdShown = false;
    public static boolean adsAllowed = true;
    public static String featuredAdImage = "featuredAd.png";
    public static boolean reviewPrompted = false;
    /**
     * -1 lies outside any zero-based position.
     */
    public static int selectedPosition = -1;

    /**
     * Each entry is six hex digits with no leading '#'. There are twelve entries, as in
     * themeHashes.
     */
    public static String[] themeColors = {"12ae8f","139178","1eb960","1f9c54","298ccf","1e72a9","8c48a8","7e369d","b08f0a","e08f10","d47017","d33d2e"};

    public static int lastWordIndex = 0;
    public static int currentIndex = 0;
    public static String pendingUserName = "";
    public static String pendingEmail = "";
    public static boolean gameLoaded = false;
    public static String currentLevelName = null;

    public static int hintCooldown = 20;

    public enum MenuScreen { friendlist, settings, themelist, storylist, koth };
    public static String currentScore = "0";
    public static boolean wordListShown = false;
    public static boolean wordFound = false;
    public static boolean disableMusic = false;
	
    /**
     * The default board is 12 rows by 8 columns.
     */
    public static int gridRows = 12, gridColumns = 8;
    public static boolean blackBoard = false;
    public static boolean hideTheme = false;
    public static enum SignInProvider { AMAZON, GOOGLE };
    public static enum Orientation { AUTO, LANDSCAPE, PORT };
    public static enum FacebookContext { lng_ctx_fb, lgn_ctx_fb_fndlst };
    /**
     * These values name events dispatched through GoogleSignInHelper.handleEvent.
     * achievementCrossPoint is the one sent from BoardAdHelper.
     */
    public static enum GoogleConfig { google_authSignIn, login, google_initialize, google_onStartConnect, google_apiClientDisconnect, google_scoreSubmit, google_showAchievements, google_achievementOnConnect, achievementCrossPoint, amazon_initialize, amazon_agsClientRelease, amazon_scoreSubmit, openGameCircle, amazon_showLeaderBoard };
    public static enum PrefKey 
	{ APP_PROPERTY, GAME_SOUND, BACKGROUND_SOUND, MONOCHROME, NOTIFICATION, GRID_LINES, DISPLAYMODE, THEME_RELOAD_TIME, APP_DB_STARTED, APP_DB_PREV, APP_GCM, BOARD_TOOLTIP, HINT_TOOLTIP, 
	  AD_EXPIRE_TIME, FACEBOOK_FRIENDLIST_PREMISSION, WORDSEARCH_REVIW_REMINDER, LOCALE_LANGUAGE, LOCALE_LANGUAGE_OLD, NO_THANKS1, NO_THANKS2, GAME_COUNT, LOAD_DATA, HIDETHEME, DISABLE_TIMER, BLACK_BOARD  };

}
