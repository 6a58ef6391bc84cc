/*
 * Turns one benchmark raw result file into an HTML report. The constructor reads the file through
 * Configuration.readFrom, fills the label-to-key table, runs the validation checks once and keeps
 * the verdict plus an HTML list of failure messages, then builds the SetupDesc. formatHTML writes
 * a fixed sequence of HTML_ sections to a file derived from the raw file name. Most sections read
 * counts through keys of the form RESULT.<function key>.<80|100|120>.<field>. The sections share
 * the indentLevel field, which formatLine turns into leading spaces, so most of them set it on
 * entry rather than trusting the previous section.
 */
package org.dordetix.specmail;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.Hashtable;

/**
 * One instance covers one raw file, which is read twice: once by Configuration.readFrom in the
 * constructor and again, line by line, by embedEncodedFile when the footer is written. The file
 * must therefore still be readable when formatHTML runs; if it is not, an error is printed and the
 * embedded block comes out empty.
 */
public class CalcResult {
  /**
   * Written into the GENERATOR meta tag in the head and into the footer line of every report.
   */
  public static final String CalcResultVersion = "SPECmail2001 v1.01 HTML Formatter";
  /**
   * Trace key passed to getTraceValue; when it is set, the validation checks, the actual-rate
   * calculation and the summary delivery percentages print their inputs to standard output.
   */
  private static final String TRACE_CALCRESULT = "TRACE_CALCRESULT";
  private static final String TRACE_GET_FORMATTED_RESULT = "TRACE_GETFORMATTEDRESULT";
  /**
   * Load indexes, called j in most methods: keys use j*20+80, so 0, 1 and 2 map to 80, 100 and
   * 120, and table cells for index 1 are bolded.
   */
  private static final int LOAD_LEVEL_KEY_80_PERCENT = 0;
  private static final int LOAD_LEVEL_KEY_100_PERCENT = 1;
  private static final int LOAD_LEVEL_KEY_120_PERCENT = 2;
  private static final boolean atSPEC = false;

  /**
   * Path as passed in; reread by embedEncodedFile and used by formatHTML to derive the name of the
   * .html file.
   */
  private String rawFileName;
  /**
   * Parsed key/value view of the raw file; every getValue lookup goes through it.
   */
  private Configuration rawFileConfig;
  /**
   * Set once by determineIfValidRun in the constructor; picks the banner style in HTML_resultbar
   * and the invalid-run paragraph in HTML_explanation.
   */
  private boolean overallValid = true;
  /**
   * null means no validation message was added; otherwise it holds a run of LI elements that
   * HTML_notes places inside a UL.
   */
  private String validationErrors; /* set in determineIfValidRun() */
  /**
   * Built from the same Configuration after validation; supplies availability dates, jump links
   * and the whole hardware/software section.
   */
  private SetupDesc hwSwConfig;
  /**
   * Shared by every HTML_ builder; a value of zero or below gives no indent.
   */
  private int indentLevel; /* used by the formatLine() method */

  /**
   * All four formats use the default locale, so grouping and decimal separators in both parsed
   * input and printed output follow it; the getters print counts with integerFormat and callers
   * read them back with parseDouble, a round trip that only works because both sides use the same
   * locale.
   */
  private NumberFormat doubleFormat = NumberFormat.getNumberInstance();
  private NumberFormat integerFormat = NumberFormat.getNumberInstance();
  private NumberFormat percentageFormat = NumberFormat.getPercentInstance();
  private NumberFormat integerPercentageFormat = NumberFormat.getPercentInstance();

  /**
   * Labels of the Counters rows in each detailed table; each one has an entry in functions, and a
   * new label without one would produce a key containing the text null, whose cell then shows "-".
   */
  private static final String[] 
    detailedCountsList = { "SMTP Connect Error",
			   "SMTP Protocol Error",
			   "SMTP Disconnect",
			   "SMTP Session",
			   "SMTP To Local",
			   "SMTP To Remote",
			   "SINK Connect Error",
			   "POP Connect Error",
			   "POP Protocol Error",
			   "POP Disconnect",
			   "POP Session",
                           "Delivery Time Connect Error",
  };

  /**
   * Per-command rows of the detailed tables, and the commands that determineIfValidRun checks one
   * by one against the response-time percentage at 100% load.
   */
  private static final String[]
    detailedFunctionList = { "SMTP Connect",
			     "SMTP Hello",
			     "SMTP Mail From",
			     "SMTP Rcpt To",
			     "SMTP Data",
			     "SMTP Quit",
			     "POP Connect",
			     "POP User ID",
			     "POP Password",
			     "POP Status",
			     "POP Retrieve",
			     "POP Delete",
			     "POP Quit" };

  /**
   * Rows of the size block in HTML_detail; the values are kilobytes.
   */
  private static final String[]
    sizeFunctionList = { "SMTP Data (KB up)",
			 "POP Retrieve (KB down)" };

  /**
   * Rows of the Summary Results table, each shown as PASS over COUNT for the three loads.
   */
  private static final String[]
    summaryFunctionList = { "SMTP Connect",
                            "SMTP Data",
			    "POP Connect",
                            "POP Status",
			    "POP Retrieve",
                            "POP Delete" };

  /**
   * Maps report labels to the function part of raw-file keys; filled once by initHashes, which
   * must run before any key is built.
   */
  private Hashtable functions = new Hashtable();

  /* Maps the function labels shown in the report to the function
   * names used in the keys of the raw file, and sets up the number
   * formats.
   */
  private void initHashes() {
	/* the first few are considered errors */
    functions.put("SMTP Connect Error",   "SMTP_*_Connect_Error");
    // The asterisk is copied into the key text as is; lookups here are exact string keys, with no
    // pattern matching.
    functions.put("SMTP Protocol Error",  "SMTP_*_Protocol_Error");
	/* ... and here be the rest */
    functions.put("SMTP Connect",   	  "SMTP_Connect");
    // The mapped value sits after RESULT. in every lookup; for example SMTP Data at 100% load
    // reads RESULT.SMTP_DATA.100.COUNT.
    functions.put("SMTP Data",      	  "SMTP_DATA");
    // Pass counters such as this one are read by the response-time checks and the pass/fail rows;
    // they appear in no display list.
    functions.put("SMTP Data Pass",       "SMTP_DATA_PASS");
    functions.put("SMTP Data (KB up)",    "SMTP_DATA(KB_up)");
    functions.put("SMTP Disconnect", 	  "SMTP_Disconnect");
    functions.put("SMTP Hello",      	  "SMTP_HELO");
    functions.put("SMTP Mail From",  	  "SMTP_MAIL_FROM:");
    functions.put("SMTP Quit",   	  "SMTP_QUIT");
    functions.put("SMTP Rcpt To",    	  "SMTP_RCPT_TO:");
    functions.put("SMTP Session",    	  "SMTP_Session");
    functions.put("SMTP To Local",   	  "SMTP_TO_LOCAL");
    functions.put("SMTP To Remote",  	  "SMTP_TO_REMOTE");
    functions.put("SINK Connect Error", "SMTPSINK_*_Connect_Error");
    functions.put("SINK Connect",  	  "SMTPSINK_Connect");
    functions.put("SINK Data",     	  "SMTPSINK_DATA");
    functions.put("SINK Data (KB up)",  "SMTPSINK_DATA(KB_up)");
    functions.put("SINK Rcpt",     	  "SMTPSINK_RCPT");
    functions.put("SINK Relay",    	  "SMTPSINK_Relay");
    functions.put("Delivery Time Connect Error",  "SMTPQOS_*_Connect_Error");
    functions.put("Delivery Time Protocol Error", "SMTPQOS_*_Protocol_Error");
    functions.put("Delivery Time Connect",    "SMTPQOS_Connect");
    functions.put("Delivery Time Data",    "SMTPQOS_DATA");
    functions.put("Delivery Time Data (KB up)", "SMTPQOS_DATA(KB_up)");
    functions.put("Delivery Time Delete",  "SMTPQOS_DELE");
    functions.put("Delivery Time Delta",   "SMTPQOS_DELTA");
    functions.put("Delivery Time Disconnect", "SMTPQOS_Disconnect");
    functions.put("Delivery Time Hello",   "SMTPQOS_HELO");
    functions.put("Delivery Time Mail From", "SMTPQOS_MAIL_FROM:");
    functions.put("Delivery Time Password",  "SMTPQOS_PASS");
    functions.put("Delivery Time Quit",  "SMTPQOS_QUIT");
    functions.put("Delivery Time Rcpt To", "SMTPQOS_RCPT_TO:");
    functions.put("Delivery Time Retrieve", "SMTPQOS_RETR");
    // Delivery Time Pass and Fail feed the delivery check in determineIfValidRun, the Delivery
    // Time summary row and the Delivery Time detail row.
    functions.put("Delivery Time Fail",    "SMTPQOS_SMTPQOSFAIL");
    functions.put("Delivery Time Pass",    "SMTPQOS_SMTPQOSPASS");
    functions.put("Delivery Time Status",  "SMTPQOS_STAT");
    functions.put("Delivery Time Session", "SMTPQOS_Session");
    functions.put("Delivery Time To Local", "SMTPQOS_TO_LOCAL");
    functions.put("Delivery Time User ID",  "SMTPQOS_USER");
    functions.put("POP Connect Error",    "POP3_*_Connect_Error");
    functions.put("POP Protocol Error",   "POP3_*_Protocol_Error");
    functions.put("POP Connect",    	  "POP3_Connect");
    functions.put("POP Delete",     	  "POP3_DELE");
    functions.put("POP Disconnect", 	  "POP3_Disconnect");
    functions.put("POP Password",   	  "POP3_PASS");
    functions.put("POP Quit",       	  "POP3_QUIT");
    functions.put("POP Retrieve",   	  "POP3_RETR");
    // Pairs with POP Retrieve for the 5% retrieve-time check and the POP Retrieve Response Time
    // row.
    functions.put("POP Retrieve Pass",    "POP3_RETR_PASS");
    functions.put("POP Retrieve (KB down)","POP3_RETR(KB_dn)");
    functions.put("POP Status",     	  "POP3_STAT");
    functions.put("POP Session",    	  "POP3_Session");
    functions.put("POP User ID",    	  "POP3_USER");

    /* setup the number formats */
    doubleFormat.setMinimumFractionDigits(2);
    // Fixed two decimals for averages: 12.5 prints as 12.50.
    doubleFormat.setMaximumFractionDigits(2);
    // parseIntegerOnly makes parsing stop at the decimal separator, so parseInt("12.7") gives 12;
    // with no fraction digits, format rounds half-even, so 2.5 prints as 2 and 3.5 as 4.
    integerFormat.setParseIntegerOnly(true);
    integerFormat.setMaximumFractionDigits(0);
    // Percent instances multiply by 100 when formatting, which is why callers divide by 100 first:
    // 6.0 becomes 0.06 and prints as 6.00%.
    percentageFormat.setMinimumFractionDigits(2);
    percentageFormat.setMaximumFractionDigits(2);
    // Whole-number percentages, so 95 prints as 95%.
    integerPercentageFormat.setParseIntegerOnly(true);
    integerPercentageFormat.setMaximumFractionDigits(0);
  }

