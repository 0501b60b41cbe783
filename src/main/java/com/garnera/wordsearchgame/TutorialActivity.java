/*
 * Pages through the eleven tutorial images listed in screenDrawables, with the position kept in
 * currentIndex. init builds one full-size ImageView per drawable, once, and shows the first. The
 * next and previous buttons, or D-pad right and left on TV, move currentIndex and call
 * showCurrentScreen, which swaps the shown view and picks one of three backgrounds by position.
 * Stepping past the last screen opens a completion dialog whose button closes the tutorial; skip,
 * the back key and the "goBackScreen" message close it without that step.
 */
package com.garnera.wordsearchgame;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import app.core.AppConfig;
import app.core.prefs.PrefsHelper;

import com.bumptech.glide.Glide;
import com.garnera.part.ConfirmDialog;
import com.garnera.part.DialogOption;

import java.util.ArrayList;

public class TutorialActivity extends WordSearchBaseActivity implements View.OnClickListener
{

    RelativeLayout screenContainer = null;
    RelativeLayout previousButton = null;
    RelativeLayout nextButton = null;
    RelativeLayout skipButton = null;
    ImageView screenBackground = null;
    ImageView unusedBackground = null;
    int screenDrawables[]={R.drawable.screen1,R.drawable.screen2,R.drawable.screen3,R.drawable.screen4,R.drawable.screen5,R.drawable.screen6,R.drawable.screen7,R.drawable.screen8,R.drawable.screen9,R.drawable.screen10,R.drawable.screen11};
    /**
     * Ranges from 0 to screenDrawables.length; it equals the length after stepping past the last
     * screen while the completion dialog is open.
     */
    int currentIndex=0;
    /**
     * Filled once in init, in the same order as screenDrawables, so an index into one matches the
     * other.
     */
    ArrayList<ImageView> screenViews= new ArrayList<ImageView>();
    boolean firstInit=true;


    /*Show current screen*/
    private void showCurrentScreen(){
        try{
            // The views are reused, and a view can have only one parent, so the container is
            // emptied before the next view is added.
            screenContainer.removeAllViews();
            screenContainer.addView(screenViews.get(currentIndex));
            // Index 0 uses screen1_bg, indexes 1 and 2 use screen2_bg, and indexes 3 to 10 use
            // screen3_bg.
            if(currentIndex==0){
                Glide.with(this).load(getResources().getDrawable(R.drawable.screen1_bg)).dontTransform().into(screenBackground);
            }else if(currentIndex>0 && currentIndex<=2){
                Glide.with(this).load(getResources().getDrawable(R.drawable.screen2_bg)).dontTransform().into(screenBackground);
            }else if(currentIndex>2 && currentIndex<screenDrawables.length){
                Glide.with(this).load(getResources().getDrawable(R.drawable.screen3_bg)).dontTransform().into(screenBackground);
            }

            /*The skip button is hidden on the last screen*/

            if(currentIndex==screenDrawables.length-1){

                skipButton.setVisibility(View.GONE);
            }else{
                skipButton.setVisibility(View.VISIBLE);
            }
        }catch(Exception e){}

    }

    /*Show next screen*/

    private void nextScreen(){
        // At index 10, the increment gives 11, which equals the length, so the dialog opens and
        // the screen stays as it was. Pressing next again at 11 reopens the dialog without moving
        // the index.
        if(currentIndex < screenDrawables.length){
            currentIndex++;
            if(currentIndex < screenDrawables.length){
                showCurrentScreen();
            }else{
                showCompletionDialog();
            }
        }else{

            showCompletionDialog();
        }
    }



    /*Show previous screen*/
    private void previousScreen(){

        // After stepping past the end the index is 11, so one press goes to 10 and then to 9,
        // showing the tenth screen. At index 0 nothing happens.
        if(currentIndex==screenDrawables.length){
            currentIndex--;
        }
        if(currentIndex>0){
            currentIndex--;
            if(currentIndex>=0){
                showCurrentScreen();
            }
        }
    }
    /*Close Tutorial*/
    private void closeTutorial(){
        finish();
        overridePendingTransition(R.anim.slideinfromleft, R.anim.slideouttoright);
    }

    private void showCompletionDialog(){
        try{
            String title = getResources().getString(R.string.dialog_title_first_install);
            String msg  = getResources().getString(R.string.tutorial_seen_msg);
            // ConfirmDialog gets a single option, "PLAY NOW", and null for the second; any
            // exception while building the dialog is ignored.
            final DialogOption optionPlayNow = new DialogOption("PLAY NOW", new DialogOption.OptionResultListener() {
                @Override
                public void onResult(boolean result) {
                    // The tutorial is marked as seen only after the player accepts the completion
                    // dialog: the dashboard's first-run tutorial prompt is not offered again.
                    PrefsHelper.putBoolean(TutorialActivity.this, "show_tutorial", false);

                    WordSearchBaseActivity.logEvent("Tutorial", "Tutorial Completed");


                    closeTutorial();
                }

            });
            new ConfirmDialog(TutorialActivity.this,title,msg, R.drawable.ic_info_dialog,optionPlayNow,null).show();
        }catch(Exception e){

        }
    }


