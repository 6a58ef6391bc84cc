package org.dordetix.specmail;

import java.io.IOException;

/* An event scheduler which does a STAT, RETRs every message, then DELEs every one after RETRing it.
 *This guarantees the POP server has to touch the Inbox's data
 * and that nothing accumulates in the server.
 */
class Pop3DeleEventScheduler extends Pop3NoopEventScheduler {
    /**
     * retryCheckPercent is the share, from 0 to 100, of nextUser() calls that are served from the
     * retry pool. opsPerSecond sets the event interval.
     */
    double 	retryCheckPercent, opsPerSecond;
    // percentage of connections to disconect without logging out.

    protected double	disconnectPercent;

    // Data structure used by retryPop:
    int[]  retryPopUser;
    /**
     * nextRetryPopUser is the round-robin cursor. retryPopUserLength counts the entries in use,
     * which can be fewer than the array holds when a longer array is reused.
     */
    int nextRetryPopUser, retryPopUserLength;

    protected int nextUser() {
	// Held across the coin toss and the choice, so the eligibility test and the timestamp update
	// act as one step for all threads.
	synchronized(lastPopLock) {
	    initPopUser(userMin,userMax);
	    // determine if retry POP is to be used.
	    boolean useRetry = 100.0 * Math.random() < retryCheckPercent;  // use retry check now?
	    if (traceRetryPop)
		Configuration.println("RETRYPOP: use retry pop? "+(useRetry ? "yes" : "no"));
	    // use randomPopUser() or retryPopUser() as appropriate
	    return useRetry ? retryPopUser() : randomPopUser();
	}
    }

    /* Initialize the set of users we use during retry POP.
       These users are excluded from random POP selection.
     */
    private void initRetryPopUser(int numRetryBoxes) {
	synchronized(lastPopLock) {
	    long now = System.currentTimeMillis(); // current time
	    // Cleared so that members of an earlier pool can be drawn again while the slots are
	    // refilled.
	    rejectRandomPopUser = null; // force randomPopUser() to choose from full range

	    if (traceRetryPop)
		Configuration.println("RETRYPOP: initRetryPopUser; numRetryBoxes="+numRetryBoxes); 

	    // make sure lastPop[] is initialized so we don't get a user ID out of range:
	    initPopUser(userMin,userMax);

	    // make retryPopUser the right size:
	    if (retryPopUser ==  null) {
		if (traceRetryPop)
		    Configuration.println("    RETRYPOP: creating the retryPop["+numRetryBoxes+"] array.");
		// New slots get -1, which lies outside the user range and forces a fresh random draw
		// below.
		retryPopUserLength = numRetryBoxes;
		retryPopUser = new int[numRetryBoxes];
		for (int i = 0;  i < numRetryBoxes;  i++)
		    retryPopUser[i] = -1;
	    }
	    else if (retryPopUser.length < numRetryBoxes) {
		if (traceRetryPop)
		    Configuration.println("    RETRYPOP: reusing "+retryPopUser.length+" (of "+numRetryBoxes+" needed) of the retryPop array.");
		int[] newRetryPopUser = new int[numRetryBoxes];
		for (int i = 0;  i < retryPopUser.length;  i++)
		    newRetryPopUser[i] = retryPopUser[i];
		for (int i = retryPopUser.length;  i < numRetryBoxes;  i++)
		    newRetryPopUser[i] = -1;
		retryPopUser = newRetryPopUser;
	    } else if (traceRetryPop)
		Configuration.println("    RETRYPOP: reusing retryPop array.");


	    Pop3CounterEventScheduler popCounter = new Pop3CounterEventScheduler(tuple, config, results);
	    int retryLimit = 100;

	    /* fill the array with user IDs of mailboxes that do not overlap, and are empty:
	     *	(We're estimating the mailbox size here, assuming the mailbox is
	     * empty on initialization of the POP mail scheduler, and increasing it by
	     * the POP_RETRY_MBOX_SIZE for each selected mailbox.
	     */
	    double retryPopulationNullCounter = 0.0;
	    for (int i = 0;  i < numRetryBoxes;  i++) {

		// increase null population just for backing up so first one goes through:
		retryPopulationNullCounter -= config.popRetryMboxSize;

		int u = retryPopUser[i];  // get the one already in the array, if any exists.
		if (u < userMin || u > userMax)
		    u = retryPopUser[i] = randomPopUser(); // randomly set one if none exists 
		int j = 0;
		int   count;
		// Each slot adds popRetryMboxSize of allowance and each accepted box spends its message
		// count. A box is taken when its count plus the counter is at most zero. With a size of 2,
		// slot 0 accepts up to 2 messages; if it took 0, slot 1 accepts up to 4. A box whose
		// check failed (-1) is drawn again.
		while ((count = popCounter.checkMailboxSize(u)) < 0 || (count + retryPopulationNullCounter) > 0) {
		    // mailbox already used by a previously selected retryPop mailbox, or has messages.
		    u = retryPopUser[i] = randomPopUser(); // get a new user

		    // After about a hundred rejected draws for one slot, the whole process exits.
		    if (j > retryLimit) {
			System.err.println("Error: not enough empty mailboxes!");
			System.exit(1);
		    }
		    j++;
		}
		retryPopulationNullCounter += (double)count; // else we better be empty.  This approximates it.
		if (traceRetryPop)
		    Configuration.println("    RETRYPOP: retryPopUser["+i+"] = "+u+" (size "+count+")");
	    }

	    /*  Now, set the lastPop values so the retryPopUser entries are
	     * eligible right away:
	     */
	    nextRetryPopUser = 0; retryPopUserLength = numRetryBoxes;
	    // randomPopUser() stamped every drawn box as checked. Setting the pool entries back to
	    // epoch (0) makes them eligible at once.
	    for (int i = 0;  i < numRetryBoxes;  i++)
		lastPop[retryPopUser[i] - lastPopMin] = 0; // = 0 means: user is eligible, now.



	    // Now, put these users into the exclusion range for random pop checks:
	    rejectRandomPopUser = new boolean[lastPopMax-lastPopMin+1];
	    for (int i = 0;  i < numRetryBoxes;  i++)
		rejectRandomPopUser[retryPopUser[i]-lastPopMin] = true;
	   
	} // end synchronized(lastPopLock)
    }  // end initRetryPopUser()
    


