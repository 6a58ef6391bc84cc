/*
 * Command-line formatter that turns one raw result file into an HTML report. main prints the
 * version and banner, scans the arguments for switches and a single readable file, then has
 * CalcResult read the file and write the HTML, as a summary or in detail according to -d. All
 * state lives in static fields set during the scan and read afterwards.
 */
import java.io.File;

import org.dordetix.specmail.CalcResult;
import org.dordetix.specmail.Version;

/**
 * This program will take a raw result file and format an HTML
 * results page.
 *
 */
public class specmailreporter extends Version {

    //these are for the banner
    private static final String
        VERSION = "SPECmail2001 v1.01 Results Formatter",
        BANNER = "Copyright (C) 1999-2001 Example Metrics Group\n";

    private static File rawFile = null;
    private static CalcResult result = null;//where the result will be
    private static boolean includeDetails = false;
    
    public static void main(String [] args) {
        System.out.println(VERSION);
        System.out.println(BANNER);

        if (args.length == 0) {
            usage();//complain
            return;
        }

        //parse the command line, read through all of the elements
        //in args and set variables accordingly
        for (int i = 0; i < args.length; i++) {
            //easy ones first:

            // version was already printed, just exit
            if (args[i].equalsIgnoreCase("-v")) {
                return;
            } else if (args[i].equalsIgnoreCase("-h")) {
                // VERSION is printed a second time, before the usage text.
                System.out.println(VERSION);
                usage();
                return;
            } else if (args[i].equalsIgnoreCase("-d")) {
                includeDetails = true;
            } else if (args[i].startsWith("-")) {
                // Unknown switches only produce a message, and the scan continues.
                System.out.println("Ignoring unknown command line switch " +
                    "\"" + args[i] + "\"");
            } else if (rawFile == null) {
                // Only the first file argument that exists, is a normal file and is readable is
                // kept. A failing one resets rawFile to null so a later argument can take its
                // place. For example, given missing.raw good.raw, the first is dropped and the
                // second chosen.
                rawFile = new File(args[i]);
                if (!rawFile.exists()) {
                    System.out.println("File \"" + rawFile.toString() + "\" does not exist.");
                    rawFile = null;
                } else if (!rawFile.isFile()) {
                    System.out.println("File \"" + rawFile.toString() + "\" is not a normal file.");
                    rawFile = null;
                } else if (!rawFile.canRead()) {
                    System.out.println("File \"" + rawFile.toString() + "\" can not be read.");
                    rawFile = null;
                }
            } else {
                // File arguments after an accepted one are reported and ignored, not treated as
                // errors.
                System.out.println("\"" + rawFile.toString() + "\" has already been selected for formatting.");
                System.out.println(" Please only specify one result file to format.");
            }
        }
        //All done parsing paramaters
        if (rawFile == null) {
            System.out.println("Please specify a raw file to format.");
            System.out.println();
            usage();
            return;
        }
        //all of the paramaters checked out, continue
        System.out.print("Formatting " + rawFile.toString() + " into ");
        if (includeDetails)
            System.out.println("detailed report.");
        else
            System.out.println("summary report.");

        try {
            // A read failure prints its stack trace and ends main without writing any report.
            result = CalcResult.readResult(rawFile.getPath());
        } catch (Exception e) {
            System.err.println("There was an error reading the raw file:");
            e.printStackTrace();
            return;
        }
        // formatHTML returns the written File, or null on failure; in either case the closing line
        // is printed.
        File writtenFile = result.formatHTML(includeDetails);
        if (writtenFile != null) {
            System.out.println("Wrote " + writtenFile.toString());
        } else {
            System.err.println("There was an error during HTML formatting.");
        }
        System.out.println("Formatting complete.");
    }

    private static void usage() {
        System.out.println("Usage: specmailreporter [-hvt] <result>.raw");
        System.out.println("Command line flags:");
        System.out.println("\t   -d\t      Include detailed information in the report");
        System.out.println("\t   -h\t      Print this message and exit");
        System.out.println("\t   -v\t      Print version string and exit");
    }
}
