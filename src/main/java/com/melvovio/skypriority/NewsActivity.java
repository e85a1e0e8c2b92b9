/*
 * News screen that lists stored items at once, then sends a NewsRequest; onComplete rebuilds the
 * list from storage, and errors leave it as it was. A tap opens NewsDetailActivity for that item's
 * id. Rows come from NewsAdapter, where the first row uses a large cell layout and the others a
 * small one.
 */
package com.melvovio.skypriority;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelrilor.skypriority.R;
import com.squareup.picasso.Picasso;
import com.melvovio.skypriority.database.model.Localization;
import com.melvovio.skypriority.database.model.News;
import com.melvovio.skypriority.request.NewsRequest;
import com.melvovio.skypriority.request.base.BaseRequest;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class NewsActivity extends SkyListActivity implements BaseRequest.RequestListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_news);
		super.onCreate(savedInstanceState);

		Localization.setPageTitle(this, "News", R.string.News);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		setupList();

		new NewsRequest(this, this).get();
	}

	/**
	 * Builds a new adapter from a fresh read of storage on every call, rather than changing the
	 * current one.
	 */
	public void setupList() {
		ArrayList<News> list = News.getAll(this);
		setListAdapter(new NewsAdapter(this, list));
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// The adapter holds News objects, so the item at the tapped position can be cast straight
		// to News.
		News newsitem = (News) l.getItemAtPosition(position);

		Intent intent = new Intent(this, NewsDetailActivity.class);
		intent.putExtra("id", newsitem.id);
		startActivity(intent);
	}

	public void onComplete(Object response) {
		setupList();
	}

	public void onError(String error, int code) { }

	private class NewsAdapter extends ArrayAdapter<News> {

		SimpleDateFormat from = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
		SimpleDateFormat to = new SimpleDateFormat("yyyy.MM.dd", Locale.getDefault());

		public NewsAdapter(Context context, List<News> objects) {
			super(context, 0, objects);
		}

		@Override
		public View getView(int position, View v, ViewGroup parent) {
			News newsitem = getItem(position);

			// The first item gets the large cell layout
			if (position == 0)
				v = LayoutInflater.from(getContext()).inflate(R.layout.cell_newsitem_big, parent, false);
			else v = LayoutInflater.from(getContext()).inflate(R.layout.cell_newsitem, parent, false);

			ImageView icon = (ImageView) v.findViewById(R.id.icon);
			TextView date = (TextView) v.findViewById(R.id.date);
			TextView text = (TextView) v.findViewById(R.id.text);

			// With no picture URL the icon keeps its layout drawable; a failed load shows the big
			// or small news icon to match the row.
			if(newsitem.picture != null && !newsitem.picture.equals("")){
				Picasso.with(getContext())
						.load(newsitem.picture)
						.fit()
						.centerCrop()
						.error(position == 0 ? R.drawable.icon_news_big : R.drawable.icon_news)
						.into(icon);
			}

			text.setText(newsitem.title);

			// Shows only the date part, as yyyy.MM.dd; a parse failure leaves the date view
			// unchanged.
			try {
				date.setText(to.format(from.parse(newsitem.date)));
			} catch (Exception e) {
				e.printStackTrace();
			}

			return v;
		}
	}
}
