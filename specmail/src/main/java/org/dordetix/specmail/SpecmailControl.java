/*
 * Runs a mail-server benchmark from a controlling process. start() launches a dispatcher thread
 * that runs doBenchmark, which checks the files, then runs clean and init phases, a verify phase
 * that checks how mailbox and message sizes are spread, and a timed measurement at each configured
 * load factor. Each phase writes per-client workload strings into the shared Configuration,
 * creates a RemoteLoadGenerators, records it in remote and remotes, starts it and waits. stop()
 * may come from another thread: it sets stopped, which is checked between phases, stops the active
 * generators and interrupts the dispatcher. Results go to a timestamped directory as a raw file
 * and an appended CSV file.
 */
package org.dordetix.specmail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.rmi.ConnectException;
import java.rmi.RemoteException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

import org.dordetix.check.SpecMail2001DigestCheck;

/**
 * One instance drives one run; start() may be called again only after doBenchmark's finally has
 * cleared started.
 */
public class SpecmailControl {
    /* default value of "poll_delay_milli" */
    private final static long POLL_DELAY_MILLI = 30000;  // 30 * 1000ms

    /**
     * Configuration key that setWorkload overwrites with the current percentage; the constructor
     * seeds it with "100.0" before any run.
     */
    private final static String LOAD_PERCENT_STR = "LOAD_PERCENT";
    /**
     * The constructor appends a yyyyMMddkkmmss timestamp to this prefix to form specdir, giving
     * each run its own directory.
     */
    private final static String DEFAULT_DIRNAME = "result-";
    /**
     * Created in specdir on the first reportResults call, appended once per load factor, and
     * encoded in place at the end of runTests.
     */
    private final static String RAW_FILENAME = "output.raw";

    /**
     * In overwritten mode the keys with suffix 0 to 99 (for example INITLOAD_0 to INITLOAD_99) are
     * probed; higher suffixes are never read.
     */
    private final static int MAXWORKLOAD = 100;	/* user args: [ 0, MAXWORKLOAD-1 ] */

    /**
     * Shared with the remote generators; every set*Workload method clears its workload list and
     * refills it before a phase starts.
     */
    private final Configuration config;
    /**
     * Phase switches fixed at construction: init also triggers the clean phase, and overwritten
     * makes workloads come from numbered configuration keys instead of the user range.
     */
    private final boolean init;
    private final boolean verify;
    private final boolean warmUp;
    private final boolean benchmark;
    private final boolean overwritten;
    /**
     * Relative result directory, resolved against the working directory; the constructor sets it
     * and every output file is placed inside it.
     */
    String          specdir = "";

    /**
     * started is set by start() and doBenchmark and cleared in doBenchmark's finally; stopped is
     * set only by stopInternal; interrupted only changes the wording printed by reportResults.
     */
    private boolean started = false;
    private boolean interrupted = false;
    private boolean stopped = false;

    /**
     * Generator set of the phase now running, or null between phases; it is assigned and cleared
     * under the lock on this so the synchronized stopInternal can stop it from another thread.
     */
    private RemoteLoadGenerators    remote;
    /**
     * Every generator set created during the run, kept so doBenchmark can call exit() on each once
     * the phases end.
     */
    Vector          remotes = new Vector();
    private Thread dispThread;
    /**
     * Created lazily by the first reportResults call and closed by runTests, so one raw file
     * collects all load factors.
     */
    private ResultRawReporter reporter;

    /**
     * Runs the phases in order: file check, clean plus init, verify, benchmark. stopped is re-read
     * between phases so a stop skips every later phase. Remote and abort failures end the process
     * with status 1; the finally clears started even then, since System.exit runs no finally.
     */
    final void doBenchmark(boolean compliant)
    {
        try{
            config.println ("******************** Specmail benchmark started");
            try {
                started = true;
                boolean doRun = true;
                if(stopped) {
                    doRun=false;
                }

                // areFilesValid() comes first in the test, so its checks and error messages run
                // even when not compliant; only then is the result ignored. In compliant mode a
                // failed check cancels every phase.
                if ( (doRun) && ((areFilesValid()) || (!compliant))) {
                    // Clean always runs before init, so mailboxes are emptied before being filled
                    // again.
                    if(init) {
                        doClean();
                        doInit();
                    }
                } else {
                    doRun=false;
                }

                if(stopped) {
                    doRun=false;
                }

                if(doRun) {
                    if (verify) {
                        doVerify(compliant);
                    }
                }

                if(stopped) {
                    doRun=false;
                }

                // Clients are told to exit only on this path; a stop before this point leaves
                // earlier generator sets without an exit() call.
                if(doRun) {
                    if (benchmark) {
                        runTests();
                    }

                    /* Kill all clients */
                    config.println ("Killing clients...");
                    for (int i=0; i<remotes.size(); i++) {
                        RemoteLoadGenerators r = (RemoteLoadGenerators)remotes.elementAt(i);
                        r.exit();
                    }
                }
            } catch (AbortException abortEx) {
                config.println ("Error: ******************** Run aborted "+abortEx);
                System.exit(1);
            } catch (ConnectException ce) {
                config.println ("Error: can't connect to slave (perhaps a load generator has failed)... giving up:"+ce);
                System.exit(1);
            } catch (java.rmi.RemoteException remoteEx) {
                config.println ("Error: ******************** Remote exception "+remoteEx);
                remoteEx.printStackTrace();
                System.exit(1);
            }
        }
        finally{
            config.println ("******************** Specmail benchmark completed");
            started = false;
        }
    }

