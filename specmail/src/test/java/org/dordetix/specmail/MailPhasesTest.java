package org.dordetix.specmail;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.junit.jupiter.api.io.TempDir;

import com.icegreen.greenmail.junit5.GreenMailExtension;

/**
 * The load generator's phases against a real mail server: CLEAN, INIT,
 * VERIFY with the master's report, and a short timed load.
 */
class MailPhasesTest {

	@RegisterExtension
	static GreenMailExtension greenMail = MailTestSupport.greenMail();

	Configuration config;
	String host;

	@BeforeEach
	void setUp() throws Exception {
		MailTestSupport.addUsers(greenMail);
		config = MailTestSupport.config();
		host = MailTestSupport.host();
	}

	@Test
	void cleanEmptiesOnlyTheMailboxesOfThisHostsTuple() throws Exception {
		// Every mailbox gets one message and mailbox 7 a second one. Cleaning test1..test50 should
		// therefore delete 51 messages: 50 plus the extra.
		for (int n = 1; n <= 100; n++)
			MailTestSupport.deliver(n, 100 + n);
		MailTestSupport.deliver(7, 100);

		// The second tuple names another client, so test51..test100 keep their messages.
		ResultSet rs = MailTestSupport.run(config, new String[] {
			host + ",POP3CLEAN,test1-test50,127.0.0.2",
			"elsewhere,POP3CLEAN,test51-test100,127.0.0.2" }, 0);

		for (int n = 1; n <= 50; n++)
			assertEquals(0, MailTestSupport.count(greenMail, n), "mailbox " + n);
		for (int n = 51; n <= 100; n++)
			assertEquals(1, MailTestSupport.count(greenMail, n), "mailbox " + n);
		assertEquals(51, rs.getCount("POP3CLEAN", "DELE"));
	}

	@Test
	void initFillsPairsOfMailboxesFromTheMailboxSizeDistribution() throws Exception {
		ResultSet rs = MailTestSupport.run(config, new String[] {
			host + ",SMTPINIT,test1-test100,127.0.0.2" }, 0);

		int empty = 0, messages = 0;
		// Mailboxes are read in pairs (1,2), (3,4) and so on up to (99,100).
		for (int n = 1; n <= 100; n += 2) {
			int count = MailTestSupport.count(greenMail, n);
			// each message goes to two mailboxes at once
			assertEquals(count, MailTestSupport.count(greenMail, n + 1), "mailboxes " + n + " and " + (n + 1));
			if (count == 0) empty += 2;
			messages += count;
		}
		// 58% of the mailboxes should stay empty
		assertTrue(empty >= 30 && empty <= 85, "empty mailboxes: " + empty);
		assertEquals(messages, rs.getCount("SMTPINIT", "DATA"));
		// Each message costs one DATA and two RCPT TO commands, one for each mailbox of the pair.
		assertEquals(2 * messages, rs.getCount("SMTPINIT", "RCPT TO:"));
	}

	@Test
	void stoppingInitWithinABatchStillEndsItsThread() throws Exception {
		// three messages to each pair of mailboxes, half a second apart
		double[] mboxPercent = config.getMboxPercent();
		// Zeroing every size and giving index 3 all the weight makes size 3 the only draw.
		Arrays.fill(mboxPercent, 0);
		mboxPercent[3] = 100;
		config.changeValue("SMTPINIT_SEND_DELAY_MILLISECONDS", "250");
		config.clearWorkLoad();
		config.addWorkLoad(new String[] { host + ",SMTPINIT,test1-test100,127.0.0.2" }, "test");
		LoadGenerator lg = new LoadGenerator(1100);
		lg.createThreads(config);
		lg.start();
		// Waits for the first message to land, so that stop arrives in the middle of the first
		// pair's batch.
		while (MailTestSupport.count(greenMail, 1) == 0)
			Thread.sleep(10);
		lg.stop();

		// A preemptive timeout fails the test instead of hanging if stop left the init thread
		// waiting out its send delays.
		assertTimeoutPreemptively(Duration.ofSeconds(10), () -> lg.waitComplete(true));
		// Only the first of the three messages went out before stop.
		assertEquals(1, MailTestSupport.count(greenMail, 1));
	}

	/**
	 * Kept so that verifyNamesTheSizeThatIsShort can pass the same results to a compliant report.
	 */
	ResultSet verified;

	// VERIFY through the load generator, then the master's report of it
	private String verifyReport() throws Exception {
		verified = MailTestSupport.run(config, new String[] {
			host + ",POP3VRFY,test1-test100,127.0.0.2" }, 0);
		// One POP3 session for each of the tuple's 100 mailboxes.
		assertEquals(100, verified.getCount("POP3VRFY", "Session"));
		PrintStream out = System.out;
		ByteArrayOutputStream report = new ByteArrayOutputStream();
		System.setOut(new PrintStream(report, true));
		try {
			// The report goes to System.out, so it is captured and returned as text.
			new SpecmailControl(config, false, true, false, false, false).reportVerifyResults(verified, false);
		} finally {
			System.setOut(out);
		}
		return report.toString();
	}

