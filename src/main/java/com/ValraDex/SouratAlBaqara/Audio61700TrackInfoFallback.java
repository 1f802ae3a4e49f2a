/*
 * Shows Audio61700's track info dialog using only the item's own title and description. It first
 * ends the pending fetch, then fills the screen's fields and shows the info dialog.
 */
package com.ValraDex.SouratAlBaqara;

final class Audio61700TrackInfoFallback implements Runnable {

    final Audio61700 audio;
    final AudioItem item;

    Audio61700TrackInfoFallback(Audio61700 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    /**
     * Fallback that shows the info dialog with only the item's title and description. Here the
     * views are updated before the fields are filled.
     */
    @Override
    public final void run() {
        audio.removeDialog(Audio61700.DIALOG_GETTING_TRACK_INFO);
        Audio61700.clearTrackInfo(audio);
        Audio61700.refreshTrackInfoView(audio);
        audio.trackInfoTitle = item.title;
        // Empty strings rather than null are used, so tags from an earlier track do not carry over
        // into this dialog.
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio61700.prepareTrackInfo(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(Audio61700.DIALOG_TRACK_INFO);
    }
}
