/*
 * Shows a list of GameSession themes as RecyclerView rows with a name, a completion percent, up to
 * three stars, a purchase badge or expiry countdown, and a scrambled-clue marker. Taps are routed
 * by theme state: purchased themes open their board through MainActivity, unpurchased "p" or "f"
 * themes show a locked dialog when the network is up, and other themes are downloaded through
 * StoryGameCollector. Each download gets its own ThemeDownloadCallback, which reads and writes the
 * same levels vector by position, marks the theme purchased on success and refreshes its row, so
 * positions must stay stable while a download runs.
 */
package com.garnera.superwordsearch;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.garnera.part.ConfirmDialog;
import com.garnera.part.DialogOption;
import com.garnera.wordsearchgame.MainActivity;
import com.garnera.wordsearchgame.R;
import com.garnera.wordsearchgame.WordSearchBaseActivity;

import app.core.AppConfig;

import java.util.Vector;

public class ThemeAdapter extends RecyclerView.Adapter<ThemeAdapter.ThemeViewHolder> {

    /**
     * Shared with ThemeDownloadCallback, which indexes it by the position captured at click time;
     * the constructor replaces this empty default with the caller's own vector.
     */
    Vector<GameSession> levels = new Vector<GameSession>();
    private LayoutInflater mInflater;

    /**
     * One instance is set on every row's container, so changing it affects all rows; margins are 5
     * scaled units on the left, top and right.
     */
    private RelativeLayout.LayoutParams fullWidthRLParam;
    /**
     * Also shared by every countdown label; the negative left margin of 30 scaled units shifts the
     * 100 by 25 label left of its normal start.
     */
    private RelativeLayout.LayoutParams expireParam;
    WordSearchBaseActivity activity = null;

    /**
     * The activity must be a WordSearchBaseActivity, otherwise the cast throws ClassCastException
     * before any layout parameters are built.
     */
    public ThemeAdapter(Activity activity, Vector<GameSession> levels) {
        this.activity = (WordSearchBaseActivity) activity;
        mInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.levels = levels;
        fullWidthRLParam = new RelativeLayout.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT);
        fullWidthRLParam.setMargins(this.activity.scaleWidth(5), this.activity.scaleWidth(5), this.activity.scaleWidth(5), 0);

