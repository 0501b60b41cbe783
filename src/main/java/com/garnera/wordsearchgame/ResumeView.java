/*
 * Builds and drives the pause panel shown over a game board. createView inflates the layout, fills
 * in the score and time spent, places the resume and play-later buttons for TV or landscape, and
 * wires up the dictionary box. When createView gets initial dictionary text, it switches the panel
 * to results mode and calls searchDictionary. That method queries a background thread and hands
 * the definitions back to the UI thread through the shared definitions vector. Clicks reach
 * onClick, which resumes the board, ends the round or opens a browser lookup. The constructor only
 * stores the activity and parent view, so createView must run before any method that touches the
 * views.
 */
package com.garnera.wordsearchgame;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

import app.core.AppConfig;
import app.network.ApiClient;

/**
 * Serves as its own click listener for the resume, play-later and search controls, and onClick
 * tells them apart by view id.
 */
public class ResumeView implements View.OnClickListener{
	private View parentView;
	private WordSearchBaseActivity activity;
	private RelativeLayout dictionaryLayout;
	private RelativeLayout mainLayout;
	private RelativeLayout topLayout;
	private RelativeLayout bottomLayout;
	private RelativeLayout resumeLayout;
	private RelativeLayout resumeTopLayout;
	private RelativeLayout playLaterLayout;
	private ImageView backgroundArt;
	private ImageView searchButton;
	private ImageView resumeIcon;
	private ImageView playLaterIcon;
	private TextView scoreText;
	private TextView timeSpentText;
	private TextView resumeText;
	private TextView playLaterText;
	private TextView loadingText;
	private TextView dictionaryMessage;
	private TextView spareText;
	private TextView spareTextTwo;
	private EditText dictionaryInput;
	private LinearLayout spareLayout;
	private LinearLayout descriptionContainer;
	/**
	 * The search thread fills this and the UI-thread runnable it posts reads it. Vector
	 * synchronizes each add and get, and each search empties it first.
	 */
	private Vector<String> definitions = new Vector<String>();
	private RelativeLayout descriptionLayout;
	private InputMethodManager inputMethodManager;
	/**
	 * Leaves every view reference null. createView binds them later.
	 */
	public ResumeView(WordSearchBaseActivity activity, View parentView){
		dictionaryLayout =null;
		descriptionLayout =null;
		mainLayout = null;
		bottomLayout = null;
		topLayout = null;
		resumeTopLayout = null;
		scoreText = null;
		timeSpentText = null;
		resumeText = null;
		playLaterText = null;
		loadingText = null;
		dictionaryMessage = null;
		spareText = null;
		spareTextTwo = null;
		dictionaryInput = null;
		spareLayout = null;
		descriptionContainer = null;
		resumeLayout=null;
		playLaterLayout=null;
		backgroundArt = null;
		this.activity = activity;
		this.parentView = parentView;
		inputMethodManager=null;
	}
	
