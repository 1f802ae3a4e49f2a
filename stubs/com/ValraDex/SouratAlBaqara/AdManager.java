package com.ValraDex.SouratAlBaqara;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service the screens show their content ads through: there is no ad service
 * here, so no ad is loaded or shown and the ad container stays empty.
 */
public class AdManager {

	/**
	 * Would show the content ad in the container; does nothing.
	 */
	public static void showContentAd(Activity activity, LinearLayout container) {
	}

	/**
	 * Would reload the ads; does nothing.
	 */
	public static void refresh() {
	}
}
