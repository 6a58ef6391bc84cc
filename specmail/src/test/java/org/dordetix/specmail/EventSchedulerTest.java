/*
 * Drives EventScheduler through a subclass whose events sleep. The tests check that events overlap
 * in separate threads, that rampDown lets running events finish while stop interrupts them, and
 * that after waitComplete(true) every started thread is counted as stopped.
 */
package org.dordetix.specmail;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class EventSchedulerTest {

	/** Events every 10 ms, each sleeping eventMillis, or until woken. */
	static class Sleeper extends EventScheduler {
		final long eventMillis;
		/**
		 * Synchronized because every event thread adds itself at the same time as the others; its
		 * size then counts distinct threads.
		 */
		final Set threads = Collections.synchronizedSet(new HashSet());
		final AtomicInteger running = new AtomicInteger(), mostRunning = new AtomicInteger();
		final AtomicInteger finished = new AtomicInteger(), woken = new AtomicInteger();

		Sleeper(long eventMillis) {
			super("Sleeper");
			this.eventMillis = eventMillis;
		}

		public double getNextInterval() {
			return 0.01;
		}

		public void doEvent() {
			threads.add(Thread.currentThread());
			// Keeps the peak number of events running at once; with 10 ms gaps and 100 ms events,
			// roughly ten overlap.
			mostRunning.accumulateAndGet(running.incrementAndGet(), Math::max);
			try {
				Thread.sleep(eventMillis);
				finished.incrementAndGet();
			} catch (InterruptedException e) {
				woken.incrementAndGet();
			}
			running.decrementAndGet();
			// A zero-length event throws after its bookkeeping, so its thread ends by an exception
			// and must still reach the scheduler's finally.
			if (eventMillis == 0) throw new AbortException("event fails");
		}
	}

	@Test
	void eventsRunInThreadsOfTheirOwnUntilRampDown() throws Exception {
		Sleeper s = new Sleeper(100);
		s.start();
		// At one event every 10 ms, this window starts at most about 40 events.
		Thread.sleep(400);
		s.rampDown();
		s.waitComplete(true);
		assertTrue(s.mostRunning.get() > 1, "events overlap");
		assertEquals(s.nStarted, s.threads.size());
		assertEquals(s.nStarted, s.nStopped);
		assertEquals(s.nStarted, s.finished.get());
		assertEquals(0, s.running.get());
		int started = s.nStarted;
		Thread.sleep(100);
		// waitComplete joined the thread maker, so no further event may start; the extra sleep
		// confirms nStarted stays put.
		assertEquals(started, s.nStarted, "no event after ramp down");
	}

	@Test
	void stopWakesSleepingEvents() throws Exception {
		Sleeper s = new Sleeper(60000);
		s.start();
		Thread.sleep(200);
		long before = System.currentTimeMillis();
		s.stop();
		// Both forms must return promptly; the five second bound shows stop interrupted the
		// minute-long sleeps rather than waiting them out.
		s.waitComplete(false);
		s.waitComplete(true);
		assertTrue(System.currentTimeMillis() - before < 5000);
		assertTrue(s.nStarted > 0);
		assertEquals(s.nStarted, s.woken.get());
		assertEquals(s.nStarted, s.nStopped);
	}

	@Test
	void anAbortedEventStillCountsAsEnded() throws Exception {
		Sleeper s = new Sleeper(0);
		s.start();
		Thread.sleep(200);
		s.rampDown();
		s.waitComplete(true);
		assertTrue(s.nStarted > 0);
		assertEquals(s.nStarted, s.nStopped);
	}
}
