/*
 * Loads a mail benchmark's settings from one or more free-form text files into an uppercase-keyed
 * Hashtable, then derives the numeric tables the load generator uses: message size, recipient
 * count, mailbox size and modem rate distributions, plus client, sink and domain lists. readFile
 * tokenizes each file and feeds key/value pairs to setConfigValue, which stores plain keys as
 * Strings and bracketed keys such as NAME[1][2] as nested Vectors. computeDerived must run after
 * all files are read, because it parses those raw strings into the arrays the getters return.
 * Workload tuples are kept separately in a fixed array filled by addWorkLoad and filtered by host
 * or test name. Conflicting or invalid settings are recorded through error() rather than stopping
 * the run, while missing required or malformed numeric values end the process.
 */
package org.dordetix.specmail;

import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Serializable;
import java.io.StreamTokenizer;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * The Configuration class stores values read from the configuration files.
 * There are accessor methods which take strings and return table values.
 *
 */

public class Configuration extends Version implements Serializable{

	private static final String TRACE_EVENTS = "TRACE_EVENTS";
  private static final String TRACE_MISC = "TRACE_MISC";
  private static final String TRACE_MDIM_KEYS = "TRACE_MDIM_KEYS";
	private static final String TRACE_CLIENT_MSGS = "TRACE_CLIENT_MSGS";
	private static final String TRACE_SETMSGSIZES = "TRACE_SETMSGSIZES";
	private static final String TRACE_SETMBOXSIZES = "TRACE_SETMBOXSIZES";
	private static final String TRACE_CONFIGREAD = "TRACE_CONFIGREAD";
	private static final String TRACE_READFROM = "TRACE_READFROM";
	private static final String TRACE_MODEM_RATES = "TRACE_MODEM_RATES";
	private static final String TRACE_WORKLOAD = "TRACE_WORKLOAD";
	static final int LOCAL = 0, REMOTE = 1;
	static final int POP3 = 0;
	/**
	 * Capacity used by newWorkLoad() and clearWorkLoad(); addWorkLoad writes into a plain array,
	 * so adding more tuples than this capacity throws ArrayIndexOutOfBoundsException.
	 */
	static final int MAXWORKLOAD = 100; // Default number of workload tuples

	// stores the configuration values
  private Hashtable config;
	protected String[] encodedRCFile;
	private String fixedFileName;

  boolean samePassword = false; // True if username should be same as password
	private String[] clients = new String[0];    // The client list
	private String[] sinks = new String[0];    // The sink server list
	private String[] remoteDomains = new String[0];
	/**
	 * Parallel with recipientCount: recipientPercent[i] is the percentage of messages sent to
	 * recipientCount[i] recipients. setRecipients replaces both arrays together.
	 */
	double[] recipientPercent = new double[0]; // % to use each recpt number
	int[] recipientCount = new int[0]; // Recipient count to use
	/**
	 * Parallel with sizeCount, filled by setMsgSizes from MSG_SIZE_DISTRIBUTION pairs.
	 */
	double[] sizePercent = new double[0];	// % to use each msg size
	int[] sizeCount = new int[0]; // Message size
	/**
	 * Indexed by mailbox size in messages (0 to 49); values are on a 0 to 100 scale and sum to 100
	 * after setMboxSizes normalizes them.
	 */
	double[] mboxPercent = new double[0]; // % to receive 0mail, 1mail, 2mail, etc.
	/**
	 * Parallel with modemDataRate; a rate of 0 stands for an ETHERNET entry in
	 * DATA_RATE_DISTRIBUTION.
	 */
	double[] ratePercent = new double[0]; // How much of each data rate
	int[] modemDataRate = new int[0]; // Data rates
	/**
	 * Smallest nonzero rate in modemDataRate, or 0 when every entry is 0; computed at the end of
	 * setModemRates.
	 */
	int slowestModemRate;	// The slowest modem rate
	/**
	 * Only slots 0 to tupleIndex-1 hold data; the rest stay null until added.
	 */
	WorkLoadTuple[] tuple = new WorkLoadTuple[MAXWORKLOAD];
	/**
	 * Number of tuples added so far and also the next free slot in tuple.
	 */
	int tupleIndex;
	/**
	 * Stays null until setLoadFactors runs, which computeDerived always does.
	 */
	int[] loadFactors;

	boolean traceEvents = false;
	/**
	 * Mean mailbox size of the repeat-pull pool, set as a side effect of setMboxSizes.
	 */
	double popRetryMboxSize;
	/**
	 * Count of errors reported so far; also the index used for the next ERRORS[n] key.
	 */
	int nextError;

	/**
 	* Creates a new Configuration object.
 	*/
	private Configuration() {
  	// Private, so instances come only from readFrom, which always runs computeDerived, or from the
  	// copy constructor.
  	config = new Hashtable();
		encodedRCFile = new String[] { "" };
	}

  /**
   * Arrays are cloned, so replacing their contents in one copy does not affect the other, but the
   * WorkLoadTuple objects themselves are shared. loadFactors is cloned without a null check, so
   * the source must already have been through computeDerived.
   */
  public Configuration(Configuration c)
  {
    this.disconnectPercent = c.disconnectPercent;
    this.encodedRCFile = (c.encodedRCFile == null)? null : c.encodedRCFile.clone();
    this.samePassword = c.samePassword;
    this.clients = c.clients.clone();
    this.sinks = c.sinks.clone();
    this.remoteDomains = c.remoteDomains.clone();
    this.recipientPercent = c.recipientPercent.clone();
    this.recipientCount = c.recipientCount.clone();
    this.sizePercent = c.sizePercent.clone();
    this.sizeCount = c.sizeCount.clone();
    this.mboxPercent = c.mboxPercent.clone();
    this.ratePercent = c.ratePercent.clone();
    this.modemDataRate = c.modemDataRate.clone();
    this.slowestModemRate = c.slowestModemRate;
    this.tuple = c.tuple.clone();
    this.tupleIndex = c.tupleIndex;
    this.loadFactors = c.loadFactors.clone();
    // Hashtable.clone is shallow: the nested Vectors behind bracketed keys are shared between both
    // copies, so editing one edits the other.
    this.config = (Hashtable)c.config.clone();
    this.traceEvents = c.traceEvents;
    this.popRetryMboxSize = c.popRetryMboxSize;
    this.nextError = c.nextError;
  }

