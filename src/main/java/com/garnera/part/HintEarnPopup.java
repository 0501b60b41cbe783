/*
 * Runs a two-step popup where the user first submits an email to request free hints, then submits
 * the code sent for that email to claim them. createPopupView inflates the layout and sends the
 * button click and the keyboard Next/Done action to submit, which picks a request from the
 * emailStep flag. Both requests post a JSON action to the same endpoint through the shared
 * ApiClient instance and handle the reply in a callback. A successful email request switches the
 * popup to code entry, and a successful claim resets the flag, hides the root layout and opens the
 * result screen. createPopupView must run before any submit, since the input and description views
 * are only assigned there.
 */
package com.garnera.part;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garnera.wordsearchgame.ParticleAnimationActivity;
import com.garnera.wordsearchgame.WordSearchBaseActivity;
import com.garnera.wordsearchgame.R;

import app.core.AppConfig;

import app.network.ApiClient;

import org.json.JSONObject;

public class HintEarnPopup {

    private WordSearchBaseActivity activity = null;
    private RelativeLayout rootLayout = null;
    private View focusView = null;
    private EditText emailInput = null;
    private TextView descText = null;
    private TextView earnButtonText = null;
    /**
     * Set in step one and reused in step two's claim request, because by then the input field
     * holds the code, not the email.
     */
    private String email = null;
    private LinearLayout earnButtonLayout = null;

    //Step-1 email input verf
    //Step-2 code input verf
    private boolean emailStep = true;
    /**
     * Passed to the result screen; a successful claim replaces it with the server's "hint" value,
     * which optInt turns into 0 when absent.
     */
    int hintsEarned = 5;

    View popupView = null;

    /**
     * Only stores references. rootLayout and focusView may be null, because the claim callback
     * checks both before using them.
     */
    public HintEarnPopup(WordSearchBaseActivity activity, RelativeLayout rootLayout, View focusView) {
        this.activity = activity;
        this.rootLayout = rootLayout;
        this.focusView = focusView;
    }

    private void submit() {
        if (emailStep) {
            requestFreeHint();
            WordSearchBaseActivity.logEvent("Themes", "Android TV Hint Earn Submit Email");
        } else {
            claimFreeHint();
            WordSearchBaseActivity.logEvent("Themes", "Android TV Submit Verf Code");
        }
    }

    /**
     * Failures while building or showing the dialog are logged, not rethrown. The OK button's
     * listener does nothing, so the dialog just closes.
     */
    private void showMessage(String message) {
        try {
            DialogOption closeButton = new DialogOption(activity.getResources().getString(R.string.ok), new DialogOption.OptionResultListener() {
                @Override
                public void onResult(boolean saved) {
                }
            });
            ConfirmDialog networkErrorDialog = new ConfirmDialog(activity, null, message, com.garnera.wordsearchgame.R.drawable.ic_info_dialog, closeButton, null);
            if(!activity.isFinishing()) {
                networkErrorDialog.show();
            }
            // Runs even when the activity is finishing and the dialog was skipped.
            activity.onFocusHook(null, true);
        }catch (Exception e) {
            activity.logException(e);
        }
    }

    /**
     * Stores the intent on activity.pendingIntent and also sets the global AppConfig.rateClass.
     * Request code 10011 tags this launch in the activity's result handling.
     */
    private void launchHintEarnedResult() {

        if(!activity.isFinishing()) {
            AppConfig.rateClass = ParticleAnimationActivity.class;
            activity.pendingIntent = new Intent(activity, AppConfig.rateClass);
            activity.pendingIntent.putExtra("type", "android_tv_hint_earn");
            activity.pendingIntent.putExtra("analytics_category", "Themes");
            activity.pendingIntent.putExtra("hint_earned", hintsEarned);
            activity.pendingIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            activity.startActivityForResult(activity.pendingIntent, 10011);
            activity.logEvent("Themes", "Android TV Hint Earned Email Confirmed");
        }
    }

    private void requestFreeHint() {

        try {
            // The click sound plays before the empty check, so empty submissions play it too.
            activity.session.playSound(AppConfig.clickSound);
            // The trimmed value is kept in the email field. A blank entry stops here before any
            // loading dialog or network call.
            email = emailInput.getText().toString().trim();
            if (email.isEmpty()) {
                emailInput.requestFocus();
                emailInput.setError("Email ID must be present.");
                return;
            }
            // The loading dialog is shown only after validation, so every later path dismisses it:
            // the callback does so first, and the catch block does so if building or sending the
            // request throws.
            activity.showLoadingDialog();
            JSONObject params = new JSONObject();
            params.put("action", "getfreehint");
            params.put("email", email);
            ApiClient apiClient = ApiClient.getInstance();
            // The callback is set on a shared instance, so each send replaces whatever callback
            // the previous request registered.
            apiClient.setCallback(new ApiClient.ApiCallback() {
                @Override
                public void onCompleted(boolean error, JSONObject response) {
                    activity.dismissLoadingDialogOnUi();
                    if (response != null) {
                        // optString gives "" for a missing key, so a reply whose check is neither
                        // Success nor failure (in any case) shows nothing and leaves the step
                        // unchanged.
                        if (response.optString("check").equalsIgnoreCase("Success")) {
                            // Switches to code entry. The cleared field and new hint ask for the
                            // code, and the server's message replaces the description text.
                            emailStep = false;
                            emailInput.setText("");
                            emailInput.setHint("Enter code");
                            descText.setText(response.optString("message"));
                        } else if (response.optString("check").equalsIgnoreCase("failure")) {
                            // If the reply has no message, the network-error text is used instead.
                            showMessage(response.optString("message", activity.getResources().getString(com.garnera.wordsearchgame.R.string.alert_Network_Error_message)));
                        }
                    } else {
                        // A null reply counts as a network error. The error flag is not consulted.
                        showMessage(activity.getResources().getString(com.garnera.wordsearchgame.R.string.alert_Network_Error_message));
                    }
                }
            });
            apiClient.send("https://games.example/engine/index.php", params, activity);

        } catch (Exception e) {
            activity.dismissLoadingDialogOnUi();
            activity.logException(e);
        }
    }

