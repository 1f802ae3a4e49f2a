/*
 * A Runnable that ends a failed track-info request on the given Audio61827 activity.
 */
package com.ValraDex.SouratAlBaqara;

import android.widget.Toast;

final class Audio61827ToastFailure implements Runnable {

	final Audio61827 activity;

	Audio61827ToastFailure(Audio61827 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		// removeDialog also discards the dialog, so a later showDialog builds it anew.
		activity.removeDialog(Audio61827.GETTING_TRACK_INFO_DIALOG);
		// Closes the progress dialog and shows a long toast.
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
