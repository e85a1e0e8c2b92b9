/*
 * Chooses the interface language and routes the start of the app. onCreate sends a user who is
 * already stored to UpdateActivity after refreshing localization, and someone who has chosen a
 * language before to LoginActivity; otherwise the radio buttons stay on screen. The choice is kept
 * as the checked radio button's view id in private preferences, and the static helpers map that id
 * to a language code and a per-language database file name.
 */
package com.melvovio.skypriority;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.RadioGroup;

import com.pelrilor.skypriority.R;
import com.melvovio.skypriority.database.model.User;
import com.melvovio.skypriority.request.LocalizationRequest;

public class LanguageActivity extends SkyActivity implements RadioGroup.OnCheckedChangeListener{
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_language);
		super.onCreate(savedInstanceState);
		
		RadioGroup lang = (RadioGroup)findViewById(R.id.langs);
		lang.setOnCheckedChangeListener(this);
		
		if(User.getUser(this) != null){
			new LocalizationRequest(this, null).list();
			
			Intent intent = new Intent(this, UpdateActivity.class);
			startActivity(intent);
			finish();
		}else if(getSharedPreferences(LanguageActivity.class.toString(), Context.MODE_PRIVATE).getInt("lang", 0) != 0){
			Intent intent = new Intent(this, LoginActivity.class);
			startActivity(intent);
			finish();
		}
	}
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		setLanguage(this, checkedId);
		// Reloads localized strings for the new language; the null listener means no callback.
		new LocalizationRequest(this, null).list();
		
		Intent intent = new Intent(this, LoginActivity.class);
		startActivityForResult(intent, 0);
	}
	public static void setLanguage(Context context,int id){
		// Stores the view id itself, so saved values depend on the R.id constants.
		context.getSharedPreferences(LanguageActivity.class.toString(), Context.MODE_PRIVATE).edit().putInt("lang", id).commit();
	}
	public static int getLanguage(Context context){
		// Falls back to R.id.en when nothing is stored.
		return context.getSharedPreferences(LanguageActivity.class.toString(), Context.MODE_PRIVATE).getInt("lang",R.id.en );
	}
	public static String getLangString(Context context){
		String lang = "en";
		// R.id.sp gives "es" and so "skypriority-es.db"; an unknown id keeps "en".
		switch (getLanguage(context)) {
		case R.id.en:lang = "en";break;
		case R.id.sp:lang = "es";break;
		case R.id.ch:lang = "zh";break;
		}
		return lang;
	}
	public static String getDatabaseName(Context context){
		String name = "skypriority-" + getLangString(context) +".db";
		return name;
	}
}
