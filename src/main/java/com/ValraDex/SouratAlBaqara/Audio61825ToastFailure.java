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
            // Dialog 3 is removed before the toast is shown, using the activity as the context.
            activity.removeDialog(3);            Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();        }
    }
