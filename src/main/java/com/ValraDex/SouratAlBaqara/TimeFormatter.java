/*
 * Truncates milliseconds to whole seconds, so 1999 gives "0:01"; Locale.US keeps the digits ASCII
 * in any device locale.
 */
package com.ValraDex.SouratAlBaqara;

import java.util.Locale;

/**
 * Formats a playback time for display.
 */
public class TimeFormatter {
	/** Milliseconds as "m:ss", e.g. 75000 gives "1:15"; minutes are not wrapped into hours. */
	public static String format(int ms) {
		int seconds = ms / 1000;
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
