/*
 * Feeds hand-built RemoteMessages to NotificationService.onMessageReceived and reads what it posts
 * through Robolectric's NotificationManager shadow. The receive helper checks what every posted
 * notification shares: a channel whose sound is the app's raw event resource, and a content intent
 * that opens AppActivity. A notification message takes its title and text from its notification
 * part and carries no picture. A data message takes its title, body and picture URL from its data
 * map, and the picture is fetched from a local TestServer.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;

import com.google.firebase.messaging.RemoteMessage;
import com.obvovel.gcs.TestServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class NotificationServiceTest {

    private Notification receive(RemoteMessage message) {
        NotificationService service = Robolectric.setupService(NotificationService.class);
        service.onMessageReceived(message);
        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        // Reads the notification posted under id 0 with no tag, so the service is expected to post
        // every message under that id.
        Notification posted = shadowOf(manager).getNotification(0);
        assertEquals("android.resource://com.obvovel.murderisland/" + com.obvovel.murderisland.R.raw.event,
                manager.getNotificationChannel(posted.getChannelId()).getSound().toString());
        assertEquals(AppActivity.class.getName(), shadowOf(posted.contentIntent).getSavedIntent().getComponent().getClassName());
        return posted;
    }

    @Test
    public void notificationMessageIsPosted() {
        Notification posted = receive(new RemoteMessage(Map.of(), new RemoteMessage.Notification("Island", "A new case")));
        assertEquals("Island", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("A new case", posted.extras.getString(Notification.EXTRA_TEXT));
        assertNull(posted.extras.get(Notification.EXTRA_PICTURE));
    }

    @Test
    public void dataMessageIsPostedWithItsPicture() throws Exception {
        try (TestServer server = new TestServer()) {
            server.files.put("/picture.png", Files.readAllBytes(Paths.get("src/main/res/mipmap/ic_launcher.png")));
            String url = server.url("/picture.png");
            Notification posted = receive(new RemoteMessage(Map.of("title", "Island", "body", "Solve it", "url", url), null));
            assertEquals("Island", posted.extras.getString(Notification.EXTRA_TITLE));
            assertEquals("Solve it", posted.extras.getString(Notification.EXTRA_TEXT));
            // The width comes from the ic_launcher.png bytes served above, which shows that the
            // picture was decoded from the download.
            assertEquals(48, ((Bitmap) posted.extras.get(Notification.EXTRA_PICTURE)).getWidth());
            // This message has no body and a path that was never put in server.files, so the
            // notification is posted without a picture.
            assertNull(receive(new RemoteMessage(Map.of("title", "Island", "url", server.url("/404")), null))
                    .extras.get(Notification.EXTRA_PICTURE));
        }
    }
}