    /**
     * Runs every check even after one fails, so all problems are reported in one pass; any failure
     * gives false. The checker methods return null on success and an error message otherwise.
     */
    private boolean areFilesValid()
    {
        boolean allValid = true;

        try {
            // The class lookup lets a missing check class show up as ClassNotFoundException,
            // handled below, instead of escaping this method.
            Class.forName("org.dordetix.check.SpecMail2001DigestCheck");
            SpecMail2001DigestCheck checker = new SpecMail2001DigestCheck();

            String checkJar = checker.checkSpecMailJar();
            if (checkJar != null) {
                config.error ("Benchmark manager failed SPECmail JAR file check: "+checkJar);
                allValid = false;
            }

            String fixedFileName = config.getFixedFileName();
            String checkFixed = checker.checkFixedConfigurationFile(fixedFileName);
            if (checkFixed != null) {
                config.error (checkFixed);
                allValid = false;
            }

        } catch (ClassNotFoundException ncdfe) {
            config.error ("Could not check validity of SPECmail JAR file (make sure check.jar is in your classpath).");
            allValid = false;
        }

        try {
            // This generator set exists only for the jar check; it is not added to remotes, so
            // doBenchmark never calls exit() on it.
            RemoteLoadGenerators remoteClients = new RemoteLoadGenerators();
            remoteClients.establishConnections(config);
            boolean remoteJarValid = remoteClients.isJarValid();
            if (!remoteJarValid) {
                allValid = false;
                config.error ("One or more remote load generators failed the SPECmail JAR file check.");
            }

        } catch (java.rmi.RemoteException re) {
            allValid = false;
            config.error("A Remote Exception occured when attempting to verify the SPECmail JAR files of the remote load generators.");
            re.printStackTrace();
        }

        return allValid;
    }

    /**
     * Fills the workload for mailbox initialisation. Overwritten mode copies each present
     * INITLOAD_n value verbatim. Otherwise the user range is split among clients: start=1, end=100
     * and 3 clients give batch=33 and ranges 1-33, 34-66 and 67-100, the last client taking the
     * remainder. An empty client list makes the division throw ArithmeticException.
     */
    private void setInitWorkload()
    {
        int i;
        int batchstart, batchend;
        String userName = config.getValue("USERNAME_PREFIX");
        String str;

        config.clearWorkLoad();

        /* Overwritten users */
        if (overwritten) {
            for (i=0; i< MAXWORKLOAD; i++) {
                str = config.getValue("INITLOAD_" +i);
                if (str != null){
                    config.println ("Adding User WorkLoad: " + str);
                    config.addWorkLoad(str, userName);
                }
            }
            return;
        }

        /* Standard (and compliant) users */
        String[] clients = config.getClients();
        int start = Integer.parseInt(config.getValue("USER_START"));
        int end = Integer.parseInt(config.getValue("USER_END"));
        int batch = (end - start) / clients.length;
        for (i=0; i<clients.length; i++) {
            if (i == clients.length-1) batchend = end;
            else batchend = start + (i+1)*batch - 1;
            batchstart = start + i*batch;
            // Workload entry format: client, operation, first and last user names, target server.
            str = clients[i] + ","
                    + "SMTPINIT" + ","
                    + userName + batchstart + "-" + userName + batchend + ","
                    + config.getValue("SMTP_SERVER");
            config.println ("Adding Workload: " + str);
            config.addWorkLoad(str, userName);
        }
    }

