/*
 * Shadow for ObvovelIdViews that records each native call as a line in ShadowGcsUtils.calls, so
 * tests search one list for all native traffic. It extends ShadowActivity, so the activity methods
 * it does not replace keep Robolectric's activity shadowing.
 */
package com.obvovel.gcs;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/** Takes the place of the game's C++ side for ObvovelIdViews' native callbacks: records each call in ShadowGcsUtils.calls. */
@Implements(ObvovelIdViews.class)
public class ShadowObvovelIdViews extends ShadowActivity {
    /**
     * Always answers true, so the caller sees every invoke as handled; the arguments JSON is
     * recorded verbatim.
     */
    @Implementation protected boolean nativeInvoke(String method, String id, String argumentsJson) {
        ShadowGcsUtils.calls.add("nativeInvoke " + method + " " + id + " " + argumentsJson);
        return true;
    }
    /**
     * Static to match the method it replaces, so it records without an instance.
     */
    @Implementation protected static void nativeReportOpenState(boolean open) { ShadowGcsUtils.calls.add("nativeReportOpenState " + open); }
    @Implementation protected void nativeLoginWithGoogle(String token) { ShadowGcsUtils.calls.add("nativeLoginWithGoogle " + token); }
    @Implementation protected void nativeLoginWithFacebook(String token) { ShadowGcsUtils.calls.add("nativeLoginWithFacebook " + token); }
    @Implementation protected void nativeShowDefault(boolean failWay) { ShadowGcsUtils.calls.add("nativeShowDefault " + failWay); }
}
