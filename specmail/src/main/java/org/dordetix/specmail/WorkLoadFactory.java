package org.dordetix.specmail;

/**
 * WorkLoadFactory
 * Makes the scheduler that runs a workload tuple's test.
 */
public class WorkLoadFactory {

	/**
	 * @return the scheduler for the tuple's test, or null for an unknown test
	 */
	public static EventScheduler getInstance(WorkLoadTuple tuple, Configuration config, ResultSet results) {
		String test = tuple.testName;
		if (test.equals("SMTP"))
			return new SmtpSendEventScheduler(tuple, config, results);
		if (test.equals("POP3"))
			return new Pop3DeleEventScheduler(tuple, config, results);
		if (test.equals("SMTPQOS"))
			return new SmtpDeliveryTimeEventScheduler(tuple, config, results);
		if (test.equals("SMTPINIT"))
			return new SmtpInitEventScheduler(tuple, config, results);
		if (test.equals("POP3CLEAN"))
			return new Pop3CleanEventScheduler(tuple, config, results);
		if (test.equals("POP3VRFY"))
			return new Pop3VrfyEventScheduler(tuple, config, results);
		if (test.equals("SMTPSINK"))
			return new SmtpSinkEventScheduler(tuple, config, results);
		return null;
	}
}
