/*
 * An IntentService that loads a stored playlist file, expands the currently held playlist with
 * tracks taken from string-array resources, and saves a playlist back to a file, handling queued
 * intents one at a time on its worker thread. Each step records a PlaylistStatus in the status
 * field and in private shared preferences, so other components can poll it through the static
 * readStatus helpers. Outcomes go out as local broadcasts carrying the filename, playlist id or
 * status name. A static loadedPlaylist is shared: a successful load or expand replaces it, expand
 * reads it as its base, and save writes it. Cancel intents are acted on in onStartCommand and flag
 * the loader and expander so a running job ends early.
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

/**
 * Manages the loading and saving of playlists for Audio.
 *
 */
public class Audio61825_PlaylistManager extends IntentService {
	
    /**
     * Shared by every instance and by the static helpers: broadcastLoaded, broadcastExpanded and
     * setLoadedPlaylist write it, and the expand and save actions read it.
     */
    private static Playlist loadedPlaylist;

    // Loads/saves a playlist:
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Held in a field, like loader, so onStartCommand and onDestroy on the main thread can cancel
     * a build running on the worker thread.
     */
    private volatile Playlist.PlaylistExpander expander;        // Builds (expands) a playlist from resources
    /**
     * Written on the main thread in onStartCommand and read on the worker thread in
     * onHandleIntent, so volatile makes the write visible there.
     */
    private volatile boolean cancelled;            // Whether user has cancelled the current loading/saving
    /**
     * Created in onCreate; every broadcast helper uses it, so none of them can run before
     * onCreate.
     */
    private LocalBroadcastManager broadcastManager;        // Sends custom broadcast messages
    /**
     * broadcastError and broadcastNotLoaded send this value's name, so setStatus must run before
     * either of them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;    // A status identifier

    // Intent action:
    private static final String BROADCAST_PLAYLIST_LOADED   = "com.ValraDex.SouratAlBaqara.Audio61825.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.ValraDex.SouratAlBaqara.Audio61825.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED       = "com.ValraDex.SouratAlBaqara.Audio61825.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED    = "com.ValraDex.SouratAlBaqara.Audio61825.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR             = "com.ValraDex.SouratAlBaqara.Audio61825.PlaylistManager.broadcast.ERROR";
    /**
     * onHandleIntent acts on these four actions; an intent with any other action does nothing.
     */
    private static final String ACTION_LOAD                 = "com.ValraDex.SouratAlBaqara.Audio61825.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND               = "com.ValraDex.SouratAlBaqara.Audio61825.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE                 = "com.ValraDex.SouratAlBaqara.Audio61825.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL               = "com.ValraDex.SouratAlBaqara.Audio61825.PlaylistManager.action.CANCEL";

    // Intent extra:
    private static final String EXTRA_FILES_RES_ID = "com.ValraDex.SouratAlBaqara.PlaylistManager.extra.FILES_RES_ID";
    /**
     * The four resource-id extras name string arrays read by the expand action; a missing extra
     * reads as 0, so callers must supply all four.
     */
    private static final String EXTRA_TITLES_RES_ID = "com.ValraDex.SouratAlBaqara.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ValraDex.SouratAlBaqara.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ValraDex.SouratAlBaqara.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_FILENAME      = "com.ValraDex.SouratAlBaqara.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID   = "com.ValraDex.SouratAlBaqara.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS         = "com.ValraDex.SouratAlBaqara.PlaylistManager.extra.STATUS";
    /**
     * For the load action a value of 0 or less turns off the age check; when the extra is absent
     * onHandleIntent uses 24 * 3600 * 1000 = 86,400,000 ms.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS      = "com.ValraDex.SouratAlBaqara.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING   = "com.ValraDex.SouratAlBaqara.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Used to store a playlist's status:
    private static final String ATTRIBUTE_NAME_PLAYLIST_STATUS = "STATUS";
    /**
     * Used as the preferences file name, and, followed by a dot, as the prefix shared by every
     * action and broadcast string above; getActionPrefix returns that prefix.
     */
    private static final String PREFERENCES_NAME = "com.ValraDex.SouratAlBaqara.Audio61825.PlaylistManager";

    //============================================================================================//

    public Audio61825_PlaylistManager() {
        // IntentService uses this string to name its worker thread.
        super("Audio61825_PlaylistManager");
    }

    //============================================================================================//

