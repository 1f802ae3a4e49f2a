/*
 * Runs one MediaPlayer through the states Stopped, Preparing, Playing and Paused. Commands arrive
 * in onStartCommand and lead to play or startTrack, which reset the player, set its data source
 * and prepare it asynchronously. onPrepared then seeks and starts, and onCompletion picks the next
 * track by repeat and shuffle mode. Every state change goes through setPlayerState. It mirrors the
 * state into the shared playlist, broadcasts it, and drives the once-a-second position updates and
 * the foreground notification. The static runningService lets the playlist managers' worker
 * threads reach the instance through the main looper.
 */
package com.ValraDex.SouratAlBaqara;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of a playlist with MediaPlayer. Screens bind to it (START) and control it with
 * PLAY, PAUSE, STOP, PREV and NEXT intents; it reports through local broadcasts and keeps the current
 * index and player state of the playlist it holds up to date, since the screens share that object.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	/**
	 * Preparing lasts from setting the data source until onPrepared; the player's duration and
	 * position are read only in Playing and Paused.
	 */
	public enum PlayerState {
		Preparing, Stopped, Playing, Paused
	}

	private static final String ACTION_PREFIX = "com.ValraDex.SouratAlBaqara.audio.action.";
	private static final String EXTRA_PREFIX = "com.ValraDex.SouratAlBaqara.extra.";
	private static final String BROADCAST_PREFIX = "com.ValraDex.SouratAlBaqara.broadcast.";

	private static final String EXTRA_TRACK_INDEX = EXTRA_PREFIX + "TRACK_INDEX";
	private static final String EXTRA_PLAYER_TYPE = EXTRA_PREFIX + "PLAYER_TYPE";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_PLAYLIST_LOAD_INTENT = EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT";
	private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = EXTRA_PREFIX + "PLAYLIST_MANAGER_PREFIX";

	/**
	 * startForeground needs a non-zero id.
	 */
	private static final int NOTIFICATION_ID = 1;
	private static final String NOTIFICATION_CHANNEL_ID = "audio";
	private static final long POSITION_INTERVAL_MS = 1000;

	/** The service that is running, or null. Read and written on the main thread only. */
	private static AudioService runningService;

	/** Position in ms at which the next track starts. */
	public int startPosition;

	/**
	 * Shared with the screens; this service writes its current index and playerState.
	 */
	private Playlist playlist;
	private PlayerState playerState = PlayerState.Stopped;
	private MediaPlayer player;
	private AudioItem currentItem;
	/** The id of the playlist that currentItem comes from. */
	private String currentPlaylistId;
	/**
	 * Never null, because setNowPlayingText turns null into an empty string.
	 */
	private String nowPlayingText = "";
	/**
	 * Taken from the bind or PLAY intent, kept when the extra is absent, and only echoed back in
	 * STATE_CHANGED.
	 */
	private int playerType;

	// A STOP remembers where the track was, and the next start of that track goes on from there
	// unless setRestoreLastPosition(false) was called before it.
	private boolean restoreLastPosition = true;
	/**
	 * Set by stop only when a track was loaded; cleared by the next onPrepared, whatever track
	 * that prepares.
	 */
	private AudioItem stoppedItem;
	private int stoppedPosition;

	// A PLAY for a playlist that is not here yet waits for the playlist's manager to load it.
	private String pendingPlaylistId;
	/**
	 * The index to play once pendingPlaylistId arrives; -1 means the playlist's current index.
	 */
	private int pendingTrackIndex;
	/**
	 * Ends the wait, so a later onPlaylistLoaded for that id does nothing. It is registered only
	 * when a PLAY names a manager prefix.
	 */
	private final BroadcastReceiver playlistNotLoadedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			pendingPlaylistId = null;
		}
	};

	private LocalBroadcastManager broadcastManager;
	/**
	 * Main-looper handler, so position updates run on the thread that changes playerState.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * Reposts itself every POSITION_INTERVAL_MS while Playing, and stops on its first run in any
	 * other state. setPlayerState removes it before posting it again, so at most one is pending.
	 */
	private final Runnable positionUpdater = new Runnable() {
		@Override
		public void run() {
			if (playerState == PlayerState.Playing) {
				Intent intent = new Intent(BROADCAST_PREFIX + "POSITION_CHANGED");
				intent.putExtra(EXTRA_PREFIX + "SEEK_POSITION", player.getCurrentPosition());
				broadcast(intent);
				handler.postDelayed(this, POSITION_INTERVAL_MS);
			}
		}
	};

	/**
	 * Called by the playlist managers (on their worker threads) with a freshly loaded playlist,
	 * before they broadcast it.
	 */
	public static void onPlaylistLoaded(final Playlist playlist) {
		// runningService and the pending fields are used on the main thread only, so the work is
		// posted there. With no running service the playlist is ignored.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (runningService != null) {
					runningService.playlistLoaded(playlist);
				}
			}
		});
	}

	/**
	 * Called by the playlist managers (on their worker threads) with the playlist they have
	 * expanded, before they broadcast it. A PLAY waiting for it plays as in a loaded one.
	 */
	public static void onPlaylistExpanded(final Playlist playlist) {
		// Same path as a load: only a PLAY waiting for this playlist's id reacts.
		onPlaylistLoaded(playlist);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		// Cleared in onDestroy only while it still points at this instance.
		runningService = this;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Keeps the previous player type when the bind intent has none.
		playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
		return new ServiceBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent or an unknown action does nothing.
		String action = intent != null ? intent.getAction() : null;
		if (getPlayAction().equals(action)) {
			onPlay(intent);
		} else if (getPauseAction().equals(action)) {
			pause();
		} else if (getStopAction().equals(action)) {
			stop();
		} else if (getPrevAction().equals(action)) {
			// PREV and NEXT start the chosen track through startTrack even when it is the one
			// loaded already. With no playlist, or an empty one, they are ignored.
			if (playlist != null && playlist.size() > 0) {
				playlist.previous();
				startTrack(playlist.getCurrentIndex());
			}
		} else if (getNextAction().equals(action)) {
			if (playlist != null && playlist.size() > 0) {
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				startTrack(playlist.getCurrentIndex());
			}
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		// Removed before the player is released, since positionUpdater reads the player's
		// position.
		handler.removeCallbacks(positionUpdater);
		if (player != null) {
			player.release();
			player = null;
		}
		if (runningService == this) {
			runningService = null;
		}
		// Unregistered whether or not a PLAY registered it.
		broadcastManager.unregisterReceiver(playlistNotLoadedReceiver);
		stopForeground(true);
		super.onDestroy();
	}

	/**
	 * All five action strings share one prefix; PLAY, PAUSE, STOP, PREV and NEXT intents carry
	 * these actions.
	 */
	public String getPlayAction() {
		return ACTION_PREFIX + "PLAY";
	}

	public String getPauseAction() {
		return ACTION_PREFIX + "PAUSE";
	}

	public String getStopAction() {
		return ACTION_PREFIX + "STOP";
	}

	public String getPrevAction() {
		return ACTION_PREFIX + "PREV";
	}

	public String getNextAction() {
		return ACTION_PREFIX + "NEXT";
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	/**
	 * Makes the given playlist the one played. A list given up for another one is left Stopped,
	 * so that the screens showing it do not show this service's state.
	 */
	public void setPlaylist(Playlist playlist) {
		// Passing the same object again keeps its state.
		if (this.playlist != null && this.playlist != playlist) {
			this.playlist.playerState = PlayerState.Stopped;
		}
		this.playlist = playlist;
	}

	public void setRestoreLastPosition(boolean restore) {
		restoreLastPosition = restore;
	}

	public PlayerState getPlayerState() {
		return playerState;
	}

	public String getNowPlayingText() {
		return nowPlayingText;
	}

	/** True when a track is loaded in the player, so that its duration and position are known. */
	public boolean hasTrack() {
		return playerState == PlayerState.Playing || playerState == PlayerState.Paused;
	}

	public boolean isStopped() {
		return playerState == PlayerState.Stopped;
	}

	public boolean isPreparing() {
		return playerState == PlayerState.Preparing;
	}

	public boolean isPlaying() {
		return playerState == PlayerState.Playing;
	}

	public boolean isPaused() {
		return playerState == PlayerState.Paused;
	}

	/** True when the track being played comes from the network rather than from the app's assets. */
	public boolean isStreaming() {
		// Any non-asset kind counts, FILE as well as STREAM, and so does a track that is still
		// Preparing.
		return playerState != PlayerState.Stopped && currentItem != null && !currentItem.isAsset();
	}

	/** The track's duration in ms, or -1 when there is no track. */
	public int getDuration() {
		// Preparing and Stopped give -1, because the player holds no prepared track then.
		return hasTrack() ? player.getDuration() : -1;
	}

	/** The playback position in ms, or -1 when there is no track. */
	public int getPosition() {
		return hasTrack() ? player.getCurrentPosition() : -1;
	}

	public void seekTo(int position) {
		// Ignored while Preparing. For a track still preparing, the start position goes through
		// startPosition, which onPrepared applies.
		if (hasTrack()) {
			player.seekTo(position);
		}
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public Playlist.RepeatMode getRepeatMode() {
		// With no playlist, OFF and SEQUENTIAL are reported and setRepeatMode does nothing.
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode) {
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
	}

	/**
	 * PLAY: plays TRACK_INDEX of the playlist, or the current track when it is -1 or absent; the
	 * track that is loaded already from the same playlist is resumed rather than restarted. A
	 * PLAYLIST_ID that is not the playlist held here makes the service send PLAYLIST_LOAD_INTENT and
	 * play when the playlist arrives through onPlaylistLoaded; the PLAYLIST_NOT_LOADED broadcast of
	 * the playlist's manager (PLAYLIST_MANAGER_PREFIX) drops the request.
	 */
	private void onPlay(Intent intent) {
		// Updated even when the play is deferred.
		playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
		int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
		String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
		// Without a PLAYLIST_ID the held playlist plays. For example, holding "a", a PLAY with id
		// "b" and index 3 stores b and 3, sends the load intent and returns. A later
		// onPlaylistLoaded of b calls setPlaylist(b) and then play(3).
		if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
			pendingPlaylistId = playlistId;
			pendingTrackIndex = index;
			String prefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
			if (prefix != null) {
				IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_NOT_LOADED");
				filter.addCategory(Intent.CATEGORY_DEFAULT);
				// Unregistered first so the receiver keeps only the filter of the latest manager
				// prefix; registering again without this would add a second filter.
				broadcastManager.unregisterReceiver(playlistNotLoadedReceiver);
				broadcastManager.registerReceiver(playlistNotLoadedReceiver, filter);
			}
			PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
			if (loadIntent != null) {
				try {
					// A cancelled intent drops the request; with no load intent at all, the
					// request still waits.
					loadIntent.send();
				} catch (PendingIntent.CanceledException e) {
					pendingPlaylistId = null;
				}
			}
			return;
		}
		// A direct play ends any pending one, so a late load cannot replace this playlist.
		pendingPlaylistId = null;
		play(index);
	}

	private void play(int index) {
		if (playlist == null || playlist.size() == 0) {
			return;
		}
		// -1 means the current index. An index out of range falls back to 0, so index 7 in a
		// five-track list plays the first track.
		if (index == -1) {
			index = playlist.getCurrentIndex();
		}
		if (!playlist.isValidIndex(index)) {
			index = 0;
		}
		// The same track (same url and kind) from the same non-null playlist id is not restarted.
		// If Paused it resumes; if Playing or Preparing only the current index is updated. A
		// playlist with a null id always restarts the track.
		if (playerState != PlayerState.Stopped && playlist.getItem(index).matches(currentItem)
				&& playlist.id != null && playlist.id.equals(currentPlaylistId)) {
			playlist.setCurrentIndex(index);
			if (playerState == PlayerState.Paused) {
				player.start();
				setPlayerState(PlayerState.Playing);
			}
			return;
		}
		startTrack(index);
	}

	private void pause() {
		// Only Playing pauses; a PAUSE during Preparing is ignored and playback starts once
		// prepared.
		if (playerState == PlayerState.Playing) {
			player.pause();
			setPlayerState(PlayerState.Paused);
		}
	}

	private void stop() {
		if (playerState != PlayerState.Stopped) {
			// A stop during Preparing saves no position and leaves any earlier saved one in place.
			if (hasTrack()) {
				stoppedItem = currentItem;
				stoppedPosition = player.getCurrentPosition();
			}
			player.reset();
			setPlayerState(PlayerState.Stopped);
		}
		// Runs even when already stopped; a bound service stays until its clients unbind.
		stopSelf();
	}

	private void startTrack(int index) {
		// An invalid index leaves the playlist and player as they were.
		if (!playlist.isValidIndex(index)) {
			return;
		}
		playlist.setCurrentIndex(index);
		currentItem = playlist.getItem(index);
		currentPlaylistId = playlist.id;
		// One player is created lazily and reused; reset returns it to the idle state that
		// setDataSource requires.
		if (player == null) {
			player = new MediaPlayer();
			player.setAudioStreamType(AudioManager.STREAM_MUSIC);
			player.setOnPreparedListener(this);
			player.setOnCompletionListener(this);
			player.setOnErrorListener(this);
		}
		player.reset();
		// The state is Preparing and the text is the new track's before the screens hear of either.
		playerState = PlayerState.Preparing;
		broadcast(new Intent(BROADCAST_PREFIX + "TRACK_CHANGED"));
		// This also refreshes the notification, since the state is no longer Stopped.
		setNowPlayingText(currentItem.title);
		try {
			if (currentItem.isAsset()) {
				// The asset path is the playlist folder and the url joined by a slash.
				AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + currentItem.url);
				player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				fd.close();
			} else {
				player.setDataSource(currentItem.url);
			}
			// Unlike the plain assignment above, this broadcasts STATE_CHANGED and puts the
			// service in the foreground.
			setPlayerState(PlayerState.Preparing);
			player.prepareAsync();
		} catch (IOException | IllegalStateException e) {
			fail();
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// startPosition applies to one prepare only and is cleared here.
		int position = startPosition;
		startPosition = 0;
		// A saved position is used only with no start position, restoring on, and the same track
		// stopped. For example, STOP of a track at 42000 ms, then PLAY of it with startPosition 0,
		// seeks to 42000.
		if (position == 0 && restoreLastPosition && currentItem.matches(stoppedItem)) {
			position = stoppedPosition;
		}
		// Both are reset after every prepare. setRestoreLastPosition(false) therefore affects only
		// the next start, and a saved position is used at most once, or lost if another track
		// starts first.
		restoreLastPosition = true;
		stoppedItem = null;
		if (position > 0) {
			mp.seekTo(position);
		}
		mp.start();
		setPlayerState(PlayerState.Playing);
	}

	/**
	 * At the end of a track: ONE_TRACK plays it again, ALL_TRACKS goes on after the last track with
	 * the first (in a new order when shuffling), OFF stops after the last.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		// -1 means no current track and stops playback. With five tracks and index 4, ALL_TRACKS
		// plays index 0 and OFF stops. With index 2, any mode but ONE_TRACK plays index 3.
		int index = playlist != null ? playlist.getCurrentIndex() : -1;
		if (index == -1) {
			player.reset();
			setPlayerState(PlayerState.Stopped);
		} else if (playlist.repeatMode == Playlist.RepeatMode.ONE_TRACK) {
			startTrack(index);
		} else if (index + 1 < playlist.size()) {
			startTrack(index + 1);
		} else if (playlist.repeatMode == Playlist.RepeatMode.ALL_TRACKS) {
			if (playlist.shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				// Shuffled before startTrack(0), so the first track of the new order plays.
				playlist.shuffle();
			}
			startTrack(0);
		} else {
			player.reset();
			setPlayerState(PlayerState.Stopped);
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		fail();
		// Returning true tells MediaPlayer the error is handled, so onCompletion is not called as
		// well.
		return true;
	}

	private void fail() {
		player.reset();
		setPlayerState(PlayerState.Stopped);
		Intent intent = new Intent(BROADCAST_PREFIX + "ERROR");
		intent.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", getString(R.string.unable_to_play, currentItem.title));
		broadcast(intent);
	}

	private void playlistLoaded(Playlist loaded) {
		// Only the playlist a PLAY is waiting for is taken; any other loaded playlist is ignored
		// here.
		if (loaded != null && loaded.id != null && loaded.id.equals(pendingPlaylistId)) {
			pendingPlaylistId = null;
			setPlaylist(loaded);
			play(pendingTrackIndex);
		}
	}

	private void setNowPlayingText(String text) {
		nowPlayingText = text != null ? text : "";
		Intent intent = new Intent(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED");
		intent.putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", nowPlayingText);
		broadcast(intent);
		// When Stopped the notification is left alone, because updateNotification would take the
		// service out of the foreground.
		if (playerState != PlayerState.Stopped) {
			updateNotification();
		}
	}

	private void setPlayerState(PlayerState state) {
		playerState = state;
		// Mirrored into the shared playlist so screens reading it see the same state.
		if (playlist != null) {
			playlist.playerState = state;
		}
		Intent intent = new Intent(BROADCAST_PREFIX + "STATE_CHANGED");
		intent.putExtra(EXTRA_PREFIX + "STATE", state.name());
		intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
		broadcast(intent);
		// Removing before posting keeps at most one update pending; the first POSITION_CHANGED
		// comes POSITION_INTERVAL_MS after playing starts.
		handler.removeCallbacks(positionUpdater);
		if (state == PlayerState.Playing) {
			handler.postDelayed(positionUpdater, POSITION_INTERVAL_MS);
		}
		updateNotification();
	}

	private void broadcast(Intent intent) {
		// A filter matches only when it lists every category of the intent, so receivers of these
		// broadcasts must include CATEGORY_DEFAULT, as the filter in onPlay does.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Shows the now-playing text; a click opens the playlist's owner screen. The service is in the
	 * foreground while a track is preparing or playing, and the notification goes when it stops.
	 */
	private void updateNotification() {
		if (playerState == PlayerState.Stopped) {
			stopForeground(true);
			return;
		}
		NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// The channel is created once, on Android O and later.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager.getNotificationChannel(NOTIFICATION_CHANNEL_ID) == null) {
			manager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL_ID,
				getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW));
		}
		Intent open = new Intent();
		// Without an owner class the intent names no activity.
		if (playlist != null && playlist.ownerClassName != null) {
			open.setClassName(this, playlist.ownerClassName);
		}
		open.putExtra("fromNotification", true);
		open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		Notification notification = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
			.setSmallIcon(playerState == PlayerState.Paused
				? R.drawable.ic_pause_black_24dp : R.drawable.ic_play_arrow_black_24dp)
			.setContentTitle(nowPlayingText)
			.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT))
			.setOnlyAlertOnce(true)
			.build();
		// Paused leaves the foreground but keeps the notification, posted again with the pause
		// icon. Preparing and Playing hold the foreground with the play icon.
		if (playerState == PlayerState.Paused) {
			stopForeground(false);
			manager.notify(NOTIFICATION_ID, notification);
		} else {
			startForeground(NOTIFICATION_ID, notification);
		}
	}
}
