/*
 * Shows one inbox message, looked up by the "id" extra, marks it read as soon as it opens and
 * shows its stored date in a readable form.
 */
package com.melvovio.skypriority;

import android.os.Bundle;
import android.widget.TextView;

import com.pelrilor.skypriority.R;
import com.melvovio.skypriority.database.model.Localization;
import com.melvovio.skypriority.database.model.Message;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class MessageDetailActivity extends SkyActivity {
	
	SimpleDateFormat from = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
	/**
	 * Reformats the stored yyyy-MM-dd HH:mm:ss timestamp into dotted date parts and a 12-hour time
	 * with an AM/PM marker.
	 */
	SimpleDateFormat to = new SimpleDateFormat("yyyy.MM.dd - hh:mm a", Locale.getDefault());
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_message_detail);
		super.onCreate(savedInstanceState);
		
		Localization.setPageTitle(this, "Inbox", R.string.Inbox);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		Message message = Message.getById(this, getIntent().getStringExtra("id"));
		// Marked read before anything is displayed.
		message.setRead(this, true);
		
		TextView date = (TextView) findViewById(R.id.date);
		TextView title = (TextView) findViewById(R.id.title);
		TextView text = (TextView) findViewById(R.id.text);
		
		title.setText(message.title);
		text.setText(message.text);
		
		// If parsing fails, the date view keeps its layout text, and the title and body are still
		// shown.
		try {
			date.setText(to.format(from.parse(message.date)));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
