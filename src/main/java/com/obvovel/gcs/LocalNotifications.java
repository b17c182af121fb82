/*
 * Schedules local notifications as AlarmManager broadcasts and shows them when AlarmReceiver
 * fires. One instance per activity numbers each alarm with localNotificationCount and stores its
 * PendingIntent request code under "alertid" plus that number in the "alerts" preferences, which
 * DismissAllLocalNotifications reads back to cancel the alarms. There are two scheduling forms: a
 * JSON bundle whose fields AlarmReceiver passes on to NotificationService, and a header/body form
 * that AlarmReceiver builds into a notification itself, optionally with a picture. The extra keys
 * written by the scheduling methods must match the ones AlarmReceiver reads.
 */
package com.obvovel.gcs;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import org.json.JSONObject;

public class LocalNotifications {
	private static final String TAG="AlarmHelper";
	private final Activity activity;
	/**
	 * Number of the most recent alarm; it is incremented before each schedule, so it is both the
	 * notification id and the key suffix that DoScheduleLocalNotification writes.
	 */
	private int localNotificationCount = 0;
	
	private static LocalNotifications inst = null;
	
	private LocalNotifications(Activity activity){
		this.activity = activity;
		// Alarms stored by an earlier process keep their keys; new ones are numbered after them.
		localNotificationCount = activity.getSharedPreferences("alerts",Context.MODE_PRIVATE).getAll().size();
	}
	
	/**
	 * The caller's activity is kept; a new one, such as an activity recreated after a rotation,
	 * replaces the one kept before.
	 */
	public static LocalNotifications GetInstance(Activity activity){
		// Activities are compared by reference, so any other activity object builds a fresh
		// instance, which rereads the count from preferences.
		if (inst==null || inst.activity != activity){
			inst = new LocalNotifications(activity);
		}
		
		return inst;
	}

	public void ScheduleLocalNotification (String localNotificationBundle, long inSeconds) {
		try
		{
			// Every key read below is required: getString and getJSONArray throw JSONException on
			// a missing key, and the catch then logs the bundle and schedules nothing.
			final JSONObject localNotificationBundleJson = new JSONObject(localNotificationBundle);
			
			Intent myIntent = new Intent(activity,
					AlarmReceiver.class);
			myIntent.putExtra("id", ++localNotificationCount);
			myIntent.putExtra("title", localNotificationBundleJson.getString("title"));
			myIntent.putExtra("body", localNotificationBundleJson.getString("body"));
			myIntent.putExtra("action", localNotificationBundleJson.getString("action"));
			myIntent.putExtra("message", localNotificationBundleJson.getString("message"));
			// The buttons array travels as its JSON text; PresentLocalNotification copies that
			// text unparsed into the bundle.
			myIntent.putExtra("btns", localNotificationBundleJson.getJSONArray("btns").toString());
			myIntent.putExtra("url", localNotificationBundleJson.getString("url"));
			myIntent.putExtra("layout_priority", localNotificationBundleJson.getString("layout_priority"));
			myIntent.putExtra("hide_content_icon", localNotificationBundleJson.getString("hide_content_icon"));
			
			
			
			DoScheduleLocalNotification(myIntent, inSeconds);

			// For http or https URLs the image is fetched on a separate thread right after
			// scheduling, which the log calls preloading; other values, such as an empty string,
			// skip it.
			final String imageUrl = localNotificationBundleJson.getString("url");
			if (imageUrl != null && (imageUrl.startsWith("http://") || imageUrl.startsWith("https://"))) {
				Log.d(TAG,"ScheduleLocalNotification try preloading imageUrl: " + imageUrl);
				new Thread() {
					public void run() {
						NotificationService.downloadImage(imageUrl);
					}
				}.start();
			}

			Log.d(TAG, "ScheduleLocalNotification from request: " +
					"localNotificationBundle=" + localNotificationBundle +
					", inSeconds=" + inSeconds);
		} catch (Exception e) {
			Log.e(TAG, "ScheduleLocalNotification from request ERROR for: " + localNotificationBundle, e);
		}
	}
	
