/*
 * A Runnable that shows track info for one AudioItem on Audio61829 without any lookup data: title
 * and description come from the item, artist, album, year and shoutcast are blank, and
 * DIALOG_TRACK_INFO replaces DIALOG_PROGRESS_TEXT.
 */
package com.ValraDex.SouratAlBaqara;

final class Audio61829TrackInfoFallback
    implements Runnable
{

    final Audio61829 activity;
    final AudioItem item;

    @Override
    public final void run()
    {
        activity.removeDialog(Audio61829.DIALOG_PROGRESS_TEXT);
        Audio61829.clearTrackInfo(activity);
        // refreshTrackInfoView runs right after clearing, before the fields below are filled.
        Audio61829.refreshTrackInfoView(activity);
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio61829.prepareTrackInfo(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(Audio61829.DIALOG_TRACK_INFO);
    }

    Audio61829TrackInfoFallback(Audio61829 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }
}
