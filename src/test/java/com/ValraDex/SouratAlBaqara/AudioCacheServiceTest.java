/*
 * Drives AudioCacheService end to end. A local HttpServer serves a patterned body, two throttled
 * files and an HTML page, and a receiver collects every cache broadcast into received. await pumps
 * the started services and the main looper until a condition holds. Tests call the bound service
 * directly and then wait for the broadcast that marks a step done, while running and lastStartIds
 * emulate Android's service lifecycle between pumps. Each test binds the fixed port 8089 anew, so
 * tests must not run in parallel.
 */
package com.ValraDex.SouratAlBaqara;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.ValraDex.SouratAlBaqara.CacheItem.CacheState;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowService;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

/**
 * AudioCacheService as a caller uses it, with the services it starts run the way Android runs them
 * (one instance per class, destroyed after it stops itself) and files served from 127.0.0.1:8089.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	private static final String A = "com.ValraDex.SouratAlBaqara.";
	private static final String URL = "http://127.0.0.1:8089/Audio61698/verses_6_10.wav";
	private static final String SLOW = "http://127.0.0.1:8089/slow.wav";
	private static final String MEDIUM = "http://127.0.0.1:8089/medium.wav";
	/**
	 * setUp fills this with the low byte of each index, so any byte out of place in the downloaded
	 * copy fails assertArrayEquals.
	 */
	private static final byte[] BODY = new byte[50000];

	private HttpServer server;
	private ExecutorService serverThreads;
	private Application app;
	/**
	 * Services alive in this run, keyed by class name; later intents reuse the instance kept here,
	 * as Android reuses one instance per class.
	 */
	private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
	/**
	 * The start id last given to each service, compared with its stopSelf id to decide when the
	 * service may be destroyed.
	 */
	private final Map<String, Integer> lastStartIds = new HashMap<>();
	/**
	 * One counter across all services, like the system's start ids.
	 */
	private int startId;
	private final List<Intent> received = new ArrayList<>();
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			received.add(intent);
		}
	};
	/**
	 * Written on a server thread and read on the test thread, hence volatile.
	 */
	private volatile String acceptHeader;
	private AudioCacheService cache;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		for (int i = 0; i < BODY.length; i++)
			BODY[i] = (byte) i;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8089), 0);
		serverThreads = Executors.newCachedThreadPool();
		server.setExecutor(serverThreads);
		// Records the request's Accept header so a test can check what the downloader asked for.
		server.createContext("/Audio61698/verses_6_10.wav", exchange -> {
			acceptHeader = exchange.getRequestHeaders().getFirst("Accept");
			send(exchange, "audio/wav", BODY, 0);
		});
		server.createContext("/page", exchange -> send(exchange, "text/html; charset=utf-8", "<html></html>".getBytes(), 0));
		// 1 KB every 50 ms: 10 s, long enough to cancel mid-transfer, and 2 s.
		server.createContext("/slow.wav", exchange -> send(exchange, "audio/wav", new byte[200 * 1024], 50));
		server.createContext("/medium.wav", exchange -> send(exchange, "audio/wav", new byte[40 * 1024], 50));
		server.start();

		IntentFilter filter = new IntentFilter();
		for (String name : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED", "LOADED"})
			filter.addAction(A + "AudioCache.broadcast." + name);
		// The filter's default category still matches broadcasts that carry it.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
		cache = bindCacheService();
	}

	@After
	public void tearDown() {
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
		// Every service still in running is destroyed, so none carries over into the next test.
		for (ServiceController<? extends Service> controller : running.values())
			controller.destroy();
		if (server != null) {
			server.stop(0);
			// shutdownNow interrupts handlers still sleeping between slow chunks, and those
			// handlers then end quietly in send's catch.
			serverThreads.shutdownNow();
		}
	}

	/**
	 * Sends the body in 1024-byte chunks with a pause after each when chunkDelay is positive,
	 * otherwise in one write. Chunking requires a length that is a multiple of 1024, which every
	 * throttled body here has: 40 * 1024 bytes make 40 chunks, 2 s at 50 ms each.
	 */
	private static void send(HttpExchange exchange, String type, byte[] body, long chunkDelay) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		// The length is declared up front, so the client receives a Content-Length header.
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			int chunk = chunkDelay > 0 ? 1024 : body.length;
			for (int offset = 0; offset < body.length; offset += chunk) {
				out.write(body, offset, chunk);
				out.flush();
				if (chunkDelay > 0)
					Thread.sleep(chunkDelay);
			}
		} catch (InterruptedException | IOException e) {
			// The client went away (a cancelled download) or the server stopped.
		}
	}

	@SuppressWarnings("unchecked")
	private AudioCacheService bindCacheService() {
		ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
		running.put(AudioCacheService.class.getName(), controller);
		Intent intent = new Intent(app, AudioCacheService.class);
		// onBind is called directly and the weak reference is read at once; the controller kept in
		// running holds the service strongly.
		return ((ServiceBinder<AudioCacheService>) controller.get().onBind(intent)).service.get();
	}

	/**
	 * Delivers every intent started so far to its service, creating the service if it is not
	 * running, and destroys the services that stopped themselves with their last start id.
	 */
	private void runStartedServices() throws ClassNotFoundException {
		// Iterates over a copy because entries are removed inside the loop.
		for (Map.Entry<String, ServiceController<? extends Service>> entry : new ArrayList<>(running.entrySet())) {
			ShadowService shadow = shadowOf(entry.getValue().get());
			Integer last = lastStartIds.get(entry.getKey());
			// A service is destroyed only when it stopped itself with the newest start id it was
			// given, as stopSelf(int) behaves; a stop with an older id leaves it running for the
			// newer intent.
			if (shadow.isStoppedBySelf() && last != null && shadow.getStopSelfId() == last) {
				entry.getValue().destroy();
				running.remove(entry.getKey());
			}
		}
		Intent intent;
		// Each started intent goes to the running instance of its class, or to a new instance
		// built with it, as Android creates a service on its first start.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			String name = intent.getComponent().getClassName();
			ServiceController<? extends Service> controller = running.get(name);
			if (controller == null) {
				controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
				running.put(name, controller);
			}
			lastStartIds.put(name, ++startId);
			// withIntent sets the intent that onStartCommand receives, and the shared counter
			// supplies a fresh start id.
			controller.withIntent(intent).startCommand(0, startId);
		}
	}

	/**
	 * Runs started services and the main looper until done holds, for at most 10 s.
	 */
	private void await(BooleanSupplier done) throws Exception {
		// The 10 s deadline leaves ample room for the 2 s medium transfer.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			runStartedServices();
			// Idling the main looper delivers queued local broadcasts and posted callbacks before
			// done is checked.
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean())
				return;
			assertTrue("timed out", System.currentTimeMillis() < end);
			// The short sleep lets server and download threads progress between pumps.
			Thread.sleep(10);
		}
	}

	private Intent awaitBroadcast(String name) throws Exception {
		String action = A + "AudioCache.broadcast." + name;
		await(() -> find(action) != null);
		// find returns the first match in received, so a test clears received before waiting for a
		// repeat of an action.
		return find(action);
	}

	private Intent find(String action) {
		for (Intent intent : received) {
			if (intent.getAction().equals(action))
				return intent;
		}
		return null;
	}

	/**
	 * Starts a download and returns the cached file's path carried by the DOWNLOADED broadcast.
	 */
	private String download(String key) throws Exception {
		assertTrue(cache.downloadFile(key, false, false, null));
		return awaitBroadcast("DOWNLOADED").getStringExtra(A + "extra.TO_PATH");
	}

	private void activate(String filename) throws Exception {
		cache.setActiveFile(filename);
		// No file yet: the loader reports FILE_NOT_FOUND, which the service passes on as ERROR.
		awaitBroadcast("ERROR");
		// Clearing drops that ERROR, so later waits see only new broadcasts.
		received.clear();
	}

	/**
	 * Sends a command through startService as another component would, and it runs at the next
	 * await.
	 */
	private void startCacheService(String action, String extra, String value) {
		app.startService(new Intent(A + "AudioCache.action." + action).setClass(app, AudioCacheService.class)
				.putExtra(A + "extra." + extra, value));
	}

	@Test
	public void downloadsFileIntoCache() throws Exception {
		String path = download(URL);

		CacheItem item = cache.getCacheItem(URL);
		assertEquals(CacheState.DOWNLOADED, item.state);
		assertTrue(item.flagged);
		assertEquals(path, cache.getItemPath(URL));
		// The server handler recorded this header, so the assertion checks what the downloader
		// actually sent.
		assertEquals("audio/*", acceptHeader);
		assertArrayEquals(BODY, Files.readAllBytes(new File(path).toPath()));
	}

	@Test
	public void sameFileAgainIsAlreadyInCache() throws Exception {
		String path = download(URL);
		received.clear();

		// A download and play of a cached file plays it at once, with no download notification.
		Intent play = new Intent(A + "audio.action.PLAY").setClass(app, AudioService.class);
		assertTrue(cache.downloadFile(URL, false, true, PendingIntent.getService(app, 1, play, 0)));
		assertEquals(play.getAction(), shadowOf(app).getNextStartedService().getAction());
		assertNull("no second download", shadowOf(app).getNextStartedService());
		assertTrue(shadowOf(cache).isForegroundStopped());
		assertEquals(path, awaitBroadcast("ALREADY_IN_CACHE").getStringExtra(A + "extra.TO_PATH"));
		// A cache hit leaves the item READY, not DOWNLOADED as after a real download.
		assertEquals(CacheState.READY, cache.getCacheItem(URL).state);
	}

	@Test
	public void cancelsDownload() throws Exception {
		assertTrue(cache.downloadFile(SLOW, false, false, null));
		awaitBroadcast("DOWNLOADING");
		// The path is read while the transfer runs, because the partial file is what cancelling
		// must remove.
		String path = cache.getItemPath(SLOW);

		cache.cancelDownload(SLOW);
		await(() -> cache.getCacheItem(SLOW).state == CacheState.CANCELLED);
		assertFalse(new File(path).exists());
	}

	@Test
	public void deletesCachedFile() throws Exception {
		String path = download(URL);

		// DELETE arrives as a started command, so it runs during awaitBroadcast's pumping.
		startCacheService("DELETE", "FROM_URI", URL);
		assertEquals(path, awaitBroadcast("DELETED").getStringExtra(A + "extra.TO_PATH"));
		assertFalse(new File(path).exists());
		assertFalse(cache.getCacheItem(URL).flagged);
		// Deletion unflags the item and returns it to READY rather than removing it.
		assertEquals(CacheState.READY, cache.getCacheItem(URL).state);
	}

	@Test
	public void savesCacheAndLoadsItBack() throws Exception {
		// Activating save.dat first makes it the file the cache is saved to.
		activate("save.dat");
		String path = download(URL);
		// The last download ending saves the cache; a save asked for meanwhile would be dropped.
		awaitBroadcast("SAVED");
		// Index 42 is set after the automatic save, so only the explicit SAVE_CACHE below can
		// carry it to disk.
		cache.setItemIndex(URL, 42);
		received.clear();
		startCacheService("SAVE_CACHE", "FILENAME", "save.dat");
		awaitBroadcast("SAVED");
		assertTrue(app.getFileStreamPath("save.dat").exists());

		// A new process: the service starts with nothing in memory and reads the file.
		running.remove(AudioCacheService.class.getName()).destroy();
		AudioCacheService.registerCache("save.dat", null);
		received.clear();
		cache = bindCacheService();
		cache.setActiveFile("save.dat");
		awaitBroadcast("LOADED");
		CacheItem item = cache.getCacheItem(URL);
		assertTrue(item.flagged);
		assertEquals(CacheState.DOWNLOADED, item.state);
		assertEquals(path, item.path);
		// Index 42 being present proves that the explicit save reached the file.
		assertEquals(42, item.index);
	}

	@Test
	public void switchesActiveFileAndMergesOldOne() throws Exception {
		activate("Audio61698_cache.dat");
		download(URL);
		received.clear();

		// As a screen connects: the shared file becomes active (the old one is saved on the way),
		// then the old file is merged in and deleted.
		cache.setActiveFile("audio_cache.dat");
		// The broadcast names the file that was left, showing that the old active file was written
		// before the switch.
		assertEquals("Audio61698_cache.dat", awaitBroadcast("SAVED").getStringExtra(A + "extra.FILENAME"));
		awaitBroadcast("ERROR");
		assertTrue(app.getFileStreamPath("Audio61698_cache.dat").exists());
		// After the switch the item is gone from memory until the merge reads it back.
		assertFalse(cache.hasItem(URL));
		cache.mergeAndDeleteCache("Audio61698_cache.dat");
		awaitBroadcast("LOADED");
		assertTrue(cache.getCacheItem(URL).flagged);
		// The merged file is deleted after LOADED, so its removal is awaited separately.
		await(() -> !app.getFileStreamPath("Audio61698_cache.dat").exists());
		assertTrue(new File(cache.getItemPath(URL)).exists());

		// The merged file is remembered as gone and not asked for again.
		cache.mergeAndDeleteCache("Audio61698_cache.dat");
		// No service was started, so the second merge request was not queued.
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void refusedMimeTypeIsAnError() throws Exception {
		String page = "http://127.0.0.1:8089/page";
		assertTrue(cache.downloadFile(page, false, false, null));
		awaitBroadcast("ERROR");
		assertEquals(CacheState.ERROR, cache.getCacheItem(page).state);
		// The refused body leaves no file behind at the item's path.
		assertFalse(new File(cache.getItemPath(page)).exists());
	}

	@Test
	public void downloadForAnotherFileIsRecordedThere() throws Exception {
		activate("first.dat");
		assertTrue(cache.downloadFile(MEDIUM, false, false, null));
		awaitBroadcast("DOWNLOADING");
		activate("second.dat");

		// The download ends for first.dat: the updater writes it into that file.
		String path = awaitBroadcast("DOWNLOADED").getStringExtra(A + "extra.TO_PATH");
		// The finished download did not enter second.dat, which is now active.
		assertFalse(cache.hasItem(MEDIUM));
		// Switching back to first.dat reads what the updater wrote there.
		AudioCacheService.registerCache("first.dat", null);
		cache.setActiveFile("first.dat");
		awaitBroadcast("LOADED");
		assertTrue(cache.getCacheItem(MEDIUM).flagged);
		assertEquals(path, cache.getItemPath(MEDIUM));
		assertTrue(new File(path).exists());
	}

	@Test
	public void oldestItemBeyondCapacityIsDroppedWithItsFile() throws Exception {
		String path = download(URL);
		// Adding as many new keys as the default size pushes the older download past capacity.
		for (int i = 0; i < AudioCacheService.getDefaultCacheSize(); i++)
			cache.setItemIndex("key" + i, 0);

		// Eviction deletes the file as well and reports it with a DELETED broadcast.
		assertEquals(path, awaitBroadcast("DELETED").getStringExtra(A + "extra.TO_PATH"));
		assertFalse(cache.hasItem(URL));
		assertFalse(new File(path).exists());
	}
}