	/**
 	* Get the actual internal hash table which stores the
 	* configuration options.
 	*
 	* @return The configuration hash table
 	*/
	public Hashtable getConfig() {
  	// Returns the live table; writes made through it skip both the uppercasing and the duplicate
  	// check done by setValue.
  	return config;
	}

	/**
	 * Splits on '[' and ']' and uppercases each part, so "Errors[2][0]" becomes ["ERRORS", "2",
	 * "0"]; adjacent brackets produce no empty parts.
	 */
	private static Vector mungeConfigEntry(String orig) {
		Vector retval = new Vector(4, 1);
		StringTokenizer toke = new StringTokenizer(orig, "[]");
		while (toke.hasMoreTokens()) {
			retval.addElement(toke.nextToken().toUpperCase());
		}
		return retval;
	}

	/**
 	* Sets a configuration value.
 	* Note that ALL configuration values are stored 
	* in uppercase.
 	*
 	* @param key Configuration variable name.
 	* @param value The new value to use.
 	*/
	public void setValue(String key, String value) {
		// The lookup goes through getValue, so a bracketed key is compared against the value found
		// by walking its nested Vectors. A differing old value is only reported through error();
		// the new value still replaces it on the next line.
		String oldValue = getValue(key);
		
		if ((oldValue != null) && !value.equals(oldValue))
  		error("You changed the value of (or provided multiple values for) the configuration " +
    		    "variable " + key);

		config.put(key.toUpperCase(), value);
	}

	/**
	* Changes a configuration value.
	* This is only intended to be used to change an already
	* existing value. Generally, setValue should be called.
	* This routine does not check for existing values, so an
	* error -DOES NOT- get generated
	*/
	public void changeValue(String key, String value) {
		// Same store as setValue without the comparison, used for values that are expected to be
		// overwritten, such as INVALID_REASON.
		config.put(key.toUpperCase(), value);
	}

  /**
   * The first call prints a banner and saves its message as INVALID_REASON, marking the run as not
   * valid; every call prints a warning and saves the message. The process is never stopped here.
   */
  public void error(String message) {
    if (nextError == 0) {
      System.err.println("*************************************************************************");
      changeValue("INVALID_REASON", message);
    }
    System.err.println("Warning: " + message);
    if (nextError == 0)
      System.err.println("Warning: ... therefore this is not a valid SPEC run! ********************");
    // Stored under the literal flat key "ERRORS[n]" through changeValue, not as a nested Vector.
    changeValue("ERRORS[" + nextError + "]", message);
    nextError++;
  }

	/**
 	* Get the configuration value associated with the specified key.
	* The key is converted to uppercase before the lookup.
 	*
 	* @param entry Configuration variable name
 	* @return The value associated with the key, or null if no strings have
 	* 	yet been associated with the key.
 	*/
	public String getValue(String entry) {
	

		// Bracketed entries are split so each index can walk one level of nested Vectors; a plain
		// name yields one part.
		Vector key = mungeConfigEntry(entry.toUpperCase());

		// An entry made only of brackets, such as "[]", yields no parts and therefore no value.
		if (key.size() < 1) return null;
		if (key.size() == 1) {
			return (String)config.get(entry.toUpperCase());
		}
		else {
			String keyname = (String)key.firstElement();
			key.removeElementAt(0);
			// The base name must map to a Vector, as built by setConfigValue; a String stored
			// under the same name gives null here.
			Object tmp = getObject(keyname.toUpperCase());
			if ((tmp != null) &&
 			  (tmp.getClass().getName().equals("java.util.Vector"))) {
				Vector v = (Vector)tmp;
				Enumeration indices = key.elements();
				int idx = 0;
				String idxString = new String("");
				boolean trace = getTraceValue(Configuration.TRACE_MDIM_KEYS);
				// Each index selects one element and descends. For "A[1][2]" the walk reads
				// A.elementAt(1), then elementAt(2) of that Vector.
				while (indices.hasMoreElements()) {
					try {
						idxString = (String)indices.nextElement();
						idx = Integer.parseInt(idxString, 10);
					}
					catch (NumberFormatException e) {
						System.err.println("Error: \"" + idxString + "\" " +
							"(used as configuration element index) is not an integer");
						e.printStackTrace();
						// A non-numeric index ends the whole process with status 1 rather than
						// returning null.
						System.exit(1);
					}
					if (trace) println("Looking at v[" + idx + "]");
					try {
						// An index past the end counts as absent and leads to a null return
						// instead of an exception.
						tmp = v.elementAt(idx);
					}
					catch (ArrayIndexOutOfBoundsException e) {
						tmp = null;
					}
					if (tmp == null) return null;
					else if (tmp.getClass().getName().equals("java.util.Vector")) {
						v = (Vector)tmp;
						continue;
					}	
					else if (tmp.getClass().getName().equals("java.lang.String")) {
						// A String is returned as soon as one is reached, even if more indices
						// remain unread.
						return (String)tmp;
					}	
				}		
				// Reached when the last index points at another Vector rather than at a String.
				return null;
			}
			else return null;
		}
	}

	/**
 	* Get the boolean trace value of the specified configuration entry.
 	*
	* @param entry The name of the trace element.
 	* @return True if the entry isn't 0 and isn't empty, false otherwise.
 	*/
  public boolean getTraceValue(String entry) {
  	// Any value other than missing, empty or "0" counts as on, so the text "false" also enables
  	// tracing.
  	String str = getValue(entry.toUpperCase());
    if ((str == null) ||
       (str.length() == 0) || (str.equals("0"))) {
      return false;
    }
    else
      return true;
  }

	/**
 	* Get the integer value of a specified configuration entry.
 	*
	* @param entry The name of the entry.
 	* @return The integer value.
 	*/
  public int getIntValue(String entry) {
		// Required settings: a missing key ends the process with status 1, and a non-integer value
		// throws NumberFormatException from parseInt.
		entry = entry.toUpperCase();
  	String str = getValue(entry);
		if (str == null) {
			System.err.println("Error: missing configuration " +
				"variable " + entry);
			System.exit(1);
		}
    return Integer.parseInt(str);
  }

  public double getDoubleValue(String entry)
  {
  	entry = entry.toUpperCase();
    String str = getValue(entry);
    if (str == null) {
      System.err.println("Error: missing configuration " +
        "variable " + entry);
      System.exit(1);
    }
    // Same missing-key rule as getIntValue; a malformed number throws NumberFormatException from
    // Double.valueOf.
    return Double.valueOf(str).doubleValue();
  }

