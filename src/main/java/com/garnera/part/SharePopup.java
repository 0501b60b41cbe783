/*
 * Builds a share panel inside a given container and sends taps on its buttons to a store review
 * page, a Facebook share or a Twitter share. show2 must run first. It stores the container that
 * onClick later passes to slideOutAndHide, inflates the layout and registers this object as the
 * click listener for five controls. Each action button closes the panel before opening its target,
 * and on TV devices the Facebook and Twitter buttons only show a not-supported toast. With a valid
 * token the Facebook share fetches user data straight away; otherwise it logs in first and shares
 * links from the connect callback.
 */
package com.garnera.part;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Outline;
import android.net.Uri;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.facebook.FacebookHandler;
import com.garnera.wordsearchgame.R;
import com.garnera.wordsearchgame.WordSearchBaseActivity;

import app.core.AppConfig;
import app.core.prefs.PrefsHelper;

public class SharePopup implements View.OnClickListener {

    /**
     * Empty marker type: the host is kept in a field, but no member is called on it here.
     */
    public interface ShareHost {

    }

    /**
     * Set by show2 and read by onClick, so it is null until show2 has run.
     */
    ViewGroup container;

    WordSearchBaseActivity activity = null;
    private ShareHost host = null;
    /**
     * Gets focus back when the heart control closes the panel on TV; it may be null, which onClick
     * checks.
     */
    private View heartView = null;

    public SharePopup(WordSearchBaseActivity context, ShareHost host, View heartImage) {
        activity = context;
        this.host = host;
        heartView = heartImage;
    }

    /**
     * Registered only on the login path of shareToFacebook, so the link share starts after a
     * successful login.
     */
    private class FbConnectListener implements FacebookHandler.OnFacebookConnectListener {

        final SharePopup popup;
        final FacebookHandler handler;

        FbConnectListener(SharePopup popup, FacebookHandler handler) {
            this.popup = popup;
            this.handler = handler;
        }

        @Override
        public void onFacebookConnect(boolean result) {
            // A failed login does nothing: no flag is stored and no share is attempted.
            if (result) {
                // The value written is always true, since this branch is reached only when result
                // is true.
                PrefsHelper.putBoolean(popup.activity, "is_facebook_connected", result);
                // the thread's run() is executed directly on the UI thread
                popup.activity.runOnUiThread(new ShareLinksThread(this));
            }
        }

        /**
         * Used only as a Runnable: nothing calls start on it.
         */
        class ShareLinksThread extends Thread {
            final FbConnectListener listener;

            ShareLinksThread(FbConnectListener listener) {
                this.listener = listener;
            }

            @Override
            public void run() {
                // Any exception from doShareLinks is swallowed, so a failed share gives the user
                // no feedback.
                try {
                    listener.handler.doShareLinks(listener.popup.activity);
                } catch (Exception ex) {

                }
            }
        }
    }

    private void shareToFacebook() {
        FacebookHandler fbHandler = FacebookHandler.getInstance(activity);
        // With a valid token the share runs without a login and with the loading indicator on;
        // without one the indicator is off and the connect listener continues after login.
        if (FacebookHandler.isValidFaceBookAccessToken(activity)) {
            fbHandler.setShowLoading(true);
            fbHandler.fetchUserInformation_forShare(activity);
        } else {
            fbHandler.setShowLoading(false);
            fbHandler.setOnConnectListener(new FbConnectListener(this, fbHandler));
            fbHandler.doFacebookLogin(activity);
        }
    }

    private void shareToTwitter() {
        try {
            String appLinks = "";
            Intent i = new Intent(Intent.ACTION_VIEW);
            // The GOOGLE constant's name equals "google" ignoring case, so this first branch is
            // taken and appLinks holds the Play Store link.
            if ("google".equalsIgnoreCase(AppConfig.SignInProvider.GOOGLE.name())) {
                appLinks = "https://play.google.com/store/apps/details?id=com.garnera.wordsearchgame";
            } else if ("google".equalsIgnoreCase(AppConfig.SignInProvider.AMAZON.name())) {
                appLinks = "https://www.amazon.com/gp/mas/dl/android?p=com.garnera.wordsearchgame";
            }
            // Opens the tweet composer with fixed text and the store link as the url parameter,
            // through whatever app handles ACTION_VIEW for that URI.
            i.setData(Uri.parse("https://twitter.com/intent/tweet?text=I'm playing WordSearch on my Android! Check it out at &url=" + appLinks));
            // If no activity can handle the intent, the exception is caught and nothing is shown.
            activity.startActivity(i);
        } catch (final Exception ex) {
        }
    }

