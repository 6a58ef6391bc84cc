/*
 * Checks how WorkLoadTuple parses "client,test,users,server" or numbered arguments and how
 * toString gives that form back. The client loses its domain, the user prefix is stripped from the
 * range, and a test number moves between the name and a "-N" suffix.
 */
package org.dordetix.specmail;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class WorkLoadTupleTest {

	@Test
	void parsesTheStringFormAndGivesItBack() {
		// The user prefix "user-" itself holds a dash, yet the range still splits into 1 and 50.
		// The test number 1 leaves testName and comes back in toString.
		WorkLoadTuple t = new WorkLoadTuple("vm.example.com,SMTP-1,user-1-user-50,127.0.0.2", "user-");
		assertEquals("vm", t.clientName);
		assertEquals("SMTP", t.testName);
		assertEquals(1, t.beginUser);
		assertEquals(50, t.endUser);
		assertEquals("127.0.0.2", t.serverName);
		assertEquals("vm,SMTP-1,user-1-user-50,127.0.0.2", t.toString());

		// A client with a port and no domain is kept as is, and a name with no number prints
		// unchanged.
		WorkLoadTuple q = new WorkLoadTuple("vm:1100,SMTPQOS,test7-test9,mail", "test");
		assertEquals("vm:1100", q.clientName);
		assertEquals("SMTPQOS", q.testName);
		assertEquals("vm:1100,SMTPQOS,test7-test9,mail", q.toString());
	}

	@Test
	void numberedFormAsTheDeliveryTimeSchedulerCallsIt() {
		// With test number 0, toString writes no suffix, while 3 below writes "POP3-3". The client
		// is stripped, the server keeps its domain, and users print as bare numbers "5-5".
		WorkLoadTuple t = new WorkLoadTuple("host.domain", "SMTPQOS", 0, 5, 5, "host.domain");
		assertEquals("host", t.clientName);
		assertEquals(5, t.beginUser);
		assertEquals(5, t.endUser);
		assertEquals("host,SMTPQOS,5-5,host.domain", t.toString());
		assertEquals("POP3-3", new WorkLoadTuple("h", "POP3", 3, 1, 2, "s").toString().split(",")[1]);
	}

	@Test
	void stripDomainKeepsThePort() {
		// Only the domain part goes; a ":port" stays after the host, with or without a domain.
		assertEquals("mail", WorkLoadTuple.stripDomain("mail.example.com"));
		assertEquals("mail:1100", WorkLoadTuple.stripDomain("mail.example.com:1100"));
		assertEquals("mail:1100", WorkLoadTuple.stripDomain("mail:1100"));
		assertEquals("mail", WorkLoadTuple.stripDomain("mail"));
	}
}
