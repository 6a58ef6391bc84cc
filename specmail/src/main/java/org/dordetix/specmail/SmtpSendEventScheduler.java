/*
 * Simulates SMTP clients delivering mail to a server and records each step's timing through
 * addResult. The constructor derives the event rate and the traffic split from configuration
 * values. Each doEvent call opens a Connection and checks the server's reply. It then runs HELO,
 * MAIL FROM, one or more RCPT TO commands, DATA and QUIT in that order, and stops early once
 * stopped is set. Message bodies are prefixes of one static cache of random text that all
 * instances share, built at class load and enlarged when a larger size is requested.
 */
package org.dordetix.specmail;

import java.io.IOException;
import java.util.Date;

// simulates delivery of mail to an SMTP server via SMTP protocol
class SmtpSendEventScheduler extends MailEventScheduler {
	/**
	 * Sent verbatim; MAIL FROM and RCPT TO end in a colon so the address is appended directly with
	 * no space.
	 */
	protected static final String CMD_HELO = "HELO";
	protected static final String CMD_MAILFROM = "MAIL FROM:";
	protected static final String CMD_RCPTTO = "RCPT TO:";
	protected static final String CMD_DATA = "DATA";
	protected static final String CMD_QUIT = "QUIT";
	protected static final String CMD_DOT = ".";

	protected String myServer;
	protected int myPort;
	protected String localDomain;
	protected String[] remoteDomains;
	protected double opsPerSecond;
	private int cmdCount;
	private boolean debugSize;

	/**
	 * Applies only to sessions whose origin is local (see doEvent).
	 */
	protected boolean modemEmulate = true;
	protected double disconnectPercent;
	/**
	 * These defaults are replaced in the constructor: the destination percent from config, the
	 * origin percent by calculation.
	 */
	protected double msgOriginLocalPercent = 100;
	protected double msgDestinationLocalPercent = 100;
	/**
	 * Base time allowance for the DATA pass/fail check, replaced by SIMPLE_COMMAND_QOS_SECONDS in
	 * the constructor.
	 */
	double simpleCommandQosSeconds = 5.0;

	/*
	  Selects the delivery domain for outgoing mail. 
	 */
	protected String nextDomain(boolean localOrigin) {
		double r = (100.0 * Math.random());
		// A remote origin always gets a local destination, so remote-to-remote mail is never
		// generated; with 90 percent, a local sender goes remote only when r is 90 or more.
		boolean local = (!localOrigin) || (r < msgDestinationLocalPercent);
		addResult((local ? "TO LOCAL" : "TO REMOTE"), 0);
		String domain = (local ? localDomain : pickRemoteDomain());
		if (debug)
			Configuration.println("Thread " + name + '+' + threadId()
				+ " Random (" + r + ") Domain: " + domain);
		return domain;
	}

	protected String pickRemoteDomain() {
		// Math.random() is below 1, so the index stays below length; an empty array would throw.
		return remoteDomains[(int) (remoteDomains.length * Math.random())];
	}

	/*
	   Select number of recipients of message from configuration criteria.
	 */
	protected int nextNumberOfRecipients() {
		double random = 100 * Math.random();
		double[] recipientPercent = config.getRecipientPercent();
		int[] recipientCount = config.getRecipientCount();
		double percent = 0;
		// Cumulative walk: percents {50,30,20} with counts {1,2,5} and random 65 give sums 50 then
		// 80, so 2 is returned. The comparison is strict, so percents summing below 100 can fall
		// through to the exit below.
		for (int i = 0; i < recipientPercent.length; i++) {
			percent += recipientPercent[i];
			if (random < percent) {
				if (debug)
					Configuration.println("Thread " + name + '+'
						+ threadId() + " Random recipient: "
						+ recipientCount[i]);
				return recipientCount[i];
			}
		}

		// just in case none of the percentage checks passed, do a simple
		// debugging dump and exit
		System.err.println("Error: ***** in "
			+ "SmtpSendEventScheduler.nextNumberOfReceipients(); random="
			+ random);
		for (int i = 0; i < recipientPercent.length; i++)
			System.err.println("  percent=" + recipientPercent[i]
				+ "; recipients=" + recipientCount[i]);
		// System.exit ends the JVM; the return only satisfies the compiler.
		System.exit(1);
		return 0;
	}