  /**
   * Order matters here: the file must be read before any getValue call, and initHashes must fill
   * functions and set the parse options before determineIfValidRun builds keys and parses values.
   * The declared IOException reaches the caller, and no object is created then.
   */
  public CalcResult(String fileName) throws IOException {
    rawFileName = fileName;
    rawFileConfig = Configuration.readFrom(fileName);
    initHashes();		/* set up utility hash tables */
    // Validation runs only here, so overallValid and validationErrors stay fixed for the life of
    // the object.
    overallValid = determineIfValidRun(); 
    hwSwConfig = new SetupDesc(rawFileConfig);
  }

  /**
   * Single access point to raw values; throughout the class a null result is treated as a missing
   * key.
   */
  private String getValue(String key) {
    return rawFileConfig.getValue(key);
  }

  /* The NumberFormat parse methods throw ParseException; it is caught
   * here and 0 is returned instead.
   */

  private double parseDouble(String s) {
    // Parsing follows the locale, so 1,234.56 reads as 1234.56 in an English locale; text with no
    // leading number, such as the "-" placeholder the getters return, raises ParseException and
    // becomes 0. Parsing stops at the first character it cannot use, so trailing text is ignored.
    double x;
    try {
      x = doubleFormat.parse(s).doubleValue();
    } catch (ParseException e) {
      x = 0;
    }
    return x;
  }

  /**
   * Same scheme as parseDouble, but parsing stops at the decimal separator, so a fraction is
   * dropped rather than rounded.
   */
  private int parseInt(String s) {
    int x;
    try {
      x = integerFormat.parse(s).intValue();
    } catch (ParseException e) {
      x = 0;
    }
    return x;
  }

  /**
   * A missing key gives NaN rather than 0, so callers can tell an absent counter from a zero one;
   * getCountOrZero is the variant that folds both into 0.
   */
  private double getDoubleFromKey(String key) {
    String v = getValue(key);
    if (v == null) {
      return Double.NaN;
    } else {
      return parseDouble(v);
    }
  }

  /**
   * NaN, which a 0/0 average produces, prints as "-", the same placeholder the getters use for
   * missing values.
   */
  private String getFormattedDouble(double initialValue) {
    String finalString;
    if (Double.isNaN(initialValue)) {
      finalString = "-";
    } else {
      finalString = doubleFormat.format(initialValue);
    }
    return finalString;
  }

  /**
   * Unboxes and delegates to the primitive overload.
   */
  private String getFormattedDouble(Double doubleToFormat) {
    return getFormattedDouble(doubleToFormat.doubleValue());
  }

  private String getFormattedInteger(int initialValue) {
    return integerFormat.format(initialValue);
  }

  /**
   * Rounds half-even to a whole number, so 1600.5 prints as 1,600 and 10.5 as 10 in an English
   * locale.
   */
  private String getFormattedInteger(double initialValue) {
    return integerFormat.format(initialValue);
  }

  /**
   * Takes a value already on the 0-100 scale and prints it with two decimals; NaN prints as "-".
   */
  private String getFormattedPercentage(double initialValue) {
    String finalString;
    if (Double.isNaN(initialValue)) {
      finalString = "-";
    } else {
      finalString = percentageFormat.format(initialValue / 100.00);
    }
    return finalString;
  }

  /* Percentages rounded to whole numbers. */

  private String getFormattedIntPercent(int initialValue) {
    // The int is divided by a double literal, so 95 becomes 0.95 rather than the 0 integer
    // division would give.
    return integerPercentageFormat.format(initialValue / 100.00);
  }

  private String getFormattedIntPercent(double initialValue) {
    return integerPercentageFormat.format(initialValue / 100.00);
  }

  /**
   * Wraps each message in an LI element and appends it, so messages appear in the order the checks
   * ran; the first call replaces the null marker.
   */
  private void addValidationError(String newLine) {
    if (validationErrors == null) {
      validationErrors = new StringBuffer("<LI>").append(newLine).append("</LI>\n").toString();
    } else { 
      validationErrors = validationErrors.concat(new StringBuffer("<LI>").append(newLine).append("</LI>\n").toString());
    }
  }
    
  /**
   * Fixed at construction by determineIfValidRun.
   */
  public boolean isValid() {
    return overallValid;
  }

  /* Return true if the metric/result is flagged as
   * non-compliant.
   */
  private boolean isNonCompliant() {
    // Read by HTML_resultbar, HTML_explanation, HTML_summary and formatHTML, so the banner, the
    // explanation, the NC cells and the dropping of the detail tables all follow the same key.
    boolean nonCompliant = false;
    Object nonCompliantFlag = getValue("RESULT.NON_COMPLIANT");
    if (nonCompliantFlag != null) {
      /* value does not matter, only if it exists */
      nonCompliant = true;
    }
    return nonCompliant;
  }

  /**
   * Judges the run only on 100% load counts and keeps going after a failure, so every failing rule
   * adds its own message. Every path that clears validRun also adds a message, except ERRORS[0],
   * which HTML_notes lists on its own, so the Errors block appears exactly when the run is
   * invalid. Missing totals are failures; missing fail counts, and the SMTP Data and POP Retrieve
   * pass counts, are read as 0.
   */
  private boolean determineIfValidRun() {
    boolean validRun = true;
    String functionName;
    String functionCountString, functionFailString;
    double  functionCount,  functionFail,  functionPass, failurePercent, percentDelivery;
    int n;
    Object tmp;
    boolean trace = rawFileConfig.getTraceValue(TRACE_CALCRESULT);
    // The two percentages are parsed for comparison; the two second values are only echoed into
    // messages as text.
    double requiredQosPercentage = parseDouble(getValue("COMPLEX_COMMAND_QOS_PERCENT"));
    String requiredQosResponseTime = getValue("COMPLEX_COMMAND_QOS_SECONDS");
    double requiredDeliveryPercentage = parseDouble(getValue("REMOTE_DELIVERY_QOS_PERCENT"));
    String requiredDeliveryTime = getValue("REMOTE_DELIVERY_QOS_SECONDS");

    if (trace) System.out.println("Checking for valid run:");

    /* errors reported in the raw file */
    tmp = getValue("ERRORS[0]");
    // Any ERRORS[0] entry invalidates the run without adding a message here.
    if (tmp != null) {		/* errors found, test run invalid */
      validRun = false;
    }
    // Example: with a required percentage of 95, at most 5% may fail; 6 fails out of 100 gives
    // 6.00%, which is above 5 and adds a message.
    for (n=0; n < detailedFunctionList.length; n++) {
      functionName = detailedFunctionList[n];
      /* count, fail and pass in this case are Strings to save
       * back and forth conversion. */
      functionCountString = getCountFromDetailedFunctionList(n, 
							     LOAD_LEVEL_KEY_100_PERCENT);
      functionFailString =  getFailFromDetailedFunctionList(n, 
							    LOAD_LEVEL_KEY_100_PERCENT);
      if (trace) {
	System.out.print("  Function ");
	System.out.print(functionName);
	System.out.print(" fail/count = ");
	System.out.print(functionFailString);
	System.out.print("/");
	System.out.println(functionCountString);
      } 
      // The getters return "-" for a missing key and otherwise a grouped integer string, which
      // parseDouble reads back.
      if (functionCountString.equals("-")) {
        validRun = false;
        addValidationError(new StringBuffer(functionName).append(" Count could not be found in the raw file.").toString());
        } else {
	functionCount = parseDouble(functionCountString);
	if (functionFailString.equals("-")) {
	  /* if nothing is given, assume zero fails */
	  functionFail = 0;
	} else {
	  functionFail = parseDouble(functionFailString);
	}
	// With a zero count, 0 fails give NaN, which passes the comparison below, while any fails give
	// infinity, which fails it.
	failurePercent = (functionFail / functionCount) * 100;
	if (failurePercent > (100 - requiredQosPercentage)) {
	  validRun = false;
	  addValidationError(new StringBuffer(functionName)
			     .append(": ")
			     .append(getFormattedInteger(functionFail))
			     .append(" out of ") 
			     .append(getFormattedInteger(functionCount))
			     .append(" transactions (")
			     .append(getFormattedPercentage(failurePercent))
			     .append(") failed the ")
			     .append(requiredQosResponseTime)
			     .append(" second response time requirement.").toString());
        }
      }
    }

    // Delivery check: passes over pass plus fail must reach the required remote-delivery
    // percentage. Example: 940 passes and 60 fails give 94%, below 95, so the message reports 60
    // out of 1,000 transactions (6.00%).
    functionFail = getCountAt100Percent("Delivery Time Fail");
    functionPass = getCountAt100Percent("Delivery Time Pass");
    if (trace) {
      System.out.println("Calculating Delivery Time requirement:");
      System.out.print("  Delivery Time Pass: ");
      System.out.println(functionPass);
      System.out.print("  Delivery Time Fail: ");
      System.out.println(functionFail);
    }
    if (Double.isNaN(functionFail)) {
      functionFail = 0;
    }
    if (Double.isNaN(functionPass)) {
      validRun = false;
      addValidationError("Delivery Time Pass Count could not be found in the raw file.");
    } else {
      functionCount = functionFail + functionPass;
      // In this block failurePercent holds the pass share, and the message prints 100 minus it.
      failurePercent = (functionPass / functionCount) * 100;
      if (failurePercent < requiredDeliveryPercentage) {
	validRun = false;
	addValidationError(new StringBuffer("Delivery Time: ")
			   .append(getFormattedInteger(functionFail))
			   .append(" out of ")
			   .append(getFormattedInteger(functionCount))
			   .append(" transactions (")
			   .append(getFormattedPercentage(100 - failurePercent))
			   .append(") failed the ")
			   .append(requiredDeliveryTime)
			   .append(" second delivery time requirement.").toString());
      }
    }

    // Error-rate check: connect errors over the session total must not exceed 1%. countSessions
    // and countErrors skip missing keys and start from 0. Example: 15 errors over 1,000 sessions
    // is 1.50% and fails.
    functionCount = countSessions(LOAD_LEVEL_KEY_100_PERCENT);
    functionFail = countErrors(LOAD_LEVEL_KEY_100_PERCENT);
    if (trace) {
      System.out.println("Calculating Error Rate:");
      System.out.print("  countSessions: ");
      System.out.println(functionCount);
      System.out.print("  countErrors:   ");
      System.out.println(functionFail);
    }
    if (Double.isNaN(functionCount)) {
      validRun = false;
      addValidationError("Total Session Count could not be computed from the raw file.");
    } else {
      failurePercent = (functionFail / functionCount) * 100;
      if (failurePercent > 1) {
	validRun = false;
	addValidationError(new StringBuffer("An error rate of ")
			   .append(getFormattedPercentage(failurePercent))
			   .append(" (")
			   .append(getFormattedInteger(functionFail))
			   .append(" errors out of ")
			   .append(getFormattedInteger(functionCount))
			   .append(" sessions) exceeds the allowable ")
			   .append(getFormattedIntPercent(1))
			   .append(" error rate.").toString());
      }
    }

    // SMTP Data check: commands without a pass over all commands must stay at or below 5%. A
    // missing pass count is read as 0, so every command then counts as failed. Example: 1,000
    // commands with 960 passes give 4.00% and pass.
    functionCount = getCountAt100Percent("SMTP Data");
    functionPass = getCountAt100Percent("SMTP Data Pass");
    if (trace) {
      System.out.println("Calculating SMTP Data Response Time requirement:");
      System.out.print("  SMTP Data:      ");
      System.out.println(functionCount);
      System.out.print("  SMTP Data Pass: ");
      System.out.println(functionPass);
    }
    if (Double.isNaN(functionCount)) {
      validRun = false;
      addValidationError("SMTP Data Count could not be found in the raw file.");
    } else {
	if (Double.isNaN(functionPass)) {
	  functionPass = 0;
	}
	functionFail = functionCount - functionPass;
	failurePercent = (functionFail / functionCount) * 100;
	if (failurePercent > 5) {
	  validRun = false;
	  addValidationError(new StringBuffer("An SMTP Delivery Time failure rate of ")
			     .append(getFormattedPercentage(failurePercent))
			     .append(" (")
			     .append(getFormattedInteger(functionFail))
			     .append(" failures out of ")
			     .append(getFormattedInteger(functionCount))
			     .append(" commands) exceeds the allowable ")
			     .append(getFormattedIntPercent(5))
			     .append(" error rate.").toString());
	}
    }

    // Same rule and threshold as the SMTP Data check, applied to POP retrieves.
    functionCount = getCountAt100Percent("POP Retrieve");
    functionPass = getCountAt100Percent("POP Retrieve Pass");
    if (trace) {
      System.out.println("Calculating POP Retrieve Response Time requirement:");
      System.out.print("  POP Retrieve:      ");
      System.out.println(functionCount);
      System.out.print("  POP Retrieve Pass: ");
      System.out.println(functionPass);
    }
    if (Double.isNaN(functionCount)) {
      validRun = false;
      addValidationError("POP Retrieve Count could not be found in the raw file.");
    } else {
	if (Double.isNaN(functionPass)) {
	  functionPass = 0;
	}
	functionFail = functionCount - functionPass;
	failurePercent = (functionFail / functionCount) * 100;
	if (failurePercent > 5) {
	  validRun = false;
	  addValidationError(new StringBuffer("An POP Retrieve Time failure rate of ")
			     .append(getFormattedPercentage(failurePercent))
			     .append(" (")
			     .append(getFormattedInteger(functionFail))
			     .append(" failures out of ")
			     .append(getFormattedInteger(functionCount))
			     .append(" commands) exceeds the allowable ")
			     .append(getFormattedIntPercent(5))
			     .append(" error rate.").toString());
	}
    }

    // Remote delivery check: sink receipts over messages sent to remote must reach 95%; unlike the
    // two checks above, a missing receipt count is itself a failure. Example: 9,400 of 10,000 is
    // 94.00% and fails.
    functionPass  = getCountAt100Percent("SINK Rcpt");
    functionCount = getCountAt100Percent("SMTP To Remote");
    if (trace) {
      System.out.println("Calculating Remote Delivery Count requirement:");
      System.out.print("  SINK Rcpt:      ");
      System.out.println(functionPass);
      System.out.print("  SMTP To Remote: ");
      System.out.println(functionCount);
    }
    if (Double.isNaN(functionCount)) {
      validRun = false;
      addValidationError("SMTP to Remote Count could not be found in the raw file.");
    } else if (Double.isNaN(functionPass)) {
      validRun = false;
      addValidationError("Sink Receipt Count could not be found in the raw file.");
    } else {
	percentDelivery = (functionPass / functionCount) * 100;
	if (percentDelivery < 95) {
	  validRun = false;
	  addValidationError(new StringBuffer("Remote Delivery Failure: ")
			     .append(getFormattedInteger(functionPass))
			     .append(" out of ")
			     .append(getFormattedInteger(functionCount))
			     .append(" messages (")
			     .append(getFormattedPercentage(percentDelivery))
			     .append(") were received by the remote mail sink during the ")
			     .append(getFormattedIntPercent(100))
			     .append(" load run. The remote mail sink must receive at least ")
			     .append(getFormattedIntPercent(95))
			     .append(" of the remote mail sent during the ")
			     .append(getFormattedIntPercent(100))
			     .append(" load run.").toString());
	}
    }
    return validRun;
  }


