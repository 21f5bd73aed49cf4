package com.velvovan.DCPortableGameClient;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;

/**
 * The app's Application, declared in the manifest. Android creates it before any receiver runs,
 * also when it starts the process only to deliver a notification broadcast, so it holds the
 * context that creating a notification channel needs.
 */
public class NotificationChannelManager extends Application {

    private static Application application;

    @Override
    public void onCreate() {
        super.onCreate();
        application = this;
    }

    /** Creates the channel on Android O and later, named by its id, at default importance. */
    public static void createChannel(String channel_id) {
        NotificationManager notification_mgr = (NotificationManager) application.getSystemService(NOTIFICATION_SERVICE);
        notification_mgr.createNotificationChannel(new NotificationChannel(channel_id, channel_id, NotificationManager.IMPORTANCE_DEFAULT));
    }
}
