/*
 * Reads each puzzle's elapsed time and points from the activity's stored puzzle groups, indexed by
 * theme, difficulty and puzzle, and formats them for display; best scores come from the database
 * helper instead. Each lookup walks the groups list, then the levels array, then the puzzles
 * array, so a bad index throws, is caught and leaves 0. Formatting and summing call the two
 * getters, so they inherit that fallback.
 */
package app.board;

import com.garnera.wordsearchgame.WordSearchBaseActivity;

/**
 * Reads best-score cells from appStorage by theme index, difficulty and puzzle index.
 */
public class GameStats
{
   private WordSearchBaseActivity gameActivity = null;
   
   public GameStats(WordSearchBaseActivity activity)
   {
      gameActivity = activity;
   }
   public int getCellTime(int themeIndex, int difficulty, int puzzleIndex)
   {
      int timeForScore = 0;
      try
      {
         // A missing theme, difficulty or puzzle is logged and read as 0.
         timeForScore = gameActivity.appStorage.getPuzzleGroups().get(themeIndex).levels[difficulty].puzzles[puzzleIndex].elapsedSeconds;
      } catch (Exception e)
      {
         WordSearchBaseActivity.logException(e);
      }
      
      return timeForScore;
   }
   public int getCellScore(int themeIndex, int difficulty, int puzzleIndex)
   {
      int scoreForTime = 0;
      try
      {
         scoreForTime = gameActivity.appStorage.getPuzzleGroups().get(themeIndex).levels[difficulty].puzzles[puzzleIndex].points;
      } catch (Exception e)
      {
         // A failed score lookup opens the splash screen instead of logging, and the method still
         // returns 0.
         gameActivity.openSplashScreen();
      }
      
      return scoreForTime;
   }
   public String formatCellTime(int themeIndex, int difficulty, int puzzleIndex)
   {
      String timeForScoreStr = "";
      int timeForScore = getCellTime(themeIndex, difficulty, puzzleIndex), scTimeHr = 0, scTimeMin = 0, scTimeSec = 0;
      // Example: 3725 seconds gives 1 h, 2 min, 5 s and shows as 01:02:05; under an hour the hour
      // part is dropped, so 125 shows as 02:05, and 0 or less shows as 00:00.
      if (timeForScore > 0)
      {
         scTimeHr = (int) (timeForScore / 3600);
         scTimeMin = (int) ((timeForScore - scTimeHr * 3600) / 60);
         scTimeSec = (timeForScore - (scTimeHr * 3600 + scTimeMin * 60));
      }
      timeForScoreStr = "" + (scTimeHr > 0 ? ((scTimeHr > 9 ? scTimeHr : "0" + scTimeHr) + ":") : "")
            + (scTimeMin > 9 ? scTimeMin : "0" + scTimeMin) + ":"
            + (scTimeSec > 9 ? scTimeSec : "0" + scTimeSec);
      
      return timeForScoreStr;
   }
   public String formatCellScore(int themeIndex, int difficulty, int puzzleIndex)
   {
      String scoreForTimeStr = "";
      int scoreForTime = getCellScore(themeIndex, difficulty, puzzleIndex);
      // Zero or negative points show as a dash.
      scoreForTimeStr = scoreForTime > 0 ? "" + scoreForTime : "-";
      
      return scoreForTimeStr;
   }
   public int sumCellScores(int themeIndex, int difficulty)
   {
      int sumOfScores = 0;
      // Sums puzzles 0 to 4 only; a missing puzzle adds 0, after getCellScore has opened the
      // splash screen.
      for(int scoreRow = 0; scoreRow < 5; scoreRow++)
      {
         sumOfScores += getCellScore(themeIndex, difficulty, scoreRow);
      }
      return sumOfScores;
   }
   public int getBestScore(int themeId, int difficulty)
   {
      int bestScore = gameActivity.appStorage.getDbHelper().getBestScore(themeId, difficulty);
      return bestScore;
   }
}