  private String getSutTitle() {
    /* SYSTEM.TITLE, or the hardware vendor and software name if it
     * can not be found.
     */
    String sutTitle = getValue("SYSTEM.TITLE");
    // String.valueOf and append both print a missing part as the text null, so this method never
    // returns null.
    if (sutTitle == null) {
      sutTitle = new StringBuffer(String.valueOf(getValue("SYSTEM.HW_VENDOR[0]")))
	       .append(" ")
	       .append(getValue("SYSTEM.SW_NAME[0]")).toString();
    }
    return sutTitle;
  }

  /* Users per message per minute: the message rate is the user count
   * divided by metricToUsers. */
  private double metricToUsers = 200;

  /* Returns the attempted message rate, the message rate at 80% load
   * or 120% load can be requested.
   */
  private String getAttemptedMessageRate(int loadKey) {
    // Attempted users are USER_END - USER_START + 1, and the rate is that over metricToUsers
    // scaled by the load. Example: users 1 to 2000 give 2000/200 = 10 at 100%, 8 at 80% and 12 at
    // 120%. The result goes through getFormattedInteger, so fractional rates are rounded
    // half-even.
    double messageRate = 0;
    int userStart = parseInt(getValue("USER_START"));
    int userEnd = parseInt(getValue("USER_END"));
    double attemptedUsers = userEnd - userStart + 1;

    if (loadKey == LOAD_LEVEL_KEY_80_PERCENT) {
      messageRate = (attemptedUsers / metricToUsers) * 0.80;
    } else if (loadKey == LOAD_LEVEL_KEY_120_PERCENT) {
      messageRate = (attemptedUsers / metricToUsers) * 1.20;
    } else {
      messageRate = (attemptedUsers / metricToUsers);
    }
    return getFormattedInteger(messageRate);
  }

  /* Similar to getAttemptedMessageRate, but return the user count. */
  private String getAttemptedUserCount(int loadKey) {
    // Scaled counts add 0.5 before the int cast, rounding half up, unlike the half-even message
    // rate: 2,001 users at 80% give 1600.8 + 0.5, cast to 1,601; the 100% value is the raw count.
    int attemptedUsers = 0;
    int userStart = parseInt(getValue("USER_START"));
    int userEnd = parseInt(getValue("USER_END"));
    double attempted = userEnd - userStart + 1;

    if (loadKey == LOAD_LEVEL_KEY_80_PERCENT) {
      attemptedUsers = (int) (attempted * 0.80 + 0.5);
    } else if (loadKey == LOAD_LEVEL_KEY_120_PERCENT) {
      attemptedUsers = (int) (attempted * 1.20 + 0.5);
    } else {
      attemptedUsers = (int) attempted;
    }
    return getFormattedInteger(attemptedUsers);
  }

  /* Returns the actual message rate */
  private double getActualMessageRate(int loadKey) {
    // Computes (SMTP Data count / 3.8 + POP Status count / 4.0) per run minute. Missing counts
    // read as 0, but a missing RUN_SECONDS makes the result NaN. Example: 3,600 seconds, 22,800
    // SMTP Data and 24,000 POP Status give (6,000 + 6,000) / 60 = 200 messages per minute.
    double runMinutes = getDoubleFromKey("RUN_SECONDS") / 60;
    double smtpData = getCountOrZero("SMTP Data", loadKey);
    double popStat = getCountOrZero("POP Status", loadKey);
    double messagesPerMinute = ((smtpData / 3.8) + (popStat / 4.0)) / runMinutes;
    boolean trace = rawFileConfig.getTraceValue(TRACE_CALCRESULT);
    if (trace) {
      System.out.println("Calculating actual results for load " + loadKey + ":");
      System.out.println("  smtpData:  " + smtpData);
      System.out.println("  popStat:   " + popStat);
      System.out.println("  runMin:    " + runMinutes);
      System.out.println("  messages per minute = " + messagesPerMinute);
    }

    return messagesPerMinute;
  }

  /* Similar to getActualMessageRate, but displays an integer user
   * count instead of a double message rate.
   */
  private String getActualUserCount(int loadKey) {
    double messageRate = getActualMessageRate(loadKey);
    // Inverts the users-to-rate ratio and rounds half up: a rate of 200 times 200 gives 40,000
    // users; a NaN rate casts to 0.
    int userCount = (int) (metricToUsers * messageRate + 0.5);
    return getFormattedInteger(userCount);
  }

  /**
   * Static shorthand for the constructor.
   */
  public static CalcResult readResult(String fileName) throws IOException {
    return new CalcResult(fileName);
  }

  /**
   * Prefixes indentLevel spaces; a level of zero or below returns the text unchanged, which
   * matters because HTML_summary ends with the level at -1.
   */
  private String formatLine(String text) {
    if (indentLevel > 0) {
      char[] spaces = new char[indentLevel];
      for (int i = 0; i < spaces.length; i++) {
	spaces[i] = ' ';
      }
      String retval = new String(spaces);
      return new StringBuffer(retval).append(text).toString();
    } else {
      return text;
    }
  }

  /**
   * Emits the doctype, the head and the opening BODY tag that HTML_footer closes, so the two must
   * stay paired. The level is raised only around the meta and title lines and is back at its entry
   * value on return.
   */
  private String HTML_header() {
    String retval = "<!DOCTYPE HTML PUBLIC \"-//W3C/DTD HTML 3.2 Final//EN\">\n<HTML>\n<HEAD>\n";
    indentLevel++;

    retval = new StringBuffer(retval).append(formatLine("<META NAME=\"GENERATOR\" CONTENT=\"" + CalcResultVersion + "\">\n")).toString();
    // A missing PREPARED_BY appears as the text null in the meta tag.
    retval = new StringBuffer(retval).append(formatLine(new StringBuffer("<META NAME=\"AUTHOR\" CONTENT=\"").append(getValue("PREPARED_BY")).append("\">\n").toString())).toString();
    retval = new StringBuffer(retval).append(formatLine(new StringBuffer("<TITLE>SPECmail2001 Result: ").append(getSutTitle()).append("</TITLE>\n").toString())).toString();

    indentLevel--;

    /* close the head and open the body */
    retval = new StringBuffer(retval).append(formatLine("</HEAD>\n\n")).toString();
    retval = new StringBuffer(retval).append(formatLine("<BODY TEXT=#000000 BGCOLOR=#FFFFFF LINK=#0000FF VLINK=#0000FF ALINK=#FF0000>\n")).toString();
    return retval;
  }

