/*
 * Fills the local database from bundled JSON resources and syncs it with a remote engine API.
 * loadBundledData runs importThemes, which stores themes and builds the themeNames map, and then
 * importPuzzles, which inserts levels, games and blank scores in one transaction and discards that
 * map afterwards. startSync runs syncGames, which posts the played games and, from a callback
 * thread, turns the returned scores into the scores map that saveScores writes. refreshThemes and
 * fetchThemes request the theme list and save the response to collectThemes.txt, which
 * getCollectedThemeIds reads back. The listener field is shared, so each call to startSync or
 * refreshThemes replaces the listener that pending callbacks will notify.
 */
package app.board;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.facebook.FacebookHandler;
import com.garnera.wordsearchgame.R;
import com.garnera.wordsearchgame.WordSearchBaseActivity;

import app.core.AppConfig;
import app.network.ApiClient;
import app.network.ApiClient.ApiCallback;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Handles syncing data (from server api).
 */
public class SyncManager {

	/**
	 * Supplies the raw resources, the database helper through appStorage, the session engine path
	 * and the loading dialog.
	 */
	private WordSearchBaseActivity activity = null;
	
	/**
	 * Overwritten by startSync and refreshThemes; the sync and theme callbacks notify whichever
	 * listener is set when they finish.
	 */
	private CompletionListener listener = null;	
	/**
	 * Keyed by game id; the sync callback replaces it and saveScores empties it after writing.
	 */
	private HashMap<String,ScoreEntry> scores = new HashMap<String,ScoreEntry>();
	private HashMap<String, String> nameCache = new HashMap<String, String>();	
	private JSONArray themeArray = null;
	/**
	 * Loaded lazily from the database, and fetchThemes sends only its last element.
	 */
	private Vector<String> collectedIds = null;//Collected theme ids
	/**
	 * Maps theme id to name; importThemes builds it and importPuzzles reads it and then sets it to
	 * null.
	 */
	private HashMap<String, String> themeNames = null;
	/**
	 * Opened lazily by importPuzzles and kept for later imports.
	 */
	private SQLiteDatabase db = null;
	
	public SyncManager(WordSearchBaseActivity activity) {
		this.activity = activity;	
	}
	
	public void startSync(CompletionListener listener) {
		this.listener = listener;

		// Moves the request off the caller's thread; the response callback then starts a further
		// thread for the database writes.
		Thread thread = new Thread() {
			public void run() {
				activity.showLoadingDialog();
				syncGames();
			}
		};

		thread.start();
	}
	
	public void loadBundledData() {

		try {
			//load theme
			InputStream inputStream1 = activity.getResources().openRawResource(R.raw.theme);
			byte[] buffer1 = new byte[inputStream1.available()];
			inputStream1.read(buffer1);
		
			String str = new String(buffer1);
			JSONObject themeResp = new JSONObject(str);
			// Themes must be imported first because importPuzzles looks up names in themeNames;
			// any exception here skips the puzzles silently.
			importThemes(themeResp);
		
			//load puzzles
			InputStream inputStream = activity.getResources().openRawResource(R.raw.puzzle);
			byte[] buffer = new byte[inputStream.available()];
			inputStream.read(buffer);
		
			str = new String(buffer);
			JSONObject puzzleResp = new JSONObject(str);

			importPuzzles(puzzleResp);

		}catch (Exception e) {
		}finally {

		}
		
	}
	
	/**
	 * The dialog is dismissed and the listener called even when the load fails, because loadBundledData catches its own
	 * exceptions.
	 */
	public void loadBundledDataInBackground(final CompletionListener listener) {

		Thread t = new Thread() {
			public void run() {
				activity.showLoadingDialog();
				loadBundledData();
				activity.dismissLoadingDialogOnUi();
				// This always passes true, because loadBundledData swallows its failures.
				listener.onCompleted(true);
			}	
		};
		
		t.start();
	}
	
	/**
	 * Every call in this class passes true; failed syncs and theme fetches simply skip the call.
	 */
	public interface CompletionListener {
		public void onCompleted(boolean success);
	}
	
