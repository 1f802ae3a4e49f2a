/*
 * Runs playlist load, expand and save jobs one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast whose action starts with the shared prefix. Every step
 * records a PlaylistStatus in a field and in private SharedPreferences, so other components can
 * poll progress through the static status helpers without binding to the service. The loaded or
 * expanded playlist is kept in a static field that later expand and save requests take as their
 * input, so an expand only works after a load or expand has succeeded. Cancel requests skip the
 * work queue in onStartCommand and flag the running loader or expander.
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

public class Audio61700_PlaylistManager extends IntentService
{
    /**
     * Static, so it outlives each service instance: set after a successful load or expand, and
     * read by the next expand or save request and by callers of getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
        /**
         * Copy of the value last written to preferences; volatile because onDestroy reads it on
         * the main thread while the worker thread updates it, and broadcasts send its name as the
         * status extra.
         */
        private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

                        public static String getActionPrefix()
    { return "com.ValraDex.SouratAlBaqara.Audio61700.PlaylistManager."; }

    /**
     * These volatile fields are written on the main thread by onStartCommand and onDestroy and
     * read on the worker thread by onHandleIntent; once cancelled is set it stays true for the
     * rest of this instance's life.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile Playlist.PlaylistLoader playlistLoader;

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if(intent != null)
        {
            final String action = intent.getAction();
            // Cancel is handled here rather than in onHandleIntent because IntentService queues
            // intents, so a queued cancel would only run after the job it should stop; the intent
            // is still passed on and queued, where its branch does nothing.
            if((Audio61700_PlaylistManager.getActionPrefix()+"action.CANCEL").equals(action))
            {
                cancelled = true;
                if(playlistLoader != null)
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if(playlistExpander != null)
                    playlistExpander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy()
    {
        // While saving, the loader is the one writing the file, so it is left to finish; a loader
        // that is only loading is marked cancelled. The expander is cancelled in either case.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning()))
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
            playlistExpander.cancel();

        super.onDestroy();
    }

        private static String getActionLoad()
    {
        return (getActionPrefix() + "action.LOAD");
    }

        private static String getActionExpand()
    {
        return (getActionPrefix() + "action.EXPAND");
    }

            static String getActionSave()
    {
        return (getActionPrefix() + "action.SAVE");
    }

    private static final String EXTRA_FILENAME =
            "com.ValraDex.SouratAlBaqara.PlaylistManager.extra.FILENAME";

            static final String EXTRA_SAVE_AFTER_EXPANDING =
                    "com.ValraDex.SouratAlBaqara.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String EXTRA_PLAYLIST_ID =
            "com.ValraDex.SouratAlBaqara.PlaylistManager.extra.PLAYLIST_ID";

    private static final String EXTRA_FILES_RES_ID =
            "com.ValraDex.SouratAlBaqara.PlaylistManager.extra.FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID =
            "com.ValraDex.SouratAlBaqara.PlaylistManager.extra.TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.ValraDex.SouratAlBaqara.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.ValraDex.SouratAlBaqara.PlaylistManager.extra.TRACK_TYPES_RES_ID";

                        private static String getActionPlaylistLoaded()
    {
        return (getActionPrefix() + "broadcast.PLAYLIST_LOADED");
    }

            private static String getActionPlaylistExpanded()
    {
        return (getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
    }

                        private static String getActionPlaylistNotLoaded()
    {
        return (getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
    }

            private static String getActionPlaylistSaved()
    {
        return (getActionPrefix() + "broadcast.PLAYLIST_SAVED");
    }

            private static String getActionError()
    {
        return (getActionPrefix() + "broadcast.ERROR");
    }

    private static final String EXTRA_STATUS =
            "com.ValraDex.SouratAlBaqara.PlaylistManager.extra.STATUS";

    /**
     * Maximum age in milliseconds of a stored playlist that a load still accepts; zero or less
     * accepts any age.
     */
    private static final String EXTRA_MAX_AGE_MS =
            "com.ValraDex.SouratAlBaqara.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Preferences file holding only the status, stored under DATA_STATUS as the enum constant
     * name.
     */
    private static final String DATA_PREFS = "com.ValraDex.SouratAlBaqara.Audio61700.PlaylistManager";
    private static final String DATA_STATUS = "STATUS";

    /**
     * Returns UNKNOWN when nothing has been stored yet, otherwise parses the stored constant name
     * with valueOf; static and taking a ContextWrapper so an activity can call it without a
     * service instance.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = contextWrapper.getSharedPreferences(DATA_PREFS, Context.MODE_PRIVATE);
        if(prefs != null)
        {
            if(prefs.contains(DATA_STATUS))
                status = PlaylistStatus.valueOf(prefs.getString(DATA_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }
    
    private void putStatus(String key, PlaylistStatus status)
    {
        SharedPreferences prefs = getSharedPreferences(DATA_PREFS, Context.MODE_PRIVATE);
        if(prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null)
            {
                editor.putString(key, status.name());
                // commit writes synchronously, so a readStatus call from another component right
                // after setStatus sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Every status change goes through here so the field and the stored copy stay equal.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        putStatus(DATA_STATUS, status);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

            static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    public Audio61700_PlaylistManager()
    { super(Audio61700_PlaylistManager.class.getSimpleName()); }

        /**
         * A null playlist or a null or empty file name records ERROR_SAVING and broadcasts an
         * error without writing. The new loader is stored in the field so cancel and onDestroy can
         * reach it, and the SAVING status keeps onDestroy from cancelling it.
         */
        private void savePlaylist(Playlist playlist, String filename)
    {
        if(playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if(playlistLoader != null)
        {
            try
            {
                // The saved broadcast follows only a write that returned normally; an IOException
                // becomes ERROR_SAVING plus an error broadcast.
                playlistLoader.write(this, filename);

                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
            }
            catch(IOException ex)
            {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

            private void broadcastSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(getActionPlaylistSaved());
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(Audio61700_PlaylistManager.EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The status name lets receivers tell which step failed or was cancelled; file name and
     * playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(getActionError());
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(Audio61700_PlaylistManager.EXTRA_STATUS, status.name());

        if(filename != null)
            intent.putExtra(Audio61700_PlaylistManager.EXTRA_FILENAME, filename);

        if(playlistId != null)
            intent.putExtra(Audio61700_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);

        broadcastManager.sendBroadcast(intent);
    }


        /**
         * Returns a playlist only when it is fresh enough; it returns null for a cancelled or
         * failed load (leaving the status as the caller set it), for STALE, NOT_FOUND and
         * ERROR_LOADING.
         */
        private Playlist loadPlaylist(String filename, long replaceAfterMilliseconds)
    {
        Playlist playlist = null;

        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            // FileNotFoundException is caught before IOException because it is a subclass, so a
            // missing file becomes NOT_FOUND rather than ERROR_LOADING.
            try {
                long beginTime = System.currentTimeMillis();
                playlistLoader.load(this, filename);

                if (playlistLoader.isCancelled() || playlistLoader.isFailed())
                    return (null);

                // Age is the start time minus the loader's timestamp. With the 86400000 ms (24
                // hour) default, a timestamp one hour before the start gives 3600000, within
                // range, so FRESH; a timestamp after the start gives a negative age and STALE
                // unless the maximum is zero or less.
                long elapsedMilliseconds = beginTime - playlistLoader.timestamp;
                if (replaceAfterMilliseconds <= 0 || (elapsedMilliseconds >= 0 && elapsedMilliseconds <= replaceAfterMilliseconds)) {
                    playlist = playlistLoader.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);

                    // AudioService is told here, before onHandleIntent sends the loaded broadcast
                    // after this method returns.
                    AudioService.onPlaylistLoaded(playlist);
                } else
                    setStatus(PlaylistStatus.STALE);
            } catch(FileNotFoundException ex)
            { setStatus(PlaylistStatus.NOT_FOUND); }
            catch(IOException ex)
            {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return (playlist);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if(intent != null)
        {
            final String action = intent.getAction(); 

            if (Audio61700_PlaylistManager.getActionLoad().equals(action))        {
                
                // LOADING is stored before the file name is checked, so pollers see work started
                // even when the request is then rejected.
                setStatus(PlaylistStatus.LOADING);

                                                final String filename = intent.getStringExtra(Audio61700_PlaylistManager.EXTRA_FILENAME);
                                // 86400000 ms is 24 hours; createLoadIntent passes 0 instead,
                                // which accepts a stored playlist of any age.
                                final long replaceAfterMilliseconds = intent.getLongExtra(
                        Audio61700_PlaylistManager.EXTRA_MAX_AGE_MS,
                        86400000L
                );

                if (            
                        filename == null || "".equals(filename) 
                        )
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else
                {
                    Playlist playlist = loadPlaylist(filename, replaceAfterMilliseconds);
                    // Cancellation wins over any result, so even a loaded playlist is discarded
                    // and reported as CANCELLED_LOADING; both the instance flag and the workers
                    // are checked because onStartCommand and onDestroy set different ones.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {

                        if (playlist != null) {
                            Intent outIntent = new Intent();
                            outIntent.setAction(getActionPlaylistLoaded());
                            outIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Stored before broadcasting so receivers that call getCurrentPlaylist
                            // see the new playlist.
                            currentPlaylist = playlist;

                            outIntent.putExtra(Audio61700_PlaylistManager.EXTRA_FILENAME, filename);    
                            outIntent.putExtra(Audio61700_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);

                            broadcastManager.sendBroadcast(outIntent);
                        }

                    } else        {
                        // Reached for STALE, NOT_FOUND, ERROR_LOADING or a failed loader; the
                        // status extra tells receivers which.
                        Intent outIntent = new Intent();
                        outIntent.setAction(getActionPlaylistNotLoaded());
                        outIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        outIntent.putExtra(Audio61700_PlaylistManager.EXTRA_STATUS, status.name());
                        outIntent.putExtra(Audio61700_PlaylistManager.EXTRA_FILENAME, filename);

                        broadcastManager.sendBroadcast(outIntent);
                    }
                }

            } else if(Audio61700_PlaylistManager.getActionExpand().equals(action))        {

                setStatus(PlaylistStatus.EXPANDING);

                // Expanding builds on the playlist from an earlier load or expand; with none, the
                // request fails at once.
                Playlist originalPlaylist = currentPlaylist;
                if (originalPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String originalPlaylistId = originalPlaylist.id;

                // Each id defaults to 0 when absent, yet getStringArray is called on all four, so
                // a sender must supply every one as a string array resource.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                final String filename = intent.getStringExtra(Audio61700_PlaylistManager.EXTRA_FILENAME);
                                                // A save follows only when the flag is set and the
                                                // name is not empty; a null name still passes this
                                                // test, and savePlaylist then reports ERROR_SAVING.
                                                final boolean save = (!"".equals(filename) && intent.getBooleanExtra(Audio61700_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false));

                Playlist playlist = null;

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, originalPlaylist.id);
                    return;
                } else if (originalPlaylist != null) {
                    Resources res = this.getResources();
                    if (res != null) {
                                                // The expander keeps the original id and name, and
                                                // the location fields are copied below, so the
                                                // expanded playlist takes the place of the original
                                                // under the same id.
                                                playlistExpander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.name);
                        if (playlistExpander != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);

                                                        playlistExpander.url = originalPlaylist.url;
                            playlistExpander.source = originalPlaylist.source;
                            playlistExpander.path = originalPlaylist.path;
                            playlistExpander.folder = originalPlaylist.folder;

                                                        playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // As with loading, a cancel seen on the expander overrides a playlist that was
                // built.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, originalPlaylistId);
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService is told first, then currentPlaylist is replaced and the
                    // expanded broadcast sent; a requested save runs last on the same worker,
                    // moving the status from EXPANDED to SAVING.
                    AudioService.onPlaylistExpanded(playlist);

                    if (playlist != null) {
                        Intent outIntent = new Intent();
                        outIntent.setAction(getActionPlaylistExpanded());
                        outIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        currentPlaylist = playlist;    
                        outIntent.putExtra(Audio61700_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);

                        broadcastManager.sendBroadcast(outIntent);
                    }

                                                            if(save)
                        savePlaylist(playlist, filename);    
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, originalPlaylistId);
                }

            }
                        else if(Audio61700_PlaylistManager.getActionSave().equals(action))        {

                // savePlaylist sets SAVING again, or ERROR_SAVING when no playlist is current or
                // the name is missing.
                setStatus(PlaylistStatus.SAVING);

                savePlaylist(currentPlaylist, intent.getStringExtra(Audio61700_PlaylistManager.EXTRA_FILENAME));
            }
            else if(Audio61700_PlaylistManager.getActionCancel().equals(action))        {
            }
        }
    }

        private static String getActionCancel()
    {
        return (getActionPrefix() + "action.CANCEL");
    }

            /**
             * A maximum age of 0 makes the load accept the stored playlist regardless of its
             * timestamp.
             */
            static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(
                Audio61700_PlaylistManager.getActionLoad(),
                null,
                context,
                Audio61700_PlaylistManager.class
        );

        intent.putExtra(Audio61700_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Audio61700_PlaylistManager.EXTRA_MAX_AGE_MS, 0L);

        return intent;
    }

    }
