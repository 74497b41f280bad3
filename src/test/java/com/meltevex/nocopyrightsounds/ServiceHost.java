/*
 * Keeps one Service per class for the current Robolectric application in static collections, and
 * drops them all when a new application object appears. service() creates instances on demand and
 * is what the other methods go through. bindable() stores a service's binder for later bindService
 * calls and remembers the intent. deliver() pushes one intent into a service, and run() alternates
 * idling the main looper with draining Robolectric's started and stopped lists until a whole pass
 * finds nothing.
 */
package com.meltevex.nocopyrightsounds;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Plays the host's part for services, which Robolectric only records: it creates each started or
 * bound service once, delivers its intents (onStartCommand; onHandleIntent for IntentServices),
 * destroys it when stopped, and hands its binder to the bindService calls that will be made.
 */
public final class ServiceHost
{
	/**
	 * Keyed by service class, so every intent for one class reaches the same instance until that
	 * service is stopped.
	 */
	private static final Map<Class<?>, Service> services = new HashMap<>();
	/** Robolectric lists each bindService intent among the started ones too; a bind starts nothing. */
	private static final Set<Intent.FilterComparison> bindIntents = new HashSet<>();
	private static Application application;
	/**
	 * One counter for all services, so each onStartCommand gets a new, higher start id; it is
	 * never reset.
	 */
	private static int startId;

	private ServiceHost() {}

	/** The running instance of the service class, created on first use. */
	@SuppressWarnings("unchecked")
	public static synchronized <T extends Service> T service(Class<T> type)
	{
		Application app = RuntimeEnvironment.getApplication();
		// Each test gets a new application, so an identity change clears instances and bind
		// intents left by a previous test.
		if(app != application)
		{
			services.clear();
			bindIntents.clear();
			application = app;
		}
		Service service = services.get(type);
		if(service == null)
		{
			// create() runs onCreate once, before any intent reaches the service.
			service = Robolectric.buildService(type).create().get();
			services.put(type, service);
		}
		return (T)service;
	}

	/** Makes a later bindService with an equal intent connect to the service's real binder. */
	public static void bindable(Intent intent)
	{
		// Going through service() creates the service first if needed, so onBind is called on a
		// created instance.
		IBinder binder = service(serviceClass(intent)).onBind(intent);
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), binder);
		// FilterComparison matches intents by action, data, type, component and categories but not
		// extras, so a started intent equal to this one is later taken for the bind.
		bindIntents.add(new Intent.FilterComparison(intent));
	}

	/** Delivers one intent to its service. */
	public static void deliver(Intent intent)
	{
		Service service = service(serviceClass(intent));
		try
		{
			if(service instanceof IntentService)
			{
				// onHandleIntent is protected and so reached by reflection; an exception it throws
				// comes back wrapped and is unwrapped below.
				findHandler(service.getClass()).invoke(service, intent);
			}
			else
				service.onStartCommand(intent, 0, ++startId);
		}
		catch(ReflectiveOperationException e)
		{
			// Fails the test with the service's own exception as the cause, when there is one.
			throw new AssertionError(e.getCause() != null ? e.getCause() : e);
		}
	}

	/**
	 * Runs the main looper and every service intent that is started or stopped, until none is
	 * left. An intent equal to a bindable one is taken for a bind and not delivered.
	 */
	public static void run()
	{
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		boolean busy = true;
		while(busy)
		{
			// Idling first lets posted work start or stop services; the outer loop repeats while
			// any pass found an intent, because delivering one may start or stop others.
			ShadowLooper.idleMainLooper();
			busy = false;
			Intent intent;
			while((intent = app.getNextStartedService()) != null)
			{
				if(!bindIntents.contains(new Intent.FilterComparison(intent)))
					deliver(intent);
				busy = true;
			}
			while((intent = app.getNextStoppedService()) != null)
			{
				// Removing the instance makes a later start create a new one; a stop for a service
				// never created is ignored.
				Service service = services.remove(serviceClass(intent));
				if(service != null)
					service.onDestroy();
				busy = true;
			}
		}
	}

	private static Method findHandler(Class<?> type) throws NoSuchMethodException
	{
		// Walks up from the concrete class and stops before IntentService, so the method found is
		// always a subclass's own.
		for(Class<?> c = type; c != IntentService.class; c = c.getSuperclass())
		{
			try
			{
				Method m = c.getDeclaredMethod("onHandleIntent", Intent.class);
				m.setAccessible(true);
				return m;
			}
			catch(NoSuchMethodException e)
			{
				// Declared further up.
			}
		}
		throw new NoSuchMethodException(type + ".onHandleIntent");
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Service> serviceClass(Intent intent)
	{
		try
		{
			// The intent must name a component; its class is loaded by name.
			return (Class<? extends Service>)Class.forName(intent.getComponent().getClassName());
		}
		catch(ClassNotFoundException e)
		{
			throw new AssertionError(e);
		}
	}
}