	/**
	 * Empty imageDescriptor or userInfo are left out of the intent, and the receiver shows the
	 * notification without a picture.
	 */
	public void ScheduleLocalNotification (String header, String body, String imageDescriptor, long inSeconds, String userInfo) {
		Intent myIntent = new Intent(activity,
			    AlarmReceiver.class);
		myIntent.putExtra("header", header);
		myIntent.putExtra("body", body);
		myIntent.putExtra("id", ++localNotificationCount);
		// imageDescriptor and userInfo must be non-null, because isEmpty is called on them
		// directly.
		if (!imageDescriptor.isEmpty()) {
			myIntent.putExtra("imageDescriptor", imageDescriptor);
		}
		if (!userInfo.isEmpty()) {
			myIntent.putExtra("userInfo", userInfo);
		}

		DoScheduleLocalNotification(myIntent, inSeconds);

		Log.d(TAG, "ScheduleLocalNotification input: " + header + ", " + body + ", imageDescriptor=" + imageDescriptor + ", inSeconds=" + inSeconds + ", userInfo=" + userInfo);
	}

	private void DoScheduleLocalNotification(Intent intent, long inSeconds) {
		// The request code is the current time in milliseconds cast to int, which keeps only the
		// low 32 bits and can be negative; distinct codes keep alarms from sharing one
		// PendingIntent. Two calls in the same millisecond get the same code, and
		// FLAG_UPDATE_CURRENT then gives the earlier alarm the later extras.
		int requestId = (int)System.currentTimeMillis();
		
		// FLAG_IMMUTABLE exists only from API 23, so it is added only there.
		int flags = PendingIntent.FLAG_UPDATE_CURRENT;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			flags |= PendingIntent.FLAG_IMMUTABLE;
		PendingIntent pending = PendingIntent.getBroadcast(activity, requestId,
				intent, flags);
		
		AlarmManager alarmManager = (AlarmManager)activity.getSystemService(Context.ALARM_SERVICE);
		// Example: inSeconds 60 sets the trigger 60000 ms after the current wall-clock time, and
		// RTC_WAKEUP wakes the device for it.
		alarmManager.set(AlarmManager.RTC_WAKEUP ,System.currentTimeMillis() + inSeconds * 1000, pending);
		SharedPreferences preferences = activity.getSharedPreferences("alerts",Context.MODE_PRIVATE);
		
		SharedPreferences.Editor editor = preferences.edit();
		// The key uses the counter the caller just incremented, so the third alarm in a fresh
		// store writes alertid3; commit writes synchronously.
		editor.putInt("alertid" + localNotificationCount, requestId);
		editor.commit();
	}

