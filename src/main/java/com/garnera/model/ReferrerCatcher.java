/*
 * Receives the install referrer broadcast, splits its query string into URL-decoded key/value
 * pairs, and copies the known keys into preferences or static AppConfig fields. It then forwards
 * the same intent to the analytics campaign receiver. Each key is handled on its own, and failures
 * inside the inner blocks are caught so that later keys are still read. An exception from parsing
 * or from an outer step is logged and skips the remaining keys. Forwarding is reached whether or
 * not a referrer extra is present.
 */
package com.garnera.model;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import app.core.AppConfig;
import app.core.StringDecoder;
import app.core.prefs.PrefsHelper;
import com.garnera.wordsearchgame.WordSearchBaseActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Map;

public class ReferrerCatcher extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		Log.e("Starting Referrer Code","Starting Code");
		// Only a non-null referrer extra is parsed; otherwise control goes straight to forwarding.
		if(intent.getStringExtra("referrer")!=null)
		{
			String referrer = intent.getExtras().getString("referrer");

			try
			{
				Log.e("Referrer String",referrer);

				// For example, "push_id=a&clickid=b" gives {push_id=a, clickid=b}. A part with no
				// '=' makes parseQuery throw, so no key is stored.
				Map<String, String> referrerMap = parseQuery(referrer);

				//push_id for the new installed App
				String pushId = referrerMap.get("push_id");
				if(pushId!=null && pushId.length()>0)
				{
					try
					{
						// The stored value is passed through StringDecoder first, whereas clickid
						// below is stored as received.
						PrefsHelper.putString(context, "app_invitation_sender_gcm_reg_id", StringDecoder.decodeToString(pushId));
					} catch (Exception e)
					{
						e.printStackTrace();
					}
				}
				
				//theme_id for the new installed App
				String newTheme = referrerMap.get("theme_id");
				if(newTheme!=null && newTheme.length()>0)
				{
					// This value is kept only in a static field and is not written to preferences.
					AppConfig.referralThemeId=StringDecoder.decodeToString(newTheme);
				}
				
				//new install clickid for the new installed App
				String clickid = referrerMap.get("clickid");
				if(clickid!=null && clickid.length()>0)
				{
					try
					{
						PrefsHelper.putString(context, "new_install_click_id", clickid);
					} catch (Exception e)
					{
						e.printStackTrace();
					}
				}
				
				//new install refferer hint earned
				String reffHint = referrerMap.get("reff_hint");
				if(reffHint!=null && reffHint.length()>0)
				{
					try
					{
						// Non-numeric decoded text makes parseInt throw, and the catch then resets
						// referralHints to 0 and referralApp to null. reff_app is read only when
						// reff_hint is present.
						AppConfig.referralHints = Integer.parseInt(StringDecoder.decodeToString(reffHint));
                        addHintEarn(context,AppConfig.referralHints);
						
						//refferer appname
						String reffApp = referrerMap.get("reff_app");
						if(reffApp!=null && reffApp.length()>0)
						{
							AppConfig.referralApp=StringDecoder.decodeToString(reffApp);
						}
					} catch (Exception e)
					{
						e.printStackTrace();
						AppConfig.referralHints=0;
						AppConfig.referralApp=null;
					}
				}
			} catch (Exception e)
			{
				Log.e("Referrer Error", e.getMessage());
			}
		}
		
		//Forwarding the broadcast to the analytics receiver
		(new com.google.android.gms.analytics.CampaignTrackingReceiver()).onReceive(context, intent);
	}

	/**
	 * Splits on '&', takes the text before the first '=' as the key and the rest as the value, and
	 * URL-decodes both as UTF-8; "a=b=c" gives a -> "b=c". LinkedHashMap keeps input order, and a
	 * repeated key keeps its last value.
	 */
	public static Map<String, String> parseQuery(String query) throws UnsupportedEncodingException
	{
		Map<String, String> map = new LinkedHashMap<String, String>();

		String[] parts = query.split("&");
		for (String part : parts)
		{
			int pos = part.indexOf("=");
			map.put(URLDecoder.decode(part.substring(0, pos), "UTF-8"), URLDecoder.decode(part.substring(pos + 1), "UTF-8"));
		}

		return map;
	}

	/**
	 * Reads Hint_earn from the "Date" preferences (0 when absent), adds h and commits
	 * synchronously; a stored 3 with h=2 writes 5. Failures go to logException rather than to the
	 * caller.
	 */
	private void addHintEarn(Context context, int h) {//Adding these hints to the count of hints earned
		try {
			SharedPreferences scoresPref = context.getSharedPreferences("Date", 0);
			SharedPreferences.Editor e = scoresPref.edit();
			int earnedHintsToday=scoresPref.getInt("Hint_earn", 0);
			earnedHintsToday+=h;
			e.putInt("Hint_earn", earnedHintsToday);
			e.commit();
		} catch (Exception exception) {
			WordSearchBaseActivity.logException(exception);
		}
	}
}
