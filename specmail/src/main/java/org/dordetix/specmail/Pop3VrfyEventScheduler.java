package org.dordetix.specmail;

import java.io.IOException;
import java.util.StringTokenizer;

/**
 * Verification pass rather than timed load: one thread walks every user from userMin to userMax
 * once. It records a count per matched message size and per mailbox size.
 */
class Pop3VrfyEventScheduler extends Pop3NoopEventScheduler {

	protected void makeNewThread() {
		// no new threads are made for the verification
	}

	protected void startThreadMaker() {
		// will do nothing
	}

	public double getNextInterval() {
		// The interval is so large that the timed event loop never fires on its own. Work comes
		// only from verifyMailboxes().
		return 1.0E09;
	}

    private final String MSGSTR = "MSGSIZE=";
    private final String MBOXSTR = "MBOXSIZE=";
    
	int[] sizeCount;
	private int user;

	/**
	 * Returns the sizeCount entry at the last index whose value is <= size; size below every entry
	 * gives sizeCount[0]. For {1000, 5000, 10000}: 7000 gives 5000 and 500 gives 1000. An empty
	 * array throws.
	 */
	private int findSize(int size) {
		int index = 0;
		for (int i = 0; i < sizeCount.length; ++i)
			if (size >= sizeCount[i])
				index = i;
		return sizeCount[index];
	}

	/**
	 * Returns early after STAT or LIST if stopped, recording nothing for this mailbox. Returns
	 * stopped.
	 */
	public boolean POP3WORK(Connection c, int user)
			throws java.io.IOException {

		// check mailbox for messages no-op as part of checking mailbox
		int numberOfMessages = STAT(c);
		if (stopped)
			return true;

		// get the message list
		String list[] = LIST(c);
		if (stopped)
			return true;

		// get the message sizes (and match to the POP size array)
		for (int i = 0; i < numberOfMessages && !stopped; ++i) {
			if (debug)
				Configuration.println("Thread " + name + "+"
						+ EventScheduler.threadId() + " MsgSize [" + i
						+ "] = " + list[i]);
			// Each line is "index size"; the first token is dropped and the second parsed. A
			// non-numeric size throws NumberFormatException.
			StringTokenizer tokens = new StringTokenizer(list[i], " ,\n", false);
			if (tokens.hasMoreTokens()) {
				tokens.nextToken(); // skip index
				if (tokens.hasMoreTokens()) {
					int size = Integer.parseInt(tokens.nextToken());
					size = findSize(size);
					addResult(MSGSTR + size, 0); // result added as count, so want
										// unity...
				}
				else {
					// A line without a size token records a protocol error, then aborts this
					// mailbox with IOException.
					addResult(PROT_ERROR, 0);
					Configuration.println("Warning: POP3 message size"
							+ " parsing error, string=" + list[i]);
					throw new IOException(
							"Message size parsing error, string="
									+ list[i]);
				}
			} else {
				addResult(PROT_ERROR, 0);
				Configuration.println("Warning: POP3 message size"
						+ " parsing error, string=" + list[i]);
				throw new IOException("Message size parsing error, string="
						+ list[i]);
			}
		}

		// make count of mailboxes for verification
		addResult(MBOXSTR + numberOfMessages, 0); // result added as count, so want
							// unity...

		return stopped;
	}

	/**
	 * Returns the user set by verifyMailboxes(), so each doEvent() handles exactly that mailbox.
	 */
	protected int nextUser() {
		return user;
	}

	public void verifyMailboxes() {
		for (int user = userMin; user <= userMax; ++user) {
			// check to make sure that we have not been stopped
			if (stopped) {
				Configuration.println("Pop3Vrfy stopped prematurely.");
				break;
			}

			// Must be set before doEvent(), which reads it through nextUser().
			this.user = user;
			try {
				doEvent(); // execute the next task
			}

			catch (AbortException abort) {
				if (debug)
					Configuration.println("*** Pop3VrfyEventScheduler(" + name + "+"
							+ EventScheduler.threadId()
							+ "): event aborted (" + abort + ")");
			}
		}

		Configuration.println("Pop3Vrfy done.");

		// notify anyone waiting on a "stopped" condition, namely
		// the waitComplete() method...
		synchronized (this) {
			// Counted and signalled under the monitor so a waiter in waitComplete() sees the new
			// count.
			nStopped++;
			notifyAll();
		}
	}

	public synchronized void start() {
		// start the mailbox verification thread
		Thread t = new Thread() {
			public void run() {
				try {
					verifyMailboxes();
				} catch (Exception e) {
					System.err
							.println("Error: Pop3VrfyEventScheduler("
									+ Pop3VrfyEventScheduler.this.name + "): throws " + e);
					e.printStackTrace();
					// Any other failure ends the whole process.
					System.exit(1);
				}
			} // run()
		};
		if (debug)
			Configuration.println("Pop3VrfyEventScheduler(" + name + "+"
					+ EventScheduler.threadId()
					+ "): Starting POP3 verification thread");
		t.start();

		// count the started thread
		nStarted++;
		if (debug)
			Configuration.println("*** Pop3VrfyEventScheduler(" + name
					+ "): Starting event thread");

		Thread.yield();
	}

	protected String eventDescription() {
		return "(verifying mailbox " + user + ")";
	}

	Pop3VrfyEventScheduler(WorkLoadTuple wlt, Configuration c,
			ResultSet results) {

		// call Pop3NoopEventScheduler
		super(wlt, c, results, "Pop3VrfyEventScheduler", "POP3VRFY");
		sizeCount = c.getSizeCount();
		modemEmulate = false;
	}
}
