/*
 * Sends achievement events to GoogleSignInHelper when the player reaches fixed milestones, each
 * judged from counts read through the activity's appStorage. One method fires once, when the theme
 * at a given index is found completed; the other two compare summed puzzle and word totals against
 * exact milestone values. Each method catches every Exception and hands it to
 * WordSearchBaseActivity.logException, so a failed lookup only means no event is sent.
 */
package app.core;

import android.content.SharedPreferences;

import app.board.Theme;
import app.games.GoogleSignInHelper;
import app.core.prefs.PrefsHelper;
import com.garnera.wordsearchgame.WordSearchBaseActivity;

/**
 * Sends achievement events at fixed progress points. Each send sets
 * WordSearchBaseActivity.pendingAchievementIndex immediately before dispatching achievementCrossPoint, so
 * those two steps must stay in that order; the values used run from 0 to 4.
 */
public class BoardAdHelper {
    /**
     * Must be non-null: every method dereferences it inside its try block, so a null here ends as
     * a logged exception and no event.
     */
    WordSearchBaseActivity activity = null;
    /**
     * Limits the database query for any completed theme to the first checkFirstThemeUnlock call on
     * this instance.
     */
    private boolean themeChecked;

    public BoardAdHelper(WordSearchBaseActivity oActivity) {
        themeChecked = false;
        activity = oActivity;
    }
    
    /**
     * themeIndex must be a valid index into getPuzzleGroups(); an out-of-range value throws, is
     * logged, and sends nothing.
     */
    public void checkFirstThemeUnlock(SharedPreferences prefs, int themeIndex) {
        boolean anyThemeCompleted = false;
        try {
            if (!themeChecked) {
                anyThemeCompleted = activity.appStorage.getDbHelper().hasCompletedTheme();
                themeChecked = true;
            }

            // The database answer is only the default for an absent pref; on later calls
            // anyThemeCompleted stays false, so an absent pref then lets the check run.
            // Non-English languages skip the check.
            if (!prefs.getBoolean("first_theme_completed", anyThemeCompleted) && !activity.hasNonEnglishLanguage()) {                
                Theme theme = activity.appStorage.getPuzzleGroups().get(themeIndex);
                boolean themeCompleted = activity.appStorage.getDbHelper().isThemeCompleted(theme.id);                

                if (themeCompleted) {
                    // Storing true before the event makes later calls fail the check above, so
                    // this is sent at most once while the pref stays set; apply updates the
                    // in-memory prefs at once.
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("first_theme_completed", true);
                    editor.apply();
                    
                    WordSearchBaseActivity.pendingAchievementIndex = 4;
                    GoogleSignInHelper.getInstance(activity).handleEvent(AppConfig.GoogleConfig.achievementCrossPoint);
                }
            }
        } 
        catch (Exception e) {
            WordSearchBaseActivity.logException(e);
        }     
    }     
    
    public void checkPuzzleMilestones() {
        try {
            // Sums up to three counts; the getDbAccess and getGameConfig counts are added only
            // when those are non-null.
            int totalPuzzlesCompleted = activity.appStorage.getDbHelper().getCompletedCount();

            if (activity.appStorage.getDbAccess() != null)
                totalPuzzlesCompleted += activity.appStorage.getDbAccess().getCompletedCount();

            if (activity.appStorage.getGameConfig() != null)
                totalPuzzlesCompleted += activity.appStorage.getGameConfig().getCompletedCount();  

                // Matches exact totals, so 2 or 31 send nothing; each milestone fires only if this
                // runs while the total equals 1 or 30.
                switch (totalPuzzlesCompleted) {
                    case 1:
                        // No event is sent from an activity that is already finishing.
                        if (!activity.isFinishing()) {                                                             

                            WordSearchBaseActivity.pendingAchievementIndex = 1;
                            GoogleSignInHelper.getInstance(activity).handleEvent(AppConfig.GoogleConfig.achievementCrossPoint);                        
                        }
                        break;
                    case 30:
                        if (!activity.isFinishing()) {                                                             

                            WordSearchBaseActivity.pendingAchievementIndex = 3;
                            GoogleSignInHelper.getInstance(activity).handleEvent(AppConfig.GoogleConfig.achievementCrossPoint);
                        }     
                        break;
                }     
         }
         catch (Exception e) {
             WordSearchBaseActivity.logException(e);
         } 
    }

    public void checkWordMilestones() {
        try {
            int wordsFound = activity.appStorage.getDbHelper().getFoundWordCount();            

            if (activity.appStorage.getDbAccess() != null)
                wordsFound += activity.appStorage.getDbAccess().getFoundWordCount();

            if (activity.appStorage.getGameConfig() != null)
                wordsFound += activity.appStorage.getGameConfig().getFoundWordCount();                

            // Until the tutorial word is recorded as found, it counts as one extra word: 999
            // stored words then give 1000 and send index 2.
            boolean tutorialWordFound = PrefsHelper.getBoolean(activity, "tutorial_word_found", false);
            if (!tutorialWordFound)
                wordsFound++;

                if (wordsFound < 1001) {

                    switch (wordsFound) {
                        case 1:
                            if (!activity.isFinishing()) {                                                             

                                WordSearchBaseActivity.pendingAchievementIndex = 0;
                                GoogleSignInHelper.getInstance(activity).handleEvent(AppConfig.GoogleConfig.achievementCrossPoint);
                            }
                            break;
                        case 1000:
                            if (!activity.isFinishing()) {                                                             

                                WordSearchBaseActivity.pendingAchievementIndex = 2;
                                GoogleSignInHelper.getInstance(activity).handleEvent(AppConfig.GoogleConfig.achievementCrossPoint);                        
                            }     
                            break;
                        }
                }
        }    
        catch (Exception e) {
            WordSearchBaseActivity.logException(e);
        } 
    }

}
