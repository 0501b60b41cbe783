/*
 * Shows the KOTH prize leaderboard in a WebView. onCreate builds a getleaderboard request URL that
 * carries the session email as URL-encoded JSON, binds the header views and progress bar, and
 * loads the page with JavaScript and DOM storage on. While refreshNeeded is set, init sends users
 * with no login token to the splash screen and otherwise scales the header. The back key and back
 * button request an interstitial tagged goBackScreen, and onMessageHook closes the screen when it
 * receives that tag. The share icon draws the web container into a PNG in the external cache and
 * offers it through a share chooser.
 */
package com.garnera.KOTH;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garnera.ads.InterstitialAdManager;
import com.garnera.ads.NativeAdContainer;
import com.garnera.wordsearchgame.R;
import com.garnera.wordsearchgame.WordSearchBaseActivity;

import app.core.AppConfig;
import app.games.koth.KothSessionManager;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLEncoder;

import org.json.JSONObject;

public class PrizeActivity extends WordSearchBaseActivity{
    private RelativeLayout headingLayout= null;
    RelativeLayout webContainer;
	private LinearLayout backLayout= null;
	LinearLayout newsContainer;
	private ImageView backIcon= null,shareIcon;
    private TextView headingText= null;
    private String intentData= null;
    ProgressBar progressBar;
    private WordSearchBaseActivity activity= null;
    /**
     * Starts true and only onRestart changes it, so init does its login check and header scaling
     * only until the activity has been stopped and restarted.
     */
    private boolean refreshNeeded= true;
    /**
     * Set in onCreate; stays null if building or encoding the request fails.
     */
    String leaderboardUrl= null;
	InterstitialAdManager adManager;
	WebView webView;
	NativeAdContainer interstitialAd= null;

    private void shareScreenshot(){
	    StrictMode.VmPolicy vmPolicy = new StrictMode.VmPolicy.Builder().build();
	    StrictMode.setVmPolicy(vmPolicy);
	    // Captures the web container at its current on-screen size and reuses one fixed file name,
	    // so each share overwrites the previous image.
	    shareBitmap(captureView(webContainer), "Koth.png");
    }

	private void scaleHeader(){
        // The Thread is only used as a Runnable: runOnUiThread calls its run on the UI thread and
        // no new thread is started.
        runOnUiThread(new Thread() {
            @Override
            public void run(){
	    		// The back button area is a square as tall as the scaled header height; the icons
	    		// are sized from the width scale so they stay square.
	    		int top= scaleHeight(45);

	    		 backLayout.getLayoutParams().width= top;
	    		 backLayout.getLayoutParams().height= top;
	    		
				 backIcon.getLayoutParams().width= scaleWidth(32);
				 backIcon.getLayoutParams().height= scaleWidth(32);			
	    		
				 headingText.setTextSize(TypedValue.COMPLEX_UNIT_PX,scaleTextSize(18));
				 headingText.setText("KOTH Prizes");
				 
				 shareIcon.getLayoutParams().width= scaleWidth(36);
				 shareIcon.getLayoutParams().height= scaleWidth(36);	
				 shareIcon.setPadding(0, 0, scaleWidth(10), 0);
            }
        });

    }


	private void goBack(){
		AppConfig.skipPause= true;
		// Refetches the ad manager only when one is already held; if the field is null, no
		// interstitial is requested.
		if(adManager!= null)
			adManager= InterstitialAdManager.getInstance(this);
		if(adManager!= null) {
			// The tag matches the case in onMessageHook that finishes this screen.
			adManager.showInterstitialAd("goBackScreen");
		}
	}

	private void loadWebPage(){
		// Settings are applied before loadUrl so the first page load already runs with JavaScript
		// and DOM storage on.
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setDomStorageEnabled(true);
		webView.loadUrl(leaderboardUrl);
	}

	@Override
	protected void onRestart(){
		super.onRestart();
		// Keeps init from repeating the login check and header scaling when the activity returns
		// from being stopped.
		refreshNeeded= false;
	}


	private void releaseViews(){
    	// Drops the header view references when the activity is destroyed.
    	headingLayout= null;
    	backLayout= null;
    	backIcon= null;
    	headingText= null;
	}

	private Bitmap captureView(View view) {
		// Uses the view's laid-out size; a view with zero width or height makes createBitmap
		// throw, and that exception reaches the catch in onClick.
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(),view.getHeight(),Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		view.draw(canvas);
		return bitmap;
	}

