/*
 * Shows a list of FAQ entries whose answers expand and collapse like an accordion. When the
 * activity is ready it starts a FaqRequest and at once fills the list from Faq.getFaqs, then
 * rebuilds the list when the request reports completion. Each row's toggle calls expand or
 * collapse. The previousText and previousArrow fields remember the last expanded answer, so
 * expanding a new one first collapses it.
 */
package com.melvovio.skypriority.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.animation.Transformation;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.pelrilor.skypriority.R;
import com.melvovio.skypriority.database.model.Faq;
import com.melvovio.skypriority.request.FaqRequest;
import com.melvovio.skypriority.request.base.BaseRequest;

import java.util.ArrayList;
import java.util.List;

public class FAQFragment extends ListFragment implements BaseRequest.RequestListener {

	public static FAQFragment newInstance() {
		FAQFragment fr = new FAQFragment();
		return fr;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_faq, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The request runs asynchronously, so the list is filled right away from whatever
		// Faq.getFaqs returns now, and onComplete refills it once the request finishes.
		new FaqRequest(getActivity(), this).list();
		setupList();
	}

	private void setupList() {
		ArrayList<Faq> faqs = Faq.getFaqs(getActivity());
		setListAdapter(new FaqAdapter(getActivity(), faqs));
	}

	/**
	 * Rebuilds the adapter from Faq.getFaqs rather than using the callback argument, so the list
	 * reflects whatever the request stored.
	 */
	@Override
	public void onComplete(Object object) {
		setupList();
	}

	@Override
	public void onError(String message, int statusCode) {
	}

	/**
	 * The answer view and arrow from the most recent expand call; null until the first expand.
	 */
	private View previousText;
	private View previousArrow;

	/**
	 * Only one answer stays open through this path: a previously expanded pair is collapsed before
	 * the new one grows.
	 */
	public void expand(final View text, final View arrow) {
		if (previousText != null && previousArrow != null) {
			collapse(previousText, previousArrow);
		}
		// Measures with the parent's exact width and an unspecified height to get the full wrapped
		// text height before the view is shown. For example, a parent 300 px wide gives the height
		// the text needs at 300 px.
		text.measure(View.MeasureSpec.makeMeasureSpec(((View) text.getParent()).getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		final int targetHeight = text.getMeasuredHeight();
		// Height starts at 0 before the view becomes visible, so the text does not flash at full
		// size before the animation starts.
		text.getLayoutParams().height = 0;
		text.setVisibility(View.VISIBLE);
		Animation animation = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				// The height grows linearly, so a 200 px target at interpolatedTime 0.5 is 100 px.
				// On the last frame it switches to WRAP_CONTENT so later relayouts can size the
				// text freely.
				text.getLayoutParams().height = interpolatedTime == 1 ? ViewGroup.LayoutParams.WRAP_CONTENT
						: (int) (targetHeight * interpolatedTime);
				text.requestLayout();
			}

			@Override
			public boolean willChangeBounds() {
				return true;
			}
		};
		animation.setDuration(150);
		text.startAnimation(animation);

		Animation rotate = new RotateAnimation(0, 90, arrow.getWidth() / 2,
				arrow.getHeight() / 2);
		rotate.setDuration(100);
		// fillAfter keeps the arrow at 90 degrees after the animation ends; otherwise it would
		// snap back.
		rotate.setFillAfter(true);
		arrow.startAnimation(rotate);
		previousText = text;
		previousArrow = arrow;
	}

	private void collapse(final View text, final View arrow) {
		// Uses the height from the last measure as the starting point, so the view must have been
		// measured, as expand does.
		final int initialHeight = text.getMeasuredHeight();
		Animation animation = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				if (interpolatedTime == 1) {
					text.setVisibility(View.GONE);
				} else {
					// Shrinks linearly, so 200 px at interpolatedTime 0.25 gives 200 - 50 = 150
					// px. On the last frame the view is hidden with GONE instead.
					text.getLayoutParams().height = initialHeight
							- (int) (initialHeight * interpolatedTime);
					text.requestLayout();
				}
			}

			@Override
			public boolean willChangeBounds() {
				return true;
			}
		};
		animation.setDuration(150);
		text.startAnimation(animation);

		// Rotates the arrow from 90 back to 0 about its centre, mirroring expand.
		Animation rotate = new RotateAnimation(90, 0, arrow.getWidth() / 2,
				arrow.getHeight() / 2);
		rotate.setDuration(100);
		rotate.setFillAfter(true);
		arrow.startAnimation(rotate);
	}

	private class FaqAdapter extends ArrayAdapter<Faq> {

		public FaqAdapter(Context context, List<Faq> objects) {
			super(context, 0, objects);
		}

		@SuppressLint("ViewHolder")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Inflates a new cell on every call and ignores convertView, which the SuppressLint
			// annotation acknowledges. Because of this, each row gets its own click listener bound
			// to its own views.
			final View view = LayoutInflater.from(getContext()).inflate(
					R.layout.cell_faq, parent, false);
			Faq faq = getItem(position);

			View toggle = view.findViewById(R.id.toggle);
			TextView title = (TextView) view.findViewById(R.id.title);
			final TextView text = (TextView) view.findViewById(R.id.text);
			final View arrow = view.findViewById(R.id.arrow);

			toggle.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (text.getVisibility() == View.VISIBLE) {
						collapse(text, arrow);
					} else {
						expand(text, arrow);
					}
				}
			});

			title.setText(faq.title);
			// The answer text is treated as HTML and rendered as styled text.
			text.setText(Html.fromHtml(faq.text));

			return view;
		}

	}

}
