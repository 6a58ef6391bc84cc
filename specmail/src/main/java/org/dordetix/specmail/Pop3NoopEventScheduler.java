package org.dordetix.specmail;

import java.io.IOException;
import java.net.BindException;
import java.util.Date;
import java.util.Vector;

/**
 * Base for POP3 load. Each event connects, reads the greeting, logs in, calls POP3WORK() and then
 * either sends QUIT or drops the connection. The lastPop state below is static, so every scheduler
 * in the JVM shares one eligibility table.
 */
abstract class Pop3NoopEventScheduler extends MailEventScheduler {
  protected static final char PLUS  = '+';
  //single character responses to various POP3 commands:

  protected static final String CMD_USER = "USER"; // username command name
  protected static final String CMD_PASS = "PASS"; // password command name
  protected static final String CMD_STAT = "STAT"; // stat command/responsename
  protected static final String CMD_QUIT = "QUIT"; // quit command/response name
  protected static final String CMD_RETR = "RETR"; // retr command name
  protected static final String CMD_DELE = "DELE"; // dele command name
  protected static final String CMD_LIST = "LIST"; // list command name

  // Parameters for opening up a POP3 session against the server.

  protected int myPort;
  protected String myServer;
  protected boolean modemEmulate = true;
  /**
   * Static, so each constructor overwrites it for all instances.
   */
  static boolean traceRetryPop = false;



  /**
   *	Used for the QOS interval for QUIT and USER commands.
   */
  double simpleCommandQosSeconds = 5;



	/*
	 * Timestamp used as the initializer for lastPop.
	 * It means "never" for lastPop[].
	 */
  static final long epoch = 0;

  static final Object lastPopLock = new Object();
  /**
   * Indexed by user - lastPopMin. It holds the millisecond time of the last check, or epoch for
   * never. Every read and write goes through lastPopLock.
   */
  static long lastPop[] = null;
  static int lastPopMin, lastPopMax;
  /**
   * Also static, so the last constructor to run sets both intervals for all schedulers.
   */
  static long popRetryInterval = 5L * 60 * 1000; // default is 5 minutes, in milliseconds
  static long disconnectRetryInterval = 15L * 60 * 1000; // default is 15 minutes, in milliseconds

  // Marks the retryPop mailboxes, which randomPopUser() skips.
  // This array only exists when a small number of mailboxes is needed for repeated POPs.
  static boolean rejectRandomPopUser[] = null;

  // overrides MailEventScheduler.nextUser():
  protected int nextUser() {
    return nextUser(userMin, userMax);
  }

  /**	Utility routine which returns a random user in the range specified, but it's ready
				   for later constraints on random user selection.
			@param userMin the first user ID, inclusive of the user range.
			@param userMax the last user ID, inclusive of the user range.
			@return an eligible user.
	 */
  public static int nextUser(int userMin, int userMax) {
    synchronized(lastPopLock)	{
      initPopUser(userMin,userMax);
      return randomPopUser();
    }
  }  // nextUser()


  /**	Initializes the lastPop table's lower and upper bounds, allocating and clearing it
	 * if that hasn't happened already, and flagging with an Error if the range is changed.
			@param userMin the first user ID, inclusive of the user range.
			@param userMax the last user ID, inclusive of the user range.
	 */
  public static void initPopUser(int userMin, int userMax) {
    /* lastPop [] is used to tell how long it has been since we have looked for new
     mail in a user's inbox.
     */
    synchronized(lastPopLock) {
	
      // The first call fixes the user range for the lifetime of the JVM. A later call with a
      // different range throws Error.
      if (lastPop == null) {
	int N = userMax-userMin+1; // need space from userMin to userMax inclusive
      lastPopMin = userMin; lastPopMax = userMax;
      lastPop = new long[N];
      for (int i = 0;  i < N;  i++) // set up array with all mail eligible as of epoch
	lastPop[i]= epoch;
      return;
      } // first-time allocation

      // must check that userMin and userMax are the same. If not, must throw Error:
	
      if (userMin == lastPopMin && userMax == lastPopMax) return; 
    }
    // User range is changing... not dealt with for now.
    throw new Error("assertion failure: POP user range has changed!");
  } // initPopUser(int,int);

		
  /**	Choose a random user between[lastPopMin,lastPopMax] inclusive that is
		eligible to be POPped.  
			@return an eligible user.

  **** synch on lastPopLock here... **************************************/
  protected static int randomPopUser() {
	int u;	// u == random user ID
	int retryLimit = 100;  // this many tries results in warning, twice this produces Error.

	synchronized(lastPopLock) {
		// Draws rejected for being in the retry pool also advance i, and they go through the
		// limit checks below too.
		for (int i = 0;; i++) {
			// a random element of [0,n) where n=lastPopMax-lastPopMin+1 is
			// OK from a statistical viewpoint.
			u = lastPopMin + (int)(Math.random()*(lastPopMax-lastPopMin+1));
			if (rejectRandomPopUser != null && rejectRandomPopUser[u-lastPopMin]) {
                                if (traceRetryPop)
                                        Configuration.println("randomPopUser: mailbox "+u+" rejected (it's in the retry pool).");
                        }
			else if (popCheckAllowed(u)) {
				// Stamped while the lock is still held, so no other thread can pick the same box
				// until popRetryInterval passes.
				notePopChecked(u); // mark the user as looked at
				break;
			}
			// Warns on the hundredth draw and throws Error on the two-hundredth if no eligible box
			// has turned up.
			if (i >= retryLimit)  {
				if (i == retryLimit) {
					Configuration.println("Pop3NoopEventScheduler.randomPopUser: Having a hard time finding a user ID...");
				}
				else if (i == 2*retryLimit) {
					throw new Error("Pop3NoopEventScheduler.randomPopUser: Could not find a user ID");
				}
			}
		}
	}
	return u;
  }
	
