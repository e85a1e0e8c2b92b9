/*
 * Shows eight layouts in a swipeable ViewPager and keeps a row of dot images in step with the
 * visible page. The adapter inflates each page on demand and removes it when the pager discards
 * it. onPageSelected sets the dot at the selected index to the accent image and all the others to
 * the faded one.
 */
package com.melvovio.skypriority;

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

public class ChallengeActivity extends SkyActivity implements ViewPager.OnPageChangeListener {

	private ViewGroup pager;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_challenge);
		super.onCreate(savedInstanceState);
		
		Localization.setPageTitle(this, "Your_challenge", R.string.Your_challenge);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		ViewPager viewpager = (ViewPager) findViewById(R.id.viewpager);
		pager = (ViewGroup) findViewById(R.id.pager);
		
		viewpager.setAdapter(new ViewpagerAdapater());
		viewpager.setOnPageChangeListener(this);
		
	}
	
	@Override
	public void onPageScrollStateChanged(int state) {}
	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {}
	@Override
	public void onPageSelected(int position) {
		// Each child of the dot container is cast to ImageView, and child i stands for page i. For
		// example, selecting page 2 lights child 2 and dims every other child.
		int len = pager.getChildCount();
		for(int i = 0; i < len; i++){
			((ImageView) pager.getChildAt(i)).setImageResource(i == position ? R.drawable.dot_accent : R.drawable.dot_accent_opage);
		}
	}
	
	public class ViewpagerAdapater extends PagerAdapter {

		/**
		 * Page order follows this array; getCount and instantiateItem both read from it.
		 */
		private int[] layoutIDs = new int[]{R.layout.view_frame_1, 
											R.layout.view_frame_2,
											R.layout.view_frame_3,
											R.layout.view_frame_4,
											R.layout.view_frame_5,
											R.layout.view_frame_6,
											R.layout.view_frame_7,
											R.layout.view_frame_8};
		
		@Override
		public int getCount() {
			return layoutIDs.length;
		}
		
		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			View viewFromObject = (View)arg1;
			// Each page's key object is its own view, so an identity comparison is enough.
			return arg0 == viewFromObject;
		}
		
		@Override
		public Object instantiateItem(View collection, int position) {
			final ViewPager viewPager = (ViewPager) collection;
			// The page is inflated with attachToRoot false and then added explicitly, so it is
			// attached exactly once and can be returned as its own key.
			final View view = LayoutInflater.from(ChallengeActivity.this).inflate(layoutIDs[position], viewPager, false);
			
			viewPager.addView(view);
			
			return view;
		}

		@Override
		public void destroyItem(View collection, int position, Object object) {
			final ViewPager viewPager = (ViewPager) collection;
			final View view = (View)object;
			
			// Removes the page view the pager no longer needs; it is inflated again if the user
			// swipes back.
			viewPager.removeView(view);
		}

		@Override
    	public Parcelable saveState(){
			// No state is saved, because every page is rebuilt from layoutIDs.
			return null;
		}
		
		@Override
		public void finishUpdate(View arg0) {}
		
		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1) {}
		
		@Override
		public void startUpdate(View arg0) {}
		
	}
}
