/*
 * Shows a swipeable guide of ten layouts and ends by handing off to UpdateActivity.
 * ViewpagerAdapater inflates each page on demand into the ViewPager and removes it when it is
 * destroyed, filling localized text into the first and last pages. onPageSelected lights the dot
 * for the current page in the pager container and hides the dots on the last page. The last page's
 * finish button starts UpdateActivity, sets result code 3910 and closes the guide.
 */
package com.melvovio.skypriority;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.pelrilor.skypriority.R;
import com.melvovio.skypriority.database.model.Localization;

public class GuideActivity extends SkyActivity implements ViewPager.OnPageChangeListener{

	private PagerAdapter adapter;
	/**
	 * Holds the page indicator dots; each child is treated as an ImageView, one per page.
	 */
	private ViewGroup pager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_guide);
		super.onCreate(savedInstanceState);
		ViewPager viewpager = (ViewPager)findViewById(R.id.viewpager);
		pager = (ViewGroup)findViewById(R.id.pager);
		
		adapter = new ViewpagerAdapater();
		viewpager.setAdapter(adapter);
		viewpager.setOnPageChangeListener(this);
	}
	public class ViewpagerAdapater extends PagerAdapter{

		/**
		 * Array order is page order; its length sets the page count and the last entry is the page
		 * with the finish button.
		 */
		private int[] layoutIDs = new int[]{
			R.layout.page_guide_1,
			R.layout.view_frame_1,
			R.layout.view_frame_2,
			R.layout.view_frame_3,
			R.layout.view_frame_4,
			R.layout.view_frame_5,
			R.layout.view_frame_6,
			R.layout.view_frame_7,
			R.layout.view_frame_8,
			R.layout.page_guide_2
		};
		
		@Override
		public int getCount() {
			return layoutIDs.length;
		}
		
		@Override
		public Object instantiateItem(View collection, int position) {
			ViewPager viewPager = (ViewPager)collection;
			// Inflated with attachToRoot false and then added by hand, so each page view is
			// attached exactly once.
			View view = LayoutInflater.from(GuideActivity.this).inflate(layoutIDs[position], viewPager, false);
			viewPager.addView(view);
			
			// Only the last page has a finish button to wire.
			if(position == getCount() -1){
				view.findViewById(R.id.finish).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(GuideActivity.this, UpdateActivity.class);
						startActivity(intent);
						
						// LoginActivity starts this screen for a result, so it receives 3910 when
						// the guide is finished.
						setResult(3910);
						finish();
					}
				});
			}
			
			if(position == 0){
				Localization.setText(view, R.id.welcome, "WELCOME_TO_THE_SKYPRIORITY_PANEL", R.string.WELCOME_TO_THE_SKYPRIORITY_PANEL);
				Localization.setText(view, R.id.dear_valued_customer, "Dear_valued_customer", R.string.Dear_valued_customer);
			}else if(position == 9){
				Localization.setText(view, R.id.thank_you, "THANK_YOU", R.string.THANK_YOU);
				Localization.setText(view, R.id.please_tap_finish, "Please_tap_FINISH", R.string.Please_tap_FINISH);
				Localization.setText(view, R.id.finish, "FINISH", R.string.FINISH);
				Localization.setText(view, R.id.disclaimer, "Disclaimer", R.string.Disclaimer);
			}
			
			return view;
		}

		@Override
		public void destroyItem(View collection, int position, Object view) {
			ViewPager viewPager = (ViewPager)collection;
			View _view = (View)view;
			viewPager.removeView(_view);
		}
		
		@Override
		public boolean isViewFromObject(View view, Object object) {
			View _view = (View)object;
			// instantiateItem returns the page view itself, so identity links a page object to its
			// view.
			return view == _view;
		}

		@Override
		public void finishUpdate(View container) {}

		@Override
		public Parcelable saveState() {
			// No page state is kept across a save and restore.
			return null;
		}

		@Override
		public void startUpdate(View container) {}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {}
	}
	@Override
	public void onPageScrollStateChanged(int arg0) {}
	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {}
	@Override
	public void onPageSelected(int index) {
		int len = pager.getChildCount();
		for(int i=0;i<len;i++){
			ImageView dot = (ImageView)pager.getChildAt(i);
			// For index 2, the third dot gets dot_accent and every other dot dot_accent_opage.
			dot.setImageResource(i==index ?  R.drawable.dot_accent : R.drawable.dot_accent_opage);
		}
		
		// On the last index the dots are hidden so the finish page stands alone.
		pager.setVisibility(adapter.getCount()-1 == index ? View.GONE : View.VISIBLE);
	}
}
