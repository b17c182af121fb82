/*
 * Turns each incoming Firebase Cloud Messaging message into a posted notification that opens
 * AppActivity when tapped. Title and body come from the message's notification part, and a
 * non-empty data payload replaces them, along with an optional image url. On Android O and later,
 * the sound is set on a channel created once. Below O, sound and high priority are set on each
 * notification. If an image url is given, onMessageReceived calls fetchImageForMessage, which
 * downloads it with a bounded wait and shows it as a big picture if it decodes.
 */
package org.cocos2dx.cpp;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.obvovel.murderisland.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.TimeUnit;


public class NotificationService extends FirebaseMessagingService {

    final String TAG = "NotificationService";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        Log.d(TAG, "NotificationService onMessageReceived");

        RemoteMessage.Notification notification = remoteMessage.getNotification();

        // These stay empty when the message has neither part, and url stays empty without a data
        // payload, so new URL("") in fetchImageForMessage fails to parse and no picture is added.
        String title = "";
        String text = "";
        String url = "";

        if (notification != null) {
            title = notification.getTitle();
            text = notification.getBody();
        }

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Map<String, String> data = remoteMessage.getData();
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());
            // Data values win even when a key is missing, because get returns null and overwrites
            // any title or body taken from the notification part.
            title = data.get("title");
            text = data.get("body");
            url = data.get("url");
        }

        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        Intent notificationIntent = new Intent(this, AppActivity.class);
        // With these flags, a running AppActivity is brought to the front and reused instead of a
        // new copy being stacked on top.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        String channelId = "fs_channel";

        //Get the URI for the sound file
        Uri sound_uri = Uri.parse("android.resource://" + this.getPackageName() + "/" + R.raw.event);

        // The user-visible name of the channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel is created only if it does not exist, so the first message's title
            // becomes the channel name and its sound stays fixed for later messages.
            NotificationChannel existChannel = mNotificationManager.getNotificationChannel(channelId);
            AudioAttributes attributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build();
            if (existChannel == null) {
                NotificationChannel mChannel = new NotificationChannel(channelId, title, NotificationManager.IMPORTANCE_HIGH);
                mChannel.setSound(sound_uri, attributes);
                mNotificationManager.createNotificationChannel(mChannel);
            }
        }

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelId);
        // Request code 0 with the same intent means every notification shares one PendingIntent,
        // and FLAG_IMMUTABLE is only passed on Android M and later.
        PendingIntent pendingIntent = PendingIntent.getActivity(this,
                0, notificationIntent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);

        Bitmap bm = BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher);

        notificationBuilder.setContentTitle(title)
                .setSmallIcon(R.mipmap.ic_notification)
                .setLargeIcon(bm)
                .setContentText(text)
                .setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .setSound(sound_uri);


        // Older versions have no channels, so priority must be set on each notification to get
        // heads-up behaviour.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            notificationBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
        }

        if (url != null) {
            Bitmap image = fetchImageForMessage(url);
            if (image != null) {
                notificationBuilder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(image));
            }
        }

        // Fixed id 0 means each new message replaces the notification already shown instead of
        // adding another.
        mNotificationManager.notify(0, notificationBuilder.build());
    }

    /**
     * Returns the decoded image, or null on a bad URL, an IO error, a stream that does not decode,
     * or a wait longer than five seconds.
     */
    private Bitmap fetchImageForMessage(String messageImageUrl) {
        URL url;

        try {
            url = new URL(messageImageUrl);
        }
        catch (MalformedURLException Ex) {
            Log.e(TAG, "Malformed image URL in Push Payload: " + Ex.getLocalizedMessage());
            return null;
        }

        AsyncTask<URL, Void, Bitmap> downloadTask = new AsyncTask<URL, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(URL... urls) {
                HttpURLConnection conn = null;
                try {
                    conn = (HttpURLConnection)urls[0].openConnection();
                    // Each of connect and read is capped at 5000 ms, so a slow server stops the
                    // download rather than leaving it hanging.
                    conn.setConnectTimeout(5000);
                    conn.setReadTimeout(5000);
                    conn.setRequestMethod("GET");
                    conn.setDoInput(true);
                    conn.connect();
                    Log.e(TAG, "Response Code:" + conn.getResponseCode());
                    Log.e(TAG, "Response Msg:" + conn.getResponseMessage());

                    try (InputStream is = conn.getInputStream()) {
                        // decodeStream returns null for data that is not an image, and
                        // try-with-resources closes the stream before the connection is dropped in
                        // finally.
                        return BitmapFactory.decodeStream(is);
                    }
                }
                catch (IOException ex) {
                    Log.e(TAG, "IO Error loading Message image:" + ex.getLocalizedMessage());
                    // An IO error yields no bitmap, so the notification is posted without a
                    // picture.
                    return null;
                }
                finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }
        };
        // The download runs on a background thread while the calling thread blocks in get below.
        AsyncTask<URL, Void, Bitmap> task = downloadTask.execute(url);
        try {
            // A timeout, interruption or execution failure cancels the download and returns null,
            // and the notification is posted without a picture.
            return task.get(5, TimeUnit.SECONDS);
        } catch (Exception ex) {
            Log.e(TAG, "Failed to wait for Message Image in RichPushNotificationExtender: "+ex.getMessage());
            task.cancel(true);
            return null;
        }
    }


    @Override
    public void onNewToken(String token) {
        // The token is only logged. It is not stored or sent anywhere here.
        Log.d(TAG, "Refreshed token: " + token);
    }

}