	/**
	 * Saves the puzzle data (levels and games of each theme).
	 */
	private void importPuzzles(JSONObject jsonObj) {		
		if(this.db == null) {
			this.db = this.activity.appStorage.getDbHelper().databaseHelper.open();
		}
		
		// All level, game and score inserts are committed together, or rolled back if any entry
		// throws.
		this.db.beginTransaction();
		try {
			// Accepts only a response whose "check" equals "Success", ignoring case, and that has
			// a "themes" array.
			if (jsonObj != null
					&& jsonObj.optString("check").equalsIgnoreCase("Success")
					&& jsonObj.optJSONArray("themes") != null) {
				JSONArray themes = jsonObj.optJSONArray("themes");

				// Runs across all themes rather than restarting per theme: a first theme with four
				// levels uses ids 1 to 4, so the next theme starts at 5.
				int levelId = 1;
				if (themes != null && themes.length() > 0) {
					JSONObject tObj = null;
					JSONArray levels = null;
					JSONObject lObj = null;
					JSONArray games = null;
					JSONObject gObj = null;
					int themeId = 0;
					int gameId = 0;
					for (int i = 0; i < themes.length(); i++) {
						tObj = themes.getJSONObject(i);
						String nameId = tObj.getString("themeid");
						// If importThemes has not filled themeNames, this throws and the whole
						// transaction rolls back.
						new Theme(Integer.parseInt(tObj
								.getString("themeid")),
								this.themeNames.get(tObj.getString("themeid")),
								0);
						levels = tObj.getJSONArray("levels");

						if (levels != null && levels.length() > 0) {
							// Only the first four levels of each theme are stored.
							for (int j = 0; j < levels.length()
									&& j < 4; j++) {
								lObj = levels.getJSONObject(j);

								// Level index is lvlid minus one, and the last argument is 0 only
								// for lvlid 1: lvlid "3" gives index 2 and flag 1.
								this.activity.appStorage.getDbHelper().insertLevel(levelId,
										Integer.parseInt(nameId),
										Integer.parseInt(lObj.getString("lvlid")) - 1,
										lObj.getString("lvlname").toString(),
										Integer.parseInt(lObj.getString("lvlid")) == 1 ? 0
												: 1);

								games = lObj.getJSONArray("games");
								if (games != null && games.length() > 0) {
									// Only the first five games of a level are stored, and each
									// also gets a zeroed score row.
									for (int k = 0; k < games.length()
											&& k < 5; k++) {
										gObj = games.getJSONObject(k);
										this.activity.appStorage
												.getDbHelper()
												.insertGame(levelId,
														Integer.parseInt(gObj
																.getString("gid")),
														gObj.getString("board"),
														gObj.getString("valword"));
										this.activity.appStorage.getDbHelper().insertGameScore(
												Integer.parseInt(gObj
														.getString("gid")), 0, "",
												0, 0, 0);
									}
								}
								// This increments even for a level without games, so ids stay one
								// per inserted level.
								levelId++;
							}
						}
					}
				}
			}	
			// This is reached only without an exception; otherwise endTransaction discards the
			// inserts.
			this.db.setTransactionSuccessful();
		}catch(Exception ex) {
			//no luck
		}finally {
			this.db.endTransaction();
			// The caches are cleared whatever the outcome, so importThemes must rebuild themeNames
			// before another import.
			if (this.nameCache!=null)
			{
				this.nameCache.clear();
				this.nameCache = null;
			}
			if(this.themeNames != null) {
				this.themeNames.clear();
				this.themeNames = null;
			}
		}
	}
	
