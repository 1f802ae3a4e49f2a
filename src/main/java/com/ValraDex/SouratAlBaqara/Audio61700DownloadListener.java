/*
 * Carries a StreamInfoTask fetch back to an Audio61700 screen. A result goes to
 * Audio61700.showTrackInfo along with the item it was started for. Selected errors leave the page
 * text in the screen's lastBadHtml field.
 */
package com.ValraDex.SouratAlBaqara;

final class Audio61700DownloadListener implements StreamInfoTask.DownloadListener {

    final Audio61700 audio;
    final AudioItem item;

    Audio61700DownloadListener(Audio61700 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(DownloadResult result) {
        Audio61700.showTrackInfo(audio, item, result);
    }

    @Override
    public final void onError(String html, int errCode) {
        // Only codes -3 and -1 keep the returned HTML in lastBadHtml; other error codes are
        // ignored.
        if (errCode == -3 || errCode == -1) {
            audio.lastBadHtml = html;
        }
    }
}
