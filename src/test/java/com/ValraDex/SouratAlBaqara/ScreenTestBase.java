/*
 * The static helpers are shared with LaunchScreens: the server, the service bindings, runServices
 * and the row readers. Nothing the screen starts runs until runServices drains Robolectric's
 * started-service queue. For each test, setUp starts the server, binds the shared AudioService and
 * AudioCacheService, fakes external storage and the tag reader, and only then opens the screen.
 * Every user action (tap, click, clickMenu, contextMenu) ends with run(). run() drains the started
 * services and adds their intents to started, which startedServices reports and clears. Static
 * state is reset so each test begins as a new process: episodes in startServer, and the cache
 * registry and DataSource in tearDown.
 */
package com.ValraDex.SouratAlBaqara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileDescriptor;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The jobs of an audio screen, run through the screen as the app joins it: the real AudioService
 * and AudioCacheService bound, the services the screen starts run, the sample tracks' server on
 * 127.0.0.1:8089. A subclass names the screen and what differs: whether its playlist holds the
 * podcast feed, and whether its track info shows the tags read from the file.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenTestBase {
	/**
	 * Prefix of the app's action names, as in P + "audio.action.STOP".
	 */
	static final String P = "com.ValraDex.SouratAlBaqara.";
	/**
	 * The arguments are first verse, last verse and episode number. Episode i covers verses 6+5i
	 * to 10+5i, so i=1 gives "Verses 11 to 15" at ep1.mp3.
	 */
	static final String EPISODE = "<item><title>Verses %d to %d</title><description>Episode</description>"
		+ "<enclosure url=\"http://127.0.0.1:8089/ep%d.mp3\" length=\"10\" type=\"audio/mpeg\"/></item>";
	/** The podcast feed served; a test may add episodes. */
	static volatile int episodes = 2;

	private final Class<? extends Activity> screenClass;
	/**
	 * True when the screen's playlist also lists the feed's episodes after its three array tracks.
	 */
	private final boolean expandable;
	/**
	 * True when the track info dialog shows the artist tag; otherwise that field is hidden and
	 * read as null.
	 */
	private final boolean showsTags;
	private final String name;
	private final String remoteFile;
	/**
	 * Intents run by run() that startedServices has not yet drained.
	 */
	private final List<Intent> started = new ArrayList<>();
	private HttpServer server;
	protected AudioService service;
	protected AudioCacheService cache;
	protected ActivityController<? extends Activity> controller;
	protected Activity screen;

	protected ScreenTestBase(Class<? extends Activity> screenClass, boolean expandable, boolean showsTags) {
		this.screenClass = screenClass;
		this.expandable = expandable;
		this.showsTags = showsTags;
		this.name = screenClass.getSimpleName();
		this.remoteFile = "http://127.0.0.1:8089/" + name + "/verses_6_10.wav";
	}

	// ---- shared with LaunchScreens ----

	/** Serves the podcast feed, the remote tracks (the asset's sound) and the stream's status page. */
	static HttpServer startServer() throws Exception {
		// Reset here so a test that raised the count (refresh) does not change the next test's
		// feed.
		episodes = 2;
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8089), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			byte[] body;
			int code = 200;
			// Besides the feed, /7.html returns the live stream's status page. Any path ending in
			// /verses_6_10.wav returns that screen's asset verses_1_5.wav, read from
			// src/main/assets relative to the working directory. Every other path gets 404 with an
			// empty body.
			if (path.equals("/podcast.xml")) {
				StringBuilder feed = new StringBuilder("<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Recitation podcast</title>");
				// With the default of 2, this writes episodes 1 and 2.
				for (int i = 1; i <= episodes; i++)
					feed.append(String.format(EPISODE, 6 + 5 * i, 10 + 5 * i, i));
				body = feed.append("</channel></rss>").toString().getBytes(StandardCharsets.UTF_8);
			}
			else if (path.equals("/7.html"))
				body = "<html><body>3,1,7,100,5,128,Al-Baqara live</body></html>".getBytes(StandardCharsets.UTF_8);
			else if (path.endsWith("/verses_6_10.wav"))
				body = Files.readAllBytes(Paths.get("src/main/assets", path.replace("verses_6_10", "verses_1_5")));
			else {
				code = 404;
				body = new byte[0];
			}
			exchange.sendResponseHeaders(code, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		return server;
	}

	/** Creates the AudioService the screens bind to; every track it opens lasts 3 s. */
	static AudioService bindAudioService() {
		Application app = RuntimeEnvironment.getApplication();
		// With every source reporting 3000 ms, the total time shown is "0:03".
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		AudioService service = Robolectric.buildService(AudioService.class).create().get();
		// The screens' bind to AudioService gets this instance's binder, so the test and the
		// screen drive the same object.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(new Intent()));
		return service;
	}

	/** Creates the AudioCacheService the screens bind to, with no cache in memory as in a new process. */
	static AudioCacheService bindCacheService() {
		Application app = RuntimeEnvironment.getApplication();
		// Registering null under the cache file name drops any cache an earlier test held in
		// memory.
		AudioCacheService.registerCache("audio_cache.dat", null);
		AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
		Intent intent = new Intent(app, AudioCacheService.class);
		// Keyed by the intent so the screen's bind with an intent for AudioCacheService reaches
		// this instance.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), cache.onBind(intent));
		return cache;
	}

	/**
	 * Runs the services started so far, and those they lead to: the AudioService's commands, the
	 * FileDownloader's requests, and each IntentService (playlist managers, SetRingtoneService).
	 * Returns the intents run.
	 */
	static List<Intent> runServices(AudioService service) {
		Application app = RuntimeEnvironment.getApplication();
		List<Intent> run = new ArrayList<>();
		// Idling first lets work posted to the main looper start its services before the queue is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		// Pops one started service at a time and idles after each one. Services started as a
		// result join the queue, and the loop ends when the queue is empty.
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; shadowOf(Looper.getMainLooper()).idle()) {
			run.add(intent);
			String cls = intent.getComponent().getClassName();
			// run.size() gives each command a distinct, increasing start id. Each FileDownloader
			// request gets a new instance, and its download may go on on its own thread.
			if (cls.equals(AudioService.class.getName()))
				service.onStartCommand(intent, 0, run.size());
			else if (cls.equals(FileDownloader.class.getName()))
				Robolectric.buildService(FileDownloader.class, intent).create().startCommand(0, run.size());
			else {
				// Each IntentService is created, handles its intent synchronously and is
				// destroyed. Other classes are recorded but not run, and a class that does not
				// exist fails the test.
				try {
					Class<?> c = Class.forName(cls);
					if (IntentService.class.isAssignableFrom(c))
						Robolectric.buildIntentService(c.asSubclass(IntentService.class), intent).create().handleIntent().destroy();
				}
				catch (ClassNotFoundException e) {
					throw new AssertionError(e);
				}
			}
		}
		return run;
	}

	/** Lays the screen out on its window, the display's size. */
	static void layout(Activity screen) {
		DisplayMetrics display = screen.getResources().getDisplayMetrics();
		View decor = screen.getWindow().getDecorView();
		// EXACTLY pins the decor to the display. Under w360dp-h640dp-xhdpi (density 2) that is 720
		// × 1280 px.
		decor.measure(View.MeasureSpec.makeMeasureSpec(display.widthPixels, View.MeasureSpec.EXACTLY),
			View.MeasureSpec.makeMeasureSpec(display.heightPixels, View.MeasureSpec.EXACTLY));
		decor.layout(0, 0, display.widthPixels, display.heightPixels);
	}

	/** The row at the position, scrolled into view as the user would. */
	static View row(Activity screen, int position) {
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		// scrollToPosition only records the target. The next layout binds the row, without which
		// findViewHolderForAdapterPosition returns null for a row that is off screen.
		list.scrollToPosition(position);
		layout(screen);
		return list.findViewHolderForAdapterPosition(position).itemView;
	}

	/** The titles the track list shows, from the top row to the last; the list is left at the top. */
	static List<String> rows(Activity screen) {
		List<String> rows = new ArrayList<>();
		// Rows are brought into view one at a time, so a list taller than the window still reports
		// every title.
		for (int i = 0; i < ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount(); i++)
			rows.add(((TextView) row(screen, i).findViewById(R.id.track_row_title)).getText().toString());
		// Returns the list to the top, as the javadoc promises.
		row(screen, 0);
		return rows;
	}

	// ---- per test ----

	@Before
	public void setUp() throws Exception {
		// The server runs before the screen opens, so its first feed fetch and any stream request
		// find it.
		server = startServer();
		service = bindAudioService();
		cache = bindCacheService();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Every file descriptor (the assets) is one data source for the tag reader.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(new FileDescriptor(), 0, 0), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Reciter");
		// Remote tracks are keyed by their URL.
		ShadowMediaMetadataRetriever.addMetadata(remoteFile, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Reciter");
		open();
	}

	@After
	public void tearDown() {
		// LocalBroadcastManager outlives the test: a screen left started would hear the next test.
		if (controller != null)
			controller.pause().stop().destroy();
		if (service != null)
			service.onDestroy();
		if (cache != null)
			cache.onDestroy();
		// The cache maps are static: the next test starts without this one's, as in a new process.
		AudioCacheService.registerCache("audio_cache.dat", null);
		if (server != null)
			server.stop(0);
		// DataSource keeps its transform statically, so it is cleared for the next test.
		DataSource.reset();
	}

	/** Starts the screen as the launcher does and runs what it starts. */
	protected void open() {
		// An explicit class combined with MAIN/LAUNCHER copies the intent a launcher sends.
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(RuntimeEnvironment.getApplication(), screenClass);
		controller = Robolectric.buildActivity(screenClass, launch).setup();
		screen = controller.get();
		// Runs what the screen started while being created, such as its playlist manager.
		run();
	}

	protected void run() {
		// Appends instead of replacing, so startedServices sees everything since it last drained
		// the list.
		started.addAll(runServices(service));
	}

	/** The services started since the last call, as "class action". */
	protected List<String> startedServices() {
		List<String> names = new ArrayList<>();
		// For an app-package class, getShortClassName gives ".SetRingtoneService", and removing
		// the dot gives "SetRingtoneService". A null action prints as "null".
		for (Intent i : started)
			names.add(i.getComponent().getShortClassName().replace(".", "") + " " + i.getAction());
		started.clear();
		return names;
	}

	protected static String latestToast() {
		// Toasts posted to the main looper are shown only after this idle.
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowToast.getTextOfLatestToast();
	}

	protected String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	protected boolean visible(int id) {
		return screen.findViewById(id).getVisibility() == View.VISIBLE;
	}

	protected View row(int position) {
		return row(screen, position);
	}

	protected void tap(int position) {
		row(position).performClick();
		run();
	}

	protected void click(int id) {
		screen.findViewById(id).performClick();
		run();
	}

	/** The options menu as the screen makes and prepares it. */
	protected Menu menu() {
		// A fresh menu on every call, so checked() reflects the screen's onPrepareOptionsMenu at
		// that moment.
		Menu menu = new MenuBuilder(screen);
		screen.onCreateOptionsMenu(menu);
		screen.onPrepareOptionsMenu(menu);
		return menu;
	}

	protected boolean checked(int id) {
		return menu().findItem(id).isChecked();
	}

	protected void clickMenu(int id) {
		MenuItem item = menu().findItem(id);
		assertNotNull(item);
		// Goes through the activity's options-panel path, as a real menu tap does.
		screen.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
		run();
	}

	/** Chooses the item of the group in the row's context menu; false when the menu has none. */
	protected boolean contextMenu(int group, int position) {
		// The menu the row itself builds. The first item of the group is chosen, and the group
		// numbers are the ones the screen uses.
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		row(position).createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getGroupId() == group) {
				screen.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, menu.getItem(i));
				run();
				return true;
			}
		}
		// For example, no cache group on Audio61825 and no ringtone group without a phone.
		return false;
	}

	/** The texts the track info dialog of the row shows: title, artist, stream status, description. */
	protected List<String> trackInfo(int position) throws InterruptedException {
		// Cleared so getLatestDialog returns only dialogs opened by this call.
		ShadowDialog.reset();
		assertTrue(contextMenu(6, position));
		Dialog dialog = null;
		// Waits up to 500 × 10 ms = 5 s for a dialog containing title_text. The info is gathered
		// off the main thread, and a dialog without that view keeps the loop going.
		for (int i = 0; i < 500 && (dialog == null || dialog.findViewById(R.id.title_text) == null); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
			dialog = ShadowDialog.getLatestDialog();
		}
		assertTrue(dialog.isShowing());
		List<String> texts = new ArrayList<>();
		for (int id : new int[] {R.id.title_text, R.id.artist_text, R.id.shoutcast_text, R.id.description_text}) {
			TextView view = (TextView) dialog.findViewById(id);
			// A hidden field gives null, which is what the tests' null entries mean.
			texts.add(view.getVisibility() == View.VISIBLE ? view.getText().toString() : null);
		}
		dialog.dismiss();
		// Android prepares a managed dialog on each showDialog, Robolectric only when it creates it.
		screen.removeDialog(2);
		return texts;
	}

	protected String sharedText() {
		// getNextStartedActivity pops the intent. A chooser is unwrapped to the SEND intent it
		// carries.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		if (Intent.ACTION_CHOOSER.equals(intent.getAction()))
			intent = intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, intent.getAction());
		return intent.getStringExtra(Intent.EXTRA_TEXT);
	}

	private List<String> expectedRows() {
		// The three array tracks. An expandable screen adds one row per served episode, so 2
		// episodes add "Verses 11 to 15" and "Verses 16 to 20".
		List<String> rows = new ArrayList<>(Arrays.asList("Verses 1 to 5", "Verses 6 to 10", "Live recitation"));
		for (int i = 1; expandable && i <= episodes; i++)
			rows.add("Verses " + (6 + 5 * i) + " to " + (10 + 5 * i));
		return rows;
	}

	// ---- the jobs ----

	@Test
	public void opensWithItsTracks() {
		// Looks up the string resource named "<screen>_activity_title".
		int title = screen.getResources().getIdentifier(name + "_activity_title", "string", screen.getPackageName());
		assertEquals(screen.getString(title), screen.getTitle().toString());
		assertEquals(expectedRows(), rows(screen));
		assertEquals(screen.getString(R.string.no_track), text(R.id.track_title));
		assertTrue(visible(R.id.play));
		assertFalse(visible(R.id.pause));
	}

	@Test
	public void bindsTheCacheServiceOnTheSharedCacheFileAndUnbindsOnStop() {
		// What the cache service records goes into audio_cache.dat, the file the screen made active.
		cache.setItemIndex(remoteFile, 7);
		// The record goes through the bound instance and is then read back from the registry under
		// the file name.
		assertEquals(7, AudioCacheService.getCache("audio_cache.dat").getItem(remoteFile).index);
		controller.pause().stop().destroy();
		// Nulled so tearDown does not destroy the screen a second time.
		controller = null;
		// Handles what the teardown started before checking that no bound connections remain.
		run();
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().isEmpty());
	}

	@Test
	public void tappingARowPlaysItAndTheControlsFollow() {
		tap(1);
		assertTrue(service.isPlaying());
		assertEquals(1, service.getPlaylist().getCurrentIndex());
		assertEquals("Verses 6 to 10", text(R.id.track_title));
		SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
		assertEquals(3000, seekBar.getMax());
		assertEquals("0:03", text(R.id.time_total));
		assertEquals("0:00", text(R.id.time_current));
		assertTrue(visible(R.id.pause));
		assertFalse(visible(R.id.play));
		assertEquals(View.VISIBLE, row(1).findViewById(R.id.current_track_mark).getVisibility());

		// Calls the listener as a user drag (fromUser true). 2000 ms must reach the service as 2 s
		// and show "0:02".
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, service.getPosition() / 1000);
		assertEquals("0:02", text(R.id.time_current));

		click(R.id.pause);
		assertTrue(service.isPaused());
		assertTrue(visible(R.id.play));
		assertFalse(visible(R.id.pause));
		click(R.id.play);
		assertTrue(service.isPlaying());
		// Resuming keeps the position seeked to while paused.
		assertEquals(2, service.getPosition() / 1000);
		assertTrue(visible(R.id.pause));

		// Next moves from row 1 to row 2, the live stream.
		click(R.id.next);
		assertEquals("Live recitation", text(R.id.track_title));
		assertEquals(2, service.getPlaylist().getCurrentIndex());
		click(R.id.prev);
		assertEquals("Verses 6 to 10", text(R.id.track_title));
		assertTrue(service.isPlaying());
	}

	@Test
	public void shuffleAndRepeatSwitchAndKeepTheirMode() {
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", latestToast());
		assertTrue(checked(R.id.shuffle_mode_on));
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
		// Each switch to shuffle reorders the list; the row tapped plays the track it shows.
		for (int i = 0; i < 4; i++, clickMenu(R.id.shuffle_mode_on)) {
			// Reads the order on every pass, because each time shuffle is selected again the rows
			// are reordered. The clickMenu in the loop's update step does this four times.
			tap(rows(screen).indexOf("Verses 1 to 5"));
			assertEquals("Verses 1 to 5", text(R.id.track_title));
		}
		// From the mode the screen opens with, two taps cycle through the current track and then
		// all tracks.
		click(R.id.indicator_repeat);
		assertEquals("Repeating the current track", latestToast());
		click(R.id.indicator_repeat);
		assertEquals("Repeating all tracks", latestToast());
		assertTrue(checked(R.id.repeat_mode_all));
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());

		clickMenu(R.id.shuffle_mode_off);
		clickMenu(R.id.repeat_mode_single);
		assertTrue(checked(R.id.shuffle_mode_off));
		assertTrue(checked(R.id.repeat_mode_single));
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());

		// A new start of the screen keeps the modes: the repeat indicator goes on from ONE_TRACK.
		controller.pause().stop().destroy();
		// Handles what the destroyed screen started. The reopened screen binds the same
		// AudioService instance.
		run();
		open();
		assertTrue(checked(R.id.shuffle_mode_off));
		assertTrue(checked(R.id.repeat_mode_single));
		// One tap from ONE_TRACK goes to ALL_TRACKS, the same step as in the cycle above.
		click(R.id.indicator_repeat);
		assertEquals("Repeating all tracks", latestToast());
	}

	@Test
	public void trackInfoOfAnAssetARemoteFileAndALiveStream() throws Exception {
		// Screens that show no tags hide the artist view, so its entry is null.
		String tag = showsTags ? "Reciter" : null;
		assertEquals(Arrays.asList("Verses 1 to 5", tag, null, "Recited from the recordings inside the app."), trackInfo(0));
		assertEquals(Arrays.asList("Verses 6 to 10", tag, null, "Downloaded from the recitation server."), trackInfo(1));
		String nl = System.lineSeparator();
		// The live row's title gets the stream title from /7.html, and the status lines come from
		// the same page.
		assertEquals(Arrays.asList("Live recitation" + nl + nl + "Al-Baqara live", null,
			String.join(nl, "Server is online", "Listeners: 3 of 5 unique", "Peak listeners: 7", "Max listeners: 100", "Bitrate: 128 kbps"),
			"The live stream of the recitation server."), trackInfo(2));
		// Turned while the asset's tags are read: the progress dialog comes back before an
		// expandable playlist has loaded again, and the fetch ends as the asset cannot be found
		// without it: the dialog closes or the info dialog follows. Robolectric keeps no managed
		// dialogs, so the test shows it again as Android does.
		ShadowPausedAsyncTask.overrideExecutor(task -> { });
		// The executor installed above drops every task, so the tag reading never finishes. The
		// screen is therefore still waiting when it is recreated.
		assertTrue(contextMenu(6, 0));
		controller.recreate();
		screen = controller.get();
		screen.showDialog(3);
		Dialog progress = ShadowDialog.getLatestDialog();
		run();
		// A non-expandable screen keeps the progress dialog up. For an expandable one, the
		// playlist run() reloads lets the fetch end, so the dialog closes or another follows.
		assertEquals(!expandable, ShadowDialog.getLatestDialog() == progress && progress.isShowing());
	}

	@Test
	public void setAsRingtoneNotificationAndAlarmSound() {
		// Both permissions are granted first. The next call drains what open() started, so only
		// the menu's service is seen.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.WRITE_SETTINGS);
		startedServices();
		int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
		for (int group = 1; group <= 3; group++) {
			assertTrue(contextMenu(group, 0));
			// Read before startedServices() clears the list, which is empty again at the start of
			// each pass.
			Intent intent = started.get(0);
			assertEquals(Arrays.asList("SetRingtoneService null"), startedServices());
			AudioItem item = intent.getParcelableExtra(SetRingtoneService.EXTRA_AUDIO_ITEM);
			assertEquals("verses_1_5.wav", item.url);
			assertEquals(name, intent.getStringExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER));
			// Groups 1, 2 and 3 match types[0], types[1] and types[2].
			assertEquals(types[group - 1], intent.getIntExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, -1));
			// SetRingtoneService already ran synchronously in runServices, so the default sound is
			// set by now.
			assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, types[group - 1]));
		}
	}

	@Test
	public void liveStreamAndPhonelessRingtoneAreRefused() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.WRITE_SETTINGS);
		startedServices();
		// Group 3 on the live row is refused with a toast: no service starts and no alarm sound is
		// set.
		assertTrue(contextMenu(3, 2));
		assertEquals("A live stream cannot be set as the alarm sound.", latestToast());
		assertEquals(new ArrayList<String>(), startedServices());
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM));

		// Without a phone the menu offers no ringtone; the other sounds stay.
		shadowOf((TelephonyManager) screen.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		// With PHONE_TYPE_NONE the menu has no item in group 1, but group 2 still starts the
		// service.
		assertFalse(contextMenu(1, 0));
		assertTrue(contextMenu(2, 0));
		assertEquals(Arrays.asList("SetRingtoneService null"), startedServices());
	}

	@Test
	public void shareATrackAndTheNowPlayingTrack() {
		// The shared text is "Listening to <title> <url>", both from the row's track.
		String text = "Listening to Verses 6 to 10 " + remoteFile;
		// Sharing from the row's menu and from the now-playing menu must give the same text.
		assertTrue(contextMenu(4, 1));
		assertEquals(text, sharedText());
		tap(1);
		clickMenu(R.id.share);
		assertEquals(text, sharedText());
	}

	@Test
	public void stopStopsTheService() {
		tap(0);
		assertTrue(service.isPlaying());
		startedServices();
		clickMenu(R.id.stop);
		assertEquals(Arrays.asList("AudioService " + P + "audio.action.STOP"), startedServices());
		assertTrue(service.isStopped());
		assertTrue(visible(R.id.play));
		assertFalse(visible(R.id.pause));
		assertEquals("0:00", text(R.id.time_current));
	}

	@Test
	public void downloadAndPlayCachesTheTrackOnceAndDeleteRemovesIt() throws InterruptedException {
		// Drains what open() started. A false result from the menu is accepted only for
		// Audio61825.
		startedServices();
		// Audio61825 handles no cache actions, and its menu offers none.
		if (!contextMenu(11, 1)) {
			assertEquals(Audio61825.class, screenClass);
			return;
		}
		// The download finishes on the downloader's thread. Its end starts AudioService, so run()
		// is called on each 10 ms pass until the track plays or 5 s pass.
		assertTrue(startedServices().contains("FileDownloader null"));
		// The download runs on the downloader's thread; its end plays the track.
		for (int i = 0; i < 500 && !service.isPlaying(); i++) {
			Thread.sleep(10);
			run();
		}
		File file = new File(cache.getItemPath(remoteFile));
		assertTrue(file.exists());
		assertTrue(service.isPlaying());
		assertEquals("Verses 6 to 10", text(R.id.track_title));

		clickMenu(R.id.stop);
		startedServices();
		// The second request finds the file cached: no downloader starts, the track plays again,
		// and the cache service is no longer in the foreground.
		assertTrue(contextMenu(11, 1));
		assertFalse(startedServices().contains("FileDownloader null"));
		assertTrue(service.isPlaying());
		assertTrue(shadowOf(cache).isForegroundStopped());

		assertTrue(contextMenu(19, 1));
		// Deletion may finish off the test thread, so the file is polled for up to 5 s.
		for (int i = 0; i < 500 && file.exists(); i++)
			Thread.sleep(10);
		assertFalse(file.exists());
	}

	@Test
	@Config(qualifiers = "h300dp")
	public void goToCurrentTrackScrollsToIt() {
		// Before any track is chosen, the menu item only shows a toast.
		clickMenu(R.id.goto_current_track);
		assertEquals("There is no current track.", latestToast());
		int last = expectedRows().size() - 1;
		tap(last);
		// The window shows two rows; the user scrolls back to the top, the menu item goes to the track.
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		LinearLayoutManager rows = (LinearLayoutManager) list.getLayoutManager();
		list.scrollToPosition(0);
		layout(screen);
		// Precondition: the last row must be off screen before the menu item is tested.
		assertTrue(rows.findLastVisibleItemPosition() < last);
		clickMenu(R.id.goto_current_track);
		layout(screen);
		assertEquals(last, rows.findLastVisibleItemPosition());
	}

	@Test
	public void refreshRebuildsAnExpandablePlaylistThroughItsManager() {
		if (!expandable) {
			assertNull(menu().findItem(R.id.refresh));
			return;
		}
		// The feed now serves three episodes. expectedRows reads the same field, so it expects one
		// more row.
		episodes = 3;
		startedServices();
		clickMenu(R.id.refresh);
		// For example "Audio61698_PlaylistManager
		// com.ValraDex.SouratAlBaqara.Audio61698.PlaylistManager.action.EXPAND".
		assertTrue(startedServices().contains(name + "_PlaylistManager " + P + name + ".PlaylistManager.action.EXPAND"));
		assertEquals(expectedRows(), rows(screen));
	}
}
