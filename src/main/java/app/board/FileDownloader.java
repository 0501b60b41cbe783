/*
 * Fetches the story theme catalogue from the game server, caches the reply in a private file,
 * loads themes and theme types into the app database, then downloads each theme's image into the
 * app's files directory. startFetch runs fetchThemes on a new thread. The ApiClient callback
 * writes the reply to the cache file, and refreshThemes parses it and deletes the file.
 * parseThemes fills imageNames, which downloadImages reads on another thread. The saved token goes
 * out with each request and is replaced by the reply's "ntkn" value. The callback calls the
 * listener without a null check, so setListener must come before fetching.
 */
package app.board;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.facebook.FacebookHandler;

import com.garnera.wordsearchgame.WordSearchBaseActivity;

import app.core.AppConfig;
import app.network.ApiClient;
import app.network.ApiClient.ApiCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class FileDownloader {

	/**
	 * onCompleted(true) follows a parsed server reply and onCompleted(false) follows the end of
	 * the image downloads. onError covers a failed request, a reply whose check is not "Success",
	 * and a failed cache write.
	 */
	public interface ThemeListener{
		public void onError();
		public void onCompleted(boolean parseTask);
	}

	/**
	 * Static, so it is shared by all instances; parseThemes sets it when image downloads start,
	 * and the download thread clears it just before reporting onCompleted(false).
	 */
	public static boolean themesPending = false;

	private WordSearchBaseActivity context = null;
	private ThemeListener listener = null;
	/**
	 * Image names from theme types and themes gathered during one parse; it is cleared before each
	 * fetch and after downloads finish.
	 */
	private ArrayList<String> imageNames = new ArrayList<>();


	public FileDownloader(WordSearchBaseActivity baseObject){
		this.context  = baseObject;
	}

	/**
	 * A first fetch sends 0, since nothing has been saved yet.
	 */
	private int getStoryToken(){
		SharedPreferences settings = context.getSharedPreferences(
				"MyPrefsFile", Context.MODE_PRIVATE);
		int nTstmp = settings.getInt("story_theme_token", 0);
		return nTstmp;
	}

	/**
	 * The cache file is deleted whether or not parsing was asked for; the result says only whether
	 * parsing was attempted, not whether it worked.
	 */
	private boolean refreshThemes(boolean refreshThemes){
		boolean bReturn = false;
		if(refreshThemes){
			parseThemes();
			bReturn = true;
		}
		FileUtils.deleteCacheFile(context, "collectStoryThemes.txt");
		return bReturn;
	}

	private void saveStoryToken(int tstmp){
		SharedPreferences settings = context.getSharedPreferences(
				"MyPrefsFile", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("story_theme_token", tstmp);

		editor.commit();
	}

	/**
	 * "types" and "ntkn" are required: if either is missing, the exception deletes the cache file
	 * and false is returned. "themes" may be absent, and true is returned while images are still
	 * loading.
	 */
	private boolean parseThemes(){
		boolean bSuccess = false;
		String fileString = FileUtils.readFile(context, "collectStoryThemes.txt");
		try{
			JSONObject fileObj = new JSONObject(fileString);
			JSONArray themesArr = fileObj.optJSONArray("themes");
			JSONObject typeObj = fileObj.getJSONObject("types");
			String token = fileObj.getString("ntkn");

			// A non-numeric token throws into the catch below; a token of 0 or less keeps the
			// stored one.
			if(token!=null && Integer.parseInt(token) > 0 ){
				this.saveStoryToken(Integer.parseInt(token));
			}
			if(typeObj!=null){
				parseThemeTypes(typeObj);
			}
			// Each theme's "type" is a JSON array held as a string and joined with commas, so
			// ["a","b"] becomes "a,b"; an empty array leaves null, which is stored as "r".
			if(themesArr!=null && themesArr.length()>0){
				for(int i=0;i<themesArr.length();i++){
					JSONObject theme = themesArr.getJSONObject(i);
					JSONArray typeArray = new JSONArray(theme.getString("type"));
					String typeList=null;
					for(int tarr=0;tarr<typeArray.length();tarr++){
						if(tarr!=0){
							typeList = typeList+","+typeArray.getString(tarr);
						}else{
							typeList = typeArray.getString(tarr);
						}
					}
					context.appStorage.getDbAccess().addTheme(Integer.parseInt(theme.getString("id")),
							theme.getString("name"),theme.getString("ic"),typeList==null?"r":typeList);
					imageNames.add(theme.getString("ic"));
					if(theme.has("expat")){
						context.appStorage.getDbAccess().setExpansion(Integer.parseInt(theme.getString("id")),
								theme.getString("expat"));
					}
				}
				// This sits inside the themes branch, so type images added by parseThemeTypes are
				// downloaded only when the reply also has at least one theme.
				if(imageNames.size()>0){
					this.themesPending = true;
					downloadImages(imageNames);
				}
			}

			bSuccess = true;
		}catch(Exception je){
			FileUtils.deleteCacheFile(context, "collectStoryThemes.txt");
			je.printStackTrace();
		}

		return bSuccess;
	}

	/**
	 * Clears all theme types, then adds one per key with its "img" and "descp". An error ends the
	 * loop silently, keeping the types added so far, and parseThemes carries on.
	 */
	private void parseThemeTypes(JSONObject typeobj){
		try{
			Iterator<String> iter = typeobj.keys();
			context.appStorage.getDbAccess().clearThemeTypes();
			while(iter.hasNext()){
				String key = iter.next();
				JSONObject item = (JSONObject) typeobj.get(key);
				context.appStorage.getDbAccess().addThemeType(key,item.getString("img"),item.getString("descp"));
				imageNames.add(item.getString("img"));
			}
		}catch(Exception je){
		}
	}

	public void startFetch(){
		new Thread(){
			public void run(){
				// Drops names left from an earlier parse before the new one adds its own.
				if(imageNames.size()>0){
					imageNames.clear();
				}
				fetchThemes();
			}
		}.start();
	}

	/**
	 * The loading dialog is dismissed after any successful call unless writing the cache file
	 * failed; a failed call leaves it showing.
	 */
	public void fetchThemes(){

		try {

			JSONObject post = new JSONObject();
			post.put("action", "lasttoken");
			post.put("device","AP");		
			post.put("fb_sig_user", (FacebookHandler.getFBUserId(context) !=null && FacebookHandler.getFBUserId(context).length()>0) ? FacebookHandler.getFBUserId(context):"guest");
			post.put("ver", AppConfig.selectedThemeId);
			post.put("story_tstmp", getStoryToken());
			String url = "https://www.puzzle-api.example/engine/" + context.session.getEnginePath() + "/index.php";
        	ApiClient client = ApiClient.getInstance();
			client.setCallback(new ApiCallback() {
				@Override
				public void onCompleted(boolean bSuccess, JSONObject jsonObj) {
					try {
						if (bSuccess) {
							if(jsonObj != null){
								String check = jsonObj.optString("check");
								if(check.equalsIgnoreCase("Success")){
									// parseThemes reads the reply back from this file, so it must
									// be written before refreshThemes runs.
									if(FileUtils.writeFile(context, "collectStoryThemes.txt", jsonObj.toString())){
										refreshThemes(true);	
										listener.onCompleted(true);
									}else{
										listener.onError();
										return;
					    			}
								} else {
									listener.onError();
								}
							}
							context.dismissLoadingDialogOnUi();
						}else{
							listener.onError();
						}
					} catch (Exception e) {
						WordSearchBaseActivity.logException(e);
					}

				}
			});
			client.send(url,post,context);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The parameter shadows the field, but the field is the one cleared at the end. Each image is
	 * re-encoded as PNG under its server name. A failure is printed and skipped, so later images
	 * still load.
	 */
	public void downloadImages(final ArrayList<String> imageNames) {
		Thread t = new Thread(){
			public void run(){
				String imgname;
				Bitmap bitmap;

				// Folder in the app's internal files directory
				File storypathfile = context.getFilesDir();

				if ( !storypathfile.exists() ) {
					storypathfile.mkdirs();
				}

				for(int i=0;i<imageNames.size();i++){
					imgname = imageNames.get(i);

					// Create a name for the saved image
					File file = new File(storypathfile, imgname);

					try {
						// A server name that resolves outside the files directory, such as "../x",
						// is skipped.
						if (!isInsideFolder(storypathfile, file)) {
							continue;
						}
						// Download Image from URL
						String url = "https://cdn.puzzle-assets.example/wsstory/"+imgname;
						InputStream input = (InputStream) new URL(url).getContent();
						// Decode Bitmap
						bitmap = BitmapFactory.decodeStream(input);

						// Create an output stream for the saved image
						OutputStream output = new FileOutputStream(file);


						// Compress the bitmap into png format
						bitmap.compress(Bitmap.CompressFormat.PNG, 85, output);
						output.flush();
						output.close();
					} catch (Exception e) {
						e.printStackTrace();

					}
				}
				// Only a run started while themesPending is set reports onCompleted(false); if two
				// runs overlap, the first to finish reports.
				if(themesPending){
					themesPending = false;
					FileDownloader.this.imageNames.clear();
					if(listener!=null){
						listener.onCompleted(false);
					}
				}
			}
		};
		t.start();
	}

	public void setListener(ThemeListener themelistener){
		this.listener = themelistener;
	}

	/**
	 * Canonical paths resolve "." and ".." first. The trailing separator stops a sibling such as
	 * "files2" matching "files": with folder /d/files, /d/files/a.png starts with "/d/files/" and
	 * passes.
	 */
	private static boolean isInsideFolder(File folder, File file) throws IOException {
		String folderPath = folder.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		return filePath.startsWith(folderPath.endsWith(File.separator) ? folderPath : folderPath + File.separator);
	}

}
