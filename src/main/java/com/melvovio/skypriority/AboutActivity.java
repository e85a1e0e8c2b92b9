/*
 * Shows a localized about page with three title and text pairs and a button that opens a video in
 * an outside viewer. onCreate fills every text through Localization with a key and a
 * string-resource fallback. onClick picks the video address from the app's language setting.
 */
package com.melvovio.skypriority;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.pelrilor.skypriority.R;
import com.melvovio.skypriority.database.model.Localization;

public class AboutActivity extends SkyActivity implements View.OnClickListener{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout is set before super.onCreate, so the base activity's setup runs with this
		// content view already in place.
		setContentView(R.layout.activity_about);
		super.onCreate(savedInstanceState);
		
		Localization.setPageTitle(this, "About", R.string.About);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		findViewById(R.id.movie).setOnClickListener(this);
		
		Localization.setText(this, R.id.about_title_1, "about_title_1", R.string.about_title_1);
		Localization.setText(this, R.id.about_text_1, "about_text_1", R.string.about_text_1);
		Localization.setText(this, R.id.about_title_2, "about_title_2", R.string.about_title_2);
		Localization.setText(this, R.id.about_text_2, "about_text_2", R.string.about_text_2);
		Localization.setText(this, R.id.about_title_3, "about_title_3", R.string.about_title_3);
		Localization.setText(this, R.id.about_text_3, "about_text_3", R.string.about_text_3);
		Localization.setText(this, R.id.movie, "Watch_the_Movie", R.string.Watch_the_Movie);
	}
	
	@Override
	public void onClick(View v) {
		Intent i = new Intent(android.content.Intent.ACTION_VIEW);
		// Only an exact match on the language string "zh" picks the first address. Every other
		// value gets the second.
		if(LanguageActivity.getLangString(this).equals("zh")){
			i.setData(Uri.parse("http://v.youku.com/v_show/id_XMzc0NTE4NDg4.html?from=s1.8-1-1.2"));
		}else{
			i.setData(Uri.parse("https://youtu.be/p9e-KaLCT4s"));
		}
		
		// ACTION_VIEW with a web URI lets the system choose which installed app opens the link.
		startActivity(i);
	}

}