	/**
 	* Sets a value for the given key.  The configuration
	* hash table is used and all entries are converted to
	* uppercase.
 	*
 	* @param entry Configuration name
 	* @param value Configuration value
 	*/
	public void setObject(String entry, Object value) {
		// Stores any object without the duplicate check; setConfigValue uses it to put a fresh
		// Vector under a bracketed key's base name.
		config.put(entry.toUpperCase(), value);
	}
	
	/**
 	* Returns a value associated with entry from the
	* configuration hash table.
 	*
 	* @param entry Configuration name
 	* @return Value item, or null if there is no entry.
 	*/
	public Object getObject(String entry) {
		return config.get(entry.toUpperCase());
	}

	/**
	 * Builds nested Vectors for a munged key. For ["A","1","2"] and "v": A is missing, so a size-1
	 * Vector is stored under A; index 1 grows it to size 2 and puts a new Vector in slot 1; index
	 * 2 grows that one to size 3 and stores "v" in slot 2, then returns.
	 */
	private static void setConfigValue(Configuration config, Vector key, 
		String value) {
			
		// An empty key is ignored silently.
		if (key.size() < 1) return;
		if (key.size() == 1) {
			config.setValue((String)key.firstElement(), value);
		}
		else {
			String keyname = (String)key.firstElement();
			key.removeElementAt(0);
			Object tmp = config.getObject(keyname);
			Vector v;
			// A missing entry, or one that currently holds a String, is replaced by a new one-slot
			// Vector, so an earlier plain value under the same name is discarded.
			if ((tmp == null) || !tmp.getClass().getName().equals("java.util.Vector")) {
				v = new Vector(1, 1);
				v.setSize(1);
				config.setObject(keyname, v);
			}
			else
				v = (Vector)tmp;
			Enumeration indices = key.elements();

			while (indices.hasMoreElements()) {
				// A non-integer index throws NumberFormatException out of readFile, unlike the
				// exit used in getValue.
				int idx = Integer.parseInt((String)indices.nextElement(), 10);
				boolean trace = config.getTraceValue(TRACE_MDIM_KEYS);
				if (trace) println("Working on index " + idx); 
				// The test uses capacity, not size, so an index below capacity but at or past size
				// falls to the else branch, where elementAt throws and is caught as a missing
				// element.
				if (v.capacity() <= idx) {
					v.ensureCapacity(idx + 1);
					v.setSize(idx + 1);
					if (trace)
						println("v's capacity is now " + v.capacity());
					// A null return means the value has been stored at the final index and the
					// walk is finished.
					v = setConfVecElement(indices, value, v, idx);
					if (v == null) return;
				}
				else {
					if (trace) println("Looking at v[" + idx + "]");
					try {
						tmp = v.elementAt(idx);
					}
					catch (ArrayIndexOutOfBoundsException e) {
						tmp = null;
					}
					// A missing element, or a String where a deeper level is needed, is replaced
					// through setConfVecElement; an existing Vector is simply descended into.
					if ((tmp == null) || (!tmp.getClass().getName().equals("java.util.Vector"))) {
						if (trace) println("Using preexisting vector"); 
						v = setConfVecElement(indices, value, v, idx); 
						if (v == null) return;
					}
					else 
						v = (Vector)tmp;
				}		
			}
		}
	}

	/*
 	* This routine performs the duties of setConfigValue().
 	* 
 	* @param indices The enumeration of indices.
 	* @param value The value to set when indices is exausted.
 	* @param current The current vector.
 	* @param idx The element of "current" which retrieved the next element of indices.
 	* @return Either null, if "current" was the last vector in indices, or the new vector
 	* 	which indexed at idx has been added to "current".
 	*/
	private static Vector setConfVecElement(Enumeration indices, String value,
 		Vector current, int idx) {
		
		// If more indices follow, slot idx gets a new one-slot Vector that the caller continues
		// into; otherwise the value itself goes into slot idx.
		if (indices.hasMoreElements()) {
			Vector newvec = new Vector(1, 1);
			newvec.ensureCapacity(1);
			newvec.setSize(1);
			current.ensureCapacity(idx + 1);
			// setSize is needed as well as ensureCapacity, because setElementAt only accepts
			// indices below size.
			if (current.size() <= idx) 
				current.setSize(idx + 1);
			current.setElementAt(newvec, idx);
			return newvec;
		}
		else {
			// This relies on the caller having already grown current past idx, which both call
			// sites in setConfigValue do.
			current.setElementAt(value, idx);
			return null;
		}
	}

	private String[] parseList(String s, String name)
	{
		// Splits on spaces, commas and newlines; an empty or blank string gives a zero-length
		// array.
		StringTokenizer tokens = new StringTokenizer(s, " ,\n", false);
		int count = 0;
		String[] result = new String[tokens.countTokens()];
		while(tokens.hasMoreTokens())
			result[count++] = tokens.nextToken();

		if(getTraceValue(TRACE_CLIENT_MSGS)) {
			for (int i=0; i < result.length; i++)
				println(name + ": " + result[i]);
		}
		
		return result;
	}

	public void setClients(String str) {
		clients = parseList(str, "Clients");
	}

	public void setSinks(String str) {
		sinks = parseList(str, "Sinks");
	}

	public void setRemoteDomains(String str) {
		remoteDomains = parseList(str, "RemoteDomains");
	}

	public String[] getClients() {
		return clients;
	}

	public String[] getSinks() {
		return sinks;
	}

	public String[] getRemoteDomains() {
		return remoteDomains;
	}

	/**
	 * Splits on spaces, '%', ';' and newlines and parses every token as an int, so "50% 50%" gives
	 * {50, 50}. A non-integer throws NumberFormatException; the result is always true.
	 */
	public boolean setLoadFactors(String str) {
		// TODO: Check to make sure there are N elements
		// where N == number of actual clients
		StringTokenizer tokens = new StringTokenizer(str, " %;\n", false);
		Vector lines = new Vector();		

		while (tokens.hasMoreTokens()) {
			String token = tokens.nextToken();
			lines.addElement(token);
		}

		String[] s = new String[lines.size()];
		lines.copyInto(s);

		loadFactors = new int[lines.size()];
		for (int i=0; i<loadFactors.length; i++) {
			loadFactors[i] = Integer.parseInt(s[i]);	
		}
		return true;
	}
	
	public int[] getLoadFactors() {
		return loadFactors;
	}

