package org.dordetix.specmail;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.rmi.registry.Registry;
import java.util.Vector;

import org.dordetix.check.SpecMail2001DigestCheck;

/**
 * LoadGenerator
 *
 * A remote-access LoadGenerator for a SPECmail2001 client machine.
 * For each RMI method, see the documentation in RemoteControl.java
 *
 */
public class LoadGenerator implements RemoteControl {

	/**
	 * 1099 is the default RMI registry port.
	 */
	private int port = Registry.REGISTRY_PORT;
	private boolean stopped = false;
	Vector schedulers = new Vector();
	ResultSet results = new ResultSet();
	private boolean jarValid = false;
	private String localHost;

	/** LoadGenerator
	 * default constructor, presumed to be port 1099 on the local machine
	 */
	public LoadGenerator() { this( Registry.REGISTRY_PORT ); }

	/** LoadGenerator
	 * Port specification constructor
	 * @param portNum the port that this object is looking at
	 */
	public LoadGenerator( int portNum ) {
		port = portNum;
		// Valid until the digest check returns a message or its class cannot be found.
		jarValid = true;
		try {
			// Probing with Class.forName turns a missing check jar into a caught
			// ClassNotFoundException before the checker is built.
			Class.forName( "org.dordetix.check.SpecMail2001DigestCheck" );
			SpecMail2001DigestCheck checker = new SpecMail2001DigestCheck();
			String checkResult = checker.checkSpecMailJar();
			if (checkResult != null) {
				Configuration.println("WARNING: " + checkResult);
				jarValid = false;
			}
		}
		catch (ClassNotFoundException e) {
			Configuration.println("WARNING: JAR checking code not found (make sure check.jar is in your CLASSPATH).");
			jarValid = false;
		}
		try {
			// The host name without its domain is the key used to find this host's workload.
			localHost = WorkLoadTuple.stripDomain( (InetAddress.getLocalHost()).getHostName() );
		}
		catch (UnknownHostException e) {
			Configuration.println(e.getLocalizedMessage());
			localHost = "localhost";
		}
	}

	/**
	 * createThreads
	 *
	 * Receives a <code>Configuration</code> and extracts from it the workload
	 * for this host, with which to create the <code>Threads</code> for the test.
	 *
	 * @param config		the configuration to use 
	 */
	public synchronized void createThreads( Configuration config ) {

		config.getIntValue( "USER_START" );
		config.getIntValue( "USER_END" );
		WorkLoadTuple[] tuples = config.getWorkLoad(
			localHost + (port == Registry.REGISTRY_PORT ? "" : (":" + port)) );

		// Results are reset before schedulers are built, so each run starts from an empty result
		// set.
		results.reset( config.getTraceValue( "TRACE_RESULTS" ) );

		try {
			EventScheduler scheduler;
			for (int i = 0; i < tuples.length; i++) {
				WorkLoadTuple tuple = tuples[i];
				Configuration.println("Loadgenerator tuple \"" + tuple + "\" users " + tuple.beginUser + ".." + tuple.endUser);
				scheduler = WorkLoadFactory.getInstance(tuple, config, results);
				// An unknown workload type ends the whole JVM, as does any Throwable during
				// creation.
				if (scheduler == null) {
					System.err.println("Error: Unknown workload type: " + tuple.testName);
					System.err.println("The tuple was " + tuple);
					System.exit(1);
				}
				else {
					schedulers.addElement(scheduler);
				}
			}
			Configuration.println("LoadGenerator: Threads created...");
		}
		catch (Throwable e) {
			System.err.println("Exception received when creating threads: "+e);
			e.printStackTrace();
			System.exit(1);
		}
	}

	/**
	 * start
	 *
	 * Begins the activity of all threads in the test
	 */
	public synchronized void start() {
		EventScheduler e = null;
		// Control methods synchronize on this object, so start, stop and createThreads never
		// interleave.
		for (int i=0; i<schedulers.size(); i++) {
			e = (EventScheduler) schedulers.elementAt(i);
			e.start();
		}
		Configuration.println("LoadGenerator: Threads started, test in progress...");
	}

	/**
	 * rampDown
	 *
	 * Tell all threads to ramp down (non-interruptable)
	 */
	public synchronized void rampDown() {
		stopped = true;
		EventScheduler e = null;
		for (int i=0; i<schedulers.size(); i++) {
			e = (EventScheduler) schedulers.elementAt(i);
			e.rampDown();
		}
		Configuration.println("LoadGenerator: Threads ramping down...");
	}

	/**
	 * stop
	 *
	 * Signals all threads in the test to stop. Note: does NOT wait
	 * for complete stopping.
	 */
	public synchronized void stop() {
		stopped = true;
		EventScheduler e = null;
		for (int i=0; i<schedulers.size(); i++) {
			e = (EventScheduler) schedulers.elementAt(i);
			e.stop();
		}
		Configuration.println("LoadGenerator: Threads stopping...");
	}

	/**
	 * waitComplete
	 *
	 * Waits for all threads in the test to finish, then discards them.
	 *
	 * @param hardWait this is a flag whether to wait for all the response
	 *  packets to finish or to stop immediately
	 */
	public synchronized void waitComplete( boolean hardWait) {
		EventScheduler e = null;
		for (int i=0; i<schedulers.size(); i++) {
			e = (EventScheduler) schedulers.elementAt(i);
			// Waits on each scheduler in turn; total wait is bounded by the slowest one.
			e.waitComplete(hardWait);
		}
		Configuration.println("LoadGenerator: Threads finished...");
		// A new list lets the next createThreads start fresh; results are kept until cleared.
		schedulers = new Vector();
	}

	/**
	 * getStatistics
	 *
	 * When the test stops, return the recorded result set.
	 * @return the result set.
	 */
	public synchronized ResultSet getStatistics() {
		Configuration.println("LoadGenerator: Returning statistics...");
		// Returns the same ResultSet instance the schedulers were given, not a copy.
		return results;
	}

	/**
	 * clearStatistics
	 *
	 * Reset the statistics for this LoadGenerator, but don't start it running.
	 * @param debug trace flag passed on to the result set
	 */
	public synchronized void clearStatistics( boolean debug ) {
		Configuration.println("LoadGenerator: Clearing statistics...");
		results.reset( debug );
	}

	/**
	 * exit
	 * Does nothing here.
	 */
	public void exit() {
	}

	/**
	 * isJarValid
	 * Is the JAR file digest OK?
	 * @return the jarValid flag
	 */

	public boolean isJarValid() { return jarValid; }
}
