/*
 * Reads an audio asset's tags in the background. doInBackground points a MediaMetadataRetriever at
 * the given asset descriptor and returns what readTags gives, or null when reading fails.
 * onPostExecute passes that result, null included, on to the listener.
 */
package com.ValraDex.SouratAlBaqara;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an audio file in the app's assets. The task closes the file descriptor.
 */
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor> {
	private final TrackInfoListener listener;

	public AssetTrackInfoTask(TrackInfoListener listener) {
		this.listener = listener;
	}

	@Override
	protected Object doInBackground(AssetFileDescriptor... files) {
		// Only the first descriptor is read, so callers pass exactly one.
		AssetFileDescriptor afd = files[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// The offset and length limit reading to this asset's slice of the descriptor.
			retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			return readTags(retriever);
		}
		catch (RuntimeException e) {
			// The retriever throws when it cannot read the file.
			return null;
		}
		finally {
			// finally runs on success and on failure alike, so the retriever and the descriptor
			// are released either way.
			release(retriever);
			try {
				afd.close();
			}
			catch (IOException e) {
				// Already closed.
			}
		}
	}

	@Override
	protected void onPostExecute(Object info) {
		listener.onTrackInfo((TrackInfo) info);
	}
}
