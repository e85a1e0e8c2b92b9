/*
 * Lists the locally stored messages and opens one when it is tapped. onCreate starts a
 * MessageRequest list call; both onResume and that request's onComplete call setupList, which
 * reads Message.getMessages and installs a new adapter. The list therefore shows the store on each
 * return to the screen and again after the fetch ends. Request errors are ignored, leaving the
 * stored messages as shown. MessagesAdapter draws each title and reformatted date, in a darker
 * color while unread.
 */
package com.melvovio.skypriority;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pelrilor.skypriority.R;
import com.melvovio.skypriority.database.model.Localization;
import com.melvovio.skypriority.database.model.Message;
import com.melvovio.skypriority.request.MessageRequest;
import com.melvovio.skypriority.request.base.BaseRequest;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public class InboxActivity extends SkyListActivity implements BaseRequest.RequestListener{
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_inbox);
		super.onCreate(savedInstanceState);

		Localization.setPageTitle(this, "Inbox", R.string.Inbox);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		new MessageRequest(this, this).list();
	}
	@Override
	protected void onResume() {
		super.onResume();
		setupList();
	}
	private void setupList(){
		List<Message> messages = Message.getMessages(this);
		// A new adapter is built each time rather than updating the old one.
		setListAdapter(new MessagesAdapter(this, messages));
	}
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		Message message = (Message)l.getItemAtPosition(position);
		
		Intent intent = new Intent(this, MessageDetailActivity.class);
		// Only the message id is passed; the detail screen takes it from the "id" extra.
		intent.putExtra("id", message.id);
		startActivity(intent);
	}
	@Override
	public void onComplete(Object object) {
		setupList();
	}
	@Override
	public void onError(String message, int statusCode) {}
	
	private class MessagesAdapter extends ArrayAdapter<Message>{

		/**
		 * Parses the stored 24-hour, dash-separated timestamp; "to" rewrites it dot-separated with
		 * a 12-hour time and an AM/PM marker.
		 */
		SimpleDateFormat from = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
		SimpleDateFormat to = new SimpleDateFormat("yyyy.MM.dd - hh:mm a", Locale.getDefault());
		
		public MessagesAdapter(Context context, List<Message> objects) {
			super(context, 0, objects);
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Inflates only when the list has no recycled row to reuse.
			if(convertView == null){
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.cell_message, parent, false);
			}
			
			Message message = getItem(position);
			
			View root = convertView;
			TextView date = (TextView)root.findViewById(R.id.date);
			TextView title = (TextView)root.findViewById(R.id.title);
			// Unread messages use textColorDark and read ones textColor, for both date and title.
			date.setTextColor( message.isRead ? getResources().getColor(R.color.textColor) : getResources().getColor(R.color.textColorDark));
			title.setTextColor( message.isRead ? getResources().getColor(R.color.textColor) : getResources().getColor(R.color.textColorDark));
			title.setText(message.title);
			// When the date cannot be parsed, the exception is printed and the date is left empty.
			try {
				date.setText( to.format( from.parse(message.date)));
			} catch (Exception e) {
				e.printStackTrace();
				date.setText("");
			}
			return convertView;
		}
		
	}
}
