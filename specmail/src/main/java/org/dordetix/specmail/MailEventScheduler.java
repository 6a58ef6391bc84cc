package org.dordetix.specmail;

import java.io.IOException;

/****************************************************************************
 * MailEventScheduler
 *
 * This abstract class serves as an base class for email protocol classes,
 * providing utility methods and shared data of use for the class.
 *
 ***************************************************************************/


abstract class MailEventScheduler extends EventScheduler
{
	protected static final String PROT_ERROR = "* Protocol Error";

	/** Protocol Specification Statements */
	protected static final String EOL = "\r\n";
	protected static final String CONNECT = "Connect";
	protected static final int MSL_VALUEx2 = 130; // 2 * 65 ms, the pause before a deliberate disconnect
	protected static final String BAD_RESPONSE = "Bad response: ";
	protected static final char DOT = '.';

	/** Protocol Command prefixes */
	protected static final String CMD_DISCONNECT = "Disconnect";

	protected Configuration config;
	protected String protocol;
	protected ResultSet results;
	private double meanEventInterval;
	protected String userRoot;
	protected int userMin, userMax;

	{ userRoot = "test"; }

	/**  Return a random user number between userMin and userMax
	 */
	protected int nextUser () {
		// Uniform over userMin..userMax inclusive; e.g. 1..100 gives at most 1 + 99 = 100, since
		// Math.random() is below 1.
		return userMin + (int) (Math.random() * (userMax - userMin + 1));
	}

	protected String nextUserID () {
		int random = nextUser();
		if (debug)
		{
			Configuration.println(
			"Thread "+name+"+"+threadId()+" Random User: " + userRoot +
			random);
		}
		// userRoot starts as "test" from the initializer, but the constructor always replaces it
		// with USERNAME_PREFIX.
		return userRoot + random;
	}

	/**
	 * doCommand
	 * Issues a command to the server that returns one line of reply
	 */
	protected String doCommand( Connection c, String command ) throws IOException {

		String commandName = (command == null) ? CONNECT : command;
		String response = "X";

		// The timer covers sending and the one-line reply. After an exception it is left running
		// and the next startTimer restarts it, so failed commands add no time.
		c.startTimer();
		try {
			c.sendCommand( command );
		}
		catch ( IOException e ) {
			// Once stopped, I/O errors from closing sockets are expected, so an empty reply is
			// returned instead of failing.
			if (stopped) return "";
			Configuration.println( "Warning: MailEventScheduler.doCommand received exception " + e );
			throw new IOException( commandName + " error: " + e );
		}

		try {
			response = c.readLine();
			if (debug) Configuration.println(
				name+"+"+threadId()+" "+commandName+" response: "+response );
		}
		// If stopped, don't worry about read errors... they're expected
		catch ( IOException e ) {
			if (stopped) return "";
			Configuration.println( "Warning: MailEventScheduler.doCommand received exception " + e );
			throw new IOException( commandName + " error: " + e );
		}
		c.stopTimer();

		return response;
	}


	public void addResult(String entry, long val) {
		// Results arriving after stop are discarded.
		if (stopped) return;
		results.add(protocol+" "+entry, val);
	}

	public void addResult(String entry, long upload, long download, long val) {
		if (stopped) return;
		results.add(protocol+" "+entry, val);
		// Bytes truncate to whole KB, e.g. 1500 bytes records 1; 1..1023 bytes record 0.
		if (upload > 0) results.add(protocol+" "+entry+"(KB up)", upload/1024);
		if (download > 0) results.add(protocol+" "+entry+"(KB dn)", download/1024);
	}

	/**
	 * getNextInterval
	 *
	 * This method computes the delay to the next event using an exponentially
	 * distributed random number around the mean event interval
	 */
	public double getNextInterval() {

		double x;

		// x = 0 is excluded so the logarithm stays finite.
		do {
			x = Math.random();
		}
		while (x == 0.0);

		// -ln(x) for uniform x in (0,1) is exponential with mean 1; e.g. x = 0.5 gives 0.693 times
		// the mean interval.
		double e = -java.lang.Math.log(x);

		return meanEventInterval * e;
	}

	/**
	 * MailEventScheduler
	 *
	 * Constructor for the base class
	 */
	MailEventScheduler( String name, String _protocol, Configuration _config,
	                    ResultSet _results, double interval, int _userMin, int _userMax ) {

		super( name );
		config = _config;
		protocol = _protocol;
		results = _results;

		meanEventInterval = interval;

		userMin = _userMin;
		userMax = _userMax;
		userRoot = config.getValue("USERNAME_PREFIX");
		// The trace flag key is "TRACE_" followed by the protocol name.
		debug = config.getTraceValue( "TRACE_" + protocol );
	}




	protected void setInterval( double interval ) { meanEventInterval = interval; }

	protected void noteEvent() {
		Configuration.println( "EVENT: " + name + eventDescription() );
	}

}
