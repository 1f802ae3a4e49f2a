/*
 * A Runnable for a failed track-info request on Audio61829: it removes the DIALOG_PROGRESS_TEXT
 * dialog, then shows a long toast.
 */
package com.ValraDex.SouratAlBaqara;

import android.widget.Toast;

final class Audio61829ToastFailure
    implements Runnable
{

    final Audio61829 activity;

    @Override
    public final void run()
    {
        activity.removeDialog(Audio61829.DIALOG_PROGRESS_TEXT);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio61829ToastFailure(Audio61829 activity)
    {
        this.activity = activity;
    }
}