	protected String nextTypedUserID() {
		return nextUserID();
	}

	protected String doCommand(Connection c, String command) throws IOException {
		String response = super.doCommand(c, command);
		// Only 2xx and 3xx replies pass (3xx covers the DATA go-ahead); null or empty replies also
		// count as protocol errors, and the IOException aborts the session in doEvent.
		if (response == null || response.length() < 1 || !(response.charAt(0) == '2' || response.charAt(0) == '3')) {
			addResult(PROT_ERROR, 0);
			Configuration.println("Warning: SMTP SEND response error: "
				+ response);
			throw new IOException(command + " error: " + response);
		}
		return response;
	}

	/*
	  Sends one or more RCPT TO: commands after MAIL FROM:; returns line
	  containing recipients. 
	 */
	protected String sendRCPT(Connection c, boolean localOrigin) throws IOException {
		int numRecipients = nextNumberOfRecipients();
		StringBuffer toList = new StringBuffer();
		toList.append("To: ");
		for (int i = 0; i < numRecipients; i++) {
			String mailDomain = nextDomain(localOrigin);
			String uid = nextTypedUserID();
			// With a null domain the bare user id is sent without angle brackets.
			if (mailDomain != null)
				uid = ("<" + uid + '@' + mailDomain + ">");
			// Recipients are joined by EOL, and DATA sends this "To: ..." block as the line before
			// the body.
			if (i > 0)
				toList.append(EOL);
			doCommand(c, CMD_RCPTTO + uid);
			addResult(CMD_RCPTTO, c.readTimer());
			toList.append(uid);
		}
		toList.append(EOL);
		if (debug)
			Configuration.println("Thread " + name + '+' + threadId()
				+ " Sending message " + toList);
		return toList.toString();
	}

	protected String Subject() {
		return "Subject: @" + System.currentTimeMillis()
			+ " Test message from SPECmail2001";
	}

	protected void DATA(Connection c, String message, String line1, boolean autoDisconnect) throws IOException {
		// Sent in order: Date, Subject, an empty line, the recipient block, then the body, all as
		// part of one DATA transfer.
		String msgDate = "Date: " + (new Date()).toString();
		String msgSubject = Subject();
		long startTime = System.currentTimeMillis();
		doCommand(c, CMD_DATA);
		if (stopped)
			return;
		try {
			c.sendCommand(msgDate, false);
			c.sendCommand(msgSubject, false);
			c.sendCommand("", false);
			c.sendCommand(line1, false);
			c.sendCommand(message, false);
		} catch (Exception e) {
			if (stopped)
				return;
			Configuration.println(protocol + " DATA error: " + e
				+ " **********");
			throw new IOException("DATA error: " + e);
		}
		if (debug)
			Configuration.println("Subject Line: " + msgSubject);

		// simulate the client dropping the connection before the terminating dot
		if (autoDisconnect) {
			// Called only to restart the connection timer; its value is discarded.
			c.readTimer(); // no error tracking, but restart timer
			addResult("DATA", message.length(), 0, 0);
			try {
				// Any exception from the sleep is ignored and the disconnect is still recorded.
				Thread.sleep(MSL_VALUEx2);
			} catch (Exception e) {
			}
			addResult(CMD_DISCONNECT, 0);
			return;
		}

		// The leading EOL puts the terminating dot on its own line even when the body does not end
		// with a line break.
		doCommand(c, EOL + CMD_DOT);
		if (stopped)
			return;
		if (debug) {
			// cmdCount advances only while debug is on.
			if (0 == ++cmdCount % 100)
				Configuration.println(cmdCount
					+ " messages sent by thread:" + name + '+'
					+ threadId());
			Configuration.println("Thread " + name + '+' + threadId()
				+ " message sent, length=" + message.length());
		}
		addResult("DATA", message.length(), 0, c.readTimer());

		long endTime = System.currentTimeMillis();
		long timeUsed = endTime - startTime;

		// Calculate an ad-hoc qos limit based on worst-case 
		// speed and data rate for this client.
		long timeAllowed = (long) (1000 * simpleCommandQosSeconds);
		int slowestModemDataRate = config.getSlowestModemDataRate();
		if (slowestModemDataRate != 0) { 
			// avoid division by zero when no modem data rate is configured
			timeAllowed += message.length() * 2000L / slowestModemDataRate;
			}

		// timeUsed spans from before the DATA command to after the dot reply.
		addResult("DATA" + (timeUsed > timeAllowed ? " FAIL" : " PASS"), 0);
	}

