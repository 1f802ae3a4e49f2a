package com.ValraDex.SouratAlBaqara;

final class Audio61827$18 implements Runnable {

	final Audio61827 this$0;
	final AudioItem val$item;

	Audio61827$18(Audio61827 w, AudioItem audioitem) {
		this$0 = w;
		val$item= audioitem;
	}

	@Override
	public final void run() {
		Audio61827 timer;
		this$0.removeDialog(3);
		timer= this$0;
		Audio61827.clearTrackInfo(timer);
		timer= this$0;
		Audio61827.refreshTrackInfoView(timer);
		this$0.trackInfoTitle= val$item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum= "";
		this$0.trackInfoYear= "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription= val$item.description;
		timer= this$0;
		Audio61827.prepareTrackInfo(timer);
		this$0.showingTrackInfo= true;
		this$0.showDialog(2);
	}
}
