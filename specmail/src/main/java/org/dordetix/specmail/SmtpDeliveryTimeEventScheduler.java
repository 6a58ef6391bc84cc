package org.dordetix.specmail;

import java.io.IOException;
import java.util.StringTokenizer;

/**
 * This class implements SMTP and POP3 workload agent to determine the
 * elapsed time from the SMTP submission of a message to the POP3 delivery of
 * that message.
**/
class SmtpDeliveryTimeEventScheduler extends MailEventScheduler {

  // result category name
  private static final String
    DELTA = "DELTA";

  // workload tuple covering only the given mailbox
  private static WorkLoadTuple getTuple(int user) {
    return new WorkLoadTuple(
      "host.domain", "SMTPQOS", 0, user, user, "host.domain");
  }
  // next user selection
  protected int nextUser() {
    return Pop3NoopEventScheduler.nextUser(userMin, userMax);
  }

  /**
   * send a timestamped message via SMTP, wait for the delivery time
   * QOS timeout, then look for that message via POP3 and record
   * whether it was delivered in time
  **/
  public void doEvent() {
    if (config.traceEvents) {
      noteEvent();
    }
    // start SMTP sending event
    int user = nextUser();
    // One timestamp ties the two halves together: the Sender writes it into the subject and the
    // Receiver looks for exactly this value.
    long timestamp = System.currentTimeMillis();

    Sender sender = new Sender(this, config, results, user, timestamp);
    // propagate debug flag
    sender.debug = debug;
    try {
      sender.doEvent();
    } catch (AbortException e) {
      if (debug) {
        Configuration.println(
          "*** SmtpDeliveryTimeEventScheduler(" + name + "+" +
          threadId() + "): event aborted (" + e + ")");
      }
      // An aborted send returns before the Receiver is built, so no SMTPQOSPASS or SMTPQOSFAIL
      // result is recorded for this event.
      return;
    }
    // we are done if something stopped the processing
    if (stopped) {
      return;
    }

    // The Receiver uses the same user and timestamp, so it reads the mailbox the Sender just wrote
    // to.
    Receiver receiver = new Receiver(config, results, user, timestamp);
    // propagate debug flag
    receiver.debug = debug;

    // wait for the delivery time QOS timeout
    try { Thread.sleep(smtpDeliveryTimeOut); } catch (Exception e) {}
    // we are done if something stopped the processing
    if (stopped) {
      return;
    }

    try {
      // An aborted receive is only logged; unless stopped, the outcome then depends on whether
      // found was already set.
      receiver.doEvent();
    } catch (AbortException e) {
      if (debug) {
        Configuration.println(
          "*** SmtpDeliveryTimeEventScheduler(" + name + "+" +
          threadId() + "): event aborted (" + e + ")");
      }
    }
    // we are done if something stopped the processing
    if (stopped) {
      return;
    }

    // found is set only by getQosData, after it has seen a subject whose timestamp equals the one
    // sent.
    if (receiver.found) {
      addResult("SMTPQOSPASS", 0);
    } else {
      Configuration.println(
        "Warning: SMTP delivery time failure! **********");
      addResult("SMTPQOSFAIL", 0);
    }

  }	// doEvent()

  // compute the time between SMTP sending
  protected double computeInterval() {
    // This Sender has null results, user 0 and timestamp 0; it is built only to reuse its interval
    // calculation.
    Sender sender = new Sender(this, config, null, 0, 0);
    double smtpInterval = sender.computeInterval();
    double nUsers = userMax - userMin + 1;
    smtpInterval /= nUsers;
    // Spread the per-mailbox send interval over the user range, then scale by the check
    // percentage. Example: 10.0 over 100 users gives 0.1, and 5 percent multiplies that by 20,
    // giving 2.0. A percentage of 0 makes the interval infinite.
    smtpInterval *= 100 / config.getDoubleValue("DELIVERY_TIME_CHECK_PERCENT");
    return smtpInterval;
  }

  // overall delivery time timeout is specified in seconds
  private int smtpDeliveryTimeOut = 1000 * 60;

  SmtpDeliveryTimeEventScheduler(
    WorkLoadTuple tuple, Configuration config, ResultSet results) {
    super(
      "SmtpDeliveryTimeEventScheduler", "SMTPQOS",
      config, results, 1.0, tuple.beginUser, tuple.endUser);
    // The configured value is in seconds and is stored in milliseconds, replacing the 60 000
    // default.
    this.smtpDeliveryTimeOut =
      1000 * config.getIntValue("SMTP_DELIVERY_QOS_SECONDS");
    // The interval is set only after super has set the user range, because computeInterval reads
    // userMin and userMax.
    setInterval(computeInterval());
  }

  static
  class Sender extends SmtpSendEventScheduler {
    private SmtpDeliveryTimeEventScheduler scheduler;
    private final long savedTimestamp;
    int user;
    // do not start a sending thread maker;
    // use thread from scheduler
    protected void makeNewThread() {}
    protected void startThreadMaker() {}

    /**
     * A very large interval keeps this helper from scheduling its own events; the outer
     * scheduler's thread drives it.
     */
    public double getNextInterval() { return 1000000000; }

    // a single recipient
    protected int nextNumberOfRecipients() { return 1; }
    // single recipient
    public String nextTypedUserID() {
      // The only recipient is the mailbox the Receiver later polls.
      return userRoot + user;
    }

    // domain is local
    protected String nextDomain() { return localDomain; }

    // save timestamp in subject
    protected String Subject() {
      // getQosData depends on this exact prefix. Splitting on '@' and space, "Subject: @12345
      // Test" yields "Subject:" and then "12345".
      return "Subject: @" + savedTimestamp + " Test message from SPECmail2001";
    }

