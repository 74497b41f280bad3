/*
 * Wraps a service in a Binder for local clients without keeping the service reachable. A client
 * reads service.get() and must handle null.
 */
package com.meltevex.nocopyrightsounds;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to clients in this process: it holds a weak reference to its service, so get()
 * can yield null once the service is gone.
 */
public class ServiceBinder<S> extends Binder
{
	public final WeakReference<S> service;

	public ServiceBinder(S service)
	{
		this.service = new WeakReference<>(service);
	}
}
