/*
 * Shows one puzzle theme as four difficulty tabs, each with five puzzle cells that carry a score,
 * a time, a completion icon, star ratings and a footer with either the level score or a locked
 * notice. onCreate binds the views and reads the theme and difficulty from the "info" extra. init
 * then sets up billing, lays out the screen and loads ads, and applyLayout fills the arrays,
 * vectors and sizes that the later redraw methods read. Tab clicks change the difficulty field and
 * redraw from appStorage. Puzzle and back clicks go through an interstitial tag that onMessageHook
 * handles, and the board's result triggers a reload from the database.
 */
package com.garnera.wordsearchgame;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.FacebookHandler;

import app.board.GameStats;
import app.board.Theme;
import app.billing.BillingManager;
import com.garnera.ads.BannerAdManager;
import com.garnera.ads.InterstitialAdManager;
import com.garnera.ads.NativeAdContainer;
import com.garnera.part.AdsStatusChecker;
import com.garnera.part.ConfirmDialog;
import com.garnera.part.DialogOption;
import app.core.AppConfig;
import app.core.prefs.PrefsHelper;

import java.util.Vector;

public class LevelActivity extends WordSearchBaseActivity implements FacebookHandler.OnFacebookConnectListener {
	/**
	 * View references are bound once in onCreate, sized in applyLayout and set to null in
	 * releaseViews. After onDestroyHook they must not be touched.
	 */
	private RelativeLayout headingLayout = null, detailsLayout=null, shareContainer=null;
    private RelativeLayout mainContainer=null,  levelTabLayout = null, levelTabBgLayout = null;
    RelativeLayout adTabLayout = null;
    private RelativeLayout quickTabLayout=null,easyTabLayout=null,toughTabLayout=null,champTabLayout=null;
    private  RelativeLayout footerTab1 = null,puzzleLayout=null;
	private ImageView backIcon = null, quickIcon = null, easyIcon = null, toughIcon = null, champIcon = null, detailsIcon = null, detailsCloseIcon=null;
    private ImageView starIcon=null;
    private ImageView puzzleIcon1=null, puzzleIcon2=null,puzzleIcon3=null,puzzleIcon4=null,puzzleIcon5=null;
    private TextView levelNameText = null, progressText = null, quickStatusText = null, quickLevelText = null;
	private TextView easyStatusText = null, easyLevelText = null, toughStatusText = null, toughLevelText = null, champStatusText = null, champLevelText = null;
	private TextView detailsText=null,puzzleDetailText1=null,puzzleDetailText2=null,puzzleDetailText3=null,puzzleDetailText4=null,puzzleDetailText5=null;
    private TextView puzzleScoreText1 = null,puzzleScoreText2 = null,puzzleScoreText3 = null,puzzleScoreText4 = null,puzzleScoreText5 = null,levelScoreText=null,starInfoText=null;
    private TextView puzzleTimeText1 = null,puzzleTimeText2 = null,puzzleTimeText3 = null,puzzleTimeText4 = null,puzzleTimeText5 = null;
    private LinearLayout levelInfoLayout  = null,unusedLayout=null,detailsPanel=null,nativeAdLeft=null,nativeAdRight=null;
	private LinearLayout quickContainer=null,easyContainer=null,toughContainer=null,champContainer=null,backButton = null;
	private LinearLayout quickPuzzles = null, easyPuzzles = null, toughPuzzles = null, champPuzzles = null;
	private LinearLayout puzzleButton1=null, puzzleButton2=null, puzzleButton3=null, puzzleButton4=null, puzzleButton5=null;
    private LinearLayout  footerTab2=null;
    private LinearLayout shareButton = null;

	private LinearLayout adTabContainer = null;
	/**
	 * levelIndex picks the theme in appStorage.getPuzzleGroups(). difficulty is the selected tab,
	 * 0 quick, 1 easy, 2 tough, 3 champ, and indexes Theme.levels. Both stay 0 when the intent has
	 * no "info" extra, and onClick rewrites difficulty whenever an unlocked tab is chosen.
	 */
	private int levelIndex = 0, difficulty = 0;
	/**
	 * Set by measureAdHeight from the screen height and the measured main container, or 0 when
	 * measuring throws.
	 */
	private int adBottomMargin=0;
	/**
	 * Set back to true each time showAds reloads the ads.
	 */
	private boolean refreshNeeded = true;
	/**
	 * Filled in onCreate in the order quick, easy, tough, champ, so position i matches difficulty
	 * i when updateProgress sets each tab's star or lock icon.
	 */
	private Vector<ImageView> starIcons = new Vector<ImageView>();
	/**
	 * Holds the "theme|puzzle|difficulty" string from openBoard until the interstitial tag reaches
	 * onMessageHook, which passes it to the board as its "info" extra.
	 */
	private String boardInfo = null;
    /**
     * Dismissed and cleared in onDestroy when set.
     */
    private AlertDialog levelDialog=null;

    com.garnera.ads.NativeAdContainer nativeAds=null;
    /**
     * The three arrays are filled in applyLayout with index i for puzzle cell i (0..4).
     * refreshDifficulty writes through them, so they must be filled before any tab switch redraws
     * the cells.
     */
    private TextView[] puzzleScoreViews=new TextView[5];
    private ImageView[] puzzleIconViews=new ImageView[5];
    private TextView[] puzzleTimeViews=new TextView[5];

    /**
     * applyLayout appends the quick, easy, tough and champ puzzle strips in that order, and
     * updateProgressBars reads positions 0..3 as difficulties 0..3.
     */
    private Vector<LinearLayout>progressBars=new Vector<LinearLayout>();
    /**
     * Set in applyLayout before applyTabSelection runs. containerWidth is a quarter of the screen
     * width, and selectedExtra is how much the selected tab grows.
     */
    int containerWidth = 0,selectedExtra = 0,tabWidth=0, tabHeight=0;
    /**
     * Text sizes for the selected tab's status and level labels, chosen per TV or phone layout in
     * applyLayout.
     */
    float selectedTextSize = 0, selectedSubTextSize=0;
    /**
     * Layout params of the sliding tab background, taken in applyLayout. applyTabSelection moves
     * the background by changing their margins.
     */
    RelativeLayout.LayoutParams levelTabParams;
	private BannerAdManager bannerAdManager=null;
    com.garnera.ads.InterstitialAdManager interstitialHelper;
	/**
	 * Read from the session on every init. When true, every time cell shows "-" instead of the
	 * stored time.
	 */
	private boolean hideSpentTime;

    /**
     * selectedType is rewritten by applyTabSelection to the selected tab's upper-case name, which
     * the details text then uses. The locked strings are overwritten before each locked-tab
     * dialog.
     */
    String selectedType = "QUICK", lockedTitle="This level is LOCKED!", lockedMessage="To Unlock this level you need to get at least 2 stars in the previous level.";
    /**
     * Cleared by onRestart so that init after a restart skips billing, layout and ad loading,
     * leaving the views built by the first init.
     */
    private boolean shouldInit = true;

    /*****************************************************
    * Level Activity
    *****************************************************/
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The orientation is updated before setContentView so the chosen layout inflates for the
		// right orientation.
		super.onCreate(savedInstanceState);
        updateOrientation();

        //check if this is running on TV
        if (AppConfig.isTv){
            // On TV a separate layout is used. Its root is sized square to the screen width, the
            // banner ad strip is hidden, and two side containers for native ads are bound.
            setContentView(R.layout.activity_level_for_tv);

            View mainLayout = this.findViewById(R.id.activity_level_for_tv);
            ViewGroup.LayoutParams layoutParams = mainLayout.getLayoutParams();
            // Both dimensions take AppConfig.screenWidth. For example, a screen width of 1920
            // gives a 1920 by 1920 root.
            layoutParams.width = AppConfig.screenWidth;
            layoutParams.height = AppConfig.screenWidth;

            adTabContainer = (LinearLayout) this.findViewById(R.id.llevelAdTab);
            adTabContainer.setVisibility(View.GONE);
            puzzleLayout=(RelativeLayout) this.findViewById(R.id.rlLevelPuzzle);
            nativeAdLeft=(LinearLayout) this.findViewById(R.id.native_ad_layout_left);
            nativeAdRight=(LinearLayout) this.findViewById(R.id.native_ad_layout_right);
        }else{
            //for Non TV version, show regular layouts
            setContentView(R.layout.activity_level);

            // The phone layout keeps the banner strip visible, and loadAds attaches the banner
            // there later.
            adTabContainer = (LinearLayout) this.findViewById(R.id.llevelAdTab);
            adTabContainer.setVisibility(View.VISIBLE);
        }

		// The extra has the form "levelIndex|difficulty". The pipe is escaped because String.split
		// takes a regular expression, so "4|2" gives theme 4 on the tough tab.
		String info = getIntent().getStringExtra("info");
		if (info != null) {
			String[] parts = info.split("\\|");
			levelIndex = Integer.parseInt(parts[0]);
			difficulty = Integer.parseInt(parts[1]);
		}
		
