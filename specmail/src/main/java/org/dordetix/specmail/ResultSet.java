/*
 * Collects timing and size measurements under command names such as "SMTP HELO", keeping one
 * Result per name in a Hashtable and merging repeated adds into that Result. The category of each
 * new Result is chosen once, on its first add, by findResultType from the fixed name lists.
 * Callers feed single values, Results or whole sets, then read the table back as sorted text
 * lines, CSV rows with a header, raw per-entry arrays or summed counts. Most methods lock the
 * instance, and reset empties the table and switches debug tracing.
 */
package org.dordetix.specmail;

import java.io.PrintStream;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;

public class ResultSet implements Serializable {

    /**
     * Category codes handed to Result.setResultType; findResultType returns every one except
     * TOTALQOS.
     */
    static final int SIMPLE = 0;
    static final int COMPLEX = 1;
    static final int SESSION = 2;
    static final int RELAY = 3;
    static final int SMTPQOS = 4;
    static final int TOTALQOS = 5;

    private boolean debug = false;
    /**
     * Maps entry name to Result; since keys are unique, all adds under one name accumulate in a
     * single Result.
     */
    private Hashtable set;

    public ResultSet() {
	set = new Hashtable();
    }

    public synchronized void reset(boolean debug) {
	set.clear();
	this.debug = debug;
    }

    public String[] simpleCommands = {"SMTP Connect", "SMTP HELO",
				      "SMTP MAIL FROM:",
				      "SMTP RCPT TO:", "SMTP QUIT",
				      "SMTPQOS Connect", "SMTPQOS HELO",
				      "SMTPQOS MAIL FROM:",
				      "SMTPQOS RCPT TO:", "SMTPQOS QUIT", 
				      "POP3 Connect", "POP3 DELE", 
				      "POP3 QUIT", "POP3 STAT", 
				      "POP3QOS Connect", "POP3QOS DELE", 
				      "POP3QOS QUIT", "POP3QOS STAT"};

    public String[] complexCommands = {"POP3 USER", "POP3 PASS",
					"POP3 RETR", "POP3 RETR(KB dn)",
					"SMTP DATA", "SMTP DATA(KB up)",
					"POP3QOS USER", "POP3QOS PASS",
					"POP3QOS RETR", "POP3QOS RETR(KB dn)",
					"SMTPQOS DATA", "SMTPQOS DATA(KB up)"};

    public String[] sessionCommands = {"SMTP Session", "POP3 Session",
					"SMTPQOS Session", "POP3QOS Session"};

    public String[] relayCommands = {"SMTPSINK Connect", "SMTPSINK Relay",
					"SMTPSINK DATA", "SMTPSINK DATA(KB up)"};

    public String[] smtpQoS = {"SMTPQOS DELTA", "POP3QOS DELTA"};

    /**
     * Lists are checked complex, simple, session, relay, then QoS, with exact case-sensitive
     * matching, and the first hit wins. A name in no list, such as "IMAP Connect", falls through
     * to SIMPLE.
     */
    public int findResultType(String entry) {
	for (int i = 0; i < complexCommands.length; i++) {
	    if (complexCommands[i].equals(entry)) {
		return COMPLEX;
	    }
	}
	for (int i = 0; i < simpleCommands.length; i++) {
	    if (simpleCommands[i].equals(entry)) {
		return SIMPLE;
	    }
	}
	for (int i = 0; i < sessionCommands.length; i++) {
	    if (sessionCommands[i].equals(entry)) {
		return SESSION;
	    }
	}
	for (int i = 0; i < relayCommands.length; i++) {
	    if (relayCommands[i].equals(entry)) {
		return RELAY;
	    }
	}
	for (int i = 0; i < smtpQoS.length; i++) {
	    if (smtpQoS[i].equals(entry)) {
		return SMTPQOS;
	    }
	}
	return SIMPLE;
    }

    public synchronized void add(String entry, Result r) {
	if (debug) Configuration.println("ResultSet: add(" + entry + 
					 ", " + r + ")");
	// On the first add the caller's Result itself is stored and typed, so later merges under that
	// name change the caller's object; later adds never retype it.
	Result res = (Result)set.get(entry);
	if (res == null) {
	    int resultType = findResultType(entry);
	    r.setResultType(resultType);
	    set.put(entry, r);
	} else {
	    res.add(r);
	    set.put(entry, res);
	}
    }

    public synchronized void add(String entry, long val) {
	if (debug) Configuration.println("ResultSet: add(" + entry + 
					 ", " + val + ")");
	Result res = (Result)set.get(entry);
	if (res == null) {
	    int resultType = findResultType(entry);
	    Result r = new Result(val);
	    r.setResultType(resultType);
	    set.put(entry, r);
	} else {
	    res.add(val);
	    set.put(entry, res);
	}
    }

    /**
     * Locks only this set while walking rset's keys. Names new here store rset's own Result
     * objects, so both sets then share them.
     */
    public synchronized void add(ResultSet rset) {
	if (debug) Configuration.println("ResultSet: adding a result set...");
	for (Enumeration e = rset.set.keys(); e.hasMoreElements(); ) {
	    String s = (String)e.nextElement();
	    Result r = (Result)rset.set.get(s);
	    add(s, r);
	}
	if (debug) Configuration.println("ResultSet: done adding a result set...");
    }

