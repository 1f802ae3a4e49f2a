/*
 * Holds the mutable record of one cached track: its key, file path, download flag, state and
 * stored position, with a copy constructor for taking snapshots.
 */
package com.ValraDex.SouratAlBaqara;

/**
 * One entry of the download cache. Its name is the key it is stored under (the track's url).
 */
public class CacheItem {
	public enum CacheState {
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED
	}

	public String name;
	public String path = "";
	/**
	 * True when the file at path holds the downloaded track.
	 */
	public boolean flagged;
	public CacheState state = CacheState.NONE;
	/**
	 * The stored playback position.
	 */
	public int index;

	CacheItem(String name) {
		this.name = name;
	}

	/**
	 * Copies every field, so later changes to the source leave the copy as it was.
	 */
	CacheItem(CacheItem item) {
		name = item.name;
		path = item.path;
		flagged = item.flagged;
		state = item.state;
		index = item.index;
	}

	public static CacheItem empty() {
		return new CacheItem("");
	}
}
