/*
 * Checks the AdSystem that AppActivity creates: its activity and views, the order of lifecycle
 * notifications, queued callbacks, permission requests handled one at a time, and GDPR consent
 * kept through a new activity. Listener calls are recorded in Natives, and answers collects in
 * order the granted, denied or explained callbacks the tests pass in. answer plays the player's
 * reply in the system dialog by taking the next activity started for a result and delivering the
 * permission result to it, so each request must have started that activity first.
 */
package com.obvovel.adsystem;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import com.obvovel.adsystemnative.Natives;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.cocos2dx.cpp.AppActivity;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class AdSystemTest extends BackendTestCase {
    /**
     * Recording listeners: each call they get is appended to Natives.calls under the method's
     * name.
     */
    final AdSystem.IAdSystemNotification lifecycle = Natives.listener(AdSystem.IAdSystemNotification.class);
    final Privacy.IPrivacyListener consent = Natives.listener(Privacy.IPrivacyListener.class);
    final List<String> answers = new ArrayList<>();

    @Test
    public void startsWithTheActivity() {
        assertSame(app.get(), adSystem.GetActivity());
        assertSame(adSystem.GetRootView(), adSystem.GetBannersLayout().getParent());
        assertNotNull(adSystem.GetRootView().getParent());
        assertEquals(Build.MODEL, Device.DEVICE_NAME);

        adSystem.AddListener(lifecycle);
        // The listener is added after setup, so only the notifications from this cycle on are
        // expected.
        app.pause().stop().restart().resume();
        shadowOf(app.get()).callOnActivityResult(7, Activity.RESULT_OK, null);
        app.pause().stop().destroy();
        List<Object> names = new ArrayList<>();
        // OnAdvertisingIdReceived is left out, so only the lifecycle order is compared.
        for (Object[] call : Natives.calls)
            if (!call[0].equals("OnAdvertisingIdReceived"))
                names.add(call[0]);
        assertEquals(Arrays.asList("OnPause", "OnStop", "OnStart", "OnResume", "OnActivityResult", "OnPause", "OnStop", "OnDestroy"), names);

        adSystem.AddCallback(() -> answers.add("first"));
        adSystem.AddCallback(() -> answers.add("second"));
        // ExecuteCallbacks runs the queued callbacks in the order they were added and returns how
        // many it ran.
        assertEquals(2, adSystem.ExecuteCallbacks());
        assertEquals(Arrays.asList("first", "second"), answers);
    }

    @Test
    public void bundlesKeepTheirNullValues() throws Exception {
        Bundle bundle = new Bundle();
        bundle.putString("name", null);
        // A null value in the bundle becomes JSONObject.NULL rather than the key being dropped.
        assertEquals(JSONObject.NULL, Utils.JSONParse(bundle).get("name"));
    }

    @Test
    public void asksForPermissionsOneAfterAnother() {
        // READ_PHONE_STATE was granted in startGame, so it is answered at once; CAMERA and
        // RECORD_AUDIO wait in turn, each answer letting the next request start.
        ask(Manifest.permission.READ_PHONE_STATE);
        ask(Manifest.permission.CAMERA);
        ask(Manifest.permission.RECORD_AUDIO);
        answer(Manifest.permission.CAMERA, false);
        answer(Manifest.permission.RECORD_AUDIO, true);
        assertEquals(Arrays.asList("granted " + Manifest.permission.READ_PHONE_STATE, "denied " + Manifest.permission.CAMERA, "granted " + Manifest.permission.RECORD_AUDIO), answers);
    }

    @Test
    public void movesOnAfterTheExplanationIsRefused() {
        // With an explanation due for CAMERA, the dialog listener is asked first; calling its
        // denied callback must end that request as denied and let READ_PHONE_STATE go ahead.
        shadowOf(app.get().getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        adSystem.SetPermissionDialogListener((permission, granted, denied) -> {
            answers.add("explained " + permission);
            denied.run();
        });
        ask(Manifest.permission.CAMERA);
        ask(Manifest.permission.READ_PHONE_STATE);
        assertEquals(Arrays.asList("explained " + Manifest.permission.CAMERA, "denied " + Manifest.permission.CAMERA, "granted " + Manifest.permission.READ_PHONE_STATE), answers);
    }

    @Test
    public void keepsTheConsentAcrossARestart() {
        adSystem.GetPrivacy().AddListener(consent);
        adSystem.GetPrivacy().SetGDPRConsentStatus(Privacy.EGDPRConsentStatus.GRANTED);
        // The listener call carries the new status as its last argument.
        assertArrayEquals(new Object[]{"OnGDPRConsentStatusUpdated", Privacy.EGDPRConsentStatus.GRANTED}, Natives.last("OnGDPRConsentStatusUpdated"));

        app.pause().stop().destroy();
        Robolectric.buildActivity(AppActivity.class).setup();
        // The new activity's AdSystem instance must still report GRANTED after the first activity
        // was destroyed.
        assertEquals(Privacy.EGDPRConsentStatus.GRANTED, AdSystem.GetInstance().GetPrivacy().GetGDPRConsentStatus());
    }

    void ask(String permission) {
        adSystem.RequestPermission(permission, () -> answers.add("granted " + permission), () -> answers.add("denied " + permission));
    }

    // the player's answer in the system's dialog
    void answer(String permission, boolean granted) {
        // Granted first, so the permission check that follows the result agrees with the answer
        // delivered.
        if (granted)
            shadowOf(app.get().getApplication()).grantPermissions(permission);
        Intent result = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{permission})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        // Takes the intent of the next activity started for a result, which must be the pending
        // request's dialog, and returns the result to the activity under it.
        shadowOf(app.get()).receiveResult(shadowOf(app.get()).getNextStartedActivityForResult().intent, Activity.RESULT_OK, result);
    }
}