	/**
	 * Runs the dictionary request off the UI thread so the network call cannot block it. Results
	 * come back through runOnUiThread because descriptionContainer and loadingText may only be
	 * touched there.
	 */
	private void searchDictionary(final String searchWord){
		Thread searchThread = new Thread(new Runnable(){
			@Override
			public void run() {
				JSONObject inputData;
				JSONObject data;
				try{
					// Clears definitions left from an earlier search so the UI runnable shows only
					// this word's entries.
					definitions.removeAllElements();
					inputData = new JSONObject();
					inputData.put("mobile", "y");
					inputData.put("meaning", "y");
					inputData.put("dic", "twl");
					inputData.put("word", searchWord);
					byte dcount = 0;
					String searchURL  = "https://api.example/engine/dictionary_search_v1.php";
					// up to three attempts while the server gives no response
					do{
						// A null from postJson counts as no response. After a third null the
						// search gives up, shows nothing and leaves the loading text as it was.
						data = ApiClient.postJson(false, searchURL, inputData);
						dcount++;
					}while(dcount < 3 && data == null);
					if(data!= null){
						final String result = data.optString("result");
						String error = data.optString("err");
						// Only an err value of "0" counts as success. Any other value, including a
						// missing key (which optString turns into an empty string), shows the
						// server's result text instead.
						if(error.equalsIgnoreCase("0")){
							if(data.optJSONObject("meaning")!=null){
								int len;
								JSONObject json;
								// Definitions sit under meaning, keyed by the exact word that was
								// searched, so a differently spelled key gives no array and no
								// definitions.
								JSONArray meaningArray = data.optJSONObject("meaning").optJSONArray(searchWord);
								if(meaningArray!=null && meaningArray.length()>=1){
									len = meaningArray.length();
									for(int i=0; i<len; i++){
										String des;
										json = meaningArray.optJSONObject(i);
										des = json.optString("description");
										// Skips empty descriptions, so three entries with one
										// blank description give two bullets.
										if(des.length()>0){
											definitions.add(des);
										}
									}
								}
							}
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// Each definition becomes its own TextView. The loading text
									// is hidden inside the loop, so with zero definitions it stays
									// visible.
									for(int i=0; i<definitions.size(); i++){
										TextView text = new TextView(activity);
										text.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.scaleTextSize(14));
										text.setTypeface(null,Typeface.NORMAL);
										text.setTextColor(Color.parseColor("#595856"));
										text.setPadding(activity.scaleWidth(5), 0, 0, 0);
										// Wraps the text in a one-item list so ListTagHandler can
										// render the ul and li tags that Html.fromHtml meets as a
										// bullet.
										String text2 = "<ul><li> &nbsp " + definitions.get(i)+"</li></ul>";
										text.setText(Html.fromHtml(text2, null, new ListTagHandler()));
										descriptionContainer.addView(text);
										loadingText.setVisibility(View.GONE);
									}
								}
							});
						}else{
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									loadingText.setText(result);
							
								}
							});
						}
					}
				}catch(Exception ex){
					// Any failure, such as a JSON error, is only logged and the panel keeps its
					// loading text.
					WordSearchBaseActivity.logException(ex);
				}
			}
		});
		searchThread.start();
	}
	/**
	 * Opens the typed word in an external viewer through ACTION_VIEW. The session language picks
	 * the lookup language, and Uri.encode keeps spaces and symbols intact in the query. Any
	 * failure, for example no app able to handle the intent, is ignored.
	 */
	private void openOneWordDaily(){
		try{
			String url = "https://lookup.example/?lang=" + activity.session.getLanguage2() +"&search=" + Uri.encode(dictionaryInput.getText().toString());
			Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
			activity.startActivityForResult(intent, 10004);
		}catch(Exception ex){
			
		}
	}
	/**
	 * Does nothing until createView has bound the input.
	 */
	public void clearDictionaryInput(){
		if(dictionaryInput!=null){
			dictionaryInput.setText("");
		}
	}
	/**
	 * Returns the inflated panel. A non-null dicInput opens it straight in dictionary results mode
	 * for that word, and null for both score and timeSpent gives a dictionary-only panel without
	 * the top score area.
	 */
	public View createView(final String score, final String timeSpent, String dicInput, boolean isLandscape){
		LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View resumeView = layoutInflater.inflate(R.layout.activity_resume,null);
		dictionaryLayout = (RelativeLayout)resumeView.findViewById(R.id.rldictionary);
		resumeTopLayout = (RelativeLayout)resumeView.findViewById(R.id.rlReumeTop);
		mainLayout = (RelativeLayout) resumeView.findViewById(R.id.rl_main);
		final RelativeLayout bottom = (RelativeLayout) resumeView.findViewById(R.id.rlResumeBottom);
		
		if(isLandscape){
			// In landscape the bottom area gets 7 scaled units of vertical padding.
			bottom.setPadding(0, activity.scaleWidth(7), 0,activity.scaleWidth(7));
		}
		dictionaryInput = (EditText)resumeView.findViewById(R.id.et_dictionary);
		dictionaryInput.setOnEditorActionListener(new OnEditorActionListener() {
	        @Override
	        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
	            boolean handled = false;
	            // Treats the keyboard Done action and a hardware Enter or D-pad centre key as a
	            // search. Returning true stops the keyboard from handling the action itself.
	            if (actionId == EditorInfo.IME_ACTION_DONE || (event!=null && (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER || event.getKeyCode() == KeyEvent.KEYCODE_ENTER))) {
	            	WordSearchBaseActivity.logEvent("Board Paused", "Dictionary Search");
	            	// AppConfig.isTv decides here, while the search button path in onClick asks
	            	// activity.isTvDevice().
	            	if(AppConfig.isTv){
	            		Toast.makeText(activity, activity.getResources().getString(R.string.function_not_support_android_tv), Toast.LENGTH_SHORT).show();
	            	}else{
	            		openOneWordDaily();
	            	}
	            	handled = true;
	            }
	            return handled;
	        }
	    });
		resumeIcon = (ImageView) resumeView.findViewById(R.id.ivResume);
		playLaterIcon = (ImageView) resumeView.findViewById(R.id.ivPlayLater);
		searchButton = (ImageView)resumeView.findViewById(R.id.ib_search);
		searchButton.setOnClickListener(this);
		dictionaryMessage = (TextView)resumeView.findViewById(R.id.tv_dictionary_msg);
		scoreText = (TextView)resumeView.findViewById(R.id.tvScore);
		timeSpentText = (TextView) resumeView.findViewById(R.id.tvTimeSpent);
		resumeText = (TextView) resumeView.findViewById(R.id.tvResume);
		playLaterText = (TextView) resumeView.findViewById(R.id.tvPlayLater);
		backgroundArt = (ImageView) resumeView.findViewById(R.id.iv_bg_art);
		resumeLayout = (RelativeLayout) resumeView.findViewById(R.id.llResume);
		resumeLayout.setOnClickListener(this);
		// Gives the resume button the first focus, so D-pad navigation starts there.
		resumeLayout.requestFocus();
		playLaterLayout = (RelativeLayout) resumeView.findViewById(R.id.llPlayLater);
		playLaterLayout.setOnClickListener(this);
		scoreText.setText(score);
		timeSpentText.setText(timeSpent);
		resumeText.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.scaleTextSize(16));
		playLaterText.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.scaleTextSize(16));
		// Both icons are made 50 scaled units square.
		resumeIcon.getLayoutParams().width = activity.scaleWidth(50);
		resumeIcon.getLayoutParams().height = activity.scaleWidth(50);
		playLaterIcon.getLayoutParams().width = activity.scaleWidth(50);
		playLaterIcon.getLayoutParams().height = activity.scaleWidth(50);
		
		if(AppConfig.isTv || isLandscape){
			if(isLandscape){
				mainLayout.setPadding(activity.scaleWidth(3), activity.scaleWidth(20), activity.scaleWidth(3), 0);
			}
			RelativeLayout.LayoutParams resumeParams = (android.widget.RelativeLayout.LayoutParams) resumeLayout.getLayoutParams();
			// addRule with 0 removes the top alignment before pinning the button to the left, so
			// the two buttons sit side by side. The side margin is 63 scaled units in landscape
			// and 35 otherwise.
			resumeParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
			resumeParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			resumeParams.setMargins(activity.scaleWidth((isLandscape?63:35)), 0, 0, 0);
			resumeLayout.setLayoutParams(resumeParams);
			RelativeLayout.LayoutParams playLaterParams = (android.widget.RelativeLayout.LayoutParams) playLaterLayout.getLayoutParams();
			// Mirrors the resume button: the bottom alignment is cleared and the button is pinned
			// to the right with the same margin.
			playLaterParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
			playLaterParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			playLaterParams.setMargins(0, 0, activity.scaleWidth((isLandscape?63:35)), 0);
			playLaterLayout.setLayoutParams(playLaterParams);
			LinearLayout mainContainer = (LinearLayout)resumeView.findViewById(R.id.llTimeSpend);
			// Replaces the time-spent container's params with wrap-content and zero margins.
			LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams (LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT); 
			containerParams.setMargins(0, 0, 0, 0);
			mainContainer.setLayoutParams(containerParams);
		}
		descriptionLayout = (RelativeLayout) resumeView.findViewById(R.id.rlDescription);
		descriptionLayout.setPadding(0, activity.scaleWidth(20), 0,activity.scaleWidth(20));
		descriptionContainer =(LinearLayout)resumeView.findViewById(R.id.llDescription);
		loadingText = (TextView) resumeView.findViewById(R.id.tvLoading);
		loadingText.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.scaleTextSize(14));
		// Set before the text watcher is attached below, so this initial text does not fire
		// onTextChanged and undo results mode.
		dictionaryInput.setText(dicInput);
		if(dicInput!=null){
			// Results mode hides the resume and play-later area and the search button, and shows
			// the description area.
			bottom.setVisibility(View.GONE);
			descriptionLayout.setVisibility(View.VISIBLE);
			searchButton.setVisibility(View.GONE);
			// Sends D-pad focus from the input down to the description scroll view.
			dictionaryInput.setNextFocusDownId(R.id.svDicDescription);
			// Runs only after descriptionContainer and loadingText are bound above, because the
			// results are written into them.
			searchDictionary(dicInput);
			if(score == null && timeSpent == null){
				resumeTopLayout.setVisibility(View.GONE);
			}
		}
		dictionaryInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable arg0) {
				
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
				
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,int count) {
				// Any edit hides the old results and brings back the resume controls, but only on
				// a panel that has both a score and a time. A dictionary-only panel keeps its
				// results layout.
				if(score!=null && timeSpent!=null){
					bottom.setVisibility(View.VISIBLE);
					descriptionLayout.setVisibility(View.GONE);
					searchButton.setVisibility(View.VISIBLE);
				}
			}
		});
		try{
			if(!AppConfig.isTv){
				// The listener is stored on the GameActivity so that activity holds the reference,
				// and it hides the system UI again on every layout pass of the board. For other
				// activity types the cast throws, and that is only logged.
				if(((GameActivity)activity).boardLayout!=null){
					ViewTreeObserver vto = ((GameActivity)activity).boardLayout.getViewTreeObserver(); 
					((GameActivity)activity).layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() { 
						@Override
						public void onGlobalLayout() {
							activity.hideSystemUi();
						}
					};
					vto.addOnGlobalLayoutListener(((GameActivity)activity).layoutListener);
				}
			}
		}catch(Exception ex){
			WordSearchBaseActivity.logException(ex);
		}
		return resumeView;
	}
	
	@Override
	public void onClick(View v) {
		// Plays the click sound for every click before branching by id.
		this.activity.session.playSound(AppConfig.clickSound);
		switch(v.getId()){
			case R.id.llResume:
				if(activity instanceof GameActivity){
					if(parentView!=null){
						// Returns focus to the board's view before the popup closes.
						parentView.requestFocus();
					}
					((GameActivity)activity).dismissBoardPopup(false);
				}
				break;
			case R.id.llPlayLater:{
				// Outside a GameActivity, only the event is logged.
				if(activity instanceof GameActivity)
					((GameActivity)activity).onGamePaused();
				activity.logEvent("Board Paused", "End This Round");
				break;
			}
			case R.id.ib_search:
				// On TV devices the search button shows a not-supported toast instead of the
				// lookup.
				if(activity.isTvDevice()){
					Toast.makeText(activity, activity.getResources().getString(R.string.function_not_support_android_tv),Toast.LENGTH_SHORT).show();
				} else {
					activity.logEvent("Board Paused", "Dictionary Search");
					openOneWordDaily();
				}
				break;
		}
	}
	
}
