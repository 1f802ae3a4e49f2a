/*
 * Maps track-type words to constants after trimming and upper-casing, so " Stream " parses to
 * STREAM; Locale.ROOT keeps that independent of the device language, and only STREAM counts as
 * live.
 */
package com.ValraDex.SouratAlBaqara;

import java.util.Locale;

/**
 * The kind of a track, one per word of the _track_types arrays: "asset", "file", "stream" and
 * "podcast".
 */
public enum TrackType {
	ASSET, FILE, STREAM, PODCAST;

	public boolean isLive() {
		return this == STREAM;
	}

	/**
	 * Reads a word of the _track_types arrays. valueOf throws IllegalArgumentException for another word.
	 */
	public static TrackType parse(String word) {
		return valueOf(word.trim().toUpperCase(Locale.ROOT));
	}
}
