/*
 * An IntentService that loads, expands and saves a Playlist on its worker thread and reports each
 * outcome with LocalBroadcastManager broadcasts. Each step is stored as a PlaylistStatus name in
 * private SharedPreferences, which the static readStatus helpers read back without needing a
 * service instance. LOAD reads a file through a PlaylistLoader and checks its age. EXPAND builds a
 * new playlist from the static currentPlaylist plus string-array resources and can then save it.
 * SAVE writes currentPlaylist to a file. CANCEL is handled in onStartCommand, ahead of the queue,
 * by flagging the live loader and expander and stopping the service.
 */
package com.ValraDex.SouratAlBaqara;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio61829_PlaylistManager extends IntentService {

	/**
	 * Any max age of zero or less turns off the age check in loadPlaylist, so a file of any age is
	 * accepted.
	 */
	final static long DONTCARE_MAX_AGE_MILLISECS = 0L;
	/**
	 * Used when a LOAD intent has no max-age extra; one day in milliseconds.
	 */
	final static long DEFAULT_MAX_AGE_MILLISECS = AlarmManager.INTERVAL_DAY;

	/**
	 * Static, so it outlives each service instance. It is replaced by the loaded and expanded
	 * broadcasts and by setCurrentPlaylist, and read by EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread, and both sides touch these fields.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	static final String PKG = "com.ValraDex.SouratAlBaqara.Audio61829.";
	static final String PKG_PLAYLIST_MANAGER = PKG + "PlaylistManager.";

	static final String ACTION_PLAYLIST_NOT_LOADED = 
			PKG_PLAYLIST_MANAGER + "broadcast.PLAYLIST_NOT_LOADED";
    static final String ACTION_PLAYLIST_SAVED = 
			PKG_PLAYLIST_MANAGER + "broadcast.PLAYLIST_SAVED";
	static final String ACTION_ERROR = 
			PKG_PLAYLIST_MANAGER + "broadcast.ERROR";

	private LocalBroadcastManager broadcastManager;
	
	
	/**
	 * Reads the persisted status rather than the instance field, so callers outside the service
	 * see the last step written by setStatus.
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	
	/**
	 * Returns UNKNOWN when the key is absent. The preferences name must match the one in
	 * saveStatus, and a stored string that is not a PlaylistStatus constant makes valueOf throw
	 * IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus statusValue = PlaylistStatus.UNKNOWN;
		final String prefsId = "com.ValraDex.SouratAlBaqara.Audio61829.PlaylistManager";
		final String STATUS_KEY = "STATUS";
		SharedPreferences prefs = contextWrapper.
				getSharedPreferences(prefsId, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(STATUS_KEY)) {
				statusValue = PlaylistStatus.
						valueOf(prefs.getString(STATUS_KEY, 
								PlaylistStatus.UNKNOWN.name()));
			}
		}
		return statusValue;
	}

	public static String getActionPrefix() {
		return PKG_PLAYLIST_MANAGER;
	}

	/**
	 * An explicit intent aimed at this service. It passes DONTCARE_MAX_AGE_MILLISECS, so a load
	 * started this way accepts a file of any age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
			
			Intent intent = new Intent(PKG_PLAYLIST_MANAGER + "action.LOAD", 
					null, context, Audio61829_PlaylistManager.class);
			intent.putExtra("com.ValraDex.SouratAlBaqara.PlaylistManager.extra.FILENAME", filename);
			intent.putExtra("com.ValraDex.SouratAlBaqara.PlaylistManager.extra.MAX_AGE_MILLISECS",
					DONTCARE_MAX_AGE_MILLISECS);
			return intent;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

  	public Audio61829_PlaylistManager() {
		super("Audio61829_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, the loader acts as a writer, so it is left running; only a loader that is
		// reading is cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((PKG_PLAYLIST_MANAGER + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(
						"com.ValraDex.SouratAlBaqara.PlaylistManager.extra.FILENAME");
				long maxAgeMillisecs = intent.getLongExtra(
						"com.ValraDex.SouratAlBaqara.PlaylistManager.extra.MAX_AGE_MILLISECS", DEFAULT_MAX_AGE_MILLISECS);

				// A null or empty filename skips loading and is reported as ERROR_LOADING.
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Checked after loading, so a cancel that lands mid-load still yields
					// CANCELLED_LOADING. By then loadPlaylist may already have set FRESH and
					// notified AudioService.
					if (!cancelled && (loader == null || !loader.isCancelled()) &&
							(expander == null || !expander.isCancelled())) {

						if (playlist != null) {
							sendPlaylistLoadedBroadcast(filename, playlist, 
									PKG_PLAYLIST_MANAGER + "broadcast.PLAYLIST_LOADED");
						} else { //playlist may have not been found, or it was too old
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(
									"com.ValraDex.SouratAlBaqara.PlaylistManager.extra.STATUS", 
									status.name());
							broadcastIntent.putExtra(
									"com.ValraDex.SouratAlBaqara.PlaylistManager.extra.FILENAME", filename);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}

				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}

			} 
			else
			if ((PKG_PLAYLIST_MANAGER + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				boolean saveAfterExpanding = false;
				String filename = null;
				Playlist playlist = null;
				// Copied to a local so a concurrent setCurrentPlaylist cannot change the source
				// partway through expansion.
				final Playlist sourcePlaylist = currentPlaylist;
				if (sourcePlaylist != null) {
					String currentPlaylistPlaylistId = sourcePlaylist.id;

					int filesResId = intent.getIntExtra(
							"com.ValraDex.SouratAlBaqara.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra(
							"com.ValraDex.SouratAlBaqara.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra(
							"com.ValraDex.SouratAlBaqara.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra(
							"com.ValraDex.SouratAlBaqara.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

					filename = intent.getStringExtra("com.ValraDex.SouratAlBaqara.PlaylistManager.extra.FILENAME");
					// With a non-empty name and the flag set, the playlist is saved after
					// expanding. A null filename also passes the empty check; with the flag true,
					// savePlaylist then rejects it and broadcasts ERROR_SAVING.
					saveAfterExpanding =   !"".equals(filename) && 
							intent.getBooleanExtra(
							"com.ValraDex.SouratAlBaqara.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, 
								sourcePlaylist.id);
						return;
					} else if (sourcePlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(
									sourcePlaylist.id, sourcePlaylist.name);
							if (expander != null) {
								final String[] orderedFilenames = res.getStringArray(filesResId);
								final String[] orderedTitles = res.getStringArray(titlesResId);
								final String[] orderedDescriptions = res.getStringArray(descriptionsResId);
								final String[] orderedTrackTypes = res.getStringArray(trackTypesResId);
								// Metadata, options, settings and extras are handed over by
								// reference from the source playlist.
								expander.metadata = sourcePlaylist.metadata;
								expander.options = sourcePlaylist.options;
								expander.settings = sourcePlaylist.settings;
								expander.extras = sourcePlaylist.extras;
								playlist = 
										expander.addTracks(orderedFilenames, orderedTitles, orderedDescriptions, orderedTrackTypes)
										.build();
								}
						}
					}
					// A cancel from onStartCommand can arrive while tracks are being added, so the
					// expander is checked only after build returns.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistPlaylistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told before the broadcast. The broadcast helper also
						// makes the expanded playlist the current one before any save reads it.
						AudioService.onPlaylistExpanded(playlist);
						sendPlaylistExpandedBroadcast(playlist, PKG_PLAYLIST_MANAGER + "broadcast.PLAYLIST_EXPANDED");
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, currentPlaylistPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

			} 
			else
			if ((PKG_PLAYLIST_MANAGER + "action.SAVE").equals(action)) {
				// Saves whatever currentPlaylist holds when this intent is handled, not when it
				// was sent.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(
						"com.ValraDex.SouratAlBaqara.PlaylistManager.extra.FILENAME"));

			} 
			else
			if ((PKG_PLAYLIST_MANAGER + "action.CANCEL").equals(action)) {
				//do nothing, see onStartCommand()
			}
		}
	}

	/**
	 * Updates both the field, which the broadcasts read, and the preferences, which readStatus
	 * reads, so the two agree.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", this.status);
	}

	/**
	 * Runs on the main thread as soon as an intent arrives, ahead of queued work. A CANCEL is
	 * still passed to super, so it is queued too and later ignored by onHandleIntent; stopSelf
	 * leads to onDestroy.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((PKG_PLAYLIST_MANAGER + "action.CANCEL").equals(action)) {
				// This flag is never reset, so after a cancel every later intent handled by this
				// instance takes a cancelled path.
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Time is taken before the load, so the age is measured from when the load
				// started.
				final long TIME_NOW = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled or failed loader leaves the status at LOADING and returns null.
				if (!loader.isCancelled() && !loader.isFailed()) {
					final long TIME_FILE = loader.timestamp;
					// For example, with the default limit of 86,400,000 ms and a file stamped two
					// hours earlier, the age is 7,200,000 and the file is FRESH. A timestamp in
					// the future gives a negative age and is treated as STALE.
					final long AGE_MILLISECS = TIME_NOW - TIME_FILE;
					if (maxAgeMilliSecs <= 0L ||
							((AGE_MILLISECS >= 0L) && (AGE_MILLISECS <= maxAgeMilliSecs))) {
						playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename) ) {
			setStatus(PlaylistStatus.SAVING);
			// The writer is stored in the loader field, and onDestroy relies on the SAVING status
			// to avoid cancelling it.
			loader = new Playlist.PlaylistLoader(playlist); 
			if (loader != null) {
				try {
					loader.write(this, filename); 
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void sendPlaylistLoadedBroadcast(String filename, Playlist playlist, String action) {
		if (playlist != null) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(action);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// Set before sending, so receivers that call getCurrentPlaylist see the new playlist.
			currentPlaylist = playlist;
			broadcastIntent.putExtra("com.ValraDex.SouratAlBaqara.PlaylistManager.extra.FILENAME", filename);
			broadcastIntent.putExtra("com.ValraDex.SouratAlBaqara.PlaylistManager.extra.PLAYLIST_ID",
					playlist.id);
			broadcastManager.sendBroadcast(broadcastIntent);
		}
	}

	private void sendPlaylistExpandedBroadcast(Playlist playlist, String action) {
		if (playlist != null) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(action);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			broadcastIntent.putExtra("com.ValraDex.SouratAlBaqara.PlaylistManager.extra.PLAYLIST_ID", 
					playlist.id);
			broadcastManager.sendBroadcast(broadcastIntent);
		}
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.ValraDex.SouratAlBaqara.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * The status extra comes from the instance field. The filename and playlist id extras are
	 * added only when non-null, so receivers must allow for either being absent.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.ValraDex.SouratAlBaqara.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcastIntent.putExtra("com.ValraDex.SouratAlBaqara.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra("com.ValraDex.SouratAlBaqara.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * commit writes synchronously, so a readStatus call right after sees the new value. The
	 * preferences name must equal the one in readStatus.
	 */
	private void saveStatus(String key, PlaylistStatus value) {
		final String prefsId = "com.ValraDex.SouratAlBaqara.Audio61829.PlaylistManager";
		SharedPreferences prefs = getSharedPreferences(prefsId, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(key, value.name());
				prefsEditor.commit();
			}
		}
	}
}
