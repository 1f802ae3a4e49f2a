/*
 * Keeps per-key download records in an access-ordered map. Every setter finds or creates its item
 * under the map's lock, then calls trim outside the lock to evict the eldest items and delete
 * their files through DeleteFileTask. State changes are then pushed to statusListener. writeTo and
 * readFrom save and restore the items as JSON, and mergeFrom folds a loaded map in.
 */
package com.ValraDex.SouratAlBaqara;

import com.ValraDex.SouratAlBaqara.CacheItem.CacheState;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The download cache: one CacheItem per key, the least recently used first. When more than
 * capacity items are held, the oldest is dropped and its file deleted; the outcome goes to
 * cacheListener. Setting a value for an unknown key adds an item. All members may be called from
 * any thread.
 */
public class AudioCacheMap {
	public interface CacheListener {
		void onDeleteResult(String key, String path, boolean success);
	}

	/**
	 * Capacity 0: any item a setter adds to this map is evicted again by the trim that follows.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	/**
	 * Shared by every instance; AudioApplication.onCreate sets it.
	 */
	private static String directory = "";

	public StatusListener statusListener;
	public CacheListener cacheListener;

	private final int capacity;
	/**
	 * The true third argument orders entries by access: get and put move a key to the end, but
	 * containsKey does not, so lookups such as getState or isDownloaded also keep an item from
	 * eviction.
	 */
	private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

	public AudioCacheMap(int capacity, CacheListener cacheListener) {
		this.capacity = capacity;
		this.cacheListener = cacheListener;
	}

	static void setDirectory(String directory) {
		AudioCacheMap.directory = directory;
	}

	public String getDirectory() {
		return directory;
	}

	/**
	 * A path in the cache directory named after the key's last segment, with the key's hash in
	 * front so that equal names from different urls do not meet.
	 */
	public String createTempPath(String key) {
		// Example: key "a/b c.mp3?t=1" gives name "b c.mp3", then "b_c.mp3"; a key with no '/'
		// keeps its whole text, since lastIndexOf returns -1.
		String name = key.substring(key.lastIndexOf('/') + 1);
		int query = name.indexOf('?');
		if (query >= 0)
			name = name.substring(0, query);
		name = name.replaceAll("[^A-Za-z0-9._-]", "_");
		return new File(directory, Integer.toHexString(key.hashCode()) + "_" + name).getPath();
	}

	public synchronized boolean contains(String key) {
		return items.containsKey(key);
	}

	public CacheItem getItem(String key) {
		synchronized (this) {
			CacheItem item = items.get(key);
			if (item != null)
				return new CacheItem(item);
		}
		return CacheItem.empty();
	}

	public synchronized boolean isDownloaded(String key) {
		CacheItem item = items.get(key);
		return item != null && item.flagged;
	}

	public synchronized CacheState getState(String key) {
		CacheItem item = items.get(key);
		return item != null ? item.state : CacheState.NONE;
	}

	public synchronized String getPath(String key) {
		CacheItem item = items.get(key);
		return item != null ? item.path : "";
	}

	public synchronized String getName(String key) {
		CacheItem item = items.get(key);
		return item != null ? item.name : "";
	}

	public void setFlag(String key, boolean flag) {
		synchronized (this) {
			item(key).flagged = flag;
		}
		// Runs after the lock is released; the item just touched is now the newest, so only older
		// items are evicted unless capacity is 0.
		trim();
	}

	public void setPath(String key, String path) {
		synchronized (this) {
			item(key).path = path;
		}
		trim();
	}

	public void setIndex(String key, int index) {
		synchronized (this) {
			item(key).index = index;
		}
		trim();
	}

	public void setState(String key, CacheState state) {
		synchronized (this) {
			item(key).state = state;
		}
		trim();
		// The listener is called after trim and outside the lock, so it can call back into the map
		// without blocking.
		notifyStatus(key, state);
	}

