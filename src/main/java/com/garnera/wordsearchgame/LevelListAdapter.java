/*
 * Feeds an ExpandableListView with one group per Theme in rooms and exactly one child per group,
 * where that child shows the theme's four levels side by side. getGroupView draws the theme
 * header: its name, its completion percent, a "new" badge taken from a comma-separated preference,
 * and, when collapsed, a strip of four dots coloured by each level's lock state. getChildView
 * either hosts the shared CategoryPopup (first group, when the popular-theme flag is on) or fills
 * each level box through bindLevel and wires its tap to open the level or show the locked dialog.
 * Layout params are computed once in the constructor and reused for every row. The static
 * loadedRooms list makes each theme be marked opened in the database at most once since the last
 * adapter construction.
 */
package com.garnera.wordsearchgame;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garnera.part.CategoryPopup;
import com.garnera.support.ApplicationStorage;

import app.core.AppConfig;
import app.board.Theme;
import app.core.prefs.PrefsHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;

/**
 * Group ids and child ids are plain positions, and each group has a single child, so a row's
 * meaning depends entirely on the current order of rooms.
 */
public class LevelListAdapter extends BaseExpandableListAdapter {
    private LayoutInflater inflater = null;
    private WordSearchBaseActivity activity = null;
    /**
     * Default locked-dialog text; the click handlers for levels 2 to 4 overwrite both fields
     * before showing the dialog, so after any such tap these hold the last level's wording.
     */
    String lockedTitle = "This level is LOCKED!";
    String lockedMessage = "To Unlock this level you need to get at least 2 stars in the previous level.";
    AlertDialog.Builder alertBuilder = null;
    /**
     * Theme ids, as strings, that the preference marks as newly downloaded; getGroupView compares
     * them with ""+id, so the stored ids must match that formatting exactly.
     */
    ArrayList<String> newThemeIds = new ArrayList<>();
    public Vector<Theme> rooms = new Vector<Theme>();
    /**
     * Static, so it is shared by every adapter instance; it holds the group positions already
     * passed to markThemeOpened and is emptied each time an adapter is constructed.
     */
    public static ArrayList<Integer> loadedRooms = new ArrayList<Integer>();
    /**
     * Left margin of each of the four level boxes, so that they spread evenly across the child
     * row; computed in the constructor.
     */
    private int leftOffset;
    CategoryPopup popularView = null;
    /**
     * A single params object is given to every progress bar in every level box, so changing it
     * would resize all bars at once.
     */
    private LinearLayout.LayoutParams starParams = null;
    private RelativeLayout.LayoutParams groupParams;
    private RelativeLayout.LayoutParams childParams;
    private LinearLayout.LayoutParams levelContainerParams;
    private LinearLayout.LayoutParams starRowParams;

    //Adapter constructor
    public LevelListAdapter(WordSearchBaseActivity activity, Vector<Theme> rooms) {
        this.activity = activity;
        this.rooms = rooms;
        // Clearing here means a new adapter marks every theme opened again the first time its
        // child row is shown.
        loadedRooms.clear();
        //Get instance of layout inflater
        inflater = (LayoutInflater) this.activity.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);

        // just to inti params, any param need to initialize here
        int levelWidth = activity.scaleWidth(58);
        int starHeight = activity.scaleWidth(30);
        int bodyHight = activity.scaleHeight(5);
        int footerHight = activity.scaleHeight(2);
        // Width of one of the five progress bars in a level box. For example, a levelWidth of 174
        // gives (174 - 8) / 5 = 33 with integer division; each bar also carries a 4px right margin
        // from starParams.
        int starWidth = (levelWidth-8)/5;

        //group view  params
        groupParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
        groupParams.setMargins(activity.scaleWidth(5),activity.scaleWidth(5),activity.scaleWidth(5),0);

        // child view params
        childParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
        childParams.setMargins(activity.scaleWidth(5),0, activity.scaleWidth(5),0);

        // Screen width minus the two side margins of the child row and the four box widths, split
        // into five gaps, and each box takes one gap as its left margin. For example, with a
        // screen width of 1080, scaleWidth(10) of 30 and a levelWidth of 174: (1080 - 30 - 696) /
        // 5 = 70.
        leftOffset = (AppConfig.screenWidth - activity.scaleWidth(10) -  levelWidth*4) / 5;
        // level view area param
        levelContainerParams = new LinearLayout.LayoutParams(levelWidth,(starHeight+bodyHight+footerHight)+activity.scaleWidth(50));
        levelContainerParams.setMargins(leftOffset, 0, 0, 0);

