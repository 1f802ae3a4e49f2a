/*
 * Repeats a task on the main looper until stopped: start() schedules the first tick half a second
 * out, and each tick runs the task and then schedules the next one.
 */
package com.ValraDex.SouratAlBaqara;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every half second while started, e.g. to blink a view.
 */
public class BlinkTimer {
	private static final long INTERVAL_MS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable task;
	private boolean running;

	/**
	 * Reposts itself after each run, so the chain goes on until stop() removes the pending post.
	 */
	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			task.run();
			handler.postDelayed(this, INTERVAL_MS);
		}
	};

	public BlinkTimer(Runnable task) {
		this.task = task;
	}

	/** Starts the blinking; does nothing if it is already running. */
	public void start() {
		if (!running) {
			running = true;
			handler.postDelayed(tick, INTERVAL_MS);
		}
	}

	public void stop() {
		running = false;
		handler.removeCallbacks(tick);
	}
}