	/** 
 	*	Set the counts for the number of recipients per message
 	*/	
	private void setRecipients(String str) {
  	// Expects pairs such as "1,90%; 2,10%". The outer split on spaces, '%', ';' and newlines gives
  	// "1,90" and "2,10", each then split on the comma into a count and a percentage.
  	StringTokenizer tokens = new StringTokenizer(str, " %;\n", false);
		double percent_check=0.0;
		int count=0;
		// Both arrays are sized from the outer token count, so when parsing stops early the
		// unparsed tail stays 0 and is still copied into the result arrays.
		int[] tmpRecp = new int[tokens.countTokens()];
		double[] tmpPercent = new double[tokens.countTokens()];
		boolean trace = getTraceValue("TRACE_SETRECIP_MSGS");

		if (trace) println("setRecipient begins");

		while (tokens.hasMoreTokens()) {
  		String token = tokens.nextToken();
    	StringTokenizer subtokens = new StringTokenizer(token, ",\n", false);
      // A token without exactly two parts ends parsing; a space after the comma splits the pair
      // into separate outer tokens, so "1, 90" stops at "1,".
      if (subtokens.countTokens() == 2) {
				tmpRecp[count] = Integer.parseInt(subtokens.nextToken());
        tmpPercent[count] = Double.valueOf(subtokens.nextToken()).doubleValue();
				if (trace) println("Recpt\t" + tmpRecp[count] + "/" +
						tmpPercent[count] + "%");
				percent_check += tmpPercent[count];
      }
      else break;

			count++;
    }

		// The parsed percentages must total 100 within the relative tolerance of aboutEqual, or
		// the process exits with status 1.
		if (!aboutEqual(percent_check, 100.0)) {
			System.err.println("Error: MSG_RECP_DISTRIBUTION probabilities " +
					"add to " + percent_check + " instead of 100.0");
			System.exit(1);
		}

		recipientPercent = new double[tmpPercent.length];
		System.arraycopy(tmpPercent, 0, recipientPercent, 0,
			recipientPercent.length);

		recipientCount = new int[tmpRecp.length];
		System.arraycopy(tmpRecp, 0, recipientCount, 0,
			recipientCount.length);
  }

	public double[] getRecipientPercent() {
		return recipientPercent;
	}

	public int[] getRecipientCount() {
		return recipientCount;
	}

	/** 
 	*	Set the sizes and counts for the messages
 	*/	
	private void setMsgSizes(String str) {
  	// Same pair format and early-stop rules as setRecipients, with a message size in place of a
  	// recipient count.
  	StringTokenizer tokens = new StringTokenizer(str, " %;\n", false);
		double percent_check=0.0;
		int count=0;
		int[] tmpSize = new int[tokens.countTokens()];
		double[] tmpPercent = new double[tokens.countTokens()];
		boolean trace = getTraceValue(TRACE_SETMSGSIZES);

    while (tokens.hasMoreTokens()) {
    	String token = tokens.nextToken();
      StringTokenizer subtokens = new StringTokenizer(token, ",\n", false);
			if (trace) 
				println("Token: " + token);	
			if (trace) 
				println("# of subToken: " + subtokens.countTokens());	
      if (subtokens.countTokens() == 2) {
				tmpSize[count] = Integer.parseInt(subtokens.nextToken());
        tmpPercent[count] = Double.valueOf(subtokens.nextToken()).doubleValue();
				if (trace) println("Msg size\t" + tmpSize[count] + "/" +
						tmpPercent[count] + "%");
				percent_check += tmpPercent[count];
      }
      else break;

			count++;
    }

		if (!aboutEqual(percent_check, 100.0)) {
			System.err.println("Error: percentages for message sizes add up to " +
					percent_check + " instead of 100.00");
			System.exit(1);
		}
		sizePercent = new double[tmpPercent.length];
		System.arraycopy(tmpPercent, 0, sizePercent, 0, sizePercent.length);
		sizeCount = new int[tmpSize.length];
		System.arraycopy(tmpSize, 0, sizeCount, 0, sizeCount.length);
  }

	public double[] getSizePercent() {
		return sizePercent;
	}

	public int[] getSizeCount() {
		return sizeCount;
	}

	/*!
 	** Compute the distribution of mailbox sizes.
 	**
 	** popChecksPerDay = Number of POP3 pull operations per day.
 	** messagesPerDay = Number of messages delivered to a pool.
 	**
 	** The probability of a user having N message in his/her
 	** mailbox at pull time is given by Equation 1:
 	**
 	**							   X^N
 	**		P(N messages) =	 -----
 	**						 (1+X)^(N+1)
 	**
 	** where X is the average number of messages received per pull
 	** and is given by Equation 2:
 	**
 	**						X = (messages per day / pull per day)
 	*/

	private static double[] computeDistribution(double messagesPerDay, double popChecksPerDay) {
		//
		// Size of greatest mailbox to consider when computing distribution.
		//
		final int MAX_MBOX_SIZE = 50;

		//
		// Probability distribution
		//
		double p[] = new double[MAX_MBOX_SIZE];

		//
		// Compute the distribution of mail boxes.  The distribution is described by equation 1
		// (above), evaluated in closed form: each term is the previous one times X/(1+X).
		//
		p[0] = popChecksPerDay / (messagesPerDay + popChecksPerDay);
		// Each term is the previous one times X/(1+X), with X = messagesPerDay / popChecksPerDay
		// and p[0] = 1/(1+X). With 2 messages and 2 checks per day, X = 1 and p = 0.5, 0.25, 0.125
		// and so on. Only 50 terms are kept, so the sum is 1 minus (X/(1+X))^50, slightly under 1.
		for (int i=1; i<MAX_MBOX_SIZE; i++)
		{
			p[i] = p[i-1] * messagesPerDay / (messagesPerDay + popChecksPerDay);
		}

		// Probabilities are on a 0 to 1 scale here; setMboxSizes scales them by the pool
		// percentages.
		return(p);
	}