        // star and desc status
        starRowParams = new LinearLayout.LayoutParams(levelWidth,starHeight);
        starRowParams.setMargins(0,activity.scaleWidth(5),0,activity.scaleWidth(5));

        // Bars are starWidth wide and only footerHight tall, so they appear as a thin segmented
        // strip, one segment per puzzle.
        starParams = new LinearLayout.LayoutParams(starWidth, footerHight);
        starParams.setMargins(0,0,4,0);

        // Any failure while reading or splitting the preference leaves newThemeIds empty, so no
        // theme shows the new badge, and the error is logged.
        try {
            // if other then new theme download then check in other storage
            if(PrefsHelper.getString(this.activity,"downloaded_new_theme","").length()>0){
                // The preference is a comma-separated id list; for example "12,40" becomes
                // ["12","40"], and a theme whose id is 40 is then shown as new.
                String[] split = PrefsHelper.getString(this.activity,"downloaded_new_theme","").split(",");
                this.newThemeIds = new ArrayList<>(Arrays.asList(split));
            }
        } catch (Exception e) {
            newThemeIds = new ArrayList<>();
            WordSearchBaseActivity.logException(e);
        }
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Every child resolves to its group's Theme, because the single child row displays the
        // whole theme's levels.
        return rooms.get(groupPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return groupPosition;
    }
    
    /**
     * Caches the views of one child_room row so that recycled rows skip findViewById; the four
     * level boxes each have a container, a bar strip, a star area, a star row, a status text and a
     * level label.
     */
    public static class ChildViewHolderApp {
        private LinearLayout expandContainer = null, level1Container = null, level1Puzzle = null, level2Puzzle = null, 
                level3Puzzle = null,  level4Puzzle = null, level2Container = null, level3Container = null, level4Container = null ;

        private LinearLayout quickStar = null, easyStar = null, toughStar = null, champStar = null,popularContainer=null;
        private RelativeLayout rlQuick = null, rlEasy = null, rlTough = null, rlChamp = null;
        TextView statusQuick = null, statusEasy = null,statusTough = null,statusChamp = null,levelQuick = null, levelEasy = null,
        levelTough = null, levelChamp = null;
    }

    /**
     * Caches the views of one puzzle_room header, including the four dots and the three connecting
     * lines of the collapsed progress strip.
     */
    public static class GroupViewHolderApp {
        private RelativeLayout themeMain = null, themeSub = null, themeNameBox = null,newThemeImageBox=null, themeImage = null;
        private TextView themeName = null, playedPercentage = null;
        private LinearLayout playedStatus = null;
        private View spareView = null, vQuick = null, vEasyLine = null, vEasy = null, vToughLine = null, vTough = null, vChampLine = null, vChamp = null;
    }

