/*
 * Receives the outcome of a StreamInfoTask download for one AudioItem: a result goes to
 * Audio61825.showTrackInfo for display, while an error only keeps the response text on the
 * activity, and only for two codes.
 */
package com.ValraDex.SouratAlBaqara;

    final class Audio61825DownloadListener implements StreamInfoTask.DownloadListener
    {
        final Audio61825 activity;
        final AudioItem item;

        Audio61825DownloadListener(Audio61825 activity, AudioItem item)
        {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onResult(DownloadResult result)
        { Audio61825.showTrackInfo(activity, item, result); }

                @Override
        public final void onError(String html, int errorCode)
        {
            // remember the response text for these two error codes
            if (errorCode == -3 ||
                    errorCode == -1)
                activity.lastBadHtml = html;
        }
    }
