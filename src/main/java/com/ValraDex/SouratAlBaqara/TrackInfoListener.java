package com.ValraDex.SouratAlBaqara;

/**
 * Receives the tags read from an audio file, on the UI thread.
 */
public interface TrackInfoListener {
	/**
	 * @param info the tags, or null when none could be read
	 */
	void onTrackInfo(TrackInfo info);
}
