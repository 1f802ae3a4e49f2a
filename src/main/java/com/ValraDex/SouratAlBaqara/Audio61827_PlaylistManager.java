/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome with a local broadcast. Cancel requests are handled earlier, in
 * onStartCommand, by flagging the running loader or expander. Every status change is kept in a
 * volatile field and also written to SharedPreferences, so the static helpers can answer "is it
 * busy?" without a service instance. The static currentPlaylist is shared state: a load sets it,
 * an expand reads it and then replaces it, and a save writes whatever it holds.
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

// This service loads, expands and saves playlists in the background

public class Audio61827_PlaylistManager extends IntentService {
	
    /**
     * Actions matched in onHandleIntent; ACTION_CANCEL is also matched in onStartCommand, where it
     * does its real work.
     */
    public static final String ACTION_LOAD = "com.ValraDex.SouratAlBaqara.Audio61827.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.ValraDex.SouratAlBaqara.Audio61827.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.ValraDex.SouratAlBaqara.Audio61827.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.ValraDex.SouratAlBaqara.Audio61827.PlaylistManager.action.CANCEL";
	
	/**
	 * Results are sent through LocalBroadcastManager, so only receivers in this process get them.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = "com.ValraDex.SouratAlBaqara.Audio61827.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.ValraDex.SouratAlBaqara.Audio61827.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.ValraDex.SouratAlBaqara.Audio61827.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.ValraDex.SouratAlBaqara.Audio61827.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = "com.ValraDex.SouratAlBaqara.Audio61827.PlaylistManager.broadcast.ERROR";
	
	/**
	 * Read as a long; when the extra is absent, onHandleIntent uses one day, and zero or a
	 * negative value turns the age check off.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.ValraDex.SouratAlBaqara.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILENAME = "com.ValraDex.SouratAlBaqara.PlaylistManager.extra.FILENAME";
	/**
	 * Honoured only when the filename is not "". A null filename still passes that test, and
	 * savePlaylist then fails with ERROR_SAVING.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ValraDex.SouratAlBaqara.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	public static final String EXTRA_PLAYLIST_ID = "com.ValraDex.SouratAlBaqara.PlaylistManager.extra.PLAYLIST_ID";
	
	// extras for expand action
	public static final String EXTRA_FILES_RES_ID = "com.ValraDex.SouratAlBaqara.PlaylistManager.extra.FILES_RES_ID";
	/**
	 * Each of these must name a string-array resource, because it goes straight to
	 * Resources.getStringArray; an extra that is absent reads as 0.
	 */
	public static final String EXTRA_TITLES_RES_ID = "com.ValraDex.SouratAlBaqara.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ValraDex.SouratAlBaqara.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.ValraDex.SouratAlBaqara.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	/**
	 * Holds the PlaylistStatus name, so receivers can tell failure causes apart.
	 */
	public static final String EXTRA_STATUS = "com.ValraDex.SouratAlBaqara.PlaylistManager.extra.STATUS";

	
	/**
	 * Static, so it outlives the service instance and is reachable from the static accessors.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Written on the worker thread but read by onDestroy on the main thread, hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * onStartCommand and onDestroy cancel the loader and expander from the main thread while the
	 * worker thread is using them.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Set only by a cancel intent and never cleared here, so it stays true for the rest of this
	 * instance's life.
	 */
	private volatile boolean cancelled;
	
	public Audio61827_PlaylistManager() {
		// IntentService uses this string as the name of its worker thread.
		super("Audio61827_PlaylistManager");
	}
	
