/*
 * Holds the service only weakly, so a client must null-check service.get() once the service has
 * been collected.
 */
package com.ValraDex.SouratAlBaqara;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder that hands a local service to the clients bound to it.
 */
public class ServiceBinder<T> extends Binder {
	public final WeakReference<T> service;

	public ServiceBinder(T service) {
		this.service = new WeakReference<>(service);
	}
}
