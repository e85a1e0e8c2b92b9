/*
 * Sends a free-text support question to the server. The send button is wired in onActivityCreated
 * and does nothing when the text is empty. Otherwise it shows a loading dialog and submits through
 * SupportRequest, which reports back through onComplete or onError. On success the field is
 * cleared and a confirmation dialog is shown, and dismissing it by OK or cancel finishes the host
 * activity.
 */
package com.melvovio.skypriority.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.pelrilor.skypriority.R;
import com.melvovio.skypriority.database.model.Localization;
import com.melvovio.skypriority.request.SupportRequest;
import com.melvovio.skypriority.request.base.BaseRequest;
import com.melvovio.skypriority.utils.LoadingDialog;

public class SupportFragment extends Fragment implements View.OnClickListener, BaseRequest.RequestListener {

	private EditText question;

	public static SupportFragment newInstance() {
		SupportFragment fr = new SupportFragment();
		return fr;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_support, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The view and field are looked up here rather than in onCreateView, so onClick relies on
		// this having run.
		getView().findViewById(R.id.send).setOnClickListener(this);
		question = (EditText) getView().findViewById(R.id.question);
		Localization.setText(getView(), R.id.have_a_question, "HAVE_A_QUESTION", R.string.HAVE_A_QUESTION);
		Localization.setText(getView(), R.id.something_you_want_to_ask, "Something_you_want_to_ask", R.string.Something_you_want_to_ask);
		Localization.setText(getView(), R.id.send, "SEND", R.string.SEND);
	}

	@Override
	public void onClick(View v) {
		// An empty question is ignored silently, with no request and no dialog.
		if (question.getText().toString().length() == 0)
			return;
		LoadingDialog.show(getActivity());
		new SupportRequest(getActivity(), this).submit(question.getText().toString());
	}

	@Override
	public void onComplete(Object object) {
		// The loading dialog is hidden on both the success and error paths, so it never stays open
		// after the request returns.
		LoadingDialog.hide();
		question.setText("");
		new AlertDialog.Builder(getActivity())
				.setMessage(Localization.getText(getActivity(), "We_have_received_your_question", R.string.We_have_received_your_question))
				.setPositiveButton(Localization.getText(getActivity(), "Ok", R.string.Ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Both the OK button and cancelling the dialog close the whole activity,
						// not just the dialog.
						getActivity().finish();
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						getActivity().finish();
					}
				}).show();
	}

	@Override
	public void onError(String message, int statusCode) {
		// Only the spinner is dismissed; the typed question stays in the field so it can be sent
		// again.
		LoadingDialog.hide();
	}

}