	/**
	 * Sets the max age to 0, so a loaded playlist is accepted whatever its timestamp.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio61827_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}

	/**
	 * Returns a playlist only when the loader neither failed nor was cancelled and the data is
	 * young enough; otherwise it returns null. For example, with a limit of 86,400,000 ms, a start
	 * time of 100,000,000 and a timestamp of 20,000,000, the age is 80,000,000, which is within
	 * the limit, so the status is FRESH. A timestamp later than the start gives a negative age,
	 * which is STALE unless the limit is ≤ 0.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {

		Playlist playlist = null;

		// Only the catch blocks set this; on a cancel or failure without an exception, the status
		// stays as the caller left it (LOADING).
		PlaylistStatus newState = PlaylistStatus.UNKNOWN;
		playlistLoader = new Playlist.PlaylistLoader();

		if (playlistLoader != null) {
			try {
				// Taken before the load, so the age is measured from the start of the call.
				long loadTimeMillis = System.currentTimeMillis();
				
				playlistLoader.load(this, filename);
				
				if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
					long dataAgeMillis = loadTimeMillis - playlistLoader.timestamp;
					if (maxAgeMillis <= 0 || (dataAgeMillis >= 0 && dataAgeMillis <= maxAgeMillis)) {
						playlist = playlistLoader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						
						// AudioService hears about the playlist before onHandleIntent broadcasts
						// it.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException ex) {
				newState = PlaylistStatus.NOT_FOUND;
			} catch (IOException ex) {
				ex.printStackTrace();
				newState = PlaylistStatus.ERROR_LOADING;
			}

			if (newState != PlaylistStatus.UNKNOWN) {
				setStatus(newState);
			}
		}

		return playlist;
	}
	
	/**
	 * Reads the persisted status and gives UNKNOWN when none has been saved yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		// The preferences name and the "STATUS" key must match those used by saveStatusPref and
		// setStatus.
		SharedPreferences prefs = context.getSharedPreferences("com.ValraDex.SouratAlBaqara.Audio61827.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return status;
	}
	
	/**
	 * Prefix of the ACTION_ and BROADCAST_ strings; the EXTRA_ strings lack "Audio61827." and do
	 * not start with it.
	 */
	public static String getActionPrefix() {
		return "com.ValraDex.SouratAlBaqara.Audio61827.PlaylistManager.";
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;		
	}
	