  /**
   * Indentation here is relative to the level the caller left, and the method returns it to that
   * value; the one-row table holds a logo placeholder cell and the heading cell.
   */
  private String HTML_titlebar() {
    String retval = formatLine("<!-- Very top bar; SPEC logo (for approved results), benchmark name\n");
    retval = new StringBuffer(retval).append(formatLine("     and SPEC copyright -->\n")).toString();
    retval = new StringBuffer(retval).append(formatLine("<TABLE BORDER=1 WIDTH=100% CELLSPACING=0 CELLPADDING=0>\n")).toString();

    indentLevel++;
    retval = new StringBuffer(retval).append(formatLine("<TR>\n")).toString();
    indentLevel++;
    retval = new StringBuffer(retval).append(formatLine("<TD ALIGN=CENTER>\n")).toString();
    retval = new StringBuffer(retval).append(formatLine("&nbsp;&nbsp;&nbsp; <!-- SPEC logo would go here for reviewed results -->\n")).toString();
    retval = new StringBuffer(retval).append(formatLine("</TD>\n")).toString();
    retval = new StringBuffer(retval).append(formatLine("<TD ALIGN=CENTER>\n")).toString();
    retval = new StringBuffer(retval).append(formatLine("<BIG><STRONG>SPECmail2001 Result</STRONG></BIG><BR>\n")).toString();
    retval = new StringBuffer(retval).append(formatLine("<SMALL>Copyright &copy; 1999-2001 Standard Performance Evaluation Corporation</SMALL>\n")).toString();
    retval = new StringBuffer(retval).append(formatLine("</TD>\n")).toString();
    indentLevel--;
    retval = new StringBuffer(retval).append(formatLine("</TR>\n")).toString();

    indentLevel--;
    retval = new StringBuffer(retval).append(formatLine("</TABLE>\n")).toString();
    return retval;
  }

  /**
   * Resets indentation and builds the banner row: the system title plus either a non-compliant
   * notice, or the attempted 100% message rate, on yellow when the run validated and on black with
   * INVALID RESULT when it did not. The headline number is the attempted rate from the user range,
   * not the measured rate.
   */
  private String HTML_resultbar() {
    indentLevel = 0;
    String retval = "<!-- Company and system name and target load -->\n<TABLE BORDER=1 WIDTH=100% CELLSPACING=0 CELLPADDING=0>\n<TR>\n";
    indentLevel++;
    retval = new StringBuffer(retval).append(formatLine(new StringBuffer("<TD COLSPAN=2 ALIGN=LEFT><FONT SIZE=+2><STRONG>").append(getSutTitle()).append("</STRONG></FONT></TD>\n").toString())).toString();

    // Non-compliance takes precedence, so the validity verdict is not shown in that case.
    if (isNonCompliant()) {
      retval = new StringBuffer(retval).append(formatLine("<!-- The result has been marked non-compliant -->\n")).toString();
      retval = new StringBuffer(retval).append(formatLine("<TD COLSPAN=2 ALIGN=CENTER bgcolor=000000><FONT SIZE=+2 COLOR=FFFFFF><STRONG>")).toString();
      retval = new StringBuffer(retval).append(formatLine("NON-COMPLIANT (NC) RESULT</STRONG></FONT></TD>\n")).toString();
    } else {
      String msgsMin = getAttemptedMessageRate(LOAD_LEVEL_KEY_100_PERCENT);
      if (overallValid) {
	retval = new StringBuffer(retval).append(formatLine("<TD COLSPAN=2 ALIGN=RIGHT bgcolor=FFFF00 NOWRAP><FONT SIZE=+2 COLOR=000000><STRONG>")).toString();
	retval = new StringBuffer(retval).append(formatLine("SPECmail2001 msgs/min = " + msgsMin)).toString();
	retval = new StringBuffer(retval).append(formatLine("</STRONG></FONT></TD>\n")).toString();
      } else {
	retval = new StringBuffer(retval).append(formatLine("<TD COLSPAN=2 ALIGN=CENTER bgcolor=000000><FONT SIZE=+2 COLOR=FFFFFF><STRONG>")).toString();
	retval = new StringBuffer(retval).append(formatLine("SPECmail2001 msgs/min = " + msgsMin)).toString();
	retval = new StringBuffer(retval).append(formatLine("<BR>INVALID RESULT</STRONG></FONT></TD>\n")).toString();
      }
    }

    retval = new StringBuffer(retval).append(formatLine("</TR>\n")).toString();
    indentLevel--;
    retval = new StringBuffer(retval).append(formatLine("</TABLE>\n")).toString();
    return retval;
  }

  /**
   * Fills five cells from the raw file and the setup description; the widths 12, 25, 21, 21 and 21
   * add up to 100%. Missing raw values print as null.
   */
  private String HTML_dates() {
    String retval = "<!-- Info bar with dates, etc. -->\n";
    retval = new StringBuffer(retval).append(formatLine("<TABLE BORDER=1 CELLSPACING=0 CELLPADDING=0 WIDTH=100%>\n")).toString();

    // Absolute levels are set here instead of raised, so the level on entry does not matter, and
    // the method leaves it at 0.
    indentLevel = 1;
    retval = new StringBuffer(retval).append(formatLine("<TR ALIGN=CENTER>\n")).toString();
    indentLevel += 3;
    retval = new StringBuffer(retval).append(formatLine(new StringBuffer("<TD WIDTH=12%>SPEC license #").append(getValue("LICENSE.NUM")).append("</TD>\n").toString())).toString();
    retval = new StringBuffer(retval).append(formatLine(new StringBuffer("<TD WIDTH=25%>Tested by:<BR>").append(getValue("TESTED.BY")).append("</TD>\n").toString())).toString();
    retval = new StringBuffer(retval).append(formatLine(new StringBuffer("<TD WIDTH=21%>Test date:<BR>").append(getValue("TEST.DATE")).append("</TD>\n").toString())).toString();
    retval = new StringBuffer(retval).append(formatLine(new StringBuffer("<TD WIDTH=21%>Hardware Avail:<BR>").append(hwSwConfig.getHardwareAvail()).append("</TD>\n").toString())).toString();
    retval = new StringBuffer(retval).append(formatLine(new StringBuffer("<TD WIDTH=21%>Software Avail:<BR>").append(hwSwConfig.getSoftwareAvail()).append("</TD>\n").toString())).toString();

    indentLevel -= 3;
    retval = new StringBuffer(retval).append(formatLine("</TR>\n")).toString();
    indentLevel = 0;
    return new StringBuffer(retval).append("</TABLE>\n").toString();
  }
    
  /**
   * For non-compliant results it prints the fixed notice plus the optional REASON and REMEDY
   * values; otherwise it restates the 100% attempted rate as a user count and, for invalid runs,
   * links to the errors anchor that HTML_notes writes.
   */
  private String HTML_explanation() {
    String retval = "\n";
    indentLevel = 0;
    if (isNonCompliant()) {
      retval = new StringBuffer(retval).append(formatLine("<P><STRONG>\n")).toString();
      retval = new StringBuffer(retval).append(formatLine("SPEC has determined that this result was not in compliance\n")).toString();
      retval = new StringBuffer(retval).append(formatLine("with the SPECmail2001 run and reporting rules.\n")).toString();
      Object reason = getValue("RESULT.NON_COMPLIANT.REASON");
      if (reason != null) {
	retval = new StringBuffer(retval).append(formatLine(new StringBuffer(reason.toString()).append("\n").toString())).toString();
      }
      retval = new StringBuffer(retval).append(formatLine("</STRONG></P>\n")).toString();
      Object remedy = getValue("RESULT.NON_COMPLIANT.REMEDY");
      if (remedy != null) {
	retval = new StringBuffer(retval).append(formatLine("<P><STRONG>\n")).toString();
	retval = new StringBuffer(retval).append(formatLine(new StringBuffer(remedy.toString()).append("\n").toString())).toString();
	retval = new StringBuffer(retval).append(formatLine("</STRONG></P>\n")).toString();
      }
    } else {
      // Example: users 1 to 2000 give 10 messages per minute, equivalent to 2,000 users.
      retval = new StringBuffer(retval).append(formatLine(new StringBuffer("<P><STRONG>").append(getAttemptedMessageRate(LOAD_LEVEL_KEY_100_PERCENT)).append("</STRONG> SPECmail2001 messages per minute is equivalent to ").toString())).toString();
      retval = new StringBuffer(retval).append(formatLine(new StringBuffer("<STRONG>").append(getAttemptedUserCount(LOAD_LEVEL_KEY_100_PERCENT)).append("</STRONG> SPECmail2001_users.</P>\n").toString())).toString();

      if (!overallValid) {
	retval = new StringBuffer(retval).append(formatLine("<P><STRONG>INVALID RUN</STRONG>: ")).toString();
	retval = new StringBuffer(retval).append(formatLine("The run failed validation for some reason. See the\n")).toString();
	retval = new StringBuffer(retval).append(formatLine("<A HREF=\"#errors\">Errors</A> section for more information.</P>\n")).toString(); 
      }       
    }
    return retval;
  }

