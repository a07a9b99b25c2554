package com.mivorio.dev710560.app784255;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** What a bound service of this app returns: a weak reference to the service itself. */
public class ServiceBinder<T> extends Binder {
	public final WeakReference<T> serviceRef;

	public ServiceBinder(T service) {
		serviceRef = new WeakReference<>(service);
	}
}