	public void DismissAllLocalNotifications(){
		
		SharedPreferences preferences = activity.getSharedPreferences("alerts",Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		
		AlarmManager alarmManager = (AlarmManager)activity.getSystemService(Context.ALARM_SERVICE);
		// PendingIntent matching ignores extras, so this bare intent to AlarmReceiver plus each
		// stored request code picks out the scheduled alarm.
		Intent myIntent = new Intent(activity,
				AlarmReceiver.class);
		NotificationManager notificationManager = (NotificationManager)activity.getSystemService(Context.NOTIFICATION_SERVICE);
		// cancelAll removes notifications already shown, not just pending alarms.
		notificationManager.cancelAll();
		
		// Keys are probed from "alertid0" up to the number of stored entries, which covers both
		// "alertid1".."alertidN" from a first run and "alertid0".. after a reset.
		for (int i = 0; i <= preferences.getAll().size(); i++){
			int requestId = preferences.getInt("alertid"+i, -1);
			if (requestId != -1){
				int flags = PendingIntent.FLAG_CANCEL_CURRENT;
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
					flags |= PendingIntent.FLAG_IMMUTABLE;
				// The rebuilt PendingIntent matches the scheduled one by request code and
				// component, so both the alarm and the PendingIntent itself are cancelled.
				PendingIntent pending = PendingIntent.getBroadcast(activity, requestId,
						myIntent, flags);
				
				alarmManager.cancel(pending);
				pending.cancel();
				// Removals stay staged in the editor until commit, so the loop bound stays at the
				// stored count for the whole loop.
				editor.remove("alertid"+i);
				
				Log.d(TAG,"DismissAllLocalNotifications: Removed intent with id "+ requestId);
			}
		}
		// With -1, the next schedule increments to 0 and writes alertid0.
		localNotificationCount = -1;
		
		editor.commit();
	}
	
	/**
	 * Receives each alarm broadcast, builds the parts every notification shares (a launch
	 * PendingIntent, the icon and the channel), then dispatches by form.
	 */
	public static class AlarmReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d(TAG, "LocalNotifications.AlarmReceiver onReceive") ;
			
			try {				
				NotificationManager nm = (NotificationManager) context
						.getSystemService(Context.NOTIFICATION_SERVICE);
				int icon;
				String packageName = context.getPackageName();
				// The tap target is the package's launcher activity, looked up at runtime; with
				// CLEAR_TOP and SINGLE_TOP an existing instance is brought forward instead of a
				// new one being stacked.
				String lClassName = context.getPackageManager().getLaunchIntentForPackage(packageName).getComponent().getClassName();
				Class launchActivityClass = context.getClassLoader().loadClass(lClassName);
				Log.d(TAG, "LocalNotification activity resolved: " + launchActivityClass.getName());
				Intent notificationIntent = new Intent(context, launchActivityClass);
				notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |Intent.FLAG_ACTIVITY_SINGLE_TOP);
				int flags = PendingIntent.FLAG_UPDATE_CURRENT;
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
					flags |= PendingIntent.FLAG_IMMUTABLE;
				// Every notification uses request code 0, so they all share one content
				// PendingIntent.
				PendingIntent pending = PendingIntent.getActivity(context, 0,
						notificationIntent, flags);
				// The small icon comes from the manifest meta-data key
				// com.obvovel.gcs.notification_icon; if there is no launch intent or no metaData,
				// a NullPointerException reaches the catch and no notification is shown.
				icon = context.getPackageManager()
						.getApplicationInfo(context.getPackageName(),
								PackageManager.GET_META_DATA).metaData.getInt("com.obvovel.gcs.notification_icon");
				
				Log.d(TAG, "LocalNotification icon resolved: " + icon);
				
				String channelId = "gcs_local_notifications_channel_"+ context.getApplicationInfo().packageName;
				// Channels exist only from API 26; creating one again with the same id on each
				// alarm does not duplicate it.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					NotificationChannel channel = new NotificationChannel(channelId , context.getApplicationInfo().packageName, NotificationManager.IMPORTANCE_DEFAULT);
					nm.createNotificationChannel(channel);
				}
				