  /**
   * The anchors linked here (summary, notes, load80, load100, load120) must match the NAME anchors
   * written by HTML_summary, HTML_notes and HTML_detail. The detail links appear only when
   * includeDetails is true, and formatHTML clears it for non-compliant results.
   */
  private String HTML_jumpbar(boolean includeDetails) {
    String[] configList = hwSwConfig.getJumpRefs();
    String retval = "<!-- Jump bar with links to other sections of the result -->\n";
    indentLevel = 0;
    retval = new StringBuffer(retval).append("<TABLE BORDER=1 CELLSPACING=0 CELLPADDING=0 WIDTH=100%>\n").toString();
    indentLevel++;

    retval = new StringBuffer(retval).append(formatLine("<TR ALIGN=CENTER>\n")).toString();
    indentLevel++;
    retval = new StringBuffer(retval).append(formatLine("<TD>\n")).toString();
    indentLevel++;

    retval = new StringBuffer(retval).append(formatLine("<A HREF=\"#summary\">Detail&nbsp;Summary</A> |\n")).toString();
    retval = new StringBuffer(retval).append(formatLine("<A HREF=\"#notes\">General&nbsp;Notes</A>\n")).toString();
    retval = new StringBuffer(retval).append(formatLine("<BR>System configurations:\n")).toString();
    for (int i = 0; i < configList.length; i++) {
      // Each jump reference is inserted as is, followed by a separator; a null entry prints as
      // null.
      retval = new StringBuffer(retval).append(formatLine(new StringBuffer(String.valueOf(configList[i])).append(" |\n").toString())).toString();
    }
    // The link target is the SYSTEM.CONFIG_DIAG value, inserted verbatim.
    retval = new StringBuffer(retval).append(formatLine(new StringBuffer("<A HREF=\"").append(getValue("SYSTEM.CONFIG_DIAG")).append("\">Configuration&nbsp;diagram</A>\n").toString())).toString();
    if (includeDetails) {
      retval = new StringBuffer(retval).append(formatLine("<BR>Detailed results:\n")).toString();
      retval = new StringBuffer(retval).append(formatLine("<A HREF=\"#load80\">Detailed&nbsp;Results&nbsp;80%&nbsp;load</A> |\n")).toString();
      retval = new StringBuffer(retval).append(formatLine("<A HREF=\"#load100\">Detailed&nbsp;Results&nbsp;100%&nbsp;load</A> |\n")).toString();
      retval = new StringBuffer(retval).append(formatLine("<A HREF=\"#load120\">Detailed&nbsp;Results&nbsp;120%&nbsp;load</A>\n")).toString();
    }

    indentLevel--;
    retval = new StringBuffer(retval).append(formatLine("</TD>\n")).toString();
    indentLevel--;
    retval = new StringBuffer(retval).append(formatLine("</TR>\n")).toString();

    indentLevel--;
    retval = new StringBuffer(retval).append(formatLine("</TABLE>\n")).toString();

    return retval;
  }

  private String HTML_hwdesc() {
    // The section is produced entirely by SetupDesc, and indentLevel is not touched here.
    return hwSwConfig.toHTML();
  }

  /**
   * Builds the Summary Results table: one row per summaryFunctionList entry, then a Delivery Time
   * row and an Error Rate row, each with cells for 80, 100 and 120% load in that order.
   * Non-compliant results get NC in every load cell instead of computed values. In this table
   * missing counts show as 0.00% rather than "-".
   */
  private String HTML_summary() {
    indentLevel = 0;
    String retval = "<!-- summary here -->\n";
    boolean nonCompliant = isNonCompliant();
    double requiredQosPercentage = parseDouble(getValue("COMPLEX_COMMAND_QOS_PERCENT"));
    String requiredQosResponseTime = getValue("COMPLEX_COMMAND_QOS_SECONDS");
    double requiredDeliveryPercentage = parseDouble(getValue("REMOTE_DELIVERY_QOS_PERCENT"));
    String requiredDeliveryTime = getValue("REMOTE_DELIVERY_QOS_SECONDS");

    retval = new StringBuffer(retval).append("<A NAME=\"summary\">\n").toString();
    retval = new StringBuffer(retval).append(formatLine("<!-- The detailed summary table -->\n")).toString();
    retval = new StringBuffer(retval).append(formatLine("<TABLE BORDER=1 CELLSPACING=0 CELLPADDING=0 WIDTH=100%>\n")).toString();

    indentLevel++;
    retval = new StringBuffer(retval).append(formatLine("<TR VALIGN=BOTTOM>\n")).toString();
    indentLevel++;
    retval = new StringBuffer(retval).append(formatLine("<TH COLSPAN=7><BR>Summary Results</TH>\n")).toString();
    indentLevel--;
    retval = new StringBuffer(retval).append(formatLine("</TR>\n")).toString();

    indentLevel--;
    retval = new StringBuffer(retval).append(formatLine("<TR>\n")).toString();
    indentLevel++;
    retval = new StringBuffer(retval).append(formatLine("<TH ROWSPAN=2>Function</TH>\n")).toString();
    retval = new StringBuffer(retval).append(formatLine("<TH ROWSPAN=2>Response<BR>time limit<BR>(seconds)</TH>\n")).toString();
    retval = new StringBuffer(retval).append(formatLine("<TH ROWSPAN=2>Required<BR>Percentage<BR>Compliant</TH>\n")).toString();
    retval = new StringBuffer(retval).append(formatLine("<TH COLSPAN=3>Percentage Compliant</TH>\n")).toString();
    indentLevel--;
    retval = new StringBuffer(retval).append(formatLine("</TR>\n")).toString();
    retval = new StringBuffer(retval).append(formatLine("<TR>\n")).toString();
    indentLevel++;
    // Column heads are the three load levels, printed with the whole-percent format.
    retval = new StringBuffer(retval).append(formatLine(new StringBuffer("<TH>").append(getFormattedIntPercent(80)).append("</TD>\n").toString())).toString();
    retval = new StringBuffer(retval).append(formatLine(new StringBuffer("<TH>").append(getFormattedIntPercent(100)).append("</TD>\n").toString())).toString();
    retval = new StringBuffer(retval).append(formatLine(new StringBuffer("<TH>").append(getFormattedIntPercent(120)).append("</TD>\n").toString())).toString();
    indentLevel--;
    retval = new StringBuffer(retval).append(formatLine("</TR>\n")).toString();
    for (int i = 0; i < summaryFunctionList.length; i++) {
      retval = new StringBuffer(retval).append(formatLine("<TR>\n")).toString();
      indentLevel++;
      retval = new StringBuffer(retval).append(formatLine(new StringBuffer("<TH ALIGN=LEFT>").append(summaryFunctionList[i]).append("</TH>\n").toString())).toString();
      retval = new StringBuffer(retval).append(formatLine(new StringBuffer("<TD ALIGN=CENTER>").append(requiredQosResponseTime).append("</TD>\n").toString())).toString();
      // The required percentage is shown with a > sign, while validation fails a command whose
      // failure share exceeds 100 minus this value.
      retval = new StringBuffer(retval).append(formatLine(new StringBuffer("<TD ALIGN=CENTER>&gt;").append(getFormattedIntPercent(requiredQosPercentage)).append("</TD>\n").toString())).toString();
      for (int j = 0; j < 3; j++) {
	if (nonCompliant) {
	  retval = new StringBuffer(retval).append(formatLine(createCellCenterHtml(j, "NC"))).toString();
	} else {
	  // The summary getters return the raw value unchanged, or "-" for a missing key, which
	  // parseDouble reads as 0. Example: COUNT 1,000 and PASS 985 show 98.50%.
	  double pCount = parseDouble(getCountFromSummaryFunctionList(i, j));
	  double pPass  = parseDouble(getPassFromSummaryFunctionList(i, j));
	  double percentage;
	  if (pCount > 0) {
	    percentage = 100 * (pPass / pCount);
	  } else {
	    percentage = 0;
	  }
	  String pText = getFormattedPercentage(percentage);
	  retval = new StringBuffer(retval).append(formatLine(createCellRightHtml(j, pText))).toString();
	}
      }
      indentLevel--;
      retval = new StringBuffer(retval).append(formatLine("</TR>\n")).toString();
    }
    retval = new StringBuffer(retval).append(formatLine("<TR>\n")).toString();
    indentLevel++;
    retval = new StringBuffer(retval).append(formatLine("<TH ALIGN=LEFT>Delivery Time</TH>\n")).toString();
    retval = new StringBuffer(retval).append(formatLine(new StringBuffer("<TD ALIGN=CENTER>").append(requiredDeliveryTime).append("</TH>\n").toString())).toString();
    retval = new StringBuffer(retval).append(formatLine(new StringBuffer("<TD ALIGN=CENTER>&gt;").append(getFormattedIntPercent(requiredDeliveryPercentage)).append("</TD>\n").toString())).toString();
    for (int j = 0; j < 3; j++) {
      if (nonCompliant) {
	retval = new StringBuffer(retval).append(formatLine(createCellCenterHtml(j, "NC"))).toString();
      } else {
	// Missing pass or fail counts read as 0 here, and a zero total shows 0.00%.
	double qPass  = getCountOrZero("Delivery Time Pass", j);
	double qFail  = getCountOrZero("Delivery Time Fail", j);
	double qCount = qPass + qFail;
	double qPercent;
	if ((Double.isNaN(qCount)) || (qCount == 0)) {
	  qPercent = 0;
	} else {
	  qPercent = 100 * (qPass / qCount);
	}
	retval = new StringBuffer(retval).append(formatLine(createCellRightHtml(j, getFormattedPercentage(qPercent)))).toString();
	boolean trace = rawFileConfig.getTraceValue(TRACE_CALCRESULT);
	if (trace) {
	  // 80 + 20*j turns the load index back into its percentage for the trace line.
	  System.out.println("Determining Percentage for " + (80 + 20 * j) + "% load factor");
	  System.out.println("  Delivery Time Pass = " + qPass);
	  System.out.println("  Delivery Time Fail = " + qFail);
	  System.out.println("              Percent = " + qPercent);
	}
      }
    }
    indentLevel--;
    retval = new StringBuffer(retval).append(formatLine("</TR>\n")).toString();
    retval = new StringBuffer(retval).append(formatLine("<TR>\n")).toString();
    indentLevel++;
    retval = new StringBuffer(retval).append(formatLine("<TH ALIGN=LEFT>Error Rate</TH>\n")).toString();
    retval = new StringBuffer(retval).append(formatLine("<TD ALIGN=CENTER>NA</TH>\n")).toString();
    retval = new StringBuffer(retval).append(formatLine(new StringBuffer("<TD ALIGN=CENTER>&lt;").append(getFormattedIntPercent(1)).append("</TD>\n").toString())).toString();
    for (int j = 0; j < 3; j++) {
      if (nonCompliant) {
	retval = new StringBuffer(retval).append(formatLine(createCellCenterHtml(j, "NC"))).toString();
      } else {
	// Same sources as the validation error-rate check, computed for each load and shown without
	// any pass/fail judgement; a zero session total shows 0.00%.
	double sCount = countSessions(j);
	double sErrors = countErrors(j);
	double sPercent;
	if (sCount != 0) {
	  sPercent = 100 * (sErrors / sCount);
	} else {
	  sPercent = 0;
	}
	retval = new StringBuffer(retval).append(formatLine(createCellRightHtml(j, getFormattedPercentage(sPercent)))).toString();
      }
    }
    indentLevel--;
    retval = new StringBuffer(retval).append(formatLine("</TR>\n")).toString();

    indentLevel--;
    retval = new StringBuffer(retval).append(formatLine("</TABLE>\n")).toString();
    retval = new StringBuffer(retval).append(formatLine("<BR CLEAR=ALL>\n")).toString();

    return retval;
  }

