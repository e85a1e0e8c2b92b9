package com.melvovio.skypriority.request.base;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.melvovio.skypriority.database.model.User;

/**
 * Base of every request class. Calls run on their own thread; results go to the listener on the UI
 * thread through SuccesRunnable and ErrorRunnable. The listener may be null.
 */
public abstract class BaseRequest {

	public interface RequestListener {
		void onError(String message, int statusCode);

		void onComplete(Object object);
	}

	protected Context context;
	private RequestListener requestListener;
	private Handler handler;

	public BaseRequest(Context context, RequestListener requestListener) {
		this.context = context;
		this.requestListener = requestListener;
		this.handler = new Handler(Looper.getMainLooper());
	}

	/**
	 * The stored user's apitoken, read now, goes with the call, so the server knows whose data it
	 * serves.
	 */
	protected void runInBackground(RequestRunnable runnable) {
		User user = User.getUser(context);
		runnable.setApitoken(user != null ? user.apitoken : null);
		new Thread(runnable).start();
	}

	protected void runOnUiThread(Runnable runnable) {
		handler.post(runnable);
	}

	protected class SuccesRunnable implements Runnable {
		private Object object;

		public SuccesRunnable(Object object) {
			this.object = object;
		}

		@Override
		public void run() {
			if (requestListener != null)
				requestListener.onComplete(object);
		}
	}

	protected class ErrorRunnable implements Runnable {
		private String message;
		private int code;

		public ErrorRunnable(String message, int code) {
			this.message = message;
			this.code = code;
		}

		@Override
		public void run() {
			if (requestListener != null)
				requestListener.onError(message, code);
		}
	}
}
