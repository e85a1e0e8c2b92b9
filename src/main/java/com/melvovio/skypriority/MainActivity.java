/*
 * Home screen that greets the user at the nearest airport and shows the latest news, an
 * unread-message badge and the user's observation count against the total. Each panel is drawn
 * first from locally stored data, and then a request is sent whose listener redraws the panel when
 * it finishes. The airport is picked again whenever SkyApplication delivers a location through
 * onReceived. Taps on the menu tiles and news views go to onClick, which opens the matching
 * screen.
 */
package com.melvovio.skypriority;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelrilor.skypriority.R;
import com.squareup.picasso.Picasso;
import com.melvovio.skypriority.database.model.Airport;
import com.melvovio.skypriority.database.model.Leaderboard;
import com.melvovio.skypriority.database.model.Localization;
import com.melvovio.skypriority.database.model.Message;
import com.melvovio.skypriority.request.LeaderboardRequest;
import com.melvovio.skypriority.request.MessageRequest;
import com.melvovio.skypriority.request.NewsRequest;
import com.melvovio.skypriority.request.base.BaseRequest;
import com.melvovio.skypriority.views.NewsItemView;
import com.melvovio.skypriority.views.NewsListView;
import com.melvovio.skypriority.views.NumberFlipperView;
import com.melvovio.taptarget.settings.SettingsActivity;

import java.util.Locale;

public class MainActivity extends SkyActivity implements SkyApplication.LocationListener, View.OnClickListener {

	private ImageView picture;
	private View overlay;
	private TextView name;
	private TextView country;
	private TextView leaderboardTxt;
	private NumberFlipperView leaderboard;
	private TextView counter;

	/**
	 * Set by setupAirport and null until an airport is found nearby or cached; onClick sends "-1"
	 * as the airport id while it is null.
	 */
	private Airport airport;
	/**
	 * Last fix from SkyApplication, null until the first onReceived call; setupAirport passes it
	 * to Airport.getClosest even while it is null.
	 */
	private Location location;

	/**
	 * Only success redraws the news; an error keeps whatever setupNews drew from storage.
	 */
	private BaseRequest.RequestListener newsListener = new BaseRequest.RequestListener() {
		public void onError(String error, int code) { }
		public void onComplete(Object response) { setupNews(); }
	};

	private BaseRequest.RequestListener inboxListener = new BaseRequest.RequestListener() {
		public void onError(String error, int code) { }
		public void onComplete(Object response) { setCounter(); }
	};