  /**
   * Prints NOTES[0], NOTES[1] and onward until the first missing index, so a gap ends the list.
   * The Errors block appears only if the raw file has ERRORS[0] or validation added messages;
   * raw-file errors are listed first, then the messages collected by addValidationError.
   */
  private String HTML_notes() {
    int i = 1;
    String retval = "<!-- General notes / errors section -->\n";
    indentLevel = 0;
    retval = new StringBuffer(retval).append(formatLine("<A NAME=\"notes\">\n")).toString();
    retval = new StringBuffer(retval).append(formatLine("<TABLE BORDER=1 CELLSPACING=0 CELLPADDING=0 WIDTH=100%>\n")).toString();
    indentLevel++;
    retval = new StringBuffer(retval).append(formatLine("<TR>\n")).toString();
    indentLevel++;
    retval = new StringBuffer(retval).append(formatLine("<TH WIDTH=100%>Notes / Tuning Information</TH>\n")).toString();
    indentLevel--;
    retval = new StringBuffer(retval).append(formatLine("</TR>\n")).toString();
    retval = new StringBuffer(retval).append(formatLine("<TR>\n")).toString();
    indentLevel++;
    retval = new StringBuffer(retval).append(formatLine("<TD WIDTH=100%>\n")).toString();

    String tmp = getValue("NOTES[0]");
    while (tmp != null) {
      // Note text goes into the cell as given, without indentation.
      retval = new StringBuffer(retval).append(tmp).append("<BR>\n").toString();
      tmp = getValue(new StringBuffer("NOTES[").append(i).append("]").toString());
      i++;
    }

    retval = new StringBuffer(retval).append(formatLine("</TD>\n")).toString();
    indentLevel--;
    retval = new StringBuffer(retval).append(formatLine("</TR>\n")).toString();
    retval = new StringBuffer(retval).append(formatLine("<TR>\n")).toString();

    tmp = getValue("ERRORS[0]");
    // validationErrors is the marker the constructor's validation filled, so this test matches the
    // run's invalid verdict.
    if ((tmp != null) || (validationErrors != null)) {
      // i is reset because it served as the NOTES index above.
      i = 1;
      indentLevel++;
      retval = new StringBuffer(retval).append(formatLine("<A NAME=\"errors\">\n")).toString();
      retval = new StringBuffer(retval).append(formatLine("<TH WIDTH=100%><FONT SIZE=+2 COLOR=#FF0000><STRONG>Errors")).toString();
      retval = new StringBuffer(retval).append(formatLine("</STRONG></FONT></TH>\n")).toString();
      indentLevel--;
      retval = new StringBuffer(retval).append(formatLine("</TR>\n")).toString();
      retval = new StringBuffer(retval).append(formatLine("<TR>\n")).toString();
      indentLevel++;
      retval = new StringBuffer(retval).append(formatLine("<TD WIDTH=100%><FONT SIZE=+1>\n")).toString();

      if (tmp != null) {
	retval = new StringBuffer(retval).append(formatLine("Errors reported in the raw file:\n")).toString();
	retval = new StringBuffer(retval).append(formatLine("<UL>\n")).toString(); 
	while (tmp != null) {
	  retval = new StringBuffer(retval).append("<LI>").append(tmp).append("</LI>\n").toString();
	  tmp = getValue(new StringBuffer("ERRORS[").append(i).append("]").toString());
	  i++;
	}
	retval = new StringBuffer(retval).append(formatLine("</UL>")).toString();       
      }            
      if (validationErrors != null) {
	retval = new StringBuffer(retval).append(formatLine("<P>Quality of Service (QoS) failures:\n")).toString();
	retval = new StringBuffer(retval).append(formatLine("<UL>\n")).toString(); 
      	// Already wrapped in LI elements by addValidationError.
      	retval = new StringBuffer(retval).append(validationErrors).toString();
	retval = new StringBuffer(retval).append(formatLine("</UL></P>\n")).toString();
      }

      retval = new StringBuffer(retval).append(formatLine("</FONT></TD>\n")).toString();
      indentLevel--;
      retval = new StringBuffer(retval).append(formatLine("</TR>\n")).toString();
    }

    retval = new StringBuffer(retval).append("</TABLE>\n<BR CLEAR=ALL>\n").toString();
    return retval;
  }

  /**
   * Builds RESULT.<key>.<80|100|120>.COUNT from the label's entry in functions and returns NaN
   * when it is missing. Example: ("POP Retrieve", 2) reads RESULT.POP3_RETR.120.COUNT. A label
   * with no entry puts the text null into the key.
   */
  private double getCount(String functionLabel, int loadKey) {
    String functionKey = (String) functions.get(functionLabel);
    return getDoubleFromKey(new StringBuffer("RESULT.").append(functionKey).append(".").append(Integer.toString(loadKey * 20 + 80)).append(".COUNT").toString());
  }

  /**
   * Same key as getCount; used where an absent counter should count as zero, such as the actual
   * rate, the summary delivery cells and the pass/fail rows.
   */
  private double getCountOrZero(String functionLabel, int loadKey) {
    /* This routine returns a 0 instead of NaN if no count can be found. */
    String functionKey = (String) functions.get(functionLabel);
    String newValue = 
      getValue(new StringBuffer("RESULT.").append(functionKey).append(".").append(Integer.toString(loadKey * 20 + 80)).append(".COUNT").toString());
    if (newValue == null) {
      return 0;
    } else {
      return parseDouble(newValue);
    }
  }

  /**
   * Used only by the validation checks, which judge the 100% load alone.
   */
  private double getCountAt100Percent(String functionLabel) {
    /* 100% == LOAD_LEVEL_KEY_100_PERCENT */
    return getCount(functionLabel, LOAD_LEVEL_KEY_100_PERCENT);
  }

  /**
   * Works for any field suffix; a found value is cut to an integer by parseInt and regrouped, so
   * 1234.9 shows as 1,234 in an English locale, and a missing key yields "-". Callers that need
   * numbers parse this text back.
   */
  private String getFromDetailedFunctionList(int i, int j, String type) {
    /* type is the last part of the key name, i.e. "COUNT", "AVG", etc. */
    String newValue = 
      getValue(new StringBuffer("RESULT.").append(functions.get(detailedFunctionList[i])).append(".").append(Integer.toString(j * 20 + 80)).append(".").append(type).toString());
    if (newValue == null) {
      return "-";
    }
    return getFormattedInteger(parseInt(newValue));
  }

  /**
   * Same scheme as the detailed variant, indexing sizeFunctionList.
   */
  private String getFromSizeFunctionList(int i, int j, String type) {
    /* type is the last part of the key name, i.e. "COUNT", "MIN", etc. */
    String newValue = 
      getValue(new StringBuffer("RESULT.").append(functions.get(sizeFunctionList[i])).append(".").append(Integer.toString(j * 20 + 80)).append(".").append(type).toString());

    if (newValue == null) {
      return "-";
    }

    return getFormattedInteger(parseInt(newValue));
  }

  private String getFromSummaryFunctionList(int i, int j, String type) {
    /* i is the index into summaryFunctionList                */
    /* j is current load factor (0=80%, 1=100%, 2=120%)      */
    /* type is the last part of the key name, i.e. "COUNT", "PASS" */
    String newValue =
      getValue(new StringBuffer("RESULT.").append(functions.get(summaryFunctionList[i])).append(".").append(Integer.toString(j * 20 + 80)).append(".").append(type).toString());

    if (newValue == null) {
      return "-";
    }

    // Unlike the other getters, a found value is returned exactly as stored, with no integer cut.
    return newValue;
  }

  private String getCountFromDetailedFunctionList(int i, int j) {
    return getFromDetailedFunctionList(i, j, "COUNT");
  }

  private String getCountFromSummaryFunctionList(int i, int j) {
    return getFromSummaryFunctionList(i, j, "COUNT");
  }

  /**
   * Counters-list variant; reads only the COUNT field and formats it the same way as the detailed
   * getters.
   */
  private String getCountFromDetailedCountsList(int i, int j) {
    String newValue = 
      getValue(new StringBuffer("RESULT.").append(functions.get(detailedCountsList[i])).append(".").append(Integer.toString(j * 20 + 80)).append(".COUNT").toString());
    if (newValue == null) {
      return "-";
    }

    return getFormattedInteger(parseInt(newValue));
  }

  private String getCountFromSizeFunctionList(int i, int j) {
    return getFromSizeFunctionList(i, j, "COUNT");
  }

  private String getTotalFromDetailedFunctionList(int i, int j) {
    return getFromDetailedFunctionList(i, j, "TOTAL");
  }

  private String getTotalFromSizeFunctionList(int i, int j) {
    return getFromSizeFunctionList(i, j, "TOTAL");
  }

  /**
   * MIN and MAX are integer-cut like every detailed getter, while HTML_detail computes averages
   * from TOTAL and COUNT to keep two decimals.
   */
  private String getMinFromDetailedFunctionList(int i, int j) {
    return getFromDetailedFunctionList(i, j, "MIN");
  }

  private String getMinFromSizeFunctionList(int i, int j) {
    return getFromSizeFunctionList(i, j, "MIN");
  }

  private String getMaxFromDetailedFunctionList(int i, int j) {
    return getFromDetailedFunctionList(i, j, "MAX");
  }

  private String getMaxFromSizeFunctionList(int i, int j) {
    return getFromSizeFunctionList(i, j, "MAX");
  }

  private String getAvgFromDetailedFunctionList(int i, int j) {
    return getFromDetailedFunctionList(i, j, "AVG");
  }

  private String getPassFromDetailedFunctionList(int i, int j) {
    return getFromDetailedFunctionList(i, j, "PASS");
  }

  private String getPassFromSummaryFunctionList(int i, int j) {
    return getFromSummaryFunctionList(i, j, "PASS");
  }

  private String getFailFromDetailedFunctionList(int i, int j) {
    return getFromDetailedFunctionList(i, j, "FAIL");
  }

  /**
   * Adds the COUNT of the four session-related labels for the load, skipping any that are missing;
   * if all are missing the total is 0.
   */
  private double countSessions(int loadKey) {
    String[] functionList = { "SMTP Session",
			      "SMTP Disconnect",
			      "POP Session",
			      "POP Disconnect" };
    double total = 0;
    double val = 0;
    for (int i = 0; i < functionList.length; i++) {
      val = getCount(functionList[i], loadKey);
      if (!Double.isNaN(val)) {
	total += val;
      }
    }
    return total;
  }

  /**
   * Sums only the SMTP and POP connect errors; protocol errors and sink or delivery connect errors
   * are not part of this total.
   */
  private double countErrors(int loadKey) {
    String[] functionList = { "SMTP Connect Error",
			      "POP Connect Error" };
    double total = 0;
    double val = 0;
    for (int i = 0; i < functionList.length; i++) {
      val = getCount(functionList[i], loadKey);
      if (!Double.isNaN(val)) {
	total += val;
      }
    }
    return total;
  }

  /**
   * j is the load index; the 100% column (j = 1) is bolded, matching the load the validation
   * checks.
   */
  private String createCellCenterHtml(int j, String value) {
    String start;
    String end;
    if (j == 1) {
	start = "<STRONG>";
 	end   = "</STRONG>";
    } else {
      start = "";
      end   = "";
    }
    return (new StringBuffer("<TD ALIGN=CENTER>").append(start).append(value).append(end).append("</TD>\n").toString());
  }

