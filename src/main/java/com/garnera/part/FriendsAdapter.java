/*
 * Shows a list of friends in a RecyclerView, one row per entry in the shared friends vector, with
 * an avatar, a name cut to seven characters and four stat cells. The constructor computes every
 * scaled size and builds the LayoutParams objects once, and onBindViewHolder applies those same
 * instances to each row it binds. Stats come from the FacebookHandler stats map, keyed by friend
 * id, and the avatar comes from one ImageLoader that is created on the first bind. The current*
 * fields are scratch values that each bind overwrites.
 */
package com.garnera.part;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.facebook.FacebookHandler;
import com.garnera.wordsearchgame.R;
import com.garnera.wordsearchgame.WordSearchBaseActivity;

import app.core.AppConfig;
import app.board.FriendInfo;
import app.board.FriendStats;
import app.board.ImageLoader;

import java.util.Vector;

public class FriendsAdapter extends RecyclerView.Adapter<FriendsAdapter.FriendViewHolder> {
	private WordSearchBaseActivity activity = null;
	private FriendInfo friendItem = null;
	private FriendStats userStats = null;
	/**
	 * Sizes in pixels, scaled from design units by the activity in the constructor.
	 */
	private int nameRowHeight = 0;
	private float statTextSize = 0, largeTextSize = 0, nameTextSize = 0;
	private LinearLayout.LayoutParams statRowParams = null;
	private RelativeLayout.LayoutParams rowLayoutParams = null;
	private RelativeLayout.LayoutParams statContainerParams = null;
	private int padding = 0;
	Vector<FriendInfo> friends;
	private int avatarSize;
	/**
	 * Scratch values that each bind overwrites, so they hold nothing between rows.
	 */
	private String currentName = null;
	private TextView currentStatView = null;
	private LinearLayout currentStatRow = null;
	ImageLoader imageLoader;

	public FriendsAdapter(WordSearchBaseActivity activity, Vector<FriendInfo> friends) {
		this.activity = activity;
		this.friends = friends;
		padding = activity.scaleWidth(5);
		// One shared params object with a height of 35 scaled units, given to every row's body
		// container.
		rowLayoutParams = new RelativeLayout.LayoutParams(android.widget.RelativeLayout.LayoutParams.MATCH_PARENT, activity.scaleHeight(35));
		avatarSize = activity.scaleHeight(25);
		// The width fills what is left beside the avatar: with screenWidth 1080, avatarSize 100
		// and padding 20 it is 1080 - 100 - 40 = 940. The left margin of 120 starts the stats just
		// right of the avatar.
		statContainerParams = new RelativeLayout.LayoutParams(AppConfig.screenWidth - avatarSize - (padding * 2),
				android.widget.RelativeLayout.LayoutParams.MATCH_PARENT);
		statContainerParams.setMargins(avatarSize + padding, 0, 0, 0);
		// Each stat cell is AppConfig.tabWidth wide, so the four cells line up with the tabs.
		statRowParams = new LinearLayout.LayoutParams(AppConfig.tabWidth, android.widget.RelativeLayout.LayoutParams.MATCH_PARENT);
		nameRowHeight = activity.scaleHeight(6);
		nameTextSize = activity.scaleTextSize(5);
		statTextSize = activity.scaleTextSize(10);
		largeTextSize = activity.scaleTextSize(16);
	}

