/*
 * Runs Robolectric tests of local and push notifications, with ShadowGcsUtils recording the calls
 * made to the game as strings. start resets static state and the LocalNotifications singleton,
 * clears the recorded calls and builds the game activity. Local notifications are scheduled
 * through Utils as AlarmManager alarms and fired by sending their pending intents. Push messages
 * are handed as Bundles straight to NotificationService. Tests then read what the
 * NotificationManager shadow shows. Button and dismiss intents are sent back, and
 * Utils.CheckPushNotificationActions turns the stored actions into recorded calls.
 */
package com.obvovel.gcs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

import org.cocos2dx.cpp.AppActivity;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGcsUtils.class)
public class NotificationsTest {
    private ActivityController<AppActivity> controller;
    private AppActivity activity;
    private NotificationManager manager;

    @Before
    public void start() {
        // Before each activity is built, Utils is reset and the singleton inst is cleared by
        // reflection, so a test never sees what the previous test left.
        Utils.OnDestroy();
        ReflectionHelpers.setStaticField(LocalNotifications.class, "inst", null);
        ShadowGcsUtils.calls.clear();
        controller = Robolectric.buildActivity(AppActivity.class).setup();
        activity = controller.get();
        manager = activity.getSystemService(NotificationManager.class);
    }

    @After
    public void stop() {
        controller.pause().stop().destroy();
    }