	/**
	 * Redraws on both error and success, so the stored counts are shown even when the refresh
	 * fails.
	 */
	private BaseRequest.RequestListener leaderboardListener = new BaseRequest.RequestListener() {
		public void onError(String error, int code) { setupLeaderboard(); }
		public void onComplete(Object response) { setupLeaderboard(); }
	};


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_main);
		super.onCreate(savedInstanceState);

		SkyApplication skyapp = (SkyApplication)getApplication();
		skyapp.sendScreenname("Home");

		picture = (ImageView) findViewById(R.id.picture);
		overlay = findViewById(R.id.overlay);
		name = (TextView) findViewById(R.id.name);
		country = (TextView) findViewById(R.id.country);
		leaderboard = (NumberFlipperView) findViewById(R.id.leaderboard);
		leaderboardTxt = (TextView) findViewById(R.id.leaderboardTxt);
		counter = (TextView) findViewById(R.id.counter);

		findViewById(R.id.observation).setOnClickListener(this);
		findViewById(R.id.challenge).setOnClickListener(this);
		findViewById(R.id.about).setOnClickListener(this);
		findViewById(R.id.inbox).setOnClickListener(this);
		findViewById(R.id.support).setOnClickListener(this);
		findViewById(R.id.settings).setOnClickListener(this);

		// Size the picture and overlay to the measured height of the header
		View root = findViewById(R.id.header);
		// Both specs use UNSPECIFIED mode, so the header reports its natural height without a
		// limit from its parent.
		int widthSpec = View.MeasureSpec.makeMeasureSpec(ViewGroup.LayoutParams.MATCH_PARENT, View.MeasureSpec.UNSPECIFIED);
		int heightSpec = View.MeasureSpec.makeMeasureSpec(ViewGroup.LayoutParams.WRAP_CONTENT, View.MeasureSpec.UNSPECIFIED);
		root.measure(widthSpec, heightSpec);

		// The cast assumes the picture sits in a FrameLayout. This single params object is then
		// set on the header and the overlay as well, so all three views share one instance, and a
		// later change to it affects all of them.
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) picture.getLayoutParams();
		params.height = root.getMeasuredHeight();

		root.setLayoutParams(params);
		overlay.setLayoutParams(params);

		// Runs before any location is known, so it usually falls back to the cached airport;
		// getLocation later calls onReceived, which runs it again.
		setupAirport();
		skyapp.getLocation(this);

		// Draws stored news now; newsListener redraws it after the refresh.
		setupNews();
		new NewsRequest(this, newsListener).get();

		// The badge shows the stored unread count at once; inboxListener updates it after the
		// inbox list returns.
		setCounter();
		new MessageRequest(this, inboxListener).list();

		Localization.setText(this, R.id.welcome, "WELCOME", R.string.WELCOME);
		Localization.setText(this, R.id.start_observation, "START_AN_OBSERVATION", R.string.START_AN_OBSERVATION);
		Localization.setText(this, R.id.latest_news, "LATEST_NEWS", R.string.LATEST_NEWS);
		Localization.setText(this, R.id.observation_board, "OBSERVATION_BOARD", R.string.OBSERVATION_BOARD);

		Localization.setText(this, R.id.you_have_made, "You_have_made", R.string.You_have_made);

		Localization.setText(this, R.id.how_to_start, "HOW_TO_START", R.string.HOW_TO_START);
		Localization.setText(this, R.id.abouttv, "ABOUT", R.string.ABOUT);
		Localization.setText(this, R.id.inboxtv, "INBOX", R.string.INBOX);
		Localization.setText(this, R.id.supporttv, "SUPPORT", R.string.SUPPORT);
		Localization.setText(this, R.id.settingstv, "SETTINGS", R.string.SETTINGS);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The leaderboard is loaded only here, and the badge is refreshed again, so both update
		// when the user comes back from another screen.
		setupLeaderboard();
		new LeaderboardRequest(this, leaderboardListener).get();

		setCounter();
		new MessageRequest(this, inboxListener).list();
	}

	public void onReceived(Location location) {
		this.location = location;
		setupAirport();
	}

	/**
	 * The welcome line is reset to the plain greeting first and only switched to WELCOME_TO when
	 * an airport is found. Saving the airport makes it the cached fallback for later calls that
	 * have no location.
	 */
	private void setupAirport() {
		airport = Airport.getClosest(this, location);

		Localization.setText(this, R.id.welcome, "WELCOME", R.string.WELCOME);
		if(airport == null){
			airport = Airport.getCachedAirport(this);
		}

		if(airport != null){
			Airport.saveAirport(this, airport);

			// With a null or empty URL no image is loaded, and the ImageView keeps what it showed
			// before.
			if (airport.picture_url != null && airport.picture_url.length() > 0)
				Picasso.with(this).load(airport.picture_url).into(picture);

			Localization.setText(this, R.id.welcome, "WELCOME_TO", R.string.WELCOME_TO);
			// For example, name "Lyon" and code "LYS" give "LYON (LYS)".
			name.setText(airport.name.toUpperCase(Locale.getDefault()) + " (" + airport.code + ")");
			country.setText(airport.country.toUpperCase(Locale.getDefault()));
		}
	}

	private void setupNews() {
		// Each news view is optional in the layout, so either one, both or neither may be updated.
		NewsItemView newsitem = (NewsItemView) findViewById(R.id.newsitem);
		if (newsitem != null) {
			newsitem.update();
			newsitem.setOnClickListener(this);
		}

		NewsListView newslist = (NewsListView) findViewById(R.id.newslist);
		if (newslist != null) {
			newslist.update();
			newslist.setOnClickListener(this);
		}
	}

	private void setCounter() {
		int count = Message.getUnreadCount(this);

		// A count of 0 hides the badge; 3 shows "3".
		counter.setText(count + "");
		counter.setVisibility(count == 0 ? View.GONE : View.VISIBLE);
	}

	private void setupLeaderboard() {
		Leaderboard leaderboard = Leaderboard.get(this);
		this.leaderboard.setText(leaderboard.mysurveycount + "");
		String string = Localization.getText(this, "OF__IN_TOTAL", R.string.OF__IN_TOTAL);
		// The localized pattern receives the total as a string for its format argument, and
		// Html.fromHtml renders any markup it contains.
		leaderboardTxt.setText(Html.fromHtml(String.format(string, leaderboard.totalsurveycount + "")));
	}

	@Override
	public void onClick(View v) {
		Intent intent = null;

		// Ids without a case leave the intent null, so nothing is started.
		switch (v.getId()) {
			case R.id.observation:
				intent = new Intent(this, FlightTypeActivity.class);
				intent.putExtra("airport_id", airport == null ? "-1" : airport.id);
				break;
			case R.id.newsitem:
			case R.id.newslist:
				intent = new Intent(this, NewsActivity.class);
				break;
			case R.id.challenge:
				intent = new Intent(this, ChallengeActivity.class);
				break;
			case R.id.about:
				intent = new Intent(this, AboutActivity.class);
				break;
			case R.id.support:
				intent = new Intent(this, SupportActivity.class);
				break;
			case R.id.settings:
				intent = new Intent(this, SettingsActivity.class);
				break;
			case R.id.inbox:
				intent = new Intent(this, InboxActivity.class);
				break;
		}

		// Every screen is started with request code 0.
		if (intent != null) startActivityForResult(intent, 0);
	}
}
