/*
 * A client in the same process casts the binder it receives and calls getService to reach the
 * instance passed in.
 */
package com.app.thecarpentersalbumscollections;

import android.os.Binder;

/**
 * Hands a bound client the service itself, for calls within the app's process.
 */
public class ServiceBinder<T> extends Binder
{
	private final T service;
	
	public ServiceBinder(T service)
	{
		this.service = service;
	}
	
	public T getService()
	{
		return service;
	}
}
