/*
 * Obtains the Firebase Cloud Messaging registration token and passes it to
 * Utils.SetRemoteNotificationToken. The constructor keeps the activity and initializes FirebaseApp
 * with it, so it has to run before generateToken uses FirebaseMessaging.getInstance().
 * generateToken requests the token and, on success, hands it over on the main looper after a 50 ms
 * delay; on failure it hands over an empty string the same way. onNewToken forwards a new token
 * through the kept activity's UI thread.
 */
package com.obvovel.gcs;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;

public class FirebaseNotificationsTokenProvider extends FirebaseMessagingService {
    private static final String TAG = "FirebaseNotificationsTokenProvider";

    private Activity activity;

    public FirebaseNotificationsTokenProvider(Activity activity) {
        this.activity = activity;
        Log.d(TAG,"FirebaseApp.initializeApp");
        FirebaseApp.initializeApp(activity);
    }

    @Override
    public void onNewToken(String token)
    {
        Log.d(TAG, "onNewToken: " + token);

        // Utils is reached on the UI thread here, just as generateToken reaches it through the
        // main looper.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Utils.SetRemoteNotificationToken(token);
            }
        });
    }

    public void generateToken()
    {
        Log.d(TAG, "generateToken");

        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(Task<String> task) {
                // Failed tasks are handled by the failure listener below
                if (!task.isSuccessful())
                    return;

                final String token = task.getResult();
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Log.d(TAG, "onTokenSuccess: " + token);
                        Utils.SetRemoteNotificationToken(token);
                    }
                }, 50);
            }
        });

        // A second getToken task carries the failure listener; the complete listener above returns
        // early on failure, so only this path reports anything when fetching fails.
        FirebaseMessaging.getInstance().getToken().addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                Log.e(TAG, "onTokenFailure: ", e);
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Log.d(TAG, "onTokenFailure: dispatch empty token");
                        // On failure Utils still gets a call, with an empty string, rather than
                        // none.
                        Utils.SetRemoteNotificationToken("");
                    }
                }, 50);
                
                e.printStackTrace();
            }
        });
    }
}
