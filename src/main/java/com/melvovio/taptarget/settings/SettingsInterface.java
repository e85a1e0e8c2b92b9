package com.melvovio.taptarget.settings;

import android.view.View;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Serializable because it is passed as the "SettingsInterface" Intent extra. A color of 0 selects
 * the library default.
 */
public interface SettingsInterface extends Serializable {

	/**
	 * Returns a views that is shown in the settings
	 */
	HashMap<Permission, View> getViewForPermission();

	/**
	 * Returns a background color for the settings, like Color.BLACK
	 */
	int getBackgroundColor();

	/**
	 * Returns color for the page indicator, like Color.WHITE
	 * 
	 */
	int getPageIndicatorColor();

	public enum Permission {
		Bluetooth, LocationServices
	}
}
