/*
 * Shows a modal loading dialog that cannot be cancelled. Before inflating, it sets the app
 * resources' locale to Italian, French or, by default, English from the session language. A Timer
 * cycles the icon text through the letters of titleText every 500 ms. dismiss stops that timer,
 * and show applies the activity's system UI flags before the window can take focus.
 */
package com.garnera.part;

import android.app.Dialog;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garnera.wordsearchgame.R;
import com.garnera.wordsearchgame.WordSearchBaseActivity;

import app.core.AppConfig;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class LoadingDialog extends Dialog {
	private WordSearchBaseActivity activity		= null;
	/**
	 * Letters shown one at a time in the icon; charIndex points to the current one.
	 */
	private String   titleText	= "WORDSEARCH";
	private TextView iconText	= null;
	private int		 charIndex	= 0;
	private Timer	 animationTimer = null;
	public LoadingDialog(WordSearchBaseActivity activity) {
		super(activity);
		this.activity = activity;

		Resources res = activity.getResources();
		// Change locale settings in the app.
		DisplayMetrics dm = res.getDisplayMetrics();
		Configuration conf = res.getConfiguration();
		// Updating the shared Resources changes the locale for the whole app, not only this
		// dialog.
		if(this.activity.session.getLanguage2().equalsIgnoreCase("it")){
			conf.locale = new Locale("it");
		}
		else if(this.activity.session.getLanguage2().equalsIgnoreCase("fr")){
			conf.locale = new Locale("fr");
		}
		else
			conf.locale = new Locale("en");
		res.updateConfiguration(conf, dm);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.loading);
		this.getWindow().setBackgroundDrawableResource(R.xml.loadingroundedcorners);
		// The dialog stays until code calls dismiss.
		this.setCancelable(false);
		LinearLayout llContainer = (LinearLayout) findViewById(R.id.llLoadingContainer);
		llContainer
		.setPadding(activity.scaleWidth(10), activity.scaleHeight(10), activity.scaleWidth(10), activity.scaleHeight(10));
		
		iconText = (TextView) findViewById(R.id.ivLoadingIcon);
		

		LinearLayout.LayoutParams imgParams = new LinearLayout.LayoutParams(
			activity.scaleWidth(50), activity.scaleWidth(50));
		imgParams.setMargins(0, 0, this.activity.scaleWidth(10), 0);
		iconText.setLayoutParams(imgParams);
		iconText.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.activity.scaleTextSize(34));
		iconText.setText(String.valueOf(titleText.charAt(charIndex)));

		// Created here and started at the end of the constructor, so the animation runs from
		// construction, not from show.
		animationTimer = new Timer();

		TextView tvTitle = (TextView) findViewById(R.id.tvLoadingTxt1);
		tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.activity.scaleTextSize(17));
		tvTitle.setText(R.string.loading);
		
		TextView tvMsg = (TextView) findViewById(R.id.tvLoadingTxt2);
		LinearLayout.LayoutParams mglp = new LinearLayout.LayoutParams(
			ViewGroup.LayoutParams.WRAP_CONTENT,
			ViewGroup.LayoutParams.WRAP_CONTENT);
		mglp.setMargins(0, this.activity.scaleWidth(5), 0, 0);
		tvMsg.setLayoutParams(mglp);
		tvMsg.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.activity.scaleTextSize(12));
		
		startLoadingAnimation();
	}
	
	/**
	 * Advances to the next letter on the UI thread. After index 9, the tenth and last letter, it
	 * resets to -1, so the next pre-increment shows index 0 again.
	 */
	private void updateLoadingChar() {
		activity.runOnUiThread(new Thread() {
			public void run() {
					iconText.setText(String.valueOf(titleText.charAt(++charIndex)));
					if (charIndex == 9)
						charIndex = -1;
			}
		});
	
	}

	private void startLoadingAnimation() {
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				    updateLoadingChar();
			}
		};
		// The first change comes 500 ms after construction, with the first letter already shown.
		animationTimer.scheduleAtFixedRate(task, 500, 500);
	}
	/**
	 * Cancelling the timer stops updates to the icon after the dialog closes.
	 */
	@Override
	public void dismiss() {
		if (animationTimer != null) {
			animationTimer.cancel();
			animationTimer = null;
		}
		super.dismiss();
	}
	@Override
	public void onContentChanged() {
		super.onContentChanged();
		
	}
	@Override
	public void show() {
		try {
			// On non-TV devices from SDK 19, the window is kept unfocusable while it is shown so
			// the system UI flags apply before it takes focus; focus is given back right after.
			if(Build.VERSION.SDK_INT>=19 && !AppConfig.isTv) {
				getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
						WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
				getWindow().getDecorView().setSystemUiVisibility(AppConfig.uiVisibilityFlags);
				super.show();
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
			}else{
				super.show();
			}
		}catch(Exception e){
			WordSearchBaseActivity.logException(e);
		}
	}
}
