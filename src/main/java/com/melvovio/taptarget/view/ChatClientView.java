/*
 * A chat panel that shows one device's conversation and sends new messages. After connect, a
 * WebSocket is opened whose frames only signal that the conversation should be fetched again:
 * onOpen registers the device id and every text frame starts a LoadMessages thread. That thread
 * POSTs the bundle and device id, parses the "messages" array and rebuilds the list on the UI
 * thread through MessageAdapter. Sending runs on its own thread, guarded by the sending flag, and
 * on success reloads the list and clears the input. The view's context must be an Activity,
 * because results are posted with runOnUiThread.
 */
package com.melvovio.taptarget.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.melvovio.taptarget.R;
import com.melvovio.taptarget.utils.Utils;

import de.tavendo.autobahn.WebSocket;
import de.tavendo.autobahn.WebSocketConnection;
import de.tavendo.autobahn.WebSocketException;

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
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatClientView extends FrameLayout implements WebSocket.ConnectionHandler,
		View.OnClickListener {

	private WebSocketConnection connection = new WebSocketConnection();
	private EditText message;
	private ListView list;
	/**
	 * Null until connect is called; both worker threads read it for the "bundle" parameter.
	 */
	private String bundleid;

	public ChatClientView(Context context) {
		super(context);
		init();
	}

	public ChatClientView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();

	}

	public ChatClientView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		LayoutInflater.from(getContext()).inflate(R.layout.view_chatclient,
				this);
		message = (EditText) findViewById(R.id.message);
		list = (ListView) findViewById(android.R.id.list);
		findViewById(R.id.send).setOnClickListener(this);
	}

	public void connect(String bundleid) {
		this.bundleid = bundleid;
		try {
			// The endpoint can be overridden with the system property taptarget.chat_socket; a
			// failure to start is only printed, leaving the list empty.
			connection.connect(System.getProperty("taptarget.chat_socket", "wss://203.0.113.10:8080"), this);
		} catch (WebSocketException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onBinaryMessage(byte[] payload) {
	}

	@Override
	public void onClose(int code, String reason) {
	}

	@Override
	public void onOpen() {
		// The device id goes out as the first text frame, and history is loaded at once instead of
		// waiting for a server frame.
		connection
				.sendTextMessage("taptargetdeviceid=" + Utils.getDeviceId(getContext()));
		loadMessages();
	}

	@Override
	public void onRawTextMessage(byte[] payload) {
	}

	@Override
	public void onTextMessage(String payload) {
		// The frame's content is ignored; any text frame triggers a full reload of the
		// conversation.
		loadMessages();
	}

	@Override
	public void onClick(View v) {
		send();
	}

	public void send() {
		// Empty input and a send already in flight are both ignored; SendMessage clears the flag
		// when it finishes, whatever the outcome, so a failed request does not block later sends.
		if (message.getText().length() > 0 && !sending) {
			sending = true;
			new SendMessage().start();
		}
	}

	/**
	 * Each load replaces the adapter wholesale; the selection is posted so it runs after the list
	 * takes the new adapter, scrolling to the newest message.
	 */
	private void setupList(List<Message> messages) {
		final MessageAdapter adapter = new MessageAdapter(getContext(),
				messages);
		list.setAdapter(adapter);
		list.post(new Runnable() {

			@Override
			public void run() {
				list.setSelection(adapter.getCount() - 1);
			}
		});
	}

	private void loadMessages() {
		new LoadMessages().start();
	}

	private boolean sending;

	private class LoadMessages extends Thread {

		/**
		 * Each load runs on a new thread with its own list, which reaches the UI thread only after
		 * parsing has finished.
		 */
		List<Message> messages = new ArrayList<Message>();

		@Override
		public void run() {
			try {
				HttpPost post = new HttpPost(
						System.getProperty("taptarget.chat_url",
						"https://analytics.chatservice.example/0.1/messagingservice/") + "getChatForDevice");
				List<NameValuePair> parameters = new ArrayList<NameValuePair>();
				parameters.add(new BasicNameValuePair("bundle", bundleid));
				parameters.add(new BasicNameValuePair("deviceid", Utils
						.getDeviceId(getContext())));
				post.setEntity(new UrlEncodedFormEntity(parameters, "UTF-8"));
				HttpClient client = new DefaultHttpClient();
				HttpResponse response = client.execute(post);
				// A non-200 response keeps the current list; network and JSON errors, and a
				// ClassCastException from a non-Activity context, fall to the catch and are only
				// printed.
				if (response.getStatusLine().getStatusCode() == 200) {
					String resp = EntityUtils.toString(response.getEntity());
					JSONObject json = new JSONObject(resp);
					JSONArray mes = json.getJSONArray("messages");
					for (int i = 0, len = mes.length(); i < len; i++) {
						messages.add(new Message(mes.getJSONObject(i)));
					}
					((Activity) getContext()).runOnUiThread(new Runnable() {

						@Override
						public void run() {
							setupList(messages);
						}
					});

				}
				client.getConnectionManager().shutdown();
			} catch (Exception e) {
				e.printStackTrace();
			}

			super.run();
		}

	}

	private class SendMessage extends Thread {
		@Override
		public void run() {
			try {
				HttpPost post = new HttpPost(
						System.getProperty("taptarget.chat_url",
						"https://analytics.chatservice.example/0.1/messagingservice/") + "sendToServer");
				List<NameValuePair> parameters = new ArrayList<NameValuePair>();
				parameters.add(new BasicNameValuePair("bundle", bundleid));
				parameters.add(new BasicNameValuePair("from_deviceid", Utils
						.getDeviceId(getContext())));
				// The input text is read on this worker thread at request time, not when send was
				// called.
				parameters.add(new BasicNameValuePair("message", message.getText().toString()));
				post.setEntity(new UrlEncodedFormEntity(parameters, "UTF-8"));
				HttpClient client = new DefaultHttpClient();
				HttpResponse response = client.execute(post);
				if (response.getStatusLine().getStatusCode() == 200) {
					// Reloading shows the sent message as the server returns it rather than adding
					// it locally.
					loadMessages();
					((Activity) getContext()).runOnUiThread(new Runnable() {

						@Override
						public void run() {
							message.setText("");
						}
					});

				}
				client.getConnectionManager().shutdown();
			} catch (Exception e) {
				e.printStackTrace();
			}
			

			sending = false;
			super.run();
		}

	}

	private class MessageAdapter extends ArrayAdapter<Message> {

		private LayoutInflater li;

		public MessageAdapter(Context context, List<Message> objects) {
			super(context, 0, objects);
			li = LayoutInflater.from(context);
		}

		@Override
		public boolean isEnabled(int position) {
			// Rows are disabled, so messages cannot be selected or clicked.
			return false;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Message message = getItem(position);
			View view;
			// A fresh row is inflated for each position instead of reusing convertView, so a
			// recycled row of the other layout never shows up.
			if (message.fromServer)
				view = li.inflate(R.layout.cell_message_server, parent, false);
			else
				view = li.inflate(R.layout.cell_message_user, parent, false);
			TextView tvMessage = (TextView) view.findViewById(R.id.message);
			TextView tvTime = (TextView) view.findViewById(R.id.time);
			tvMessage.setText(message.message);
			tvTime.setText(message.time);
			return view;
		}
	}

	private class Message {

		public boolean fromServer;

		public String message;

		public String time;

		public Message(JSONObject json) throws JSONException {
			// optString yields "" for a missing key, so only a from_userid of "0" (string or
			// number) marks a server message; anything else shows as the user's.
			fromServer = json.optString("from_userid").equals("0");
			message = json.optString("message");
			time = json.optString("ctime");
		}

	}

}
