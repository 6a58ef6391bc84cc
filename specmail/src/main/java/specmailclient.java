/*
 * Runs as a remote load-generating client. main reads an optional port, starts an RMI registry on
 * it, binds a new instance under the name RemoteControl for this host, starts a background
 * garbage-collection thread and returns, leaving the process alive to serve calls. Each remote
 * method logs a progress line and delegates to the LoadGenerator created for the same port. A
 * remote controller therefore drives createThreads, start, rampDown, stop, waitComplete and the
 * statistics calls through the stub.
 */
import java.rmi.RemoteException;
import java.rmi.registry.Registry;

import org.dordetix.specmail.Configuration;
import org.dordetix.specmail.LoadGenerator;
import org.dordetix.specmail.RemoteControl;
import org.dordetix.specmail.Result;
import org.dordetix.specmail.ResultSet;

import sun.rmi.registry.RegistryImpl;

public class specmailclient extends java.rmi.server.UnicastRemoteObject
  implements RemoteControl {

    protected static int userIdMin;
    protected static int userIdMax;
    protected static int pop3UserIdMin;
    protected static int pop3UserIdMax;

    // manages the load generation
    LoadGenerator lg;
    volatile boolean running;
    String localHost;
    Configuration config;
    
    /**
     * Uses the standard registry port, 1099.
     */
    public specmailclient() throws RemoteException {
        this(Registry.REGISTRY_PORT);
    }
        
    public specmailclient(int portNum) throws RemoteException
    {
        super();
        lg = new LoadGenerator(portNum);
    }

    public void createThreads(Configuration c) throws RemoteException
    {
        // Result.init receives the configuration before the LoadGenerator builds its threads.
        Result.init(c);
        Configuration.println("specmailclient: Test in progress...");
        lg.createThreads(c);
        Configuration.println("specmailclient: Threads created.");
    }

    public void start() throws RemoteException
    {
        Configuration.println("specmailclient: Starting threads...");
        lg.start();
    }

    public void rampDown() throws RemoteException
    {
        Configuration.println("specmailclient: Ramping down threads...");
        lg.rampDown();
    }

    public void stop() throws RemoteException
    {
        Configuration.println("specmailclient: Stopping threads...");
        lg.stop();
    }

    public void waitComplete(boolean hardWait) throws RemoteException
    {
        Configuration.println("specmailclient: Waiting for threads...");
        lg.waitComplete(hardWait);
        Configuration.println("specmailclient: Threads finished...");
    }

    public ResultSet getStatistics() throws RemoteException
    {
        try {
            return lg.getStatistics();
        } catch (Exception e) {
            // Any failure is rethrown as a RemoteException carrying only the message text; the
            // original exception is not attached as the cause.
            throw new RemoteException(e.getMessage());
        }
    }

    public void clearStatistics(boolean debug) throws RemoteException
    {
        lg.clearStatistics(debug);
    }

    private static void startGcThread() {

        Thread gcThread = new Thread() {
                public void run() {
                    // Loops for the life of the process. An interrupt only cuts a sleep short, and
                    // the thread is not marked daemon.
                    while(true) {
                        System.gc();
                        // Math.random lies in [0,1), so the pause between collections runs from
                        // 40000 ms up to just under 80000 ms.
                        long gcticks = (long)(1000*(40+40*Math.random()));
                        try {
                            Thread.sleep(gcticks);
                        } catch (InterruptedException e) {}
                    }
                }
            };
        gcThread.setPriority(Thread.MIN_PRIORITY);
        gcThread.start();
    }

    public static void main(String[] argv) {
    
        String usage = "Usage: java specmailclient [-v] [-p port]",
            portErrMsg = "Port number out of range?!";
        int port = Registry.REGISTRY_PORT;
        if (argv.length != 0) {
            for (int i = 0; i < argv.length; i++) {
                if (argv[i].equals("-p")) {
                    // -p given as the last argument has no value to read, so usage is printed.
                    if (i+1 == argv.length) {
                        System.err.println(usage);
                        return;
                    }
                    try {
                        port = Integer.parseInt(argv[++i]);
                    } catch (NumberFormatException e) {
                        System.err.println(usage);
                        return;
                    }
                    // The parse above catches non-numeric text; here zero and negative numbers are
                    // refused.
                    if (port <= 0) {
                        System.err.println(portErrMsg);
                        return;
                    }
                } else if (argv[i].equals("-v")) {
                    System.err.println("SPECmail2001 v1.01");
                    return;
                } else {
                    System.err.println(usage);
                    return;
                }
            }
        }
        String hostname;
        try {
            hostname = java.net.InetAddress.getLocalHost().getHostName();
        } catch(Exception e) {
            System.err.println("specmailclient: Get local host name failed");
            System.exit(1);
            return;
        }
        try {
            // The registry must exist on the port before the rebind below can register with it.
            new RegistryImpl(port);
        } catch (Exception e) {
            System.err.println("Error: rmi server fails: "+e);
            e.printStackTrace();
            System.exit(1);
        }
        try {
            // On the default port the URL leaves the port out; otherwise it is written as
            // host:port.
            if (port == Registry.REGISTRY_PORT)
                java.rmi.Naming.rebind("//" + hostname + "/RemoteControl", 
                                       new specmailclient(port));
            else
                java.rmi.Naming.rebind("//" + hostname + ":" + port +"/RemoteControl",
                                       new specmailclient(port));
        }  catch (Exception e) {
            System.err.println("Error: rmi server bind fails: "+e);
            e.printStackTrace();
            System.exit(1);
        }
        // Started only after binding succeeds; main then returns while the exported object keeps
        // serving.
        startGcThread();
        Configuration.println("specmailclient: " + hostname + ":" + port + " ready...");
    }
      
    public void exit()
    {
        // The process ends inside the remote call, so the caller receives no normal return.
        System.exit(0);
    }
    
    public boolean isJarValid() throws RemoteException {
        return lg.isJarValid();
    }
}
