package org.dordetix.specmail;

/**
 * RMI control interface. Each load generator is looked up as "//host/RemoteControl", and
 * RemoteLoadGenerators implements it too to fan every command out to all generators.
 */
public interface RemoteControl extends java.rmi.Remote {
	// these methods roughly correspond to the
	// "remote commands" listed in the documents subdirectory

	// create the threads (will be done across a network)
	void createThreads(Configuration c)
			throws java.rmi.RemoteException;

	// start the threads (all at same time, own thread); will ramp up
	// to the requested load level and then run for the run duation.
	void start() throws java.rmi.RemoteException;

	// ramp down from current load level (will start at startup and end
	// at shutdown)
	void rampDown() throws java.rmi.RemoteException;

	// stop all threads at the nearest transaction boundary
	void stop() throws java.rmi.RemoteException;

	// wait for complete (deadlines are also enforced (generated
	// threads will stop earlier)
	void waitComplete(boolean hard) throws java.rmi.RemoteException;

	// result statistics gathering
	ResultSet getStatistics() throws java.rmi.RemoteException;

	// reset internal statistics for new set of measurements
	void clearStatistics(boolean debug) throws java.rmi.RemoteException;

	// add ability to exit, just in case...
	void exit() throws java.rmi.RemoteException;

	// check to see if specmail2001.jar on the client is consistent with the master
	boolean isJarValid() throws java.rmi.RemoteException;
}
