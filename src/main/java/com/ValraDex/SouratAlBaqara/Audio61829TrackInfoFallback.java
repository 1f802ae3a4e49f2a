package com.ValraDex.SouratAlBaqara;

final class Audio61829TrackInfoFallback
    implements Runnable
{

    final Audio61829 activity;
    final AudioItem item;

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Audio61829.clearTrackInfo(activity);
        Audio61829.refreshTrackInfoView(activity);
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio61829.updateTrackInfoText(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    Audio61829TrackInfoFallback(Audio61829 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }
}
