/*
 * RecyclerView adapter over a Vector of the user's themes, shared by reference with the delete
 * helpers, which remove entries from it. Each bound row shows the name, "ID n" and three stars
 * based on the stored best time. A row tap opens the theme when the activity reports it unlocked,
 * and the row's delete button starts the confirm-and-delete chain. The activity passed in must be
 * a WordSearchBaseActivity and, for opening and deleting, a UserOwnThemeListActivity.
 */
package com.garnera.UserTheme;

import android.app.Activity;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.garnera.wordsearchgame.R;
import com.garnera.wordsearchgame.WordSearchBaseActivity;

import app.board.StoryInfo;

import java.util.Vector;

/**
 * Lists the user's own themes.
 */
public class ThemeListAdapter extends RecyclerView.Adapter<ThemeListAdapter.ThemeViewHolder> {

    /**
     * Static, so each new adapter replaces it with an inflater from its own activity;
     * onCreateViewHolder uses whichever was set last.
     */
    static private LayoutInflater inflater = null;
    Context context = null;
    WordSearchBaseActivity activity = null;
    private int unusedCount = 0;
    private String unusedLabel = null;

    /**
     * Read from the delete thread and modified on the UI thread by RemoveThemeUiUpdate.
     */
    Vector<StoryInfo> themes;

    /**
     * Casting to WordSearchBaseActivity throws ClassCastException for any other Activity.
     */
    public ThemeListAdapter(Activity activity, Vector<StoryInfo> list) {
        this.context = activity;
        this.activity = (WordSearchBaseActivity) activity;
        inflater = (LayoutInflater) this.context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.themes = list;
    }

    /**
     * View holder for one theme row.
     */
    public class ThemeViewHolder extends RecyclerView.ViewHolder {
        private RelativeLayout highlightLayout = null;
        private RelativeLayout mainLayout = null;
        private LinearLayout nameLayout = null;
        private LinearLayout starLayout = null;
        public TextView nameText = null;
        public TextView idText = null;
        public RelativeLayout tailLayout = null;
        private ImageView deleteButton;

        public ThemeViewHolder(final View row) {
            super(row);
            mainLayout = row.findViewById(R.id.rlMain);
            nameLayout = row.findViewById(R.id.llThemeName);
            starLayout = row.findViewById(R.id.llThemeStar);
            nameText = row.findViewById(R.id.tvThemeName);

            idText = row.findViewById(R.id.tvThemeID);
            deleteButton = row.findViewById(R.id.iv_ThemeDelete);
        }
    }

    /**
     * Rebuilds exactly three star icons from a value, where smaller positive values earn more
     * stars: 1 to 120 gives three, 121 to 240 two, 241 to 360 one, and 0, negative or above 360
     * none. Example: 200 falls in the second band, so stars 0 and 1 are filled and star 2 is
     * empty.
     */
    private void drawStars(LinearLayout layout, int value){
        int COUNT = 3;
        // Recycled holders already contain stars from an earlier bind, so they are cleared first.
        layout.removeAllViews();

        for(int k=0; k< COUNT; k++){
            ImageView iv = new ImageView(activity);

            LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(activity.scaleWidth(18), activity.scaleWidth(18));
            // Only the middle star gets side margins, which spaces all three evenly.
            if(k == 1){
                lParams.setMargins(activity.scaleWidth(3), 0, activity.scaleWidth(3), 0);
            }
            iv.setLayoutParams(lParams);
            if(value > 0){
                if(value <= 120){
                    iv.setBackgroundResource(R.drawable.ic_star);
                }else if(value > 120 && value <= 240){
                    if(k < 2){
                        iv.setBackgroundResource(R.drawable.ic_star);
                    }else{
                        iv.setBackgroundResource(R.drawable.ic_star_zero);
                    }
                }else if(value > 240 && value <= 360){
                    if(k == 0){
                        iv.setBackgroundResource(R.drawable.ic_star);
                    }else{
                        iv.setBackgroundResource(R.drawable.ic_star_zero);
                    }
                }else{
                    iv.setBackgroundResource(R.drawable.ic_star_zero);
                }
            }else{
                iv.setBackgroundResource(R.drawable.ic_star_zero);
            }
            layout.addView(iv);
        }
    }


    @Override
    public void onBindViewHolder(ThemeViewHolder holder, int position) {
        final int gid = themes.get(position).id;
        String themeName = themes.get(position).name;
        String ss = themes.get(position).name;
        holder.nameText.setText(themeName);

        holder.idText.setText("ID "+gid);

        holder.nameText.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.scaleTextSize(14));
        holder.idText.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.scaleTextSize(10));

        ImageView iv = new ImageView(activity);
        Drawable drawable = ContextCompat.getDrawable(activity, R.drawable.icon_delete);
        drawable.setColorFilter(ContextCompat.getColor(activity, R.color.GRAY), PorterDuff.Mode.SRC_IN);
        iv.setImageDrawable(drawable);

        // Only unlocked themes read their best time; locked ones draw three empty stars without
        // touching storage.
        if (activity.isPuzzleUnlocked(gid)) {
            holder.starLayout.setVisibility(View.VISIBLE);
            int storage = activity.appStorage.getThemeManager().getBestTime(
                    gid);
            drawStars(holder.starLayout, storage);

        } else {
            drawStars(holder.starLayout, 0);
        }
        // The listener captures the bind-time position and re-checks it at click time, because
        // rows may have been removed since binding; an out-of-range position opens the splash
        // screen instead.
        holder.mainLayout.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View arg0) {
                if(themes.size() > position) {
                    final int storyId = themes.get(position).id;
                    if (activity.isPuzzleUnlocked(storyId)) {
                        ((UserOwnThemeListActivity) activity).openOwnTheme(String.valueOf(storyId), false);
                    }
                }else{
                    activity.openSplashScreen();
                }
            }
        });
        // The delete listener also keeps the bind-time position and the name shown in the row.
        holder.deleteButton.setOnClickListener(new DeleteThemeClickListener(this, position, ss));
    }


    @Override
    public ThemeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated without attaching, so the RecyclerView adds the row itself.
        View view = inflater.inflate(R.layout.story_puzzle_room_new, parent, false);
        ThemeViewHolder viewHolder = new ThemeViewHolder(view);
        return viewHolder;
    }

    @Override
    public int getItemCount() {
        return themes.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }


}