	@Override
	public void onBindViewHolder(FriendViewHolder holder, int position) {
		try {
			// A position beyond the vector leaves the row as it was, without binding it.
			if (friends.size() > position) {
				holder.bodyContainer.setLayoutParams(rowLayoutParams);
				holder.bodyContainer.setPadding(padding, padding, padding, padding);
				holder.nameContainer.getLayoutParams().width = avatarSize;
				holder.nameContainer.getLayoutParams().height = nameRowHeight;
				holder.nameView.setTextSize(TypedValue.COMPLEX_UNIT_PX, nameTextSize);
				holder.nameView.setTypeface(activity.appStorage.getUserProgress().typeface);
				// The params are changed in place and then set again, so the layout takes up the
				// new top margin.
				RelativeLayout.LayoutParams nameContainerParams = (android.widget.RelativeLayout.LayoutParams) holder.nameContainer.getLayoutParams();
				nameContainerParams.topMargin = activity.scaleHeight(19);
				holder.nameContainer.setLayoutParams(nameContainerParams);
				holder.statContainer.setLayoutParams(statContainerParams);
				holder.divider.getLayoutParams().height = 1;
				holder.avatarView.getLayoutParams().width = avatarSize;
				holder.avatarView.getLayoutParams().height = avatarSize;
				holder.avatarView.setScaleType(android.widget.ImageView.ScaleType.FIT_XY);
				currentName = friends.get(position).getName();
				// A name longer than seven characters is cut, so "Alexandria" becomes "Alexand".
				// Trim then drops the spaces around the cut text.
				if (currentName.length() > 7) {
					currentName = currentName.substring(0, 7);
				}
				holder.nameView.setText(currentName.trim());
				// Rows are recycled, so the cells from an earlier binding are removed before new
				// ones are added.
				holder.statsLayout.removeAllViews();
				// A row gets stats when the map has the friend's id or when the id is the
				// signed-in user's. The null check below covers an id with no stored entry.
				if (FacebookHandler.getInstance(activity).getStatsInfo().containsKey(friends.get(position).getId())
						|| FacebookHandler.getFBUserId(activity).equalsIgnoreCase(friends.get(position).getId())) {
					userStats = (FriendStats) FacebookHandler.getInstance(activity).getStatsInfo().get(friends.get(position).getId());
					if (userStats != null) {
						// Builds four centred cells, one for each stat column. A null column shows
						// "0".
						for (int count = 0; count < 4; count++) {
							currentStatRow = new LinearLayout(activity);
							currentStatRow.setGravity(Gravity.CENTER);
							currentStatRow.setLayoutParams(statRowParams);
							currentStatView = new TextView(activity);
							switch (count) {
								case 0:
									currentStatView.setText(userStats.firstColumnStat != null ? userStats.firstColumnStat : "0");
									break;
								case 1:
									currentStatView.setText(userStats.secondColumnStat != null ? userStats.secondColumnStat : "0");
									break;
								case 2:
									currentStatView.setText(userStats.thirdColumnStat != null ? userStats.thirdColumnStat : "0");
									break;
								case 3:
									currentStatView.setText(userStats.fourthColumnStat != null ? userStats.fourthColumnStat : "0");
									break;
							}
							currentStatView.setTextColor(Color.rgb(68, 68, 68));
							currentStatView.setTextSize(TypedValue.COMPLEX_UNIT_PX, statTextSize);
							currentStatView.setTypeface(activity.appStorage.getUserProgress().typeface);
							currentStatRow.addView(currentStatView);
							holder.statsLayout.addView(currentStatRow);
						}
					}
				}
				// The loader is created lazily on the first bind and reused for every later row.
				if (imageLoader == null) {
					imageLoader = new ImageLoader(activity);
				}
				// Loads the avatar from the friend's image URL into the row, requested at 44 by
				// 44.
				imageLoader.displayImage(activity, friends.get(position).getImageUrl(), holder.avatarView, 44, 44);
			}
		} catch (Exception e) {
			// Any failure while binding is logged, and the row keeps whatever was already set on
			// it.
			WordSearchBaseActivity.logException(e);
		}
	}

	@Override
	public FriendViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// Inflates with the parent for layout params but does not attach, because RecyclerView
		// attaches the row itself.
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View itemView = inflater.inflate(R.layout.friendelement, parent, false);
		FriendViewHolder vh = new FriendViewHolder(itemView);
		return vh;
	}

	/**
	 * Looks up the row's child views once per inflated row, so binds can reuse them.
	 */
	class FriendViewHolder extends RecyclerView.ViewHolder {
		RelativeLayout bodyContainer, statContainer, nameContainer;
		public LinearLayout statsLayout;
		public TextView nameView;
		public ImageView avatarView;
		View divider;

		FriendViewHolder(View itemView) {
			super(itemView);
			bodyContainer = (RelativeLayout) itemView.findViewById(R.id.rlBody);
			statContainer = (RelativeLayout) itemView.findViewById(R.id.rlStat);
			nameContainer = (RelativeLayout) itemView.findViewById(R.id.rlName);
			bodyContainer = (RelativeLayout) itemView.findViewById(R.id.rlBody);
			statsLayout = (LinearLayout) itemView.findViewById(R.id.llStat);
			nameView = (TextView) itemView.findViewById(R.id.tvName);
			avatarView = (ImageView) itemView.findViewById(R.id.ivFacebookImageContainer);
			divider = itemView.findViewById(R.id.vView);
		}
	}

	@Override
	public int getItemCount() {
		return friends.size();
	}

	@Override
	public long getItemId(int itemPosition) {
		return itemPosition;
	}
}
