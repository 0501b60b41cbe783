/*
 * Shows the player's score together with global and country ranks fetched from a server. init
 * applies screen scaling only on the first start and then calls loadGlobalRanking. That method
 * builds a JSON request on a background thread from the local total score and the device and user
 * ids, and sends it through ApiClient. The callback fills the rank views, shows a country flag (a
 * cached file, or a download through FlagLoadTask) and animates the score from zero. The back key
 * and the back area both go through exitScreen, which hands the closing of the screen to the
 * interstitial ad flow.
 */
package com.garnera.wordsearchgame;

import android.animation.ValueAnimator;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import app.core.AppConfig;
import app.network.ApiClient;

import com.facebook.FacebookHandler;
import com.garnera.ads.InterstitialAdManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.json.JSONObject;

public class RankingActivity extends WordSearchBaseActivity
{
    ImageView backIcon = null;
    ImageView countryFlagView = null;
    LinearLayout backLayout = null;
    LinearLayout scoreLayout = null;
    RelativeLayout headingLayout=null;

    /**
     * The view fields are looked up in onCreate right after setContentView, so any method that
     * touches them must run after onCreate.
     */
    private TextView scoreHeading = null;
    private TextView userScore = null;;
    private TextView userGlobalScore = null;
    private TextView topGlobalScore = null;;
    private TextView userCountryScore = null;
    private TextView topCountryScore = null;
    private TextView youHead=null,topHead=null,globalHead=null;
    private TextView unusedLabel=null;
    private TextView scoreText= null;
    private TextView countryName = null;
    TableLayout rankTable = null;
    String cachedValue=null;
    /**
     * Taken once in onCreate from InterstitialAdManager.getInstance; exitScreen uses it to show
     * the interstitial before leaving.
     */
    InterstitialAdManager adManager=null;
    /**
     * Stays true until the first onRestart, so init applies the scaled sizes only once, not each
     * time the activity comes back from being stopped.
     */
    private boolean firstStart=true;


    /**
     *  Saves the bitmap as a png in the app files directory and adds it to the phone gallery
     */

    private void saveBitmapToGallery(final Bitmap bitmap, final String name) {

        // The work runs on a new thread so PNG compression and file writes stay off the caller,
        // which is onPostExecute on the UI thread. The files directory is created first if it does
        // not exist.
        new Thread(){
            public void run(){
                File dirFile = getFilesDir();
                if(! dirFile.exists()){
                    dirFile.mkdirs();
                }
                // The name is lowercased and given a .png suffix, so "IN" is stored as "in.png".
                // The ranking callback checks for that same name through loadBitmapFromFile, so a
                // saved flag is found on the next load.
                String fileName=name.toLowerCase();
                File file = new File(dirFile,fileName + ".png");


                try {
                    FileOutputStream out = new FileOutputStream(file);
                    // PNG is lossless, so the quality value of 100 has no effect on the output.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                    out.flush();
                    out.close();
                    // Copies the saved file into the device media store as a gallery image, using
                    // the file name as both title and description. Any exception is only printed,
                    // including one from a null bitmap after a failed download, so the flag is
                    // then neither cached nor added to the gallery.
                    MediaStore.Images.Media.insertImage(getContentResolver(), file.getAbsolutePath(), file.getName(), file.getName());

                }catch(Exception e){
                    e.printStackTrace();
                }
            }
        }.start();


    }

