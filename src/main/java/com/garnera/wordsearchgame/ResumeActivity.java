/*
 * Pause screen for a running board that offers going back, opening settings, ending the round, and
 * a dictionary lookup that opens a web search for the typed word. The back button, back key and
 * settings button hand an action string to ThemeManager.navigate, and handleAction switches on
 * those same strings to start SettingsActivity or to finish. loadBoard either falls back to the
 * menu when no puzzle is loaded or sizes every view through applyLayout, using the inherited
 * scaling helpers and the theme typefaces from boardData. onCleanup drops all view references, so
 * view code must not run after it.
 */
package com.garnera.wordsearchgame;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garnera.UserTheme.ThemeManager;
import com.garnera.common.AppSettings;

import java.util.Locale;

public class ResumeActivity extends BaseActivity
{
	/**
	 * Obtained in onCreate; openSettings and goBack fetch it again before navigating.
	 */
	ThemeManager navigator;

	private RelativeLayout heading = null;

	private RelativeLayout rldictionary = null;

	private RelativeLayout rlBottom = null;

	private RelativeLayout exitPuzzle = null;

	private ImageView back_icon = null;

	private TextView tvSetting = null;

	private TextView tvExit = null;

	private TextView tvLevel = null;

	private TextView tv_dictionary = null;

	private ImageView ib_search;

	private TextView dictionaryMsg = null;

	private EditText et_dictionary = null;

	private LinearLayout llBack = null;

	private LinearLayout llSettings = null;

	/**
	 * Starts true and is set false in onRestart, so loadBoard acts only until the activity is
	 * first restarted.
	 */
	private boolean isActive = true;

	/**
	 * Fetched lazily by hideKeyboard and cleared in onCleanup.
	 */
	private InputMethodManager inputManager = null;

	@Override
	public void onPause()
	{
		super.onPause();

	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_resume);

		instance = this;

		heading = (RelativeLayout) findViewById(R.id.rlHeading);

		llBack = (LinearLayout) findViewById(R.id.llBack);
		llBack.setOnClickListener(this);

		back_icon = (ImageView) findViewById(R.id.ivBack);
		tvLevel = (TextView) findViewById(R.id.tvLevel);

		rldictionary = (RelativeLayout) findViewById(R.id.rldictionary);
		tv_dictionary = (TextView) findViewById(R.id.tv_dictionary);

		et_dictionary = (EditText) findViewById(R.id.et_dictionary);

		ib_search = (ImageView) findViewById(R.id.ib_search);
		ib_search.setOnClickListener(this);
		dictionaryMsg = (TextView) findViewById(R.id.tv_dictionary_msg);

		rlBottom = (RelativeLayout) findViewById(R.id.rlsetings);

		llSettings = (LinearLayout) findViewById(R.id.llSettingBtn);
		llSettings.setOnClickListener(this);

		tvSetting = (TextView) findViewById(R.id.setinggs);

		exitPuzzle = (RelativeLayout) findViewById(R.id.rlexitpuzzle);
		exitPuzzle.setOnClickListener(this);

		tvExit = (TextView) findViewById(R.id.et_exitpuzzle);
		tvExit.setOnClickListener(this);

		navigator = ThemeManager.getInstance(ResumeActivity.this);

	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// After a restart, loadBoard skips both the menu fallback and the layout pass, so the
		// views keep the sizes applied earlier.
		isActive = false;