	/**
	 * A null playlist or a null/empty filename gives ERROR_SAVING plus an error broadcast.
	 * Otherwise the status goes SAVING, then SAVED with a saved broadcast, or ERROR_SAVING when an
	 * IOException occurs.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		// Replaces the shared loader field, so onDestroy sees this writer; onDestroy skips
		// cancelling the loader while the status is SAVING.
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (playlistLoader == null) {
			return;
		}

		try {
			playlistLoader.write(this, filename);
			setStatus(PlaylistStatus.SAVED);

			broadcastPlaylistSaved(filename);

		} catch (IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Every status change is persisted at once, so the static isXxx checks reflect it immediately.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		
		saveStatusPref("STATUS", newStatus);
	}
	
	private void broadcastPlaylistSaved(String filename) {

		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(EXTRA_FILENAME, filename);

		broadcastManager.sendBroadcast(intent);
	}
	
	private void saveStatusPref(String name, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences("com.ValraDex.SouratAlBaqara.Audio61827.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(name, status.name());
				// commit writes synchronously, which is acceptable on the worker thread.
				editor.commit();
			}
		}	
	}
	
	/**
	 * Reports the status field's current value, so callers must call setStatus before this.
	 */
	private void broadcastError(String filename, String playlistId) {

		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These static checks read the persisted status, not the instance field, so they work from any
	 * component.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// All broadcast helpers depend on this being set before onHandleIntent runs.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
    public void onDestroy() {
		
		// A loader used for saving is left to finish; the expander is still cancelled regardless
		// of status.
		if (status != PlaylistStatus.SAVING && playlistLoader != null) {
			if (playlistLoader.isPending() || playlistLoader.isRunning()) {
				// The loader is cancelled by setting its state directly, whereas the expander has
				// a cancel() method.
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		if (playlistExpander != null) {
			if (playlistExpander.isPending() || playlistExpander.isRunning()) {
				playlistExpander.cancel();
			}
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
	    
	    if (intent != null) {
	        final String action = intent.getAction();
	        if (ACTION_LOAD.equals(action)) {
	        	
	        	// LOADING is persisted before validation, so isLoadingOrExpanding is true for the
	        	// whole request.
	        	setStatus(PlaylistStatus.LOADING);
	        	
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                if (filename == null || "".equals(filename)) {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(filename, null);
                	return;
                }
                
                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                
                // playlistExpander may still hold the expander from an earlier EXPAND handled by
                // this instance, so its cancellation counts here too.
                if (cancelled 
                		|| ((playlistLoader != null) && (playlistLoader.isCancelled() == true)) 
                		|| ((playlistExpander != null) && (playlistExpander.isCancelled() == true))) {
                	setStatus(PlaylistStatus.CANCELLED_LOADING);
                	broadcastError(filename, null);
                    return;
                }
                
                // A null result covers stale, not found, read error and loader failure; the
                // NOT_LOADED broadcast carries the status so receivers can tell these apart.
                if (playlist != null) {

                	if (playlist != null) {
                		Intent returnIntent = new Intent();
                		returnIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                		returnIntent.addCategory(Intent.CATEGORY_DEFAULT);

                		// Stored before the broadcast, so receivers that call getCurrentPlaylist
                		// see the new playlist.
                		currentPlaylist = playlist;

                		returnIntent.putExtra(EXTRA_FILENAME, filename);
                		returnIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                		broadcastManager.sendBroadcast(returnIntent);
                	}
                	
                } else {                
                	Intent broadcastIntent = new Intent();
                	broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                	broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                	broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                	broadcastManager.sendBroadcast(broadcastIntent);
                }
	        	
	        } else if (ACTION_EXPAND.equals(action)) {
	        	
	        	setStatus(PlaylistStatus.EXPANDING);

	            // Snapshot of the static field, so later replacements do not affect this request.
	            final Playlist existingPlaylist = currentPlaylist;

	            if (existingPlaylist == null) {
	            	setStatus(PlaylistStatus.ERROR_EXPANDING);
	            	broadcastError(null, null);
	            	return;
	            }

	            String playlistId = existingPlaylist.id;
	            	
	            int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	            int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	            int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	            int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	            String filename = intent.getStringExtra(EXTRA_FILENAME);
	            // A filename of "" disables the save; null with the flag set still tries it.
	            boolean saveAfterExpand = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

	            Playlist newPlaylist = null;
	            
	            // Checked only before the resources are read; a cancel during the build is caught
	            // by the expander check below.
	            if (cancelled) {
	            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            	broadcastError(null, playlistId);
	            	return;
	            }
	            
	            Resources resources = getResources();
	            if (resources != null) {

	            	playlistExpander = new Playlist.PlaylistExpander(existingPlaylist.id, existingPlaylist.name);

	            	if (playlistExpander != null) {
	            		String[] mediaFiles = resources.getStringArray(filesResID);
	            		String[] mediaTitles = resources.getStringArray(titlesResID);
	            		String[] mediaDescriptions = resources.getStringArray(descriptionsResID);
	            		String[] mediaTrackTypes = resources.getStringArray(trackTypesResID);
	            			
	            		// Carries the index, repeat mode, shuffle mode and position over from the
	            		// existing playlist to the expander.
	            		playlistExpander.currentIndex = existingPlaylist.currentIndex;
	            		playlistExpander.repeatMode = existingPlaylist.repeatMode;
	            		playlistExpander.shuffleMode = existingPlaylist.shuffleMode;
	            		playlistExpander.position = existingPlaylist.position;

	            		newPlaylist = playlistExpander.addTracks(mediaFiles, mediaTitles, mediaDescriptions, mediaTrackTypes).build();
	            	}
	            }
	            
	            // Catches a cancel that arrived while the tracks were being added or built.
	            if ((playlistExpander != null) && (playlistExpander.isCancelled() == true)) {
	            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            	broadcastError(null, playlistId);
	                return;
	            }
	            
	            if (newPlaylist != null) {

	            	// Order: EXPANDED, then AudioService is notified, then currentPlaylist is
	            	// replaced and broadcast, then an optional save, which moves the status on to
	            	// SAVING and then SAVED or ERROR_SAVING.
	            	setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(newPlaylist);

                    if (newPlaylist != null) {
                        Intent returnIntent = new Intent();
                        returnIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        returnIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        currentPlaylist = newPlaylist;
                        returnIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);

                        broadcastManager.sendBroadcast(returnIntent);
                    }

                    if (saveAfterExpand) {

                        savePlaylist(newPlaylist, filename);

                    }
                    
	            } else {
	            	setStatus(PlaylistStatus.ERROR_EXPANDING);
	            	broadcastError(null, playlistId);
	            }   
	        	
	        } else if (ACTION_SAVE.equals(action)) {

	        	// With no current playlist, savePlaylist turns this into ERROR_SAVING.
	        	setStatus(PlaylistStatus.SAVING);
	        	
	            final Playlist existingPlaylist = currentPlaylist;
	            final String filename = intent.getStringExtra(EXTRA_FILENAME);
	            
	            savePlaylist(existingPlaylist, filename);
	            
	        } else if (ACTION_CANCEL.equals(action)) {
	        	// Cancelling is handled in onStartCommand; nothing to do here.
	        }
	    }
	}
	
	@Override
	public int onStartCommand (Intent intent, int flags, int startId) {
 
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();		            	            
			}
		}
		// The base class queues every intent, including cancel, which onHandleIntent then ignores.
		return super.onStartCommand(intent, flags, startId);
	}
}
