/*
 * Downloads the story games for one story id and saves them in the app database, showing a
 * horizontal progress bar in a supplied layout meanwhile. fetchStoryGames builds the request
 * parameters and calls loadStoryGames, which swaps the container's contents for the bar and sends
 * the request through ApiClient. The response callback writes the data to a cache file, reads it
 * back, walks themes, then games, then words, and saves each game with its word count before
 * hiding the container and reporting to the callback. The cache file is deleted in a finally block
 * whatever the outcome.
 */
package app.board;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.facebook.FacebookHandler;
import com.garnera.wordsearchgame.WordSearchBaseActivity;

import app.core.AppConfig;
import app.network.ApiClient;

import org.json.JSONArray;
import org.json.JSONObject;

public class StoryGamesLoader
{
   private WordSearchBaseActivity gameActivity = null;
   private StoryGamesCallback completionCallback = null;
   ProgressBar progressBar = null;
   /**
    * Set true once the response is written to the cache file; onCompleted reports it on the
    * success path.
    */
   boolean succeeded = false;
   RelativeLayout container = null;
   /**
    * Holds the single story id from the constructor and is sent as ws_story_ids.
    */
   JSONArray storyIds;
   
   public interface StoryGamesCallback
   {
      public void onCompleted(boolean T_F);

      public void onFailed();
   }

   public StoryGamesLoader(WordSearchBaseActivity activity, int storyId, RelativeLayout layoutLoader,
         StoryGamesCallback callback)
   {
      gameActivity = activity;
      container = layoutLoader;
      completionCallback = callback;
      storyIds = new JSONArray();
      storyIds.put(storyId);
   }
   
