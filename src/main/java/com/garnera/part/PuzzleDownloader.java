/*
 * Downloads puzzle data from the engine server behind a non-cancelable spinner dialog and saves a
 * successful reply to collectGames.txt. startDownload builds the dialog, registers the reply
 * callback and sends requestParams. The dialog's Cancel button clears the owning Settings or
 * Dashboard activity's reference to this download, re-enables its download button and cancels all
 * requests. Once the file is written, listener.onDownloaded is called.
 */
package com.garnera.part;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.garnera.wordsearchgame.DashboardActivity;
import com.garnera.wordsearchgame.R;
import com.garnera.wordsearchgame.SettingsActivity;
import com.garnera.wordsearchgame.WordSearchBaseActivity;

import app.board.FileUtils;
import app.network.ApiClient;

import org.json.JSONObject;

public class PuzzleDownloader {

	ProgressDialog progressDialog = null;
	Context context;
	WordSearchBaseActivity activity;
	JSONObject requestParams = null;
	private ApiClient requestClient;
	boolean downloading = false;
	public DownloadListener listener = null;

	public PuzzleDownloader(Context context, JSONObject requestParams) {
		this.context = context;
		// The context must be a WordSearchBaseActivity; any other Context makes this cast throw.
		this.activity = (WordSearchBaseActivity) context;
		this.requestParams = requestParams;
	}

	public void startDownload() {
		progressDialog = new ProgressDialog(context);
		progressDialog.setTitle(context.getResources().getString(R.string.txt_step_1_of_2));
		progressDialog.setMessage(context.getResources().getString(R.string.txt_fetching_puzzles));
		progressDialog.setIndeterminate(false);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		// Back presses and outside taps do not close the dialog; before a reply arrives, the user
		// can close it only with the Cancel button.
		progressDialog.setCancelable(false);
		String apiKeyParams = activity.session.getEnginePath() + "/index.php";
		String apiUrl = "https://api.puzzles.example/engine/" + apiKeyParams;

		requestClient = ApiClient.getInstance();

		progressDialog.setButton(ProgressDialog.BUTTON_POSITIVE,
				context.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						// Clearing the activity's field drops its reference to this download. Only
						// Settings and Dashboard are handled here; any other activity only gets
						// the logged event and the cancel.
						if (activity instanceof SettingsActivity) {
							if (((SettingsActivity) activity).downloadTask != null) {
								((SettingsActivity) activity).downloadTask = null;
							}
						} else if (activity instanceof DashboardActivity) {
							if (((DashboardActivity) activity).puzzleDownloader != null) {
								((DashboardActivity) activity).puzzleDownloader = null;
							}
						}

						if (activity instanceof SettingsActivity) {
							((SettingsActivity) activity).setDownloadButtonClickable(true);
						} else if (activity instanceof DashboardActivity) {
							((DashboardActivity) activity).setDownloadButtonClickable(true);
						}

						WordSearchBaseActivity.logEvent("Settings", "Theme Download Cancel");

						requestClient.cancelAll();
					}

				});
		progressDialog.setProgressNumberFormat(null);
		progressDialog.show();

		// The callback is set before send so it is in place when the request starts.
		requestClient.setCallback(new ApiClient.ApiCallback() {
			@Override
			public void onCompleted(boolean isSuccessed, JSONObject responseData) {

				if (isSuccessed) {
					// Dismissing is skipped while the activity is finishing, since its window may
					// already be going away.
					if (!activity.isFinishing() && progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}

					try {
						if (responseData != null) {
							String check = responseData.optString("check");
							// Only a "Success" reply is written to the file; any other check
							// re-enables the download button so the user can try again.
							if (check.equalsIgnoreCase("Success")) {
								String curResponse = responseData.toString();
								boolean isFileWritten = FileUtils.writeFile(activity, "collectGames.txt", curResponse);

								if (isFileWritten) {
									// listener must be assigned before the reply arrives.
									listener.onDownloaded();
								}
							} else {
								activity.setDownloadButtonClickable(true);
							}
						}

					} catch (Exception e) {
						downloading = false;
						e.printStackTrace();
					}
				} else {
					// On failure, the dialog closes and the button is re-enabled, and nothing is
					// written.
					if (!activity.isFinishing() && progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
					activity.setDownloadButtonClickable(true);
				}

			}
		});

		requestClient.send(apiUrl, requestParams, context);
	}
}