  /**
   * Variant with a column span and the same bolding rule.
   */
  private String createCellCenterHtml(int j, String value, int colspan) {
    String start;
    String end;
    if (j == 1) {
      start = "<STRONG>";
      end   = "</STRONG>";
    } else {
      start = "";
      end   = "";
      }
    return (new StringBuffer("<TD ALIGN=CENTER COLSPAN=").append(colspan).append(">").append(start).append(value).append(end).append("</TD>\n").toString());
  }

  /**
   * Right-aligned counterpart used for numeric cells; same bolding rule.
   */
  private String createCellRightHtml(int j, String value) {
    String start;
    String end;
    if (j == 1) {
      start = "<STRONG>";
      end   = "</STRONG>";
    } else {
      start = "";
      end   = "";
    }
    return (new StringBuffer("<TD ALIGN=RIGHT>").append(start).append(value).append(end).append("</TD>\n").toString());
  }

  /**
   * Right-aligned variant with a column span; HTML_detail uses it for the two-column rate cells.
   */
  private String createCellRightHtml(int j, String value, int colspan) {
    String start;
    String end;
    if (j == 1) {
      start = "<STRONG>";
      end   = "</STRONG>";
    } else {
      start = "";
      end   = "";
    }
    return (new StringBuffer("<TD ALIGN=RIGHT COLSPAN=").append(colspan).append(">").append(start).append(value).append(end).append("</TD>\n").toString());
  }

  /**
   * Builds one table per load, 80 then 100 then 120, each anchored as load plus its percentage for
   * the jump bar. Each table stacks blocks under their own header rows: attempted and actual users
   * and rates, per-command attempts and passes, the four pass/fail rows, counters, times and
   * sizes.
   */
  private String HTML_detail() {
    int    i;
    String retval = "<!-- Detailed results tables -->\n";       
    String functionCount;
    String passCount;
    String totalTime, totalSize;
    double avgTime, avgSize;
    double percentPass;
    String loadPercentage;

    for (int j = 0; j < 3; j++) {
      // Reset for each table so it starts at column zero whatever the previous table left.
      indentLevel = 0;
      loadPercentage = Integer.toString(j * 20 + 80);
      retval = new StringBuffer(retval).append("<A NAME=\"load").append(loadPercentage).append("\">\n").toString();
      retval = new StringBuffer(retval).append("<TABLE BORDER=1 CELLSPACING=0 CELLPADDING=0 WIDTH=100% ALIGN=LEFT>\n").toString();
      indentLevel++;
      retval = new StringBuffer(retval).append(formatLine("<TR VALIGN=BOTTOM>\n")).toString();
      indentLevel++;
      retval = new StringBuffer(retval).append(formatLine(new StringBuffer("<TH COLSPAN=7><BR>Detailed Results -- ").append(loadPercentage).append("% Load</TH>\n").toString())).toString();
      indentLevel--;
      retval = new StringBuffer(retval).append(formatLine("</TR>\n")).toString();
      retval = new StringBuffer(retval).append(formatLine("<TR VALIGN=BOTTOM>\n")).toString();
      indentLevel++;
      retval = new StringBuffer(retval).append(formatLine("<TH>Load</TH>\n")).toString();
      retval = new StringBuffer(retval).append(formatLine("<TH><BR>User Count</TH>\n")).toString();
      retval = new StringBuffer(retval).append(formatLine("<TH COLSPAN=2>Message Rate<BR>(msg/min)</TH>\n")).toString();
      retval = new StringBuffer(retval).append(formatLine("</TR>\n")).toString();
      retval = new StringBuffer(retval).append(formatLine("<TR>\n")).toString();
      retval = new StringBuffer(retval).append(formatLine("<TD>Attempted</TD>\n")).toString();
      // Attempted values come from the user range; the rate cell spans the two columns of its
      // header.
      retval = new StringBuffer(retval).append(formatLine(createCellRightHtml(j, 
									      getAttemptedUserCount(j)))).toString();
      retval = new StringBuffer(retval).append(formatLine(createCellRightHtml(j, 
									      getAttemptedMessageRate(j), 2))).toString();
      retval = new StringBuffer(retval).append(formatLine("</TR>\n")).toString();
      retval = new StringBuffer(retval).append(formatLine("<TR>\n")).toString();
      retval = new StringBuffer(retval).append(formatLine("<TD>Actual</TD>\n")).toString();
      // Actual values come from the measured counts and RUN_SECONDS.
      retval = new StringBuffer(retval).append(formatLine(createCellRightHtml(j, getActualUserCount(j)))).toString();
      retval = new StringBuffer(retval).append(formatLine(createCellRightHtml(j, getFormattedInteger(getActualMessageRate(j)), 2))).toString();
      indentLevel--;
      retval = new StringBuffer(retval).append(formatLine("</TR>\n")).toString();
      retval = new StringBuffer(retval).append(formatLine("<TR VALIGN=BOTTOM>\n")).toString();
      indentLevel++;
      retval = new StringBuffer(retval).append(formatLine("<TH><BR>Function</TH>\n")).toString();
      retval = new StringBuffer(retval).append(formatLine("<TH><BR>Attempts</TH>\n")).toString();
      retval = new StringBuffer(retval).append(formatLine("<TH># Pass<BR>QoS</TH>\n")).toString();
      retval = new StringBuffer(retval).append(formatLine("<TH>% Pass<BR>QoS</TH>\n")).toString();
      indentLevel--;
      retval = new StringBuffer(retval).append(formatLine("</TR>\n")).toString();

      for (i = 0; i < detailedFunctionList.length; i++) {
	functionCount = getCountFromDetailedFunctionList(i, j);
	totalTime = getTotalFromDetailedFunctionList(i, j);
	avgTime = parseDouble(totalTime)/parseDouble(functionCount);
	passCount = getPassFromDetailedFunctionList(i, j);
	// Counts and passes come back as grouped integer text or "-", and parseDouble turns "-" into
	// 0, so a missing count gives 0/0 = NaN and the cell shows "-". Example: 2,000 attempts with
	// 1,990 passes show 99.50%.
	percentPass = ((parseDouble(passCount) / parseDouble(functionCount)) * 100);          
	retval = new StringBuffer(retval).append(formatLine("<TR>\n")).toString();
	indentLevel++;
	retval = new StringBuffer(retval).append(formatLine(new StringBuffer("<TD>").append(detailedFunctionList[i]).append("</TD>\n").toString())).toString();
	retval = new StringBuffer(retval).append(formatLine(createCellRightHtml(j, functionCount))).toString();
	retval = new StringBuffer(retval).append(formatLine(createCellRightHtml(j, passCount))).toString();
	retval = new StringBuffer(retval).append(formatLine(createCellRightHtml(j, getFormattedPercentage(percentPass)))).toString();
	indentLevel--;
	retval = new StringBuffer(retval).append(formatLine("</TR>\n")).toString();
      }
      
      // Adds the Delivery Time, SMTP Data, POP Retrieve and remote delivery rows with the same
      // three columns.
      retval = new StringBuffer(retval).append(HTML_forPassFailFunctions(j)).toString();

      /* row for counters */

      retval = new StringBuffer(retval).append(formatLine("<TR VALIGN=BOTTOM>\n")).toString();
      indentLevel++;
      retval = new StringBuffer(retval).append(formatLine("<TH><BR>Counters</TH>\n")).toString();
      retval = new StringBuffer(retval).append(formatLine("<TH><BR>Value</TH>\n")).toString();
      indentLevel--;
      retval = new StringBuffer(retval).append(formatLine("</TR>\n")).toString();
      for (i = 0; i < detailedCountsList.length; i++) {
	retval = new StringBuffer(retval).append(formatLine("<TR>\n")).toString();
	indentLevel++;
	retval = new StringBuffer(retval).append(formatLine(new StringBuffer("<TD>").append(detailedCountsList[i]).append("</TD>\n").toString())).toString();
	retval = new StringBuffer(retval).append(formatLine(createCellRightHtml(j, getCountFromDetailedCountsList(i, j)))).toString();
	indentLevel--;
	retval = new StringBuffer(retval).append(formatLine("</TR>\n")).toString();
      }
	  
      /* rows for minimum, maximum and average times */

      retval = new StringBuffer(retval).append(formatLine("<TR VALIGN=BOTTOM>\n")).toString();
      indentLevel++;
      retval = new StringBuffer(retval).append(formatLine("<TH><BR>Function</TH>\n")).toString();
      retval = new StringBuffer(retval).append(formatLine("<TH>Minimum Time<BR>(millisec)</TH>\n")).toString();
      retval = new StringBuffer(retval).append(formatLine("<TH>Maximum Time<BR>(millisec)</TH>\n")).toString();
      retval = new StringBuffer(retval).append(formatLine("<TH>Average Time<BR>(millisec)</TH>\n")).toString();
      indentLevel--;
      retval = new StringBuffer(retval).append(formatLine("</TR>\n")).toString();

      for (i = 0; i < detailedFunctionList.length; i++) {
	functionCount = getCountFromDetailedFunctionList(i, j);
	totalTime = getTotalFromDetailedFunctionList(i, j);
	// The average is TOTAL over COUNT to two decimals; both missing give NaN, shown as "-".
	// Example: 45,000 ms over 300 calls shows 150.00.
	avgTime = parseDouble(totalTime)/parseDouble(functionCount);
	retval = new StringBuffer(retval).append(formatLine("<TR>\n")).toString();
	indentLevel++;
	retval = new StringBuffer(retval).append(formatLine(new StringBuffer("<TD>").append(detailedFunctionList[i]).append("</TD>\n").toString())).toString();
	retval = new StringBuffer(retval).append(formatLine(createCellRightHtml(j, getMinFromDetailedFunctionList(i, j)))).toString();
	retval = new StringBuffer(retval).append(formatLine(createCellRightHtml(j, getMaxFromDetailedFunctionList(i, j)))).toString();
	retval = new StringBuffer(retval).append(formatLine(createCellRightHtml(j, getFormattedDouble(avgTime)))).toString();
	indentLevel--;
	retval = new StringBuffer(retval).append(formatLine("</TR>\n")).toString();
      }

      /* rows for minimum, maximum and average sizes */            
      
      retval = new StringBuffer(retval).append(formatLine("<TR VALIGN=BOTTOM>\n")).toString();
      indentLevel++;
      retval = new StringBuffer(retval).append(formatLine("<TH>Function</TH>\n")).toString();
      retval = new StringBuffer(retval).append(formatLine("<TH>Minimum Size<BR>(KB)</TH>\n")).toString();
      retval = new StringBuffer(retval).append(formatLine("<TH>Maximum Size<BR>(KB)</TH>\n")).toString();
      retval = new StringBuffer(retval).append(formatLine("<TH>Average Size<BR>(KB)</TH>\n")).toString();
      indentLevel--;
      retval = new StringBuffer(retval).append(formatLine("</TR>\n")).toString();
	
      for (i = 0; i < sizeFunctionList.length; i++) {
	functionCount = getCountFromSizeFunctionList(i, j);
	totalSize = getTotalFromSizeFunctionList(i, j);
	// Example: 5,000 KB over 400 messages gives 12.50.
	avgSize = parseDouble(totalSize)/parseDouble(functionCount);
	retval = new StringBuffer(retval).append(formatLine("<TR>\n")).toString();
	indentLevel++;
	retval = new StringBuffer(retval).append(formatLine(new StringBuffer("<TD>").append(sizeFunctionList[i]).append("</TD>\n").toString())).toString();
	retval = new StringBuffer(retval).append(formatLine(createCellRightHtml(j, getMinFromSizeFunctionList(i, j)))).toString();
	retval = new StringBuffer(retval).append(formatLine(createCellRightHtml(j, getMaxFromSizeFunctionList(i, j)))).toString();
	retval = new StringBuffer(retval).append(formatLine(createCellRightHtml(j, getFormattedDouble(avgSize)))).toString(); 
	indentLevel--;
	retval = new StringBuffer(retval).append(formatLine("</TR>\n")).toString();
      }
      indentLevel--;
      retval = new StringBuffer(retval).append(formatLine("</TABLE>\n")).toString();
      retval = new StringBuffer(retval).append(formatLine("<BR CLEAR=ALL>\n")).toString(); 
    }
    return retval;
  }

