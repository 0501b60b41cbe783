/*
 * Reads the install referrer once and applies its query parameters. The constructor builds the
 * client and starts a connection with this object as listener. On OK, readReferrer fetches the
 * referrer string, parses it as a URL query and stores selected values, then the connection is
 * closed. push_id, theme_id, reff_hint and reff_app go through StringDecoder.decodeToString;
 * clickid is stored as received. Results go to preferences or to static AppConfig fields.
 */
package app.board;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;

import com.garnera.wordsearchgame.WordSearchBaseActivity;

import app.core.AppConfig;
import app.core.StringDecoder;

import app.core.prefs.PrefsHelper;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Map;

public class ReferrerReceiver implements InstallReferrerStateListener {

  InstallReferrerClient referrerClient;
  private WordSearchBaseActivity app                                                    = null;

  public ReferrerReceiver(WordSearchBaseActivity app) {
    try {
      this.app = app;
      this.referrerClient = InstallReferrerClient.newBuilder(app.getApplicationContext()).build();
      this.referrerClient.startConnection(this);
    } catch (Exception ex) { WordSearchBaseActivity.logException(ex); }
  }

  /**
   * Splits on '&', then at each pair's first '='; both sides are URL-decoded as UTF-8. For
   * example, "a=1&b=x%20y" gives {a=1, b=x y}. A repeated key keeps its first position but takes
   * the last value. A pair with no '=' gives index -1, so substring throws and the whole parse
   * fails.
   */
  public static Map<String, String> parseQuery(String queryString) throws UnsupportedEncodingException {
    Map<String, String> query_pairs = new LinkedHashMap<>();

    String[] pairs = queryString.split("&");
    for (String pair : pairs) {
      int idx = pair.indexOf("=");
      query_pairs.put(URLDecoder.decode(pair.substring(0, idx), "UTF-8"), URLDecoder.decode(pair.substring(idx + 1), "UTF-8"));
    }

    return query_pairs;
  }

  private void readReferrer() {
    Log.e("Starting Referrer Code", "Starting Code");
    try {
      ReferrerDetails response = referrerClient.getInstallReferrer();
      String referrer = response.getInstallReferrer();
      Log.e("Referrer String", referrer);
      Map<String, String> query = parseQuery(referrer);
      String push_id = query.get("push_id");
      if (push_id != null && push_id.length() > 0) {
        // An inner try lets a bad push_id fail without skipping the later parameters.
        try {
          push_id = StringDecoder.decodeToString(push_id);
          PrefsHelper.putString(app, "app_invitation_sender_gcm_reg_id", push_id);
        } catch (Exception ex) { ex.printStackTrace(); }
      }
      String theme_id = query.get("theme_id");
      if (theme_id != null && theme_id.length() > 0) {
        // There is no inner try here, so a decode failure jumps to the outer catch and clickid and
        // reff_hint are never read.
        theme_id = StringDecoder.decodeToString(theme_id);
        AppConfig.referralThemeId = theme_id;
      }
      String clickid = query.get("clickid");
      if (clickid != null && clickid.length() > 0) {
        try {
          PrefsHelper.putString(app, "new_install_click_id", clickid);
        } catch (Exception ex) { ex.printStackTrace(); }
      }
      String reff_hint = query.get("reff_hint");
      if (reff_hint != null && reff_hint.length() > 0) {
        // Any failure while decoding or parsing the hint count or reff_app resets both referral
        // fields to 0 and null. Hints are added to storage before reff_app is read, so a reff_app
        // failure leaves the stored total already raised.
        try {
          reff_hint = StringDecoder.decodeToString(reff_hint);
          AppConfig.referralHints = Integer.parseInt(reff_hint);
          addHintEarned(app, AppConfig.referralHints);
          String reff_app = query.get("reff_app");
          if (reff_app != null && reff_app.length() > 0) {
            reff_app = StringDecoder.decodeToString(reff_app);
            AppConfig.referralApp = reff_app;
          }
        } catch (Exception ex) { ex.printStackTrace();
          AppConfig.referralHints = 0;
          AppConfig.referralApp = null;
        }
      }
    } catch (Exception ex) { WordSearchBaseActivity.logException(ex); }
  }

  private void addHintEarned(Context ctx, int val) {
    try {
      // Read-modify-write of "Hint_earn" in the private "Date" preferences; commit writes
      // synchronously. For example, a stored 3 plus val 5 gives 8.
      SharedPreferences settings = ctx.getSharedPreferences("Date", 0);
      SharedPreferences.Editor editor = settings.edit();
      int hintEarn = settings.getInt("Hint_earn",0);
      hintEarn += val;
      editor.putInt("Hint_earn", hintEarn);
      editor.commit();
    } catch (Exception ex) {
      WordSearchBaseActivity.logException(ex);
    }
  }

  @Override
  public void onInstallReferrerSetupFinished(int responseCode) {
    // Any other response code is ignored and leaves the connection as it is.
    switch (responseCode) {
      case InstallReferrerClient.InstallReferrerResponse.OK:
        // Connection established
        readReferrer();
        // The connection is closed only after reading, because getInstallReferrer needs it open.
        this.referrerClient.endConnection();
        break;
      case InstallReferrerClient.InstallReferrerResponse.SERVICE_DISCONNECTED:
        // Service disconnected: connect again
        if (referrerClient != null) {
          referrerClient.startConnection(this);
        }
        break;
    }
  }

  @Override
  public void onInstallReferrerServiceDisconnected() {
  }

}
