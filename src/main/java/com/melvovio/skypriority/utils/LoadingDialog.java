package com.melvovio.skypriority.utils;

import android.app.ProgressDialog;
import android.content.Context;

import com.pelrilor.skypriority.R;

/**
 * One modal loading spinner at a time; show replaces the one still open.
 */
public class LoadingDialog {

	private static ProgressDialog dialog;

	public static void show(Context context) {
		hide();
		dialog = new ProgressDialog(context);
		dialog.setMessage(context.getString(R.string.core_loading));
		dialog.setIndeterminate(true);
		dialog.setCancelable(false);
		dialog.show();
	}

	public static void hide() {
		if (dialog != null) {
			try {
				if (dialog.isShowing()) dialog.dismiss();
			} catch (IllegalArgumentException e) {
				// The window of a finished activity is already gone.
				e.printStackTrace();
			}
			dialog = null;
		}
	}
}