	public void setIndexState(String key, int index, CacheState state) {
		synchronized (this) {
			CacheItem item = item(key);
			item.index = index;
			item.state = state;
		}
		trim();
		notifyStatus(key, state);
	}

	private void notifyStatus(String key, CacheState state) {
		StatusListener listener = statusListener;
		if (listener != null)
			listener.onStatusChanged(key, state);
	}

	/**
	 * Takes in every item of source; where both hold a key, the source's item wins, but keeps this
	 * item's path and downloaded flag where the source's item has none.
	 */
	public void mergeFrom(AudioCacheMap source) {
		// getItems takes copies under the source's lock, so the source is not locked while this
		// map is updated.
		for (CacheItem item : source.getItems()) {
			synchronized (this) {
				CacheItem old = items.get(item.name);
				if (old != null && item.path.length() == 0) {
					item.path = old.path;
					item.flagged |= old.flagged;
				}
				// put on an existing key counts as access, so merged items move to the newest end.
				// Example: this map holds a and b with capacity 2 and the source holds c; after
				// the put, trim evicts a.
				items.put(item.name, item);
			}
			trim();
		}
	}

	/**
	 * The item for key, added if missing. The caller holds the lock.
	 */
	private CacheItem item(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem(key);
			items.put(key, item);
		}
		return item;
	}

	private void trim() {
		while (true) {
			final CacheItem eldest;
			synchronized (this) {
				if (items.size() <= capacity)
					return;
				Iterator<CacheItem> iterator = items.values().iterator();
				// The eldest is removed under the lock, but its file is deleted after the lock is
				// released.
				eldest = iterator.next();
				iterator.remove();
			}
			// An item with no path, or whose file is already gone, is dropped with no callback to
			// cacheListener.
			if (eldest.path.length() > 0 && new File(eldest.path).exists()) {
				new DeleteFileTask(new DeleteFileTask.DeleteCallback() {
					@Override
					public void onResult(boolean success) {
						CacheListener listener = cacheListener;
						if (listener != null)
							listener.onDeleteResult(eldest.name, eldest.path, success);
					}
				}).execute(eldest.path);
			}
		}
	}

	/**
	 * Copies of the items, the least recently used first.
	 */
	private synchronized List<CacheItem> getItems() {
		List<CacheItem> list = new ArrayList<>();
		for (CacheItem item : items.values())
			list.add(new CacheItem(item));
		return list;
	}

	/**
	 * Writes the items as a JSON array.
	 */
	void writeTo(File file) throws IOException, JSONException {
		// Items are written from least to most recently used, and readFrom restores that order by
		// inserting them in array order.
		JSONArray array = new JSONArray();
		for (CacheItem item : getItems()) {
			JSONObject object = new JSONObject();
			object.put("name", item.name);
			object.put("path", item.path);
			object.put("flagged", item.flagged);
			object.put("state", item.state.name());
			object.put("index", item.index);
			array.put(object);
		}
		try (OutputStream out = new FileOutputStream(file)) {
			out.write(array.toString().getBytes("UTF-8"));
		}
	}

	static AudioCacheMap readFrom(File file, int capacity) throws IOException, JSONException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (InputStream in = new FileInputStream(file)) {
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) > 0)
				bytes.write(buffer, 0, count);
		}
		JSONArray array = new JSONArray(bytes.toString("UTF-8"));
		// A fresh map with no cacheListener; items go straight into the map, so no trim and no
		// status notice runs while loading.
		AudioCacheMap cache = new AudioCacheMap(capacity, null);
		for (int i = 0; i < array.length(); i++) {
			// A missing key or a wrong type in any entry throws JSONException, and no map is
			// returned.
			JSONObject object = array.getJSONObject(i);
			CacheItem item = new CacheItem(object.getString("name"));
			item.path = object.getString("path");
			item.flagged = object.getBoolean("flagged");
			item.state = CacheState.valueOf(object.getString("state"));
			item.index = object.getInt("index");
			// An entry whose name repeats an earlier one replaces it and moves to the end.
			cache.items.put(item.name, item);
		}
		return cache;
	}
}