    /**
     * Clears and fills the workload, runs the SMTPINIT generators to completion, then optionally
     * pauses so the server can deliver the injected mail before the verify phase counts it.
     */
    private void doInit()
            throws java.rmi.RemoteException
    {
        // Read before any work so the pause length is fixed for this phase; 0 skips the pause
        // entirely.
        int sleepMinutes = config.getIntValue("SMTP_INIT_REST_MINUTES");

        config.println ("Setting INIT workload...");
        setInitWorkload();
        if(stopped) {
            return;
        }

        // Registered in remotes at once, so doBenchmark can later send it exit().
        synchronized(this) {
            remote = new RemoteLoadGenerators();
            remotes.addElement(remote);
        }

        config.println ("Adding INIT clients...");
        remote.createThreads(config);

        config.println ("Starting INIT...");
        remote.start();

        config.println ("Waiting for INIT to terminate...");
        // Blocks the dispatcher thread until every INIT client finishes.
        remote.waitComplete(true);

        synchronized(this) {
            remote = null;
        }

        if (sleepMinutes != 0) {
            config.println ("INIT done... sleeping for "+sleepMinutes+" minutes to allow the server to deliver the messages...");
            // A stop interrupts the dispatcher, which ends this sleep early; the exception is
            // swallowed and the method finishes normally.
            try { Thread.sleep(sleepMinutes*60*1000); } catch (InterruptedException ie) { }
            config.println ("INIT done sleeping.");
        }

        config.println ("mailbox initialization complete.");
    }

    /**
     * Same user split as setInitWorkload, but each client runs POP3CLEAN against POP3_SERVER, and
     * overwritten mode reads CLEANLOAD_n keys.
     */
    private void setCleanWorkload()
    {
        int i;
        int batchstart, batchend;
        String userName = config.getValue("USERNAME_PREFIX");
        String str;

        config.clearWorkLoad();

        /*
        ** Overwritten users
        */
        if (overwritten) {
            for (i=0; i< MAXWORKLOAD; i++) {
                str = config.getValue("CLEANLOAD_" +i);
                if (str != null){
                    config.println ("Adding User WorkLoad: " + str);
                    config.addWorkLoad(str, userName);
                }
            }
            return;
        }

        /*
        ** Standard (and compliant) users
        */
        String[] clients = config.getClients();
        int start = Integer.parseInt(config.getValue("USER_START"));
        int end = Integer.parseInt(config.getValue("USER_END"));
        int batch = (end - start) / clients.length;
        for (i=0; i<clients.length; i++) {
            if (i == clients.length-1) batchend = end;
            else batchend = start + (i+1)*batch - 1;
            batchstart = start + i*batch;
            str = clients[i] + ","
                    + "POP3CLEAN" + ","
                    + userName + batchstart + "-" + userName + batchend + ","
                    + config.getValue("POP3_SERVER");
            config.println ("Adding Workload: " + str);
            config.addWorkLoad(str, userName);
        }
    }

    /**
     * Same pattern as doInit without the delivery pause; stopped is checked after the workload is
     * set but before any generator is created.
     */
    private void doClean()
            throws java.rmi.RemoteException
    {
        config.println ("Setting CLEAN workload...");
        setCleanWorkload();

        if (stopped)
            return;

        synchronized(this) {
            remote = new RemoteLoadGenerators();
            remotes.addElement(remote);
        }

        config.println ("Adding CLEAN clients...");
        remote.createThreads(config);

        config.println ("Starting CLEAN...");
        remote.start();

        config.println ("Waiting for CLEAN to terminate...");
        remote.waitComplete(true);

        synchronized(this) {
            remote = null;
        }
        config.println ("CLEAN done.");
    }

    /**
     * Same user split again, with POP3VRFY entries against POP3_SERVER and VRFYLOAD_n keys in
     * overwritten mode; the results are judged by the report methods.
     */
    private void setVerifyWorkload()
    {
        int i;
        int batchstart, batchend;
        String userName = config.getValue("USERNAME_PREFIX");
        String str;

        config.clearWorkLoad();

        /* Overwritten users */
        if (overwritten) {
            for (i=0; i< MAXWORKLOAD; i++) {
                str = config.getValue("VRFYLOAD_" +i);
                if (str != null){
                    config.println ("Adding User WorkLoad: " + str);
                    config.addWorkLoad(str, userName);
                }
            }
            return;
        }

        /* Standard (and compliant) users */
        String[] clients = config.getClients();
        int start = Integer.parseInt(config.getValue("USER_START"));
        int end = Integer.parseInt(config.getValue("USER_END"));
        int batch = (end - start) / clients.length;
        for (i=0; i<clients.length; i++) {
            if (i == clients.length-1) batchend = end;
            else batchend = start + (i+1)*batch - 1;
            batchstart = start + i*batch;
            str = clients[i] + "," +
                    "POP3VRFY" + "," +
                    userName + batchstart + "-" + userName + batchend + "," +
                    config.getValue("POP3_SERVER");
            config.println ("Adding Workload: " + str);
            config.addWorkLoad(str, userName);
        }
    }

