package org.dordetix.specmail;

import java.util.Vector;

/**
 * EventScheduler
 *
 * The abstract base of every scheduler. A thread maker sleeps the interval
 * that getNextInterval() draws, then runs one doEvent() in a thread of its
 * own, so arrivals never wait for a slow session.
 */
public abstract class EventScheduler {

	protected String name;
	protected boolean debug = false;
	protected volatile boolean stopped = false;
	private volatile boolean rampingDown = false;

	/**
	 * Threads started and ended; changed under this object's monitor, with
	 * notifyAll, so waitComplete() sees them agree.
	 */
	protected int nStarted, nStopped;

	private Thread threadMaker;
	// the event threads still running, woken by stop()
	private Vector threads = new Vector();

	EventScheduler(String name) {
		this.name = name;
	}

	static long threadId() {
		return Thread.currentThread().getId();
	}

	public abstract void doEvent();

	/**
	 * @return the seconds to the next event
	 */
	public abstract double getNextInterval();

	// printed after the name by noteEvent
	protected String eventDescription() {
		return "";
	}

	/**
	 * Runs one doEvent() in a new thread. An AbortException or Error ends that
	 * event only, and the thread still counts as ended.
	 */
	protected void makeNewThread() {
		Thread t = new Thread() {
			public void run() {
				try {
					doEvent();
				} catch (Error e) {
					if (debug) Configuration.println("*** EventScheduler(" + name + "+" + threadId() + "): event aborted (" + e + ")");
				} finally {
					synchronized (EventScheduler.this) {
						threads.removeElement(this);
						nStopped++;
						EventScheduler.this.notifyAll();
					}
				}
			}
		};
		// started under the monitor, so stop() either wakes it or it never starts
		synchronized (this) {
			if (stopped) return;
			threads.addElement(t);
			nStarted++;
			t.start();
		}
	}

	protected void startThreadMaker() {
		Thread t = new Thread() {
			public void run() {
				while (!stopped && !rampingDown) {
					try {
						Thread.sleep((long) (1000 * getNextInterval()));
					} catch (InterruptedException e) { }
					if (stopped || rampingDown) break;
					makeNewThread();
				}
				if (debug) Configuration.println("*** EventScheduler(" + name + "): thread maker ends");
			}
		};
		synchronized (this) {
			threadMaker = t;
		}
		t.start();
	}

	public synchronized void start() {
		startThreadMaker();
	}

	/**
	 * No new event starts; running ones finish.
	 */
	public synchronized void rampDown() {
		rampingDown = true;
		if (threadMaker != null) threadMaker.interrupt();
	}

	/**
	 * Sets stopped and wakes every sleeping thread of the scheduler.
	 */
	public synchronized void stop() {
		stopped = true;
		if (threadMaker != null) threadMaker.interrupt();
		for (int i = 0; i < threads.size(); i++)
			((Thread) threads.elementAt(i)).interrupt();
	}

	/**
	 * Returns once no new event can start; with hard, once every thread the
	 * scheduler started has ended as well.
	 */
	public void waitComplete(boolean hard) {
		Thread maker;
		synchronized (this) {
			maker = threadMaker;
		}
		if (maker != null) {
			try {
				maker.join();
			} catch (InterruptedException e) { }
		}
		if (!hard) return;
		synchronized (this) {
			while (nStopped < nStarted) {
				try {
					wait();
				} catch (InterruptedException e) {
					return;
				}
			}
		}
	}
}
