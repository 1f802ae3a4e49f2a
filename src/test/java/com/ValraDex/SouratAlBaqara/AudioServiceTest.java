/*
 * Drives AudioService by calling onStartCommand with the intents the screens send, then advancing
 * the main looper's clock so ShadowMediaPlayer plays the 3 s tracks. A receiver turns each local
 * broadcast into a short event string, and takeEvents hands these back and clears them, so each
 * step asserts exactly the broadcasts it caused, in order. The shared playlist holds an asset
 * track and a track at an http url, and the second counts as streaming.
 */
package com.ValraDex.SouratAlBaqara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	private static final String P = "com.ValraDex.SouratAlBaqara.";
	private static final String FILE_URL = "http://127.0.0.1:8089/Audio61698/verses_6_10.wav";
	/**
	 * The media info provider gives every source this length, so idling DURATION ms plays a track
	 * to its end.
	 */
	private static final int DURATION = 3000;

	private final List<String> events = new ArrayList<>();
	private Application app;
	private AudioService service;
	private Playlist playlist;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// Every data source, the asset's file descriptor included, holds a 3 s track.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(DURATION, 0));
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"}) {
			filter.addAction(P + "broadcast." + action);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction().substring((P + "broadcast.").length());
				if (action.equals("STATE_CHANGED")) {
					String state = intent.getStringExtra(P + "extra.STATE");
					// Preparing events carry the now-playing text read at that moment, showing
					// which track was being prepared.
					events.add(state.equals("Preparing") ? state + ":" + service.getNowPlayingText() : state);
				} else if (action.equals("POSITION_CHANGED")) {
					events.add("position:" + intent.getIntExtra(P + "extra.SEEK_POSITION", -1));
				} else if (action.equals("NOW_PLAYING_TEXT_CHANGED")) {
					events.add("text:" + intent.getStringExtra(P + "extra.NOW_PLAYING_TEXT"));
				} else if (action.equals("ERROR")) {
					events.add("error:" + intent.getStringExtra(P + "extra.ERROR_MESSAGE"));
				} else {
					events.add(action);
				}
			}
		}, filter);
		playlist = twoTracks();
		service = Robolectric.buildService(AudioService.class).create().get();
		service.setPlaylist(playlist);
	}

	private Playlist twoTracks() {
		// The owner class is the screen the notification opens, as playPauseResumeNextStop checks.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
		expander.id = "Audio61698/playlist_0";
		expander.ownerClassName = P + "Audio61698";
		// Four parallel arrays with one entry per track: names, titles, an empty third field and
		// the type words TrackType defines.
		return expander.addTracks(new String[] {"verses_1_5.wav", FILE_URL}, new String[] {"Verses 1 to 5", "Verses 6 to 10"},
			new String[] {"", ""}, new String[] {"asset", "file"}).build();
	}

	/** Sends an intent as the screens build it and lets the main looper run for the given time. */
	private void send(String action, Integer trackIndex, long millis) {
		Intent intent = new Intent(action, null, app, service.getClass());
		if (trackIndex != null) {
			intent.putExtra(P + "extra.TRACK_INDEX", (int) trackIndex);
		}
		// Calls onStartCommand directly rather than startService, so the intent is handled at
		// once.
		service.onStartCommand(intent, 0, 1);
		// Idling for millis advances the looper clock, and that clock is what moves the shadow
		// player's position.
		ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
	}

	private List<String> takeEvents() {
		// Copies before clearing, so the returned list is not emptied along with events.
		List<String> taken = new ArrayList<>(events);
		events.clear();
		return taken;
	}

	@Test
	public void playPauseResumeNextStop() {
		assertEquals(P + "audio.action.PLAY", service.getPlayAction());
		send(service.getPlayAction(), 0, 1000);
		// The track change and its text come before preparing, and one second of play yields
		// position 1000.
		assertEquals(Arrays.asList("TRACK_CHANGED", "text:Verses 1 to 5", "Preparing:Verses 1 to 5", "Playing", "position:1000"),
			takeEvents());
		assertEquals(AudioService.PlayerState.Playing, playlist.playerState);
		assertEquals(0, playlist.getCurrentIndex());
		assertEquals(DURATION, service.getDuration());
		assertFalse(service.isStreaming());
		Notification notification = shadowOf(service).getLastForegroundNotification();
		assertEquals("Verses 1 to 5", shadowOf(notification).getContentTitle().toString());
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(P + "Audio61698", open.getComponent().getClassName());
		assertTrue(open.getBooleanExtra("fromNotification", false));

		send(service.getPauseAction(), null, 2000);
		// Pausing sends no position update, and the 2 s idled while paused leave the position at
		// 1000.
		assertEquals(Arrays.asList("Paused"), takeEvents());
		assertEquals(AudioService.PlayerState.Paused, playlist.playerState);
		assertEquals(1000, service.getPosition());

		// The play button sends the current index: the paused track goes on where it was.
		send(service.getPlayAction(), playlist.getCurrentIndex(), 1000);
		// Resume adds the new second to the kept 1000 ms, giving 2000, and sends no TRACK_CHANGED.
		assertEquals(Arrays.asList("Playing", "position:2000"), takeEvents());

		send(service.getNextAction(), null, 0);
		// Next moves to the http track; no position event follows because no time passes.
		assertEquals(Arrays.asList("TRACK_CHANGED", "text:Verses 6 to 10", "Preparing:Verses 6 to 10", "Playing"), takeEvents());
		assertEquals(1, playlist.getCurrentIndex());
		assertTrue(service.isStreaming());

		send(service.getStopAction(), null, 0);
		assertEquals(Arrays.asList("Stopped"), takeEvents());
		assertEquals(AudioService.PlayerState.Stopped, playlist.playerState);
		assertFalse(service.hasTrack());
		// Stop releases the track, so the position reads -1.
		assertEquals(-1, service.getPosition());
	}

	@Test
	public void aTrackOfTheSameNameInAnotherScreensListStartsAnew() {
		send(service.getPlayAction(), 0, 1000);
		send(service.getPauseAction(), null, 0);
		// The tracks and titles are the same but the id and folder differ, so the paused asset
		// counts as a different track.
		Playlist other = twoTracks();
		other.id = "Audio61700/playlist_1";
		other.folder = "Audio61700";
		service.setPlaylist(other);
		takeEvents();
		send(service.getPlayAction(), 0, 0);
		// A fresh TRACK_CHANGED and preparation follow, not a resume of the paused track.
		assertEquals(Arrays.asList("TRACK_CHANGED", "text:Verses 1 to 5", "Preparing:Verses 1 to 5", "Playing"), takeEvents());
	}

	@Test
	public void endOfTrackFollowsRepeatMode() {
		// OFF: the first track is followed by the second, and playback stops after the last.
		send(service.getPlayAction(), 0, DURATION);
		takeEvents();
		// Idling exactly DURATION ends the first track and starts the second.
		assertEquals(1, playlist.getCurrentIndex());
		ShadowLooper.idleMainLooper(DURATION, TimeUnit.MILLISECONDS);
		// Only Stopped is asserted among the broadcasts the end of the list sends.
		assertTrue(takeEvents().contains("Stopped"));
		assertTrue(service.isStopped());
		assertEquals(AudioService.PlayerState.Stopped, playlist.playerState);

		// ONE_TRACK: the same track again.
		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		send(service.getPlayAction(), 1, DURATION);
		// After a full DURATION the index is still 1 because the track restarted.
		assertEquals(1, playlist.getCurrentIndex());
		assertTrue(takeEvents().contains("Preparing:Verses 6 to 10"));
		assertTrue(service.isPlaying());

		// ALL_TRACKS: the last track is followed by the first.
		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		// With ALL_TRACKS set during play, the end of the second track wraps to index 0.
		ShadowLooper.idleMainLooper(DURATION, TimeUnit.MILLISECONDS);
		assertEquals(0, playlist.getCurrentIndex());
		assertTrue(takeEvents().contains("Preparing:Verses 1 to 5"));
		assertTrue(service.isPlaying());
	}

	@Test
	public void playAfterStopGoesOnWhereItStoppedUnlessRestoreIsOff() {
		send(service.getPlayAction(), 0, 1000);
		send(service.getStopAction(), null, 0);
		send(service.getPlayAction(), 0, 0);
		// The stop kept position 1000, and playing index 0 again restores it.
		assertEquals(1000, service.getPosition());
		send(service.getStopAction(), null, 0);
		service.setRestoreLastPosition(false);
		send(service.getPlayAction(), 0, 0);
		// With restore off, the track starts from 0.
		assertEquals(0, service.getPosition());
	}

	@Test
	public void playOfAnotherPlaylistLoadsItFirstAndIsDroppedWhenItDoesNotLoad() {
		// No playlist is set, so the play request has to load one through its pending intent.
		service.setPlaylist(null);
		Intent load = new Intent().setClassName(app, P + "Audio61698_PlaylistManager");
		Intent play = new Intent(service.getPlayAction(), null, app, service.getClass())
			.putExtra(P + "extra.TRACK_INDEX", 1)
			.putExtra(P + "extra.PLAYLIST_ID", playlist.id)
			.putExtra(P + "extra.PLAYLIST_MANAGER_PREFIX", P + "Audio61698.PlaylistManager.")
			.putExtra(P + "extra.TITLE", "Verses")
			.putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, IdGenerator.next(), load, PendingIntent.FLAG_IMMUTABLE));
		// The list cannot load: the request is dropped, and a later load of the list plays nothing.
		service.onStartCommand(play, 0, 1);
		LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(P + "Audio61698.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED")
			.addCategory(Intent.CATEGORY_DEFAULT));
		AudioService.onPlaylistLoaded(playlist);
		ShadowLooper.idleMainLooper();
		assertEquals(new ArrayList<String>(), takeEvents());
		assertEquals(null, service.getPlaylist());

		// The title shows when the track starts, not while the list loads.
		service.onStartCommand(play, 0, 2);
		ShadowLooper.idleMainLooper();
		assertEquals(new ArrayList<String>(), takeEvents());
		// The service started the playlist manager through the load pending intent.
		assertEquals(load.getComponent(), shadowOf(app).getNextStartedService().getComponent());

		AudioService.onPlaylistLoaded(playlist);
		ShadowLooper.idleMainLooper();
		assertEquals(playlist, service.getPlaylist());
		// The requested index 1 survives the load and plays once the list arrives.
		assertEquals(1, playlist.getCurrentIndex());
		assertTrue(service.isPlaying());
		assertEquals("Verses 6 to 10", service.getNowPlayingText());
	}

	@Test
	public void unreadableTrackSendsError() {
		// Makes the player throw for the http track's source, so preparation fails.
		ShadowMediaPlayer.addException(DataSource.toDataSource(FILE_URL), new IOException("no such file"));
		send(service.getPlayAction(), 1, 0);
		// The track change and text go out first; the failure then stops playback, and the error
		// message names the track's title.
		assertEquals(Arrays.asList("TRACK_CHANGED", "text:Verses 6 to 10", "Stopped", "error:Unable to play Verses 6 to 10"), takeEvents());
		assertTrue(service.isStopped());
	}
}
