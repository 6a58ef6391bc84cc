/*
 * Starts an SMTPSINK scheduler from WorkLoadFactory on the local host before each test and stops
 * it, waiting for it to finish, after each one. The tests speak SMTP to it over a socket on port
 * 4025. They check the counters it adds to the shared ResultSet: connects, recipients, finished
 * DATA, relay time and connect errors. send runs one full session, and expect checks the code of
 * each reply in turn.
 */
package org.dordetix.specmail;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.Socket;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class SmtpSinkTest {

	String sinkHost;
	ResultSet results = new ResultSet();
	EventScheduler sink;

	@BeforeEach
	void startSink() throws Exception {
		Configuration config = MailTestSupport.config();
		// The same host name serves as client and server in the tuple and as the host the test
		// connects to.
		sinkHost = InetAddress.getLocalHost().getHostName();
		sink = WorkLoadFactory.getInstance(
			new WorkLoadTuple(sinkHost + ",SMTPSINK,test1-test100," + sinkHost, "test"), config, results);
		sink.start();
	}

	@AfterEach
	void stopSink() {
		sink.stop();
		// waitComplete(true) follows stop, so this sink has wound down before the next test starts
		// its own.
		sink.waitComplete(true);
	}

	/**
	 * Reads exactly one reply line and fails with that line as the message; a closed stream gives
	 * null, and startsWith then throws.
	 */
	private static void expect(BufferedReader in, String code) throws Exception {
		String line = in.readLine();
		assertTrue(line.startsWith(code), line);
	}

	private void send(String[] recipients, long sentAt) throws Exception {
		try (Socket s = new Socket(sinkHost, 4025)) {
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
			Writer out = new OutputStreamWriter(s.getOutputStream());
			expect(in, "220");
			// HELO and MAIL FROM go out in one flush, so their two 250 replies are read back in
			// order below.
			out.write("HELO remote1.dordetix.test\r\nMAIL FROM:<test1@mail.dordetix.test>\r\n");
			out.flush();
			expect(in, "250");
			expect(in, "250");
			for (int i = 0; i < recipients.length; i++) {
				out.write("RCPT TO:<" + recipients[i] + "@remote1.dordetix.test>\r\n");
				out.flush();
				expect(in, "250");
			}
			out.write("DATA\r\n");
			out.flush();
			expect(in, "354");
			// The Subject carries "@" and the send time in milliseconds, which the sink's Relay
			// timing is checked against.
			out.write("Date: now\r\nSubject: @" + sentAt + " Test message\r\n\r\nbody\r\n\r\n.\r\n");
			out.flush();
			expect(in, "250");
			out.write("QUIT\r\n");
			out.flush();
			expect(in, "221");
		}
	}

	@Test
	void recordsRecipientsDataAndRelayTime() throws Exception {
		// Dating the send 2 s in the past makes each relay time at least 2000 ms, the lower bound
		// asserted below.
		long sentAt = System.currentTimeMillis() - 2000;
		send(new String[] { "a" }, sentAt);
		send(new String[] { "b", "c" }, sentAt);

		// Two sessions with 1 and 2 recipients give 2 connects, 1 + 2 = 3 RCPT and 2 DATA.
		assertEquals(2, results.getCount("SMTPSINK", "Connect"));
		assertEquals(3, results.getCount("SMTPSINK", "RCPT"));
		assertEquals(2, results.getCount("SMTPSINK", "DATA"));
		Result relay = results.getResult("SMTPSINK Relay");
		assertEquals(2, relay.count());
		assertTrue(relay.min() >= 2000 && relay.max() < 60000, relay.toString());
		assertEquals(0, results.getCount("SMTPSINK", "* Connect Error"));
	}

	@Test
	void aConnectionDroppedInDataIsAConnectError() throws Exception {
		try (Socket s = new Socket(sinkHost, 4025)) {
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
			Writer out = new OutputStreamWriter(s.getOutputStream());
			expect(in, "220");
			// The whole session goes out in one write, up to a half-sent body without the closing
			// dot. The four reads take the HELO, MAIL, RCPT and DATA replies, and then the socket
			// closes.
			out.write("HELO x\r\nMAIL FROM:<a@b>\r\nRCPT TO:<c@d>\r\nDATA\r\nSubject: @1 cut\r\n");
			out.flush();
			for (int i = 0; i < 4; i++) in.readLine();
		}
		// The error is counted after the close, not by the time the close returns, so the test
		// polls up to 50 × 100 ms = 5 s.
		for (int i = 0; i < 50 && results.getCount("SMTPSINK", "* Connect Error") == 0; i++)
			Thread.sleep(100);
		assertEquals(1, results.getCount("SMTPSINK", "* Connect Error"));
		assertEquals(0, results.getCount("SMTPSINK", "DATA"));
	}
}