	/*!
 	** Auto generate the mailbox size distribution from the specified number
 	** of messages delivered to a pool.  The distribution is derived from the
 	** repeated pull operation parameter.
 	*/
	private void setMboxSizes()
	{
		//
		// When set, show extra trace when making this determination.
		//
		boolean debug = getTraceValue(TRACE_SETMBOXSIZES);
		
		//
		// The percentage objects are used to print the distribution.
		//
		NumberFormat percent = NumberFormat.getPercentInstance();
		// Three fractional digits keep the small tail probabilities visible in the trace output.
		percent.setMinimumFractionDigits(3);
		percent.setMaximumFractionDigits(3);

		//
		// Compute the average number of individual (people) recipients
		// per message
		//
		double recipentsPerMessage = 0.0;
		// Mean recipients per message. For counts {1, 2} at {90, 10} percent this gives 1*0.9 +
		// 2*0.1 = 1.1.
		for(int i=0; i<recipientPercent.length; i++)
		{
			recipentsPerMessage = recipentsPerMessage + (recipientCount[i] * recipientPercent[i] / 100.0);
		}
		if(debug)
		{
			println("TRACE_SETMBOXSIZES output begins");
			println("Recipients per messages averages " + recipentsPerMessage);
		}

		// These getDoubleValue calls end the process if any of the four settings is missing. This
		// step also depends on setRecipients having run first, because it reads recipientCount and
		// recipientPercent.
		double retryPoolPercent = getDoubleValue("POP_RETRY_BOXES_PERCENT");
		double randomPoolPercent = 100.0 - retryPoolPercent;

		double popChecksPerDay = getDoubleValue("POP_CHECKS_PER_DAY");
		double popRetriesPerDay = getDoubleValue("REPEATED_POP_CHECKS_PER_DAY");
		// Deliveries per day are messages sent times average recipients, since each recipient's
		// mailbox receives its own copy.
		double messagesPerDay = getDoubleValue("MSG_SENT_PER_DAY") * recipentsPerMessage;

			
		//
		// Compute the distribution of mailbox sizes for the non-repeat pull operations.
		// This is the simple case, one where there are no repeat pulls.
		//
		double randomPoolPopChecksPerDay = popChecksPerDay - popRetriesPerDay;
		// The non-retry pool gets its share of deliveries and only the checks that are not
		// repeats.
		double randomPoolMessagesPerDay = messagesPerDay * randomPoolPercent / 100.0;
		double[] randomPoolPopulation = computeDistribution(randomPoolMessagesPerDay, randomPoolPopChecksPerDay);
		if(debug)
		{
			println("popChecksPerDay=" + popChecksPerDay);
			println("popRetriesPerDay=" + popRetriesPerDay);
			println("messagesPerDay=" + messagesPerDay);
			println("randomPoolPopChecksPerDay=" + randomPoolPopChecksPerDay);
			println("randomPoolMessagesPerDay=" + randomPoolMessagesPerDay);
			println("Random pool mailbox distribution:");
			for(int i=0; i<randomPoolPopulation.length; i++)
			{
				// Stops the trace at the first term below 0.00001; the terms only shrink, so the
				// rest are smaller still.
				if(randomPoolPopulation[i] < 0.00001)
					break;
				println(" size " + i + ": " + percent.format(randomPoolPopulation[i]));
			}
		}

		if(debug)
		{
			double randomPoolMboxSize = 0.0;
			for(int i=0; i<randomPoolPopulation.length; i++)
			{
				randomPoolMboxSize += (i * randomPoolPopulation[i]);
			}
			println("Mean random pool mailbox size is: " + randomPoolMboxSize);
		}

		//
		// Compute the distribution of mailbox sizes for the repeat pull operations.
		// Since all pull operations are repeated, the pop check rate is the same as
		// the pop retry rate
		//
		double retryPoolPopChecksPerDay = popRetriesPerDay;
		// The retry pool's pulls are all repeat checks, so its rate is REPEATED_POP_CHECKS_PER_DAY
		// alone.
		double retryPoolMessagesPerDay = messagesPerDay * retryPoolPercent / 100.0;
		double[] retryPopulation = computeDistribution(retryPoolMessagesPerDay, retryPoolPopChecksPerDay);
		if(debug)
		{
			println("Retry pool mailbox distribution:");
			for(int i=0; i<retryPopulation.length; i++)
			{
				if(retryPopulation[i] < 0.00001)
					break;
				println(" size " + i + ": " + percent.format(retryPopulation[i]));
			}
		}

		//
		// Compute the average mailbox size for all pop retry operations.
		// A simple summation should suffice.
		//
		popRetryMboxSize = 0.0;
		// Mean retry-pool mailbox size, summing size times probability over the 50 truncated
		// terms.
		for(int i=0; i<retryPopulation.length; i++)
			popRetryMboxSize += (i * retryPopulation[i]);
		if(debug)
			println("Mean pop retry mailbox size is: " + popRetryMboxSize);

		//
		// Combine the two distributions based on the specified percentages
		//
		double[] population = new double[randomPoolPopulation.length];
		double percentCheck = 0.0;
		for(int i=0; i<population.length; i++)
		{
			// Weighting 0 to 1 probabilities by 0 to 100 pool percentages puts the result on a 0
			// to 100 scale. With a 10 percent retry pool, p = 0.9 * 100 * random + 0.1 * 100 *
			// retry.
			double pi = retryPoolPercent * retryPopulation[i] + ((100.0-retryPoolPercent) * randomPoolPopulation[i]);
			population[i] = pi;
			percentCheck += pi;
		}
		// The total is below 100 by the mass lost to truncation; a total outside 90 to 100 aborts
		// with an Error. The remainder up to 100 is then added to the largest size, slot 49.
		if(percentCheck > 100.0 || percentCheck < 90.0) throw new Error("Internal error! percentCheck=" + percentCheck);

		//
		// Normalize the composite distribution by adding the missing remainder
		// to the largest mailbox size.
		//
		population[population.length-1] += (100.0 - percentCheck);

		if(debug)
		{
			println("Composite mailbox distribution:");
			double size = 0.0;
			for(int i=0; i<population.length; i++)
			{
				// Divided by 100 because the formatter expects a 0 to 1 fraction.
				println(" size " + i + ": " + percent.format(population[i] / 100.0));
				size += (i * population[i] / 100.0);
			}
			println("Mean mailbox size is: " + size);
			println("TRACE_SETMBOXSIZES output ends");
		}

		// Replaces the earlier array outright; the getter hands out this same array.
		mboxPercent = population;

	}

	/**
	 * Relative comparison: the difference over the sum of magnitudes must be below 1e-7. For
	 * 99.99999 and 100 that is 1e-5 / 200, about 5e-8, so they count as equal. If both arguments
	 * are 0, the division yields NaN and the result is false.
	 */
	public static boolean aboutEqual(double x, double y) {
		double diff = Math.abs(x - y); 
		double scale = Math.abs(x) + Math.abs(y);
		return ((diff/scale) < 1.0e-7);
	}

	public double[] getMboxPercent() {
		return mboxPercent;
	}

