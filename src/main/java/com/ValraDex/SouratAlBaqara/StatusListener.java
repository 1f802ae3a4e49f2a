/*
 * Callback reporting a cache item's new state, together with the item's key.
 */
package com.ValraDex.SouratAlBaqara;

public interface StatusListener {
	void onStatusChanged(String key, CacheItem.CacheState state);
}
