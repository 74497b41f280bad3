/*
 * Repeats the given Runnable on the main thread every 500 ms by reposting it after each run, until
 * stop removes the pending post.
 */
package com.meltevex.nocopyrightsounds;

import android.os.Handler;
import android.os.Looper;

/** Runs a Runnable on the main thread every half second between start() and stop(). */
class BlinkTimer
{
	private static final int INTERVAL = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;

	BlinkTimer(final Runnable blink)
	{
		tick = new Runnable()
		{
			@Override
			public void run()
			{
				blink.run();
				// Reposted after the blink runs, so the 500 ms count from the end of one run to
				// the start of the next.
				handler.postDelayed(this, INTERVAL);
			}
		};
	}

	/** Starts ticking at once; a running timer starts over rather than ticking twice. */
	void start()
	{
		handler.removeCallbacks(tick);
		handler.post(tick);
	}

	void stop()
	{
		handler.removeCallbacks(tick);
	}
}
