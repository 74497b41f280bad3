/*
 * Hands out increasing int request codes from one atomic counter shared by every thread of the
 * process.
 */
package com.meltevex.nocopyrightsounds;

import java.util.concurrent.atomic.AtomicInteger;

/** Process-wide request codes, so that no two PendingIntents share one. */
final class IdGenerator
{
	private static final AtomicInteger lastId = new AtomicInteger();

	/** @return a code greater than every one returned before */
	static int next()
	{
		// The first call returns 1.
		return lastId.incrementAndGet();
	}
}
