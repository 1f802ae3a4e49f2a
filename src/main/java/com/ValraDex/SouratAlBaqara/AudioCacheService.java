/*
 * Keeps per-file caches of downloaded audio (AudioCacheMap objects) and drives the helper services
 * that download items, save, load and update those caches. It reports results to the rest of the
 * app only through local broadcasts. Callers bind to the service or send it start-command actions
 * to choose the active cache file and to request downloads or deletes. Each request starts a
 * worker service, and the nested receivers react to that worker's broadcasts: they update item
 * states in the active cache, rebroadcast the result under AudioCache actions, and release the
 * shared foreground download notification when the count of running downloads reaches zero. A
 * static filename-to-cache registry lets a cache be found again by name, and change and save
 * timestamps make sure a save is issued only when something changed since the last confirmed save.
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
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.ValraDex.SouratAlBaqara.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service
    implements
        TrackInfoCallback
{
    /**
     * Set in onCreate. Every outgoing broadcast and every receiver registration goes through this
     * manager, so the broadcasts stay inside the app's process.
     */
    LocalBroadcastManager broadcastManager;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    /**
     * Number of downloads started by downloadFile that still hold the foreground notification.
     * startDownloadForeground raises it, and a DOWNLOADED, CANCELLED or ERROR result for a queued
     * key lowers it. It is clamped at zero, and reaching zero triggers saveIfChanged and
     * stopForeground.
     */
    private int foregroundCount;
    /**
     * Millisecond timestamp of the last item status change, load or merge. isSaveNeeded compares
     * it with lastSaveTime, which moves only when the saver confirms SAVED for the file being
     * saved.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Keys of downloads started or seen starting here that have not finished yet. The set is reset
     * to null rather than left empty, so every reader checks for null first, as isQueued does.
     */
    private Set<String> pendingDownloads;

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Name of the active cache file, empty until setActiveFile picks one. Downloads are tagged
     * with it, so a receiver can tell whether a broadcast concerns the active cache.
     */
    private String currentFilename = "";
    /**
     * Optional extra listener, checked for null before each use. It is called after the
     * STATUS_CHANGE broadcast has gone out.
     */
    private StatusListener listener;

    /**
     * Filenames of the load and save in flight, with an empty string meaning idle. startCacheSave
     * and startLoader ignore a second request for the same name, and the receivers ignore results
     * whose filename does not match.
     */
    private String pendingLoadFilename = "";
    private String savingFilename;
    private String loadingFilename;

    /**
     * Registry shared by all instances and created lazily by registerCache. A cache stays
     * reachable here after the service that used it is destroyed.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    private static final int defaultCacheSize = 1024;

    /**
     * Attached to whichever cache is current. Each state change stamps lastChangeTime, so the next
     * saveIfChanged writes the change out. It then rebroadcasts the change as STATUS_CHANGE,
     * carrying the state's enum name and the item key.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheState state) {
            lastChangeTime = System.currentTimeMillis();

            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.ValraDex.SouratAlBaqara.AudioCache.broadcast.STATUS_CHANGE");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra("com.ValraDex.SouratAlBaqara.extra.STATUS", state.name());
            broadcastIntent.putExtra("com.ValraDex.SouratAlBaqara.extra.FILE", key);
            broadcastManager.sendBroadcast(broadcastIntent);

            if (listener != null)
                listener.onStatusChanged(key, state);
        }
    };

    /**
     * Turns a delete result reported by a cache into a DELETED broadcast on success, or an ERROR
     * broadcast on failure whose localized message includes the path.
     */
    private AudioCacheMap.CacheListener cacheListener = new AudioCacheMap.CacheListener() {
        @Override
        public void onDeleteResult(final String key, final String path, boolean success) {
            if (success)
                broadcastDeleted(key, path);
            else
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * A cache exists from construction on, so items can be set before onCreate or setActiveFile.
     * onCreate replaces it only when it is null or the EMPTY instance.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(defaultCacheSize, cacheListener);

    /**
     * A new binder wrapping this service is returned for each bind. onUnbind returns true, so the
     * platform calls onRebind, not onBind, for clients that bind again later.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // This must be set before the receivers are registered and before any status change can
        // fire, because both use broadcastManager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O on. The "audio_cache" ID must match the
        // one passed to the builder in getNotificationBuilder. The channel is low importance,
        // hidden on the lock screen, and shows no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            mChannel.setShowBadge(false);
            mChannel.enableLights(false);
            mChannel.enableVibration(false);
            notificationManager.createNotificationChannel(mChannel);
        }

        if (currentCache == null || currentCache == AudioCacheMap.EMPTY)
            currentCache = new AudioCacheMap(defaultCacheSize, cacheListener);
        // Without this listener, state changes on the cache would not be broadcast and would not
        // mark the cache as changed for saving.
        currentCache.statusListener = statusListener;

        // Each receiver is created and registered only if the field is still null, so a repeated
        // onCreate does not register a receiver twice. Each filter also requires CATEGORY_DEFAULT
        // on incoming intents.
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ValraDex.SouratAlBaqara.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.ValraDex.SouratAlBaqara.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.ValraDex.SouratAlBaqara.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.ValraDex.SouratAlBaqara.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.ValraDex.SouratAlBaqara.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
        }
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ValraDex.SouratAlBaqara.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.ValraDex.SouratAlBaqara.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.ValraDex.SouratAlBaqara.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, intentFilter);
                // savingFilename starts as null. Setting it to an empty string marks "no save
                // running" in the same way onDestroy resets it.
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ValraDex.SouratAlBaqara.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.ValraDex.SouratAlBaqara.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.ValraDex.SouratAlBaqara.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.ValraDex.SouratAlBaqara.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ValraDex.SouratAlBaqara.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.ValraDex.SouratAlBaqara.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.ValraDex.SouratAlBaqara.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                broadcastManager.registerReceiver(updaterReceiver, intentFilter);
        }
    }

    @Override
    public void onDestroy() {
        // The receivers are unregistered first, so no worker broadcast can reach the service while
        // it is being torn down.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // This must run while currentCache is still set, because startCacheSave is passed
        // currentCache and does nothing when the cache is null.
        saveIfChanged();

        // The cache may stay in the static registry, so its listeners are detached to stop it
        // calling back into this destroyed instance.
        if (currentCache != null) {
            currentCache.statusListener = null;
            currentCache.cacheListener = null;
        }
        currentCache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_NOT_STICKY means the platform does not restart the service with a null intent
        // after killing it. The START and SET_ITEM branches do nothing beyond getting the service
        // started.
        String action = intent.getAction();
        if (action.equals("com.ValraDex.SouratAlBaqara.AudioCache.action.START")) {
        } else if (action.equals("com.ValraDex.SouratAlBaqara.AudioCache.action.SAVE_CACHE")) {
            // An empty or missing FILENAME falls back to currentFilename. If both are empty,
            // startCacheSave receives an empty name and issues no save.
            String filename = intent.getStringExtra("com.ValraDex.SouratAlBaqara.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0)
                    filename = currentFilename;
            }
            // With ONLY_IF_CHANGED set, the save is skipped unless a change is newer than the last
            // confirmed save. Without it, the save always goes ahead.
            boolean ifChanged = intent.getBooleanExtra("com.ValraDex.SouratAlBaqara.extra.ONLY_IF_CHANGED", false);
            if (!ifChanged || isSaveNeeded())
                saveCacheFile(filename);
        } else if (action.equals("com.ValraDex.SouratAlBaqara.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.ValraDex.SouratAlBaqara.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0)
                    filename = currentFilename;
            }
            startLoader(filename);
        } else if (action.equals("com.ValraDex.SouratAlBaqara.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.ValraDex.SouratAlBaqara.AudioCache.action.DOWNLOAD")) {
            // downloadFile's boolean result is dropped here. Callers using start commands learn
            // the outcome only from the broadcasts.
            String key = intent.getStringExtra("com.ValraDex.SouratAlBaqara.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.ValraDex.SouratAlBaqara.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.ValraDex.SouratAlBaqara.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.ValraDex.SouratAlBaqara.extra.AUTOPLAY_INTENT");
            downloadFile(key, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.ValraDex.SouratAlBaqara.AudioCache.action.DELETE")) {
            String key = intent.getStringExtra("com.ValraDex.SouratAlBaqara.extra.FROM_URI");
            deleteCachedFile(key);
        }

        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * The builder is created once and reused, so each progress update changes the same builder.
     * setOnlyAlertOnce stops repeated updates from alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Every started download calls this. Because startForeground always uses the same notification
     * ID, concurrent downloads share one notification while the counter tracks how many are
     * running.
     */
    private void startDownloadForeground(Notification notification) {
        foregroundCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    final boolean isQueued(final String key) {
        return (pendingDownloads != null) && (key != null) && pendingDownloads.contains(key);
    }

    /**
     * Adding a key that is already present leaves the set unchanged. The DOWNLOADING handler can
     * therefore re-add a key that downloadFile already queued.
     */
    private void addPendingDownload(final String key) {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(key);
    }

    /**
     * An empty or null filename is ignored. A null cache removes the entry instead of storing it.
     */
    public static void registerCache(final String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null)
                cacheMaps = new ConcurrentHashMap<>();

            if (cacheMaps != null) {
                if (cache != null)
                    cacheMaps.put(filename, cache);
                else
                    cacheMaps.remove(filename);
            }
        }
    }

    /**
     * Returns null for an empty name or an unregistered one. switchToFile treats null as "create a
     * new cache and start a load".
     */
    public static AudioCacheMap getCache(final String filename) {
        AudioCacheMap cache = null;
        if (filename != null && filename.length() > 0) {
            if (cacheMaps != null) {
                cache = cacheMaps.get(filename);
            }
        }
        return cache;
    }

    /**
     * Stores a persistent "notfound_" flag for the file in this service's private preferences.
     * mergeAndDeleteCache checks the flag so that a file that was already merged, or was never
     * found, is not requested again after a restart. apply() writes the change asynchronously.
     */
    private static void markNotFound(Context context, final String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    private static boolean isNotFound(Context context, final String filename) {
        boolean notFound = false;
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null)
                notFound = prefs.getBoolean("notfound_" + filename, false);
        }
        return notFound;
    }

    /**
     * For example, a change at 1000 ms and a last save at 900 ms gives true. A save confirmed at
     * 1200 ms after that change gives false until the next change.
     */
    private boolean isSaveNeeded() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Used by setActiveFile before it switches away, so the outgoing cache is registered under its
     * own name and saved.
     */
    private void saveCurrentCache() {
        registerCache(currentFilename, currentCache);
        saveCacheFile(currentFilename);
    }

    private void saveIfChanged() {
        if (isSaveNeeded()) {
            startCacheSave(currentFilename, currentCache);
        }
    }

    private void saveCacheFile(final String filename) {
        startCacheSave(filename, currentCache);
    }

    /**
     * A request for the filename already being saved is dropped. A request for a different
     * filename replaces savingFilename, so the saver's result for the earlier file no longer
     * matches and AudioCacheSaverReceiver ignores it. The cache is registered first, so
     * getCache(filename) returns it from then on. startForegroundService obliges the started
     * service to call startForeground promptly on Android O and later.
     */
    private void startCacheSave(final String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0 && cache != null) {
            if (!filename.equals(savingFilename)) {
                Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
                registerCache(filename, cache);
                intent.putExtra("com.ValraDex.SouratAlBaqara.extra.FILENAME", filename);
                savingFilename = filename;
                ContextCompat.startForegroundService(AudioCacheService.this, intent);
            }
        }
    }

    /**
     * Like startCacheSave, this ignores a repeat request for the file already loading. Starting a
     * load for the name held in pendingLoadFilename consumes that pending request.
     */
    final void startLoader(final String filename) {
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(loadingFilename)) {
                Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                intent.putExtra("com.ValraDex.SouratAlBaqara.extra.FILENAME", filename);
                loadingFilename = filename;
                startService(intent);

                if (filename.equals(pendingLoadFilename))
                    pendingLoadFilename = "";
            }
        }
    }

    /**
     * A broadcast belongs to the active cache when its AUDIO_CACHE_FILENAME equals
     * currentFilename. Otherwise it is applied to the active cache only if
     * currentCache.isDownloaded(key) is true. The action checks are separate ifs, but each intent
     * carries one action.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String intentFilename = intent.getStringExtra("com.ValraDex.SouratAlBaqara.extra.AUDIO_CACHE_FILENAME");
            boolean forCurrentFilename = intentFilename != null && intentFilename.equals(currentFilename);

            if ("com.ValraDex.SouratAlBaqara.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String key = intent.getStringExtra("com.ValraDex.SouratAlBaqara.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    // Marks the item DOWNLOADING, records the key as pending and rebroadcasts the
                    // event under the AudioCache action with the destination path.
                    if (forCurrentFilename || currentCache.isDownloaded(key)) {
                        String path = intent.getStringExtra("com.ValraDex.SouratAlBaqara.extra.TO_PATH");

                        currentCache.setState(key, CacheState.DOWNLOADING);

                        addPendingDownload(key);

                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.ValraDex.SouratAlBaqara.AudioCache.broadcast.DOWNLOADING");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.ValraDex.SouratAlBaqara.extra.FROM_URI", key);
                        broadcastIntent.putExtra("com.ValraDex.SouratAlBaqara.extra.TO_PATH", path);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            }
            if ("com.ValraDex.SouratAlBaqara.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String key = intent.getStringExtra("com.ValraDex.SouratAlBaqara.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (forCurrentFilename || currentCache.isDownloaded(key)) {
                        String path = intent.getStringExtra("com.ValraDex.SouratAlBaqara.extra.TO_PATH");

                        // isForeground is computed before the key is removed from
                        // pendingDownloads, because isQueued would return false afterwards and the
                        // foreground count would never be lowered.
                        currentCache.setFlag(key, true);
                        currentCache.setState(key, CacheState.DOWNLOADED);

                        sendAutoplayIntent(intent.getBooleanExtra("com.ValraDex.SouratAlBaqara.extra.AUTOPLAY", false),
                                (PendingIntent) intent.getParcelableExtra("com.ValraDex.SouratAlBaqara.extra.AUTOPLAY_INTENT"));

                        boolean isForeground = forCurrentFilename || isQueued(key);

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        broadcastDownloaded(key, path);

                        // For example, two downloads started give a count of 2. The first
                        // DOWNLOADED lowers it to 1 and the notification stays. The second lowers
                        // it to 0, which saves any changes and removes the notification.
                        if (isForeground) {
                            foregroundCount--;

                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // This block also runs after the one above when the active cache already marks
                    // the key as downloaded. The updater is handed all of the downloader's extras
                    // plus normalized filename, key and path extras, and only when all three are
                    // non-empty. Results under the AudioCacheUpdater actions are handled by
                    // AudioCacheUpdaterReceiver.
                    if (!forCurrentFilename) {
                        // the download belongs to another cache file, so let the updater record it there
                        String path = intent.getStringExtra("com.ValraDex.SouratAlBaqara.extra.TO_PATH");
                        if (intentFilename != null && !intentFilename.isEmpty() && key != null && !key.isEmpty() && path != null && !path.isEmpty()) {
                            Intent updateIntent = new Intent("com.ValraDex.SouratAlBaqara.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null)
                                updateIntent.putExtras(intent.getExtras());
                            updateIntent.putExtra("com.ValraDex.SouratAlBaqara.extra.AUDIO_CACHE_FILENAME", intentFilename);
                            updateIntent.putExtra("com.ValraDex.SouratAlBaqara.extra.KEY", key);
                            updateIntent.putExtra("com.ValraDex.SouratAlBaqara.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            }
            if ("com.ValraDex.SouratAlBaqara.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String key = intent.getStringExtra("com.ValraDex.SouratAlBaqara.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (forCurrentFilename || currentCache.isDownloaded(key)) {
                        // Missing byte counts default to 0. Progress changes only the
                        // notification, not the item's state.
                        long progressBytes = intent.getLongExtra("com.ValraDex.SouratAlBaqara.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.ValraDex.SouratAlBaqara.extra.TOTAL_BYTES", 0);
                        String path = intent.getStringExtra("com.ValraDex.SouratAlBaqara.extra.TO_PATH");

                        // Only the last path segment is shown. For example,
                        // "/files/audio/sura.mp3" gives "sura.mp3", and a path containing only
                        // backslashes uses the backslash split instead. A path with no separator
                        // is shown whole, and a null path shows an empty text.
                        String file = "";
                        if (path != null) {
                            file = path;
                            int index = file.lastIndexOf('/');
                            if (index < 0)
                                index = file.lastIndexOf('\\');
                            if (index >= 0)
                                file = file.substring(index + 1);
                        }

                        // Both byte counts are cast to int for setProgress, which draws a
                        // determinate bar with totalBytes as its maximum.
                        Notification notification = getNotificationBuilder()
                                .setContentText(file)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();

                        // Posting with the same ID passed to startForeground updates the
                        // foreground notification in place instead of adding a second one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            // A cancelled item is marked CANCELLED. The foreground slot is released only for
            // downloads this service tracked, using the same clamp-at-zero rule as DOWNLOADED.
            if ("com.ValraDex.SouratAlBaqara.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.ValraDex.SouratAlBaqara.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (forCurrentFilename || currentCache.isDownloaded(key)) {
                        currentCache.setState(key, CacheState.CANCELLED);
                        if (forCurrentFilename || isQueued(key)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty())
                                    pendingDownloads = null;
                            }

                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            if ("com.ValraDex.SouratAlBaqara.FileDownloader.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.ValraDex.SouratAlBaqara.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (forCurrentFilename || currentCache.isDownloaded(key)) {
                        currentCache.setState(key, CacheState.ERROR);
                        // A downloader message is forwarded as ERROR_MESSAGE. Without one,
                        // broadcastError sends a generic ERROR whose FILE extra is empty.
                        String errorMessage = intent.getStringExtra("com.ValraDex.SouratAlBaqara.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.ValraDex.SouratAlBaqara.AudioCache.broadcast.ERROR");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra("com.ValraDex.SouratAlBaqara.extra.ERROR_MESSAGE", errorMessage);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        } else
                            broadcastError();
                        if (forCurrentFilename || isQueued(key)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty())
                                    pendingDownloads = null;
                            }

                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Each of the three outcomes acts only when it names the file currently being saved. Each one
     * frees savingFilename and starts any load waiting in pendingLoadFilename. Only SAVED advances
     * lastSaveTime, so after a cancelled or failed save, isSaveNeeded still reports the changes as
     * unsaved.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ValraDex.SouratAlBaqara.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.ValraDex.SouratAlBaqara.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    lastSaveTime = System.currentTimeMillis();

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.ValraDex.SouratAlBaqara.AudioCache.broadcast.SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.ValraDex.SouratAlBaqara.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(broadcastIntent);

                    savingFilename = "";

                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        startLoader(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            } else if ("com.ValraDex.SouratAlBaqara.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.ValraDex.SouratAlBaqara.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);

                    savingFilename = "";

                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        startLoader(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            } else if ("com.ValraDex.SouratAlBaqara.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.ValraDex.SouratAlBaqara.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();

                    savingFilename = "";

                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        startLoader(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles two kinds of load. Loads started by mergeAndDeleteCache carry MERGE_AND_DELETE and
     * fold another file's cache into the active one. Loads started by startLoader carry no such
     * flag and make the loaded cache current.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ValraDex.SouratAlBaqara.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.ValraDex.SouratAlBaqara.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // In merge mode, the other file's cache, if one is registered under that name,
                    // receives the current cache's entries and becomes current under
                    // currentFilename. The other file is then deleted from the app's files
                    // directory, flagged as not found and dropped from the registry, so its
                    // entries now live only under the active name.
                    if (intent.getBooleanExtra("com.ValraDex.SouratAlBaqara.extra.MERGE_AND_DELETE", false)) {
                        if (filename.length() > 0 && !filename.equals(currentFilename)) {
                            boolean deleted = false;
                            AudioCacheMap cache = getCache(filename);
                            if (cache != null) {
                                cache.cacheListener = cacheListener;
                                cache.statusListener = statusListener;

                                if (cache != currentCache && currentCache != null)
                                    cache.mergeFrom(currentCache);
                                currentCache = cache;

                                registerCache(currentFilename, currentCache);

                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The delete result is not used.
                                File file = getFileStreamPath(filename);
                                String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    new DeleteFileTask(new DeleteFileTask.DeleteCallback() {
                                        @Override
                                        public void onResult(boolean success) {
                                        }
                                    }).execute(path);
                                }

                                deleted = true;

                                markNotFound(AudioCacheService.this, filename);
                                if (cacheMaps != null)
                                    cacheMaps.remove(filename);
                            }
                            // deleted is true only when a registered cache was found and merged.
                            // The change time is bumped so the merged cache is saved later, and
                            // LOADED reports the merged file's name.
                            if (deleted) {
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(filename);
                            }
                        }
                    } else {
                        // A loaded result is applied only if its file is still the active one. If
                        // the registry now holds a different cache under that name, switchToFile
                        // merges into it the entries added to the placeholder cache during the
                        // load, then makes it current.
                        if (filename.equals(currentFilename)) {
                            switchToFile(filename, true);

                            if (filename.equals(pendingLoadFilename))
                                pendingLoadFilename = "";

                            lastChangeTime = System.currentTimeMillis();

                            broadcastLoaded(filename);
                            loadingFilename = "";
                        }
                    }
                }
            } else if ("com.ValraDex.SouratAlBaqara.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.ValraDex.SouratAlBaqara.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);

                    loadingFilename = "";
                }
            } else if ("com.ValraDex.SouratAlBaqara.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.ValraDex.SouratAlBaqara.extra.FILENAME");
                // In merge mode, a missing file is flagged so it is not requested again, and no
                // error is broadcast. A normal load reports ERROR only when it concerns the file
                // being loaded.
                if (intent.getBooleanExtra("com.ValraDex.SouratAlBaqara.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();

                        loadingFilename = "";
                    }
                }
            } else if ("com.ValraDex.SouratAlBaqara.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.ValraDex.SouratAlBaqara.extra.FILENAME");
                // Loader errors in merge mode are dropped silently. A normal load reports ERROR
                // and frees loadingFilename when the name matches.
                if (!intent.getBooleanExtra("com.ValraDex.SouratAlBaqara.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();

                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles results for downloads that finished for a cache file other than the active one.
     * SAVED always rebroadcasts DOWNLOADED and fires autoplay. SAVED, CANCELLED and ERROR release
     * the foreground slot only when the key was queued here.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ValraDex.SouratAlBaqara.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.ValraDex.SouratAlBaqara.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.ValraDex.SouratAlBaqara.extra.PATH");

                    sendAutoplayIntent(intent.getBooleanExtra("com.ValraDex.SouratAlBaqara.extra.AUTOPLAY", false),
                            (PendingIntent) intent.getParcelableExtra("com.ValraDex.SouratAlBaqara.extra.AUTOPLAY_INTENT"));

                    boolean isForeground = isQueued(key);

                    if (isForeground) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        broadcastDownloaded(key, path);

                        foregroundCount--;

                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.ValraDex.SouratAlBaqara.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.ValraDex.SouratAlBaqara.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isQueued(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.ValraDex.SouratAlBaqara.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.ValraDex.SouratAlBaqara.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isQueued(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * This group of helpers wraps each result in a local broadcast with CATEGORY_DEFAULT, so
     * receivers registered with the same filter style receive it.
     */
    final void broadcastLoaded(final String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.ValraDex.SouratAlBaqara.AudioCache.broadcast.LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.ValraDex.SouratAlBaqara.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastDownloaded(final String key, final String path) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.ValraDex.SouratAlBaqara.AudioCache.broadcast.DOWNLOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.ValraDex.SouratAlBaqara.extra.FROM_URI", key);
        broadcastIntent.putExtra("com.ValraDex.SouratAlBaqara.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastDeleted(final String key, final String path) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.ValraDex.SouratAlBaqara.AudioCache.broadcast.DELETED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.ValraDex.SouratAlBaqara.extra.FROM_URI", key);
        broadcastIntent.putExtra("com.ValraDex.SouratAlBaqara.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Fires the PendingIntent only when autoplay was requested and an intent was supplied. If the
     * sender has already cancelled it, nothing happens.
     */
    private static void sendAutoplayIntent(boolean autoplay, PendingIntent autoplayIntent) {
        if (autoplay && autoplayIntent != null) {
            try {
                autoplayIntent.send();
            } catch (PendingIntent.CanceledException e) {
            }
        }
    }

    /**
     * Sent by downloadFile when an item is already cached and its file exists, instead of starting
     * a download.
     */
    private void broadcastAlreadyInCache(final String key, final String path) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.ValraDex.SouratAlBaqara.AudioCache.broadcast.ALREADY_IN_CACHE");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.ValraDex.SouratAlBaqara.extra.FROM_URI", key);
        broadcastIntent.putExtra("com.ValraDex.SouratAlBaqara.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Generic error with an empty FILE extra and no ERROR_MESSAGE, so receivers must cope with
     * both being absent.
     */
    final void broadcastError() {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.ValraDex.SouratAlBaqara.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.ValraDex.SouratAlBaqara.extra.FILE", "");
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Callers pass the item key as the first argument, so FILE carries a key here rather than a
     * cache filename.
     */
    final void broadcastErrorMessage(final String filename, final String errorMessage) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.ValraDex.SouratAlBaqara.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.ValraDex.SouratAlBaqara.extra.ERROR_MESSAGE", errorMessage);
        broadcastIntent.putExtra("com.ValraDex.SouratAlBaqara.extra.FILE", filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastCancelled(final String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.ValraDex.SouratAlBaqara.AudioCache.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.ValraDex.SouratAlBaqara.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    //===============================================================================================
    // public interface

    public final void setActiveFile(final String filename) {
        // An empty name is ignored, and the current name is a no-op. If no file was active yet,
        // the switch merges the current cache so that items set before any file was chosen carry
        // over. Otherwise the outgoing cache is saved first and the switch does not merge.
        if (filename.length() > 0) {
            if (currentCache != null) {
                if (filename.equals(currentFilename))
                    return;

                if (currentFilename == null || currentFilename.length() <= 0) {
                    switchToFile(filename, true);
                    return;
                }
                saveCurrentCache();
            }
            switchToFile(filename, false);
        }
    }

    static int getDefaultCacheSize() { return defaultCacheSize; }

    /**
     * With no registered cache for the name, a fresh cache is created, registered and filled by
     * starting a load, so the new cache is current at once while its contents arrive later. With a
     * registered cache, the listeners are moved onto it and, when requested and it is a different
     * object, the current entries are merged into it.
     */
    private void switchToFile(final String filename, boolean mergeCurrent) {
        AudioCacheMap cache = getCache(filename);
        if (cache == null) {
            currentCache = new AudioCacheMap(defaultCacheSize, cacheListener);
            currentCache.statusListener = statusListener;
            registerCache(filename, currentCache);
            startLoader(filename);
        } else {
            cache.cacheListener = cacheListener;
            cache.statusListener = statusListener;

            if (mergeCurrent && currentCache != null && cache != currentCache)
                cache.mergeFrom(currentCache);
            currentCache = cache;
        }
        currentFilename = filename;
    }

    /**
     * Returns true when the key is already queued, already cached with its file present (then the
     * autoplay intent is sent), or a download was started. Returns false with no cache, an empty
     * key or no connection. The foreground notification and its count are raised only when a
     * download starts.
     */
    public final boolean downloadFile(final String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A key already being downloaded returns true at once, so a repeated request neither
        // starts a second download nor raises the foreground count.
        if (isQueued(key))
            return true;

        if (currentCache != null && key != null && key.length() > 0) {
            // Unless overwrite is set, a cached item whose file still exists is reported ready. If
            // the recorded file is missing, the code falls through and downloads it again.
            if (!overwrite && currentCache.contains(key)) {
                String path = currentCache.getPath(key);
                if ((new File(path).exists())) {
                    currentCache.setState(key, CacheState.READY);
                    broadcastAlreadyInCache(key, path);
                    sendAutoplayIntent(autoplay, autoplayIntent);
                    return true;
                }
            }
            // When offline, the method returns false without changing the item's state or the
            // notification.
            if (NetworkUtils.isConnected()) {
                Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();
                // The foreground notification and its count are raised before the worker starts.
                // This way every DOWNLOADED, CANCELLED or ERROR result for a tracked key has a
                // matching increment to undo.
                startDownloadForeground(notification);

                currentCache.setState(key, CacheState.QUEUED);

                // mkdirs() returns false when the directory already exists, and its result is not
                // checked.
                File dir = new File(currentCache.getDirectory());
                dir.mkdirs();

                String path;

                // The item's path is set to a new temporary path before the request is built.
                // TO_PATH is read back from the cache, so the downloader writes to the path the
                // cache records.
                path = currentCache.createTempPath(key);
                currentCache.setPath(key, path);

                Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
                intent.putExtra("com.ValraDex.SouratAlBaqara.extra.FROM_URI", key);
                intent.putExtra("com.ValraDex.SouratAlBaqara.extra.TO_PATH", currentCache.getPath(key));
                intent.putExtra("com.ValraDex.SouratAlBaqara.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.ValraDex.SouratAlBaqara.extra.AUTOPLAY", autoplay);
                // Tagging the request with the active cache's filename lets FileDownloaderReceiver
                // route the result, either to the active cache or through the updater to the file
                // that was active when the download started.
                intent.putExtra("com.ValraDex.SouratAlBaqara.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("com.ValraDex.SouratAlBaqara.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null)
                    intent.putExtra("com.ValraDex.SouratAlBaqara.extra.AUTOPLAY_INTENT", autoplayIntent);
                intent.putExtra("com.ValraDex.SouratAlBaqara.extra.OVERWRITE", false);
                ArrayList<String> values = new ArrayList<>();
                values.add("text/html");
                intent.putStringArrayListExtra("com.ValraDex.SouratAlBaqara.extra.UNACCEPTABLE_MIME_TYPES", values);
                startService(intent);

                // The key is recorded only after the worker has been started, and only on this
                // path. Cached hits and offline calls never enter the pending set.
                addPendingDownload(key);

                return true;
            }
        }
        return false;
    }

    /**
     * Convenience form with no overwrite and no autoplay.
     */
    public final boolean startDownload(final String key) {
        return downloadFile(key,false, false, null);
    }

    public final void cancelDownload(final String key) {
        // A cancel request is sent only for items that are QUEUED or DOWNLOADING. The foreground
        // count is lowered later, when the CANCELLED broadcast for that key arrives.
        if (currentCache != null && key != null && key.length() > 0) {
            CacheState state = currentCache.getState(key);

            if (state == CacheState.QUEUED || state == CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.ValraDex.SouratAlBaqara.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.ValraDex.SouratAlBaqara.extra.FROM_URI", key);
                intent.putExtra("com.ValraDex.SouratAlBaqara.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.ValraDex.SouratAlBaqara.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(intent);
            }
        }
    }

    public final boolean deleteCachedFile(final String key) {
        // Returns false for an empty key, an unknown key or no network connection. Otherwise it
        // returns true even when the item has no recorded path and nothing is changed.
        if (currentCache != null && key != null && key.length() > 0 && NetworkUtils.isConnected()
                && currentCache.contains(key)) {
            final String path = currentCache.getPath(key);
            if (path != null && path.length() > 0) {
                if ((new File(path)).exists()) {
                    // The active cache is captured before the asynchronous delete, because
                    // setActiveFile may replace currentCache before the callback runs.
                    final AudioCacheMap cache = currentCache;
                    new DeleteFileTask(new DeleteFileTask.DeleteCallback() {
                        @Override
                        public void onResult(boolean success) {
                            // This runs after the task finishes, on the cache the file was in.
                            if (success) {
                                cache.setFlag(key, false);
                                cache.setState(key, CacheState.READY);

                                broadcastDeleted(key, path);
                            } else {
                                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    }).execute(path);
                } else {
                    // The file is already gone, so the item is reset at once and no DELETED
                    // broadcast is sent.
                    currentCache.setFlag(key, false);
                    currentCache.setState(key, CacheState.READY);
                }
            }
            return true;
        }

        return false;
    }

    /**
     * The setters and getters below all delegate to the active cache. When there is no cache,
     * setters do nothing and getters return a neutral value: an empty item, an empty string or
     * false.
     */
    public final void setItemIndex(final String key, int index) {
        if (currentCache != null)
            currentCache.setIndex(key, index);
    }

    public final void setItemFlag(final String key, boolean flag) {
        if (currentCache != null)
            currentCache.setFlag(key, flag);
    }

    public final void setItemIndexState(final String key, int index, CacheState state) {
        if (currentCache != null)
            currentCache.setIndexState(key, index, state);
    }

    public final void setItemState(final String key, CacheState state) {
        if (currentCache != null)
            currentCache.setState(key, state);
    }

    public final CacheItem getCacheItem(final String key) {
        if (currentCache != null)
            return currentCache.getItem(key);
        else
            return CacheItem.empty();
    }

    public final String getItemPath(final String key) {
        if (currentCache != null)
            return currentCache.getPath(key);
        else
            return "";
    }

    public final boolean isDownloaded(final String key) {
        if (currentCache != null)
            return currentCache.isDownloaded(key);
        else
            return false;
    }

    public final String getItemName(final String key) {
        if (currentCache != null)
            return currentCache.getName(key);
        else
            return "";
    }

    public final boolean hasItem(final String key) {
        if (currentCache != null)
            return currentCache.contains(key);
        else
            return false;
    }

    public final void mergeAndDeleteCache(final String filename) {
        // An empty name, a file flagged as not found, or the active file itself is skipped.
        // Otherwise the loader is asked to load the file in merge mode, and
        // AudioCacheLoaderReceiver folds the result into the active cache.
        if (filename.length() > 0 && !isNotFound(this, filename) && !filename.equals(currentFilename)) {
            Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            intent.putExtra("com.ValraDex.SouratAlBaqara.extra.FILENAME", filename);
            intent.putExtra("com.ValraDex.SouratAlBaqara.extra.MERGE_AND_DELETE", true);
            startService(intent);
        }
    }

    /**
     * Returns an empty string when there is no active cache, matching the other accessors'
     * fallbacks.
     */
    public final String getCacheDirectory() {
        if (currentCache != null)
            return currentCache.getDirectory();
        else
            return "";
    }
}
