/*
 * Shares tag reading and retriever cleanup among subclasses. Results travel as Object so that a
 * subclass can return its own type, as StreamInfoTask returns a DownloadResult.
 */
package com.ValraDex.SouratAlBaqara;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * A background task that reads the info of a track: its result reaches the task's listener on
 * the UI thread.
 *
 * @param <P> what the task reads from: a url or an asset's file descriptor
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, Object> {

	/**
	 * The tags the retriever's data source holds, or null when it has none.
	 */
	static TrackInfo readTags(MediaMetadataRetriever retriever) {
		String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
		String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		// Null means there is no tag at all; when just one tag exists, the others stay null inside
		// the TrackInfo.
		if (title == null && artist == null && album == null && year == null)
			return null;
		return new TrackInfo(title, artist, album, year);
	}

	/**
	 * Swallows any exception from release, so a caller's cleanup never throws.
	 */
	static void release(MediaMetadataRetriever retriever) {
		try {
			retriever.release();
		}
		catch (Exception e) {
			// release() declares an IOException; there is nothing more to free.
		}
	}
}
