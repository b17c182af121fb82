/*
 * Turns an incoming push payload Bundle into a system notification or, when the payload lacks a
 * title or body, queues its message and action as JSON in shared preferences. onMessageReceived
 * drives everything. It stores the context in a static field that the attachment lookup and the
 * download directory read later. It builds activity and broadcast intents for the tap, the buttons
 * and the dismissal, resolves an attachment image and lets a LayoutType pick the expanded style.
 * Images from http or https are cached on disk under a hash of their URL, so getBitmapFromUrl
 * reuses a decodable file before calling downloadImage, and createIdentifier keeps notification
 * ids rising within the process.
 */
package com.obvovel.gcs;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.icu.text.BreakIterator;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.webkit.URLUtil;

import androidx.core.app.NotificationCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotificationService {

    private static final String TAG = "NotificationService";
    /**
     * Matched by checkAttachmentExtension as lower-case suffixes without the dot, so "photo.JPG"
     * passes while "photo.webp" does not.
     */
    private static final String[] AVAILABLE_ATTACHMENT_EXTENSIONS = new String[]{"jpg", "png", "gif", "jpeg"};

    /**
     * Action names that NotificationCloseReceiver gets from button broadcasts and from dismissal;
     * a button whose id equals "snooze" is never treated as a link or an activity action.
     */
    public static final String ACTION_SNOOZE = "snooze";
    public static final String ACTION_CLOSE = "close";

    /**
     * Keys inside the Bundle attached to every intent this class builds: the notification id, the
     * payload message and, for snooze, the whole original payload.
     */
    public static final String INTENT_NOTIFICATION = "notification";
    public static final String INTENT_NOTIFICATION_ID = "id";
    public static final String INTENT_NOTIFICATION_MESSAGE = "message";
    public static final String INTENT_BUNDLE = "bundle";

    private static final int DEFAULT_INTENT_REQUEST_CODE = 1;
    private static final String DEFAULT_INTENT_OPEN_ACTION_NAME = "default";

    /**
     * Keys of the incoming payload Bundle; the message and action keys also name the fields of
     * each JSON object queued in shared preferences.
     */
    public static final String JSON_KEY_ACTION = "action";
    public static final String JSON_KEY_MESSAGE = "message";

    public static final String JSON_KEY_TITLE = "title";
    public static final String JSON_KEY_BODY = "body";
    public static final String JSON_KEY_URL = "url";
    public static final String JSON_KEY_HIDE_CONTENT_ICON = "hide_content_icon";
    public static final String JSON_KEY_LAYOUT_PRIORITY = "layout_priority";
    public static final String JSON_KEY_BUTTONS = "btns";
    public static final String JSON_KEY_BUTTON_TITLE = "title";
    public static final String JSON_KEY_BUTTON_ID = "id";
    public static final String JSON_KEY_SNOOZE_DELAY = "delay";

    /**
     * Preference file and key that hold the JSON array of queued {message, action} objects written
     * when no notification is shown.
     */
    public static final String PREFERENCES_NAME = "GCS::SHARED";
    public static final String PREFERENCES_NOTIFICATION_KEY = "NOTIFICATIONS";

    /**
     * Expanded notification styles; the payload names one through layout_priority, which parse
     * matches case-insensitively.
     */
    public enum LayoutType {
        @SuppressWarnings("unused")
        TEXT {
            @Override
            public NotificationCompat.Style getStyle(String bodyText, Bitmap attachment) {
                return new NotificationCompat.BigTextStyle().bigText(bodyText);
            }
        },
        @SuppressWarnings("unused")
        AUTO {
            @Override
            public NotificationCompat.Style getStyle(String bodyText, Bitmap attachment) {
                LayoutType type = pickType(bodyText, attachment, DEFAULT_BODY_LENGTH_THRESHOLD);
                return type.getStyle(bodyText, attachment);
            }
        },
        @SuppressWarnings("unused")
        PICTURE {
            @Override
            public NotificationCompat.Style getStyle(String bodyText, Bitmap attachment) {
                if (attachment == null) {
                    return TEXT.getStyle(bodyText, null);
                }
                else {
                    NotificationCompat.BigPictureStyle style = new NotificationCompat.BigPictureStyle()
                            .bigPicture(attachment)
                            .setSummaryText(bodyText);
                    return style;
                }
            }
        };

        /**
         * Longest body, counted in user-perceived characters, that AUTO still shows under a
         * picture; with an image, a 5-character body gives PICTURE and a 20-character body gives
         * TEXT.
         */
        public static final int DEFAULT_BODY_LENGTH_THRESHOLD = 13;

        public abstract NotificationCompat.Style getStyle(String bodyText, Bitmap attachment);

        /**
         * Returns null for an unknown name so the caller can fall back to TEXT; a null name throws
         * NullPointerException, which this catch does not handle.
         */
        public static LayoutType parse(String name) {
            try {
                return LayoutType.valueOf(name.toUpperCase(Locale.ENGLISH));
            }
            catch (IllegalArgumentException e) {
                return null;
            }
        }

        /**
         * Counts grapheme clusters rather than chars, so an accented letter built from two code
         * points counts as one; ICU's iterator is used from API 24 and java.text's before it. A
         * missing attachment or a null body always gives TEXT.
         */
        public static LayoutType pickType(String bodyText, Bitmap attachment, int bodyLengthThreshold) {
            if (attachment == null) {
                return TEXT;
            }
            else {
                int length = 0;
                if (bodyText != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        android.icu.text.BreakIterator bitr =
                                android.icu.text.BreakIterator.getCharacterInstance();
                        bitr.setText(bodyText);
                        while (bitr.next() != BreakIterator.DONE) {
                            length++;
                        }
                    }
                    else {
                        java.text.BreakIterator bitr = java.text.BreakIterator.getCharacterInstance();
                        bitr.setText(bodyText);
                        while (bitr.next() != BreakIterator.DONE) {
                            length++;
                        }
                    }
                }

                if (bodyText != null
                        && attachment != null
                        && length <= bodyLengthThreshold) {
                    return PICTURE;
                }
                else {
                    return TEXT;
                }
            }
        }
    }

    /**
     * Any exception raised while building or posting the notification ends in the outer catch, so
     * the message is dropped with only a stack trace.
     */
    public static void onMessageReceived(Bundle extras, Context context) {
        try {
            // Stored before anything else because the attachment lookup and getDownloadDirectory
            // read this static field, not the parameter.
            currentContext = context;
            Bundle appSpecificMetadata = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            // One id serves as the notification id and as the request code of both the content
            // intent and the delete intent, so each posted notification gets its own pending
            // intents.
            int notificationId = createIdentifier();
            Intent intent = new Intent();
            Bundle additional_data = new Bundle();

            additional_data.putInt(INTENT_NOTIFICATION_ID, notificationId);
            additional_data.putString(INTENT_NOTIFICATION_MESSAGE, extras.getString(JSON_KEY_MESSAGE));

            // The target activity class comes from the app's manifest metadata; the empty default
            // leaves the class name blank.
            String notificationActivityName = appSpecificMetadata.getString("com.obvovel.gcs.notification_activity", "");
            intent.setClassName(context.getApplicationContext().getPackageName(), notificationActivityName);
            intent.putExtra(INTENT_NOTIFICATION, additional_data);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            // A payload action becomes the intent action, otherwise "default" is used, so the tap
            // intent and any item queued in the else branch always carry an action.
            if (extras.containsKey(JSON_KEY_ACTION)) {
                intent.setAction(extras.getString(JSON_KEY_ACTION));
            }
            else {
                intent.setAction(DEFAULT_INTENT_OPEN_ACTION_NAME);
            }

            String channelId = appSpecificMetadata.getString("com.obvovel.gcs.notification_channel_id", "");

            // Both title and body are required before anything is shown; otherwise the payload
            // falls through to the queueing branch below.
            if (extras.containsKey(JSON_KEY_TITLE) && extras.containsKey(JSON_KEY_BODY)) {
                NotificationCompat.Builder builder = new NotificationCompat.Builder(context.getApplicationContext(), channelId);

                if (extras.containsKey(JSON_KEY_BUTTONS)) {
                    JSONArray jsonBtns;
                    try {
                        // Malformed button JSON yields an empty array, so the notification is
                        // shown without buttons instead of failing.
                        jsonBtns = new JSONArray(extras.getString(JSON_KEY_BUTTONS));
                    }
                    catch (Exception e) {
                        jsonBtns = new JSONArray();
                    }
                    Bundle btnsData;
                    JSONObject btn;
                    Intent intentButtonAction;

                    for (int i = 0; i < jsonBtns.length(); i++) {
                        btn = jsonBtns.optJSONObject(i);
                        // Entries that are not objects or have no title are skipped, yet they
                        // still use up their index, so request codes follow the array position.
                        if (btn == null || !btn.has(JSON_KEY_BUTTON_TITLE)) {
                            continue;
                        }

                        String buttonTitle = btn.getString(JSON_KEY_BUTTON_TITLE);
                        String buttonId;
                        btnsData = new Bundle();
                        btnsData.putInt(INTENT_NOTIFICATION_ID, notificationId);
                        btnsData.putString(INTENT_NOTIFICATION_MESSAGE, extras.getString(JSON_KEY_MESSAGE));

                        // Bundle.getInt returns 0 when the key is absent, so the buttons then get
                        // an icon id of 0.
                        int actionIconId = appSpecificMetadata.getInt("com.obvovel.gcs.notification_action_icon");

                        // A button with an id other than "snooze" opens something: an id that is a
                        // valid URL opens a view intent on that URL, and any other id is sent to
                        // the notification activity as its action along with the notification id
                        // and message.
                        if (btn.has(JSON_KEY_BUTTON_ID) && !btn.getString(JSON_KEY_BUTTON_ID).equals(ACTION_SNOOZE)) {
                            buttonId = btn.getString(JSON_KEY_BUTTON_ID);
                            if (URLUtil.isValidUrl(buttonId)) {
                                intentButtonAction = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(buttonId));
                            }
                            else {
                                intentButtonAction = new Intent();
                                intentButtonAction.setClassName(context.getApplicationContext().getPackageName(), notificationActivityName);
                                intentButtonAction.setAction(buttonId);
                                intentButtonAction.putExtra(INTENT_NOTIFICATION, btnsData);
                                intentButtonAction.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            }

                            // Request codes start at 3 for index 0, leaving room after
                            // DEFAULT_INTENT_REQUEST_CODE; FLAG_UPDATE_CURRENT lets a later
                            // notification reuse the same code with fresh extras.
                            int requestCode = DEFAULT_INTENT_REQUEST_CODE + i + 2;
                            PendingIntent pendingIntent;
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                pendingIntent = PendingIntent.getActivity(context.getApplicationContext(),
                                    requestCode,
                                    intentButtonAction,
                                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                            }
                            else {
                                pendingIntent = PendingIntent.getActivity(context.getApplicationContext(), requestCode, intentButtonAction,
                                    PendingIntent.FLAG_UPDATE_CURRENT);
                            }

                            builder.addAction(actionIconId, buttonTitle, pendingIntent);
                        }
                        else {
                            // A button with no id closes the notification and an id of "snooze"
                            // snoozes it; both are sent as broadcasts to
                            // NotificationCloseReceiver.
                            int requestCode = DEFAULT_INTENT_REQUEST_CODE + i + 2;
                            boolean snooze = btn.has(JSON_KEY_BUTTON_ID) && btn.getString(JSON_KEY_BUTTON_ID).equals(ACTION_SNOOZE);
                            Intent notificationCloseIntent = new Intent(context.getApplicationContext(), NotificationCloseReceiver.class);
                            notificationCloseIntent.setAction(snooze ? ACTION_SNOOZE : ACTION_CLOSE);
                            notificationCloseIntent.putExtra(INTENT_NOTIFICATION, btnsData);
                            notificationCloseIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            if (snooze) {
                                // The delay defaults to 0 when the button gives none, and the full
                                // original payload is attached so the receiver has everything that
                                // built this notification.
                                btnsData.putLong("snooze", btn.has(JSON_KEY_SNOOZE_DELAY) ? btn.getLong(JSON_KEY_SNOOZE_DELAY) : 0);
                                btnsData.putBundle(INTENT_BUNDLE, extras);
                                // The counter only grows within the process, so each snooze button
                                // gets a different request code and FLAG_CANCEL_CURRENT does not
                                // cancel a snooze still pending from an earlier notification; at
                                // index 0 the first snooze uses 3 + 1 = 4.
                                requestCode += ++snoozeCounter;
                            }
                            PendingIntent pendingIntent;
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                pendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), requestCode, notificationCloseIntent,
                                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);
                            }
                            else {
                                pendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), requestCode, notificationCloseIntent,
                                        PendingIntent.FLAG_CANCEL_CURRENT);
                            }
                            builder.addAction(actionIconId, buttonTitle, pendingIntent);
                        }
                    }
                }
                if (extras.containsKey(JSON_KEY_TITLE)) {
                    builder.setContentTitle(extras.getString(JSON_KEY_TITLE));
                }

                // Missing or unknown layout names fall back to TEXT, so AUTO or PICTURE must be
                // asked for explicitly.
                LayoutType layoutPriority = extras.containsKey(JSON_KEY_LAYOUT_PRIORITY)
                        ? LayoutType.parse(extras.getString(JSON_KEY_LAYOUT_PRIORITY))
                        : null;
                if (layoutPriority == null) {
                    layoutPriority = LayoutType.TEXT;
                }

                String bodyText = extras.getString(JSON_KEY_BODY);
                Bitmap attachment = null;
                if (extras.containsKey(JSON_KEY_URL)
                        && (checkAttachmentExtension(extras.getString(JSON_KEY_URL)) || extras.getString(JSON_KEY_URL).indexOf(".") == -1)) {
                    String attachmentKey = extras.getString(JSON_KEY_URL);
                    // Tries a drawable resource of that name in this package first; getIdentifier
                    // returns 0 when none exists.
                    int imageResId = currentContext.getResources().getIdentifier(attachmentKey, "drawable", currentContext.getPackageName());
                    if (imageResId != 0) {
                        attachment = BitmapFactory.decodeResource(currentContext.getResources(), imageResId, new BitmapFactory.Options());
                        if (attachment != null) {
                            Log.d(TAG, "onMessageReceived with image from resources: " + attachmentKey);
                        }
                        else {
                            Log.d(TAG, "onMessageReceived image from resources is invalid: " + attachmentKey);
                        }
                    }
                    if (attachment == null) {
                        // A value that is not an http or https URL is next tried as a file path;
                        // decode failures leave attachment null and are only logged.
                        if (!attachmentKey.startsWith("http://") && !attachmentKey.startsWith("https://")) {
                            try {
                                attachment = BitmapFactory.decodeFile(attachmentKey, new BitmapFactory.Options());
                            }
                            catch (Exception e) {
                                Log.e(TAG, "onMessageReceived image from local path error: " + attachmentKey, e);
                            }
                            if (attachment != null) {
                                Log.d(TAG, "onMessageReceived with image from local path: " + attachmentKey);
                            }
                            else {
                                Log.d(TAG, "onMessageReceived image from local path is invalid: " + attachmentKey);
                            }
                        }

                        // Only URLs reach the network, through the disk cache in getBitmapFromUrl.
                        if (attachment == null && (attachmentKey.startsWith("http://") || attachmentKey.startsWith("https://"))) {
                            attachment = getBitmapFromUrl(attachmentKey);
                        }
                    }
                }

                builder.setContentText(bodyText);
                // The style sees the final attachment, so PICTURE or AUTO with a failed image
                // still yields a text style.
                NotificationCompat.Style style = layoutPriority.getStyle(bodyText, attachment);
                builder.setStyle(style);
                boolean needShowContentIcon = true;
                // The icon is hidden only when a big picture is actually shown and the value is
                // exactly "true"; otherwise any loaded image also appears as the large icon.
                if (attachment != null && style instanceof NotificationCompat.BigPictureStyle && extras.containsKey(JSON_KEY_HIDE_CONTENT_ICON)) {
                    needShowContentIcon = !"true".equals(extras.getString(JSON_KEY_HIDE_CONTENT_ICON));
                }
                if (attachment != null && needShowContentIcon) {
                    builder.setLargeIcon(attachment);
                }

                int smallIconId = appSpecificMetadata.getInt("com.obvovel.gcs.notification_icon");
                PendingIntent pendingIntent;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    pendingIntent = PendingIntent.getActivity(
                            context.getApplicationContext(),
                            notificationId,
                            intent,
                            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                }
                else {
                    pendingIntent = PendingIntent.getActivity(
                            context.getApplicationContext(),
                            notificationId,
                            intent,
                            PendingIntent.FLAG_UPDATE_CURRENT);
                }

                builder.setSmallIcon(smallIconId);
                builder.setPriority(Notification.PRIORITY_MAX);
                builder.setDefaults(Notification.DEFAULT_ALL);
                builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                builder.setContentIntent(pendingIntent);
                builder.setOngoing(false);

                // Swiping the notification away sends ACTION_CLOSE with the notification id and
                // message to NotificationCloseReceiver; it shares notificationId as request code
                // with the content intent, but one is an activity pending intent and the other a
                // broadcast.
                Intent notificationCloseIntent = new Intent(context.getApplicationContext(), NotificationCloseReceiver.class);
                Bundle closeIntentBundle = new Bundle();
                closeIntentBundle.putInt(INTENT_NOTIFICATION_ID, notificationId);
                closeIntentBundle.putString(INTENT_NOTIFICATION_MESSAGE, extras.getString(JSON_KEY_MESSAGE));
                notificationCloseIntent.setAction(ACTION_CLOSE);
                notificationCloseIntent.putExtra(INTENT_NOTIFICATION, closeIntentBundle);
                notificationCloseIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                PendingIntent buttonPendingIntent;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    buttonPendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), notificationId, notificationCloseIntent,
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);
                }
                else {
                    buttonPendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), notificationId, notificationCloseIntent, PendingIntent.FLAG_CANCEL_CURRENT);
                }
                builder.setDeleteIntent(buttonPendingIntent);
                NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
                // Posting under notificationId means a later message replaces this one only if
                // createIdentifier returns the same number.
                notificationManager.notify(notificationId, builder.build());
            }
            else {
                // The action is never null here because it was set above, so in effect the
                // queueing is skipped only when the payload has no message.
                String action = intent.getAction();
                String message = additional_data.getString(INTENT_NOTIFICATION_MESSAGE);
                if (action != null && message != null) {
                    // No visible notification: queue message and action in shared preferences
                    SharedPreferences sharedPreferences = context.getApplicationContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
                    // Reads the existing queue, starting from an empty array when the key is
                    // missing or cannot be parsed, appends one item and writes the whole array
                    // back; apply stores it asynchronously.
                    String jsonString = sharedPreferences.getString(PREFERENCES_NOTIFICATION_KEY, "[]");

                    JSONArray jsonArray;
                    try {
                        jsonArray = new JSONArray(jsonString);
                    }
                    catch (Exception e) {
                        jsonArray = new JSONArray();
                    }

                    try {
                        JSONObject item = new JSONObject();
                        item.put(JSON_KEY_MESSAGE, message);
                        item.put(JSON_KEY_ACTION, action);
                        jsonArray.put(item);
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putString(PREFERENCES_NOTIFICATION_KEY, jsonArray.toString());
                        editor.apply();
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Case-insensitive suffix test on the whole string, so a query string after the extension
     * fails: "pic.png?x=1" gives false.
     */
    private static boolean checkAttachmentExtension(String url) {
        for (String extension : AVAILABLE_ATTACHMENT_EXTENSIONS) {
            if (url.toLowerCase().endsWith(extension)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Synchronized because it reads and updates lastIdentifier; at 14:03:07 on the 25th the text
     * is "25140307", giving 25140307, which fits in an int because the largest possible value is
     * 31235959.
     */
    private static synchronized int createIdentifier() {
        SimpleDateFormat sdf = new SimpleDateFormat("ddHHmmss", Locale.US);
        String currentDateAndTime = sdf.format(new Date());
        // A message in the same second as the last one takes the next number, so it does not
        // replace the notification shown before it.
        lastIdentifier = Math.max(Integer.parseInt(currentDateAndTime), lastIdentifier + 1);
        return lastIdentifier;
    }

    /**
     * Set by onMessageReceived and later read by the attachment lookup and getDownloadDirectory;
     * null until the first message arrives.
     */
    private static Context currentContext = null;

    /**
     * Grows by one for each snooze button in this process and is added to that button's request
     * code.
     */
    private static int snoozeCounter = 0;

    /**
     * The last id handed out; it resets to 0 when the process restarts, after which ids follow the
     * clock again.
     */
    private static int lastIdentifier = 0;

    /**
     * Uses Utils.GetPathToRootFolder when it is non-empty, else the app data directory with a
     * trailing separator; with no context it returns an empty string, so cache paths become just
     * the hash.
     */
    private static String getDownloadDirectory() {
        String rootDir = Utils.GetPathToRootFolder();
        if (rootDir.length() == 0) {
            if (currentContext == null) {
                Log.w(TAG, "getDownloadDirectory currentContext is null.");
                return "";
            }
            rootDir = currentContext.getApplicationInfo().dataDir + File.separator;
            Log.d(TAG, "getDownloadDirectory could not get path to root folder. Use data directory instead: " + rootDir);
        }
        return rootDir;
    }

    /**
     * Streams the response body in 64 KiB chunks into the cache file named by the hash of the URL,
     * overwriting any old file. It returns that path, or null on a non-200 status or any error.
     * getBitmapFromUrl derives the same path, so the two must keep building it the same way.
     */
    public static String downloadImage(String attachmentUrl) {
        final String local = getDownloadDirectory() + Utils.GetDataHash(attachmentUrl.getBytes());
        HttpURLConnection httpURLConnection = null;
        InputStream imageInputStream = null;
        OutputStream imageOutputStream = null;
        try {
            URL url = new URL(attachmentUrl);

            httpURLConnection = (HttpURLConnection) url.openConnection();
            httpURLConnection.setDoInput(true);

            httpURLConnection.connect();

            if (httpURLConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.e(TAG, "downloadImage failed: status=" + httpURLConnection.getResponseCode() + "; url=" + attachmentUrl);
                return null;
            }

            imageInputStream = httpURLConnection.getInputStream();
            imageOutputStream = new FileOutputStream(local, false);

            int bytesRead;
            byte[] buffer = new byte[65536];

            while ((bytesRead = imageInputStream.read(buffer)) != -1) {
                try {
                    imageOutputStream.write(buffer, 0, bytesRead);
                    imageOutputStream.flush();
                }
                catch (IOException e) {
                    e.printStackTrace();
                    imageOutputStream.close();
                    imageInputStream.close();
                    // A failed write closes both streams and removes the partial file so a later
                    // cache lookup cannot find it.
                    new File(local).delete();
                    return null;
                }
            }

            imageOutputStream.flush();
            imageOutputStream.close();
            imageInputStream.close();

            return local;
        }
        catch (Exception e) {
            Log.e(TAG, "downloadImage failed: local=" + local + "; url=" + attachmentUrl);
            e.printStackTrace();
            if (imageOutputStream != null) {
                // A partly written file is not kept as the cached image.
                try {
                    imageOutputStream.close();
                    imageInputStream.close();
                }
                catch (IOException closeException) {
                    closeException.printStackTrace();
                }
                new File(local).delete();
            }
            return null;
        }
        finally {
            // The connection is released on every path, including the early return for a bad
            // status.
            if (httpURLConnection != null) {
                httpURLConnection.disconnect();
            }
        }
    }

    /**
     * A cached file that decodes is returned without network access; one that exists but does not
     * decode is deleted and fetched again. The download result is decoded directly, and any
     * exception deletes the cache file and returns null.
     */
    private static Bitmap getBitmapFromUrl(String imageUrl) {
        final String local = getDownloadDirectory() + Utils.GetDataHash(imageUrl.getBytes());
        Log.d(TAG, "getBitmapFromUrl local file " + local + " for url: " + imageUrl);

        try {
            File cacheImage = new File(local);
            if (cacheImage.exists()) {
                Log.d(TAG, "getBitmapFromUrl get bitmap from local file");
                //read bitmap from cache
                try {
                    Bitmap cachedBitmap = BitmapFactory.decodeFile(local);
                    if (cachedBitmap == null) {
                        throw new IOException("cannot decode " + local);
                    }
                    return cachedBitmap;
                }
                catch (Exception brokenBitmapException) {
                    Log.d(TAG, "getBitmapFromUrl broken bitmap");
                    new File(local).delete();
                }
            }
            Log.d(TAG, "getBitmapFromUrl download file");
            String localImage = downloadImage(imageUrl);
            return BitmapFactory.decodeFile(localImage);
        }
        catch (Exception e) {
            Log.e(TAG, "getBitmapFromUrl failed: local=" + local + "; url=" + imageUrl);
            new File(local).delete();
            e.printStackTrace();
            return null;
        }
    }
}
