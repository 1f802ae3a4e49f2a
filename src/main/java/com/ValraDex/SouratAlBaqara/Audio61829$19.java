package com.ValraDex.SouratAlBaqara;

import android.widget.Toast;

final class Audio61829$19 extends Object
    implements Runnable
{

    final Audio61829 activity;

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }

    Audio61829$19(Audio61829 audio61829)
    {
        activity = audio61829;
    }
}
