/*
 * Hosts a pager showing a chat page, a call page or both, chosen by messaging settings fetched
 * from a server. onActivityCreated reads the stored bundle id and starts SettingsThread, which
 * posts it to getSettings. That thread builds ChatFragment and/or CallFragment from flags in the
 * response's settings object, then posts setupPage to the UI thread. setupPage adds action-bar
 * tabs only when both pages exist and installs the adapter. Tab selection and page swipes then
 * keep each other in step.
 */
package com.melvovio.taptarget.actions.fragment;

import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melvovio.taptarget.database.Database;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class ActionMessengerFragment extends Fragment implements ActionBar.TabListener,
		ViewPager.OnPageChangeListener {

	public static ActionMessengerFragment newInstance() {
		ActionMessengerFragment fr = new ActionMessengerFragment();

		return fr;
	}

	private String bundleid;

	private ViewPager viewpager;
	private ChatFragment chatFragment;
	private CallFragment callFragment;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// The pager is built once and reused. On later calls it is first detached from its old
		// parent, because a view can have only one parent.
		if (viewpager == null) {
			viewpager = new ViewPager(getActivity());
			// Gives the pager a view id, which the adapter's fragment transactions use as the
			// container for its pages.
			viewpager.setId(1);
			viewpager.setOnPageChangeListener(this);
		} else if (viewpager.getParent() != null)
			((ViewGroup) viewpager.getParent()).removeView(viewpager);
		return viewpager;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		bundleid = Database.getInstance(getActivity()).getBundle();
		new SettingsThread().start();
	}

	private class SettingsThread extends Thread {
		@Override
		public void run() {
			try {
				// The base URL comes from the system property taptarget.messaging_url when set,
				// else a built-in default, and getSettings is appended.
				HttpPost post = new HttpPost(
						System.getProperty("taptarget.messaging_url",
						"https://analytics.sdk-vendor.example/0.1/messagingservice/") + "getSettings");

				List<NameValuePair> param = new ArrayList<NameValuePair>();
				param.add(new BasicNameValuePair("bundle", bundleid));

				post.setEntity(new UrlEncodedFormEntity(param, "UTF-8"));

				HttpClient client = new DefaultHttpClient();
				HttpResponse response = client.execute(post);

				// On a non-200 status or any exception, setupPage never runs and the pager keeps
				// no adapter.
				if (response.getStatusLine().getStatusCode() == 200) {
					String resp = EntityUtils.toString(response.getEntity());
					JSONObject settings = new JSONObject(resp)
							.getJSONObject("settings");

					// optString returns "" for a missing key, so absent flags count as off. For
					// example, chat "1", callButton "0" and callBackButton "1" create both pages.
					if (settings.optString("chat").equals("1")) {
						chatFragment = ChatFragment.newInstance(bundleid);
					}
					if (settings.optString("callButton").equals("1")
							|| settings.optString("callBackButton").equals("1"))
						callFragment = CallFragment.newInstance(bundleid,
								settings);

					// The activity may be gone by the time the response arrives, and without it
					// setupPage cannot be posted.
					if (getActivity() == null)
						return;

					getActivity().runOnUiThread(setupPage);
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

			super.run();
		}
	}

	Runnable setupPage = new Runnable() {

		@Override
		public void run() {
			// Skips setup if the fragment was detached while the request ran, so getActivity is
			// not used while detached.
			if (!isAdded()) return;
			// Tabs appear only with two pages, added as Chat then Call to match adapter positions
			// 0 and 1, which onTabSelected relies on.
			if (callFragment != null && chatFragment != null) {
				ActionBar ab = getActivity().getActionBar();
				ab.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
				ab.addTab(ab.newTab().setText("Chat").setTabListener(
						ActionMessengerFragment.this));
				ab.addTab(ab.newTab().setText("Call").setTabListener(
						ActionMessengerFragment.this));
			}
			viewpager.setAdapter(new FragmentAdapter(
					getChildFragmentManager()));

		}
	};

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		viewpager.setCurrentItem(tab.getPosition());
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
	}

	@Override
	public void onPageSelected(int page) {
		// With a single page there are no tabs to keep in step.
		if (callFragment != null && chatFragment != null)
			getActivity().getActionBar().setSelectedNavigationItem(page);
	}

	private class FragmentAdapter extends FragmentStatePagerAdapter {

		public FragmentAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int i) {
			// With both pages, position 0 is chat and 1 is call. With one page, position 0 is
			// whichever fragment is non-null.
			if (getCount() > 1)
				return i == 0 ? chatFragment : callFragment;
			else
				return chatFragment == null ? callFragment : chatFragment;

		}

		@Override
		public int getCount() {
			// Counts the non-null pages, giving 0 to 2. It is 0 when both settings flags are off.
			int i = 0;
			if (chatFragment != null)
				i++;
			if (callFragment != null)
				i++;
			return i;
		}
	}

}
