package app.utils.connman;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Future;

/**
 * A thread-safe futures tracker, removes done futures at every state change.
 */
class FutureTracker
{

	/**
	 * Done futures are pruned lazily, on add and on allFinished.
	 */
	private final Set<Future> futures = new HashSet<>();

	/**
	 * Add the given future
	 */
	public synchronized void add(final Future future)
	{
		removeDone();
		futures.add(future);
	}

	/**
	 * Returns true when no tracked future is still running
	 */
	public synchronized boolean allFinished()
	{
		removeDone();
		return futures.isEmpty();
	}

	/**
	 * Remove all futures
	 */
	public synchronized void clear()
	{
		// Only forgets the futures; it does not cancel them.
		futures.clear();
	}

	/**
	 * Clean-up - remove done futures
	 */
	private void removeDone()
	{
		// Callers must hold this object's lock.
		futures.removeIf(Future::isDone);
	}
}
