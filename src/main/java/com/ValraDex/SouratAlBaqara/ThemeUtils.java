/*
 * Reads colours and theme ids from a context's theme. resolveThemeId finds a theme reference,
 * resolveTheme wraps a context in that theme, and the colour getters then read attributes through
 * the wrapped context. Each TypedArray is recycled in a finally block, so it is returned even on
 * an early return.
 */
package com.ValraDex.SouratAlBaqara;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Colours of a theme, for tinting the player controls.
 */
public class ThemeUtils {

	/**
	 * The resource id of the theme an attribute of the context's theme refers to, or 0 when the
	 * attribute is unset.
	 */
	public static int resolveThemeId(Context context, int attr) {
		TypedValue value = new TypedValue();
		// Passing true follows references, so value.resourceId is the resource the attribute
		// finally points to.
		if (!context.getTheme().resolveAttribute(attr, value, true))
			return 0;
		return value.resourceId;
	}

	/**
	 * The context with the given theme applied over its own.
	 */
	public static Context resolveTheme(Context context, int theme) {
		return new ContextThemeWrapper(context, theme);
	}

	/**
	 * The theme's primary text colour.
	 */
	public static int getPrimaryColor(Context context) {
		return resolveColor(context, android.R.attr.textColorPrimary);
	}

	/**
	 * The base colour with the alpha of the theme's secondary text colour, or the base colour when
	 * the theme has none.
	 */
	public static int getSecondaryColor(Context context, int base) {
		TypedArray a = context.obtainStyledAttributes(new int[] {android.R.attr.textColorSecondary});
		try {
			if (!a.hasValue(0))
				return base;
			// Only the alpha of the theme colour is kept: base 0xFF336699 with a secondary colour
			// of 0x8A000000 gives 0x8A336699.
			int alpha = Color.alpha(a.getColor(0, base));
			return Color.argb(alpha, Color.red(base), Color.green(base), Color.blue(base));
		}
		finally {
			a.recycle();
		}
	}

	/**
	 * The colour an attribute of the context's theme holds (the default colour of a colour state
	 * list), or 0 when the attribute is unset.
	 */
	public static int resolveColor(Context context, int attr) {
		TypedArray a = context.obtainStyledAttributes(new int[] {attr});
		try {
			return a.getColor(0, 0);
		}
		finally {
			a.recycle();
		}
	}
}