        expireParam = new RelativeLayout.LayoutParams(this.activity.scaleWidth(100), this.activity.scaleWidth(25));
        expireParam.setMargins(-this.activity.scaleWidth(30), this.activity.scaleWidth(5), 0, 0);
    }

    private String currentFilter = null;

    /**
     * Looks up the row's child views once per inflated layout, so rebinding a recycled row reuses
     * these references instead of searching the view tree again.
     */
    class ThemeViewHolder extends RecyclerView.ViewHolder {
        private RelativeLayout themeSubContainer;
        private RelativeLayout root = null;
        private RelativeLayout themeContainer;
        private RelativeLayout rlPercentage;
        private LinearLayout nameLayout;
        private LinearLayout starLayout;
        private TextView nameText;
        private TextView percentageText;
        private TextView tvThemeExpireTime;

        private RelativeLayout rlThemeType;
        private ImageView themeTypeImageView;
        private RelativeLayout rlExpert;
        private ImageView expertImageView;

        ThemeViewHolder(View layout) {
            super(layout);
            root = (RelativeLayout) layout.findViewById(R.id.rlMain);
            themeContainer = (RelativeLayout) layout.findViewById(R.id.rlThemeContainer);
            themeSubContainer = (RelativeLayout) layout.findViewById(R.id.rlThemeSubContainer);

            rlThemeType = (RelativeLayout) layout.findViewById(R.id.rlThemeType);
            rlExpert = (RelativeLayout) layout.findViewById(R.id.rlExpert);

            nameLayout = (LinearLayout) layout.findViewById(R.id.llThemeName);
            starLayout = (LinearLayout) layout.findViewById(R.id.llThemeStar);
            nameText = (TextView) layout.findViewById(R.id.tvThemeName);
            percentageText = (TextView) layout.findViewById(R.id.tvPercentage);
            tvThemeExpireTime = (TextView) layout.findViewById(R.id.tvThemeExpireTime);
            rlPercentage = (RelativeLayout) layout.findViewById(R.id.rlPercentage);
            expertImageView = (ImageView) layout.findViewById(R.id.ivExpert);
            themeTypeImageView = (ImageView) layout.findViewById(R.id.ivThemeType);
        }
    }

    /**
     * Opens the activity's locked-level dialog for the position; any exception it throws is
     * swallowed, so a failure shows nothing to the user.
     */
    private void showLockedDialog(int position, TextView nameText) {
        try {
            activity.showLockedLevelDialog("Theme is locked!", "To unlock, you need to purchase theme.", -1, position);
        } catch (Exception e) {
        }
    }

    /**
     * Returns the stored expiry for a theme id as a string, which formatExpireTime reads as whole
     * seconds since the Unix epoch.
     */
    private String getExpireTime(int themeID) {
        return activity.appStorage.getGameConfig().getExpireTime(themeID);
    }

    /**
     * Turns an expiry in epoch seconds into the largest whole unit left, adding one so a partial
     * unit counts up: 90 minutes left floors to 1 hour, giving "2 Hours Remaining", and 30 seconds
     * left floors to 0 minutes, giving "31 Seconds Remaining". A null expiry becomes "0", which is
     * already past, so the result is null; a non-numeric string throws NumberFormatException,
     * which onBindViewHolder catches.
     */
    private String formatExpireTime(String expireTime) {
        long expTimeMili = 0;
        String expTime = null;
        if (expireTime == null) {
            expireTime = "0";
        }
        expTimeMili = Long.parseLong(expireTime) * 1000;
        long current = System.currentTimeMillis();
        long gap = expTimeMili - current;// remain time

        long dayMillis = 24 * 60 * 60 * 1000;
        long hourMillis = 60 * 60 * 1000;
        long minuteMillis = 60 * 1000;

        // When the expiry has passed or equals now, expTime stays null and the countdown label is
        // given null text.
        if (gap > 0) {
            long days = gap / dayMillis;
            if (days > 0) {
                expTime = (days + 1) + " Days Remaining";
            } else {
                long hour = gap / hourMillis;
                if (hour > 0) {
                    expTime = (hour + 1) + " Hours Remaining";
                } else {
                    long min = gap / minuteMillis;
                    if (min > 0) {
                        expTime = (min + 1) + " Minutes Remaining";
                    } else {
                        expTime = (gap / 1000 + 1) + " Seconds Remaining";
                    }
                }
            }
        }
        return expTime;
    }

    // Returns the first purchase/timed/free tag, or the last tag if none of them is present.
    private String getTypeTag(int currentKey) {
        String tag = null;

        String strTag = levels.get(currentKey).tags;
        String[] strs = strTag.split(",");
        // Each token overwrites tag before the check, so "x,p,t" stops at "p" and "x,y" ends on
        // "y"; the match ignores case.
        for (String str : strs) {
            tag = str;
            if (str.equalsIgnoreCase("p") || str.equalsIgnoreCase("t") || str.equalsIgnoreCase("f")) {
                break;
            }
        }

        return tag;
    }

    // Lower values earn more stars; zero or less shows no stars.
    private void drawStars(LinearLayout starLayout, int stars) {
        // Rows are recycled, so the previous row's stars are removed first; otherwise they would
        // pile up past three.
        starLayout.removeAllViews();
        // Always adds exactly three star views, and only the middle one gets 3-unit side margins.
        for (int i = 0; i < 3; i++) {
            ImageView imgStar = new ImageView(activity);
            LinearLayout.LayoutParams imgStarParam = new LinearLayout.LayoutParams(activity.scaleWidth(18), activity.scaleWidth(18));
            if (i == 1) {
                imgStarParam.setMargins(activity.scaleWidth(3), 0, activity.scaleWidth(3), 0);
            }

            imgStar.setLayoutParams(imgStarParam);
            if (stars == 0) {
                imgStar.setBackgroundResource(R.drawable.ic_star_zero);
                starLayout.addView(imgStar);
                continue;
            }

            // Values fall in bands of 120: 1 to 120 fill all three stars, 121 to 240 fill two, 241
            // to 360 fill one, and anything above 360 fills none; for example, 150 fills stars 0
            // and 1 and leaves star 2 empty.
            int first = 1;
            int second = 121;
            int third = 241;

            if (stars >= first && stars <= 120) {
                imgStar.setBackgroundResource(R.drawable.ic_star);
            } else if (stars >= second && stars <= 240) {
                if (i < 2) {
                    imgStar.setBackgroundResource(R.drawable.ic_star);
                } else {
                    imgStar.setBackgroundResource(R.drawable.ic_star_zero);
                }
            } else if (stars >= third && stars <= 360) {
                if (i == 0) {
                    imgStar.setBackgroundResource(R.drawable.ic_star);
                } else {
                    imgStar.setBackgroundResource(R.drawable.ic_star_zero);
                }
            } else {
                imgStar.setBackgroundResource(R.drawable.ic_star_zero);
            }
            starLayout.addView(imgStar);
        }
    }

    /**
     * Starts a download for the theme at position, giving StoryGameCollector the theme id, the
     * name label and a fresh ThemeDownloadCallback that holds this adapter and position for when
     * the fetch completes.
     */
    public void loadTheme(int position, TextView nameText) {
        ThemeDownloadCallback cb = new ThemeDownloadCallback(this, position);
        StoryGameCollector collector = new StoryGameCollector(activity, levels.get(position).id, nameText, cb);
        collector.fetch();
    }

    @Override
    public int getItemCount() {
        return levels.size();
    }

    @Override
    public void onBindViewHolder(final ThemeViewHolder holder, final int position) {
        try {
            if (levels.size() > position) {
                int themeHeight = 50;
                // The row's sub-container and the type badge container take the same 50-unit
                // height, so the badge area matches the row height.
                holder.themeSubContainer.getLayoutParams().height = activity.scaleWidth(themeHeight);
                holder.themeSubContainer.setPadding(activity.scaleWidth(10), 0, activity.scaleWidth(10), 0);

                holder.themeContainer.setLayoutParams(fullWidthRLParam);
                holder.nameText.setText(levels.get(position).name);
                holder.nameText.setTypeface(activity.appStorage.getUserProgress().typeface);
                holder.nameText.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.scaleTextSize(12));

                int themeID = levels.get(position).id;
                int typeWidth = activity.scaleWidth(60);
                holder.rlThemeType.getLayoutParams().width = typeWidth;
                holder.rlThemeType.getLayoutParams().height = activity.scaleWidth(themeHeight);
                holder.rlExpert.getLayoutParams().width = activity.scaleWidth(25);
                holder.rlExpert.getLayoutParams().height = activity.scaleWidth(25);

                holder.rlThemeType.setVisibility(View.GONE);
                holder.rlExpert.setVisibility(View.GONE);
                holder.tvThemeExpireTime.setVisibility(View.GONE);
                int mPer = levels.get(position).percent;
                holder.percentageText.setText(mPer + "%");
                holder.percentageText.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.scaleTextSize(20));
                holder.percentageText.setTypeface(activity.appStorage.getUserProgress().typeface);

                // A theme at 100 percent shows its name and percent in one completion colour;
                // otherwise an expert theme's name uses a darker colour than the regular grey.
                holder.nameText.setTextColor(Color.parseColor(mPer == 100 ? "#12ae8f" : (levels.get(position).expert == 1 ? "#000000" : "#595856")));
                holder.percentageText.setTextColor(Color.parseColor(mPer == 100 ? "#12ae8f" : "#595856"));

                // The dollar badge shows only for unpurchased "p" or "f" themes when
                // AppConfig.proVersion is off. A "t" theme always shows its countdown instead,
                // and other tags show neither.
                if (!levels.get(position).purchased && (!AppConfig.proVersion) && (getTypeTag(position).equalsIgnoreCase("p") || getTypeTag(position).equalsIgnoreCase("f"))) {
                    holder.rlThemeType.setVisibility(View.VISIBLE);
                    holder.themeTypeImageView.setBackgroundResource(R.drawable.img_dollar_badge);
                    // Tapping the badge takes the same route as tapping the row, which for such a
                    // theme leads to the locked dialog or a network error.
                    holder.rlThemeType.setOnClickListener(new ThemeClickListener(holder, position));
                } else if (getTypeTag(position).equalsIgnoreCase("t")) {
                    holder.tvThemeExpireTime.setVisibility(View.VISIBLE);
                    holder.tvThemeExpireTime.setLayoutParams(expireParam);
                    holder.tvThemeExpireTime.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.scaleTextSize(8));
                    holder.tvThemeExpireTime.setPadding(activity.scaleWidth(20), 0, activity.scaleWidth(20), 0);
                    // The countdown text is computed only at bind time, so it changes only when
                    // the row is rebound.
                    holder.tvThemeExpireTime.setText(formatExpireTime(getExpireTime(themeID)));
                }

                // An expert value of 1 shows the scrambled marker, and its listener opens an
                // explanation dialog before the normal tap route runs.
                if (levels.get(position).expert == 1) {
                    holder.rlExpert.setVisibility(View.VISIBLE);
                    holder.expertImageView.setBackgroundResource(R.drawable.ic_scrabble);
                    holder.rlExpert.setOnClickListener(new ThemeClickListener(holder, position));
                }

                // Edits the holder's existing star layout parameters in place, keeping their other
                // rules, and sets a 50-unit right margin before reapplying them.
                RelativeLayout.LayoutParams starParam = (RelativeLayout.LayoutParams) holder.starLayout.getLayoutParams();
                starParam.setMargins(0, 0, activity.scaleWidth(50), 0);
                holder.starLayout.setLayoutParams(starParam);
                drawStars(holder.starLayout, levels.get(position).stars);

                holder.themeContainer.setTag(position);
                // Both the container and the root get listeners; onClick branches on the clicked
                // view's id, and both ids lead to the same routing.
                holder.themeContainer.setOnClickListener(new ThemeClickListener(holder, position));
                holder.root.setOnClickListener(new ThemeClickListener(holder, position));

            }
        } catch (Exception e) {
            WordSearchBaseActivity.logException(e);
        }
    }

    /**
     * Captures the holder and the position at bind time; each bind sets new listeners, so a click
     * uses the position from that row's most recent bind.
     */
    class ThemeClickListener implements View.OnClickListener {
        ThemeViewHolder holder;
        int position = 0;

        ThemeClickListener(ThemeViewHolder holder, int position) {
            this.holder = holder;
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            // The click sound plays for every tap, including ids that fall through to the default
            // branch.
            activity.session.playSound(AppConfig.clickSound);
            switch (v.getId()) {
                case R.id.rlThemeContainer:
                case R.id.rlThemeType:
                case R.id.rlMain:
                    // If levels has shrunk since binding and the position is gone, the tap opens
                    // the splash screen instead of routing.
                    if (levels.size() > position) {
                        // Order matters here. Purchased themes open at once, even when tagged "p"
                        // or "f". Unpurchased "p" or "f" themes in the non-pro build need the
                        // network for the locked dialog. Everything else, including "t" themes and
                        // "p" or "f" themes in the pro build, is downloaded.
                        if (levels.get(position).purchased) {
                            ((MainActivity) activity).gotoSwrdBoard(position);
                        } else if (!AppConfig.proVersion && (getTypeTag(position).equalsIgnoreCase("p") || getTypeTag(position).equalsIgnoreCase("f"))) {
                            if (activity.isNetworkAvailable()) {
                                showLockedDialog(position, holder.nameText);
                            } else {
                                activity.showNetworkErrorDialog();
                            }
                        } else {
                            if (activity.isNetworkAvailable()) {
                                // The loading text stays until ThemeDownloadCallback's refresh
                                // rebinds the row, which restores the theme name.
                                holder.nameText.setText(activity.getResources().getString(R.string.swrd_loading) + " ...");
                                loadTheme(position, holder.nameText);
                            } else {
                                activity.showNetworkErrorDialog();
                            }
                        }
                    } else {
                        activity.openSplashScreen();
                    }
                    break;
                // The expert marker first shows an info dialog, and choosing OK repeats the same
                // routing as a row tap; no cancel option is supplied, and the dialog is skipped if
                // the activity is finishing.
                case R.id.rlExpert:
                    try {
                        DialogOption ok = new DialogOption("OK", new DialogOption.OptionResultListener() {
                            @Override
                            public void onResult(boolean selected) {

                                // The position is checked again when OK is chosen, since the list
                                // may have changed while the dialog was open.
                                if (levels.size() > position) {
                                    if (levels.get(position).purchased) {
                                        ((MainActivity) activity).gotoSwrdBoard(position);
                                    } else if (!AppConfig.proVersion && (getTypeTag(position).equalsIgnoreCase("p") || getTypeTag(position).equalsIgnoreCase("f"))) {
                                        if (activity.isNetworkAvailable()) {
                                            showLockedDialog(position, holder.nameText);
                                        } else {
                                            activity.showNetworkErrorDialog();
                                        }
                                    } else {
                                        if (activity.isNetworkAvailable()) {

                                            holder.nameText.setText(activity.getResources().getString(R.string.swrd_loading) + " ...");
                                            loadTheme(position, holder.nameText);
                                        } else {
                                            activity.showNetworkErrorDialog();
                                        }
                                    }
                                } else {
                                    activity.openSplashScreen();
                                }
                            }
                        });

                        String message = "All clues are SCRAMBLED. First unscramble them and then find in the board. When you use a hint, the clue will be unscrambled first.";

                        ConfirmDialog dialog = new ConfirmDialog(activity, "SPECIAL THEME!", message, R.drawable.ic_info_dialog, ok, null);
                        if (!activity.isFinishing()) {
                            dialog.show();
                        }
                    } catch (Exception e) {
                        WordSearchBaseActivity.logException(e);
                    }

                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public ThemeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself, while passing the
        // parent still lets the layout's root parameters apply.
        View v = mInflater.inflate(R.layout.swrd_puzzle_room, parent, false);
        return new ThemeViewHolder(v);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
