/*
 * Builds and runs the Facebook friends tab. Its view is inflated once from a layout and switches
 * between a signed-out prompt and a signed-in panel that lists the user and the friends who play.
 * getView records the parent layout and then settles the sign-in state: with a valid token it
 * fetches user data, when a saved preference says the user was connected it retries login, and
 * otherwise it shows the signed-out panel. Login and fetch results come back through
 * onFacebookConnect. On success that method saves the connected flag, rebuilds the list on the UI
 * thread and starts a sync that reports to the listener passed in.
 */
package com.garnera.part;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.FacebookHandler;
import com.garnera.wordsearchgame.MainActivity;
import com.garnera.wordsearchgame.R;
import com.garnera.wordsearchgame.WordSearchBaseActivity;

import app.core.AppConfig;
import app.board.FriendInfo;
import app.board.SyncManager;
import app.core.prefs.PrefsHelper;

import java.util.Vector;

/**
 * The class is its own click listener and its own Facebook connect listener. It registers itself
 * with the shared handler before each login or fetch, so the result comes back here.
 */
public class FriendsTab implements View.OnClickListener, FacebookHandler.OnFacebookConnectListener
{
	public WordSearchBaseActivity activity = null;
	/**
	 * statBody is the container that showFriendStats clears and refills with the list and, when no
	 * friends play, a notice. friendsLayout is hidden once in initViews.
	 */
	private LinearLayout statBody = null, friendsLayout = null;
	private View firstFocusView = null, tabView = null;
	private RelativeLayout signInContainer  = null, inviteButton = null, inviteContainer = null, signedOutContainer = null;
	private ImageView fbIcon = null;
	/**
	 * Set only by getView; it is the layout slid out when the Facebook icon is clicked, so getView
	 * must run before that click.
	 */
	RelativeLayout parentLayout = null;
	/**
	 * Handed to each SyncManager started after a successful connect.
	 */
	private SyncManager.CompletionListener callback;

	public FriendsAdapter friendsAdapter = null;
	FriendInfo currentFriend = null;
	/**
	 * Shared with each new adapter. loadFriends empties and refills it, with the signed-in user
	 * first.
	 */
	private Vector<FriendInfo> friends = new Vector<FriendInfo>();

	/**
	 * Stays null until showFriendStats creates it; until then setupAdapter does nothing.
	 */
	public RecyclerView friendsRecycler = null;

	/** Creates a new instance of FriendsTab */
	public FriendsTab(View focusView, WordSearchBaseActivity activity, SyncManager.CompletionListener callback)
	{
		this.activity = activity;
		this.callback = callback;
		// initViews runs before firstFocusView is set and does not read it.
		initViews();
		firstFocusView = focusView;
	}

	private void loadFriends()
	{
		// Clearing first keeps repeated loads from duplicating entries.
		friends.removeAllElements();
		// The user's own entry comes first. Its avatar URL is built from the same user id and asks
		// for a 100 by 100 square picture.
		friends.add(new FriendInfo(FacebookHandler.getFBUserId(activity), FacebookHandler.getInstance(activity).getFBUserName(), true,
				"https://graph.facebook.com/" + FacebookHandler.getFBUserId(activity) + "/picture?type=square&height=100&width=100"));

		// Playing friends are added only when the token is valid and the handler's list is not
		// empty.
		if (FacebookHandler.isValidFaceBookAccessToken(activity) && FacebookHandler.getInstance(activity).getFBFriendList_Playing().size() > 0)
		{
			friends.addAll(FacebookHandler.getInstance(activity).getFBFriendList_Playing());
		}
	}