	@Test
	void verifyPassesMailboxesFilledAsTheDistributionSays() throws Exception {
		double[] mboxPercent = config.getMboxPercent();
		int user = 1, message = 0;
		// Fills from the largest mailbox size down, giving round(percent) mailboxes exactly size
		// messages each, and stops once mailbox 100 is used.
		for (int size = mboxPercent.length - 1; size >= 0; size--) {
			int boxes = (int) Math.round(mboxPercent[size]);
			for (int b = 0; b < boxes && user <= 100; b++, user++)
				for (int m = 0; m < size; m++, message++)
					// half of the messages 1000 bytes, 30% 5000 and 20% 10000
					MailTestSupport.deliver(user, message % 10 < 5 ? 1000 : message % 10 < 8 ? 5000 : 10000);
		}

		String report = verifyReport();
		assertTrue(report.contains("There are enough mailboxes of each size."), report);
		assertTrue(report.contains("There are enough messages of each size."), report);
		assertTrue(report.contains("MBOX SIZE 1: expected=24 actual=24"), report);
		// A passing verification leaves INVALID_REASON unset.
		assertNull(config.getValue("INVALID_REASON"));
	}

	@Test
	void verifyNamesTheSizeThatIsShort() throws Exception {
		// A single mailbox holding one message leaves size 1 short, and the reason text names that
		// size.
		MailTestSupport.deliver(1, 1000);

		String report = verifyReport();
		assertFalse(report.contains("There are enough mailboxes of each size."), report);
		assertEquals("Error: Failed the verification (not enough mailboxes of size 1)", config.getValue("INVALID_REASON"));
		// a compliant run stops there
		assertThrows(AbortException.class, () ->
			new SpecmailControl(config, false, true, false, false, false).reportVerifyResults(verified, true));
	}

	@Test
	void timedLoadRecordsSendingRetrievingAndDeliveryTime() throws Exception {
		// the even mailboxes stay empty for the retry pool
		for (int n = 1; n <= 100; n += 2)
			MailTestSupport.deliver(n, 1000);

		// The three tests run together and record for 4 s, and MailTestSupport.run then ramps
		// down, waits 1.5 s and stops. A zero SMTPQOSFAIL count means every delivery time probe
		// was found in time.
		ResultSet rs = MailTestSupport.run(config, new String[] {
			host + ",SMTP-1,test1-test100,127.0.0.2",
			host + ",POP3-3,test1-test100,127.0.0.2",
			host + ",SMTPQOS,test1-test100,127.0.0.2" }, 4000);

		assertTrue(rs.getCount("SMTP", "DATA") > 0, rs.toString());
		assertTrue(rs.getCount("SMTP", "DATA PASS") > 0, rs.toString());
		assertTrue(rs.getCount("POP3", "RETR") > 0, rs.toString());
		assertTrue(rs.getCount("POP3", "DELE") > 0, rs.toString());
		assertTrue(rs.getCount("SMTPQOS", "SMTPQOSPASS") > 0, rs.toString());
		assertEquals(0, rs.getCount("SMTPQOS", "SMTPQOSFAIL"), rs.toString());
		assertEquals(0, rs.getCount(null, "Connect Error"), rs.toString());
	}

	@TempDir
	Path dir;

	@Test
	void messagesOverAMegabyteAreAllowedTheSlowestLinesTime() throws Exception {
		// no connection is slowed, but the slowest line still sets the time allowed
		Path rc = dir.resolve("large.rc");
		Files.writeString(rc, "DATA_RATE_DISTRIBUTION = \"ETHERNET,100%; SLOW,0%\"\n"
			+ "MSG_SIZE_DISTRIBUTION = \"1100000,100%\"\n");
		config = MailTestSupport.config(rc.toString());
		// The odd mailboxes are filled with 1100000-byte messages, so POP3 retrieves messages of
		// the size SMTP sends.
		for (int n = 1; n <= 100; n += 2)
			MailTestSupport.deliver(n, 1100000);

		ResultSet rs = MailTestSupport.run(config, new String[] {
			host + ",SMTP-1,test1-test100,127.0.0.2",
			host + ",POP3-3,test1-test100,127.0.0.2" }, 4000);

		// A PASS and no FAIL on both sides show that the time allowed for 1.1 MB messages was
		// enough on the local link.
		assertTrue(rs.getCount("SMTP", "DATA PASS") > 0, rs.toString());
		assertEquals(0, rs.getCount("SMTP", "DATA FAIL"), rs.toString());
		assertTrue(rs.getCount("POP3", "RETR PASS") > 0, rs.toString());
		assertEquals(0, rs.getCount("POP3", "RETR FAIL"), rs.toString());
	}

	@Test
	void aDrawGivesUpWhenEveryMailboxIsInTheRetryPool() {
		// Sets the user range, then swaps in a retry pool that marks all 100 users. The static
		// pool is restored in finally so other tests see the original.
		Pop3NoopEventScheduler.initPopUser(1, 100);
		boolean[] pool = Pop3NoopEventScheduler.rejectRandomPopUser;
		Pop3NoopEventScheduler.rejectRandomPopUser = new boolean[100];
		Arrays.fill(Pop3NoopEventScheduler.rejectRandomPopUser, true);
		try {
			// The preemptive timeout makes sure randomPopUser gives up with an Error rather than
			// drawing forever.
			Error e = assertTimeoutPreemptively(Duration.ofSeconds(5), () ->
				assertThrows(Error.class, () -> Pop3NoopEventScheduler.randomPopUser()));
			assertEquals("Pop3NoopEventScheduler.randomPopUser: Could not find a user ID", e.getMessage());
		} finally {
			Pop3NoopEventScheduler.rejectRandomPopUser = pool;
		}
	}
}