    /** The required actions will be done based on the generated action.
     *
     * */

    @Override
    public void onMessageHook(String action){

        // Handles only "goBackScreen", in the same way as the back key; other actions are ignored
        // and the base hook is not called.
        switch(action){
            case "goBackScreen":{
                finish();
                overridePendingTransition(R.anim.slideinfromleft, R.anim.slideouttoright);
            }

        }
    }

    /**
     * * <p> This initialize</p>
     * */
    @Override
    public void init(){

        // Views are built only on the first call; later calls keep currentIndex and the view
        // currently shown.
        if(firstInit){
            for(int i=0;i<screenDrawables.length;i++){
                ImageView image= new ImageView(TutorialActivity.this);;
                // MATCH_PARENT fills the container and FIT_XY stretches each image to its bounds.
                image.setLayoutParams(new RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT));
                image.setScaleType(ImageView.ScaleType.FIT_XY);
                image.setImageResource(screenDrawables[i]);
                screenViews.add(image);
            }
            // The first view is added directly, so the background and skip button keep the state
            // set in onCreate.
            screenContainer.addView(screenViews.get(0));
            firstInit=false;
        }

    }



    /**
     * <P>This will handle the device backkey pressed</P>
     * */
    @Override
    public void onKeyHook(int keyCode,KeyEvent event){
        // Back closes the tutorial; the TV checks below still run but do not match the back key.
        if(keyCode == KeyEvent.KEYCODE_BACK)
        {
            closeTutorial();
        }

        if(AppConfig.isTv){

            switch(keyCode){
                case KeyEvent.KEYCODE_DPAD_UP:{
                    // D-pad up makes skip focusable, highlights it and focuses it; D-pad down
                    // restores the normal background and removes focusability.
                    skipButton.setFocusable(true);
                    skipButton.setBackgroundResource(R.drawable.android_tv_bg_state_define);
                    skipButton.requestFocus();
                    break;
                }
                case KeyEvent.KEYCODE_DPAD_DOWN:{
                    skipButton.setBackgroundResource(R.drawable.btn_rounded_border_green);
                    skipButton.setFocusable(false);
                    break;
                }
                case KeyEvent.KEYCODE_DPAD_RIGHT:{
                    nextScreen();
                    break;
                }
                case KeyEvent.KEYCODE_DPAD_LEFT:{
                    previousScreen();
                    break;
                }
            }
        }
    }
    @Override
    public void onClick(View view)
    {

        // The click sound plays for every click, including clicks on views this switch does not
        // handle.
        session.playSound(AppConfig.clickSound);

        switch(view.getId()){
            case R.id.rl_next_screen:{
                nextScreen();
                break;
            }
            case R.id.rl_previous_screen:{
                previousScreen();
                break;
            }
            case R.id.rl_skip:{

                // Skipping only logs the event and closes; the "show_tutorial" preference is not
                // changed here.
                WordSearchBaseActivity.logEvent("Tutorial", "Tutorial Seen Skip");

                closeTutorial();
                break;
            }
            default:{
            }
        }


    }
    @Override
    public void onCreate(Bundle savedInstanceState){

        super.onCreate(savedInstanceState);

        updateOrientation();
        // The TV layout is sized as a square of AppConfig.screenWidth on each side.
        if(AppConfig.isTv){
            setContentView(R.layout.activity_tutorial_for_tv);
            View layout=(View)findViewById(R.id.activity_tutorial_for_tv);
            layout.getLayoutParams().width = AppConfig.screenWidth;
            layout.getLayoutParams().height = AppConfig.screenWidth;
            // Both layouts contain rl_skip, so skipButton is set on every path.
            skipButton = (RelativeLayout)findViewById(R.id.rl_skip);
        }else{
            setContentView(R.layout.activity_tutorial);
            skipButton = (RelativeLayout)findViewById(R.id.rl_skip);
        }


        screenBackground = (ImageView)findViewById(R.id.iv_screenBG);
        screenContainer=(RelativeLayout)findViewById(R.id.rlScreenImage);
        previousButton = (RelativeLayout)findViewById(R.id.rl_previous_screen);
        nextButton = (RelativeLayout)findViewById(R.id.rl_next_screen);


        previousButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        skipButton.setOnClickListener(this);

        // The first background is loaded here, so screen 0 has its background before init adds the
        // first view.
        Glide.with(this).load(getResources().getDrawable(R.drawable.screen1_bg)).dontTransform().into(screenBackground);

    }

    @Override
    public void onPause(){
        super.onPause();
    }

    @Override
    protected void onResume(){
        onTitleHook("Tutorial");
        super.onResume();
    }
}