	/**
	 * Pairs such as "SLOW,30%; ETHERNET,70%"; each name is resolved to a number through another
	 * configuration key, and the percentages must sum to 100.
	 */
	private void setModemRates(String str) {
  	StringTokenizer tokens = new StringTokenizer(str, " %;\n", false);
		double percent_check=0.0;
		int count=0;
		int[] tmpRate = new int[tokens.countTokens()];
		double[] tmpPercent = new double[tokens.countTokens()];
		boolean trace = getTraceValue(TRACE_MODEM_RATES);

    while (tokens.hasMoreTokens()) {
    	String token = tokens.nextToken();
      StringTokenizer subtokens = new StringTokenizer(token, " ,\n", false);
      if (subtokens.countTokens() == 2) {
				String token2 = subtokens.nextToken();
				// ETHERNET maps to 0; the other names read their rate through getIntValue, which
				// exits if that key is missing. An unknown name ends the process.
				if (token2.equals("ETHERNET")) tmpRate[count] = 0;
				else if (token2.equals("SLOW"))
					tmpRate[count] = getIntValue("SLOW_MODEM_DATA_RATE");
				else if (token2.equals("FAST"))
  				tmpRate[count] = getIntValue("FAST_MODEM_DATA_RATE");
				else if (token2.equals("CABLE"))
					tmpRate[count] = getIntValue("CABLE_MODEM_DATA_RATE");
				else {
					System.err.println("Error: Unknown data rate " +
						token2 + " in " + str);
					System.exit(1);
				}
				tmpPercent[count] = Double.valueOf(subtokens.nextToken()).doubleValue();
				if (trace) println("Modem Rate\t" + tmpRate[count] + "/" +
						tmpPercent[count] + "%");
				percent_check += tmpPercent[count];
      }
      else break;

			count++;
    }

		if (!aboutEqual(percent_check, 100.0)) {
			System.err.println("Error: Percentages in " +
				"DATA_RATE_DISTRIBUTION equal " + percent_check +
				" instead of 100.00");
			System.exit(1);
		}

		ratePercent = new double[tmpPercent.length];
		System.arraycopy(tmpPercent, 0, ratePercent, 0, ratePercent.length);
		modemDataRate = new int[tmpRate.length];
		System.arraycopy(tmpRate, 0, modemDataRate, 0, modemDataRate.length);
		slowestModemRate = 0;
		for (int i=0; i < modemDataRate.length; i++) {
			int rate = modemDataRate[i];
			// Because && binds tighter than ||, a slot is taken when nothing nonzero has been seen
			// yet, or when it is nonzero and smaller. For rates {0, 56000, 28800} the result
			// passes 0, then 56000, then 28800, so 0 wins only when every rate is 0.
			if ((slowestModemRate == 0) ||
					(rate != 0) && (slowestModemRate > rate))
				slowestModemRate = rate;
		}
	}

	public double[] getRatePercent() {
		return ratePercent;
	}

	public int[] getModemDataRate() {
		return modemDataRate;
	}

	public int getSlowestModemDataRate() {
		return slowestModemRate;
	}

 	// Get just the client host names which are in the current workload
	public String[] getAllClientHosts() {
		// Returns null rather than an empty array when no tuples exist; otherwise each distinct
		// clientName is listed once, in insertion order.
		if (tupleIndex <= 0) return null;
		Vector hostList = new Vector();
		for (int i=0; i<tupleIndex; i++) {
			if (tuple[i] != null) {
				String host = tuple[i].clientName;
				if (!hostList.contains(host))
					hostList.addElement(host);
			}
		}
		String[] hList = new String[hostList.size()];
		hostList.copyInto(hList);	
		return hList;
	}

	double disconnectPercent = 1.0;

	public boolean useSamePassword()
	{
		return samePassword;
	}

	public void setSamePassword(boolean value)
	{
		samePassword = value;
	}

	public void newWorkLoad()
	{
		newWorkLoad(MAXWORKLOAD);
	}

	public void newWorkLoad(int total)
	{
		if(getTraceValue(TRACE_WORKLOAD))
			println("Clearing workload.");
		// Discards all earlier tuples; total fixes how many addWorkLoad calls fit before the array
		// overflows.
		tuple = new WorkLoadTuple[total];
		tupleIndex = 0;
	}

	public void addWorkLoad(WorkLoadTuple t)
	{
		if(getTraceValue(TRACE_WORKLOAD))
			println("Adding workload " + t);
		// No bounds check: the tuple past the array's length throws
		// ArrayIndexOutOfBoundsException.
		tuple[tupleIndex++] = t;
	}

	public void addWorkLoad(String str, String root)
	{
		WorkLoadTuple t = new WorkLoadTuple(str, root);
		if(t != null) addWorkLoad(t);
	}

	public void addWorkLoad(String[] str, String root)
	{
		for (int i=0; i<str.length; i++) {
			WorkLoadTuple t = new WorkLoadTuple(str[i], root);
			if(t != null) addWorkLoad(t);
		}
	}

	public void clearWorkLoad()
	{
		newWorkLoad(MAXWORKLOAD);
	}

	public WorkLoadTuple[] getWorkLoad()
	{
		// A copy trimmed to the filled slots, so callers can't change the stored array through it.
		WorkLoadTuple[] ret = new WorkLoadTuple[tupleIndex];
		for (int i=0; i < tupleIndex; i++)
			ret[i] = tuple[i];
		return ret;
	}

	// Get just the workload for the particular client.

	public WorkLoadTuple[] getWorkLoad(String h)
	{
		// The host is passed through WorkLoadTuple.stripDomain before being compared with each
		// tuple's clientName.
		String host = WorkLoadTuple.stripDomain(h);
		boolean trace = getTraceValue(TRACE_WORKLOAD);
		if(trace)
			println("Getting workload for " + host);

		// No workload has been added at all
		if (tupleIndex == 0) {
			if(getTraceValue(TRACE_WORKLOAD))
				println("Warning: the workload is empty!");
			// Null means no workload exists at all; a known workload with no match for this host
			// gives an empty array instead.
			return null;
		}

		Vector l = new Vector();
		for (int i=0; i < tupleIndex; i++) {
			if(tuple[i] != null && tuple[i].clientName.equals(host)) {
				if(trace)
					println("... including " + tuple[i]);
				l.addElement(tuple[i]);
			}
		}

		if(trace)
			println("Getting workload for " + host + "... done.");
		WorkLoadTuple[] tl = new WorkLoadTuple[l.size()];
		l.copyInto(tl);
		return tl;
	}
 
