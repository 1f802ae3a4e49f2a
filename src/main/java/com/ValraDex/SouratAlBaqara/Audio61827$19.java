package com.ValraDex.SouratAlBaqara;

import android.widget.Toast;

final class Audio61827$19 implements Runnable {

	final Audio61827 this$0;

	Audio61827$19(Audio61827 audio61827) {
		this$0 = audio61827;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		// Closes dialog 3 and shows a long toast, since duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
