package com.ValraDex.SouratAlBaqara;

/**
 * Load listener for one item. Results go to showTrackInfo for that item.
 */
final class Audio61827$16 implements StreamInfoTask.DownloadListener {

	final Audio61827 this$0;
	final AudioItem val$item;

	Audio61827$16(Audio61827 w, AudioItem audioitem) {
		this$0 = w;
		val$item= audioitem;
	}

	@Override
	public final void onResult(DownloadResult result) {
		Audio61827.showTrackInfo(this$0, val$item, result);
	}

	@Override
	public final void onError(String errorMessage, int errorType) {
		// Only error types -3 and -1 store the message in lastBadHtml. Other error types are
		// dropped.
		if(errorType== -3 || errorType== -1){
			this$0.lastBadHtml= errorMessage;
		}
	}
}
