/*
 * Answers connectivity questions through the system ConnectivityManager, using an application
 * context that setContext stores once and that must be set before any query.
 */
package com.ValraDex.SouratAlBaqara;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

/**
 * Network answers for the cache. The context comes from AudioApplication.
 */
public class NetworkUtils {
	private static Context context;

	static void setContext(Context context) {
		// The application context is stored, so the static field never holds on to an activity.
		NetworkUtils.context = context.getApplicationContext();
	}

	private static ConnectivityManager getManager() {
		return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	public static boolean isConnected() {
		NetworkInfo info = getManager().getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * False while Data Saver restricts this app's background data.
	 */
	public static boolean isCacheAllowed() {
		// Before Android N there is no Data Saver, so caching is always allowed there.
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.N
				|| getManager().getRestrictBackgroundStatus() != ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED;
	}

	/**
	 * True on a connected network that is not metered.
	 */
	public static boolean isAutoDownloadAllowed() {
		return isConnected() && !getManager().isActiveNetworkMetered();
	}
}