    /**
     * Apply the scale layout for the different screen size
     */
    private void applyScaledLayout(){
        // The Thread object is used here only as a Runnable: runOnUiThread runs its run method on
        // the UI thread and the thread itself is never started. Changing layout params and text
        // sizes needs the UI thread.
        runOnUiThread(new Thread()
        {
            public void run(){
                // One scaled height serves both the heading bar and the square back area, so the
                // back button always matches the heading height.
                int height = scaleHeight(45);
                headingLayout.getLayoutParams().height = height;
                // The scaled values are applied as raw pixels through COMPLEX_UNIT_PX, so no
                // second density conversion happens.
                userScore.setTextSize(TypedValue.COMPLEX_UNIT_PX,scaleTextSize(18));
                scoreHeading.setTextSize(TypedValue.COMPLEX_UNIT_PX,scaleTextSize(18));

                backIcon.getLayoutParams().width = scaleWidth(36);
                backIcon.getLayoutParams().height = scaleWidth(32);
                countryFlagView.getLayoutParams().width = scaleWidth(30);
                countryFlagView.getLayoutParams().height = scaleWidth(20);
                backLayout.getLayoutParams().width = height;
                backLayout.getLayoutParams().height = height;
                // Typefaces are applied only when user progress exists; otherwise the views keep
                // the typefaces from the layout.
                if(appStorage.getUserProgress()!=null){
                    userScore.setTypeface(appStorage.getUserProgress().boldTypeface);
                    scoreHeading.setTypeface(appStorage.getUserProgress().boldTypeface);
                    youHead.setTypeface(appStorage.getUserProgress().typeface);
                    topHead.setTypeface(appStorage.getUserProgress().typeface);
                    globalHead.setTypeface(appStorage.getUserProgress().typeface);
                    countryName.setTypeface(appStorage.getUserProgress().typeface);
                    scoreText.setTypeface(appStorage.getUserProgress().typeface);
                }


            }
        });
    }
    /**
     * load bitmap from file
     */

    private Bitmap loadBitmapFromFile(String name){
        // Returns null when the file is missing (the FileNotFoundException is caught) or when
        // decoding fails. The name is lowercased here, but the caller has to supply the .png
        // suffix.
        Bitmap bitmap = null;
        File dirFile = getFilesDir();
        if(! dirFile.exists()){
            dirFile.mkdirs();
        }
        String fileName=name.toLowerCase();
        File file = new File(dirFile,fileName);


        try {
            FileInputStream in = new FileInputStream(file);
            bitmap = BitmapFactory.decodeStream(in);

        }catch(FileNotFoundException e1){
            e1.printStackTrace();
        }

        return bitmap;
    }

    /**
     * Downloads a flag image from the address given as the first execute argument. doInBackground
     * runs on a worker thread, and onPostExecute runs on the UI thread, where it shows the bitmap
     * and saves it under countryCode for later loads.
     */
    private class FlagLoadTask extends AsyncTask<String, String, Bitmap> {

        private ImageView imageView;
        private String countryCode;

        public FlagLoadTask(ImageView imageView,String countryCode) {
            this.imageView = imageView;
            this.countryCode=countryCode;
        }

        @Override
        protected Bitmap doInBackground(String... args) {
            Bitmap bitmap = null;

            try {
                // For an image response, URL.getContent returns a stream, which is cast and
                // decoded. An IOException is only logged and the task yields null.
                bitmap = BitmapFactory.decodeStream((InputStream)new URL(args[0]).getContent());
            } catch (IOException e) {
                Log.e("image",e.getMessage());
            }

            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {

            // A null bitmap from a failed download clears the flag view; it is still passed to
            // saveBitmapToGallery, whose catch absorbs the failure.
            imageView.setImageBitmap(bitmap);
            saveBitmapToGallery(bitmap,countryCode);

        }
    }
    /**
     * Exit the ranking screen
     */

    private void exitScreen(){
        // The action name passed to the ad manager is the same one handled in onMessageHook, which
        // closes this screen.
        AppConfig.skipPause = true;
        if(adManager!=null){
            adManager=InterstitialAdManager.getInstance(RankingActivity.this);
        }
        if(adManager!=null){
            adManager.showInterstitialAd("goBackScreen");
        }
    }
    /** The required actions will be done based on the generated action.
     *
     * */

