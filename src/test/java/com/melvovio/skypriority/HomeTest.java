/*
 * Drives the home, news, news detail and inbox screens through Robolectric against the stub
 * server. A faked GPS fix decides which airport the home screen names. Tapping a news item or
 * message opens a detail screen, which is built from the captured intent. Opening a message lowers
 * the unread count. Screen content that arrives through background requests is polled with waitFor
 * before it is asserted.
 */
package com.melvovio.skypriority;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.melvovio.skypriority.database.model.Message;
import com.pelrilor.skypriority.R;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Home, settings, news, inbox. */
public class HomeTest extends AppJobTestBase {

	/**
	 * Throws ClassCastException if the id names a view that is not a TextView.
	 */
	private static String text(android.app.Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void homeShowsClosestAirportNewsBoardAndUnreadBadge() throws Exception {
		login();
		syncAirports();
		// These coordinates are the same point that RulesTest expects to resolve to airport 1, the
		// airport whose name the home screen then shows.
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(52.3010);
		fix.setLongitude(4.7610);
		fix.setTime(System.currentTimeMillis());
		LocationManager lm = app().getSystemService(LocationManager.class);
		// The GPS provider is enabled before its last known location is set, so the app can read
		// the fix.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
		// The expected leaderboard text is built from the server's survey count at this moment, so
		// the assertion follows whatever records the shared stub holds instead of a fixed number.
		String total = "of " + server.records("survey").size() + " in total";

		MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();

		assertEquals("WELCOME TO", text(home, R.id.welcome));
		assertEquals("LAKEMONT CENTRAL AIRPORT (LKC)", text(home, R.id.name));
		// News, leaderboard and unread counter each arrive by their own request, so all three are
		// polled in one condition. The counter "2" matches the two unread messages the inbox test
		// finds.
		waitFor("news, board and badge", () -> text(home, R.id.text).equals("Observation challenge")
				&& text(home, R.id.leaderboardTxt).equals(total) && text(home, R.id.counter).equals("2"));
		assertEquals(View.VISIBLE, home.findViewById(R.id.counter).getVisibility());
	}

	@Test
	public void homeSettingsButtonOpensThePermissionPages() throws Exception {
		MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
		home.findViewById(R.id.settings).performClick();
		assertEquals(com.melvovio.taptarget.settings.SettingsActivity.class.getName(),
				next(home).getComponent().getClassName());
		// No login happens in this test, and the news headline is still expected to fill in.
		waitFor("news", () -> text(home, R.id.text).length() > 0);
	}

	@Test
	public void newsListsTheServersItemsAndOpensOne() throws Exception {
		NewsActivity news = Robolectric.buildActivity(NewsActivity.class).setup().get();
		ListView list = news.getListView();
		// The stub serves three news items; polling on the adapter count waits for the request to
		// land.
		waitFor("news list", () -> list.getAdapter().getCount() == 3);

		// The first position opens the item with id "3", so that item must sort first in the list.
		list.performItemClick(null, 0, 0);
		Intent open = next(news);
		assertEquals("3", open.getStringExtra("id"));
		NewsDetailActivity detail = Robolectric.buildActivity(NewsDetailActivity.class, open).setup().get();
		assertEquals("Observation challenge", text(detail, R.id.title));
		assertEquals("2024.12.10", text(detail, R.id.date));
		// The body is read from the shadow's last loadDataWithBaseURL call, which records what the
		// WebView was given.
		assertEquals("Make ten observations this month and take part in the challenge: 100% of them count.",
				shadowOf((WebView) detail.findViewById(R.id.webview)).getLastLoadDataWithBaseURL().data);
	}

	@Test
	public void inboxListsTheUsersMessagesAndOpeningOneMarksItRead() throws Exception {
		login();
		InboxActivity inbox = Robolectric.buildActivity(InboxActivity.class).setup().get();
		ListView list = inbox.getListView();
		waitFor("messages", () -> list.getAdapter().getCount() == 2);
		// Both messages are unread before any is opened; after opening the first row (message "2")
		// the count drops from 2 to 1.
		assertEquals(2, Message.getUnreadCount(inbox));

		list.performItemClick(null, 0, 0);
		Intent open = next(inbox);
		MessageDetailActivity detail = Robolectric.buildActivity(MessageDetailActivity.class, open).setup().get();
		assertEquals("Thank you", text(detail, R.id.title));
		assertTrue(Message.getById(detail, "2").isRead);
		assertEquals(1, Message.getUnreadCount(detail));
	}
}