    /**
     * Checks how many messages each mailbox holds. mboxPercent[i] is the expected percentage of
     * mailboxes holding i messages: percentages 20, 50 and 30 give an expected average of
     * 0*0.2+1*0.5+2*0.3 = 1.1. Counts MBOXSIZE=0 to 499, exits if none were seen, and returns the
     * total number of messages counted.
     */
    private long reportVerifyMboxCountResults(org.dordetix.specmail.ResultSet results, boolean compliant)
    {
        boolean traceVerify = config.getTraceValue ("TRACE_VERIFY_MBOX_COUNT");
        double[] mboxPercent = config.getMboxPercent();
        double wtotal=0.0;
        double expectedAverage=0.0;
        long total=0;
        long totalMessages=0;

        for (int i=0; i<mboxPercent.length; i++) {
            double p = mboxPercent[i];
            wtotal += p;
            expectedAverage += (((double)i) * p/100.0);
        }
        // The percentages must sum to about 100; otherwise the targets below mean nothing and the
        // process exits.
        if (!Configuration.aboutEqual(wtotal,100.0)) {
            config.println ("Error: Failed the verification; probabilities for mbox count add to: "+wtotal+"% (rather than 100%)!");
            System.exit(1);
        }
        config.println ("Default weighted average mbox count is: "+expectedAverage);
        for (int n=0; n<500; n++) {
            long boxes = results.getCount("POP3VRFY","MBOXSIZE="+n);
            total += boxes;
            totalMessages += (boxes*n);
        }
        if (total == 0) {
            config.println("Failed the verification (total mailbox count == 0)!");
            results.dump(System.out);
            System.exit(1);
        }

        double verifiedWtotal = ((double)totalMessages)/((double)total);
        config.println ("Verified weighted average mbox count is: "+verifiedWtotal);

        /*
        ** calculate actual vs. expected
        */
        long surplus = 0; /* extra boxes bigger than target2: these we can use */
        // Inclusive user range: USER_START=1 and USER_END=100 give 100 users.
        long nusers = Integer.parseInt(config.getValue("USER_END")) - Integer.parseInt(config.getValue("USER_START")) + 1;
        boolean error = false;
        boolean reported = false;
        long countedMailboxes = 0;

        // Goes from the largest size down so extra large mailboxes can cover shortfalls at smaller
        // sizes. target1 is the desired count, target2 is 90 percent of it minus 10, floored at 0.
        // With p=50 and 1000 users, target1=500 and target2=440; actual=430 with surplus 20 passes
        // and leaves surplus 10. Sizes past the table have zero targets, so any mailboxes there
        // add to surplus.
        for (int n=499; n>=0; n--) {
            long target1 = 0; /* what's desired */
            long target2 = 0; /* what's acceptible */
            if (n< mboxPercent.length) {
                target1 = (long)(mboxPercent[n]*((double)nusers)/100.0);
                target2 = (9*target1)/10-10;
                if (target2 < 0) target2=0;
            }
            long actual = results.getCount("POP3VRFY", "MBOXSIZE="+n);
            if ((target1!=0) || (target2!=0) || (actual!=0)){
                if (traceVerify) {
                    config.println("TRACE_VERIFY_MBOX_COUNT: n="+n+" target1="+target1+", target2="+target2+", actual="+actual);
                } else {
                    config.println(" MBOX SIZE "+n+": expected="+target1+" actual="+actual);
                }
            }

            countedMailboxes += actual;

            // A count between target2 and target1 leaves surplus unchanged; only counts below
            // target2 draw on it.
            if (actual > target1) {
                /* We have enough */
                long inc = actual - target1;
                surplus += inc;
                if (traceVerify) {
                    config.println("TRACE_VERIFY_MBOX_COUNT: surplus increases "+inc+" to "+surplus);
                }
            } else {
                if (actual < target2) {
                    if (actual + surplus >= target2) {
                        long dec = target2 - actual;
                        surplus -= dec;
                        if (traceVerify) {
                            config.println("TRACE_VERIFY_MBOX_COUNT: surplus decreases "+dec+" to "+surplus);
                        }
                    } else {
                        // In non-compliant mode checking continues so every short size is
                        // reported, but the result dump is printed only once.
                        error = true;
                        String errStr = "Error: Failed the verification (not enough mailboxes of size "+n+")";
                        config.error(errStr);
                        if (!reported) {
                            reported = true;
                            results.dump(System.out);
                        }
                        if (compliant) {
                            throw new AbortException(errStr);
                        }
                    }
                }
            }
        }

        // Only a warning; a mismatch between counted mailboxes and users does not fail the check.
        if (countedMailboxes != nusers){
            config.println("Some (" + (nusers-countedMailboxes) + " of " + nusers + ") mailboxes are unaccounted for! **********");
        }

        if (!error) {
            config.println("There are enough mailboxes of each size.");
        }
        // Compares an integer total with a floating product, so a fractional expected average
        // always prints this note.
        if (totalMessages != nusers*expectedAverage) {
            config.println("Note: expected "+(nusers*expectedAverage)+" messages but got "+totalMessages+".");
        }
        return totalMessages;
    }

