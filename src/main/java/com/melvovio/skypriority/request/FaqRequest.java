/*
 * Downloads the FAQ list for the current language and gives the response stream to Faq.insertFaqs.
 * It then reports success, or an error with code -1 when insertion throws an IOException.
 */
package com.melvovio.skypriority.request;

import android.content.Context;

import com.melvovio.skypriority.LanguageActivity;
import com.melvovio.skypriority.database.model.Faq;
import com.melvovio.skypriority.request.base.BaseRequest;
import com.melvovio.skypriority.request.base.Constants;
import com.melvovio.skypriority.request.base.RequestRunnable;

import java.io.IOException;
import java.io.InputStream;

public class FaqRequest extends BaseRequest {

	private final String URL_LIST = "faq/list?lang=%1$s";

	public FaqRequest(Context context, RequestListener requestListener) {
		super(context, requestListener);
	}

	public void list() {
		runInBackground(new ListRunnable());
	}

	private class ListRunnable extends RequestRunnable {

		@Override
		protected String getUrl() {
			// No sync timestamp is kept, so every call sends only the language, with no since
			// filter.
			return Constants.BASE_URL + String.format(URL_LIST, LanguageActivity.getLangString(context));
		}

		@Override
		protected RequestType getType() {
			return RequestType.GET;
		}

		@Override
		protected ResponseType getResponseType() {
			return ResponseType.Stream;
		}

		/**
		 * contentLength is unused here; the stream goes straight to insertFaqs without progress
		 * reporting.
		 */
		@Override
		protected void succes(InputStream is, int contentLength) {
			try {
				Faq.insertFaqs(context, is);
				 runOnUiThread(new SuccesRunnable(null));
			} catch (IOException e) {
				 e.printStackTrace();
				 runOnUiThread(new ErrorRunnable(null, -1));
			}
		}

		@Override
		protected void error(String message, int errorcode) {
			runOnUiThread(new ErrorRunnable(message,errorcode));
		}
	}

}
