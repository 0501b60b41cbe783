/*
 * Lets the user name a custom word-search theme, collect four to twelve words, post them to a
 * remote service, and on success store the returned theme, game and stats in the app database
 * before opening a share dialog for the new theme id. Control runs from name entry (button or
 * keyboard Done/Next) through submitThemeName, which reveals word entry, to addThemeWords, which
 * splits typed text and lays out word labels in rows of three. The submit button first adds any
 * pending input, then submitTheme checks the count and posts JSON from a background thread. The
 * completion listener writes to the database and calls openTheme, which records the new theme in
 * static fields. Layout sizing and ad loading run only on resume before any restart.
 */
package com.garnera.UserTheme;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garnera.ads.AdBanner;
import com.garnera.common.AppSettings;
import com.garnera.network.JsonRequest;
import com.garnera.util.ConnectivityUtils;
import com.garnera.part.PromptDialog;
import com.garnera.wordsearchgame.BaseActivity;
import com.garnera.wordsearchgame.R;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserThemeActivity extends BaseActivity {
    private TextView titleView = null;
    private ImageView likeImage = null, logoImage = null, soundImage = null, shareImage = null, settingsImage = null;
    LinearLayout adLayout = null, themeWordsLayout = null;
    RelativeLayout headingLayout = null, enterWordsLayout = null;
    Button enterNameButton = null, enterWordsButton = null;
    EditText themeNameInput = null, themeWordsInput = null;
    ImageButton submitButton = null;

    Context context;

    /**
     * Lowest word count that submitTheme accepts before it sends anything to the server.
     */
    final int minWords = 4;
    final int maxWords = 12;

    /**
     * Accepted words in entry order. Duplicates are rejected by exact, case-sensitive match, so
     * "Cat" and "cat" can both be accepted.
     */
    List<String> themeWords = new ArrayList<String>();
    /**
     * Stays true until onRestart, so resumeSetup sizes the layout and loads a banner only for the
     * first start, not after returning from a stopped state.
     */
    private boolean firstLaunch = true;
    /**
     * Set in resumeSetup and cleared in onStop; the network callback shows an error only while
     * this is true.
     */
    boolean visible = false;
    /**
     * Non-null while the prompt is open; the dismiss listener resets it, so showPopup never stacks
     * a second dialog.
     */
    private PromptDialog popup = null;
    /**
     * Static, so the values outlive this activity instance; openTheme writes both after a
     * successful submit.
     */
    public static String lastThemeName = "";
    public static String lastThemeId = "";
    /**
     * Row currently receiving word labels; null means the next accepted word starts a new row.
     */
    LinearLayout currentRow = null;
    /**
     * Labels already in currentRow; it returns to 0 when a row reaches three, so it is 0 to 2
     * between calls.
     */
    int wordsInRow = 0;

    private LinearLayout bottomLayout = null, middleLayout = null,
            topLayout = null;
    /**
     * Created in showAd and destroyed in releaseAd; it stays null if no ad was loaded.
     */
    private AdBanner adBanner = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_theme);

        headingLayout = (RelativeLayout) findViewById(R.id.rlHeading);
        logoImage = (ImageView) findViewById(R.id.ivwordsearch);
        likeImage = (ImageView) findViewById(R.id.ivLike);
        likeImage.setOnClickListener(this);
        soundImage = (ImageView) findViewById(R.id.ivSound);
        soundImage.setVisibility(View.GONE);
        shareImage = (ImageView) findViewById(R.id.ivShare);
        shareImage.setOnClickListener(this);
        settingsImage = (ImageView) findViewById(R.id.ivSettings);
        settingsImage.setOnClickListener(this);

        adLayout = (LinearLayout) findViewById(R.id.lladView);

        themeWordsLayout = (LinearLayout) findViewById(R.id.llThemeWords);

        themeNameInput = (EditText) findViewById(R.id.etEnterThemeName);
        // Keyboard Done and Next both act like tapping the name button; returning true marks the
        // action as handled.
        themeNameInput
                .setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId,
                            KeyEvent event) {
                        if (actionId == EditorInfo.IME_ACTION_DONE
                                || actionId == EditorInfo.IME_ACTION_NEXT) {
                            submitThemeName();
                            return true;
                        }
                        return false;
                    }
                });
        enterNameButton = (Button) findViewById(R.id.btnEnterThemeName);
        enterNameButton.setOnClickListener(this);

        enterWordsLayout = (RelativeLayout) findViewById(R.id.rlEnterThemeWords);
        themeWordsInput = (EditText) findViewById(R.id.etEnterThemeWords);
        // Keyboard Done and Next add the typed words, just as tapping the words button does.
        themeWordsInput
                .setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId,
                            KeyEvent event) {
                        if (actionId == EditorInfo.IME_ACTION_DONE
                                || actionId == EditorInfo.IME_ACTION_NEXT) {
                            addThemeWords();
                            return true;
                        }
                        return false;
                    }
                });
        enterWordsButton = (Button) findViewById(R.id.btnEnterThemeWords);
        enterWordsButton.setOnClickListener(this);

        submitButton = (ImageButton) findViewById(R.id.ibSubmitThemeWords);
        submitButton.setOnClickListener(this);

        // Kept so the background thread in submitTheme can pass an activity context to
        // JsonRequest.post.
        context = this;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // onRestart follows only an onStop, so every later resumeSetup skips the one-time setup.
        firstLaunch = false;
    }

    @Override
    public void resumeSetup() {
        // Marks the screen as visible for the network callback; sizing and ad loading run only
        // while firstLaunch holds.
        visible = true;
        if (firstLaunch) {
            applyLayoutSizes();
            maybeShowAd();
        }
    }

    @Override
    public void onStop() {
        visible = false;
        super.onStop();
    }

    private void applyLayoutSizes() {
        // The Thread object serves only as a Runnable here; runOnUiThread runs its run method on
        // the UI thread and never starts a new thread.
        runOnUiThread(new Thread() {
            @Override
            public void run() {
                ViewGroup.LayoutParams params = headingLayout
                        .getLayoutParams();
                params.height = scaleHeight(45);
                headingLayout.setBackgroundColor(Color.rgb(52, 73, 94));

                BitmapDrawable bd = (BitmapDrawable) getResources()
                        .getDrawable(R.drawable.logo);
                int bHeight = bd.getBitmap().getHeight();
                int bWidth = bd.getBitmap().getWidth();

                int h = scaleHeight(25);
                logoImage.getLayoutParams().height = h;
                // Logo width keeps the bitmap's aspect ratio, and multiplying before dividing
                // keeps integer precision: with a 400x100 bitmap and h = 50, width = 50 * 400 /
                // 100 = 200.
                logoImage.getLayoutParams().width = h * bWidth / bHeight;

                // The sound, share and like icons share one LinearLayout params object with the
                // same square size and side margins.
                LinearLayout.LayoutParams liconsParams = new LinearLayout.LayoutParams(
                        scaleHeight(20), scaleHeight(20));
                liconsParams.setMargins(scaleWidth(8), 0, scaleWidth(8), 0);

                soundImage.setLayoutParams(liconsParams);
                shareImage.setLayoutParams(liconsParams);
                likeImage.setLayoutParams(liconsParams);

                // The settings icon gets the same size and margins, but as RelativeLayout params.
                RelativeLayout.LayoutParams icsParams = new RelativeLayout.LayoutParams(
                        scaleHeight(20), scaleHeight(20));
                icsParams.setMargins(scaleWidth(8), 0, scaleWidth(8), 0);

                settingsImage.setLayoutParams(icsParams);
            }
        });

    }

    private void submitThemeName() {
        // The check is on raw, untrimmed text, so a name of only spaces passes; an empty name
        // shows an error and word entry stays hidden.
        if (themeNameInput.getText().toString().length() > 0) {
            enterNameButton.setVisibility(View.GONE);
            themeNameInput.setLongClickable(false);
            themeNameInput.setClickable(false);
            themeWordsInput.requestFocus();
            // Word entry becomes visible only after a name is accepted, and the name button is
            // hidden so this step is not repeated.
            enterWordsLayout.setVisibility(View.VISIBLE);
            updateWordsHint();
        } else {
            themeNameInput.setError(getResources().getString(
                    R.string.err_theme_name));
        }
    }

    private void updateWordsHint() {
        // The hint is set only while no word has been accepted yet.
        if (themeWords.size() == 0) {
            themeWordsInput.setHint(getResources().getString(
                    R.string.enter_twelve_words));
        }
    }

    @Override
    public void handleKeyDown(int keyCode, KeyEvent event) {
        // Back sets the shared backPressed flag, closes this screen and slides it out to the
        // right; other keys are ignored.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            AppSettings.backPressed = true;
            finish();
            overridePendingTransition(R.anim.slideinfromleft,
                    R.anim.slideouttoright);
        }
    }

    @Override
    public void onClick(View v) {
        // The click sound plays for every click, before the id is checked.
        utils.playSound(AppSettings.clickSound);
        switch (v.getId()) {
        case (R.id.btnEnterThemeName):
            trackEvent("CustomTheme", "Create Theme Name");
            submitThemeName();
            break;
        case (R.id.btnEnterThemeWords):
            trackEvent("CustomTheme", "Create Theme Word");
            addThemeWords();
            break;
        case (R.id.ibSubmitThemeWords):
            trackEvent("CustomTheme", "Create Theme Submit");
            // Pending input is added before submitting, so words typed but not yet added still
            // count toward the minimum.
            addThemeWords();
            submitTheme();
            break;

        case (R.id.ivLike):
            trackEvent("CustomTheme", "Heart Popup");
            // No dialog is created while the activity is finishing.
            if (!isFinishing()) {
                showPopup();
            }
            break;
        case (R.id.ivSettings):
            openSettings();
            break;

        case (R.id.ivShare):
            trackEvent("CustomTheme", "Invitation share popup");
            showShareDialog(UserThemeActivity.this, true, 0);
            break;
        }
    }

    private void showPopup() {
        if (popup == null) {
            popup = new PromptDialog(this,
                    new PromptDialog.DismissListener() {
                        @Override
                        public void onDismiss() {
                            popup = null;
                        }
                    });
            popup.show();
        }
    }

    private void addThemeWords() {

        // Hyphens are removed before trimming, so "ice-cream" becomes "icecream".
        String str = themeWordsInput.getText().toString().replaceAll("-", "")
                .trim();
        // The whole input must be at least two characters; otherwise the field gets focus and a
        // length error, and nothing is added.
        if (str.length() >= 2) {
            String[] split = new String[0];
            // Only one separator kind is used, chosen in the order newline, comma, space. Pieces
            // are not trimmed, so "red, blue" yields "red" and " blue".
            if (str.contains("\n")) {
                split = str.split("\n");
            } else if (str.contains(",")) {
                split = str.split(",");
            } else if (str.contains(" ")) {
                split = str.split(" ");
            }
            // With no separator, the whole string is one word. The same happens when every piece
            // is empty, since ",," splits to an empty array and ",," itself is kept.
            if (split.length == 0) {
                split = new String[] { str };
            }

            // The input is cleared before filtering, so pieces that are rejected are dropped
            // without any message.
            themeWordsInput.setText("");

            for (int i = 0; i < split.length; i++) {
                // A piece is added only if it is new, at least two characters long, and the list
                // holds fewer than twelve words.
                if (!themeWords.contains(split[i])
                        && split[i].length() >= 2 && themeWords.size() < 12) {
                    themeWords.add(split[i]);
                    updateWordsHint();

                    // Rows are created lazily and appended after any existing rows in
                    // themeWordsLayout.
                    if (currentRow == null) {
                        currentRow = new LinearLayout(this);
                        currentRow.setOrientation(LinearLayout.HORIZONTAL);
                        themeWordsLayout.addView(currentRow,
                                themeWordsLayout.getChildCount());
                    }

                    TextView themeWordText = new TextView(this);
                    themeWordText.setText(split[i]);
                    themeWordText.setWidth(scaleWidth(100));
                    themeWordText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                            scaleTextSize(16));
                    themeWordText.setTypeface(app.getFonts().regularTypeface);
                    currentRow.addView(themeWordText,
                            currentRow.getChildCount());
                    wordsInRow++;
                    // three words per row
                    if (wordsInRow == 3) {
                        wordsInRow = 0;
                        currentRow = null;
                    }
                }
            }
        } else {
            themeWordsInput.requestFocus();
            themeWordsInput.setError(getResources().getString(
                    R.string.err_word_length));
        }

    }

    private void submitTheme() {
        // Too few words puts an error on the words field and sends nothing.
        if (themeWords.size() < minWords) {
            themeWordsInput.requestFocus();
            themeWordsInput.setError(getResources().getString(
                    R.string.err_word_count));
        } else {
            // The request is built and posted on a new thread; the listener below handles the
            // reply.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        showProgress();
                        // Words are uppercased and comma-joined, and the trailing comma is cut
                        // off: ["cat","dog"] gives "CAT,DOG,", then "CAT,DOG", then URL-encoded
                        // "CAT%2CDOG". At least four words are present, so the substring never
                        // gets an empty string.
                        String w = "";
                        for (String word : themeWords) {
                            w = w + word.toUpperCase() + ",";
                        }
                        JSONObject jsonObject = new JSONObject()
                                .put("action", "wrdsrch_manualgameinsert")
                                .put("deviceid", getAndroidId())
                                .put("name",
                                        themeNameInput.getText().toString())
                                .put("type", "r").put("expat", "0")
                                .put("isscrambled", "0").put("boardSize", "12")
                                .put("lang", "en")
                                .put("val_word",
                                        URLEncoder.encode(w.substring(0,
                                                w.length() - 1), "Utf-8"));
                        // The listener is attached to the shared request instance before post is
                        // called, so it is in place for the reply.
                        JsonRequest jsonRequest = JsonRequest.getInstance();
                        JsonRequest.OnCompleteListener onCompleteListener = new JsonRequest.OnCompleteListener() {
                            @Override
                            public void onCompleted(boolean completed,
                                    JSONObject result) {
                                try {
                                    if (completed) {
                                        // Success needs a non-null result whose "check" field
                                        // equals "Success", ignoring case.
                                        if (result != null
                                                && result.optString("check")
                                                        .equalsIgnoreCase(
                                                                "Success")) {
                                            // Defaults of 0 and "" remain when the themes array is
                                            // missing or empty, and openTheme is still called with
                                            // them.
                                            int themeId = 0;
                                            String themeName = "";
                                            JSONArray themes = result
                                                    .optJSONArray("themes");
                                            if (themes != null
                                                    && themes.length() > 0) {
                                                // Only the first theme and that theme's first game
                                                // are read.
                                                JSONObject themeObject = themes
                                                        .getJSONObject(0);
                                                themeId = themeObject
                                                        .optInt("themeid");
                                                themeName = themeObject
                                                        .optString("themename");
                                                JSONArray games = themeObject
                                                        .optJSONArray("games");
                                                if (games != null
                                                        && games.length() > 0) {
                                                    JSONObject gameObject = games
                                                            .optJSONObject(0);
                                                    int gameId = gameObject
                                                            .optInt("gid");
                                                    String boardString = gameObject
                                                            .optString("board");
                                                    String valWord = gameObject
                                                            .optString("valword");
                                                    // The word count comes from splitting valword on
                                                    // commas; an empty string would still count as 1,
                                                    // but the empty case is excluded next.
                                                    int words = valWord
                                                            .split(",").length;

                                                    // optString returns "" rather than null, so the
                                                    // length check decides whether anything is stored.
                                                    if (valWord != null
                                                            && valWord
                                                                    .length() > 0) {
                                                        // The theme, game and game-stats rows are written
                                                        // together, only when the reply carried words.
                                                        app.getDatabase().insertTheme(themeId, 0,
                                                                themeName, "",
                                                                "r", 0);
                                                        app.getDatabase().insertGame(gameId, themeId,
                                                                boardString,
                                                                valWord);
                                                        app.getDatabase().insertGameStats(gameId, themeId, words,
                                                                0);
                                                    }
                                                }
                                            }
                                            // Runs for any successful reply, whether or not
                                            // database rows were written.
                                            openTheme(themeId, themeName);
                                        } else if (visible) {
                                            showNetworkError();
                                        }
                                    } else if (visible) {
                                        showNetworkError();
                                    }
                                } catch (Exception e) {
                                    // Parse and database errors are logged, and finally hides the
                                    // progress indicator on every path.
                                    BaseActivity.logException(e);
                                } finally {
                                    hideProgress();
                                }
                            }
                        };
                        jsonRequest.setOnCompleteListener(onCompleteListener);
                        jsonRequest.post(
                                "https://api.puzzle.example/engine/en/index.php",
                                jsonObject, context);
                    } catch (Exception e) {
                        // Reached if building the JSON or posting throws; the progress indicator
                        // is hidden here because no reply will arrive.
                        e.printStackTrace();
                        hideProgress();
                    }
                }
            }).start();
        }
    }

    private void openTheme(final int themeId, final String themeName) {
        // Statics are set before the dialog is posted, so they hold the new theme when the dialog
        // opens.
        lastThemeId = String.valueOf(themeId);
        UserThemeActivity.lastThemeName = themeName;
        // Posts the share dialog to the UI thread, whichever thread calls openTheme.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showShareDialog(UserThemeActivity.this, false, themeId);
            }
        });

    }

    private void maybeShowAd() {
        // Without a network connection, or with ads disabled or purchased, the fallback path runs
        // instead of an ad.
        if (ConnectivityUtils.isNetworkAvailable(getBaseContext())) {

            if (AppSettings.adsDisabled
                    || AppSettings.isPurchased) {
                showAdFallback();
            } else {
                // show the ad only once the ad-free period has passed
                if (utils.getAdFreeUntil() > 0) {
                    if (utils.getAdFreeUntil()
                            - System.currentTimeMillis() <= 0) {
                        showAd();
                    }
                } else {
                    showAd();
                }
            }
        } else {
            showAdFallback();
        }
    }

    private void showAdFallback() {
        runOnUiThread(new Thread() {
            @Override
            public void run() {

            }
        });
    }

    public void showAd() {
        // The banner is created on the UI thread and loaded into adLayout; errors while loading
        // are caught here.
        runOnUiThread(new Thread() {
            @Override
            public void run() {
                try {
                    adBanner = new AdBanner();
                    adBanner.load(UserThemeActivity.this, adLayout);
                } catch (Exception e) {

                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 10010 closes this screen, whatever the result code.
        if (requestCode == 10010) {
            finish();
        }
    }

    @Override
    public void releaseAd() {
        // The null check covers runs where showAd never created a banner.
        if (adBanner != null) {
            adBanner.destroy();
        }
    }
}
