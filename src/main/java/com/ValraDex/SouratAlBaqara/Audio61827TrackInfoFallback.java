/*
 * A Runnable that shows track info for one AudioItem from the item alone: title and description
 * come from it, every other field is blanked, and TRACK_INFO_DIALOG opens in place of the progress
 * dialog.
 */
package com.ValraDex.SouratAlBaqara;

final class Audio61827TrackInfoFallback implements Runnable {

	final Audio61827 activity;
	final AudioItem item;

	Audio61827TrackInfoFallback(Audio61827 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(Audio61827.GETTING_TRACK_INFO_DIALOG);
		Audio61827.clearTrackInfo(activity);
		// The view is refreshed here, before the fields below are filled.
		Audio61827.refreshTrackInfoView(activity);
		activity.trackInfoTitle= item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum= "";
		activity.trackInfoYear= "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription= item.description;
		Audio61827.prepareTrackInfo(activity);
		activity.showingTrackInfo= true;
		activity.showDialog(Audio61827.TRACK_INFO_DIALOG);
	}
}
