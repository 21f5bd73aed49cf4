/*
 * Drives the notification receiver from a scripted system property and then reports what is
 * posted. After each step the main looper is idled, so the broadcast, or for a dismiss the delete
 * broadcast, has been fully handled before the next step runs. The report reads the active
 * notifications sorted by id. It then fires each notification's content intent to show which
 * activity, and which NotifyUserData extra, a tap would open.
 */
package com.velvovan.DCPortableGameClient;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import com.velvovan.DCPortableGameClient.utility.NotificationBroadcastReceiver;

import java.util.Arrays;
import java.util.Comparator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's start command: runs the app under Robolectric and plays the game's alarm. Each step
 * of -Dmessages (steps split by ';', extras by '|') is either a local-notification broadcast to the
 * receiver registered in the manifest, such as "notification_id=5|content_text=Hi", or "dismiss=ID",
 * which dismisses notification ID as a user would, sending its own delete intent. Then it prints
 * what the app shows. Not part of the test run, and it asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class RunNotifications {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // An unset property yields "" and so one empty step, which is skipped below; a trailing or
        // doubled ';' also gives empty steps.
        for (String step : System.getProperty("messages", "").split(";")) {
            step = step.trim();
            if (step.isEmpty()) {
                continue;
            }
            System.out.println("> " + step);
            if (step.startsWith("dismiss=")) {
                int id = Integer.parseInt(step.substring("dismiss=".length()));
                // The notification is read before cancel because cancel removes it from the
                // shadow's record. An id that was never posted gives null here, and the
                // deleteIntent access then throws.
                Notification shown = shadowOf(manager).getNotification(id);
                manager.cancel(id);
                shown.deleteIntent.send();
            } else {
                Intent broadcast = new Intent(app, NotificationBroadcastReceiver.class);
                for (String extra : step.split("\\|")) {
                    // The split happens at the first '=', so a value may itself contain '='. For
                    // example "content_text= a=b" gives key "content_text" and value " a=b". Only
                    // the key is trimmed, and an extra with no '=' makes indexOf -1, so substring
                    // throws.
                    String key = extra.substring(0, extra.indexOf('=')).trim();
                    String value = extra.substring(extra.indexOf('=') + 1);
                    // These keys are put as int, long and boolean, the same types the receiver
                    // tests use; every other key is stored as the raw String.
                    if (key.equals("notification_id")) {
                        broadcast.putExtra(key, Integer.parseInt(value.trim()));
                    } else if (key.equals("when")) {
                        broadcast.putExtra(key, Long.parseLong(value.trim()));
                    } else if (key.equals("useVibrate") || key.equals("useSound") || key.equals("useLights")) {
                        // parseBoolean is true only for "true" in any case; any other text, such
                        // as "1" or "yes", gives false.
                        broadcast.putExtra(key, Boolean.parseBoolean(value.trim()));
                    } else {
                        broadcast.putExtra(key, value);
                    }
                }
                app.sendBroadcast(broadcast);
            }
            // sendBroadcast and PendingIntent.send only queue delivery on the main looper; idling
            // here delivers them before the next step.
            shadowOf(Looper.getMainLooper()).idle();
        }
        StatusBarNotification[] active = manager.getActiveNotifications();
        // Sorting by id keeps the printout in a stable order whatever order the manager returns.
        Arrays.sort(active, Comparator.comparingInt(StatusBarNotification::getId));
        for (StatusBarNotification posted : active) {
            Notification shown = posted.getNotification();
            System.out.println("notification " + posted.getId() + " on channel " + shown.getChannelId());
            System.out.println("  title: " + shown.extras.getCharSequence(Notification.EXTRA_TITLE));
            System.out.println("  text: " + shown.extras.getCharSequence(Notification.EXTRA_TEXT));
            System.out.println("  number: " + shown.number);
            System.out.println("  inbox lines: " + Arrays.toString(shown.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)));
            System.out.println("  ticker: " + shown.tickerText);
            // Prints the resource name, in the form package:type/entry, instead of the bare int
            // id.
            System.out.println("  small icon: " + app.getResources().getResourceName(shown.getSmallIcon().getResId()));
            System.out.println("  defaults: " + shown.defaults);
            // Each send records one started activity in the shadow application;
            // getNextStartedActivity pops it, so every notification reports its own tap target.
            shown.contentIntent.send();
            Intent opened = shadowOf(app).getNextStartedActivity();
            System.out.println("  tapping opens: " + opened.getComponent().getClassName()
                    + ", NotifyUserData: " + opened.getStringExtra("NotifyUserData"));
        }
    }
}
