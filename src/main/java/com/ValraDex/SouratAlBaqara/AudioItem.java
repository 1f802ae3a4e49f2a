/*
 * Describes one track and decides how tracks compare. Its kind decides how it is used: assets are
 * opened by relative path, the other kinds by url. Only FILE items are cacheable, and only FILE or
 * STREAM items have a url to share. The item can be passed in intents as a Parcelable.
 */
package com.ValraDex.SouratAlBaqara;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist. Assets are read from the playlist's folder, the other kinds by url.
 */
public class AudioItem implements Parcelable {
	/**
	 * All fields are public and may be null; the no-argument constructor sets none of them.
	 */
	public String title;
	public String description;
	public String artist;
	public String album;
	public String year;
	public String url;
	/**
	 * A null type makes isAsset, isCacheable and hasShareableUrl all false.
	 */
	public TrackType type;

	public AudioItem() {
	}

	public AudioItem(TrackType type, String url, String title, String description) {
		this.type = type;
		this.url = url;
		this.title = title;
		this.description = description;
	}

	/**
	 * An item with no url, which matches no track.
	 */
	public static AudioItem empty() {
		return new AudioItem();
	}

	public boolean isAsset() {
		return type == TrackType.ASSET;
	}

	/**
	 * Only remote files can be downloaded to the cache.
	 */
	public boolean isCacheable() {
		return type == TrackType.FILE;
	}

	public boolean hasShareableUrl() {
		return type == TrackType.FILE || type == TrackType.STREAM;
	}

	/**
	 * True when the other item is the same track: same url and kind.
	 */
	public boolean matches(AudioItem other) {
		// A null url never matches, not even the same object, so an item from empty() matches
		// nothing.
		return other != null && url != null && url.equals(other.url) && type == other.type;
	}

	/**
	 * True when both are null, or both hold the same track with the same texts.
	 */
	public static boolean areEqual(AudioItem a, AudioItem b) {
		if (a == b) {
			return true;
		}
		// TextUtils.equals treats two nulls as equal, so a missing title on both sides still
		// counts as equal.
		return a != null && b != null && a.type == b.type && TextUtils.equals(a.url, b.url)
			&& TextUtils.equals(a.title, b.title) && TextUtils.equals(a.description, b.description)
			&& TextUtils.equals(a.artist, b.artist) && TextUtils.equals(a.album, b.album)
			&& TextUtils.equals(a.year, b.year);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The write order must match the read order in createFromParcel, field for field.
		out.writeString(title);
		out.writeString(description);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
		out.writeString(url);
		// The enum travels by name, with null kept as null. On reading, a name TrackType does not
		// know makes valueOf throw.
		out.writeString(type != null ? type.name() : null);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			AudioItem item = new AudioItem();
			item.title = in.readString();
			item.description = in.readString();
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			item.url = in.readString();
			String type = in.readString();
			item.type = type != null ? TrackType.valueOf(type) : null;
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
