package org.dordetix.specmail;

// forwards the remote commands to all load generators
public class RemoteLoadGenerators implements RemoteControl {
	// a set of load generator objects created from a set of names
	// in the Configuration object...
	private RemoteControl remoteClients[];

	// looks up the load generators and creates their threads; each
	// remote call runs in its own thread so the load generators are
	// initialized in parallel.  Blocks until all calls have finished.
	public synchronized void createThreads(Configuration c)
			throws java.rmi.RemoteException {
		// look up the load generators named in the configuration
        c.getWorkLoad();

		// get the load generator hosts
        String[] clients = c.getAllClientHosts();
		// With no hosts there is nothing to drive, so the process exits.
		if (clients == null || clients.length == 0) {
			System.err
					.println("Error: No test is found, please configure the test.");
			System.exit(1);
		}
        remoteClients = new RemoteControl[clients.length];
        for (int i = 0; i < clients.length; i++) {
            Configuration.println("Adding host " + clients[i]);
            try {
                // Any lookup failure ends the whole process, so the loop finishes only when every
                // host was found.
                remoteClients[i] = (RemoteControl) java.rmi.Naming.lookup("//"
                        + clients[i] + "/RemoteControl");
            } catch (Exception e) {
                System.err.println("Error: Name lookup for load generator "
                        + clients[i] + " exception " + e);
                e.printStackTrace();
                System.exit(1);
            }
        }

		// remote procedure call is blocking; hence each call runs
		// in its own thread
		Thread t[] = new Thread[remoteClients.length];
		boolean anyCreated = false;
        for (int i = 0; i < remoteClients.length; i++) {
			// invoke the remote object load generator's createThreads() method
			RemoteControl r = remoteClients[i];
            // r and c are captured by the anonymous thread, so they must stay effectively final.
            if (r != null) {
				// make thread to remote procedure call for multithreaded
				// request to load generators
				t[i] = new Thread() {
                    public void run() {
						try {
                            // run() cannot throw a checked exception, so a failure on any
                            // generator ends the whole process here.
                            r.createThreads(c);
						} catch (java.rmi.RemoteException e) {
							System.err
									.println("Error: remote exception "
											+ e);
							e.printStackTrace();
							System.exit(1);
						}
					} //run
				};
				t[i].start();
				anyCreated = true;
            }
        } // for ...remoteClients.length

		// no threads have been created; this might be dangerous to
		// continue without a load generator
		if (!anyCreated) {
			System.err
					.println("Error: No threads have been created, check the configuration.");
			System.exit(1);
		}

		// wait for the creation to finish
        Configuration.println("Initializing clients (this may take a few minutes)...");
		for (int i = 0; i < remoteClients.length; i++) {
			if (t[i] != null) {
				try {
					t[i].join();
				} catch (InterruptedException e) {
				}
			}
			t[i] = null; // let garbage collector clean up...
		}
	} // createThreads

	// start all threads created by the load generator's createThreads().
	public synchronized void start() throws java.rmi.RemoteException {
		boolean anyStarted = false;
		// Calls go one after another on this thread. A RemoteException from one generator leaves
		// the later ones unstarted and propagates to the caller.
		for (int i = 0; i < remoteClients.length; i++)
			if (remoteClients[i] != null) {
				remoteClients[i].start();
				anyStarted = true;
			}

		// check to make sure that at least one object has started
		if (anyStarted == false) {
			System.err
					.println("Error: No test has been started, check the configuration.");
			System.exit(1);
		}
	} // start

	// ramp down all threads created by the load generator's createThreads().
	// will call the rampDown() method on all remote client objects
	public synchronized void rampDown() throws java.rmi.RemoteException {
		// Same order and failure rule as start(): the first RemoteException skips the remaining
		// generators.
		for (int i = 0; i < remoteClients.length; i++)
			if (remoteClients[i] != null)
				remoteClients[i].rampDown();
	} // rampDown

	// stop all threads created by the load generator's createThreads().
	// will call the stop() method on all remote client objects...
	public synchronized void stop() throws java.rmi.RemoteException {
		// Same order and failure rule as start(): the first RemoteException skips the remaining
		// generators.
		for (int i = 0; i < remoteClients.length; i++)
			if (remoteClients[i] != null)
				remoteClients[i].stop();
	} // stop