  /**	Return true if this mailbox is eligible to be POPed.
			@param user the mailbox of interest
			@return true if [user] is eligible.

  **** synch on lastPopLock here  ********************/

  protected static boolean popCheckAllowed(int user) {
    synchronized (lastPopLock) {
    if (user < lastPopMin || user > lastPopMax)
      throw new Error("assertion failure: POP user out of range!");
	long now = System.currentTimeMillis();
	long last = lastPop[user-lastPopMin];
	// Example: with a 300000 ms interval, a box checked at time t becomes eligible again after t +
	// 300000.
	boolean result = last == epoch || last < now - popRetryInterval;
	if (traceRetryPop) {
		String old =  (last == epoch ? "epoch" : (new Date(last)).toString());
		Configuration.println("RETRYPOP: popCheckAllowed("+user+")? "+(result ? "yes" : "no")+" old="+old+"; now="+(new Date(now)));
	}
    return result;
    }
  }


  /**	Mark a mailbox as checked.

			@param user the mailbox of interest
  */
  protected static void notePopChecked(int user) {
     notePopChecked(user, System.currentTimeMillis());
  }

  /**	Mark a mailbox as checked at the indicated time.

			@param user the mailbox of interest
			@param timestamp the check time in milliseconds.
  */
  protected static void notePopChecked(int user, long timestamp) {
	// Tested before taking the lock. Until initPopUser() has run, stamps are dropped silently.
	if (lastPop == null) return; // no POPs done yet, this one doesn't matter.
   synchronized(lastPopLock) {
    if (user < lastPopMin || user > lastPopMax) {
	Configuration.println("user="+user+"; lastPopMin="+lastPopMin+"; lastPopMax="+lastPopMax);
      throw new Error("assertion failure: POP user out of range!");
    }
    if (traceRetryPop) Configuration.println("RETRYPOP: notePopChecked("+user+"); when="+(new Date(timestamp)));
    lastPop[user-lastPopMin] = timestamp;
    }
  }



  protected String doCommand(Connection c, String command)
    throws IOException
  {
    String response = super.doCommand(c,command);
    // Any reply that does not start with '+', such as "-ERR", counts as a protocol error and
    // surfaces as IOException, which doEvent() turns into an AbortException.
    if ( response == null ||
	 response.length() == 0 ||
	 response.charAt(0) != PLUS) {
      addResult(PROT_ERROR, 0 ); // add to result set
      Configuration.println("Warning: POP3 command \""+command+"\" got response \""+response+"\"");
      throw new IOException(command+" error: "+response);
    }
    return response;
  }

  protected String USER(Connection c, String username)
    throws IOException
  {
    doCommand(c,CMD_USER+" "+username);
    if (stopped) return username;
    addResult(CMD_USER, c.readTimer());
    return username;
  }

  protected void PASS(Connection c, String username)
    throws IOException
  {
    String password = (config.getIntValue("USERNAME_AS_PASSWORD") == 1)? username : config.getValue("USER_PASSWORD");
    doCommand(c,CMD_PASS+" "+password);
    if (stopped) return;
    addResult(CMD_PASS, c.readTimer());
  }

