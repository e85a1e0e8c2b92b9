/*
 * Wraps a ChatClientView that is created once, reused across view recreation, and connected using
 * the bundle id given to newInstance.
 */
package com.melvovio.taptarget.actions.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melvovio.taptarget.view.ChatClientView;

public class ChatFragment extends Fragment {

	private ChatClientView chatclient;
	private String bundleid;

	public static ChatFragment newInstance(String bundleid) {
		ChatFragment fr = new ChatFragment();
		fr.bundleid = bundleid;

		return fr;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		if (chatclient == null)
			chatclient = new ChatClientView(getActivity());
		else if (chatclient.getParent() != null)
			((ViewGroup) chatclient.getParent()).removeView(chatclient);

		return chatclient;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Runs on each onActivityCreated, so a recreated view connects again with the same bundle
		// id.
		chatclient.connect(bundleid);
	}
}
