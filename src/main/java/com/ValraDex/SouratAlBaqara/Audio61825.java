/*
 * Audio player screen for one playlist. The list is loaded or expanded through
 * Audio61825_PlaylistManager, or built directly from resources when it is not expandable. The
 * screen binds AudioService to play the list and AudioCacheService for its cache. Local broadcasts
 * from both the service and the manager keep the controls in step; the binds and receivers are set
 * up in onStart and undone in onStop. Shuffle and repeat modes live in shared preferences and are
 * pushed to the service. A per-row context menu sets sounds after a two-step permission chain. Two
 * managed dialogs fetch and show track info, and package-visible fields and static helpers let the
 * helper listener classes write the results back.
 */
package com.ValraDex.SouratAlBaqara;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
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
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/**
 * The screen itself is the adapter's row click and context-menu listener, so rows report straight
 * to onItemClick and onCreateItemContextMenu.
 */
public class Audio61825 extends AndromoActivity implements
		View.OnClickListener, AudioListAdapter.ItemClickListener,
		AudioListAdapter.ItemContextMenuListener {
	/**
	 * ParentChecker keeps no state, so one static instance serves every screen.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Ids for showDialog: 2 shows the fetched info, and 3 is the progress dialog whose preparation
	 * starts the fetch. The helper classes use the same ids.
	 */
	protected static final int TRACK_INFO_DIALOG = 2;
	protected static final int GETTING_TRACK_INFO_DIALOG = 3;

	/**
	 * Set on every expander this screen builds, in newExpander.
	 */
	private static final String PLAYLIST_ID = "Audio61825/playlist_2";
	private static final String PLAYLIST_FILENAME = "Audio61825_playlist.json";
	/**
	 * Action and extra names are formed by appending to these prefixes, for example MANAGER +
	 * "broadcast.PLAYLIST_LOADED", so senders and receivers must build the same strings.
	 */
	private static final String MANAGER = "com.ValraDex.SouratAlBaqara.Audio61825.PlaylistManager.";
	private static final String MANAGER_EXTRA = "com.ValraDex.SouratAlBaqara.PlaylistManager.extra.";
	private static final String AUDIO = "com.ValraDex.SouratAlBaqara.";
	/**
	 * Passed as the manager's maximum age in milliseconds: 86400000 ms is 24 hours.
	 */
	private static final long MAX_PLAYLIST_AGE = 86400000L;
	/**
	 * Request code for the system write-settings screen, matched in onActivityResult.
	 */
	private static final int WRITE_SETTINGS_REQUEST = 50;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Inflated in onCreateDialog for dialog 2 and null until then, which the static helpers check
	 * before touching it.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset of the info dialog. It is saved across rotation and reset to 0 whenever new
	 * info arrives.
	 */
	private int trackInfoScrollY;
	/**
	 * Package-visible so the helper listeners can fill these fields; onSaveInstanceState saves
	 * them so an open info dialog survives a rotation.
	 */
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * True while dialog 2 should be up; its OK button and cancelling both clear it.
	 */
	boolean trackInfoShowing;
	/** Set by Audio61825DownloadListener: the text of a stream status page it could not read. */
	volatile String lastBadHtml;
	/**
	 * The item whose info is being fetched. It is saved across rotation, so preparing the restored
	 * progress dialog can fetch again.
	 */
	private AudioItem pendingItem;
	/**
	 * The running fetch; onDestroy and cancelling the progress dialog both cancel it.
	 */
	private TrackInfoTask<?> infoTask;

	/**
	 * Decides in onCreate whether the manager loads the list or it is built here. It also decides
	 * whether there is a refresh item and whether onStop saves the list.
	 */
	private boolean playlistExpandable;
	/**
	 * refreshItem stays null until the options menu exists; progressRunning remembers a refresh
	 * that started before then.
	 */
	private MenuItem refreshItem;
	private boolean progressRunning;

	private RecyclerView recyclerView;
	private LinearLayoutManager layoutManager;
	private Playlist playlist;

	/**
	 * Null until the service is bound and after onDestroy; code using it checks it first or goes
	 * through isPlayingThisPlaylist.
	 */
	private AudioService audioService;
	/**
	 * These record whether bindService succeeded, so that onStop unbinds only what was bound.
	 */
	private boolean serviceBound;
	private boolean cacheBound;

	/**
	 * Mirrors the title view, so comparisons with the "no track" string and the saved state can
	 * read it.
	 */
	private String statusText;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private Toast toast;

	/**
	 * Used only to name the app in share when there is no other text.
	 */
	private int themeId;
	/**
	 * Colours of the controls until applyThemeColors replaces them.
	 */
	private int primaryColor = 0xDFFFFFFF;
	private int secondaryColor = 0xDFFFFFFF;

	/**
	 * The context-menu option (1 to 3) and the row waiting for a permission answer; -1 when
	 * nothing waits.
	 */
	private int permissionCode = -1;
	private int permissionPosition = -1;

	/**
	 * Created with the activity on the main thread, so posted runnables run there; onPrepareDialog
	 * posts its info-fetch failures through it.
	 */
	private final Handler handler = new Handler();
	/**
	 * Flipped on every tick; the next tick shows the time when it is true.
	 */
	private boolean timeBlinkVisible;

	// Toggles the current time on and off while playback is paused.
	private final BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			currentTimeView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
			timeBlinkVisible = !timeBlinkVisible;
		}
	});

	/**
	 * Registered in onStart and unregistered in onStop, so the controls follow the service only
	 * while the screen is visible.
	 */
	private final BroadcastReceiver audioServiceReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Broadcasts about another screen's playlist are not shown here.
			if (!isPlayingThisPlaylist())
				return;
			String action = intent.getAction();
			if ((AUDIO + "broadcast.STATE_CHANGED").equals(action)) {
				switch (AudioService.PlayerState.valueOf(intent.getStringExtra(AUDIO + "extra.STATE"))) {
				case Preparing:
					// A new track is starting: its title is shown, along with the pause button and
					// a clock reset to 0:00.
					setTrackTitle(audioService.getNowPlayingText());
					updatePlayPause(true);
					stopTimeBlink();
					seekBar.setProgress(0);
					setCurrentTime("0:00");
					break;
				case Stopped:
					seekBar.setProgress(0);
					setCurrentTime("0:00");
					updatePlayPause(false);
					stopTimeBlink();
					// A stopped player keeps a "no track" status but clears any other title.
					if (!getString(R.string.no_track).equals(statusText))
						setTrackTitle("");
					break;
				case Playing:
					updatePlayback();
					stopTimeBlink();
					break;
				case Paused:
					updatePlayPause(false);
					// While paused, the current time blinks until playback plays or stops again.
					timeBlinker.start();
					break;
				}
				// The rows mark the current track.
				recyclerView.getAdapter().notifyDataSetChanged();
			} else if ((AUDIO + "broadcast.POSITION_CHANGED").equals(action)) {
				// The position uses the same scale as the seek bar's maximum, which updatePlayback
				// sets from getDuration.
				int position = intent.getIntExtra(AUDIO + "extra.SEEK_POSITION", 0);
				seekBar.setProgress(position);
				setCurrentTime(TimeFormatter.format(position));
			} else if ((AUDIO + "broadcast.NOW_PLAYING_TEXT_CHANGED").equals(action)) {
				String text = intent.getStringExtra(AUDIO + "extra.NOW_PLAYING_TEXT");
				// While stopped, a title other than "no track" gives way to an empty one.
				if (text == null || text.length() == 0)
					text = getString(R.string.no_track);
				else if (audioService.isStopped() && !getString(R.string.no_track).equals(statusText))
					text = "";
				setTrackTitle(text);
			} else if ((AUDIO + "broadcast.ERROR").equals(action)) {
				// A null message leaves the title as it was.
				String error = intent.getStringExtra(AUDIO + "extra.ERROR_MESSAGE");
				if (error != null)
					setTrackTitle(error);
			}
		}
	};

	/**
	 * Follows Audio61825_PlaylistManager. The playlist itself is read from the manager's static
	 * getLoadedPlaylist slot while the broadcast is handled.
	 */
	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ((MANAGER + "broadcast.PLAYLIST_LOADED").equals(action)) {
				Playlist loaded = Audio61825_PlaylistManager.getLoadedPlaylist();
				if (loaded != null) {
					showPlaylist(loaded);
					// Saving marks the stored list as current, so a restart loads it again.
					savePlaylist();
					// The controls are redrawn because the service may already be playing the list
					// that just arrived.
					updatePlayback();
					if (isPlayingThisPlaylist() && audioService.isPaused())
						timeBlinker.start();
				}
			} else if ((MANAGER + "broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
				// No stored list, or one too old: it is built again from the resources.
				expandPlaylist();
			} else if ((MANAGER + "broadcast.PLAYLIST_EXPANDED").equals(action)) {
				Playlist expanded = Audio61825_PlaylistManager.getLoadedPlaylist();
				if (expanded != null)
					showPlaylist(expanded);
				stopRefreshAnimation();
			} else if ((MANAGER + "broadcast.ERROR").equals(action)) {
				// Only an expansion error stops the spinner; other errors leave it as it is.
				if (PlaylistStatus.ERROR_EXPANDING.name().equals(
						intent.getStringExtra(Audio61825_PlaylistManager.EXTRA_STATUS)))
					stopRefreshAnimation();
			}
		}
	};

	/**
	 * Runs after each bind made in onStart. The binder is a ServiceBinder whose service field
	 * yields the service through get().
	 */
	private final ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioService = (AudioService) ((ServiceBinder<?>) service).service.get();
			updatePlayback();
			if (isPlayingThisPlaylist() && audioService.isPaused())
				timeBlinker.start();
			if (playlist != null) {
				Playlist serviceList = audioService.getPlaylist();
				// An idle service is given this list. When it holds this list already, the screen
				// takes the service's copy, so both share the current track and player state.
				if (serviceList == null || serviceList.size() == 0) {
					audioService.setPlaylist(playlist);
					// startPosition 0 with no restored position means this list starts at the
					// beginning of its track.
					audioService.startPosition = 0;
					audioService.setRestoreLastPosition(false);
				} else if (playlist.isSameAs(serviceList)) {
					playlist = serviceList;
					audioService.startPosition = 0;
					audioService.setRestoreLastPosition(false);
					((AudioListAdapter) recyclerView.getAdapter()).setPlaylist(serviceList);
				}
			}
			// The icons follow the stored modes, whatever modes the service's list carries.
			updateShuffleIcon(resolveShuffleMode());
			updateRepeatIcon(resolveRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
		}
	};

	private final ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// On every bind the cache service is pointed at the shared cache file, and this
			// screen's own cache file is merged into it and deleted.
			AudioCacheService cacheService = (AudioCacheService) ((ServiceBinder<?>) service).service.get();
			cacheService.setActiveFile("audio_cache.dat");
			cacheService.mergeAndDeleteCache("Audio61825_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio61825_activity_title);
		// The stub is inflated in place of itself. NO_ID leaves the inflated root with the id from
		// its own layout.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		stub.setLayoutResource(R.layout.music_controls);
		stub.setInflatedId(View.NO_ID);
		stub.inflate();
		// Play, pause, skip and both mode indicators all report to onClick, which tells them apart
		// by view id.
		for (int id : new int[] { R.id.play, R.id.pause, R.id.prev, R.id.next,
				R.id.indicator_shuffle, R.id.indicator_repeat })
			findViewById(id).setOnClickListener(this);
		playButton = (ImageButton) findViewById(R.id.play);
		pauseButton = (ImageButton) findViewById(R.id.pause);
		trackTitleView = (TextView) findViewById(R.id.track_title);
		currentTimeView = (TextView) findViewById(R.id.time_current);
		totalTimeView = (TextView) findViewById(R.id.time_total);
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
				// Only user drags seek, and only while the service plays this list; progress set
				// from broadcasts arrives with fromUser false, so it never seeks back.
				if (fromUser && isPlayingThisPlaylist()) {
					audioService.seekTo(progress);
					setCurrentTime(TimeFormatter.format(progress));
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar bar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar bar) {
			}
		});
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		themeId = ThemeLookup.getThemeId(this);
		// Restores what onSaveInstanceState wrote, with matching keys, and puts the saved status
		// text back into the title.
		if (savedInstanceState != null) {
			trackInfoShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);
		}
		// The result chooses between the paths below: the manager loads or expands the list, or
		// the list is built right here.
		playlistExpandable = Playlist.isExpandable(this, R.array.Audio61825_track_types,
				R.array.Audio61825_track_files);
		// After a rotation the manager may still be at work: its broadcast brings the list.
		if (Audio61825_PlaylistManager.isLoadingOrExpanding(this)) {
			if (Audio61825_PlaylistManager.isExpanding(this))
				startRefreshAnimation();
		} else if (playlistExpandable) {
			// A track info being shown or fetched takes the stored list whatever its age.
			loadPlaylist(trackInfoShowing || pendingItem != null ? 0L : MAX_PLAYLIST_AGE);
		} else {
			// Without a podcast feed the list is built here from the resources.
			Playlist.PlaylistExpander expander = newExpander().fromResources(this,
					R.array.Audio61825_track_files, R.array.Audio61825_track_titles,
					R.array.Audio61825_track_descriptions, R.array.Audio61825_track_types);
			// build() runs on this thread and refreshList shows the list at once; the service
			// receives it in audioConnection once bound.
			playlist = expander.build();
			refreshList();
		}
		// The hardware volume keys change the music volume while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onStart() {
		super.onStart();
		// BIND_AUTO_CREATE creates the service if needed; the START action and player type 0 reach
		// it in the bind intent.
		Intent intent = new Intent(AUDIO + "audio.action.START", null, this, AudioService.class);
		intent.putExtra(AUDIO + "extra.PLAYER_TYPE", 0);
		serviceBound = bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		// Each filter lists exactly the actions its receiver branches on, using the same prefixed
		// names.
		IntentFilter filter = new IntentFilter(AUDIO + "broadcast.STATE_CHANGED");
		filter.addAction(AUDIO + "broadcast.NOW_PLAYING_TEXT_CHANGED");
		filter.addAction(AUDIO + "broadcast.POSITION_CHANGED");
		filter.addAction(AUDIO + "broadcast.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.registerReceiver(audioServiceReceiver, filter);
		filter = new IntentFilter(MANAGER + "broadcast.PLAYLIST_LOADED");
		filter.addAction(MANAGER + "broadcast.PLAYLIST_NOT_LOADED");
		filter.addAction(MANAGER + "broadcast.PLAYLIST_EXPANDED");
		filter.addAction(MANAGER + "broadcast.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.registerReceiver(playlistReceiver, filter);
		// Draws the idle state at once; the connection callback redraws once the service is bound.
		updatePlayback();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			// The broadcasts sent while stopped were missed: an expanded list is expanded again,
			// a saved one reloaded.
			PlaylistStatus status = Audio61825_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED)
				loadPlaylist(MAX_PLAYLIST_AGE);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// The scroll position is stored on every pause, so refreshList returns to the same row
		// later.
		saveScrollPosition();
	}

	@Override
	public void onStop() {
		super.onStop();
		// A list the manager is still saving or expanding is left to it; otherwise the current
		// list is handed over to be saved.
		if (playlistExpandable && !Audio61825_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();
		if (serviceBound) {
			unbindService(audioConnection);
			serviceBound = false;
		}
		if (cacheBound)
			unbindService(cacheConnection);
		// These pair with the registrations in onStart; broadcasts sent while stopped are missed,
		// and onRestart makes up for that.
		broadcastManager.unregisterReceiver(audioServiceReceiver);
		broadcastManager.unregisterReceiver(playlistReceiver);
		// The blink timer and spinner stop, so no UI updates run while the screen is hidden.
		timeBlinker.stop();
		stopRefreshAnimation();
	}

	@Override
	public void onDestroy() {
		// The running fetch is cancelled so that it does not go on to deliver its result to this
		// screen.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		audioService = null;
		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle savedState) {
		super.onSaveInstanceState(savedState);
		if (pendingItem != null)
			savedState.putParcelable("GettingTrackInfo", pendingItem);
		savedState.putBoolean("ShowingTrackInfo", trackInfoShowing);
		// The offset is read from the live dialog only while it is shown; otherwise the last
		// stored value is kept.
		if (trackInfoShowing && trackInfoView != null)
			trackInfoScrollY = trackInfoView.findViewById(R.id.scrollview).getScrollY();
		savedState.putInt("TrackInfoScrollY", trackInfoScrollY);
		savedState.putString("TrackInfoTitle", trackInfoTitle);
		savedState.putString("TrackInfoArtist", trackInfoArtist);
		savedState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedState.putString("TrackInfoYear", trackInfoYear);
		savedState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedState.putString("TrackInfoDescription", trackInfoDescription);
		savedState.putString("StatusText", statusText);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio61825_activity_title);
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
		// Parents come from a string array resource; an empty array makes isParentReachable false.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// ParentChecker's answer does not depend on the style name.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * From the base class's onPostCreate both values are -1, so the controls keep their layout
	 * background and applyThemeColors takes its colours from the toolbar theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		if (swatchColor != -1)
			findViewById(R.id.music_controls).setBackgroundColor(swatchColor);
		applyThemeColors(textColor);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// The content ad is placed again once the delayed ads have loaded.
		AdManager.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Colours the controls; -1 takes the colour from the toolbar theme. The shuffle and repeat
	 * indicators show an active mode in the primary colour and an inactive one in the secondary.
	 */
	private void applyThemeColors(int color) {
		int toolbarTheme = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
		// A theme id of 0 means there is no toolbar theme. primaryColor is then kept unless a
		// colour is passed, and secondaryColor copies it.
		Context themeContext = toolbarTheme != 0 ? ThemeUtils.resolveTheme(this, toolbarTheme) : null;
		if (color != -1)
			primaryColor = color;
		else if (themeContext != null)
			primaryColor = ThemeUtils.getPrimaryColor(themeContext);
		secondaryColor = themeContext != null ? ThemeUtils.getSecondaryColor(themeContext, primaryColor)
				: primaryColor;
		for (int id : new int[] { R.id.play, R.id.pause, R.id.prev, R.id.next })
			((ImageView) findViewById(id)).setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		trackTitleView.setTextColor(primaryColor);
		currentTimeView.setTextColor(primaryColor);
		totalTimeView.setTextColor(primaryColor);
		updateShuffleIcon(resolveShuffleMode());
		updateRepeatIcon(resolveRepeatMode());
	}

	// ---- playlist ----

	private Playlist.PlaylistExpander newExpander() {
		// Every list built here gets the same id, source and owner class, together with the modes
		// stored at that moment.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = PLAYLIST_ID;
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = resolveShuffleMode();
		expander.repeatMode = resolveRepeatMode();
		expander.ownerClassName = getClass().getName();
		return expander;
	}

	private void loadPlaylist(long maxAge) {
		// The manager answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
		// playlistReceiver.
		Intent intent = Audio61825_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
		intent.putExtra(Audio61825_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, maxAge);
		startService(intent);
	}

	/**
	 * Has the manager build the list again from the resources, the podcast feed read anew, and
	 * save it.
	 */
	private void expandPlaylist() {
		// The manager is started through an explicit action on its own class; its answer arrives
		// as a PLAYLIST_EXPANDED or ERROR broadcast.
		Intent intent = new Intent(MANAGER + "action.EXPAND", null, getApplicationContext(),
				Audio61825_PlaylistManager.class);
		// The manager expands the playlist it holds: an empty one with this screen's id and modes.
		Audio61825_PlaylistManager.setLoadedPlaylist(newExpander().build());
		// Only resource ids and the file name travel in the intent.
		intent.putExtra(MANAGER_EXTRA + "FILES_RES_ID", R.array.Audio61825_track_files);
		intent.putExtra(MANAGER_EXTRA + "TITLES_RES_ID", R.array.Audio61825_track_titles);
		intent.putExtra(MANAGER_EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio61825_track_descriptions);
		intent.putExtra(MANAGER_EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio61825_track_types);
		intent.putExtra(MANAGER_EXTRA + "FILENAME", PLAYLIST_FILENAME);
		intent.putExtra(Audio61825_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
		startService(intent);
		// The spinner stops on PLAYLIST_EXPANDED, on an ERROR_EXPANDING broadcast, or in onStop.
		startRefreshAnimation();
	}

	private void savePlaylist() {
		Intent intent = new Intent(MANAGER + "action.SAVE", null, this, Audio61825_PlaylistManager.class);
		intent.putExtra(MANAGER_EXTRA + "FILENAME", PLAYLIST_FILENAME);
		// The manager saves the playlist it holds.
		Audio61825_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Shows a new version of the list in the stored modes.
	 */
	private void showPlaylist(Playlist newPlaylist) {
		// The stored modes replace whatever modes the incoming list carried.
		newPlaylist.shuffleMode = resolveShuffleMode();
		newPlaylist.repeatMode = resolveRepeatMode();
		playlist = newPlaylist;
		syncServicePlaylist(newPlaylist);
		refreshList();
		updateShuffleIcon(resolveShuffleMode());
		updateRepeatIcon(resolveRepeatMode());
	}

	/**
	 * Hands the new version of the list to the service, unless the service plays another
	 * screen's list. The track the service plays stays current: by the service's index while it
	 * still points at that track, else looked up in the new list.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService == null)
			return;
		Playlist servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null) {
			Playlist.beginUpdate();
			// When the service already holds this very object, only the player state below is
			// copied.
			if (servicePlaylist != newPlaylist) {
				if (!servicePlaylist.isSameAs(newPlaylist))
					return;
				AudioItem current = audioService.getCurrentItem();
				int index = servicePlaylist.getCurrentIndex();
				// If the service's index, say 4, still holds its current item, index 4 is kept for
				// the new list. Otherwise the item is looked up in the new list, first by equality
				// and then by url. An index the new list does not accept is not set.
				if (index == -1 || !AudioItem.areEqual(servicePlaylist.getItem(index), current)) {
					index = current != null ? newPlaylist.indexOf(current) : -1;
					if (index == -1 && current != null)
						index = newPlaylist.indexOfUrl(current.url);
				}
				if (newPlaylist.isValidIndex(index))
					newPlaylist.setCurrentIndex(index);
			}
			newPlaylist.playerState = audioService.getPlayerState();
		}
		// Also reached when the service holds no list, so an idle service receives this one.
		audioService.setPlaylist(newPlaylist);
		audioService.startPosition = 0;
	}

	private void refreshList() {
		// The first list creates the adapter with this screen as click and context-menu listener;
		// later lists are swapped into the same adapter.
		if (recyclerView.getAdapter() == null)
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
					R.layout.audio_list_row_audio61825));
		else
			((AudioListAdapter) recyclerView.getAdapter()).setPlaylist(playlist);
		// Scrolls to the row that saveScrollPosition stored, or to row 0.
		restoreScrollPosition();
	}

	private void restoreScrollPosition() {
		layoutManager.scrollToPosition(getPreferences(Context.MODE_PRIVATE).getInt("listIndex", 0));
	}

	private void saveScrollPosition() {
		// Stores the first fully visible row; NO_POSITION, for example with an empty list, stores
		// 0.
		int index = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (index == RecyclerView.NO_POSITION)
			index = 0;
		getPreferences(Context.MODE_PRIVATE).edit().putInt("listIndex", index).commit();
	}

	private void startRefreshAnimation() {
		// Without the menu item yet, onCreateOptionsMenu starts the animation.
		if (refreshItem != null)
			MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
		progressRunning = refreshItem == null;
	}

	private void stopRefreshAnimation() {
		if (refreshItem != null)
			MenuItemCompat.setActionView(refreshItem, (View) null);
		progressRunning = false;
	}

	// ---- playback ----

	private boolean isPlayingThisPlaylist() {
		// Lists are compared by isSameAs, not by reference, because the screen and the service can
		// hold different Playlist objects for the same list.
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	private void playTrack(int index) {
		if (playlist == null)
			return;
		// The index is set before the checks, so this list's current track moves even without a
		// bound service.
		playlist.setCurrentIndex(index);
		if (playlist.getItem(index) != null && audioService != null) {
			// The service receives this list and the index in the play intent; startPosition 0
			// starts the track at its beginning.
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setRestoreLastPosition(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra(AUDIO + "extra.TRACK_INDEX", index);
			startService(intent);
			updatePlayback();
		}
	}

	@Override
	public void onItemClick(int index) {
		// Negative indexes, which mean no row, are ignored.
		if (index >= 0)
			playTrack(index);
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				// Play always hands this list to the service, replacing another screen's list, and
				// starts at this list's current index (0 without a list).
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra(AUDIO + "extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra(AUDIO + "extra.PLAYER_TYPE", 0);
				startService(intent);
			}
		} else if (id == R.id.pause) {
			if (audioService != null)
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
		} else if (id == R.id.prev || id == R.id.next) {
			// While the service plays another list, only this list's current track moves.
			if (isPlayingThisPlaylist()) {
				startService(new Intent(id == R.id.prev ? audioService.getPrevAction()
						: audioService.getNextAction(), null, this, audioService.getClass()));
			} else if (playlist != null) {
				if (id == R.id.prev)
					playlist.previous();
				else
					playlist.advance(Playlist.AdvanceReason.MANUAL);
				recyclerView.getAdapter().notifyDataSetChanged();
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			// The next mode is worked out from the stored mode, not from the list's own field.
			if (resolveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		} else if (id == R.id.indicator_repeat) {
			// Each tap goes one step: off, one track, all tracks, off.
			switch (resolveRepeatMode()) {
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;
			}
		}
	}

	/**
	 * Shows the service's track and position when it plays this list, else an idle "no track".
	 */
	private void updatePlayback() {
		if (!isPlayingThisPlaylist()) {
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPause(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopTimeBlink();
			if (recyclerView.getAdapter() != null)
				recyclerView.getAdapter().notifyDataSetChanged();
			return;
		}
		seekBar.setEnabled(true);
		// Without a track, only the seek bar is reset; the title and times stay as they were.
		if (audioService.hasTrack()) {
			int duration = audioService.getDuration();
			seekBar.setMax(duration);
			// The service's now-playing text replaces only an empty or "no track" status, so a
			// message shown by the ERROR broadcast stays.
			if (statusText == null || statusText.equals(getString(R.string.no_track)))
				setTrackTitle(audioService.getNowPlayingText());
			int position = audioService.getPosition();
			seekBar.setProgress(position);
			setCurrentTime(TimeFormatter.format(position));
			setTotalTime(TimeFormatter.format(duration));
		} else {
			seekBar.setProgress(0);
		}
		updatePlayPause(audioService.isPlaying());
	}

	private void updatePlayPause(boolean isPlaying) {
		// Pause shows only while the service plays this list; when it plays another list, play
		// shows here.
		boolean playing = isPlaying && isPlayingThisPlaylist();
		playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
	}

	private void setTrackTitle(String text) {
		// statusText mirrors the view so that other methods and the saved state can read it.
		statusText = text;
		trackTitleView.setText(text);
	}

	private void setCurrentTime(String time) {
		currentTimeView.setText(time);
	}

	private void setTotalTime(String time) {
		totalTimeView.setText(time);
	}

	private void stopTimeBlink() {
		timeBlinker.stop();
		currentTimeView.setVisibility(View.VISIBLE);
	}

	// ---- shuffle and repeat ----

	private SharedPreferences getPrefs() {
		// Opened by name, so any screen opening the same preferences file shares these modes.
		return getSharedPreferences("com.ValraDex.SouratAlBaqara.AudioActivity", Context.MODE_PRIVATE);
	}

	private Playlist.ShuffleMode resolveShuffleMode() {
		// Defaults to SEQUENTIAL when nothing is stored; valueOf needs the stored text to be a
		// current enum name.
		return Playlist.ShuffleMode.valueOf(getPrefs().getString("PLAYLIST_MODE",
				Playlist.ShuffleMode.SEQUENTIAL.name()));
	}

	private Playlist.RepeatMode resolveRepeatMode() {
		return Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE",
				Playlist.RepeatMode.OFF.name()));
	}

	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			// Turning shuffle on reshuffles at once; turning it off only sets the field here.
			if (mode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
			recyclerView.getAdapter().notifyDataSetChanged();
		}
		// The service's list is shuffled too, unless it is this list, shuffled above.
		Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
		if (serviceList != null) {
			serviceList.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !serviceList.hasSameOrder(playlist)))
				serviceList.shuffle();
		}
		updateShuffleIcon(mode);
		// Stored last, so later calls to resolveShuffleMode, and new lists from newExpander, pick
		// it up.
		getPrefs().edit().putString("PLAYLIST_MODE", mode.name()).commit();
		showToast(message);
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		// The service is told through setRepeatMode whatever list it plays; this list only takes
		// the field.
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.repeatMode = mode;
		updateRepeatIcon(mode);
		getPrefs().edit().putString("REPEAT_MODE", mode.name()).commit();
		showToast(message);
	}

	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		((ImageButton) findViewById(R.id.indicator_shuffle)).setColorFilter(
				mode == Playlist.ShuffleMode.SHUFFLE ? primaryColor : secondaryColor, PorterDuff.Mode.SRC_IN);
	}

	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
		// ONE_TRACK has its own icon; OFF and ALL_TRACKS share one and differ only in tint.
		repeat.setImageResource(mode == Playlist.RepeatMode.ONE_TRACK ? R.drawable.ic_repeat_one_black_24dp
				: R.drawable.ic_repeat_black_24dp);
		repeat.setColorFilter(mode == Playlist.RepeatMode.OFF ? secondaryColor : primaryColor,
				PorterDuff.Mode.SRC_IN);
	}

	private void showToast(String message) {
		// Menu choices pass null, so they change the mode without a toast.
		if (message == null)
			return;
		// One toast is reused, so quick taps replace its text instead of queueing toasts.
		if (toast == null)
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		toast.setText(message);
		toast.show();
	}

	// ---- options menu ----

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		MenuItem share = menu.findItem(R.id.share);
		share.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		share.setIcon(R.drawable.ic_share_black_24dp);
		// The refresh item exists only for expandable lists; otherwise it is removed and
		// refreshItem cleared, so the spinner methods do nothing.
		if (playlistExpandable) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressRunning)
				startRefreshAnimation();
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		// The base returns true, so the menu is shown.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The radio items are checked from the stored modes each time the menu opens, so changes
		// made with the indicator buttons show up.
		menu.findItem(resolveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
				: R.id.shuffle_mode_on).setChecked(true);
		int repeatId;
		switch (resolveRepeatMode()) {
		case ONE_TRACK:
			repeatId = R.id.repeat_mode_single;
			break;
		case ALL_TRACKS:
			repeatId = R.id.repeat_mode_all;
			break;
		default:
			repeatId = R.id.repeat_mode_off;
			break;
		}
		menu.findItem(repeatId).setChecked(true);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.shuffle_mode_on) {
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
		} else if (id == R.id.shuffle_mode_off) {
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
		} else if (id == R.id.repeat_mode_all) {
			setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
		} else if (id == R.id.repeat_mode_single) {
			setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
		} else if (id == R.id.repeat_mode_off) {
			setRepeatMode(Playlist.RepeatMode.OFF, null);
		} else if (id == R.id.goto_current_track) {
			// The service's index is used while it plays this list, because its copy follows
			// playback; otherwise this list's index, or -1 without a list.
			int index = isPlayingThisPlaylist() ? audioService.getPlaylist().getCurrentIndex()
					: playlist != null ? playlist.getCurrentIndex() : -1;
			if (playlist != null && playlist.isValidIndex(index))
				recyclerView.scrollToPosition(index);
			else
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
		} else if (id == R.id.stop) {
			if (audioService != null)
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
		} else if (id == R.id.share) {
			share(nowPlayingMessage());
		} else if (id == R.id.refresh) {
			// refreshList brings the list back to this position once the new list arrives.
			saveScrollPosition();
			expandPlaylist();
		} else {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	/**
	 * The service's now-playing text and the track's url when it has a track, else the current
	 * track of this list; the app's name when neither gives a text.
	 */
	private String nowPlayingMessage() {
		String message = "";
		if (audioService != null && audioService.hasTrack()) {
			String title = audioService.getNowPlayingText();
			// For example, title "T" with a shareable url "U" gives the listening_to text for T
			// followed by " U"; with no usable title the message is just "U".
			if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
				message = getString(R.string.listening_to, title);
			AudioItem current = audioService.getCurrentItem();
			if (current != null && current.hasShareableUrl())
				message += (message.length() > 0 ? " " : "") + current.url;
		} else if (playlist != null && playlist.getCurrentIndex() != -1) {
			message = describeItem(playlist.getCurrentItem());
		}
		return message;
	}

	private void share(String message) {
		if (message.length() == 0)
			message = getString(R.string.listening_to, ThemeLookup.getTitle(this, themeId));
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, message);
		startActivity(intent);
	}

	/**
	 * "Listening to T (artist, album, year)", with the tags the item has, and its url when it has
	 * one to share; an item without a title is named by its url.
	 */
	private String describeItem(AudioItem item) {
		String text = item.title;
		if (text == null || text.length() == 0) {
			text = item.url != null ? item.url : "";
		} else {
			StringBuilder tags = new StringBuilder();
			// For example, artist "A", no album and year "Y" give " (A, Y)"; empty tags add no
			// separator, and with no tags there are no brackets.
			for (String tag : new String[] { item.artist, item.album, item.year }) {
				if (tag != null && tag.length() > 0)
					tags.append(tags.length() > 0 ? ", " : "").append(tag);
			}
			if (tags.length() > 0)
				text += " (" + tags + ")";
			if (item.hasShareableUrl())
				text += " " + item.url;
		}
		return getString(R.string.listening_to, text);
	}

	// ---- track context menu ----

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist == null || !playlist.isValidIndex(position))
			return;
		// The group picks the action, the item id is the row.
		menu.setHeaderTitle(playlist.getItem(position).title);
		menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		// The ringtone option is offered only where hasTelephony holds; the notification and alarm
		// options are always offered.
		if (hasTelephony())
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		menu.add(4, position, 0, R.string.audio_context_menu_share);
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		int position = menuItem.getItemId();
		// The row comes back as the item id set in onCreateItemContextMenu.
		AudioItem item = playlist != null ? playlist.getItem(position) : null;
		switch (menuItem.getGroupId()) {
		case 6:
			if (item != null) {
				pendingItem = item;
				// Showing dialog 3 prepares it, and onPrepareDialog starts the fetch for
				// pendingItem.
				showDialog(GETTING_TRACK_INFO_DIALOG);
			}
			return true;
		case 1:
		case 2:
		case 3:
			// Setting a sound needs the settings permission first, then storage access.
			if (canWriteSettings())
				ensureStoragePermission(menuItem.getGroupId(), position);
			else
				requestWriteSettings(menuItem.getGroupId(), position);
			return true;
		case 4:
			if (item != null)
				share(describeItem(item));
			else
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return true;
		default:
			return super.onContextItemSelected(menuItem);
		}
	}

	// ---- ringtone, notification and alarm sound ----

	/**
	 * Counts as a phone unless the telephony service says there is none.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Option 1 is the ringtone, 2 the notification sound, 3 the alarm sound.
	 */
	private static int ringtoneType(int option) {
		return option == 1 ? RingtoneManager.TYPE_RINGTONE
				: option == 2 ? RingtoneManager.TYPE_NOTIFICATION : RingtoneManager.TYPE_ALARM;
	}

	@SuppressLint("NewApi")
	private boolean canWriteSettings() {
		// Before API 23 (M) no runtime check is made, so only newer versions ask
		// Settings.System.canWrite.
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
	}

	/**
	 * The option and row wait in fields for the answer; the option is the request code.
	 */
	private void requestWriteSettings(int option, int position) {
		permissionCode = option;
		permissionPosition = position;
		showPermissionDialog(R.string.write_settings_permission_request, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Opens the system screen for this package; the answer comes back to
				// onActivityResult under WRITE_SETTINGS_REQUEST.
				Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
				intent.setData(Uri.parse("package:" + getPackageName()));
				startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
			}
		});
	}

	private void ensureStoragePermission(int option, final int position) {
		permissionCode = option;
		permissionPosition = position;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				== PackageManager.PERMISSION_GRANTED) {
			// If storage access is already granted, the sound is set at once and nothing is left
			// waiting.
			setRingtone(position, ringtoneType(option));
			permissionCode = permissionPosition = -1;
		} else if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			// After an earlier refusal the reason is shown first; OK asks again, with the waiting
			// option as the request code.
			showPermissionDialog(R.string.file_save_permission_request, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					ActivityCompat.requestPermissions(Audio61825.this,
							new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionCode);
				}
			});
		} else {
			// The option (1 to 3) is the request code, so onRequestPermissionsResult knows which
			// sound to set.
			ActivityCompat.requestPermissions(this,
					new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, option);
		}
	}

	/**
	 * Asks with OK and Cancel; Cancel, or leaving the dialog, drops the waiting request.
	 */
	private void showPermissionDialog(int messageId, DialogInterface.OnClickListener onOk) {
		DialogInterface.OnClickListener onCancel = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				permissionCode = permissionPosition = -1;
			}
		};
		new AlertDialog.Builder(this).setMessage(getString(messageId))
				.setPositiveButton(android.R.string.ok, onOk)
				.setNegativeButton(android.R.string.cancel, onCancel)
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						permissionCode = permissionPosition = -1;
					}
				}).create().show();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == WRITE_SETTINGS_REQUEST) {
			// The user may come back without granting, and then the waiting request is dropped;
			// with the permission, the chain moves on to storage access.
			if (canWriteSettings() && permissionCode != -1 && permissionPosition != -1)
				ensureStoragePermission(permissionCode, permissionPosition);
			else
				permissionCode = permissionPosition = -1;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Codes 1 to 3 are this screen's sound options, and the row waits in permissionPosition.
		if (requestCode >= 1 && requestCode <= 3) {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setRingtone(permissionPosition, ringtoneType(requestCode));
			// Cleared whether or not the permission was granted.
			permissionCode = permissionPosition = -1;
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	/**
	 * Has SetRingtoneService set the row's track as the sound, or says why not: no external
	 * storage, no such row, a live stream, or a ringtone on a device without a phone.
	 */
	private void setRingtone(int index, int ringtoneType) {
		// The type name fills in the refusal messages.
		String typeName = getString(ringtoneType == RingtoneManager.TYPE_RINGTONE ? R.string.ringtone
				: ringtoneType == RingtoneManager.TYPE_NOTIFICATION ? R.string.notification_sound
				: R.string.alarm_sound);
		AudioItem item = playlist != null ? playlist.getItem(index) : null;
		String refusal = null;
		// The checks run in order and the first one that fails gives the message.
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
			refusal = getString(R.string.unable_to_set_no_external_storage, typeName);
		else if (item == null)
			refusal = getString(R.string.error_could_not_get_selected_item);
		else if (item.type.isLive())
			refusal = getString(R.string.unable_to_set_live_stream, typeName);
		else if (ringtoneType == RingtoneManager.TYPE_RINGTONE && !hasTelephony())
			refusal = getString(R.string.unable_to_set_ringtone_on_wifi);
		if (refusal != null) {
			Toast.makeText(this, refusal, Toast.LENGTH_LONG).show();
			return;
		}
		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, item);
		// playlist is non-null here, because a null list gives a null item, which is refused
		// above.
		intent.putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, playlist.folder);
		intent.putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, ringtoneType);
		startService(intent);
	}

	// ---- track info ----

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case TRACK_INFO_DIALOG:
			// The view is kept in trackInfoView so that the static helpers can fill and scroll it.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// OK and cancel both clear the flag, so a rotation does not bring the
							// info back.
							trackInfoShowing = false;
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							trackInfoShowing = false;
						}
					}).create();
		case GETTING_TRACK_INFO_DIALOG:
			// Indeterminate, because the fetch reports no progress.
			ProgressDialog progress = new ProgressDialog(this);
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Removed, so that the next request prepares it and fetches again.
					if (infoTask != null) {
						infoTask.cancel(true);
						clearTrackInfo(Audio61825.this);
						removeDialog(GETTING_TRACK_INFO_DIALOG);
					}
				}
			});
			return progress;
		default:
			return super.onCreateDialog(id);
		}
	}

	/**
	 * Dialog 2 shows the track info fields. Preparing dialog 3 fetches the info of pendingItem:
	 * a live stream's status page, or the tags of an asset or a remote file.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == TRACK_INFO_DIALOG) {
			// The fields are written only when the dialog should be up and its view exists.
			if (trackInfoShowing && trackInfoView != null) {
				showTrackInfoText();
				refreshTrackInfoView(this);
			}
		} else if (id == GETTING_TRACK_INFO_DIALOG) {
			AudioItem item = pendingItem;
			// A dialog cannot be removed while it is prepared: the failure is posted.
			if (item == null) {
				handler.post(new Audio61825ToastFailure(this));
			} else if (item.type.isLive()) {
				// For live streams the task fetches the status page at item.url, and the listener
				// receives the result.
				StreamInfoTask task = new StreamInfoTask(new Audio61825DownloadListener(this, item));
				infoTask = task;
				task.execute(item.url);
			} else if (item.isAsset()) {
				try {
					// Assets sit under the playlist's folder, and without a list the url alone is
					// the path. openFd throws for a missing or compressed asset; that ends the
					// fetch and posts the fallback.
					AssetFileDescriptor afd = getAssets().openFd(playlist != null ? playlist.folder + "/" + item.url : item.url);
					AssetTrackInfoTask task = new AssetTrackInfoTask(new Audio61825TrackInfoListener(this, item));
					infoTask = task;
					task.execute(afd);
				} catch (IOException e) {
					clearTrackInfo(this);
					handler.post(new Audio61825TrackInfoFallback(this, item));
				}
			} else {
				// Other items are read by FileInfoTask from item.url.
				FileInfoTask task = new FileInfoTask(new Audio61825TrackInfoListener(this, item));
				infoTask = task;
				task.execute(item.url);
			}
		}
	}

	private void showTrackInfoText() {
		((TextView) trackInfoView.findViewById(R.id.title_text)).setText(
				trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
						: getString(R.string.track_has_no_title));
		showTrackInfoLine(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
		showTrackInfoLine(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
		showTrackInfoLine(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
		showTrackInfoLine(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
		showTrackInfoLine(R.id.description_heading, R.id.description_line, R.id.description_text,
				trackInfoDescription);
	}

	/**
	 * A heading, line and text shown with a non-empty text, hidden without.
	 */
	private void showTrackInfoLine(int headingId, int lineId, int textId, String text) {
		int visibility = text != null && text.length() > 0 ? View.VISIBLE : View.GONE;
		trackInfoView.findViewById(headingId).setVisibility(visibility);
		trackInfoView.findViewById(lineId).setVisibility(visibility);
		TextView view = (TextView) trackInfoView.findViewById(textId);
		view.setText(text);
		view.setVisibility(visibility);
	}

	/**
	 * Shows a live stream's info: the item's title with the song playing, and the server's
	 * status; the title alone when the status page could not be read (result null).
	 */
	static void showTrackInfo(Audio61825 activity, AudioItem item, DownloadResult result) {
		activity.removeDialog(GETTING_TRACK_INFO_DIALOG);
		clearTrackInfo(activity);
		activity.trackInfoTitle = item.title;
		activity.trackInfoShoutcast = "";
		// A null result, or one that is DownloadResult.empty() by identity, leaves only the item
		// title.
		if (result != null && result != DownloadResult.empty()) {
			String newline = System.getProperty("line.separator");
			// For example, item "Radio" and song "S" give "Radio", two line separators, then "S".
			if (result.getSongTitle().length() > 0)
				activity.trackInfoTitle += newline + newline + result.getSongTitle();
			// A status of 0 reads offline and any other value reads online; the counts fill the
			// format strings in order.
			activity.trackInfoShoutcast = activity.getString(result.status != 0
					? R.string.metadata_status_online : R.string.metadata_status_offline)
					+ newline + activity.getString(R.string.metadata_current_listeners,
							result.currentListeners, result.uniqueListeners)
					+ newline + activity.getString(R.string.metadata_peak_listeners, result.peakListeners)
					+ newline + activity.getString(R.string.metadata_max_listeners, result.maxListeners)
					+ newline + activity.getString(R.string.metadata_bitrate, result.bitrate);
		}
		activity.trackInfoArtist = activity.trackInfoAlbum = activity.trackInfoYear = "";
		activity.trackInfoDescription = item.description;
		updateTrackInfoText(activity);
		// Set before showDialog so that onPrepareDialog fills the dialog.
		activity.trackInfoShowing = true;
		activity.showDialog(TRACK_INFO_DIALOG);
	}

	/**
	 * The fetch is over: no task, no item waiting.
	 */
	static void clearTrackInfo(Audio61825 activity) {
		// The info fields stay as they are; only the fetch is cleared, so a later cancel finds no
		// task to cancel.
		activity.infoTask = null;
		activity.pendingItem = null;
	}

	/**
	 * New track info shows from the top; puts the fields in the dialog when it exists.
	 */
	static void updateTrackInfoText(Audio61825 activity) {
		activity.trackInfoScrollY = 0;
		if (activity.trackInfoView != null)
			activity.showTrackInfoText();
	}

	/**
	 * Scrolls the track info to trackInfoScrollY once it is laid out.
	 */
	static void refreshTrackInfoView(final Audio61825 activity) {
		if (activity.trackInfoView == null)
			return;
		final ScrollView scroll = (ScrollView) activity.trackInfoView.findViewById(R.id.scrollview);
		// Posted so that the scroll runs after the view's pending layout, once its content height
		// is known.
		scroll.post(new Runnable() {
			@Override
			public void run() {
				scroll.scrollTo(0, activity.trackInfoScrollY);
			}
		});
	}
}
