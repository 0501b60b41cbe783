/*
 * Holds the app's shared settings and runtime state as public static fields and nested enums, so
 * any class can read or change a value without an instance. None of the fields is final, so each
 * value is whatever its last writer stored. Every initial value here is applied when the class is
 * loaded, so nothing in it lasts past the process and anything meant to survive has to be saved
 * elsewhere.
 */
package app.core;

import android.graphics.Bitmap;
import android.view.View;

import com.garnera.wordsearchgame.R;

public final class AppConfig
{
    public static String leaderboardId = "YOUR_PLAY_GAMES_ID";
    

    public static boolean offlineMode = false;  
    /**
     * 240 by 320 is a width-to-height ratio of 3:4.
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
     * A Bitmap referenced from a static field stays reachable for as long as the process runs,
     * unless the field is replaced or set to null.
     */
    public static Bitmap featuredBitmap;
    public static int lastTheme = 0; 
    
    public static int gameTimer = 0;
    public static int boardSize = 0;
    public static int hintCount = 0;
    public static int sessionCount = 0;
    /**
     * Eight hex digits with no leading '#', the same form as each wordLineColors entry.
     */
    public static String dragLineColor = "99999999";
    /**
     * Twelve entries, as many as themeColors, each eight hex digits starting with 99 and without
     * '#'; any index into it must stay in 0 to 11.
     */
    public static String[] wordLineColors = {"9912ae8f", "99139178", "991eb960", "991f9c54", "99298ccf", "991e72a9", "9912ae2e", "9912ae8f", "99b08f0a", "99e08f10", "99d47017", "99d33d2e"};
    /**
     * Each sound field holds an int id taken from R.raw; bonusWordSound holds the same id as the
     * last entry of toneSounds.
     */
    public static int bonusWordSound = R.raw.bonus_word, incorrectWordSound = R.raw.incorrect_word, backgroundSound = R.raw.background, clickSound = R.raw.click, 
     openSound = R.raw.open, closeSound = R.raw.close, errorSound = R.raw.error, gameOverSound = R.raw.gameover,  
     hintSound = R.raw.hint, pauseSound = R.raw.pause;
    public static int currentTone = 0;
    /**
     * Nine entries, so an index must stay in 0 to 8: tone1 to tone8 sit at 0 to 7, and index 8
     * repeats the bonus word id.
     */
    public static int toneSounds[] = {R.raw.tone1, R.raw.tone2, R.raw.tone3, R.raw.tone4, R.raw.tone5, R.raw.tone6, R.raw.tone7, R.raw.tone8, R.raw.bonus_word};
    public static int toneIndex = 0;
    public static String selectedThemeId = "0";
    /**
     * These Class references start as null and none is assigned in this class, so code that starts
     * or compares one of them needs it set first.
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
    /**
     * Key strings kept in one place so that each user of a key reads its text from the same field.
     */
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
     * Starts at -1, which is no valid array index, so a reader has to check for it before using
     * the value as an index.
     */
    public static int selectedPosition = -1;

    /**
     * Each entry is six hex digits with no leading '#'. There are twelve entries, as in
     * wordLineColors.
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
     * By default 12 rows by 8 columns, which gives 96 cells.
     */
    public static int gridRows = 12, gridColumns = 8;
    public static boolean blackBoard = false;
    public static boolean hideTheme = false;
    public static enum SignInProvider { AMAZON, GOOGLE };
    public static enum Orientation { AUTO, LANDSCAPE, PORT };
    public static enum FacebookContext { lng_ctx_fb, lgn_ctx_fb_fndlst };
    /**
     * Its constants are passed to GoogleSignInHelper.handleEvent; BoardAdHelper sends
     * achievementCrossPoint after it sets the achievement index.
     */
    public static enum GoogleConfig { google_authSignIn, login, google_initialize, google_onStartConnect, google_apiClientDisconnect, google_scoreSubmit, google_showAchievements, google_achievementOnConnect, achievementCrossPoint, amazon_initialize, amazon_agsClientRelease, amazon_scoreSubmit, openGameCircle, amazon_showLeaderBoard };
    /**
     * Twenty-five constants; an enum's name() text matches the constant exactly as spelled, so
     * renaming one changes any string taken from it.
     */
    public static enum PrefKey 
	{ APP_PROPERTY, GAME_SOUND, BACKGROUND_SOUND, MONOCHROME, NOTIFICATION, GRID_LINES, DISPLAYMODE, THEME_RELOAD_TIME, APP_DB_STARTED, APP_DB_PREV, APP_GCM, BOARD_TOOLTIP, HINT_TOOLTIP, 
	  AD_EXPIRE_TIME, FACEBOOK_FRIENDLIST_PREMISSION, WORDSEARCH_REVIW_REMINDER, LOCALE_LANGUAGE, LOCALE_LANGUAGE_OLD, NO_THANKS1, NO_THANKS2, GAME_COUNT, LOAD_DATA, HIDETHEME, DISABLE_TIMER, BLACK_BOARD  };

