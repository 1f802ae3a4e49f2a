/*
 * Models one screen's track list as a mutable object with play modes, current index and position,
 * plus two helpers that create and store it. PlaylistExpander collects tracks from parallel
 * resource arrays, fetching and parsing a podcast RSS feed where an entry asks for one, and
 * build() then copies its fields into a new Playlist. PlaylistLoader writes a playlist to a
 * private JSON file and reads it back into a fresh object. Both helpers share the LoaderState
 * lifecycle: PENDING, then RUNNING, then DONE or FAILED, with CANCELLED set from another thread
 * and never replaced once set.
 */
package com.ValraDex.SouratAlBaqara;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of one screen, with the current track and the play modes. The screens, the audio
 * service and the playlist managers share Playlist objects; a new version of the same list (loaded
 * or expanded again) keeps its id.
 */
public class Playlist {
	private static final String TAG = "Playlist";

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	/**
	 * Only MANUAL exists; advance() ignores the reason.
	 */
	public enum AdvanceReason { MANUAL }

	public enum PlaylistSource { AUTOMATIC }

	/** The screen's "AudioNNNNN/playlist_K". */
	public String id;
	public String name;
	/** The assets folder: an asset's path is folder + "/" + url. */
	public String folder;
	/** Class name of the screen the playlist belongs to. */
	public String ownerClassName;
	public PlaylistSource source;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	/** What the audio service does with this list. Stored by name, so never null. */
	public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
	/** -1 when no track is current. */
	public int currentIndex = -1;
	/** Playback position in the current track, in milliseconds. */
	public int position;
	/**
	 * When the tracks were expanded. Written and read back unchanged, so the age the managers
	 * check counts from the expansion, not from the last save.
	 */
	public long timestamp;

	// Carried from one version of the list to the next by the playlist managers.
	public String description;
	public String link;
	public String author;
	public String artworkUrl;
	public String url;
	public String path;
	public String baseUrl;
	public String mediaFolder;
	public Bundle metadata;
	public Bundle options;
	public Bundle settings;
	public Bundle extras;

	/**
	 * The tracks in play order; shuffle() reorders them in place, and only build() and
	 * toPlaylist() add to them.
	 */
	private final List<AudioItem> items = new ArrayList<AudioItem>();

	Playlist() {
	}

	/**
	 * Called before a screen hands a new version of its list to the audio service. Nothing needs
	 * to be prepared: the lists are plain objects.
	 */
	public static void beginUpdate() {
	}

	/**
	 * True when the types array holds a podcast feed, which only a playlist manager can expand.
	 */
	public static boolean isExpandable(Context context, int typesId, int filesId) {
		// Checks each entry's type, so one podcast entry anywhere makes the whole list expandable.
		for (String type : context.getResources().getStringArray(typesId)) {
			if (TrackType.parse(type) == TrackType.PODCAST) {
				return true;
			}
		}
		return false;
	}

	/**
	 * True for any version of the same list, whatever its tracks, order or current index.
	 */
	public boolean isSameAs(Playlist other) {
		// Compares ids only; two null ids count as the same list, and a null other never does.
		return other != null && TextUtils.equals(id, other.id);
	}

	public boolean isEqualTo(Playlist other) {
		// Identity, not content: a separate copy with the same tracks is not equal.
		return this == other;
	}