	/**
	 * Saves the themes data.
	 */
	private void importThemes(JSONObject jsonObj) {
		try {
			// A fresh map is made on each call, so names from an earlier import are dropped.
			this.themeNames = new HashMap<String,String>();
			
			if (jsonObj != null
					&& jsonObj.optString("check").equalsIgnoreCase("Success")
					&& jsonObj.optJSONArray("themes") != null) {
				JSONArray themes = jsonObj.optJSONArray("themes");
				
				if (themes != null && themes.length() > 0) {
					JSONObject tObj = null;					
					for (int i = 0; i < themes.length(); i++) {
						tObj = themes.getJSONObject(i);
						// Keyed by the "id" string, which importPuzzles looks up through each
						// puzzle theme's "themeid".
						this.themeNames.put(tObj.getString("id"), tObj.getString("name"));
						this.activity.appStorage.getDbHelper().insertTheme(Integer.parseInt(tObj.getString("id")),
								tObj.getString("name").toString());
						this.activity.appStorage.getDbHelper().insertThemeProgress(Integer.parseInt(tObj.getString("id")));
					}
				}
			}
		}catch(Exception ex) {
			//nothing happens
		}finally {
			
		}
	}
	
	/**
	 * For saving game scores
	 */
	private void saveScores() {
		Iterator it = this.scores.entrySet().iterator();

		ScoreEntry entry = null;

		while (it.hasNext()) {
			Map.Entry pairs = (Map.Entry) it.next();
			entry = (ScoreEntry) pairs.getValue();

			try {
				// Each entry is saved with the last two arguments fixed at 1; a SQLite error skips
				// only that entry.
				this.activity.appStorage.getDbHelper().saveGameScore(
						Integer.valueOf(entry.gameId),
						Integer.valueOf(entry.score),
						entry.foundWords,
						Integer.parseInt(entry.themeId),
						Integer.valueOf(entry.elapsed),
						1,
						1);
			} catch (SQLiteException ex) {
				// don't care for now
			}
		}
		// Progress is recomputed once after all entries, and the map is then cleared so a later
		// sync starts empty.
		this.activity.appStorage.getDbHelper().refreshProgress();
		this.scores.clear();
	}
	
	public void fetchThemes(final Context context) {		
		if(this.collectedIds == null) {
			this.collectedIds = this.activity.appStorage.getDbHelper().getThemeIds();
		}
		
		// The request is built and sent on the UI thread.
		this.activity.runOnUiThread(new Runnable() {
		@Override
		public void run() {
		
			try {			
				JSONObject params = new JSONObject();			
				params.put("action", "getthemes");
				// The user id is sent when it is non-empty, otherwise "guest".
				params.put("fb_sig_user", (FacebookHandler.getFBUserId(activity) != null
						&& FacebookHandler.getFBUserId(activity).length() > 0) ? FacebookHandler.getFBUserId(activity) : "guest");
				params.put("device", "AP");
				params.put("ver", AppConfig.appVersion);
				
				JSONArray arr = new JSONArray();
				
				// Only the last collected id is sent: ids ["3","7","9"] give themeids ["9"], and
				// no ids give an empty array.
				if (collectedIds.size() > 0) {
					arr.put(collectedIds.get(collectedIds.size() - 1));
				}
				
				params.put("themeids", arr);
				String url = "https://www.puzzlehub.example/engine/" + activity.session.getEnginePath()
						+ "/index.php";
				ApiClient apiClient = ApiClient.getInstance();

				apiClient.setCallback(new ApiCallback() {

					@Override
					public void onCompleted(boolean success, JSONObject jsonResponse) {
						if (success) {
							try {
								if (jsonResponse != null) {
									// getJSONArray throws when "themes" is absent, and the catch
									// below then skips saving even a Success response.
									System.out.println("jsonresponse getthemes length:"
											+ jsonResponse.getJSONArray("themes")
													.length() + " check:"
											+ jsonResponse.optString("check"));
								} else {
									System.out.println("jsonresponse getthemes"
											+ jsonResponse);
								}

								if (jsonResponse != null
										&& jsonResponse.optString("check")
												.equalsIgnoreCase("Success")) {
									// The whole response is stored for getCollectedThemeIds, and
									// the listener is notified only when the write succeeds.
									boolean success1 = FileUtils.writeFile(activity,
											"collectThemes.txt",
											jsonResponse.toString());
									if (success1 && listener != null) {		
										listener.onCompleted(true);
									}
								}
							} catch (Exception ex) {
								WordSearchBaseActivity.logException(ex);
							}
						}
					}

				});

				apiClient.send(url,
						params, context);
			}catch(Exception ex) {
				ex.printStackTrace();
			}	finally {
			
			}
		}
		});	
	}
	
