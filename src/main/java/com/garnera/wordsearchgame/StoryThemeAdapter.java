/*
 * Supplies the rows of a RecyclerView that lists story themes: each StoryInfo in the themes vector
 * becomes one row with its icon, name, completion percent and at most one badge. onBindViewHolder
 * picks the badge in order: stars for a downloaded theme, a type icon for a "p" theme when
 * AppConfig.proVersion is off, or remaining time for a "t" theme. Tapping a row offers a purchase
 * dialog, opens a downloaded story, or starts downloadTheme, whose callback marks the theme
 * downloaded and rebinds that row. Icons are read from the app's files directory; when a file is
 * missing, a bundled placeholder is shown and the file is queued through FileDownloader.
 */
package com.garnera.wordsearchgame;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.board.FileDownloader;
import app.board.StoryGamesLoader;
import app.board.StoryInfo;

import com.garnera.part.ConfirmDialog;
import com.garnera.part.DialogOption;

import app.core.AppConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Vector;

public class StoryThemeAdapter extends RecyclerView.Adapter<StoryThemeAdapter.ThemeViewHolder> {
	
	/**
	 * Shared by every row's container: full width, wrap height, and 5 scaled units of margin on
	 * the left, top and right.
	 */
	private RelativeLayout.LayoutParams itemLayoutParams;
	/**
	 * Reused for every expiry label. The negative left margin of 28 scaled units pulls the label
	 * left past its anchor.
	 */
	private RelativeLayout.LayoutParams lockedLayoutParams;
	/**
	 * Static, so it is shared across adapter instances and replaced by each new adapter's
	 * constructor; onCreateViewHolder reads it.
	 */
	private static LayoutInflater inflater=null;
	private WordSearchBaseActivity activity;
	/**
	 * Holds the same Vector the caller passes in, so setting a theme's downloaded flag here is
	 * visible to the caller too.
	 */
	private Vector<StoryInfo> themes;
	
	public StoryThemeAdapter(WordSearchBaseActivity activityReference, Vector<StoryInfo> themes) {
		activity = null;
		this.themes = new Vector<StoryInfo>();
		
		activity = activityReference;
		this.themes = themes;
		
		inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		itemLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		itemLayoutParams.setMargins(activity.scaleWidth(5), activity.scaleWidth(5), activity.scaleWidth(5), 0);
		
		lockedLayoutParams = new RelativeLayout.LayoutParams(activity.scaleWidth(100),activity.scaleWidth(30));
		lockedLayoutParams.setMargins(-activity.scaleWidth(28), activity.scaleWidth(10), 0, 0);
		
	}
	
	@Override
	public int getItemCount() {
		return themes.size();
		
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public ThemeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// Inflates against parent without attaching, because RecyclerView attaches the row itself.
		View view = inflater.inflate(R.layout.story_puzzle_room, parent, false);
		ThemeViewHolder row = new ThemeViewHolder(view);
		return row;
	}

