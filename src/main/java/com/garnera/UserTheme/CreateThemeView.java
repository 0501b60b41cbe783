/*
 * Drives a two-step form for making a custom word search theme: first a title, then 4 to 12 words
 * shown as deletable chips. buildView inflates the layout and binds every view field, so it must
 * run before anything else touches them. The name step reveals the word step, and each accepted
 * word updates the submit area. submitTheme posts the title and words from a background thread
 * through the shared ApiClient. On a successful reply it stores the returned theme, game and
 * progress through the activity's theme manager and reports back to UserOwnThemeListActivity. On
 * TV builds, D-pad focus chains are set by hand, including a wrap-around chain across the word
 * chips.
 */
package com.garnera.UserTheme;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garnera.wordsearchgame.R;
import com.garnera.wordsearchgame.WordSearchBaseActivity;

import app.core.AppConfig;
import app.network.ApiClient;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CreateThemeView implements View.OnClickListener {

    /**
     * Host activity; it supplies scaling helpers, resources, dialogs and storage. On a successful
     * upload it is cast to UserOwnThemeListActivity, so it must be that type for the callback to
     * complete.
     */
    private WordSearchBaseActivity activity;
    /**
     * Container that slides out when Back is pressed; the constructor casts the passed ViewGroup
     * to RelativeLayout, so any other layout type throws ClassCastException.
     */
    RelativeLayout parentView;
    /**
     * View that gets focus back on TV after this form is closed with Back; may be null, in which
     * case focus is left alone.
     */
    private View previousFocusView;

    private TextView titleText;
    private TextView subTitleText;
    private TextView themeNameText;
    private LinearLayout themeNameButtonContainer;
    private TextView enterNameButton;
    RelativeLayout stepOneContainer;

    private TextView helperText;
    RelativeLayout enterWordsContainer;
    RelativeLayout stepTwoSlot;
    EditText themeNameInput;
    EditText themeWordsInput;
    ImageView addWordButton;

    LinearLayout wordChipsContainer;
    LinearLayout enterWordsLayout;
    View step1Indicator;
    private TextView step1ReqText;
    private TextView step2ReqText;
    private TextView wordCountText;
    private TextView submitWordsText;
    RelativeLayout submitContainer;
    RelativeLayout rootContainer;
    ImageView backButton;
    /**
     * Submit stays hidden and submitTheme refuses until wordList holds at least this many words.
     */
    final int minWordCount = 4;
    /**
     * Words beyond this count are dropped by addWords without any message.
     */
    final int maxWordCount = 12;
    /**
     * Accepted words in entry order; a word's index is also its chip delete button's tag and, plus
     * 1000, that button's view id.
     */
    List<String> wordList = new ArrayList<String>();

    /**
     * Only stores references; every view field stays null until buildView runs.
     */
    public CreateThemeView(WordSearchBaseActivity activity, ViewGroup container, View focusV){
        helperText = null;
        titleText = null;
        subTitleText = null;
        themeNameButtonContainer = null;
        wordChipsContainer = null;
        enterWordsLayout = null;
        stepTwoSlot = null;
        stepOneContainer = null;
        enterWordsContainer = null;
        previousFocusView = null;
        parentView = null;
        submitContainer = null;
        rootContainer = null;
        backButton = null;

        this.activity = null;
        currentRow = null;

        rowItemCount = 0;
        this.activity = activity;
        parentView = (RelativeLayout) container;
        previousFocusView = focusV;
    }

    /**
     * Validates the title: an empty or all-space title puts step one back in its unfinished state
     * with an error on the field. A valid title collapses the input into clickable text, checks
     * off step one and moves focus to the words field.
     */
    private void applyThemeName(){
        String themeName = themeNameInput.getText().toString();
        // A title of only spaces, such as "   ", trims to empty and is rejected like an empty one.
        if(themeName.length() == 0 || themeName.trim().isEmpty()){
            themeNameText.setClickable(false);
            themeNameText.setTextColor(Color.parseColor("#000000"));
            themeNameText.setText("Add Title of Game");
            themeNameInput.setError(activity.getResources().getString(R.string.err_theme_name));
            step1ReqText.setText("1");
            step1ReqText.setBackgroundResource(R.drawable.rounded_textview_bg);
            step1Indicator.setBackgroundColor(Color.parseColor("#595856"));
        }else{
            step1ReqText.setText("");
            step1ReqText.setBackgroundResource(R.drawable.ic_check);
            step1Indicator.setBackgroundColor(Color.parseColor("#19ed67"));
            // Input and button are hidden here; tapping themeNameText (handled in onClick) shows
            // them again for editing.
            themeNameInput.setVisibility(View.GONE);
            themeNameButtonContainer.setVisibility(View.GONE);
            themeNameText.setText(themeNameInput.getText().toString());
            themeNameText.setClickable(true);
            themeNameText.setTextColor(Color.parseColor("#7e2e9d"));
            themeWordsInput.requestFocus();
            enterWordsLayout.setVisibility(View.VISIBLE);
            notifyWordsChanged();
            // On TV the step one box shrinks, and Back's down and right focus go to the words
            // field because the title field is now hidden.
            if(AppConfig.isTv){
                stepOneContainer.getLayoutParams().height = activity.scaleHeight(50);
                backButton.setNextFocusDownId(R.id.etEnterThemeWords);
                backButton.setNextFocusRightId(R.id.etEnterThemeWords);
            }
        }
    }

    /**
     * Row currently receiving chips; chips are laid out three per horizontal row, and null means
     * the next chip starts a new row. rowItemCount counts chips in that row.
     */
    LinearLayout currentRow = null;
    int rowItemCount = 0;
    /**
     * Parses raw input into words and adds a chip for each new one. Hyphens are stripped and the
     * text is split on the first separator found, in the order newline, comma, space. Each piece
     * must be at least two ASCII letters, not already present and within maxWordCount. Example:
     * "cat,dog fish" contains a comma, so it splits into "cat" and "dog fish"; "cat" is added and
     * "dog fish" fails the letters-only check.
     */
    private void addWords(String enteredText){
        enteredText = enteredText.replaceAll("-", "").trim();
        // Text shorter than two characters after cleanup adds nothing and puts the length error on
        // the words field instead.
        if(enteredText.length() >= 2){
            String ws[] = {};
            if(enteredText.contains("\n")){
                ws = enteredText.split("\n");
            }else if(enteredText.contains(",")){
                ws = enteredText.split(",");
            }else if(enteredText.contains(" ")){
                ws = enteredText.split(" ");
            }
            // No separator was found, or splitting left no pieces, so the whole text is tried as a
            // single word.
            if(ws.length == 0){
                ws = new String[]{enteredText};
            }
            // The field is cleared before checking pieces, so rejected pieces are not left for the
            // user to correct.
            themeWordsInput.setText("");
            for(int iWrd = 0; iWrd < ws.length; iWrd++){
                // The duplicate check is case-sensitive, so "Cat" and "cat" can both be added.
                if(wordList.contains(ws[iWrd])) continue;
                // The pattern allows only ASCII letters, so a piece with digits, spaces or
                // accented letters is skipped.
                if(ws[iWrd].length() >= 2 && ws[iWrd].matches("^[a-zA-Z]*$") && wordList.size() < maxWordCount){
                    wordList.add(ws[iWrd]);
                    notifyWordsChanged();
                    if(currentRow == null){
                        currentRow = new LinearLayout(activity);
                        currentRow.setOrientation(LinearLayout.HORIZONTAL);
                        wordChipsContainer.addView(currentRow, wordChipsContainer.getChildCount());
                    }
                    LinearLayout chipContainer = new LinearLayout(activity);
                    chipContainer.setGravity(Gravity.CENTER_VERTICAL);

                    ImageView deleteButton = new ImageView(activity);
                    deleteButton.setLayoutParams(new LinearLayout.LayoutParams(activity.scaleWidth(20), activity.scaleWidth(20)));
                    Drawable img = activity.getResources().getDrawable(R.drawable.ic_cross);
                    img.setColorFilter(new PorterDuffColorFilter(Color.parseColor("#E906A5"), PorterDuff.Mode.MULTIPLY));
                    deleteButton.setImageDrawable(img);
                    deleteButton.setFocusable(true);
                    // Delete buttons get ids starting at 1000 so TV focus can move between them
                    deleteButton.setId(wordList.size() - 1 + 1000);
                    deleteButton.setBackgroundResource(R.drawable.android_tv_bg_state_define);
                    // The tag holds the word's index for the delete handler; tags are renumbered
                    // because deletion rebuilds every chip.
                    deleteButton.setTag(wordList.size() - 1);
                    chipContainer.addView(deleteButton);
                    if(AppConfig.isTv){
                        try{
                            // On TV the words field's up and left focus lead to the first chip, id
                            // 1000.
                            themeWordsInput.setNextFocusUpId(1000);
                            themeWordsInput.setNextFocusLeftId(1000);

                            deleteButton.setNextFocusUpId(R.id.ivBack);
                            // Left focus goes to the previous chip; the first chip (id 1000) wraps
                            // to id 999 + size, the newest chip. Example: adding the first word
                            // gives size 1, so its left focus points to itself.
                            deleteButton.setNextFocusLeftId((deleteButton.getId() == 1000 ? wordList.size() + 1000 : deleteButton.getId()) - 1);
                            deleteButton.setNextFocusDownId(R.id.etEnterThemeWords);
                            // The id always equals size + 999 at this point, so a new chip's right
                            // focus wraps to the first chip; the previous chip's right focus is
                            // then redirected to this one, which keeps a closed loop.
                            int wordNextId = deleteButton.getId() == wordList.size() + 1000 - 1 ? 1000 : deleteButton.getId() + 1;
                            deleteButton.setNextFocusRightId(wordNextId);
                            // findViewById searches the whole chips container, so the previous
                            // chip is found even when it sits in an earlier row.
                            View prevChip = deleteButton.getId() > 1000 ? wordChipsContainer.findViewById(deleteButton.getId() - 1) : null;
                            if(prevChip != null){
                                prevChip.setNextFocusRightId(deleteButton.getId());
                            }
                        }catch (Exception e){
                            activity.logException(e);
                        }
                    }
                    // Deleting rebuilds all chips so ids and tags stay contiguous from 1000.
                    // Example: words ant, bee, cow, doe with bee removed become "ant,cow,doe",
                    // which addWords re-adds as ids 1000 to 1002.
                    deleteButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            themeWordsInput.requestFocus();
                            // The tag is unboxed to a primitive int so that remove deletes by
                            // index rather than by matching an Integer object.
                            int toDelete = (Integer)v.getTag();
                            wordList.remove(toDelete);
                            wordChipsContainer.removeAllViews();
                            rowItemCount = 0;
                            currentRow = null;
                            // Rebuild all chips from the remaining words
                            String str = "";
                            for(int iWrd = 0; iWrd < wordList.size(); iWrd++){
                                if(iWrd == 0){
                                    str = wordList.get(iWrd);
                                }else{
                                    str += "," + wordList.get(iWrd);
                                }
                            }
                            // Emptied so that the re-add does not see every word as a duplicate
                            // and indexes restart from zero.
                            wordList.clear();
                            addWords(str);
                            // With no chips left, the words field's up and left focus go back to
                            // the Back button.
                            if(wordList.size() == 0){
                                themeWordsInput.setNextFocusUpId(R.id.ivBack);
                                themeWordsInput.setNextFocusLeftId(R.id.ivBack);
                            }
                        }
                    });
                    TextView wordText = new TextView(activity);
                    wordText.setText(ws[iWrd]);
                    wordText.setWidth(activity.scaleWidth(70));
                    wordText.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.scaleTextSize(12));
                    chipContainer.addView(wordText);
                    currentRow.addView(chipContainer, currentRow.getChildCount());
                    rowItemCount++;
                    // After the third chip the row is closed, so the next word creates a fresh
                    // row.
                    if(rowItemCount == 3){
                        rowItemCount = 0;
                        currentRow = null;
                    }
                    updateSubmitState();
                }
            }
        }else{
            themeWordsInput.requestFocus();
            themeWordsInput.setError(activity.getResources().getString(R.string.err_word_length));
        }
    }

    private void notifyWordsChanged(){
        int nWrdsLeft = minWordCount - wordList.size();
    }

    /**
     * Below minWordCount, step two shows its number and submit is hidden. At or above it, step two
     * gets a check mark, submit appears, and the add button's down focus leads to it.
     */
    private void updateSubmitState(){
        if(wordList.size() < minWordCount){
            step2ReqText.setText("2");
            step2ReqText.setBackgroundResource(R.drawable.rounded_textview_bg);
            submitContainer.setVisibility(View.GONE);
        }else{
            addWordButton.setNextFocusDownId(R.id.rlSubmitThemeWords);
            step2ReqText.setText("");
            step2ReqText.setBackgroundResource(R.drawable.ic_check);
            submitContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Re-checks the title and word count, then sends the theme from a new thread. The title check
     * uses isEmpty without trimming. The loading dialog is dismissed on every path after the
     * request starts.
     */
    private void submitTheme(){
        if(themeNameInput.getText().toString().isEmpty()){
            themeNameInput.requestFocus();
            themeNameInput.setError(activity.getResources().getString(R.string.err_theme_name));
        }else if(wordList.size() < minWordCount){
            themeWordsInput.requestFocus();
            themeWordsInput.setError(activity.getResources().getString(R.string.err_word_count));
        }else{
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try{
                        activity.showLoadingDialog();
                        String wrds = "";
                        // Words are uppercased and joined with a trailing comma, which the
                        // substring below strips. Example: cat, dog gives "CAT,DOG," and then
                        // "CAT,DOG". At least minWordCount words are guaranteed here, so the
                        // string is never empty.
                        for(String wrd : wordList){
                            wrds += wrd.toUpperCase() + ",";
                        }
                        JSONObject params = new JSONObject()
                                .put("action", "wrdsrch_manualgameinsert")
                                .put("deviceid", activity.getAndroidId())
                                .put("name", URLEncoder.encode(themeNameInput.getText().toString(), "UTF-8"))
                                .put("type", "r")
                                .put("expat", "0")
                                .put("isscrambled", "0")
                                .put("boardSize", "12")
                                .put("lang", "en")
                                .put("val_word", URLEncoder.encode(wrds.substring(0, wrds.length() - 1), "Utf-8"));
                        ApiClient client = ApiClient.getInstance();
                        // Handles the server reply. Only a success flag plus a "check" field equal
                        // to "Success" (any case) counts as success. The first theme and its first
                        // game are read, and they are saved only when the game's word list is
                        // non-empty. onThemeUploaded is still called when the reply has no themes,
                        // with id 0 and an empty name.
                        client.setCallback(new ApiClient.ApiCallback() {
                            @Override
                            public void onCompleted(boolean isSuccess, JSONObject result) {
                                try{
                                    String themeName;
                                    int themeID;
                                    int gameID;
                                    String boardData;
                                    String valWord;
                                    int gameWords;

                                    if(isSuccess){
                                        if(result != null && result.optString("check").equalsIgnoreCase("Success")){
                                            themeID = 0;
                                            themeName = "";
                                            JSONArray themes = result.optJSONArray("themes");
                                            if(themes != null && themes.length() > 0){
                                                JSONObject currentTheme = themes.getJSONObject(0);
                                                themeID = currentTheme.optInt("themeid");
                                                themeName = currentTheme.optString("themename");
                                                JSONArray games = currentTheme.optJSONArray("games");
                                                if(games != null && games.length() > 0){
                                                    JSONObject currentGame = games.optJSONObject(0);
                                                    gameID = currentGame.optInt("gid");
                                                    boardData = currentGame.optString("board");
                                                    valWord = currentGame.optString("valword");
                                                    // Word count is the number of comma-separated
                                                    // entries, e.g. "CAT,DOG,EMU" gives 3.
                                                    gameWords = valWord.split(",").length;

                                                    if(valWord.length() > 0){

                                                        // Theme, game and progress rows are written in that
                                                        // order, each keyed by the server's theme id.
                                                        activity.appStorage.getThemeManager().insertTheme(themeID, 0, themeName, "", "r", 0);
                                                        activity.appStorage.getThemeManager().addGame(gameID, themeID, boardData, valWord);
                                                        activity.appStorage.getThemeManager().addGameProgress(gameID, themeID, gameWords, 0);
                                                    }
                                                }
                                            }
                                            ((UserOwnThemeListActivity)activity).onThemeUploaded(themeID, themeName);
                                        }else{
                                            activity.showNetworkErrorDialog();
                                        }
                                    }else{
                                        activity.showNetworkErrorDialog();
                                    }
                                }catch(Exception e){
                                    activity.logException(e);
                                }finally {
                                    // Runs after success, failure or an exception in this handler,
                                    // so the loading dialog never stays up after a reply.
                                    activity.dismissLoadingDialogOnUi();
                                }
                            }
                        });
                        client.send("https://www.gamehost.example/engine/en/index.php", params, activity);
                    }catch(Exception e){
                        e.printStackTrace();
                        activity.dismissLoadingDialogOnUi();
                    }
                }
            }).start();
        }
    }

    /**
     * Inflates the form, binds every view field, wires click and keyboard handlers, and sizes
     * widgets through the activity's scale helpers. Back takes initial focus, with down and right
     * focus leading to the title field.
     */
    public View buildView(){
        LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        View view= inflater.inflate(R.layout.activity_user_theme, null);

        rootContainer = (RelativeLayout) view.findViewById(R.id.rlCreateThemeContainer);
        enterWordsLayout = (LinearLayout)view.findViewById(R.id.llEnterThemeWords);
        wordChipsContainer = (LinearLayout) view.findViewById(R.id.llThemeWords);

        themeNameInput = (EditText)view.findViewById(R.id.etEnterThemeName);
        backButton  = (ImageView) view.findViewById(R.id.ivBack);
        backButton.setOnClickListener(this);
        backButton.setNextFocusDownId(R.id.etEnterThemeName);
        backButton.setNextFocusRightId(R.id.etEnterThemeName);
        backButton.requestFocus();
        // The keyboard's Done or Next on the title field acts like the title button; returning
        // true consumes the action.
        themeNameInput.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {
                    applyThemeName();
                    return true;
                }
                return false;
            }
        });
        titleText = (TextView)view.findViewById(R.id.tvTitle);
        subTitleText = (TextView)view.findViewById(R.id.tvSubTitle);
        themeNameText = (TextView)view.findViewById(R.id.tvEnterThemeName);
        themeNameText.setOnClickListener(this);
        themeNameButtonContainer = (LinearLayout)view.findViewById(R.id.llBtnEnterThemeName);
        themeNameButtonContainer.setOnClickListener(this);
        enterNameButton = (TextView)view.findViewById(R.id.tvBtnEnterThemeName);
        enterNameButton.setOnClickListener(this);
        stepOneContainer = (RelativeLayout) view.findViewById(R.id.rlStep1);
        enterWordsContainer = (RelativeLayout)view.findViewById(R.id.rlEnterThemeWords);

        themeWordsInput  = (EditText)view.findViewById(R.id.etEnterThemeWords);
        // Done or Next on the words field submits the typed text to addWords, like the add button.
        themeWordsInput.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {
                    addWords(themeWordsInput.getText().toString());
                    return true;
                }
                return false;
            }
        });
        addWordButton = (ImageView)view.findViewById(R.id.ivBtnEnterThemeWords);
        addWordButton.setOnClickListener(this);
        step1Indicator = view.findViewById(R.id.vStep1);
        step1ReqText = (TextView)view.findViewById(R.id.tvStep1Req);
        step2ReqText = (TextView)view.findViewById(R.id.tvStep2Req);
        wordCountText = (TextView)view.findViewById(R.id.tvWordCount);
        submitWordsText = (TextView)view.findViewById(R.id.tvSubmitThemeWords);
        submitWordsText.setOnClickListener(this);
        submitContainer = (RelativeLayout)view.findViewById(R.id.rlSubmitThemeWords);
        submitContainer.setOnClickListener(this);
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.scaleTextSize(20));
        subTitleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.scaleTextSize(12));
        submitWordsText.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.scaleTextSize(14));
        // This height is reduced to 50 on TV once a title is accepted.
        stepOneContainer.getLayoutParams().height = activity.scaleHeight(100);
        themeNameInput.getLayoutParams().width = activity.scaleWidth(200);
        themeNameInput.getLayoutParams().height = activity.scaleWidth(35);
        themeWordsInput.getLayoutParams().width = activity.scaleWidth(200);
        themeWordsInput.getLayoutParams().height = activity.scaleWidth(35);
        addWordButton.getLayoutParams().width = activity.scaleWidth(35);
        addWordButton.getLayoutParams().height = activity.scaleWidth(35);
        themeNameButtonContainer.getLayoutParams().width = activity.scaleWidth(74);
        themeNameButtonContainer.getLayoutParams().height = activity.scaleWidth(34);
        submitContainer.getLayoutParams().width = activity.scaleWidth(134);
        submitContainer.getLayoutParams().height = activity.scaleWidth(48);
        // On touch devices any touch on the form hides the system UI again; returning false lets
        // the touch reach the views underneath.
        if(!AppConfig.isTv){
            rootContainer.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    activity.hideSystemUi();
                    return false;
                }
            });
        }
        return view;
    }

    /**
     * Plays the click sound for every click, then dispatches by view id. Each button's text and
     * its container share a case, so either one is a valid tap target.
     */
    @Override
    public void onClick(View v) {
        activity.session.playSound(AppConfig.clickSound);
        switch(v.getId()){
            case R.id.tvSubmitThemeWords:
            case R.id.rlSubmitThemeWords:
                WordSearchBaseActivity.logEvent("CustomTheme", "Create Theme Submit");
                submitTheme();
                break;
            case R.id.ivBtnEnterThemeWords:
                WordSearchBaseActivity.logEvent("CustomTheme", "Create Theme Word");
                addWords(themeWordsInput.getText().toString());
                break;
            case R.id.tvBtnEnterThemeName:
            case R.id.llBtnEnterThemeName:
                WordSearchBaseActivity.logEvent("CustomTheme", "Create Theme Name");
                applyThemeName();
                break;
            // Tapping the accepted title reopens the input and its button; accepting again goes
            // back through applyThemeName.
            case R.id.tvEnterThemeName:
                themeNameInput.setVisibility(View.VISIBLE);
                themeNameInput.requestFocus();
                themeNameButtonContainer.setVisibility(View.VISIBLE);
                break;
            // Back slides the whole container out; on TV focus returns to the view given to the
            // constructor.
            case R.id.ivBack:
                activity.slideOutAndHide(parentView);
                if(AppConfig.isTv && previousFocusView != null){
                    previousFocusView.requestFocus();
                }
                break;
        }
    }

}