	/*
	  Randomly selects a message size according to the configured
	  cumulative size distribution.
	 */
	protected int nextMsgBodySize() {
		double random = (100 * Math.random());
		double percent = 0;
		double[] sizePercent = config.getSizePercent();
		int[] sizeCount = config.getSizeCount();
		for (int i = 0; i < sizePercent.length; i++) {
			percent += sizePercent[i];
			if (debugSize)
				Configuration.println("Thread " + name + '+'
					+ threadId() + " nextMsgBodySize random: " + random
					+ " percent(+" + sizePercent[i] + "): " + percent);
			// Unlike the recipient walk, this test is inclusive and also accepts once the
			// cumulative sum reaches 100, so rounding in percents that add to 100 cannot fall
			// through.
			if ((random <= percent) || (percent >= 100)) {
				if (debugSize)
					Configuration.println("Thread " + name + '+'
						+ threadId() + " Random Msg Size: "
						+ sizeCount[i]);
				return sizeCount[i];
			}
		}
		System.err.println("ERROR - unable to select message size!");
		System.err.println("random=" + random);
		percent = 0;
		for (int i = 0; i < sizePercent.length; i++) {
			percent += sizePercent[i];
			System.err.println("  i=" + i + "; percent=" + sizePercent[i]
				+ "; cumPercent=" + percent + "; size=" + sizeCount[i]);
		}
		System.exit(1);
		return sizeCount[0];
	}

	/**
	 * Builds one 60-char line: each word's nine letters are successive base-26 digits of a single
	 * random double. The last word's ninth letter and trailing space are then overwritten by CR
	 * LF, so it ends with eight letters.
	 */
	private static void newLine(char[] line) {
		int i = 0;

		// six random nine-letter words, each followed by a space
		for (int word = 0; word < 6; word++) {
			double x = Math.random();
			for (int letter = 0; letter < 9; letter++) {
				x = (x * 26);
				int j = (int) x;
				x = x - j;
				line[i++] = (char) (j + 'a');
			}
			line[i++] = ' ';
		}
		line[58] = '\r';
		line[59] = '\n';
	}

	/**
	 * Shared by every instance and enlarged by replacing the reference with a longer string.
	 */
	private static String msgBodyBlk = "";
	static {
		Configuration.println("Initializing message buffer...");
		expandMsgBody(2750000);
		Configuration.println("... done initializing message buffer.");
	}

	private static void expandMsgBody(int length) {
		if (length <= msgBodyBlk.length())
			return;
		// The headroom lets slightly larger later requests be served without another rebuild.
		length += 1024; // little bit of headroom for growth
		Configuration.println("Expanding SMTP message body cache to "
			+ length + "...");
		StringBuffer b = new StringBuffer(length + 1);
		b.append(msgBodyBlk);
		char line[] = new char[60];
		// Whole 60-char lines are appended, so the result can exceed length by up to 59
		// characters.
		while (b.length() < length) {
			newLine(line);
			b.append(line);
		}
		msgBodyBlk = b.toString();
	}

