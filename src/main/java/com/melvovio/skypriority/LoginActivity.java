/*
 * Collects a login and password, sends them through UserRequest and, on success, prepares the
 * session and opens the guide. onClick checks that both fields are filled before showing a loading
 * dialog and calling login. loginListener hides the dialog on either outcome, shows an animated
 * error on failure, and on success stores an image, runs the application's initTaptarget and
 * initBaidu, then starts GuideActivity for a result. The participate button opens an external
 * survey page.
 */
package com.melvovio.skypriority;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.TextView;

import com.pelrilor.skypriority.R;
import com.melvovio.skypriority.database.model.Localization;
import com.melvovio.skypriority.request.UserRequest;
import com.melvovio.skypriority.request.base.BaseRequest;
import com.melvovio.skypriority.utils.ImageDownloader;
import com.melvovio.skypriority.utils.LoadingDialog;

public class LoginActivity extends SkyActivity implements View.OnClickListener{
	private EditText login;
	private EditText password;
	/**
	 * One label serves both the empty-field and the bad-credentials messages.
	 */
	private TextView error;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_login);
		super.onCreate(savedInstanceState);
		
		login = (EditText)findViewById(R.id.login);
		password = (EditText)findViewById(R.id.password);
		error = (TextView)findViewById(R.id.error);
		findViewById(R.id.loginbtn).setOnClickListener(this);
		findViewById(R.id.participate).setOnClickListener(this);
		
		Localization.setText(this, R.id.welcome, "WELCOME_TO_THE_SKYPRIORITY_PANEL", R.string.WELCOME_TO_THE_SKYPRIORITY_PANEL);
		Localization.setText(this, R.id.please_enter_credentials, "Please_enter_the_login_and_password", R.string.Please_enter_the_login_and_password);
		Localization.setHint(this, R.id.login, "Login", R.string.Login);
		Localization.setHint(this, R.id.password, "Password", R.string.Password);
		Localization.setText(this, R.id.loginbtn, "Login", R.string.Login);
		Localization.setText(this, R.id.participate, "Want_to_participate", R.string.Want_to_participate);
	}
	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.loginbtn){
			if(!isValid()){
				Localization.setText(this, R.id.error, "Complete_all_fields", R.string.Complete_all_fields);
				error.setVisibility(View.VISIBLE);
				// Replays the slide-in on every failed attempt so a repeated error is noticed.
				error.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_in_top));
			}else{
				LoadingDialog.show(this);
				// Plain text from both fields is passed; the reply arrives in loginListener.
				new UserRequest(this, loginListener).login(login.getText().toString(), password.getText().toString());
			}
		}else if(v.getId() == R.id.participate){
			// ACTION_VIEW lets the system choose an app to open the page.
			Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
			intent.setData(Uri.parse("https://start.insites.eu/start.aspx?g1=YOUR_SURVEY_G1_ID&g2=YOUR_SURVEY_G2_ID&recair=1&recsource=5"));
			startActivity(intent);
		}
	}
	/**
	 * Kept as a field so both callbacks can reach the activity's views and dialog.
	 */
	BaseRequest.RequestListener loginListener = new BaseRequest.RequestListener() {
		@Override
		public void onError(String message, int statusCode) {
			// Hidden first so the error text is visible above the dialog.
			LoadingDialog.hide();
			Localization.setText(LoginActivity.this, R.id.error, "Invalid_credentials", R.string.Invalid_credentials);
			error.setVisibility(View.VISIBLE);
			error.startAnimation(AnimationUtils.loadAnimation(LoginActivity.this, R.anim.slide_in_top));
		}
		@Override
		public void onComplete(Object object) {
			// Setup runs before the dialog closes and the guide opens.
			ImageDownloader.storeImage(LoginActivity.this);
			((SkyApplication)getApplication()).initTaptarget();
			((SkyApplication)getApplication()).initBaidu();
			LoadingDialog.hide();
			
			Intent intent = new Intent(LoginActivity.this, GuideActivity.class);
			LoginActivity.this.startActivityForResult(intent, 0);
		}
	};
	private boolean isValid(){
		// Only length is checked, so a single space counts as filled.
		return login.getText().length() != 0 && password.getText().length() != 0;
	}
}