    /**
     * Checks the spread of message sizes. sizeCount[i] is a size and sizePercent[i] its expected
     * share; the loops run over sizeCount.length, so sizePercent must be at least as long. total
     * counts only the listed sizes and sets the verified average, but the targets are computed
     * from totalMessages passed in from the mailbox check.
     */
    private void reportVerifyMessageSizeResults(org.dordetix.specmail.ResultSet results, long totalMessages, boolean compliant)
    {
        boolean traceVerify = config.getTraceValue ("TRACE_VERIFY_MSG_SIZE");
        double[] sizePercent = config.getSizePercent();
        int[] sizeCount = config.getSizeCount();
        double wtotal=0.0;
        double expectedAverage=0.0;
        long total=0;

        for (int i=0; i<sizeCount.length; i++) {
            double p = sizePercent[i];
            wtotal += p;
            int siz = sizeCount[i];
            String key = "MSGSIZE="+siz;
            config.println("\tMsgSize["+siz+"] should be "+p+ "%");
            expectedAverage += (((double)sizeCount[i]) * p/100.0);
            total += results.getCount("POP3VRFY",key);
        }
        if (!Configuration.aboutEqual(wtotal,100.0)) {
            config.println ("Error: Failed the verification: probabilities for message sizes add to: "+wtotal+"% (rather than 100%)!");
            System.exit(1);
        }
        config.println ("Default weighted average message size is: "+expectedAverage);
        if (total == 0) {
            config.println("Error: Failed the verification (total mailbox sizes == 0)!");
            results.dump(System.out);
            System.exit(1);
        }
        double verifiedWtotal = 0.0;
        // Each size is weighted by its observed share of total: 300 of 1000 messages at size 1000
        // adds 0.3*1000 = 300 to the average.
        for (int i=0; i<sizeCount.length; i++) {
            int siz = sizeCount[i];
            String key = "MSGSIZE="+siz;
            verifiedWtotal += (((double)results.getCount("POP3VRFY",key)/(double)total) * (double)(sizeCount[i]));
            config.println ("\tMsgSize["+siz+"]="+round2(100.0*((double)results.getCount("POP3VRFY",key))/((double)total))+"%");
        }
        config.println ("Verified weighted average message size is: "+verifiedWtotal);

        /*
        ** Calculate actual vs. expected
        */
        long nusers = Integer.parseInt(config.getValue("USER_END")) - Integer.parseInt(config.getValue("USER_START")) + 1;
        long surplus = 0; /* extra messages bigger than target2: these we can use */
        boolean error = false;
        boolean reported = false;

        // Same descending surplus scheme as the mailbox check: extra messages at larger sizes
        // cover shortfalls at smaller sizes, which are earlier in the table.
        for (int i=sizeCount.length-1; i>=0; i--) {
            long target1 = (long)(sizePercent[i]*((double)totalMessages)/100.0);
            long target2 = (9*target1)/10-10;
            if (target2 < 0) target2=0;
            int siz = sizeCount[i];
            String key = "MSGSIZE="+siz;
            long actual = results.getCount("POP3VRFY", key);
            if (traceVerify && (!((target1==0) && (target2==0) && (actual==0)))) {
                config.println("TRACE_VERIFY_MSG_SIZE: "+key+" target1="+target1+", target2="+target2+", actual="+actual+", actual/target1="+(100.0*actual)/(double)target1);
            }

            if (actual > target1) {
                /* We have enough */
                long inc = actual - target1;
                surplus += inc;
                if (traceVerify) {
                    config.println("TRACE_VERIFY_MSG_SIZE: surplus increases "+inc+" to "+surplus);
                }
            } else {
                if (actual < target2) {
                    if (actual + surplus >= target2) {
                        long dec = target2 - actual;
                        surplus -= dec;
                        if (traceVerify) {
                            config.println("TRACE_VERIFY_MSG_SIZE: surplus decreases "+dec+" to "+surplus);
                        }
                    } else {
                        error = true;
                        String errStr = "Error: Failed the verification (not enough messages of size "+siz+")";
                        config.error(errStr);
                        if (!reported) {
                            reported = true;
                            results.dump(System.out);
                        }
                        if (compliant) {
                            throw new AbortException(errStr);
                        }
                    }
                }
            }
        }
        if (!error)  {
            config.println("There are enough messages of each size.");
        }
    }