	/**
	 * Picks the panel from the token and the saved flag. A valid token shows the signed-in panel
	 * and the invite button, then asks for fresh user data.
	 */
	private void updateSignInState() {
		if (FacebookHandler.isValidFaceBookAccessToken(activity)) {
			signedOutContainer.setVisibility(View.GONE);
			signInContainer.setVisibility(View.VISIBLE);
			inviteButton.setVisibility(View.VISIBLE);

			// Update user info
			FacebookHandler.getInstance(activity).setOnConnectListener(this);
			FacebookHandler.getInstance(activity).fetchUserInformation(activity);
		}
		else {
			// The flag is the one written by onFacebookConnect. When it is true, a new login
			// starts and its result returns through onFacebookConnect; the panels stay as they are
			// while it runs.
			boolean isConnected = PrefsHelper.getBoolean(activity, "is_facebook_connected", false);
			if (isConnected) {
				FacebookHandler.getInstance(activity).setOnConnectListener(this);
				FacebookHandler.getInstance(activity).doFacebookLogin(activity);
			}
			else {
				signedOutContainer.setVisibility(View.VISIBLE);
				signInContainer.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * The list reloads only with a valid token. Otherwise the adapter is rebuilt over whatever the
	 * list already holds.
	 */
	private void refreshFriends() {
		if (FacebookHandler.isValidFaceBookAccessToken(activity)) {
			loadFriends();
		}
		setupAdapter();
	}

	/**
	 * Each call puts a new RecyclerView into statBody and drops the older recycler along with its
	 * adapter. No adapter is attached here; refreshFriends does that afterwards.
	 */
	private void showFriendStats()
	{
		try
		{
			friendsRecycler = new RecyclerView(activity);
			friendsRecycler.setVerticalFadingEdgeEnabled(false);
			ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			friendsRecycler.setLayoutParams(lp);
			statBody.removeAllViews();
			statBody.addView(friendsRecycler);
			// The notice checks the handler's playing list rather than the friends field, and it
			// is added below the recycler.
			if (FacebookHandler.getInstance(activity).getFBFriendList_Playing().size() == 0)
			{
				TextView tvT = new TextView(activity);
				tvT.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.scaleTextSize(14));
				tvT.setPadding(activity.scaleWidth(2), activity.scaleHeight(2), activity.scaleWidth(2), activity.scaleHeight(2));
				tvT.setTextColor(Color.rgb(0x9E, 0x9E, 0x9E));
				tvT.setTypeface(activity.appStorage.getUserProgress().typeface);
				tvT.setText(R.string.no_frnds);

				statBody.addView(tvT);
			}
		}
		catch (Exception e)
		{
			WordSearchBaseActivity.logException(e);
		}

	}

	/**
	 * Each call makes a fresh adapter and a vertical layout manager instead of notifying the
	 * previous adapter.
	 */
	private void setupAdapter()
	{
		try
		{
			if( friendsRecycler != null )
			{
				friendsAdapter = new FriendsAdapter(activity, friends);
				LinearLayoutManager lManager = new LinearLayoutManager(activity);
				lManager.setOrientation(LinearLayoutManager.VERTICAL);
				friendsRecycler.setLayoutManager(lManager);
				friendsRecycler.setAdapter(friendsAdapter);
			}
		}
		catch (Exception ex)
		{
			WordSearchBaseActivity.logException(ex);
		}
	}


	/**
	 * Must be called to show the tab. Every call re-runs the sign-in check, so each showing may
	 * start a fetch or a login.
	 */
	public View getView(RelativeLayout parent)
	{
		parentLayout = parent;
		updateSignInState();
		return tabView;
	}

	public void initViews()
	{
		// The null check means only the first call builds views and sets listeners; later calls
		// change nothing.
		if (tabView == null)
		{
			LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
			tabView = inflater.inflate(R.layout.fb_friend_tab, null);
			inviteButton = (RelativeLayout) tabView.findViewById(R.id.rlFriendInvite);
			inviteButton.setOnClickListener(this);

			inviteContainer = (RelativeLayout) tabView.findViewById(R.id.rlFriendInviteContainer);
			inviteContainer.setOnClickListener(this);

			TextView tvInvite = (TextView) tabView.findViewById(R.id.tvFriendInvite);
			inviteButton.getLayoutParams().height = activity.scaleHeight(35);
			// D-pad focus moves from the invite text, and from the sign-in image below, to the
			// Facebook icon in both directions.
			tvInvite.setNextFocusDownId(R.id.ivFbIcon);
			tvInvite.setNextFocusUpId(R.id.ivFbIcon);

			signedOutContainer = (RelativeLayout) tabView.findViewById(R.id.rlFriendTabContainerSignout);
			RelativeLayout signInDetailsContainer = (RelativeLayout) tabView.findViewById(R.id.rlFriendTabContainerSigninDetails);

			signInContainer = (RelativeLayout) tabView.findViewById(R.id.rlFriendTabContainerSignin);

			fbIcon = (ImageView) tabView.findViewById(R.id.ivFbIcon);
			fbIcon.setOnClickListener(this);
			fbIcon.requestFocus();

			ImageView scoreSignin = (ImageView) tabView.findViewById(R.id.ivFriendSignin);
			scoreSignin.setOnClickListener(this);
			scoreSignin.setNextFocusDownId(R.id.ivFbIcon);
			scoreSignin.setNextFocusUpId(R.id.ivFbIcon);

			TextView tvSignIn1 = (TextView) tabView.findViewById(R.id.tvFriendSignin1);
			TextView tvSignIn2 = (TextView) tabView.findViewById(R.id.tvFriendSignin2);
			TextView tvSignIn3 = (TextView) tabView.findViewById(R.id.tvFriendSignin3);

			RelativeLayout statHeader = (RelativeLayout) tabView.findViewById(R.id.rlFriendStatHeading);
			LinearLayout statHeadings = (LinearLayout) tabView.findViewById(R.id.llFriendStatHeading);

			friendsLayout = (LinearLayout) tabView.findViewById(R.id.llLoading);
			friendsLayout.setVisibility(View.GONE);

			LinearLayout.LayoutParams signInParams = new LinearLayout.LayoutParams(activity.scaleWidth(190),
					activity.scaleWidth(43));
			LinearLayout.LayoutParams signInParams2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			signInParams2.setMargins(0, activity.scaleHeight(64), 0, activity.scaleHeight(26));

			// put simple text for signin
			tvSignIn1.setTextColor(Color.rgb(0x44, 0x44, 0x44));
			tvSignIn1.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.scaleTextSize(18));
			tvSignIn1.setText(R.string.see_frnds_playing);// signin tab heading 1
			tvSignIn1.setTypeface(activity.appStorage.getUserProgress().boldTypeface);
			tvSignIn3.setTypeface(activity.appStorage.getUserProgress().boldTypeface);
			tvSignIn3.setText(R.string.tap_on_button_bellow);
			tvSignIn3.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.scaleTextSize(18));
			tvSignIn3.setTextColor(Color.rgb(0x44, 0x44, 0x44));
			tvSignIn3.setVisibility(View.GONE);
			tvSignIn2.setTextColor(Color.rgb(0x44, 0x44, 0x44));
			tvSignIn2.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.scaleTextSize(14));
			tvSignIn2.setText(R.string.compare_n_invite);
			tvSignIn2.setTypeface(activity.appStorage.getUserProgress().typeface);
			LinearLayout.LayoutParams params;

			// Each heading cell is a fifth of the screen width, so a 1080 px screen gives 216 px.
			// The value is written to the shared AppConfig field.
			AppConfig.tabWidth = AppConfig.screenWidth / 5;
			params = new LinearLayout.LayoutParams(AppConfig.tabWidth, activity.scaleHeight(34));
			TextView tv;
			LinearLayout l;
			// put text in heading of friend stats
			Resources res = activity.getResources();
			DisplayMetrics dm = res.getDisplayMetrics();
			Configuration conf = res.getConfiguration();
			String strings[] = activity.getResources().getStringArray(R.array.friends_tab);
			// Five cells are added. The first is left empty and cells 1 to 4 show strings 0 to 3
			// of the array, so the array needs at least four entries.
			for (int i = 0; i < 5; i++)
			{
				l = new LinearLayout(activity);
				l.setGravity(Gravity.CENTER);

				if (i != 0)
				{
					tv = new TextView(activity);
					tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.scaleTextSize(10));
					tv.setTextColor(Color.rgb(0x44, 0x44, 0x44));
					tv.setTypeface(activity.appStorage.getUserProgress().typeface);
					tv.setText(strings[i - 1]);
					l.addView(tv);
				}
				statHeadings.addView(l, params);
			}