	// wait for all threads created by the load generator's createThreads().
	public synchronized void waitComplete(boolean hard)
            throws java.rmi.RemoteException {
		// enter the waiting to hear back for each remote load generator...
		for (int i = 0; i < remoteClients.length; i++)
			if (remoteClients[i] != null)
				remoteClients[i].waitComplete(hard);
	} // waitComplete

	// statistics collection from all the remote load generators,
	// returning the cumulative set of results.
	public synchronized ResultSet getStatistics()
			throws java.rmi.RemoteException {
		// start with a clean set of results
		{
			// A fresh ResultSet each call, so earlier sums are never carried over.
			return getStatistics(new ResultSet()); // assume full information...
		}
	}

	// flag passed on to ResultSet.reset(), set by clearStatistics()
	private boolean countCurrentResults = false;

	/**
	 * Reuses the caller's ResultSet: it is reset with the flag from clearStatistics(), then every
	 * generator's results are added. A RemoteException part way leaves a partial sum in
	 * combinedResults.
	 */
	public synchronized ResultSet getStatistics(ResultSet combinedResults)
			throws java.rmi.RemoteException {
		// start with a clean set of results
		combinedResults.reset(countCurrentResults);

		// running sum of all results from each of the objects
		for (int i = 0; i < remoteClients.length; i++) {
			// invoke remote object load generator's method to return the 
			// results from the last measurement period
			if (remoteClients[i] != null) {
				ResultSet results = remoteClients[i].getStatistics();
				combinedResults.add(results);
			} //if!=null
		} // for
		return combinedResults;
	} //getStatistics

	// reset the results in the remote objects
	public synchronized void clearStatistics(boolean debug)
			throws java.rmi.RemoteException {
		// keep track of counted results
		countCurrentResults = debug;

		// clear statistics in the remote objects
		for (int i = 0; i < remoteClients.length; i++)
			if (remoteClients[i] != null)
				remoteClients[i].clearStatistics(debug);
	} // clearStatistics

	// add ability to exit, just in case...
	public void exit() {
		// send commands out to load generators to exit
		for (int i = 0; i < remoteClients.length; i++)
			if (remoteClients[i] != null) {
				// Failures are ignored so one unreachable generator does not keep the exit command
				// from the rest.
				try {
					remoteClients[i].exit();
				} catch (java.rmi.RemoteException e) {
				} // exit
			} // if exists
	} //exit

	// connect to remote objects (will create the appropriate stubs if
	// needed).  This method will not create threads, that has to be a
	// separate step.
	public synchronized void establishConnections(Configuration c)
			throws java.rmi.RemoteException {

		// get the load generator host names
		String clients[] = c.getClients();
		if (clients == null || clients.length == 0) {
			System.err
					.println("Error: No remote host(s) found, please configure the test.");
			System.exit(1);
		}
		// Replaces any list built earlier, including one from createThreads().
		remoteClients = new RemoteControl[clients.length];
		for (int i = 0; i < clients.length; i++) {
            Configuration.println("Adding host " + clients[i]);
			// add the remote client control object to our list; the client
			// might not be of the correct type, so we need to check for that
			// as well as to check if the load generator name is valid/reachable
			try {
				remoteClients[i] = (RemoteControl) java.rmi.Naming.lookup("//"
						+ clients[i] + "/RemoteControl");
			} catch (Exception e) {
				System.err.println("Error: Name lookup for load generator "
						+ clients[i] + " exception " + e.getMessage());
				e.printStackTrace();
				System.exit(1);
			} // catch
		} // for each client
	} // establishConnections     

    /**
     * check to see if specmail2001.jar on the client is consistent with the master.
     */
    public boolean isJarValid() throws java.rmi.RemoteException
    {
        boolean result = true;

        // False before any connection was made. Otherwise true only when every generator reports
        // true; all are still queried after a false.
        if (remoteClients != null)
        {
            for (int i = 0; i < remoteClients.length; i++)
            {
                if (remoteClients[i] != null)
                {
                    if (!remoteClients[i].isJarValid())
                        result = false;
                }
            }
            return result;
        }
        return false;
    }
}