    /**
     * Order matters: the message-size check uses the message total that the mailbox check returns.
     */
    void reportVerifyResults(org.dordetix.specmail.ResultSet results, boolean compliant)
    {
        long total = reportVerifyMboxCountResults(results, compliant);
        reportVerifyMessageSizeResults(results, total, compliant);

        if (config.getTraceValue ("TRACE_RESULTS")) {
            config.println("Verify results:");
            results.dump(System.out);
        }
    }

    /**
     * Rounds half up to two decimals, for example 33.3333 gives floor(3333.33+0.5)/100 = 33.33.
     */
    private double round2(double x)
    {
        return Math.floor(x*100.0+0.5)/100.0;
    }

    /**
     * Runs the POP3VRFY generators, then reads their statistics before remote is cleared. In
     * compliant mode a shortfall raises AbortException, which doBenchmark turns into exit status
     * 1.
     */
    private void doVerify(boolean compliant)
            throws RemoteException
    {
        if (stopped) {
            return;
        }

        // Set the workload for verification
        config.println ("Setting VERIFY workload...");
        setVerifyWorkload();

        synchronized(this) {
            remote = new RemoteLoadGenerators();
            remotes.addElement(remote);
        }

        config.println ("Adding VERIFY clients...");
        remote.createThreads(config);

        config.println ("Starting VERIFY...");
        remote.start();

        config.println ("Waiting for VERIFY to terminate...");
        remote.waitComplete(true);

        config.println ("VERIFY done... reporting");

        ResultSet rs = remote.getStatistics();
        reportVerifyResults(rs, compliant);

        // Set the remote back to null
        synchronized(this) {
            remote = null;
        }
    }

    /**
     * Stores the percentage under LOAD_PERCENT, then builds the measured workload. Overwritten
     * mode copies WORKLOAD_n values. Otherwise each client gets three entries for the same user
     * range (SMTP-1 and SMTPQOS against SMTP_SERVER, POP3-3 against POP3_SERVER), and each sink
     * gets one SMTPSINK entry covering the whole range with its own name in the server position.
     */
    private void setWorkload(int percent)
    {
        int i;
        int batchstart, batchend;
        config.getTraceValue("TRACE_WORKLOAD");
        String userName = config.getValue("USERNAME_PREFIX");
        String str;
        config.clearWorkLoad();

        config.changeValue(LOAD_PERCENT_STR, Integer.toString(percent));
        config.println("Current load factor is: "+percent+"%");
        /*
        ** In case of overwritten mode
        */
        if (overwritten) {
            for (i=0; i< MAXWORKLOAD; i++) {
                str = "WORKLOAD_" + i;
                // str is reused to hold first the key, then the value it looked up.
                if ((str = config.getValue(str)) != null){
                    config.addWorkLoad(str, userName);
                }
            }
            return;
        }
        /*
        ** Standard (and compliant) users
        */
        String[] clients = config.getClients();
        int start = Integer.parseInt(config.getValue("USER_START"));
        int end = Integer.parseInt(config.getValue("USER_END"));
        int batch = (end - start) / clients.length;
        for (i=0; i<clients.length; i++) {
            if (i == clients.length-1) batchend = end;
            else batchend = start + (i+1)*batch - 1;
            batchstart = start + i*batch;
            str = clients[i] + "," +
                    "SMTP-1"+ "," +
                    userName + batchstart + "-" + userName + batchend + "," +
                    config.getValue("SMTP_SERVER");
            config.println ("Workload: " + str);
            config.addWorkLoad(str, userName);

            str = clients[i] + "," +
                    "POP3-3" + "," +
                    userName + batchstart + "-" + userName + batchend + "," +
                    config.getValue("POP3_SERVER");
            config.println ("Workload: " + str);
            config.addWorkLoad(str, userName);

            str = clients[i] + "," +
                    "SMTPQOS" + "," +
                    userName + batchstart + "-" + userName + batchend + "," +
                    config.getValue("SMTP_SERVER");
            config.println ("Workload: " + str);
            config.addWorkLoad(str, userName);
        }

        /* Set up sinks */
        clients = config.getSinks();
        for (i=0; i<clients.length; i++) {
            str = clients[i] + "," +
                    "SMTPSINK" + "," +
                    userName + start + "-" + userName + end + "," +
                    clients[i];
            config.println ("Workload: " + str);
            config.addWorkLoad(str, userName);
        }
    }