    private void claimFreeHint() {
        try {
            // In this step the field holds the code. An empty code gets the same error text as an
            // empty email.
            String auth = emailInput.getText().toString().trim();
            if (auth.isEmpty()) {
                emailInput.requestFocus();
                emailInput.setError("Email ID must be present.");
                return;
            }
            activity.showLoadingDialog();
            JSONObject params = new JSONObject();
            params.put("action", "claimfreehint");
            // The email saved in step one, paired with the code from the current field.
            params.put("email", email);
            params.put("code", emailInput.getText().toString().trim());
            ApiClient apiClient = ApiClient.getInstance();
            apiClient.setCallback(new ApiClient.ApiCallback() {
                @Override
                public void onCompleted(boolean error, JSONObject response) {
                    activity.dismissLoadingDialogOnUi();
                    if (response != null) {
                        if (response.optString("check").equalsIgnoreCase("Success")) {
                            // Resets the flag so the next submit sends an email request again,
                            // then hides the popup, returns focus and opens the result screen.
                            emailStep = true;
                            hintsEarned = response.optInt("hint");
                            if (rootLayout != null)
                                activity.slideOutAndHide(rootLayout);
                            if (focusView != null)
                                focusView.requestFocus();
                            launchHintEarnedResult();
                        } else if (response.optString("check").equalsIgnoreCase("failure")) {
                            showMessage(response.optString("message", activity.getResources().getString(com.garnera.wordsearchgame.R.string.alert_Network_Error_message)));
                        }
                    } else {
                        showMessage(activity.getResources().getString(com.garnera.wordsearchgame.R.string.alert_Network_Error_message));
                    }
                }
            });
            apiClient.send("https://games.example/engine/index.php", params, activity);

        } catch (Exception e) {
            activity.dismissLoadingDialogOnUi();
            activity.logException(e);
        }
    }

    public View createPopupView(){

        try {
                LayoutInflater inflater = (LayoutInflater) activity.getSystemService(activity.LAYOUT_INFLATER_SERVICE);
                // Inflated with no parent. The three sizes below are set directly on each view's
                // layout params.
                popupView = inflater.inflate(com.garnera.wordsearchgame.R.layout.android_tv_earn_hint_popup, null);

                descText = (TextView) popupView.findViewById(com.garnera.wordsearchgame.R.id.tvEmailDesc);
                // All sizes go through scaleWidth, so heights also scale with width: the button is
                // 130 by 33 units and the input box 180 by 35 units, keeping their proportions
                // across screens.
                descText.setPadding(activity.scaleWidth(6), 0, activity.scaleWidth(6), 0);

                earnButtonText = (TextView) popupView.findViewById(com.garnera.wordsearchgame.R.id.tvBtnEarnHint);
                earnButtonText.getLayoutParams().width = activity.scaleWidth(130);
                earnButtonText.getLayoutParams().height = activity.scaleWidth(33);

                emailInput = (EditText) popupView.findViewById(com.garnera.wordsearchgame.R.id.etPutUserEmailId);
                // Input gets focus first, so remote or keyboard entry starts in the field.
                emailInput.requestFocus();

                emailInput.setHint("Enter email ID");

                earnButtonLayout = (LinearLayout) popupView.findViewById(com.garnera.wordsearchgame.R.id.llBtnEarnHint);

                RelativeLayout emailHintLayout = (RelativeLayout) popupView.findViewById(com.garnera.wordsearchgame.R.id.rlEnterEmailId);
                emailHintLayout.getLayoutParams().width = activity.scaleWidth(180);
                emailHintLayout.getLayoutParams().height = activity.scaleWidth(35);

                earnButtonLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        submit();
                    }
                });

                emailInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        // Next and Done both submit, and returning true consumes the action. Any
                        // other action returns false, so the default editor handling applies.
                        if (actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_DONE) {
                            submit();
                            return true;
                        }
                        return false;
                    }
                });

        } catch (Exception e) {
            // On failure the method still returns popupView, which may be null or only partly
            // wired, depending on where the exception occurred.
            activity.logException(e);
        }
        return popupView;
    }

}