    /**
     * Rebuilds one level box: five progress bars, one per puzzle, then the status text and a
     * single star or lock image. It reads puzzles 0 to 4 of levels[roomLevel], and any exception
     * (such as fewer than five puzzles) is printed and leaves the box partly built.
     */
    private void bindLevel( LinearLayout llExpanded,int roomPosition,int roomLevel,  LinearLayout levelStar, TextView levelStatus){
        try {
            // Recycled rows still hold the bars from their previous theme, so they are removed
            // before new ones are added.
            llExpanded.removeAllViews();
            int totalRoomScore = 0;
            boolean isAllRoomCompleted = true;
            for (int i = 0; i < 5; i++){
                LinearLayout starBar = new LinearLayout(activity);
                starBar.setLayoutParams(starParams);
                // Points are summed over all five puzzles, solved or not, and the total picks the
                // star image further down.
                totalRoomScore = totalRoomScore+rooms.get(roomPosition).levels[roomLevel].puzzles[i].points;
                if(rooms.get(roomPosition).levels[roomLevel].puzzles[i].solved) {
                    // A solved puzzle's bar takes its level's own colour, matching that level's
                    // dot in the collapsed group header; only level indexes 0 to 3 have a case, so
                    // any other index leaves the bar with no colour set.
                    switch (roomLevel){
                        case 0:
                            starBar.setBackgroundColor(Color.parseColor("#12ae8f"));
                            break;
                        case 1:
                            starBar.setBackgroundColor(Color.parseColor("#298CCF"));
                            break;
                        case 2:
                            starBar.setBackgroundColor(Color.parseColor("#e08f10"));
                            break;
                        case 3:
                            starBar.setBackgroundColor(Color.parseColor("#d33d2e"));
                            break;
                    }
                }else{
                    // A single unsolved puzzle is enough for the level to read In-Progress instead
                    // of Completed.
                    isAllRoomCompleted = false;
                    starBar.setBackgroundColor(Color.rgb(204, 204, 204));
                }
                llExpanded.addView(starBar);
            }
            levelStar.removeAllViews();
            // set level point
            if (rooms.get(roomPosition).levels[roomLevel].locked) {
                levelStatus.setText("Locked");
                ImageView levelSrc = new ImageView(activity);
                levelSrc.setImageResource(R.drawable.img_puzzle_lock);
                levelSrc.setLayoutParams(new LayoutParams(activity.scaleWidth(20),activity.scaleWidth(20)));
                levelStar.addView(levelSrc);
            }else{
                levelStatus.setText((isAllRoomCompleted?"Completed":"In-Progress"));
                ImageView levelSrc = new ImageView(activity);
                // Star thresholds on the summed points: for example 100000 adds an ImageView with
                // no image, 300000 shows two stars and 450000 or more shows three. The ranges do
                // not overlap.
                if ((totalRoomScore >= 150000) && (totalRoomScore < 280000)) {
                    levelSrc.setImageResource(R.drawable.ic_star_one);
                }else if ((totalRoomScore >= 280000) && (totalRoomScore < 450000)) {
                    levelSrc.setImageResource(R.drawable.ic_star_two);
                }else if (totalRoomScore >= 450000) {
                    levelSrc.setImageResource(R.drawable.ic_star_three);
                }
                levelStar.addView(levelSrc);
            }
        } catch (Exception e) {e.printStackTrace();}
    }
    
    /**
     * Records in the database, through markThemeOpened, that the theme at this position was
     * opened, and remembers the position so that re-binding the same row does not write again. If
     * the database call throws, the position is not added and the next bind tries again.
     */
    public void markRoomLoaded(int mCurrentRoomIndex) {
        if (!loadedRooms.contains(mCurrentRoomIndex)) {
            activity.appStorage.getDbHelper().markThemeOpened(this.rooms.get(mCurrentRoomIndex).id,mCurrentRoomIndex);
            LevelListAdapter.loadedRooms.add(mCurrentRoomIndex);
        }
    }