    // get user id from scheduler
    Sender(SmtpDeliveryTimeEventScheduler scheduler, Configuration config,
        ResultSet results, int user, long timestamp) {
      super(getTuple(user), config, results, 
          "SmtpDeliveryTimeSender", "SMTPQOS");
      this.scheduler = scheduler;
      msgOriginLocalPercent = 0.0;
      savedTimestamp = timestamp;
      // there is no modem connection to emulate
      modemEmulate = false;
      this.user = user;
    }

  }	// SmtpDeliveryTimeEventScheduler.Sender class

  class Receiver extends Pop3NoopEventScheduler {
    // do not start a receive thread maker;
    // use thread from scheduler
    protected void makeNewThread() {}
    protected void startThreadMaker() {}

    public double getNextInterval() { return 1000000000; }
    boolean found = false;
    // get user id from scheduler
    protected int nextUser() { return user; }
    private final long savedTimestamp;
    int user;

    Receiver(
      Configuration config, ResultSet results, int _user, long timestamp) {
      super(getTuple(_user),
            config,
            results, 
            "Pop3DeliveryReceiver", "SMTPQOS");
      savedTimestamp = timestamp;
      // there is no modem connection to emulate
      modemEmulate = false;
      user = _user;
    }

    /*
     * retrieve messages until the one with the matching timestamp
     * is found; delete only that message
    **/
    public boolean POP3WORK(Connection c, int user)
    throws IOException {
      // save mailbox check timestamp & see if mbox needs to be cleared
      Pop3NoopEventScheduler.notePopChecked(user);
      // read how many messages are in the mailbox
      int num = STAT(c);
      if (stopped) {
        return true;
      }
      if (debug) {
        Configuration.println("Thread " + name + "+" + threadId() + " " +
          num + " messages found in mbox");
      }
      // retrieve messages in the mbox and delete the matching one
      for (int i = 1; i <= num; i++) {
        // POP3 message numbers start at 1 and run up to the STAT count.
        boolean wasIt = RETRQOSDATA(c, i, user);
        if (stopped) {
          return true;
        }
        if (wasIt) {
          // Only the matching message is deleted, and the scan stops there; other messages stay in
          // the mailbox.
          DELE(c, i);
          if (stopped) {
            return true;
          }
          break;
        }
      }
      return false;
    }

    // doCommand and discard data
    public boolean RETRQOSDATA(Connection c, int messageNum, int user)
    throws IOException {
      doCommand(c, CMD_RETR + " " + messageNum);
      if (stopped) {
        return false;
      }
      boolean wasIt = getQosData(c, user);
      if (stopped) {
        return false;
      }
      addResult(CMD_RETR, c.readTimer());
      return wasIt;
    }

    // drop data messages after checking for matching timestamp
    protected boolean
    getQosData(Connection c, int user)
    throws IOException {
      boolean thisWasIt = false;
      String result = null;
      try {
        if (debug) {
          Configuration.println("Thread " + name + "+" + threadId() +
            " wait for retrieving data");
        }
      while (true) {
        // reset mailbox polling timer
        Pop3NoopEventScheduler.notePopChecked(user);

        if (stopped) {
          break;
        }
        try {
          result = c.readLine();
        } catch (IOException e) {
          Configuration.println("Warning: Thread " + name + "+" +
                  threadId() + " Readline got exception: " + e);
          // pass along exception
          throw new IOException("readline() throws " + e);
        }
        if (result == null) {
          throw new IOException("connection dropped before end of message");
        }
        // see if this is a delimeter
        if (result.length() < 10) {
          // A lone "." ends the RETR response. Other lines shorter than 10 characters cannot hold
          // the "Subject: @" prefix, so they are skipped.
          if (result.length() == 1 && result.charAt(0) == DOT) {
            break;
          }
          continue;
        }
        String s = result.substring(0, 10);
        String timestampText = null;
        // check for timestamp in Subject
        if (s.equalsIgnoreCase("Subject: @")) {
          // extract timestamp
          StringTokenizer st = new StringTokenizer(result, "@ ");
          if (st.hasMoreTokens()) {
            timestampText = st.nextToken();
          }
          if (st.hasMoreTokens()) {
            timestampText = st.nextToken();
          }
          if (debug) {
            Configuration.println(
              "Thread " + name + "+" + threadId() + " timestamp " + timestampText +
              " found");
          }
          // compare with saved timestamp; one that is not a number matches none
          long timeStamp;
          try { timeStamp = Long.parseLong(timestampText); } catch (NumberFormatException e) { timeStamp = -1; }
          // Only the timestamp from this event counts. Other timestamped messages are still read
          // through to the terminating ".".
          if (timeStamp == savedTimestamp) {
            // save time delta
            long delta = System.currentTimeMillis() - timeStamp;
            if (debug) {
              Configuration.println("Thread " + name + "+" +
                threadId() + " found matching message, time Delta=" + delta);
            }
            // The delay is stored in whole seconds, truncated: 2500 ms is recorded as 2.
            addResult(DELTA, delta / 1000);
            thisWasIt = true;
          } else {
            // no longer interested in this message,
            // continue dropping rest of stream
            if (debug) {
              Configuration.println("Warning: Thread " + name + "+" +
                threadId() + " found non-matching timestamp");
            }
          }
        }
      }
      } catch (IOException e) {
        // a read error ends the session
        throw e;
      } catch (Throwable e) {
        // any other failure ends the message scan
      }
      // Any other Throwable ends the scan here instead of leaving the method. found is only ever
      // set, never cleared.
      found |= thisWasIt;
      return thisWasIt;
    }

  }	// scheduler.Receiver class

}
