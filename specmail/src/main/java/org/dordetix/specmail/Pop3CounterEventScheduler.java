package org.dordetix.specmail;

import java.io.IOException;

// Extend the NOOP scheduler so we can have a set of functions to call
//   a protocol-valid set of POP3 operations and get authentication, login, etc.

/**
 * Pop3CounterEventScheduler
 *	This scheduler returns the number of messages in a given mailbox,
 *   or -1 if the mailbox could not be checked.
 */
class Pop3CounterEventScheduler extends Pop3NoopEventScheduler {

	private int numberOfMessages;
	private int user;

	protected void makeNewThread() { }
	protected void startThreadMaker() { }
	public double getNextInterval() { return 1e9; }


	public boolean POP3WORK (Connection c, int user) throws IOException {
		numberOfMessages = STAT(c);
		// The count is kept in a field; the return value only reports whether the scheduler was
		// stopped.
		return stopped;
	}


	protected int nextUser() { return user; }

	protected String eventDescription() {
		return "(checking if mailbox " + user + " is empty)";
	}

	/**
	 * Synchronized because user and numberOfMessages are fields shared by each call.
	 */
	public synchronized int checkMailboxSize (int _user) {

		user = _user;

		try {
			doEvent();
		}
		catch ( AbortException e ) {
			Configuration.println(
				"Warning: mailbox " + user + " failed connection (" + e + ")" );
			// -1 separates a failed check from an empty mailbox, which returns 0.
			return -1;
		}

		if (debug) Configuration.println("mailbox " + user + " has " + numberOfMessages + " messages.");

		return numberOfMessages;
	}

	Pop3CounterEventScheduler( WorkLoadTuple tuple, Configuration config, ResultSet results ) {
		super( tuple, config, results, "Pop3CounterEventScheduler", "RETRYPOP" );
		// Modem emulation is off so the check runs at full line speed.
		modemEmulate = false;
	}
}
