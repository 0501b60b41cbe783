/*
 * Posts a status-bar notification from a push payload and, for app-type pushes, stores the popup
 * fields so an activity can later show them as a dialog. The payload constructor runs
 * NotificationTask in the background, which builds the tap intent, posts the notification through
 * showNotification and, when popupShown is set, appends the params plus the notification id to a
 * JSON list in shared preferences. The activity constructor hands a tracking id from the launching
 * intent to the listener and, when the activity matches the expected class, shows stored entry 0
 * through showPopup. Each popup cancels its notification and removes its stored entry as it is
 * built, so the next entry moves into the same index.
 */
package app.board;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;

import com.garnera.wordsearchgame.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotificationHelper {
   /**
    * Name of the shared-preferences file and also the key under which the whole stored JSON text
    * is kept.
    */
   final String prefsName   = "notification";
   /**
    * Action values recognised in the payload: url opens a browser view, app and nothing launch
    * targetClass, and any other action leaves the tap intent null.
    */
   final String urlKey      = "url";
   final String appKey      = "app";
   final String nothingKey  = "nothing";
   final String barTextKey  = "notification_bar_text";
   final String smallImageKey = "notification_small_image";//Notification bar image file url
   final String largeImageKey = "notification_large_image";//Expandable notification bar image file url
   final String titleKey = "title";
   final String bodyKey  = "body";
   final String okButtonKey = "ok_button";
   final String cancelButtonKey = "cancel_button";
   final String popupImageKey = "popup_image";
   final String popupActionKey = "popup_action";//For method to be invoked on clicking ok
   final String browserUrlKey = "browser_url";//Opened in a browser
   /**
    * Copied from the push params into the launch intent's extras and read back by
    * handleTrackingIntent.
    */
   final String trackingIdKey = "tracking_id"; 

   Activity activity = null;
   Context context = null;
   JSONObject payload = null;
   Class<?> currentClass = null;
   Class<?> targetClass = null;
   /**
    * Set only for the app action; it decides whether the notification's params are stored for a
    * later popup.
    */
   public boolean popupShown = false;
   /**
    * True only when the payload parses and carries rjspush set to true.
    */
   public boolean pushEnabled = false;
   NotificationListener listener = null;
   /**
    * Static, so a popup opened by any helper instance is dismissed before another one is shown.
    */
   private static Dialog popupDialog = null;
   /**
    * Implemented by the host; onPopupAction is called from the popup's OK button and onTrackingId
    * from handleTrackingIntent, both on the activity-constructor path.
    */
   public interface NotificationListener
   {
      public void onPopupAction(String popupAction);//Action text of the popup's ok button
      public void onTrackingId(String trackingId);//Tracking id from the launching intent
   }
   /**
    * Used when a push arrives: it needs only a Context, leaves activity null and starts the
    * background task when rjspush is true; a payload that fails to parse only clears pushEnabled.
    */
   public NotificationHelper(Context ctx, Class target, String payloadJson)
   {
      context = ctx;
      targetClass = target;
      
      try
      {
         payload = new JSONObject(payloadJson);
         if(payload.has("rjspush") && payload.getBoolean("rjspush") == true)
         {
            pushEnabled = true;
            // execute runs doInBackground on a worker thread, so the image downloads inside
            // showNotification stay off the main thread.
            new NotificationTask().execute();//SHOW NOTIFICATION BAR
         }
         else
         {
            pushEnabled = false;
         }
      }
      catch(Exception e)
      {
         pushEnabled = false;
         e.printStackTrace();
      }
   }
   /**
    * Returns nothing; all work happens in doInBackground, and errors are printed rather than
    * reported to a caller.
    */
   private class NotificationTask extends AsyncTask<String, String, String>
   {
      public NotificationTask()
      {
      }
      @Override
      protected String doInBackground(String... arg0)
      {
         // A payload without both action and params posts nothing.
         if(payload.has("action") && payload.has("params"))
         {
            try
            {
               Intent intent = null;
               String trackingId = null;
               String action = payload.getString("action");
               JSONObject params = payload.getJSONObject("params");
               //NOTIFICATION PARAMS
               String barText = params.has(barTextKey) ? params.getString(barTextKey) : null;
               String smallImageUrl = params.has(smallImageKey) ? params.getString(smallImageKey) : null;
               String largeImageUrl = params.has(largeImageKey) ? params.getString(largeImageKey) : null;
               
               if(params.has(trackingIdKey))
               {
                  trackingId = params.getString(trackingIdKey);
               }
               
               // Example: action url with browser_url set builds a view intent for that address;
               // app and nothing both launch targetClass, and only app turns on popupShown and
               // caches the popup image.
               if(action.equals(urlKey))
               {
                  String url = params.has(browserUrlKey) ? params.getString(browserUrlKey) : null;
                  intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
               }
               else if(action.equals(appKey))
               {
                  //POPUP PARAMS
                  popupShown = true;
                  String popupImageUrl = params.has(popupImageKey) ? params.getString(popupImageKey) : null;
                  //CACHE IMAGE
                  {
                     if(popupImageUrl != null)
                     {
                        // Caching starts a separate thread and returns at once, so the file may
                        // not exist yet when a popup later reads it.
                        cacheImage(popupImageUrl);
                     }
                  }
                  intent  = new Intent(context, targetClass);
               }
               else if(action.equals(nothingKey))
               {
                  intent  = new Intent(context, targetClass);
               }
               
               if(intent != null)
               {
                  // NEW_TASK lets a non-activity context start the activity, and CLEAR_TASK clears
                  // the task's existing activities so the target starts fresh.
                  intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                  if(trackingId != null)
                  {
                     intent.putExtra(trackingIdKey, trackingId);
                  }
               }
               // The id is returned even if posting failed, and it is what saveNotification stores
               // so showPopup can cancel that notification later.
               int notificationId = showNotification(intent, barText, smallImageUrl, largeImageUrl);
               if(popupShown)
               {
                  saveNotification(params, notificationId);  
               }
            }
            catch(Exception e)
            {
               e.printStackTrace();
            }
         }
         return null;
      }
   }
   /**
    * Appends params, tagged with notificationId, to the dataStored array, starting a one-element
    * array when nothing is stored yet; the whole list is rewritten on every save.
    */
   private void saveNotification(JSONObject params, int notificationId)
   {
      try
      {
         params.put("notificationId", notificationId);
         String dataStoredJson = readStoredJson();
         JSONArray dataStored = new JSONArray();
         
         if(dataStoredJson != null && dataStoredJson.length() > 0)
         {
            JSONObject jsobj = new JSONObject(dataStoredJson);
            dataStored = jsobj.optJSONArray("dataStored");
            
            dataStored.put(params);
         }
         else
         {
            dataStored.put(params);
         }
         

         JSONObject jsobj = new JSONObject();
         jsobj.put("dataStored", dataStored);
         writeStoredJson(jsobj.toString());
      }
      catch(Exception e)
      {
         e.printStackTrace();
      }
   }
   /**
    * Reads entry index from the stored list and passes its popup fields to showPopup; no stored
    * data, an index past the end or an empty entry shows nothing, which ends the chain of popups.
    */
   private void showStoredNotification(int index)
   {
      String dataStoredJson = readStoredJson();
      if(dataStoredJson != null && dataStoredJson.length() > 0)
      {
         try
         {
            JSONObject jsobj = new JSONObject(dataStoredJson);
            JSONArray dataStored = jsobj.optJSONArray("dataStored");
            
            if(index < dataStored.length())
            {
               JSONObject params = dataStored.getJSONObject(index);
               if(params.length() > 0)
               {
                  String title = params.has(titleKey) ? params.getString(titleKey) : null;
                  String body = params.has(bodyKey) ? params.getString(bodyKey) : null;
                  String okButton = params.has(okButtonKey) ? params.getString(okButtonKey) : null;
                  String cancelButton = params.has(cancelButtonKey) ? params.getString(cancelButtonKey) : null;
                  String popupImageUrl = params.has(popupImageKey) ? params.getString(popupImageKey) : null;
                  String popupAction = params.has(popupActionKey) ? params.getString(popupActionKey) : null; 
                  // -1 marks an entry saved without an id.
                  int notificationId = params.has("notificationId") ? params.getInt("notificationId") : -1;
                  //SHOW
                  showPopup(title, body, okButton, cancelButton, popupImageUrl, popupAction, notificationId, index);
               }
            }
         }
         catch(Exception e)
         {
            e.printStackTrace();
         }
      }
   }
   /**
    * Used by an activity at startup: the tracking id is delivered first, then stored popups are
    * shown only if the activity's simple class name matches currentTarget's, ignoring case.
    */
   public NotificationHelper(Activity ctx, Class currentTarget, NotificationListener nListener)
   {
      activity = ctx;
      context = ctx;
      currentClass = currentTarget;//Compared with the activity's class before a stored popup is shown
      listener = nListener;
      
      handleTrackingIntent();
      
      // Example: an activity passing its own class shows the first stored popup; passing any other
      // class shows nothing and keeps the stored entries for later.
      if(activity.getClass().getSimpleName().equalsIgnoreCase(currentClass.getSimpleName()))
      {
         showStoredNotification(0);//First stored entry
      }
   }
   //INTERNAL METHODS
   private int showNotification(Intent intent, String barText, String smallImageUrl, String largeImageUrl)
   {
      String appName = context.getResources().getString(R.string.app_name);
      Random generator = new Random();  
      // Both values fall in 0 to 999; a repeated notification id replaces the earlier notification
      // posted with that id.
      int notificationId = generator.nextInt(1000);
      int pendingIntentId = generator.nextInt(1000);
      try 
      {
                // The random request code keeps this PendingIntent apart from earlier ones;
                // FLAG_UPDATE_CURRENT refreshes the extras if an equal one exists, and
                // FLAG_IMMUTABLE stops the receiver from changing its intent.
                PendingIntent viewIntent = PendingIntent.getActivity(context, pendingIntentId, intent, PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);
                Uri alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                NotificationCompat.Builder nb = null;
                // Android 8 and later need a channel, and creating one that already exists with
                // the same values performs no operation; setChannelId then replaces the id given
                // to the builder, so the notification goes to the channel created here.
                if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                {
                   String channelName = "word_search_game";
                   String channelId = "Word_Search_Notification_Channel";
                   nb = new NotificationCompat.Builder(context, channelName);
                   NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);
                   notificationManager.createNotificationChannel(notificationChannel);
                   nb.setChannelId(channelId);
                }
                else
                {
                   nb = new NotificationCompat.Builder(context);
                }
                nb.setSmallIcon(com.garnera.wordsearchgame.R.drawable.ic_stat_notification).setAutoCancel(true).setSound(alert).setContentIntent(viewIntent);           
                Notification notification = null;
                // Collapsed and expanded custom views each show a downloaded image when its URL is
                // given, or else the app name, bar text and icon; a failed download throws into
                // the catch below, so nothing is posted.
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                {
                  // This code is used only if device OS >= JELLY_BEAN
                  RemoteViews expandedView = null;
                  {
                     expandedView = new RemoteViews(context.getPackageName(), com.garnera.wordsearchgame.R.layout.notification_layout);
                     if(smallImageUrl != null)
                     {//SHOW IMAGE HERE
                        Bitmap bitmap = BitmapFactory.decodeStream((InputStream) new URL(smallImageUrl).getContent());
                        expandedView.setImageViewBitmap(com.garnera.wordsearchgame.R.id.ivNotificationBg, bitmap);  
                     }
                     else
                     {//SHOW TEXT WITH ICON HERE
                        expandedView.setTextViewText(com.garnera.wordsearchgame.R.id.tvNotificationTitle, appName);
                        expandedView.setTextViewText(com.garnera.wordsearchgame.R.id.tvNotificationMessage, barText);
                        expandedView.setImageViewResource(com.garnera.wordsearchgame.R.id.ivNotification, com.garnera.wordsearchgame.R.drawable.icon);  
                     }
                     nb.setContent(expandedView);
                  }
                  //LargeExpandedView
                  RemoteViews LargeExpandedNotificationView = null;
                  {//LargeExpandedView
                     LargeExpandedNotificationView = new RemoteViews(context.getPackageName(), com.garnera.wordsearchgame.R.layout.notification_layout_expand);  
                     if(largeImageUrl != null)
                     {//SHOW IMAGE HERE
                        Bitmap bitmap = BitmapFactory.decodeStream((InputStream) new URL(largeImageUrl).getContent());
                        LargeExpandedNotificationView.setImageViewBitmap(com.garnera.wordsearchgame.R.id.ivNotificationBg, bitmap);  
                     }
                     else
                     {//SHOW TEXT WITH ICON HERE
                        LargeExpandedNotificationView.setTextViewText(com.garnera.wordsearchgame.R.id.tvNotificationTitle, appName);
                        LargeExpandedNotificationView.setTextViewText(com.garnera.wordsearchgame.R.id.tvNotificationMessage, barText);
                        LargeExpandedNotificationView.setImageViewResource(com.garnera.wordsearchgame.R.id.ivNotification, com.garnera.wordsearchgame.R.drawable.icon);   
                     }
                     nb.setCustomBigContentView(LargeExpandedNotificationView);
                  }      
                  
                  notification = nb.build();//VERSION 16+
                }
                else
                {//VERSION < 16
                   // Older systems get the standard title, text and icons instead of custom views.
                   notification = nb
                         .setContentTitle(appName)
                         .setContentText(barText)
                         .setSmallIcon(com.garnera.wordsearchgame.R.drawable.ic_stat_notification)
                         .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), com.garnera.wordsearchgame.R.drawable.icon))
                         .build();
                }
                
               notificationManager.notify(notificationId, notification);
         } catch (Exception e)
         {
            e.printStackTrace();
         }
      return notificationId;
   }
   /**
    * Downloads the image on its own thread and writes it as PNG into the app's files directory,
    * named after the last path segment of the URL, the same name loadCachedBitmap looks for.
    * Example: a URL ending in /pics/star.jpg is stored as star.jpg although its content is PNG; a
    * URL without '/' is skipped.
    */
   private void cacheImage(final String urlStr)
   {
      Thread thread = new Thread()
      {
         Bitmap bm = null;
         @Override
         public void run()
         {
            try
            {
               File dir = context.getFilesDir();
               //create folder if not exists
               {
                  // Creates the files directory if it does not exist before the file is written.
                  if (!dir.exists())
                  {
                     dir.mkdirs();
                  }
               }
               if(urlStr != null)
               {   
                  if(urlStr.contains("/"))
                  {
                     String[] temp = urlStr.split("/");
                     String fileName = temp[temp.length - 1];
                     File file = new File(dir, fileName);
                     bm = BitmapFactory.decodeStream((InputStream)new URL(urlStr).getContent());
                      
                     FileOutputStream fOut = new FileOutputStream(file);
                     bm.compress(Bitmap.CompressFormat.PNG, 100, fOut);
                     fOut.flush();
                     fOut.close();
                  }
               }
            }
            catch(Exception e)
            {
               e.printStackTrace();
            }
         }
      };
      thread.start();
   }
   /**
    * Passes the tracking_id extra of the activity's launching intent to the listener; nothing
    * happens without that extra or without a listener.
    */
   private void handleTrackingIntent()
   {
      Intent intent = activity.getIntent();
      if(intent.hasExtra(trackingIdKey))
      {
         String trackingId = intent.getStringExtra(trackingIdKey);
         if(trackingId != null)
         {
            if(listener != null)
            {
               listener.onTrackingId(intent.getStringExtra(trackingIdKey));//Pass the tracking id back to caller
            }
         }
      }
   }
   /**
    * Returns null when fileName is null or the file is not there yet, so showPopup falls back to
    * the app icon.
    */
   private Bitmap loadCachedBitmap(String fileName)
   {
      Bitmap bm = null;
      try
      {
         File dir = context.getFilesDir();
         //create folder if not exists
         {
            if (!dir.exists())
            {
               dir.mkdirs();
            }
         }
         if(fileName != null)
         {    
            File file = new File(dir, fileName);
            bm = BitmapFactory.decodeStream(new FileInputStream(file));  
         }
      }
      catch(FileNotFoundException fe)
      {
         fe.printStackTrace();
      }
      return bm;
   }
   /**
    * Returns null when nothing has been saved or the list was emptied.
    */
   private String readStoredJson()
   {
      SharedPreferences prefs = context.getSharedPreferences(prefsName, 0);
      String jsonString = prefs.getString(prefsName, null);
      return jsonString;
   }
   /**
    * Removes entry index and rewrites the list, writing null once it is empty, which
    * SharedPreferences treats as removing the key.
    */
   private void removeStoredNotification(int index)
   {
      try
      {
         String dataStoredJson = readStoredJson();
         JSONArray dataStored = new JSONArray();
         
         if(dataStoredJson != null && dataStoredJson.length() > 0)
         {
            JSONObject jsobj = new JSONObject(dataStoredJson);
            dataStored = jsobj.optJSONArray("dataStored");
             
            // JSONArray.remove exists only from API 19 (KitKat), so older systems copy the array
            // without that entry instead.
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT)
            {
               dataStored = removeFromArray(dataStored, index);
            }
            else
            {
               dataStored.remove(index);
            }
            if(dataStored.length() > 0)
            {
               JSONObject newObj = new JSONObject();
               newObj.put("dataStored", dataStored);
               writeStoredJson(newObj.toString());
            }
            else
            {
               writeStoredJson(null);
            }
         }
      }
      catch (Exception e)
      {
         e.printStackTrace();
      }
   }
   /**
    * Returns a new array without the element at index; for example, [a, b, c] with index 1 gives
    * [a, c], and an index outside the range returns an unchanged copy.
    */
   public JSONArray removeFromArray(JSONArray jArray, int index)
   {
      JSONArray returnJArray = new JSONArray();
      
      try
      {
         for(int i = 0; i < jArray.length(); i++)
         {
            if(i == index) continue;
            returnJArray.put(jArray.get(i));
         }
      }
      catch (Exception e)
      {
         e.printStackTrace();
      }
      
      return returnJArray;
   }
   /**
    * commit writes synchronously, so the next read sees the new list.
    */
   private void writeStoredJson(String jsonString)
   {
      SharedPreferences prefs = context.getSharedPreferences(prefsName, 0);
      prefs.edit().putString(prefsName, jsonString).commit();
   }
   /**
    * Shows one stored entry as a dialog; its notification is cancelled and the entry removed while
    * the dialog is built, before any button is pressed, so the entry is not offered again.
    */
   private void showPopup(String title, String body, 
         String okButton, String cancelButton, 
         String popupImageUrl, String popupAction,
         final int notificationId, final int index)
   {
      try
      {
         //Dismiss if already showing
         if(null != popupDialog && popupDialog.isShowing())
         {
            popupDialog.dismiss();
         }
         popupDialog = new Dialog(context);
         popupDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
         popupDialog.setContentView(com.garnera.wordsearchgame.R.layout.notification_popup);
         popupDialog.getWindow().setBackgroundDrawableResource(com.garnera.wordsearchgame.R.color.transparent);
         
       //Top Icon
          {
             ImageView ivTopIcon = (ImageView) popupDialog.findViewById(com.garnera.wordsearchgame.R.id.ivTopIcon);
             // The icon is shown only for a URL containing '/', whose last segment names the file
             // cacheImage wrote.
             if(popupImageUrl != null && popupImageUrl.contains("/"))
             {
                String[] temp = popupImageUrl.split("/");
                String fileName = temp[temp.length - 1];
                Bitmap bm = loadCachedBitmap(fileName);
                if(bm == null)
                {
                   bm = BitmapFactory.decodeResource(context.getResources(), com.garnera.wordsearchgame.R.drawable.icon);
                }
                ivTopIcon.setVisibility(View.VISIBLE);
                ivTopIcon.setImageDrawable(null);
                ivTopIcon.setImageBitmap(bm);
             }
             else
             {
                ivTopIcon.setVisibility(View.GONE);
             }
          }
         
         TextView tvHdr      = (TextView) popupDialog.findViewById(com.garnera.wordsearchgame.R.id.tvCustomDialogHeaderTxt);
         TextView tvBody     = (TextView) popupDialog.findViewById(com.garnera.wordsearchgame.R.id.tvBodySubTxt);
         TextView tvYes      = (TextView) popupDialog.findViewById(com.garnera.wordsearchgame.R.id.tvBtnYes);
         TextView tvNo       = (TextView) popupDialog.findViewById(com.garnera.wordsearchgame.R.id.tvBtnNo);
         //Now put the text
         tvHdr.setText(title);
         tvBody.setText(body);
         // The cancel button is made visible only when cancel text was stored; the OK text is set
         // regardless, even to null.
         if(cancelButton != null)
         {
            tvNo.setVisibility(View.VISIBLE);
            tvNo.setText(cancelButton); 
         }
         tvYes.setText(okButton);
         //Dismiss respective notification
         {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(notificationId);
         }
       //Dismiss corresponding item in stored data
         {
            // Removal shifts later entries down, so showing the same index again shows the next
            // one: with stored [A, B, C], popup A at 0 removes A, leaving [B, C], and
            // showStoredNotification(0) then shows B.
            removeStoredNotification(index);
         }
         tvYes.setOnClickListener(new View.OnClickListener()
         {
            @Override
            public void onClick(View v)
            {
               popupDialog.dismiss();
               // A non-empty action goes to the listener and stops the chain; otherwise the next
               // stored popup follows.
               if(popupAction != null && popupAction.length() > 0)
               {
                  if(listener != null)
                  {
                     listener.onPopupAction(popupAction);
                  }
               }
               else
               {//No action to call back
                  showStoredNotification(index);//Show next
               }
            }
         });
         tvNo.setOnClickListener(new View.OnClickListener()
         {
            @Override
            public void onClick(View v)
            {
               popupDialog.dismiss();
               showStoredNotification(index);//Show next
            }
         });
         // Cancelling by back press or an outside touch also moves on to the next stored popup.
         popupDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
               @Override
               public void onCancel(DialogInterface arg0)
               {
                  arg0.dismiss();
                  showStoredNotification(index);//Show next
               }
            });
         {
            // The dialog is not shown over a finishing activity, though its entry has already been
            // removed by then.
            if(!activity.isFinishing())
            {
               popupDialog.show();
            }
         }
      }
      catch (Exception e)
      {
         e.printStackTrace();
      }
   }
}