	public boolean hasSameOrder(Playlist other) {
		if (other == this) {
			return true;
		}
		// Lists of different lengths differ; otherwise the tracks are compared pairwise in order.
		if (other == null || other.items.size() != items.size()) {
			return false;
		}
		for (int i = 0; i < items.size(); i++) {
			if (!AudioItem.areEqual(items.get(i), other.items.get(i))) {
				return false;
			}
		}
		return true;
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public boolean isCurrentIndex(int index) {
		// The validity check means -1 never counts as current, even when currentIndex is -1.
		return isValidIndex(index) && index == currentIndex;
	}

	/** Null for a bad index. */
	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		// Not checked against the size; getCurrentItem() then returns null for an out-of-range
		// index.
		currentIndex = index;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	/** The key of the item in the download cache: its url. */
	public String getCacheKey(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.url : null;
	}

	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (AudioItem.areEqual(items.get(i), item)) {
				return i;
			}
		}
		return -1;
	}

	public int indexOfUrl(String url) {
		for (int i = 0; i < items.size(); i++) {
			// The null check makes a null url match nothing, not a track whose url is null.
			if (url != null && url.equals(items.get(i).url)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Moves to the next track. Past the last one it wraps to the first only when all tracks
	 * repeat; otherwise the last track stays current.
	 */
	public void advance(AdvanceReason reason) {
		if (items.isEmpty()) {
			return;
		}
		// With no current track (-1), the first track becomes current.
		int next = currentIndex + 1;
		// Example: with 3 tracks at index 2, next is 3, so under ALL_TRACKS the index becomes 0
		// and otherwise it stays 2.
		if (next >= items.size()) {
			if (repeatMode != RepeatMode.ALL_TRACKS) {
				return;
			}
			next = 0;
		}
		currentIndex = next;
	}

	/**
	 * Moves to the previous track. Before the first one it wraps to the last only when all tracks
	 * repeat; otherwise the first track becomes current.
	 */
	public void previous() {
		if (items.isEmpty()) {
			return;
		}
		// From index -1, prev is -2, so the list starts at the last track under ALL_TRACKS and at
		// the first otherwise.
		int prev = currentIndex - 1;
		if (prev < 0) {
			prev = repeatMode == RepeatMode.ALL_TRACKS ? items.size() - 1 : 0;
		}
		currentIndex = prev;
	}

	/**
	 * Puts the tracks in a random order. The current track stays current at its new index.
	 */
	public void shuffle() {
		// The item is captured before the shuffle because the index it sits at will change.
		AudioItem current = getCurrentItem();
		Collections.shuffle(items);
		if (current != null) {
			// The item is looked up again after the reorder; with no current item, currentIndex is
			// left as it was, e.g. -1.
			currentIndex = items.indexOf(current);
		}
	}

	/**
	 * Turns an enum into its name and null into null for the JSON writer.
	 */
	private static String nameOf(Enum<?> value) {
		return value != null ? value.name() : null;
	}

	/**
	 * Builds a playlist from the resource arrays of a screen. A podcast feed entry is downloaded
	 * and becomes one remote-file track per feed item with an audio enclosure.
	 */
	public static class PlaylistExpander {
		public String id;
		public String name;
		/** When not set, build() takes the part of the id before "/". */
		public String folder;
		public String ownerClassName;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public PlaylistSource source;
		public int currentIndex = -1;
		public int position;
		public String description;
		public String link;
		public String author;
		public String artworkUrl;
		public String url;
		public String path;
		public String baseUrl;
		public String mediaFolder;
		public Bundle metadata;
		public Bundle options;
		public Bundle settings;
		public Bundle extras;

		/**
		 * Tracks collected so far; build() gives the playlist its own list holding the same items.
		 */
		private final List<AudioItem> items = new ArrayList<AudioItem>();
		/** cancel() writes it from another thread while addTracks runs. */
		private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

		/**
		 * Keeps nothing from the context; every field stays at its default.
		 */
		public PlaylistExpander(Context context) {
		}

		public PlaylistExpander(String id, String name) {
			this.id = id;
			this.name = name;
		}

		/**
		 * Adds the tracks of the resource arrays at once, on the calling thread.
		 */
		public PlaylistExpander fromResources(Context context, int filesId, int titlesId, int descriptionsId, int typesId) {
			Resources res = context.getResources();
			// The four arrays are parallel: entry i of each describes the same track.
			return addTracks(res.getStringArray(filesId), res.getStringArray(titlesId),
				res.getStringArray(descriptionsId), res.getStringArray(typesId));
		}

		/**
		 * Adds one track per entry of the parallel arrays, or the tracks of a podcast feed. Stops
		 * adding once cancelled. A feed that cannot be read fails the expansion: build() then
		 * returns null.
		 */
		public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			// Goes through setState, so a cancel made before the call survives and the loop adds
			// nothing.
			setState(PlaylistLoader.LoaderState.RUNNING);
			try {
				// The cancel check sits in the loop condition, so a cancel takes effect between
				// entries; a feed being read stops at its next parse event.
				for (int i = 0; i < files.length && !isCancelled(); i++) {
					TrackType type = TrackType.parse(types[i]);
					if (type == TrackType.PODCAST) {
						addFeed(files[i]);
					} else {
						items.add(new AudioItem(type, files[i], titles[i], descriptions[i]));
					}
				}
				setState(PlaylistLoader.LoaderState.DONE);
			} catch (IOException | XmlPullParserException e) {
				Log.w(TAG, "Cannot read a podcast feed", e);
				// Tracks added before the failure stay in the list, but build() returns null once
				// the state is FAILED.
				setState(PlaylistLoader.LoaderState.FAILED);
			}
			return this;
		}

		/**
		 * Parses the feed straight from the stream and keeps one track for each item element that
		 * has an audio enclosure.
		 */
		private void addFeed(String feedUrl) throws IOException, XmlPullParserException {
			HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
			try {
				InputStream in = connection.getInputStream();
				XmlPullParser parser = Xml.newPullParser();
				parser.setInput(in, null);
				boolean inItem = false;
				String title = null, text = null, enclosure = null;
				int event = parser.getEventType();
				while (event != XmlPullParser.END_DOCUMENT && !isCancelled()) {
					String tag = parser.getName();
					if (event == XmlPullParser.START_TAG) {
						if ("item".equals(tag)) {
							inItem = true;
							// A new item resets the collected values, so fields of the previous
							// item never carry over.
							title = text = enclosure = null;
						} else if (inItem && "title".equals(tag)) {
							// nextText() leaves the parser on the end tag, so the next() at the
							// bottom of the loop steps past it.
							title = parser.nextText().trim();
						} else if (inItem && "description".equals(tag)) {
							text = parser.nextText().trim();
						} else if (inItem && "enclosure".equals(tag)) {
							String type = parser.getAttributeValue(null, "type");
							// Only audio MIME types are kept, e.g. "audio/mpeg" but not
							// "video/mp4"; if an item has several audio enclosures, the last one
							// wins.
							if (type != null && type.startsWith("audio/")) {
								enclosure = parser.getAttributeValue(null, "url");
							}
						}
					} else if (event == XmlPullParser.END_TAG && "item".equals(tag)) {
						inItem = false;
						// An item without an audio enclosure is dropped; its title and text may
						// stay null.
						if (enclosure != null) {
							items.add(new AudioItem(TrackType.FILE, enclosure, title, text));
						}
					}
					event = parser.next();
				}
			} finally {
				connection.disconnect();
			}
		}

		private void setState(PlaylistLoader.LoaderState newState) {
			// CANCELLED is final: once set, no later state replaces it, so a finishing worker
			// cannot hide the cancel.
			if (state != PlaylistLoader.LoaderState.CANCELLED) {
				state = newState;
			}
		}

		/** May be called from any thread; addTracks stops at the next track or feed item. */
		public void cancel() {
			state = PlaylistLoader.LoaderState.CANCELLED;
		}

		public boolean isCancelled() {
			return state == PlaylistLoader.LoaderState.CANCELLED;
		}

		public boolean isPending() {
			return state == PlaylistLoader.LoaderState.PENDING;
		}

		public boolean isRunning() {
			return state == PlaylistLoader.LoaderState.RUNNING;
		}

		/**
		 * The playlist, stamped with the time of the expansion; null when cancelled or failed.
		 */
		public Playlist build() {
			// PENDING, RUNNING and DONE all build; the playlist holds whatever tracks were added
			// so far.
			if (state == PlaylistLoader.LoaderState.CANCELLED || state == PlaylistLoader.LoaderState.FAILED) {
				return null;
			}
			Playlist playlist = new Playlist();
			playlist.id = id;
			playlist.name = name;
			playlist.folder = folder;
			playlist.ownerClassName = ownerClassName;
			// An id without "/" leaves folder and ownerClassName as they were set, possibly null.
			if (id != null && id.indexOf('/') >= 0) {
				// The id starts with the owner screen's name ("Audio61698/playlist_0"), which the managers'
				// expanders keep when they rebuild a playlist.
				String screen = id.substring(0, id.indexOf('/'));
				if (folder == null) {
					playlist.folder = screen;
				}
				if (ownerClassName == null) {
					// Joins this class's package name with the screen part of the id to form a
					// full class name.
					playlist.ownerClassName = Playlist.class.getPackage().getName() + "." + screen;
				}
			}
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			playlist.source = source;
			playlist.currentIndex = currentIndex;
			playlist.position = position;
			playlist.description = description;
			playlist.link = link;
			playlist.author = author;
			playlist.artworkUrl = artworkUrl;
			playlist.url = url;
			playlist.path = path;
			playlist.baseUrl = baseUrl;
			playlist.mediaFolder = mediaFolder;
			playlist.metadata = metadata;
			playlist.options = options;
			playlist.settings = settings;
			playlist.extras = extras;
			// The items are shared, not cloned: the new playlist and the expander hold the same
			// AudioItem objects.
			playlist.items.addAll(items);
			// The time of this call, not of the feed download; the loader later writes it
			// unchanged.
			playlist.timestamp = System.currentTimeMillis();
			return playlist;
		}
	}

	/**
	 * Reads or writes a playlist as a JSON file in the app's private files.
	 */
	public static class PlaylistLoader {
		public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

		/** Set to CANCELLED from the main thread while the worker reads or writes. */
		public volatile LoaderState state = LoaderState.PENDING;
		/** The playlist's expansion time, as read from the file or taken from the playlist. */
		public long timestamp;

		/**
		 * Set only by the writing constructor; load() fills json instead.
		 */
		private Playlist playlist;
		/**
		 * The parsed file; toPlaylist() reads from it, and only when the state is DONE.
		 */
		private JSONObject json;

		public PlaylistLoader() {
		}

		/**
		 * Takes the playlist's own timestamp, so write() keeps the expansion time.
		 */
		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
			timestamp = playlist.timestamp;
		}

		public boolean isFailed() {
			return state == LoaderState.FAILED;
		}

		public boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		public boolean isPending() {
			return state == LoaderState.PENDING;
		}

		public boolean isRunning() {
			return state == LoaderState.RUNNING;
		}

		private void setState(LoaderState newState) {
			if (state != LoaderState.CANCELLED) {
				state = newState;
			}
		}

		/**
		 * Reads the file. A missing file throws FileNotFoundException; a file that is not a
		 * playlist ends FAILED and throws an IOException.
		 */
		public void load(Context context, String filename) throws IOException {
			// A cancel made before the call survives this, so the loop reads one buffer, discards
			// it and the method returns.
			setState(LoaderState.RUNNING);
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			try {
				InputStream in = context.openFileInput(filename);
				try {
					byte[] buffer = new byte[8192];
					int n;
					// The read comes before the cancel check, so a cancel discards the buffer just
					// read; read() returns -1 at the end of the file.
					while ((n = in.read(buffer)) > 0 && !isCancelled()) {
						data.write(buffer, 0, n);
					}
				} finally {
					in.close();
				}
			} catch (IOException e) {
				// Covers a missing file, a read error and a close error alike; the exception is
				// rethrown unchanged.
				setState(LoaderState.FAILED);
				throw e;
			}
			// A cancelled load keeps no JSON, so toPlaylist() then returns null.
			if (isCancelled()) {
				return;
			}
			try {
				json = new JSONObject(data.toString("UTF-8"));
				// A file without a numeric "timestamp" key is rejected as not a playlist.
				timestamp = json.getLong("timestamp");
				setState(LoaderState.DONE);
			} catch (JSONException e) {
				Log.w(TAG, "Not a playlist: " + filename, e);
				setState(LoaderState.FAILED);
				throw new IOException(e);
			}
		}

		/** The playlist read by load, or null if none was read. */
		public Playlist toPlaylist(Context context) {
			if (state != LoaderState.DONE || json == null) {
				return null;
			}
			Playlist p = new Playlist();
			// optString with a null fallback keeps absent keys null, matching how toJson leaves
			// null values out.
			p.id = json.optString("id", null);
			p.name = json.optString("name", null);
			p.folder = json.optString("folder", null);
			p.ownerClassName = json.optString("ownerClassName", null);
			String source = json.optString("source", null);
			// valueOf throws IllegalArgumentException on an unknown name, and that is not caught
			// here.
			p.source = source != null ? PlaylistSource.valueOf(source) : null;
			p.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
			p.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
			// Absent values fall back to the Playlist defaults: no current track and position 0.
			p.currentIndex = json.optInt("currentIndex", -1);
			p.position = json.optInt("position");
			p.timestamp = timestamp;
			JSONArray items = json.optJSONArray("items");
			for (int i = 0; items != null && i < items.length(); i++) {
				JSONObject o = items.optJSONObject(i);
				String type = o.optString("type", null);
				AudioItem item = new AudioItem(type != null ? TrackType.valueOf(type) : null,
					o.optString("url", null), o.optString("title", null), o.optString("description", null));
				item.artist = o.optString("artist", null);
				item.album = o.optString("album", null);
				item.year = o.optString("year", null);
				p.items.add(item);
			}
			return p;
		}

		/**
		 * Writes the playlist given to the constructor, replacing the file.
		 */
		public void write(Context context, String filename) throws IOException {
			setState(LoaderState.RUNNING);
			try {
				// The JSON is built in full before the file is opened, so a cancel or a JSON error
				// leaves the old file as it was.
				byte[] data = toJson(playlist).toString().getBytes("UTF-8");
				if (isCancelled()) {
					return;
				}
				// MODE_PRIVATE replaces any existing file rather than appending to it.
				OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
				try {
					out.write(data);
				} finally {
					out.close();
				}
				setState(LoaderState.DONE);
			} catch (JSONException e) {
				setState(LoaderState.FAILED);
				throw new IOException(e);
			} catch (IOException e) {
				setState(LoaderState.FAILED);
				throw e;
			}
		}

		private static JSONObject toJson(Playlist p) throws JSONException {
			JSONObject json = new JSONObject();
			// put() leaves out a null value.
			json.put("id", p.id);
			json.put("name", p.name);
			json.put("folder", p.folder);
			json.put("ownerClassName", p.ownerClassName);
			json.put("source", nameOf(p.source));
			json.put("shuffleMode", nameOf(p.shuffleMode));
			json.put("repeatMode", nameOf(p.repeatMode));
			// currentIndex and position are always written, so a reload restores -1 as -1.
			json.put("currentIndex", p.currentIndex);
			json.put("position", p.position);
			json.put("timestamp", p.timestamp);
			JSONArray items = new JSONArray();
			for (AudioItem item : p.items) {
				JSONObject o = new JSONObject();
				o.put("type", nameOf(item.type));
				o.put("url", item.url);
				o.put("title", item.title);
				o.put("description", item.description);
				o.put("artist", item.artist);
				o.put("album", item.album);
				o.put("year", item.year);
				items.put(o);
			}
			// An empty playlist still writes an empty items array.
			json.put("items", items);
			return json;
		}
	}
}
