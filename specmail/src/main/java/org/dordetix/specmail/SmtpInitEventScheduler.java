package org.dordetix.specmail;

import java.io.IOException;

/**
 * This class interprets WorkLoadTuples for SMTP initialization work
 * and sends messages to each mailbox in the tuple's range.
 * Note that each actual message send is also serialized.
**/
class SmtpInitEventScheduler extends SmtpSendEventScheduler {

  // do not start a sending thread maker
  protected void makeNewThread() {}
  protected void startThreadMaker() {}

  public double getNextInterval() { return 1000000000; }

  // timestamp in subject
  protected String Subject() {
    // The subject carries the send time in the same "Subject: @<millis>" form that delivery checks
    // parse.
    return "Subject: @" + System.currentTimeMillis() +
      " Test message from JMailstone";
  }

  // keep track of recipients
  private int numberOfRecipients = 2;
  int nextRecipient;
  // customize SmtpSendEventScheduler method
  protected int nextNumberOfRecipients() { return numberOfRecipients; }

  // pick the number of messages per recipient from the mbox percentages
  public int nextNumMsgs() {
    double percent = 0.0;
    // retrieve range of percentages
    double randomPercent = Math.random() * 100;
    if (debug) {
      double[] mboxPercent = config.getMboxPercent();
      for (int i = 0; i < mboxPercent.length; i++) {
        percent += mboxPercent[i];
        Configuration.println("Thread " + name + "+" + threadId() +
          " nextNumMsgs random: " + randomPercent + " percent: " + percent);
        // Walk the cumulative percentages. The index where the random value first falls is the
        // message count. Example: with {50, 30, 20}, a draw of 65 passes 50 and stops at 80,
        // returning 1. Reaching 100 ends the walk regardless of the draw.
        if (randomPercent <= percent || percent >= 100) { // catch-all
          Configuration.println("Thread " + name + "+" + threadId() +
            " nextNumMsgs percent: " + mboxPercent[i] + " Count: " + i);
          return i;
        }
      }
    } else {
      double[] mboxPercent = config.getMboxPercent();
      for (int i = 0; i < mboxPercent.length; i++) {
        percent += mboxPercent[i];
        if (randomPercent <= percent || percent >= 100) { // catch-all
          return i;
        }
      }
    }
    // This is reached only when the percentages sum to less than 100 and the draw lies above their
    // total.
    return 0;
  }

  /**
   * user ids of the recipients of the current message
  **/
  int [] recipients = new int[200];
  int nRecipients;
  // no local or remote differentiation here
  // just send a number of copies to a number of mailboxes
  protected String sendRCPT(Connection c, boolean localOrigin)
  // pass on exception that may occur in any RCPT command
  throws IOException {
    StringBuffer rcptList = new StringBuffer();
    for (int i = 0; i < nRecipients; i++) {
      int uid = recipients[i];
      String user = userRoot + uid;
      // add it to list for subject header
      rcptList.append(user + " ");
      // if needed, add domain to address
      if (localDomain != null) {
        // The address is bracketed with a domain only when localDomain is set; otherwise the bare
        // user id is sent.
        user = "<" + user + '@' + localDomain + '>';
      }
      doCommand(c, CMD_RCPTTO + user);
      addResult(CMD_RCPTTO, c.readTimer());
    }
    // The list is space-separated with a trailing space: with userRoot "u", it is "u1 u2 ".
    return rcptList.toString();
  }
  
  // and this header for event description
  protected String eventDescription() {
    return  "(sending a message to " + numberOfRecipients +
      " mailboxes starting with " + nextRecipient + ")";
  }

  /**
   * All these mailboxes from userMin to userMax will be initialized
   * by delivering a percentage determined number of messages to them.
   *
   * Each message send is actually serialized.
  **/
  void initializeMailboxes() {
    // delay between message sends
    int restMillis;
    // initialize all mailboxes
    for (nextRecipient = userMin; nextRecipient <= userMax; ) {
      // punt if asked to stop
      if (stopped) {
        Configuration.println("SmtpInit stopped prematurely.");
        break;
      }
      // determine the number of recipients
      nRecipients = nextNumberOfRecipients();
      // may need to adjust to the number remaining
      if (nextRecipient + nRecipients - 1 > userMax) {
        // Trim the last batch. With users 1 to 5 and batches of 2, the batches are 1-2, 3-4 and 5.
        nRecipients = userMax - nextRecipient + 1;
      }
      // The rest scales with batch size: two recipients wait twice the configured delay.
      restMillis =
        nRecipients * config.getIntValue("SMTPINIT_SEND_DELAY_MILLISECONDS");

      // store recipients for each message
      for (int i = 0; i < nRecipients; i++) {
        recipients[i] = i + nextRecipient;
      }

      // A count of 0 leaves this batch's mailboxes without messages.
      int count = nextNumMsgs(); // number of messages to each mbox
      // send a bunch of messages to each recipient
      for (int j = 0; j < count; j++) {
        if (stopped) {
          break;
        }
	// A failed send is only logged; the remaining copies for this batch are still attempted.
	try {
          // do initialization work
	  doEvent();
        } catch (AbortException e) {
          if (debug) {
            Configuration.println(
              "*** SmtpInitEventScheduler(" + name + "+" + threadId() +
              "): event aborted (" + e + ")");
          }
        }
        // sleep between every complete message send set
        // to give mbox reader a chance to keep up
        try { Thread.sleep(restMillis); } catch (InterruptedException e) {}
      }
      // take next set of mailboxes
      nextRecipient += nRecipients;
    }
    Configuration.println("SmtpInit done.");
    // handle thread maker notification
    synchronized(this) {
      // Incremented under the same lock as the notifyAll, so waiters comparing it with nStarted
      // see a consistent count.
      nStopped++; // notify anybody waiting on running threads
      if (debug) {
        Configuration.println(
          "*** SmtpInitEventScheduler(" + name +
          "): Stopping event thread");
      }
      notifyAll();
    }
  }

  /**
   * Start a new thread to handle the mailbox work
   */
  public synchronized void start() {
    // start a new thread to handle the event scheduler processing
    Thread t = new Thread() {
      public void run() {
        try {
          initializeMailboxes();
        } catch (Exception e) {
          System.err.println("Error: SmtpInitEventScheduler(" +
                SmtpInitEventScheduler.this.name + "): throws " + e);
          e.printStackTrace();
          // Any exception during initialization ends the whole process with status 1.
          System.exit(1);
        }
      }
    };
    if (debug) {
      Configuration.println(
        "SmtpInitEventScheduler(" + name + "+" + threadId() +
        "): Starting mailbox initialization thread");
    }
    // Counted before the thread starts, so the count pairs with the nStopped increment at the end
    // of initializeMailboxes.
    nStarted++;
    if (debug) {
      Configuration.println(
        "*** SmtpInitEventScheduler(" + name + "): Starting event thread");
    }
    t.start();
    Thread.yield();
  }

  SmtpInitEventScheduler(
    WorkLoadTuple tuple, Configuration config, ResultSet results) {
    super(
      tuple, config, results, "SmtpInitEventScheduler", "SMTPINIT");
    disconnectPercent = 0.0;
    // there is no modem connection to emulate
    modemEmulate = false;
  }

}
