/*
 * Robolectric tests for the messenger that TapTarget opens: an ActionActivity with Chat and Call
 * tabs set from the service's settings. openMessenger() initialises TapTarget, asks a plain host
 * activity to open the messenger, builds the started activity and waits for its two tabs. page()
 * finds a tab's view among the child fragments of the fragment in android.R.id.content. The tests
 * cover tab order, restoring the pages after a back-stack pop, a chat message echoed into the
 * conversation, dialling, and storing a call back.
 */
package com.melvovio.taptarget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.melvovio.taptarget.actions.ActionActivity;
import com.melvovio.taptarget.actions.fragment.CallFragment;
import com.melvovio.taptarget.actions.fragment.ChatFragment;
import com.pelrilor.skypriority.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MessengerTest extends TapTargetTestBase {

	@Test
	public void openMessengerShowsTheChatAndCallTabsOfTheServicesSettings() throws Exception {
		ActionBar bar = openMessenger().getActionBar();
		assertEquals(ActionBar.NAVIGATION_MODE_TABS, bar.getNavigationMode());
		assertEquals("Chat", bar.getTabAt(0).getText());
		assertEquals("Call", bar.getTabAt(1).getText());
	}

	@Test
	public void theMessengerComesBackFromTheBackStack() throws Exception {
		ActionActivity messenger = openMessenger();
		page(messenger, CallFragment.class);
		// The content is replaced by an empty fragment on the back stack and then popped. Both
		// pages must be attached to a parent again afterwards.
		messenger.getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new Fragment()).addToBackStack(null).commit();
		messenger.getSupportFragmentManager().executePendingTransactions();
		messenger.getSupportFragmentManager().popBackStackImmediate();
		assertNotNull(page(messenger, ChatFragment.class).getParent());
		assertNotNull(page(messenger, CallFragment.class).getParent());
	}

	@Test
	public void aSentChatMessageComesBackInTheConversation() throws Exception {
		View chat = page(openMessenger(), ChatFragment.class);
		final ListView list = (ListView) chat.findViewById(android.R.id.list);
		// the service greets a new device
		waitFor("the conversation", () -> list.getAdapter() != null && list.getAdapter().getCount() == 1);

		View send = chat.findViewById(R.id.send);
		// The message field is found as the first child of the send button's parent.
		EditText message = (EditText) ((ViewGroup) send.getParent()).getChildAt(0);
		message.setText("Is the lounge open?");
		send.performClick();
		waitFor("the message in the list", () -> list.getAdapter().getCount() == 2);
		View cell = list.getAdapter().getView(1, null, list);
		assertEquals("Is the lounge open?", ((TextView) cell.findViewById(R.id.message)).getText().toString());
	}

	@Test
	public void theCallButtonDialsTheServicesNumberAndACallBackIsStored() throws Exception {
		final ActionActivity messenger = openMessenger();
		View call = page(messenger, CallFragment.class);
		assertEquals(View.VISIBLE, call.findViewById(R.id.call).getVisibility());
		assertEquals(View.VISIBLE, call.findViewById(R.id.callback).getVisibility());

		call.findViewById(R.id.call).performClick();
		// peek leaves the intent in place for the wait; getNextStartedActivity then takes it.
		waitFor("the dialler", () -> shadowOf(messenger).peekNextStartedActivity() != null);
		Intent dial = shadowOf(messenger).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		// The dial intent opens the dialler with the number from the service's settings; it does
		// not place the call.
		assertEquals("tel:+31205550100", dial.getDataString());

		call.findViewById(R.id.callback).performClick();
		// Pressing call back creates one callback record for this device, carrying the bundle.
		waitFor("the call back", () -> mine("callback", "deviceid").size() == 1);
		assertEquals(BUNDLE, mine("callback", "deviceid").get(0).getString("bundle"));
	}

	private ActionActivity openMessenger() throws Exception {
		app().initTaptarget();
		Activity host = Robolectric.setupActivity(Activity.class);
		// The messenger is opened from a separate host activity, and the intent it starts is then
		// built as the ActionActivity.
		TapTarget.getInstance(host).openMessenger(host);
		final ActionActivity messenger = Robolectric.buildActivity(ActionActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
		waitFor("the messenger tabs", () -> messenger.getActionBar().getTabCount() == 2);
		return messenger;
	}

	/** The view of the messenger's page shown by a fragment of this type. */
	private static View page(FragmentActivity messenger, final Class<? extends Fragment> type) throws Exception {
		// The tab pages live in the child fragment manager of the fragment that holds
		// android.R.id.content.
		final Fragment pages = messenger.getSupportFragmentManager().findFragmentById(android.R.id.content);
		// A one-element array lets the lambda hand back the view it finds.
		final View[] view = new View[1];
		waitFor("the page", () -> {
			// All child fragments are checked on each try, so when several match, the last one's
			// view is kept.
			for (Fragment fragment : pages.getChildFragmentManager().getFragments())
				if (type.isInstance(fragment))
					view[0] = fragment.getView();
			return view[0] != null;
		});
		return view[0];
	}
}