    /**
     * Does not contact the clients; it only waits out the recording window in sleeps of at most
     * POLL_DELAY_MILLI, leaving early once stopped is set. secs=100 gives sleeps of 30, 30, 30 and
     * 10 seconds. An interrupt from stopInternal cuts the current sleep short, then the loop
     * re-checks stopped.
     */
    private void pollClients(long secs)
            throws RemoteException
    {
        long startTime = System.currentTimeMillis();
        long finishTime = startTime + secs*1000;
        /*
        ** poll_delay_milli: time between polls
        */
        long poll_delay_milli = POLL_DELAY_MILLI;
        for (;;) {
            long now = System.currentTimeMillis();
            if (finishTime <= now) {
                break;
            } else {
                long sleepTime = finishTime - now;
                if (sleepTime > poll_delay_milli) sleepTime = poll_delay_milli;
                if (stopped)
                    break;
                try { Thread.sleep(sleepTime); } catch (InterruptedException ie) { }
            }
        }
    }

    /**
     * The second argument is a duration in milliseconds, as runWorkload passes it: 125000 prints 2
     * minutes 5 seconds.
     */
    private void reportResults(ResultSet results, long totalSecsRunning)
            throws RemoteException
    {

        config.println("Tests "+(interrupted ? "interrupted" : "completed")+" after "+(totalSecsRunning/60000)+" minutes "+((totalSecsRunning/1000)%60)+" seconds.");

        File raw_fp = new File(specdir, RAW_FILENAME);
        // The first call writes the configuration header; later calls, one per load factor, only
        // append result blocks to the same raw file.
        if(reporter==null){
            reporter = new ResultRawReporter(raw_fp.getPath());
            reporter.open( config );
            reporter.write( config );
        }
        reporter.write( config, results.getRawResults(totalSecsRunning) );

        /* now collect statistics */
        File rsl_fp = new File(specdir,
                config.getValue("RSL_FILENAME"));
        try {
            // Opened in append mode, so each load factor adds its CSV lines and a blank line;
            // runTests deletes the file first, so it holds only this run.
            PrintWriter writer = new PrintWriter( new FileOutputStream(rsl_fp.getPath(), true) );
            String[] list = results.getCSV(totalSecsRunning);
            for (int i=0; i < list.length; i++){
                writer.println(list[i]);
            }
            writer.println();
            writer.close();
        } catch (IOException e) {
            config.println("Error: couldn't write to RSL file "+rsl_fp+" ("+e+")");
            System.exit(1);
        }
    }

    /**
     * Runs one load factor: set workload, register and create generators, start, warm up, clear
     * statistics, record, report, ramp down, stop and wait. The early returns on stopped skip the
     * ramp-down and stop steps and leave remote set.
     */
    private void runWorkload(int percent)
            throws RemoteException
    {
        config.println ("TEST LOAD = "+percent+"%");

        config.println ("Setting workload...");
        setWorkload(percent);

        synchronized(this) {
            remote = new RemoteLoadGenerators();
            remotes.addElement(remote);
        }

        config.println ("Adding clients...");
        remote.createThreads(config);

        if(stopped) {
            return;
        }

        config.println ("Starting clients...");
        remote.start();

        long warmupInSeconds=0;
        if (warmUp) {
            warmupInSeconds = config.getIntValue("WARMUP_SECONDS");
            config.println ("Warming up...");
            // A stop interrupts this sleep, so warm-up can end early.
            try { Thread.sleep(warmupInSeconds*1000);  } catch (InterruptedException ie) { }
        }

        if(stopped) {
            return;
        }

        // Reset the results before recording
        config.println ("Clearing results...");
        // Cleared after warm-up so warm-up traffic is not counted in the results.
        remote.clearStatistics(config.getTraceValue ("TRACE_RESULTS"));

        long startTime = System.currentTimeMillis();

        if (benchmark) {
            config.println ("Recording...");
            long runInSeconds = config.getIntValue("RUN_SECONDS");
            pollClients(runInSeconds);
        }

        if (benchmark) {
            config.println ("Done recording... collecting statistics...");

            // Real elapsed time, shorter than RUN_SECONDS when a stop ends polling early.
            long totalTimeInMilliSeconds = (System.currentTimeMillis() - startTime);
            reportResults(remote.getStatistics(), totalTimeInMilliSeconds);
        }

        // Timed before rampDown() so its own duration counts toward RAMPDOWN_SECONDS: 60 seconds
        // with a 5-second call leaves a 55-second sleep.
        long before = System.currentTimeMillis();
        config.println ("Ramping down remote clients...");
        remote.rampDown();

        long countdown = config.getIntValue("RAMPDOWN_SECONDS");
        if(!stopped) {
            try {
                long timeToSleep=(countdown*1000)-(System.currentTimeMillis()-before);
                if(timeToSleep>0) {
                    Thread.sleep(timeToSleep);
                }
            } catch (InterruptedException ie)  {
                config.println ("Ramp down interrupted!");
            }
        }

        config.println ("Stopping remote clients...");
        remote.stop();
        config.println ("Waiting for remote clients to stop...");
        remote.waitComplete(false);

        synchronized (this) {
            remote = null;  // No clients
        }
        config.println ("Testing Complete.");
    }

