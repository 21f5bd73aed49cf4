/*
 * Builds and posts local notifications from broadcast intents, stacking every message that shares
 * a notification id into one inbox-style entry. onReceive reads title, text, channel, timing and
 * alert flags from intent extras, appends the text to a static per-id list, then posts a
 * notification whose count and inbox lines come from that list. Each posted notification carries a
 * delete intent aimed back at this receiver with the delete action, and receiving it empties the
 * whole map, as clearStackedMessageList does. The static map is shared by every receiver instance
 * in the process.
 */
package com.velvovan.DCPortableGameClient.utility;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.velvovan.DCPortableGameClient.DCPortableGameClient;
import com.velvovan.DCPortableGameClient.NotificationChannelManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class NotificationBroadcastReceiver extends BroadcastReceiver {

    /**
     * Used both to tag the delete intent built below and to recognise it when it arrives, so the
     * two uses stay matched through this one field.
     */
    public final String deleteAction = "LOCAL_NOTIFICATION_DELETE";
    /**
     * Maps a notification id to the message texts already shown under it, in arrival order; it
     * lives only in process memory, so a fresh process starts with no stacked lines.
     */
    public static Map<Integer, ArrayList<String>> stackedMessageNotificationIdMap = new HashMap<Integer, ArrayList<String>>();

    public static void clearStackedMessageList(){
        if (stackedMessageNotificationIdMap!=null && stackedMessageNotificationIdMap.size() > 0){
            stackedMessageNotificationIdMap.clear();
        }
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // The delete intent carries no notification id, so dismissing any notification clears
            // the lists for all ids, then returns without posting anything.
            if (intent.getAction()!=null && intent.getAction().equals(deleteAction)){
                if(stackedMessageNotificationIdMap.size() > 0) {
                    Log.d("Local Noti test", "Clear Stack");
                    stackedMessageNotificationIdMap.clear();
                }
                else
                    Log.d("Local Noti test", "stackList size = 0  Intent action :" + intent.getAction());
                return;
            }
            // A missing id defaults to 0, so every intent without one stacks into the same
            // notification.
            int notification_id = intent.getIntExtra("notification_id", 0);
            String channel_id = intent.getStringExtra("channel_id");
            String content_title = intent.getStringExtra("content_title");
            String content_text = intent.getStringExtra("content_text");
            String ticker_text = intent.getStringExtra("ticker_text");
            long when = intent.getLongExtra("when", 0);
            String userData = intent.getStringExtra("userData");
            boolean useVibrate = intent.getBooleanExtra("useVibrate", false);
            boolean useSound = intent.getBooleanExtra("useSound", false);
            boolean useLights = intent.getBooleanExtra("useLights", false);

            NotificationManager notification_mgr = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

            Intent notification_intent = new Intent(context, DCPortableGameClient.class);



            Intent delete_intent = new Intent(context,this.getClass());
            delete_intent.setAction(deleteAction);
            delete_intent.setPackage(context.getPackageName());

            // Request code 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent for every
            // notification, which is enough because it carries no per-notification data.
            PendingIntent deleteIntent = PendingIntent.getBroadcast(context, 0, delete_intent, PendingIntent.FLAG_UPDATE_CURRENT);


            // Stays 0 if the meta-data lookup and the application-icon fallback both yield
            // nothing, or if any exception is thrown along the way.
            int icon = 0;
            try {
                PackageManager pm = context.getPackageManager();
                ApplicationInfo ai = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                final String ICON_KEY = "galnofen.android.pushnotification.icon";


                if (ai.metaData.containsKey(ICON_KEY)) {
                    icon = ai.metaData.getInt(ICON_KEY);
                }
                // Fall back to the application icon
                if (icon == 0) {
                    ai = context.getApplicationInfo();
                    icon = ai.icon;
                }
            } catch (Exception e) {
                Log.d("SysUtils", "Get icon failed: " + e.getMessage());
                e.printStackTrace();
            }


            Log.d("Local Noti test", "Added message: " + content_text);
            // Trace: the first message with id 5 creates a list of size 1; a second with id 5
            // makes it size 2, so the number shown is 2 and the inbox lists both texts in arrival
            // order.
            if(!stackedMessageNotificationIdMap.containsKey(notification_id)){
                stackedMessageNotificationIdMap.put(notification_id, new ArrayList<String>());
            }
            ArrayList<String> stackedMessageList = stackedMessageNotificationIdMap.get(notification_id);
            stackedMessageList.add(content_text);

            // Notification channels exist only from Android O on; a missing channel is created
            // before the builder refers to channel_id.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
                NotificationChannel channel = notification_mgr.getNotificationChannel(channel_id);
                if (channel == null) {
                    NotificationChannelManager.createChannel(channel_id);
                }
            }

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context,channel_id);
            builder.setAutoCancel(true);
            builder.setContentTitle(content_title);
            builder.setContentText(content_text);
            builder.setSmallIcon(icon);
            builder.setWhen(when);
            builder.setNumber(stackedMessageList.size());
            builder.setDeleteIntent(deleteIntent);



            NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();
            style.setBigContentTitle(content_title);

            for(int  nLineNum = 0 ; nLineNum < stackedMessageList.size() ; nLineNum++ ){
                style.addLine(stackedMessageList.get(nLineNum));
            }

            builder.setStyle(style);

            if (ticker_text != null && ticker_text.length() > 0)
            {
                builder.setTicker(ticker_text);
            }
            if (userData != null && userData.length() > 0)
            {
                notification_intent.putExtra("NotifyUserData", userData);
            }

            // Flags are OR-ed together, e.g. vibrate and sound give DEFAULT_VIBRATE |
            // DEFAULT_SOUND; setDefaults is called only when at least one flag is set.
            int settings = 0;
            if (useVibrate)
            {
                settings |= Notification.DEFAULT_VIBRATE;
            }
            if (useSound)
            {
                settings |= Notification.DEFAULT_SOUND;
            }
            if (useLights)
            {
                settings |= Notification.DEFAULT_LIGHTS;
            }
            if (settings != 0)
            {
                builder.setDefaults(settings);
            }
            // Request code 0 with FLAG_UPDATE_CURRENT means the newest NotifyUserData extra
            // replaces the one held by earlier notifications' content intents.
            PendingIntent content_intent = PendingIntent.getActivity(context, 0, notification_intent, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(content_intent);

            // Posting with an existing id replaces that notification, so the stacked view grows in
            // place rather than adding a new entry.
            notification_mgr.notify(notification_id, builder.build());
        }
        catch(SecurityException e){
            // Only SecurityException is caught here; other runtime exceptions propagate out of
            // onReceive.
            Log.d("Local Noti test", "e :" + e.getMessage());
        }
    }

}
