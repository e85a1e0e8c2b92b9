package com.melvovio.taptarget.actions;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.melvovio.taptarget.actions.fragment.ActionMessengerFragment;

import org.json.JSONObject;

/**
 * Carries out the action of a "payload" JSON extra (from TapTarget.openMessenger or a push
 * notification): "messenger" shows the messenger, "webview" shows the page of the payload's "url".
 * Any other payload closes the activity. ActionMessengerFragment puts its tabs on the platform
 * action bar, so this activity needs a platform theme with one.
 */
public class ActionActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		String action;
		JSONObject payload;
		try {
			payload = new JSONObject(getIntent().getStringExtra("payload"));
			action = payload.getString("action");
		} catch (Exception e) {
			e.printStackTrace();
			finish();
			return;
		}

		if (action.equals("messenger")) {
			// After a restart the fragment manager brings the fragment back itself.
			if (savedInstanceState == null)
				getSupportFragmentManager().beginTransaction()
						.replace(android.R.id.content, ActionMessengerFragment.newInstance())
						.commit();
		} else if (action.equals("webview") && payload.optString("url").length() > 0) {
			WebView webview = new WebView(this);
			// Links open inside this view rather than in a browser.
			webview.setWebViewClient(new WebViewClient());
			setContentView(webview);
			webview.loadUrl(payload.optString("url"));
		} else {
			finish();
		}
	}
}