	@Override
	public void onBindViewHolder(final ThemeViewHolder holder, final int position) {
		try {
			// Skips binding when the vector holds fewer items than position.
			if (themes.size() > position) {
				// On TV the first row takes focus so D-pad navigation starts at the top.
				if (AppConfig.isTv && position == 0) {
					holder.mainLayout.requestFocus();
				}
				holder.themeContainer.setLayoutParams(itemLayoutParams);
				holder.themeSubContainer.setPadding(activity.scaleWidth(10), activity.scaleWidth(10), activity.scaleWidth(10), activity.scaleWidth(10));

				GradientDrawable gradientDrawable = (GradientDrawable) holder.themeContainer.getBackground();

				// Alternates the background color by parity, with even positions including 0
				// taking one color and odd positions the other. The layout's background must be a
				// GradientDrawable; otherwise the cast throws and the catch ends the bind.
				gradientDrawable.setColor(Color.parseColor((position == 0 || position % 2 == 0) ? "#d33d2e" : "#e08f10"));

				holder.themeIconLayout.getLayoutParams().width = activity.scaleWidth(40);
				holder.themeIconLayout.getLayoutParams().height = activity.scaleWidth(45);
				holder.themeIcon.getLayoutParams().width = activity.scaleWidth(30);
				holder.themeIcon.getLayoutParams().height = activity.scaleWidth(30);

				loadThemeIcon(holder.themeIcon, themes.get(position).icon);

				// Hides every optional part first, because a recycled row keeps whatever a
				// previous theme made visible.
				holder.starLayout.setVisibility(View.GONE);
				holder.expireText.setVisibility(View.GONE);
				holder.downloadProgressLayout.setVisibility(View.GONE);
				holder.themeTypeLayout.setVisibility(View.GONE);

				// The first "p" or "t" in the theme's types, used both for the badge here and for
				// the purchase check on click.
				String type = getThemeType(position);
				if (themes.get(position).downloaded) {
					holder.starLayout.setVisibility(View.VISIBLE);
					// bestTime is passed as the star score, which showStars maps to three, two,
					// one or no filled stars.
					int starCount = this.themes.get(position).bestTime;
					showStars(holder.starLayout, starCount);
					RelativeLayout.LayoutParams rParams = (android.widget.RelativeLayout.LayoutParams) holder.starLayout.getLayoutParams();
					// Leaves 50 scaled units on the right of the stars.
					rParams.setMargins(0, 0, activity.scaleWidth(50), 0);
					holder.starLayout.setLayoutParams(rParams);
				} else if (type.equalsIgnoreCase("p") && !AppConfig.proVersion) {
					holder.themeTypeLayout.setVisibility(View.VISIBLE);
					loadLocationIcon(holder.themeTypeIcon, type);
				} else if (type.equalsIgnoreCase("t")) {
					holder.expireText.setVisibility(View.VISIBLE);
					holder.expireText.setLayoutParams(lockedLayoutParams);
					holder.expireText.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.scaleTextSize(10));
					holder.expireText.setPadding(activity.scaleWidth(20), 0, activity.scaleWidth(20), 0);
					int story = themes.get(position).id;
					// Expiry comes from the local database as epoch seconds in a string, and
					// formatExpireTime turns it into a remaining-time label.
					String expTime = getExpiryTime(story);
					String expireText = formatExpireTime(expTime);
					holder.expireText.setText(expireText);
				}

				int progress = themes.get(position).progress;
				// Clamps progress, so a stored 130 shows 100% and counts as complete for the
				// colors below.
				if (progress > 100) {
					progress = 100;
				}

				holder.themeNameText.setText(themes.get(position).name);
				holder.themeNameText.setTypeface(activity.appStorage.getUserProgress().typeface);
				holder.themeNameText.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.scaleTextSize(12));
				// The name and the percent both switch to the completion color only at exactly
				// 100.
				holder.themeNameText.setTextColor(Color.parseColor((progress == 100 ? "#12ae8f" : "#ffffff")));

				holder.progressText.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.scaleTextSize(20));
				holder.progressText.setTypeface(activity.appStorage.getUserProgress().typeface);
				holder.progressText.setText(String.valueOf(progress)+"%");
				holder.progressText.setTextColor(Color.parseColor((progress == 100 ? "#12ae8f" : "#595856")));