	private void shareBitmap(Bitmap bitmap,String fileName){
		// Any failure between writing the file and starting the chooser is logged and the share is
		// dropped.
		try{
			// The image goes to the app's external cache directory under the given name, replacing
			// any earlier file with that name.
			File file = new File(getApplicationContext().getExternalCacheDir(),fileName);

			FileOutputStream fout = new FileOutputStream(file);
			// PNG is lossless, so the quality value 100 does not change the output.
			bitmap.compress(Bitmap.CompressFormat.PNG,100,fout);
			fout.flush();
			fout.close();
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			Uri bmpUri = Uri.fromFile(file);
			shareIntent.putExtra(Intent.EXTRA_STREAM, bmpUri);
			shareIntent.putExtra(Intent.EXTRA_SUBJECT, "King Of The Hill");
			shareIntent.putExtra(Intent.EXTRA_TEXT, "I am playing Letter Hunt and participating in the King of The Hill Challenge. Join me now at https://www.puzzlegame.example");
			shareIntent.setType("image/png");
			startActivity(Intent.createChooser(shareIntent, "Share"));
		}
		catch(Exception e){
			logException(e);
		}
	}

    @Override
    public void onMessageHook(String msg){
		switch(msg){
			case "goBackScreen":{
				finish();
				// Swaps the default exit transition for the slide animations named here.
				overridePendingTransition(R.anim.slideinfromleft,R.anim.slideouttoright);
				break;
			}
		}
    }

    @Override
    public void onDestroyHook(){
    	releaseViews();
    	return;
	}

	@Override
	public void init(){
	    // With no login token the user is sent to the splash screen, and the header is left
	    // unscaled.
	    if(refreshNeeded){
			if(KothSessionManager.getInstance(this).getLoginToken()== null){
				openSplashScreen();
				return;
			}			
			scaleHeader();
	    }
	}

    @Override
    public void onKeyHook(int keyCode, KeyEvent event){
		if (keyCode == KeyEvent.KEYCODE_BACK) 
        	goBack();	
    	return;
    }

	@Override
	public void onClick(View v){
		// The click sound plays for every click, before the view id is checked.
		session.playSound(AppConfig.clickSound);
		switch(v.getId()){
		case R.id.llBack:
			goBack();
			break;
		case R.id.ivShare:
			// Screenshot failures, such as a container that is not laid out yet, print a stack
			// trace instead of closing the activity.
			try{
				shareScreenshot();
			}
			catch(Exception e){
				e.printStackTrace();
			}
			break;
		}
	}

    @Override
    public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);


		// The request is a JSON object holding the action and the session email, URL-encoded into
		// the json query parameter; on any failure leaderboardUrl stays null.
		JSONObject jo= new JSONObject();
		try{
		    jo.put("action","getleaderboard");
		    jo.put("email",KothSessionManager.getInstance(this).getEmail());
		    leaderboardUrl= "https://puzzlegame.example/engine/koth/index.php?type=1&json="+URLEncoder.encode(jo.toString(),"UTF-8");
        }
		catch(Exception e){
            logException(e);
        }

		updateOrientation();

		// The layout must be set before the findViewById calls below, which would otherwise return
		// null.
		setContentView(R.layout.activity_prize_koth);
		activity= this;
		intentData= getIntent().getStringExtra("data");

		adManager= InterstitialAdManager.getInstance(this);
		webContainer = (RelativeLayout)findViewById(R.id.rl_web_activity_container);

		headingLayout= (RelativeLayout)findViewById(R.id.rlHeading);
		backLayout= (LinearLayout)findViewById(R.id.llBack);
		backLayout.setOnClickListener(this);
		backIcon= (ImageView)findViewById(R.id.ivBack);
		shareIcon= (ImageView)findViewById(R.id.ivShare);
		shareIcon.setOnClickListener(this);
		headingText= (TextView)findViewById(R.id.tvHeading);
		newsContainer = (LinearLayout) findViewById(R.id.ll_news_items_containers);
		progressBar = (ProgressBar) findViewById(R.id.news_progress_bar);
		progressBar.setMax(100);
		progressBar.getProgressDrawable().setColorFilter(Color.parseColor("#FED15A"), PorterDuff.Mode.SRC_IN);
		webView = (WebView) findViewById(R.id.news_webview);
		webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

		webView.setWebChromeClient(new WebChromeClient()
		{
			@Override
			public void onProgressChanged(WebView view, int progress)
			{
				progressBar.setProgress(progress);
			}
		});

		webView.setWebViewClient(new WebViewClient(){
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				view.loadUrl(url);
				return true;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon)
			{
				super.onPageStarted(view, url, favicon);
				// Each new page shows the bar again starting from zero; onPageFinished hides it.
				progressBar.setVisibility(View.VISIBLE);
				progressBar.setProgress(0);
			}

			@Override
			public void onPageFinished(WebView view, String url)
			{
				super.onPageFinished(view, url);
				progressBar.setVisibility(View.GONE);
				progressBar.setProgress(100);
			}
		});

		// Loaded last, after both clients are set, so progress callbacks for this first page reach
		// the bar.
		loadWebPage();

	}

	@Override
	public void onPause(){
		super.onPause();
	}

	@Override
	protected void onResume(){
		super.onResume();		
		return;
	}    

}
