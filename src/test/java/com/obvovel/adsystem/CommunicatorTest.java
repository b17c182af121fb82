/*
 * Checks the Communicator against the backend: its device id and saved copy, a refresh on start
 * and again after the background with the request's fields and the response's state, session
 * requests across a cancel, and failures when the backend is down, when the key differs or when
 * the server's stamp goes back. Each test builds its communicator with newCommunicator and reads
 * the native callbacks recorded in Natives and the requests the backend recorded.
 */
package com.obvovel.adsystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.obvovel.adsystemnative.Natives;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Test;

public class CommunicatorTest extends BackendTestCase {
    @Test
    public void refreshesFromTheBackend() throws Exception {
        newCommunicator(KEY);
        // The id is the Settings.Secure.ANDROID_ID set in startGame, also saved in the activity's
        // private preferences.
        assertEquals("android-1", communicator.GetDeviceID());
        assertEquals("android-1", app.get().getPreferences(Context.MODE_PRIVATE).getString("AdSystemDeviceId", null));
        // Test mode is off until a response turns it on.
        assertFalse(communicator.IsTestMode());

        communicator.Start();
        // the worker caches the response just after it queues the callback
        await(() -> Natives.count("ResponseReceived") == 1 && communicator.GetLastResponse() != null);
        // The device id is reported once, alongside the first response.
        assertEquals(1, Natives.count("DeviceIdLoaded"));
        JSONObject request = backend.requests("ss").get(0);
        assertEquals("murderisland", request.getString("app"));
        assertEquals("android-1", request.getString("did"));
        assertTrue(communicator.IsTestMode());
        // Server time must be within 2 seconds of the backend's clock.
        assertEquals(backend.clock(), communicator.GetServerTime(), 2);
        assertEquals("1", communicator.GetLastResponseJson().getString("DLCV"));

        // back from the background, a new refresh goes in the new language
        communicator.SetLanguage("de");
        app.pause().stop().restart().resume();
        await(() -> Natives.count("ResponseReceived") == 2);
        // The refresh after the background, index 1 of the ss requests, must carry the new
        // language.
        assertEquals("de", backend.requests("ss").get(1).getString("lang"));
    }

    @Test
    public void aRequestAfterACancelKeepsItsOwnData() throws Exception {
        List<Object> heard = new CopyOnWriteArrayList<>();
        Session session = newCommunicator(KEY).DefaultConnection().OpenSession();
        session.SetListener(new Session.Listener() {
            @Override protected void OnSessionUpdated(String response, Object userData) { heard.add(userData); }
            @Override protected void OnSessionCanceled(Object userData) { heard.add("canceled " + userData); }
        });
        // Each request carries its own user data, which the listener gets back.
        session.Request(new Request.Data(new JSONObject().put("cm", "ss")), "first");
        session.Cancel();
        // Only the second request's data may be heard: no cancel notice, no data from the first
        // request and no null.
        session.Request(new Request.Data(new JSONObject().put("cm", "ss")), "second");
        // Also stops on null, so a request that lost its data ends the wait and fails the
        // assertion rather than timing out.
        await(() -> heard.contains("second") || heard.contains(null));
        assertEquals(Arrays.asList("second"), heard);
    }

    @Test
    public void failsWithTheBackendDown() throws Exception {
        backend.stop();
        newCommunicator(KEY).Start();
        await(() -> Natives.count("ResponseReceiveFailed") == 1);
        assertEquals(0, Natives.count("ResponseReceived"));
    }

    @Test
    public void refusesAnswersSignedWithAnotherKey() throws Exception {
        // With another key the start fails and the backend records no ss request.
        newCommunicator("another key").Start();
        await(() -> Natives.count("ResponseReceiveFailed") == 1);
        assertEquals(0, Natives.count("ResponseReceived"));
        assertTrue(backend.requests("ss").isEmpty());
    }

    @Test
    public void takesAnOlderStampAsAFailure() throws Exception {
        newCommunicator(KEY).Start();
        await(() -> Natives.count("ResponseReceived") == 1);
        long stamp = communicator.GetTimeStamp();

        // The backend's clock goes back an hour, so its next answer's stamp is older than the one
        // kept.
        backend.moveClock(-3600);
        app.pause().stop().restart().resume();
        await(() -> Natives.count("ResponseReceiveFailed") == 1);
        // The second request reached the backend; the refused answer counts as a failure, and the
        // kept stamp stays as it was.
        assertEquals(2, backend.requests("ss").size());
        assertEquals(1, Natives.count("ResponseReceived"));
        assertEquals(stamp, communicator.GetTimeStamp());
    }

    @Test
    public void reportsAnError() throws Exception {
        // The err request is read straight after the call without await, so it is expected to have
        // reached the backend once ReportError returns.
        newCommunicator(KEY).ReportError("lost the save", true);
        JSONObject report = backend.requests("err").get(0);
        // The message is sent Base64-encoded in the msg field.
        assertEquals("lost the save", new String(Base64.decode(report.getString("msg"))));
        assertEquals("murderisland", report.getString("app"));
    }
}
