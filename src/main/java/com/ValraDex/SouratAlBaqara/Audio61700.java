package com.ValraDex.SouratAlBaqara;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio61700 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ItemContextMenuListener {

    private static boolean firstInstance = true;

    /**
     * Checker used to decide whether the parent activity is reachable
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Extra used for specifying which track to play on startup.
     */
    private static final String AUTO_PLAY_TRACK = "AutoPlayTrack";

    /**
     * File name of the saved playlist
     */
    private static final String PLAYLIST_FILENAME = "Audio61700_playlist.json";

    /**
     * Shared preferences file and keys for the shuffle and repeat modes
     */
    private static final String PREF_FILE_NAME = "com.ValraDex.SouratAlBaqara.AudioActivity";
    private static final String PLAYER_MODE = "PLAYLIST_MODE";
    private static final String PLAYER_REPEAT = "REPEAT_MODE";

    /**
     * Context menu groups
     */
    private static final int CONTEXT_MENU_SAVE_AS_RINGTONE = 1;
    private static final int CONTEXT_MENU_SAVE_AS_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_SAVE_AS_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    /**
     * Group ids double as actions in onContextItemSelected; they must stay distinct from the
     * numeric groups handled there.
     */
    private static final int CONTEXT_MENU_SHOW_TRACK_INFO = 6;

    /**
     * Request codes for setting a track as a sound
     */
    private static final int REQUEST_SET_AS_RINGTONE = 1;
    /**
     * These values serve both as pendingRequestCode and as the permission request code.
     */
    private static final int REQUEST_SET_AS_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_SET_AS_ALARM_SOUND = 3;

    /**
     * The current playlist
     */
    private Playlist currentPlaylist;

    /**
     * The visual list of audio items
     */
    protected RecyclerView recyclerView;

    /**
     * The layout manager for the recyclerView
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Toolbar color
     */
    private int toolbarColor;

    /**
     * The current status text
     */
    private String statusText;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * The total time view, cached as a class field
     */
    private TextView totalTimeView;

    /**
     * The title view, cached as a class field
     */
    private TextView titleView;

    /**
     * The current time view, cached as a class field
     */
    private TextView currentTimeView;

    // ****** Playlist expansion and loading ****** //

    /**
     * The menu item with the refresh button, which can be used to start the refresh animation
     */
    private MenuItem refreshMenuItem;

    /**
     * Flag that says whether the refresh animation should be started once the menu item is ready.
     */
    private boolean refreshing;

    /**
     * Flag that says whether to show the refresh action menu item.
     */
    private boolean showRefreshAction;

    /**
     * Flag that says whether the current playlist can be expanded
     */
    private boolean playlistIsExpandable;

    /**
     * Flag that says whether playback should start from the first track once the playlist is ready
     */
    private boolean pendingListRefresh;

    // ****** End of playlist expansion and loading ****** //

    // ------ Track Info and Metadata ------ //

    /**
     * App icon resource id.
     */
    int themeId = -1;

    /**
     * Html for last bad metadata retrieval
     */
    volatile String lastBadHtml;

    /**
     * Flag that's set when the Track Info dialog is showing
     */
    boolean showingTrackInfo;

    /**
     * Dialog view for the track info dialog
     */
    private View trackInfoView;

    /**
     * Scroll Y for the track info dialog
     */
    int trackInfoScrollY;

    /**
     * Title for the track info dialog, in case we need to restore it at some point
     */
    String trackInfoTitle;

    /**
     * Album metadata for the track info dialog, in case it needs to be restored
     */
    String trackInfoAlbum;

    /**
     * Artist metadata for the track info dialog, in case it needs to be restored
     */
    String trackInfoArtist;

    /**
     * Year metadata for the track info dialog, in case it needs to be restored
     */
    String trackInfoYear;

    /**
     * Shoutcast metadata for the track info dialog, in case it needs to be restored
     */
    String trackInfoShoutcast;

    /**
     * Description metadata for the track info dialog, in case it needs to be restored
     */
    String trackInfoDescription;

    /**
     * Track for which we're currently getting the metadata.
     */
    AudioItem gettingTrackInfoItem;

    /**
     * The task that is currently executing for getting track info
     */
    TrackInfoTask trackInfoTask;

    /**
     * Track info callback; cleared when the cache service disconnects.
     */
    private TrackInfoCallback trackInfoCallback;

    // ------ End of Track Info and Metadata ------ //

    /**
     * Color of the current accent
     */
    private int accentColor = -536870913;

    /**
     * Color of the icons (using the toolbar theme)
     */
    private int iconColor = -536870913;

    /**
     * SeekBar for controlling the track position
     */
    private SeekBar seekBar;

    /**
     * Request code and playlist position of a pending set-as-sound request.
     */
    private int pendingRequestCode = -1;
    private int pendingPosition = -1;

    /**
     * The player type read from the podcast preferences
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Simple toast object
     */
    private Toast toast = null;

    /**
     * Define constants for the dialogs
     */
    static final int DIALOG_TRACK_INFO = 2;
    /**
     * These are showDialog ids; onCreateDialog and onPrepareDialog switch on them.
     */
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Whether the audio service is connected or not
     */
    private boolean serviceBound = false;

    /**
     * The audio service doing the playback
     */
    private AudioService audioService;

    /**
     * Audio cache service
     */
    private AudioCacheService audioCacheService;

    /**
     * Flag that's set when cache service is connected
     */
    private boolean cacheServiceBound;

    /**
     * AsyncTask for syncing cache content
     * So we can cancel it in onStop
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Set ringtone broadcast receiver
     */
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Playlist manager, to notify us that a playlist has been loaded or expanded.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Audio Service broadcast receiver, for knowing when the playback state changes
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Flag that's set while a bind to the audio service is pending.
     */
    private boolean bindPending = false;

    /**
     * Flag that determines whether to show the set-as-ringtone option in the context menu
     */
    private boolean showRingtoneOption = true;

    /**
     * Flag that determines whether to show the set-as-notification-sound option in the context menu
     */
    private boolean showNotificationOption = true;

    /**
     * Flag that determines whether to show the set-as-alarm-sound option in the context menu
     */
    private boolean showAlarmOption = true;

    /**
     * Flag that determines whether to show the share option in the context menu
     */
    private boolean showShareOption = true;

    /**
     * Flag that determines whether to show the share option in the options menu
     */
    private boolean showShareMenu = true;

    /**
     * Local broadcast manager, for registering the receivers.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Blink timer object, constructed with a blink handler
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                // Shows the view on one tick and hides it on the next. blinkOn starts false, so
                // the first tick hides it.
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * The blinker flag; true if the current time view is to be shown on the next blink
     */
    private boolean blinkOn = false;

    /**
     * The main handler.
     */
    private final Handler handler = new Handler();

    /**
     * The display rotation at creation time
     */
    private int displayRotation = -1;

    /**
     * Track to autoplay when the activity starts, or -1
     */
    private int pendingAutoPlay = -1;

    /**
     * Flag that's set while a configuration change is in progress.
     */
    private boolean isConfigChanging;

    /**
     * Get the message to display when playing a track
     *
     * @param item AudioItem with track info
     * @return The appropriate message to display
     */
    private String buildNowPlayingText(AudioItem item) {
        // Example: title "T", artist "Ar", year "Y" and no album give "T (Ar, Y)", and a shareable
        // URL is appended after a space. Without a title only the URL is used. With neither,
        // listening_to gets an empty track.
        String track = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                track = title;
                // Parentheses appear only when at least one of album, artist or year is present.
                if (haveAlbum || haveArtist || haveYear) {
                    track += " (";
                    if (haveAlbum) {
                        track += album;
                        if (haveArtist) {
                            track += ", " + artist;
                        }
                        if (haveYear) {
                            track += ", " + year;
                        }
                    } else if (haveArtist) {
                        track += artist;
                        if (haveYear) {
                            track += ", " + year;
                        }
                    } else if (haveYear) {
                        track += year;
                    }
                    track += ")";
                }
                if (item.hasShareableUrl()) {
                    if (track.length() > 0) {
                        track += " ";
                    }
                    track += item.url;
                }
            } else {
                String itemUrl = item.url;
                if (itemUrl != null && itemUrl.length() > 0) {
                    track = item.url;
                }
            }
        }
        return getString(R.string.listening_to, track);
    }

    /**
     * Request permission to save a file to external storage
     *
     * @param requestCode The type of sound; ringtone, notification, alarm
     * @param position The position in the playlist
     */
    private void requestStoragePermission(int requestCode, int position) {
        // First save the request code that we'll need in onRequestPermissionsResult(), then check the
        // permission.
        pendingRequestCode = requestCode;
        // Both fields are read after the asynchronous permission dialog returns. A value of -1 in
        // either means no request is pending.
        pendingPosition = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Show an explanation to the user if required.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio61700.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingPosition = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                // Save request is cancelled
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                            }
                        });

            } else {

                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission has already been granted
            switch (requestCode) {
                // The permission is already granted, so the request runs now and is cleared, since
                // no callback will follow.
                case REQUEST_SET_AS_RINGTONE:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_SET_AS_NOTIFICATION_SOUND:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_SET_AS_ALARM_SOUND:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingPosition = -1;
        }
    }

    /**
     * The service connection for making and staying connected to the audio service.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, final IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).service.get();
            serviceBound = true;

            // Update UI
            updatePlayerUi();

            // Reconnecting to a paused track of this playlist restores the blinking time display.
            if (audioService != null && isCurrentTrackPlaying()) {
                if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }

            if (currentPlaylist != null && audioService != null) {
                Playlist playlist = audioService.getPlaylist();
                // An empty service takes this activity's playlist without restoring a saved
                // position.
                if (playlist == null || playlist.size() == 0) {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startPosition = 0;
                    audioService.setRestoreLastPosition(false);
                } else {
                    // When the service already holds a matching list, its instance is adopted.
                    // Current index and player state then come from the service, and the adapter
                    // is pointed at the same object.
                    if (currentPlaylist.isSameAs(playlist)) {
                        currentPlaylist = playlist;
                        audioService.startPosition = 0;
                        audioService.setRestoreLastPosition(false);

                        // Update the adapter used for displaying the tracks
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                }

                // A pending autoplay wins over a list refresh. Both are consumed here, so a later
                // reconnect does not start playback again.
                if (pendingAutoPlay >= 0) {
                    playTrack(pendingAutoPlay);
                    pendingAutoPlay = -1;
                    pendingListRefresh = false;
                } else if (pendingListRefresh) {
                    // Start playing the playlist from the beginning
                    playTrack(0);
                    pendingListRefresh = false;
                }
            }

            // Update UI to reflect the current playlist setting.
            setShuffleIndicator(getShuffleMode());
            setRepeatIndicator(getRepeatMode());
        }

        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * The service connection for making and staying connected to the cache service.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, final IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).service.get();
            cacheServiceBound = true;
            // The names are set right after connecting, before anything else uses the cache
            // service. The playlist name carries this activity's prefix, like PLAYLIST_FILENAME;
            // the database name does not.
            audioCacheService.setActiveFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Audio61700_cache.dat");
            startCacheSync();
        }

        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            trackInfoCallback = null;
        }
    };

    /**
     * Our progress updater for updating the progress bar
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 means the service has no position to report, and the label then shows
                    // 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    // Repeat every second
                    if (audioService.isPlaying()) {
                        // The chain ends once playback stops running; updatePlayerUi posts it
                        // again while playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Class for receiving LocalBroadcast notifications from the AudioService
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Handle receipt of action broadcast from AudioService.
         *
         * @param context Application context
         * @param intent  Intent that was broadcast
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // These action names carry no activity prefix, unlike the playlist manager's.
            // Broadcasts are therefore dropped unless the service is using this activity's
            // playlist.
            if (!isCurrentTrackPlaying()) {
                return;
            }

            if ("com.ValraDex.SouratAlBaqara.broadcast.STATE_CHANGED".equals(action)) {

                String state = intent.getStringExtra("com.ValraDex.SouratAlBaqara.extra.STATE");
                intent.getIntExtra("com.ValraDex.SouratAlBaqara.extra.PLAYER_TYPE", 0);
                // valueOf throws on a missing or unknown name, so the broadcast must carry a STATE
                // extra that names an AudioService.PlayerState constant.
                AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(state);
                switch (playerState) {
                    case Stopped:
                        if (seekBar == null) {
                            // onStop drops the cached seek bar, so it is looked up again here.
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // The title is cleared only while it shows a track; the no-track text is
                        // left as it is.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)  {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            // While paused, the current time blinks until a later state calls
                            // stopBlinking.
                            blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }

                // Update the check-mark in the playlist to match the new state
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.ValraDex.SouratAlBaqara.broadcast.POSITION_CHANGED".equals(action)) {

                // Position has changed. Update progress indicator.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.ValraDex.SouratAlBaqara.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }

            } else if ("com.ValraDex.SouratAlBaqara.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                String nowPlayingText = intent.getStringExtra("com.ValraDex.SouratAlBaqara.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    // Empty or missing text falls back to the no-track message.
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped) {
                    // If we just stopped AND the status text was non-null AND was not "no track"...
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        // ...then, we want to clear the status text
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);

            } else if ("com.ValraDex.SouratAlBaqara.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.ValraDex.SouratAlBaqara.broadcast.ERROR".equals(action)) {

                String errorMessage = intent.getStringExtra("com.ValraDex.SouratAlBaqara.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Class for receiving LocalBroadcast notifications from the AudioCacheService
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Class for receiving LocalBroadcast notifications after a ringtone has been set or not
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.ValraDex.SouratAlBaqara.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.ValraDex.SouratAlBaqara.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receiver class for handling broadcast intents from the playlist manager service
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        /**
         * Handle receipt of action broadcast from the playlist manager service.
         *
         * @param context Application context
         * @param intent  Intent that was broadcast
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.ValraDex.SouratAlBaqara.Audio61700.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // This is computed before currentPlaylist is replaced. It asks whether the service
                // was following the old playlist, or had none; only then is the service switched
                // to the loaded one.
                boolean updateAudioService = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(currentPlaylist));

                // Loaded a playlist from cache; update the current playlist to match
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlist = Audio61700_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    applyPlaylistToService(currentPlaylist);
                    refreshPlaylistView();

                    // Update the shuffle and repeat buttons
                    setShuffleIndicator(getShuffleMode());
                    setRepeatIndicator(getRepeatMode());

                    // Save the playlist
                    savePlaylistToFile();

                    // Also set it in the audio service
                    if (updateAudioService) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startPosition = 0;
                    }

                    updatePlayerUi();

                    // Check the blinker
                    if (audioService != null && isCurrentTrackPlaying()) {
                        if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }

            } else if ("com.ValraDex.SouratAlBaqara.Audio61700.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // Playlist manager didn't find the playlist in cache; call the expand intent
                expandPlaylist();

            } else if ("com.ValraDex.SouratAlBaqara.Audio61700.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                boolean updateAudioService = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(currentPlaylist));

                // Expanded playlist from files and titles; update the current playlist to match
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlist = Audio61700_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    applyPlaylistToService(currentPlaylist);
                    refreshPlaylistView();

                    // Update the shuffle and repeat buttons
                    setShuffleIndicator(getShuffleMode());
                    setRepeatIndicator(getRepeatMode());

                    if (updateAudioService) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startPosition = 0;
                    }
                }
                // Runs whether or not a playlist came back, so the refresh animation stops even
                // when the manager returns none.
                stopRefreshAnimation();

            } else if ("com.ValraDex.SouratAlBaqara.Audio61700.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.ValraDex.SouratAlBaqara.Audio61700.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.ValraDex.SouratAlBaqara.PlaylistManager.extra.STATUS");
                if (status != null) {

                    // valueOf throws on a name that is not a PlaylistStatus constant.
                    PlaylistStatus playlistManagerStatus = PlaylistStatus.valueOf(status);
                    switch (playlistManagerStatus) {
                        case ERROR_EXPANDING:
                            // Only an expansion error ends the refresh animation; other statuses
                            // are ignored here.
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }

        /**
         * Apply the given playlist to the audio service, keeping the service's current track.
         *
         * @param playlist The playlist to apply.
         */
        private void applyPlaylistToService(Playlist playlist)
        {
            // If the service already plays a matching list, the new list's current index is moved
            // to the service's current item. That item is found by index first, then by item, then
            // by URL.
            if ((audioService != null) && (playlist != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null) {
                    Playlist.beginUpdate();
                    // An identical playlist needs no index repair; only the player state is copied
                    // below.
                    if (!servicePlaylist.isEqualTo(currentPlaylist)) {
                        // Leave the service alone if its playlist doesn't match the new one
                        if (!servicePlaylist.isSameAs(playlist)) {
                            return;
                        }

                        // Is the current track already targeted correctly?
                        int index = servicePlaylist.getCurrentIndex();
                        // The stored index is trusted only while it still points at the item the
                        // service is actually playing.
                        boolean validIndex = index != -1 && AudioItem.areEqual(servicePlaylist.getItem(index), audioService.getCurrentItem());

                        // If not, then figure out which track is the current track
                        if (!validIndex) {
                            AudioItem item = audioService.getCurrentItem();
                            if (item != null) {
                                // The lookup is by item first; -1 means the item was not found.
                                index = playlist.indexOf(item);
                                if (index == -1) {
                                    // If that doesn't work, try by URI
                                    index = playlist.indexOfUrl(item.url);
                                }
                            } else {
                                index = -1;
                            }
                        }

                        // If we have a valid index, "point" the new playlist at it.
                        if (playlist.isValidIndex(index)) {
                            playlist.setCurrentIndex(index);
                        }
                    }
                    // Set the player state to that of the audio service
                    playlist.playerState = audioService.getPlayerState();
                }
                // Also reached when the service had no playlist at all, so the new one is
                // installed with startPosition 0.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
            }
        }
    }

    /**
     * AsyncTask for synchronizing the cache state of the playlist tracks with the files on the device.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Reference to the activity.
         */
        Audio61700 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            // Runs off the UI thread and reads the activity's fields directly. isCancelled is
            // checked per item, so cancelling in onStop ends the loop early. Returns true when any
            // cache entry changed and the list must be redrawn.
            boolean needUpdate = false;
            // Without a playlist or a bound cache service there is nothing to check, and false is
            // returned.
            if (activity.currentPlaylist == null || activity.audioCacheService == null) {
                if (activity.currentPlaylist != null) {
                    AudioCacheService cacheService = activity.audioCacheService;
                }
            } else {
                boolean isCacheAllowed = NetworkUtils.isCacheAllowed();
                boolean isAutoDownloadAllowed = NetworkUtils.isAutoDownloadAllowed();

                if (activity.audioService != null) {

                    boolean isPlaylistCurrent = activity.currentPlaylist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another playlist, current is AudioItem.empty(), so no
                    // track in this list matches it.
                    AudioItem current = isPlaylistCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int playlistSize = activity.currentPlaylist.size();

                    for (int i = 0; i < playlistSize && !isCancelled(); ++i) {
                        AudioItem item = activity.currentPlaylist.getItem(i);
                        if (item != null) {
                            String itemUrl = item.url;
                            boolean isCurrent = item.matches(current);
                            if (activity.audioCacheService.hasItem(itemUrl)) {

                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemUrl);
                                if (cacheItem.flagged) {
                                    // Is this item marked as downloaded? If so, is the file there?
                                    boolean destinationFileExists = isCacheAllowed && activity.audioCacheService != null && cacheItem.path != null && cacheItem.path.length() > 0 &&
                                            new File(cacheItem.path).exists();
                                    if (!destinationFileExists) {
                                        // Nope, mark it as not downloaded
                                        activity.audioCacheService.setItemFlag(itemUrl, false);
                                        needUpdate = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean destinationFileExists = isCacheAllowed && activity.audioCacheService != null && cacheItem.path != null && cacheItem.path.length() > 0 &&
                                            new File(cacheItem.path).exists();
                                    if (destinationFileExists) {
                                        activity.audioCacheService.setItemFlag(itemUrl, true);
                                    } else {
                                        activity.audioCacheService.setItemState(itemUrl, CacheItem.CacheState.NONE);
                                    }
                                    needUpdate = true;
                                }

                                // Restart queued downloads
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued downloads restart only with a network connection, and
                                // only for cacheable tracks that are not streams.
                                if (isAutoDownloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLive()) {
                                        activity.audioCacheService.startDownload(item.url);
                                    }
                                }

                                // Stop any item marked as playing or streaming that isn't the current track
                                else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                                    // Only the service's current track of this same playlist may
                                    // stay PLAYING or STREAMING; any other track is set to
                                    // STOPPED.
                                    boolean isActive = isPlaylistCurrent && isCurrent;
                                    if (!isActive) {
                                        activity.audioCacheService.setItemState(itemUrl, CacheItem.CacheState.STOPPED);
                                        needUpdate = true;
                                    }
                                }
                            }

                            // Set the state of the current track from the audio service
                            if (isPlaylistCurrent && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemState(itemUrl, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemState(itemUrl, CacheItem.CacheState.PLAYING);
                                    }
                                    needUpdate = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemState(itemUrl, CacheItem.CacheState.PAUSED);
                                    needUpdate = true;
                                }
                            }
                        }
                    }

                } else {

                    // No audio service, so just make sure downloaded files still exist
                    int playlistSize = activity.currentPlaylist.size();
                    for (int i = 0; i < playlistSize && !isCancelled(); ++i) {
                        AudioItem item = activity.currentPlaylist.getItem(i);
                        if (item != null) {
                            String itemUrl = item.url;
                            if (activity.audioCacheService.hasItem(itemUrl)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemUrl);
                                if (cacheItem.flagged) {
                                    // Is this item marked as downloaded? If so, is the file there?
                                    boolean destinationFileExists = isCacheAllowed && activity.audioCacheService != null && cacheItem.path != null && cacheItem.path.length() > 0 &&
                                            new File(cacheItem.path).exists();
                                    if (!destinationFileExists) {
                                        // Nope, mark it as not downloaded
                                        activity.audioCacheService.setItemFlag(itemUrl, false);
                                        needUpdate = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean destinationFileExists = isCacheAllowed && activity.audioCacheService != null && cacheItem.path != null && cacheItem.path.length() > 0 &&
                                            new File(cacheItem.path).exists();
                                    if (destinationFileExists) {
                                        activity.audioCacheService.setItemFlag(itemUrl, true);
                                    } else {
                                        activity.audioCacheService.setItemState(itemUrl, CacheItem.CacheState.NONE);
                                    }
                                    needUpdate = true;
                                }
                            }
                        }
                    }
                }
            }

            // Return true if the list needs to update
            return needUpdate;
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // doInBackground always returns a Boolean, so this cast holds.
            boolean needUpdate = (Boolean) result;
            // Nothing is redrawn after cancellation or when no entry changed.
            if (!isCancelled() && needUpdate && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Update the shuffle indicator button for the given mode
     *
     * @param mode The mode to show
     */
    private void setShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int color = iconColor;
            switch (mode) {
                case SEQUENTIAL:
                    // Sequential restores the plain shuffle drawable. Shuffle keeps the current
                    // drawable and only switches to the accent color.
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = iconColor;
                    break;
                case SHUFFLE:
                    // Use the Accent
                    color = accentColor;
                    break;
                default:
                    break;
            }
            if (mode == Playlist.ShuffleMode.SEQUENTIAL || mode == Playlist.ShuffleMode.SHUFFLE) {
                shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            } else {
                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                // Use icon color
                shuffleButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Set the shuffle mode of the current playlist and the audio service's playlist
     *
     * @param mode The mode to set
     * @param toast Toast message to show on button action
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toast)
    {
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The local list is reordered when shuffle is switched on; switching back to
                // sequential does not reorder it here.
                currentPlaylist.shuffle();

                // Refresh the track list
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        Playlist playlist = null;
        if (audioService != null) {
            playlist = audioService.getPlaylist();
        }
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean shuffle = currentPlaylist == null;
                // The service list is shuffled only when its order differs from the local one. If
                // both names refer to the same object, which was already shuffled just above, this
                // keeps it from being shuffled twice.
                shuffle = shuffle || !playlist.hasSameOrder(currentPlaylist);
                if (shuffle) {
                    playlist.shuffle();
                }
            }
        }

        setShuffleIndicator(mode);

        // Get the preferences
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // Get the editor
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                // The enum name is stored and later passed to valueOf, so renaming a constant
                // breaks reading existing preferences.
                prefsEditor.putString(PLAYER_MODE, mode.name());
                // getShuffleMode reads preferences first, so this stored value decides what later
                // calls see.
                prefsEditor.commit();
            }
        }

        // Show a toast indicating the new shuffle mode, if there is one
        showToast(toast);
    }

    /**
     * Update the repeat indicator for the given mode
     *
     * @param mode Mode to show
     */
    private void setRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            int color = iconColor;
            switch (mode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = iconColor;
                    break;
                case ONE_TRACK:
                    // One-track repeat has its own drawable. All-tracks shares the plain drawable,
                    // so the two on-states differ only by icon.
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    // Use the Accent
                    color = accentColor;
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int themeColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    repeatButton.setColorFilter(themeColor);
                    // Use accent
                    color = accentColor;
                    break;
                default:
                    break;
            }
            if (mode != Playlist.RepeatMode.OFF && mode != Playlist.RepeatMode.ONE_TRACK && mode != Playlist.RepeatMode.ALL_TRACKS) {
                // Just display and use icon color
                repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
            } else {
                // Every listed mode ends here with a SRC_IN filter in the chosen color, which
                // replaces any filter set inside the switch.
                repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Set the repeat mode
     *
     * @param mode Mode to set
     * @param toast Toast message to show on button action
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toast)
    {
        // Set the repeat mode of audio service
        if (audioService != null) {
            // Service, local playlist, indicator and preferences are all updated so they agree.
            audioService.setRepeatMode(mode);
        }

        // Also update the current playlist
        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = mode;
        }

        setRepeatIndicator(mode);

        // Get the preferences
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // Get the editor
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                // The enum name is stored and later passed to valueOf, so renaming a constant
                // breaks reading existing preferences.
                prefsEditor.putString(PLAYER_REPEAT, mode.name());
                prefsEditor.commit();
            }
        }

        // Show a toast indicating the new repeat mode, if there is one
        showToast(toast);
    }

    /**
     * Show a confirm dialog
     *
     * @param message The message to show.
     * @param okListener The onClick listener.
     * @param cancelListener The onCancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener,
                                         DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Get the name of the specified ringtone type.
     *
     * @param ringtoneType The ringtone type: RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION, or TYPE_ALARM.
     * @return The display string.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        int stringId;
        switch (ringtoneType) {

            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;

            default:
                // Only the three RingtoneManager types used by setAsSound are valid; any other
                // value throws.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(stringId);
    }

    /**
     * Check whether the app can write to system settings.
     *
     * @return True if the app can write system settings.
     */
    private boolean canWriteSettings()
    {
        // Settings.System.canWrite exists from API 23. Earlier releases grant WRITE_SETTINGS at
        // install, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * Ask the user to allow writing system settings.
     *
     * @param requestCode The request code of the set-as-sound request.
     * @param position The position in the audio item in the playlist.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int position)
    {
        // Stored first because the settings screen returns later through onActivityResult, which
        // resumes the request from these fields.
        pendingRequestCode = requestCode;
        pendingPosition = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI opens the write-settings screen for this app, so
                                // it must match the application id.
                                intent.setData(Uri.parse("package:com.ValraDex.SouratAlBaqara"));
                                // Request code 50 must match the check in onActivityResult.
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Any button other than the positive one abandons the pending
                                // request.
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public void onCancel(final DialogInterface dialog) {
                        // Cancel the set ringtone operation
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                    }
                });
    }

    /**
     * Show a toast message
     *
     * @param msg Message string
     */
    private void showToast(String msg)
    {
        if (msg != null && msg.length() > 0) {
            // One Toast object is reused and only its text replaced. Null or empty messages show
            // nothing, which is how the menu callers skip the toast.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Sets the accent color (from the toolbar theme when -1) and applies the colors to the player controls
     */
    private void applyColors(int accentColor)
    {
        // -1 asks for the toolbar theme's primary text color. If there is no toolbar theme, the
        // previous accentColor is kept.
        if (accentColor == -1) {
            int toolbarTheme = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, toolbarTheme));
                this.accentColor = accentColor;
            }
        } else {
            this.accentColor = accentColor;
        }

        // Icons start in the accent color and switch to the theme's secondary text color, derived
        // from the accent, when a toolbar theme exists.
        iconColor = this.accentColor;

        int toolbarTheme = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            iconColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, toolbarTheme), this.accentColor);
        }

        // These are always the accent color
        ImageView playView = (ImageView)findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.accentColor);
        }
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(this.accentColor);
        }

        ImageView prevView = (ImageView)findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView)findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            // Shuffle and repeat are always the icon color
            shuffleView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(this.accentColor);
        }
    }

    /**
     * Hands one track to SetRingtoneService as a ringtone, notification or alarm sound. The checks
     * run in order: storage mounted, a playlist, a valid position, not a live stream, and a phone
     * for ringtones. Each failure shows a long toast and stops.
     */
    private void setAsSound(int position, int ringtoneType)
    {
        if (isStorageMounted()) {
            if (currentPlaylist != null) {
                AudioItem audioItem = null;
                if (currentPlaylist.isValidIndex(position)) {
                    audioItem = currentPlaylist.getItem(position);
                }
                if (audioItem != null) {
                    // First make sure this is not a streaming item
                    if (audioItem.type.isLive()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // A ringtone can only be set on a device with a phone
                    if (!hasPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Hand this off to SetRingtoneService
                    Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                    ringtoneIntent.putExtra("com.ValraDex.SouratAlBaqara.SetRingtoneService.AUDIO_ITEM", audioItem);
                    // The playlist folder goes to the service along with the item.
                    ringtoneIntent.putExtra("com.ValraDex.SouratAlBaqara.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
                    ringtoneIntent.putExtra("com.ValraDex.SouratAlBaqara.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(ringtoneIntent);
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sets total playback time in the UI
     *
     * @param time The display string.
     */
    private void setTotalTime(String time)
    {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Makes index current in the local playlist and asks the service to play it. Nothing is sent
     * when the adapter has no item at index or the service reference is null, but the index is
     * still set.
     */
    private void playTrack(int index)
    {
        // Set the current index before starting the track
        if (currentPlaylist != null) {
            currentPlaylist.setCurrentIndex(index);
        }

        AudioItem item = null;
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(index);
        }
        if (item != null) {
            if (audioService != null) {
                // The service gets this playlist with startPosition 0 and without restoring a last
                // position.
                audioService.setPlaylist(currentPlaylist);
                audioService.startPosition = 0;
                audioService.setRestoreLastPosition(false);

                // Asynchronously start the track
                Intent playerIntent = new Intent(audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                playerIntent.putExtra("com.ValraDex.SouratAlBaqara.extra.TRACK_INDEX", index);
                startService(playerIntent);

                // Dropping the cached title view makes updatePlayerUi treat the title as unset and
                // write the new now-playing text. setTrackTitle looks the view up again.
                titleView = null;
                // Connecting to the audio service will update the UI
                if (!serviceBound) {
                    // bindPending stops onStart from issuing a second bind while this one is in
                    // flight.
                    bindPending = true;
                    bindService(playerIntent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlayerUi();
                }
            }
        }
    }

    /**
     * Sets playback time in the UI
     *
     * @param time The display string.
     */
    private void setCurrentTime(String time)
    {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Sets the track title in the UI and remembers it as the status text
     *
     * @param title The display string.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Ask the playlist manager to load the saved playlist
     *
     * @param maxAgeMillis Maximum age of the saved playlist
     */
    private void startPlaylistLoad(long maxAgeMillis)
    {
        Intent load = new Intent("com.ValraDex.SouratAlBaqara.Audio61700.PlaylistManager.action.LOAD",
                null,
                this,
                Audio61700_PlaylistManager.class);
        // A PLAYLIST_NOT_LOADED reply makes the receiver call expandPlaylist.
        load.putExtra("com.ValraDex.SouratAlBaqara.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        load.putExtra("com.ValraDex.SouratAlBaqara.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(load);
    }

    /**
     * Expand the playlist
     */
    private void expandPlaylist()
    {
        // Kick off service to expand tracks from original list
        Intent expand = new Intent("com.ValraDex.SouratAlBaqara.Audio61700.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio61700_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio61700/playlist_1";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        // The built playlist carries only name, source, modes and class name. It becomes the
        // manager's current playlist before the expand service starts; the track data goes along
        // only as resource ids.
        Playlist playlist = expander.build();
        Audio61700_PlaylistManager.setCurrentPlaylist(playlist);
        expand.putExtra("com.ValraDex.SouratAlBaqara.PlaylistManager.extra.FILES_RES_ID", R.array.Audio61700_track_files);
        expand.putExtra("com.ValraDex.SouratAlBaqara.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio61700_track_titles);
        expand.putExtra("com.ValraDex.SouratAlBaqara.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio61700_track_descriptions);
        expand.putExtra("com.ValraDex.SouratAlBaqara.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio61700_track_types);
        expand.putExtra("com.ValraDex.SouratAlBaqara.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // Saving after expansion is why the PLAYLIST_EXPANDED handler does not save again.
        expand.putExtra("com.ValraDex.SouratAlBaqara.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expand);

        // Start the animation
        startRefreshAnimation();
    }

    /**
     * Start syncing the cache state of the playlist's tracks
     */
    private void startCacheSync() {
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * Refresh playlist view
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            // The adapter is created once; later calls only swap its playlist.
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, currentPlaylist, R.layout.audio_list_row_audio61700));
        } else {
            // Tell the adapter the underlying playlist changed
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(currentPlaylist);
            }
        }
        // Restore the position
        restoreListPosition();

        // Sync the cache state of the new list's tracks
        if (audioCacheService != null) {
            startCacheSync();
        }

        // See if we want to start playing when the new playlist shows up in the audio service
        if (currentPlaylist != null && audioService != null) {
            if (pendingAutoPlay >= 0) {
                boolean equalPlaylists = currentPlaylist.isSameAs(audioService.getPlaylist());
                // Autoplay never interrupts playback: it plays only when the service is stopped,
                // or is paused on a different playlist. The pending flags are cleared either way,
                // so each request is used once.
                if (audioService.isStopped() || (audioService.isPaused() && !equalPlaylists)) {
                    playTrack(pendingAutoPlay);
                }
                pendingAutoPlay = -1;
                pendingListRefresh = false;
            } else if (pendingListRefresh) {
                // Start playing the playlist from the beginning
                boolean equalPlaylists = currentPlaylist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !equalPlaylists)) {
                    playTrack(0);
                }
                pendingListRefresh = false;
            }
        }
    }

    /**
     * Get the shared preferences for this activity
     *
     * @return SharedPreferences object
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREF_FILE_NAME, MODE_PRIVATE);
    }

    /**
     * Compute the repeat mode, either from the preferences, current playlist, or audio service.
     *
     * @return The repeat mode to use for the page
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        // Order of precedence: saved preference, then the local playlist, then the service, then
        // OFF.
        Playlist.RepeatMode mode = getSavedRepeatMode();
        if (mode == null) {
            if (currentPlaylist != null) {
                mode = currentPlaylist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Compute the shuffle mode from the preferences, current playlist, or audio service.
     *
     * @return The shuffle mode to use for the page
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = getSavedShuffleMode();
        if (mode == null) {
            if (currentPlaylist != null) {
                mode = currentPlaylist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Get the saved repeat mode
     *
     * @return Saved repeat mode or null if there are no preferences
     */
    private Playlist.RepeatMode getSavedRepeatMode()
    {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // A missing key yields OFF. A stored name that is not a RepeatMode constant makes
            // valueOf throw.
            mode = Playlist.RepeatMode.valueOf(prefs.getString(PLAYER_REPEAT, Playlist.RepeatMode.OFF.name()));
        }
        return mode;
    }

    /**
     * Get the saved shuffle mode
     *
     * @return Saved shuffle mode or null if there are no preferences
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // A missing key yields SEQUENTIAL. A stored name that is not a ShuffleMode constant
            // makes valueOf throw.
            mode = Playlist.ShuffleMode.valueOf(prefs.getString(PLAYER_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return mode;
    }

    /**
     * Restore the recycler list position.
     */
    private void restoreListPosition()
    {
        // getPreferences uses this activity's own file, separate from PREF_FILE_NAME, which holds
        // the modes. saveListPosition writes the same listIndex key.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition()
    {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // When no row is fully visible, for example in an empty list, the position is stored
            // as 0.
            if (listIndex == RecyclerView.NO_POSITION) listIndex = 0;

            // Save position
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", listIndex);
                    if (currentPlaylist != null) {
                        prefsEditor.putString("playerState", currentPlaylist.playerState.name());
                        prefsEditor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * Check whether the audio service is using the current playlist.
     *
     * @return True if the audio service's playlist matches the current playlist
     */
    private boolean isCurrentTrackPlaying()
    {
        boolean matches = false;
        // True whenever the service holds a playlist matching this one, whatever its player state.
        // Callers check playing or paused separately.
        if (audioService != null && currentPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (currentPlaylist.isSameAs(servicePlaylist)) {
                matches = true;
            }
        }
        return matches;
    }

    /**
     * Check whether the device has a phone.
     *
     * @return True unless the device reports no phone type.
     */
    private boolean hasPhone()
    {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE reports no
        // phone.
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * See whether storage is mounted
     *
     * @return True if external storage is mounted
     */
    private static boolean isStorageMounted()
    {
        String ext = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(ext);
    }

    /**
     * Start refresh-progress animation, or remember to start it once the menu item exists
     */
    private void startRefreshAnimation()
    {
        // refreshing stays true only while the menu item does not exist yet. onCreateOptionsMenu
        // then sees it and calls this again, and onSaveInstanceState keeps it across recreation.
        refreshing = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            refreshing = false;
        }
    }

    /**
     * Stop refresh-progress animation
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        // Cleared even without a menu item, so a deferred start is dropped too.
        refreshing = false;
    }

    /**
     * Update the Play/Pause button state
     *
     * @param playing true if playing, false if paused
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean showPause = false;
        // Pause is shown only while playing this activity's playlist; exactly one of the two
        // buttons is visible.
        if (playing && isCurrentTrackPlaying()) {
            showPause = true;
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * For handling track info retrieval, returns true if the html differs from the last bad one.
     *
     * @param html The html to check against.
     * @return True if html is different; false if it is the same.
     */
    private boolean isNewHtml(String html)
    {
        // Callers pass the track URL. A null URL gives false, so a stream without a URL skips the
        // metadata fetch.
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Fill in the track info fields for the given item and metadata
     *
     * @param item The track
     * @param result The stream metadata, or the empty result
     */
    private void showTrackInfo(AudioItem item, DownloadResult result)
    {
        String shoutcast;
        // The comparison is by reference, so only the object returned by DownloadResult.empty()
        // counts as no metadata. The failure paths pass exactly that object.
        if (result != null && result != DownloadResult.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // With title "Intro" and song title "Part 1", the title reads Intro, two line breaks,
            // then Part 1. An empty song title leaves just the track title.
            trackInfoTitle = result.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + result.getSongTitle() : item.title;
            // Any non-zero status reads as online.
            shoutcast = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + lineSeparator
                    + getString(R.string.metadata_current_listeners, Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners))
                    + lineSeparator
                    + getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners))
                    + lineSeparator
                    + getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners))
                    + lineSeparator
                    + getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate));
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        // Artist, album and year are always blank here, so onPrepareDialog hides their rows.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Dismiss the progress dialog and show the track info dialog on the UI thread
     *
     * @param item The track
     * @param result The stream metadata, or the empty result
     */
    private void showTrackInfoDialog(final AudioItem item, final DownloadResult result)
    {
        // Cleared before posting, so cancelling the progress dialog finds no task and
        // onSaveInstanceState no longer saves the item.
        clearTrackInfo(this);
        if (handler != null) {
            // Task callbacks may arrive off the UI thread. The handler, created along with the
            // activity, posts to the main looper.
            handler.post(new Runnable() {
                public void run() {
                    // The progress dialog is removed rather than just dismissed, so the next
                    // showDialog builds it again through onCreateDialog.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    showTrackInfo(item, result);
                    prepareTrackInfo(Audio61700.this);
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.url);
                }
            });
        }
    }

    /**
     * Dismiss the progress dialog and show the track info dialog for the item and stream metadata
     */
    static void showTrackInfo(Audio61700 audio, AudioItem item, DownloadResult result)
    {
        audio.showTrackInfoDialog(item, result);
    }

    /**
     * Clear the running track info task and its item
     */
    static void clearTrackInfo(Audio61700 audio)
    {
        audio.trackInfoTask = null;
        audio.gettingTrackInfoItem = null;
    }

    /**
     * New track info fields are shown from the top
     */
    static void prepareTrackInfo(Audio61700 audio)
    {
        audio.trackInfoScrollY = 0;
    }

    /**
     * Scroll the track info view to trackInfoScrollY
     */
    static void refreshTrackInfoView(final Audio61700 audio)
    {
        final ScrollView scrollView = audio.trackInfoView != null ? (ScrollView) audio.trackInfoView.findViewById(R.id.scrollview) : null;
        if (scrollView != null) {
            scrollView.post(new Runnable() {
                public void run() {
                    // Posted so the scroll runs after the dialog has been laid
                    // out.
                    scrollView.scrollTo(0, audio.trackInfoScrollY);
                }
            });
        }
    }

    /**
     * Update UI from the state of the audio service
     */
    private void updatePlayerUi()
    {
        // Looked up on every call because onStop drops the cached seek bar.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Without a service, or while the service plays another playlist, the controls are
            // reset and disabled.
            if (audioService == null || !isCurrentTrackPlaying()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service title is written only when no title view is cached or the title
                    // shows no track. A text set earlier by a broadcast, such as an error, is
                    // kept.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    String time = "0:00";
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        time = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime(time);
                    int duration = audioService.getDuration();
                    time = "0:00";
                    // -1 means the duration is unknown, and the total time then shows 0:00.
                    if (duration != -1) {
                        time = TimeFormatter.format(duration);
                    }
                    setTotalTime(time);
                    if (audioService.isPlaying()) {
                        // Starts the once-a-second progress chain, but only while playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Progress Bar
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                // User drags reach the service only while it plays this playlist.
                                // The time label follows the thumb regardless.
                                if (isCurrentTrackPlaying()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {}

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar){}
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Ask the playlist manager to save the current playlist
     */
    private void savePlaylistToFile()
    {
        Intent save = new Intent("com.ValraDex.SouratAlBaqara.Audio61700.PlaylistManager.action.SAVE",
                null,
                this,
                Audio61700_PlaylistManager.class);
        save.putExtra("com.ValraDex.SouratAlBaqara.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The intent carries only the file name. The playlist itself reaches the manager through
        // its static current playlist, so this must be set before the service starts.
        Audio61700_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(save);
    }

    /**
     * Stop blinking the current time view and leave it visible
     */
    private void stopBlinking()
    {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            // Left visible, since blinking may have stopped on a hidden phase.
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Event name used for analytics
     */
    private static String getEventName()
    {
        // Returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Play the clicked track
     */
    @Override
    public void onItemClick(int position)
    {
        // If the list is empty, then this event is meaningless
        if (position < 0) {
            return;
        }
        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Create context menu for the recycler view items.
     *
     * @param menu The menu to be created.
     * @param position Position on list.
     */
    @Override
    public void onCreateItemContextMenu(final ContextMenu menu, int position)
    {
        // An invalid position adds nothing, so the menu has no items.
        if (currentPlaylist != null && currentPlaylist.isValidIndex(position)) {
            AudioItem item = currentPlaylist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // The menu item id carries the list position and the group id carries the action.
                // onContextItemSelected decodes both the same way, so group ids must stay distinct
                // from each other and from the numeric groups handled there.
                menu.add(CONTEXT_MENU_SHOW_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
                // The cache options, where they act on the track
                if (item.isCacheable() && !item.type.isLive()) {
                    menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, position, 0, R.string.audio_context_menu_add_to_cache);
                }
                if (audioCacheService != null) {
                    menu.add(13, position, 0, R.string.audio_context_menu_remove_from_cache);
                }
                menu.add(19, position, 0, R.string.audio_context_menu_delete_file);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The playback options
            menu.add(14, position, 0, R.string.audio_context_menu_play);
            boolean isCurrent = audioService != null
                    && currentPlaylist.isSameAs(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(position);
            if (isCurrent) {
                menu.add(16, position, 0, R.string.audio_context_menu_pause);
                menu.add(17, position, 0, R.string.audio_context_menu_stop);
            }
            if (isCurrent || (audioService != null && audioCacheService != null)) {
                menu.add(18, position, 0, R.string.audio_context_menu_rewind);
            }
            // Only show the ringtone option if the device has a phone
            if (showRingtoneOption && hasPhone()) {
                menu.add(CONTEXT_MENU_SAVE_AS_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationOption) {
                menu.add(CONTEXT_MENU_SAVE_AS_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmOption) {
                menu.add(CONTEXT_MENU_SAVE_AS_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareOption) {
                menu.add(CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Override from AndromoActivity.
     *
     * @return The activity title to be used in analytics
     */
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio61700_activity_title);
    }

    /**
     * Override from AndromoActivity
     *
     * @return String with the name of the activity type to be used in analytics
     */
    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    /**
     * Return list of parent classes, for reconstituting the stack on startup.
     *
     * @return Array of parent class names.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Return whether the activity has a toolbar.
     *
     * @return true if the activity wants a toolbar
     */
    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Set the layout for the activity.
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Check whether the parent activity is reachable with the current configuration.
     *
     * @return True if the parent activity is reachable.
     */
    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Is this a detail activity?
     *
     * @return False; this is not a detail activity.
     */
    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Whether the custom color should be used as window color
     *
     * @return True if activity window color should be set.
     */
    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Continue a pending set-as-sound request after returning from the write settings screen.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data)
    {
        // 50 is the request code used by requestWriteSettingsPermission. When the grant comes
        // back, the flow continues with the storage permission step.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Go ahead and request the storage permission now
                if (pendingRequestCode != -1 && pendingPosition != -1) {
                    requestStoragePermission(pendingRequestCode, pendingPosition);
                }
            } else {
                // Cancel the operation.
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Do when back button is pressed
     */
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Listen for player UI button click events
     *
     * @param view View that was clicked
     */
    @Override
    public void onClick(View view)
    {
        if (view == null) {
            return;
        }

        int id = view.getId();
        if (id == R.id.play) {

            if (audioService != null) {
                audioService.setPlaylist(currentPlaylist);
                audioService.startPosition = 0;
                Intent playerIntent = new Intent(audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                // Plays the local playlist's current track, or track 0 when there is no playlist.
                playerIntent.putExtra("com.ValraDex.SouratAlBaqara.extra.TRACK_INDEX", currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0);
                playerIntent.putExtra("com.ValraDex.SouratAlBaqara.extra.PLAYER_TYPE", 0);
                startService(playerIntent);

                getEventName();
                getActivityTitleForAnalytics();
            }

        } else if (id == R.id.pause) {

            // Pause the playlist from the player UI
            if (audioService != null) {
                Intent playerIntent = new Intent(audioService.getPauseAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(playerIntent);
            }

        } else if (id == R.id.stop) {

            // Stop the playlist from the player UI
            if (audioService != null) {
                Intent playerIntent = new Intent(audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(playerIntent);
            }

        } else if (id == R.id.prev) {

            if (!isCurrentTrackPlaying()) {

                // The service isn't using this playlist, so this is just a playlist change
                if (currentPlaylist != null) {
                    currentPlaylist.previous();

                    // Refresh the track list
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }

            } else {

                Intent playerIntent = new Intent(audioService.getPrevAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(playerIntent);
            }

        } else if (id == R.id.next) {

            if (!isCurrentTrackPlaying()) {

                // The service isn't using this playlist, so this is just a playlist change
                if (currentPlaylist != null) {
                    currentPlaylist.advance(Playlist.AdvanceReason.MANUAL);

                    // Refresh the track list
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }

            } else {

                Intent playerIntent = new Intent(audioService.getNextAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(playerIntent);
            }

        } else if (id == R.id.indicator_shuffle) {

            // Change shuffle mode to "off" or "on" depending on the current setting
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            // Any mode other than sequential toggles back to sequential.
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }

        } else if (id == R.id.indicator_repeat) {

            // Cycle the repeat mode: off, one track, all tracks
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Respond to context menu selection.
     *
     * @param item Item from the selected option.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // -1 is sent if the context menu is dismissed without selecting anything
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case CONTEXT_MENU_SHOW_TRACK_INFO:
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(position);
                    if (audioItem != null) {
                        // Remember the item so the progress dialog can fetch its info
                        gettingTrackInfoItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;

            case CONTEXT_MENU_SAVE_AS_RINGTONE:
                if (showRingtoneOption) {
                    // Setting a sound takes two grants. Write settings comes first on API 23 and
                    // later, then storage through requestStoragePermission. The pending fields
                    // carry the type and position across both steps.
                    if (!canWriteSettings()) {
                        requestWriteSettingsPermission(REQUEST_SET_AS_RINGTONE, position);
                    } else {
                        requestStoragePermission(REQUEST_SET_AS_RINGTONE, position);
                    }
                }
                break;

            case CONTEXT_MENU_SAVE_AS_NOTIFICATION_SOUND:
                if (showNotificationOption) {
                    if (!canWriteSettings()) {
                        requestWriteSettingsPermission(REQUEST_SET_AS_NOTIFICATION_SOUND, position);
                    } else {
                        requestStoragePermission(REQUEST_SET_AS_NOTIFICATION_SOUND, position);
                    }
                }
                break;

            case CONTEXT_MENU_SAVE_AS_ALARM_SOUND:
                if (showAlarmOption) {
                    if (!canWriteSettings()) {
                        requestWriteSettingsPermission(REQUEST_SET_AS_ALARM_SOUND, position);
                    } else {
                        requestStoragePermission(REQUEST_SET_AS_ALARM_SOUND, position);
                    }
                }
                break;

            case CONTEXT_MENU_SHARE:
                if (showShareOption) {
                    // Share the track
                    Intent sendIntent = null;
                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(position);
                        if (audioItem != null) {
                            String nowPlayingText = buildNowPlayingText(audioItem);
                            if (nowPlayingText.length() == 0) {
                                nowPlayingText = getString(R.string.listening_to, ThemeLookup.getTitle(this, themeId));
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;

            // The play request is wrapped in a PendingIntent together with a load PendingIntent
            // for PLAYLIST_FILENAME, and both go with the download request.
            case 11:
                // Download the track and play it when done
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()) {
                        // Each PendingIntent gets its own request code from IdGenerator.
                        // PendingIntents are matched by request code, action, data and component,
                        // but not by extras. With flag 0 an existing match is returned unchanged,
                        // so a reused code would hand back an earlier play intent carrying another
                        // track's index.
                        int requestCode = IdGenerator.next();
                        Playlist playlist = currentPlaylist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.ValraDex.SouratAlBaqara.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.ValraDex.SouratAlBaqara.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.ValraDex.SouratAlBaqara.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("com.ValraDex.SouratAlBaqara.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.ValraDex.SouratAlBaqara.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio61700_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.ValraDex.SouratAlBaqara.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio61700_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        playIntent.putExtra("com.ValraDex.SouratAlBaqara.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(audioItem.url, false, true, autoplayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.ValraDex.SouratAlBaqara.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.ValraDex.SouratAlBaqara.extra.FROM_URI", audioItem.url);
                                downloadIntent.putExtra("com.ValraDex.SouratAlBaqara.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.ValraDex.SouratAlBaqara.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case 12:
                // Download the track
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()) {
                        if (audioCacheService == null) {
                            Intent downloadIntent = new Intent("com.ValraDex.SouratAlBaqara.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.ValraDex.SouratAlBaqara.extra.FROM_URI", audioItem.url);
                            downloadIntent.putExtra("com.ValraDex.SouratAlBaqara.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            audioCacheService.startDownload(audioItem.url);
                        }
                    }
                }
                break;

            case 13:
                // Cancel the download
                if (currentPlaylist != null && audioCacheService != null) {
                    AudioItem audioItem = currentPlaylist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.url);
                    }
                }
                break;

            case 14:
            case 15:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case 16:
                // Pause the track if it is the current one
                if (audioService != null && currentPlaylist != null
                        && currentPlaylist.isSameAs(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(position)) {
                    // Pause acts only on the service's current track of this playlist.
                    audioService.startPosition = 0;
                    audioService.setRestoreLastPosition(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case 17:
                // Stop the track if it is the current one
                if (audioService != null && currentPlaylist != null
                        && currentPlaylist.isSameAs(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(position)) {
                    // Stop acts only on the service's current track of this playlist.
                    audioService.startPosition = 0;
                    audioService.setRestoreLastPosition(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            case 18:
                // Rewind the track to the beginning
                if (audioService != null && currentPlaylist != null) {
                    boolean changed = false;
                    // For the current track the service also seeks to 0. For any other track only
                    // the cached position is reset, which needs the cache service.
                    if (currentPlaylist.isSameAs(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setRestoreLastPosition(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemIndex(currentPlaylist.getCacheKey(position), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemIndex(currentPlaylist.getCacheKey(position), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19:
                // Delete the downloaded file
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.ValraDex.SouratAlBaqara.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.ValraDex.SouratAlBaqara.extra.FROM_URI", audioItem.url);
                            startService(deleteIntent);
                        } else {
                            audioCacheService.deleteCachedFile(audioItem.url);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }


    /**
     * Initialize the activity: player controls, track list and playlist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio61700_activity_title);

        // Inflate the music controls into the stub
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated root keeps the id from its own layout.
            stub.setInflatedId(View.NO_ID);
            View newView = stub.inflate();
            if (newView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Configure the player UI buttons
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Configure the RecyclerView
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The layout must contain R.id.recycler; the view is used without a null check here and
        // elsewhere.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeId == -1) {
            this.themeId = ThemeLookup.getThemeId(this);
        }

        // ---- Begin Playlist and Track data initialization ---- //

        boolean gettingTrackInfoState = false;
        boolean showingTrackInfoState = false;
        // The keys read here must match those written in onSaveInstanceState.
        if (savedInstanceState != null) {

            // Track metadata
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfoState = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved item means a track info fetch was under way. onPrepareDialog restarts it
            // when the progress dialog is restored.
            gettingTrackInfoState = gettingTrackInfoItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Playlist loading/expanding status
            refreshing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            showRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

        }

        // Check for parameters (by intent)
        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no track was requested. The value is used once the playlist reaches the
            // service.
            pendingAutoPlay = intent.getIntExtra(AUTO_PLAY_TRACK, -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingListRefresh = false;

        // If the playlist manager isn't already loading, then load or build the playlist
        if (!Audio61700_PlaylistManager.isLoadingOrExpanding(this)) {

            playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio61700_track_types, R.array.Audio61700_track_files);

            if (playlistIsExpandable) {
                showRefreshAction = true;

                // Load a saved playlist up to one day old, or any age when restoring track info
                long maxAgeMillis = 86400000L;
                if (showingTrackInfoState || gettingTrackInfoState) {
                    maxAgeMillis = 0;
                }
                startPlaylistLoad(maxAgeMillis);

            } else {

                // Build the playlist from the resources
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio61700/playlist_1";
                expander = expander.fromResources(this,
                        R.array.Audio61700_track_files,
                        R.array.Audio61700_track_titles,
                        R.array.Audio61700_track_descriptions,
                        R.array.Audio61700_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                // Built synchronously, so the list shows without waiting for the playlist manager.
                currentPlaylist = expander.build();

                // Make sure the track list is refreshed
                refreshPlaylistView();

            }
        } else {

            // After recreation these flags come from the saved state instead.
            if (savedInstanceState == null) {
                playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio61700_track_types, R.array.Audio61700_track_files);
                showRefreshAction = playlistIsExpandable;
            }

            // Start the animation if the playlist is being expanded
            if (Audio61700_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // ---- End Playlist and Track data initialization ---- //

        // Set volume control stream for the audio player
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyColors derive the accent from the toolbar theme.
        applyColors(-1);
    }

    /**
     * Create the track info and getting-track-info dialogs
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The inflated view is kept for onPrepareDialog and for saving the scroll
                // position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int which) {
                                // Closing by button or by cancel clears the flag, so the dialog is
                                // not restored.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling interrupts the running task and removes the dialog.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Respond to onCreateOptionsMenu event
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareMenu) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            // Remove option from menu
            menu.removeItem(R.id.share);
        }

        if (showRefreshAction) {
            // Kept only while the refresh action is shown. While it is null, the animation calls
            // only clear the flag.
            refreshMenuItem = menu.findItem(R.id.refresh);

            // Start a refresh animation that was requested before the menu existed
            if (refreshing) {
                startRefreshAnimation();
            }

        } else {

            // Remove it
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Load the delayed ads
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancel the track info task and release the service.
     */
    @Override
    public void onDestroy()
    {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        gettingTrackInfoItem = null;

        // Drops the reference to the service; unbinding happens in onStop.
        audioService = null;

        super.onDestroy();
    }

    /**
     * Respond to click events from options menu items.
     *
     * @param item The MenuItem that was selected.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        int id = item.getItemId();

        switch (id) {
            case R.id.goto_current_track:
                Playlist current = audioService != null && currentPlaylist != null && currentPlaylist.isSameAs(audioService.getPlaylist())
                        && currentPlaylist.isValidIndex(audioService.getPlaylist().getCurrentIndex()) ? audioService.getPlaylist() : currentPlaylist;
                if (current != null && currentPlaylist.isValidIndex(current.getCurrentIndex())) {
                    recyclerView.scrollToPosition(current.getCurrentIndex());
                    handled = true;
                    break;
                }
                Toast.makeText(this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                // Repeat choices are handled only when a playlist exists.
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.share:
                String nowPlayingText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    // The no-track text is never shared as a title.
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (audioItem.hasShareableUrl()) {
                            if (nowPlayingText.length() > 0) {
                                nowPlayingText += " ";
                            }
                            nowPlayingText += audioItem.url;
                        }
                    }
                } else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
                    nowPlayingText = buildNowPlayingText(currentPlaylist.getCurrentItem());
                }
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, ThemeLookup.getTitle(this, themeId));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(sendIntent);

                handled = true;
                break;

            case R.id.refresh:
                // The list position is saved first, so restoreListPosition returns to it after
                // expansion.
                saveListPosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            case R.id.stop:

                // Stop the current track, if there is one
                if (audioService != null) {
                    Intent playerIntent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(playerIntent);
                }
                handled = true;
                break;

            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Respond to onPause event.
     */
    @Override
    public void onPause()
    {
        super.onPause();

        // Saved on every pause, so the list reopens at the same row.
        saveListPosition();

        isConfigChanging = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleView.setText(trackInfoTitle);
                    } else {
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descHeading = trackInfoView.findViewById(R.id.description_heading);
                View descLine = trackInfoView.findViewById(R.id.description_line);
                TextView descText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descHeading != null) {
                        descHeading.setVisibility(View.VISIBLE);
                    }
                    if (descLine != null) {
                        descLine.setVisibility(View.VISIBLE);
                    }
                    if (descText != null) {
                        descText.setText(trackInfoDescription);
                        descText.setVisibility(View.VISIBLE);

                        // Restore the scroll position
                        refreshTrackInfoView(this);
                    }
                } else {
                    if (descHeading != null) {
                        descHeading.setVisibility(View.GONE);
                    }
                    if (descLine != null) {
                        descLine.setVisibility(View.GONE);
                    }
                    if (descText != null) {
                        descText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {

            // The metadata fetch starts here, each time the progress dialog is shown. That
            // includes when the dialog is restored after recreation, which is why
            // gettingTrackInfoItem is saved in instance state.
            final AudioItem audioItem = gettingTrackInfoItem;
            if (audioItem != null) {
                if (audioItem.type.isLive()) {
                    // A stream is queried only when its URL differs from lastBadHtml. Otherwise
                    // the dialog opens without metadata.
                    if (isNewHtml(audioItem.url)) {

                        // Get the stream metadata
                        gettingTrackInfoItem = audioItem;
                        StreamInfoTask task = new StreamInfoTask(new Audio61700DownloadListener(this, audioItem));
                        trackInfoTask = task;
                        task.execute(new String[]{audioItem.url});
                    } else {
                        // Html hasn't changed, so just show the track info dialog without metadata
                        showTrackInfoDialog(audioItem, DownloadResult.empty());
                    }

                } else {

                    gettingTrackInfoItem = audioItem;
                    TrackInfoListener callback = new Audio61700TrackInfoListener(this, audioItem);

                    if (audioItem.isAsset()) {
                        // Execute the track info task for local asset
                        AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
                        trackInfoTask = task;
                        try {
                            String audioFileName = audioItem.url;
                            String currentPlaylistFolder = currentPlaylist != null ? currentPlaylist.folder : null;
                            if (currentPlaylistFolder != null && !"".equals(currentPlaylistFolder)) {
                                // Assets live under the playlist folder. For example, folder "f"
                                // and URL "a.mp3" open "f/a.mp3".
                                audioFileName = currentPlaylistFolder + "/" + audioFileName;
                            }
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(audioFileName)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Audio61700TrackInfoFallback(this, audioItem));
                            }
                        }
                    } else {
                        // Execute the track info task for a file
                        FileInfoTask task = new FileInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{audioItem.url});
                    }
                }
            } else {
                // Dismiss dialog
                if (handler != null) {
                    handler.post(new Audio61700ToastFailure(this));
                }
            }
        }
    }

    /**
     * Respond to the onPrepareOptionsMenu event
     *
     * @param menu The Menu to prepare
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Shuffle mode menu items
        int id;
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                id = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem modeItem = submenu.findItem(id);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        // Repeat mode menu items
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    // An unknown mode checks the OFF item.
                    default:
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                }
                MenuItem modeItem = submenu.findItem(id);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Callback for the result from requesting external storage permission.
     *
     * @param requestCode The request code passed in requestPermissions(android.app.Activity, String[], int)
     * @param permissions The requested permissions.
     * @param grantResults The grant results for the corresponding permissions.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode) {
            case REQUEST_SET_AS_RINGTONE:
                // An interrupted permission request arrives with empty results and is treated as
                // denied.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_SET_AS_NOTIFICATION_SOUND:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_SET_AS_ALARM_SOUND:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared after every result, whether granted or not.
        pendingRequestCode = -1;
        pendingPosition = -1;
    }

    /**
     * Reload or re-expand an expandable playlist depending on the playlist manager status
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistIsExpandable) {
            AdManager.refresh();

            PlaylistStatus playlistManagerStatus = Audio61700_PlaylistManager.readStatus(this);
            // A playlist that was expanded is expanded again, and one that was saved is reloaded
            // if at most a day old. Other statuses leave the list as it is.
            if (playlistManagerStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistManagerStatus == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    /**
     * Restore the saved instance state.
     */
    @Override
    protected void onRestoreInstanceState(Bundle state)
    {
        super.onRestoreInstanceState(state);
    }

    /**
     * Respond to onResume event.
     */
    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Called when the activity configuration is changing.
     *
     * @see #getLastCustomNonConfigurationInstance()
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Set during a configuration change and cleared again in onPause.
        isConfigChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Save state that needs to be restored on re-creation.
     */
    @Override
    public void onSaveInstanceState(Bundle state)
    {
        super.onSaveInstanceState(state);

        // Track metadata
        if (gettingTrackInfoItem != null) {
            state.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }
        state.putString("LastBad7Html", lastBadHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll is read from the live view only while the dialog is showing; otherwise no
        // scroll value is saved.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);

        // Playlist status (loading, expanding, etc.)
        state.putBoolean("StartProgressWhenActionReady", refreshing);
        state.putBoolean("NeedRefreshAction", showRefreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistIsExpandable);

        // Text view (status)
        state.putString("StatusText", statusText);
    }

    /**
     * Respond to onStart event.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Binding is skipped when already bound or when a bind is in flight.
        if (!serviceBound && !bindPending) {
            bindPending = true;

            Intent intent = new Intent("com.ValraDex.SouratAlBaqara.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            intent.putExtra("com.ValraDex.SouratAlBaqara.extra.PLAYER_TYPE", 0);

            // Bind to the AudioService
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Register for local broadcast from AudioService
        if (audioServiceReceiver == null) {
            // Each receiver is registered once per start; onStop unregisters it and nulls the
            // field.
            IntentFilter intentFilter = new IntentFilter("com.ValraDex.SouratAlBaqara.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.ValraDex.SouratAlBaqara.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.ValraDex.SouratAlBaqara.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.ValraDex.SouratAlBaqara.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.ValraDex.SouratAlBaqara.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // Register for local broadcast from SetRingtoneService
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ValraDex.SouratAlBaqara.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.ValraDex.SouratAlBaqara.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        // Register for local broadcast from PlaylistManager
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ValraDex.SouratAlBaqara.Audio61700.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.ValraDex.SouratAlBaqara.Audio61700.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.ValraDex.SouratAlBaqara.Audio61700.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.ValraDex.SouratAlBaqara.Audio61700.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.ValraDex.SouratAlBaqara.Audio61700.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Update UI based on what's playing
        updatePlayerUi();
    }

    /**
     * Respond to the onStop event.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        // Save an expandable playlist unless the playlist manager is already doing it
        if (playlistIsExpandable && !Audio61700_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToFile();
        }

        // Cancel the cache sync task
        if (cacheSyncTask != null) {
            // Cancelled with interrupt; the task also stops between items through isCancelled.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from the AudioService
        if (serviceBound || bindPending) {
            unbindService(playerConnection);
            serviceBound = false;
            bindPending = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
        }

        // Unregister from AudioService broadcasts
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Unregister from SetRingtoneService broadcasts
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        // Unregister from PlaylistManager broadcasts
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached views are dropped so the next start looks them up again.
        titleView = null;
        seekBar = null;

        // Stop the animation if it's currently running
        stopRefreshAnimation();
    }

    /**
     * Callback for when toolbar swatch is generated
     *
     * @param toolbarColor The color of the toolbar
     * @param iconColor The icon color
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int iconColor)
    {
        // -1 means there is no toolbar color, and the controls keep their background.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        // The swatch's icon color becomes the accent; -1 falls back to the toolbar theme.
        applyColors(iconColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }
}
