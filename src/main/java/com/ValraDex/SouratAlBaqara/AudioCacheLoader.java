/*
 * A started Service that loads saved cache maps on a background thread, with one job per start
 * command. A job's outcome leaves only through a local broadcast, so callers listen for the action
 * instead of waiting on the service.
 */
package com.ValraDex.SouratAlBaqara;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Reads the cache file FILENAME from the app's private files, registers the map with
 * AudioCacheService.registerCache and then broadcasts LOADED; FILE_NOT_FOUND or ERROR otherwise.
 * Each broadcast carries FILENAME and echoes MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends Service {
	/**
	 * There is only one thread, so jobs run one at a time in the order their commands arrived.
	 */
	private final ExecutorService executor = Executors.newSingleThreadExecutor();

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) {
		final String filename = intent.getStringExtra("com.ValraDex.SouratAlBaqara.extra.FILENAME");
		final boolean merge = intent.getBooleanExtra("com.ValraDex.SouratAlBaqara.extra.MERGE_AND_DELETE", false);
		executor.execute(new Runnable() {
			@Override
			public void run() {
				String result = "LOADED";
				// getFileStreamPath resolves the name inside the app's private files directory; a
				// missing file skips reading and reports FILE_NOT_FOUND.
				File file = getFileStreamPath(filename);
				if (!file.exists()) {
					result = "FILE_NOT_FOUND";
				} else {
					try {
						AudioCacheService.registerCache(filename, AudioCacheMap.readFrom(file, AudioCacheService.getDefaultCacheSize()));
					} catch (IOException | JSONException e) {
						result = "ERROR";
					}
				}
				Intent broadcastIntent = new Intent("com.ValraDex.SouratAlBaqara.AudioCacheLoader.broadcast." + result);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("com.ValraDex.SouratAlBaqara.extra.FILENAME", filename);
				broadcastIntent.putExtra("com.ValraDex.SouratAlBaqara.extra.MERGE_AND_DELETE", merge);
				LocalBroadcastManager.getInstance(AudioCacheLoader.this).sendBroadcast(broadcastIntent);
				// stopSelf with this startId stops the service only if no later command has
				// arrived, so queued jobs still run.
				stopSelf(startId);
			}
		});
		// If the process is killed, the command is not redelivered.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		executor.shutdown();
		super.onDestroy();
	}
}
