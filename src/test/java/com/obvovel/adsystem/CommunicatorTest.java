package com.obvovel.adsystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.obvovel.adsystemnative.Natives;

import org.json.JSONObject;
import org.junit.Test;

public class CommunicatorTest extends BackendTestCase
{
	@Test
	public void refreshesFromTheBackend() throws Exception
	{
		NewCommunicator(KEY);
		assertEquals("android-1", communicator.GetDeviceID());
		assertEquals("android-1", app.get().getPreferences(Context.MODE_PRIVATE).getString("AdSystemDeviceId", null));
		assertFalse(communicator.IsTestMode());

		communicator.Start();
		Await(() -> Natives.Count("ResponseReceived") == 1);
		assertEquals(1, Natives.Count("DeviceIdLoaded"));
		JSONObject request = backend.Requests("ss").get(0);
		assertEquals("murderisland", request.getString("app"));
		assertEquals("android-1", request.getString("did"));
		assertTrue(communicator.IsTestMode());
		assertEquals(backend.Clock(), communicator.GetServerTime(), 2);
		assertEquals("1", communicator.GetLastResponseJson().getString("DLCV"));

		// back from the background, a new refresh goes in the new language
		communicator.SetLanguage("de");
		app.pause().stop().restart().resume();
		Await(() -> Natives.Count("ResponseReceived") == 2);
		assertEquals("de", backend.Requests("ss").get(1).getString("lang"));
	}

	@Test
	public void failsWithTheBackendDown() throws Exception
	{
		backend.Stop();
		NewCommunicator(KEY).Start();
		Await(() -> Natives.Count("ResponseReceiveFailed") == 1);
		assertEquals(0, Natives.Count("ResponseReceived"));
	}

	@Test
	public void refusesAnswersSignedWithAnotherKey() throws Exception
	{
		NewCommunicator("another key").Start();
		Await(() -> Natives.Count("ResponseReceiveFailed") == 1);
		assertEquals(0, Natives.Count("ResponseReceived"));
		assertTrue(backend.Requests("ss").isEmpty());
	}

	@Test
	public void takesAnOlderStampAsAFailure() throws Exception
	{
		NewCommunicator(KEY).Start();
		Await(() -> Natives.Count("ResponseReceived") == 1);
		long stamp = communicator.GetTimeStamp();

		backend.MoveClock(-3600);
		app.pause().stop().restart().resume();
		Await(() -> Natives.Count("ResponseReceiveFailed") == 1);
		assertEquals(2, backend.Requests("ss").size());
		assertEquals(1, Natives.Count("ResponseReceived"));
		assertEquals(stamp, communicator.GetTimeStamp());
	}

	@Test
	public void reportsAnError() throws Exception
	{
		NewCommunicator(KEY).ReportError("lost the save", true);
		JSONObject report = backend.Requests("err").get(0);
		assertEquals("lost the save", new String(Base64.decode(report.getString("msg"))));
		assertEquals("murderisland", report.getString("app"));
	}
}
