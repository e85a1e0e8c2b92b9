/*
 * Shows one swipeable page for each setting the device still needs turned on: Bluetooth when
 * Utils.isReadyForBeacons holds and Bluetooth is off, and location services when they are off. A
 * row of dot indicators marks the current page. The list is rebuilt in onResume, so returning from
 * a system settings screen drops pages for settings now on, and the activity finishes when none
 * remain. Colors and custom page views come from a SettingsInterface passed as a serializable
 * intent extra, with resource defaults when it is missing or returns 0. Tapping a page opens the
 * matching system settings screen.
 */
package com.melvovio.taptarget.settings;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.melvovio.taptarget.R;
import com.melvovio.taptarget.settings.SettingsInterface.Permission;
import com.melvovio.taptarget.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SettingsActivity extends Activity implements ViewPager.OnPageChangeListener {

    private SettingsInterface settingsInterface;
    /**
     * These drawables are built once by their getters, with the color filter applied, and are then
     * shared by the dots that use them.
     */
    private Drawable indicatorDrawable;
    private Drawable currentIndicatorDrawable;
    private int indicatorColor;
    /**
     * Both values are in pixels, converted from dp in onCreate.
     */
    private int indicatorSize;
    private int indicatorPadding;

    private View content;
    private ViewPager viewPager;
    private ViewGroup pager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        content = findViewById(R.id.content);
        viewPager = (ViewPager) findViewById(R.id.viewerpager);
        pager = (ViewGroup) findViewById(R.id.pager);

        // A missing extra is replaced by an implementation that returns null and 0s, and those
        // values select the defaults below.
        settingsInterface = (SettingsInterface) getIntent().getSerializableExtra("SettingsInterface");
        if (settingsInterface == null) {
            settingsInterface = new SettingsInterface() {
                @Override
                public HashMap<Permission, View> getViewForPermission() {
                    return null;
                }

                @Override
                public int getBackgroundColor() {
                    return 0;
                }

                @Override
                public int getPageIndicatorColor() {
                    return 0;
                }
            };
        }

        // A color of 0 is treated as unset and replaced with the resource default.
        content.setBackgroundColor(settingsInterface.getBackgroundColor() == 0 ? getResources().getColor(R.color.settings_background_default) : settingsInterface.getBackgroundColor());
        indicatorColor = settingsInterface.getPageIndicatorColor() == 0 ? getResources().getColor(R.color.settings_pageindicator_default) : settingsInterface.getPageIndicatorColor();

        // The dot is 8 dp and the side padding 1 dp, truncated to whole pixels. For example, at a
        // density of 2.0 this gives 16 px and 2 px, so each indicator slot is 20 px wide.
        indicatorSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8.0f, getResources().getDisplayMetrics());
        indicatorPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.0f, getResources().getDisplayMetrics());
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The order of additions sets the page order, so Bluetooth comes first when both are
        // needed.
        List<Permission> permissions = new ArrayList<>();

        if (Utils.isReadyForBeacons(this) && !Utils.isBluetoothEnabled(this)) {
            permissions.add(Permission.Bluetooth);
        }
        if (!Utils.isLocationEnabled(this)) {
            permissions.add(Permission.LocationServices);
        }

        // A new adapter on each resume makes the pages match the current device state.
        viewPager.setAdapter(new SettingsPagerAdapter(permissions));
        viewPager.setOnPageChangeListener(this);


        // The old dots are cleared first; otherwise each resume would add another set.
        pager.removeAllViews();

        // With one page or none, the indicator row is hidden; with more it is shown.
        pager.setVisibility(permissions.size() <= 1 ? View.GONE : View.VISIBLE);
        // One dot is added per page. The first dot is marked current to match page 0 of the new
        // adapter.
        for (int i = 0, len = permissions.size(); i < len; i++) {
            ImageView indicator = getIndicatorView();
            pager.addView(indicator);
            if (i == 0) {
                indicator.setImageDrawable(getCurrentIndicatorDrawable());
            } else {
                indicator.setImageDrawable(getIndicatorDrawable());
            }
        }

        // With nothing left to enable, the activity closes. This also happens on return from the
        // system settings once everything is on.
        if (permissions.size() == 0) {
            finish();
        }

    }

    private ImageView getIndicatorView() {
        ImageView imageView = new ImageView(this);
        // The width includes padding on both sides so the dot keeps its full 8 dp size.
        imageView.setLayoutParams(new ViewGroup.LayoutParams(indicatorSize + indicatorPadding * 2, indicatorSize));
        imageView.setPadding(indicatorPadding, 0, indicatorPadding, 0);
        return imageView;
    }

    /**
     * Every dot that is not current shares this one drawable, so the color filter is applied only
     * once.
     */
    private Drawable getIndicatorDrawable() {

        if (indicatorDrawable == null) {
            indicatorDrawable = getResources().getDrawable(R.drawable.indicator);
            indicatorDrawable.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_ATOP);
        }

        return indicatorDrawable;
    }

    private Drawable getCurrentIndicatorDrawable() {

        if (currentIndicatorDrawable == null) {
            currentIndicatorDrawable = getResources().getDrawable(R.drawable.indicator_current);
            currentIndicatorDrawable.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_ATOP);
        }

        return currentIndicatorDrawable;
    }

    @Override
    public void onPageScrollStateChanged(int arg0) {
    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {
    }

    @Override
    public void onPageSelected(int position) {
        // The cast relies on the pager holding only the indicator ImageViews added in onResume.
        for (int i = 0, len = pager.getChildCount(); i < len; i++) {
            ImageView view = (ImageView) pager.getChildAt(i);
            if (i == position) {
                view.setImageDrawable(getCurrentIndicatorDrawable());
            } else {
                view.setImageDrawable(getIndicatorDrawable());
            }
        }
    }

    /**
     * Pages are built on demand from the permission list fixed at construction. A custom view from
     * the interface is used when its map has the permission; otherwise a built-in layout is
     * inflated.
     */
    private class SettingsPagerAdapter extends PagerAdapter {

        private HashMap<Permission, View> permissionViews;
        private List<Permission> permissions;
        private LayoutInflater inflater;

        public SettingsPagerAdapter(List<Permission> permissions) {
            this.permissions = permissions;
            // The map is read once per adapter. A null map means built-in layouts are used for
            // every page.
            permissionViews = settingsInterface.getViewForPermission();
            inflater = LayoutInflater.from(SettingsActivity.this);
        }

        @Override
        public int getCount() {
            return permissions.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            Permission permission = permissions.get(position);

            View view = null;

            if (permissionViews != null && permissionViews.containsKey(permission)) {
                view = permissionViews.get(permission);
            } else {
                switch (permission) {
                    case Bluetooth:
                        view = inflater.inflate(R.layout.view_permission_bluetooth, container, false);
                        break;
                    case LocationServices:
                        view = inflater.inflate(R.layout.view_permission_location, container, false);
                        break;
                    default:
                        break;
                }
            }


            // The click handler is attached to custom and inflated views alike, so a custom view
            // also opens the system settings screen.
            switch (permission) {
                case Bluetooth:
                    view.setOnClickListener(bluetoothClick);
                    break;
                case LocationServices:
                    view.setOnClickListener(locationClick);
                    break;
                default:
                    break;
            }


            // The ViewPager needs the page view added to the container, and it uses the returned
            // object as the key that isViewFromObject compares.
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page's key object is its own view, so a plain identity check matches them.
            return view == ((View) object);
        }

        @Override
        public void finishUpdate(View view) {
        }

        @Override
        public Parcelable saveState() {
            // Returning null saves no adapter state; the pages are rebuilt from the permission
            // list on each resume.
            return null;
        }

        @Override
        public void startUpdate(View view) {
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
        }

        private View.OnClickListener bluetoothClick = new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Opens the system Bluetooth screen. On return, onResume rebuilds the pages and
                // drops this one if Bluetooth is now on.
                Intent intent = new Intent(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS);
                startActivity(intent);
            }
        };

        private View.OnClickListener locationClick = new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                final Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivity(intent);
            }
        };
    }
}
