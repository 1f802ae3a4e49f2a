/*
 * Saves one audio cache map to disk off the main thread. Each start puts the service in the
 * foreground with the shared notification. It then queues a job on a single worker thread. The job
 * looks up the map registered under FILENAME in AudioCacheService, writes it to the app's private
 * file of that name and reports the outcome by local broadcast. Jobs run one at a time in start
 * order, so two saves of the same file never overlap.
 */
package com.ValraDex.SouratAlBaqara;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Writes the cache registered under FILENAME (AudioCacheService.getCache) to that file in the
 * app's private files, then broadcasts SAVED or ERROR with FILENAME. Started as a foreground
 * service.
 */
public class AudioCacheSaver extends Service {
	/**
	 * Differs from AudioCacheUpdater's id, so each of the two services posts its own notification.
	 */
	private static final int NOTIFICATION_ID = 0x5a7e;

	private final ExecutorService executor = Executors.newSingleThreadExecutor();

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) {
		// Called on every start; with the same id the notification is replaced, not added.
		startForeground(NOTIFICATION_ID, buildNotification(this));
		final String filename = intent.getStringExtra("com.ValraDex.SouratAlBaqara.extra.FILENAME");
		executor.execute(new Runnable() {
			@Override
			public void run() {
				String result = "SAVED";
				// A name with no registered map is reported as ERROR and nothing is written.
				AudioCacheMap cache = AudioCacheService.getCache(filename);
				try {
					if (cache == null)
						result = "ERROR";
					else
						cache.writeTo(getFileStreamPath(filename));
				} catch (IOException | JSONException e) {
					result = "ERROR";
				}
				// The outcome is part of the action, so listeners filter for the action ending in
				// broadcast.SAVED or broadcast.ERROR.
				Intent broadcastIntent = new Intent("com.ValraDex.SouratAlBaqara.AudioCacheSaver.broadcast." + result);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("com.ValraDex.SouratAlBaqara.extra.FILENAME", filename);
				LocalBroadcastManager.getInstance(AudioCacheSaver.this).sendBroadcast(broadcastIntent);
				// stopSelf(startId) stops the service only when startId is the latest start. Since
				// jobs run in order, the last queued job is the one that ends it.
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

	/**
	 * The ongoing notification of the saver and the updater, on AudioCacheService's channel.
	 */
	static Notification buildNotification(Service service) {
		// Channels exist only from Android O. Creating one that exists already keeps the user's
		// settings for it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
			NotificationChannel channel = new NotificationChannel("audio_cache",
					service.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			manager.createNotificationChannel(channel);
		}
		return new NotificationCompat.Builder(service, "audio_cache")
				.setContentTitle(service.getString(R.string.app_name))
				.setCategory(Notification.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_notify_sync)
				.setOngoing(true)
				.setShowWhen(false)
				.build();
	}
}