    /**
     * Screen size in pixels, written by WordSearchBaseActivity at start: screenWidth is the shorter
     * side, and it is also the width that the board builders divide into cells.
     */
    public static int screenWidth = 0, screenHeight = 0;
    public static boolean isTv = false;
    /**
     * A 3:4 display. The board then takes 0.63 of the width so that the word list fits beside it.
     */
    public static boolean largeScreen = false;
    public static boolean reducedBoard = false;
    /**
     * Overflow measured by a board screen; the next board built is reduced by this many percent.
     */
    public static int boardReductionPercent = 0;
    /**
     * Written by the board builders: cell size in pixels and the stroke width of a word line.
     */
    public static int cellSize = 0, lineWidth = 0;
    public static int gridLineWidth = 1;
    /**
     * A board has wordCount words; the first regularWordCount are the regular ones, the rest are
     * bonus words (labels 8 to 11 of the word list).
     */
    public static int wordCount = 0, regularWordCount = 8;
    /**
     * Six hex digits like the themeColors entries, not the eight-digit form of dragLineColor.
     */
    public static String HIGHLIGHT_COLOR = "999999";
    /**
     * The current board's letters and its comma-separated word list, for the hint lookup.
     */
    public static String hintSeed = "", hintKeys = "", hintJson = "";
    public static boolean hintActive = false;
    /**
     * Starts at -1, outside any array's index range, so it has to be checked before it is used as
     * an index.
     */
    public static int activeHintIndex = -1;
    public static String selectedWord = "";
    public static boolean clicksEnabled = true;
    public static boolean hintPurchased = false, levelPurchased = false, adsRemoved = false, adsDisabled = false, BASIC = false;
    public static String appVersion = "";
    public static String gcmToken = "";
    /**
     * referralApp starts as null while referralThemeId starts as the string "0", so the two need
     * different checks for an unset value.
     */
    public static String referralThemeId = "0", referralApp = null;
    public static int referralHints = 0;
    public static boolean checkReferrer = true;
    /**
     * Set before moving to another screen of the app, so the next onPause keeps the music.
     */
    public static boolean skipPause = false;
    public static boolean boardCompleted = false;
    public static boolean languagePromptPending = false;
    public static boolean popularThemeEnabled = true;
    public static boolean interstitialRequested = false, adShown = false, statusChecked = false;
    public static boolean hintRewardLocked = false, hintsHidden = false, inputBlocked = false, purchasePending = false;
    public static boolean hintAnimationDisabled = false, landscapeLayoutDisabled = false, resetThemesOnStart = false, inviteInProgress = false;
    public static boolean sessionStarted = false, firstSession = true, dataSynced = false, gameRunning = false;
    public static int expiredStoryCount = 0, tipShownCount = 0, tabWidth = 0;
    public static int notificationCountDimension = 1;
    /**
     * Combines the View system UI flags for a stable full-screen layout that hides the status and
     * navigation bars; IMMERSIVE_STICKY lets the bars reappear briefly on a swipe.
     */
    public static int uiVisibilityFlags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
    public static Class<?> tutorialClass = null;
    public static Class<?> pauseActivityClass = null;
    public static Class<?> rankingClass = null;
    public static Class<?> splashClass = null;
    public static Class<?> nextActivityClass = null;
    /**
     * Like featuredBitmap, this stays reachable until it is replaced or cleared.
     */
    public static Bitmap boardBitmap;
    /**
     * Typed only as Object, so each reader has to cast to the type its writer stored; a wrong cast
     * fails with ClassCastException at run time.
     */
    public static Object sharedState, sharedResult, sharedSettings, sharedProgress, sharedProfile, sharedSelection, splashData;

}
