/*
 * Runs playlist load, expand and save jobs on the IntentService worker thread, one queued intent
 * at a time, and reports each outcome through local broadcasts. Each status change is kept in a
 * field and also committed to private shared preferences, so static helpers such as
 * isLoadingOrExpanding can query it from other components through readStatus. A load reads a file
 * through Playlist.PlaylistLoader, rejects it as stale when it is older than the allowed age, and
 * publishes the result in the static currentPlaylist. An expand builds a fuller playlist from that
 * current playlist plus string-array resources and may then save it, while a save writes
 * currentPlaylist to a file. Expand and save need a prior load or setCurrentPlaylist to have
 * filled currentPlaylist, and cancel intents are acted on in onStartCommand so they reach a job
 * that is already running.
 */
package com.ValraDex.SouratAlBaqara;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio61698_PlaylistManager extends IntentService {
	/**
	 * Name of the private preferences file that holds the last status; it is read by readStatus
	 * and written by writeStatusPreference.
	 */
	private static final String AUDIO61698_PLAYLISTMANAGER_PREFNAME = "com.ValraDex.SouratAlBaqara.Audio61698.PlaylistManager";
	private static final String STATUS_PREF = "STATUS";
	private static final String EXTRA_BASE = "com.ValraDex.SouratAlBaqara.PlaylistManager.extra.";
	private static final String BROADCAST_BASE = "com.ValraDex.SouratAlBaqara.Audio61698.PlaylistManager.broadcast.";
	private static final String ACTION_BASE = "com.ValraDex.SouratAlBaqara.Audio61698.PlaylistManager.action.";

	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_BASE	+ "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_BASE+ "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED
		= BROADCAST_BASE + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_BASE + "PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = BROADCAST_BASE + "ERROR";
	private static final String EXTRA_FILENAME = EXTRA_BASE + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + "MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_BASE + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "TITLES_RES_ID";
	private	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = EXTRA_BASE + "STATUS";
	private static final String ACTION_LOAD = ACTION_BASE + "LOAD";
	private static final String ACTION_EXPAND = ACTION_BASE + "EXPAND";
	private static final String ACTION_SAVE = ACTION_BASE + "SAVE";
	private static final String ACTION_CANCEL = ACTION_BASE + "CANCEL";

	/**
	 * Shared by every instance and caller. A successful load or expand fills it, and so does
	 * setCurrentPlaylist; expand and save read it. Receivers fetch the playlist object through
	 * getCurrentPlaylist, because the broadcasts carry only its id.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Set by onStartCommand on the main thread and read on the worker thread, hence volatile.
	 */
	private volatile boolean cancelled;

	/**
	 * Mirrors the persisted status; broadcastError and the not-loaded broadcast send its name as
	 * EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	/**
	 * A new loader or expander is created for each job on the worker thread, and onStartCommand
	 * and onDestroy reach them from the main thread to cancel them.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;

	public Audio61698_PlaylistManager() {
		super("Audio61698_PlaylistManager");
	}

	/**
	 * Builds a load request with a max age of 0, which switches off the staleness check in
	 * loadPlaylist, so any readable file loads whatever its timestamp.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent i = new Intent(ACTION_LOAD, null, context, Audio61698_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return i;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day.
				final long maxAgeMillisec = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				// A missing or empty filename fails before any loader is created, so the error
				// broadcast carries no playlist id.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAgeMillisec);
				// Cancellation is checked after loading and takes priority over the result: even a
				// playlist that loaded is dropped and reported as CANCELLED_LOADING.
				if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
					|| (playlistExpander !=null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playlist == null) {
					// With no cancel, the status left by loadPlaylist (STALE, NOT_FOUND or
					// ERROR_LOADING) is the only reason the receiver gets.
					Intent i = new Intent();
					i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra(EXTRA_STATUS, status.name());
					i.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(i);
				} else if (playlist != null) {
					Intent i = new Intent();
					i.setAction(BROADCAST_PLAYLIST_LOADED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					// The playlist itself is kept in a static field; the broadcast carries only its id.
					Audio61698_PlaylistManager.currentPlaylist = playlist;
					i.putExtra(EXTRA_FILENAME, filename);
					i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(i);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Work on a local copy of the current playlist.
				final Playlist unexpandedPlaylist = currentPlaylist;
				boolean saveAfterExpanding = false;
				if (unexpandedPlaylist != null) {
					final String id = unexpandedPlaylist.id;
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Save-after-expand is read only when the filename is not empty. A null
					// filename also passes this test, and savePlaylist then reports ERROR_SAVING.
					if (!("".equals(filename))) {
						saveAfterExpanding
							= intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					Resources res = null;
					// A cancel that arrived before the expansion starts stops it here, before any
					// resources are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
						return;
					} else if (unexpandedPlaylist != null && (res = getResources()) != null) {
						// The expander starts from the current playlist's id and name, then copies
						// its description, link, author and artwork before the tracks from the
						// four resource arrays are added.
						playlistExpander
							= new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.name);
						if (playlistExpander != null) {
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypeStrings = res.getStringArray(trackTypesResId);
							playlistExpander.description = unexpandedPlaylist.description;
							playlistExpander.link = unexpandedPlaylist.link;
							playlistExpander.author = unexpandedPlaylist.author;
							playlistExpander.artworkUrl = unexpandedPlaylist.artworkUrl;
							playlist
								= playlistExpander.addTracks(files, titles, descriptions, trackTypeStrings).build();
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// The expander can be cancelled from onStartCommand or onDestroy while addTracks
				// and build run. This check comes before the null test, so a cancelled build is
				// reported as CANCELLED_EXPANDING and not as ERROR_EXPANDING.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, unexpandedPlaylist.id);
					return;
				}
				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlist);
					Intent i = new Intent();
					i.setAction(BROADCAST_PLAYLIST_EXPANDED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					// The playlist itself is kept in a static field; the broadcast carries only its id.
					Audio61698_PlaylistManager.currentPlaylist = playlist;
					i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(i);
				} else if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, unexpandedPlaylist.id);
					return;
				}
				// The save runs on the same worker thread after the EXPANDED broadcast, so
				// receivers get EXPANDED first and then SAVED or an error.
				if (saveAfterExpanding) {
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					savePlaylist(playlist, filename);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever currentPlaylist holds; if nothing was loaded or set, savePlaylist
				// reports ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The cancel intent is still passed to super, which queues it, and it later reaches the
		// empty CANCEL branch in onHandleIntent. The loader is cancelled by setting its state
		// directly, the expander through cancel().
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// Cancel right away instead of waiting behind the work in progress.
			cancelled = true;
			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// While the status is SAVING the loader is being used as a writer, so it is left alone and
		// destroying the service does not mark that write as cancelled.
		if (status != PlaylistStatus.SAVING && playlistLoader != null
			&& (playlistLoader.isPending() || playlistLoader.isRunning())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Returns a playlist only when the read succeeds and the data is fresh. Otherwise it returns
	 * null, either with status STALE, NOT_FOUND or ERROR_LOADING set, or with the status unchanged
	 * when the loader reports cancelled or failed.
	 */
	private Playlist loadPlaylist(String filename, final long maxAge) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader == null) {
			return playlist;
		}
		try {
			// The clock is read before the file, so the time spent reading does not add to the
			// age.
			final long currentMilisec = System.currentTimeMillis();
			playlistLoader.load(this, filename);
			if (playlistLoader.isCancelled() || playlistLoader.isFailed()) {
				return playlist;
			}
			long ageMillisec = currentMilisec - playlistLoader.timestamp;
			// Example: with maxAge 86,400,000 (one day), a timestamp 90,000,000 ms old gives
			// STALE; a timestamp in the future gives a negative age and is also STALE. A maxAge of
			// 0 or less accepts any age.
			if (maxAge > 0 && (ageMillisec < 0 || ageMillisec > maxAge)) {
				setStatus(PlaylistStatus.STALE);
			} else {
				playlist = playlistLoader.toPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * Writes through a new PlaylistLoader that wraps the playlist. It replaces the playlistLoader
	 * field, so onStartCommand and onDestroy act on this writer. Success broadcasts SAVED with the
	 * filename; an IOException broadcasts ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (playlistLoader == null) {
			return;
		}
		try {
			playlistLoader.write(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Returns the status last committed by any instance, or UNKNOWN when none was ever written. It
	 * needs only a ContextWrapper, so callers outside the service can use it.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings
			= cw.getSharedPreferences(AUDIO61698_PLAYLISTMANAGER_PREFNAME,	Context.MODE_PRIVATE);
		if (settings != null && settings.contains(STATUS_PREF)) {
			status = PlaylistStatus.valueOf(settings.getString(STATUS_PREF, status.name()));
		}
		return status;
	}

	/**
	 * The field and the preference are updated together, so the static queries see the same status
	 * that the broadcasts report.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		writeStatusPreference(STATUS_PREF, status);
	}

	private void writeStatusPreference(String pref, PlaylistStatus status) {
		SharedPreferences settings
			= getSharedPreferences(AUDIO61698_PLAYLISTMANAGER_PREFNAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor;
		if (settings != null && (editor = settings.edit()) != null) {
			editor.putString(pref, status.name());
			// commit writes synchronously, so the status is stored before the broadcast that
			// follows is sent.
			editor.commit();
		}
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent i = new Intent();
		i.setAction(Audio61698_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(Audio61698_PlaylistManager.EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(i);
	}

	/**
	 * A null filename or id is left out of the intent, so receivers must allow for missing extras;
	 * EXTRA_STATUS carries the current status name.
	 */
	private void broadcastError(String filename, String id) {
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			i.putExtra(EXTRA_FILENAME, filename);
		}
		if (id != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, id);
		}
		broadcastManager.sendBroadcast(i);
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * This query and the two below read the persisted preference rather than the field, so they
	 * work without a reference to a running service instance.
	 */
	static boolean isExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns the prefix shared by the ACTION_BASE and BROADCAST_BASE strings, so a caller can
	 * test an action string with startsWith.
	 */
	public static String getActionPrefix() {
		return "com.ValraDex.SouratAlBaqara.Audio61698.PlaylistManager.";
	}
}
