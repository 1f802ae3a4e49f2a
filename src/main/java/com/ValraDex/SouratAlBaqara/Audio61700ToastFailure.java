/*
 * Run when track info cannot be fetched: it removes the progress dialog, so the next request
 * builds it again, and shows a long failure toast.
 */
package com.ValraDex.SouratAlBaqara;

import android.widget.Toast;

final class Audio61700ToastFailure implements Runnable {

    final Audio61700 audio;

    Audio61700ToastFailure(Audio61700 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(Audio61700.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