    static Intent createLoadIntent(Context context, String filename) {
        // Putting max age 0 turns off the staleness check, so a stored file is accepted whatever
        // its timestamp.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio61825_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    //============================================================================================//

    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        // Returns null on cancel, loader failure, a stale file, a missing file or an I/O error; on
        // cancel or failure no status is set here, so the caller's LOADING remains.
        Playlist playlist = null;
        long timeElapsed;

        // Stored in the field so a cancel arriving through onStartCommand can mark this loader
        // cancelled while load runs.
        loader = new Playlist.PlaylistLoader();

        // First try and load playlist from storage:
        if (loader != null) {
        	try{
                // The clock is read before reading the file, so time spent loading does not count
                // toward the file's age.
                long now = System.currentTimeMillis();

                loader.load(this, filename);

                // Nothing more to read if the loader was cancelled or has failed:
                if (loader.isCancelled() || loader.isFailed()) {
                    return playlist;
                }

                // With maxAge 86,400,000 and a timestamp 90,000,000 ms before now, elapsed exceeds
                // maxAge and the file is STALE; a timestamp in the future gives a negative elapsed
                // and is STALE too.
                timeElapsed = now - loader.timestamp;

                // Is the stored playlist too old?
                if (maxAgeMillisecs > 0 && (timeElapsed < 0 || timeElapsed > maxAgeMillisecs)) {	            			
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                } else {
                	// Need to read.
                    playlist = loader.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told before the broadcast; the static loadedPlaylist is only
                    // set later, in broadcastLoaded.
                    AudioService.onPlaylistLoaded(playlist);
                }
        	}catch(FileNotFoundException fe){
        		setStatus(PlaylistStatus.NOT_FOUND);
        	}catch(IOException e){
        		e.printStackTrace();
        		setStatus(PlaylistStatus.ERROR_LOADING);
        	}
        	
        }
        return playlist;
    }

    //============================================================================================//

    /**
     * Saved playlist's status.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // Reads the persisted value, not the field, so any component can query it without binding
        // to the service; it returns UNKNOWN when nothing has been stored yet.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains(ATTRIBUTE_NAME_PLAYLIST_STATUS)) {
            String name = prefs.getString(ATTRIBUTE_NAME_PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name());
            // Enum.valueOf throws IllegalArgumentException if the stored string names no constant.
            status = PlaylistStatus.valueOf(name);
        }

        return status;
    }

    //============================================================================================//

    public static String getActionPrefix() {
        return PREFERENCES_NAME + ".";
    }

    //============================================================================================//

    static void setLoadedPlaylist(Playlist playlist) {
        // Lets callers set the base playlist that the expand and save actions operate on.
        Audio61825_PlaylistManager.loadedPlaylist = playlist;
    }

    //============================================================================================//

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, null filename or empty filename ends as ERROR_SAVING with an error
        // broadcast and no write.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // SAVING is recorded before the write so isSavingOrExpanding reports true throughout, and
        // so onDestroy leaves this loader alone.
        setStatus(PlaylistStatus.SAVING);

        // The loader wraps the playlist for writing; it replaces any loader left from an earlier
        // load.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
        	try{	            
                loader.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
        	}catch(IOException e){
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);        		
        	}

        }
    }

    //============================================================================================//

    /**
     * Updates the status of playlist loading/saving.
     */
    private void setStatus(PlaylistStatus status) {
        // Every status change goes through here, keeping the field and the stored preference in
        // step.
        this.status = status;

        // Save the status so other clients can interrogate it quickly:
        saveStatus(ATTRIBUTE_NAME_PLAYLIST_STATUS, status);
    }

    //============================================================================================//

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    //============================================================================================//

    /**
     * Save to shared preferences.
     */
    private void saveStatus(String attributeName, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor;

        if (prefs != null) {
            editor = prefs.edit();
            if (editor != null) {
                editor.putString(attributeName, status.name());
                // commit writes synchronously, so a reader calling readStatus right after this
                // returns sees the new value.
                editor.commit();
            }
        }
    }

    //============================================================================================//

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The current status name tells receivers which failure or cancel occurred, for example
        // ERROR_SAVING or CANCELLED_EXPANDING.
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    //============================================================================================//

