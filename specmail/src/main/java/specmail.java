/*
 * Parses command-line switches into static flags in main, then constructs the driver. The driver
 * loads the fixed, config and optional workload parameter files into a Configuration, stamps it
 * with the run time and version text, and hands it to a SpecmailControl through startBenchmark.
 * The static flags must all be set before the constructor runs, because the constructor and
 * startBenchmark both read them. The control field holds the one running SpecmailControl:
 * startBenchmark refuses to create a second, and stopBenchmark clears it once the run has
 * finished.
 */
import java.util.Date;

import org.dordetix.specmail.Configuration;
import org.dordetix.specmail.SpecmailControl;
import org.dordetix.specmail.Version;

public class specmail extends Version {

    Configuration config;
    /**
     * The active run, or null when none; both synchronized methods test and change it under the
     * instance lock.
     */
    SpecmailControl control;
    
    // various flag variables for running benchmark phases
    private static String whyNotSpecRun = null;
    private static boolean noWarmUp = true;
    private static boolean initOnly = false, doInit = false;
    private static boolean noVrfy = false, vrfyOnly = false, overwritten = false;
    private static boolean compliant = false; // doing a compliant spec run or not
    
    // various file names
    private static String fixedFile = "SPECmail_fixed.rc";
    private static String configFile = "SPECmail_config.rc";
    /**
     * Stays null unless -workload names a file, and is passed to Configuration.readFrom as the
     * third file.
     */
    private static String workloadFile = null;
    
    public specmail() {
        // loads parameters
        try {
            config = Configuration.readFrom(fixedFile,configFile,workloadFile);//load the param
            config.setValue("TEST_RUN_AT",(new Date()).toString());
            config.setValue("TEST_RUN_WITH","SPECmail2001 v1.01");
        } catch(Exception e) {
            System.err.println("Error: couldn't read config file: "+
                               "exception "+e);
            e.printStackTrace();
            System.exit(1);
        }
        // whyNotSpecRun holds the text of the last switch in main that makes the result
        // non-reportable (-workload, -noverify or -verifyonly). It goes to config.error before
        // INVALID_REASON is read below.
        if(whyNotSpecRun!=null)
            config.error(whyNotSpecRun);
        // may require a spec run, abort if not
        String whyInvalid = config.getValue("INVALID_REASON");
        // With -compliant, a non-null INVALID_REASON ends construction without starting any phase;
        // without -compliant the run goes ahead regardless.
        if(compliant && whyInvalid!=null) {
            System.err.println("Error: You required this to be a compliant spec run (-compliant) but "+whyInvalid);
            return;
        }
        startBenchmark();
    }

    /**
     * Works out the benchmark phases from the command-line flags and starts the run.
     */
    private synchronized void startBenchmark() {
        // A second start while control is set ends the whole process rather than replacing the
        // running test.
        if(control != null) {
            System.err.println("Test already running!  **********");
            System.exit(1);
        }
        boolean init = false;
        boolean verify = true;
        boolean warmUp = true;
        boolean benchmark = true;
        if (doInit) {
            init = true;
        }
        if (noVrfy) {
            verify = false;
        }
        // The only-modes override the defaults. For example, -initonly alone gives init only.
        // -initonly with -verifyonly passes through both blocks and leaves init and verify true,
        // with no warm-up or benchmark. -init with -noverify gives init, warm-up and benchmark.
        if (initOnly) {
            init = true;
            verify = vrfyOnly;
            warmUp = false;
            benchmark = false;
        }
        if (vrfyOnly) {
            init = initOnly;
            verify = true;
            warmUp = false;
            benchmark = false;
        }
        control = new SpecmailControl(
            config, init, verify, warmUp, benchmark, overwritten);
        control.start(compliant);
    }

    /**
     * Stops a running benchmark and waits for it to finish.
     */
    private synchronized void stopBenchmark() {

        // Returns quietly when nothing is running. Otherwise stop is followed by waitFinished, so
        // control is cleared only after the run has ended and a later startBenchmark can pass its
        // guard.
        if (control == null) {
            return;
        }
        control.stop();
    
        control.waitFinished();
        control = null;
    }
        
    public static void main(String argv[]) {
        String usage = "Usage: java specmail [-v] [-initonly | -init] [-fixed fixedParamFile]"
                        + " [-config file] [-noverify] [-verifyonly] [-compliant]";
        if (argv.length != 0) {
            // Switches are matched without regard to case; a switch that takes a value consumes
            // the next element by advancing i.
            for (int i = 0; i < argv.length; i++) {
                try {
                    if (argv[i].equalsIgnoreCase("-v")) {
                        System.out.println("SPECmail2001 v1.01");
                        return;
                    } else if (argv[i].equalsIgnoreCase("-fixed")) {
                        fixedFile = argv[++i];
                        System.out.println("Using fixed parameter file " + fixedFile);
                    } else if (argv[i].equalsIgnoreCase("-config")) {
                        configFile = argv[++i];
                        System.out.println("Using config file " + configFile);
                    } else if (argv[i].equalsIgnoreCase("-workload")) {
                        overwritten = true;
                        whyNotSpecRun = "You told the driver to override spec parameters";
                        workloadFile = argv[++i];
                        System.out.println("Using workload file " + workloadFile);
                        System.out.println("Not a spec run, result can not be reported...");
                    } else if (argv[i].equalsIgnoreCase("-initonly")) {
                        initOnly = true;
                        System.out.println("Initial Workload generation only...");
                    } else if (argv[i].equalsIgnoreCase("-init")) {
                        doInit = true;
                        System.out.println("Doing mailbox population initialization...");
                    } else if (argv[i].equalsIgnoreCase("-noverify")) {
                        whyNotSpecRun = "You chose not to run verification";
                        noVrfy = true;
                        System.out.println("Skipping mailbox population verification...");
                    } else if (argv[i].equalsIgnoreCase("-verifyonly")) {
                        whyNotSpecRun = "You only ran verification";
                        vrfyOnly = true;
                        System.out.println("Vrfying workload only...");
                    } else if (argv[i].equalsIgnoreCase("-compliant")) {
                        compliant = true;
                    } else {
                        System.out.println(usage);
                        return;
                    }
                    // Checked after every switch, so the pair is rejected in either order.
                    if (noVrfy && vrfyOnly) {
                        System.out.println("-noverify and -verifyonly are mutually exclusive.");
                        System.out.println(usage);
                        return;
                    }
                } catch(ArrayIndexOutOfBoundsException e) {
                    // Reached when a value-taking switch comes last. For args "-config" alone, ++i
                    // makes i 1, argv[1] throws, and argv[i-1] names -config.
                    System.err.println(
                        "Error: You need to provide an argument to the"+
                        " command-line switch \""+argv[i-1]+"\"");
                    System.exit(1);
                }
            }
        }
        new specmail();
    }
    
}