  protected int STAT(Connection c)
    throws IOException
  {
    int    result = 0;

    String statResponse = doCommand(c,CMD_STAT);
    if (statResponse == null) {
      Configuration.println("Warning: POP3 STAT failed - server dropped connection");
      throw new IOException("STAT failed - server dropped connection");
    }
    // Returns 0 when stopped, so no RETR loop follows.
    if (stopped) return result;

    // parse the response
    try {
      // Parses the count from a reply such as "+OK 3 1200": characters from index 4 up to the next
      // space give "3". A reply without a space after the count throws and is reported as a
      // protocol error.
      result = Integer.valueOf(statResponse.substring(4,statResponse.indexOf(' ',4))).intValue();

	  /*QUIET*/ if(debug) Configuration.println("Thread "+name+"+"+EventScheduler.threadId()+
	      " messages found: "+result);

    } catch (Exception e) {
      Configuration.println("Warning: POP3 STAT failed - bad response "+statResponse);
      addResult(PROT_ERROR, 0 ); // add to result set
      throw new IOException(BAD_RESPONSE+statResponse);
    }

    addResult(CMD_STAT, c.readTimer());

    return result;
  }

  protected void QUIT(Connection c)
    throws IOException
  {
    doCommand(c,CMD_QUIT);
    if (stopped) return;
    addResult(CMD_QUIT, c.readTimer());
  }

  // Reads the lines of a multi-line response up to the terminating "." line.
  private String[] getData(Connection c)
    throws IOException
  {
    Vector data = new Vector();
    try {
      /*QUIET*/ if(debug) Configuration.println("Thread "+name+"+"+EventScheduler.threadId()+
	": getData readLine() ");
      String line;
      // The first non-empty line starting with '.' ends the listing, and empty lines are dropped.
      // Running out of lines or an IOException both end in a new IOException.
      while ((line = c.readLine()) != null) {
        if (line.length()>0)
          if (line.charAt(0)==DOT)
          {
            String[] dmsg = new String[data.size()];
            data.copyInto(dmsg);
            return dmsg;
          }
          else
            data.addElement(line);
      }
    } catch (IOException e) {
      Configuration.println("Warning: Thread "+name+"+"+EventScheduler.threadId()+
	": getData throws "+e.getMessage());
    }
    Configuration.println("Warning: Thread "+name+"+"+EventScheduler.threadId()+
	": getData never got end of message");
    throw new IOException();
  }

  public String[] LIST(Connection c)
    throws IOException
  {
    doCommand(c,CMD_LIST);
    String [] data = getData(c);
    if (stopped) return data;
    addResult(CMD_LIST, c.readTimer());
    return data;
  }

  public void DELE(Connection c, int messageNum)
    throws IOException
  {
    doCommand(c,CMD_DELE+" "+messageNum);
    if (stopped) return;
    addResult(CMD_DELE, c.readTimer());
  }

  private int getDataLength(Connection c, int user)
    throws IOException
  {
    int size = 0;
    try {
       /*QUIET*/ if(debug) Configuration.println("Thread "+name+"+"+EventScheduler.threadId()+
	": getDataLen");
      String line;
      while ((line = c.readLine()) != null) {
        // Restamped on each line, so the box stays ineligible for other threads during a long
        // transfer.
        notePopChecked(user); // mark the user as looked at
			// readLine() trims,but we need to know about CRLF
        size += line.length()+2;
        if (line.length()==1 &&
	  line.charAt(0)==DOT) {
          return size;
        }
      }
    } catch (IOException e) {
      Configuration.println("Warning: Thread "+name+"+"+EventScheduler.threadId()+
	": getDataLength throws "+e.getMessage());
    }
    Configuration.println("Warning: Thread "+name+"+"+EventScheduler.threadId()+
	": connection dropped before end of message.");
    throw new IOException("connection dropped before end of message");
  }

