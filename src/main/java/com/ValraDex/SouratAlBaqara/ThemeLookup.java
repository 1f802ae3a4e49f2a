/*
 * Both lookups read the application's manifest info through the given context, and getTitle never
 * reads its themeId argument.
 */
package com.ValraDex.SouratAlBaqara;

import android.content.Context;

/**
 * The app's theme and title, as the screens show them in shared text.
 */
public class ThemeLookup {

	/**
	 * The theme of the app, as set in the manifest.
	 */
	public static int getThemeId(Context context) {
		return context.getApplicationInfo().theme;
	}

	/**
	 * The title of the app (its label in the manifest). Every screen of the app shares the one
	 * title, whatever the theme.
	 */
	public static String getTitle(Context context, int themeId) {
		// loadLabel falls back to the package name when the manifest sets no label.
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}
}