    /* return eligible member of retry set.
       Walks the retry set round-robin and throws an Error
       if no eligible user is found after a bounded number of tries.
     */
    private int retryPopUser() {
	synchronized(lastPopLock) {
	    // Gives up with an Error on the 27th ineligible entry in one call. A pool smaller than
	    // that is cycled more than once, and an empty pool fails on the first index.
	    int i = 0;
	    for (;;) {
		if (traceRetryPop) Configuration.println("RETRYPOP: trying retryPopUser["+nextRetryPopUser+"]=="+retryPopUser[nextRetryPopUser]);
		int u = retryPopUser[nextRetryPopUser++];
		if (nextRetryPopUser >= retryPopUserLength)
		    nextRetryPopUser=0;
		if (popCheckAllowed(u)) {
		    notePopChecked(u); // touch the time
		    return u;
		}
		if (i > 25)
		    throw new Error("ran out of retry pop mailboxes!");;
		i++;
	    }
	}
    }



    public boolean POP3WORK(Connection c, int user) 
	throws IOException
    {
	boolean	autoDisconnect;
	int 	 numberOfMessages = STAT(c);
	if (stopped) return true;  // For Timed termination

	// Decided once per session. A disconnect happens right after the first RETR, before any DELE.
	// With no messages the session ends normally.
	autoDisconnect = 100.0 * Math.random() < disconnectPercent;

	// read the messages back:
	for (int i = 1; i <= numberOfMessages; i++) {
	    RETR(c, user, i); // retrieve the message
	    if (stopped) return true; // For timed simulation end
	    if (autoDisconnect) {
		try { Thread.sleep(MSL_VALUEx2);
		} catch (Exception e) {};
		if (stopped) return true;
		addResult(CMD_DISCONNECT, c.readTimer());
		// true makes doEvent() skip QUIT and push the mailbox's next eligibility back by the
		// disconnect interval.
		return true;  // this causes break from doEvent()
	    }

	    // POP3 keeps message numbers fixed after DELE for the rest of the session, so i can keep
	    // counting upward.
	    DELE(c, i);
	    if (stopped) return true; // For Timed termination
	} // for each message
	// false makes doEvent() send QUIT.
	return false;
    }



    private double computeInterval() {
	return 1.0 / opsPerSecond;
    }

    Pop3DeleEventScheduler(WorkLoadTuple tuple, Configuration config, ResultSet results, String classname,  String jobname) {
	super(tuple, config, results, classname, jobname);
    }


    /**
     * Constructor for regular mail driver
     */

    Pop3DeleEventScheduler(WorkLoadTuple tuple, Configuration config, ResultSet results) {
	this(tuple, config, results, "Pop3DeleEventScheduler", "POP3");
	disconnectPercent = config.disconnectPercent;

	/*
	 * Calculate the inter-arrival time from the configured daily POP checks,
	 * the peak hour share and the load percentage.
	 */

	// popChecksPerDay is fixed..  we need a load-dependent
        // rate in opsPerSecond

        double nUsers         = userMax - userMin + 1;
        double popChecksPerDay       = nUsers*(config.getDoubleValue("POP_CHECKS_PER_DAY"));
        double popChecksPeakHour = popChecksPerDay*config.getDoubleValue("PEAK_LOAD_PERCENT")/100.0;

        // Example: 1000 users, 4 checks per day, PEAK_LOAD_PERCENT 15 and LOAD_PERCENT 100 give
        // 600 checks in the peak hour, or 0.1667 per second, so the interval is 6 seconds.
        opsPerSecond    = popChecksPeakHour/3600.0;
        opsPerSecond   *= config.getDoubleValue("LOAD_PERCENT")/100.0;


	setInterval(computeInterval()); // set the interval to the computed value

	// Example: 1 repeated check out of 4 daily checks gives 25, so a quarter of the picks come
	// from the retry pool.
	retryCheckPercent = 100.0 * config.getDoubleValue("REPEATED_POP_CHECKS_PER_DAY") / config.getDoubleValue("POP_CHECKS_PER_DAY"); 

	// Example: 1999 users at 1 percent gives 19 boxes.
	int numRetryBoxes = (int)(nUsers * config.getDoubleValue("POP_RETRY_BOXES_PERCENT")/100.0); // rounds down.
	Configuration.println("Initializing the POP3 retry pool...");
	// Runs after the super constructor has set userMin and userMax, which filling the pool needs.
	initRetryPopUser(numRetryBoxes);
	Configuration.println("... done initializing the POP3 retry pool.");
    }
}
