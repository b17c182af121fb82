/*
 * Robolectric tests that call Utils' static entry points under a live AppActivity, with
 * ShadowGcsUtils catching the native callbacks as text lines. Each test begins by calling
 * Utils.OnDestroy, resetting NotificationsUtils' static activity and clearing the recorded calls,
 * then builds a fresh activity. Asynchronous results are awaited through until and await. Download
 * tests serve a fixed 20000-byte pack from TestServer and compare the written file byte for byte.
 */
package com.obvovel.gcs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAttribution;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Locale;

import org.cocos2dx.cpp.AppActivity;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGcsUtils.class)
public class UtilsTest {
    private ActivityController<AppActivity> controller;
    private AppActivity activity;

    @Before
    public void start() {
        // Runs before the new activity is built, alongside the two resets below, because Utils and
        // NotificationsUtils hold static state that outlives the previous test's activity.
        Utils.OnDestroy();
        ReflectionHelpers.setStaticField(NotificationsUtils.class, "activity", null);
        // calls is static and shared by every test; clearing it lets tests compare the whole list,
        // as the runnable test does against exactly one entry.
        ShadowGcsUtils.calls.clear();
        controller = Robolectric.buildActivity(AppActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void stop() {
        // advertisingAndAppSetIdsAreKeptForTheNextStart calls this and start itself, so this run
        // tears down the controller built by that second start.
        controller.pause().stop().destroy();
    }

    private void setConnected(boolean connected) throws InterruptedException {
        // A null active network stands for no connection at all.
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(connected
                ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
                : null);
        // The broadcast makes the registered connectivity listener recheck the network. The wait
        // then needs the matching callback; "OnInternetConnected" does not match
        // "OnInternetConnectionCheck" lines.
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowGcsUtils.await(connected ? "OnInternetConnected" : "OnInternetDisconnected");
    }

    private static byte[] pack() {
        // Bytes cycle through i * 31 truncated to a byte, so every call builds an identical array
        // to compare against.
        byte[] data = new byte[20000];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (i * 31);
        }
        return data;
    }

    /** Downloads url to dlc/pack.zip and returns the native calls it ended in. */
    private List<String> download(String url) throws InterruptedException {
        // The first argument comes back as the listener and the last as the id, hence "OnFinish 7
        // 3" and "OnFail 3 <code>".
        Utils.DownloadFile(7, url, "dlc/pack.zip", "player", 0, 3);
        // Either terminal callback ends the wait. The live list is returned, so callers see every
        // progress line before it as well.
        ShadowGcsUtils.until(() -> ShadowGcsUtils.calls.stream().anyMatch(c -> c.startsWith("OnFinish") || c.startsWith("OnFail")));
        return ShadowGcsUtils.calls;
    }

    @Test
    public void pushTokenReachesTheGame() throws Exception {
        NotificationsUtils.RegisterForPushNotifications();
        // A token of 36 hex digits and dashes, the printed shape of a UUID.
        assertTrue(ShadowGcsUtils.await("SetRemoteNotificationToken").matches("SetRemoteNotificationToken [0-9a-f-]{36}"));
    }

    @Test
    public void notificationsKeepTheRecreatedActivity() {
        // Scheduling both before and after recreate requires the second call to point
        // NotificationsUtils and LocalNotifications.inst at the new activity, not the destroyed
        // one.
        Utils.ScheduleLocalNotification("Reminder", "b", "", 60, "");
        controller.recreate();
        Utils.ScheduleLocalNotification("Reminder", "b", "", 60, "");
        assertEquals(controller.get(), ReflectionHelpers.getStaticField(NotificationsUtils.class, "activity"));
        assertEquals(controller.get(), ReflectionHelpers.getField(ReflectionHelpers.getStaticField(LocalNotifications.class, "inst"), "activity"));
    }

    @Test
    public void adjustAttributionReachesTheGame() throws Exception {
        AdjustAttribution attribution = new AdjustAttribution();
        attribution.trackerName = "Organic";
        attribution.campaign = "spring";
        attribution.costAmount = 0.5;
        Adjust.setAttribution(attribution);
        try {
            ShadowGcsUtils.until(() -> ShadowGcsUtils.adjustData != null);
        } finally {
            // Cleared in finally so the attribution does not reach later tests even when the wait
            // times out.
            Adjust.setAttribution(null);
        }
        // Eleven comma-separated places: trackerName is second, campaign fourth and costAmount
        // tenth, with unset fields left empty.
        assertEquals(",Organic,,spring,,,,,,0.5,", ShadowGcsUtils.adjustData);
    }

    @Test
    public void advertisingAndAppSetIdsAreKeptForTheNextStart() throws Exception {
        // Both ids arrive asynchronously. After stop and start build a new activity, the same
        // values must come back.
        ShadowGcsUtils.until(() -> !Utils.GetAdvertiserID().isEmpty() && !Utils.GetAppSetID().isEmpty());
        String ids = Utils.GetAdvertiserID() + " " + Utils.GetAppSetID();
        stop();
        start();
        ShadowGcsUtils.until(() -> !Utils.GetAdvertiserID().isEmpty() && !Utils.GetAppSetID().isEmpty());
        assertEquals(ids, Utils.GetAdvertiserID() + " " + Utils.GetAppSetID());
    }

    @Test
    public void integrityTokenCarriesTheNonceToTheGame() throws Exception {
        Utils.InitGooglePlayIntegrity("session-1");
        // substring(27) strips "OnGooglePlayIntegrityToken " (26 letters and a space), leaving the
        // token's JSON.
        JSONObject token = new JSONObject(ShadowGcsUtils.await("OnGooglePlayIntegrityToken ").substring(27));
        // The MIME decoder tolerates line breaks in the Base64 nonce; the decoded text must equal
        // GetDataHash of the session string.
        assertEquals(Utils.GetDataHash("session-1".getBytes()), new String(Base64.getMimeDecoder().decode(token.getString("nonce"))));
        assertEquals("com.obvovel.murderisland", token.getString("packageName"));
    }

    @Test
    public void runnableFiresUnlessRemovedAndCacheKeepsValues() throws Exception {
        // until idles 20 ms a turn, so the 200 ms post comes due after about ten turns; the list
        // must then hold exactly one OnRunnable.
        Utils.PostRunnable(100);
        Utils.RemoveRunnable();
        Utils.PostRunnable(200);
        ShadowGcsUtils.await("OnRunnable");
        assertEquals(List.of("OnRunnable"), ShadowGcsUtils.calls);

        Utils.SaveCache("level", "7");
        assertEquals("7", Utils.LoadCache("level"));
        Utils.RemoveCache("level");
        // A removed key reads back as an empty string, not null.
        assertEquals("", Utils.LoadCache("level"));
    }

    @Test
    public void deviceAndFileUtilities() throws Exception {
        assertEquals("2.3.2 1278", Utils.GetVersion() + " " + Utils.GetBuild());
        assertEquals(Build.MODEL + " " + Build.VERSION.RELEASE, Utils.GetDeviceModel() + " " + Utils.GetDeviceOSVersion());
        shadowOf(activity.getSystemService(TelephonyManager.class)).setNetworkCountryIso("fr");
        // The network country "fr" is reported upper-cased.
        assertEquals("FR", Utils.GetDeviceRegion());
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        // Both getters read the same ANDROID_ID setting.
        assertEquals("a1b2c3 a1b2c3", Utils.GetDeviceIdentifier() + " " + Utils.GetAndroidID());
        assertEquals(Locale.getDefault().getLanguage(), Utils.GetDeviceLanguage());
        assertEquals("com.obvovel.murderisland", Utils.GetPackageName());
        PackageInfo info = shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo("com.obvovel.murderisland");
        info.signatures = new Signature[] {new Signature(new byte[] {1, 2, 3})};
        // The expected value is Base64 of the SHA-1 digest of the first signature's bytes.
        assertEquals(Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA").digest(new byte[] {1, 2, 3})), Utils.GetCertificateHash());
        // Robolectric's clock does not advance between the two reads unless the looper is idled,
        // so exact equality holds.
        assertEquals(SystemClock.elapsedRealtime(), Utils.GetUpTime());
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 20, 10);
        // registerStats takes 100 total, 20 free and 10 available blocks. The expected 10 ×
        // BLOCK_SIZE shows the free space counts available blocks only.
        assertEquals(10L * ShadowStatFs.BLOCK_SIZE, Utils.GetFreeSpaceOnDevice());

        String root = Utils.GetPathToRootFolder();
        // The root ends in a slash so that relative paths such as "dlc/a.txt" are appended
        // directly.
        assertEquals(activity.getExternalFilesDir(null) + "/", root);
        assertTrue(Utils.MakeDir(root + "dlc"));
        Files.write(new File(root + "dlc/a.txt").toPath(), "abc".getBytes());
        assertEquals("900150983cd24fb0d6963f7d28e17f72", Utils.GetFileHash("dlc/a.txt"));
        int id = Utils.GetFileHashAsync("dlc/a.txt");
        // The asynchronous hash echoes the id it returned and must equal the synchronous result.
        assertEquals("OnCalculatedHash " + id + " 900150983cd24fb0d6963f7d28e17f72", ShadowGcsUtils.await("OnCalculatedHash"));
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", Utils.GetDataHash("abc".getBytes()));
    }

    @Test
    public void downloadReportsProgressAndFinishes() throws Exception {
        try (TestServer server = new TestServer()) {
            server.files.put("/pack.zip", pack());
            List<String> calls = download(server.url("/pack.zip"));
            // Earlier progress lines may vary, so only the last two are checked: full progress
            // 20000/20000, then the finish.
            assertEquals(List.of("OnRegisterProgress 3 20000/20000", "OnFinish 7 3"), calls.subList(calls.size() - 2, calls.size()));
            assertArrayEquals(pack(), Files.readAllBytes(new File(Utils.GetPathToRootFolder() + "dlc/pack.zip").toPath()));
        }
    }

    @Test
    public void partialDownloadResumesWithRange() throws Exception {
        try (TestServer server = new TestServer()) {
            server.files.put("/pack.zip", pack());
            // A 5000-byte pack.zip.tmp left beside the target makes the download resume. The
            // expected "bytes=5000-" request gets the remaining 15000 bytes, the full file is
            // assembled, and the tmp file is removed.
            File tmp = new File(Utils.GetPathToRootFolder() + "dlc/pack.zip.tmp");
            tmp.getParentFile().mkdirs();
            Files.write(tmp.toPath(), Arrays.copyOf(pack(), 5000));
            List<String> calls = download(server.url("/pack.zip"));
            assertEquals("bytes=5000-", server.lastRange);
            assertEquals("OnFinish 7 3", calls.get(calls.size() - 1));
            assertArrayEquals(pack(), Files.readAllBytes(new File(Utils.GetPathToRootFolder() + "dlc/pack.zip").toPath()));
            assertFalse(tmp.exists());
            // a server that ignores the range sends the whole file again: it replaces the partial one
            server.ranges = false;
            // With ranges off the server answers 200 with all 20000 bytes. The result must be
            // exactly the pack, not 5000 + 20000 bytes, with progress 20000/20000.
            Files.write(tmp.toPath(), Arrays.copyOf(pack(), 5000));
            ShadowGcsUtils.calls.clear();
            calls = download(server.url("/pack.zip"));
            assertEquals(List.of("OnRegisterProgress 3 20000/20000", "OnFinish 7 3"), calls.subList(calls.size() - 2, calls.size()));
            assertArrayEquals(pack(), Files.readAllBytes(new File(Utils.GetPathToRootFolder() + "dlc/pack.zip").toPath()));
        }
    }

    @Test
    public void failedDownloadsReportTheirCode() throws Exception {
        // A host under the reserved .invalid name never resolves and is reported with code 4.
        assertEquals(List.of("OnFail 3 4"), download("http://no-such-host.invalid/pack.zip"));
        int port;
        // Closing the socket frees a port that nothing listens on, so the connection is refused
        // and reported with code 5.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        ShadowGcsUtils.calls.clear();
        assertEquals(List.of("OnFail 3 5"), download("http://127.0.0.1:" + port + "/pack.zip"));
        try (TestServer server = new TestServer()) {
            ShadowGcsUtils.calls.clear();
            // An HTTP 504 answer is reported with code 2.
            assertEquals(List.of("OnFail 3 2"), download(server.url("/504")));
            // with no network every failure is reported as "no internet connection"
            setConnected(false);
            // The connectivity state is restored below, while the server is still open, so later
            // checks see a network again.
            ShadowGcsUtils.calls.clear();
            assertEquals(List.of("OnFail 3 1"), download(server.url("/404")));
            setConnected(true);
        }
    }

    @Test
    public void connectionCheckAndNetworkChanges() throws Exception {
        try (TestServer server = new TestServer()) {
            // The first URL answers 500 and the second 200, so one good address is enough for
            // true. The second argument equals the array's length.
            Utils.CheckInternetConnection(new String[] {server.url("/500"), server.url("/200")}, 2);
            assertEquals("OnInternetConnectionCheck true", ShadowGcsUtils.await("OnInternetConnectionCheck"));
            ShadowGcsUtils.calls.clear();
            Utils.CheckInternetConnection(new String[] {server.url("/500")}, 1);
            assertEquals("OnInternetConnectionCheck false", ShadowGcsUtils.await("OnInternetConnectionCheck"));
        }
        // Switching off then on must produce a disconnected and then a connected callback.
        setConnected(false);
        setConnected(true);
    }
}
