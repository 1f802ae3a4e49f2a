/*
 * Fills the activity's track-info fields for one AudioItem from a TrackInfo lookup and opens the
 * track info dialog; the title and description always come from the item, never from the lookup.
 */
package com.ValraDex.SouratAlBaqara;

 final class Audio61825TrackInfoListener implements TrackInfoListener
{
    final Audio61825 activity;
    final AudioItem item;

    Audio61825TrackInfoListener(Audio61825 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        activity.removeDialog(Audio61825.GETTING_TRACK_INFO_DIALOG);
        Audio61825.clearTrackInfo(activity);

        activity.trackInfoTitle = item.title;

        // A null TrackInfo still shows the dialog, with artist, album and year as empty strings
        // rather than null.
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
                                    activity.trackInfoArtist = activity.trackInfoAlbum = activity.trackInfoYear = "";
        }

        // Shoutcast text is always empty here, whatever the lookup returned.
        activity.trackInfoShoutcast = "";

        activity.trackInfoDescription = item.description;

        Audio61825.updateTrackInfoText(activity);
        // The flag is set before refreshTrackInfoView and showDialog, which follow.
        activity.trackInfoShowing = true;

        Audio61825.refreshTrackInfoView(activity);

        activity.showDialog(Audio61825.TRACK_INFO_DIALOG);
    }
}
