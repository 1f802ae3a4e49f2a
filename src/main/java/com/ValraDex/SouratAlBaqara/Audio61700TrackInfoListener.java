/*
 * Receives the tags that a TrackInfoTask read for one Audio61700 item and turns them into the
 * screen's track info dialog. It ends the pending fetch and fills the screen's fields from the
 * tags and the item. It then prepares the fields, refreshes the view and shows the dialog.
 */
package com.ValraDex.SouratAlBaqara;

final class Audio61700TrackInfoListener implements TrackInfoListener {

    final Audio61700 audio;
    final AudioItem item;

    Audio61700TrackInfoListener(Audio61700 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // The progress dialog is removed first; the info dialog is shown only after all fields
        // are set.
        audio.removeDialog(Audio61700.DIALOG_GETTING_TRACK_INFO);
        Audio61700.clearTrackInfo(audio);
        // The title and the description always come from the item, never from the tags.
        audio.trackInfoTitle = item.title;
        // Without info, artist, album and year are set empty so nothing carries over from an
        // earlier track.
        if (info != null) {
            audio.trackInfoArtist = info.artist;
            audio.trackInfoAlbum = info.album;
            audio.trackInfoYear = info.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // Tag reading gives no stream status, so the shoutcast field is always blank here.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio61700.prepareTrackInfo(audio);
        audio.showingTrackInfo = true;
        Audio61700.refreshTrackInfoView(audio);
        audio.showDialog(Audio61700.DIALOG_TRACK_INFO);
    }
}