		adTabLayout = (RelativeLayout) this.findViewById(R.id.rlevelADTab);
		levelInfoLayout = (LinearLayout) this.findViewById(R.id.llLevelInfo);
		headingLayout = (RelativeLayout) this.findViewById(R.id.rlHeading);
		// The heading and the back button share the click listener, and both lead to goBack in
		// onClick.
		headingLayout.setOnClickListener(this);
		backButton = (LinearLayout) this.findViewById(R.id.llBack);
		backButton.setOnClickListener(this);
		backIcon = (ImageView) this.findViewById(R.id.ivBack);
		levelNameText = (TextView) this.findViewById(R.id.tvLevel);
		progressText = (TextView) this.findViewById(R.id.tvLevelProgress);
        quickStatusText = (TextView) this.findViewById(R.id.tvStatusQuick);
        quickLevelText = (TextView) this.findViewById(R.id.tvLevelQuick);
        easyStatusText = (TextView) this.findViewById(R.id.tvStatusEasy);
        easyLevelText = (TextView) this.findViewById(R.id.tvLevelEasy);
        toughStatusText = (TextView) this.findViewById(R.id.tvStatusTough);
        toughLevelText = (TextView) this.findViewById(R.id.tvLevelTough);
        champStatusText = (TextView) this.findViewById(R.id.tvStatusChamp);
        champLevelText = (TextView) this.findViewById(R.id.tvLevelChamp);
        levelTabLayout =(RelativeLayout) this.findViewById(R.id.rlLevelTab);
        levelTabBgLayout =(RelativeLayout) this.findViewById(R.id.rlLevelTabBG);
        quickContainer = (LinearLayout) this.findViewById(R.id.llLevel1Container);
		quickIcon = (ImageView) this.findViewById(R.id.ivQuick);
		quickContainer.setOnClickListener(this);
		// Each tab icon is added right after it is bound, which keeps starIcons in difficulty
		// order 0..3.
		starIcons.add(quickIcon);
		quickPuzzles = (LinearLayout) this.findViewById(R.id.llLevel1Puzzle);
		
		easyContainer = (LinearLayout) this.findViewById(R.id.llLevel2Container);
		easyIcon = (ImageView) this.findViewById(R.id.ivEasy);
		easyContainer.setOnClickListener(this);
		starIcons.add(easyIcon);
		easyPuzzles = (LinearLayout) this.findViewById(R.id.llLevel2Puzzle);
		
		toughContainer = (LinearLayout) this.findViewById(R.id.llLevel3Container);
		toughIcon = (ImageView) this.findViewById(R.id.ivTough);
		toughContainer.setOnClickListener(this);
		starIcons.add(toughIcon);
		toughPuzzles = (LinearLayout) this.findViewById(R.id.llLevel3Puzzle);

		champContainer = (LinearLayout) this.findViewById(R.id.llLevel4Container);
		champIcon = (ImageView) this.findViewById(R.id.ivChamp);
		champContainer.setOnClickListener(this);
		starIcons.add(champIcon);
		champPuzzles = (LinearLayout) this.findViewById(R.id.llLevel4Puzzle);
		
		// The five puzzle buttons open puzzles 1..5 of the selected difficulty through onClick.
		puzzleButton1 = (LinearLayout) this.findViewById(R.id.llLevelPuzzle1);
		puzzleButton1.setOnClickListener(this);
		puzzleButton2 = (LinearLayout) this.findViewById(R.id.llLevelPuzzle2);
		puzzleButton2.setOnClickListener(this);
		puzzleButton3 = (LinearLayout) this.findViewById(R.id.llLevelPuzzle3);
		puzzleButton3.setOnClickListener(this);
		puzzleButton4 = (LinearLayout) this.findViewById(R.id.llLevelPuzzle4);
		puzzleButton4.setOnClickListener(this);
		puzzleButton5 = (LinearLayout) this.findViewById(R.id.llLevelPuzzle5);
		puzzleButton5.setOnClickListener(this);
		
		detailsPanel = (LinearLayout) this.findViewById(R.id.llLevelDetails);
		detailsIcon = (ImageView) this.findViewById(R.id.ivLevelDetails);
        detailsCloseIcon = (ImageView) this.findViewById(R.id.ivLevelDetailsClose);
        // The open and close icons of the details panel also rewire D-pad focus in onClick.
        detailsIcon.setOnClickListener(this);
        detailsCloseIcon.setOnClickListener(this);
		detailsLayout = (RelativeLayout) this.findViewById(R.id.rlLevelDetails);
		detailsText = (TextView) this.findViewById(R.id.tvLevelDetails);
				
		puzzleDetailText1 = (TextView) this.findViewById(R.id.tvLevelPuzzle1);
		puzzleDetailText2 = (TextView) this.findViewById(R.id.tvLevelPuzzle2);
		puzzleDetailText3 = (TextView) this.findViewById(R.id.tvLevelPuzzle3);
		puzzleDetailText4 = (TextView) this.findViewById(R.id.tvLevelPuzzle4);
		puzzleDetailText5 = (TextView) this.findViewById(R.id.tvLevelPuzzle5);

        puzzleScoreText1 = (TextView) this.findViewById(R.id.tvP1Score);
        puzzleScoreText2 = (TextView) this.findViewById(R.id.tvP2Score);
        puzzleScoreText3 = (TextView) this.findViewById(R.id.tvP3Score);
        puzzleScoreText4 = (TextView) this.findViewById(R.id.tvP4Score);
        puzzleScoreText5 = (TextView) this.findViewById(R.id.tvP5Score);

        puzzleTimeText1 = (TextView) this.findViewById(R.id.tvP1SpentTime);
        puzzleTimeText2 = (TextView) this.findViewById(R.id.tvP2SpentTime);
        puzzleTimeText3 = (TextView) this.findViewById(R.id.tvP3SpentTime);
        puzzleTimeText4 = (TextView) this.findViewById(R.id.tvP4SpentTime);
        puzzleTimeText5 = (TextView) this.findViewById(R.id.tvP5SpentTime);

        levelScoreText = (TextView) this.findViewById(R.id.tvLevelScore);
        starIcon=(ImageView)  this.findViewById(R.id.ivLevelStar);

        puzzleIcon1=(ImageView)  this.findViewById(R.id.ivLevelPuzzle1);
        puzzleIcon2=(ImageView)  this.findViewById(R.id.ivLevelPuzzle2);
        puzzleIcon3=(ImageView)  this.findViewById(R.id.ivLevelPuzzle3);
        puzzleIcon4=(ImageView)  this.findViewById(R.id.ivLevelPuzzle4);
        puzzleIcon5=(ImageView)  this.findViewById(R.id.ivLevelPuzzle5);

        shareButton = (LinearLayout) this.findViewById(R.id.llLevelShare);
        shareButton.setOnClickListener(this);
        // The share button starts hidden, and updateFooter shows it only at two or more stars.
        shareButton.setVisibility(View.GONE);

        footerTab1=(RelativeLayout) this.findViewById(R.id.rlFooterTab1);
        footerTab2=(LinearLayout) this.findViewById(R.id.llFooterTab2);
        starInfoText=(TextView) this.findViewById(R.id.tvLevelStarInfo);
        mainContainer=(RelativeLayout) this.findViewById(R.id.levelMAinContainer);
        quickTabLayout=(RelativeLayout) this.findViewById(R.id.rlQuick);
        easyTabLayout=(RelativeLayout) this.findViewById(R.id.rlEasy);
        toughTabLayout=(RelativeLayout) this.findViewById(R.id.rlTough);
        champTabLayout=(RelativeLayout) this.findViewById(R.id.rlChamp);
        shareContainer= (RelativeLayout) findViewById(R.id.rlLevelShare);

        // The shared interstitial helper is taken here, and goBack and openBoard use it to show an
        // ad before navigating.
        interstitialHelper = com.garnera.ads.InterstitialAdManager.getInstance(this);
        // Initial focus goes to the quick tab so D-pad navigation has a starting point.
        quickContainer.requestFocus();