    @Override
    public View getChildView(final int groupPosition, int childPosition,boolean isLastChild, View convertView, ViewGroup parent) {
        ChildViewHolderApp childViewHolder;
        // Inflation and lookups happen only for a new row; a recycled row brings its holder back
        // through the tag set below.
        if (convertView == null) {
            childViewHolder = new ChildViewHolderApp();
            convertView = inflater.inflate(R.layout.child_room, parent, false);
            childViewHolder.expandContainer = (LinearLayout) convertView.findViewById(R.id.llChildRoomContainer);
            childViewHolder.level1Container = (LinearLayout) convertView.findViewById(R.id.llLevel1Container);
            childViewHolder.level1Puzzle = (LinearLayout) convertView.findViewById(R.id.llLevel1Puzzle);
            childViewHolder.quickStar = (LinearLayout) convertView.findViewById(R.id.llQuickStar);
            childViewHolder.rlQuick = (RelativeLayout) convertView.findViewById(R.id.rlQuick);

            childViewHolder.level2Container = (LinearLayout) convertView.findViewById(R.id.llLevel2Container);
            childViewHolder.level2Puzzle = (LinearLayout) convertView.findViewById(R.id.llLevel2Puzzle);
            childViewHolder.easyStar = (LinearLayout) convertView.findViewById(R.id.llEasyStar);
            childViewHolder.rlEasy = (RelativeLayout) convertView.findViewById(R.id.rlEasy);

            childViewHolder.level3Container = (LinearLayout) convertView.findViewById(R.id.llLevel3Container);
            childViewHolder.level3Puzzle = (LinearLayout) convertView.findViewById(R.id.llLevel3Puzzle);
            childViewHolder.toughStar = (LinearLayout) convertView.findViewById(R.id.llToughStar);
            childViewHolder.rlTough = (RelativeLayout) convertView.findViewById(R.id.rlTough);

            childViewHolder.level4Container = (LinearLayout) convertView.findViewById(R.id.llLevel4Container);
            childViewHolder.level4Puzzle = (LinearLayout) convertView.findViewById(R.id.llLevel4Puzzle);
            childViewHolder.champStar = (LinearLayout) convertView.findViewById(R.id.llChampStar);
            childViewHolder.rlChamp = (RelativeLayout) convertView.findViewById(R.id.rlChamp);
            childViewHolder.popularContainer = (LinearLayout) convertView.findViewById(R.id.llPopularTheme);

            childViewHolder.statusQuick = (TextView) convertView.findViewById(R.id.tvStatusQuick);
            childViewHolder.statusEasy = (TextView) convertView.findViewById(R.id.tvStatusEasy);
            childViewHolder.statusTough = (TextView) convertView.findViewById(R.id.tvStatusTough);
            childViewHolder.statusChamp = (TextView) convertView.findViewById(R.id.tvStatusChamp);

            childViewHolder.levelQuick = (TextView) convertView.findViewById(R.id.tvLevelQuick);
            childViewHolder.levelEasy = (TextView) convertView.findViewById(R.id.tvLevelEasy);
            childViewHolder.levelTough = (TextView) convertView.findViewById(R.id.tvLevelTough);
            childViewHolder.levelChamp = (TextView) convertView.findViewById(R.id.tvLevelChamp);

            childViewHolder.statusQuick.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.scaleTextSize(10));
            childViewHolder.statusEasy.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.scaleTextSize(10));
            childViewHolder.statusTough.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.scaleTextSize(10));
            childViewHolder.statusChamp.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.scaleTextSize(10));

            childViewHolder.levelQuick.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.scaleTextSize(10));
            childViewHolder.levelEasy.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.scaleTextSize(10));
            childViewHolder.levelTough.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.scaleTextSize(10));
            childViewHolder.levelChamp.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.scaleTextSize(10));

            convertView.setTag(childViewHolder);
        } else {
            //get holder back...much faster than inflate
            childViewHolder = (ChildViewHolderApp) convertView.getTag();
        }
        if (rooms != null && rooms.size() > 0) {
            // With the popular-theme flag on, the first group's child is the category panel
            // instead of level boxes, so one of the two containers is hidden and the other shown
            // on every bind, since recycled rows may hold either layout.
            if(AppConfig.popularThemeEnabled && groupPosition==0){
                // category
                if (this.popularView == null) {
                    // Created once and kept for the adapter's lifetime; each bind clears the
                    // container and adds the view that createView returns.
                    this.popularView = new CategoryPopup(this.activity, this);
                }
                childViewHolder.expandContainer.setVisibility(View.GONE);
                childViewHolder.popularContainer.setVisibility(View.VISIBLE);
                childViewHolder.popularContainer.removeAllViews();
                childViewHolder.popularContainer.addView(this.popularView.createView());
            }else{
                childViewHolder.expandContainer.setVisibility(View.VISIBLE);
                childViewHolder.popularContainer.setVisibility(View.GONE);
                boolean restartFailed = false;
                // A failure while marking the theme opened triggers restartApp; if that call
                // itself throws, the flag makes the code call restartApp once more and skip
                // binding the levels.
                try {this.markRoomLoaded(groupPosition);}catch (Exception e){try {this.activity.restartApp();} catch (Exception ex){restartFailed = true;}}
                if (restartFailed) {
                    // the first restart failed: try again and skip binding the levels
                    this.activity.restartApp();
                } else {
                try {
                    // The listeners below capture this room and groupPosition; because every bind
                    // sets new listeners, a recycled row never keeps an earlier theme's handler.
                    final Theme room = rooms.get(groupPosition);
                    childViewHolder.expandContainer.setLayoutParams(childParams);
                    childViewHolder.level1Container.setLayoutParams(levelContainerParams);
                    childViewHolder.rlQuick.setLayoutParams(starRowParams);

                    // The first level has no locked branch: a tap on it while it is locked does
                    // nothing.
                    childViewHolder.level1Container.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            try {
                                if(!room.levels[0].locked) {
                                    activity.session.playSound(AppConfig.clickSound);
                                    activity.openLevelScreen(groupPosition,0);
                                }
                            } catch (Exception e) {}
                        }
                    });

                    // Arguments are the bar strip, group position, level index 0, the star area
                    // and the status text; levels 2 to 4 follow the same pattern with indexes 1 to
                    // 3.
                    bindLevel(childViewHolder.level1Puzzle,groupPosition,0,  childViewHolder.quickStar, childViewHolder.statusQuick);


//level2
                    childViewHolder.level2Container.setLayoutParams(levelContainerParams);
                    childViewHolder.rlEasy.setLayoutParams(starRowParams);
                    // An unlocked level plays the click sound and opens the level screen; a locked
                    // one plays the sound and passes the level index and group to
                    // showLockedLevelDialog.
                    childViewHolder.level2Container.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            try {
                                if (!room.levels[1].locked) {
                                    activity.session.playSound(AppConfig.clickSound);
                                    activity.openLevelScreen(groupPosition, 1);
                                } else {
                                    activity.session.playSound(AppConfig.clickSound);
                                    lockedTitle = "Level EASY is locked!";
                                    lockedMessage = "To unlock, you need to earn at least 2 stars in the previous level.";
                                    activity.showLockedLevelDialog(lockedTitle, lockedMessage,1,groupPosition);
                                }
                            } catch (Exception e) {
                            }
                        }
                    });
                    bindLevel(childViewHolder.level2Puzzle,groupPosition,1,  childViewHolder.easyStar, childViewHolder.statusEasy);

