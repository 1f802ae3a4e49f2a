/*
 * Answers the player type with a fixed STREAM value, and the context argument is never read.
 */
package com.ValraDex.SouratAlBaqara;

import android.content.Context;

/**
 * The user's playback preferences.
 */
public class PodcastPreferences {
	/** The player type to use; streaming is the only one there is. */
	public static PlayerType getPlayerType(Context context) {
		return PlayerType.STREAM;
	}
}
