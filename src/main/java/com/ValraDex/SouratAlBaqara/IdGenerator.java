/*
 * Gives out increasing ints from one process-wide atomic counter; the first call returns 1.
 */
package com.ValraDex.SouratAlBaqara;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out ids (e.g. PendingIntent request codes) that were not handed out before in this process.
 */
public class IdGenerator {
	private static final AtomicInteger lastId = new AtomicInteger();

	public static int next() {
		return lastId.incrementAndGet();
	}
}