    /** Hands a message to NotificationService as the push service does; returns what it shows, or null. */
    private Notification post(String... keysAndValues) {
        // Cancels everything first, so the first shown notification is this message's.
        manager.cancelAll();
        Bundle bundle = new Bundle();
        // Arguments alternate key, value; an odd count would throw ArrayIndexOutOfBoundsException.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            bundle.putString(keysAndValues[i], keysAndValues[i + 1]);
        }
        NotificationService.onMessageReceived(bundle, activity);
        List<Notification> shown = shadowOf(manager).getAllNotifications();
        // Null means the message showed nothing, as for a message without a title.
        return shown.isEmpty() ? null : shown.get(0);
    }

    private List<String> titles() {
        // Titles are sorted, so the order of showing does not matter.
        return shadowOf(manager).getAllNotifications().stream()
                .map(n -> String.valueOf(shadowOf(n).getContentTitle())).sorted().collect(Collectors.toList());
    }

    @Test
    public void localNotificationsFireAndAreAllDismissed() throws Exception {
        // The JSON form carries title, body, action, message, buttons, url, layout and icon flag;
        // the last argument is the delay.
        Utils.ScheduleLocalNotification("{\"title\":\"Daily gift\",\"body\":\"Come back\",\"action\":\"gift\",\"message\":\"m\","
                + "\"btns\":[],\"url\":\"\",\"layout_priority\":\"text\",\"hide_content_icon\":\"false\"}", 60);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        Utils.ScheduleLocalNotification("Energy full", "Play now", "ic_notification", 120, "");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        Utils.ScheduleLocalNotification("Reminder", "No picture", "", 180, "");
        ShadowAlarmManager alarms = shadowOf(activity.getSystemService(AlarmManager.class));
        // Each schedule call leaves one alarm, three in all.
        assertEquals(3, alarms.getScheduledAlarms().size());

        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            // Sending each operation fires it as the alarm would.
            alarm.operation.send();
        }
        // The notifications appear asynchronously, so the test polls until all three are shown.
        ShadowGcsUtils.until(() -> shadowOf(manager).size() == 3);
        assertEquals(List.of("Daily gift", "Energy full", "Reminder"), titles());
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            // Only "Energy full" named a picture; the other two had an empty one, so only it has a
            // big picture.
            assertEquals("Energy full".equals(shadowOf(n).getContentTitle()), shadowOf(n).getBigPicture() != null);
        }

        Utils.DismissAllLocalNotifications();
        // Dismissing removes both the pending alarms and the shown notifications.
        assertEquals(0, alarms.getScheduledAlarms().size());
        assertEquals(0, shadowOf(manager).size());
    }

    @Test
    public void alarmsOfAnEarlierProcessAreDismissedToo() {
        Utils.ScheduleLocalNotification("Energy full", "Play now", "", 120, "");
        // Clearing the singleton between the two schedules makes the first alarm belong to an
        // earlier instance, which dismissal must still cancel.
        ReflectionHelpers.setStaticField(LocalNotifications.class, "inst", null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        Utils.ScheduleLocalNotification("Reminder", "No picture", "", 180, "");
        Utils.DismissAllLocalNotifications();
        assertEquals(0, shadowOf(activity.getSystemService(AlarmManager.class)).getScheduledAlarms().size());
    }

    @Test
    public void richNotificationHasItsButtonsAndDownloadedPicture() throws Exception {
        try (TestServer server = new TestServer()) {
            // The server hands out the app's own notification icon bytes as the picture.
            server.files.put("/news.png", Files.readAllBytes(Paths.get("src/main/res/drawable/ic_notification.png")));
            String url = server.url("/news.png");
            Notification n = post("title", "News", "body", "New island", "message", "m", "url", url, "layout_priority", "picture",
                    "btns", "[{\"title\":\"Read\",\"id\":\"https://example.com/news\"},{\"title\":\"Play\",\"id\":\"play\"},"
                            + "{\"title\":\"Later\",\"id\":\"snooze\",\"delay\":1000},{\"title\":\"Close\"}]");

            assertEquals("News", shadowOf(n).getContentTitle());
            assertNotNull(shadowOf(n).getBigPicture());
            // The downloaded picture is cached under the root folder, named by the hash of the
            // URL's bytes.
            assertTrue(new File(Utils.GetPathToRootFolder() + Utils.GetDataHash(url.getBytes())).exists());
            // The button whose id is a web address becomes ACTION_VIEW on that address. The others
            // use their id as the action, and the button without an id gets "close".
            assertEquals(4, n.actions.length);
            Intent link = shadowOf(n.actions[0].actionIntent).getSavedIntent();
            assertEquals(Intent.ACTION_VIEW + " https://example.com/news", link.getAction() + " " + link.getData());
            assertEquals("play", shadowOf(n.actions[1].actionIntent).getSavedIntent().getAction());
            assertEquals("snooze", shadowOf(n.actions[2].actionIntent).getSavedIntent().getAction());
            assertEquals("close", shadowOf(n.actions[3].actionIntent).getSavedIntent().getAction());
        }
    }

    @Test
    public void brokenOffOrFailedPictureDownloadsAreNotCached() throws Exception {
        try (TestServer server = new TestServer()) {
            server.files.put("/news.png", new byte[1000]);
            // The server breaks off the 1000-byte body.
            server.truncated = true;
            assertNull(NotificationService.downloadImage(server.url("/news.png")));
            // A download that breaks off returns null and leaves no cached file; a path that is
            // not a served file returns null too.
            assertFalse(new File(Utils.GetPathToRootFolder() + Utils.GetDataHash(server.url("/news.png").getBytes())).exists());
            assertNull(NotificationService.downloadImage(server.url("/302")));
        }
    }

    @Test
    public void successiveMessagesKeepTheirOwnNotificationAndIntents() throws Exception {
        Notification first = post("title", "One", "body", "b", "message", "m1", "action", "gift");
        // The second message is built here instead of through post, so cancelAll does not remove
        // the first notification.
        Bundle second = new Bundle();
        second.putString("title", "Two");
        second.putString("body", "b");
        second.putString("message", "m2");
        second.putString("action", "gift");
        NotificationService.onMessageReceived(second, activity);
        assertEquals(List.of("One", "Two"), titles());
        // Each notification's content intent keeps its own bundle under "notification", so the
        // first still carries m1, not m2.
        assertEquals("m1", shadowOf(first.contentIntent).getSavedIntent().getBundleExtra("notification").getString("message"));
        // Swiping the first away is reported later as a close of m1.
        first.deleteIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        Utils.CheckPushNotificationActions();
        assertEquals(List.of("OnPushNotificationAction m1 close false"), ShadowGcsUtils.calls);
    }

    @Test
    public void malformedButtonsStillShowTheMessage() {
        // A buttons value that is not a list still shows the message. A button without a title is
        // dropped, which leaves one action.
        assertNotNull(post("title", "t", "body", "b", "btns", "not a list"));
        assertEquals(1, post("title", "t", "body", "b", "btns", "[{\"id\":\"play\"},{\"title\":\"Close\"}]").actions.length);
    }

    @Test
    public void layoutFollowsPriorityBodyLengthAndPicture() {
        // auto: a picture with a short body shows as a picture, with a long body as text
        assertNotNull(shadowOf(post("title", "t", "body", "Short", "url", "ic_notification", "layout_priority", "auto")).getBigPicture());
        Notification longBody = post("title", "t", "body", "A body longer than the limit", "url", "ic_notification", "layout_priority", "auto");
        assertEquals("A body longer than the limit", shadowOf(longBody).getBigText());
        // picture without a picture, and an unknown layout, fall back to text
        assertEquals("b", shadowOf(post("title", "t", "body", "b", "layout_priority", "picture")).getBigText());
        assertEquals("b", shadowOf(post("title", "t", "body", "b", "url", "ic_notification", "layout_priority", "odd")).getBigText());
        // hide_content_icon leaves the large icon off a picture layout only
        assertNull(post("title", "t", "body", "b", "url", "ic_notification", "layout_priority", "picture", "hide_content_icon", "true").getLargeIcon());
        // Without a picture layout, hide_content_icon leaves the large icon in place.
        assertNotNull(post("title", "t", "body", "b", "url", "ic_notification", "hide_content_icon", "true").getLargeIcon());
    }

    @Test
    public void actionsReachTheGameAndSnoozeShowsAgain() throws Exception {
        // A message without a title shows nothing but is still reported later as m0 gift.
        assertNull(post("message", "m0", "action", "gift"));
        Notification n = post("title", "News", "body", "b", "message", "m1", "action", "reward",
                "btns", "[{\"title\":\"Later\",\"id\":\"snooze\",\"delay\":1000},{\"title\":\"Close\"}]");

        // Opening the notification hands its content intent to the game activity, which reports m1
        // reward.
        controller.newIntent(shadowOf(n.contentIntent).getSavedIntent());
        // The Close button cancels the notification and adds m1 close.
        n.actions[1].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, shadowOf(manager).size());
        Utils.CheckPushNotificationActions();
        assertEquals(List.of("OnPushNotificationAction m0 gift false", "OnPushNotificationAction m1 reward false",
                "OnPushNotificationAction m1 close false"), ShadowGcsUtils.calls);
        ShadowGcsUtils.calls.clear();
        // A second check reports nothing, since each stored action is reported only once.
        Utils.CheckPushNotificationActions();
        assertEquals(List.of(), ShadowGcsUtils.calls);

        // Snooze carries a delay of 1000; after the looper runs on by 1000 ms, the same
        // notification shows again.
        n.actions[0].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        ShadowGcsUtils.until(() -> titles().equals(List.of("News")));
    }
}
