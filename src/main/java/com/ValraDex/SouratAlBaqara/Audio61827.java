/*
 * Runs a music-player screen for one playlist. It lists the tracks in a RecyclerView, binds to
 * AudioService for playback and to AudioCacheService for downloads, and keeps a control bar in
 * step with both. The playlist is built straight from resource arrays, or, when those arrays are
 * expandable, it comes from Audio61827_PlaylistManager, which is driven by LOAD, EXPAND and SAVE
 * intents and answers through local broadcasts. onStart binds the services and registers the
 * receivers, and onStop undoes all of it, so the service fields can be null at many points.
 * Shuffle and repeat choices are stored in shared preferences and take precedence over the
 * playlist's own modes.
 */
package com.ValraDex.SouratAlBaqara;

import android.Manifest;
import android.annotation.SuppressLint;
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

import com.ValraDex.SouratAlBaqara.CacheItem.CacheState;

import java.io.File;
import java.io.IOException;

public class Audio61827 extends AndromoActivity implements
		View.OnClickListener, AudioListAdapter.ItemClickListener,
		AudioListAdapter.ItemContextMenuListener {
	/**
	 * Shared by all instances of this screen; isParentReachable passes it this activity and the
	 * string "material" to decide whether up-navigation is offered.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	private static boolean firstRun = true;

	/**
	 * Dialog ids for showDialog. TRACK_INFO_DIALOG shows the gathered details.
	 * GETTING_TRACK_INFO_DIALOG is the progress dialog, and preparing it is what starts the info
	 * lookup.
	 */
	protected static final int TRACK_INFO_DIALOG = 2;
	protected static final int GETTING_TRACK_INFO_DIALOG = 3;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Content view of the track info dialog, kept so onPrepareDialog and onSaveInstanceState can
	 * reach its widgets and scroll view.
	 */
	private View trackInfoView;
	/**
	 * The track info texts below are filled by showTrackInfo and written to and read from the
	 * instance state bundle, so the dialog can be rebuilt after a configuration change.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched. It must be set before
	 * showDialog(GETTING_TRACK_INFO_DIALOG), because onPrepareDialog starts the lookup from it. It
	 * is saved in the instance state so a restored activity knows a lookup was under way.
	 */
	AudioItem pendingItem;
	/**
	 * The running lookup task. It is cancelled when the progress dialog is cancelled or the
	 * activity is destroyed.
	 */
	TrackInfoTask infoTask;
	/**
	 * Compared by hasNewHtml: a live stream whose url equals this value is shown without a new
	 * stream lookup. It is kept across recreation under the key "LastBad7Html".
	 */
	volatile String lastBadHtml;
	/**
	 * True when Playlist.isExpandable reports that the resource arrays need the playlist manager.
	 * The refresh action is then offered, the list is saved on stop, and onRestart may reload or
	 * re-expand it.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, the next service connection or list refresh starts track 0. onCreate clears it.
	 */
	private boolean refreshPending;
	private boolean retainingInstance;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * The refresh menu item, or null while the menu is missing or has no refresh entry.
	 */
	private MenuItem refreshItem;
	/**
	 * Records that a refresh animation was requested while refreshItem was still null, so
	 * onCreateOptionsMenu can start it once the item exists. It is saved in the instance state.
	 */
	private boolean progressRunning;
	/**
	 * Whether the options menu keeps its refresh entry. It is true for expandable playlists and is
	 * restored from the instance state.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track info dialog should be shown. It is cleared by the dialog's OK button or
	 * by cancelling the dialog, and it is saved so the dialog contents are rebuilt after
	 * recreation.
	 */
	boolean showingTrackInfo;

	private Playlist playlist;

	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Set in onServiceConnected and cleared in onDestroy. Every use checks it for null, because
	 * the binding is asynchronous and is dropped on stop.
	 */
	private AudioService audioService;
	/**
	 * cacheBound holds the result of bindService and is cleared on disconnect. cacheService is set
	 * only after the connection arrives, so it can still be null while cacheBound is true.
	 */
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private TrackInfoCallback cacheInfo;

	/**
	 * The last cache sync task started; onStop cancels it.
	 */
	private CacheSyncTask cacheTask;

	private int toolbarColor;
	/**
	 * The last text given to setTrackTitle. Other methods compare it with the no_track string to
	 * decide whether the title may be overwritten or blanked. It is saved in the instance state.
	 */
	private String statusText;
	/**
	 * These views are looked up lazily. seekBar and trackTitleView are nulled in onStop and found
	 * again on the next use.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Theme index from ThemeLookup, looked up once in onCreate when still -1. The share fallbacks
	 * use it to get a title.
	 */
	int themeId = -1;

	/**
	 * A sound option (1 ringtone, 2 notification, 3 alarm) and the list row waiting on a
	 * permission step. A value of -1 in both means nothing is pending, and every dialog outcome
	 * and permission callback resets them.
	 */
	private int permissionCode = -1;
	private int permissionPosition = -1;

	private Toast toast = null;

	/**
	 * Tints for the control bar, replaced by applyThemeColors. updateShuffleIcon and
	 * updateRepeatIcon reuse them when the indicators change state.
	 */
	private int primaryColor = 0xDFFFFFFF;
	private int secondaryColor = 0xDFFFFFFF;

	/**
	 * bindPending is set as soon as bindService is called, and serviceBound is set once the
	 * connection arrives. onStart binds only when neither is set, and onStop unbinds when either
	 * is set.
	 */
	private boolean serviceBound = false;
	private boolean bindPending = false;
	/**
	 * These flags gate the ringtone, notification, alarm and share entries, both when the context
	 * menu is built and when an entry is handled.
	 */
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = true;
	private boolean showShareOption = true;
	/**
	 * The visibility the blink runnable applies on its next tick; it flips after each tick.
	 */
	private boolean timeBlinkVisible = false;

	/**
	 * Created with the activity, so it posts to the main thread. Lookup results and failure toasts
	 * are moved onto the UI thread through it.
	 */
	private final Handler handler = new Handler();
	private int lastRotation = -1;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, where -1 means none. It is
	 * played at most once, either on service connection or on list refresh, and is then reset to
	 * -1.
	 */
	private int autoPlayTrack = -1;

	// Toggles the current time text on and off while playback is paused.
	private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView
						.setVisibility(timeBlinkVisible ? View.VISIBLE
								: View.INVISIBLE);
				timeBlinkVisible = !timeBlinkVisible;
			}
		}
	});

	/**
	 * Turns the audio service's local broadcasts into control bar updates. It is registered in
	 * onStart and unregistered in onStop.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Broadcasts while the service is on another playlist, or while no playlist or service
			// is known, are dropped, so the bar stays idle.
			if (!isPlayingThisPlaylist())
				return;
			if ("com.ValraDex.SouratAlBaqara.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent
						.getStringExtra("com.ValraDex.SouratAlBaqara.extra.STATE");
				intent.getIntExtra("com.ValraDex.SouratAlBaqara.extra.PLAYER_TYPE", 0);
				// valueOf throws IllegalArgumentException if the extra holds no PlayerState name,
				// and NullPointerException if the extra is missing.
				AudioService.PlayerState state = AudioService.PlayerState
						.valueOf(stateString);
				switch (state) {
				// Preparing shows the pause button, resets the bar to 0:00 and stops any blinking
				// of the time text.
				case Preparing:
					if (audioService != null)
						setTrackTitle(audioService.getNowPlayingText());
					updatePlayPause(true);
					startTimeBlink();
					if (seekBar != null)
						seekBar.setProgress(0);
					setCurrentTime("0:00");
					break;
				case Stopped:
					// seekBar is nulled in onStop, so it may have to be found again here before it
					// is reset.
					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (seekBar != null)
						seekBar.setProgress(0);
					setCurrentTime("0:00");
					updatePlayPause(false);

					startTimeBlink();

					// On stop, any title other than the no_track text is blanked; the no_track
					// text itself is left in place.
					if (statusText != null
							&& !statusText.equals(getString(R.string.no_track)))
						setTrackTitle("");
					break;
				case Playing:
					// updatePlayback reloads the duration and position, and it restarts the
					// one-second progress updater because the service is playing.
					updatePlayback();
					updatePlayPause(true);
					startTimeBlink();
					break;
				case Paused:
					updatePlayPause(false);
					// While paused, the current time text blinks until the next state change calls
					// startTimeBlink.
					if (timeBlinker != null)
						timeBlinker.start();
					break;
				default:
					break;
				}
				// The rows are rebound after every state change, so the list reflects the new
				// player state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else if ("com.ValraDex.SouratAlBaqara.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar == null)
					return;
				// Missing extras count as position 0. The value is written straight to the seek
				// bar, whose maximum was set from the service duration.
				int position = intent.getIntExtra(
						"com.ValraDex.SouratAlBaqara.extra.SEEK_POSITION", 0);
				seekBar.setProgress(position);
				setCurrentTime(TimeFormatter.format(position));
			} else if ("com.ValraDex.SouratAlBaqara.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {
				String text = intent
						.getStringExtra("com.ValraDex.SouratAlBaqara.extra.NOW_PLAYING_TEXT");
				// Empty or missing text becomes the no_track string. When the service is stopped
				// and the shown title is not no_track, the title is blanked instead, in line with
				// the Stopped case above.
				if (text == null || text.length() == 0)
					text = getString(R.string.no_track);
				else if (audioService != null
						&& audioService.getPlayerState() == AudioService.PlayerState.Stopped) {
					if (statusText != null
							&& !statusText.equals(getString(R.string.no_track)))
						text = "";
				}
				setTrackTitle(text);
			} else if ("com.ValraDex.SouratAlBaqara.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.ValraDex.SouratAlBaqara.broadcast.ERROR".equals(action)) {
				String error = intent
						.getStringExtra("com.ValraDex.SouratAlBaqara.extra.ERROR_MESSAGE");
				// Errors replace the track title; a broadcast without a message changes nothing.
				if (error != null)
					setTrackTitle(error);
			}
		}
	}

	private AudioServiceReceiver audioServiceReceiver;

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.ValraDex.SouratAlBaqara.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.ValraDex.SouratAlBaqara.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	private SetRingtoneReceiver setRingtoneReceiver;

	/**
	 * Handles the playlist manager's answers to the LOAD, EXPAND and SAVE requests this activity
	 * starts.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.ValraDex.SouratAlBaqara.Audio61827.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// Worked out before playlist is replaced. The service is pointed at the new list
				// only if it had no list, or its list isSameAs the one shown until now.
				boolean updateService = (audioService != null && (audioService
						.getPlaylist() == null || audioService.getPlaylist()
						.isSameAs(playlist)));
				// Modes are resolved before the swap, so the new list takes on the user's current
				// choices rather than whatever it was saved with.
				Playlist.RepeatMode repeatMode = resolveRepeatMode();
				Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
				Playlist newPlaylist = Audio61827_PlaylistManager
						.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIcon(resolveShuffleMode());
					updateRepeatIcon(resolveRepeatMode());
					// A freshly loaded list is saved back straight away through the manager.
					savePlaylist();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updatePlayback();
					// If the service is paused on this list, the time starts blinking again, since
					// updatePlayback alone does not start it.
					if (audioService != null && isPlayingThisPlaylist()) {
						AudioService.PlayerState state = audioService.getPlayerState();
						if (state == AudioService.PlayerState.Paused) {
							if (timeBlinker != null)
								timeBlinker.start();
						}
					}
				}
			} else if ("com.ValraDex.SouratAlBaqara.Audio61827.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// No usable saved copy exists, so the list is rebuilt by expanding the resource
				// arrays instead.
				expandPlaylist();
			} else if ("com.ValraDex.SouratAlBaqara.Audio61827.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				// Same path as PLAYLIST_LOADED, but without savePlaylist, because the EXPAND
				// request already asks the manager to save after expanding. It also ends the
				// refresh animation.
				boolean updateService = (audioService != null && (audioService
						.getPlaylist() == null || audioService.getPlaylist()
						.isSameAs(playlist)));
				Playlist.RepeatMode repeatMode = resolveRepeatMode();
				Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
				Playlist newPlaylist = Audio61827_PlaylistManager
						.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIcon(resolveShuffleMode());
					updateRepeatIcon(resolveRepeatMode());
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				stopRefreshAnimation();
			} else if ("com.ValraDex.SouratAlBaqara.Audio61827.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
			} else if ("com.ValraDex.SouratAlBaqara.Audio61827.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				// Only ERROR_EXPANDING ends the refresh animation; other statuses leave it
				// running. valueOf throws if the status string names no PlaylistStatus.
				String statusString = intent
						.getStringExtra("com.ValraDex.SouratAlBaqara.PlaylistManager.extra.STATUS");
				boolean expandStopped = false;
				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
					case ERROR_EXPANDING:
						expandStopped = true;
						break;
					default:
						break;
					}
				}
				if (expandStopped)
					stopRefreshAnimation();
			}
		}
	}

	private PlaylistManagerReceiver playlistReceiver;

	// Hands the loaded playlist to the service, keeping the service's current track when the playlists match.
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.beginUpdate();
				// The receivers assign the field playlist to newPlaylist before calling this. So
				// when the service list isEqualTo it, nothing is carried over. A service list that
				// is neither equal nor isSameAs the new one ends the method without calling
				// setPlaylist.
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist))
						return;
					// The service list's current index is used only if its item matches the
					// service's current item. Otherwise the current item is looked up in the new
					// list, first as an item and then by url. Example: the service plays X and X
					// sits at index 6 in the new list, so 6 becomes the new current index.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1
							|| !AudioItem.areEqual(servicePlaylist.getItem(index),
									audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							index = newPlaylist.indexOf(current);
							if (index == -1) {
								index = newPlaylist.indexOfUrl(current.url);
							}
						} else {
							index = -1;
						}
					}
					// An index of -1 or one out of range leaves the new list's current index
					// unchanged.
					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}
				// The new list takes the service's player state before it is handed over.
				newPlaylist.playerState = audioService.getPlayerState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Builds the share text: the title, an optional bracketed artist, album and year part, and the
	 * url when hasShareableUrl is true, all wrapped in the listening_to string. Example: title T,
	 * artist A, no album, year Y, and no shareable url gives "T (A, Y)" before wrapping. A null
	 * item wraps an empty string.
	 */
	private String describeItem(AudioItem item) {

		String result = "";
		if (item != null) {
			String title = item.title;
			// Without a title, the url stands alone even if it is not shareable, and artist, album
			// and year are ignored.
			if (title == null || title.length() <= 0) {
				String trackFile = item.url;
				if (trackFile != null && trackFile.length() > 0)
					title = item.url;
				else
					title = "";
				result = title;
			} else {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				if (hasArtist || hasAlbum || hasYear) {
					String tag = title + " (";
					if (hasArtist) {
						tag += artist;
						if (hasAlbum) {
							tag += ", ";
							tag += album;
						}
						if (hasYear) {
							tag += ", ";
							tag += year;
						}
					} else if (hasAlbum) {
						tag += album;
						if (hasYear) {
							tag += ", ";
							tag += year;
						}
					} else if (hasYear) {
						tag += year;
					}
					tag += ")";
					title = tag;
				}
				if (item.hasShareableUrl()) {
					if (title.length() > 0)
						title += " ";
					title += item.url;
				}
				result = title;
			}
		}
		return getString(R.string.listening_to, result);
	}

	/**
	 * Returns false only when the telephony manager reports PHONE_TYPE_NONE. A device that returns
	 * no telephony service counts as having telephony.
	 */
	private boolean hasTelephony() {
		boolean result = true;
		TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephony != null) {
			int phoneType = telephony.getPhoneType();
			if (phoneType == TelephonyManager.PHONE_TYPE_NONE)
				result = false;
		}
		return result;
	}

	/**
	 * Option and row are stored first, because the permission callbacks read them back from the
	 * fields. Without storage permission it shows a rationale dialog or asks directly, using the
	 * option as the request code, and returns. With permission it sets the sound at once and
	 * clears the pending values.
	 */
	private void ensureStoragePermission(final int option, final int position) {
		permissionCode = option;
		permissionPosition = position;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// In the rationale dialog, OK asks for the permission, while Cancel or dismissing
				// it drops the pending request.
				showPermissionDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								switch (which) {
								case DialogInterface.BUTTON_NEGATIVE:
									permissionCode = -1;
									permissionPosition = -1;
									break;
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat
											.requestPermissions(
													Audio61827.this,
													new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
													permissionCode);
									break;
								default:
									permissionCode = -1;
									permissionPosition = -1;
									break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								permissionCode = -1;
								permissionPosition = -1;
							}
						});
			} else {
				ActivityCompat
						.requestPermissions(
								Audio61827.this,
								new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
								option);
			}
			return;
		}
		// Option 1 is the ringtone, 2 the notification sound and 3 the alarm sound.
		switch (option) {
		case 1:
			setRingtone(position, RingtoneManager.TYPE_RINGTONE);
			break;
		case 2:
			setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case 3:
			setRingtone(position, RingtoneManager.TYPE_ALARM);
			break;
		default:
			break;
		}
		permissionCode = -1;
		permissionPosition = -1;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState());
	}

	/**
	 * Checks storage, playlist, row and stream type in turn, and each failure shows its own toast;
	 * break inside do/while(false) skips the remaining checks. A ringtone on a device without
	 * telephony is refused, while notification and alarm sounds still go ahead. SetRingtoneService
	 * does the actual work, given the item, the playlist folder and the type.
	 */
	private void setRingtone(int index, int ringtoneType) {
		if (!isExternalStorageMounted()) {
			Toast.makeText(
					Audio61827.this,
					getString(R.string.unable_to_set_no_external_storage,
							getRingtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
			return;
		}
		do {
			if (playlist == null) {
				Toast.makeText(Audio61827.this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
				break;
			}
			AudioItem item = null;
			if (playlist.isValidIndex(index))
				item = playlist.getItem(index);
			if (item == null) {
				Toast.makeText(Audio61827.this,
						R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
				break;
			}
			// Live streams have no fixed file, so they are refused for every sound type.
			if (item.type.isLive()) {
				Toast.makeText(
						Audio61827.this,
						getString(R.string.unable_to_set_live_stream,
								getRingtoneTypeName(ringtoneType)),
						Toast.LENGTH_LONG).show();
				break;
			}
			if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
				Intent intent = new Intent(Audio61827.this,
						SetRingtoneService.class);
				intent.putExtra("com.ValraDex.SouratAlBaqara.SetRingtoneService.AUDIO_ITEM", item);
				intent.putExtra("com.ValraDex.SouratAlBaqara.SetRingtoneService.AUDIO_FOLDER",
						playlist.folder);
				intent.putExtra("com.ValraDex.SouratAlBaqara.SetRingtoneService.RINGTONE_TYPE",
						ringtoneType);
				startService(intent);
			} else {
				Toast.makeText(Audio61827.this,
						R.string.unable_to_set_ringtone_on_wifi,
						Toast.LENGTH_LONG).show();
			}
		} while (false);
	}

	/**
	 * Maps the three RingtoneManager types used here to display names for the toasts. Any other
	 * value throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int resId;
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			resId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			resId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			resId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
		}
		return getString(resId);
	}

	/**
	 * Share is shown as an action when there is room, or removed when showShareOption is false.
	 * The refresh entry is kept only when needRefreshAction is set, and an animation requested
	 * before the menu existed starts here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (showShareOption) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressRunning)
				startRefreshAnimation();
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Each time the menu opens, the submenu entries matching the resolved shuffle and repeat modes
	 * are checked; any mode other than ONE_TRACK or ALL_TRACKS checks "off".
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeItem != null) {
			SubMenu subMenu = shuffleModeItem.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
				int subItemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on;
				MenuItem subItem = subMenu.findItem(subItemId);
				if (subItem != null)
					subItem.setChecked(true);
			}
		}
		MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeItem != null) {
			SubMenu subMenu = repeatModeItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = resolveRepeatMode();
				int subItemId;
				switch (repeatMode) {
				case ONE_TRACK:
					subItemId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					subItemId = R.id.repeat_mode_all;
					break;
				case OFF:
				default:
					subItemId = R.id.repeat_mode_off;
					break;
				}
				MenuItem subItem = subMenu.findItem(subItemId);
				if (subItem != null)
					subItem.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The shuffle entries leave handled false, so they also reach the superclass. The repeat
	 * entries reach it too when there is no playlist.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		int id = item.getItemId();
		switch (id) {
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.goto_current_track:
			// Scrolls to the service's current index when the service is on this list and that
			// index is valid here, and to this list's own index otherwise. With no valid index it
			// shows no_current_track.
			Playlist current = isPlayingThisPlaylist() && playlist.isValidIndex(audioService.getPlaylist().getCurrentIndex())
					? audioService.getPlaylist() : playlist;
			if (current != null && playlist.isValidIndex(current.getCurrentIndex())) {
				recyclerView.scrollToPosition(current.getCurrentIndex());
				handled = true;
				break;
			}
			Toast.makeText(Audio61827.this, R.string.no_current_track,
					Toast.LENGTH_LONG).show();
			handled = true;
			break;
		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this,
						audioService.getClass()));
			}
			handled = true;
			break;
		case R.id.share:
			// The share text prefers the service's now-playing text plus a shareable url, then a
			// description of this list's current item, and finally the theme title.
			String message = "";
			do {
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0
							&& !title.equals(getString(R.string.no_track))) {
						message = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.hasShareableUrl()) {
						if (message.length() > 0)
							message += " ";
						message += currentItem.url;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					message = describeItem(playlist.getCurrentItem());
					break;
				}
			} while (false);
			if (message.length() == 0)
				message = getString(R.string.listening_to,
						ThemeLookup.getTitle(this, themeId));
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, message);
			startActivity(intent);
			handled = true;
			break;
		case R.id.refresh:
			// The scroll row is stored first so the rebuilt list reopens there, and then the list
			// is re-expanded.
			saveScrollPosition();
			expandPlaylist();
			getEventKey();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		default:
			break;
		}
		if (!handled)
			handled = super.onOptionsItemSelected(item);
		return handled;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio61827_activity_title);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * A swatch of -1 means none, so the control bar keeps its background; the text colour is still
	 * passed on for tinting.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControlsLayout != null)
				musicControlsLayout.setBackgroundColor(toolbarColor);
		}
		applyThemeColors(textColor);
	}

	private void showPermissionDialog(String message,
			final DialogInterface.OnClickListener onClickListener,
			final DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message)
				.setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener)
				.setOnCancelListener(cancelListener)
				.create().show();
	}

	/**
	 * With -1, the primary colour comes from the toolbar theme, or keeps its old value when there
	 * is none; any other value becomes primary. Secondary is derived from primary through the
	 * toolbar theme, or equals primary when there is no theme. Play, pause, previous, next and the
	 * texts get primary, while the shuffle and repeat indicators get secondary.
	 */
	private void applyThemeColors(int swatchColor) {
		if (swatchColor == -1) {
			int toolbarTheme = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				Context themeContext = ThemeUtils.resolveTheme(this, toolbarTheme);
				swatchColor = primaryColor = ThemeUtils.getPrimaryColor(themeContext);
			}
		} else {
			primaryColor = swatchColor;
		}
		secondaryColor = primaryColor;
		int toolbarTheme = ThemeUtils
				.resolveThemeId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			Context themeContext = ThemeUtils.resolveTheme(this, toolbarTheme);
			secondaryColor = ThemeUtils.getSecondaryColor(themeContext, primaryColor);
		}
		ImageView playImage = (ImageView) findViewById(R.id.play);
		if (playImage != null)
			playImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		ImageView pauseImage = (ImageView) findViewById(R.id.pause);
		if (pauseImage != null)
			pauseImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		TextView titleText = (TextView) findViewById(R.id.track_title);
		if (titleText != null)
			titleText.setTextColor(primaryColor);
		TextView timeText = (TextView) findViewById(R.id.time_current);
		if (timeText != null)
			timeText.setTextColor(primaryColor);
		ImageView prevImage = (ImageView) findViewById(R.id.prev);
		if (prevImage != null)
			prevImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		ImageView nextImage = (ImageView) findViewById(R.id.next);
		if (nextImage != null)
			nextImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleImage != null)
			shuffleImage
					.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatImage != null)
			repeatImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		TextView totalText = (TextView) findViewById(R.id.time_total);
		if (totalText != null)
			totalText.setTextColor(primaryColor);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio61827_activity_title);
		// The control bar is inflated into its stub before any button lookups, since those buttons
		// live in the inflated layout.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID makes the inflated root keep its own id rather than taking the stub's.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null)
				stub.setVisibility(View.GONE);
		}
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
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
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// The layout manager is kept in a field because the scroll position is saved and restored
		// through it.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (themeId == -1)
			themeId = ThemeLookup.getThemeId(this);
		boolean onResumePending = false;
		// A saved open info dialog or a pending lookup sets onResumePending. The playlist load
		// then passes an age of 0 instead of a day.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState
					.getBoolean("ShowingTrackInfo");
			onResumePending = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState
					.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
				onResumePending = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState
					.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState
					.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);
			progressRunning = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState
					.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState
					.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		if (intent != null) {
			// Stored here but only used once a service connection or list refresh can start
			// playback.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		refreshPending = false;
		// When the manager is idle, an expandable list is loaded from its saved file with a
		// maximum age of 86400000 ms (one day), or 0 as noted above. A fixed list is built at once
		// from the resource arrays and shown.
		if (!Audio61827_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(
					this, R.array.Audio61827_track_types,
					R.array.Audio61827_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				long maxAge = (showingTrackInfo || onResumePending) ? 0L
						: 86400000L;
				loadPlaylist(maxAge);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Audio61827/playlist_3";
				Playlist.PlaylistExpander resources = expander.fromResources(this,
						R.array.Audio61827_track_files,
						R.array.Audio61827_track_titles,
						R.array.Audio61827_track_descriptions,
						R.array.Audio61827_track_types);
				resources.source = Playlist.PlaylistSource.AUTOMATIC;
				resources.shuffleMode = resolveShuffleMode();
				resources.repeatMode = resolveRepeatMode();
				resources.ownerClassName = getClass().getName();
				playlist = resources.build();
				refreshList();
			}
		} else {
			// A load or expand already under way will answer through the receiver. Only the
			// refresh flags are set here, and only when there is no saved state to take them from,
			// and the animation starts if the request is an expansion.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(
						this, R.array.Audio61827_track_types,
						R.array.Audio61827_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio61827_PlaylistManager.isExpanding(this))
				startRefreshAnimation();
		}
		// The volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.showContentAd(this, adContainer);
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE))
				.getDefaultDisplay();
		if (display != null)
			lastRotation = display.getRotation();
		// The first tint uses the toolbar theme colour until a swatch arrives through
		// onToolbarSwatchReady.
		applyThemeColors(-1);
	}

	/**
	 * Besides the view, it records the text in statusText, which other methods compare with
	 * no_track.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(text);
	}

	/**
	 * Stops the blinking and leaves the time visible. It does nothing until setCurrentTime has
	 * found currentTimeView.
	 */
	private void startTimeBlink() {
		if (timeBlinker != null && currentTimeView != null) {
			timeBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Removes the progress view from the refresh item and clears the pending flag, so a later menu
	 * rebuild does not restart the animation.
	 */
	private void stopRefreshAnimation() {
		if (refreshItem != null)
			MenuItemCompat.setActionView(refreshItem, (View) null);
		progressRunning = false;
	}

	/**
	 * Android calls onPrepareDialog before each show of these dialogs. Closing the info dialog
	 * clears showingTrackInfo. Cancelling the progress dialog cancels the lookup and removes the
	 * dialog, so it is built again next time.
	 */
	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog dialog;
		switch (id) {
		case TRACK_INFO_DIALOG:
			LayoutInflater factory = LayoutInflater.from(this);
			trackInfoView = factory.inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							showingTrackInfo = false;
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					}).create();
			break;
		case (GETTING_TRACK_INFO_DIALOG):
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (infoTask != null) {
						infoTask.cancel(true);
						infoTask = null;
						pendingItem = null;
						removeDialog(GETTING_TRACK_INFO_DIALOG);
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
	 * For the info dialog, each optional field is filled from the stored texts. For the progress
	 * dialog, this is where the lookup for pendingItem actually starts.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == TRACK_INFO_DIALOG) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView widget =
						(TextView) trackInfoView.findViewById(R.id.title_text);
				if (widget != null) {
					String text = null;
					// A null or empty title shows the track_has_no_title text instead.
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						text = trackInfoTitle;
					else {
						text = getString(R.string.track_has_no_title);
					}
					widget.setText(text);
				}
				// In each block below, the heading, divider line and text are shown together when
				// the value is non-empty, and all three are hidden otherwise.
				do {
					View heading =
							trackInfoView
									.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					widget =
							(TextView) trackInfoView
									.findViewById(R.id.artist_text);
					if (trackInfoArtist != null
							&& trackInfoArtist.length() > 0) {
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (widget != null) {
							widget.setText(trackInfoArtist);
							widget.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (widget != null)
							widget.setVisibility(View.GONE);
					}
				} while (false);
				do {
					View heading =
							trackInfoView.findViewById(R.id.album_heading);
					View line = trackInfoView.findViewById(R.id.album_line);
					widget =
							(TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null
							&& trackInfoAlbum.length() > 0) {
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (widget != null) {
							widget.setText(trackInfoAlbum);
							widget.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (widget != null)
							widget.setVisibility(View.GONE);
					}
				} while (false);
				do {
					View heading =
							trackInfoView.findViewById(R.id.year_heading);
					View line = trackInfoView.findViewById(R.id.year_line);
					widget = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (widget != null) {
							widget.setText(trackInfoYear);
							widget.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (widget != null)
							widget.setVisibility(View.GONE);
					}
				} while (false);
				do {
					View heading =
							trackInfoView
									.findViewById(R.id.shoutcast_heading);
					View line =
							trackInfoView.findViewById(R.id.shoutcast_line);
					widget =
							(TextView) trackInfoView
									.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null
							&& trackInfoShoutcast.length() > 0) {
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (widget != null) {
							widget.setText(trackInfoShoutcast);
							widget.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (widget != null)
							widget.setVisibility(View.GONE);
					}
				} while (false);
				do {
					View heading =
							trackInfoView
									.findViewById(R.id.description_heading);
					View line =
							trackInfoView.findViewById(R.id.description_line);
					widget = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null
							&& trackInfoDescription.length() > 0) {
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (widget != null) {
							widget.setText(trackInfoDescription);
							widget.setVisibility(View.VISIBLE);
							// Once the description is in place, the saved scroll offset is applied
							// again.
							refreshTrackInfoView(this);
						}
					} else {
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (widget != null)
							widget.setVisibility(View.GONE);
					}
				} while (false);
			}
		} else if (id == GETTING_TRACK_INFO_DIALOG) {
			// With no pending item, a failure toast is posted and no lookup starts.
			final AudioItem item = pendingItem;
			if (item == null) {
				if (handler != null) {
					handler.post(new Audio61827ToastFailure(this));
				}
				return;
			}
			// Live streams get a stream info lookup unless their url equals lastBadHtml. In that
			// case the dialog shows only the item's own title and description.
			if (item.type.isLive()) {
				if (hasNewHtml(item.url)) {
					pendingItem = item;
					StreamInfoTask download = new StreamInfoTask(new Audio61827DownloadListener(this, item));
					infoTask = download;
					download.execute(new String[] { item.url });
				} else {
					showTrackInfo(item, DownloadResult.empty());
				}
			} else {
				pendingItem = item;
				TrackInfoListener listener = new Audio61827TrackInfoListener(this, item);
				// Asset tracks are opened from the assets under the playlist folder. Example:
				// folder "f" and url "a.mp3" open "f/a.mp3". An IOException clears the task and
				// item and posts the fallback.
				if (item.isAsset()) {
					AssetTrackInfoTask download = new AssetTrackInfoTask(listener);
					infoTask = download;
					try {
						String path =
								item.url;
						String folder =
								playlist != null ? playlist.folder : null;
						if (folder != null && !"".equals(folder))
							path = folder + "/" + path;
						AssetFileDescriptor afd = getAssets().openFd(path);
						download.execute(new AssetFileDescriptor[] { afd });
					} catch (IOException e) {
						e.printStackTrace();
						infoTask = null;
						pendingItem = null;
						if (handler != null) {
							handler.post(new Audio61827TrackInfoFallback(this, item));
						}
					}
				} else {
					// Other tracks are read by their url.
					FileInfoTask download = new FileInfoTask(listener);
					infoTask = download;
					download.execute(new String[] { item.url });
				}
			}
		}
	}

	/**
	 * The task and item are cleared at once, so another lookup may start. The rest runs on the
	 * main thread, because results can arrive from a background task.
	 */
	private void showTrackInfo(AudioItem item, DownloadResult result) {
		clearTrackInfo(this);
		if (handler != null) {
			final AudioItem fItem = item;
			final DownloadResult fResult = result;
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(GETTING_TRACK_INFO_DIALOG);
					String shoutcast = "";
					// No result, or the shared empty result compared by reference, shows just the
					// item title and no status block.
					if (fResult == null || fResult == DownloadResult.empty()) {
						trackInfoTitle =
								fItem.title;
					} else {
						String newline = System.getProperty("line.separator");
						// A non-empty song title is added after a blank line. The status block
						// lists online or offline state, current and unique listeners, peak,
						// maximum and bitrate, one per line.
						if (fResult.getSongTitle().length() > 0) {
							trackInfoTitle = fItem.title + newline + newline
									+ fResult.getSongTitle();
						} else {
							trackInfoTitle = fItem.title;
						}
						shoutcast = getString(fResult.status != 0 ? R.string.metadata_status_online
								: R.string.metadata_status_offline)
								+ newline
								+ getString(R.string.metadata_current_listeners,
										Integer.valueOf(fResult.currentListeners),
										Integer.valueOf(fResult.uniqueListeners))
								+ newline
								+ getString(R.string.metadata_peak_listeners,
										Integer.valueOf(fResult.peakListeners))
								+ newline
								+ getString(R.string.metadata_max_listeners,
										Integer.valueOf(fResult.maxListeners))
								+ newline
								+ getString(R.string.metadata_bitrate,
										Integer.valueOf(fResult.bitrate));
					}
					// Artist, album and year are cleared because a stream result carries none; the
					// description comes from the item.
					trackInfoShoutcast = shoutcast;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription =
							fItem.description;
					prepareTrackInfo(Audio61827.this);
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);
					// Result discarded; only the value of lastBadHtml decides what hasNewHtml
					// returns.
					hasNewHtml(fItem.url);
				}
			});
		}
	}

	/**
	 * Shows the track info of the item with the stream result, on the activity's thread.
	 */
	static void showTrackInfo(Audio61827 activity, AudioItem item, DownloadResult result) {
		activity.showTrackInfo(item, result);
	}

	/**
	 * Clears the running info task and its item.
	 */
	static void clearTrackInfo(Audio61827 activity) {
		activity.infoTask = null;
		activity.pendingItem = null;
	}

	/**
	 * New track info is shown from the top.
	 */
	static void prepareTrackInfo(Audio61827 activity) {
		activity.trackInfoScrollY = 0;
	}

	/**
	 * Scrolls the track info view to trackInfoScrollY.
	 */
	static void refreshTrackInfoView(final Audio61827 activity) {
		final ScrollView scroll = activity.trackInfoView != null
				? (ScrollView) activity.trackInfoView.findViewById(R.id.scrollview) : null;
		if (scroll != null) {
			scroll.post(new Runnable() {
				@Override
				public void run() {
					scroll.scrollTo(0, activity.trackInfoScrollY);
				}
			});
		}
	}

	@Override
	public void onDestroy() {
		// Cancelling the lookup stops it from posting into a destroyed activity.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
		// The list position is stored on every pause, so restoreScrollPosition can return to it.
		saveScrollPosition();
		retainingInstance = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(final Bundle savedState) {
		super.onSaveInstanceState(savedState);
		// The keys written here match the ones onCreate reads back.
		if (pendingItem != null)
			savedState.putParcelable("GettingTrackInfo", pendingItem);
		savedState.putString("LastBad7Html", lastBadHtml);
		savedState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live view only while the info dialog is shown;
		// otherwise no offset is saved and onCreate restores 0.
		if (showingTrackInfo && trackInfoView != null) {
			View v = trackInfoView.findViewById(R.id.scrollview);
			if (v != null) {
				trackInfoScrollY = v.getScrollY();
				savedState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedState.putString("TrackInfoTitle", trackInfoTitle);
		savedState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedState.putString("TrackInfoArtist", trackInfoArtist);
		savedState.putString("TrackInfoYear", trackInfoYear);
		savedState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedState.putString("TrackInfoDescription",
				trackInfoDescription);
		savedState.putBoolean("StartProgressWhenActionReady", progressRunning);
		savedState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Applies the mode to this list and, if present, to the service's list. The service list is
	 * reshuffled only when its order no longer matches this list. Then the icon is updated, the
	 * mode is stored under PLAYLIST_MODE, and message is shown if it is non-empty.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
				// Reshuffling changes row order, so every row is rebound.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
		Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist()
				: null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				boolean forceShuffle = (playlist == null) || !servicePlaylist.hasSameOrder(playlist);
				if (forceShuffle) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIcon(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				// commit writes synchronously, so resolveShuffleMode sees the new value right
				// away.
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * The service, this list, the icon and the REPEAT_MODE preference are all updated, so the next
	 * resolveRepeatMode returns the new mode.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null)
			playlist.repeatMode = mode;
		updateRepeatIcon(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * ONE_TRACK takes the repeat-one icon and ALL_TRACKS the plain icon, both ending with the
	 * primary tint. OFF takes the plain icon with the secondary tint and returns before the shared
	 * tint line.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			int colorFilter;
			switch (mode) {
			case ONE_TRACK:
				repeat.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_one_black_24dp));
				colorFilter = primaryColor;
				break;
			case ALL_TRACKS:
				colorFilter = primaryColor;
				repeat.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				repeat.setColorFilter(ThemeUtils.resolveColor(this,
						R.attr.colorPrimary));
				break;
			case OFF:
			default:
				repeat.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				repeat.setColorFilter(secondaryColor,
						PorterDuff.Mode.SRC_IN);
				return;
			}
			repeat.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * SHUFFLE keeps the current drawable and tints it primary. SEQUENTIAL resets the shuffle
	 * drawable and tints it secondary.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			int colorFilter;
			switch (mode) {
			case SHUFFLE:
				colorFilter = primaryColor;
				break;
			case SEQUENTIAL:
			default:
				shuffle.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
				colorFilter = secondaryColor;
				break;
			}
			shuffle.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Pause is shown only when playing and the service is on this list; in every other case play
	 * is shown.
	 */
	private void updatePlayPause(boolean isPlaying) {
		boolean isRelatedPlaying = (isPlaying && isPlayingThisPlaylist());
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setVisibility(
					isRelatedPlaying ? View.GONE : View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setVisibility(isRelatedPlaying ? View.VISIBLE
					: View.GONE);
		}
	}

	private void setCurrentTime(String time) {
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(time);
	}

	private void setTotalTime(final String time) {
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(time);
	}

	/**
	 * Reschedules itself every second while the service is playing, so it stops on its own once
	 * playback halts. A position of -1 shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService == null)
				return;
			if (seekBar != null) {
				int position = audioService.getPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				} else {
					seekBar.setProgress(position);
					setCurrentTime("0:00");
				}
				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000L);
			}
		}
	};

	/**
	 * A named preferences file, which holds the shuffle and repeat choices; the scroll position
	 * goes to the per-activity file from getPreferences.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.ValraDex.SouratAlBaqara.AudioActivity",
				Context.MODE_PRIVATE);
	}

	/**
	 * A stored choice wins. loadShuffleMode falls back to SEQUENTIAL when nothing is stored, so
	 * the playlist and service fallbacks are reached only if getPrefs returns null.
	 */
	private Playlist.ShuffleMode resolveShuffleMode() {
		Playlist.ShuffleMode mode = loadShuffleMode();
		if (mode == null) {
			Playlist p = playlist;
			if (p != null)
				mode = p.shuffleMode;
			else {
				if (audioService != null)
					mode = audioService.getShuffleMode();
				else
					mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Same order as resolveShuffleMode: the preference, then the playlist, then the service, then
	 * OFF.
	 */
	private Playlist.RepeatMode resolveRepeatMode() {
		Playlist.RepeatMode mode = loadRepeatMode();
		if (mode == null) {
			Playlist p = playlist;
			if (p != null)
				mode = p.repeatMode;
			else {
				if (audioService != null)
					mode = audioService.getRepeatMode();
				else
					mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	private Playlist.ShuffleMode loadShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String modeString = prefs.getString("PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name());
			// valueOf throws IllegalArgumentException if the stored string names no ShuffleMode.
			mode = Playlist.ShuffleMode.valueOf(modeString);
		}
		return mode;
	}

	private Playlist.RepeatMode loadRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String modeString = prefs.getString("REPEAT_MODE",
					Playlist.RepeatMode.OFF.name());
			// valueOf throws IllegalArgumentException if the stored string names no RepeatMode.
			mode = Playlist.RepeatMode.valueOf(modeString);
		}
		return mode;
	}

	/**
	 * Reads the row stored by saveScrollPosition from the per-activity preferences, defaulting to
	 * row 0.
	 */
	private void restoreScrollPosition() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			final String KEY_LIST_INDEX = "listIndex";
			int index = prefs.getInt(KEY_LIST_INDEX, 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(index);
		}
	}

	/**
	 * Stores the first fully visible row, using 0 when none is fully visible. When a playlist
	 * exists, its player state and current index are stored as well.
	 */
	private void saveScrollPosition() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION)
				index = 0;
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					final String KEY_LIST_INDEX = "listIndex";
					editor.putInt(KEY_LIST_INDEX, index);
					if (playlist != null) {
						final String KEY_PLAYER_STATE = "playerState";
						editor.putString(KEY_PLAYER_STATE,
								playlist.playerState.name());
						final String KEY_CURRENT_TRACK = "currentTrack";
						editor.putInt(KEY_CURRENT_TRACK, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	@Override
	public void onClick(View view) {
		if (view == null)
			return;
		int id = view.getId();
		// Play hands this list to the service and starts at the list's current index, or 0 when
		// there is no playlist.
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this,
						audioService.getClass());
				int index = (playlist != null) ? playlist.getCurrentIndex() : 0;
				intent.putExtra("com.ValraDex.SouratAlBaqara.extra.TRACK_INDEX", index);
				intent.putExtra("com.ValraDex.SouratAlBaqara.extra.PLAYER_TYPE", 0);
				startService(intent);
				getEventKey();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null)
				startService(new Intent(audioService.getPauseAction(), null, this,
						audioService.getClass()));
		} else if (id == R.id.stop) {
			if (audioService != null)
				startService(new Intent(audioService.getStopAction(), null, this,
						audioService.getClass()));
		} else if (id == R.id.prev) {
			// Previous and next go to the service when it plays this list. Otherwise they only
			// move this list's cursor and rebind the rows.
			if (isPlayingThisPlaylist()) {
				startService(new Intent(audioService.getPrevAction(), null,
						this,
						audioService.getClass()));
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView
						.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else {
				Toast.makeText(Audio61827.this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
				startService(new Intent(audioService.getNextAction(), null,
						this,
						audioService.getClass()));
			} else if (playlist != null) {
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView
						.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else {
				Toast.makeText(Audio61827.this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			// The shuffle indicator toggles, and the repeat indicator cycles OFF to ONE_TRACK to
			// ALL_TRACKS and back to OFF, each time with a toast.
			if (resolveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
			else
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
		} else if (id == R.id.indicator_repeat) {
			Playlist.RepeatMode mode = resolveRepeatMode();
			switch (mode) {
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
						getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, 
						getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				setRepeatMode(Playlist.RepeatMode.OFF, 
						getString(R.string.repeat_is_off));
				break;
			default:
				break;
			}
		}
	}

	/**
	 * On connection the bar is refreshed and the playlists are reconciled. An empty service list
	 * receives this one. A service list that isSameAs this one replaces the field and the
	 * adapter's list, so both sides share one object. Then a pending autoplay index, or else a
	 * pending refresh start, is played once.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.service.get();
			serviceBound = true;
			updatePlayback();
			// If the service is paused on this list, the time starts blinking.
			boolean isPlaying = (audioService != null && isPlayingThisPlaylist());
			if (isPlaying) {
				AudioService.PlayerState state = audioService.getPlayerState();
				if (state == AudioService.PlayerState.Paused) {
					if (timeBlinker != null)
						timeBlinker.start();
				}
			}
			if (playlist != null && audioService != null) {
				Playlist serviceList = audioService.getPlaylist();
				if (serviceList == null || serviceList.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setRestoreLastPosition(false);
				} else {
					if (playlist.isSameAs(serviceList)) {
						playlist = serviceList;
						audioService.startPosition = 0;
						audioService.setRestoreLastPosition(false);
						AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(serviceList);
					}
				}
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					refreshPending = false;
				} else if (refreshPending) {
					playTrack(0);
					refreshPending = false;
				}
			}
			// Icons are redrawn because the service can now supply modes when no preference is
			// available.
			updateShuffleIcon(resolveShuffleMode());
			updateRepeatIcon(resolveRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// bindPending is left set, so onStop still unbinds and onStart does not bind twice.
			serviceBound = false;
		}
	};

	/**
	 * On connection the cache service is pointed at "audio_cache.dat" and handed
	 * "Audio61827_cache.dat" to merge and delete. The cache state of the rows is then synced.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			cacheService = (AudioCacheService) binder.service.get();
			cacheBound = true;
			cacheService.setActiveFile("audio_cache.dat");
			cacheService.mergeAndDeleteCache("Audio61827_cache.dat");
			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			cacheInfo = null;
		}
	};

	@Override
	public void onItemClick(int index) {
		// Negative positions, which a view with no adapter position can report, are ignored.
		if (index < 0)
			return;
		playTrack(index);
		getEventKey();
		getActivityTitleForAnalytics();
	}

	/**
	 * The group id of each entry names its action for onContextItemSelected: 6 info, 11 download
	 * and play, 12 add to cache, 13 remove from cache, 19 delete file, 14 play, 16 pause, 17 stop,
	 * 18 rewind, 1 to 3 the sounds, and 4 share.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist == null)
			return;
		if (!playlist.isValidIndex(position))
			return;
		AudioItem item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			// Cache options, where they act on the track
			if (item.isCacheable() && !item.type.isLive()) {
				menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
				menu.add(12, position, 0, R.string.audio_context_menu_add_to_cache);
			}
			if (cacheService != null)
				menu.add(13, position, 0, R.string.audio_context_menu_remove_from_cache);
			menu.add(19, position, 0, R.string.audio_context_menu_delete_file);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		// Playback options; pause and stop only for the row the service is playing.
		menu.add(14, position, 0, R.string.audio_context_menu_play);
		// Pause and stop only make sense for the row the service is playing from this list.
		boolean current = audioService != null && playlist.isSameAs(audioService.getPlaylist())
				&& playlist.isCurrentIndex(position);
		if (current) {
			menu.add(16, position, 0, R.string.audio_context_menu_pause);
			menu.add(17, position, 0, R.string.audio_context_menu_stop);
		}
		// Rewind is offered for the playing row, and for any row while both services are bound,
		// since then the cache index can be reset.
		if (current || (audioService != null && cacheService != null))
			menu.add(18, position, 0, R.string.audio_context_menu_rewind);
		// Ringtone is hidden on devices that hasTelephony reports as having no phone.
		if (ringtoneAllowed && hasTelephony())
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		if (notificationAllowed)
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		if (alarmAllowed)
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		if (shareAllowed)
			menu.add(4, position, 0, R.string.audio_context_menu_share);
	}

	@Override
	public boolean onContextItemSelected(final MenuItem menuItem) {
		// The item id is the row position set in onCreateItemContextMenu, and the group id picks the
		// action.
		int position = menuItem.getItemId();
		if (position == -1)
			return super.onContextItemSelected(menuItem);
		switch (menuItem.getGroupId()) {
		case 6:
			// Track info
			if (playlist != null) {
				AudioItem item = playlist.getItem(position);
				if (item != null) {
					// Set before showDialog, because onPrepareDialog starts the lookup from
					// pendingItem.
					pendingItem = item;
					showDialog(GETTING_TRACK_INFO_DIALOG);
				}
			}
			break;
		case 1:
			// Each sound option first needs write-settings access, which is always granted below
			// API 23, and then storage permission. The option number travels through both steps.
			if (ringtoneAllowed) {
				if (canWriteSettings()) {
					ensureStoragePermission(1, position);
				} else {
					requestWriteSettings(1, position);
				}
			}
			break;
		case 2:
			if (notificationAllowed) {
				if (canWriteSettings()) {
					ensureStoragePermission(2, position);
				} else {
					requestWriteSettings(2, position);
				}
			}
			break;
		case 3:
			if (alarmAllowed) {
				if (canWriteSettings()) {
					ensureStoragePermission(3, position);
				} else {
					requestWriteSettings(3, position);
				}
			}
			break;
		case 4:
			if (shareAllowed) {
				Intent intent = null;
				String message = null;
				// A missing playlist or item shows a toast and shares nothing. An empty
				// description falls back to the theme title.
				if (playlist == null) {
					Toast.makeText(Audio61827.this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				} else {
					AudioItem item = playlist.getItem(position);
					if (item != null)
						message = describeItem(item);
					else {
						Toast.makeText(Audio61827.this,
								R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
					}
				}
				if (message != null) {
					if (message.length() == 0)
						message = getString(R.string.listening_to, ThemeLookup.getTitle(
								Audio61827.this, themeId));
					intent = new Intent(Intent.ACTION_SEND);
					intent.setType("text/plain");
					intent.putExtra(Intent.EXTRA_TEXT, message);
				}
				if (intent != null)
					startActivity(intent);
			}
			break;
		case 11:
			// Download the track and play it once it is cached
			if (playlist != null) {
				AudioItem item = playlist.getItem(position);
				if (item != null && item.isCacheable() && !item.type.isLive()) {
					// Builds a PLAY intent for this row and playlist id, with the manager prefix,
					// the title, and a pending LOAD intent for Audio61827_playlist.json attached.
					// The pending play intent goes to the cache service to fire once the download
					// ends. Each PendingIntent gets a fresh request code from IdGenerator.
					int requestCode = IdGenerator.next();
					Playlist currentPlaylist = playlist;
					String title = item.title;
					Intent playIntent = new Intent("com.ValraDex.SouratAlBaqara.audio.action.PLAY",
							null, this, AudioService.class);
					playIntent.putExtra("com.ValraDex.SouratAlBaqara.extra.TRACK_INDEX", position);
					playIntent.putExtra("com.ValraDex.SouratAlBaqara.extra.PLAYER_TYPE", 0);
					if (currentPlaylist != null) {
						playIntent.putExtra("com.ValraDex.SouratAlBaqara.extra.PLAYLIST_ID",
								currentPlaylist.id);
					}
					playIntent.putExtra("com.ValraDex.SouratAlBaqara.extra.PLAYLIST_MANAGER_PREFIX",
							Audio61827_PlaylistManager.getActionPrefix());
					if (title != null && !title.isEmpty()) {
						playIntent.putExtra("com.ValraDex.SouratAlBaqara.extra.TITLE", title);
					}
					Intent loadIntent = Audio61827_PlaylistManager.createLoadIntent(this,
							"Audio61827_playlist.json");
					playIntent.putExtra("com.ValraDex.SouratAlBaqara.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
					PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, playIntent, 0);
					if (pendingPlay != null) {
						// A bound cache service is called directly. Otherwise a DOWNLOAD intent
						// carries the url and the autoplay intent.
						if (cacheService != null) {
							cacheService.downloadFile(item.url, false, true, pendingPlay);
						} else {
							Intent download = new Intent("com.ValraDex.SouratAlBaqara.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							download.putExtra("com.ValraDex.SouratAlBaqara.extra.FROM_URI", item.url);
							download.putExtra("com.ValraDex.SouratAlBaqara.extra.AUTOPLAY", true);
							download.putExtra("com.ValraDex.SouratAlBaqara.extra.AUTOPLAY_INTENT", pendingPlay);
							startService(download);
						}
						getEventKey();
						getActivityTitleForAnalytics();
					} else {
						Toast.makeText(Audio61827.this,
								R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
					}
				}
			}
			break;
		case 12:
			// Download the track
			if (playlist != null) {
				AudioItem item = playlist.getItem(position);
				if (item != null && item.isCacheable() && !item.type.isLive()) {
					// Same route as above, but without autoplay: an intent when the cache service
					// is unbound, a direct call when it is bound.
					if (cacheService == null) {
						Intent download = new Intent("com.ValraDex.SouratAlBaqara.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
						download.putExtra("com.ValraDex.SouratAlBaqara.extra.FROM_URI", item.url);
						download.putExtra("com.ValraDex.SouratAlBaqara.extra.AUTOPLAY", false);
						startService(download);
					} else {
						cacheService.startDownload(item.url);
					}
				}
			}
			break;
		case 13:
			// Runs only with the cache service bound; it cancels the download for the row's url.
			if (playlist != null && cacheService != null) {
				AudioItem item = playlist.getItem(position);
				if (item != null)
					cacheService.cancelDownload(item.url);
			}
			break;
		case 14:
		case 15:
			// Both play groups start the row through playTrack.
			playTrack(position);
			getEventKey();
			getActivityTitleForAnalytics();
			break;
		case 16:
			// Acts only on the row the service is playing from this list. The start position is
			// reset and restoring is turned off before the pause request is sent.
			if (audioService != null
					&& (playlist != null && (playlist 
							.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)))) {
				audioService.startPosition = 0;
				audioService.setRestoreLastPosition(false);
				startService(new Intent(audioService.getPauseAction(), null, this,
						audioService.getClass()));
			}
			break;
		case 17:
			// Same check and reset as pause, then the stop request.
			if (audioService != null
					&& (playlist != null && (playlist 
							.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)))) {
				audioService.startPosition = 0;
				audioService.setRestoreLastPosition(false);
				startService(new Intent(audioService.getStopAction(), null, this,
						audioService.getClass()));
			}
			break;
		case 18:
			// Rewind the track to its start
			if (audioService != null && playlist != null) {
				// The playing row seeks to 0 and its cache index is reset. Any other row only has
				// its cache index reset, which needs the cache service. The rows are rebound only
				// when something changed.
				boolean changed = false;
				if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.startPosition = 0;
					audioService.setRestoreLastPosition(false);
					audioService.seekTo(0);
					if (cacheService != null)
						cacheService.setItemIndex(playlist.getCacheKey(position), 0);
					changed = true;
				} else if (cacheService != null) {
					cacheService.setItemIndex(playlist.getCacheKey(position), 0);
					changed = true;
				}
				if (changed) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
			break;
		case 19:
			// Delete the cached file
			if (playlist != null) {
				AudioItem item = playlist.getItem(position);
				if (item != null) {
					// With the cache service unbound, a DELETE intent for the url is sent instead.
					if (cacheService == null) {
						Intent delete = new Intent("com.ValraDex.SouratAlBaqara.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
						delete.putExtra("com.ValraDex.SouratAlBaqara.extra.FROM_URI", item.url);
						startService(delete);
					} else {
						cacheService.deleteCachedFile(item.url);
					}
				}
			}
			break;
		default:
			return super.onContextItemSelected(menuItem);
		}
		return true;
	}

	/**
	 * Sets this list's cursor. If the adapter has an item at index and the service is known, the
	 * service gets this list and playback starts at index. trackTitleView is dropped so it is
	 * looked up again. Before the connection arrives, it binds with the same play intent and the
	 * bar updates on connection.
	 */
	private void playTrack(int index) {
		if (playlist != null)
			playlist.setCurrentIndex(index);
		AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null)
			item = adapter.getItem(index);
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setRestoreLastPosition(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this,
					audioService.getClass());
			intent.putExtra("com.ValraDex.SouratAlBaqara.extra.TRACK_INDEX", index);
			startService(intent);
			trackTitleView = null;
			if (serviceBound)
				updatePlayback();
			else {
				bindPending = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * The manager reads the list from its static current playlist, so that is set before the SAVE
	 * request starts.
	 */
	private void savePlaylist() {
		Intent intent = new Intent(
				"com.ValraDex.SouratAlBaqara.Audio61827.PlaylistManager.action.SAVE", null,
				this, Audio61827_PlaylistManager.class);
		intent.putExtra("com.ValraDex.SouratAlBaqara.PlaylistManager.extra.FILENAME",
				"Audio61827_playlist.json");
		Audio61827_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Below API 23 there is no runtime write-settings check, so access counts as granted.
	 */
	@SuppressLint("NewApi")
	private boolean canWriteSettings() {
		boolean result;
		if (Build.VERSION.SDK_INT < 23)
			result = true;
		else
			result = Settings.System.canWrite(this);
		return result;
	}

	@SuppressLint("NewApi")
	private void requestWriteSettings(final int option, final int position) {
		permissionCode = option;
		permissionPosition = position;
		showPermissionDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_NEGATIVE:
							permissionCode = -1;
							permissionPosition = -1;
							break;
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(
									Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri
									.parse("package:com.ValraDex.SouratAlBaqara"));
							startActivityForResult(intent, 50);
							break;
						default:
							permissionCode = -1;
							permissionPosition = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						permissionCode = -1;
						permissionPosition = -1;
					}
				});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// On return from settings, it continues to the storage step if access is now granted and a
		// request is still pending; otherwise it clears the request.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (permissionCode != -1 && permissionPosition != -1)
					ensureStoragePermission(permissionCode, permissionPosition);
			} else {
				permissionCode = -1;
				permissionPosition = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Request codes 1 to 3 are the option numbers used by ensureStoragePermission. A grant
		// sets that sound for the stored row, and an empty result array counts as a refusal.
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setRingtone(permissionPosition, RingtoneManager.TYPE_RINGTONE);
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setRingtone(permissionPosition, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setRingtone(permissionPosition, RingtoneManager.TYPE_ALARM);
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		// Pending values are cleared whatever the result.
		permissionCode = -1;
		permissionPosition = -1;
	}

	/**
	 * True only while the service exists and its list isSameAs this one; most control bar updates
	 * depend on it.
	 */
	private boolean isPlayingThisPlaylist() {
		return (audioService != null && playlist != null && playlist
				.isSameAs(audioService.getPlaylist()));
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.showContentAd(this, adContainer);
	}

	private static String getEventKey() {
		return "Audio".toLowerCase() + "_event";
	}

	private boolean hasNewHtml(String url) {
		// False for a null url or for the url stored as lastBadHtml.
		return (url != null && !url.equals(lastBadHtml));
	}

	/**
	 * Needs the cache service bound and a non-empty path naming an existing file.
	 */
	private boolean isCachedFilePresent(String location) {
		return cacheService != null && location != null && location.length() > 0
				&& new File(location).exists();
	}

	/**
	 * Puts a progress view on the refresh item. With no item yet, progressRunning stays true so
	 * onCreateOptionsMenu can start the animation later.
	 */
	private void startRefreshAnimation() {
		boolean needProgress = true;
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
			needProgress = false;
		}
		progressRunning = needProgress;
	}

	/**
	 * Gives the manager a list built with this list's id, modes and owner. It then asks the
	 * manager to expand it from the four resource arrays and save the result. PLAYLIST_EXPANDED or
	 * an ERROR_EXPANDING status ends the animation.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.ValraDex.SouratAlBaqara.Audio61827.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio61827_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio61827/playlist_3";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = resolveShuffleMode();
		expander.repeatMode = resolveRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio61827_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.ValraDex.SouratAlBaqara.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio61827_track_files);
		intent.putExtra("com.ValraDex.SouratAlBaqara.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio61827_track_titles);
		intent.putExtra("com.ValraDex.SouratAlBaqara.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio61827_track_descriptions);
		intent.putExtra("com.ValraDex.SouratAlBaqara.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio61827_track_types);
		intent.putExtra("com.ValraDex.SouratAlBaqara.PlaylistManager.extra.FILENAME",
				"Audio61827_playlist.json");
		intent.putExtra("com.ValraDex.SouratAlBaqara.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * One Toast is reused, so quick taps on the indicators replace the text instead of queueing
	 * new toasts.
	 */
	private void showToast(String message) {
		if (message == null || message.length() <= 0)
			return;
		if (toast == null)
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		if (toast != null) {
			toast.setText(message);
			toast.show();
		}
	}

	/**
	 * Each call starts a new task and keeps only the newest one, which is the one onStop cancels.
	 */
	private void startCacheSync() {
		cacheTask = new CacheSyncTask();
		cacheTask.owner = this;
		cacheTask.execute();
	}

	/**
	 * Creates the adapter on first use, or otherwise swaps its list. It then restores the scroll
	 * row and resyncs the cache state, and, when the service is known, handles pending playback.
	 */
	private void refreshList() {
		if (recyclerView == null)
			return;
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new AudioListAdapter(this, this,
					this, playlist, R.layout.audio_list_row_audio61827));
		} else {
			AudioListAdapter adapter = (AudioListAdapter) recyclerView
					.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}
		restoreScrollPosition();
		// The cache state of the new list's tracks is synced.
		if (cacheService != null)
			startCacheSync();
		do {
			boolean samePlaylist;
			if (playlist == null)
				break;
			if (audioService == null)
				break;
			if (autoPlayTrack >= 0) {
				// The play condition groups as "stopped, or paused on another list". Playing on
				// any list, or paused on this one, leaves playback alone.
				samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused()
						&& !samePlaylist) {
					playTrack(autoPlayTrack);
				}
				// The autoplay index is used up even when the condition above did not play it.
				autoPlayTrack = -1;
			} else {
				if (!refreshPending)
					break;
				samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused()
						&& !samePlaylist) {
					playTrack(0);
				}
			}
			refreshPending = false;
		} while (false);
	}

	/**
	 * Looks up seekBar afresh on every call. With no service, or with another list playing, the
	 * bar is reset to idle with no_track.
	 */
	private void updatePlayback() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null)
			return;
		if (audioService == null || !isPlayingThisPlaylist()) {
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPause(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));
			startTimeBlink();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null)
				adapter.notifyDataSetChanged();
			return;
		}
		seekBar.setEnabled(true);
		// When the service has a track, the maximum and times come from it, with -1 shown as 0:00.
		// The title is replaced only when it is unset or still no_track, and the progress updater
		// starts while playing.
		boolean isPrepared = audioService.hasTrack();
		if (isPrepared) {
			seekBar.setMax(audioService.getDuration());
			if (trackTitleView == null
					|| (statusText == null || statusText
							.equals(getString(R.string.no_track)))) {
				setTrackTitle(audioService.getNowPlayingText());
			}
			int position = audioService.getPosition();
			if (position != -1) {
				seekBar.setProgress(position);
				setCurrentTime(TimeFormatter.format(position));
			} else {
				seekBar.setProgress(0);
				setCurrentTime("0:00");
			}
			int duration = audioService.getDuration();
			if (duration != -1) {
				setTotalTime(TimeFormatter.format(duration));
			} else {
				setTotalTime("0:00");
			}
			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000L);
			}
		} else {
			seekBar.setProgress(0);
		}
		// A drag by the user moves playback only when this list is playing; the time text follows
		// the thumb in either case.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (fromUser && audioService != null) {
					if (isPlayingThisPlaylist())
						audioService.seekTo(progress);
					setCurrentTime(TimeFormatter.format(progress));
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
		updatePlayPause(audioService.isPlaying());
	}

	/**
	 * The manager receives maxAge in milliseconds along with the saved file's name.
	 */
	private void loadPlaylist(final long maxAge) {
		Intent intent = new Intent("com.ValraDex.SouratAlBaqara.Audio61827.PlaylistManager.action.LOAD",
				null, this, Audio61827_PlaylistManager.class);
		intent.putExtra("com.ValraDex.SouratAlBaqara.PlaylistManager.extra.FILENAME",
				"Audio61827_playlist.json");
		intent.putExtra("com.ValraDex.SouratAlBaqara.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Read again on every start, so a change of player type in the preferences is picked up.
		playerType = PodcastPreferences.getPlayerType(this);
		// Binds the audio service unless a bind is pending or done, and always binds the cache
		// service.
		if (!serviceBound && !bindPending) {
			bindPending = true;
			Intent intent = new Intent("com.ValraDex.SouratAlBaqara.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.ValraDex.SouratAlBaqara.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		// cacheBound takes the result of bindService, so onStop unbinds only a bind that
		// succeeded.
		cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		// Each receiver is registered only once per start; onStop nulls them so the next start
		// registers them again.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ValraDex.SouratAlBaqara.broadcast.STATE_CHANGED");
			filter.addAction("com.ValraDex.SouratAlBaqara.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.ValraDex.SouratAlBaqara.broadcast.POSITION_CHANGED");
			filter.addAction("com.ValraDex.SouratAlBaqara.broadcast.TRACK_CHANGED");
			filter.addAction("com.ValraDex.SouratAlBaqara.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ValraDex.SouratAlBaqara.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.ValraDex.SouratAlBaqara.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ValraDex.SouratAlBaqara.Audio61827.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.ValraDex.SouratAlBaqara.Audio61827.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.ValraDex.SouratAlBaqara.Audio61827.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.ValraDex.SouratAlBaqara.Audio61827.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.ValraDex.SouratAlBaqara.Audio61827.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, filter);
		}
		// Shows the idle bar until the service connection triggers a full update.
		updatePlayback();
	}

	/**
	 * For expandable lists, it repeats whatever step the manager's stored status calls for:
	 * EXPANDED expands again, and SAVED reloads a copy up to a day old.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio61827_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// An expandable list is saved unless the manager is already saving or expanding.
		if (playlistExpandable) {
			if (!Audio61827_PlaylistManager
					.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// Both services are unbound, the receivers are unregistered, and cached views are dropped
		// so the next start looks them up again.
		if (serviceBound || bindPending) {
			unbindService(audioConnection);
			serviceBound = false;
			bindPending = false;
		}
		if (cacheBound)
			unbindService(cacheConnection);
		if (audioServiceReceiver != null) {
			broadcastManager
					.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			broadcastManager
					.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager
					.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	// Brings the cache state of each playlist item in line with the files and the player.
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Set before execute and read from the background thread.
		 */
		Audio61827 owner;

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist playlist = owner.playlist;
			boolean cacheIsDirty = false;
			// Runs only with a playlist and a bound cache service; otherwise it returns false.
			if (playlist != null && owner.cacheService != null) {
				boolean cachingAllowed = NetworkUtils.isCacheAllowed();
				boolean downloadingAllowed = NetworkUtils.isAutoDownloadAllowed();
				// With the audio service known, a flagged entry loses its flag when caching is off
				// or its file is gone. An unflagged DOWNLOADED entry is flagged if the file
				// exists, or reset to NONE otherwise. QUEUED entries start downloading when
				// auto-download is allowed, and PLAYING or STREAMING entries not being played
				// become STOPPED.
				if (owner.audioService != null) {
					boolean currentlyPlaying = owner.playlist.isSameAs(owner.audioService.getPlaylist());
					AudioItem currentItem = currentlyPlaying ? owner.audioService.getCurrentItem()
							: AudioItem.empty();
					int count = owner.playlist.size();
					cacheIsDirty = false;
					// The loop checks isCancelled on every row, so onStop can end a long sync
					// early.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = owner.playlist.getItem(i);
						if (item == null)
							continue;
						String uri = item.url;
						boolean matches = item.matches(currentItem);
						if (owner.cacheService.hasItem(uri)) {
							CacheItem cacheItem = owner.cacheService.getCacheItem(uri);
							if (cacheItem.flagged) {
								if (!(cachingAllowed && owner.isCachedFilePresent(cacheItem.path))) {
									owner.cacheService.setItemFlag(uri, false);
									cacheIsDirty = true;
								}
							} else if (cacheItem.state == CacheState.DOWNLOADED) {
								if (cachingAllowed && owner.isCachedFilePresent(cacheItem.path)) {
									owner.cacheService.setItemFlag(uri, true);
								} else {
									owner.cacheService.setItemState(uri, CacheState.NONE);
								}
								cacheIsDirty = true;
							}
							CacheState state = cacheItem.state;
							if (downloadingAllowed && state == CacheState.QUEUED) {
								if (item.isCacheable() && !item.type.isLive()) {
									owner.cacheService.startDownload(item.url);
								}
							} else if ((state == CacheState.PLAYING || state == CacheState.STREAMING)
									&& (!currentlyPlaying || !matches)) {
								owner.cacheService.setItemState(uri, CacheState.STOPPED);
								cacheIsDirty = true;
							}
						}
						// The row being played takes STREAMING, PLAYING or PAUSED from the
						// service. When the service is neither playing nor paused, continue skips
						// the write.
						if (currentlyPlaying && matches) {
							CacheState newState;
							if (owner.audioService.isPlaying()) {
								if (owner.audioService.isStreaming()) {
									newState = CacheState.STREAMING;
								} else {
									newState = CacheState.PLAYING;
								}
							} else {
								if (!owner.audioService.isPaused()) {
									continue;
								}
								newState = CacheState.PAUSED;
							}
							owner.cacheService.setItemState(uri, newState);
							cacheIsDirty = true;
						}
					}
				} else {
					// Without the audio service, only the flag and DOWNLOADED reconciliation runs.
					// Entries that are already correct use continue, so they do not mark the cache
					// dirty.
					int count = owner.playlist.size();
					cacheIsDirty = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = owner.playlist.getItem(i);
						if (item == null)
							continue;
						String uri = item.url;
						if (owner.cacheService.hasItem(uri)) {
							CacheItem cacheItem = owner.cacheService.getCacheItem(uri);
							if (cacheItem.flagged) {
								if (cachingAllowed && owner.isCachedFilePresent(cacheItem.path)) {
									continue;
								}
								owner.cacheService.setItemFlag(uri, false);
							} else {
								if (cacheItem.state != CacheState.DOWNLOADED) {
									continue;
								}
								if (cachingAllowed && owner.isCachedFilePresent(cacheItem.path)) {
									owner.cacheService.setItemFlag(uri, true);
								} else {
									owner.cacheService.setItemState(uri, CacheState.NONE);
								}
							}
							cacheIsDirty = true;
						}
					}
				}
			} else if (owner.playlist != null) {
				AudioCacheService service = owner.cacheService;
			}
			// Returns a Boolean that tells onPostExecute whether any entry changed.
			return cacheIsDirty;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean cacheIsDirty = (Boolean) result;
			// The rows are rebound only when the task was not cancelled and some entry changed.
			if (!isCancelled() && cacheIsDirty && owner.recyclerView != null) {
				RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}
}