	// return a message body of random size taken from the cached text
	protected String nextMsgBody() {
		// get next random message length and expand the static buffer
		// if that message length is longer than what we have cached
		int nextSize = nextMsgBodySize();
		// substring needs length of at least nextSize; one expansion reaches nextSize+1024. Bodies
		// of equal size therefore have identical text.
		while (msgBodyBlk.length() <= nextSize)
			expandMsgBody(nextSize);
		return msgBodyBlk.substring(0, nextSize);
	}

	/*
	  The components of a SEND session event:
	  HELO
	  MAIL FROM:
	  RCPT TO:
	  DATA
	  QUIT
	 */
	protected void HELO(Connection c) throws IOException {
		doCommand(c, CMD_HELO + ' ' + localDomain);
		if (stopped)
			return;
		addResult(CMD_HELO, c.readTimer());
	}

	protected void MAILFROM(Connection c, boolean isLocal) throws IOException {
		// local domain or a randomly chosen remote domain
		String fromDomain = (isLocal ? localDomain : pickRemoteDomain());
		// The sender is a local user at the local domain or at a random remote domain, depending
		// on the origin chosen in doEvent.
		doCommand(c, CMD_MAILFROM + '<' + nextUserID() + '@' + fromDomain
			+ '>');
		if (stopped)
			return;
		addResult(CMD_MAILFROM, c.readTimer());
	}

	protected String RCPTTO(Connection c, boolean isLocal) throws IOException {
		return sendRCPT(c, isLocal);
	}

	protected void QUIT(Connection c) throws IOException {
		doCommand(c, CMD_QUIT);
		if (stopped)
			return;
		addResult(CMD_QUIT, c.readTimer());
	}

	public void doEvent() {
		if (config.traceEvents)
			noteEvent();
		long sessionTime = System.currentTimeMillis();
		Connection c = null;

		// The origin is drawn once per session, and modem emulation applies only to local origins.
		boolean isLocal = (Math.random() * 100.0) < msgOriginLocalPercent;
		boolean emulateModem = modemEmulate && isLocal;

		try {
			c = new Connection(myServer, myPort, config, protocol, name,
				emulateModem);
			// The first reply passes the same 2xx/3xx check before CONNECT time, measured from
			// sessionTime, is recorded.
			doCommand(c, null);
			if (stopped)
				return;
			addResult(CONNECT, System.currentTimeMillis() - sessionTime);
			HELO(c);
			if (stopped)
				return;
			MAILFROM(c, isLocal);
			if (stopped)
				return;
			String rcptList = RCPTTO(c, isLocal);
			if (stopped)
				return;
			boolean autoDisconnect = (100.0 * Math.random()) < disconnectPercent;
			DATA(c, nextMsgBody(), rcptList, autoDisconnect);
			if (stopped)
				return;
			if (autoDisconnect) {
				// Zeroing sessionTime suppresses the Session result in finally; the connection
				// closes without QUIT.
				sessionTime = 0;
				return;
			}
			QUIT(c);
		} catch (IOException e) {
			// Failures that occur after stopping are not reported.
			if (!stopped) {
				addResult("* Connect Error", 0);
				Configuration.println("Warning: Thread " + name + '+'
					+ threadId() + " Connection failed (" + e + ").");
			}
		} finally {
			if (c != null)
				c.close();
			c = null;
			// The Session total is recorded after normal completion and after a caught
			// IOException, but not when stopped or after an auto-disconnect.
			if (sessionTime > 0 && !stopped)
				addResult("Session", System.currentTimeMillis() - sessionTime);
		}
	}

	protected double computeInterval() {
		// Seconds between events; an opsPerSecond of zero gives an infinite interval.
		return 1.0 / opsPerSecond;
	}

