package com.ValraDex.SouratAlBaqara;

final class Audio61829$18 extends Object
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

    Audio61829$18(Audio61829 audio61829, AudioItem audioitem)
    {
        activity = audio61829;
        item = audioitem;
    }
}