				// Only the header/body form carries a header, with or without an imageDescriptor;
				// the JSON form goes to NotificationService instead.
				if (intent.hasExtra("header")) {
					// Only this branch uses the pending intent, icon and channel built above.
					PresentLocalNotificationWithImageDescriptor(context, intent, channelId, pending, icon);
				}
				else {
					PresentLocalNotification(context, intent);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		private void PresentLocalNotification(final Context context, final Intent intent) {
			final Bundle bundle = new Bundle();

			bundle.putString("title", intent.getStringExtra("title"));
			bundle.putString("body", intent.getStringExtra("body"));
			bundle.putString("action", intent.getStringExtra("action"));
			bundle.putString("message", intent.getStringExtra("message"));
			bundle.putString("btns", intent.getStringExtra("btns"));
			bundle.putString("url", intent.getStringExtra("url"));
			bundle.putString("layout_priority", intent.getStringExtra("layout_priority"));
			bundle.putString("hide_content_icon", intent.getStringExtra("hide_content_icon"));

			// NotificationService.onMessageReceived runs on a new thread, not on the receiver's
			// thread.
			new Thread() {
				public void run() {
					NotificationService.onMessageReceived(bundle, context);
				}
			}.start();
		}

		private void PresentLocalNotificationWithImageDescriptor(Context context, Intent intent, String channelId, PendingIntent pending, int icon) {
			final Notification n;
			NotificationManager nm = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			Bitmap bitmap = null;
			final String imageDescriptor = intent.getStringExtra("imageDescriptor");
			// The descriptor is tried first as a drawable name in the app package and then as a
			// file path; when no drawable matches, getIdentifier returns 0, no bitmap results, and
			// the file path is tried.
			if (imageDescriptor != null && imageDescriptor.length() > 0) {

				int resId = context.getResources().getIdentifier(imageDescriptor, "drawable", context.getPackageName());
				Options bitmapFatoryOptions = new Options();
				bitmap = BitmapFactory.decodeResource(context.getResources(), resId, bitmapFatoryOptions);
				if (bitmap != null) {
					Log.d(TAG, "LocalNotification with image from resources: " + imageDescriptor);
				} else {
					Log.d(TAG, "LocalNotification image from resources is invalid: " + imageDescriptor);
				}

				if (bitmap == null) {
					try {
						bitmapFatoryOptions = new Options();
						bitmap = BitmapFactory.decodeFile(imageDescriptor, bitmapFatoryOptions);
					} catch (Exception ex) {
						Log.e(TAG, "LocalNotification image from local path error: " + imageDescriptor, ex);
					}
					if (bitmap != null) {
						Log.d(TAG, "LocalNotification with image from local path: " + imageDescriptor);
					} else {
						Log.d(TAG, "LocalNotification image from local path is invalid: " + imageDescriptor);
					}
				}
			}

			// With a bitmap, the picture becomes both the large icon and the expanded big picture,
			// and bigLargeIcon(null) hides the large icon while expanded.
			if (bitmap != null) {
				NotificationCompat.Builder nBuilder = new NotificationCompat.Builder(context, channelId)
						.setAutoCancel(true)
						.setContentTitle(intent.getCharSequenceExtra("header"))
						.setContentText(intent.getCharSequenceExtra("body"))
						.setDefaults(Notification.DEFAULT_ALL)
						.setPriority(Notification.PRIORITY_DEFAULT)
						.setSmallIcon(icon)
						.setContentIntent(pending)
						.setLargeIcon(bitmap);
				NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle()
						.bigPicture(bitmap)
						.bigLargeIcon((Bitmap) null);
				nBuilder.setStyle(bigPictureStyle);
				n = nBuilder.build();
			}
			else {
				n = new NotificationCompat.Builder(context, channelId)
						.setAutoCancel(true)
						.setContentTitle(intent.getCharSequenceExtra("header"))
						.setContentText(intent.getCharSequenceExtra("body"))
						.setDefaults(Notification.DEFAULT_ALL)
						.setPriority(Notification.PRIORITY_DEFAULT)
						.setSmallIcon(icon)
						.setContentIntent(pending)
						.build();
			}
			// handleNotificationContent gets the source "local", the userInfo extra (null if it
			// was empty when scheduled) and the current time in seconds, and it runs before
			// notify.
			NotificationCloseReceiver.handleNotificationContent(context, "local", intent.getStringExtra("userInfo"), System.currentTimeMillis() / 1000);

			try {
				// The id extra is the counter value from scheduling, so each alarm gets its own
				// notification slot, with 1 used if the extra is missing; a SecurityException is
				// printed and the notification is dropped.
				nm.notify(intent.getIntExtra("id", 1), n);
			} catch (SecurityException e) {
				e.printStackTrace();
			}
		}
	}
	
}
