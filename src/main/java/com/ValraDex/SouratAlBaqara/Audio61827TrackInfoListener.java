/*
 * Receives the track-info lookup for one AudioItem and fills the Audio61827 activity's track-info
 * fields: title and description from the item, artist, album and year from the TrackInfo, then
 * TRACK_INFO_DIALOG opens in place of the progress dialog.
 */
package com.ValraDex.SouratAlBaqara;

final class Audio61827TrackInfoListener implements TrackInfoListener {

	final Audio61827 activity;
	final AudioItem item;

	Audio61827TrackInfoListener(Audio61827 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo details) {
		activity.removeDialog(Audio61827.GETTING_TRACK_INFO_DIALOG);
		Audio61827.clearTrackInfo(activity);
		activity.trackInfoTitle= item.title;
		if(details!=null){
			activity.trackInfoArtist = details.artist;
			activity.trackInfoAlbum= details.album;
			activity.trackInfoYear= details.year;
		}else{
			// Null details leave artist, album and year empty rather than null.
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum= "";
			activity.trackInfoYear= "";
		}			
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription= item.description;		
		Audio61827.prepareTrackInfo(activity);
		activity.showingTrackInfo= true;
		// The refresh runs only after the fields are set and prepareTrackInfo has run.
		Audio61827.refreshTrackInfoView(activity);
		activity.showDialog(Audio61827.TRACK_INFO_DIALOG);
	}
}
