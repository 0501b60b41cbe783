/*
 * Feeds a RecyclerView with one row per StoryInfo in the caller's vector. Each row shows the
 * theme's name, "ID n" and "n times" played. onCreateViewHolder inflates the row layout and the
 * holder finds its views once, then onBindViewHolder fills them, sizes them and wires two click
 * handlers. A row tap opens that theme through the host activity, and the share button passes the
 * theme's id and name to it. The host must therefore be both a WordSearchBaseActivity and a
 * UserOwnThemeListActivity.
 */
package com.garnera.UserTheme;

import android.app.Activity;
import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.board.StoryInfo;

import com.garnera.wordsearchgame.R;
import com.garnera.wordsearchgame.WordSearchBaseActivity;

import java.util.Vector;

public class OwnThemeAdapter extends RecyclerView.Adapter<OwnThemeAdapter.OwnThemeViewHolder> {
	
	/**
	 * Both fields hold the same activity. The constructor casts it, so an Activity that is not a
	 * WordSearchBaseActivity throws ClassCastException.
	 */
	Context context = null;
	
	WordSearchBaseActivity activity = null;
	/**
	 * Static, so every adapter shares one inflater and each new adapter replaces it.
	 */
	private static LayoutInflater inflater = null;
	/**
	 * Kept by reference, not copied: the item count and every bind read the caller's vector
	 * directly.
	 */
	Vector<StoryInfo> themes;

	public OwnThemeAdapter(Activity a, Vector<StoryInfo> data) {
        context = (Context)a;
		activity = (WordSearchBaseActivity)a;
		inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
		themes = data;
	}

	@Override
	public void onBindViewHolder(OwnThemeViewHolder holder, final int position) {
		// Sizes are set again on every bind because holders are recycled across positions; the
		// pixel values come from the activity's scaling methods.
		holder.container.getLayoutParams().height = activity.scaleWidth(40);
		String themeId = "ID " + themes.get(position).id;
		String themeName = themes.get(position).name;		
		holder.nameView.setText(themeName);
		holder.idView.setText(themeId);
		holder.nameView.setTextSize(TypedValue.COMPLEX_UNIT_PX,activity.scaleTextSize(14));
		holder.idView.setTextSize(TypedValue.COMPLEX_UNIT_PX,activity.scaleTextSize(10));
		
		holder.playedCountView.setText(themes.get(position).timesPlayed + " times");
		holder.playedView.setTextSize(TypedValue.COMPLEX_UNIT_PX,activity.scaleTextSize(10));
		holder.playedCountView.setTextSize(TypedValue.COMPLEX_UNIT_PX,activity.scaleTextSize(10));
		holder.playedCountView.getLayoutParams().width = activity.scaleWidth(75);
		holder.shareButton.getLayoutParams().width = activity.scaleWidth(25);
		holder.shareButton.getLayoutParams().height = activity.scaleHeight(25);
		
		holder.container.setOnClickListener(new View.OnClickListener() {  
			
			@Override  
			public void onClick(View v) {  
				// position is fixed when the row was bound, so the vector may have shrunk since;
				// an out-of-range tap opens the splash screen instead of reading past the end.
				if (themes.size() > position) {
					int themeId = themes.get(position).id;					
					((UserOwnThemeListActivity)activity).openOwnTheme(String.valueOf(themeId),true);
				}
				else 
					activity.openSplashScreen();
			}
			
		});		
		
		holder.shareButton.setOnClickListener(new View.OnClickListener() {  
			
			@Override  
			public void onClick(View v) {  
				v.requestFocus();
				// Same stale-position check; here an out-of-range tap does nothing.
				if (themes.size() > position)
					((UserOwnThemeListActivity)activity).onThemeUploaded(themes.get(position).id,themes.get(position).name);
			}
			
		});		
		
	}

	@Override
	public OwnThemeViewHolder onCreateViewHolder(ViewGroup parent,int type) {
		View v = (View)inflater.inflate(R.layout.user_theme_own_list_row, parent, false);
		return new OwnThemeViewHolder(v);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public int getItemCount() {
		return themes.size();
	}

	public class OwnThemeViewHolder extends RecyclerView.ViewHolder {

		private RelativeLayout container = null;
		public TextView nameView = null;
		public TextView idView = null;
		
		public TextView playedView = null;
		public TextView playedCountView = null;
		private ImageButton shareButton = null;

		public OwnThemeViewHolder(View v) {
			super(v);
			container = (RelativeLayout)v.findViewById(R.id.row_container);
			nameView = (TextView)v.findViewById(R.id.tvOwnThemeName);
			idView = (TextView)v.findViewById(R.id.tvThemeID);
			
			playedView = (TextView)v.findViewById(R.id.tvPlayed);
			playedCountView = (TextView)v.findViewById(R.id.tvPlayedByCount);
			shareButton = (ImageButton)v.findViewById(R.id.btnShareTheme);
		}
	}
}
