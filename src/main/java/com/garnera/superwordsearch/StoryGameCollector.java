/*
 * Asks a remote game engine for the story games of one id, animates a loading label while it
 * waits, and stores each returned game along with an initial progress record. fetch builds the
 * request body and hands it to requestGames. requestGames starts the dot animation, registers a
 * callback on the ApiClient instance and sends the request. The response is handled on a new
 * thread: it is written to a cache file, read back, parsed and saved, and CollectCallback then
 * receives the outcome on that worker thread. The Handler is bound to the looper of the thread
 * that constructs this object.
 */
package com.garnera.superwordsearch;

import android.os.Handler;
import android.widget.TextView;

import com.facebook.FacebookHandler;
import com.garnera.wordsearchgame.R;
import com.garnera.wordsearchgame.WordSearchBaseActivity;

import app.board.FileUtils;

import app.core.AppConfig;
import app.network.ApiClient;

import org.json.JSONArray;
import org.json.JSONObject;

public class StoryGameCollector
{
	private WordSearchBaseActivity activity = null;
	private CollectCallback callback = null;
	/**
	 * Holds the single id added by the constructor; it is sent as "sperwrdsrch_ids".
	 */
	JSONArray gameIds;
	TextView statusView = null;
	/**
	 * Cycles through 1, 2 and 3 to pick how many dots follow the loading text.
	 */
	int dotsState = 1;
	Handler handler = new Handler();
	Runnable loadingAnimator;
	int animDelay = 500;
	public interface CollectCallback
	{
		void onCompleted(boolean success);
	}

	public StoryGameCollector(WordSearchBaseActivity act, int id, TextView statusView, CollectCallback cb)
	{
		activity = act;
		this.statusView = statusView;
		callback = cb;
		gameIds = new JSONArray();
		gameIds.put(id);
	}

	private void requestGames(JSONObject jsonObjSend)
	{
		// The animator posts itself again every animDelay ms, cycling " .", " ..", " ..." (state
		// 1→2→3→1). Any response, or a failed request, removes it.
		handler.postDelayed(loadingAnimator = new Runnable()
		{
			@Override
			public void run()
			{
				if (statusView != null)
				{
					if (dotsState == 1)
					{
						dotsState++;
						statusView.setText(activity.getResources().getString(R.string.swrd_loading) + " .");
					}
					else if (dotsState == 2)
					{
						dotsState++;
						statusView.setText(activity.getResources().getString(R.string.swrd_loading) + " ..");
					}
					else if (dotsState == 3)
					{
						dotsState = 1;
						statusView.setText(activity.getResources().getString(R.string.swrd_loading) + " ...");
					}
				}
				handler.postDelayed(loadingAnimator, animDelay);
			}
		}, animDelay);

		try
		{
			ApiClient nc = ApiClient.getInstance();
			// The callback is registered before send so that the response reaches this handler.
			nc.setCallback(new ApiClient.ApiCallback()
			{
				@Override
				public void onCompleted(final boolean success, final JSONObject jsonObjRecv)
				{
					//start a new thread to process job
					new Thread(new Runnable()
					{
						@Override
						public void run()
						{
							boolean result = false;
							// The animation stops as soon as any response arrives, whether or not
							// it succeeds.
							handler.removeCallbacks(loadingAnimator);
							try
							{
								if (success && jsonObjRecv != null)
								{

									// Only a "check" value of "Success", ignoring case, goes on;
									// anything else leaves result false.
									if (jsonObjRecv.has("check") && jsonObjRecv.optString("check").equalsIgnoreCase("Success"))
									{
										// The response is written to the cache file and parsed
										// from what is read back. A failed write or a null read
										// leaves result false.
										if (FileUtils.writeFile(activity, "collectStoryGames.txt", jsonObjRecv.toString()))
										{
											String text = FileUtils.readFile(activity, "collectStoryGames.txt");
											if (text != null)
											{
												JSONObject jobj = new JSONObject(text);
												JSONArray jarr = jobj.optJSONArray("themes");
												// result becomes true whenever "themes" is
												// non-empty, even if no game inside it is saved.
												if (jarr != null && jarr.length() > 0)
												{
													for (int i = 0; i < jarr.length(); i++)
													{
														JSONObject objects = jarr.getJSONObject(i);

														int tid = objects.optInt("themeid");

														JSONArray arr = objects.optJSONArray("games");
														if (arr != null && arr.length() > 0)
														{
															for (int z = 0; z < arr.length(); z++)
															{
																JSONObject obj = arr.optJSONObject(z);

																int gid = obj.optInt("gid");

																// Strips the quotes around bracketed values. For
																// example, "[1,2]" wrapped in quotes becomes [1,2],
																// so it parses as a JSON array.
																String board = (obj.optString("board")).replace("\"[", "[").replace("]\"", "]");

																String valword = (obj.optString("valword")).replace("\"[", "[").replace("]\"", "]");
																// An empty valword becomes an empty object, so jar
																// is null and the game is skipped.
																JSONObject jobWords = valword.length() > 0 ? new JSONObject(valword) : new JSONObject();
																JSONArray jar = jobWords.optJSONArray("val_word");
																// wpt is the number of val_word entries. It is
																// stored with the progress record together with a 0.
																int wpt = jar != null ? jar.length() : 0;

																// A game whose valword lacks a "val_word" array is
																// not saved.
																if (jar != null)
																{
																	//add
																	activity.appStorage.getGameConfig().saveStoryGame(gid, tid, board, valword);

																	activity.appStorage.getGameConfig().saveStoryProgress(gid, tid, wpt, 0);
																}
															}
														}
													}

													result = true;
												}
											}
										}
									}
								}
							}
							catch (Exception e)
							{
								//delete file on error
								try
								{
									FileUtils.deleteCacheFile(activity, "collectStoryGames.txt");
									e.printStackTrace();
								}
								catch (Exception ex)
								{
									WordSearchBaseActivity.logException(ex);
								}

								result = false;
							}

							// Invoked on the worker thread, not on the thread that called fetch.
							if (callback != null)
								callback.onCompleted(result);
						}
					}).start();
				}

			});
			// The URL path includes the session's engine path. Exceptions from setting up or
			// sending the request are logged here, not reported through callback.
			nc.send("https://www.puzzlegames.example/super/engine/" + activity.session.getEnginePath() + "/index.php", jsonObjSend, activity);
		}
		catch (Exception e)
		{
			WordSearchBaseActivity.logException(e);
		}
	}

	public void fetch()
	{
		try
		{
			JSONObject jsonObjSend = new JSONObject();
			jsonObjSend.put("action", "sperwrdsrch_games");
			jsonObjSend.put("device", "AP");
			// The stored Facebook user id is used when it is non-null and non-empty; otherwise
			// "guest" is sent.
			jsonObjSend.put("fb_sig_user", FacebookHandler.getFBUserId(activity) != null && FacebookHandler.getFBUserId(activity).length() > 0 ? FacebookHandler.getFBUserId(activity) : "guest");
			jsonObjSend.put("ver", AppConfig.appVersion);

			jsonObjSend.put("sperwrdsrch_ids", gameIds);

			requestGames(jsonObjSend);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

}