  /**
   * The parameter is the load index from HTML_detail (0, 1 or 2), used both in keys and for
   * bolding. Every count is read with getCountOrZero, so a missing counter shows as 0, and a zero
   * total makes the percentage 0/0 = NaN, shown as "-".
   */
  private String HTML_forPassFailFunctions(int loadPercentage) {
    /* Rows for delivery time, SMTP data and POP retrieve response
     * times and remote message delivery, with the percentage computed
     * from the pass and total counts.
     */
    double pass = getCountOrZero("Delivery Time Pass", loadPercentage);
    double fail = getCountOrZero("Delivery Time Fail", loadPercentage);
    // Delivery Time has no total counter; the total is pass plus fail. Example: 950 passes and 50
    // fails show 1,000, 950 and 95.00%.
    double total = pass + fail;
    double percentPass = (pass / total) * 100.00;

    String retval = formatLine("<TR>\n");
    indentLevel++;
    retval = new StringBuffer(retval).append(formatLine("<TD>Delivery Time</TD>\n")).toString();
    retval = new StringBuffer(retval).append(formatLine(createCellRightHtml(loadPercentage, 
									    getFormattedInteger(total)))).toString(); 
    retval = new StringBuffer(retval).append(formatLine(createCellRightHtml(loadPercentage, 
									    getFormattedInteger(pass)))).toString();
    retval = new StringBuffer(retval).append(formatLine(createCellRightHtml(loadPercentage, 
									    getFormattedPercentage(percentPass)))).toString();
    indentLevel--;
    retval = new StringBuffer(retval).append(formatLine("</TR>\n")).toString();        

    /* Now do the SMTP DATA Pass/Count check */
    pass = getCountOrZero("SMTP Data Pass", loadPercentage);
    // Here the total is the command count itself, so commands without a pass are only implied.
    total = getCountOrZero("SMTP Data", loadPercentage);
    percentPass = (pass / total) * 100.00;
    
    retval = new StringBuffer(retval).append(formatLine("<TR>\n")).toString();
    indentLevel++;
    retval = new StringBuffer(retval).append(formatLine("<TD>SMTP Data Response Time</TD>\n")).toString();
    retval = new StringBuffer(retval).append(formatLine(createCellRightHtml(loadPercentage, 
									    getFormattedInteger(total)))).toString();
    retval = new StringBuffer(retval).append(formatLine(createCellRightHtml(loadPercentage, 
									    getFormattedInteger(pass)))).toString();
    retval = new StringBuffer(retval).append(formatLine(createCellRightHtml(loadPercentage, 
									    getFormattedPercentage(percentPass)))).toString();
    indentLevel--;
    retval = new StringBuffer(retval).append(formatLine("</TR>\n")).toString(); 

    /* Pop Retrieve Response Time count */
    pass = getCountOrZero("POP Retrieve Pass", loadPercentage);
    total = getCountOrZero("POP Retrieve", loadPercentage);
    percentPass = (pass / total) * 100.00;
    
    retval = new StringBuffer(retval).append(formatLine("<TR>\n")).toString();
    indentLevel++;
    retval = new StringBuffer(retval).append(formatLine("<TD>POP Retrieve Response Time</TD>\n")).toString();
    retval = new StringBuffer(retval).append(formatLine(createCellRightHtml(loadPercentage, 
									    getFormattedInteger(total)))).toString();
    retval = new StringBuffer(retval).append(formatLine(createCellRightHtml(loadPercentage, 
									    getFormattedInteger(pass)))).toString();
    retval = new StringBuffer(retval).append(formatLine(createCellRightHtml(loadPercentage, 
									    getFormattedPercentage(percentPass)))).toString();
    indentLevel--;
    retval = new StringBuffer(retval).append(formatLine("</TR>\n")).toString();  

    /* Remote User Delivery Count */
    pass = getCountOrZero("SINK Rcpt", loadPercentage);
    // Sink receipts over messages sent to remote; more receipts than sends show over 100%.
    total = getCountOrZero("SMTP To Remote", loadPercentage);
    percentPass = (pass / total) * 100.00;
    
    retval = new StringBuffer(retval).append(formatLine("<TR>\n")).toString();
    indentLevel++;
    retval = new StringBuffer(retval).append(formatLine("<TD>Remote Message Delivery</TD>\n")).toString();
    retval = new StringBuffer(retval).append(formatLine(createCellRightHtml(loadPercentage, 
									    getFormattedInteger(total)))).toString();
    retval = new StringBuffer(retval).append(formatLine(createCellRightHtml(loadPercentage, 
									    getFormattedInteger(pass)))).toString();
    retval = new StringBuffer(retval).append(formatLine(createCellRightHtml(loadPercentage, 
									    getFormattedPercentage(percentPass)))).toString();
    indentLevel--;
    retval = new StringBuffer(retval).append(formatLine("</TR>\n")).toString();              
    
    return retval;
  }

  /**
   * Closes the document that HTML_header opened, after the embedded raw data, so it must be
   * written last. The run line appears only when TEST_RUN_AT exists; the generation time comes
   * from the local clock in Date's default text form.
   */
  private String HTML_footer() {
    String retval = "<DIV ALIGN=LEFT>\n<HR NOSHADE>\nFor questions about this result, please contact the tester.<BR>\n";
    retval = new StringBuffer(retval).append("Copyright &copy; 1999-2001 Standard Performance Evaluation Corporation<BR>\n").toString();

    String testRunAt = getValue("TEST_RUN_AT");
    if (testRunAt != null) {
      retval = new StringBuffer(retval).append("Benchmark run on ").append(testRunAt).append(" by ").append(getValue("TEST_RUN_WITH")).append("<BR>\n").toString();
    }

    retval = new StringBuffer(retval).append("Report generated on ").append((new Date()).toString()).append(" by ").append(CalcResultVersion).append("</DIV>\n").toString();
    retval = new StringBuffer(retval).append(embedEncodedFile()).toString();
    retval = new StringBuffer(retval).append("</BODY>\n</HTML>\n").toString();
    return retval;
  }

  /**
   * Copies every line after the first line whose leading 16 characters match those of
   * ResultRawReporter.getFileTail(); the marker line and everything before it are left out.
   * regionMatches returns false when either string is shorter than 16 characters, so short lines
   * never match. An IOException is printed to standard error and the comment block is still
   * closed, possibly empty.
   */
  private String embedEncodedFile() {
    StringBuffer retval = new StringBuffer("<!-- BEGIN SPEC encoded specmail.raw\n");

    try {
      String endOfFileMarker = ResultRawReporter.getFileTail();

      BufferedReader inBuffer = new BufferedReader(new FileReader(rawFileName));
      boolean encodedText = false;      
      String s;
      // Once the marker is seen the flag stays set, so a later line that also matches is copied
      // like any other.
      while ( (s = inBuffer.readLine()) != null) {
	if (encodedText) {
	  retval.append(new StringBuffer(s).append("\n").toString());
	  continue;
	}
	
	if (s.regionMatches(0,endOfFileMarker,0,16)) {       
	  encodedText = true;
	}                    
      }
      inBuffer.close();
    } catch (IOException ioe) {
	System.err.println(new StringBuffer("IOException: ").append(ioe.getLocalizedMessage()).toString());      
    }     

    retval.append("END SPEC encoded specmail.raw -->\n");
    return retval.toString();
  }


  /**
   * Writes the report beside the raw file: a trailing .raw or .sub is replaced by .html, so
   * results/run1.raw becomes results/run1.html, and any other name writes output.html in the
   * working directory, overwriting an existing file.
   */
  public File formatHTML(boolean includeDetails) {
    File htmlFile = null;
    String tmp = "output";
    if (rawFileName.endsWith(".raw")) {
      // lastIndexOf finds the suffix that endsWith just matched, so only that trailing extension
      // is cut.
      tmp = rawFileName.substring(0, rawFileName.lastIndexOf(".raw"));
    } else if (rawFileName.endsWith(".sub")) {
      tmp = rawFileName.substring(0, rawFileName.lastIndexOf(".sub"));
    }
    htmlFile = new File(new StringBuffer(tmp).append(".html").toString()); 
    
    BufferedWriter out;
    try {
      out = new BufferedWriter(new FileWriter(htmlFile));
    } catch (Exception e) {
      System.err.println("Error: There was a problem reading the raw file:");
      e.printStackTrace();
      return null;
    }

    // Non-compliant results never get the detail tables or their jump links, whatever the caller
    // asked for.
    if (isNonCompliant()) {
      includeDetails = false;
    }

    try {
      // Sections are written in page order; the header comes first and the footer last because
      // they open and close the document.
      out.write(HTML_header());
      out.write(HTML_titlebar());
      out.write(HTML_resultbar());
      out.write(HTML_dates());
      out.write(HTML_explanation());
      out.write(HTML_jumpbar(includeDetails));
      out.write(HTML_summary());
      out.write(HTML_hwdesc());
      if (includeDetails) {
	out.write(HTML_detail());
      }
      out.write(HTML_notes());
      out.write(HTML_footer());
      out.flush();
      out.close();
    } catch (Exception e) {
      System.err.println("Error: There was a problem writing the HTML file:");
      e.printStackTrace();
      // The close is still attempted so the file handle is released; a failure to close is
      // ignored.
      try { out.close(); } catch (IOException ioe) { }
      return null;
    }
    // A failure to open or to write the file returns null.
    return htmlFile;
  }
}
