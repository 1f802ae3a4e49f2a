/*
 * Runnable that closes the track-info progress dialog on the activity and shows a long toast
 * saying track info could not be fetched.
 */
package com.ValraDex.SouratAlBaqara;

import android.widget.Toast;

final class Audio61825ToastFailure implements Runnable
    {
        final Audio61825 activity;

        Audio61825ToastFailure(Audio61825 activity)
        { this.activity = activity; }

        
                @Override
        public final void run()
        {
            activity.removeDialog(Audio61825.GETTING_TRACK_INFO_DIALOG);            Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();        }
    }