        bannerAdManager = BannerAdManager.getInstance(this);
    }

    /*****************************************************
    * Apply layout styles to UI
    *****************************************************/
    private void applyLayout(){
		// The Thread object is passed to runOnUiThread only as a Runnable and is never started, so
		// the body runs on the UI thread. The first try guards the basic sizing: if it throws, the
		// app restarts and the rest of the layout is skipped.
		runOnUiThread(new Thread() {
			public void run() {
                try {
                    backIcon.getLayoutParams().width = scaleWidth(32);
                    backIcon.getLayoutParams().height = scaleWidth(32);

                    levelNameText.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleTextSize(18));

                    // The bold typeface is applied only when user progress is loaded, and
                    // otherwise the layout's font stays.
                    if (appStorage.getUserProgress() != null) {
                        levelNameText.setTypeface(appStorage.getUserProgress().boldTypeface);
                    }
                }catch(Exception e){
                    logException(e);
                    restartApp();
                    return;
                }

                try {
                    int buttonSize = 0, puzzleWidth = 0, puzzleHeight=0;

                    // "***" is the fallback when the theme lookup throws. The name is then given
                    // an upper-case first letter and lower-case rest and cut to 20 characters, so
                    // "ANIMALS" becomes "Animals".
                    String levelName = "***";
                    try {
                        levelName = appStorage.getPuzzleGroups().get(levelIndex).name.toUpperCase();
                    } catch (Exception ex) {
                    }
                    levelName=levelName.substring(0,1).toUpperCase()+levelName.substring(1).toLowerCase();
                    levelNameText.setText(levelName.substring(0, (levelName.length()>20?20:levelName.length())));

                    // TV and phone use different sizes for the tab strip, puzzle buttons, back
                    // button and selected-tab growth. The selected sizes are stored in fields
                    // because applyTabSelection reads them on every tab switch.
                    if (AppConfig.isTv){
                        levelTabLayout.getLayoutParams().height = scaleWidth(75);
                        shareContainer.getLayoutParams().height = scaleWidth(22);

                        puzzleWidth = scaleWidth(84);
                        puzzleHeight = scaleWidth(76);
                        puzzleLayout.setPadding(scaleWidth(16), scaleHeight(4), scaleWidth(16), scaleHeight(4));
                        buttonSize=scaleHeight(35);
                        levelInfoLayout.setPadding(scaleWidth(2), scaleHeight(2), scaleWidth(2), 0);
                        selectedExtra = scaleWidth(5);
                        selectedTextSize = scaleTextSize(12);
                        selectedSubTextSize = scaleTextSize(13);
                    }else{
                        levelTabLayout.getLayoutParams().height = scaleWidth(110);
                        levelInfoLayout.setPadding(scaleWidth(7), scaleHeight(7), scaleWidth(7), scaleHeight(7));
                        puzzleWidth = scaleWidth(105);
                        puzzleHeight = scaleWidth(95);
                        buttonSize = scaleHeight(45);
                        selectedExtra = scaleWidth(12);
                        selectedTextSize = scaleTextSize(13);
                        selectedSubTextSize = scaleTextSize(16);
                    }
                    backButton.getLayoutParams().width = buttonSize;
                    backButton.getLayoutParams().height = buttonSize;

                    puzzleButton1.getLayoutParams().width = puzzleWidth;
                    puzzleButton1.getLayoutParams().height = puzzleHeight;
                    puzzleButton2.getLayoutParams().width = puzzleWidth;
                    puzzleButton2.getLayoutParams().height = puzzleHeight;
                    puzzleButton3.getLayoutParams().width = puzzleWidth;
                    puzzleButton3.getLayoutParams().height = puzzleHeight;
                    puzzleButton4.getLayoutParams().width = puzzleWidth;
                    puzzleButton4.getLayoutParams().height = puzzleHeight;
                    puzzleButton5.getLayoutParams().width = puzzleWidth;
                    puzzleButton5.getLayoutParams().height = puzzleHeight;

                    // Base size of an unselected tab. The selected tab adds selectedExtra to the
                    // width and half of it to the height.
                    tabWidth=scaleWidth(60);
                    tabHeight=scaleWidth(30);

                    // The strips are appended in difficulty order, and updateProgressBars indexes
                    // them 0..3 right after.
                    progressBars.add(quickPuzzles);
                    progressBars.add(easyPuzzles);
                    progressBars.add(toughPuzzles);
                    progressBars.add(champPuzzles);

                    updateProgressBars();

                    // Each tab takes a quarter of the screen width. Easy is pushed right by one
                    // quarter with a left margin, and tough is held one quarter from its side with
                    // a right margin. On a 1080 wide screen each tab is 270 pixels.
                    containerWidth = AppConfig.screenWidth / 4;
                    quickContainer.getLayoutParams().width = containerWidth;
                    champContainer.getLayoutParams().width = containerWidth;
                    RelativeLayout.LayoutParams easyParams = (RelativeLayout.LayoutParams) easyContainer.getLayoutParams();
                    easyParams.width = containerWidth;
                    easyParams.setMargins(containerWidth, 0, 0, 0);
                    easyContainer.setLayoutParams(easyParams);
                    RelativeLayout.LayoutParams toughParams = (RelativeLayout.LayoutParams) toughContainer.getLayoutParams();
                    // The assignment inside the call sets the width to containerWidth and then
                    // passes the same value as the right margin.
                    toughParams.setMargins(0, 0, toughParams.width = containerWidth, 0);
                    toughContainer.setLayoutParams(toughParams);
                    levelTabParams = (RelativeLayout.LayoutParams) levelTabBgLayout.getLayoutParams();
                    // The tab background is 60 scaled units wider than a tab so it overhangs the
                    // selected tab, and applyTabSelection places it with a left margin.
                    levelTabParams.width=containerWidth + scaleWidth(60);

                    // This must run before the details text is built, because it sets selectedType
                    // for the current difficulty.
                    applyTabSelection(difficulty);

                    if (appStorage.getUserProgress() != null) {
                        detailsText.setTypeface(appStorage.getUserProgress().typeface);
                    }

                    // Italian and French take the localized difficulty name from resources. The
                    // English branch prints selectedType directly. The unlock hint is added only
                    // below champ (difficulty < 3), since champ has no next level.
                    if (session.getLanguage2().equalsIgnoreCase("it")) {
                        String levelType = "***";
                        if (selectedType.equalsIgnoreCase("QUICK")) {
                            levelType = getResources().getString(R.string.quick);
                        } else if (selectedType.equalsIgnoreCase("EASY")) {
                            levelType = getResources().getString(R.string.easy);
                        } else if (selectedType.equalsIgnoreCase("TOUGH")) {
                            levelType = getResources().getString(R.string.tough);
                        } else {
                            levelType = getResources().getString(R.string.champ);
                        }

                        detailsText.setText(Html.fromHtml("Risolvi i puzzle per completare &apos;<b>" + levelType.toUpperCase() + "</b>&apos;" +
                                "<br>Guadagna almeno 2 stelle" + (difficulty < 3 ? " per sbloccare il livello successivo!" : ".")));
                    } else if (session.getLanguage2().equalsIgnoreCase("fr")) {

                        String levelType = "***";
                        if (selectedType.equalsIgnoreCase("QUICK")) {
                            levelType = getResources().getString(R.string.quick);
                        } else if (selectedType.equalsIgnoreCase("EASY")) {
                            levelType = getResources().getString(R.string.easy);
                        } else if (selectedType.equalsIgnoreCase("TOUGH")) {
                            levelType = getResources().getString(R.string.tough);
                        } else {
                            levelType = getResources().getString(R.string.champ);
                        }

                        detailsText.setText(Html.fromHtml("Résolvez des énigmes pour compléter &apos;<b>" + levelType.toUpperCase() + "</b>&apos;" +
                                "<br>Gagner au moins 2 étoiles" + (difficulty < 3 ? " pour débloquer le niveau suivant!" : ".")));
                    } else {
                        detailsText.setText(Html.fromHtml("Solve puzzles to complete &apos;<b>" + selectedType.toUpperCase() + "</b>&apos;" +
                                "<br>Earn at least 2 stars" + (difficulty < 3 ? " to unlock the next level!" : ".")));
                    }
                    detailsText.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleTextSize(14));

                    // Cells are 0-based (0..4) here, while openBoard passes 1-based puzzle numbers
                    // (1..5).
                    puzzleScoreText1.setText(appStorage.getGameStore().formatCellScore(levelIndex, difficulty, 0));
                    puzzleScoreText2.setText(appStorage.getGameStore().formatCellScore(levelIndex, difficulty, 1));
                    puzzleScoreText3.setText(appStorage.getGameStore().formatCellScore(levelIndex, difficulty, 2));
                    puzzleScoreText4.setText(appStorage.getGameStore().formatCellScore(levelIndex, difficulty, 3));
                    puzzleScoreText5.setText(appStorage.getGameStore().formatCellScore(levelIndex, difficulty, 4));

                    puzzleScoreViews[0] = puzzleScoreText1;
                    puzzleScoreViews[1] = puzzleScoreText2;
                    puzzleScoreViews[2] = puzzleScoreText3;
                    puzzleScoreViews[3] = puzzleScoreText4;
                    puzzleScoreViews[4] = puzzleScoreText5;

                    puzzleIcon1.getLayoutParams().width = scaleWidth(20);
                    puzzleIcon1.getLayoutParams().height = scaleWidth(20);
                    puzzleIcon2.getLayoutParams().width = scaleWidth(20);
                    puzzleIcon2.getLayoutParams().height = scaleWidth(20);
                    puzzleIcon3.getLayoutParams().width = scaleWidth(20);
                    puzzleIcon3.getLayoutParams().height = scaleWidth(20);
                    puzzleIcon4.getLayoutParams().width = scaleWidth(20);
                    puzzleIcon4.getLayoutParams().height = scaleWidth(20);
                    puzzleIcon5.getLayoutParams().width = scaleWidth(20);
                    puzzleIcon5.getLayoutParams().height = scaleWidth(20);

                    puzzleIconViews[0] = puzzleIcon1;
                    puzzleIconViews[1] = puzzleIcon2;
                    puzzleIconViews[2] = puzzleIcon3;
                    puzzleIconViews[3] = puzzleIcon4;
                    puzzleIconViews[4] = puzzleIcon5;

                    //puzzle completed
                    for (int i = 0; i < 5; i++) {
                        // This only sets the completed icon and never clears it, which is enough
                        // on a fresh layout; refreshDifficulty also clears it when switching tabs.
                        if (appStorage.getPuzzleGroups().size() > 0) {
                            // The size check avoids indexing an empty theme list, and the flag is
                            // read from the in-memory theme.
                            if (appStorage.getPuzzleGroups().get(levelIndex).levels[difficulty].puzzles[i].solved) {
                                puzzleIconViews[i].setBackgroundResource(R.drawable.ic_puzzle_completed);
                            }
                        }
                    }

                    // When hideSpentTime is set, "-" replaces every time and the stored time is
                    // not formatted.
                    puzzleTimeText1.setText(hideSpentTime ? "-" : appStorage.getGameStore().formatCellTime(levelIndex, difficulty, 0));
                    puzzleTimeText2.setText(hideSpentTime ? "-" : appStorage.getGameStore().formatCellTime(levelIndex, difficulty, 1));
                    puzzleTimeText3.setText(hideSpentTime ? "-" : appStorage.getGameStore().formatCellTime(levelIndex, difficulty, 2));
                    puzzleTimeText4.setText(hideSpentTime ? "-" : appStorage.getGameStore().formatCellTime(levelIndex, difficulty, 3));
                    puzzleTimeText5.setText(hideSpentTime ? "-" : appStorage.getGameStore().formatCellTime(levelIndex, difficulty, 4));

                    puzzleTimeViews[0] = puzzleTimeText1;
                    puzzleTimeViews[1] = puzzleTimeText2;
                    puzzleTimeViews[2] = puzzleTimeText3;
                    puzzleTimeViews[3] = puzzleTimeText4;
                    puzzleTimeViews[4] = puzzleTimeText5;

                    // Both footers are hidden first, and updateFooter then shows the one that fits
                    // the lock state and score.
                    footerTab1.setVisibility(View.GONE);
                    footerTab2.setVisibility(View.GONE);

                    // false uses the percent cached on the theme. The database reload is left for
                    // the return from the board.
                    updateProgress(false);
                    updateFooter();
                }catch(Exception e){
                    logException(e);
                    restartApp();
                }
			}
		});
	}

    /*********************************************************************
     * Method: getStarCount()
     * Desc: Get total stars earned in current puzzle level
     * Returns: int
     ********************************************************************/
    private int getStarCount(){
        // Stars come from the sum of the five cell scores of this theme and difficulty.
        // 150000..279999 gives one star, 280000..449999 two, and 450000 or more three, so 300000
        // gives two and 149999 gives none.
        int totalScore = appStorage.getGameStore().sumCellScores(levelIndex,difficulty);

        int starCount=0;
        if (totalScore>=150000 && totalScore<280000){
            starCount=1;
        }else if (totalScore>=280000 && totalScore<450000){
            starCount=2;
        }else if (totalScore>=450000){
            starCount=3;
        }

        return starCount;
    }

    /*********************************************************************
     * Method: getStarLabel()
     * Desc: Get the label of the level unlocked by the current score
     * Returns: String
     ********************************************************************/
    private String getStarLabel(){
        // A label is set only at 280000 or more, the two-star bound. It names the tab that two
        // stars open, easy after quick and so on, or "Level Completed" on champ. Below that bound
        // it stays "none", and shareLevel passes it on unchanged.
        int totalScore = appStorage.getGameStore().sumCellScores(levelIndex,difficulty);

        String starlabel="none";
        if (totalScore>=280000){
            if (difficulty==0){
                starlabel="Easy";
            }else if (difficulty==1){
                starlabel="Tough";
            }else if (difficulty==2){
                starlabel="Champ";
            }else if (difficulty==3){
                starlabel="Level Completed";
            }
        }
        return starlabel;
    }

    /*********************************************************************
     * Method: goBack()
     * Desc: Show an interstitial ad before leaving this screen
     * Returns: Void
     ********************************************************************/
    private void goBack(){
        // skipPause is set before the ad shows. Leaving only happens when the "goBackScreen" tag
        // reaches onMessageHook, which then finishes the activity.
        AppConfig.skipPause=true;
        // The helper is fetched again from getInstance only when one is already held, and the ad
        // is shown only when the helper is non-null.
        if (interstitialHelper!=null) {
            interstitialHelper=InterstitialAdManager.getInstance(this);
        }
        if (interstitialHelper!=null) {
            interstitialHelper.showInterstitialAd("goBackScreen");
        }
    }

    /**
     * The puzzle's info is kept in boardInfo because the board starts later, when onMessageHook
     * gets "goGameBoardScreen" after the ad.
     */
    private void openBoard(String info){
        boardInfo=info;
        AppConfig.skipPause=true;
        if (interstitialHelper!=null) {
            interstitialHelper=InterstitialAdManager.getInstance(this);
        }
        if (interstitialHelper!=null) {
            interstitialHelper.showInterstitialAd("goGameBoardScreen");
        }
    }

    /*********************************************************************
     * Method: updateFooter()
     * Desc: Update and show appropriate footer panel based on completed stars
     * Returns: Void
     ********************************************************************/
    private void updateFooter(){
        try {
            // The lock flag of the selected difficulty chooses the footer. A locked level always
            // shows footerTab2, whatever its score.
            boolean locked = appStorage.getPuzzleGroups().get(levelIndex).levels[difficulty].locked;

            if (locked) {
                //locked level: hide the score footer panel
                footerTab1.setVisibility(View.GONE);
                footerTab2.setVisibility(View.VISIBLE);
            } else {
                //any other level
                int totalScore = appStorage.getGameStore().sumCellScores(levelIndex, difficulty);

                // Share is hidden first and shown again only in the two- and three-star branches,
                // so it never stays on after the score drops below 280000.
                shareButton.setVisibility(View.GONE);

                // The score is printed even when it falls in the no-star branch, where footerTab1
                // holding it is then hidden.
                levelScoreText.setText(totalScore + "");

                if (totalScore >= 150000 && totalScore < 280000) {
                    //one star
                    starIcon.setImageResource(R.drawable.ic_star_one_footer);
                    footerTab1.setVisibility(View.VISIBLE);
                    footerTab2.setVisibility(View.GONE);
                } else if (totalScore >= 280000 && totalScore < 450000) {
                    //two star
                    starIcon.setImageResource(R.drawable.ic_star_two_footer);
                    footerTab1.setVisibility(View.VISIBLE);
                    footerTab2.setVisibility(View.GONE);
                    shareButton.setVisibility(View.VISIBLE);
                } else if (totalScore >= 450000) {
                    //three star
                    starIcon.setImageResource(R.drawable.ic_star_three_footer);
                    footerTab1.setVisibility(View.VISIBLE);
                    footerTab2.setVisibility(View.GONE);

                    shareButton.setVisibility(View.VISIBLE);
                } else {
                    //no star
                    starIcon.setImageResource(0);
                    footerTab1.setVisibility(View.GONE);
                    footerTab2.setVisibility(View.VISIBLE);
                }
            }
        }catch(Exception e){
            // Any failure, such as an out-of-range theme index, restarts the app.
            restartApp();
        }
    }

    /*********************************************************************
	 * Method: updateProgress()
	 * Desc: Show the level progress percentage and the star icon of each difficulty mode
	 * Returns: Void
	********************************************************************/
	private void updateProgress(boolean reloadFromDB) {
        try {
		int percent = 0;

        // true asks the database for the theme's percent by its id. false uses the percent already
        // on the in-memory theme.
        if(reloadFromDB){
            percent=appStorage.getDbHelper().getPercent(appStorage.getPuzzleGroups().get(levelIndex).id);
        }else{
            percent=appStorage.getPuzzleGroups().get(levelIndex).percent;
        }

		progressText.setText(percent + "%");
		Theme theme = appStorage.getPuzzleGroups().get(levelIndex);
		// All four difficulties are redrawn, not just the selected one. Locked levels show the
		// lock icon whatever their score, and unlocked ones use the same 150000/280000/450000
		// bounds as getStarCount.
		for (int i = 0; i < 4; i++) {
			//check progress of each puzzle & show star
			if (theme.levels[i].locked) {
                //locked
				starIcons.get(i).setImageResource(R.drawable.img_puzzle_lock);
			} else {
                int totalScore = appStorage.getGameStore().sumCellScores(levelIndex, i);

                if (totalScore>=150000 && totalScore<280000){
                    //one star
                    starIcons.get(i).setImageResource(R.drawable.ic_star_one);
                } else if (totalScore >= 280000 && totalScore < 450000) {
                    //two star
                    starIcons.get(i).setImageResource(R.drawable.ic_star_two);
                } else if (totalScore >= 450000) {
                    //three star
                    starIcons.get(i).setImageResource(R.drawable.ic_star_three);
                } else {
                    //no star
					starIcons.get(i).setImageResource(0);
				}
			}
		}
        }catch (Exception e){
            restartApp();
        }
	}

	/*********************************************************************
	 * Method: applyTabSelection()
	 * Desc: Show appropriate tab based on difficulty level selection
	 * Returns: Void
	 ********************************************************************/
	private void applyTabSelection(int difficulty) {
        // Every tab is first reset to the unselected size, typeface, tab size and 0.5 alpha. The
        // chosen case then enlarges one tab, so a switch never leaves two tabs looking selected.
        quickStatusText.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleTextSize(10));
        quickLevelText.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleTextSize(10));
        easyStatusText.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleTextSize(10));
        easyLevelText.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleTextSize(10));
        toughStatusText.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleTextSize(10));
        toughLevelText.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleTextSize(10));
        champStatusText.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleTextSize(10));
        champLevelText.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleTextSize(10));

        // getUserProgress() is used here without the null check that applyLayout does elsewhere.
        quickLevelText.setTypeface(appStorage.getUserProgress().typeface);
        easyLevelText.setTypeface(appStorage.getUserProgress().typeface);
        toughLevelText.setTypeface(appStorage.getUserProgress().typeface);
        champLevelText.setTypeface(appStorage.getUserProgress().typeface);

        quickTabLayout.getLayoutParams().width=tabWidth;
        quickTabLayout.getLayoutParams().height=tabHeight;
        easyTabLayout.getLayoutParams().width=tabWidth;
        easyTabLayout.getLayoutParams().height=tabHeight;
        toughTabLayout.getLayoutParams().width=tabWidth;
        toughTabLayout.getLayoutParams().height=tabHeight;
        champTabLayout.getLayoutParams().width=tabWidth;
        champTabLayout.getLayoutParams().height=tabHeight;

        quickContainer.setAlpha(0.5f);
        easyContainer.setAlpha(0.5f);
        toughContainer.setAlpha(0.5f);
        champContainer.setAlpha(0.5f);

		// Each case moves the background by containerWidth times the difficulty, less 32 scaled
		// units. With containerWidth 270 and 32 units scaling to 32 pixels, tough gets a left
		// margin of 540 - 32 = 508. Each case also tints the five puzzle labels and sets
		// selectedType.
		switch (difficulty) {
        case 0:
            quickContainer.setAlpha(1f);

            // Quick is the first tab, so the negative margin shifts the background partly past the
            // left edge.
            levelTabParams.setMargins(-scaleWidth(32),0,0,0);
            quickStatusText.setTextSize(TypedValue.COMPLEX_UNIT_PX, selectedTextSize);
            quickLevelText.setTextSize(TypedValue.COMPLEX_UNIT_PX, selectedSubTextSize);
            quickLevelText.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD_ITALIC));
            quickLevelText.setIncludeFontPadding(false);
            quickTabLayout.getLayoutParams().width=tabWidth+selectedExtra;
            // Integer division halves selectedExtra for the height, so 12 adds 6 and 5 adds 2.
            quickTabLayout.getLayoutParams().height=tabHeight+selectedExtra/2;
            puzzleDetailText1.setBackgroundResource(R.drawable.level_puzzle_quick_bg);
            puzzleDetailText2.setBackgroundResource(R.drawable.level_puzzle_quick_bg);
            puzzleDetailText3.setBackgroundResource(R.drawable.level_puzzle_quick_bg);
            puzzleDetailText4.setBackgroundResource(R.drawable.level_puzzle_quick_bg);
            puzzleDetailText5.setBackgroundResource(R.drawable.level_puzzle_quick_bg);
            selectedType="QUICK";

			break;

        case 1:
            easyContainer.setAlpha(1f);

            levelTabParams.setMargins(containerWidth-scaleWidth(32), 0, 0, 0);
            easyStatusText.setTextSize(TypedValue.COMPLEX_UNIT_PX, selectedTextSize);
            easyLevelText.setTextSize(TypedValue.COMPLEX_UNIT_PX, selectedSubTextSize);
            easyLevelText.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD_ITALIC));
            easyLevelText.setIncludeFontPadding(false);
            easyTabLayout.getLayoutParams().width=tabWidth+selectedExtra;
            easyTabLayout.getLayoutParams().height=tabHeight+selectedExtra/2;
            puzzleDetailText1.setBackgroundResource(R.drawable.level_puzzle_easy_bg);
            puzzleDetailText2.setBackgroundResource(R.drawable.level_puzzle_easy_bg);
            puzzleDetailText3.setBackgroundResource(R.drawable.level_puzzle_easy_bg);
            puzzleDetailText4.setBackgroundResource(R.drawable.level_puzzle_easy_bg);
            puzzleDetailText5.setBackgroundResource(R.drawable.level_puzzle_easy_bg);
            selectedType="EASY";
			break;

        case 2:
            toughContainer.setAlpha(1f);

            levelTabParams.setMargins((containerWidth*2)-scaleWidth(32), 0, 0, 0);
            toughStatusText.setTextSize(TypedValue.COMPLEX_UNIT_PX, selectedTextSize);
            toughLevelText.setTextSize(TypedValue.COMPLEX_UNIT_PX, selectedSubTextSize);
            toughLevelText.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD_ITALIC));
            toughLevelText.setIncludeFontPadding(false);
            toughTabLayout.getLayoutParams().width=tabWidth+selectedExtra;
            toughTabLayout.getLayoutParams().height=tabHeight+selectedExtra/2;
            puzzleDetailText1.setBackgroundResource(R.drawable.level_puzzle_tough_bg);
            puzzleDetailText2.setBackgroundResource(R.drawable.level_puzzle_tough_bg);
            puzzleDetailText3.setBackgroundResource(R.drawable.level_puzzle_tough_bg);
            puzzleDetailText4.setBackgroundResource(R.drawable.level_puzzle_tough_bg);
            puzzleDetailText5.setBackgroundResource(R.drawable.level_puzzle_tough_bg);
            selectedType="TOUGH";
			break;

        case 3:
            champContainer.setAlpha(1f);

            // Champ is the last tab, so it also gets a negative right margin that lets the
            // background reach past the right edge.
            levelTabParams.setMargins((containerWidth*3)-scaleWidth(32), 0, -scaleWidth(32), 0);
            champStatusText.setTextSize(TypedValue.COMPLEX_UNIT_PX, selectedTextSize);
            champLevelText.setTextSize(TypedValue.COMPLEX_UNIT_PX, selectedSubTextSize);
            champLevelText.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD_ITALIC));
            champLevelText.setIncludeFontPadding(false);
            champTabLayout.getLayoutParams().width=tabWidth+selectedExtra;
            champTabLayout.getLayoutParams().height=tabHeight+selectedExtra/2;
            puzzleDetailText1.setBackgroundResource(R.drawable.level_puzzle_champ_bg);
            puzzleDetailText2.setBackgroundResource(R.drawable.level_puzzle_champ_bg);
            puzzleDetailText3.setBackgroundResource(R.drawable.level_puzzle_champ_bg);
            puzzleDetailText4.setBackgroundResource(R.drawable.level_puzzle_champ_bg);
            puzzleDetailText5.setBackgroundResource(R.drawable.level_puzzle_champ_bg);
            selectedType="CHAMP";
			break;

		}
	}

	/*********************************************************************
	 * Method: loadAds()
	 * Desc: Load and show the banner ad, or the native ads on TV
	 * Returns: Void
	 ********************************************************************/
	private void loadAds() {

        // Phones get one banner in adTabContainer, and TV gets two native ads in the side
        // containers bound in onCreate.
        if (!AppConfig.isTv){
            if (bannerAdManager==null) {
                // The banner manager is fetched again when it was cleared, then attached to the
                // strip before the space is measured.
                bannerAdManager =  BannerAdManager.getInstance(this);
            }

            bannerAdManager.attachToContainer(adTabContainer);
            measureAdHeight();
        }else{
            // A new native ad holder is made on each load, and onDestroyHook destroys the latest
            // one.
            nativeAds = new NativeAdContainer(this);
            nativeAds.loadNativeAd(nativeAdLeft,getResources().getString(R.string.native_left_ad_unit_id));
            nativeAds.loadNativeAd(nativeAdRight,getResources().getString(R.string.native_right_ad_unit_id));
        }
	}

    /*********************************************************************
	 * Method: measureAdHeight()
	 * Desc: Measure the main container to compute the ad bottom margin
	 * Returns: Void
	 ********************************************************************/
	private void measureAdHeight(){
		try{
			// WRAP_CONTENT is passed as both measure arguments to get the container's height.
			mainContainer.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // The margin is the screen height minus the container height plus 10. For example,
            // 1920 - 1700 + 10 gives 230.
            adBottomMargin=AppConfig.screenHeight-mainContainer.getMeasuredHeight()+10;
		}catch(Exception e){
			adBottomMargin=0;
		}
	}

    /*********************************************************************
     * Method: maybeLoadAds()
     * Desc: Load ads if they are enabled, not removed and no purchase is pending
     * Returns: Void
     *******************************************************************/
	private void maybeLoadAds() {
        // Ads load only when all three hold: the network is up, ads are not removed and no
        // purchase is pending.
        if (PrefsHelper.isNetworkAvailable(getBaseContext())) {
            if (!AppConfig.adsRemoved) {
                if (!AppConfig.purchasePending) {
                    loadAds();
                }
            }
        }
	}

    /*********************************************************************
     * Method: updateProgressBars()
     * Desc: Update progress bars based on difficulty level
     * Returns: Void
     *******************************************************************/
    private void updateProgressBars(){
        try {
            LinearLayout progressPart;
            LinearLayout.LayoutParams partParams;
            boolean isCompleted = false;
            String completedText = "Completed", inProgressText = "In-Progress";

            // Each of the four strips is emptied and rebuilt from five new segments, one per
            // puzzle. isCompleted starts true and becomes false at the first unsolved puzzle, so
            // "Completed" needs all five solved.
            for (int i = 0; i < 4; i++) {
                progressBars.get(i).removeAllViews();
                isCompleted = true;

                for (int j = 0; j < 5; j++) {
                    progressPart = new LinearLayout(this);
                    // Segments of the selected difficulty are wider (8 scaled units plus a 6 pixel
                    // gap) than the others (7 units plus 4), so updateProgressBars has to run
                    // again after difficulty changes.
                    if (i == difficulty) {
                        partParams = new LinearLayout.LayoutParams(scaleWidth(8), scaleWidth(1));
                        partParams.setMargins(0, 0, 6, 0);
                    } else {
                        partParams = new LinearLayout.LayoutParams(scaleWidth(7), scaleWidth(1));
                        partParams.setMargins(0, 0, 4, 0);
                    }
                    progressPart.setLayoutParams(partParams);

                    if (appStorage.getPuzzleGroups().get(levelIndex).levels[i].puzzles[j].solved) {
                        // Solved segments take their difficulty's color, and unsolved ones are
                        // grey for every difficulty.
                        if (i == 0) {
                            progressPart.setBackgroundColor(Color.parseColor("#12ae8f"));
                        } else if (i == 1) {
                            progressPart.setBackgroundColor(Color.parseColor("#298CCF"));
                        } else if (i == 2) {
                            progressPart.setBackgroundColor(Color.parseColor("#e08f10"));
                        } else if (i == 3) {
                            progressPart.setBackgroundColor(Color.parseColor("#d33d2e"));
                        }

                    } else {
                        progressPart.setBackgroundColor(Color.rgb(204, 204, 204));
                        isCompleted = false;
                    }

                    progressBars.get(i).addView(progressPart);
                }

                // "Locked" wins over the completion text, so a locked difficulty never shows
                // "Completed" or "In-Progress".
                if (i == 0) {
                    if (appStorage.getPuzzleGroups().get(levelIndex).levels[i].locked) {
                        quickStatusText.setText("Locked");
                    } else {
                        quickStatusText.setText(isCompleted ? completedText : inProgressText);
                    }
                } else if (i == 1) {
                    if (appStorage.getPuzzleGroups().get(levelIndex).levels[i].locked) {
                        easyStatusText.setText("Locked");
                    } else {
                        easyStatusText.setText(isCompleted ? completedText : inProgressText);
                    }
                } else if (i == 2) {
                    if (appStorage.getPuzzleGroups().get(levelIndex).levels[i].locked) {
                        toughStatusText.setText("Locked");
                    } else {
                        toughStatusText.setText(isCompleted ? completedText : inProgressText);
                    }
                } else {
                    if (appStorage.getPuzzleGroups().get(levelIndex).levels[i].locked) {
                        champStatusText.setText("Locked");
                    } else {
                        champStatusText.setText(isCompleted ? completedText : inProgressText);
                    }
                }
            }
        }catch (Exception e){ }
    }

    /**
     * One BillingManager is created and kept in appStorage for the app. Each call points it at
     * this activity and replaces its callback, so purchase results come here while this screen is
     * active.
     */
    private void setupBilling(){
        try {
            if (appStorage.getBillingManager() == null) {
                appStorage.setBillingManager(new BillingManager(this));
            }
            appStorage.getBillingManager().setActivity(this);
            appStorage.getBillingManager().setListener(new BillingManager.PurchaseCallback() {
                @Override
                public void onSuccess(String purchaseId) {
                    // Only the level-unlock product is handled. After the purchase is confirmed
                    // through isLevelPurchased, the app restarts from its launch intent with
                    // CLEAR_TOP so the unlocked levels are read again.
                    if (purchaseId.equalsIgnoreCase("wordsearch_unlock_levels")) {
                        AppConfig.levelPurchased=isLevelPurchased();

                        if (AppConfig.levelPurchased) {
                            Context context = getBaseContext();
                            Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                        }
                    }
                }

                @Override
                public void onFailure() {
                    // A failed purchase only shows the network error dialog and leaves the
                    // purchase state unchanged.
                    showNetworkErrorDialog();
                }
            });
        }catch(Exception e){
            logException(e);
        }
    }


    /**
     * Redraws the five cells for shownDifficulty on the UI thread. Unlike applyLayout, it clears
     * the completion icon of unsolved cells.
     */
    private void refreshDifficulty(final int shownDifficulty){
        try {
            runOnUiThread(new Thread() {
                public void run() {
                    // Cells 0..4 of the difficulty are shown, and the completed icon is cleared for
                    // unfinished cells so leftovers from the previous tab do not remain.
                    for (int i = 0; i < 5; i++) {
                        // Scores and times are formatted by the game store for cell i of the shown
                        // difficulty, and hideSpentTime still replaces the time with "-".
                        puzzleScoreViews[i].setText(appStorage.getGameStore().formatCellScore(levelIndex, shownDifficulty, i));
                        if (hideSpentTime) {
                            puzzleTimeViews[i].setText("-");
                        } else {
                            puzzleTimeViews[i].setText(appStorage.getGameStore().formatCellTime(levelIndex, shownDifficulty, i));
                        }


                        if (appStorage.getPuzzleGroups().get(levelIndex).levels[shownDifficulty].puzzles[i].solved) {
                            puzzleIconViews[i].setBackgroundResource(R.drawable.ic_puzzle_completed);
                        } else {
                            puzzleIconViews[i].setBackgroundResource(0);
                        }
                    }
                }
            });
        }catch(Exception e){
            restartApp();
        }
    }

    /**
     * The unlock is written to the database by the theme's id, with lock value 0, and then to the
     * in-memory theme, so both agree before the redraw reads the flag.
     */
    private void unlockLevel(final int themeIndex, final int unlockedDifficulty){
        int themeId=appStorage.getPuzzleGroups().get(themeIndex).id;
        appStorage.getDbHelper().setLevelLock(themeId, unlockedDifficulty, 0);
        appStorage.getPuzzleGroups().get(themeIndex).levels[unlockedDifficulty].locked=false;

        // The redraw uses the difficulty field, the selected tab, not unlockedDifficulty. The
        // unlocked tab's lock icon is replaced through updateProgress, which covers all four
        // difficulties.
        refreshDifficulty(difficulty);
        updateProgressBars();
        updateProgress(false);
        updateFooter();
    }

	/*********************************************************************
	 * Method: Hook methods
	 * Desc: Lifecycle and base activity hook overrides
	 * Returns: Overriden Values
	********************************************************************/
	@Override
	protected void onResume() {
		super.onResume();
		// The title is set on every resume, not just on create.
		onTitleHook("Puzzles");
        if (!AppConfig.adsRemoved) {
            AdsStatusChecker adsStatus = new AdsStatusChecker(this);
        }
        Resources res = getResources();
        DisplayMetrics metrics = res.getDisplayMetrics();
        // The current configuration and display metrics are applied to the resources again on each
        // resume.
        res.updateConfiguration(res.getConfiguration(), metrics);
	}

    @Override
    protected void onRestart(){
        super.onRestart();
        // onRestart runs before onResume, so the flag is already false when init runs on that
        // return.
        shouldInit = false;
    }

    @Override
    public void init(){
        // The timer setting is read before the shouldInit check, so it refreshes even when the
        // rest of init is skipped.
        hideSpentTime = session.isDisableTimer();
        if (shouldInit) {
            // Billing is bound first so purchase callbacks are in place before the layout and ads
            // load.
            setupBilling();

            // Without a database helper the screen cannot read levels, so the splash screen is
            // opened instead of building the layout.
            if (appStorage.getDbHelper() == null) {
                openSplashScreen();
            } else {
                // The game store must exist before applyLayout, which formats cell scores and
                // times through it.
                if (appStorage.getGameStore() == null) {
                    appStorage.setGameStore(new GameStats(this));
                }

                applyLayout();

                maybeLoadAds();
            }
        }
    }

    @Override
	public void showAds() {
		refreshNeeded=true;
		// Old ad views are removed before loading again, so reloading does not stack a second
		// banner in the strip.
		adTabContainer.removeAllViews();
		maybeLoadAds();
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}

    @Override
	public void onMessageHook(String message) {
		// Tags come from goBack and openBoard through the interstitial. "goBackScreen" finishes
		// with a slide to the right, and "goGameBoardScreen" starts the board.
		switch (message) {
		case "goBackScreen":
			finish();
			overridePendingTransition(R.anim.slideinfromleft,R.anim.slideouttoright);
			break;
        case "goGameBoardScreen":
            AppConfig.skipPause=true;

			// AppConfig.gameClass is set to BoardActivity before the intent is built from it.
			AppConfig.gameClass=BoardActivity.class;

            //start activity
            pendingIntent = new Intent(LevelActivity.this, AppConfig.gameClass);
            // REORDER_TO_FRONT brings an existing board activity forward instead of adding
            // another, and NO_ANIMATION suppresses the default transition so the slide below runs.
            pendingIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            pendingIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

            pendingIntent.putExtra("info", boardInfo);

            // Request code 10003 is matched in onActivityResult, which redraws progress when the
            // board returns.
            startActivityForResult(pendingIntent,10003);

            overridePendingTransition(R.anim.slideinfromright,R.anim.slideouttoleft);
            break;
		}
	}
	
	@Override
	public void restartApp() {
		// Restarts from the package's launch intent with CLEAR_TOP. applyLayout, updateFooter,
		// updateProgress and refreshDifficulty call it on failure.
		Context context = getBaseContext();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
	}

	@Override
	public void onKeyHook(int keyCode, KeyEvent event) {
		// The back key goes through goBack, so leaving shows an interstitial first and finishes
		// only on the "goBackScreen" tag.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			goBack();
		}
	}
	
	@Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
        // Returning from the board reloads the percent from the database with true, because the
        // board may have changed scores and solved flags.
        case 10003:
            refreshDifficulty(difficulty);
            updateProgressBars();
			updateProgress(true);
            updateFooter();
            break;

        // Results with this request code are forwarded to the Facebook callback manager to finish
        // a login started by connectFacebook.
        case 64206:
            FacebookHandler.getInstance(this).getCallbackManager().onActivityResult(requestCode, resultCode, data);
            break;
        }
    }
	
	@Override
	public void onAdFreeGranted() {
	}

	@Override
	public void onClick(View v) {
        try {
            // The click sound plays for every click, before the view is identified.
            session.playSound(AppConfig.clickSound);
            switch (v.getId()) {
                case R.id.rlHeading:
                    goBack();
                    break;

                case R.id.llBack:
                    goBack();
                    break;

                // Quick has no lock check. For every tab, difficulty is set before the redraw
                // calls, since updateProgressBars and updateFooter read the field and not the
                // argument.
                case R.id.llLevel1Container:
                    difficulty = 0;
                    applyTabSelection(0);
                    updateProgressBars();
                    showDescription("Quick", true);
                    refreshDifficulty(0);
                    updateFooter();
                    break;

                case R.id.llLevel2Container:
                    // A locked tab keeps the current difficulty and shows the locked dialog for
                    // difficulty 1 of this theme. The dialog is skipped while the activity is
                    // finishing.
                    if (appStorage.getPuzzleGroups().get(levelIndex).levels[1].locked) {
                        lockedTitle="Level EASY is locked!";
                        lockedMessage="To unlock, you need to earn at least 2 stars in the previous level.";

                        if (!isFinishing()) {
                            showLockedLevelDialog(lockedTitle, lockedMessage, 1, levelIndex);
                        }
                    } else {
                        difficulty = 1;
                        applyTabSelection(1);
                        updateProgressBars();
                        showDescription("Easy", true);
                        refreshDifficulty(1);
                        updateFooter();
                    }
                    break;

                case R.id.llLevel3Container:
                if (appStorage.getPuzzleGroups().get(levelIndex).levels[2].locked) {
                    lockedTitle="Level TOUGH is locked!";
                    lockedMessage="To unlock, you need to earn at least 2 stars in the previous level.";

                    if (!isFinishing()) {
                        showLockedLevelDialog(lockedTitle, lockedMessage, 2, levelIndex);
                    }
                } else {
                    difficulty = 2;
                    applyTabSelection(2);
                    updateProgressBars();
                    showDescription("Tough", true);
                    refreshDifficulty(2);
                    updateFooter();
                }
                    break;

                case R.id.llLevel4Container:
                if (appStorage.getPuzzleGroups().get(levelIndex).levels[3].locked) {
                    lockedTitle="Level CHAMP is locked!";
                    lockedMessage="To unlock, you need to earn at least 2 stars in the previous level.";

                    if (!isFinishing()) {
                        showLockedLevelDialog(lockedTitle, lockedMessage, 3, levelIndex);
                    }
                } else {
                    difficulty = 3;
                    applyTabSelection(3);
                    updateProgressBars();
                    // Champ passes false so the description leaves out the unlock hint, as champ
                    // has no next level.
                    showDescription("Champ", false);
                    refreshDifficulty(3);
                    updateFooter();
                }
                    break;

                case R.id.llLevelPuzzle1:
                    // Puzzle numbers here are 1-based. With theme 3 and the easy tab, the second
                    // button sends "3|2|1".
                    openBoard(levelIndex + "|" + 1 + "|" + difficulty);
                    break;

                case R.id.llLevelPuzzle2:
                    openBoard(levelIndex + "|" + 2 + "|" + difficulty);
                    break;

                case R.id.llLevelPuzzle3:
                    openBoard(levelIndex + "|" + 3 + "|" + difficulty);
                    break;

                case R.id.llLevelPuzzle4:
                    openBoard(levelIndex + "|" + 4 + "|" + difficulty);
                    break;

                case R.id.llLevelPuzzle5:
                    openBoard(levelIndex + "|" + 5 + "|" + difficulty);
                    break;

                case R.id.llLevelShare:
                    // The Facebook option shares right away when the access token is valid.
                    // Otherwise it logs in first, and onFacebookConnect finishes the share.
                    DialogOption option1 = new DialogOption("Facebook", new DialogOption.OptionResultListener() {
                                @Override
                                public void onResult(boolean result) {
                                    if (FacebookHandler.isValidFaceBookAccessToken(LevelActivity.this)) {
                                        FacebookHandler.getInstance(LevelActivity.this).fetchUserInformation_forShare(LevelActivity.this);
                                    } else {
                                        connectFacebook();
                                    }

                                    logEvent("Puzzles","Share Initiated");
                                }
                            }
                    );
                    // The second option builds a text share with a link through shareLevel(false).
                    DialogOption option2 = new DialogOption(getString(R.string.level_share_btn_more_txt), new DialogOption.OptionResultListener() {
                        @Override
                        public void onResult(boolean result) {
                            shareLevel(false);
                            logEvent("Puzzles","Share More Initiated");
                        }
                    });
                    ConfirmDialog dialog=new ConfirmDialog(LevelActivity.this,getString(R.string.level_share_dialog_title),null, R.drawable.ic_share_link,option1,option2);
                    dialog.show();
                    break;

                case R.id.ivLevelDetails:
                    // Opening the details panel moves focus to its close icon and points down from
                    // the four tabs and up from the first two puzzle buttons at that icon, so
                    // D-pad users can reach it.
                    detailsPanel.setVisibility(View.VISIBLE);
                    detailsCloseIcon.requestFocus();
                    quickContainer.setNextFocusDownId(R.id.ivLevelDetailsClose);
                    easyContainer.setNextFocusDownId(R.id.ivLevelDetailsClose);
                    toughContainer.setNextFocusDownId(R.id.ivLevelDetailsClose);
                    champContainer.setNextFocusDownId(R.id.ivLevelDetailsClose);
                    puzzleButton1.setNextFocusUpId(R.id.ivLevelDetailsClose);
                    puzzleButton2.setNextFocusUpId(R.id.ivLevelDetailsClose);
                    break;

                // Closing points the same focus links back at the details icon before hiding the
                // panel.
                case R.id.ivLevelDetailsClose:
                    detailsIcon.requestFocus();
                    quickContainer.setNextFocusDownId(R.id.ivLevelDetails);
                    easyContainer.setNextFocusDownId(R.id.ivLevelDetails);
                    toughContainer.setNextFocusDownId(R.id.ivLevelDetails);
                    champContainer.setNextFocusDownId(R.id.ivLevelDetails);
                    puzzleButton1.setNextFocusUpId(R.id.ivLevelDetails);
                    puzzleButton2.setNextFocusUpId(R.id.ivLevelDetails);
                    detailsPanel.setVisibility(View.GONE);
                    break;
            }
        }catch(Exception e){
        }
	}

    /**
     * Rebuilds the details text for a tab. levelType is the label from onClick and is matched
     * without regard to case. buttonEnabled adds the unlock hint and is false only for champ.
     */
    private void showDescription(final String levelType, final boolean buttonEnabled){
        runOnUiThread(new Thread() {
            public void run() {
                Resources resources = getResources();
                DisplayMetrics metrics = resources.getDisplayMetrics();
                android.content.res.Configuration config = resources.getConfiguration();

                if (session.getLanguage2().equalsIgnoreCase("it")){
                    String typeLabel="***";
                    if (levelType.equalsIgnoreCase("QUICK")){
                        typeLabel=getResources().getString(R.string.quick);
                    }else if (levelType.equalsIgnoreCase("EASY")){
                        typeLabel=getResources().getString(R.string.easy);
                    }else if (levelType.equalsIgnoreCase("TOUGH")){
                        typeLabel=getResources().getString(R.string.tough);
                    }else{
                        typeLabel=getResources().getString(R.string.champ);
                    }

                    detailsText.setText(Html.fromHtml("Risolvi i puzzle per completare &apos;<b>" + typeLabel.toUpperCase() + "</b>&apos;" +
                            "<br>Guadagna almeno 2 stelle" + (buttonEnabled ? " per sbloccare il livello successivo!" : ".")));
                }else if (session.getLanguage2().equalsIgnoreCase("fr")){
                    String typeLabel="***";
                    if (levelType.equalsIgnoreCase("QUICK")){
                        typeLabel=getResources().getString(R.string.quick);
                    }else if (levelType.equalsIgnoreCase("EASY")){
                        typeLabel=getResources().getString(R.string.easy);
                    }else if (levelType.equalsIgnoreCase("TOUGH")){
                        typeLabel=getResources().getString(R.string.tough);
                    }else{
                        typeLabel=getResources().getString(R.string.champ);
                    }

                    detailsText.setText(Html.fromHtml("Résolvez des énigmes pour compléter &apos;<b>" + typeLabel.toUpperCase() + "</b>&apos;" +
                            "<br>Gagner au moins 2 étoiles" + (buttonEnabled ? " pour débloquer le niveau suivant!" : ".")));
                }else{
                    // The English branch upper-cases the label directly, so "Tough" is shown as
                    // 'TOUGH'.
                    detailsText.setText(Html.fromHtml("Solve puzzles to complete &apos;<b>" + levelType.toUpperCase() + "</b>&apos;" +
                            "<br>Earn at least 2 stars" + (buttonEnabled ? " to unlock the next level!" : ".")));
                }
            }
        });
    }

	@Override
	public void onFacebookConnect(boolean withResult) {
        // The loading dialog is closed whether or not the login gave a result, and a share is made
        // only when withResult is true.
        dismissLoadingDialogOnUi();
		if (withResult){
            runOnUiThread(new Thread() {
                public void run() {
                    try{
                        // The share runs on the UI thread, and its exceptions are dropped.
                        shareLevel(true);
                    }catch(Exception e){}
                }});

		}
	}

	@Override
	public void onDestroyHook() {
		// View references are cleared and then the arrays and vectors emptied and nulled, so no
		// redraw may run after this hook.
		releaseViews();

        puzzleScoreViews=null;
        puzzleTimeViews=null;

        if (progressBars!=null) {
            progressBars.removeAllElements();
            progressBars = null;
        }

        if (starIcons!=null) {
            starIcons.removeAllElements();
            starIcons = null;
        }

        if (nativeAds!=null) {
            // Only the latest native ad holder from loadAds is destroyed.
            nativeAds.destroyAd();
        }
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
        // The level dialog is dismissed on destroy so it does not outlive the activity.
        if (levelDialog!=null){
            levelDialog.dismiss();
            levelDialog=null;
        }
	}

    @Override
    public void onLevelUnlockedByVideo(int levelIndex, int difficulty){
        String message=getResources().getString(R.string.msg_video_unlocked);

        // A running count of video unlocks is kept in preferences, starting at 0 when absent and
        // going up by one per unlock.
        int countUnlocks = PrefsHelper.getInt(getBaseContext(), "count_level_unlock_by_watch_video", 0);
        countUnlocks+=1;
        PrefsHelper.putInt(getBaseContext(), "count_level_unlock_by_watch_video", countUnlocks);

        unlockLevel(levelIndex, difficulty);

        DialogOption option1 = new DialogOption("OK", new DialogOption.OptionResultListener() {
                    @Override
                    public void onResult(boolean result) {
                    }
                }
        );
        ConfirmDialog dialog=new ConfirmDialog(LevelActivity.this,getResources().getString(R.string.level_unlocked),message,R.drawable.ic_level_unlocked,option1,null);
        // The confirmation is shown only when the activity is not finishing, though the unlock is
        // already saved either way.
        if (!isFinishing()) {
            dialog.show();
        }
    }

	private void releaseViews() {
		starIcon=null;
        shareButton=null;
        levelScoreText=null;
        starInfoText=null;
		headingLayout = null;
		detailsLayout=null;
		backIcon = null;
		quickIcon = null;
		easyIcon = null;
		toughIcon = null;
		champIcon = null;
		detailsIcon = null;
		detailsCloseIcon=null;
		levelNameText = null;
		detailsText=null;
		detailsPanel=null;
		quickContainer=null;
		easyContainer=null;
		toughContainer=null;
		champContainer=null;
		quickPuzzles=null;
		easyPuzzles=null;
		toughPuzzles=null;
		champPuzzles=null;
		footerTab1=null;
		footerTab2=null;
		backButton = null;
	}

    /**
     * The listener is registered before login so that onFacebookConnect gets the login result.
     */
    public void connectFacebook(){
        FacebookHandler.getInstance(this).setOnConnectListener(this);
        FacebookHandler.getInstance(this).doFacebookLogin(this);
    }

	public void shareLevel(boolean faceBook){
        try {
            // A new GameStats is built here instead of using the game store in appStorage. The
            // best score is read by theme id, and the sum of cells by theme index.
            GameStats gameStats = new GameStats(this);


            int levelScore = gameStats.getBestScore(appStorage.getPuzzleGroups().get(levelIndex).id, difficulty);
            int totalScore = gameStats.sumCellScores(levelIndex, difficulty);
            String starLabel = getStarLabel();
            int starCount = getStarCount();
            String levelName = appStorage.getPuzzleGroups().get(levelIndex).name.toUpperCase();
            // The theme's stored type name is mapped to the localized label, and any value other
            // than quick, easy or tough becomes champ.
            String levelType = appStorage.getPuzzleGroups().get(levelIndex).levels[difficulty].type;
            if (levelType.equalsIgnoreCase("QUICK")) {
                levelType = getString(R.string.quick);
            } else if (levelType.equalsIgnoreCase("EASY")) {
                levelType = getString(R.string.easy);
            } else if (levelType.equalsIgnoreCase("TOUGH")) {
                levelType = getString(R.string.tough);
            } else {
                levelType = getString(R.string.champ);
            }

            // The star label is localized only for Easy, Tough and Champ. "none" and "Level
            // Completed" pass through as they are.
            if (starLabel.equalsIgnoreCase("EASY")) {
                starLabel = getString(R.string.easy);
            } else if (starLabel.equalsIgnoreCase("TOUGH")) {
                starLabel = getString(R.string.tough);
            } else if (starLabel.equalsIgnoreCase("CHAMP")) {
                starLabel = getString(R.string.champ);
            }

            if (faceBook) {
                FacebookHandler.getInstance(this).doLevelShare(this, levelScore, totalScore, starLabel, starCount, levelName, levelType, difficulty);
            } else {
                String msg = "";

                // Below champ the message also names the unlocked tab and the star count. Champ
                // uses the shorter template with score, total, name and type only.
                if (difficulty < 3) {
                    msg = getString(R.string.leve_share_txt1, levelScore, totalScore, starLabel, starCount, levelName, levelType);
                } else {
                    msg = getString(R.string.leve_share_txt2, levelScore, totalScore, levelName, levelType);
                }

                String refCode = PrefsHelper.getString(this, "app_invited_referrer_code", "");
                String siteURL = "https://www.puzzlegame.example";

                // A non-empty stored referral code is added as a "ref" query parameter to the
                // shared link, and an empty code adds nothing.
                String linkString = getString(R.string.level_share_more_txt, siteURL + (refCode.length() > 0 ? "/?ref=" + refCode : ""));

                msg += linkString;

                // The link text is appended to the message before it is handed to shareText.
                shareText(true, "Level Share", msg);
            }
        }catch(Exception e){
            // Failures are logged and the share is dropped without telling the user.
            logException(e);
        }
	}


}
