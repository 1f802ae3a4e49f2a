/*
 * Takes the track-info lookup for one AudioItem and loads it into the Audio61829 activity's
 * fields, then opens DIALOG_TRACK_INFO in place of DIALOG_PROGRESS_TEXT.
 */
package com.ValraDex.SouratAlBaqara;

final class Audio61829TrackInfoListener
    implements TrackInfoListener
{

    final Audio61829 activity;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        activity.removeDialog(Audio61829.DIALOG_PROGRESS_TEXT);
        Audio61829.clearTrackInfo(activity);
        activity.trackInfoTitle = item.title;
        // A null TrackInfo leaves artist, album and year as empty strings, not null.
        if(trackinfo != null)
        {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // Shoutcast is blank on every path here; only artist, album and year come from the
        // TrackInfo.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio61829.prepareTrackInfo(activity);
        // Set before the info dialog is shown.
        activity.showingTrackInfo = true;
        Audio61829.refreshTrackInfoView(activity);
        activity.showDialog(Audio61829.DIALOG_TRACK_INFO);
    }

    Audio61829TrackInfoListener(Audio61829 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }
}