// third level
                    childViewHolder.level3Container.setLayoutParams(levelContainerParams);
                    childViewHolder.rlTough.setLayoutParams(starRowParams);

                    childViewHolder.level3Container.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(final View view) {
                            try {
                                if(!room.levels[2].locked) {
                                    activity.session.playSound(AppConfig.clickSound);
                                    activity.openLevelScreen(groupPosition,2);
                                }else{
                                    activity.session.playSound(AppConfig.clickSound);
                                    lockedTitle = "Level TOUGH is locked!";
                                    lockedMessage = "To unlock, you need to earn at least 2 stars in the previous level.";
                                    activity.showLockedLevelDialog(lockedTitle, lockedMessage,2,groupPosition);
                                }
                            } catch (Exception e) {}
                        }
                    });
                    bindLevel(childViewHolder.level3Puzzle,groupPosition,2,  childViewHolder.toughStar, childViewHolder.statusTough);


                    // fourth level
                    childViewHolder.level4Container.setLayoutParams(levelContainerParams);
                    childViewHolder.rlChamp.setLayoutParams(starRowParams);
                    childViewHolder.level4Container.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            try {
                                if(!room.levels[3].locked) {
                                    activity.session.playSound(AppConfig.clickSound);
                                    activity.openLevelScreen(groupPosition,3);
                                }else{
                                    activity.session.playSound(AppConfig.clickSound);
                                    lockedTitle = "Level CHAMP is locked!";
                                    lockedMessage = "To unlock, you need to earn at least 2 stars in the previous level.";
                                    activity.showLockedLevelDialog(lockedTitle, lockedMessage,3,groupPosition);
                                }
                            } catch (Exception e) {}
                        }
                    });
                    bindLevel(childViewHolder.level4Puzzle,groupPosition,3,  childViewHolder.champStar, childViewHolder.statusChamp);
                } catch (Exception e) {
                    this.activity.restartApp();
                }
                }
            }
                // Only when the row reports that it is not hardware accelerated does it ask for a
                // hardware layer.
                if (!convertView.isHardwareAccelerated()) {
                    convertView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                }
        }
        return convertView;
    }

    @Override
    public Object getGroup(int position) {
        return rooms.get(position);
    }

    @Override
    public int getChildrenCount(int arg0) {
        // Always one child per theme: the row that holds all four level boxes.
        return 1;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public int getGroupCount() {
        return rooms.size();
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,View convertView, ViewGroup parent) {
        GroupViewHolderApp groupViewHolder;
        if (convertView == null) {
            groupViewHolder = new GroupViewHolderApp();
            convertView = inflater.inflate(R.layout.puzzle_room, parent, false);
            groupViewHolder.themeMain = (RelativeLayout) convertView.findViewById(R.id.rlThemeMain);
            groupViewHolder.themeSub = (RelativeLayout) convertView.findViewById(R.id.rlThemeSub);
            groupViewHolder.themeNameBox = (RelativeLayout) convertView.findViewById(R.id.rlThemeName);
            groupViewHolder.themeName = (TextView) convertView.findViewById(R.id.themeName);
            groupViewHolder.themeImage = (RelativeLayout) convertView.findViewById(R.id.rlImage);
            groupViewHolder.playedPercentage = (TextView) convertView.findViewById(R.id.playedGamePercentage);
            groupViewHolder.newThemeImageBox = (RelativeLayout) convertView.findViewById(R.id.rlImageNewtheme);
            groupViewHolder.playedStatus = (LinearLayout) convertView.findViewById(R.id.llPlayedStatus);
            groupViewHolder.vQuick = convertView.findViewById(R.id.vQuick);
            groupViewHolder.vEasyLine = convertView.findViewById(R.id.vEasyLine);
            groupViewHolder.vEasy = convertView.findViewById(R.id.vEasy);
            groupViewHolder.vToughLine = convertView.findViewById(R.id.vToughLine);

            groupViewHolder.vTough = convertView.findViewById(R.id.vTough);
            groupViewHolder.vChampLine = convertView.findViewById(R.id.vChampLine);
            groupViewHolder.vChamp = convertView.findViewById(R.id.vChamp);
            // Text sizes are set in pixels from scaleTextSize, so they follow the activity's
            // scaling instead of the system font scale.
            groupViewHolder.themeName.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.scaleTextSize(12));
            groupViewHolder.newThemeImageBox.getLayoutParams().width = activity.scaleWidth(28);
            groupViewHolder.newThemeImageBox.getLayoutParams().height = activity.scaleWidth(28);
            groupViewHolder.playedPercentage.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.scaleTextSize(20));

            ApplicationStorage appStorage = this.activity.appStorage;
            // The typeface is applied only when storage and user progress exist; otherwise the
            // layout's default font stays.
            if(appStorage != null && appStorage.getUserProgress() != null) {
                groupViewHolder.themeName.setTypeface(this.activity.appStorage.getUserProgress().typeface);
                groupViewHolder.playedPercentage.setTypeface(this.activity.appStorage.getUserProgress().typeface);
            }

            // Params and padding set here only when the row is inflated; the expanded branch below
            // sets the same padding again.
            groupViewHolder.themeSub.setLayoutParams(groupParams);
            groupViewHolder.themeSub.setPadding(activity.scaleWidth(10),activity.scaleWidth(10), activity.scaleWidth(10),activity.scaleWidth(10));
            convertView.setTag(groupViewHolder);
        } else {
            groupViewHolder = (GroupViewHolderApp) convertView.getTag();
        }
        //Populate room data
        if (rooms != null && rooms.size() > 0) {
            String themeText = rooms.get(groupPosition).name;
            groupViewHolder.themeName.setText(themeText);
            // Tags the header with its position as "t-" plus the index, for example "t-3" for the
            // fourth theme.
            groupViewHolder.themeSub.setTag("t-"+groupPosition);
            // The badge is hidden first so that a recycled header from a new theme does not keep
            // it when newThemeIds is empty.
            groupViewHolder.newThemeImageBox.setVisibility(View.GONE);
            boolean isNewTheme = false;
            try {
                if(newThemeIds.size()>0){
                    if(newThemeIds.contains(""+rooms.get(groupPosition).id)){
                        isNewTheme = true;
                        groupViewHolder.newThemeImageBox.setVisibility(View.VISIBLE);
                    }else{
                        groupViewHolder.newThemeImageBox.setVisibility(View.GONE);
                    }
                }
            } catch (Exception e) {
                WordSearchBaseActivity.logException(e);
            }

            int mthemePercentage = rooms.get(groupPosition).percent;
            // A theme at 100 percent uses the completed colour; otherwise a new theme gets a
            // darker name colour than other themes. The percent text ignores the new state.
            groupViewHolder.themeName.setTextColor(Color.parseColor(mthemePercentage==100?"#12ae8f" : (isNewTheme?"#000000":"#595856")));
            groupViewHolder.playedPercentage.setTextColor(Color.parseColor(mthemePercentage==100?"#12ae8f" : "#595856"));
            groupViewHolder.playedPercentage.setText(String.valueOf(mthemePercentage)+"%");
            // The background is cleared before one of the two drawables is applied, so the
            // expanded and collapsed looks never mix on a recycled header.
            groupViewHolder.themeSub.setBackgroundResource(0);
            // The status strip's right margin is reapplied on every bind through its existing
            // RelativeLayout params.
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) groupViewHolder.playedStatus.getLayoutParams();
            layoutParams.setMargins(0,0,activity.scaleWidth(50),0);
            groupViewHolder.playedStatus.setLayoutParams(layoutParams);
            // When expanded, the child row shows the detailed level boxes, so the summary strip is
            // hidden.
            if (isExpanded) {
                groupViewHolder.themeSub.setBackgroundResource(R.drawable.puzzle_room_expand_bg);
                groupViewHolder.themeSub.setPadding(activity.scaleWidth(10),activity.scaleWidth(10), activity.scaleWidth(10),activity.scaleWidth(10));
                groupViewHolder.playedStatus.setVisibility(View.GONE);
            }else{
                groupViewHolder.themeSub.setBackgroundResource(R.drawable.puzzle_room_bg);
                groupViewHolder.playedStatus.setVisibility(View.VISIBLE);
                // reset color
                ((GradientDrawable) groupViewHolder.vQuick.getBackground()).setColor(Color.parseColor("#12ae8f"));
                groupViewHolder.vEasyLine.setBackgroundColor(Color.parseColor("#a19f9f"));
                ((GradientDrawable) groupViewHolder.vEasy.getBackground()).setColor(Color.parseColor("#a19f9f"));
                groupViewHolder.vToughLine.setBackgroundColor(Color.parseColor("#a19f9f"));
                ((GradientDrawable) groupViewHolder.vTough.getBackground()).setColor(Color.parseColor("#a19f9f"));
                groupViewHolder.vChampLine.setBackgroundColor(Color.parseColor("#a19f9f"));
                ((GradientDrawable) groupViewHolder.vChamp.getBackground()).setColor(Color.parseColor("#a19f9f"));

                try {
                    // 2nd levle
                    String secondLevelColor = this.rooms.get(groupPosition).levels[1].locked ? "#a19f9f" : "#298CCF";
                    String thirdLevelColor = this.rooms.get(groupPosition).levels[2].locked ? "#a19f9f" : "#e08f10";
                    String forthLevelColor = this.rooms.get(groupPosition).levels[3].locked ? "#a19f9f" : "#d33d2e";

                    groupViewHolder.vEasyLine.setBackgroundColor(Color.parseColor(secondLevelColor));
                    ((GradientDrawable) groupViewHolder.vEasy.getBackground()).setColor(Color.parseColor(secondLevelColor));

                    groupViewHolder.vToughLine.setBackgroundColor(Color.parseColor(thirdLevelColor));
                    ((GradientDrawable) groupViewHolder.vTough.getBackground()).setColor(Color.parseColor(thirdLevelColor));

                    groupViewHolder.vChampLine.setBackgroundColor(Color.parseColor(forthLevelColor));
                    ((GradientDrawable) groupViewHolder.vChamp.getBackground()).setColor(Color.parseColor(forthLevelColor));
                }catch (Exception ex){
                    WordSearchBaseActivity.logException(ex);
                }
            }
            if (!convertView.isHardwareAccelerated()) {
                convertView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            }
        }
        return convertView;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        if(this.getGroupCount() > 0) {
            ((MainActivity)this.activity).setTvTabHeadingVisibility(View.GONE);
        } else {
            ((MainActivity)this.activity).setTvTabHeadingVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean hasStableIds() {
        // Ids are positions, so they change whenever rooms is reordered.
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Children are never selectable as a whole; taps are handled by the click listeners on
        // each level box.
        return false;
    }
}
