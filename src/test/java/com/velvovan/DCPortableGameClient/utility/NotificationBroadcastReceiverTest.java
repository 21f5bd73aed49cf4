/*
 * Tests NotificationBroadcastReceiver end to end under Robolectric by sending real broadcasts to
 * it and reading back what the shadow NotificationManager recorded. Every broadcast goes through
 * send, which idles the main looper so the receiver has run before anything is asserted. The
 * receiver's message stacks are static, so each test starts by clearing them. The tests cover
 * posting, per-id stacking, channel creation, tap and delete intents, and the defaults bitmask.
 */
package com.velvovan.DCPortableGameClient.utility;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import com.velvovan.DCPortableGameClient.DCPortableGameClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class NotificationBroadcastReceiverTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager manager = app.getSystemService(NotificationManager.class);

    @Before
    public void emptyStacks() {
        // The stacks are static and outlive a single test.
        NotificationBroadcastReceiver.clearStackedMessageList();
    }

    /**
     * Builds the shared base intent. Tests override or add extras with further putExtra calls,
     * since a later put on the same key replaces the earlier value.
     */
    private Intent message(int id, String text) {
        return new Intent(app, NotificationBroadcastReceiver.class)
                .putExtra("notification_id", id)
                .putExtra("channel_id", "game")
                .putExtra("content_title", "Guild")
                .putExtra("content_text", text);
    }

    /**
     * Reading under the intent's id falls back to 0 when no notification_id was given;
     * stacksMessagesPerId relies on the id-less message being found there.
     */
    private Notification send(Intent intent) {
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(manager).getNotification(intent.getIntExtra("notification_id", 0));
    }

    /**
     * Converts the inbox lines to Strings so assertArrayEquals compares text. It throws if the
     * notification has no text lines.
     */
    private static String[] lines(Notification notification) {
        CharSequence[] lines = notification.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
        String[] texts = new String[lines.length];
        for (int i = 0; i < lines.length; i++) {
            texts[i] = lines[i].toString();
        }
        return texts;
    }

    @Test
    public void postsTheNotification() throws Exception {
        Notification shown = send(message(3, "Raid at nine")
                .putExtra("ticker_text", "New message").putExtra("when", 1234L));

        assertEquals("game", shown.getChannelId());
        assertEquals("Guild", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Raid at nine", shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(1234L, shown.when);
        assertEquals("New message", shown.tickerText);
        // Auto-cancel makes the system remove the notification when it is tapped.
        assertTrue((shown.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        // getIdentifier returns 0 for a missing drawable, so this check keeps the next comparison
        // from passing on two absent icons.
        int icon = app.getResources().getIdentifier("app_icon", "drawable", app.getPackageName());
        assertNotEquals(0, icon);
        assertEquals(icon, shown.getSmallIcon().getResId());
        // getSavedIntent exposes the intent wrapped in the PendingIntent without sending it.
        Intent delete = shadowOf(shown.deleteIntent).getSavedIntent();
        assertEquals("LOCAL_NOTIFICATION_DELETE", delete.getAction());
        assertEquals(NotificationBroadcastReceiver.class.getName(), delete.getComponent().getClassName());
    }

    @Test
    public void stacksMessagesPerId() {
        send(message(5, "first"));
        send(message(7, "other"));
        // Trace: 5 gets "first", 7 gets "other", then 5 gets "second". The stack for 5 now holds
        // two lines in order, so its number is 2, while 7 stays at 1. Stacks are kept per id, not
        // shared.
        Notification five = send(message(5, "second"));
        Notification noId = send(new Intent(app, NotificationBroadcastReceiver.class)
                .putExtra("channel_id", "game").putExtra("content_text", "no id"));

        assertEquals(2, five.number);
        assertArrayEquals(new String[] {"first", "second"}, lines(five));
        // The inbox style's big title repeats the content title.
        assertEquals("Guild", five.extras.getString(Notification.EXTRA_TITLE_BIG));
        Notification seven = shadowOf(manager).getNotification(7);
        assertEquals(1, seven.number);
        assertArrayEquals(new String[] {"other"}, lines(seven));
        assertArrayEquals(new String[] {"no id"}, lines(noId));
    }

    @Test
    public void createsAMissingChannelWithoutAnyActivity() {
        // No channel and no activity exist before this send, so the receiver must create "game"
        // itself, with the id as its name and at default importance.
        Notification shown = send(message(1, "hello"));

        assertEquals("game", shown.getChannelId());
        NotificationChannel channel = manager.getNotificationChannel("game");
        assertEquals("game", channel.getName().toString());
        assertEquals(NotificationManager.IMPORTANCE_DEFAULT, channel.getImportance());
    }

    @Test
    public void keepsAChannelThatExists() {
        // The channel is registered first with another name and HIGH importance. Both surviving
        // the send shows an existing channel is left untouched.
        manager.createNotificationChannel(new NotificationChannel("game", "Game chat", NotificationManager.IMPORTANCE_HIGH));

        send(message(1, "hello"));

        NotificationChannel channel = manager.getNotificationChannel("game");
        assertEquals("Game chat", channel.getName().toString());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());
    }

    @Test
    public void tappingOpensTheGameWithTheUserData() throws Exception {
        // userData is carried as NotifyUserData on the intent the content PendingIntent starts.
        // Building the activity from that intent checks that the game's getIntent sees it.
        Notification shown = send(message(2, "gift").putExtra("userData", "gift=42"));

        shown.contentIntent.send();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(DCPortableGameClient.class.getName(), started.getComponent().getClassName());
        Activity game = Robolectric.buildActivity(DCPortableGameClient.class, started).setup().get();
        assertEquals("gift=42", game.getIntent().getStringExtra("NotifyUserData"));
    }

    @Test
    public void emptyTickerAndUserDataAreLeftOut() throws Exception {
        // Empty strings count as absent: the ticker stays null, and the started intent has no
        // NotifyUserData at all rather than an empty one.
        Notification shown = send(message(2, "plain").putExtra("ticker_text", "").putExtra("userData", ""));

        assertNull(shown.tickerText);
        shown.contentIntent.send();
        assertFalse(shadowOf(app).getNextStartedActivity().hasExtra("NotifyUserData"));
    }

    @Test
    public void defaultsAreTheBitmaskOfTheFlagsSet() {
        // NotificationCompat leaves the defaults to the channel whenever a channel id is given.
        Notification shown = send(message(4, "alert").putExtra("channel_id", "")
                .putExtra("useVibrate", true).putExtra("useLights", true));

        // Vibrate and lights are set and sound is not, so defaults is DEFAULT_VIBRATE (2) |
        // DEFAULT_LIGHTS (4) = 6. The empty channel_id overrides the "game" id set by message().
        assertEquals(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS, shown.defaults);
    }

    @Test
    public void dismissingClearsTheStacks() throws Exception {
        send(message(5, "first"));
        Notification shown = send(message(5, "second"));

        // Delivering the LOCAL_NOTIFICATION_DELETE broadcast empties the stacks, so "third" starts
        // again at number 1 with a single line.
        shown.deleteIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        Notification next = send(message(5, "third"));

        assertEquals(1, next.number);
        assertArrayEquals(new String[] {"third"}, lines(next));
    }

    @Test
    public void dismissingWithNothingStackedOnlyLogs() throws Exception {
        Notification shown = send(message(5, "first"));
        shown.deleteIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        // After the first delete the stack is already empty; clearing the log leaves only the
        // second delete's output to check.
        ShadowLog.clear();

        // A second delete with nothing stacked neither throws nor cancels. The notification stays
        // recorded (size 1), and only the log line reporting size 0 and the action is written.
        shown.deleteIntent.send();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, shadowOf(manager).size());
        assertEquals("stackList size = 0  Intent action :LOCAL_NOTIFICATION_DELETE",
                ShadowLog.getLogsForTag("Local Noti test").get(0).msg);
    }

    @Test
    public void clearStackedMessageListRestartsTheCount() {
        send(message(5, "first"));

        // Clearing directly, as the @Before step does, drops the one stacked message, so the next
        // send counts from 1 instead of 2.
        NotificationBroadcastReceiver.clearStackedMessageList();
        Notification next = send(message(5, "second"));

        assertEquals(1, next.number);
    }
}
