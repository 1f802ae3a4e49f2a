/*
 * Sets up shared static state at process start: NetworkUtils gets the application context and
 * AudioCacheMap gets its cache directory.
 */
package com.ValraDex.SouratAlBaqara;

import android.app.Application;

import java.io.File;

/**
 * Hands the application context to the classes that are called without one.
 */
public class AudioApplication extends Application {
	@Override
	public void onCreate() {
		super.onCreate();
		NetworkUtils.setContext(this);
		AudioCacheMap.setDirectory(new File(getFilesDir(), "audio_cache").getPath());
	}
}
