/*
 * Immutable holder for four tag strings, any of which may be null because readTags passes missing
 * tags through.
 */
package com.ValraDex.SouratAlBaqara;

/**
 * The tags of an audio file.
 */
public class TrackInfo {
	public final String title;
	public final String artist;
	public final String album;
	public final String year;

	public TrackInfo(String title, String artist, String album, String year) {
		this.title = title;
		this.artist = artist;
		this.album = album;
		this.year = year;
	}
}
