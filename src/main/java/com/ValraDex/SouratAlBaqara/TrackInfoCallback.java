package com.ValraDex.SouratAlBaqara;

/**
 * Marker interface: AudioCacheService implements it and the screens hold fields of it.
 */
public interface TrackInfoCallback {
}