 	// Get a particular tuple for a particular host/testname (module) combination
	public WorkLoadTuple getWorkLoad(String h, String moduleName)
	{
		// Returns the first tuple matching both host and testName, or null when none matches.
		String host = WorkLoadTuple.stripDomain(h);

		for(int i=0; i<tupleIndex; i++)
			if (tuple[i] != null && tuple[i].clientName.equals(host) &&
				tuple[i].testName.equals(moduleName)) return tuple[i];
		return null;
	}

	// Set the minimum and maximum client numbers, converting them to strings
	public void setMinMaxClient(int min, int max) {
		// A reversed range is ignored. Otherwise the values go through setValue, so replacing
		// existing different values logs an error.
		if (min > max) return;
		setValue("USER_START", Integer.toString(min, 10));
		setValue("USER_END", Integer.toString(max, 10));
	}

	public int getTupleIndex() {
		return tupleIndex;
	}

	/**
	 * Returns "" for a missing key, one "KEY = value" line for a String, and one line per leaf for
	 * a bracketed key; quote wraps the values in double quotes.
	 */
	public String getConfigString(String key, boolean quote) {
		Object tmp = getObject(key);
		if (tmp == null) return "";
		else if (tmp.getClass().getName().equals("java.util.Vector")) {
			Vector v = (Vector)tmp;
			return dumpVector(key, v, quote, 0);
		}
		else {
			if (quote) return key + " = \"" + (String)tmp + "\"\n";
			else return key + " = " + (String)tmp + "\n";
		}
	}

	private void readFile(String file) throws IOException {
		FileReader reader;
		try {
			// A file that cannot be opened ends the process with status 1; the return after exit
			// only satisfies the compiler's definite-assignment check on reader.
			reader = new FileReader(file);
		}
		catch (Exception e){
			System.err.println("Error: File " + file + " does not exist.");
			e.printStackTrace();
			System.exit(1);
			return;
		}
			
	  StreamTokenizer tokenizer = new StreamTokenizer(reader);
		tokenizer.resetSyntax();
		// Every printable character is a word character except those reassigned below, so a value
		// such as host.example,2 stays one word apart from the comma.
		tokenizer.wordChars(33, 255); // Leaves control characters and ' '
		tokenizer.commentChar('#');
		tokenizer.ordinaryChar(';');
		tokenizer.ordinaryChar(',');
		tokenizer.ordinaryChar('\r');
		tokenizer.ordinaryChar('\t');
		tokenizer.ordinaryChar('=');
		tokenizer.quoteChar('\"');
		tokenizer.slashStarComments(true);
		tokenizer.slashSlashComments(true);
		// Line ends are reported as tokens so a key and its value must share a line; a key left
		// alone on a line is dropped.
		tokenizer.eolIsSignificant(true);

		int t;
		// A two-state reader: the first word on a line is the key, and the next word or quoted
		// string is its value.
		int state = 0; // 0: get config variable, 1: read value
		Vector entry = new Vector(4, 1);
		boolean trace = getTraceValue(TRACE_CONFIGREAD);
		
		try {
		while ((t = tokenizer.nextToken()) != StreamTokenizer.TT_EOF) {

			// A quoted string counts as a value only after a key; a quoted string in key position
			// is skipped.
			if ((tokenizer.ttype == '\"') && (state == 1)) {
				if (trace)
					println("Entry read: " + entry + " " + tokenizer.sval);
				Configuration.setConfigValue(this, entry, tokenizer.sval);
				state = 0;
				continue;
			}
			else {
				switch (t) {
					case StreamTokenizer.TT_WORD:
						// The key is split immediately, so an indexed key such as A[1] reaches
						// setConfigValue as separate parts.
						if (state == 0) {
							entry = mungeConfigEntry(tokenizer.sval);
							state = 1;
						}
						else {
							if (trace)
								println("Entry read: " + entry + " " + tokenizer.sval);
							Configuration.setConfigValue(this, entry, tokenizer.sval);
							state = 0;
						}
					break;
					case StreamTokenizer.TT_EOL:
						state = 0;
						break;
					// Other characters, including '=', ';' and ',', are skipped, which lets "KEY =
					// value" and "KEY value" both work.
					default:
						break;
				}
			}
		}
		} finally {
		reader.close();
		}
	}

	private void computeDerived()
	{
  	// Order matters: setRecipients must run before setMboxSizes, which reads the recipient arrays.
  	// Every distribution key must be present, since a null string fails in its parser.
  	setMsgSizes(getValue("MSG_SIZE_DISTRIBUTION"));
		boolean traceReadFrom = getTraceValue(Configuration.TRACE_READFROM);
		if (traceReadFrom) println("Done Msg size");
  	setRecipients(getValue("MSG_RECP_DISTRIBUTION"));
		setMboxSizes();
		if (traceReadFrom) println("Done Mbox size");
  	setLoadFactors(getValue("LOAD_FACTORS"));
    getValue("USERNAME_PREFIX");
		if (traceReadFrom) println("Done recpt dist");
		setModemRates(getValue("DATA_RATE_DISTRIBUTION"));
		// getDoubleValue ends the process if DISCONNECT_PERCENT is missing.
		disconnectPercent = getDoubleValue("DISCONNECT_PERCENT");
		setClients(getValue("CLIENTS"));
		setSinks(getValue("SINK_SERVERS"));
		setRemoteDomains(getValue("REMOTE_DOMAINS"));
		// Any nonzero integer in USERNAME_AS_PASSWORD turns the option on; a missing key ends the
		// process.
		setSamePassword(getIntValue("USERNAME_AS_PASSWORD") != 0);
		boolean traceMisc = getTraceValue(Configuration.TRACE_MISC);
		if (traceMisc)
	  	println("Done parsing configuration file");

		// Cached in a field so later code can test it without a table lookup.
		traceEvents = getTraceValue(Configuration.TRACE_EVENTS);
	}

  /**
   * Reads configuration entries from the specified file.
   * The configuration file is in a freeform format.
 	*
 	* @param file The file to read from.
	* @return A <code>Configuration</code> object created from the file.
	*/
	public static Configuration readFrom(String file) throws IOException
	{
		// Reads one file and derives the tables from it.
		Configuration config = new Configuration();
		config.readFile(file);
		config.computeDerived();
		return config;
	}