    /**
     * Sorts keys by insertion as they arrive from the Hashtable. With names ["B","D"] and s "C", i
     * stops at 1, "D" moves to slot 2 and "C" lands in slot 1; a key sorting after all others gets
     * i equal to row and is appended.
     */
    public synchronized String[] getList() {
	String[] ret = new String[set.size()];
	String[] names = new String[set.size()];
	int row = 0;
        for (Enumeration e = set.keys(); e.hasMoreElements(); ) {
	    int i;
	    String s = (String)e.nextElement();
	    // insertion sort by entry name
	    for (i = 0; i < row; i++) {
		if (s.compareTo(names[i]) < 0) {
		    for (int j = row; j > i; j--) { ret[j] = ret[j - 1]; names[j] = names[j - 1]; }
		    break;
		}
	    }
	    names[i] = s;
	    ret[i] = s + ": " + (Result)set.get(s);
	    row++;
        }
	return ret;
    }

    /**
     * Not synchronized, unlike the other report methods; each value is the array from that entry's
     * Result.getRawResults(time).
     */
    public Hashtable getRawResults(long time) {
	Result r;
	Hashtable ht = new Hashtable();
        for (Enumeration e = set.keys(); e.hasMoreElements(); ) {
	    String s = e.nextElement().toString();
	    r = (Result)set.get(s);
	    String[] raw = r.getRawResults(time);
	    ht.put(s, raw);
	}
	return ht;
    }

    public synchronized String[] getCSV(long time) {
	String[] ret = new String[set.size() + 1];
	String[] names = new String[set.size()];
	int row = 0;
        for (Enumeration e = set.keys(); e.hasMoreElements(); ) {
	    int i;
	    String s = (String)e.nextElement();
	    // insertion sort by entry name
	    for (i = 0; i < row; i++) {
		if (s.compareTo(names[i]) < 0) {
		    for (int j = row; j > i; j--) { ret[j] = ret[j - 1]; names[j] = names[j - 1]; }
		    break;
		}
	    }
	    // Pads the name column with tabs: under 7 characters gets three tabs, under 15 two, under
	    // 23 one, longer just a comma. "SMTP HELO", 9 characters, gets two.
	    int ll = s.length();
	    String format = ",";
	    if (ll < 7) {
		format = ",\t\t\t";
	    } else if (ll < 15) {
		format = ",\t\t";
	    } else if (ll < 23) {
		format = ",\t";
	    }
	    names[i] = s;
	    // Result.getCSV is told true when the name contains "bytes".
	    ret[i] = s + format +
		     ((Result)set.get(s)).getCSV(time, 
		     s.indexOf("bytes") != -1);
	    row++;
        }
	// shift rows down to make room for the header
	for (int j = row; j > 0; j--) ret[j] = ret[j - 1];
	ret[0] = "Result,\t\t\tCount,\tTotal,\t\tMin,\tMax,\tAvg,\tPer Sec,\tPass/Fail";
	return ret;
    }

    /**
     * With type null every entry is summed; with only prefix null, names ending in type are
     * summed, so "Connect" counts both "SMTP Connect" and "POP3 Connect"; otherwise only the exact
     * key prefix + " " + type counts, giving 0 when absent.
     */
    public synchronized long getCount(String prefix, String type) {
	if (debug) Configuration.println("ResultSet: getCount(" + 
	          ((prefix == null) ? "null" : prefix) + ", " + 
		  ((type == null) ? "null" : type) + ")");
	long count = 0;
	if (type == null) {
            for (Enumeration e = set.elements(); e.hasMoreElements(); ) {
                Result r = (Result)e.nextElement();
                count += r.count();
            }
	} else if (prefix == null) {
            for (Enumeration e = set.keys(); e.hasMoreElements(); ) {
                String s = (String)e.nextElement();
		if (s.endsWith(type)) {
                    count += ((Result)set.get(s)).count();
		}
            }
	} else {
	    Object result = set.get(prefix + " " + type);
	    if (result != null) {
	        count += ((Result)result).count();
	    }
	}
	if (debug) Configuration.println("ResultSet: getCount(...) returns " + count);
	return count;
    }

    public String toString() {
	// Stays null for an empty set, so callers get null rather than an empty string.
	String ret = null;
	String[] list = getList();
	for (int i = 0; i < list.length; i++) {
	    if (ret == null) {
		ret = list[i];
	    } else {
		ret = ret + "\n" + list[i];
	    }
	}
	return ret;
    }

    public String toCSV() {
	// Every colon is replaced, including those inside names, so "SMTP MAIL FROM:" yields "SMTP
	// MAIL FROM,,". Null, as toString, when the set is empty.
	String s = toString();
	return (s == null) ? null : s.replace(':', ',');
    }

    /**
     * Returns the live key enumeration without locking.
     */
    public Enumeration getEntries() {
	return set.keys();
    }   

    public Result getResult(String entry) {
	return (Result)set.get(entry);
    }   

    /**
     * Prints entries in Hashtable order, unsorted, and without locking.
     */
    public void dump(PrintStream out) {
	out.println("Begin result dump...");
        for (Enumeration e = set.keys(); e.hasMoreElements(); ) {
	    String s = (String)e.nextElement();
	    Result r = (Result)set.get(s);
	    out.println("  \"" + s + "\" => " + r);
	}
	out.println("End result dump...");
    }

}
