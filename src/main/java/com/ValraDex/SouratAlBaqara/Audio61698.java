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

import com.ValraDex.SouratAlBaqara.AudioService.PlayerState;
import com.ValraDex.SouratAlBaqara.Playlist.AdvanceReason;
import com.ValraDex.SouratAlBaqara.Playlist.RepeatMode;
import com.ValraDex.SouratAlBaqara.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audio61698 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener,
	AudioListAdapter.ItemContextMenuListener {
	
	private static final int STREAM_PLAYER = 0;
	private static final String PLAYLIST_FILENAME = "Audio61698_playlist.json";
	
	// Context menu groups
	private static final int MNU_SET_RINGTONE = 1;
	private static final int MNU_SET_NOTIFICATION_SOUND = 2;
	private static final int MNU_SET_ALARM_SOUND = 3;
	private static final int MNU_SHARE = 4;
	private static final int MNU_TRACK_INFO = 6;
	
	// Menu item ids for specific track list menu groups
	private static final int MNU_CACHE_TRACK = 11;
	private static final int MNU_ADD_TO_CACHE = 12;
	private static final int MNU_REMOVE_FROM_CACHE = 13;
	private static final int MNU_PLAY_TRACK = 14;
	private static final int MNU_PAUSE_AT_END = 16;
	private static final int MNU_STOP_AT_END = 17;
	private static final int MNU_REPEAT_TRACK = 18;
	private static final int MNU_DELETE_FILE = 19;
	
	// Dialog ids
	private static final int DIALOG_INFO = 2;
	private static final int DIALOG_PROGRESS = 3;
	
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
	private static final String PREF_SHUFFLE_MODE = "PLAYLIST_MODE";
	
	// Request codes used when obtaining permissions needed to save sound files on Android 6.0+
	private static final int PERMISSION_REQUEST_STORAGE_RINGTONE = 1;
	private static final int PERMISSION_REQUEST_STORAGE_NOTIFICATION = 2;
	private static final int PERMISSION_REQUEST_STORAGE_ALARM = 3;
	// Request code for the write settings screen on Android 6.0+
	private static final int REQUEST_CODE_PERMISSION_SETTINGS = 50;
	
	// Keys for saved preferences and Intent extras.
	private static final String EXTRA_LIST_INDEX = "listIndex";
	private static final String EXTRA_PLAYER_STATE = "playerState";
	private static final String EXTRA_AUTOPLAY_TRACK = "AutoPlayTrack";
	private static final String EXTRA_CURRENT_TRACK = "currentTrack";
	
	// Current playlist
	private Playlist m_playlist;
	// First time through this activity?
	private static boolean s_first = true;
	// Parent activity navigation
	private static ParentChecker s_parentChecker = new ParentChecker();
	
	// Retain reference to the seek bar and related views
	private SeekBar m_seekBar;
	private TextView m_currentTimeView;
	private TextView m_totalTimeView;
	private TextView m_titleView;
	private ImageButton m_playButton;
	private ImageButton m_pauseButton;
	
	// Save the toolbar color as passed to onToolbarSwatchReady.
	private int m_toolbarColor;
	
	int m_themeId = -1;
	
	// Set when the activity is being destroyed because of an orientation change or similar configuration change.
	private boolean m_retainingConfig;
	
	// Identify which type of player was selected in preferences.
	private PlayerType m_playerType = PlayerType.STREAM;
	
	// Shoutcast-style track info
	String m_trackInfoTitle;
	String m_trackInfoAlbum;
	String m_trackInfoArtist;
	String m_trackInfoYear;
	String m_trackInfoShoutcast;
	String m_trackInfoDescription;
	int m_trackInfoScrollY;
	private View m_trackInfoView;
	
	private String m_statusText;
	// Use a single Toast that can simply have its text replaced, to avoid a backlog of
	// messages if the user performs actions that trigger a large number of messages,
	// or triggers them repeatedly.
	private Toast m_toast = null; // See showToast(String)
	
	/**
	 * Both colors keep this value until applyThemeColors resolves theme colors, and the indicators
	 * may be tinted with it before then.
	 */
	private int m_primaryColor = -536870913;
	private int m_secondaryColor = -536870913;
	
	// Is the audio service bound to this activity?
	private boolean m_serviceBound = false;
	// If the service was started and a binding was requested, that binding is not completed until the onServiceConnected()
	// callback. So keep track if a binding was requested so we don't try to bind twice in succession.
	private boolean m_bindingInProgress = false;
	// Reference to the audio service
	private AudioService m_audioService;
	// Reference to the Audio Cache service
	private AudioCacheService m_cacheService;
	private boolean m_cacheBound;
	private AudioCacheMap.CacheListener m_cacheListener;
	// Reference to the cache sync task
	private CacheSyncTask m_cacheSyncTask;
	
	// Broadcast receivers
	private AudioServiceReceiver m_audioServiceReceiver;
	private SetRingtoneReceiver m_ringtoneReceiver;
	private PlaylistManagerReceiver m_playlistReceiver;
	private LocalBroadcastManager m_broadcastManager;
	
	// List of tracks in the playlist
	protected RecyclerView m_trackList;
	protected LinearLayoutManager m_layoutManager;
	
	/**
	 * Enable / disable context menu items based on settings
	 */
	private boolean m_ringtoneEnabled = true;
	private boolean m_notificationEnabled = true;
	private boolean m_alarmEnabled = true;
	private boolean m_shareEnabled = true;
	private boolean m_optionsShareEnabled = true;
	
	// Flag used for blinking playback time when paused
	private boolean m_blinkVisible = false;
	// Handler for running tasks on the UI thread
	private final Handler m_handler = new Handler();
	
	// Current "rotation" of the display.
	private int m_rotation = -1;
	
	// Save the index of a track that will be played automatically when this activity
	// is started (usually from a notification click).
	private int m_autoPlayTrack = -1;
	
	/**
	 * Display the track info dialog for the given item and stream metadata.
	 *
	 * @param item the AudioItem metadata to be displayed.
	 */
	private void showTrackInfo(AudioItem item, final DownloadResult result) {
		// Clearing the task and pending item first means onSaveInstanceState no longer stores
		// "GettingTrackInfo". Without that, a recreated activity would treat the fetch as pending
		// again and repeat it.
		m_trackInfoTask = null;
		m_pendingItem = null;
		
		final AudioItem pendingItem = item;
		
		// Perform the display work on the UI thread using a Runnable.
		if (m_handler != null)
			m_handler.post(new Runnable() {
				public void run() {
					// Dismiss the "Fetching track info..." progress dialog
					removeDialog(DIALOG_PROGRESS);
					
					String nl = System.getProperty("line.separator");
					String status;
					// A null result and the result identical to DownloadResult.empty() are handled
					// the same way: the title alone, with no stream status block.
					if (result == null || result == DownloadResult.empty()) {
						m_trackInfoTitle = pendingItem.title;    // Set title text
						m_trackInfoShoutcast = "";
					} else {
						if (result.getSongTitle().length() > 0)
							m_trackInfoTitle = pendingItem.title + nl + nl + result.getSongTitle();
						else
							m_trackInfoTitle = pendingItem.title;
						// The status block has five lines joined by the platform line separator:
						// online or offline (any non-zero serverStatus counts as online), current
						// and unique listeners, peak listeners, max listeners, and bitrate.
						status = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl + getString
							(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + nl + getString(R.string.metadata_peak_listeners, result.peakListeners) + nl + getString
							(R.string.metadata_max_listeners, result.maxListeners) + nl + getString(R.string.metadata_bitrate, result.bitrate);
						
						m_trackInfoShoutcast = status;
						
					}
					m_trackInfoArtist = "";
					m_trackInfoAlbum = "";
					m_trackInfoYear = "";
					m_trackInfoDescription = pendingItem.description;
					m_trackInfoScrollY = 0;
					// This must be set before showDialog, because onPrepareDialog fills the info
					// view only while this flag is true.
					m_showingTrackInfo = true;
					
					// Display the information
					showDialog(DIALOG_INFO);
					
					isDifferentFromLast(pendingItem.url);
				}
			});
	}
	
	private String formatTrackText(AudioItem item) {
		String status = "";
		boolean haveArtist = false;
		boolean haveAlbum = false;
		boolean haveYear = false;
		
		if (item != null) {
			String name = item.title;
			String artist = item.artist;
			String album = item.album;
			String year = item.year;
			
			if (name != null && name.length() > 0) {
				if (artist != null && artist.length() > 0) {
					haveArtist = true;
				}
				if (album != null && album.length() > 0) {
					haveAlbum = true;
				}
				if (year != null && year.length() > 0) {
					haveYear = true;
				}
				if (haveArtist || haveAlbum || haveYear) {
					// For name "T" with artist "R" and album "A", the result is "T (R, A)". With
					// only a year "Y" it is "T (Y)". With neither artist, album nor year it is
					// just "T".
					status = name + " (";
					if (haveArtist) {
						status += artist;
						if (haveAlbum) {
							status += ", " + album;
						}
						if (haveYear) {
							status += ", " + year;
						}
					}
					else if (haveAlbum) {
						status += album;
						if (haveYear) {
							status += ", " + year;
						}
					}
					else if (haveYear) {
						status += year;
					}
					status += ")";
				}
				else {
					status = name;
				}
				// A streamable item gets its url appended after a space.
				if (item.hasShareableUrl()) {
					if (status.length() > 0) {
						status += " ";
					}
					status += item.url;
				}
			}
			else {
				// Without a title, only the url is used.
				String url = item.url;
				
				if (url != null && url.length() > 0) {
					status = item.url;
				}
			}
		}
		
		return getString(R.string.listening_to, status);
	}
	
	private int m_pendingRequestCode = -1;
	private int m_pendingItemIndex = -1;
	
	private boolean m_playlistIsExpandable;
	private boolean m_pendingRefresh;
	private MenuItem m_refreshMenuItem;
	private boolean m_startProgressWhenActionReady;
	private boolean m_needRefreshAction;
	
	private void setAsSoundWithPermission(int requestCode, int itemIndex) {
		boolean permissionGranted;
		boolean shouldShowRationale;
		
		// Save request code and item index in case we need to request permission.
		m_pendingRequestCode = requestCode;
		m_pendingItemIndex = itemIndex;
		
		permissionGranted = (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
		if (!permissionGranted) {
			shouldShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
			if (shouldShowRationale) {
				
				// Ask user to confirm that you want to request permissions.
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch(which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Request the permission.
								ActivityCompat.requestPermissions(Audio61698.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
									m_pendingRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// Reset for next time.
								m_pendingRequestCode = -1;
								m_pendingItemIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						// Reset for next time.
						m_pendingRequestCode = -1;
						m_pendingItemIndex = -1;
					}
				});
			}
			else {
				// The result is delivered to onRequestPermissionsResult when the user responds to the permission dialog.
				ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
			// The pending values are kept on this path so that onRequestPermissionsResult can
			// finish the request. That method resets them, whether or not the permission was
			// granted.
			return;
		}
		
		switch(requestCode) {
			case PERMISSION_REQUEST_STORAGE_RINGTONE:
				setAsRingtone(m_pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case PERMISSION_REQUEST_STORAGE_NOTIFICATION:
				setAsRingtone(m_pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case PERMISSION_REQUEST_STORAGE_ALARM:
				setAsRingtone(m_pendingItemIndex, RingtoneManager.TYPE_ALARM);
				break;
		}
		
		// Reset for next time.
		m_pendingRequestCode = -1;
		m_pendingItemIndex = -1;
	}
	
	private void loadPlaylistService(long maxAgeMillis) {
		Intent intent = new Intent("com.ValraDex.SouratAlBaqara.Audio61698.PlaylistManager.action.LOAD", null, this, Audio61698_PlaylistManager.class);
		intent.putExtra("com.ValraDex.SouratAlBaqara.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.ValraDex.SouratAlBaqara.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		
		startService(intent);
	}
	
	/**
	 * Set whether shuffle mode is off or on.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		// Apply the shuffle mode to the local copy of the playlist.
		if (m_playlist != null) {
			m_playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				m_playlist.shuffle();
			
			// Make sure the track list shows the new order
			RecyclerView.Adapter adapter = m_trackList.getAdapter();
			if (adapter != null)
				adapter.notifyDataSetChanged();
		}
		
		Playlist servicePlaylist = null;
		if (m_audioService != null)
			servicePlaylist = m_audioService.getPlaylist();
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			
			// Shuffle the service's playlist unless it already has the same order as the local copy.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (m_playlist == null || !servicePlaylist.hasSameOrder(m_playlist)))
				servicePlaylist.shuffle();
		}
		
		// Update the shuffle indicator.
		updateShuffleIndicator(shuffleMode);
		
		// Save the shuffle mode. When the app is restarted, this value will be used to initialize
		// the playlist.
		SharedPreferences settings = getPrefs();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(PREF_SHUFFLE_MODE, shuffleMode.name());
				editor.commit();
			}
		}
		
		if (message != null && message.length() > 0)
			showToast(message);
	}
	
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView indicator;
		int color;
		
		indicator = (ImageView) findViewById(R.id.indicator_repeat);
		
		if (indicator != null) {
			color = m_secondaryColor;
			switch(repeatMode) {
				case OFF: // Repeat is off
				{
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = m_secondaryColor;
				}
				break;
				case ONE_TRACK: // Repeat current track
				{
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = m_primaryColor;
				}
				break;
				case ALL_TRACKS: // Repeat all tracks
				{
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = m_primaryColor;
				}
				break;
				default:
				{
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(m_secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
				}
			}
			
			indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}
	
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (m_audioService != null)
			m_audioService.setRepeatMode(repeatMode);
		
		if (m_playlist != null)
			m_playlist.repeatMode = repeatMode;
		
		// Update the repeat indicator.
		updateRepeatIndicator(repeatMode);
		
		// Save the repeat mode. When the app is restarted, this value will be used to initialize
		// the playlist.
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}
		
		if (message != null && message.length() > 0)
			showToast(message);
	}
	
	/**
	 * Display a confirmation dialog.
	 *
	 * @param message
	 * @param onClickListener
	 * @param onCancelListener
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener
		onCancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		builder.setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
	}
	
	/**
	 * Update the play/pause buttons.
	 *
	 * @param playing
	 */
	private void updatePlayButtons(boolean playing) {
		// The pause button shows only while the service is playing this activity's playlist. In
		// every other case the play button shows.
		boolean showPause = playing && isPlayingCurrentPlaylist();
		
		if (m_playButton == null)
			m_playButton = (ImageButton) findViewById(R.id.play);
		if (m_playButton != null) {
			if (showPause)
				m_playButton.setVisibility(View.GONE);
			else
				m_playButton.setVisibility(View.VISIBLE);
		}
		
		if (m_pauseButton == null)
			m_pauseButton = (ImageButton) findViewById(R.id.pause);
		if (m_pauseButton != null) {
			if (showPause)
				m_pauseButton.setVisibility(View.VISIBLE);
			else
				m_pauseButton.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Flag for hiding or showing the track info dialog.
	 */
	boolean m_showingTrackInfo;
	/**
	 * Background task fetching the track info
	 */
	TrackInfoTask m_trackInfoTask;
	/**
	 * Item for which information is being fetched.
	 */
	AudioItem m_pendingItem;
	/**
	 * Url of the last track for which the track info could not be retrieved.
	 */
	volatile String m_lastBadHtml;
	
	/**
	 * Returns true if the given url differs from the last one for which the track info could not be retrieved.
	 *
	 * @param url
	 * @return
	 */
	private boolean isDifferentFromLast(String url) {
		return (url != null && !url.equals(m_lastBadHtml));
	}
	
	/**
	 * Request permission to change Android system settings, which requires an extra step by starting an activity using the
	 * ACTION_MANAGE_WRITE_SETTINGS intent.
	 */
	private void requestWriteSettingsPermission(final int requestCode, int itemIndex) {
		// Save request code and item index in case we need to request permission.
		m_pendingRequestCode = requestCode;
		m_pendingItemIndex = itemIndex;
		
		// Ask user to confirm that you want to request permission to change system settings.
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch(which) {
					case DialogInterface.BUTTON_POSITIVE:
						// Open the Write Settings settings activity so user can allow it.
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package uri makes the system settings screen open on this app's
						// entry.
						intent.setData(Uri.parse("package:com.ValraDex.SouratAlBaqara"));
						startActivityForResult(intent, REQUEST_CODE_PERMISSION_SETTINGS);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						// Reset for next time.
						m_pendingRequestCode = -1;
						m_pendingItemIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				// Reset for next time.
				m_pendingRequestCode = -1;
				m_pendingItemIndex = -1;
			}
		});
	}
	
	/**
	 * Show a toast with the indicated message, re-using a single instance for all the messages.
	 *
	 * @param message
	 */
	private void showToast(String message) {
		// Null and empty messages are skipped.
		if (message == null || message.length() == 0)
			return;
		
		// A single Toast is reused: its text is replaced and it is shown again, instead of queuing
		// a new toast.
		if (m_toast == null)
			m_toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		
		if (m_toast != null) {
			m_toast.setText(message);
			m_toast.show();
		}
	}
	
	/**
	 * Update the total time field.
	 */
	private void setTotalTimeText(String totalTimeText) {
		if (m_totalTimeView == null) {
			m_totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (m_totalTimeView != null)
			m_totalTimeView.setText(totalTimeText);
	}
	
	/**
	 * Iterate through the views and apply theme colors that were learned after setContentView() was called.
	 */
	private void applyThemeColors(int swatch) {
		// -1 means no color was given, so the primary color comes from the toolbar theme. If no
		// toolbar theme resolves, the previous primary color is kept.
		if (swatch == -1) {
			int theme = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
			if (theme != 0)  {
				swatch = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, theme));
				m_primaryColor = swatch;
			}
		} else {
			m_primaryColor = swatch;
		}

		// The secondary color starts equal to the primary color and is replaced only when a
		// toolbar theme resolves.
		m_secondaryColor = m_primaryColor;
		int theme = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
		if (theme != 0)  {
			m_secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, theme), m_primaryColor);
		}
		
		ImageView iv = (ImageView) findViewById(R.id.play);
		if (iv != null)
			iv.setColorFilter(m_primaryColor, PorterDuff.Mode.SRC_IN);
		
		iv = (ImageView) findViewById(R.id.pause);
		if (iv != null)
			iv.setColorFilter(m_primaryColor, PorterDuff.Mode.SRC_IN);
		
		TextView tv = (TextView) findViewById(R.id.track_title);
		if (tv != null)
			tv.setTextColor(m_primaryColor);
		
		tv = (TextView) findViewById(R.id.time_current);
		if (tv != null)
			tv.setTextColor(m_primaryColor);
		
		iv = (ImageView) findViewById(R.id.prev);
		if (iv != null)
			iv.setColorFilter(m_primaryColor, PorterDuff.Mode.SRC_IN);
		
		iv = (ImageView) findViewById(R.id.next);
		if (iv != null)
			iv.setColorFilter(m_primaryColor, PorterDuff.Mode.SRC_IN);
		
		iv = (ImageView) findViewById(R.id.indicator_shuffle);
		if (iv != null)
			iv.setColorFilter(m_secondaryColor, PorterDuff.Mode.SRC_IN);
		
		iv = (ImageView) findViewById(R.id.indicator_repeat);
		if (iv != null)
			iv.setColorFilter(m_secondaryColor, PorterDuff.Mode.SRC_IN);
		
		tv = (TextView) findViewById(R.id.time_total);
		if (tv != null)
			tv.setTextColor(m_primaryColor);
	}
	
	/**
	 * Set the sound file of a playlist item as the system ringtone, notification sound or alarm sound.
	 *
	 * @param n
	 * @param ringtoneType
	 */
	private void setAsRingtone(int n, int ringtoneType) {
		if (isExternalStorageMounted()) {
			if (m_playlist != null) {
				AudioItem item = null;
				
				if (m_playlist.isValidIndex(n))
					item = m_playlist.getItem(n);
				
				if (item != null) {
					// Do not attempt to set as ringtone if a live stream
					if (item.type.isLive()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
							Toast.LENGTH_LONG).show();
						return;
					}
					
					// A ringtone is refused only on devices without telephony. Notification and
					// alarm sounds are allowed everywhere.
					if (!hasPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					
					// Attempt to set the ringtone using a service.
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.ValraDex.SouratAlBaqara.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.ValraDex.SouratAlBaqara.SetRingtoneService.AUDIO_FOLDER", m_playlist.folder);
					intent.putExtra("com.ValraDex.SouratAlBaqara.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
				}
				else
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
				Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Play a track in the current playlist.
	 *
	 * @param index
	 */
	private void playTrackAt(int index) {
		if (m_playlist != null)
			m_playlist.setCurrentIndex(index);
		
		// The item is taken from the adapter, so the index must be a valid adapter position. The
		// local current index is set even when the service is not bound.
		AudioListAdapter adapter = (AudioListAdapter) m_trackList.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(index) : null;
		
		if (item != null && m_audioService != null) {
			m_audioService.setPlaylist(m_playlist);
			m_audioService.startPosition = 0;
			m_audioService.setRestoreLastPosition(false);
			
			// start the service
			Intent intent = new Intent(m_audioService.getPlayAction(), null, this, m_audioService.getClass());
			intent.putExtra("com.ValraDex.SouratAlBaqara.extra.TRACK_INDEX", index);
			startService(intent);
			// The title view is looked up again on the next update, so the new track's title is
			// shown.
			m_titleView = null; // Force title display to be updated
			
			// bind if necessary
			if (!m_serviceBound) {
				m_bindingInProgress = true;
				// The same play intent is used to bind, and updateNowPlayingUi then runs from
				// onServiceConnected.
				bindService(intent, m_serviceConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				updateNowPlayingUi();
			}
		}
	}
	
	/**
	 * Update the current time field.
	 */
	private void setCurrentTimeText(String currentTimeText) {
		if (m_currentTimeView == null)
			m_currentTimeView = (TextView) findViewById(R.id.time_current);
		if (m_currentTimeView != null)
			m_currentTimeView.setText(currentTimeText);
	}
	
	/**
	 * Make a lowercase name of this activity to use as an event name.
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}
	
	private String getRingtoneTypeName(int ringtoneType) {
		int id;
		
		switch(ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				id = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				id = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				id = R.string.alarm_sound;
				break;
			default:
				// Only the three RingtoneManager types used by setAsRingtone are accepted. Any
				// other value throws.
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		
		return getString(id);
	}
	
	/**
	 * Update the status text field.
	 */
	private void setTrackTitle(String text) {
		m_statusText = text;
		if (m_titleView == null) {
			m_titleView = (TextView) findViewById(R.id.track_title);
		}
		if (m_titleView != null)
			m_titleView.setText(text);
	}
	
	private void expandPlaylist() {
		Intent serviceIntent = new Intent("com.ValraDex.SouratAlBaqara.Audio61698.PlaylistManager.action.EXPAND", null, getApplicationContext(),
			Audio61698_PlaylistManager.class);
		
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.id = "Audio61698/playlist_0";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio61698_PlaylistManager.setCurrentPlaylist(builder.build());
		
		// The track metadata goes to the manager as resource array ids. The playlist settings
		// travel through the static current playlist set above.
		serviceIntent.putExtra("com.ValraDex.SouratAlBaqara.PlaylistManager.extra.FILES_RES_ID", R.array.Audio61698_track_files);
		serviceIntent.putExtra("com.ValraDex.SouratAlBaqara.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio61698_track_titles);
		serviceIntent.putExtra("com.ValraDex.SouratAlBaqara.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio61698_track_descriptions);
		serviceIntent.putExtra("com.ValraDex.SouratAlBaqara.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio61698_track_types);
		serviceIntent.putExtra("com.ValraDex.SouratAlBaqara.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME); // Output file
		serviceIntent.putExtra("com.ValraDex.SouratAlBaqara.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true); // Save playlist after expanding it
		
		startService(serviceIntent);
		
		startRefreshAnimation();
	}
	
	/**
	 * Refresh the track list adapter with the latest version of the playlist.
	 */
	private void refreshTrackList() {
		if (m_trackList == null)
			return;
		
		RecyclerView.Adapter adapter = m_trackList.getAdapter();
		
		if (adapter == null) {
			adapter = new AudioListAdapter(this, this, this, m_playlist, R.layout.audio_list_row_audio61698);
			m_trackList.setAdapter(adapter);
		}
		else {
			AudioListAdapter audioAdapter = (AudioListAdapter) m_trackList.getAdapter();
			if (audioAdapter != null) {
				audioAdapter.setPlaylist(m_playlist);
			}
		}
		
		restoreListPosition();
		
		// Sync the cache state of the new list's tracks
		if (m_cacheService != null)
			startCacheSync();
		
		if (m_playlist != null && m_audioService != null) {
			// If a track position was specified when starting the activity, play that
			// track now.
			if (m_autoPlayTrack >= 0) {
				Playlist servicePlaylist = m_audioService.getPlaylist();
				
				boolean same = m_playlist.isSameAs(servicePlaylist);
				// The requested track is played only if the service is still preparing, or is
				// paused on a different playlist. The request is then dropped either way, so it
				// cannot replay after a rotation.
				if (m_audioService.isPreparing() || (m_audioService.isPaused() && !same)) {
					playTrackAt(m_autoPlayTrack);
				}
				
				// Set the autoplay track to -1 to prevent playing it
				// repeatedly if, for example, the user rotates the device and the activity is restarted.
				m_autoPlayTrack = -1;
			}
			else if (m_pendingRefresh) {
				Playlist servicePlaylist = m_audioService.getPlaylist();
				
				boolean same = m_playlist.isSameAs(servicePlaylist);
				if (m_audioService.isPreparing() || (m_audioService.isPaused() && !same)) {
					playTrackAt(0);
				}
			}
			else
				return;
			
			// This is reached only from the two branches above. When neither applies, the method
			// returns early and m_pendingRefresh keeps its value.
			m_pendingRefresh = false;
		}
	}
	
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.ValraDex.SouratAlBaqara.AudioActivity", MODE_PRIVATE);
	}
	
	private RepeatMode getRepeatMode() {
		RepeatMode mode = getSavedRepeatMode();
		// The playlist, the service and OFF are reached only when getPrefs returns null, because
		// the saved value has a default.
		if (mode == null) {
			if (m_playlist != null)
				mode = m_playlist.repeatMode;
			else if (m_audioService != null)
				mode = m_audioService.getRepeatMode();
			else
				mode = RepeatMode.OFF;
		}
		return mode;
	}
	
	private ShuffleMode getShuffleMode() {
		ShuffleMode mode = getSavedShuffleMode();
		// As in getRepeatMode, these fallbacks apply only when there are no preferences.
		if (mode == null) {
			if (m_playlist != null)
				mode = m_playlist.shuffleMode;
			else if (m_audioService != null)
				mode = m_audioService.getShuffleMode();
			else
				mode = ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}
	
	private RepeatMode getSavedRepeatMode() {
		SharedPreferences prefs = getPrefs();
		// The enum name is stored and then parsed with valueOf. A stored value that no longer
		// names a RepeatMode constant throws IllegalArgumentException here. With a default
		// supplied, the result is non-null whenever getPrefs returns a non-null value.
		RepeatMode mode = prefs != null ? RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE, RepeatMode.OFF.name())) : null;
		return mode;
	}
	
	private ShuffleMode getSavedShuffleMode() {
		SharedPreferences prefs = getPrefs();
		// The same applies to ShuffleMode: renaming a constant breaks saved preferences, and
		// changing the key "PLAYLIST_MODE" loses them.
		ShuffleMode mode = prefs != null ? ShuffleMode.valueOf(prefs.getString(PREF_SHUFFLE_MODE, ShuffleMode.SEQUENTIAL.name())) : null;
		return mode;
	}
	
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt(EXTRA_LIST_INDEX, 0);
			if (m_layoutManager != null)
				m_layoutManager.scrollToPosition(index);
		}
	}
	
	private void saveListPosition() {
		if (m_layoutManager != null) {
			// Save the index of the record that is first completely visible in the viewport.
			int n = m_layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION (-1) is returned when no row is fully visible. Position 0 is saved
			// instead, and restoreListPosition reads 0 as its default too.
			if (n == RecyclerView.NO_POSITION)
				n = 0;
			
			// getPreferences is the activity's private file, separate from the "AudioActivity"
			// file used by getPrefs for the repeat and shuffle modes.
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt(EXTRA_LIST_INDEX, n);
					if (m_playlist != null) {
						editor.putString(EXTRA_PLAYER_STATE, m_playlist.playerState.name());
						editor.putInt(EXTRA_CURRENT_TRACK, m_playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}
	
	/**
	 * Returns true if the audio service is playing this activity's playlist.
	 */
	private boolean isPlayingCurrentPlaylist() {
		boolean playing;
		if (m_audioService == null || m_playlist == null)
			playing = false;
		else {
			Playlist servicePlaylist = m_audioService.getPlaylist();
			playing = m_playlist.isSameAs(servicePlaylist);
		}
		return playing;
	}
	
	/**
	 * Returns true if the application has permission to change system settings.
	 *
	 * @return true if app has permission.
	 */
	private boolean canWriteSettings() {
		// Before Android 6.0 no extra permission is needed, so this is always true there.
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true);
	}
	
	/**
	 * Returns true if the device has phone capabilities.
	 * @return
	 */
	private boolean hasPhone() {
		TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// When there is no TelephonyManager, the device is treated as having a phone.
		return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}
	
	/**
	 * Checks if external storage is mounted.
	 */
	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
	
	private void startCacheSync() {
		m_cacheSyncTask = new CacheSyncTask();
		m_cacheSyncTask.activity = this;
		m_cacheSyncTask.execute();
	}
	
	/**
	 * Returns true if the cache service knows the given cached file and it exists.
	 */
	private boolean cachedFileExists(String path) {
		// An empty or null path and an unbound cache service both count as no file.
		return m_cacheService != null && path != null && path.length() > 0 && new File(path).exists();
	}
	
	/**
	 * Hand the given playlist to the audio service, carrying over the current track and the player state of the playlist
	 * the service already holds.
	 */
	private void syncServicePlaylist(Playlist playlist) {
		if (m_audioService != null && playlist != null) {
			Playlist servicePlaylist = m_audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.beginUpdate();
				// The current index is carried over only when the playlists differ but are the
				// same playlist. If the service holds some other playlist, this method returns
				// here and the service keeps what it has.
				if (!servicePlaylist.isEqualTo(m_playlist)) {
					if (!servicePlaylist.isSameAs(playlist))
						return;
					
					int index = servicePlaylist.getCurrentIndex();
					// The service's own index is trusted only while its item still equals the item
					// being played. Otherwise the playing item is looked up in the new playlist,
					// first as an item and then by url.
					if (index == -1 || !AudioItem.areEqual(servicePlaylist.getItem(index), m_audioService.getCurrentItem())) {
						AudioItem current = m_audioService.getCurrentItem();
						if (current != null) {
							index = playlist.indexOf(current);
							if (index == -1)
								index = playlist.indexOfUrl(current.url);
						}
						else
							index = -1;
					}
					// The index stays -1 when nothing matches, and it is applied only if it lies
					// inside the new playlist.
					if (playlist.isValidIndex(index))
						playlist.setCurrentIndex(index);
				}
				// The player state is copied even when the current index was left alone.
				playlist.playerState = m_audioService.getPlayerState();
			}
			m_audioService.setPlaylist(playlist);
			m_audioService.startPosition = 0;
		}
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		
		public AudioCacheServiceReceiver() {
			super();
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
		}
		
	}
	
	/**
	 * Update the now-playing status indicators
	 */
	private void updateNowPlayingUi() {
		m_seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (m_seekBar == null)
			return;
		
		if (m_audioService != null && isPlayingCurrentPlaylist()) {
			m_seekBar.setEnabled(true);
			
			if (m_audioService.hasTrack()) {
				// The maximum is the duration, so seek bar progress uses the same units as
				// getPosition and seekTo. A position of -1 is shown as 0 and "0:00".
				m_seekBar.setMax(m_audioService.getDuration());
				
				// Show the service's title if no title is displayed yet.
				if (m_titleView == null || m_statusText == null || m_statusText.equals(getString(R.string.no_track))) {
					setTrackTitle(m_audioService.getNowPlayingText());
				}
				
				int position = m_audioService.getPosition();
				String text;
				if (position != -1) {
					m_seekBar.setProgress(position);
					text = TimeFormatter.format(position);
				}
				else {
					m_seekBar.setProgress(0);
					text = "0:00";
				}
				setCurrentTimeText(text);
				
				position = m_audioService.getDuration();
				if (position != -1) {
					text = TimeFormatter.format(position);
				}
				else {
					text = "0:00";
				}
				setTotalTimeText(text);
				
				if (m_audioService.isPlaying())
					m_seekBar.postDelayed(progressRunnable, 1000);
			}
			else {
				m_seekBar.setProgress(0);
			}
			
			m_seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}
				
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
				
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// If the user dragged the slider, seek to that point in time
					if (fromUser && m_audioService != null) {
						// Seeking goes to the service only while it plays this playlist. Otherwise
						// the drag changes only the time label.
						if (isPlayingCurrentPlaylist())
							m_audioService.seekTo(progress);
						
						// In any case, update the time view
						setCurrentTimeText(TimeFormatter.format(progress));
					}
				}
			});
			
			// The seek bar listener is replaced on every refresh, so only one listener is ever
			// attached.
			updatePlayButtons(m_audioService.isPlaying());
		}
		else {
			m_seekBar.setEnabled(false);
			m_seekBar.setProgress(0);
			updatePlayButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopBlink();
			
			// Make sure the track list indicates no current item
			RecyclerView.Adapter adapter = m_trackList.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}
	
	/**
	 * Save the current playlist.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.ValraDex.SouratAlBaqara.Audio61698.PlaylistManager.action.SAVE", null, this, Audio61698_PlaylistManager.class);
		intent.putExtra("com.ValraDex.SouratAlBaqara.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME); // Output file
		
		// The manager reads the playlist from its static slot, since the intent carries only the
		// output filename.
		Audio61698_PlaylistManager.setCurrentPlaylist(m_playlist);
		startService(intent);
	}
	
	/**
	 * Start blinking the current time.
	 */
	private void startBlink() {
		if (m_blinker != null)
			m_blinker.start();
	}
	
	/**
	 * Stop blinking the current time and leave it visible.
	 */
	private void stopBlink() {
		if (m_blinker != null && m_currentTimeView != null) {
			// The view is forced visible only after it has been looked up. Before that, the
			// blinker is not stopped here.
			m_blinker.stop();
			m_currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onItemClick(int position) {
		if (position < 0)
			return;
		
		playTrackAt(position);
		
		getEventName();
		getActivityTitleForAnalytics();
	}
	
	// Fill the context menu for the track at the given position.
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		// Positions outside the playlist get no menu.
		if (m_playlist == null || !m_playlist.isValidIndex(position))
			return;
		
		AudioItem item = m_playlist.getItem(position);
		
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(MNU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			
			// Add the cache options where they act on the track
			if (item.isCacheable() && !item.type.isLive()) {
				menu.add(MNU_CACHE_TRACK, position, 0, R.string.audio_context_menu_download_and_play);
				menu.add(MNU_ADD_TO_CACHE, position, 0, R.string.audio_context_menu_add_to_cache);
			}
			if (m_cacheService != null)
				menu.add(MNU_REMOVE_FROM_CACHE, position, 0, R.string.audio_context_menu_remove_from_cache);
			menu.add(MNU_DELETE_FILE, position, 0, R.string.audio_context_menu_delete_file);
		}
		else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		
		// Add the playback options
		menu.add(MNU_PLAY_TRACK, position, 0, R.string.audio_context_menu_play);
		boolean isCurrent = m_audioService != null && isPlayingCurrentPlaylist() && m_playlist.isCurrentIndex(position);
		if (isCurrent) {
			menu.add(MNU_PAUSE_AT_END, position, 0, R.string.audio_context_menu_pause);
			menu.add(MNU_STOP_AT_END, position, 0, R.string.audio_context_menu_stop);
		}
		if (isCurrent || (m_audioService != null && m_cacheService != null))
			menu.add(MNU_REPEAT_TRACK, position, 0, R.string.audio_context_menu_rewind);
		
		// Add options for each type of sound file
		if (m_ringtoneEnabled) {
			// The ringtone entry is added only on devices with telephony, matching the check in
			// setAsRingtone.
			if (hasPhone())
				menu.add(MNU_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone); // groupId, itemId, order, title
		}
		
		if (m_notificationEnabled) {
			menu.add(MNU_SET_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound); // groupId, itemId, order, title
		}
		
		if (m_alarmEnabled) {
			menu.add(MNU_SET_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound); // groupId, itemId, order, title
		}
		
		if (m_shareEnabled) {
			menu.add(MNU_SHARE, position, 0, R.string.audio_context_menu_share); // groupId, itemId, order, title
		}
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio61698_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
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
		return s_parentChecker.isReachable(this, "material");
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	// The only external activity this class opens for a result is the settings activity that lets the user allow the
	// app to change system settings when the app requests permission to save sound files.
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		
		switch(requestCode) {
			case REQUEST_CODE_PERMISSION_SETTINGS:
				// The settings screen reports no useful result code, so permission is checked
				// again. On success, the storage permission step runs with the saved request.
				if (canWriteSettings()) {
					if (m_pendingRequestCode != -1 && m_pendingItemIndex != -1)
						setAsSoundWithPermission(m_pendingRequestCode, m_pendingItemIndex);
				}
				else {
					// Reset for next time.
					m_pendingRequestCode = -1;
					m_pendingItemIndex = -1;
					
				}
				break;
		}
		// The superclass is always called after the settings result has been handled.
		super.onActivityResult(requestCode, resultCode, intent);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	public void onClick(View view) {
		
		if (view == null)
			return;
		
		int id = view.getId();
		
		if (id == R.id.play) {
			if (m_audioService != null) {
				m_audioService.setPlaylist(m_playlist);
				m_audioService.startPosition = 0;
				Intent intent = new Intent(m_audioService.getPlayAction(), null, this, m_audioService.getClass());
				// Playback resumes at the local playlist's current index, or 0 when there is no
				// playlist.
				intent.putExtra("com.ValraDex.SouratAlBaqara.extra.TRACK_INDEX", m_playlist != null ? m_playlist.getCurrentIndex() : 0);
				intent.putExtra("com.ValraDex.SouratAlBaqara.extra.PLAYER_TYPE", STREAM_PLAYER);
				startService(intent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause) {
			if (m_audioService != null) {
				// start the service
				Intent intent = new Intent(m_audioService.getPauseAction(), null, this, m_audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.stop) {
			if (m_audioService != null) {
				// start the service
				Intent intent = new Intent(m_audioService.getStopAction(), null, this, m_audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.prev) {
			if (isPlayingCurrentPlaylist()) {
				// start the service
				Intent intent = new Intent(m_audioService.getPrevAction(), null, this, m_audioService.getClass());
				startService(intent);
			}
			else if (m_playlist != null) {
				// Without this playlist playing, prev and next move only the local index and
				// refresh the list.
				m_playlist.previous();
				
				// Make sure the track list indicates the new track
				RecyclerView.Adapter adapter = m_trackList.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next) {
			if (isPlayingCurrentPlaylist()) {
				// start the service
				Intent intent = new Intent(m_audioService.getNextAction(), null, this, m_audioService.getClass());
				startService(intent);
			}
			else if (m_playlist != null) {
				m_playlist.advance(AdvanceReason.MANUAL);
				
				// Make sure the track list indicates the new track
				RecyclerView.Adapter adapter = m_trackList.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle) {
			ShuffleMode shuffleMode = getShuffleMode();
			
			// Toggle the shuffle state of the playlist
			if (shuffleMode == ShuffleMode.SEQUENTIAL)
				setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		}
		else if (id == R.id.indicator_repeat) {
			// Cycle the repeat state of the playlist
			RepeatMode repeatMode = getRepeatMode();
			
			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
			switch(repeatMode) {
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
			}
		}
	}
	
	/**
	 * Handle the item chosen in a track's context menu
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		// onCreateItemContextMenu stores the playlist position as the item id and the action as the
		// group id. An id of -1 is left to the superclass.
		int index = menuItem.getItemId();
		if (index == -1)
			return super.onContextItemSelected(menuItem);
		
		switch(menuItem.getGroupId()) {
			
			case MNU_SET_RINGTONE:
				if (m_ringtoneEnabled) {
					if (canWriteSettings())
						setAsSoundWithPermission(PERMISSION_REQUEST_STORAGE_RINGTONE, index);
					else
						requestWriteSettingsPermission(PERMISSION_REQUEST_STORAGE_RINGTONE, index);
				}
				break;
			case MNU_SET_NOTIFICATION_SOUND:
				if (m_notificationEnabled) {
					if (canWriteSettings())
						setAsSoundWithPermission(PERMISSION_REQUEST_STORAGE_NOTIFICATION, index);
					else
						requestWriteSettingsPermission(PERMISSION_REQUEST_STORAGE_NOTIFICATION,index);
				}
				break;
			case MNU_SET_ALARM_SOUND:
				if (m_alarmEnabled) {
					if (canWriteSettings())
						setAsSoundWithPermission(PERMISSION_REQUEST_STORAGE_ALARM, index);
					else
						requestWriteSettingsPermission(PERMISSION_REQUEST_STORAGE_ALARM, index);
				}
				break;
			case MNU_SHARE:
				if (m_shareEnabled) {
					AudioItem item = null;
					Intent intent = null;
					
					if (m_playlist != null) {
						item = m_playlist.getItem(index);
						if (item != null) {
							String shareText = formatTrackText(item);
							if (shareText.length() == 0
								)
								shareText = getString(R.string.listening_to, ThemeLookup.getTitle(this, m_themeId));
							
							// Perform the share
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, shareText);
						}
						else
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					
					if (intent != null)
						startActivity(intent);
				}
				break;
			case MNU_PLAY_TRACK:
			// Group 15 is handled the same way as MNU_PLAY_TRACK.
			case 15:
				// PLAY TRACK
				playTrackAt(index);
				
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case MNU_PAUSE_AT_END:
				// Pause the track if it belongs to the playlist being played
				if (m_audioService != null && isPlayingCurrentPlaylist() && m_playlist.isCurrentIndex(index)) {
					m_audioService.startPosition = 0;
					m_audioService.setRestoreLastPosition(false);
					
					Intent pauseIntent = new Intent(m_audioService.getPauseAction(), null, this, m_audioService.getClass());
					startService(pauseIntent);
				}
				break;
			case MNU_STOP_AT_END:
				// Stop the track if it belongs to the playlist being played
				if (m_audioService != null && isPlayingCurrentPlaylist() && m_playlist.isCurrentIndex(index)) {
					m_audioService.startPosition = 0;
					m_audioService.setRestoreLastPosition(false);
					
					Intent stopIntent = new Intent(m_audioService.getStopAction(), null, this, m_audioService.getClass());
					startService(stopIntent);
				}
				break;
			case MNU_REPEAT_TRACK:
				// Rewind the track to its beginning
				if (m_audioService != null && m_playlist != null) {
					boolean changed = false;
					if (isPlayingCurrentPlaylist() && m_playlist.isCurrentIndex(index)) {
						m_audioService.startPosition = 0;
						m_audioService.setRestoreLastPosition(false);
						
						m_audioService.seekTo(0);
						if (m_cacheService != null) {
							String uri = m_playlist.getCacheKey(index);
							m_cacheService.setItemIndex(uri, 0);
						}
						changed = true;
					}
					else if (m_cacheService != null) {
						String uri = m_playlist.getCacheKey(index);
						m_cacheService.setItemIndex(uri, 0);
						changed = true;
					}
					
					if (changed) {
						RecyclerView.Adapter adapter = m_trackList.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;
			case MNU_DELETE_FILE:
				// DELETE FILE
				if (m_playlist != null) {
					AudioItem item = m_playlist.getItem(index);
					
					if (item != null) {
						if (m_cacheService == null) {
							Intent intent = new Intent("com.ValraDex.SouratAlBaqara.AudioCache.action.DELETE", null, getApplicationContext(),
								AudioCacheService.class);
							intent.putExtra("com.ValraDex.SouratAlBaqara.extra.FROM_URI", item.url);
							startService(intent);
						}
						else {
							m_cacheService.deleteCachedFile(item.url);
						}
					}
				}
				break;
			case MNU_CACHE_TRACK:
				// DOWNLOAD AND PLAY
				if (m_playlist != null) {
					AudioItem item = m_playlist.getItem(index);
					
					if (item != null && item.isCacheable() && !item.type.isLive()) {
						int rqId = IdGenerator.next();
						Playlist playlist = m_playlist;
						String trackTitle = item.title;
						
						Intent intent = new Intent("com.ValraDex.SouratAlBaqara.audio.action.PLAY", null, this, AudioService.class);
						intent.putExtra("com.ValraDex.SouratAlBaqara.extra.TRACK_INDEX", index);
						intent.putExtra("com.ValraDex.SouratAlBaqara.extra.PLAYER_TYPE", STREAM_PLAYER);
						if (playlist != null)
							intent.putExtra("com.ValraDex.SouratAlBaqara.extra.PLAYLIST_ID", playlist.id);
						intent.putExtra("com.ValraDex.SouratAlBaqara.extra.PLAYLIST_MANAGER_PREFIX", Audio61698_PlaylistManager.getActionPrefix());
						
						if (trackTitle != null && !trackTitle.isEmpty()) {
							intent.putExtra("com.ValraDex.SouratAlBaqara.extra.TITLE", trackTitle);
						}
						
						// Let the audio service load the playlist when it starts playing the cached file.
						Intent loadIntent = Audio61698_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
						intent.putExtra("com.ValraDex.SouratAlBaqara.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						// Each PendingIntent gets its own request code from IdGenerator.
						// PendingIntents with an equal intent and request code are reused and keep
						// their old extras, which would then carry a stale track index or title.
						PendingIntent pendingIntent = PendingIntent.getService(this, rqId, intent, 0);
						
						// Download the file and start playback when download is complete.
						if (pendingIntent != null) {
							if (m_cacheService != null) {
								m_cacheService.downloadFile(item.url, false, true, pendingIntent);
							}
							else {
								// If the audio cache service is not yet bound, start the
								// service with the download request.
								intent = new Intent("com.ValraDex.SouratAlBaqara.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
									AudioCacheService.class);
								intent.putExtra("com.ValraDex.SouratAlBaqara.extra.FROM_URI", item.url);
								intent.putExtra("com.ValraDex.SouratAlBaqara.extra.AUTOPLAY", true);
								// When the download completes, have the audio cache start
								// this pending intent that plays the selected track.
								intent.putExtra("com.ValraDex.SouratAlBaqara.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(intent);
							}
							
							getEventName();
							getActivityTitleForAnalytics();
						}
						else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			case MNU_ADD_TO_CACHE:
				// ADD TO CACHE
				if (m_playlist != null) {
					AudioItem item = m_playlist.getItem(index);
					
					if (item != null && item.isCacheable() && !item.type.isLive()) {
						if (m_cacheService == null) {
							Intent intent = new Intent("com.ValraDex.SouratAlBaqara.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
								AudioCacheService.class);
							intent.putExtra("com.ValraDex.SouratAlBaqara.extra.FROM_URI", item.url);
							intent.putExtra("com.ValraDex.SouratAlBaqara.extra.AUTOPLAY", false);
							startService(intent);
						}
						else {
							m_cacheService.startDownload(item.url);
						}
					}
				}
				break;
			case MNU_REMOVE_FROM_CACHE:
				// REMOVE FROM CACHE
				if (m_playlist != null && m_cacheService != null) {
					AudioItem item = m_playlist.getItem(index);
					
					// Remove the selected item from the cache
					if (item != null) {
						m_cacheService.cancelDownload(item.url);
					}
				}
				break;
			case MNU_TRACK_INFO:
				if (m_playlist != null) {
					AudioItem item = m_playlist.getItem(index);
					
					// If the track is valid, prepare for creating the Track Info dialog.
					if (item != null) {
						// Store the item so it is available whenever the dialog is re-created after an orientation change.
						m_pendingItem = item;
						// Show the progress dialog; the track info is fetched in onPrepareDialog.
						showDialog(DIALOG_PROGRESS);
					}
				}
				break;
			default:
				// Call super to handle the menu choice
				return super.onContextItemSelected(menuItem);
		}
		return true;
	}
	
	/**
	 * on activity creation
	 */
	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		m_broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio61698_activity_title);
		
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the id from the root of the music_controls layout on the inflated view,
			// instead of giving it the stub's id.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}
		
		if (m_playButton == null)
			m_playButton = (ImageButton) findViewById(R.id.play);
		if (m_playButton != null)
			m_playButton.setOnClickListener(this);
		
		if (m_pauseButton == null)
			m_pauseButton = (ImageButton) findViewById(R.id.pause);
		if (m_pauseButton != null)
			m_pauseButton.setOnClickListener(this);
		
		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null)
			button.setOnClickListener(this);
		
		button = (ImageButton) findViewById(R.id.next);
		if (button != null)
			button.setOnClickListener(this);
		
		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null)
			button.setOnClickListener(this);
		
		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null)
			button.setOnClickListener(this);
		
		m_trackList = (RecyclerView) findViewById(R.id.recycler);
		
		// use this setting to improve performance if you know that changes
		// in content do not change the layout size of the RecyclerView
		m_trackList.setHasFixedSize(true);
		
		// use a linear layout manager
		m_layoutManager = new LinearLayoutManager(this);
		m_trackList.setLayoutManager(m_layoutManager);
		
		if (m_themeId == -1) {
			m_themeId = ThemeLookup.getThemeId(this);
		}
		
		// Set when the track info dialog was showing or being fetched before the activity was recreated.
		boolean trackInfoPending;
		
		// Restore saved instance state
		if (bundle != null) {
			trackInfoPending = bundle.getBoolean("ShowingTrackInfo");
			m_showingTrackInfo = trackInfoPending;
			// The key "LastBad7Html" must match the one written in onSaveInstanceState.
			m_lastBadHtml = bundle.getString("LastBad7Html");
			m_pendingItem = bundle.getParcelable("GettingTrackInfo");
			// A saved pending item counts as track info pending even when the dialog flag was
			// false.
			if (m_pendingItem != null)
				trackInfoPending = true;
			
			m_trackInfoTitle = bundle.getString("TrackInfoTitle");
			m_trackInfoAlbum = bundle.getString("TrackInfoAlbum");
			m_trackInfoArtist = bundle.getString("TrackInfoArtist");
			m_trackInfoYear = bundle.getString("TrackInfoYear");
			m_trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
			m_trackInfoDescription = bundle.getString("TrackInfoDescription");
			m_trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
			
			m_statusText = bundle.getString("StatusText");
			if (m_statusText != null)
				setTrackTitle(m_statusText);
			
			m_startProgressWhenActionReady = bundle.getBoolean("StartProgressWhenActionReady");
			m_needRefreshAction = bundle.getBoolean("NeedRefreshAction");
			
			m_playlistIsExpandable = bundle.getBoolean("PlaylistIsExpandable");
		}
		else {
			trackInfoPending = false;
		}
		
		// Prepare to specify an initial track
		Intent intent = getIntent();
		if (intent != null) {
			m_autoPlayTrack = intent.getIntExtra(EXTRA_AUTOPLAY_TRACK, -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		
		m_pendingRefresh = false;
		
		// Check if a playlist manager service is already working on the playlist.
		if (!Audio61698_PlaylistManager.isLoadingOrExpanding(this)) {
			m_playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio61698_track_types, R.array.Audio61698_track_files);
			
			if (m_playlistIsExpandable) {
				m_needRefreshAction = true;
				// Load the existing playlist and refresh if older than 1 day
				loadPlaylistService(!m_showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
			}
			else {
				// A playlist that cannot be expanded is built straight from the resource arrays,
				// with no playlist manager service involved.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.id = "Audio61698/playlist_0";
				Playlist.PlaylistExpander tracksBuilder = builder.fromResources(this, R.array.Audio61698_track_files, R.array.Audio61698_track_titles,
					R.array.Audio61698_track_descriptions, R.array.Audio61698_track_types);
				tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				tracksBuilder.shuffleMode = getShuffleMode();
				tracksBuilder.repeatMode = getRepeatMode();
				tracksBuilder.ownerClassName = getClass().getName();
				m_playlist = tracksBuilder.build();
				
				refreshTrackList();
			}
		}
		else {
			// While the manager is busy, the flags are worked out again only on a fresh start.
			// After recreation they were already restored from the bundle.
			if (bundle == null) {
				m_playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio61698_track_types, R.array.Audio61698_track_files);
				m_needRefreshAction = m_playlistIsExpandable;
			}
			// Restore the refresh animation if the playlist is still being expanded.
			if (Audio61698_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		
		// Volume keys control the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// Display the Content Ad if it is available
		AdManager.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			m_rotation = display.getRotation();
		
		applyThemeColors(-1);
	}
	
	/**
	 * Create the dialogs shown by this activity.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		AlertDialog.Builder aBuilder;
		
		switch(id) {
			case DIALOG_INFO:
				m_trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				
				aBuilder = new AlertDialog.Builder(this);
				dialog = aBuilder.setTitle(R.string.track_info_dialog_title).setView(m_trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Closing the dialog either way clears the flag, so the dialog is not
						// restored after recreation.
						m_showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						m_showingTrackInfo = false;
					}
				}).create();
				break;
			case DIALOG_PROGRESS:
				ProgressDialog progressDialog;
				progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						// The progress dialog is removed here only when a task exists. Without a
						// task the dialog closes through normal cancellation.
						if (m_trackInfoTask != null) {
							m_trackInfoTask.cancel(true);
							m_trackInfoTask = null;
							m_pendingItem = null;
							// Dismiss the dialog
							removeDialog(DIALOG_PROGRESS);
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
	 * Configure the contents of the Options Menu.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu m) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, m);
		
		if (m_optionsShareEnabled) {
			// Check whether the sharing menu item should be displayed
			MenuItem item = m.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			m.removeItem(R.id.share);
		}
		
		// Keep the refresh action only when the playlist can be refreshed.
		if (m_needRefreshAction) {
			m_refreshMenuItem = m.findItem(R.id.refresh);
			// This starts a refresh animation that was requested before the menu existed, for
			// example by expandPlaylist during onCreate.
			if (m_startProgressWhenActionReady) {
				startRefreshAnimation();
			}
		}
		else {
			m_refreshMenuItem = null;
			m.removeItem(R.id.refresh);
		}
		
		// allow activity to perform additional init
		return super.onCreateOptionsMenu(inflater, m, false);
	}
	
	// Respond to asynchronously loading ads
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		
		// Display the Content Ad if it is available
		AdManager.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}
	
	@Override
	public void onDestroy() {
		// Cancel the track info background task if it is active
		if (m_trackInfoTask != null) {
			m_trackInfoTask.cancel(true);
			m_trackInfoTask = null;
		}
		
		m_pendingItem = null;
		
		// Release the reference to the audio service
		m_audioService = null;
		
		// m_pendingItem was already written by onSaveInstanceState, which runs before onDestroy,
		// so clearing it here does not lose saved state.
		super.onDestroy();
	}
	
	// This gets called when options menu items are selected.
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		String title = "";
		
		switch(item.getItemId()) {
			case R.id.shuffle_mode_on:
				setShuffleMode(ShuffleMode.SHUFFLE, null);
				// handled stays false, so the shuffle items are still passed to the superclass.
				handled = false;
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.repeat_mode_all:
				if (m_playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				else
					handled = false;
				break;
			case R.id.repeat_mode_off:
				if (m_playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
					handled = true;
				}
				else
					handled = false;
				break;
			case R.id.repeat_mode_single:
				if (m_playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				else
					handled = false;
				break;
			case R.id.share:
				String text = "";
				AudioItem currentItem = null;
				
				// Use the service's now-playing info if available, otherwise the current item of the playlist.
				if (m_audioService != null && m_audioService.hasTrack()) {
					title = m_audioService.getNowPlayingText();
					// The service title is used unless it is empty or the no_track placeholder. A
					// streamable item's url is added after a space.
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, title);
					}
					
					currentItem = m_audioService.getCurrentItem();
					if (currentItem != null && currentItem.hasShareableUrl()) {
						if (text.length() > 0) {
							text += " ";
						}
						text += currentItem.url;
					}
				}
				else if (m_playlist != null && m_playlist.getCurrentIndex() != -1) {
					text = formatTrackText(m_playlist.getCurrentItem());
				}
				
				// If nothing could be formatted, the text falls back to listening_to with the
				// theme title.
				if (text.length() == 0) {
					text = getString(R.string.listening_to, ThemeLookup.getTitle(this, m_themeId));
				}
				
				// Perform the share
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);
				
				handled = true;
				break;
			case R.id.stop:
				// stop playback
				if (m_audioService != null) {
					// start the service
					Intent stopIntent = new Intent(m_audioService.getStopAction(), null, this, m_audioService.getClass());
					startService(stopIntent);
				}
				
				handled = true;
				break;
			case R.id.refresh:
				// Save the current list state
				saveListPosition();
				
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.goto_current_track:
				Playlist current = isPlayingCurrentPlaylist() && m_playlist.isValidIndex(m_audioService.getPlaylist().getCurrentIndex())
					? m_audioService.getPlaylist() : m_playlist;
				if (current != null && m_playlist.isValidIndex(current.getCurrentIndex())) {
					m_trackList.scrollToPosition(current.getCurrentIndex());
					handled = true;
					break;
				}
				title = getString(R.string.no_current_track);
				Toast.makeText(this, title, Toast.LENGTH_LONG).show();
				handled = true;
				break;
		}
		
		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Save the current list state
		saveListPosition();
		
		m_retainingConfig = false;
	}
	
	/**
	 * Perform desired actions before showing a dialog
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		switch(id) {
			case DIALOG_INFO:
				if (m_showingTrackInfo && m_trackInfoView != null) {
					TextView titleView;
					View heading;
					View line;
					TextView text;
					
					titleView = (TextView) m_trackInfoView.findViewById(R.id.title_text);
					if (titleView != null)
						titleView.setText(m_trackInfoTitle != null && m_trackInfoTitle.length() > 0 ? m_trackInfoTitle : getString(R
							.string.track_has_no_title));
					
					heading = m_trackInfoView.findViewById(R.id.artist_heading);
					line = m_trackInfoView.findViewById(R.id.artist_line);
					text = (TextView) m_trackInfoView.findViewById(R.id.artist_text);
					if (m_trackInfoArtist != null && m_trackInfoArtist.length() > 0) {
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (text != null) {
							text.setText(m_trackInfoArtist);
							text.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (text != null)
							text.setVisibility(View.GONE);
					}
					
					heading = m_trackInfoView.findViewById(R.id.album_heading);
					line = m_trackInfoView.findViewById(R.id.album_line);
					text = (TextView) m_trackInfoView.findViewById(R.id.album_text);
					if (m_trackInfoAlbum != null && m_trackInfoAlbum.length() > 0) {
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (text != null) {
							text.setText(m_trackInfoAlbum);
							text.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (text != null)
							text.setVisibility(View.GONE);
					}
					
					heading = m_trackInfoView.findViewById(R.id.year_heading);
					line = m_trackInfoView.findViewById(R.id.year_line);
					text = (TextView) m_trackInfoView.findViewById(R.id.year_text);
					if (m_trackInfoYear != null && m_trackInfoYear.length() > 0) {
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (text != null) {
							text.setText(m_trackInfoYear);
							text.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (text != null)
							text.setVisibility(View.GONE);
					}
					
					heading = m_trackInfoView.findViewById(R.id.shoutcast_heading);
					line = m_trackInfoView.findViewById(R.id.shoutcast_line);
					text = (TextView) m_trackInfoView.findViewById(R.id.shoutcast_text);
					if (m_trackInfoShoutcast != null && m_trackInfoShoutcast.length() > 0) {
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (text != null) {
							text.setText(m_trackInfoShoutcast);
							text.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (text != null)
							text.setVisibility(View.GONE);
					}
					
					heading = m_trackInfoView.findViewById(R.id.description_heading);
					line = m_trackInfoView.findViewById(R.id.description_line);
					text = (TextView) m_trackInfoView.findViewById(R.id.description_text);
					if (m_trackInfoDescription != null && m_trackInfoDescription.length() > 0) {
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (text != null) {
							text.setText(m_trackInfoDescription);
							text.setVisibility(View.VISIBLE);
							
							// Scroll the description to the previous position
							final ScrollView scrollView = (ScrollView) m_trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// The scroll is posted so that it runs after the description has
								// been laid out. Scrolling earlier would be limited by the old
								// content height.
								scrollView.post(new Runnable() {
									public void run() {
										scrollView.scrollTo(0, m_trackInfoScrollY);
									}
								});
							}
						}
					}
					else {
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (text != null)
							text.setVisibility(View.GONE);
					}
				}
				break;
			case DIALOG_PROGRESS: {
				final AudioItem item = m_pendingItem;
				
				if (item != null) {
					// A live stream whose url matches the last failed url is not queried again.
					// The dialog is filled from the item alone, with an empty result.
					if (item.type.isLive()) {
						// A stream whose info could not be retrieved before is not queried again.
						if (isDifferentFromLast(item.url)) {
							m_pendingItem = item;
							
							StreamInfoTask.DownloadListener streamCallback = new StreamInfoTask.DownloadListener() {
								@Override
								public void onResult(DownloadResult result) {
									showTrackInfo(item, result);
								}
								
								@Override
								public void onError(String html, int errorCode) {
								}
							};
							StreamInfoTask streamTask = new StreamInfoTask(streamCallback);
							m_trackInfoTask = streamTask;
							
							// Get the stream info from the shoutcast/icecast stream
							streamTask.execute(new String[] {item.url});
							return;
						}
						
						showTrackInfo(item, DownloadResult.empty());
						return;
					}
					
					m_pendingItem = item;
					
					TrackInfoListener callback = new TrackInfoListener() {
						@Override
						public void onTrackInfo(TrackInfo result) {
							showTrackInfo(item, DownloadResult.empty());
						}
					};
					if (item.isAsset()) {
						AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
						m_trackInfoTask = assetTask;
						
						// Execute the background task
						try {
							String url = item.url;
							String folder = m_playlist != null ? m_playlist.folder : null;
							// Asset paths are "folder/url". The url is used by itself when the
							// playlist folder is null or empty, so with folder "a" and url "b.mp3"
							// the path is "a/b.mp3".
							String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
							
							// Get the track info from the asset file
							assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
							// Each branch that starts a task returns at once. The task's callback
							// runs showTrackInfo, which dismisses the progress dialog.
							return;
						}
						catch(IOException e) {
							e.printStackTrace();
							m_trackInfoTask = null;
							m_pendingItem = null;
							
							if (m_handler != null) {
								m_handler.post(new Runnable() {
									public void run() {
										// Dismiss the dialog
										dismissDialog(DIALOG_PROGRESS);
										// Remember the failed url so it can be quickly rejected later.
										String failedUrl;
										if (item.url != null)
											failedUrl = item.url;
										else
											failedUrl = "";
										// The failed url is remembered, with "" when the item has
										// none. isDifferentFromLast then rejects that url for a
										// later live-stream request.
										m_lastBadHtml = failedUrl;
										// Inform the user that the track info could not be retrieved
										showToast(getString(R.string.error_getting_track_info, ""));
									}
								});
							}
							return;
						}
					}
					
					FileInfoTask fileTask = new FileInfoTask(callback);
					m_trackInfoTask = fileTask;
					
					// Execute the background task
					fileTask.execute(new String[] {item.url});
					return;
				}
				
				// This is reached only when there is no pending item, for example when the
				// progress dialog is restored after its item was cleared.
				if (m_handler != null) {
					m_handler.post(new Runnable() {
						public void run() {
							// Dismiss the dialog
							dismissDialog(DIALOG_PROGRESS);
							m_lastBadHtml = "";
							// Inform the user that the track info could not be retrieved
							showToast(getString(R.string.error_getting_track_info, ""));
						}
					});
				}
				break;
			}
		}
	}
	
	/**
	 * Configure menu item checked state
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item;
		SubMenu submenu;
		
		// Use the current mode for the playlist as the highlighted option
		item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			submenu = item.getSubMenu();
			if (submenu != null) {
				// The shuffle submenu checks off for SEQUENTIAL and on for every other mode.
				item = submenu.findItem(getShuffleMode() == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		
		// Check the menu item that corresponds to the repeat mode
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			submenu = item.getSubMenu();
			if (submenu != null) {
				// The repeat submenu checks off for any mode other than ALL_TRACKS and ONE_TRACK.
				int id = R.id.repeat_mode_off;
				switch(getRepeatMode()) {
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
				}
				
				item = submenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	public class SetRingtoneReceiver extends BroadcastReceiver {
		
		public SetRingtoneReceiver() {
			super();
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if (!"com.ValraDex.SouratAlBaqara.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.ValraDex.SouratAlBaqara.SetRingtoneService.ERROR".equals(action);
			}
		}
	}
	
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		
		public PlaylistManagerReceiver() {
			super();
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Playlist playlist;
			// Hand the new playlist to the service only if the service has no playlist or is playing this activity's playlist.
			boolean sync = m_audioService != null && (m_audioService.getPlaylist() == null || m_audioService.getPlaylist().isSameAs(m_playlist));
			
			if ("com.ValraDex.SouratAlBaqara.Audio61698.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Remember the repeat and shuffle modes that the user has selected.
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				
				// The playlist comes from the manager's static slot, not from the broadcast
				// intent. A null slot leaves the current playlist and UI untouched.
				playlist = Audio61698_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					m_playlist = playlist;
					m_playlist.repeatMode = repeatMode;
					m_playlist.shuffleMode = shuffleMode;
					
					syncServicePlaylist(m_playlist);
					
					refreshTrackList();
					
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					
					// The loaded playlist is saved again at once, with the modes just applied.
					savePlaylist();
					
					if (sync) {
						m_audioService.setPlaylist(m_playlist);
						m_audioService.startPosition = 0;
					}
					
					// Force the user interface to update the now-playing info
					updateNowPlayingUi();
					
					// If the player is paused, blink the current time
					if (m_audioService != null && isPlayingCurrentPlaylist() && m_audioService.getPlayerState() == PlayerState.Paused)
						startBlink();
				}
			}
			else if ("com.ValraDex.SouratAlBaqara.Audio61698.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When no saved playlist could be loaded, it is rebuilt from the resource arrays.
				expandPlaylist();
			}
			else if ("com.ValraDex.SouratAlBaqara.Audio61698.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				
				playlist = Audio61698_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					m_playlist = playlist;
					m_playlist.repeatMode = repeatMode;
					m_playlist.shuffleMode = shuffleMode;
					
					syncServicePlaylist(m_playlist);
					
					// Refresh the track list
					refreshTrackList();
					
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					
					if (sync) {
						m_audioService.setPlaylist(m_playlist);
						m_audioService.startPosition = 0;
					}
				}
				
				// Stop the animation
				stopRefreshAnimation();
			}
			else if ("com.ValraDex.SouratAlBaqara.Audio61698.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.ValraDex.SouratAlBaqara.Audio61698.PlaylistManager.broadcast.ERROR".equals(action)) {
				
				String status = intent.getStringExtra("com.ValraDex.SouratAlBaqara.PlaylistManager.extra.STATUS");
				if (status != null) {
					// valueOf throws if the STATUS extra is not a PlaylistStatus name. Only
					// ERROR_EXPANDING stops the refresh animation.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					
					switch(playlistStatus) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch(requestCode) {
			case PERMISSION_REQUEST_STORAGE_RINGTONE: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(m_pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case PERMISSION_REQUEST_STORAGE_NOTIFICATION: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(m_pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case PERMISSION_REQUEST_STORAGE_ALARM: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(m_pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		
		// Reset for next time.
		m_pendingRequestCode = -1;
		m_pendingItemIndex = -1;
	}
	
	// Check the playlist for updates if it has previously been loaded.
	@Override
	protected void onRestart() {
		super.onRestart();
		
		if (m_playlistIsExpandable) {
			AdManager.refresh();
			
			PlaylistStatus status = Audio61698_PlaylistManager.readStatus(this);
			
			// EXPANDED leads to another expansion and SAVED to a load with a one-day max age. Any
			// other status does nothing.
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				// Load the existing playlist and refresh if older than 1 day
				loadPlaylistService(86400000L);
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
	
	/**
	 * Flag that the activity is being destroyed because of a configuration change.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		m_retainingConfig = true;
		
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);
		
		// Save the item whose track info is being fetched, if any
		if (m_pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", m_pendingItem);
		}
		
		outState.putString("LastBad7Html", m_lastBadHtml);
		
		outState.putBoolean("ShowingTrackInfo", m_showingTrackInfo);
		
		if (m_showingTrackInfo && m_trackInfoView != null) {
			// Save the scroll position of the track description
			View scrollView = m_trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				m_trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", m_trackInfoScrollY);
			}
		}
		
		outState.putString("TrackInfoTitle", m_trackInfoTitle);
		outState.putString("TrackInfoAlbum", m_trackInfoAlbum);
		outState.putString("TrackInfoArtist", m_trackInfoArtist);
		outState.putString("TrackInfoYear", m_trackInfoYear);
		outState.putString("TrackInfoShoutcast", m_trackInfoShoutcast);
		outState.putString("TrackInfoDescription", m_trackInfoDescription);
		
		outState.putBoolean("StartProgressWhenActionReady", m_startProgressWhenActionReady);
		
		outState.putBoolean("NeedRefreshAction", m_needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", m_playlistIsExpandable);
		
		outState.putString("StatusText", m_statusText);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		// Retrieve the player type from preferences.
		m_playerType = PodcastPreferences.getPlayerType(this);
		
		// Bind to the service, starting the service if necessary
		if (!m_serviceBound && !m_bindingInProgress) {
			m_bindingInProgress = true;
			Intent intent = new Intent("com.ValraDex.SouratAlBaqara.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.ValraDex.SouratAlBaqara.extra.PLAYER_TYPE", STREAM_PLAYER);
			
			bindService(intent, m_serviceConnection, Context.BIND_AUTO_CREATE);
		}
		m_cacheBound = bindService(new Intent(this, AudioCacheService.class), m_cacheConnection, Context.BIND_AUTO_CREATE);
		
		// Create a filter for the set of broadcast actions we care about
		if (m_audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ValraDex.SouratAlBaqara.broadcast.STATE_CHANGED");
			filter.addAction("com.ValraDex.SouratAlBaqara.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.ValraDex.SouratAlBaqara.broadcast.POSITION_CHANGED");
			filter.addAction("com.ValraDex.SouratAlBaqara.broadcast.TRACK_CHANGED");
			filter.addAction("com.ValraDex.SouratAlBaqara.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			// Register the local receiver
			m_audioServiceReceiver = new AudioServiceReceiver();
			if (m_audioServiceReceiver != null) {
				m_broadcastManager.registerReceiver(m_audioServiceReceiver, filter);
			}
		}
		
		// Create a filter for the set of intents the ringtone service might broadcast
		if (m_ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ValraDex.SouratAlBaqara.SetRingtoneService.RINGTONE_SET");
			
			filter.addAction("com.ValraDex.SouratAlBaqara.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			// Register the local receiver
			m_ringtoneReceiver = new SetRingtoneReceiver();
			if (m_ringtoneReceiver != null) {
				m_broadcastManager.registerReceiver(m_ringtoneReceiver, filter);
			}
		}
		
		if (m_playlistReceiver == null) {
			// Register a listener to handle results from the playlist manager
			IntentFilter filter = new IntentFilter("com.ValraDex.SouratAlBaqara.Audio61698.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.ValraDex.SouratAlBaqara.Audio61698.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.ValraDex.SouratAlBaqara.Audio61698.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.ValraDex.SouratAlBaqara.Audio61698.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.ValraDex.SouratAlBaqara.Audio61698.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			m_playlistReceiver = new PlaylistManagerReceiver();
			if (m_playlistReceiver != null) {
				m_broadcastManager.registerReceiver(m_playlistReceiver, filter);
			}
		}
		// Ensures user interface is up to date
		updateNowPlayingUi();
	}
	
	@Override
	public void onStop() {
		super.onStop();
		
		// The playlist is not saved while the manager is already saving or expanding it.
		if (m_playlistIsExpandable && !Audio61698_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		
		if (m_cacheSyncTask != null) {
			m_cacheSyncTask.cancel(true);
			m_cacheSyncTask = null;
		}
		
		if (m_serviceBound || m_bindingInProgress) {
			unbindService(m_serviceConnection);
			// Both flags are cleared so that onStart binds again on the next start.
			m_serviceBound = false;
			m_bindingInProgress = false;
		}
		if (m_cacheBound)
			unbindService(m_cacheConnection);
		
		// Unregister the receivers
		if (m_audioServiceReceiver != null) {
			m_broadcastManager.unregisterReceiver(m_audioServiceReceiver);
			m_audioServiceReceiver = null;
		}
		
		if (m_ringtoneReceiver != null) {
			m_broadcastManager.unregisterReceiver(m_ringtoneReceiver);
			m_ringtoneReceiver = null;
		}
		
		if (m_playlistReceiver != null) {
			m_broadcastManager.unregisterReceiver(m_playlistReceiver);
			m_playlistReceiver = null;
		}
		
		// Clearing these forces them to be looked up again. It also ends the progress update
		// chain.
		m_titleView = null; // Force title display to be updated when activity restarts
		m_seekBar = null; // Force seek bar to be updated when activity restarts
		
		stopRefreshAnimation();
	}
	
	/**
	 * Callback from AndromoActivity whenever the toolbar color changes
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
		if (swatchColor != -1) {
			m_toolbarColor = swatchColor;

			// Also make the music controls reflect the toolbar background color.
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null)
				musicControls.setBackgroundColor(m_toolbarColor);
		}
		
		// The title color, not the swatch, decides the control colors. -1 falls back to the theme.
		applyThemeColors(titleColor);
	}
	
	@Override
	protected void onUserLeaveHint() {
	}
	
	/**
	 * Configure the content view
	 */
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	
	private Runnable progressRunnable = new Runnable() {
		public void run() {
			
			if (m_audioService == null || m_seekBar == null)
				return;
			
			// Get the current position of the media player and update the seek bar
			int position = m_audioService.getPosition();
			if (position != -1) {
				m_seekBar.setProgress(position);
				setCurrentTimeText(TimeFormatter.format(position));
			}
			else {
				m_seekBar.setProgress(position);
				setCurrentTimeText("0:00");
			}
			
			// Schedule another update event if still playing
			if (m_audioService.isPlaying()) {
				// The chain of updates ends once playback stops. It also ends when onStop clears
				// m_seekBar, because the next run returns early.
				m_seekBar.postDelayed(progressRunnable, 1000);
			}
		}
	};
	
	private BlinkTimer m_blinker = new BlinkTimer(new Runnable() {
		public void run() {
			if (m_currentTimeView != null) {
				// Each tick flips the view between visible and invisible. stopBlink leaves it
				// visible.
				m_currentTimeView.setVisibility(m_blinkVisible ? View.VISIBLE : View.INVISIBLE);
				m_blinkVisible = !m_blinkVisible;
			}
		}
	});
	
	/**
	 * Update the icon that shows the shuffle mode
	 *
	 * @param shuffleMode
	 */
	private void updateShuffleIndicator(ShuffleMode shuffleMode) {
		ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			int color = m_secondaryColor;
			
			switch(shuffleMode) {
				case SEQUENTIAL:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = m_secondaryColor;
					break;
				case SHUFFLE:
					color = m_primaryColor;
					break;
				default:
				{
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(m_secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
				}
			}
			
			indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}
	
	// Create an anonymous implementation of ServiceConnection which will be passed to bindService
	private ServiceConnection m_serviceConnection = new ServiceConnection() {
		// Called when the connection with the service is established
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Get a reference to the service so this activity can control playback.
			ServiceBinder binder = (ServiceBinder) service;
			// When the playlist is the same, the activity adopts the service's copy. Both then
			// hold one object, so index and state changes made by the service show in the track
			// list.
			m_audioService = (AudioService) binder.service.get();
			m_serviceBound = true;
			
			// Ensures user interface is up to date
			updateNowPlayingUi();
			
			// If paused, turn blinking on
			if (m_audioService != null && isPlayingCurrentPlaylist() && m_audioService.getPlayerState() == PlayerState.Paused) {
				startBlink();
			}
			
			// Give the service this activity's playlist, or adopt the service's copy if it is the same playlist.
			if (m_playlist != null && m_audioService != null) {
				Playlist playlist = m_audioService.getPlaylist();
				
				// A service playlist that is null or empty is treated as unassigned, and this
				// activity's playlist is given to the service.
				if (playlist != null && playlist.size() != 0) {
					if (m_playlist.isSameAs(playlist)) {
						m_playlist = playlist;
						m_audioService.startPosition = 0;
						m_audioService.setRestoreLastPosition(false);
						
						AudioListAdapter adapter = (AudioListAdapter) m_trackList.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(playlist);
						}
					}
				}
				else {
					// The audio service has not yet been assigned a playlist
					m_audioService.setPlaylist(m_playlist);
					m_audioService.startPosition = 0;
					m_audioService.setRestoreLastPosition(false);
				}
				
				// The autoplay track is played here and then cleared, so that refreshTrackList
				// does not start it a second time.
				if (m_autoPlayTrack >= 0) {
					playTrackAt(m_autoPlayTrack);
					m_autoPlayTrack = -1;
					m_pendingRefresh = false;
				}
				else if (m_pendingRefresh) {
					// Play the first track
					playTrackAt(0);
					m_pendingRefresh = false;
				}
			}
			
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}
		
		// Called when the connection with the service disconnects unexpectedly
		public void onServiceDisconnected(ComponentName className) {
			// Only the bound flag is cleared. m_audioService keeps its reference until onDestroy.
			m_serviceBound = false;
		}
	};
	
	private ServiceConnection m_cacheConnection = new ServiceConnection() {
		// Called when the connection with the service is established
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			m_cacheService = (AudioCacheService) binder.service.get();
			m_cacheBound = true;
			
			m_cacheService.setActiveFile("audio_cache.dat");

			m_cacheService.mergeAndDeleteCache("Audio61698_cache.dat");
			startCacheSync();
		}

		// Called when the connection with the service disconnects unexpectedly
		@Override
		public void onServiceDisconnected(ComponentName className) {
			m_cacheBound = false;
			m_cacheListener = null;
		}
	};

	final class CacheSyncTask extends AsyncTask {
		Audio61698 activity;
		
		@Override
		protected final void onCancelled() {
		}
		
		@Override
		protected final Object doInBackground(Object... args) {
			CacheItem item;
			AudioItem playing;
			String uri;
			int count;
			int n;
			boolean synced = false;
			// The activity field must be assigned before execute, because every step reads the
			// playlist and services through it.
			Playlist playlist = activity.m_playlist;
			
			if (playlist != null && activity.m_cacheService != null) {
				boolean allowCaching;
				boolean allowAutoDownload;
				
				allowCaching = NetworkUtils.isCacheAllowed();
				allowAutoDownload = NetworkUtils.isAutoDownloadAllowed();
				
				if (activity.m_audioService != null) {
					boolean isPlaying = activity.m_playlist.isSameAs(activity.m_audioService.getPlaylist());
					if (isPlaying)
						playing = activity.m_audioService.getCurrentItem();
					else
						playing = AudioItem.empty();
					count = activity.m_playlist.size();
					for (n = 0; n < count && !isCancelled(); n++) {
						AudioItem playlistItem = activity.m_playlist.getItem(n);
						if (playlistItem == null)
							continue;
						
						uri = playlistItem.url;
						boolean wasItemPlaying = playlistItem.matches(playing);
						
						if (activity.m_cacheService.hasItem(uri)) {
							item = activity.m_cacheService.getCacheItem(uri);
							// A flagged item is unflagged when caching is not allowed or its file
							// is missing. An unflagged DOWNLOADED item is flagged if its file
							// exists, and otherwise reset to NONE.
							if (item.flagged) {
								if (!(allowCaching && activity.cachedFileExists(item.path))) {
									activity.m_cacheService.setItemFlag(uri, false);
									synced = true;
								}
							}
							else if (item.state == CacheItem.CacheState.DOWNLOADED) {
								if (allowCaching && activity.cachedFileExists(item.path)) {
									activity.m_cacheService.setItemFlag(uri, true);
								}
								else {
									activity.m_cacheService.setItemState(uri, CacheItem.CacheState.NONE);
								}
								synced = true;
							}
							
							// state is read from the CacheItem fetched before the updates above,
							// so a reset to NONE made in this pass is not seen until the next run.
							CacheItem.CacheState state = item.state;
							if (allowAutoDownload && state == CacheItem.CacheState.QUEUED) {
								// Start downloading a queued item.
								if (playlistItem.isCacheable() && !playlistItem.type.isLive()) {
									activity.m_cacheService.startDownload(playlistItem.url);
								}
							}
							else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
								&& (!isPlaying || !wasItemPlaying)) {
								activity.m_cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
								synced = true;
							}
						}

						if (isPlaying && wasItemPlaying) {
							CacheItem.CacheState newState;
							if (activity.m_audioService.isPlaying()) {
								if (activity.m_audioService.isStreaming()) {
									newState = CacheItem.CacheState.STREAMING;
								}
								else {
									newState = CacheItem.CacheState.PLAYING;
								}
							}
							else {
								// When the current item is neither playing nor paused, its cache
								// state is left unchanged.
								if (!activity.m_audioService.isPaused())
									continue;
								newState = CacheItem.CacheState.PAUSED;
							}
							activity.m_cacheService.setItemState(uri, newState);
							synced = true;
						}

					}
				}
				else {
					count = activity.m_playlist.size();
					for (n = 0; n < count && !isCancelled(); n++) {
						AudioItem playlistItem = activity.m_playlist.getItem(n);
						if (playlistItem == null)
							continue;
						
						uri = playlistItem.url;
						if (activity.m_cacheService.hasItem(uri)) {
							item = activity.m_cacheService.getCacheItem(uri);
							if (item.flagged) {
								if (allowCaching && activity.cachedFileExists(item.path))
									continue;
								activity.m_cacheService.setItemFlag(uri, false);
							}
							else {
								if (item.state != CacheItem.CacheState.DOWNLOADED)
									continue;
								if (allowCaching && activity.cachedFileExists(item.path)) {
									activity.m_cacheService.setItemFlag(uri, true);
								}
								else {
									activity.m_cacheService.setItemState(uri, CacheItem.CacheState.NONE);
								}
							}
							synced = true;
						}
					}
				}
			}
			else if (activity.m_playlist != null) {
				AudioCacheService service = activity.m_cacheService;
			}
			// true when any cache entry was changed. onPostExecute refreshes the list only in that
			// case and only when not cancelled.
			return(synced);
		}
		
		@Override
		protected final void onPostExecute(Object result) {
			boolean synced = (Boolean) result;

			if (!isCancelled() && synced && activity.m_trackList != null) {
				// The cache values are synced, so update the list to show the cache states.
				RecyclerView.Adapter adapter = activity.m_trackList.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	private void startRefreshAnimation() {
		boolean startWhenReady = true;
		
		if (m_refreshMenuItem != null) {
			// When the refresh item does not exist yet, the flag below stays true so that
			// onCreateOptionsMenu starts the animation once the item is created.
			MenuItemCompat.setActionView(m_refreshMenuItem, R.layout.refresh_progress);
			startWhenReady = false;
		}
		// Start the animation once the refresh action is created, if it isn't available yet.
		m_startProgressWhenActionReady = startWhenReady;
	}
	
	private void stopRefreshAnimation() {
		// Turn off the progress animation
		if (m_refreshMenuItem != null) {
			MenuItemCompat.setActionView(m_refreshMenuItem, (View) null);
		}
		
		m_startProgressWhenActionReady = false;
	}
	
	/**
	 * Handle events from the audio service, updating the seek bar, play/pause button, the current playback time, and title of the now playing song.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		
		public AudioServiceReceiver() {
			super();
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			// Broadcasts are ignored while the service plays another playlist, so that playlist's
			// state and position never show in this screen.
			if (!isPlayingCurrentPlaylist()) {
				// Ignore broadcasts while the service is not playing this activity's playlist.
				return;
			}
			
			if ("com.ValraDex.SouratAlBaqara.broadcast.STATE_CHANGED".equals(action)) {
				AudioService.PlayerState state;
				String name = intent.getStringExtra("com.ValraDex.SouratAlBaqara.extra.STATE");
				intent.getIntExtra("com.ValraDex.SouratAlBaqara.extra.PLAYER_TYPE", 0);
				
				// valueOf throws when the STATE extra is missing or is not the name of a
				// PlayerState constant.
				state = PlayerState.valueOf(name);
				
				switch(state) {
					case Preparing:
						if (m_audioService != null) {
							setTrackTitle(m_audioService.getNowPlayingText());
						}
						updatePlayButtons(true);
						stopBlink();
						// Make sure the progress bar is at the beginning
						if (m_seekBar != null)
							m_seekBar.setProgress(0);
						
						// Reset the time
						setCurrentTimeText("0:00");
						break;
					case Stopped:
						if (m_seekBar == null)
							m_seekBar = (SeekBar) findViewById(R.id.seekbar);
						if (m_seekBar != null)
							m_seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						updatePlayButtons(false);
						stopBlink();
						// The no_track placeholder is kept; any other title is cleared when
						// playback stops.
						if (m_statusText != null && !m_statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;

					case Playing:
						updateNowPlayingUi();
						updatePlayButtons(true);
						stopBlink();
						break;
					
					case Paused:
						updatePlayButtons(false);
						startBlink();
						break;
				}
				
				// Make sure the track list items are all updated based on the state of the playlist.
				RecyclerView.Adapter adapter = m_trackList.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				
			}
			else if ("com.ValraDex.SouratAlBaqara.broadcast.POSITION_CHANGED".equals(action)) {
				if (m_seekBar != null) {
					int seekPosition = intent.getIntExtra("com.ValraDex.SouratAlBaqara.extra.SEEK_POSITION", 0);
					// Update the position of the seek bar.
					m_seekBar.setProgress(seekPosition);
					
					// Update the time field
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
				// Position updates return here so that the track list adapter is not refreshed
				// every time the position changes.
				return;
			}
			else if ("com.ValraDex.SouratAlBaqara.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Get the text to be displayed in the track info region.
				String newText = intent.getStringExtra("com.ValraDex.SouratAlBaqara.extra.NOW_PLAYING_TEXT");
				
				if (newText == null || newText.length() == 0) {
					newText = getString(R.string.no_track);
				}
				else {
					// While stopped with a real title showing, new text is replaced by "" so the
					// finished track's title is cleared. The no_track placeholder is left as it
					// is.
					if (m_audioService != null && m_audioService.getPlayerState() == AudioService.PlayerState.Stopped
						&& m_statusText != null && !m_statusText.equals(getString(R.string.no_track)))
						newText = "";
				}
				
				// Display the text
				setTrackTitle(newText);
			}
			else if ("com.ValraDex.SouratAlBaqara.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.ValraDex.SouratAlBaqara.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.ValraDex.SouratAlBaqara.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}
}