				// Stores the row position as a tag, which the click listener reads back.
				holder.themeContainer.setTag(position);
				holder.mainLayout.setTag(position);
				holder.mainLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						int pos = Integer.parseInt(v.getTag().toString());
						int themeId = themes.get(pos).id;
						activity.session.playSound(AppConfig.clickSound);
						// A "p" theme without the pro version always goes to the purchase dialog,
						// even when it is already downloaded.
						if(!AppConfig.proVersion && getThemeType(pos).equalsIgnoreCase("p")){
							showPurchaseDialog();
						} else {
							// A downloaded theme opens by its position index. Otherwise the name
							// changes to the downloading text, and the download starts only when
							// the network is available.
							if (themes.get(position).downloaded) {
								activity.openStoryBoard(String.valueOf(pos));
							} else {
								if(activity.isNetworkAvailable()){
									holder.themeNameText.setText(activity.getResources().getString(R.string.stories_game_downloading));
									downloadTheme(position,holder.downloadProgressLayout);
								}else{
									activity.showNetworkErrorDialog();
								}
							}
						}
					}
				});
			}
		}catch(Exception ex){
			WordSearchBaseActivity.logException(ex);
		}
	}
	
	/**
	 * Passes the theme id and the row's progress layout to StoryGamesLoader. On success the theme
	 * is flagged downloaded and notifyItemChanged rebinds the row, which restores its name and
	 * shows stars. onFailed does nothing, so the row keeps the downloading text until it is bound
	 * again.
	 */
	private void downloadTheme(final int index, final RelativeLayout downloadLayout){
		StoryGamesLoader.StoryGamesCallback storyCallback = new StoryGamesLoader.StoryGamesCallback(){
			@Override
			public void onCompleted(boolean result) {
				if(result){
					themes.get(index).downloaded = true;
					notifyItemChanged(index);
				}
			}

			@Override
			public void onFailed() {
			}
		};
		StoryGamesLoader loader = new StoryGamesLoader(activity, themes.get(index).id, downloadLayout, storyCallback);
		loader.fetchStoryGames();
	}
	/**
	 * Requests a single file. Nothing is requested while FileDownloader.themesPending is set.
	 */
	private void queueDownload(String fileName){
		// Wraps the single name in a list because downloadImages takes a list.
		ArrayList<String> requestFiles = new ArrayList<String>();
		requestFiles.add(fileName);
		if(!FileDownloader.themesPending){
			FileDownloader loader = new FileDownloader(activity);
			loader.downloadImages(requestFiles);
		}
	}
	/**
	 * Reads fileName from the app's files directory, creating the directory if it is absent.
	 * Returns null when the file is missing, with the exception only printed, and also when
	 * BitmapFactory cannot decode the data.
	 */
	private Bitmap loadBitmap(String fileName) {
		File dirPath = activity.getFilesDir();
		if(!dirPath.exists()){
			dirPath.mkdirs();
		}
		File file = new File(dirPath, fileName);
		Bitmap bitmap = null;
		try {
			bitmap = BitmapFactory.decodeStream(new FileInputStream(file));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	private String getExpiryTime(int themeId){
		return activity.appStorage.getDbAccess().getExpiry(themeId);

	}
	/**
	 * Treats Time as epoch seconds, converts it to milliseconds and subtracts now. A null Time
	 * becomes 0, which is in the past, so the result is null; a non-numeric string throws
	 * NumberFormatException.
	 */
	private String formatExpireTime(String Time){
		long mills = 0;
		String expRem = null;
		if(Time == null){
			Time = "0";
		}
		mills = (Long.parseLong(Time) * 1000) - System.currentTimeMillis();
		if(mills> 0){
			// Reports the largest whole unit and adds 1. For example, 90,000,000 ms left gives d =
			// 1 and "2 Days Remaining", and 5,400,000 ms gives d = 0, h = 1 and "2 Hours
			// Remaining".
			long d = mills / (24 * 60 * 60 * 1000); // days
			if(d > 0){
				expRem = (d+1) + " Days Remaining";
			}else{
				long h = mills / (60 * 60 * 1000); // hours
				if(h > 0){
					expRem = (h + 1) + " Hours Remaining";
				}else{
					long m = mills / (60 * 1000); // minutes
					if(m > 0){
						expRem = (m + 1) + " Minutes Remaining";
					}else{
						long s = (mills / 1000); // seconds
						expRem = (s + 1) + " Seconds Remaining";
					}
				}
			}
		}
		return expRem;
	}
	
	/**
	 * Returns a new ARGB_8888 bitmap of the same size. A filled rounded rectangle with corner
	 * radius 270 is drawn first, then SRC_IN keeps the source only where that shape has pixels, so
	 * the corners stay transparent. The paint color shapes only the mask and never shows.
	 */
	public static Bitmap makeRounded(Bitmap bitmap) {
	    Bitmap roundedBmp = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(),Bitmap.Config.ARGB_8888);
	    Canvas c = new Canvas(roundedBmp);
	    Paint pnt = new Paint();
	    Rect rect = new Rect(0,0, bitmap.getWidth(), bitmap.getHeight());
	    RectF rectF = new RectF(rect);
	    pnt.setAntiAlias(true);
	    
	    c.drawARGB(0, 0, 0, 0);
	    pnt.setColor(0XFF424242);
	    c.drawRoundRect(rectF, 270, 270, pnt);
	    pnt.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
	    c.drawBitmap(bitmap, rect, rect, pnt);
	    return roundedBmp;
	}
	// first "p" or "t" entry of the type list, otherwise its last entry
	private String getThemeType(int themeIndex) {
		// For types "a,t,p" the loop stops at "t", and for "a,b" it ends on "b". A string with no
		// commas gives the whole string.
		String[] typeArr = themes.get(themeIndex).types.split(",");
		String type = null;
		for (String fm : typeArr) {
			type = fm;
			if (fm.equalsIgnoreCase("p") || fm.equalsIgnoreCase("t")) {
				break;
			}
		}
		return type;
	}
	private void loadThemeIcon(ImageView imageView, String icon){
		// Below API 16 the view is switched to software rendering before the bitmap is set.
		if(Build.VERSION.SDK_INT < 16){
			imageView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
		String fileName = icon;
		Bitmap bitmap = loadBitmap(fileName);
		imageView.setImageDrawable(null);
		// A missing icon shows the bundled default and queues the download, so a later bind can
		// find the file.
		if(bitmap == null) {
			bitmap = BitmapFactory.decodeResource(activity.getResources(),R.drawable.default_story_icon);
			queueDownload(icon);
		}
		imageView.setImageBitmap(makeRounded(bitmap));
	}
	/**
	 * Rebuilds three star views from scratch on each call, and the middle one gets 3 scaled units
	 * of side margin. Lower scores earn more stars: 1 to 60 gives three filled, 61 to 120 gives
	 * two, 121 to 180 gives one, and 0, negatives or anything above 180 give none. For example, 95
	 * shows two filled stars and one blank.
	 */
	private void showStars(LinearLayout layout, int score){
		LinearLayout.LayoutParams params;
		ImageView imageView;
		layout.removeAllViews();
		for(int i = 0; i < 3; i++){
			imageView = new ImageView(activity);
			params = new LinearLayout.LayoutParams(activity.scaleWidth(18),activity.scaleWidth(18));
			if(i==1){
				params.setMargins(activity.scaleWidth(3), 0, activity.scaleWidth(3), 0);
			}
			imageView.setLayoutParams(params);
			if(score>0){
				if(score<=60){
					imageView.setBackgroundResource(R.drawable.ic_star);
				}else if(score>60 && score<=120){
					if(i<2){
						imageView.setBackgroundResource(R.drawable.ic_star);
					}else{
						imageView.setBackgroundResource(R.drawable.ic_star_blank);
					}
				}else if(score>120 && score<=180){
					if(i==0){
						imageView.setBackgroundResource(R.drawable.ic_star);
					}else{
						imageView.setBackgroundResource(R.drawable.ic_star_blank);
					}
				}else{
					imageView.setBackgroundResource(R.drawable.ic_star_blank);
				}
			}else{
				imageView.setBackgroundResource(R.drawable.ic_star_blank);
			}
			layout.addView(imageView);
		}
	}
	/**
	 * Looks up the cached entry for the type id and uses its first value as the icon file name. If
	 * that file is not on disk, the bundled location icon is shown and the file is queued. Nothing
	 * is drawn when the cache is empty, and an id absent from the cache throws, which the catch in
	 * onBindViewHolder absorbs.
	 */
	private void loadLocationIcon(ImageView imageView, String locationId){
		imageView.getLayoutParams().width = activity.scaleWidth(20);
		imageView.getLayoutParams().height = activity.scaleWidth(20);
		imageView.setImageDrawable(null);
		if(locationId!=null){
			if(activity.appStorage.getCachedData().size()>0){
				String filename = activity.appStorage.getCachedData().get(locationId).first;
				Bitmap bitmap = loadBitmap(filename);
				if(bitmap==null){
					bitmap = BitmapFactory.decodeResource(activity.getResources(),R.drawable.loc_white);
					queueDownload(filename);
				}
				imageView.setImageBitmap(bitmap);
			}
		}
	}
	/**
	 * Yes logs an event and starts the in-app purchase through the billing manager, while No only
	 * logs. Failures while building or showing the dialog are ignored.
	 */
	public void showPurchaseDialog() {
		String title = activity.getResources().getString(R.string.story_purchase_title);
		String message = activity.getResources().getString(R.string.story_purchase_message);
		String yesTxt = activity.getResources().getString(R.string.story_purchase_btn_yes);
		String noTxt = activity.getResources().getString(R.string.story_purchase_btn_no);
		try{
			DialogOption yesOption = new DialogOption(yesTxt, new DialogOption.OptionResultListener() {
				@Override
				public void onResult(boolean result) {
					activity.logEvent("Story Themes", "Locked Category Later");
					activity.appStorage.getBillingManager().purchaseInAppProduct(activity,"wordsearch_unlock_levels");
				}
			});
			DialogOption noOption = new DialogOption(noTxt, new DialogOption.OptionResultListener() {
				@Override
				public void onResult(boolean result) {
					activity.logEvent("Story Themes", "Locked Cateogry Now");
				}
			});
			ConfirmDialog storyDialog = new ConfirmDialog(activity, title, message, R.drawable.ic_locked_level, yesOption, noOption);
			storyDialog.show();
		}catch(Exception ex){
		}
	}
	/**
	 * Looks up each child view once per inflated row, so binding needs no findViewById calls.
	 */
	public static class ThemeViewHolder extends RecyclerView.ViewHolder {
		private RelativeLayout themeContainer;
		private RelativeLayout themeSubContainer;
		private RelativeLayout themeIconLayout;
		private RelativeLayout themeTypeLayout;
		private RelativeLayout themeProgressLayout;
		private RelativeLayout downloadProgressLayout;
		private RelativeLayout mainLayout;
		private LinearLayout themeNameLayout;
		private LinearLayout starLayout;
		private TextView themeNameText;
		private TextView expireText;
		private TextView progressText;
		private ImageView themeTypeIcon;
		private ImageView themeIcon;
		ThemeViewHolder(View row) {
			super(row);
			themeContainer = null;
			themeSubContainer = null;
			themeIconLayout = null;
			themeTypeLayout = null;
			themeProgressLayout = null;
			downloadProgressLayout = null;
			themeNameLayout = null;
			starLayout = null;
			themeNameText = null;
			expireText = null;
			progressText = null;
			mainLayout = null;
			themeIcon = null;
			themeTypeIcon = null;
			
			mainLayout = (RelativeLayout) row.findViewById(R.id.rlMain);
			themeContainer = (RelativeLayout) row.findViewById(R.id.rlThemeContainer);
			themeSubContainer = (RelativeLayout) row.findViewById(R.id.rlThemeSubContainer);
			themeIconLayout = (RelativeLayout) row.findViewById(R.id.rlThemeIcon);
			themeTypeLayout = (RelativeLayout) row.findViewById(R.id.rlThemeType);
			themeProgressLayout = (RelativeLayout) row.findViewById(R.id.rlThemeProgress);
			downloadProgressLayout = (RelativeLayout) row.findViewById(R.id.rlDownloadProgress);
			themeNameLayout = (LinearLayout) row.findViewById(R.id.llThemeName);
			starLayout = (LinearLayout) row.findViewById(R.id.llThemeStar);
			themeNameText = (TextView) row.findViewById(R.id.tvThemeName);
			expireText = (TextView) row.findViewById(R.id.tvThemeExpireTime);
			progressText = (TextView) row.findViewById(R.id.tvThemeProgress);
			themeIcon = (ImageView) row.findViewById(R.id.ivThemeIcon);
			themeTypeIcon = (ImageView) row.findViewById(R.id.ivThemeType);
		}
	}
}
