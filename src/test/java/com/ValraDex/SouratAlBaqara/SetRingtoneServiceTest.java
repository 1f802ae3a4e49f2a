/*
 * Checks that SetRingtoneService, given an asset that does not exist, sends its error broadcast
 * and leaves the alarm default unset. setSound listens on the local broadcast manager for both
 * outcome actions, starts the service through a Robolectric controller, and then drives the main
 * looper until one broadcast arrives.
 */
package com.ValraDex.SouratAlBaqara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

	/** Starts the service for the asset and returns the broadcast it sends. */
	private String setSound(String url, int type) throws InterruptedException {
		Application app = RuntimeEnvironment.getApplication();
		final List<String> broadcasts = new ArrayList<>();
		// Both the success and the error action go into one filter, so the helper returns
		// whichever one the service sends.
		IntentFilter filter = new IntentFilter(SetRingtoneService.BROADCAST_RINGTONE_SET);
		filter.addAction(SetRingtoneService.BROADCAST_ERROR);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent.getAction());
			}
		}, filter);

		Intent intent = new Intent(app, SetRingtoneService.class);
		intent.putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, new AudioItem(TrackType.ASSET, url, "Verses 1-5", null));
		intent.putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, "Audio61698");
		intent.putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, type);
		Robolectric.buildService(SetRingtoneService.class, intent).create().startCommand(0, 1);
		// Waits at most 500 rounds of idling plus a 10 ms sleep, about five seconds. Idling
		// delivers broadcasts queued on the main looper, and the sleep gives background work time
		// to finish.
		for (int i = 0; i < 500 && broadcasts.isEmpty(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		// Exactly one broadcast is required, so a service that sends both actions also fails.
		assertEquals(1, broadcasts.size());
		return broadcasts.get(0);
	}

	@Test
	public void missingAssetGivesErrorAndLeavesTheDefaultAlone() throws Exception {
		assertEquals(SetRingtoneService.BROADCAST_ERROR, setSound("missing.wav", RingtoneManager.TYPE_ALARM));
		// Null shows that no alarm default was written.
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(RuntimeEnvironment.getApplication(), RingtoneManager.TYPE_ALARM));
	}
}
