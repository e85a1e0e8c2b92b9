package com.melvovio.taptarget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melvovio.taptarget.analytics.BulkTimerClass;
import com.melvovio.taptarget.database.Database;
import com.melvovio.taptarget.database.model.FailedRequest;
import com.melvovio.taptarget.database.model.Log;

import org.json.JSONObject;
import org.junit.Test;

public class AnalyticsTest extends TapTargetTestBase {

	@Test
	public void theLogsOfASessionReachTheServerInBulk() throws Exception {
		app().sendScreenname("Login");
		app().initTaptarget();
		// the bulk timer's first run, at once, sends what was logged before
		waitFor("the first bulk", () -> mine("log", "deviceid").size() == 1 && Log.getLogs(app()).isEmpty());

		TapTarget taptarget = TapTarget.getInstance(app());
		taptarget.startsession();
		app().sendScreenname("Home");
		// the timer's next run would be in 20 s: start it again for a run now
		new BulkTimerClass(app(), BUNDLE).start();

		waitFor("the next bulk", () -> mine("log", "deviceid").size() == 2 && Log.getLogs(app()).isEmpty());
		JSONObject log = mine("log", "deviceid").get(1);
		assertEquals("/screen/Home", log.getString("path"));
		assertEquals(taptarget.getSessionId(), log.getString("sessionid"));
		assertEquals("skypriority-android-apikey", log.getString("apikey"));
		assertEquals(BUNDLE, log.getString("bundleid"));
	}

	@Test
	public void aFailedRequestIsKeptWithItsParametersAndReplayedAfterTheNextSuccess() throws Exception {
		// no bundle is stored before init, so no analytics URL can be made: the call fails
		TapTarget.getInstance(app()).sendRegistrationIdToBackend("channel-7", "baidu");
		waitFor("the failed request kept", () -> FailedRequest.getFailedRequests(app()).size() == 1);
		assertTrue(mine("push_registration", "deviceId").isEmpty());

		Database.getInstance(app()).saveBundle(BUNDLE);
		TapTarget.getInstance(app()).log("/launch", "");
		Analytics.getInstance(app()).init("skypriority-android-apikey", BUNDLE);

		waitFor("the replay", () -> FailedRequest.getFailedRequests(app()).isEmpty());
		JSONObject registration = mine("push_registration", "deviceId").get(0);
		assertEquals("channel-7", registration.getString("regid"));
		assertEquals("baidu", registration.getString("pushservice"));
	}

	@Test
	public void aDropReplyEmptiesTheQueues() throws Exception {
		// a bundle the service no longer knows: it answers the bulk call with "drop"
		Database.getInstance(app()).saveBundle("com.example.retired");
		new FailedRequest("nosuchcall", FailedRequest.Type.Get).save(app());
		TapTarget.getInstance(app()).log("/launch", "");
		new BulkTimerClass(app(), "com.example.retired").start();

		// without the drop the stored call, failing again on replay, would stay
		waitFor("the queues emptied", () -> FailedRequest.getFailedRequests(app()).isEmpty() && Log.getLogs(app()).isEmpty());
	}
}
