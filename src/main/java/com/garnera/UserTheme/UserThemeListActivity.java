/*
 * Lets the user enter a numeric theme ID, or arrive with one in the launching intent, and fetches
 * that theme's first game from a remote JSON endpoint on a background thread. The theme, board and
 * word count are saved in the app database, and then the RecyclerView list is rebuilt or the theme
 * board screen is opened. onCreate binds views and listeners, onStart starts any load supplied by
 * the intent and builds the list, and onShow sizes the header and tabs and decides whether to show
 * an ad banner. The flags isThemeReferrer, firstLoad, isVisible and retryCount are shared by the
 * UI thread, the worker thread and the request callback, and they choose the path taken after a
 * load.
 */
package com.garnera.UserTheme;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garnera.common.AppSettings;
import com.garnera.ads.AdBanner;
import com.garnera.UserTheme.ThemeManager;
import com.garnera.network.JsonRequest;
import com.garnera.network.NetworkHelper;
import com.garnera.part.PromptDialog;
import com.garnera.result.ActivityResultHandler;
import com.garnera.util.ConnectivityUtils;
import com.garnera.wordsearchgame.BaseActivity;
import com.garnera.wordsearchgame.MainActivity;
import com.garnera.wordsearchgame.R;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserThemeListActivity extends BaseActivity{
	private TextView headingText = null, tabText = null, storyTabText = null, friendsThemesText = null;
	private RelativeLayout headingLayout = null;
	private LinearLayout tabContainer = null, tabItem = null, contentLayout = null;
	private ImageView likeIcon = null, logoImage = null,soundIcon = null, shareIcon = null, settingsIcon = null;
	private Button retryButton = null;
	EditText themeIdInput = null;
	Activity activity;
	Context context = null;
	private ThemeListAdapter adapter = null;
	private ThemeListAdapter.AdapterListener adapterListener = null;
	private Vector<String> themeIds = null;
	/**
	 * Set only in onStart when the intent carries "themeid". After a successful fetch it chooses
	 * between opening the board and refreshing the list, and it is forwarded to the board as an
	 * extra.
	 */
	private boolean isThemeReferrer = false; 
	/**
	 * Stays true until onRestart clears it, so onShow runs the layout setup and ad check only
	 * before the first restart.
	 */
	private boolean firstLoad = true;
	private AdBanner popup = null;
	/**
	 * Toggled by onShow and onStop. When retries run out, the retry UI is requested only while
	 * this is true.
	 */
	boolean isVisible = false;
	long lastStartTime;
	private LinearLayout listLayout = null, shareLayout = null, footerLayout = null;
	
	private RecyclerView themeList;
	private PromptDialog dialog = null;
	SharedPreferences  prefs;
	NetworkHelper networkHelper;
	ThemeManager themeManager;
	
	/**
	 * Counts failed fetches. Up to three failures re-run loadTheme with the same text, and later
	 * failures fall through to retryLoad.
	 */
	int retryCount = 0;
	
	int themeId = 0;
	
	
	/**
	 * Written by onThemeSelected and read by onNavigate as the "info" extra, so it must be set
	 * before navigation.
	 */
	private String selectedTheme = null;

	
	@Override
	protected void onResume(){
		super.onResume();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_theme_list);
		
		instance = this;
		
		// Creates the database only when the application has none, so an existing instance is
		// reused across activities.
		if (app.getDatabase() == null) {
			app.setDatabase(new ThemeLoadCallback(this));
		}
		
		headingLayout = (RelativeLayout) findViewById(R.id.rlHeading);
		
		logoImage = (ImageView) findViewById(R.id.ivwordsearch);
		
		likeIcon = (ImageView) findViewById(R.id.ivLike);
		likeIcon.setOnClickListener(this);
		
		soundIcon = (ImageView) findViewById(R.id.ivSound);
		// Hidden here, though setupLayout still gives it size parameters.
		soundIcon.setVisibility(View.GONE);
		
		shareIcon = (ImageView) findViewById(R.id.ivShare);
		shareIcon.setOnClickListener(this);
		
		settingsIcon = (ImageView) findViewById(R.id.ivSettings);
		settingsIcon.setOnClickListener(this);
		
		contentLayout = (LinearLayout) findViewById(R.id.lladView);
		
		friendsThemesText = (TextView)findViewById(R.id.tvFriendsThemes);
		
		storyTabText = (TextView) findViewById(R.id.tvStoryTabContainer);
			
		retryButton = (Button) findViewById(R.id.btnStoryThemeRetry);
		retryButton.setOnClickListener(this);
		
		themeIdInput = (EditText)findViewById(R.id.etPutUserThemeId);
		// Done or Next on the keyboard follows the same path as the submit button. Clearing the
		// field right away is harmless because loadTheme has already captured the string, and
		// returning true consumes the action.
		themeIdInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if(actionId==EditorInfo.IME_ACTION_DONE || actionId==EditorInfo.IME_ACTION_NEXT){
					loadTheme(themeIdInput.getText().toString());
					themeIdInput.setText("");
					return true;
				}
				return false;
			}
		});
		
		Button btnSubmitId = (Button)findViewById(R.id.btnSubmitId);
		btnSubmitId.setOnClickListener(this);
		
		activity = this;
		context = this;
		
		networkHelper = new NetworkHelper(getApplicationContext());
		themeManager = ThemeManager.getInstance(this);
		
		prefs = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
		
		// Must be bound here because onStart calls setupRecycler, which attaches the adapter to
		// this view.
		themeList = (RecyclerView) findViewById(R.id.lvStoryPuzzle);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// onStart runs on every start, so an intent carrying "themeid" triggers loadTheme each
		// time the activity returns to the foreground.
		if (getIntent().hasExtra("themeid")) {
			isThemeReferrer = true;
			loadTheme(getIntent().getStringExtra("themeid"));
		}
		
		initList();
	}
	
	private void setupLayout(){
		// The Thread object is used only as a Runnable and is never started; run executes on the
		// UI thread.
		runOnUiThread(new Thread() {
			@Override
			public void run() {
				
				headingLayout.getLayoutParams().height = dp(45);
				headingLayout.setBackgroundColor(Color.rgb(52, 73, 94));
				
				
				BitmapDrawable drawable=(BitmapDrawable)getResources().getDrawable(R.drawable.logo);
				int logoHeight=drawable.getBitmap().getHeight();
				int logoWidth=drawable.getBitmap().getWidth();
				int height_new = dp(25);
				logoImage.getLayoutParams().height = height_new;
				// Keeps the logo's aspect ratio. If dp(25) gives 50 px and the bitmap is 300x60,
				// the width is 50*300/60 = 250 px. Multiplying before dividing keeps integer
				// precision.
				logoImage.getLayoutParams().width = (height_new*logoWidth)/logoHeight;
				
				// One params object is shared by the three header icons, so all three get the same
				// 20x20 size and margins.
				LinearLayout.LayoutParams imgParams = new LinearLayout.LayoutParams(dp(20), dp(20));
				imgParams.setMargins(margin(8), 0, margin(8), 0);
				
				soundIcon.setLayoutParams(imgParams);
				
				shareIcon.setLayoutParams(imgParams);
				
				likeIcon.setLayoutParams(imgParams);
				
				// The settings icon sits in a RelativeLayout, so it needs RelativeLayout params
				// instead of the shared LinearLayout ones.
				RelativeLayout.LayoutParams oParams = new RelativeLayout.LayoutParams(dp(20), dp(20));
				oParams.setMargins(margin(8), 0, margin(8), 0);
				
				settingsIcon.setLayoutParams(oParams);
				
				
				// setup story type tabs
				
				AppSettings.tabWidth = AppSettings.screenWidth / 5;
				
				String[] tabContents = getResources().getStringArray(R.array.friends_tab);
				// Builds five tab items. Item 0 gets no label, and items 1 to 4 take friends_tab
				// entries 0 to 3, so the array needs at least four entries.
				for (int i = 0; i < 5; i++) {
					
					tabItem =  new LinearLayout(UserThemeListActivity.this);
					
					tabItem.setGravity(Gravity.CENTER);
					
					if (i != 0) {
						
						tabText = new TextView(UserThemeListActivity.this);
						
						// The size is passed in raw pixel units, so the value from sp() is applied
						// as a pixel count.
						tabText.setTextSize(TypedValue.COMPLEX_UNIT_PX, sp(10));
						tabText.setTextColor(Color.rgb(68, 68, 68));
						tabText.setTypeface(app.getFontProvider().mainFont);
						
						tabText.setText(tabContents[i-1]);
						
						tabItem.addView(tabText);
					} 
				}
				
				// tabText and tabItem serve only as scratch fields for the loop, so they are
				// cleared afterwards.
				tabText = null;
				tabItem = null;
				
				
				friendsThemesText.setTextSize(TypedValue.COMPLEX_UNIT_PX, sp(16));
				
				friendsThemesText.setTypeface(app.getFontProvider().mainFont);

				
				
			}
		});
	}
	
	 @Override
	 public void handleKeyDown(int keyCode,KeyEvent event)
	 {
		// Back sets the global exit flag, finishes, and plays a slide-to-the-right transition.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			AppSettings.exitRequested = true;
			finish();
			overridePendingTransition(R.anim.slideinfromleft,R.anim.slideouttoright);
		}
	}
	
	 @Override
	 public void onClick(View v){
		// The screen is tracked on every click, even while input is locked.
		session.trackScreen(AppSettings.currentScreen);
		if(AppSettings.inputLocked){
			return;
		}

		switch (v.getId()) {
		case R.id.ivLike:
			
			trackEvent("CustomTheme", "Heart Popup");
			
			// Showing a dialog on a finishing activity can fail with a window token error, so the
			// popup is skipped then.
			if(!this.isFinishing()){
				
				showDialog();
			}
			
			
			break;
		
		case R.id.btnSubmitId:
		{
			trackEvent("CustomTheme", "User Theme ID Submit");

			loadTheme(themeIdInput.getText().toString());
			themeIdInput.setText("");
		}
			break;
		
		case R.id.ivShare:
			
			trackEvent("CustomTheme", "Invitation share popup");
			
			showPopup(this, true, 0);
			break;
			
		case R.id.ivSettings:
			openSettings();
			break;
		default:
			break;
		}
		
	}
	 
	 @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		 // The social manager handles the result first. super and the request-code checks run only
		 // when it does not consume the result, while the handler at the end runs in every case.
		 if (!app.getSocialManager().handleActivityResult(requestCode, resultCode, data)) { 
			 super.onActivityResult(requestCode, resultCode, data);
			 
			 // 10007: returned from the theme board
			 if (requestCode == 10007) {
				 if (adapter != null) {
					 // Refreshes the list so it reflects anything changed while the board was
					 // open.
					 adapter.notifyDataSetChanged();
				 }
			 }
			 // 64206: Facebook login result
			 else if (requestCode == 64206) {
				 MainActivity.sharedInstance.getCallbackManager().onActivityResult(requestCode, resultCode, data);
			 }
			 
		 }
		 ActivityResultHandler.getInstance(this).handleResult(requestCode, resultCode, data,null);
	}
	
	@Override
	protected void onRestart() {
		session.refresh();
		super.onRestart();
		// Later onShow calls skip layout setup and the ad check.
		firstLoad = false;
	}

	private void checkThemeUpdate() {
		try {
			final String param = getIntent().getStringExtra("data");
			
			// A "data" extra equal to "themeupdate" (any case) sets the stored update time to 0,
			// which makes loadThemeIfNeeded take the branch that shows an ad.
			if(param != null && param.equalsIgnoreCase("themeupdate")){
				session.setThemeUpdateTime(0L);
			}	
		} catch(Exception e){} catch(Throwable t){throw t;}
	}
	
	@Override
	public void onShow() {
		
		isVisible = true;
		lastStartTime = System.currentTimeMillis();
		AppSettings.sessionTime = getSessionTime();
		if (firstLoad) {
			checkThemeUpdate();
			setupLayout();
			loadThemeIfNeeded();
		}
	}
	
	@Override
	public void onStop() {
		isVisible = false;
		super.onStop();
	}
	
	private void setShareVisible(boolean visible) {
		try{
			// The share area is visible only when requested and the user is neither premium nor
			// ad-free. Any exception, including one from a null shareLayout, is swallowed.
			shareLayout.setVisibility((visible && !AppSettings.isPremium && !AppSettings.isAdFree) ? View.VISIBLE : View.GONE);
		} catch(Exception e) {}
	}
	
	private void loadThemeIfNeeded() {
		
		// Offline, premium or ad-free users get hideLoading. Otherwise a positive stored time
		// shows an ad only once it has passed: a stored time 5000 ms in the future gives diff 5000
		// and no ad, while a stored time of 0 always shows one.
		if(ConnectivityUtils.isConnected(getBaseContext())){
			if((AppSettings.isPremium || AppSettings.isAdFree)) {
				hideLoading();
			} else {
				if (session.getThemeUpdateTime() > 0) {
					long diff = session.getThemeUpdateTime() - System.currentTimeMillis();
					
					if (diff <= 0) {
						showAd();
					}
					
				}
				else {
					showAd();
				}
			}
		}else{
			hideLoading();
		}
	}
	
	private void hideLoading() {
		runOnUiThread(new Thread() {
			
			@Override
			public void run() {
				
			}
		});
	}
	
	public void showAd(){
		runOnUiThread(new Thread() {
			
			@Override
			public void run() {
				
				try {
				
					// Each call replaces the previous banner reference, and releaseResources
					// destroys only the last one.
					popup = new AdBanner();
					
					popup.show(UserThemeListActivity.this, contentLayout);
					
				}
				catch (Exception e){
					
				}
			}
		});
	}
	
	@Override
	public void onNavigate(String target) {
		
		String info = "";
		
		// Switching on the hash and then confirming with equals guards against other strings with
		// the same hash. Any other target is ignored.
		switch(target.hashCode()) {
			case 1291200779:
					if (target.equals("gotoUserThemeBoard")) {
						
						info = selectedTheme;
						
						AppSettings.targetActivity = UserThemeBoardActivity.class;
						pendingIntent = new Intent(this, AppSettings.targetActivity);
						// Reorder-to-front brings an existing board activity forward instead of
						// stacking a new copy.
						pendingIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
						pendingIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
						pendingIntent.putExtra("info", info);
						pendingIntent.putExtra("isOwnTheme", false);
						pendingIntent.putExtra("isThemeReferrer", isThemeReferrer);
						// Request code 10007 is matched in onActivityResult to refresh the adapter
						// on return.
						startActivityForResult(pendingIntent, 10007);
						overridePendingTransition(R.anim.slideinfromright,R.anim.slideouttoleft);
					}
					break;
		}
	}
	
	private void releaseViews(){
		storyTabText = null;
		headingLayout = null;
		likeIcon = null;
		logoImage = null;
	}

	
	@Override
	public void releaseResources(){
		
		releaseViews();

		if(themeIds != null){
			themeIds.removeAllElements();
			themeIds = null;
		}
		
		listLayout = null;
		shareLayout = null;
		footerLayout = null;
		
		if (tabContainer != null) {
			tabContainer.removeAllViews();
			tabContainer = null;
		}
		
		// The banner is destroyed before the reference is dropped.
		if (popup != null) {
			popup.destroy();
		}
		popup = null;

	}
	
	private void showDialog() {
	 
		// Allows one dialog at a time. The dismiss listener clears the field so a later click can
		// create a new one.
		if (dialog == null) {
			dialog = new PromptDialog(this, new PromptDialog.DismissListener() {
				
				@Override
				public void onDismiss() {
					dialog = null;
				}
			});

			dialog.show();
	     }
	    }

	@Override
	public void onLoadMore(boolean onTop, int index) {
		
		// loadTheme takes a String, so getCurrentThemeId() yields a String and + concatenates:
		// "12" with index 3 becomes "123", not 15.
		loadTheme(getCurrentThemeId()+index);
	}
	
	@Override
	public void hideShare() {
		setShareVisible(false);
	}
	
	private void loadTheme(final String text1){
		
		// Empty input does nothing, with no request and no toast.
		if(text1.length()>0){
			
			// Network and parsing run on a new thread. UI updates go through showToast and
			// refreshAdapter, which post to the UI thread.
			Thread t = new Thread(new Runnable() {
				
				@Override
				public void run() {
					
					String text = text1;
					
					
					try{
						resetRequest();
						
						// Non-numeric text makes parseInt throw, which the outer catch handles by
						// calling finishRequest. Zero or negative IDs such as "-5" fall to the
						// "already available" toast.
						final int themeId = text.isEmpty() ? 0 : Integer.parseInt(text);
						
						if(themeId > 0 && !isThemeCached(themeId)){
							JSONObject obj = new JSONObject().
									put("action", "wrdsrch_themedetails").
									put("device", "AP").
									put("fb_sig_user", (session.getUserId() != null && session.getUserId().length() > 0) ? session.getUserId() : "guest").
									put("ver", AppSettings.appVersion).
									put("themeid", themeId);
							
							JsonRequest jsonReq = JsonRequest.getInstance();
							// The listener is set on a shared singleton, so it must be registered
							// before send for this request.
							jsonReq.setOnCompleteListener(new JsonRequest.OnCompleteListener(){
																
								@Override
								public void onCompleted(boolean success, JSONObject response) {
									try {
										if(success){
											// The check value is compared without regard to case.
											// A response with "msgcode" means the theme is
											// unknown, and any other shape counts as a failure.
											if(response != null && response.optString("check").equalsIgnoreCase("Success")){
												
												JSONArray themes = response.optJSONArray("themes");
												
												if(themes != null && themes.length() > 0) {
													// Only the first theme and its first game are used;
													// further entries are ignored.
													JSONObject theme = themes.getJSONObject(0);
													
													JSONArray games = theme.optJSONArray("games");
													
													if(games != null && games.length() > 0) {
														JSONObject game = games.optJSONObject(0);
														
														int id = game.optInt("gid");
														String board = game.optString("board");
														String words = game.optString("valword");
														// Counts comma-separated words, so "CAT,DOG,EMU"
														// gives 3.
														int wCount = words.split(",").length;
														
														if(words != null && words.length() > 0){
															
															// The theme row, then its board, then the word count
															// are saved under the same themeId before the UI
															// reacts.
															app.getDatabase().saveTheme(themeId, 0, theme.optString("themename"), "","r");
															
															app.getDatabase().saveBoard(id, themeId, board, words);
															
															app.getDatabase().saveGameCount(id, themeId, wCount, 0);
															
															if (isThemeReferrer) {
																onThemeSelected(text);
															}
															else {
																refreshAdapter();
															}
															
														}
													}
												}
											} else if(response != null && response.has("msgcode")){
												showToast("Theme does not exist!");
											}else {
												// Starting from 0, failures 1 to 3 each start
												// another loadTheme thread. From the fourth failure
												// on, no fetch is made and retryLoad runs only if
												// the screen is visible.
												retryCount++;
												
												if (retryCount <= 3) {
													loadTheme(text1);
												}
												else if (isVisible) {
													retryLoad();
												}
												
											}
										}else{
											retryCount++;
											
											if (retryCount <= 3) {
												loadTheme(text1);
											}
											else if (isVisible) {
												retryLoad();
											}
											
										}
										
									} catch (Exception e) {
										logException(e);
									} finally {
										// Runs after every callback outcome, including parse
										// exceptions.
										finishRequest();
									}
								}
							});
							
							
							jsonReq.send("http://api.example/engine/en/index.php", obj, UserThemeListActivity.this);
						}else{
							showToast(getResources().getString(R.string.theme_already_available));
						}
					}
					catch(Exception e){
						e.printStackTrace();
						finishRequest();
					}
				 
				}
			});
			
			t.start();
		
		}
		
	}
	
	private void showToast(final String message) {
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				// Uses the context field set in onCreate.
				Toast.makeText(context, message, Toast.LENGTH_LONG).show();	
			}
		});
	}
	
	private void refreshAdapter() {
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				// Clearing the adapter forces setupRecycler to rebuild the list instead of
				// skipping it.
				adapter = null;
				setupRecycler();
			}
		});
	}
	
	private void initList() {
		setupRecycler();
		setShareVisible(app.getDatabase().hasThemes());
	}
	
	private void setupRecycler() {
		try {
			
			// The cache key is derived from the current time in epoch seconds and is refreshed
			// even when the adapter already exists.
			AppSettings.themeCacheKey = app.getDatabase().getCacheKey(System.currentTimeMillis() / 1000);
			
			if (adapter == null) {
			
				// Caches are cleared and the database reloaded before the adapter is created, so
				// it reads freshly loaded data.
				clearCaches();
				
				adapter = new ThemeListAdapter(this);
			    
				LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
				linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
				
			    themeList.setLayoutManager(linearLayoutManager);
			    
				themeList.setAdapter(adapter);
			   
				adapter.notifyDataSetChanged();
				
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			
			showLoadError();
		}
	}
	
	@Override
	public void onThemeSelected(String info) {
		
		selectedTheme = info;
		AppSettings.exitRequested = true;
		if (themeManager != null) {
			themeManager = ThemeManager.getInstance(this);
		}
		
		// selectedTheme is assigned above because onNavigate reads it when building the intent.
		onNavigate("gotoUserThemeBoard");
		
		trackEvent("CustomTheme", "Friend Theme open");
		logEvent("CustomTheme", "Friend Theme open");
	
	}
	
	private void clearCaches() {
		// Clears the theme cache, resets the database, clears the puzzle cache, then reloads the
		// database. The load comes last so the data it reads is not removed by the clears.
		if (app.getThemeCache() != null && app.getThemeCache().size() > 0) {
			app.getThemeCache().clear();
			
		} 
		
		app.getDatabase().reset();
		
		if (app.getPuzzleCache() != null && app.getPuzzleCache().size() > 0) {
			app.getPuzzleCache().removeAllElements();
		}
		app.getDatabase().load();
	}
	
	@Override
	public void onTabSelected(int index) {
	}
	
	@Override
	public void onHide() {
	}
}