    /**
     * RSL_FILENAME must be set or the process exits. Load factors run in configured order until
     * one finishes after a stop. The raw file is then closed and encoded in place; an encoding
     * failure is only reported.
     */
    private void runTests()
            throws RemoteException
    {
        String rsl_name = config.getValue("RSL_FILENAME");
        if (rsl_name == null) {
            config.println ("Error: you didn't specify the configuration variable RSL_FILENAME");
            System.exit(1);
        }

        File rsl_fp = new File(specdir, rsl_name);
        rsl_fp.delete();

        /* Run each of the load factors */
        int percentages[] = config.getLoadFactors();
        for (int i=0; i<percentages.length && !stopped; i++) {
            int percent = percentages[i];
            runWorkload(percent);
        }
        // Stays null if no load factor got as far as reportResults.
        if(reporter != null){
            reporter.close();
            reporter = null;
        }
        try {
            File raw_fp = new File(specdir, RAW_FILENAME);
            SpecEncode.encodeFileIntoItself(raw_fp);
        } catch (java.io.IOException e) {
            System.err.println("Error: Problem encoding the raw results file.");
        }
    }

    /*
    ** Start the dispatching thread.
    */
    public synchronized void start(final boolean compliant)
    {
        if (started) {
            config.println ("Error: SpecmailControl: can't start the tests (already started)");
            System.exit(1);
        }

        stopped = false;
        interrupted = false;
        started = true;

        dispThread = new Thread() {
            @Override
            public void run() {
                try{
                    doBenchmark(compliant);
                }
                catch(Exception e){
                    config.println ("Error: SpecmailControl.doBenchmark() throws "+e);
                    e.printStackTrace();
                    System.exit(1);
                }
            }
        };

        dispThread.start();
        Thread.yield();
    }

    /*
    ** private method, with synchronized lock, to stop the tests.
    */
    private synchronized void stopInternal()
    {
        if (!started) {
            config.println ("Error: SpecmailControl: can't stop the tests (not started)");
            System.exit(1);
        }

        if (stopped) {
            config.println ("Error: SpecmailControl: can't stop the tests (already stopped)");
            System.exit(1);
        }

        stopped = true;

        try {
            // no load generators are active between phases
            if (remote != null)
                remote.stop();
        } catch(RemoteException e){
            // ignore
        }
        if (dispThread != null)
            dispThread.interrupt();

        Thread.yield();
    }

    /*
    ** public synchronized match of stopInternal().
    */
    public synchronized void stop()
    {
        interrupted = true;		// for reporting...
        stopInternal();
    }

    /**
     * Waits at most POLL_DELAY_MILLI for the dispatcher and may return while it is still running;
     * it does nothing if start() was never called.
     */
    public void waitFinished()
    {
        if (dispThread != null) {
            try { dispThread.join(POLL_DELAY_MILLI); } catch (InterruptedException e) { }
        }
    }

    /**
     * Seeds LOAD_PERCENT, copies the phase switches and creates the timestamped result directory;
     * kk is the 1 to 24 hour field. If the directory cannot be made, the process exits with status
     * 1.
     */
    public SpecmailControl(Configuration config,
            boolean bInit,
            boolean bVerify,
            boolean bWarmup,
            boolean bBenchmark,
            boolean bOverwritten
    )
    {
        this.config = config;
        this.config.changeValue(LOAD_PERCENT_STR, "100.0");

        init = bInit;
        verify = bVerify;
        warmUp = bWarmup;
        benchmark = bBenchmark;
        overwritten = bOverwritten;

        specdir = DEFAULT_DIRNAME + (new SimpleDateFormat("yyyyMMddkkmmss")).format(new Date());
        config.println ("SpecmailControl: init="+init);
        config.println ("SpecmailControl: verify="+verify);
        config.println ("SpecmailControl: warmUp="+warmUp);
        config.println ("SpecmailControl: benchmark="+benchmark);
        config.println ("SpecmailControl: overwritten="+overwritten);

        /* specdir: where to put all of the results */
        File fp = new File( specdir );
        try{
            if (!fp.exists()) {
                if (!fp.mkdirs()) {
                    config.println ("Error: mkdir failed: " + specdir);
                    stopped = true;
                    started = true;
                    System.exit(1);
                }
            }
        }
        catch(Exception e){
            config.println ("Error: Can not create result directory: " + e );
            e.printStackTrace();
            stopped = true;
            started = true;
            System.exit(1);
        }
    }
}
