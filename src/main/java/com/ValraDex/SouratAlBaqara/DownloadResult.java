/*
 * Immutable value holding the listener counts, online status, bitrate and song title of a stream
 * server, with one shared instance standing in for no status.
 */
package com.ValraDex.SouratAlBaqara;

/**
 * The status of a SHOUTcast stream server, as its /7.html page gives it.
 */
public class DownloadResult {
	/**
	 * Created once, so empty() always returns the same object and an identity check against it
	 * works.
	 */
	private static final DownloadResult EMPTY = new DownloadResult(0, 0, 0, 0, 0, 0, "");

	public final int currentListeners;
	/** Non-zero when the server is online. */
	public final int status;
	public final int peakListeners;
	public final int maxListeners;
	public final int uniqueListeners;
	public final int bitrate;
	/**
	 * Reached only through getSongTitle(); the other fields are public final.
	 */
	private final String songTitle;

	public DownloadResult(int currentListeners, int status, int peakListeners, int maxListeners, int uniqueListeners,
		int bitrate, String songTitle) {
		this.currentListeners = currentListeners;
		this.status = status;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.songTitle = songTitle;
	}

	/**
	 * The title of the song the stream plays; never null.
	 */
	public String getSongTitle() {
		return songTitle;
	}

	/**
	 * The one result that stands for "no status": screens compare with it by identity.
	 */
	public static DownloadResult empty() {
		return EMPTY;
	}
}