  public void RETR(Connection c, int user, int messageNum)
    throws IOException
  {
    long initialTime = System.currentTimeMillis();
    doCommand(c,CMD_RETR+" "+messageNum);
    long commandResponseTime = c.readTimer();

    int datalen = getDataLength(c, user);
    if (stopped) return;
    long finalTime = System.currentTimeMillis();
    addResult(CMD_RETR, /*initialTime*/0, datalen, commandResponseTime);

    // QOS check against the simple command QOS plus the slowest modem transfer time.
    long timeUsed = finalTime-initialTime;
    // The allowed time is the simple command QOS plus twice the data length over the slowest modem
    // rate. Example: 5 s, 10000 bytes and a rate of 4000 give 5000 + 5000 = 10000 ms. A rate of 0
    // adds nothing.
    long timeAllowed = (long) (1000*simpleCommandQosSeconds);
    int slowestModemDataRate = config.getSlowestModemDataRate();
    if (slowestModemDataRate!=0)
      timeAllowed += datalen * 2L * 1000 / slowestModemDataRate;
    addResult( CMD_RETR + (timeUsed>timeAllowed?" FAIL":" PASS")  , /*initialTime*/ 0);
  }

  public abstract boolean POP3WORK(Connection c, int user)
    throws IOException;

  public void doEvent() 
  {
    if (config.traceEvents) noteEvent();  // Debug: Collect stats to ensure events happening occasionally and regularly
    long sessionTime = System.currentTimeMillis();

    Connection c = null;

    try
    {
      c = new Connection(myServer, myPort, config, protocol, name, modemEmulate);
      // A greeting that does not start with '+' fails the session here.
      doCommand(c,null); // read the server greeting

      if (stopped) return;
      addResult(CONNECT, System.currentTimeMillis()-sessionTime);

      // nextUser() has already stamped this box, so parallel sessions do not log into it.
      int user = nextUser();

      /*QUIET*/ if(debug)  Configuration.println("Thread "+name+"+"+EventScheduler.threadId()+
	" Random User: "+userRoot+user);
	

      String 	username=userRoot+user;

      USER(c, username);
      if (stopped) 	// For Timed Termination
      {
	return;
      }
      PASS(c, username);
      if (stopped) 	// For Timed Termination
      {
	return;
      }

      // do the POP3WORK: RETR, DELE, LIST, etc.
      if (POP3WORK(c, user)) { // return true if POP3WORK wants this one to count as a disconnection
				//               which means login will be attempted after disconnectRetryInterval.
	sessionTime = 0;  // keep session time from being counted.
	// Example: with 15 and 5 minute intervals, the stamp lands 10 minutes ahead, so the box
	// becomes eligible again 15 minutes from now.
	long extra = disconnectRetryInterval - popRetryInterval;
	notePopChecked(user, System.currentTimeMillis() + extra); // Mark the mailbox as checked
      } else {		// POP3WORK says we should finish normally.
	QUIT(c);
	// Restamped so that the wait starts at the end of the session.
	notePopChecked(user); // Mark the mailbox as checked
	if (stopped) return; // For Timed Termination
      }
    } catch (IOException e) {
      String error = "Warning: Thread "+name+"+"+EventScheduler.threadId()+
	" Connection failed("+e+")";
	if(e instanceof BindException) e.printStackTrace();
      addResult("* Connect Error", 0 ); // add to result set
	Configuration.println(error);
	// Recorded and logged first. The finally block still closes the connection.
	throw new AbortException(error);
    } finally {
     if(c != null) {
           c.close();
           c = null;
      }

      // Skipped for dropped sessions and after a stop.
      if (sessionTime>0&&!stopped) addResult("Session", System.currentTimeMillis()-sessionTime);

    }
  }




  Pop3NoopEventScheduler(WorkLoadTuple tuple, Configuration config, ResultSet results, String name, String protocol) {
    // The interval of 1.0 is a placeholder that subclasses replace through setInterval().
    super(name, protocol, config, results, 1.0 /* some default that will be changed later */, tuple.beginUser, tuple.endUser);
    traceRetryPop = config.getTraceValue("TRACE_RETRYPOP"); //  wait until config set up before touching.
    // Parameters for opening up a POP3 session against the server.
    myPort = config.getIntValue("POP3_PORT");
    this.tuple = tuple;
    // POP3_SERVER in the config overrides the server named in the tuple.
    myServer = config.getValue("POP3_SERVER")!=null ? config.getValue("POP3_SERVER") : tuple.serverName;

    popRetryInterval = 1000L * config.getIntValue("REPEATED_POP_CHECK_INTERVAL_SECONDS");
    disconnectRetryInterval = 1000L * config.getIntValue("POP_DISCONNECT_INTERVAL_SECONDS");
    simpleCommandQosSeconds = config.getDoubleValue("SIMPLE_COMMAND_QOS_SECONDS");
  }

  protected WorkLoadTuple tuple;                                                                                         
}