   private void loadStoryGames(final JSONObject params)
   {
      // The bar fills the container's width; scaleY of 2 draws it twice as thick, and the negative
      // bottom padding shifts it down.
      int w = ViewGroup.LayoutParams.FILL_PARENT, h = ViewGroup.LayoutParams.WRAP_CONTENT;
      ViewGroup.LayoutParams barParams = new ViewGroup.LayoutParams(w, h);
      progressBar = new ProgressBar(gameActivity, null, android.R.attr.progressBarStyleHorizontal);
      progressBar.setScaleY(2f);
      progressBar.setLayoutParams(barParams);
      progressBar.setPadding(0, 0, 0, -gameActivity.scaleHeight(3));
      String barColor = "#FED15A";
      // SRC_IN tints the progress drawable with barColor.
      progressBar.getProgressDrawable().setColorFilter(Color.parseColor(barColor), PorterDuff.Mode.SRC_IN);
     
      // Existing children are removed so only the bar shows while loading.
      container.removeAllViews();
      container.addView(progressBar);
      container.setVisibility(View.VISIBLE);
      String loadUrl = "https://www.wordgame.example/engine/" + gameActivity.session.getEnginePath() + "/index.php";
      ApiClient client = ApiClient.getInstance();
      client.setCallback(new ApiClient.ApiCallback()
      {
         @Override
         public void onCompleted(boolean status, final JSONObject data)
         {
            try
            {
               // The bar is filled only once the response arrives; no progress is set in between.
               progressBar.setProgress(100);
               if (status)
               {
                  //SAVE DATA IN FILE
                  if (data != null && data.optString("check")
                        .equalsIgnoreCase("Success"))
                  {
                     // The response goes through a cache file that is read straight back and
                     // parsed; the finally block deletes it afterwards.
                     boolean result = FileUtils.writeFile(gameActivity,
                           "collectStoryGames.txt", data.toString());
                     if (result)
                     {
                        //PROCESS GAMES NEXT
                        succeeded = true;
                        String json = FileUtils.readFile(gameActivity, "collectStoryGames.txt");
                        if (json != null)
                        {
                           JSONObject jsonObject = new JSONObject(json);
                           JSONArray themes = jsonObject.optJSONArray("themes");
                           if (themes != null && themes.length() > 0)
                           {
                              // A theme with no games or a game with no valword entries is
                              // skipped.
                              for (int theme = 0; theme < themes.length(); theme++)
                              {
                                 JSONObject jsThemes = themes.getJSONObject(theme);
                                 int themeid = jsThemes.getInt("themeid");
                                 JSONArray games = jsThemes.optJSONArray("games");
                                 if (games != null && games.length() > 0)
                                 {
                                    for (int game = 0; game < games.length(); game++)
                                    {
                                       JSONObject jsGames = games.getJSONObject(game);
                                       int gid = jsGames.getInt("gid");
                                       String board = jsGames.getString("board");
                                       String image = jsGames.getString("para");
                                       JSONArray valword = jsGames.optJSONArray("valword");
                                       // Double quotes are stripped from para, so "pic" becomes
                                       // pic.
                                       if(image!=null && image.contains("\""))
                                       {
                                          image = image.replace("\"", "");
                                       }
                                       if (valword != null && valword.length() > 0)
                                       {
                                          // Example: valword entries CAT with hint pet and DOG
                                          // with hint bark give wd CAT,DOG, hnt pet,bark and count
                                          // 2, saved under the game's gid and themeid.
                                          int count = 0;
                                          String wd = null, hnt = null;
                                          for (int word = 0; word < valword.length(); word++)
                                          {
                                             JSONObject jsWord = valword.getJSONObject(word);
                                             if (word != 0)
                                             {
                                                hnt += "," + jsWord.getString("hnt");
                                                wd += "," + jsWord.getString("wd");
                                             }
                                             else
                                             {
                                                hnt = jsWord.getString("hnt");
                                                wd = jsWord.getString("wd");
                                             }
                                             count++;
                                          }
                                          if(hnt != null && wd != null)
                                          {//only then store
                                             gameActivity.appStorage.getDbAccess().saveStoryGame(gid, 
                                                   themeid, board, image, hnt, wd);
                                             // Records the game's word count with a last argument
                                             // of 0.
                                             gameActivity.appStorage.getDbAccess().saveStoryProgress(gid, themeid, count, 0);
                                          }
                                       }
                                    }
                                 }
                              }
                           }
                        }
                     }
                  }

                  if (container != null)
                  {
                     container.setVisibility(View.GONE);
                  }
               }
               else
               {
                  // A failed request calls onFailed here and then onCompleted(false) below as
                  // well.
                  if (container != null)
                  {
                     container.setVisibility(View.GONE);
                  }
                  succeeded = false;
                  completionCallback.onFailed();
               }
               
               if (completionCallback != null)
               {
                  completionCallback.onCompleted(succeeded);
               }
            } catch(Exception e)
            {
               //REMOVE WHOLE FILE WHICH CAN BE DOWNLOADED NEXT TIME AGAIN
               FileUtils.deleteCacheFile(gameActivity, "collectStoryGames.txt");
               WordSearchBaseActivity.logException(e);
               succeeded = false;
               if (container != null)
               {
                  container.setVisibility(View.GONE);
               }
               if (completionCallback != null)
               {
                  completionCallback.onCompleted(false);
               }
            }
            finally
            {
               //The downloaded file is only needed while parsing
               FileUtils.deleteCacheFile(gameActivity, "collectStoryGames.txt");
            }
         }
      });
      // The callback is set on the client before sending; the result arrives later in onCompleted.
      client.send(loadUrl, params, gameActivity);
   }
   
   public void fetchStoryGames()
   {
      try
      {
         JSONObject params = new JSONObject();
         params.put("action", "ws_story_games");
         params.put("device", "AP");
         // Uses the Facebook user id when it is non-empty, otherwise guest.
         params.put("fb_sig_user", (FacebookHandler.getFBUserId(gameActivity) != null 
               && FacebookHandler.getFBUserId(gameActivity).length() > 0) 
               ? FacebookHandler.getFBUserId(gameActivity) : "guest");
         params.put("ver", AppConfig.appVersion);
         // Sent as a one-element array, for example [12] for story id 12.
         params.put("ws_story_ids", storyIds);
         loadStoryGames(params);
      } catch (Exception e)
      {
         // A failure while building params only prints the trace; no bar appears and the callback
         // is never called.
         e.printStackTrace();
      }
   }
}
