/*
 * Syncs the theme catalogue for the session language. start clears the collected image names and
 * calls fetchThemes on a new thread, which posts a request carrying the user id or "guest", the
 * app version and the last saved token. A successful reply is written to collectStoryThemes.txt
 * and handled on another new thread, where parseThemes reads that file, saves the reply's token,
 * replaces the stored types and inserts each theme with its tag and expiry. setCallback must come
 * before start, because failure paths call the callback directly.
 */
package com.garnera.superwordsearch;

import com.facebook.FacebookHandler;

import com.garnera.wordsearchgame.WordSearchBaseActivity;

import app.core.AppConfig;
import app.board.FileUtils;
import app.network.ApiClient;
import app.core.prefs.PrefsHelper;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class ThemeSync {

    boolean succeeded = false;
    private WordSearchBaseActivity activity = null;
    private ThemeSyncCallback callback = null;
    /**
     * Filled with every theme icon and type image name from the parsed reply; start empties it
     * before each sync.
     */
    private ArrayList<String> imageNames = new ArrayList<>();

    public ThemeSync(WordSearchBaseActivity activity) {
        this.activity = activity;
    }

    private int getLastToken() {
        // The key includes the language, so each language keeps its own token; 0 is returned until
        // a reply's token has been saved.
        String key = "theme_last_token_swrd_" + activity.session.getLanguage2();
        return PrefsHelper.getInt(activity.getApplicationContext(), key, 0);
    }

    private void onCollectFinished(boolean success) {
        if (success) {
            parseThemes();

            // The cache file is deleted after parsing, so the next sync parses only its own reply;
            // the loading dialog is dismissed through the activity's UI-thread helper.
            FileUtils.deleteCacheFile(activity, "collectStoryThemes.txt");
            activity.dismissLoadingDialogOnUi();
            if (callback != null) callback.onCompleted(true);
        }
    }

    private void saveLastToken(int value) {
        String key = "theme_last_token_swrd_" + activity.session.getLanguage2();
        PrefsHelper.putInt(activity.getApplicationContext(), key, value);
    }

    /**
     * "types" and "ntkn" are required: getJSONObject and getString throw when either is missing,
     * which deletes the cache file and returns false. A missing "themes" array only skips the
     * theme inserts. The token is saved only when it parses to a positive number.
     */
    private boolean parseThemes() {

        JSONObject themesjson = null;
        JSONArray themes = null, type = null;
        JSONObject typesJ = null;
        String ntkn = null;
        boolean status = false;
        String json = FileUtils.readFile(activity, "collectStoryThemes.txt");

        try {
            themesjson = new JSONObject(json);
            themes = themesjson.optJSONArray("themes");
            typesJ = themesjson.getJSONObject("types");
            ntkn = themesjson.getString("ntkn");
            if (ntkn != null && Integer.parseInt(ntkn) > 0) saveLastToken(Integer.parseInt(ntkn));

            if (typesJ != null) parseTypes(typesJ);

            if (themes != null && themes.length() > 0) {
                JSONObject theme = null;
                for (int i = 0; i < themes.length(); i++) {
                    theme = themes.getJSONObject(i);
                    // A theme's "type" is a JSON array sent as a string and parsed again. Its
                    // entries are joined by commas, so ["p","t"] becomes "p,t", and an empty array
                    // gives the tag "r".
                    type = new JSONArray(theme.getString("type"));
                    String tag = null;
                    for (int z = 0; z < type.length(); z++) {
                        if (z != 0) tag += "," + type.getString(z);
                        else tag = type.getString(z);
                    }
                    activity.appStorage.getGameConfig().insertTheme(Integer.parseInt(theme.getString("id")), Integer.parseInt(theme.getString("isscrambled")),
                            theme.getString("name"), theme.getString("ic"), tag == null ? "r" : tag);
                    imageNames.add(theme.getString("ic"));

                    // The expiry is optional and stored as the raw string; ThemeAdapter later
                    // reads it as epoch seconds.
                    if (theme.has("expat")) {
                        activity.appStorage.getGameConfig().setExpireTime(Integer.parseInt(theme.getString("id")), theme.getString("expat"));
                    }

                }
            }
            status = true;
        } catch (Exception e) {
            FileUtils.deleteCacheFile(activity, "collectStoryThemes.txt");
            e.printStackTrace();
            status = false;
        }

        return status;
    }

    /**
     * Clears the stored types before inserting, so the reply's set replaces them. An entry that is
     * not an object, or that lacks "img" or "descp", ends the loop silently and keeps the types
     * inserted before it.
     */
    private void parseTypes(JSONObject types) {
        try {
            Iterator<String> keys = types.keys();
            activity.appStorage.getGameConfig().clearTypes();
            while (keys.hasNext()) {
                String key = keys.next();
                JSONObject obj = (JSONObject) types.get(key);
                activity.appStorage.getGameConfig().insertType(key, obj.getString("img"), obj.getString("descp"));
                imageNames.add(obj.getString("img"));
            }
        } catch (Exception e) {
        }
    }

    public void start() {
        new Thread() {
            @Override
            public void run() {
                if (imageNames.size() > 0) imageNames.clear();
                fetchThemes();
            }
        }.start();
    }

    public boolean fetchThemes() {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("action", "superwordsearchthemes");
            jsonObject.put("device", "AP");
            // Sends "guest" when the user id is null or empty.
            jsonObject.put("fb_sig_user", (FacebookHandler.getFBUserId(activity) != null && FacebookHandler.getFBUserId(activity).length() > 0) ? FacebookHandler.getFBUserId(activity) : "guest");
            jsonObject.put("ver", AppConfig.appVersion);
            jsonObject.put("superwordsearch_tstmp", getLastToken());

            String url = "https://api.puzzles.example/super/engine/" + activity.session.getLanguage2() + "/index.php";

            ApiClient client = ApiClient.getInstance();
            client.setCallback(new ApiClient.ApiCallback() {
                @Override
                public void onCompleted(boolean check, final JSONObject result) {
                    Thread _t = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Only a non-null reply whose "check" equals "Success", ignoring
                                // case, is cached; a failed write or any other reply reports
                                // onFailed.
                                if (result != null && result.optString("check").equalsIgnoreCase("Success")) {
                                    // write it on a file.
                                    if (FileUtils.writeFile(activity, "collectStoryThemes.txt", result.toString())) {
                                        onCollectFinished(true);
                                    } else {
                                        ThemeSync.this.callback.onFailed();
                                    }
                                } else {
                                    ThemeSync.this.callback.onFailed();
                                }
                            } catch (Exception e) {
                                WordSearchBaseActivity.logException(e);
                                ThemeSync.this.callback.onFailed();
                            }
                        }
                    });
                    _t.start();

                }
            });
            client.send(url, jsonObject, activity);
        } catch (Exception e) {
            e.printStackTrace();
            succeeded = false;
            callback.onFailed();
            WordSearchBaseActivity.logException(e);
        }
        return succeeded;
    }

    public void setCallback(ThemeSyncCallback callback) {
        this.callback = callback;
    }

    public interface ThemeSyncCallback {
        void onFailed();

        void onCompleted(boolean success);
    }
}
