/*
 * Opens an audio source with a media retriever on a background thread, reads its tags, and passes
 * the result, or null on failure, to the listener on the main thread.
 */
package com.ValraDex.SouratAlBaqara;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of an audio file given by its url (http, https or a local path).
 */
public class FileInfoTask extends TrackInfoTask<String> {
	private final TrackInfoListener listener;

	public FileInfoTask(TrackInfoListener listener) {
		this.listener = listener;
	}

	@Override
	protected Object doInBackground(String... urls) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			String url = urls[0];
			// Remote urls go through the overload that takes request headers, which the retriever
			// uses for network sources; local paths use the plain overload.
			if (url.startsWith("http://") || url.startsWith("https://"))
				retriever.setDataSource(url, new HashMap<String, String>());
			else
				retriever.setDataSource(url);
			return readTags(retriever);
		}
		catch (RuntimeException e) {
			// The retriever throws when it cannot open or read the source.
			return null;
		}
		finally {
			release(retriever);
		}
	}

	@Override
	protected void onPostExecute(Object info) {
		listener.onTrackInfo((TrackInfo) info);
	}
}
