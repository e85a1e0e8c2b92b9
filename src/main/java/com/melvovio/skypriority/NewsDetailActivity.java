/*
 * Shows one news item, looked up by the "id" extra: its picture, title, date, and an HTML body
 * rendered in a WebView.
 */
package com.melvovio.skypriority;

import android.graphics.Color;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelrilor.skypriority.R;
import com.squareup.picasso.Picasso;
import com.melvovio.skypriority.database.model.Localization;
import com.melvovio.skypriority.database.model.News;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class NewsDetailActivity extends SkyActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_news_detail);
		super.onCreate(savedInstanceState);
		
		Localization.setPageTitle(this, "News", R.string.News);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		String id = getIntent().getStringExtra("id");
		News newsitem = News.getById(this, id);
		
		ImageView icon = (ImageView) findViewById(R.id.icon);
		TextView date = (TextView) findViewById(R.id.date);
		TextView title = (TextView) findViewById(R.id.title);
		WebView webview = (WebView) findViewById(R.id.webview);
		
		// With no picture URL nothing is loaded; a failed load falls back to the big news icon.
		if(newsitem.picture != null && !newsitem.picture.equals("")){
			Picasso.with(this)
					.load(newsitem.picture)
					.fit()
					.centerCrop()
					.error(R.drawable.icon_news_big)
					.into(icon);
		}
		
		title.setText(newsitem.title);
		// Transparent so the screen background shows behind the HTML body.
		webview.setBackgroundColor(Color.TRANSPARENT);
		// Loaded with a base URL, so '%' and '#' in the body stay as they are; the body is read as UTF-8.
		webview.loadDataWithBaseURL(null, newsitem.text, "text/html", "UTF-8", null);
		
		// Turns the stored yyyy-MM-dd HH:mm:ss value into yyyy.MM.dd; if parsing fails, the date
		// view keeps its layout text.
		SimpleDateFormat from = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
		SimpleDateFormat to = new SimpleDateFormat("yyyy.MM.dd", Locale.getDefault());
		
		try {
			date.setText(to.format(from.parse(newsitem.date)));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
}
