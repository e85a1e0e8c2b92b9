package com.melvovio.skypriority.request;

import android.content.Context;
import android.util.Base64;

import com.melvovio.skypriority.database.model.SurveyPicture;
import com.melvovio.skypriority.database.model.SurveyQueueItem;
import com.melvovio.skypriority.request.base.BaseRequest;
import com.melvovio.skypriority.request.base.Constants;
import com.melvovio.skypriority.request.base.Parameters;
import com.melvovio.skypriority.request.base.RequestRunnable;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * Sends one queued survey with its pictures. The listener (RequestQueue) deletes the item on
 * success.
 */
public class SurveyRequest extends BaseRequest {

	private final String URL_SUBMIT = "survey/submit";

	public SurveyRequest(Context context, RequestListener requestListener) {
		super(context, requestListener);
	}

	public void submit(SurveyQueueItem item) {
		runInBackground(new SubmitRunnable(item));
	}

	private class SubmitRunnable extends RequestRunnable {
		private SurveyQueueItem item;

		public SubmitRunnable(SurveyQueueItem item) {
			this.item = item;
		}

		@Override
		protected String getUrl() {
			return Constants.BASE_URL + URL_SUBMIT;
		}

		@Override
		protected RequestType getType() {
			return RequestType.POST;
		}

		@Override
		protected Parameters getParameters() {
			Parameters params = new Parameters();
			params.put("surveyid", item.surveyid);
			params.put("touchpointid", item.touchpointid);
			params.put("locationenabled", item.locationenabled);
			params.put("timestampcreated", item.timestampcreated);
			params.put("arrivalairlineid", item.arrivalairlineid);
			params.put("departureairlineid", item.departureairlineid);
			params.put("lat", item.lat);
			params.put("lon", item.lon);
			params.put("ip", item.ip);
			params.put("questionanswers", item.questionanswers);
			params.put("textnotes", item.textnotes);

			// Pictures whose file is gone are left out; picturecount counts the ones sent.
			List<SurveyPicture> pictures = SurveyPicture.getBySurveyQueueItemid(context, item.id);
			int count = 0;
			for (SurveyPicture picture : pictures) {
				try {
					params.put("picture" + count, Base64.encodeToString(readFile(new File(picture.filepath)), Base64.NO_WRAP));
					count++;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			params.put("picturecount", String.valueOf(count));
			return params;
		}

		@Override
		protected void succes(String message) {
			runOnUiThread(new SuccesRunnable(null));
		}

		@Override
		protected void error(String message, int errorcode) {
			runOnUiThread(new ErrorRunnable(message, errorcode));
		}

		private byte[] readFile(File file) throws IOException {
			InputStream is = new FileInputStream(file);
			try {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				int length;
				while ((length = is.read(buffer)) != -1)
					out.write(buffer, 0, length);
				return out.toByteArray();
			} finally {
				is.close();
			}
		}
	}
}
