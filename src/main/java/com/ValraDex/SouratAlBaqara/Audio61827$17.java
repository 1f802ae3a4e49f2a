package com.ValraDex.SouratAlBaqara;

final class Audio61827$17 implements TrackInfoListener {

	final Audio61827 this$0;
	final AudioItem val$item;

	Audio61827$17(Audio61827 w, AudioItem audioitem) {
		this$0 = w;
		val$item= audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo details) {
		Audio61827 timer;
		this$0.removeDialog(3);
		timer= this$0;
		Audio61827.clearTrackInfo(timer);
		this$0.trackInfoTitle= val$item.title;
		if(details!=null){
			this$0.trackInfoArtist = details.artist;
			this$0.trackInfoAlbum= details.album;
			this$0.trackInfoYear= details.year;
		}else{
			// Null details leave artist, album and year empty rather than null.
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum= "";
			this$0.trackInfoYear= "";
		}			
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription= val$item.description;		
		timer= this$0;
		Audio61827.prepareTrackInfo(timer);
		this$0.showingTrackInfo= true;
		timer= this$0;
		Audio61827.refreshTrackInfoView(timer);
		this$0.showDialog(2);
	}
}
