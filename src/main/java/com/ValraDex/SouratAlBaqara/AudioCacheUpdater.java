/*
 * Marks one cache entry as downloaded and persists the whole cache file, off the main thread. The
 * map used is the one registered with AudioCacheService when there is one, so readers of that map
 * see the change. Otherwise the map is read from the file, or made empty when the file does not
 * exist. All intent extras are read on the worker thread, and jobs run one at a time in start
 * order.
 */
package com.ValraDex.SouratAlBaqara;

import android.app.PendingIntent;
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
 * SET_DOWNLOADED: records KEY as downloaded at PATH in the cache file AUDIO_CACHE_FILENAME (the
 * registered map if there is one, else the file's content) and writes that file. Broadcasts SAVED
 * with KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT, or ERROR with KEY. Started as a foreground
 * service.
 */
public class AudioCacheUpdater extends Service {
	private static final String EXTRA = "com.ValraDex.SouratAlBaqara.extra.";
	private static final int NOTIFICATION_ID = 0x5a7f;

	private final ExecutorService executor = Executors.newSingleThreadExecutor();

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, final int startId) {
		startForeground(NOTIFICATION_ID, AudioCacheSaver.buildNotification(this));
		executor.execute(new Runnable() {
			@Override
			public void run() {
				String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
				String key = intent.getStringExtra(EXTRA + "KEY");
				String path = intent.getStringExtra(EXTRA + "PATH");
				String result = "SAVED";
				try {
					File file = getFileStreamPath(filename);
					AudioCacheMap cache = AudioCacheService.getCache(filename);
					// Both fallbacks size the map with AudioCacheService's default size.
					if (cache == null) {
						if (file.exists())
							cache = AudioCacheMap.readFrom(file, AudioCacheService.getDefaultCacheSize());
						else
							cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
					}
					// The entry is changed in memory before the write. An IOException or
					// JSONException from reading or writing turns the result into ERROR.
					cache.setPath(key, path);
					cache.setFlag(key, true);
					cache.setState(key, CacheItem.CacheState.DOWNLOADED);
					cache.writeTo(file);
				} catch (IOException | JSONException e) {
					result = "ERROR";
				}
				Intent broadcastIntent = new Intent("com.ValraDex.SouratAlBaqara.AudioCacheUpdater.broadcast." + result);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Every extra is copied for SAVED and ERROR alike. AUTOPLAY defaults to false, and
				// AUTOPLAY_INTENT is passed on as received, possibly null.
				broadcastIntent.putExtra(EXTRA + "KEY", key);
				broadcastIntent.putExtra(EXTRA + "PATH", path);
				broadcastIntent.putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false));
				PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT");
				broadcastIntent.putExtra(EXTRA + "AUTOPLAY_INTENT", autoplayIntent);
				LocalBroadcastManager.getInstance(AudioCacheUpdater.this).sendBroadcast(broadcastIntent);
				// As in AudioCacheSaver, only the latest start id stops the service, after every
				// queued job has run.
				stopSelf(startId);
			}
		});
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		executor.shutdown();
		super.onDestroy();
	}
}
