/*
 * Shows a list of audio tracks and controls their playback through a bound AudioService, with an
 * AudioCacheService bound beside it for downloads and an Audio61829_PlaylistManager service that
 * loads, expands and saves the playlist file. onStart binds both services and registers three
 * local-broadcast receivers, and onStop undoes all of it. Service state changes, seek positions
 * and playlist load results arrive as broadcasts, and those handlers update the shared playlist,
 * adapter, seek bar and title. Row context menus start downloads, set a track as a ringtone,
 * notification or alarm sound after permission checks, share it, or open a track-info dialog that
 * a background task fills. Shuffle and repeat modes are saved in preferences and pushed to both
 * the list and the service.
 */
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

/**
 * The activity is its own click listener for the transport buttons and the row-click and
 * row-context-menu listener for AudioListAdapter. The playlist, audioService and audioCacheService
 * fields are shared by every callback. Callbacks that arrive before a service connects, or after
 * it is unbound, see null service fields and skip their work.
 */
public class Audio61829 extends AndromoActivity implements
		View.OnClickListener,
		AudioListAdapter.ItemClickListener,
		AudioListAdapter.ItemContextMenuListener {
	private static boolean firstLaunch = true;

	/**
	 * Static, so all instances share one checker. isParentReachable passes it this activity and
	 * the "material" key.
	 */
	static private AndromoActivity.ParentChecker parentNavigator = new AndromoActivity.ParentChecker();

	/**
	 * Keys in the getPrefs() file. They hold the shuffle and repeat modes as enum names, so a mode
	 * chosen here is reused the next time the activity is created.
	 */
	static private final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
	static private final String REPEAT_MODE_KEY = "REPEAT_MODE";

	static private final String APP_LABEL = "Audio";

	/**
	 * Bundle keys that onSaveInstanceState writes and onCreate reads back for the track-info
	 * dialog state.
	 */
	static private final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
	static private final String STATE_LAST_BAD_HTML = "LastBad7Html";

	static private final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";

	/**
	 * -1 means the theme has not been looked up yet. onCreate resolves it once through
	 * ThemeLookup, and the share fallback text uses it to name the theme.
	 */
	int themeId = -1;
	private int toolbarColor;
	/**
	 * Starting colours for the controls. applyThemeColors replaces both, from the toolbar theme or
	 * from the swatch colour.
	 */
	private int accentColor = -536870913;
	private int tintColor = -536870913;

	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Set by onRetainCustomNonConfigurationInstance and cleared again by onPause.
	 */
	private boolean retainingInstance;

	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;

	/**
	 * The list this screen shows. It may be swapped for the service's list when isSameAs matches,
	 * or for the list the playlist manager loaded or expanded.
	 */
	private Playlist playlist;

	/**
	 * bindRequested records that bindService was called before the connection callback ran.
	 * onStart binds only when both flags are false, and onStop unbinds when either is true, so a
	 * bind still in flight is undone too.
	 */
	private boolean bindRequested = false;
	private boolean serviceBound = false;
	private AudioService audioService;

	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Set by each startCacheSync call. onStop cancels it and clears it.
	 */
	private CacheSyncTask metadataTask;
	private AudioCacheMap.CacheListener pendingCacheSync;

	/**
	 * needRefreshAction decides whether onCreateOptionsMenu keeps the refresh item.
	 * playlistExpandable means the list comes from the manager's JSON file rather than straight
	 * from resources. Both are saved across recreation.
	 */
	private boolean needRefreshAction;
	private boolean playlistExpandable;

	/**
	 * When true, the connection callback and refreshAdapter play track 0 once and clear the flag.
	 * onCreate starts it at false.
	 */
	private boolean pendingRefresh;
	/**
	 * Last text passed to setTrackTitle. It is saved in the bundle so the title comes back after
	 * recreation.
	 */
	private String statusText;

	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra. -1 means none. It is played
	 * once, by the connection callback or by refreshAdapter, then reset to -1.
	 */
	private int autoPlayTrack = -1;
	private int lastRotation = -1;

	/**
	 * Null until the options menu has been built. progressWhenReady remembers a spinner request
	 * made before then, and onCreateOptionsMenu honours it.
	 */
	private MenuItem refreshMenuItem;
	private boolean progressWhenReady;

	/**
	 * Refreshed from PodcastPreferences on each onStart.
	 */
	private PlayerType playerMode = PlayerType.STREAM;

	/**
	 * One Toast is reused by showToast, so a quick second mode change replaces the text instead of
	 * queueing another toast.
	 */
	private Toast toast = null;

	/**
	 * Gates for the context-menu entries and for showing share as a toolbar action.
	 * onCreateItemContextMenu and onContextItemSelected both check the same flags.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean showShareAction = true;

	// toggled by the blink timer to flash the current time while paused
	private boolean showTimeOnBlink = false;

	/**
	 * These request codes double as the pending permission type. onRequestPermissionsResult
	 * switches on them to pick the RingtoneManager type.
	 */
	private static final int PERMISSION_REQUEST_RINGTONE = 1;
	private static final int PERMISSION_REQUEST_NOTIFICATION_SOUND = 2;
	private static final int PERMISSION_REQUEST_ALARM_SOUND = 3;

	/**
	 * Request code for the system write-settings screen. onActivityResult matches on it.
	 */
	static private final int REQUEST_SYSTEM_WRITE_SETTINGS = 50;

	/**
	 * Connection to AudioService. On connect it links the service to this list, then starts any
	 * pending autoplay.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The binder must be a ServiceBinder, or this cast throws. The service object is taken
			// from its holder.
			audioService = (AudioService) ((ServiceBinder) service).service.get();
			serviceBound = true;
			updateSeekAndControls();
			// A service already paused on this list makes the time start blinking at once,
			// matching the Paused broadcast handling.
			if (audioService != null && isPlayingPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
				startTimeBlink();
			}
			// If the service holds a non-empty list that isSameAs ours, its instance is adopted so
			// both sides share one current index. If the service holds nothing or an empty list,
			// ours is handed over. A non-empty, different list is left alone. In each change the
			// start position is reset and restoring the last position is turned off.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startPosition = 0;
						audioService.setRestoreLastPosition(false);
						AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setRestoreLastPosition(false);
				}
				// The autoplay index takes priority over pendingRefresh, and both are cleared so
				// playback starts only once per connection.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					pendingRefresh = false;
				} else if (pendingRefresh) {
					playTrack(0);
					pendingRefresh = false;
				}
			}
			updateModeIndicators();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			serviceBound = false;
		}
	};

	private boolean cacheBound;
	/**
	 * Connection to the cache service. On connect it picks the shared cache file, merges in the
	 * per-activity cache file, then reconciles the list's cache state.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).service.get();
			cacheBound = true;
			audioCacheService.setActiveFile("audio_cache.dat");
			audioCacheService.mergeAndDeleteCache("Audio61829_cache.dat");
			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			// Once the cache service is gone, cacheBound false tells onStop not to unbind again.
			pendingCacheSync = null;
		}
	};
	private AudioCacheService audioCacheService;

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio61829_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return APP_LABEL;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentNavigator.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_SYSTEM_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
					ensureStoragePermission(pendingPermissionType, pendingTrackIndex);
				}
			} else {
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}
		int id = v.getId();
		if (id == R.id.play) {
			// Play hands this list to the service and asks it to start at the list's current
			// index, or 0 when there is no list. Player type 0 is sent with the request.
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int selectedTrack = 0;
				if (playlist != null) {
					selectedTrack = playlist.getCurrentIndex();
				}
				intent.putExtra("com.ValraDex.SouratAlBaqara.extra.TRACK_INDEX", selectedTrack);
				intent.putExtra("com.ValraDex.SouratAlBaqara.extra.PLAYER_TYPE", 0);
				startService(intent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.prev) {
			// When the service is playing this list, the service moves tracks. Otherwise only the
			// list's current index moves and the rows redraw, and playback does not start.
			if (isPlayingPlaylist()) {
				Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
				startService(intent);
			} else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.next) {
			if (isPlayingPlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			} else {
				if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.indicator_shuffle) {
			// The button flips between SEQUENTIAL and SHUFFLE and shows a toast naming the new
			// state.
			Playlist.ShuffleMode shuffleMode = currentShuffleMode();
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Each press steps OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and ALL_TRACKS back to
			// OFF.
			Playlist.RepeatMode repeatMode = currentRepeatMode();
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

	@Override
	public void onItemClick(int position) {
		// Negative positions such as RecyclerView.NO_POSITION (-1) are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateItemContextMenu(final ContextMenu menu, final int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			final AudioItem track = playlist.getItem(position);
			if (track != null) {
				menu.setHeaderTitle(track.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
				// Download entries appear only for cacheable tracks that are not live streams.
				// onContextItemSelected checks the same condition again.
				if (track.isCacheable() && !track.type.isLive()) {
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
			// Pause, stop and rewind act on the row the service is playing; rewind also resets
			// the stored position of any row through the cache service.
			menu.add(14, position, 0, R.string.audio_context_menu_play);
			// True only when the service plays this list and this row is its current index. Pause
			// and stop are offered only then.
			final boolean current = audioService != null && playlist.isSameAs(audioService.getPlaylist())
					&& playlist.isCurrentIndex(position);
			if (current) {
				menu.add(16, position, 0, R.string.audio_context_menu_pause);
				menu.add(17, position, 0, R.string.audio_context_menu_stop);
			}
			if (current || (audioService != null && audioCacheService != null)) {
				menu.add(18, position, 0, R.string.audio_context_menu_rewind);
			}
			// The ringtone entry also needs telephony. hasPhoneService treats a missing
			// TelephonyManager as having a phone.
			if (ringtoneMenuEnabled && hasPhoneService()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		int id = item.getItemId();
		// An id of -1 cannot be a row position, so the item is left to the base class.
		if (id == -1) {
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		// The item id is the track position. Groups 6, 1, 2, 3 and 4 (info, ringtone,
		// notification, alarm, share) match onCreateItemContextMenu. Unknown groups return super's
		// result.
		switch (groupId) {
			case 6:
				// track info
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(id);
					if (trackItem != null) {
						// The item is stored first because onPrepareDialog for
						// DIALOG_PROGRESS_TEXT reads pendingTrackItem to start the info fetch.
						pendingTrackItem = trackItem;
						showDialog(DIALOG_PROGRESS_TEXT);
					}
				}
				break;
			case 1:
				// Setting a sound takes two grants. System write-settings comes first, and on
				// success the storage check follows. Without write-settings the request is parked
				// in the pending fields until onActivityResult.
				if (ringtoneMenuEnabled) {
					if (canWriteSettings()) {
						ensureStoragePermission(PERMISSION_REQUEST_RINGTONE, id);
					} else {
						requestWriteSettingsPermission(PERMISSION_REQUEST_RINGTONE, id);
					}
				}
				break;
			case 2:
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						ensureStoragePermission(PERMISSION_REQUEST_NOTIFICATION_SOUND, id);
					} else {
						requestWriteSettingsPermission(PERMISSION_REQUEST_NOTIFICATION_SOUND, id);
					}
				}
				break;
			case 3:
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						ensureStoragePermission(PERMISSION_REQUEST_ALARM_SOUND, id);
					} else {
						requestWriteSettingsPermission(PERMISSION_REQUEST_ALARM_SOUND, id);
					}
				}
				break;
			case 4:
				if (shareMenuEnabled) {
					Intent sendIntent = null;
					if (playlist != null) {
						AudioItem trackItem = playlist.getItem(id);
						if (trackItem != null) {
							// describeItem always wraps its text in listening_to, so this length
							// check fails only if that resource yields an empty string.
							String msg = describeItem(trackItem);
							if (msg.length() == 0) {
								msg = getString(R.string.listening_to, ThemeLookup.getTitle(this, themeId));
							}
							sendIntent = new Intent();
							sendIntent.setAction(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (sendIntent != null) {
						startActivity(sendIntent);
					}
				}
				break;
			case 11:
				// stream and cache, then start playing once the download is ready
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(id);
					if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isLive()) {
						// The play request is wrapped in a PendingIntent that the cache service
						// fires when the download is ready. Its request code and the load intent's
						// come from separate IdGenerator.next() calls.
						int requestCode = IdGenerator.next();
						Playlist currentPlaylist = playlist;
						String title = trackItem.title;
						Intent playIntent = new Intent("com.ValraDex.SouratAlBaqara.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.ValraDex.SouratAlBaqara.extra.TRACK_INDEX", id);
						playIntent.putExtra("com.ValraDex.SouratAlBaqara.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null) {
							playIntent.putExtra("com.ValraDex.SouratAlBaqara.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("com.ValraDex.SouratAlBaqara.extra.PLAYLIST_MANAGER_PREFIX",
								Audio61829_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.ValraDex.SouratAlBaqara.extra.TITLE", title);
						}
						// The play request also carries a PendingIntent that makes the playlist
						// manager load the JSON file, along with the playlist id and the manager's
						// action prefix.
						Intent loadIntent = Audio61829_PlaylistManager.createLoadIntent(this, "Audio61829_playlist.json");
						playIntent.putExtra("com.ValraDex.SouratAlBaqara.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (autoplayIntent != null) {
							if (audioCacheService != null) {
								// A bound cache service takes the request directly. Otherwise an
								// AUTOPLAY download intent is started, so the service can act on
								// it when it is created.
								audioCacheService.downloadFile(trackItem.url, false, true, autoplayIntent);
							} else {
								// queue up the cache request until the cache service is bound
								Intent requestIntent = new Intent("com.ValraDex.SouratAlBaqara.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								requestIntent.putExtra("com.ValraDex.SouratAlBaqara.extra.FROM_URI", trackItem.url);
								requestIntent.putExtra("com.ValraDex.SouratAlBaqara.extra.AUTOPLAY", true);
								requestIntent.putExtra("com.ValraDex.SouratAlBaqara.extra.AUTOPLAY_INTENT", autoplayIntent);
								startService(requestIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			case 12:
				// download
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(id);
					if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isLive()) {
						// Without a bound cache service the download goes as a DOWNLOAD intent
						// with AUTOPLAY false. With one, startDownload is called directly.
						if (audioCacheService == null) {
							// queue up the cache request until the cache service is bound
							Intent requestIntent = new Intent("com.ValraDex.SouratAlBaqara.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							requestIntent.putExtra("com.ValraDex.SouratAlBaqara.extra.FROM_URI", trackItem.url);
							requestIntent.putExtra("com.ValraDex.SouratAlBaqara.extra.AUTOPLAY", false);
							startService(requestIntent);
						} else {
							audioCacheService.startDownload(trackItem.url);
						}
					}
				}
				break;
			case 13:
				// Cancelling needs the bound service. This entry is added only when
				// audioCacheService is non-null.
				if (playlist != null && audioCacheService != null) {
					AudioItem trackItem = playlist.getItem(id);
					if (trackItem != null) {
						audioCacheService.cancelDownload(trackItem.url);
					}
				}
				break;
			case 14:
			case 15:
				playTrack(id);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case 16:
				// Pause and stop act only if the row is still the service's current track.
				// Resetting startPosition and restore-last-position first keeps the service from
				// resuming it.
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
					audioService.startPosition = 0;
					audioService.setRestoreLastPosition(false); // block auto play
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case 17:
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
					audioService.startPosition = 0;
					audioService.setRestoreLastPosition(false); // block auto play
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case 18:
				// start over
				if (audioService != null && playlist != null) {
					// If the row is playing, the service seeks to 0 and the cached resume index
					// for that cache key is zeroed. For any other row only the cached index is
					// zeroed. The list redraws only when one of these happened.
					boolean done = false;
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
						audioService.startPosition = 0;
						audioService.setRestoreLastPosition(false); // block auto play
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setItemIndex(playlist.getCacheKey(id), 0);
						}
						done = true;
					} else if (audioCacheService != null) {
						audioCacheService.setItemIndex(playlist.getCacheKey(id), 0);
						done = true;
					}
					if (done) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19:
				// delete
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(id);
					if (trackItem != null) {
						// Deleting uses a DELETE intent when the cache service is not bound, so
						// the request is still delivered.
						if (audioCacheService == null) {
							Intent requestIntent = new Intent("com.ValraDex.SouratAlBaqara.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							requestIntent.putExtra("com.ValraDex.SouratAlBaqara.extra.FROM_URI", trackItem.url);
							startService(requestIntent);
						} else {
							audioCacheService.deleteCachedFile(trackItem.url);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		// Every handled group reports true, even when its checks stopped it from acting.
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// setup broadcasters
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio61829_activity_title);
		// The stub swaps in the music-controls layout. NO_ID keeps the inflated root's own id,
		// which onToolbarSwatchReady looks up as R.id.music_controls.
		ViewStub musicControlStub = (ViewStub) findViewById(R.id.music_controls);
		if (musicControlStub != null) {
			musicControlStub.setLayoutResource(R.layout.music_controls);
			musicControlStub.setInflatedId(ViewStub.NO_ID);
			if (musicControlStub.inflate() == null) {
				musicControlStub.setVisibility(View.GONE);
			}
		}

		// playButton and pauseButton are kept in fields because updatePlayPauseButtons toggles
		// them. The other buttons only need the click listener.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		// No null check here: the audio_main layout must contain R.id.recycler, or the next call
		// throws.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// use this setting to improve performance if you know that changes
		// in content do not change the layout size of the RecyclerView
		recyclerView.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeId == -1) {
			themeId = ThemeLookup.getThemeId(this);
		}

		boolean isGettingTrackInfo = false;

		// restore the saved track info state
		if (savedInstanceState != null) {
			// Restores the track-info dialog fields. A saved pending item means a fetch was
			// running, which affects the load age below.
			showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
			lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_HTML);
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
			isGettingTrackInfo = pendingTrackItem != null;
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
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// A missing extra gives -1, which means no autoplay.
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		pendingRefresh = false;
		// While the manager is already loading or expanding, no second request is sent. Its
		// broadcast will deliver the list instead.
		if (!Audio61829_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio61829_track_types, R.array.Audio61829_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// read the playlist json file
				long maxAgeMillis;
				// With an info dialog open or a fetch running, the load gets a maximum age of 0.
				// Otherwise it gets 86400000 ms, which is 24 hours.
				if (showingTrackInfo || isGettingTrackInfo) {
					maxAgeMillis = 0;
				} else {
					maxAgeMillis = 86400000L;
				}
				loadPlaylist(maxAgeMillis);
			} else {
				// create the playlist from resources
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Audio61829/playlist_4";
				Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
						R.array.Audio61829_track_files, R.array.Audio61829_track_titles,
						R.array.Audio61829_track_descriptions, R.array.Audio61829_track_types);
				resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceExpander.shuffleMode = currentShuffleMode();
				resourceExpander.repeatMode = currentRepeatMode();
				resourceExpander.ownerClassName = getClass().getName();
				playlist = resourceExpander.build();

				refreshAdapter();
			}
		} else {
			// On a fresh start the expandable flag is computed again. After recreation it came
			// from the bundle. A running expansion shows the refresh spinner.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio61829_track_types, R.array.Audio61829_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio61829_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null) {
			lastRotation = defaultDisplay.getRotation();
		}

		// -1 tells applyThemeColors to take the primary colour of the toolbar theme.
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case DIALOG_TRACK_INFO: {
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			}
			case DIALOG_PROGRESS_TEXT: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							// Cancelling the task and clearing the pending item keeps a late
							// result from opening the info dialog. removeDialog makes the next
							// showDialog build a new instance.
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(DIALOG_PROGRESS_TEXT);
						}
					}
				});
				break;
			}
			default: {
				dialog = super.onCreateDialog(id);
				break;
			}
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		if (showShareAction) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return (super.onCreateOptionsMenu(menuInflater, menu, false));
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;

		audioService = null;

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean done = false;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				// The service's current index is used only when the service plays this list and
				// the index is valid here. Otherwise this list's own index is used. No valid index
				// shows a no-current-track toast.
				Playlist current = isPlayingPlaylist() && playlist.isValidIndex(audioService.getPlaylist().getCurrentIndex())
						? audioService.getPlaylist() : playlist;
				if (current != null && playlist.isValidIndex(current.getCurrentIndex())) {
					recyclerView.scrollToPosition(current.getCurrentIndex());
					done = true;
					break;
				}
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				done = true;
				break;
			case R.id.share:
				String msg;
				// The service's current track comes first: its title, unless empty or the no_track
				// text, plus the URL when hasShareableUrl() is true. Otherwise the list's current item is
				// described. An empty message falls back to the theme name.
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null) {
						if (title.length() > 0 && !title.equals(getString(R.string.no_track))) {
							msg = getString(R.string.listening_to, title);
						} else {
							msg = "";
						}
					} else {
						msg = "";
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.hasShareableUrl()) {
						if (msg.length() > 0) {
							msg += " ";
						}
						msg += audioItem.url;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					msg = describeItem(playlist.getCurrentItem());
				} else {
					msg = "";
				}
				if (msg.length() == 0) {
					msg = getString(R.string.listening_to, ThemeLookup.getTitle(this, themeId));
				}
				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
				startActivity(sendIntent);
				done = true;
				break;
			// Stop sends the stop action and reports handled even without a bound service.
			case R.id.stop: {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				done = true;
				break;
			}
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					done = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					done = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					done = true;
				}
				break;

			case R.id.refresh: {
				// The scroll position is saved first so refreshAdapter can return to it when the
				// expanded list arrives.
				saveListPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				done = true;
				break;
			}
			default:
				break;
		}

		return done || super.onOptionsItemSelected(item);
	}


	@Override
	public void onPause() {
		super.onPause();
		saveListPosition();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case DIALOG_TRACK_INFO:
				if (showingTrackInfo && trackInfoView != null) {
					TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						// An empty title shows the no-title text instead. Artist, album, year,
						// stream info and description each show or hide their heading, rule line
						// and text together.
						if (trackInfoTitle == null || trackInfoTitle.length() == 0) {
							textView.setText(getString(R.string.track_has_no_title));
						} else {
							textView.setText(trackInfoTitle);
						}
					}
					View headingView = trackInfoView.findViewById(R.id.artist_heading);
					View lineView = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					headingView = trackInfoView.findViewById(R.id.album_heading);
					lineView = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					headingView = trackInfoView.findViewById(R.id.year_heading);
					lineView = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					lineView = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					headingView = trackInfoView.findViewById(R.id.description_heading);
					lineView = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							// Scrolling is posted so it runs after the new description is laid
							// out, restoring trackInfoScrollY.
							refreshTrackInfoView(this);
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
				}
				break;
			case DIALOG_PROGRESS_TEXT: {
				final AudioItem item = pendingTrackItem;
				if (item != null) {
					if (item.type.isLive()) {
						// A URL that already failed (lastBadHtml) or a null URL is not queried
						// again. The info dialog opens with an empty result instead.
						if (isNewHtml(item.url)) {
							pendingTrackItem = item;
							// The listener gets the activity and the item so the result can be
							// shown for that item. The task is kept in trackInfoTask so a cancel
							// can stop it.
							StreamInfoTask task = new StreamInfoTask(new Audio61829DownloadListener(this, item));
							trackInfoTask = task;
							task.execute(item.url);
							return;
						}
						showTrackInfo(item, DownloadResult.empty());
						return;
					}
					pendingTrackItem = item;
					TrackInfoListener callback = new Audio61829TrackInfoListener(this, item);
					if (item.isAsset()) {
						AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
						trackInfoTask = task;
						try {
							String fileName = item.url;
							// Asset names are relative to the playlist's folder when one is
							// set. Example: folder "audio" and url "a.mp3" open "audio/a.mp3".
							String audioFolder = playlist != null ? playlist.folder : null;
							if (audioFolder != null && !"".equals(audioFolder)) {
								fileName = audioFolder + "/" + fileName;
							}
							// openFd throws IOException when the asset is missing or cannot be
							// opened as a descriptor. The catch clears the fetch state and posts a
							// fallback for the item.
							task.execute(getAssets().openFd(fileName));
							return;
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackItem = null;
							if (mainHandler != null) {
								mainHandler.post(new Audio61829TrackInfoFallback(this, item));
							}
							return;
						}
					}
					FileInfoTask task = new FileInfoTask(callback);
					trackInfoTask = task;
					task.execute(item.url);
					return;
				}
				// Reached only with no pending item. A failure toast is posted to the main
				// handler.
				if (mainHandler != null) {
					mainHandler.post(new Audio61829ToastFailure(this));
				}
				break;
			}
			default:
				break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem submenuItem = menu.findItem(R.id.shuffle_mode);
		MenuItem selection;
		if (submenuItem != null) {
			SubMenu subMenu = submenuItem.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode shuffleMode = currentShuffleMode();
				int selectedItemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				selection = subMenu.findItem(selectedItemId);
				if (selection != null) {
					selection.setChecked(true);
				}
			}
		}
		submenuItem = menu.findItem(R.id.repeat_mode);
		if (submenuItem != null) {
			SubMenu subMenu = submenuItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = currentRepeatMode();
				int selectedItemId;
				switch (repeatMode) {
					default:
					case OFF:
						selectedItemId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						selectedItemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						selectedItemId = R.id.repeat_mode_all;
						break;
				}
				selection = subMenu.findItem(selectedItemId);
				if (selection != null) {
					selection.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case PERMISSION_REQUEST_RINGTONE: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case PERMISSION_REQUEST_NOTIFICATION_SOUND: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case PERMISSION_REQUEST_ALARM_SOUND: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		pendingPermissionType = -1;
		pendingTrackIndex = -1;
	}


	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio61829_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				// read the cache file
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that a configuration-change instance is being kept.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingTrackItem != null) {
			outState.putParcelable(STATE_GETTING_TRACK_INFO, pendingTrackItem);
		}
		outState.putString(STATE_LAST_BAD_HTML, lastBadHtml);
		outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View v = trackInfoView.findViewById(R.id.scrollview);
			if (v != null) {
				trackInfoScrollY = v.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		super.onStart();

		playerMode = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			// Start the service
			Intent intent = new Intent("com.ValraDex.SouratAlBaqara.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.ValraDex.SouratAlBaqara.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// cacheBound takes bindService's return value, so onStop unbinds only when this bind was
		// accepted.
		cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

		if (audioReceiver == null) {
			// Service broadcasts: state, now-playing text, position, track change and error.
			// AudioServiceReceiver ignores all of them unless the service is playing this list.
			IntentFilter filter = new IntentFilter("com.ValraDex.SouratAlBaqara.broadcast.STATE_CHANGED");
			filter.addAction("com.ValraDex.SouratAlBaqara.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.ValraDex.SouratAlBaqara.broadcast.POSITION_CHANGED");
			filter.addAction("com.ValraDex.SouratAlBaqara.broadcast.TRACK_CHANGED");
			filter.addAction("com.ValraDex.SouratAlBaqara.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ValraDex.SouratAlBaqara.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.ValraDex.SouratAlBaqara.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			// Playlist manager results. Loaded and expanded replace the list, not-loaded triggers
			// an expansion, and an error with ERROR_EXPANDING hides the spinner.
			IntentFilter filter = new IntentFilter("com.ValraDex.SouratAlBaqara.Audio61829.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.ValraDex.SouratAlBaqara.Audio61829.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.ValraDex.SouratAlBaqara.Audio61829.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.ValraDex.SouratAlBaqara.Audio61829.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.ValraDex.SouratAlBaqara.Audio61829.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		updateSeekAndControls();
	}

	@Override
	public void onStop() {
		super.onStop();
		if (playlistExpandable) {
			if (Audio61829_PlaylistManager.isSavingOrExpanding(this)) {
				// continue to save the playlist - but don't wait
			} else {
				savePlaylist();
			}
		}

		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}

		if (serviceBound || bindRequested) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheBound) {
			unbindService(cacheServiceConnection);
		}

		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// The cached views are dropped so the next lookup finds the views again.
		trackTitleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	@Override
	protected void onToolbarSwatchReady(int primaryColor, int primaryDarkColor) {
		if (primaryColor != -1) {
			toolbarColor = primaryColor;
			LinearLayout musicControlLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControlLayout != null) {
				musicControlLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(primaryDarkColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Example: title "T" with artist "A" and year "Y" gives "T (A, Y)"; adding album "B" gives "T
	 * (A, B, Y)"; a title alone gives "T". A shareable URL is appended after a space. Without a title,
	 * the URL alone is used. The result is always wrapped in the listening_to string.
	 */
	private String describeItem(AudioItem item) {
		String name = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					name = title + " (";
					if (hasArtist) {
						name += artist;
						if (hasAlbum) {
							name += ", " + album;
						}
						if (hasYear) {
							name += ", " + year;
						}
					} else if (hasAlbum) {
						name += album;
						if (hasYear) {
							name += ", " + year;
						}
					} else if (hasYear) {
						name += year;
					}
					name += ")";
				} else {
					name = title;
				}
				if (item.hasShareableUrl()) {
					if (name.length() > 0) {
						name += " ";
					}
					name += item.url;
				}
			} else {
				String url = item.url;
				if (url != null && url.length() > 0) {
					name = item.url;
				}
			}
		}
		return getString(R.string.listening_to, name);
	}

	// check for storage permission before setting a sound

	private int pendingPermissionType = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Records the request, then either sets the sound at once when storage access is already
	 * granted, or asks for access. When the system says to explain first, a confirm dialog comes
	 * before the request.
	 */
	private void ensureStoragePermission(int permissionType, int trackIndex) {
		pendingPermissionType = permissionType;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show an explanation
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// pendingPermissionType is passed as the request code, so
										// onRequestPermissionsResult knows which sound type to
										// set.
										ActivityCompat.requestPermissions(Audio61829.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingPermissionType);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingPermissionType = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingPermissionType = -1;
								pendingTrackIndex = -1;
							}
						});
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						permissionType);
			}
		} else {
			// We already have the permission
			switch (permissionType) {
				case PERMISSION_REQUEST_RINGTONE:
					setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case PERMISSION_REQUEST_NOTIFICATION_SOUND:
					setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case PERMISSION_REQUEST_ALARM_SOUND:
					setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					// do nothing
			}
			// Access was already granted, so the sound has been handled and the pending request is
			// cleared right away.
			pendingPermissionType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the manager to read the JSON playlist, no older than maxAge. The outcome comes back as
	 * a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maxAge) {
		Intent loadIntent = new Intent("com.ValraDex.SouratAlBaqara.Audio61829.PlaylistManager.action.LOAD", null, this, Audio61829_PlaylistManager.class);
		loadIntent.putExtra("com.ValraDex.SouratAlBaqara.PlaylistManager.extra.FILENAME", "Audio61829_playlist.json");
		loadIntent.putExtra("com.ValraDex.SouratAlBaqara.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(loadIntent);
	}

	/**
	 * The list is handed to the manager through its static current-playlist slot before the SAVE
	 * request, so the service has something to write.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent("com.ValraDex.SouratAlBaqara.Audio61829.PlaylistManager.action.SAVE", null, this, Audio61829_PlaylistManager.class);
		saveIntent.putExtra("com.ValraDex.SouratAlBaqara.PlaylistManager.extra.FILENAME", "Audio61829_playlist.json");
		Audio61829_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Seeds the manager with an empty list carrying the id, modes and owner class. It passes the
	 * four resource array ids, asks for a save after expanding, and shows the spinner until
	 * PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast hides it.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent(
				"com.ValraDex.SouratAlBaqara.Audio61829.PlaylistManager.action.EXPAND"
				,null
				,getApplicationContext()
				,Audio61829_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio61829/playlist_4";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = currentShuffleMode();
		expander.repeatMode = currentRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio61829_PlaylistManager.setCurrentPlaylist(expander.build());
		expandIntent.putExtra(
				"com.ValraDex.SouratAlBaqara.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio61829_track_files);
		expandIntent.putExtra(
				"com.ValraDex.SouratAlBaqara.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio61829_track_titles);
		expandIntent.putExtra(
				"com.ValraDex.SouratAlBaqara.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio61829_track_descriptions);
		expandIntent.putExtra(
				"com.ValraDex.SouratAlBaqara.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio61829_track_types);
		expandIntent.putExtra("com.ValraDex.SouratAlBaqara.PlaylistManager.extra.FILENAME", "Audio61829_playlist.json");
		expandIntent.putExtra("com.ValraDex.SouratAlBaqara.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		showRefreshAction();
	}

	private void playTrack(int selectedTrack) {
		// The list cursor moves even when playback cannot start, so the rows show the choice.
		if (playlist != null) {
			playlist.setCurrentIndex(selectedTrack);
		}
		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		// Playback needs both an adapter row at this index and a bound service. Otherwise nothing
		// is sent.
		AudioItem currentTrack = adapter != null ? adapter.getItem(selectedTrack) : null;
		if (currentTrack != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setRestoreLastPosition(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.ValraDex.SouratAlBaqara.extra.TRACK_INDEX", selectedTrack);
			startService(intent);
			// Clearing the cached title view makes setTrackTitle look up the view again. Without a
			// connection the play intent is also used to bind, and the connection callback redraws
			// later.
			trackTitleView = null;
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekAndControls();
			}
		}
	}

	/**
	 * APP_LABEL "Audio" lowercased plus "_event" gives "audio_event".
	 */
	private static String getEventName() {
		return APP_LABEL.toLowerCase() + "_event";
	}

	/**
	 * Label used inside error toasts. Any type other than ringtone, alarm or notification throws
	 * IllegalArgumentException.
	 */
	private String ringtoneTypeLabel(int ringtoneType) {
		int resId;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(resId);
	}

	/**
	 * Checks in order: external storage is mounted, a list exists, the index is valid, the track
	 * is not a live stream, and a ringtone has telephony. Then SetRingtoneService gets the item,
	 * the list folder and the type. Each failed check shows its own toast.
	 */
	private void setTrackAsSound(int selectedTrack, final int ringtoneType) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem track = playlist.isValidIndex(selectedTrack)
						? playlist.getItem(selectedTrack) : null;
				if (track != null) {
					if (track.type.isLive()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.ValraDex.SouratAlBaqara.SetRingtoneService.AUDIO_ITEM", track);
					intent.putExtra("com.ValraDex.SouratAlBaqara.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.ValraDex.SouratAlBaqara.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

					startService(intent);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	// Receiver extensions

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.ValraDex.SouratAlBaqara.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.ValraDex.SouratAlBaqara.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.ValraDex.SouratAlBaqara.Audio61829.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided before the list is replaced. The service is updated only when it is
				// bound and holds either no list or one isSameAs the current list.
				boolean updateService = true;
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
					updateService = false;
				}
				// Modes are read before the swap so the loaded list keeps the modes in use, not
				// the ones stored in the file.
				Playlist.RepeatMode repeatMode = currentRepeatMode();
				Playlist.ShuffleMode shuffleMode = currentShuffleMode();
				Playlist loadedPlaylist = Audio61829_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshAdapter();
					updateModeIndicators();
					// The loaded list is written back right away, so the file reflects the modes
					// just applied.
					savePlaylist();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updateSeekAndControls();
					if (audioService != null && isPlayingPlaylist()
							&& audioService.getPlayerState() == AudioService.PlayerState.Paused) {
						startTimeBlink();
					}
				}
				return;
			}
			if ("com.ValraDex.SouratAlBaqara.Audio61829.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved list could be loaded, so it is built again from resources.
				expandPlaylist();
				return;
			}
			if ("com.ValraDex.SouratAlBaqara.Audio61829.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean updateService = true;
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
					updateService = false;
				}
				Playlist.RepeatMode repeatMode = currentRepeatMode();
				Playlist.ShuffleMode shuffleMode = currentShuffleMode();
				Playlist expandedPlaylist = Audio61829_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshAdapter();
					updateModeIndicators();
					// No savePlaylist here, because the expansion request already asked the
					// manager to save when it finished.
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				hideRefreshAction();
				return;
			}
			// Of the remaining actions only ERROR reaches the status check. PLAYLIST_SAVED passes
			// through with no effect.
			if (!"com.ValraDex.SouratAlBaqara.Audio61829.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.ValraDex.SouratAlBaqara.Audio61829.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.ValraDex.SouratAlBaqara.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// valueOf throws if the STATUS extra is not a PlaylistStatus name.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingPlaylist()) {
				return;
			}
			if ("com.ValraDex.SouratAlBaqara.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.ValraDex.SouratAlBaqara.extra.STATE");
				intent.getIntExtra("com.ValraDex.SouratAlBaqara.extra.PLAYER_TYPE", 0);
				// The STATE extra must name an AudioService.PlayerState constant. A null or unknown name
				// makes valueOf throw.
				switch (AudioService.PlayerState.valueOf(stateName)) {
					case Preparing:
						// Preparing shows the new title, the pause button and a zeroed seek bar
						// and time, and stops any blinking.
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopTimeBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Stopped:
						resetSeekBar();
						updatePlayPauseButtons(false);
						stopTimeBlink();
						// Stopped blanks the title unless it already shows the no-track text.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						updateSeekAndControls();
						updatePlayPauseButtons(true);
						stopTimeBlink();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						startTimeBlink();
						break;
					default:
						break;
				}
				// Rows redraw after each state change so the adapter can mark the playing row.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			if ("com.ValraDex.SouratAlBaqara.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// Progress comes from the broadcast, and the time text is formatted from the
					// same value.
					int position = intent.getIntExtra("com.ValraDex.SouratAlBaqara.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
				return;
			}
			if ("com.ValraDex.SouratAlBaqara.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.ValraDex.SouratAlBaqara.extra.NOW_PLAYING_TEXT");
				// An empty or missing text shows no_track. A non-empty text while the service is
				// stopped is blanked, unless the title already shows no_track.
				if (text != null && text.length() != 0) {
					if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped
							&& statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				} else {
					text = getString(R.string.no_track);
				}
				setTrackTitle(text);
				return;
			}
			if (!"com.ValraDex.SouratAlBaqara.broadcast.TRACK_CHANGED".equals(action)
					&& "com.ValraDex.SouratAlBaqara.broadcast.ERROR".equals(action)) {
				// Errors replace the title text. A null message leaves it as it was.
				String errorMessage = intent.getStringExtra("com.ValraDex.SouratAlBaqara.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Before API 23 (M) this always returns true. From M on, the system's per-app write-settings
	 * grant decides.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (!Settings.System.canWrite(this)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Saves the request and asks for confirmation. OK opens the system write-settings screen for
	 * this package, and the answer returns through onActivityResult under
	 * REQUEST_SYSTEM_WRITE_SETTINGS. Cancel, back or the negative button clears the pending
	 * request.
	 */
	private void requestWriteSettingsPermission(int permissionType, int selectedTrack) {
		pendingPermissionType = permissionType;
		pendingTrackIndex = selectedTrack;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.ValraDex.SouratAlBaqara"));
								startActivityForResult(intent, REQUEST_SYSTEM_WRITE_SETTINGS);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionType = -1;
								pendingTrackIndex = -1;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	/**
	 * Both buttons go to onOk, which tells them apart by the which argument. Back-dismissal goes
	 * to onCancel.
	 */
	private void showConfirmDialog(String msg, DialogInterface.OnClickListener onOk,
								   DialogInterface.OnCancelListener onCancel) {
		new AlertDialog.Builder(this)
				.setMessage(msg)
				.setPositiveButton(android.R.string.ok, onOk)
				.setNegativeButton(android.R.string.cancel, onOk)
				.setOnCancelListener(onCancel)
				.create()
				.show();
	}

	/**
	 * Null or empty messages are ignored. Others replace the text of the one shared short toast.
	 */
	private void showToast(String msg) {
		if (msg != null && msg.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(msg);
				toast.show();
			}
		}
	}

	// Indicator methods

	private void applyThemeColors(int color) {
		if (color == -1) {
			int themeResId = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				color = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, themeResId));
				accentColor = color;
			}
		} else {
			accentColor = color;
		}
		tintColor = accentColor;
		int themeResId = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			tintColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, themeResId), accentColor);
		}
		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(accentColor);
		}
		TextView timeCurrent = (TextView) findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(accentColor);
		}
		ImageView prev = (ImageView) findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		TextView timeTotal = (TextView) findViewById(R.id.time_total);
		if (timeTotal != null) {
			timeTotal.setTextColor(accentColor);
		}
	}

	/**
	 * Cached title view. onStop and playTrack clear it so it is looked up again.
	 */
	private TextView trackTitleView;

	/**
	 * statusText is updated even when the view cannot be found, so the text is still saved and
	 * restored.
	 */
	private void setTrackTitle(String name) {
		statusText = name;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(name);
		}
	}

	/**
	 * Only one of play and pause is visible. Pause shows only when isPlaying is true and the
	 * service is playing this list.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean isPlayingPlaylist = isPlaying && isPlayingPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlayingPlaylist) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlayingPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Every service command on this screen is gated by this check: the service is bound and its
	 * list isSameAs the one shown.
	 */
	private boolean isPlayingPlaylist() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Created with the activity, so its posts run on the thread that constructed it.
	 */
	private final Handler mainHandler = new Handler();

	/**
	 * Each tick flips the current-time view between visible and invisible. stopTimeBlink stops it
	 * and leaves the view visible. Ticks before the view is found do nothing.
	 */
	private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (showTimeOnBlink) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				// The flag flips after each visible change, so successive ticks alternate.
				// Starting from false, the first tick hides the time and the second shows it.
				showTimeOnBlink = !showTimeOnBlink;
			}
		}
	});

	/**
	 * Updates the seek bar from the service position and posts itself again 1000 ms later while
	 * the service is playing. It stops when the service is gone, the seek bar has been dropped, or
	 * playback has ended. A position of -1 is shown as "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService == null) {
				return;
			}
			if (seekBar != null) {
				int seekPos = audioService.getPosition();
				if (seekPos != -1) {
					seekBar.setProgress(seekPos);
					setCurrentTimeText(TimeFormatter.format(seekPos));
				} else {
					seekBar.setProgress(seekPos);
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	private SeekBar seekBar;

	/**
	 * Looks up the seek bar again on each call. The controls are enabled only when the service
	 * plays this list. Otherwise everything resets to zero, the title shows no_track, blinking
	 * stops and the rows redraw.
	 */
	private void updateSeekAndControls() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingPlaylist()) {
				seekBar.setEnabled(true);
				// With a track loaded, the bar's maximum becomes the duration and progress the
				// position. The title is replaced only if none is shown yet or it reads no_track.
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					String textSeconds = "0:00";
					if (position != -1) {
						seekBar.setProgress(position);
						textSeconds = TimeFormatter.format(position);
					} else {
						seekBar.setProgress(0);
					}
					setCurrentTimeText(textSeconds);
					// The total-time text uses its own default. A duration of -1 shows "0:00".
					textSeconds = "0:00";
					int duration = audioService.getDuration();
					if (duration != -1) {
						textSeconds = TimeFormatter.format(duration);
					}
					setTotalTimeText(textSeconds);

					// Progress updates continue only while playing. A paused track keeps a still
					// bar.
					if (audioService.isPlaying()) {
						// start updating the progress and time
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress,
												  boolean fromUser) {
						// Only user drags seek, and only while the service plays this list. The
						// time text follows the drag either way.
						if (fromUser && audioService != null) {
							if (isPlayingPlaylist()) {
								audioService.seekTo(progress);
							}
							// update elapsed time
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar s) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar s) {
					}

				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopTimeBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Zeros the bar and the time text without changing enablement, the maximum or the buttons.
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * Starts the blinker, which toggles the current-time view on each tick.
	 */
	private void startTimeBlink() {
		if (timeBlinker != null) {
			timeBlinker.start();
		}
	}

	/**
	 * Stops the blinker and leaves the time visible. Nothing happens before the time view has been
	 * found, so the blinker keeps running until then.
	 */
	private void stopTimeBlink() {
		if (timeBlinker != null && currentTimeView != null) {
			timeBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}


	private TextView currentTimeView;
	private TextView totalTimeView;

	/**
	 * Both time setters look up their view lazily and cache it. A missing view makes the call do
	 * nothing.
	 */
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * False without a bound cache service or with a null or empty path.
	 */
	private boolean cacheFileExists(String path) {
		return audioCacheService != null && path != null && path.length() > 0
				&& new File(path).exists();
	}


	/**
	 * Background pass that makes the cache service's per-URL records match the list and the
	 * current playback, and redraws the rows if anything changed. It reads the activity's fields
	 * from its worker thread, so activity must be set before execute, which startCacheSync does.
	 */
	class CacheSyncTask extends AsyncTask {
		Audio61829 activity;

		@Override
		protected void onCancelled() {
		}

		@Override
		protected Boolean doInBackground(Object[] params) {
			boolean dataChanged = false;
			// check the downloaded audio cache
			if (activity.playlist != null && activity.audioCacheService != null) {
				// Two separate gates: cache use in general, and automatic downloads, which start
				// queued items.
				boolean cacheIsOnline = NetworkUtils.isCacheAllowed();
				boolean cacheIsOnWifi = NetworkUtils.isAutoDownloadAllowed();
				if (activity.audioService != null) {
					// get the current track
					boolean isPlayingPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the service plays another list, an empty item stands in so no row
					// matches as current.
					AudioItem currentTrack = isPlayingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

					for (int track = 0, trackCount = activity.playlist.size(); track < trackCount && !isCancelled(); track++) {
						AudioItem cacheTrack = activity.playlist.getItem(track);
						if (cacheTrack != null) {
							String url = cacheTrack.url;
							boolean isCurrentTrack = cacheTrack.matches(currentTrack);

							if (activity.audioCacheService.hasItem(url)) {
								// get the cache item
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
								// A flagged record keeps its flag only while caching is allowed
								// and its file exists. A DOWNLOADED record gets the flag under the
								// same test, or falls back to NONE.
								if (cacheItem.flagged) {
									if (!(cacheIsOnline && activity.cacheFileExists(cacheItem.path))) {
										activity.audioCacheService.setItemFlag(url, false);
										dataChanged = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (cacheIsOnline && activity.cacheFileExists(cacheItem.path)) {
										activity.audioCacheService.setItemFlag(url, true);
									} else {
										activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
									}
									dataChanged = true;
								}
								// handle queued
								CacheItem.CacheState state = cacheItem.state;
								// Queued items start downloading only when auto-download is
								// allowed and the track is cacheable and not live. A PLAYING or
								// STREAMING record for any track that is not current becomes
								// STOPPED.
								if (cacheIsOnWifi && state == CacheItem.CacheState.QUEUED) {
									if (cacheTrack.isCacheable() && !cacheTrack.type.isLive()) {
										activity.audioCacheService.startDownload(cacheTrack.url);
									}
								} else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
									// a playing or streaming item that isn't the current track is marked stopped
									if (!isPlayingPlaylist || !isCurrentTrack) {
										activity.audioCacheService.setItemState(url, CacheItem.CacheState.STOPPED);
										dataChanged = true;
									}
								}
							}

							// handle current playing item
							if (isPlayingPlaylist && isCurrentTrack) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setItemState(url, CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setItemState(url, CacheItem.CacheState.PLAYING);
									}
									dataChanged = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setItemState(url, CacheItem.CacheState.PAUSED);
									dataChanged = true;
								}
							}
						}
					}
				} else {
					// check the downloaded cache
					for (int track = 0, trackCount = activity.playlist.size(); track < trackCount && !isCancelled(); track++) {
						AudioItem cacheTrack = activity.playlist.getItem(track);
						if (cacheTrack != null) {
							String url = cacheTrack.url;
							if (activity.audioCacheService.hasItem(url)) {
								// get the cache item
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
								if (cacheItem.flagged) {
									if (cacheIsOnline && activity.cacheFileExists(cacheItem.path)) {
										// leave it alone
										continue;
									}
									activity.audioCacheService.setItemFlag(url, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (cacheIsOnline && activity.cacheFileExists(cacheItem.path)) {
										activity.audioCacheService.setItemFlag(url, true);
									} else {
										activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
									}
								}
								dataChanged = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}
			return dataChanged;
		}

		@Override
		protected void onPostExecute(Object data) {
			Boolean dataChanged = (Boolean) data;
			if (!isCancelled() && dataChanged && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	// helper methods

	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.ValraDex.SouratAlBaqara.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * A missing TelephonyManager counts as having a phone, so only a reported PHONE_TYPE_NONE
	 * blocks ringtones.
	 */
	private boolean hasPhoneService() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * False for null and for the URL stored in lastBadHtml, so that stream's info is not fetched
	 * again.
	 */
	private boolean isNewHtml(String url) {
		return url != null && !url.equals(lastBadHtml);
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Stores the first fully visible row, with 0 when no row is fully visible. When a list exists
	 * it also stores the player state name and the current index. commit writes synchronously.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int firstPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstPosition == RecyclerView.NO_POSITION) {
				firstPosition = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstPosition);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}

		}
	}

	/**
	 * Scrolls back to the saved first row, or row 0 when nothing was saved.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Starts a new sync task each time and replaces the field. A task already running is not
	 * cancelled here.
	 */
	private void startCacheSync() {
		metadataTask = new CacheSyncTask();
		metadataTask.activity = this;
		metadataTask.execute();
	}

	/**
	 * Creates the adapter on first use, or hands it the new list. It then restores the scroll
	 * position, syncs the cache if that service is bound, and runs any pending autoplay.
	 */
	private void refreshAdapter() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			AudioListAdapter adapter = new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio61829);
			recyclerView.setAdapter(adapter);
		} else {
			AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();

		// Sync the cache state of the new list's tracks.
		if (audioCacheService != null) {
			startCacheSync();
		}

		if (playlist != null && audioService != null) {
			// If autoplay was requested, trigger playback.
			if (autoPlayTrack >= 0) {
				boolean trackPlaying = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() && !trackPlaying)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				// Without pendingRefresh, the method returns here and the flag stays as it is.
				if (!pendingRefresh) {
					return;
				}
				boolean trackPlaying = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() && !trackPlaying)) {
					playTrack(0);
				}
			}
			pendingRefresh = false;
		}
	}

	// hands the freshly loaded playlist to the service, keeping the service's current track
	private void syncServicePlaylist(Playlist newPlaylist) {
		// When the service list is not equal to the current list but isSameAs the new one, the
		// service's current track is found in the new list by item and then by URL. Example: the
		// service is on a track that is now row 5, so the new list's current index becomes 5. A
		// service list that isSameAs neither list makes this return without handing anything over.
		if (audioService != null && newPlaylist != null) {
			Playlist currentPlaylist = audioService.getPlaylist();
			if (currentPlaylist != null) {
				Playlist.beginUpdate();
				if (!currentPlaylist.isEqualTo(playlist)) {
					if (!currentPlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int index = currentPlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areEqual(currentPlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUrl(currentItem.url);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new list takes the service's player state so rows show the same playing
				// status.
				newPlaylist.playerState = audioService.getPlayerState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Puts the progress view in the refresh slot. If the menu is not built yet, it records the
	 * request for onCreateOptionsMenu.
	 */
	private void showRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			progressWhenReady = false;
		} else {
			// refresh item is not available yet
			progressWhenReady = true;
		}
	}

	/**
	 * Clears both the spinner and any request waiting for the menu.
	 */
	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		progressWhenReady = false;
	}

	/**
	 * The saved preference wins. Because its default is SEQUENTIAL, the list, service and built-in
	 * fallbacks apply only when getPrefs returns null.
	 */
	private Playlist.ShuffleMode currentShuffleMode() {
		Playlist.ShuffleMode mode = savedShuffleMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	private Playlist.ShuffleMode savedShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String modeName = prefs.getString(PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name());
			// valueOf throws IllegalArgumentException if the stored name is not a ShuffleMode
			// constant.
			mode = Playlist.ShuffleMode.valueOf(modeName);
		}
		return mode;
	}

	/**
	 * Same order as the shuffle lookup: the saved preference, then the list, then the service,
	 * then OFF.
	 */
	private Playlist.RepeatMode currentRepeatMode() {
		Playlist.RepeatMode mode = savedRepeatMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	private Playlist.RepeatMode savedRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String modeName = prefs.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name());
			// valueOf throws IllegalArgumentException if the stored name is not a RepeatMode
			// constant.
			mode = Playlist.RepeatMode.valueOf(modeName);
		}
		return mode;
	}

	/**
	 * Redraws both indicators from the effective modes, for example after a list swap.
	 */
	private void updateModeIndicators() {
		updateShuffleIndicator(currentShuffleMode());
		updateRepeatIndicator(currentRepeatMode());
	}

	/**
	 * Applies the mode to the service and the list, redraws the indicator and saves the mode name.
	 * A toast follows only when a message is given, so menu choices stay silent and button presses
	 * announce themselves.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(REPEAT_MODE_KEY, mode.name());
				editor.commit();
			}
		}

		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	/**
	 * ONE_TRACK shows the repeat-one icon in the accent colour, ALL_TRACKS the repeat icon in the
	 * accent colour, and OFF the repeat icon in the tint colour. The colour filter set on the
	 * ALL_TRACKS path is replaced by the SRC_IN accent filter below.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			int color;
			switch (mode) {
				case ONE_TRACK:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = accentColor;
					break;
				case ALL_TRACKS:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = accentColor;
					break;
				case OFF:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = tintColor;
					break;
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * SHUFFLE reorders this list. The service's list gets the mode too, but is shuffled only when
	 * hasSameOrder does not match it to this list.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
		Playlist list = null;
		if (playlist != null) {
			list = playlist;
			list.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				list.shuffle();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
		// The service's list is shuffled separately only when its order differs from this list's.
		// Shuffling it again when the two already match in order would make them disagree.
		list = audioService != null ? audioService.getPlaylist() : null;
		if (list != null) {
			list.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist == null || !list.hasSameOrder(playlist)) {
					list.shuffle();
				}
			}
		}
		updateShuffleIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_MODE_KEY, mode.name());
				editor.commit();
			}
		}

		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	/**
	 * SHUFFLE keeps the current icon and takes the accent colour. SEQUENTIAL resets the icon and
	 * takes the tint colour.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			int color;
			switch (mode) {
				case SHUFFLE:
					color = accentColor;
					break;
				case SEQUENTIAL:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = tintColor;
					break;
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Ids for the two managed dialogs passed to showDialog and removeDialog. They are handled in
	 * onCreateDialog and onPrepareDialog.
	 */
	final static int DIALOG_TRACK_INFO = 2;
	final static int DIALOG_PROGRESS_TEXT = 3;

	/**
	 * Info dialog state kept across recreation by onSaveInstanceState. The text fields are filled
	 * by fillTrackInfo, and trackInfoTask with pendingTrackItem marks a fetch in progress.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	private View trackInfoView;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	AudioItem pendingTrackItem;
	TrackInfoTask trackInfoTask;
	/**
	 * volatile, so a write from another thread is seen here at once.
	 */
	volatile String lastBadHtml;

	/**
	 * For a real stream result, the song title is added below the item title after a blank line,
	 * and the stream lines report status, listeners, peak, maximum and bitrate. Example: title
	 * "T", song "S" gives "T", two line separators, then "S". A status of 0 reads offline. Artist,
	 * album and year are always cleared, and the description comes from the item.
	 */
	private void fillTrackInfo(AudioItem item, DownloadResult result) {
		String shoutcastInfo;
		// DownloadResult.empty() is compared by reference, so only that exact instance counts as
		// no result.
		if (result != null && result != DownloadResult.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			if (result.getSongTitle().length() > 0) {
				trackInfoTitle = item.title + lineSeparator + lineSeparator + result.getSongTitle();
			} else {
				trackInfoTitle = item.title;
			}
			shoutcastInfo = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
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
			shoutcastInfo = "";
		}
		trackInfoShoutcast = shoutcastInfo;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Clears the fetch state at once. On the main thread it then closes the progress dialog, fills
	 * the fields, resets the scroll and shows the info dialog.
	 */
	private void showTrackInfo(final AudioItem item, final DownloadResult result) {
		clearTrackInfo(this);
		if (mainHandler != null) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_PROGRESS_TEXT);
					fillTrackInfo(item, result);
					prepareTrackInfo(Audio61829.this);
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewHtml(item.url);
				}
			});
		}

	}

	/**
	 * Shows the item's track info with the stream-info result.
	 */
	static void showTrackInfo(Audio61829 activity, AudioItem item, DownloadResult result) {
		activity.showTrackInfo(item, result);
	}

	/**
	 * Clears the running fetch: the task and its item.
	 */
	static void clearTrackInfo(Audio61829 activity) {
		activity.trackInfoTask = null;
		activity.pendingTrackItem = null;
	}

	/**
	 * New info text is shown from the top.
	 */
	static void prepareTrackInfo(Audio61829 activity) {
		activity.trackInfoScrollY = 0; // don't remember the scroll position
	}

	/**
	 * Scrolls the info view to trackInfoScrollY.
	 */
	static void refreshTrackInfoView(final Audio61829 activity) {
		final ScrollView scrollView = activity.trackInfoView != null ? (ScrollView) activity.trackInfoView.findViewById(R.id.scrollview) : null;
		if (scrollView != null) {
			scrollView.post(new Runnable() {
				@Override
				public void run() {
					scrollView.scrollTo(0, activity.trackInfoScrollY);
				}
			});
		}
	}

}