    @Override
    public void onMessageHook(String action){
        // The base class handles the action first, then this screen reacts to the actions it
        // knows; any other action is ignored here.
        super.onMessageHook(action);
        switch(action){
            case "goBackScreen":{
                // overridePendingTransition has to follow finish to replace the default exit
                // animation with the slide-out.
                finish();
                overridePendingTransition(R.anim.slideinfromleft, R.anim.slideouttoright);
                break;
            }
        }
    }
    /**
     * <p> This initialize</p>
     * */
    @Override
    public void init(){
        if(firstStart){
            applyScaledLayout();

        }
        // Runs on every call to init, even when scaling is skipped, so each call requests the
        // ranking again.
        loadGlobalRanking();
    }

    /**
     * <P>This will handle the device backkey pressed</P>
     * */
    @Override
    public void onKeyHook(int keyCode,KeyEvent event){
        // Only the back key is handled; it takes the same exitScreen path as the on-screen back
        // area.
        if(keyCode == KeyEvent.KEYCODE_BACK)
        {
            exitScreen();
        }
    }
    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent returnIntent)
    {
        super.onActivityResult(requestCode, resultCode, returnIntent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState){

        super.onCreate(savedInstanceState);


        // The layout must be set before any findViewById call below, or those lookups return null.
        setContentView(R.layout.activity_ranking);



        scoreHeading = (TextView)findViewById(R.id.tvScoreHeading);
        userScore = (TextView)findViewById(R.id.tvUserScore);
        userGlobalScore = (TextView)findViewById(R.id.tvUserGlobalScore);
        topGlobalScore = (TextView)findViewById(R.id.tvTopGlobalScore);
        userCountryScore = (TextView)findViewById(R.id.tvUserCountryScore);
        topCountryScore = (TextView)findViewById(R.id.tvTopCountryScore);
        youHead = (TextView)findViewById(R.id.tvYouHead);
        topHead = (TextView)findViewById(R.id.tvTopHead);
        globalHead = (TextView)findViewById(R.id.tvGlobalHead);
        countryName = (TextView)findViewById(R.id.tvCountryName);
        backIcon = (ImageView)findViewById(R.id.ivBack);
        countryFlagView = (ImageView)findViewById(R.id.ivCountryHead);
        backLayout = (LinearLayout)findViewById(R.id.llBack);
        scoreLayout  = (LinearLayout)findViewById(R.id.llScore);
        headingLayout = (RelativeLayout)findViewById(R.id.rlHeading);
        rankTable = (TableLayout) findViewById(R.id.tlRankTable);
        scoreText = (TextView)findViewById(R.id.tvScore);


        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                exitScreen();

            }

        });

        // Size the score panel

        scoreLayout.getLayoutParams().height = scaleWidth(50);
        // Both sides are scaled by width, so the 200 by 50 panel keeps its 4 to 1 ratio on every
        // screen.
        scoreLayout.getLayoutParams().width = scaleWidth(200);



        adManager =  InterstitialAdManager.getInstance(RankingActivity.this);

    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Clearing the flag here stops init from reapplying sizes that the same views already
        // carry after a restart.
        firstStart=false;

    }


    /**
     * The score lookup and the request building run on a new thread so they stay off the UI
     * thread; the reply arrives through the ApiClient callback.
     */
    public void loadGlobalRanking(){
        new Thread(){
            public void run(){
                try{

                    showLoadingDialog();
                    // The local total score is sent as a string value.
                    String totalScore=String.valueOf(appStorage.getDbHelper().getTotalScore());

                    try{
                            JSONObject globalRankDataRequest = new JSONObject();



                            globalRankDataRequest.put("action", "globalrank");
                            globalRankDataRequest.put("score", totalScore);
                            globalRankDataRequest.put("deviceid", getAndroidId());
                            globalRankDataRequest.put("ver", AppConfig.appVersion);
                            globalRankDataRequest.put("device", "AP");
                            // Uses the id from FacebookHandler when it is non-null and non-empty,
                            // and otherwise sends "guest".
                            globalRankDataRequest.put("fb_sig_user", (FacebookHandler.getFBUserId(RankingActivity.this)!=null && FacebookHandler.getFBUserId(RankingActivity.this).length()>0) ? FacebookHandler.getFBUserId(RankingActivity.this) : "guest");

                            // The endpoint path depends on session.getEnginePath(), so the request
                            // goes to the engine chosen by the session.
                            final String requestUrl = "https://www.wordgame.example/engine/" + session.getEnginePath() + "/index.php";

                            ApiClient apiClient = ApiClient.getInstance();
                            // The callback is attached before send is called, so it is in place
                            // when the reply arrives.
                            apiClient.setCallback(new ApiClient.ApiCallback() {
                                @Override
                                public void onCompleted(boolean isSuccess, JSONObject response)
                                {
                                    try{

                                        // org.json optString returns "" for a missing key, so a
                                        // reply without "check" counts as failed, and any missing
                                        // rank field is shown as empty text.
                                        if(response!=null && response.optString("check").equals("success")){

                                            userGlobalScore.setText(response.optString("global_rank"));
                                            topGlobalScore.setText(response.optString("top_global_score"));
                                            userCountryScore.setText(response.optString("country_rank"));
                                            topCountryScore.setText(response.optString("top_country_score"));
                                            countryName.setText(" "+response.optString("country"));
                                            // The cache is checked with the lowercased code plus
                                            // .png; for example, "IN" becomes "in.png". On a hit
                                            // the file is decoded a second time for display. On a
                                            // miss the flag is downloaded and FlagLoadTask then
                                            // caches it under the same name.
                                            if(loadBitmapFromFile(response.optString("country").toLowerCase()+".png")!=null){
                                                Bitmap bmp=loadBitmapFromFile(response.optString("country")+".png");
                                                countryFlagView.setImageBitmap(bmp);
                                            }else{
                                                new FlagLoadTask(countryFlagView,response.optString("country")).execute("https://cdn.wordgame.example/v2/images/flags/"+response.optString("country")+".png");

                                            }
                                            // An empty score skips the animation and leaves
                                            // userScore unchanged. A non-numeric score makes
                                            // parseInt throw, which jumps to logException below
                                            // before dismissLoadingDialogOnUi is reached.
                                            if(!response.optString("score").isEmpty()){
                                                // Counts from 0 up to the score over 3000 ms. With a
                                                // score of 1200, each animation frame shows an
                                                // intermediate value until 1200 is reached.
                                                ValueAnimator valueAnimator = ValueAnimator.ofInt(0,Integer.parseInt(response.optString("score")));
                                                valueAnimator.setDuration(3000);
                                                valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                                    @Override
                                                    public void onAnimationUpdate(final ValueAnimator valueAnimator) {

                                                        // The leading space separates the number from the
                                                        // text in front of it, as with the country name.
                                                        userScore.setText(" "+valueAnimator.getAnimatedValue().toString());
                                                    }
                                                });
                                                valueAnimator.start();
                                            }


                                            dismissLoadingDialogOnUi();

                                        }else{
                                            // A failed or refused reply closes the loading dialog
                                            // and tells the user.
                                            dismissLoadingDialogOnUi();
                                            showNetworkErrorDialog();
                                        }

                                    }catch(Exception e){
                                        logException(e);

                                    }
                                }
                            });
                            // The request is sent with this activity as the context; the callback
                            // above handles both success and failure.
                            apiClient.send(requestUrl, globalRankDataRequest, RankingActivity.this);

                        }catch(Exception e){
                            e.printStackTrace();
                        }

                }catch(Throwable e){
                    // Errors from showLoadingDialog or the score lookup are rethrown out of run,
                    // so they reach the thread's uncaught-exception handler. Failures while
                    // building or sending the request are only printed by the inner catch.
                    throw e;
                }

            }

        }.start();
    }


}
