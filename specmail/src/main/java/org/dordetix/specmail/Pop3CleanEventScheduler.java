/*
 * Empties each mailbox numbered userMin through userMax by reusing the inherited POP3 event path:
 * cleanMailboxes steps nextBox, doEvent fetches the user through nextUser, and POP3WORK counts
 * messages with STAT and deletes each with DELE. start runs this once on a new thread, raising
 * nStarted before launch and nStopped with notifyAll afterward. Thread-making hooks are emptied
 * and the interval is fixed very large.
 */
package org.dordetix.specmail;

import java.io.IOException;

/**
 * Pop3CleanEventScheduler
 * 	Runs the cleanup of mailboxes after a test complete
 */
class Pop3CleanEventScheduler extends Pop3DeleEventScheduler {

	int nextBox;

	protected void makeNewThread() { }
	protected void startThreadMaker() { }
	public double getNextInterval() { return 1e9; }

	/**
	 * nextBox is the loop variable of cleanMailboxes, so each doEvent targets the box currently
	 * being cleaned.
	 */
	protected int nextUser() { return nextBox; }

	protected String eventDescription() {
		return "(cleaning mailbox " + nextBox + ")";
	}

	/**
	 * cleanMailboxes
	 * Cleanup all defined mailboxes, then count this scheduler as stopped and wake up waiters.
	 */
	void cleanMailboxes() {
		for (nextBox = userMin; nextBox <= userMax; nextBox++) {
			if (stopped) {
				Configuration.println("Pop3Clean stopped prematurely.");
				break;
			}
			try {
				doEvent();
			}
			catch ( AbortException e ) {
				if (debug) Configuration.println("*** Pop3CleanEventScheduler(" + name + "+" + threadId() + "): event aborted (" + e + ")");
			}
		}
		Configuration.println("Pop3Clean done.");
		synchronized( this ) {
			nStopped++;
			notifyAll();
		}
	}

	public boolean POP3WORK (Connection c, int user) throws IOException {

		int numberOfMessages = STAT(c);
		if (stopped) return true;

		// POP3 message numbers run from 1 to the STAT count; a count of zero skips deletion.
		for (int i = 1; i <= numberOfMessages; i++) {
			DELE(c, i);
			if (stopped) return true;
		}

		return false;
	}

	/**
	 * start
	 *  Runs the mailbox cleaning in its own thread (overrides EventScheduler.start)
	 */
	public synchronized void start()  {
		Thread t = new Thread() { public void run() {
			try {
				cleanMailboxes();
			}
			catch (Exception e) {
				System.err.println("Error: Pop3CleanEventScheduler("+Pop3CleanEventScheduler.this.name+"): throws "+e);
				e.printStackTrace();
				System.exit(1);
			}
		} };
		if (debug) Configuration.println("Pop3CleanEventScheduler("+name+"+"+threadId()+"): Starting mailbox cleaning thread");
		nStarted++;
		t.start();
		Thread.yield();
	}

	Pop3CleanEventScheduler( WorkLoadTuple tuple, Configuration config, ResultSet results ) {
		super( tuple, config, results, "Pop3CleanEventScheduler", "POP3CLEAN" );
		disconnectPercent = 0;
	}
}
