/*
 * Runnable that shows the track info dialog using only the AudioItem's own title and description,
 * with the artist, album, year and shoutcast fields set to empty strings.
 */
package com.ValraDex.SouratAlBaqara;

    final class Audio61825TrackInfoFallback implements Runnable
    {
        final Audio61825 activity;
        final AudioItem item;

        Audio61825TrackInfoFallback(Audio61825 activity, AudioItem item)
        {
            this.activity = activity;
            this.item = item;
        }

                @Override
        public final void run()
        {
            activity.removeDialog(Audio61825.GETTING_TRACK_INFO_DIALOG);
            Audio61825.clearTrackInfo(activity);
            Audio61825.refreshTrackInfoView(activity);

            // The view is refreshed after clearing and before these fields are filled;
            // updateTrackInfoText then builds the text from them.
            activity.trackInfoTitle = item.title;

            activity.trackInfoArtist = activity.trackInfoAlbum = activity.trackInfoYear = "";

            activity.trackInfoShoutcast = "";

            activity.trackInfoDescription = item.description;

            Audio61825.updateTrackInfoText(activity);
            activity.trackInfoShowing = true;

            
            activity.showDialog(Audio61825.TRACK_INFO_DIALOG);
        }
    }
