/*
 * Runs the lobby screen for the KOTH word search mode: it shows game status, players online, the
 * player's rank and king counts, and lets the player join a round through a shared
 * KothSessionManager. onCreate binds the views and fetches the session; onResume connects when not
 * logged in and schedules a 20-second retry, and onPause stops the countdown and the retry and
 * disconnects. Listener callbacks from the session come in on other threads and are pushed to the
 * UI thread by updateLobbyStatus, updateUserName and handleConnectError. A "waiting" status starts
 * a once-per-second countdown, and a game start opens BoardActivityKoth with request code 1002,
 * whose return re-registers the listener and asks for the current session. Leaving and the prize
 * screen both go through an interstitial whose tag comes back through onMessageHook.
 */
package com.garnera.KOTH;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

import com.garnera.ads.InterstitialAdManager;
import com.garnera.part.AdsStatusChecker;
import com.garnera.part.ConfirmDialog;
import com.garnera.part.DialogOption;
import com.garnera.wordsearchgame.R;
import com.garnera.wordsearchgame.WordSearchBaseActivity;
import app.core.AppConfig;
import app.games.koth.KothSessionManager;
import app.games.GoogleSignInHelper;

public class LobbyActivity extends WordSearchBaseActivity {

	/**
	 * Ad controller fetched in onCreate; goBack and showRewardAd pass it a tag that comes back
	 * through onMessageHook.
	 */
	InterstitialAdManager adController;
	RelativeLayout headingLayout=null,joinButtonLayout=null;
	private LinearLayout backLayout=null,feedbackLayout=null,gameTimeLayout=null;
	private ImageView backIcon=null,shareIcon=null,rewardIcon=null,myRankIcon=null,kingIcon=null,topKingIcon=null,wordSearchIcon=null;
	private View gameStatusView=null,playerOnlineView=null;
	/**
	 * True until onRestart runs, so init only sizes the layout or opens the splash screen on the
	 * first start of this activity.
	 */
	private boolean firstVisit=true;
	TextView headingText=null,playersOnLineLabel=null,playersOnLineText=null,gameStatusLabel=null,gameStatusText=null,gameTimeLabel=null,gameTimeText=null,joinText=null,kingTimeText=null
			,topPlayerTimeText=null,myRankText=null,welcomeText=null,kothUserText=null,myRankLabel=null
			,kingsLabel=null,topPlayerLabel=null;
	KothSessionManager kothSession=null;
	/**
	 * boardOpened keeps onGameStart from opening the board twice and keeps onPause from
	 * disconnecting while the board is open; onResume resets it.
	 */
	boolean boardOpened=false,resumed=false,connected=false;
	/**
	 * True only between onResume and onPause; onSessionUpdate and onReconnected check it before
	 * acting.
	 */
	private boolean active=false;
	Timer countdownTimer=null;
	Object timerLock=new Object();
	private Handler sessionCheckHandler=null;
	/**
	 * Seconds shown in the countdown; it is only read and changed inside runnables posted to the
	 * UI thread.
	 */
	int secondsLeft=0;
		/**
		 * Set when the server reports "unauthorizedToken"; after that onResume no longer
		 * reconnects and onPause no longer disconnects.
		 */
		boolean tokenInvalid=false;
		private void applyLayoutSizes()
		{
			// Posted to the UI thread because it changes layout params and text sizes of views.
			runOnUiThread(new Thread()
		      {
		          public void run()
		          {
		              int side = scaleHeight(45);
		              // Icons take their height from scaleWidth as well, so square icons keep
		              // their shape on any screen ratio.
		              wordSearchIcon.getLayoutParams().width= scaleWidth(160);
					  wordSearchIcon.getLayoutParams().height= scaleWidth(16);
					  backLayout.getLayoutParams().width= side;
					  backLayout.getLayoutParams().height= side;
					  backIcon.getLayoutParams().width=scaleWidth(32);
					  backIcon.getLayoutParams().height=scaleWidth(32);
					  headingText.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleTextSize(16));
						shareIcon.getLayoutParams().width=scaleWidth(30);
						shareIcon.getLayoutParams().height=scaleWidth(30);
						shareIcon.setPadding(0, 0, scaleWidth(10), 0);
						welcomeText.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleTextSize(16));
						kothUserText.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleTextSize(20));
						rewardIcon.getLayoutParams().width=scaleWidth(50);
						rewardIcon.getLayoutParams().height=scaleWidth(50);
						gameStatusLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleTextSize(10));
						playersOnLineLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleTextSize(10));
						gameStatusText.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleTextSize(15));
						playersOnLineText.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleTextSize(15));

						joinButtonLayout.getLayoutParams().width=scaleWidth(120);
						joinButtonLayout.getLayoutParams().height=scaleWidth(50);
						joinText.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleTextSize(18));
						gameTimeLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleTextSize(10));
						gameTimeText.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleTextSize(18));
						myRankIcon.getLayoutParams().width=scaleWidth(20);
						myRankIcon.getLayoutParams().height=scaleWidth(20);
						kingIcon.getLayoutParams().width=scaleWidth(20);
						kingIcon.getLayoutParams().height=scaleWidth(20);
						topKingIcon.getLayoutParams().width=scaleWidth(20);
						topKingIcon.getLayoutParams().height=scaleWidth(20);

						myRankLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleTextSize(11));
						kingsLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleTextSize(11));
						topPlayerLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleTextSize(11));

						myRankText.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleTextSize(13));
						kingTimeText.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleTextSize(13));
						topPlayerTimeText.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleTextSize(13));
					  // Custom typefaces are applied only when user progress is loaded; otherwise
					  // the layout's own fonts stay.
					  if(appStorage.getUserProgress()!=null)
					   {
						   headingText.setTypeface(appStorage.getUserProgress().boldTypeface);
						   gameStatusText.setTypeface(appStorage.getUserProgress().typeface);
						   playersOnLineText.setTypeface(appStorage.getUserProgress().typeface);
						   joinText.setTypeface(appStorage.getUserProgress().typeface);
					   }
					  // The cast needs the status dot's background to be a GradientDrawable, or it
					  // throws ClassCastException.
					  GradientDrawable bgGradient = (GradientDrawable) gameStatusView.getBackground();
					  bgGradient.setColor(Color.parseColor("#FDCF5B"));
					  GradientDrawable bgGradient2 = (GradientDrawable) playerOnlineView.getBackground();
					  bgGradient2.setColor(Color.parseColor("#22f45e"));
		          }
			});


	}

		private void openContactUs()
		{
			sendFeedbackEmail();
			WordSearchBaseActivity.logEvent("KOTH Lobby", "Contact Us");

		}

		// Leaving goes through the interstitial; the screen is closed in onMessageHook("goBackScreen")
		private void goBack()
		{
			AppConfig.skipPause=true;
			if(adController!=null)
			{
				// The controller is only re-fetched when one is already set; when it is null no
				// interstitial is shown and the screen is not closed from here.
				adController = InterstitialAdManager.getInstance(this);
			}
			if(adController!=null)
			{
			 adController.showInterstitialAd("goBackScreen");
			}
		}
		private void startBoardActivity(final String board,final String valWord,final  String themeName)
		{
			runOnUiThread(new Thread()
		      {
		          public void run()
		          {
		        	  // Clears the loading dialog that joinGame showed before the board is opened.
		        	  dismissLoadingDialogOnUi();
		        	  Intent intent = new Intent(LobbyActivity.this, BoardActivityKoth.class);
		        	  intent.putExtra("board", board);
		        	  intent.putExtra("valWord", valWord);
		        	  intent.putExtra("themeName", themeName);
		        	  // Request code 1002 is the one onActivityResult checks to restore the lobby
		        	  // when the board closes.
		        	  startActivityForResult(intent, 1002);
		        	  overridePendingTransition(R.anim.slideinfromright,R.anim.slideouttoleft);
		          }
		      });
		}
		private void handleGoogleUser(JSONObject user)
		{

			try
			{
				// optString returns an empty string for a missing key, so login may get empty
				// values but never null from these reads.
				String name = user.optString("name");
		        String email = user.optString("email");
		        String token = user.optString("token");
				if(kothSession!=null)
				kothSession.login(token, email, name);
			}
			catch(Exception e)
			{
				logException(e);
			}
			finally
			{
				// In finally, so the loading dialog goes away whether login succeeds or throws.
				dismissLoadingDialogOnUi();
			}

		}
		private void joinGame()
		{
				if(kothSession!=null&&kothSession.isLoggedIn())
				{
					showLoadingDialog();
					// Disabled at once so repeated taps do not send "participate" more than once;
					// onActivityResult and an "available" status turn it back on.
					joinButtonLayout.setEnabled(false);
					kothSession.sendRequest("participate", null, null);
				}
				else
				{
					// Not logged in yet, so a tap starts a connection instead of joining.
					connectSession();
				}
			WordSearchBaseActivity.logEvent("KOTH Lobby", "KOTH Join Game");
		}
	private void releaseViews()
	{
		// The shared session is released before the view references are dropped.
		if(kothSession!=null)
		kothSession.release();
		headingLayout=null;
		backLayout=null;
		backIcon=null;
				headingText=null;
				playersOnLineLabel=null;
				playersOnLineText=null;
				gameStatusLabel=null;
				gameStatusText=null;
				joinText=null;
				kingTimeText=null;
				topPlayerTimeText=null;
				myRankText=null;
				welcomeText=null;
				kothUserText=null;
				myRankLabel=null;
				kingsLabel=null;
				topPlayerLabel=null;
		shareIcon=null;


		myRankIcon=null;
		kingIcon=null;
		topKingIcon=null;

	}

	 private void startCountdown(String seconds)
	 {
			// Cancels any running countdown first, so a repeated "waiting" status restarts from
			// the new value instead of running two timers.
			cancelCountdown();
			// A null or non-numeric value throws NumberFormatException here; updateLobbyStatus
			// catches and logs it, and no timer is started.
			secondsLeft=Integer.parseInt(seconds);
			countdownTimer = new Timer();
			 gameTimeLayout.setVisibility(LinearLayout.VISIBLE);

			// The first tick runs at once and each tick decrements before showing. With "15" the
			// display reads "14 sec", then "13 sec" down to "00 sec" on the fifteenth tick, and
			// the sixteenth tick makes secondsLeft -1 and cancels the timer.
			countdownTimer.scheduleAtFixedRate(new TimerTask() {
				   @Override
				   public void run()
				   {
						synchronized (timerLock)
						{
							// The tick only posts work; sound, decrement and text change run on
							// the UI thread, where the views and secondsLeft are touched.
							runOnUiThread(new Thread() {
								  public void run() {


									  try
									  {

										    session.playSound(AppConfig.clickSound);
										  secondsLeft--;
                                          if(secondsLeft>=0)
                                          {
                                        	  String text=String.valueOf(secondsLeft);
                                        	  // Pads single digits, so 7 shows as "07 sec".
                                        	  if(secondsLeft<10)
                                        	  {
                                        		  text="0"+String.valueOf(secondsLeft);
                                        	  }
                                        	  gameTimeText.setText(null);
                                        	  gameTimeText.setText(text+" sec");
                                          }
                                          else
                                          {
                                        	 cancelCountdown();
                                          }
									  }
									  catch(Exception e)
									  {
										  e.printStackTrace();
									  }
								  }
								});

							return;
						}
				   }
				}, 0, 1000);


	 }

	   private void registerSessionListener()
	   {

		   try{
			   // Replaces the listener on the shared session, so callbacks reach this lobby;
			   // connectSession and onActivityResult both call this before using the session.
			   kothSession.setListener(new KothSessionManager.KothSessionListener() {

		    	    @Override
		    	    public void onConnected(String status, String gc, String pt, String k, String t, String r)
		    	    {
		        // Marks the link as up, then refreshes the name and status panel from the values
		        // sent with the connection.
		        connected=true;
		        dismissLoadingDialogOnUi();
						updateUserName();
		        updateLobbyStatus(status, gc, pt, k, t, r);
		        WordSearchBaseActivity.logEvent("KOTH Lobby", "KOTH Connect Successful");

				    }

		    	    @Override
		    	    public void onInfo(String msg)
		    	    {

		    	    }

		    	    @Override
		    	    public void onMessage(String t, String msg)
		    	    {


		    	    }

		    	    @Override
		    	    public void onError(String t, String m) {
		    	    	// An error also ends the pending connect: the loading dialog closes and
		    	    	// handleConnectError decides on the dialog.
		    	    	connected=true;
		    	    	dismissLoadingDialogOnUi();
		    	        handleConnectError(t, m);

		    	    }

		    	    @Override
		    	    public void onSessionClosed() {
		    	    }
		    	    @Override
		    	    public void onGameStart(String board, String valWord, String themeName) {
                      // Only the first game start opens the board; later starts are ignored until
                      // onResume resets boardOpened.
                      if(!boardOpened)
                      {
                    	  boardOpened=true;
                    	  startBoardActivity(board, valWord, themeName);
                      }

		    	    }

					@Override
					public void onNotification(String msg)
					{

					}
		    	    @Override
		    	    public void onDisconnected() {


		    	    }
						@Override
						public void onSessionUpdate(String t, String r) {
							// A session change only triggers a "getCurrentSession" request while
							// the lobby is in front.
							if(kothSession!=null&&active)
						  {

							kothSession.sendRequest("getCurrentSession", null, null);
						   }

					}
						@Override
						public void onSessionStatus(String status, String gc, String pt, String k, String t, String r) {
							dismissLoadingDialogOnUi();
					        updateLobbyStatus(status, gc, pt, k, t, r);

						}

		    	    @Override
		    	    public void onReconnected() {
		    	    	if(kothSession!=null)
		    	    	{
		    	    		// The old countdown is stopped because the reconnect may bring a
		    	    		// different state; the request refreshes it.
		    	    		cancelCountdown();
							kothSession.sendRequest("getCurrentSession", null, null);
							if(active)
		    	    		session.playSound(AppConfig.clickSound);
		    	    	}
		    	    }

					@Override
					public void onIdle() {

		    	    }

		    	});
		   }
		   catch(Exception e)
		   {
			   logException(e);
		   }

	 }

	   private void updateUserName()
	   {
		     runOnUiThread(new Thread()
		     {
		          public void run()
		          {

		    			// "Guest" is only kept when there is no session; otherwise the session's
		    			// name is shown as given.
		    			String userName="Guest";
		    			if(kothSession!=null)
			    			 userName=kothSession.getUserName();
		        	  if(kothUserText!=null)
		        	  kothUserText.setText(userName);

		          }
		      });

	   }
	   private void showErrorDialog(String msg)
	   {

			try
			{

				String message="Please check your network connection.";
				if(msg!=null)
				{
					message=msg;
				}
				// OK leaves the lobby through goBack, and the dialog cannot be cancelled, so an
				// error always ends with the exit path.
				DialogOption positiveOption=new DialogOption("OK",new DialogOption.OptionResultListener() {
			    	@Override
			   		public void onResult(boolean result)
			      	{
			      		goBack();
			   		}
					});

			    ConfirmDialog errorDialog  = new ConfirmDialog(this, null, message, R.drawable.ic_info_dialog, positiveOption, null);
			    errorDialog.setCancelable(false);

		    	// Skips showing when the activity is already finishing, where showing a dialog can
		    	// fail.
		    	if (!isFinishing())
		    	{
		    		errorDialog.show();
		    	}
			}
			catch(Exception e)
			{
				logException(e);
			}

		}

	   private void handleConnectError(final String code,final  String msg)
	   {

				runOnUiThread(new Thread() {
					@Override
					public void run() {
						if (kothSession != null&& code!=null)
						{
							// A rejected token turns off auto-connect and sets tokenInvalid, so
							// neither the session nor onResume keeps retrying with it.
							if(code.equalsIgnoreCase("unauthorizedToken"))
							{
								tokenInvalid=true;
								kothSession.setAutoConnect(false);
							}
						}
						showErrorDialog(msg);
					}
				});
	   }
		private void updateLobbyStatus(final String status, final String countdownSeconds, final String playersOnline,final String kingTimes, final String topPlayerTimes, final String rank)
		{

			 runOnUiThread(new Thread()
		      {
		          public void run()
		          {
		        	  try
		        	  {
		        		  String onlineStatus="N/A";
		        		  // "available" stops and hides the countdown and enables joining.
		        		  // "waiting" disables joining and starts a countdown from countdownSeconds. Any
		        		  // other status or null shows "N/A" and leaves the join button as it was.
		        		  if(status!=null&&status.equalsIgnoreCase("available"))
		        		  {
			       			  	cancelCountdown();
		        		    	  onlineStatus="In-Progress";
		        		      	gameTimeLayout.setVisibility(LinearLayout.GONE);

	       			  	joinText.setText(null);
	       			  	joinText.setText("JOIN GAME");
	       			  	joinButtonLayout.setEnabled(true);
		        		  }
		        		  else if(status!=null&&status.equalsIgnoreCase("waiting"))
		        		  {
		        			  onlineStatus="About To Start";
		        			  joinButtonLayout.setEnabled(false);
		       			   	  startCountdown(countdownSeconds);
		        		  }

		        		  gameStatusText.setText(onlineStatus);
		        		 	// An empty or null player count leaves the last shown count in place.
		        		 	if(playersOnline!=null&&!playersOnline.equalsIgnoreCase(""))
		        		 	{
		        		 		playersOnLineText.setText(playersOnline);
		        		 	}

		        		 	if(rank!=null)
		        		 	{
		        		  // The rank arrives as two fields split on a literal "|": "3|120" shows
		        		  // as "3 / 120"; a value with one field leaves the text as it was.
		        		  String[] arr = rank.split("\\|");
		        				String text;
		        				if(arr.length>1)
		        				{
		                            text=arr[0]+" / "+arr[1];
		        					myRankText.setText(text);
		        				}
		        		 	}

		        			if(kingTimes!=null)
		        			{
		        				String text="";
		        				// Counts are shown with a suffix, so "5" becomes "5 Times".
		        				text=kingTimes+" Times";
		        				kingTimeText.setText(text);


		        			}
		        			if(topPlayerTimes!=null)
		        			{
		        				String text="";
		        				text=topPlayerTimes+" Times";
		        				topPlayerTimeText.setText(text);


		        			}
		        	  }
		        	  catch(Exception e)
		        	  {

						  logException(e);
		        	  }
		        }
		      });

		}

			// Retries the connection if the session is still not logged in after 20 seconds
			private void scheduleSessionCheck()
		    {

	               runOnUiThread(new Thread()
			      {
			          public void run()
			          {
			        	  // Created inside the UI-thread runnable so the handler is bound to the
			        	  // main looper, where the check then runs.
			        	  sessionCheckHandler=new Handler();

					       sessionCheckHandler.postDelayed(new Runnable() {
					            public void run() {
					            	if(kothSession!=null&&!kothSession.isLoggedIn())
					            	{
					            		connectSession();
					            	}
					            	// Reset after every check, whether or not a retry was started.
					            	connected=false;
					              }
					          }, 20000);

					}
			      });
		    }
			private void cancelCountdown()
			{
		          if (countdownTimer != null) {

		        	  countdownTimer.cancel();
		        	  // A cancelled Timer cannot be scheduled again, so the field is cleared and
		        	  // startCountdown builds a new one.
		        	  countdownTimer = null;

		              }
			}

			private void connectSession()
			{
	    	   // Without a session or network the error dialog opens, and its OK button leaves the
	    	   // lobby.
	    	   if(kothSession==null||!isNetworkAvailable())
	    	   {
	    		   showErrorDialog(null);
	    		   return;
	    	   }
	   	 	  // The listener is set before connect so callbacks from this connection come to this
	   	 	  // activity.
	   	 	  registerSessionListener();
	   	 	  if(joinText!=null)
	   	 	  joinText.setText("Connecting...");
	   	 	  kothSession.connect();
					}
	@Override
	public void onDestroyHook() {
		releaseViews();
	}

	@Override
	public void init() {
		if(firstVisit)
		{
			// Requires kothSession, which onCreate sets; with no stored login token the splash
			// screen opens instead of the lobby layout.
			if(kothSession.getLoginToken()==null)
			{
					openSplashScreen();
			}
			else
			{
							applyLayoutSizes();
			}
		}

	}

	@Override
	public void onKeyHook(int keyCode, KeyEvent event) {
		 if (keyCode == KeyEvent.KEYCODE_BACK)
		  {
       	  goBack();
		  }

	}

	@Override
	public void onMessageHook(String action)
	 {
		switch(action)
		{
		case "goPrizeActivity":
			// The tag passed by showRewardAd returns here once the interstitial is done.
			pendingIntent = new Intent(this, PrizeActivity.class);
			pendingIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			// setFlags overwrites the flags set before it, so the intent ends up with CLEAR_TOP
			// and NO_ANIMATION only.
			pendingIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		    pendingIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			  startActivity(pendingIntent);
			  overridePendingTransition(R.anim.slideinfromright,R.anim.slideouttoleft);
			 break;
		case "goBackScreen":
		 {
			 // Tag from goBack; the lobby closes with the slide-back animation.
			 finish();
			  overridePendingTransition(R.anim.slideinfromleft,R.anim.slideouttoright);
		 }
		 break;
		}


	 }
	 public void showRewardAd()
	 {
		 // Same guard as goBack: the controller is only re-fetched when already set, and the tag
		 // "goPrizeActivity" opens PrizeActivity later.
		 if(adController!=null)
		 adController = InterstitialAdManager.getInstance(this);
		 if(adController!=null)
		 {
			 adController.showInterstitialAd("goPrizeActivity");
		 }

	 }
	@Override
	protected void onActivityResult (int requestCode, int resultCode, Intent data)
	{
        super.onActivityResult(requestCode, resultCode, data);

        // Returning from the game board
        if (requestCode == 1002)
        {
        		// Enabled and then disabled again right below when a session exists, so the button
        		// shows "WAITING" until the next status update turns it back on.
        		joinButtonLayout.setEnabled(true);
               if(kothSession!=null)
	            {
               			registerSessionListener();
	            	   // Cleared so the shared session no longer counts this player as waiting for
	            	   // a game.
	            	   kothSession.waitingForGame=false;
	            	   if(joinText!=null&&joinButtonLayout!=null)
	            	   {
	            	   joinText.setText("WAITING");
	            	   joinButtonLayout.setEnabled(false);
	            	   }
					   kothSession.sendRequest("getCurrentSession", null, null);
	               }

        }
        // The compared names match case-insensitively ("google" and "GOOGLE"), so every activity
        // result is also passed to the Google sign-in helper.
        if("google".equalsIgnoreCase(AppConfig.SignInProvider.GOOGLE.name()))
		 {
			 GoogleSignInHelper.getInstance(this).onActivityResult(requestCode, resultCode, data, new GoogleSignInHelper.SignInCallback() {

				 @Override
				 public void onSignInResult(boolean res, JSONObject user)
				 {
			 		if(res)
			 		{
						handleGoogleUser(user);
			 		}
				 }
			 });
		 }

	}
	@Override
	public void onClick(View v)
	{
		 // The click sound plays for every click, including the share icon, which has no action in
		 // the switch.
		 session.playSound(AppConfig.clickSound);
			switch(v.getId())
			{
			case R.id.ivReward:
				showRewardAd();
			break;
			case R.id.llFeedback:
				openContactUs();
			break;
			case R.id.llBack:
				goBack();
			break;
			case R.id.rlBtnJoin:
				joinGame();
				break;

			}

	}
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		updateOrientation();
		setContentView(R.layout.activity_lobby_koth);

		   adController = InterstitialAdManager.getInstance(this);
		headingLayout=(RelativeLayout)findViewById(R.id.rlHeading);
		feedbackLayout=(LinearLayout)findViewById(R.id.llFeedback);
		feedbackLayout.setOnClickListener(this);
		gameTimeLayout=(LinearLayout)findViewById(R.id.llGameTime);
		joinButtonLayout=(RelativeLayout)findViewById(R.id.rlBtnJoin);
		joinButtonLayout.setOnClickListener(this);
		// Joining stays off until the first "available" status turns the button on.
		joinButtonLayout.setEnabled(false);
		backLayout=(LinearLayout)findViewById(R.id.llBack);
		backLayout.setOnClickListener(this);
		backIcon=(ImageView)findViewById(R.id.ivBack);
		shareIcon=(ImageView)findViewById(R.id.ivShare);
		shareIcon.setOnClickListener(this);
		wordSearchIcon=(ImageView)findViewById(R.id.ivwordsearch);

		headingText=(TextView)findViewById(R.id.tvHeading);

		rewardIcon=(ImageView)findViewById(R.id.ivReward);
		rewardIcon.setOnClickListener(this);
		welcomeText=(TextView)findViewById(R.id.tvWelcome);
		kothUserText=(TextView)findViewById(R.id.tvKoth);

		playersOnLineLabel=(TextView)findViewById(R.id.tvPlayersOnLine_txt);
		playersOnLineText=(TextView)findViewById(R.id.tvPlayersOnLine);
		gameStatusLabel=(TextView)findViewById(R.id.tvGameStatus_txt);
		gameStatusText=(TextView)findViewById(R.id.tvGameStatus);
		joinText=(TextView)findViewById(R.id.tvJoin);
		gameTimeLabel=(TextView)findViewById(R.id.tvGameTime_txt);
		gameTimeText=(TextView)findViewById(R.id.tvGameTime);
		myRankIcon=(ImageView)findViewById(R.id.ivMyRank);
		kingIcon=(ImageView)findViewById(R.id.ivKing);
		topKingIcon=(ImageView)findViewById(R.id.ivTopKing);
		myRankText=(TextView)findViewById(R.id.tvMyRank);
		kingTimeText=(TextView)findViewById(R.id.tvkingTime);
		topPlayerTimeText=(TextView)findViewById(R.id.tvTopPlayerTime);
				myRankLabel=(TextView)findViewById(R.id.tv_MyRank_txt);
				kingsLabel=(TextView)findViewById(R.id.tv_kings_txt);
				topPlayerLabel=(TextView)findViewById(R.id.top_player_txt);

		gameStatusView=(View)findViewById(R.id.vGameStatus);
		playerOnlineView=(View)findViewById(R.id.vPlayerOnline);
		// The same session instance is used by the callbacks, the lifecycle methods and the
		// board's return.
		kothSession = KothSessionManager.getInstance(this);

	}

	@Override
	public void onPause()
	{
		  super.onPause();
		  dismissLoadingDialogOnUi();
		    active=false;
	        resumed=false;
	        cancelCountdown();
	        // Removes the pending 20-second check so it cannot reconnect while the lobby is
	        // hidden.
	        if(sessionCheckHandler!=null)
	        sessionCheckHandler.removeCallbacksAndMessages(null);
	        // The link stays open while the board started by onGameStart is in front, and after a
	        // rejected token nothing is disconnected.
	        if(!boardOpened&&kothSession!=null&&!tokenInvalid)
	        kothSession.disconnect();


	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Later returns to this activity skip the first-visit work in init.
		firstVisit=false;
	}
	@Override
	protected void onResume()
	{
		super.onResume();
		active=true;
		// Reset so that a game start after coming back can open the board again.
		boardOpened=false;

				  // The ads check runs until AppConfig.statusChecked is set.
				  if(!AppConfig.statusChecked)
				  {
					 new AdsStatusChecker(this);
				  }

				  // Connects and arms the 20-second retry only when not logged in and the token
				  // was not rejected.
				  if(kothSession!=null&&!kothSession.isLoggedIn()&&!tokenInvalid)
	    	      {
                          connectSession();
                          scheduleSessionCheck();
	    	      }
				  logEvent("KOTH Lobby", "screen_view");




	}

}
