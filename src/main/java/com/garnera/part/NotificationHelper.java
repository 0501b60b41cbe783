/*
 * Posts a system notification for an incoming push message, choosing where a tap leads and
 * rewriting hint-gift messages first. showNotification checks a stored on/off preference and
 * whether a second handler class already took the message, and only then calls postNotification.
 * postNotification builds a view intent for a non-empty link, or otherwise an intent back into the
 * app. In the app case, a message containing one of two hint strings has its second word read as a
 * hint count. That count goes into the intent extras, rebuilds the message text and is added to a
 * stored total before the notification is posted under a random id.
 */
package com.garnera.part;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.garnera.wordsearchgame.R;
import com.garnera.wordsearchgame.SplashActivity;
import com.garnera.wordsearchgame.WordSearchBaseActivity;

import app.core.AppConfig;

import java.util.Random;

public class NotificationHelper {
    public static void showNotification(Context context, String message, String link) {
        SharedPreferences appPref = context.getSharedPreferences(AppConfig.PrefKey.APP_PROPERTY.name(), Context.MODE_PRIVATE);
        // The preference defaults to true when it was never stored. The && below short-circuits,
        // so the other handler is only constructed when this value is true.
        boolean isNotificationActive = appPref.getBoolean(AppConfig.PrefKey.NOTIFICATION.name(), true);
        // Only post a system notification when the handler did not take care of the message itself
        if (isNotificationActive && !new app.board.NotificationHelper(context, SplashActivity.class, message).pushEnabled) {
            postNotification(context, message, link);
        }
    }

    /**
     * Adds the parsed count to the running "Hint_earn" total in the "Date" preferences, starting
     * from 0 when the key is absent. Example: a stored 4 and words "3" store 7. A non-numeric
     * count throws inside the try, is logged, and leaves the total unchanged. commit writes
     * synchronously.
     */
    private static void addHintsEarned(Context context, String words) {
        try {
            SharedPreferences datePref = context.getSharedPreferences("Date", Context.MODE_PRIVATE);
            SharedPreferences.Editor editorDate = datePref.edit();
            int hintsEarned = datePref.getInt("Hint_earn", 0);
            editorDate.putInt("Hint_earn", hintsEarned + Integer.parseInt(words));
            editorDate.commit();
        } catch (Exception e) {
            WordSearchBaseActivity.logException(e);
        }
    }

    public static void postNotification(Context context, String message, String link) {
        Intent returnIntent;
        boolean ready;
        // A null or "" link sends a tap into the app. Any other string is parsed as a URI and
        // opened with ACTION_VIEW, and the hint handling is skipped.
        if (link != null && !link.equals("")) {
            returnIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
            ready = true;
        } else {
            returnIntent = null;
            try {
                returnIntent = new Intent(context, SplashActivity.class);
                returnIntent.putExtra(AppConfig.callFromKey, AppConfig.pushNotificationKey);
                // The friend string is checked first, so the admin branch runs only when the
                // friend string is absent. The count is the second space-separated word: if the
                // words are "Get", "3", ..., the count is "3".
                if (message.contains(context.getString(R.string.txt_free_hints))) {
                    String[] words = message.split(" ");
                    Bundle bundle = new Bundle();
                    // A one-word message keeps its text, puts no extras in the intent and credits
                    // no hints.
                    if (words.length > 1) {
                        bundle.putString(AppConfig.earnHintsKey, words[1]);
                        returnIntent.putExtras(bundle);
                        // parseInt runs after the extras are set. A non-number throws, which is
                        // caught below, so nothing is posted. Only counts above 1 get the plural
                        // wording, so "1", "0" or a negative count uses the singular one.
                        if (Integer.parseInt(words[1]) > 1)
                            message = context.getResources().getString(R.string.txt_claim) + " " + words[1] + " "
                                    + context.getResources().getString(R.string.txt_free_hints_from_your_friend);
                        else
                            message = context.getResources().getString(R.string.txt_claim) + " " + words[1] + " "
                                    + context.getResources().getString(R.string.txt_free_hint_from_your_friend);

                        WordSearchBaseActivity.logEvent(words[1], " Free Hints Friend Invite");
                        // Hints are credited while the notification is built, before the user taps
                        // it.
                        addHintsEarned(context, words[1]);
                    }
                } else if (message.contains(context.getString(R.string.txt_free_hints_admin))) {
                    String[] words = message.split(" ");
                    Bundle bundle = new Bundle();
                    if (words.length > 1) {
                        bundle.putString(AppConfig.earnHintsKey, words[1]);
                        returnIntent.putExtras(bundle);
                        if (Integer.parseInt(words[1]) > 1)
                            message = context.getResources().getString(R.string.txt_you_have_received) + " "
                                    + words[1] + " " + context.getResources().getString(R.string.txt_free_hints_msg)
                                    + " " + context.getResources().getString(R.string.txt_claim_now);
                        else
                            message = context.getResources().getString(R.string.txt_you_have_received) + " "
                                    + words[1] + " " + context.getResources().getString(R.string.txt_free_hint_msg)
                                    + " " + context.getResources().getString(R.string.txt_claim_now);

                        WordSearchBaseActivity.logEvent(words[1], "Free Hints");
                        addHintsEarned(context, words[1]);
                    }
                }
                ready = true;
            } catch (Exception e) {
                // Any exception here, including a null message or a non-numeric count, stops the
                // notification from being posted, and the exception is only logged.
                ready = false;
                WordSearchBaseActivity.logException(e);
            }
        }

        if (ready) {
            NotificationCompat.Builder mBuilder;
            Random generator2 = new Random();
            // Both ids are drawn from 0 to 999. A new notification that draws an id already on
            // screen replaces that notification.
            int MyAlertId1 = generator2.nextInt(1000);
            int pendingId1 = generator2.nextInt(1000);

            // Any parent activities declared for SplashActivity are placed beneath the target
            // intent, so back navigation from the opened screen goes through them.
            TaskStackBuilder resultStackBuilder = TaskStackBuilder.create(context);
            resultStackBuilder.addParentStack(SplashActivity.class);
            resultStackBuilder.addNextIntent(returnIntent);
            // ONE_SHOT lets the pending intent fire only once, and IMMUTABLE keeps its intent from
            // being changed by the sender.
            PendingIntent resultPendingIntent = resultStackBuilder.getPendingIntent(pendingId1,
                    PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

            Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            String channelName = "word_search_game";
            String channelId = "Word_Search_Notification_Channel";
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Notification channels exist from Android O on. Creating a channel whose id already
            // exists does not add a duplicate.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                mBuilder = new NotificationCompat.Builder(context, channelName);
                NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);
                notificationManager.createNotificationChannel(channel);
                // This replaces the channel name given to the builder as its id, so the
                // notification goes to the channel just created.
                mBuilder.setChannelId(channelId);
            } else {
                mBuilder = new NotificationCompat.Builder(context);
            }
            mBuilder.setSmallIcon(R.drawable.ic_stat_notification)
                    .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.icon))
                    .setContentTitle("Word Search").setContentText(message).setAutoCancel(true).setSound(sound);
            mBuilder.setContentIntent(resultPendingIntent);

            notificationManager.notify(MyAlertId1, mBuilder.build());
        }
    }
}
