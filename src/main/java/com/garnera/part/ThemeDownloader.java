/*
 * Imports theme and puzzle data from two cached JSON files into the app database in the
 * background, then shows the user a result dialog. startDownload runs DownloadTask: onPreExecute
 * shows a horizontal progress dialog, and doInBackground calls processDownload. processDownload
 * reads the owned theme ids, loads theme names from collectThemes.txt and imports collectGames.txt
 * in one database transaction. It then stores the collected theme ids in prefs and deletes both
 * cache files. onPostExecute closes the progress dialog and calls showResultDialog, whose buttons
 * and key handler either leave the settings screen or call the refresh listener.
 */
package com.garnera.part;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.KeyEvent;

import com.garnera.wordsearchgame.DashboardActivity;
import com.garnera.wordsearchgame.R;
import com.garnera.wordsearchgame.SettingsActivity;
import com.garnera.wordsearchgame.WordSearchBaseActivity;

import app.database.DatabaseHelper;
import app.core.AppConfig;
import app.core.prefs.PrefsHelper;
import app.board.FileUtils;

import java.util.HashMap;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ThemeDownloader {
	WordSearchBaseActivity activity;
	ProgressDialog progressDialog;
	/**
	 * Count supplied by the caller and shown in the success message; the import does not change
	 * it.
	 */
	private int puzzleCount = 0;
	private ThemeRefreshListener listener = null;
	/**
	 * Maps a theme id to its name from collectThemes.txt. A theme with no name here is not
	 * imported.
	 */
	private HashMap<String, String> themeNames = new HashMap<String, String>();
	/**
	 * Ids of themes already in the database, read at the start of processDownload.
	 */
	private Vector<String> ownedThemeIds = null;

	public static interface ThemeRefreshListener {
		public void onRefresh();
	}

	/**
	 * Filled by loadThemeList. In processDownload a local variable of the same name hides this
	 * field.
	 */
	private JSONArray themeIds = null;

	// constructor
	public ThemeDownloader(WordSearchBaseActivity activity, int puzzlecount, ThemeRefreshListener listener) {
		this.activity = activity;
		this.puzzleCount = puzzlecount;
		this.listener = listener;
	}

	/**
	 * Expects an object whose "check" equals "Success" in any case, with a "themes" array of id
	 * and name pairs. With any other check, themeNames stays empty, and importGamesData then fails
	 * on the first theme. A parse error is logged, and the pairs read before it are kept.
	 */
	private void loadThemeList() {
		String sThemeList = FileUtils.readFile(activity, "collectThemes.txt");
		try {
			JSONObject baseObject = new JSONObject(sThemeList);
			if (baseObject.optString("check").equalsIgnoreCase("Success")) {
				themeIds = new JSONArray();
				JSONArray themesData = baseObject.optJSONArray("themes");
				if (themesData.length() > 0) {
					for (int i = 0; i < themesData.length(); i++) {
						JSONObject themeData = themesData.getJSONObject(i);
						String themeId = themeData.getString("id");
						themeNames.put(themeId, themeData.getString("name"));
						themeIds.put(themeId);
					}
				}

			}
		} catch (Exception e) {
			WordSearchBaseActivity.logException(e);
		}
	}

	private boolean processDownload() {
		boolean isSuccessful = false;
		// ownedThemeIds and themeNames must be loaded before importGamesData, because the import
		// reads both.
		ownedThemeIds = activity.appStorage.getDbHelper().getThemeIds();
		loadThemeList();
		isSuccessful = importGamesData();

		try {
			// Joins the collected ids with commas, so [3, 7, 9] becomes "3,7,9". The pref is
			// written only when the list is not empty.
			JSONArray themeIds = activity.getCollectedThemeIds(true);
			String result = "";
			if (themeIds != null && themeIds.length() > 0) {
				for (int i = 0; i < themeIds.length(); i++) {
					try {
						if (i == 0) {
							result += themeIds.get(i);
						} else {
							result += "," + themeIds.get(i);
						}
					} catch (JSONException e) {
						WordSearchBaseActivity.logException(e);
					}
				}
			}
			if (result != null && result.length() > 0) {
				PrefsHelper.putString(activity, "downloaded_new_theme", result);
			}
		} catch (Exception e) {
			WordSearchBaseActivity.logException(e);
		}
		// Both cache files are removed whether or not the import succeeded.
		FileUtils.deleteCacheFile(activity, "collectThemes.txt");
		FileUtils.deleteCacheFile(activity, "collectGames.txt");
		return isSuccessful;
	}

	private void showResultDialog(final boolean isSuccess) {
		try {
			System.out.println("type = " + isSuccess);
			activity.setDownloadButtonClickable(true);
			String message = "";
			String buttonText;
			// On success the count picks the text: 3 gives "3 " plus the plural string, 1 gives
			// the singular, and 0 leaves the message empty. On failure the text depends on whether
			// the network is available.
			if (isSuccess) {
				System.out.println("gamedownload = " + puzzleCount);
				if (puzzleCount > 1) {
					message = puzzleCount + " " + activity.getResources().getString(R.string.txt_new_puzzles_added);

				} else if (puzzleCount != 0) {
					message = puzzleCount + " " + activity.getResources().getString(R.string.txt_new_puzzle_added_1);
				}
				buttonText = activity.getResources().getString(R.string.txt_play_now);
			} else {
				if (activity.isNetworkAvailable()) {
					message = activity.getResources().getString(R.string.txt_an_error_occurred_while_update_games);
				} else {
					message = activity.getResources().getString(R.string.alert_Network_Error_message);
				}
				buttonText = activity.getResources().getString(R.string.ok);
			}
			DialogOption dialogOption = new DialogOption(buttonText, new DialogOption.OptionResultListener() {

				@Override
				public void onResult(boolean result) {
					// The button acts only after a success: on the settings screen it goes back,
					// otherwise it calls the refresh listener.
					if (isSuccess) {
						if (activity instanceof SettingsActivity) {
							((SettingsActivity) activity).goBack();
							WordSearchBaseActivity.logEvent("Settings", "Theme Download Success");
						} else {
							if (listener != null) {
								listener.onRefresh();
							}
							WordSearchBaseActivity.logEvent("Dashboard", "Theme Download Success");
						}
					}
				}
			});
			ConfirmDialog d = new ConfirmDialog(activity, null, message, R.drawable.ic_info_dialog, dialogOption, null);
			final ConfirmDialog dialog = d;
			dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
					// Reacts to the release of any key, not the press, and consumes it. The dialog
					// is dismissed here only on the dashboard branch when a listener is set.
					if (event.getAction() != KeyEvent.ACTION_DOWN) {
						if (activity instanceof SettingsActivity) {
							((SettingsActivity) activity).goBack();
						} else if (activity instanceof DashboardActivity) {
							if (listener != null) {
								listener.onRefresh();
								dialog.dismiss();
							}
						}
						return true;
					} else {
						return false;
					}
				}
			});
			// The dialog cannot be cancelled, so only the button or the key handler ends it.
			d.setCancelable(false);
			if (!activity.isFinishing()) {
				d.show();
			}
		} catch (Exception e) {
			WordSearchBaseActivity.logException(e);
		}

	}

	/**
	 * isSuccessful is written in doInBackground and read in onPostExecute, which AsyncTask runs
	 * after the background work completes.
	 */
	class DownloadTask extends AsyncTask<Void, Integer, String> {

		boolean isSuccessful = false;

		@Override
		protected String doInBackground(Void... theParams) {
			isSuccessful = processDownload();
			// The returned string is empty; the outcome travels through isSuccessful.
			return "";
		}

		@Override
		protected void onPostExecute(String result) {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			// In debug mode the database is dumped after every import attempt.
			if (AppConfig.debugMode) {
				activity.appStorage.getDbHelper().dumpDatabase();
			}
			// No result dialog is shown once the activity is finishing.
			if (!activity.isFinishing()) {
				showResultDialog(isSuccessful);
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			progressDialog.setProgress(values[0]);
		}

		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(activity);
			progressDialog.setTitle(activity.getResources().getString(R.string.txt_step_2_of_2));
			progressDialog.setMessage(activity.getResources().getString(R.string.txt_processing_puzzles));
			progressDialog.setIndeterminate(false);
			progressDialog.setMax(100);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setCancelable(false);
			// A null format hides the numeric counter beside the bar.
			progressDialog.setProgressNumberFormat(null);
			if (!activity.isFinishing()) {
				progressDialog.show();
			}
		}

	}

	/**
	 * All inserts and deletions run in one transaction, which is marked successful only when every
	 * theme had a name and the last level id was read. Otherwise endTransaction in the finally
	 * block ends it without that mark. Any exception deletes both cache files, is logged and
	 * returns false.
	 */
	private boolean importGamesData() {
		boolean isSuccessful = true;
		DatabaseHelper helper = null;
		try {
			helper = activity.appStorage.getDbHelper().databaseHelper;
			if (!helper.getDatabase().isOpen())
				helper.open();
			helper.getDatabase().beginTransaction();
			String fileContent = FileUtils.readFile(activity, "collectGames.txt");
			JSONObject fileObject = new JSONObject(fileContent);
			// New levels are numbered after the largest stored pid. If the maximum is 12, the
			// first new level is 13, and the count keeps rising across every theme in the file.
			int levelLocation = activity.appStorage.getDbHelper().getMaxId("pid", "level_details");
			// -1 means the last level id could not be read; nothing is imported then
			if (levelLocation != -1) {
				levelLocation += 1;
				if (fileObject.optJSONArray("themes") != null) {
					JSONArray themesObject = fileObject.optJSONArray("themes");
					if (themesObject.length() > 0) {
						// Themes that are already stored are cleared before being imported again
						for (int j = 0; j < themesObject.length(); j++) {
							JSONObject themeObject = themesObject.getJSONObject(j);
							String id = themeObject.getString("themeid");
							if (ownedThemeIds.contains(id)) {
								activity.appStorage.getDbHelper().removeThemeEntries(id);
								activity.appStorage.getDbHelper().removeThemeLevels(id);
								activity.appStorage.getDbHelper().removeThemeGames(id);
								activity.appStorage.getDbHelper().removeThemeProgress(id);
							}
						}
					}
					for (int k = 0; k < themesObject.length(); k++) {
						JSONObject themeObject = themesObject.getJSONObject(k);
						String id = themeObject.getString("themeid");
						// A missing name logs the id, marks the import failed and stops the loop,
						// so the transaction is never marked successful.
						if (themeNames.get(id) != null && themeNames.get(id).length() > 0) {
							activity.appStorage.getDbHelper().insertTheme(Integer.parseInt(id), themeNames.get(id));
						} else {
							WordSearchBaseActivity.logEvent("Themes", "Theme Name Null " + id);
							isSuccessful = false;
							break;
						}
						// Progress is the share of themes before this one: theme index 2 of 5
						// gives 40.
						progressDialog.setProgress((k * 100) / themesObject.length());
						JSONArray levelObject = themeObject.getJSONArray("levels");
						if (levelObject.length() > 0) {
							// At most four levels are taken per theme. Each level is stored with
							// its lvlid minus one, and a flag that is 0 only for lvlid 1.
							for (int levelCounter = 0; levelCounter < levelObject.length() && levelCounter < 4; levelCounter++, levelLocation++) {
								JSONObject levelLoc = levelObject.getJSONObject(levelCounter);
								int lvlId = Integer.parseInt(levelLoc.getString("lvlid"));
								activity.appStorage.getDbHelper().insertLevel(levelLocation, Integer.parseInt(id),
										Integer.parseInt(levelLoc.getString("lvlid")) - 1,
										levelLoc.getString("lvlname"),
										lvlId == 1 ? 0 : 1);
								JSONArray gamesLoc = levelLoc.getJSONArray("games");
								gamesLoc = SettingsActivity.sortGamesByGid(gamesLoc);
								if (gamesLoc.length() > 0) {
									// At most 5 games are stored per level, taken after
									// sortGamesByGid. Each game also gets a progress row of zeros.
									for (int index = 0; index < gamesLoc.length() && index < 5; index++) {
										JSONObject gameObject = gamesLoc.getJSONObject(index);
										activity.appStorage.getDbHelper().insertGame(levelLocation,
												Integer.parseInt(gameObject.getString("gid")),
												gameObject.getString("board"),
												gameObject.getString("valword"));
										activity.appStorage.getDbHelper().insertGameScore(
												Integer.parseInt(gameObject.getString("gid")),
												0, "", 0, 0, 0);
									}
								}
							}
						}
					}
				}
				if (isSuccessful)
					helper.getDatabase().setTransactionSuccessful();
			}
		} catch (Exception e) {
			FileUtils.deleteCacheFile(activity, "collectThemes.txt");
			FileUtils.deleteCacheFile(activity, "collectGames.txt");
			WordSearchBaseActivity.logException(e);
			isSuccessful = false;
		} finally {
			if (helper != null && helper.getDatabase() != null)
				helper.getDatabase().endTransaction();
		}
		return isSuccessful;
	}

	public void startDownload() {
		// AsyncTask.execute must be called from the main thread.
		new DownloadTask().execute();
	}

}
