/*
 * Every manager is reached through names built from the screen's name. The action is
 * "<package>.<screen>.PlaylistManager.action.<NAME>", the class is "<screen>_PlaylistManager", and
 * the FILENAME extra is "<screen>_playlist.json". run() hands one intent to a freshly created
 * manager and then collects the LocalBroadcastManager broadcasts that match that screen's prefix.
 * Each broadcast is reduced to "ACTION STATUS". Playlist state passes between calls only through
 * each manager's static current playlist, which setCurrent and current reach by a switch. Each
 * test gets its own server on port 8089 serving FEED, and onFeedRequest lets a test act at the
 * moment a manager asks for the feed.
 */
package com.ValraDex.SouratAlBaqara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runs the five playlist managers with the intents the screens send, and reads their local
 * broadcasts. The podcast feed of the sample arrays is served on 127.0.0.1:8089.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * The activity simple names. The manager class, action prefix, file name and resource arrays
	 * are all derived from them.
	 */
	private static final String[] SCREENS = {"Audio61698", "Audio61700", "Audio61825", "Audio61827", "Audio61829"};
	/**
	 * Extras share one prefix for every manager, while actions and broadcasts carry the screen
	 * name (see prefix).
	 */
	private static final String EXTRA = "com.ValraDex.SouratAlBaqara.PlaylistManager.extra.";
	/**
	 * One day in milliseconds (24 × 3600 × 1000), used as MAX_AGE_MILLISECS for loads that must
	 * succeed.
	 */
	private static final long DAY = 86400000L;
	/**
	 * Three items, one of them an image enclosure. The expand test expects only the two audio
	 * items to become tracks, with the CDATA description kept as literal markup.
	 */
	private static final String FEED = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><rss version=\"2.0\"><channel>"
		+ "<title>Recitation podcast</title><description>All episodes</description>"
		+ "<item><title>Verses 11 to 15</title><description>First episode</description>"
		+ "<enclosure url=\"http://127.0.0.1:8089/ep1.mp3\" length=\"10\" type=\"audio/mpeg\"/></item>"
		+ "<item><title>Cover</title><enclosure url=\"http://127.0.0.1:8089/cover.jpg\" length=\"10\" type=\"image/jpeg\"/></item>"
		+ "<item><title>Verses 16 to 20</title><description><![CDATA[Second <b>episode</b>]]></description>"
		+ "<enclosure url=\"http://127.0.0.1:8089/ep2.mp3\" length=\"10\" type=\"audio/mpeg\"/></item>"
		+ "</channel></rss>";

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Filled by receiver on the main looper, and cleared before each run or registration.
	 */
	private final List<Intent> received = new ArrayList<>();
	private HttpServer server;
	/** Run on the server thread when the feed is asked for. */
	private volatile Runnable onFeedRequest;

	@Before
	public void startServer() throws Exception {
		// Binds a fixed port. stopServer releases it after every test so the next @Before can bind
		// it again.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8089), 0);
		server.createContext("/podcast.xml", exchange -> {
			// onFeedRequest is volatile because the test thread writes it and the server's handler
			// thread reads it. The hook runs before the response is sent, so the requesting worker
			// is still waiting.
			if (onFeedRequest != null)
				onFeedRequest.run();
			byte[] body = FEED.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	/**
	 * Throws ClassNotFoundException for a screen without a manager, and ClassCastException if the
	 * class is not an IntentService.
	 */
	private static Class<? extends IntentService> manager(String screen) throws ClassNotFoundException {
		return Class.forName("com.ValraDex.SouratAlBaqara." + screen + "_PlaylistManager").asSubclass(IntentService.class);
	}

	/**
	 * For example "com.ValraDex.SouratAlBaqara.Audio61698.PlaylistManager.", which is followed by
	 * "action." or "broadcast.".
	 */
	private static String prefix(String screen) {
		return "com.ValraDex.SouratAlBaqara." + screen + ".PlaylistManager.";
	}

	private Intent intent(String screen, String action) throws ClassNotFoundException {
		// The explicit component delivers the intent to this manager whatever the action string
		// is.
		Intent intent = new Intent(prefix(screen) + "action." + action, null, app, manager(screen));
		intent.putExtra(EXTRA + "FILENAME", screen + "_playlist.json");
		return intent;
	}

	/** The EXPAND intent of a screen, after it has made the track-less playlist current. */
	private Intent expand(String screen) throws ClassNotFoundException {
		// The builder sets no tracks, only the id, the AUTOMATIC source and the owning activity's
		// class name. This is the empty playlist that the EXPAND then fills.
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(app);
		builder.id = screen + "/playlist_0";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.ownerClassName = "com.ValraDex.SouratAlBaqara." + screen;
		// Set before the intent is built, so the cancel tests can check with assertSame that this
		// same instance is still current afterwards.
		setCurrent(screen, builder.build());
		Intent intent = intent(screen, "EXPAND");
		// Each resource id is looked up by name, for example R.array.Audio61698_track_files.
		intent.putExtra(EXTRA + "FILES_RES_ID", array(screen, "files"));
		intent.putExtra(EXTRA + "TITLES_RES_ID", array(screen, "titles"));
		intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array(screen, "descriptions"));
		intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", array(screen, "types"));
		// With this extra, the expand test expects PLAYLIST_SAVED to follow PLAYLIST_EXPANDED.
		intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
		return intent;
	}

	private Intent load(String screen, long maxAge) throws ClassNotFoundException {
		Intent intent = intent(screen, "LOAD");
		intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
		return intent;
	}

	/**
	 * getIdentifier returns 0 when no array of that name exists.
	 */
	private int array(String screen, String name) {
		return app.getResources().getIdentifier(screen + "_track_" + name, "array", app.getPackageName());
	}

	/**
	 * The Audio61825 manager names its accessors setLoadedPlaylist and getLoadedPlaylist. The
	 * default branch covers Audio61829 and any other name.
	 */
	private static void setCurrent(String screen, Playlist playlist) {
		switch (screen) {
			case "Audio61698": Audio61698_PlaylistManager.setCurrentPlaylist(playlist); break;
			case "Audio61700": Audio61700_PlaylistManager.setCurrentPlaylist(playlist); break;
			case "Audio61825": Audio61825_PlaylistManager.setLoadedPlaylist(playlist); break;
			case "Audio61827": Audio61827_PlaylistManager.setCurrentPlaylist(playlist); break;
			default: Audio61829_PlaylistManager.setCurrentPlaylist(playlist); break;
		}
	}

	private static Playlist current(String screen) {
		switch (screen) {
			case "Audio61698": return Audio61698_PlaylistManager.getCurrentPlaylist();
			case "Audio61700": return Audio61700_PlaylistManager.getCurrentPlaylist();
			case "Audio61825": return Audio61825_PlaylistManager.getLoadedPlaylist();
			case "Audio61827": return Audio61827_PlaylistManager.getCurrentPlaylist();
			default: return Audio61829_PlaylistManager.getCurrentPlaylist();
		}
	}

	/**
	 * Registered only while a manager runs, so broadcasts outside those windows are never
	 * recorded.
	 */
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			received.add(intent);
		}
	};

	/** Creates the manager, lets it handle the intent, and returns "ACTION STATUS" of each broadcast. */
	private List<String> run(Intent intent) throws ClassNotFoundException {
		// Splitting "com.ValraDex.SouratAlBaqara.Audio61698.PlaylistManager.action.LOAD" on dots
		// gives "Audio61698" at index 3. This only holds while the package has three segments.
		String screen = intent.getAction().split("\\.")[3];
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
			filter.addAction(prefix(screen) + "broadcast." + action);
		// An intent matches only if all of its categories are in the filter, so adding DEFAULT
		// lets broadcasts that carry it through; broadcasts with no category match anyway.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(app);
		broadcasts.registerReceiver(receiver, filter);
		received.clear();
		// handleIntent runs onHandleIntent synchronously on the test thread.
		IntentServiceController<? extends IntentService> controller = Robolectric.buildIntentService(manager(screen), intent).create();
		controller.handleIntent();
		// LocalBroadcastManager delivers through a main-looper handler, so idling delivers every
		// pending broadcast before the receiver is unregistered.
		shadowOf(Looper.getMainLooper()).idle();
		broadcasts.unregisterReceiver(receiver);
		List<String> result = new ArrayList<>();
		for (Intent i : received) {
			String status = i.getStringExtra(EXTRA + "STATUS");
			// A "…broadcast.PLAYLIST_NOT_LOADED" broadcast with STATUS "STALE" becomes
			// "PLAYLIST_NOT_LOADED STALE". A broadcast without STATUS gives the action alone.
			result.add(i.getAction().substring(prefix(screen).length() + "broadcast.".length()) + (status != null ? " " + status : ""));
		}
		return result;
	}

	/**
	 * The STATUS of every recorded broadcast in order, with null where a broadcast has none. Used
	 * when a test filters the broadcasts itself.
	 */
	private List<String> statuses() {
		List<String> statuses = new ArrayList<>();
		for (Intent i : received)
			statuses.add(i.getStringExtra(EXTRA + "STATUS"));
		return statuses;
	}

	@Test
	public void expandReadsTheArraysAndThePodcastFeedThenSaves() throws Exception {
		// Every track opened reports 3000 ms, so the service can start playing without real media.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		AudioService service = Robolectric.buildService(AudioService.class).create().get();
		// Before each expansion, a PLAY naming the playlist id is sent. The test then expects the
		// service to hold the very Playlist the manager made current, and to be playing it.
		for (String screen : SCREENS) {
			// A PLAY that waits for the playlist plays in the expanded one.
			service.onStartCommand(new Intent(service.getPlayAction()).putExtra("com.ValraDex.SouratAlBaqara.extra.PLAYLIST_ID", screen + "/playlist_0"), 0, 1);
			assertEquals(screen, Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), run(expand(screen)));
			Playlist playlist = current(screen);
			assertSame(playlist, service.getPlaylist());
			assertTrue(service.isPlaying());
			assertEquals(screen + "/playlist_0", playlist.id);
			assertEquals(screen, playlist.folder);
			AudioItem asset = playlist.getItem(0);
			assertTrue(asset.isAsset());
			assertEquals("verses_1_5.wav", asset.url);
			assertEquals("Verses 1 to 5", asset.title);
			assertTrue(playlist.getItem(1).isCacheable());
			assertTrue(playlist.getItem(2).type.isLive());
			// Audio61829 reads no feed and keeps only its three array tracks.
			if ("Audio61829".equals(screen)) {
				assertEquals(3, playlist.size());
				continue;
			}
			// The feed's two audio enclosures; the image enclosure is left out.
			assertEquals(5, playlist.size());
			AudioItem episode = playlist.getItem(4);
			assertEquals(TrackType.FILE, episode.type);
			assertEquals("http://127.0.0.1:8089/ep2.mp3", episode.url);
			assertEquals("Verses 16 to 20", episode.title);
			assertEquals("Second <b>episode</b>", episode.description);
			assertEquals("Verses 11 to 15", playlist.getItem(3).title);
		}
		service.onDestroy();
	}

	@Test
	public void loadOfASavedPlaylistIsFreshAndTheSamePlaylist() throws Exception {
		// The file for each screen comes from its own expand, which saves after expanding.
		for (String screen : SCREENS) {
			run(expand(screen));
			Playlist expanded = current(screen);
			assertEquals(screen, Arrays.asList("PLAYLIST_LOADED"), run(load(screen, DAY)));
			Playlist loaded = current(screen);
			// The reloaded playlist is a new object. It passes isSameAs and hasSameOrder but not
			// isEqualTo.
			assertTrue(loaded.isSameAs(expanded));
			assertFalse(loaded.isEqualTo(expanded));
			assertTrue(loaded.hasSameOrder(expanded));
			assertEquals(screen, loaded.folder);
			// A screen saves what it loaded; the stamp of the expansion goes along unchanged.
			loaded.setCurrentIndex(2);
			assertEquals(Arrays.asList("PLAYLIST_SAVED"), run(intent(screen, "SAVE")));
			run(load(screen, DAY));
			// After a save and reload, the timestamp is the expansion's own and the index set
			// before saving is kept.
			assertEquals(expanded.timestamp, current(screen).timestamp);
			assertEquals(2, current(screen).getCurrentIndex());
		}
	}

	@Test
	public void loadOfAnOldPlaylistIsStale() throws Exception {
		run(expand("Audio61698"));
		Playlist playlist = current("Audio61698");
		// 25 × 3600 × 1000 = 90,000,000 ms back, more than DAY. This LOAD carries no
		// MAX_AGE_MILLISECS extra, and it reports STALE.
		playlist.timestamp = System.currentTimeMillis() - 25 * 3600 * 1000L;
		run(intent("Audio61698", "SAVE"));
		Intent load = intent("Audio61698", "LOAD");
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE"), run(load));
		// The screens' own load intent accepts any age.
		assertEquals(Arrays.asList("PLAYLIST_LOADED"), run(Audio61698_PlaylistManager.createLoadIntent(app, "Audio61698_playlist.json")));
	}

	@Test
	public void loadOfAMissingFileIsNotFoundAndOfABrokenOneAnError() throws Exception {
		for (String screen : SCREENS) {
			// Each test starts with no saved file, so the first LOAD reports NOT_FOUND.
			assertEquals(screen, Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND"), run(load(screen, DAY)));
			try (OutputStream out = app.openFileOutput(screen + "_playlist.json", Context.MODE_PRIVATE)) {
				// A truncated JSON object: the file now exists but cannot be read, which gives
				// ERROR_LOADING instead of NOT_FOUND.
				out.write("{\"id\":".getBytes(StandardCharsets.UTF_8));
			}
			assertEquals(screen, Arrays.asList("PLAYLIST_NOT_LOADED ERROR_LOADING"), run(load(screen, DAY)));
		}
	}

	@Test
	public void expandCancelledBeforeItRunsIsReportedCancelledOnce() throws Exception {
		for (String screen : SCREENS) {
			Intent expand = expand(screen);
			Playlist before = current(screen);
			// The CANCEL reaches onStartCommand after create but before handleIntent processes the
			// EXPAND. Exactly one ERROR with CANCELLED_EXPANDING is expected, and the earlier
			// playlist stays current.
			IntentServiceController<? extends IntentService> controller = Robolectric.buildIntentService(manager(screen), expand).create();
			controller.get().onStartCommand(intent(screen, "CANCEL"), 0, 1);
			received.clear();
			IntentFilter filter = new IntentFilter(prefix(screen) + "broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
			controller.handleIntent();
			shadowOf(Looper.getMainLooper()).idle();
			LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
			assertEquals(screen, Arrays.asList("CANCELLED_EXPANDING"), statuses());
			assertSame(before, current(screen));
		}
	}

	@Test
	public void expandCancelledWhileTheFeedLoadsKeepsTheOldPlaylist() throws Exception {
		for (String screen : SCREENS) {
			// Audio61829 never requests the feed, so the hook would never fire.
			if ("Audio61829".equals(screen))
				continue;
			Intent expand = expand(screen);
			Playlist before = current(screen);
			final Intent cancel = intent(screen, "CANCEL");
			final IntentServiceController<? extends IntentService> controller = Robolectric.buildIntentService(manager(screen), expand).create();
			// As a screen's CANCEL arrives on the main thread while the worker expands.
			onFeedRequest = () -> controller.get().onStartCommand(cancel, 0, 2);
			// The hook is set above. While handleIntent's worker waits on the feed, the server
			// thread delivers the CANCEL, so cancellation lands in the middle of the expansion.
			received.clear();
			IntentFilter filter = new IntentFilter(prefix(screen) + "broadcast.ERROR");
			// Listening for PLAYLIST_EXPANDED too lets the single-status assertion prove that none
			// was sent.
			filter.addAction(prefix(screen) + "broadcast.PLAYLIST_EXPANDED");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
			controller.handleIntent();
			shadowOf(Looper.getMainLooper()).idle();
			LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
			onFeedRequest = null;
			assertEquals(screen, Arrays.asList("CANCELLED_EXPANDING"), statuses());
			assertSame(before, current(screen));
		}
	}

	@Test
	public void nextAndPreviousWrapOnlyWhenRepeatingAll() {
		// Built straight from Audio61829's arrays without a manager. It has three tracks, indices
		// 0 to 2.
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(app);
		builder.id = "Audio61829/playlist_4";
		Playlist playlist = builder.fromResources(app, R.array.Audio61829_track_files, R.array.Audio61829_track_titles,
			R.array.Audio61829_track_descriptions, R.array.Audio61829_track_types).build();
		// Under every mode, advancing from 1 goes to 2. Advancing again from the last track wraps
		// to 0, and previous from 0 wraps to 2, only under ALL_TRACKS; otherwise the index stays
		// at 2 and 0.
		for (Playlist.RepeatMode mode : Playlist.RepeatMode.values()) {
			playlist.repeatMode = mode;
			playlist.setCurrentIndex(1);
			playlist.advance(Playlist.AdvanceReason.MANUAL);
			assertEquals(2, playlist.getCurrentIndex());
			playlist.advance(Playlist.AdvanceReason.MANUAL);
			assertEquals(mode.name(), mode == Playlist.RepeatMode.ALL_TRACKS ? 0 : 2, playlist.getCurrentIndex());
			playlist.setCurrentIndex(0);
			playlist.previous();
			assertEquals(mode.name(), mode == Playlist.RepeatMode.ALL_TRACKS ? 2 : 0, playlist.getCurrentIndex());
		}
	}
}
