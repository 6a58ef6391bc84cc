package org.dordetix.specmail;

import java.io.Serializable;
import java.util.StringTokenizer;

/**
 * WorkLoadTuple
 * One piece of work for one load generator: which client runs which test over
 * which users against which server. Its string form is
 * "client,TEST[-n],prefixFIRST-prefixLAST,server", for example
 * "vm,SMTP-1,test1-test50,127.0.0.2".
 */
public class WorkLoadTuple implements Serializable {

	// the client name is kept without its domain, as LoadGenerator looks it up
	public String clientName;
	public String testName;
	// the number after the test name's dash, 0 when there is none
	public int testNumber;
	public int beginUser, endUser;
	public String serverName;
	private String userPrefix = "";

	/**
	 * Parses the string form; the user numbers are what is left once the
	 * user name prefix is taken off.
	 */
	public WorkLoadTuple(String tuple, String userPrefix) {
		StringTokenizer tokens = new StringTokenizer(tuple, ",");
		clientName = stripDomain(tokens.nextToken().trim());
		testName = tokens.nextToken().trim();
		int dash = testName.indexOf('-');
		if (dash >= 0) {
			testNumber = Integer.parseInt(testName.substring(dash + 1));
			testName = testName.substring(0, dash);
		}
		this.userPrefix = userPrefix;
		String users = tokens.nextToken().trim();
		// the prefix may itself hold a dash, so the search starts after it
		dash = users.indexOf('-', userPrefix.length());
		beginUser = Integer.parseInt(users.substring(userPrefix.length(), dash));
		endUser = Integer.parseInt(users.substring(dash + 1 + userPrefix.length()));
		serverName = tokens.nextToken().trim();
	}

	public WorkLoadTuple(String client, String test, int number,
		int beginUser, int endUser, String server) {
		clientName = stripDomain(client);
		testName = test;
		testNumber = number;
		this.beginUser = beginUser;
		this.endUser = endUser;
		serverName = server;
	}

	/**
	 * The host without its domain; a ":port" suffix, which names a second
	 * load generator on one host, is kept: "a.b.c:1100" gives "a:1100".
	 */
	public static String stripDomain(String host) {
		int colon = host.indexOf(':');
		String port = (colon < 0) ? "" : host.substring(colon);
		String name = (colon < 0) ? host : host.substring(0, colon);
		int dot = name.indexOf('.');
		return ((dot < 0) ? name : name.substring(0, dot)) + port;
	}

	public String toString() {
		return clientName + "," + testName + (testNumber == 0 ? "" : "-" + testNumber) + "," +
			userPrefix + beginUser + "-" + userPrefix + endUser + "," + serverName;
	}
}