	SmtpSendEventScheduler(WorkLoadTuple tuple, Configuration _config,
			ResultSet _results, String name, String protocol) {
		super(name, protocol, _config, _results, 1.0, tuple.beginUser,
			tuple.endUser);

		userRoot = config.getValue("USERNAME_PREFIX");

		// distribution domain parms
		localDomain = config.getValue("LOCAL_DOMAIN");
		remoteDomains = config.getRemoteDomains();
		// SMTP_SERVER, when set, overrides the tuple's server name.
		myServer = (config.getValue("SMTP_SERVER") != null ? config.getValue("SMTP_SERVER")
			: tuple.serverName);
		myPort = config.getIntValue("SMTP_PORT");
		debugSize = config.getTraceValue("TRACE_MSGSIZE");

		// compute initial rate of transition (interval between events)
		disconnectPercent = config.disconnectPercent;
		// Example: local destination 90 gives 90+10+10 = 110, so origin-local is 100*100/110 ≈
		// 90.9 and the traffic factor is 1.1. For 1000 users at 2 messages a day that is 2000 per
		// day; a 15 percent peak gives 2000*1.1*0.15 = 330 per hour, about 0.092 ops per second.
		double nUsers = (userMax - userMin + 1);
		double messagesPerDay = (nUsers * config
			.getDoubleValue("MSG_SENT_PER_DAY"));
		msgDestinationLocalPercent = config
			.getDoubleValue("MSG_DESTINATION_LOCAL_PERCENT");
		double localToLocalPercent = msgDestinationLocalPercent;
		double localToRemotePercent = (100 - localToLocalPercent);
		double remoteToLocalPercent = localToRemotePercent;
		msgOriginLocalPercent = 100
			* (localToLocalPercent + localToRemotePercent)
			/ (localToLocalPercent + localToRemotePercent + remoteToLocalPercent);
		double totalTrafficFactor = (localToLocalPercent + localToRemotePercent + remoteToLocalPercent) / 100;

		double messagesPeakHour = (messagesPerDay * totalTrafficFactor * (config
			.getDoubleValue("PEAK_LOAD_PERCENT")) / 100);
		opsPerSecond = messagesPeakHour / (60.0 * 60.0);
		if (debug) {
			// recipients per message, reported for debugging only
			double[] recipientPercent = config.getRecipientPercent();
			int[] recipientCount = config.getRecipientCount();
			double recipientsPerMessage = 0;
			for (int i = 0; i < recipientPercent.length; i++)
				recipientsPerMessage += (recipientPercent[i]
					* recipientCount[i] / 100);

			Configuration.println(name + ": computing timing parameters...");
			Configuration.println("  recipientsPerMessage="
				+ recipientsPerMessage);
			Configuration.println("  nUsers=" + nUsers);
			Configuration.println("  messagesPerDay=" + messagesPerDay);
			Configuration.println("  totalTrafficFactor="
				+ totalTrafficFactor);
			Configuration.println("  messagesPeakHour=" + messagesPeakHour);
			Configuration.println("  opsPerSecond=" + opsPerSecond);
			Configuration.println("  msgOriginLocalPercent="
				+ msgOriginLocalPercent);
			Configuration.println("  msgDestinationLocalPercent="
				+ msgDestinationLocalPercent);
		}

		// LOAD_PERCENT scales the computed rate before the interval is set; 50 halves it.
		double scale = (config.getDoubleValue("LOAD_PERCENT") / 100.0);
		opsPerSecond *= scale;
		setInterval(computeInterval());

		// pre-grow the message body cache for every configured size
		int[] sizeCount = config.getSizeCount();
		// Walking from the end means that, when sizes are listed ascending, the first call grows
		// the cache to the largest size and the rest return at once.
		for (int i = sizeCount.length - 1; i >= 0; i--)
			expandMsgBody(sizeCount[i]);

		simpleCommandQosSeconds = config
			.getDoubleValue("SIMPLE_COMMAND_QOS_SECONDS");
	}

	SmtpSendEventScheduler(WorkLoadTuple tuple, Configuration _config,
			ResultSet _results) {
		// Supplies the default scheduler name and the SMTP protocol label.
		this(tuple, _config, _results, "SmtpSendEventScheduler", "SMTP");
	}
}