		refreshDictionaryMsg();
	}

	@Override
	public void loadBoard()
	{
		if (isActive)
		{
			// With no puzzle, the menu is shown and layout is skipped.
			if (boardData.getPuzzle() == null)
			{
				showMenu();
				return;
			}

			applyLayout();
		}
	}

	@Override
	public void onClick(View v)
	{
		// Every click is tracked under the current screen name before it is dispatched.
		tracker.track(AppSettings.currentScreen);
		switch (v.getId())
		{
		case R.id.llBack:
			goBack();
			break;
		case R.id.llSettingBtn:
			openSettings();
			break;
		// Both the exit label and its container end the round: RESULT_OK with isExistPuzzle=true
		// is set for the starting activity before onBoardClosed runs.
		case R.id.et_exitpuzzle:
		case R.id.rlexitpuzzle:
			resultIntent = new Intent();
			resultIntent.putExtra("isExistPuzzle", true);
			setResult(RESULT_OK, resultIntent);
			onBoardClosed();
			logEvent("Board Paused", "End This Round");
			break;
		case R.id.ib_search:
			logEvent("Board Paused", "Dictionary Search");
			// The typed text is URI-encoded so that spaces or '&' cannot break the query; the
			// language comes from tracker.
			String url = "http://www.dictionary.example/?lang=" + tracker.getLanguage() + "&search=" + Uri.encode(et_dictionary.getText().toString());
			Intent searchInIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			startActivity(searchInIntent);
			break;
		}
	}

	@Override
	public void handleAction(String action)
	{
		switch (action)
		{
		// Request code 10002 identifies the settings result. REORDER_TO_FRONT brings an existing
		// settings instance forward instead of creating another, and NO_ANIMATION drops the
		// default animation so the slide set by overridePendingTransition is the one shown.
		case "gosetinggsscreen":
			AppSettings.settingsActivityClass = SettingsActivity.class;
			resultIntent = new Intent(ResumeActivity.this, AppSettings.settingsActivityClass);
			resultIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			resultIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivityForResult(resultIntent, 10002);
			overridePendingTransition(R.anim.slideinfromright, R.anim.slideouttoleft);
			break;
		case "goBackScreen":
			// The keyboard is hidden before finish, and the reverse slide mirrors the settings
			// transition.
			hideKeyboard(et_dictionary);
			finish();
			overridePendingTransition(R.anim.slideinfromleft, R.anim.slideouttoright);
			break;
		}
	}

	private void openSettings()
	{
		// Sets the shared navigating flag, then passes the action string that handleAction
		// switches on.
		AppSettings.navigating = true;
		if (navigator != null)
			navigator = ThemeManager.getInstance(ResumeActivity.this);
		if (navigator != null)
			navigator.navigate("gosetinggsscreen");
	}

	private void goBack()
	{
		AppSettings.navigating = true;
		if (navigator != null)
			navigator = ThemeManager.getInstance(ResumeActivity.this);
		if (navigator != null)
			navigator.navigate("goBackScreen");
	}

	private void applyLayout()
	{

		runOnUiThread(new Thread()
		{
			@Override
			public void run()
			{
				// All sizes go through scaleHeight, scaleWidth and scaleText, so the literals are
				// design units scaled to the screen; for example, 45 sets both the heading height
				// and the square back button. The body runs on the UI thread because it touches
				// views.
				int viewHeight = scaleHeight(45);
				heading.getLayoutParams().height = viewHeight;
				llBack.getLayoutParams().width = viewHeight;
				llBack.getLayoutParams().height = viewHeight;
				back_icon.getLayoutParams().width = scaleWidth(36);
				back_icon.getLayoutParams().height = scaleWidth(32);
				tvLevel.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleText(18));

				rldictionary.setPadding(scaleWidth(16), 0, scaleWidth(16), 0);

				// -2 is WRAP_CONTENT for the width.
				RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(-2, scaleHeight(18));
				param.setMargins(0, scaleHeight(14), 0, scaleHeight(5));
				tv_dictionary.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleText(14));
				tv_dictionary.setLayoutParams(param);
				LinearLayout.LayoutParams lparmnu = new LinearLayout.LayoutParams(scaleHeight(20), scaleHeight(20));
				lparmnu.setMargins(scaleWidth(8), 0, scaleWidth(8), 0);
				ib_search.setLayoutParams(lparmnu);
				LinearLayout.LayoutParams lparmetBox = new LinearLayout.LayoutParams(-2, scaleHeight(29));
				et_dictionary.setPadding(scaleWidth(5), 0, 0, 0);

				// The theme may be null, in which case typefaces are left as inflated.
				if (boardData.getTheme() != null)
					et_dictionary.setTypeface(boardData.getTheme().inputTypeface);
				et_dictionary.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleText(12));

				dictionaryMsg.setText(R.string.look_words_n_improve_vocab);
				dictionaryMsg.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleText(14));

				// This cast requires the message's parent to supply margin layout params.
				ViewGroup.MarginLayoutParams mpParams = (ViewGroup.MarginLayoutParams) dictionaryMsg.getLayoutParams();
				mpParams.bottomMargin = scaleHeight(14);

				rlBottom.setPadding(0, scaleHeight(50), 0, 0);

				llSettings.getLayoutParams().height = scaleHeight(48);
				llSettings.getLayoutParams().width = scaleWidth(192);
				tvSetting.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleText(18));
				tvSetting.setShadowLayer(0.04f, 2, 2, Color.rgb(0, 0, 0));

				exitPuzzle.getLayoutParams().height = scaleHeight(47);
				tvExit.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleText(18));

				if (boardData.getTheme() != null)
				{
					tvLevel.setTypeface(boardData.getTheme().titleTypeface);
					tv_dictionary.setTypeface(boardData.getTheme().labelTypeface);
					dictionaryMsg.setTypeface(boardData.getTheme().messageTypeface);
					tvSetting.setTypeface(boardData.getTheme().titleTypeface);
					tvExit.setTypeface(boardData.getTheme().titleTypeface);
				}
			}
		});

	}

	@Override
	public void handleKey(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			goBack();
		}
	}

	@Override
	public void onCleanup()
	{
		// After this call, applyLayout and refreshDictionaryMsg would dereference null views, so
		// they must not run afterwards.
		clearViews();
		inputManager = null;
	}

	private void clearViews()
	{
		heading = null;
		rldictionary = null;
		rlBottom = null;
		exitPuzzle = null;
		back_icon = null;
		tvSetting = null;
		tvExit = null;
		tvLevel = null;
		tv_dictionary = null;
		dictionaryMsg = null;
		et_dictionary = null;
		llBack = null;
		llSettings = null;
	}

	public void hideKeyboard(EditText editText)
	{
		try
		{
			// Any exception is swallowed, so a missing window token does not stop closing the
			// screen.
			if(inputManager==null)
				inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			if(inputManager!=null)
				inputManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
		} catch (Exception e)
		{
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		trackScreen("Board Paused");
		Resources resources = getResources();
		DisplayMetrics dm = resources.getDisplayMetrics();
		Configuration cfg = resources.getConfiguration();
		// The locale becomes it or fr when the tracker language matches ignoring case (for
		// example, "FR" gives fr), and en otherwise. updateConfiguration must run before
		// refreshDictionaryMsg so that the string is re-read in that locale.
		if (tracker.getLanguage().equalsIgnoreCase("it"))
		{
			cfg.locale = new Locale("it");
		} else if (tracker.getLanguage().equalsIgnoreCase("fr"))
		{
			cfg.locale = new Locale("fr");
		} else
		{
			cfg.locale = new Locale("en");
		}
		resources.updateConfiguration(cfg, dm);
		refreshDictionaryMsg();
	}

	private void refreshDictionaryMsg()
	{
		// The text is re-read from resources so that it follows the current locale.
		dictionaryMsg.setText(R.string.look_words_n_improve_vocab);
	}

}