    /**
     * Keeps the container so that slideOutAndHide in onClick removes the popup from the same parent.
     */
    public void show2(ViewGroup container) {
        this.container = container;
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

        // Inflating with a null root means the layout's own root layout params are not applied.
        // slideInView decides the placement.
        View shareView = (View) inflater.inflate(R.layout.share_view, null);

        LinearLayout reviewBtnCont = (LinearLayout) shareView.findViewById(R.id.llReviewBtnContainer);
        reviewBtnCont.setOnClickListener(this);

        final ImageView v2 = (ImageView) shareView.findViewById(R.id.ivContainerBG);

        // Above API 21 the background is rounded by an outline clip; otherwise Glide loads the
        // drawable center-cropped, and the scale type is then set to FIT_XY.
        if (Build.VERSION.SDK_INT > 21) {
            try {
                v2.setScaleType(ImageView.ScaleType.CENTER_CROP);
                v2.setOutlineProvider(new ViewOutlineProvider() {
                    @Override
                    public void getOutline(View view, Outline outline) {
                        // The rectangle reaches 100 pixels below the view, so after clipping only
                        // the top corners look rounded; the radius is scaled from 10 on TV and 14
                        // otherwise.
                        outline.setRoundRect(0, 0, view.getWidth(), view.getHeight() + 100,
                                activity.scaleWidth(AppConfig.isTv ? 10 : 14));
                    }
                });

                v2.setClipToOutline(true);
            } catch (final Exception ex) {
                WordSearchBaseActivity.logException(ex);
            }
        } else {
            ((RequestBuilder) Glide.with(activity)
                    .load(activity.getResources().getDrawable(R.drawable.img_share_bg))
                    .centerCrop())
                    .into(v2);
            v2.setScaleType(ImageView.ScaleType.FIT_XY);
        }

        ImageView twitter = (ImageView) shareView.findViewById(R.id.ivBtnTwitter);
        twitter.setOnClickListener(this);
        ImageView fb = (ImageView) shareView.findViewById(R.id.ivBtnFb);
        fb.setOnClickListener(this);

        TextView review = (TextView) shareView.findViewById(R.id.tvBtnReview);
        review.setOnClickListener(this);

        ImageView imgFocus = (ImageView) shareView.findViewById(R.id.ivHeart);
        imgFocus.setOnClickListener(this);
        // Focus starts on the heart, so a TV remote can close the panel at once.
        imgFocus.requestFocus();

        // Placement is left to slideInView, which receives the same container that onClick later
        // closes.
        activity.slideInView(container, shareView);
    }

    public void openReview() {
        try {  // open browser to review
            String appLinks = "";

            if ("google".equalsIgnoreCase(AppConfig.SignInProvider.GOOGLE.name())) {
                appLinks = "https://play.google.com/store/apps/details?id=com.garnera.wordsearchgame";
            } else if ("google".equalsIgnoreCase(AppConfig.SignInProvider.AMAZON.name())) {
                appLinks = "https://www.amazon.com/gp/mas/dl/android?p=com.garnera.wordsearchgame";
            }

            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(appLinks));
            activity.startActivity(i);
        } catch (Exception e) {
            // The failure toast appears only on TV; on other devices a missing browser goes
            // unreported.
            if (AppConfig.isTv)
                Toast.makeText(activity, "Couldn't find any Internet Browser!", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onClick(View v) {
        // Every tap plays the click sound first, including taps on ids the switch does not handle.
        activity.session.playSound(AppConfig.clickSound);
        switch (v.getId()) {
            // There is no break here, so a tap on the container falls through to the review case:
            // both ids log, close the panel and open the review page.
            case R.id.llReviewBtnContainer:
                //review app
            case R.id.tvBtnReview: {
                WordSearchBaseActivity.logEvent("Themes", "Heart Popup Review");

                activity.slideOutAndHide(container);

                openReview();
            }
            break;
            case R.id.ivBtnFb: {
                //share on facebook
                if (activity.isTvDevice()) {
                    Toast.makeText(activity, activity.getResources().getString(R.string.function_not_support_android_tv), Toast.LENGTH_SHORT).show();
                } else {
                    WordSearchBaseActivity.logEvent("Themes", "Heart Popup FB");
                    activity.slideOutAndHide(container);
                    shareToFacebook();
                }
            }
            break;
            case R.id.ivBtnTwitter: {
                //share on twitter
                if (activity.isTvDevice()) {
                    Toast.makeText(activity, activity.getResources().getString(R.string.function_not_support_android_tv), Toast.LENGTH_SHORT).show();
                } else {
                    WordSearchBaseActivity.logEvent("Themes", "Heart Popup Twitter");
                    activity.slideOutAndHide(container);

                    shareToTwitter();
                }
            }
            break;
            case R.id.ivHeart: {
                activity.slideOutAndHide(container);
                // Focus returns to heartView only on TV, and only when one was passed to the
                // constructor.
                if (AppConfig.isTv && heartView != null) {
                    heartView.requestFocus();
                }
            }
            break;
        }
    }
}
