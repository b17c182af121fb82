/*
 * Robolectric shadow that swaps Utils' native callbacks for recorders. Each callback appends one
 * line of text to the shared calls list, which tests clear and then search or compare whole. The
 * attribution callback instead stores what it reads in adjustData. until pumps the main looper and
 * sleeps in turns, so that work on background threads can post back and land. await polls find
 * through until.
 */
package com.obvovel.gcs;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Takes the place of the game's C++ side for gcs.Utils' native callbacks: records each call. */
@Implements(Utils.class)
public class ShadowGcsUtils {
    /**
     * Synchronized because callbacks arrive from worker threads as well as the main thread.
     * Nothing here clears it, so each test clears it before relying on its contents.
     */
    public static final List<String> calls = Collections.synchronizedList(new ArrayList<>());

    @Implementation protected static void OnRunnable() { calls.add("OnRunnable"); }
    /**
     * Only OnFinish records the listener; progress and failure lines carry just the id. A download
     * with listener 7 and id 3 therefore ends in "OnFinish 7 3" or "OnFail 3 <code>".
     */
    @Implementation protected static void OnFinish(long listener, int id) { calls.add("OnFinish " + listener + " " + id); }
    @Implementation protected static void OnRegisterProgress(long listener, int id, long progress, long max) { calls.add("OnRegisterProgress " + id + " " + progress + "/" + max); }
    @Implementation protected static void OnFail(long listener, int id, int code) { calls.add("OnFail " + id + " " + code); }
    @Implementation protected static void OnCalculatedHash(int id, String hash) { calls.add("OnCalculatedHash " + id + " " + hash); }
    @Implementation protected static void OnPushNotificationAction(byte[] data, String from, boolean local, long timestamp) {
        // The timestamp is not recorded, and the payload bytes are read as UTF-8 text.
        calls.add("OnPushNotificationAction " + new String(data, StandardCharsets.UTF_8) + " " + from + " " + local);
    }
    @Implementation protected static void OnInternetConnectionCheck(boolean connected) { calls.add("OnInternetConnectionCheck " + connected); }
    @Implementation protected static void OnInternetConnected() { calls.add("OnInternetConnected"); }
    @Implementation protected static void OnInternetDisconnected() { calls.add("OnInternetDisconnected"); }
    @Implementation protected static void SetRemoteNotificationToken(String token) { calls.add("SetRemoteNotificationToken " + token); }
    @Implementation protected static void OnGooglePlayIntegrityToken(String token) { calls.add("OnGooglePlayIntegrityToken " + token); }
    /** What the game reads on OnAdjustDataReceived; apart from calls, as every start's poll may bring it. */
    public static volatile String adjustData;
    /**
     * Reads the attribution back through Utils when the callback runs, so adjustData holds what
     * the game would see then. It is volatile because it is written on the calling thread and read
     * by the polling loop.
     */
    @Implementation protected static void OnAdjustDataReceived() { adjustData = Utils.GetAdjustAttribution(); }

    /** Runs the main looper, 20 ms a turn, until done holds (work on other threads may bring it), 30 s at most. */
    public static void until(BooleanSupplier done) throws InterruptedException {
        // 1500 turns of 20 ms real sleep give the 30 s limit. idleFor also moves the looper's
        // clock 20 ms a turn, so main-thread posts delayed by up to about 30 s come due.
        for (int i = 0; i < 1500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (done.getAsBoolean()) return;
            Thread.sleep(20);
        }
        fail("timed out; native calls: " + calls);
    }

    /** Waits for the first call starting with prefix and returns it. */
    public static String await(String prefix) throws InterruptedException {
        // The first matching line wins, so a line with the same prefix still in calls satisfies
        // the wait at once. find runs again because until returns nothing.
        until(() -> find(prefix) != null);
        return find(prefix);
    }

    private static String find(String prefix) {
        // Locked by hand because streaming iterates the list, and the list's own per-call locking
        // does not cover iteration against concurrent adds.
        synchronized (calls) {
            return calls.stream().filter(c -> c.startsWith(prefix)).findFirst().orElse(null);
        }
    }
}
