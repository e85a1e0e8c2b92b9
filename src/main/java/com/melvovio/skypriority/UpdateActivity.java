package com.melvovio.skypriority;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelrilor.skypriority.R;
import com.melvovio.skypriority.request.AirportRequest;
import com.melvovio.skypriority.request.base.BaseRequest;
import com.melvovio.skypriority.utils.ProgressReader;

/**
 * Syncs the airports and their surveys, showing the progress, then opens MainActivity. On an error
 * MainActivity opens all the same, with what is stored.
 */
public class UpdateActivity extends SkyActivity {

	private ProgressBar progress;
	private TextView percentage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_update);
		super.onCreate(savedInstanceState);

		progress = (ProgressBar) findViewById(R.id.update_progress);
		percentage = (TextView) findViewById(R.id.update_percentage);
		showProgress(0);

		new AirportRequest(this, listener).list(progressListener);
	}

	/**
	 * Called on the request's background thread while the airports are stored.
	 */
	private ProgressReader.ProgressListener progressListener = new ProgressReader.ProgressListener() {
		@Override
		public void onProgress(final int value) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					showProgress(value);
				}
			});
		}
	};

	private BaseRequest.RequestListener listener = new BaseRequest.RequestListener() {
		@Override
		public void onError(String message, int statusCode) {
			openMain();
		}

		@Override
		public void onComplete(Object object) {
			showProgress(100);
			openMain();
		}
	};

	private void showProgress(int value) {
		progress.setProgress(value);
		percentage.setText(value + "%");
	}

	private void openMain() {
		if (isFinishing()) return;
		Intent intent = new Intent(this, MainActivity.class);
		startActivity(intent);
		finish();
	}
}
