package com.ValraDex.SouratAlBaqara;

/**
 * Tied to one AudioItem. The finished result goes back to the activity together with that item.
 */
final class Audio61829$16
    implements StreamInfoTask.DownloadListener
{

    final Audio61829 activity;
    final AudioItem item;

    @Override
    public final void onResult(DownloadResult downloadresult)
    {
        Audio61829.showTrackInfo(activity, item, downloadresult);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Codes -3 and -1 carry an error message
        if(i == -3 || i == -1)
            activity.lastHtmlError = s;
    }

    Audio61829$16(Audio61829 audio61829, AudioItem audioitem)
    {
        activity = audio61829;
        item = audioitem;
    }
}
