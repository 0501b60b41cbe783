/*
 * Asks the player to rate the game and records the answer in preferences. showReviewDialog shows a
 * two-button dialog. Yes runs the caller's callback, logs, then markReviewed stores reviewStatus
 * true, resets puzzleComplete to 0 and calls openStorePage; No and cancel store reviewStatus false
 * and also reset puzzleComplete. openStorePage starts the in-app review flow when its test passes,
 * and otherwise tries a store link, then a web link, then shows a toast. The reviewed flag lives
 * in memory only and is never read back from preferences here.
 */
package com.garnera.part;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.tasks.Task;
import com.garnera.wordsearchgame.R;
import com.garnera.wordsearchgame.WordSearchBaseActivity;

import app.core.AppConfig;

public class ReviewPrompt {
    private WordSearchBaseActivity activity = null;
    /**
     * Holds reviewStatus and puzzleComplete; it is opened once in the constructor.
     */
    SharedPreferences prefs = null;
    private ReviewInfo reviewInfo;
    /**
     * Set on each in-app review request, which creates a new manager every time.
     */
    private ReviewManager reviewManager;
    /**
     * Starts false for every new instance; only markReviewed and setReviewed change it.
     */
    public boolean reviewed = false;

    public ReviewPrompt(WordSearchBaseActivity activity) {
        this.activity = activity;
        prefs = activity.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
    }

