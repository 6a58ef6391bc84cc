package org.dordetix.specmail;

import java.net.InetAddress;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

/**
 * The test settings and a GreenMail server on 127.0.0.2 with the accounts
 * test1..test100 that they name.
 */
class MailTestSupport {

	static final String DOMAIN = "mail.dordetix.test";
	static final ServerSetup SMTP = new ServerSetup(4025, "127.0.0.2", "smtp");
	static final ServerSetup POP3 = new ServerSetup(4110, "127.0.0.2", "pop3");

	static GreenMailExtension greenMail() {
		return new GreenMailExtension(new ServerSetup[] { SMTP, POP3 });
	}

	static Configuration config() throws Exception {
		return config(null);
	}

	// the test settings, with a third file's values over them
	static Configuration config(String workloadFile) throws Exception {
		Configuration config = Configuration.readFrom("src/test/resources/test_fixed.rc",
			"src/test/resources/test_config.rc", workloadFile);
		config.changeValue("LOAD_PERCENT", "100");
		Result.init(config);
		return config;
	}

	// the name a load generator started with -p 1100 looks its workload up by
	static String host() throws Exception {
		return WorkLoadTuple.stripDomain(InetAddress.getLocalHost().getHostName()) + ":1100";
	}

	static void addUsers(GreenMailExtension greenMail) {
		for (int n = 1; n <= 100; n++)
			greenMail.setUser("test" + n + "@" + DOMAIN, "test" + n, "test" + n);
	}

	static void deliver(int user, int bodySize) {
		GreenMailUtil.sendTextEmail("test" + user + "@" + DOMAIN, "sender@" + DOMAIN, "fill",
			"x".repeat(bodySize), SMTP);
	}

	static int count(GreenMailExtension greenMail, int user) throws Exception {
		GreenMailUser u = greenMail.getUserManager().getUser("test" + user);
		return greenMail.getManagers().getImapHostManager().getInbox(u).getMessageCount();
	}

	// runs the tuples as specmailclient runs them, through a LoadGenerator
	static ResultSet run(Configuration config, String[] tuples, long recordMillis) throws Exception {
		config.clearWorkLoad();
		config.addWorkLoad(tuples, "test");
		LoadGenerator lg = new LoadGenerator(1100);
		lg.createThreads(config);
		lg.start();
		if (recordMillis > 0) {
			Thread.sleep(recordMillis);
			lg.rampDown();
			Thread.sleep(1500);
			lg.stop();
		}
		lg.waitComplete(recordMillis == 0);
		return lg.getStatistics();
	}
}
