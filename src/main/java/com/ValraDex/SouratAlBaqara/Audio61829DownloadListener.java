/*
 * Relays a stream-info load for one AudioItem to the Audio61829 activity: onResult passes the
 * result and item to the static showTrackInfo, and onError keeps the message in lastBadHtml for
 * codes -3 and -1 and ignores all other codes.
 */
package com.ValraDex.SouratAlBaqara;

/**
 * Tied to one AudioItem. The finished result goes back to the activity together with that item.
 */
final class Audio61829DownloadListener
    implements StreamInfoTask.DownloadListener
{

    final Audio61829 activity;
    final AudioItem item;

    @Override
    public final void onResult(DownloadResult result)
    {
        Audio61829.showTrackInfo(activity, item, result);
    }

    @Override
    public final void onError(String html, int errorCode)
    {
        // Codes -3 and -1 carry an error message
        if(errorCode == -3 || errorCode == -1)
            activity.lastBadHtml = html;
    }

    Audio61829DownloadListener(Audio61829 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }
}
