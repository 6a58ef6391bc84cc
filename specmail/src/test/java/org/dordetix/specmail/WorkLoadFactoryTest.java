/*
 * Builds a scheduler through WorkLoadFactory for each known test name and checks the class it
 * picks. An unknown name, IMAP here, gives null.
 */
package org.dordetix.specmail;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class WorkLoadFactoryTest {

	@Test
	void eachTestGetsItsSchedulerAndAnUnknownOneNone() throws Exception {
		Configuration config = MailTestSupport.config();
		String[][] tests = { { "SMTP-1", "SmtpSendEventScheduler" }, { "SMTPQOS", "SmtpDeliveryTimeEventScheduler" },
			{ "SMTPINIT", "SmtpInitEventScheduler" }, { "POP3CLEAN", "Pop3CleanEventScheduler" },
			{ "POP3VRFY", "Pop3VrfyEventScheduler" }, { "SMTPSINK", "SmtpSinkEventScheduler" } };
		for (int i = 0; i < tests.length; i++) {
			EventScheduler s = WorkLoadFactory.getInstance(
				new WorkLoadTuple("vm," + tests[i][0] + ",test1-test100,127.0.0.2", "test"), config, new ResultSet());
			assertEquals(tests[i][1], s.getClass().getSimpleName());
		}
		assertNull(WorkLoadFactory.getInstance(new WorkLoadTuple("vm,IMAP-1,test1-test100,127.0.0.2", "test"),
			config, new ResultSet()));
	}
}
