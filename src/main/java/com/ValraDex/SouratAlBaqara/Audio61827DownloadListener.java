/*
 * Carries the outcome of a stream-info load for one AudioItem back to its Audio61827 activity: a
 * result goes to the static showTrackInfo with the stored item, and some errors are kept on the
 * activity.
 */
package com.ValraDex.SouratAlBaqara;

/**
 * Load listener for one item. Results go to showTrackInfo for that item.
 */
final class Audio61827DownloadListener implements StreamInfoTask.DownloadListener {

	final Audio61827 activity;
	final AudioItem item;

	Audio61827DownloadListener(Audio61827 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onResult(DownloadResult result) {
		Audio61827.showTrackInfo(activity, item, result);
	}

	@Override
	public final void onError(String errorMessage, int errorType) {
		// Only error types -3 and -1 store the message in lastBadHtml. Other error types are
		// dropped.
		if(errorType== -3 || errorType== -1){
			activity.lastBadHtml= errorMessage;
		}
	}
}