	/**
	 * Returns the "id" of each theme in the saved response, or an empty array when the file is
	 * missing, empty or malformed.
	 */
	public JSONArray getCollectedThemeIds() {
		String themes = FileUtils.readFile(activity, "collectThemes.txt");
		JSONArray arr = new JSONArray();

		if (themes != null && themes.length() > 0) {
			try {
				JSONObject jsonObj = new JSONObject(themes);

				JSONArray themeArr = jsonObj.optJSONArray("themes");
				JSONObject currentObj = null;
				if (themeArr != null && themeArr.length() > 0
						&& !themeArr.equals("[]")) {
					for (int i = 0; i < themeArr.length(); i++) {
						currentObj = themeArr.getJSONObject(i);
						arr.put(currentObj.getString("id"));
					}
				}
			} catch (Exception ex) {
				WordSearchBaseActivity.logException(ex);
			}
		}

		return arr;
	}
	
	/**
	 * Unlike fetchThemes alone, this always reloads collectedIds from the database before
	 * fetching.
	 */
	public void refreshThemes(final Context context, CompletionListener listener) {
		final SyncManager that = this;
		this.listener = listener;

		this.activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				that.collectedIds = activity.appStorage.getDbHelper().getThemeIds();
				that.fetchThemes(context);
			}
		});
	}

	public void syncGames() {
		try {
			// Runs before the played games are read and sent.
			this.activity.appStorage.getDbHelper().prepareSync();

			JSONObject params = new JSONObject();

			params.put("action", "updategames");
			// There is no "guest" fallback here, unlike fetchThemes.
			params.put("fb_sig_user", FacebookHandler.getFBUserId(activity));
			params.put("sync", "1");
			params.put("games", activity.appStorage.getDbHelper().getPlayedGames());

			String url = "https://www.puzzlehub.example/engine/" + activity.session.getEnginePath()
					+ "/index.php";
			ApiClient apiClient = ApiClient.getInstance();

			apiClient.setCallback(new ApiCallback() {

				@Override
				public void onCompleted(final boolean success,
						final JSONObject result) {

					Thread t = new Thread() {
						public void run() {
							try {
								if (result != null
										&& result.optString("check")
												.equalsIgnoreCase("Success")
										&& result.optJSONArray("games") != null) {
									JSONArray g = result.optJSONArray("games");
									if (g != null && g.length() > 0) {
										// A fresh map replaces the old one, and a repeated gid
										// keeps its last entry.
										scores = new HashMap<String, ScoreEntry>();
										JSONObject jObj = null;
										for (int i = 0; i < g.length(); i++) {
											jObj = g.getJSONObject(i);
											if (jObj != null) {
												scores.put(
														jObj.getString("gid"),
														new ScoreEntry(
																jObj.getString("score"),
																Integer.parseInt(jObj
																		.getString("elapsed")),
																jObj.getString("gid"),
																jObj.getString("found"),
																Integer.parseInt(jObj
																		.getString("tid"))));
											}
										}
									}

									// This also runs for an empty games array, writing whatever
									// scores remain and refreshing progress.
									saveScores();
									if (listener != null) {
										listener.onCompleted(true);
									}
								}

								// The dialog is dismissed on every path, but the listener is
								// called only after a Success response.
								activity.dismissLoadingDialogOnUi();
							} catch (Exception ex) {
								WordSearchBaseActivity.logException(ex);
								activity.dismissLoadingDialogOnUi();
							}
						}
					};

					t.start();
				}

			});

			apiClient.send(url,
					params, this.activity);
		} catch (Exception ex) {
			// A failure while building or sending the request dismisses the dialog without calling
			// the listener.
			activity.dismissLoadingDialogOnUi();
		} finally {
		}
	}	
}