			statHeader.setBackgroundColor(Color.rgb(0xE6, 0xE9, 0xEA));

			RelativeLayout.LayoutParams params2;
			params2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			signInDetailsContainer.setLayoutParams(params2);

			tvInvite.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.scaleTextSize(18));

			// The tab starts signed out until updateSignInState runs.
			signedOutContainer.setVisibility(View.VISIBLE);
			signInContainer.setVisibility(View.GONE);

			// showFriendStats depends on statBody, so initViews must have completed before any
			// connect result arrives; the constructor ensures this.
			statBody = (LinearLayout) tabView.findViewById(R.id.llFriendStatBodyy);
		}
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{

			// Both invite views take the same path and reset the shared invite flag before opening
			// the invite flow.
			case R.id.rlFriendInvite:
			case R.id.rlFriendInviteContainer:

				MainActivity.isTvMode = true;
				WordSearchBaseActivity.logEvent("Friends", "FB Invitation Initiated");
				AppConfig.inviteInProgress = false;
				FacebookHandler.getInstance(activity).invite_friends(activity);
				break;

			// Closes the tab by sliding out parentLayout. On TV, focus then goes back to the view
			// given to the constructor.
			case R.id.ivFbIcon:
				try
				{
					activity.slideOutAndHide(parentLayout);

					if (AppConfig.isTv && firstFocusView != null)
					{
						firstFocusView.requestFocus();
					}
				}
				catch (Exception e1)
				{
					e1.printStackTrace();
				}
				break;

			case R.id.ivFriendSignin:
				// On TV devices login is refused with a toast and nothing is logged.
				if (activity.isTvDevice())
				{
					Toast.makeText(activity, activity.getResources().getString(R.string.function_not_support_android_tv),
							Toast.LENGTH_SHORT).show();
					return;
				}
				WordSearchBaseActivity.logEvent("Friends", "FB Connect Initiated");
				FacebookHandler.getInstance(activity).setOnConnectListener(this);
				FacebookHandler.getInstance(activity).doFacebookLogin(activity);
				break;
		}
	}

	@Override
	public void onFacebookConnect(boolean isConnected) {
		if (isConnected) {
			try
			{
				PrefsHelper.putBoolean(activity, "is_facebook_connected", isConnected);
				// View changes are posted to the UI thread, while the sync below starts right away
				// on the calling thread and may run before the list appears.
				activity.runOnUiThread(new Runnable()
				{
					@Override
					public void run() {
						// showFriendStats must run before refreshFriends so the recycler exists
						// when the adapter is attached.
						showFriendStats();
						refreshFriends();
						signedOutContainer.setVisibility(View.GONE);
						signInContainer.setVisibility(View.VISIBLE);
						inviteButton.setVisibility(View.VISIBLE);
					}
				});
				// Perform sync when connected to facebook
				SyncManager syncManager = new SyncManager(activity);
				syncManager.startSync(callback);
			}
			catch (Exception ex)
			{
				// On failure the loading dialog is closed on the UI thread and the error is
				// logged.
				activity.dismissLoadingDialogOnUi();
				WordSearchBaseActivity.logException(ex);
			}
		}
	}
}
