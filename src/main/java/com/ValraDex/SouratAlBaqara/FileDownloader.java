/*
 * Queues HTTP download requests from start intents and runs them one after another on a single
 * worker thread, reporting each stage as a local broadcast. The main thread keeps the list of
 * unfinished downloads. The CANCEL action only marks matching entries, and the worker checks that
 * flag before it connects and between buffer writes. When a download ends, the worker posts back
 * to the main thread to drop it from the list, and the service stops once the list is empty, using
 * the latest start id.
 */
package com.ValraDex.SouratAlBaqara;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time on a worker thread. A start
 * intent without an action is a request; the CANCEL action stops the request for FROM_URI. Every
 * broadcast echoes FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY, AUTOPLAY_INTENT and
 * TIMESTAMP of the request. A cancelled or failed download deletes the file.
 */
public class FileDownloader extends Service {
	/**
	 * Prefix of every extra key the service reads and writes, e.g. EXTRA + "FROM_URI".
	 */
	private static final String EXTRA = "com.ValraDex.SouratAlBaqara.extra.";
	private static final String BROADCAST = "com.ValraDex.SouratAlBaqara.FileDownloader.broadcast.";
	private static final long PROGRESS_INTERVAL = 500;

	/**
	 * A single thread, so requests run strictly in the order they arrive.
	 */
	private final ExecutorService executor = Executors.newSingleThreadExecutor();
	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Requests not yet finished; used on the main thread only.
	 */
	private final List<Download> downloads = new ArrayList<>();
	/**
	 * Latest start id: stopSelf(lastStartId) only stops the service when no start command has come
	 * in after it.
	 */
	private int lastStartId;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		lastStartId = startId;
		if ("com.ValraDex.SouratAlBaqara.FileDownloader.action.CANCEL".equals(intent.getAction())) {
			String key = intent.getStringExtra(EXTRA + "FROM_URI");
			// Every queued or running download with this url is flagged; one that has not started
			// yet broadcasts CANCELLED without connecting.
			for (Download download : downloads) {
				if (download.key.equals(key))
					download.cancelled = true;
			}
			// Without this, a cancel with nothing queued would leave the service running.
			if (downloads.isEmpty())
				stopSelf(startId);
		} else {
			Download download = new Download(intent);
			downloads.add(download);
			executor.execute(download);
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		// Flags running and queued work; shutdown() lets the queued tasks still run, each seeing
		// its flag, but accepts no new ones.
		for (Download download : downloads)
			download.cancelled = true;
		executor.shutdown();
		super.onDestroy();
	}

	private class Download implements Runnable {
		final Intent request;
		final String key;
		volatile boolean cancelled;

		Download(Intent request) {
			this.request = request;
			key = request.getStringExtra(EXTRA + "FROM_URI");
		}

		@Override
		public void run() {
			if (cancelled) {
				send(broadcast("CANCELLED"));
			} else {
				String path = request.getStringExtra(EXTRA + "TO_PATH");
				File file = new File(path);
				send(broadcast("DOWNLOADING"));
				String error;
				try {
					error = download(file);
				} catch (IOException e) {
					error = e.toString();
				}
				// Checked after the transfer, so a cancel that stopped the copy loop early also
				// deletes the partial file.
				if (cancelled) {
					file.delete();
					send(broadcast("CANCELLED"));
				} else if (error == null) {
					send(broadcast("DOWNLOADED"));
				} else {
					file.delete();
					send(broadcast("ERROR").putExtra(EXTRA + "ERROR_MESSAGE", error));
				}
			}
			// The list is touched only on the main thread, so the removal is posted there.
			handler.post(new Runnable() {
				@Override
				public void run() {
					downloads.remove(Download.this);
					if (downloads.isEmpty())
						stopSelf(lastStartId);
				}
			});
		}

		/**
		 * Copies the response body into file. Returns an error message for a refused response,
		 * null otherwise; stops early when cancelled.
		 */
		private String download(File file) throws IOException {
			HttpURLConnection connection = (HttpURLConnection) new URL(key).openConnection();
			try {
				String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
				if (accept != null)
					connection.setRequestProperty("Accept", accept);
				int code = connection.getResponseCode();
				if (code != HttpURLConnection.HTTP_OK)
					return getString(R.string.error_http_status, code, connection.getResponseMessage());
				String type = connection.getContentType();
				ArrayList<String> refused = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
				if (type != null && refused != null) {
					// Drops parameters and case, so "text/html; charset=UTF-8" compares as
					// "text/html".
					type = type.split(";")[0].trim().toLowerCase(Locale.US);
					if (refused.contains(type))
						return getString(R.string.error_unacceptable_content_type, type);
				}
				// getContentLength gives -1 when the length is unknown, so a TOTAL_BYTES of 0
				// means an unknown size.
				long total = Math.max(0, connection.getContentLength());
				long done = 0;
				long lastProgress = System.currentTimeMillis();
				try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
					byte[] buffer = new byte[16384];
					int count;
					// The cancelled check comes first, so a cancel stops the copy before the next
					// read; try-with-resources then closes both streams.
					while (!cancelled && (count = in.read(buffer)) > 0) {
						out.write(buffer, 0, count);
						done += count;
						long now = System.currentTimeMillis();
						// With the 500 ms interval, a download taking 2 s sends about four
						// PROGRESS broadcasts, however many 16 KiB reads it takes.
						if (now - lastProgress >= PROGRESS_INTERVAL) {
							lastProgress = now;
							send(broadcast("PROGRESS")
									.putExtra(EXTRA + "PROGRESS_BYTES", done)
									.putExtra(EXTRA + "TOTAL_BYTES", total));
						}
					}
				}
				return null;
			} finally {
				connection.disconnect();
			}
		}

		/**
		 * Builds a broadcast named BROADCAST + stage, e.g. ending in "DOWNLOADED", copying the
		 * request's identifying extras so receivers can match it to their request.
		 */
		private Intent broadcast(String name) {
			Intent intent = new Intent(BROADCAST + name);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA + "FROM_URI", key);
			intent.putExtra(EXTRA + "TO_PATH", request.getStringExtra(EXTRA + "TO_PATH"));
			intent.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
			intent.putExtra(EXTRA + "AUTOPLAY", request.getBooleanExtra(EXTRA + "AUTOPLAY", false));
			PendingIntent autoplayIntent = request.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT");
			intent.putExtra(EXTRA + "AUTOPLAY_INTENT", autoplayIntent);
			intent.putExtra(EXTRA + "TIMESTAMP", request.getLongExtra(EXTRA + "TIMESTAMP", 0));
			return intent;
		}

		private void send(Intent intent) {
			LocalBroadcastManager.getInstance(FileDownloader.this).sendBroadcast(intent);
		}
	}
}