    static boolean isExpanding(ContextWrapper wrapper) {
        // Like the two helpers below, this reads the persisted status, so it reflects the last
        // status any instance recorded.
        return readStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    //============================================================================================//

    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    //============================================================================================//

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    //============================================================================================//

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    //============================================================================================//

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    //============================================================================================//

    @Override
    public void onDestroy() {
        // A loader that is writing a save is not cancelled; a pending or running load is marked
        // CANCELLED by setting its state directly.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isPending() || loader.isRunning()) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        // A pending or running expansion is cancelled before the service goes away.
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    //============================================================================================//

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // LOADING is recorded before the filename is checked, so an invalid filename
                // briefly shows LOADING before ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // createLoadIntent always supplies 0, so the 24-hour default applies only to
                // intents built elsewhere without this extra.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 3600 * 1000);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAge);

                // A cancelled loader is reported as a cancelled load, the same as an explicit
                // cancel.
                if (cancelled || (loader != null && loader.isCancelled())) {
                    // The loader can be marked cancelled either by onStartCommand or by onDestroy.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (expander != null && expander.isCancelled()) {
                    // The expander here is one left by an earlier expand intent in this instance;
                    // if it was cancelled, the load is reported as cancelled as well.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        // Besides broadcasting, this stores the playlist in the static field that
                        // expand and save use.
                        broadcastLoaded(filename, playlist);
                    }
                } else {
                    // status holds whatever loadPlaylist left (STALE, NOT_FOUND or ERROR_LOADING),
                    // and broadcastNotLoaded sends it.
                    broadcastNotLoaded(filename);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                Playlist baseLoadedPlaylist;
                Resources resources;
                String[] files, titles, descriptions, trackTypes;
                Playlist expandedPlaylist = null;
                String playlistId;

                // EXPANDING is persisted first so isExpanding and the combined helpers report it
                // during the build.
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion needs a playlist already loaded or set through setLoadedPlaylist;
                // without one it fails at once.
                baseLoadedPlaylist = Audio61825_PlaylistManager.loadedPlaylist;
                if (baseLoadedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // Captured early so every later error broadcast can carry the base playlist's id.
                playlistId = baseLoadedPlaylist.id;

                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename always disables saving; a null filename passes this check, and
                // savePlaylist then rejects it with ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // Cancellation is checked once before the build; a cancel arriving during the
                // build is caught through the expander below.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, baseLoadedPlaylist.id);
                    return;
                } else if (baseLoadedPlaylist != null) {
                    resources = getResources();
                    if (resources != null) {
                        // Stored in the field before building so onStartCommand or onDestroy can
                        // cancel it mid-build.
                        expander = new Playlist.PlaylistExpander(baseLoadedPlaylist.id, baseLoadedPlaylist.name);

                        if (expander != null) {
                            files = resources.getStringArray(filesResId);
                            titles = resources.getStringArray(titlesResId);
                            descriptions = resources.getStringArray(descriptionsResId);
                            trackTypes = resources.getStringArray(trackTypesResId);

                            // The expanded playlist keeps the base playlist's location and
                            // description fields; the track data comes from the four arrays.
                            expander.baseUrl = baseLoadedPlaylist.baseUrl;
                            expander.folder = baseLoadedPlaylist.folder;
                            expander.mediaFolder = baseLoadedPlaylist.mediaFolder;
                            expander.description = baseLoadedPlaylist.description;
                            expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // A cancel during the build takes priority: even if build returned a playlist, it
                // is discarded and reported as cancelled.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (expandedPlaylist != null) {
                    // EXPANDED is recorded before AudioService is notified and before the
                    // broadcast, so both see the final status.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        // This replaces the static loadedPlaylist, so a later save action writes
                        // the expanded playlist rather than the base.
                        broadcastExpanded(expandedPlaylist);
                    }
                    if (saveAfterExpanding) {
                        // Saving moves the status on from EXPANDED to SAVING and then SAVED or
                        // ERROR_SAVING.
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    // Reached when getResources returned null, since then no playlist was built.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // The static playlist is saved; savePlaylist sets SAVING again or, for a null
                // playlist or filename, replaces it with ERROR_SAVING.
                savePlaylist(Audio61825_PlaylistManager.loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand(...)
            }
        }
    }

    //============================================================================================//

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, before it is queued, so a cancel takes
        // effect while the worker is still busy with an earlier intent.
        if (intent != null) {
            // Take any action as soon as we're notified of the event:
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }

                // stopSelf leads to onDestroy, which repeats the cancellation; the cancel intent
                // is still queued by the superclass call, and onHandleIntent ignores it.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    //============================================================================================//

    /**
     * Loaded playlist has been built (from stored file).
     */
    private void broadcastLoaded(String filename, Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Storing the playlist here is what makes it the base for a later expand or save.
        loadedPlaylist = playlist;
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    //============================================================================================//

    /**
     * Loaded playlist has not been built.
     */
    private void broadcastNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name lets receivers tell why nothing was loaded, such as STALE, NOT_FOUND or
        // ERROR_LOADING.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    //============================================================================================//

    /**
     * Playlist has been expanded.
     */
    private void broadcastExpanded(Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Replaces the shared playlist with the expanded one before receivers are notified.
        loadedPlaylist = playlist;
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }
}