    /**
     * Returns false only when no activity can handle the intent; any other exception from
     * startActivity is not caught here.
     */
    private boolean startIntentSafely(Intent intent) {
        try {
            activity.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    /**
     * Runs on the UI thread and requests review info asynchronously. The review flow is launched
     * only when that task succeeds. A failed request is dropped silently, and the completion
     * listener on the flow does nothing.
     */
    private void requestInAppReview() {
        activity.runOnUiThread(new Runnable() {

            private void handleReviewInfo(Task<ReviewInfo> task) {
                if (task.isSuccessful()) {
                    reviewInfo = task.getResult();
                    Task<Void> flow = reviewManager.launchReviewFlow(activity, reviewInfo);
                    flow.addOnCompleteListener(aVoid -> {
                    });
                }
            }

            @Override
            public void run() {
                try {
                    // Errors thrown while creating or requesting are logged here. Errors reported
                    // through the task only show up as an unsuccessful result in handleReviewInfo.
                    reviewManager = ReviewManagerFactory.create(activity);
                    Task<ReviewInfo> requestFlow = reviewManager.requestReviewFlow();
                    requestFlow.addOnCompleteListener(task -> handleReviewInfo(task));
                } catch (Exception e) {
                    WordSearchBaseActivity.logException(e);
                }
            }
        });
    }

    public boolean isReviewed() {
        return this.reviewed;
    }

    /**
     * reviewed becomes true before anything is written, so it stays true even if the commit or the
     * store launch throws. That exception is only logged.
     */
    public void markReviewed() {
        try {
            this.reviewed = true;

            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("reviewStatus", true);
            editor.putInt("puzzleComplete", 0);
            editor.commit();

            openStorePage();
        } catch (Exception e) {
            WordSearchBaseActivity.logException(e);
        }
    }

    public void openStorePage() {
        // The second test compares "google" with the GOOGLE constant's own name, which matches
        // when case is ignored. So on LOLLIPOP and later this branch is taken.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                && "google".equalsIgnoreCase(AppConfig.SignInProvider.GOOGLE.name())) {
            requestInAppReview();
        } else {
            // Tries the store app first with a market URI. If nothing handles it, the same intent
            // is reused with a web URL.
            Intent marketIntent = new Intent(Intent.ACTION_VIEW);
            marketIntent.setData(Uri.parse("market://details?id=com.garnera.wordsearchgame"));

            // Try Google play
            boolean ok = startIntentSafely(marketIntent);

            if (!ok) // If Google Play is not installed or can't open then send
                     // to browser
            {
                String url = "";

                // By the same name comparison, the Play web URL is the one chosen here.
                if ("google".equalsIgnoreCase(AppConfig.SignInProvider.GOOGLE.name()))
                    url = "https://play.google.com/store/apps/details?id=com.garnera.wordsearchgame";
                else if ("google".equalsIgnoreCase(AppConfig.SignInProvider.AMAZON.name()))
                    url = "https://www.amazon.com/gp/mas/dl/android?p=com.garnera.wordsearchgame";

                Uri uri = Uri.parse(url);
                marketIntent.setData(uri);
                ok = startIntentSafely(marketIntent);

                // The toast appears only when both attempts found no handler.
                if (!ok)
                    Toast.makeText(activity, "Could not open Android market, please install the market app.",
                            Toast.LENGTH_SHORT).show();
            }
        }
    }

    public void setReviewed(boolean status) {
        this.reviewed = status;
    }

    public interface ReviewCallback {
        public void onSubmit();
    }

    /**
     * Builds a new dialog on every call; one editor is shared by the No and cancel handlers.
     */
    public void showReviewDialog(final ReviewCallback callback) {
        final SharedPreferences.Editor editor = prefs.edit();
        final Dialog d = new Dialog(activity);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        d.setContentView(R.layout.reviewpopup);
        // A transparent window background means only the layout's own drawing shows.
        d.getWindow().setBackgroundDrawableResource(R.color.transparent);
        LinearLayout dialog = (LinearLayout) d.findViewById(R.id.llReviewPopup);

        ImageView ivTopIcon = (ImageView) d.findViewById(R.id.ivTopIcon);
        ivTopIcon.setImageResource(R.drawable.ic_rating_dialog);

        TextView tvLike = (TextView) d.findViewById(R.id.tvLike);
        TextView tvShare = (TextView) d.findViewById(R.id.tvShare);
        final TextView btnNo = (TextView) d.findViewById(R.id.tvBtnNo);
        final TextView btnYes = (TextView) d.findViewById(R.id.tvBtnYes);

        tvLike.setPadding(activity.scaleWidth(5), activity.scaleHeight(5), activity.scaleWidth(5),
                activity.scaleHeight(5));
        tvShare.setPadding(activity.scaleWidth(5), activity.scaleHeight(5), activity.scaleWidth(5),
                activity.scaleHeight(10));

        // The callback may be null. It runs before the event is logged and before markReviewed
        // writes preferences.
        btnYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null)
                    callback.onSubmit();

                WordSearchBaseActivity.logEvent("Board", "Submit Rating");
                markReviewed();
                d.dismiss();
            }
        });
        // No resets puzzleComplete to 0 just as Yes does, but it stores reviewStatus false and
        // leaves the reviewed field unchanged.
        btnNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editor.putBoolean("reviewStatus", false);
                editor.putInt("puzzleComplete", 0);
                editor.commit();

                d.dismiss();
                WordSearchBaseActivity.logEvent("Board", "Skip Rating");
            }
        });

        // On TV, Yes starts focused with the highlight style. The listener gives the focused
        // button the highlight, removes the background from No when it loses focus, and returns
        // Yes to green with white text when it loses focus.
        if (AppConfig.isTv) {
            btnYes.requestFocus();
            btnYes.setBackgroundResource(R.drawable.android_tv_bg_state_define);
            btnYes.setTextColor(Color.BLACK);
            View.OnFocusChangeListener focusListner = new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        if (v == btnNo) {
                            btnNo.setBackgroundResource(R.drawable.android_tv_bg_state_define);
                        } else if (v == btnYes) {
                            btnYes.setBackgroundResource(R.drawable.android_tv_bg_state_define);
                            btnYes.setTextColor(Color.BLACK);
                        }
                    } else {
                        if (v == btnNo) {
                            btnNo.setBackground(null);
                        } else if (v == btnYes) {
                            btnYes.setBackgroundResource(R.drawable.btn_rounded_bg_green);
                            btnYes.setTextColor(Color.WHITE);
                        }
                    }
                }
            };

            btnNo.setOnFocusChangeListener(focusListner);
            btnYes.setOnFocusChangeListener(focusListner);
        }

        // Fires when the dialog is cancelled, such as by a back press, and not on the dismiss
        // calls made by the buttons, so a button press never runs both handlers. It writes the
        // same preferences as No but logs no event.
        d.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                editor.putBoolean("reviewStatus", false);
                editor.putInt("puzzleComplete", 0);
                editor.commit();

                dialog.dismiss();
            }
        });
        d.show();
    }
}