	public static Configuration readFrom(String fixedFile, String configFile, String workloadFile)
		throws IOException
	{
		// Files are read in order into the same table; the same key given different values in two
		// files is reported through setValue. Derived values are computed once, after the last
		// file.
		Configuration config = new Configuration();
		if (fixedFile != null) {
			config.readFile(fixedFile);	
			config.setFixedFileName(fixedFile);
		}
		if (configFile != null)
			config.readFile(configFile);
		if (workloadFile != null) 
			config.readFile(workloadFile);
			
		config.computeDerived();
		return config;
	}
	
	public void setFixedFileName(String fileName) {
		fixedFileName = fileName;
	}
	
	public String getFixedFileName() {
		return fixedFileName;
	}
	
	/**
	 * Writes a banner of '#' lines around the given text in the file's own comment syntax, so
	 * readFile skips it.
	 */
	private void writeComment(FileWriter fw, String str)
		throws IOException	{
		fw.write("\n");	
		int i=0;
		for (i=0; i<72; i++)
			fw.write('#');
		fw.write("\n#\n");
		fw.write("# " + str + "\n");
		fw.write("#\n");	
		for (i=0; i<72; i++)
			fw.write('#');
		fw.write("#\n");
	}

	/**
	 * Recursively prints each leaf as prefix[i] = value, extending the prefix one index per level;
	 * a null slot prints with an empty value.
	 */
	private String dumpVector(String prepend, Vector vec, boolean quote, int depth) {
		int i=0;
		String retval = new String();

		// Depth past 10 yields nothing for that branch.
		if (depth > 10) return "";
		for (i=0; i<vec.size(); i++) {
			Object tmp = vec.elementAt(i);
			if (tmp == null) {
				if (quote) retval += prepend + "[" + i +"] = \"\"\n";
				else retval += prepend + "[" + i + "] =\n";
			}
			else if (tmp.getClass().getName().equals("java.lang.String"))
				if (quote) retval += prepend + "[" + i +"] = \"" + (String)tmp + "\"\n";
				else	retval += prepend + "[" + i + "] = " + (String)tmp + "\n";
			else if (tmp.getClass().getName().equals("java.util.Vector")) {
				retval += dumpVector(prepend + "[" + i + "]", (Vector)tmp, quote, depth + 1);
			}
		}
		return retval;
	}

	public static Calendar ParseDate(String dateStr)
	{
		Calendar retval = Calendar.getInstance();
		// The first of the month, so a short month cannot roll over into the next.
		retval.set(Calendar.DAY_OF_MONTH, 1);

		// Make sure the string is the right length
		if ((dateStr.length() != 8) || (dateStr.charAt(3) != '-')) {
			// Accepts only the eight-character MMM-YYYY form with '-' in position 3; other lengths
			// end the process.
			System.err.println("Error: Invalid date format for \"" + dateStr + "\".  Format is MMM-YYYY");
			System.exit(1);
		}

		// First lookup the month name
		if (dateStr.regionMatches(true, 0, "JAN", 0, 3))
			retval.set(Calendar.MONTH, Calendar.JANUARY);
		else if (dateStr.regionMatches(true, 0, "FEB", 0, 3))
			retval.set(Calendar.MONTH, Calendar.FEBRUARY);
		else if (dateStr.regionMatches(true, 0, "MAR", 0, 3))
			retval.set(Calendar.MONTH, Calendar.MARCH);
		else if (dateStr.regionMatches(true, 0, "APR", 0, 3))
			retval.set(Calendar.MONTH, Calendar.APRIL);
		else if (dateStr.regionMatches(true, 0, "MAY", 0, 3))
			retval.set(Calendar.MONTH, Calendar.MAY);
		else if (dateStr.regionMatches(true, 0, "JUN", 0, 3))
			retval.set(Calendar.MONTH, Calendar.JUNE);
		else if (dateStr.regionMatches(true, 0, "JUL", 0, 3))
			retval.set(Calendar.MONTH, Calendar.JULY);
		else if (dateStr.regionMatches(true, 0, "AUG", 0, 3))
			retval.set(Calendar.MONTH, Calendar.AUGUST);
		else if (dateStr.regionMatches(true, 0, "SEP", 0, 3))
			retval.set(Calendar.MONTH, Calendar.SEPTEMBER);
		else if (dateStr.regionMatches(true, 0, "OCT", 0, 3)) 
			retval.set(Calendar.MONTH, Calendar.OCTOBER);
		else if (dateStr.regionMatches(true, 0, "NOV", 0, 3))
			retval.set(Calendar.MONTH, Calendar.NOVEMBER);
		else if (dateStr.regionMatches(true, 0, "DEC", 0, 3)) 
			retval.set(Calendar.MONTH, Calendar.DECEMBER);
		else {
			System.err.println("Error: Invalid month format for \"" + dateStr + "\".\n" +
				"MMM is one of JAN, FEB, MAR, APR, MAY, JUN, JUL, AUG, SEP, OCT, NOV, DEC.");
			System.exit(1);	
		}
	
		// Then set the year
		try {
			// Everything after the dash is the year. The day is the first; the other fields not
			// set here, such as the hour, keep the current time's values from Calendar.getInstance.
			int year = Integer.parseInt(dateStr.substring(4));
			retval.set(Calendar.YEAR, year);
		}
		catch (NumberFormatException e) {
			System.err.println("Error: Invalid year format for \"" + dateStr + "\". " + dateStr.substring(4) + 
				" is not an integer.");
			e.printStackTrace();
			System.exit(1);
		}
		return retval;
	}

	/**
	 * Formats a Calendar back into the MMM-YYYY form read by ParseDate, with month names in mixed
	 * case; null or any failure gives "???-????".
	 */
	public static String SPECFormatDate(Calendar date) {
		String[] months = { "Jan", "Feb", "Mar", "Apr", "May", "Jun",
			"Jul", "Aug", "Sep", "Oct", "Nov", "Dec" };

		if (date == null) return "???-????";
		try {
			return months[date.get(Calendar.MONTH)] + "-" + date.get(Calendar.YEAR);
		}
		catch (Exception e) {
			return "???-????";
		}
	}
	
	/**
	 * One formatter shared by every caller; SimpleDateFormat is not thread-safe, hence the
	 * synchronized method below.
	 */
	static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");
	
	private synchronized static String formatCurrentTime() {
		return dateFormat.format(new Date());
	}
	
	/**
	 * Every trace line is prefixed with a millisecond timestamp from the shared formatter.
	 */
	public static void println(String s) {
		System.out.println(formatCurrentTime() + " " + s);
	}

}
