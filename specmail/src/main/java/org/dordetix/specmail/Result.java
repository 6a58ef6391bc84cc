package org.dordetix.specmail;

/** The result of one Transaction, or the aggregation of Transactions. This object keeps the count of the number of transactions executed, the total latency time, the minimum and maximum latencies, and the number of error "pass" or "fails". */
public class Result implements java.io.Serializable {
	// these are mostly for readability...
	static final int SIMPLE = 0;
	/**
	 * These values index QOSNAMES, QoSPercent and QoSThresh, and are used as resultType.
	 */
	static final int COMPLEX = 1;
	static final int SESSION = 2;
	static final int RELAY = 3;

	static final int SMTPQOS = 4;
	/**
	 * TOTALQOS equals QOSNAMES.length, so it has no slot in QoSThresh and must not reach
	 * add(long).
	 */
	static final int TOTALQOS = 5;
	static final String[] QOSNAMES = { "SIMPLE", "COMPLEX", "SESSION", "RELAY",
			"SMTPQOS" };
	/**
	 * Null until init() runs; add(long) before then throws NullPointerException.
	 */
	static int[] QoSPercent = null;
	static int[] QoSThresh = null;

	Result() {
		reset();
	}

	Result(long time) {
		this();
		add(time);
	}

	/** Set the internal values to 0 */
	public void reset() {
		total = 0;
		count = 0;
		// min starts at Integer.MAX_VALUE so the first latency replaces it. A fresh Result also
		// leaves min unchanged when merged.
		min = Integer.MAX_VALUE;
		max = 0;
		failCount = 0;
		passCount = 0;
	}

	public synchronized static void init(Configuration c) {
		QoSPercent = new int[QOSNAMES.length];
		QoSThresh = new int[QOSNAMES.length];

		// Slots follow the type constants, not the key order: PROTOCOL_TIMEOUT fills SESSION (2),
		// and REMOTE_DELIVERY fills RELAY (3).
		QoSPercent[SIMPLE] = c.getIntValue("SIMPLE_COMMAND_QOS_PERCENT");
		QoSPercent[COMPLEX] = c.getIntValue("COMPLEX_COMMAND_QOS_PERCENT");
		QoSPercent[SMTPQOS] = c.getIntValue("SMTP_DELIVERY_QOS_PERCENT");
		QoSPercent[RELAY] = c.getIntValue("REMOTE_DELIVERY_QOS_PERCENT");
		QoSPercent[SESSION] = c.getIntValue("PROTOCOL_TIMEOUT_PERCENT");

		// thresholds in milliseconds
		QoSThresh[SIMPLE] = 1000 * c.getIntValue("SIMPLE_COMMAND_QOS_SECONDS");
		QoSThresh[COMPLEX] = 1000 * c.getIntValue("COMPLEX_COMMAND_QOS_SECONDS");
		QoSThresh[SESSION] = 1000 * c.getIntValue("PROTOCOL_TIMEOUT_SECONDS");
		QoSThresh[RELAY] = 1000 * c.getIntValue("REMOTE_DELIVERY_QOS_SECONDS");
		QoSThresh[SMTPQOS] = 1000 * c.getIntValue("SMTP_DELIVERY_QOS_SECONDS");

		for (int i = 0; i < QoSThresh.length; ++i)
			Configuration.println("QoSThreshold[" + QOSNAMES[i] + "] is: "
					+ QoSThresh[i] + " ms");
		for (int i = 0; i < QoSPercent.length; ++i)
			Configuration.println("QoSPercent[" + QOSNAMES[i] + "] is: "
					+ QoSPercent[i] + "%");
	} // Result-init(c)

	public int getResultType() {
		return resultType;
	}

	public void setResultType(int v) {
		resultType = v;
	}

	/**
	 * Add the latency of this request to the results, and increment the count.
	 * A latency above the threshold of this result type counts as a fail,
	 * otherwise as a pass.
	 * @param elapsedTime The elapsed time in milliseconds.
	 */
	public void add(long elapsedTime) {
		// deadline = object deadline for processing of transaction
		int deadline = QoSThresh[resultType];
		// The deadline is inclusive: a latency equal to the threshold counts as a pass.
		count++;

		if (elapsedTime > deadline)
			failCount++;
		else
			passCount++;

		total += elapsedTime;
		if (elapsedTime < min)
			min = elapsedTime;
		if (elapsedTime > max)
			max = elapsedTime;
	}

	/** Add this set of results to the current results. */
	public void add(Result otherResults) {
		// Merging leaves resultType unchanged; only counts, total and the min/max bounds combine.
		count += otherResults.count;
		total += otherResults.total;
		failCount += otherResults.failCount;
		passCount += otherResults.passCount;
		if (otherResults.min < min)
			min = otherResults.min;
		if (otherResults.max > max)
			max = otherResults.max;
	}

	public String toString() {
		if (total == 0)
			return "(count=" + count + ")";
		else
			return "(count=" + count + "; total=" + total + "; min=" + min
				+ "; max=" + max + "; resultType=" + resultType
				+ "; passCount=" + passCount
				+ "; failCount=" + failCount + ")";
	}

	public static final String FIELD_COUNT = "COUNT";
	public static final String FIELD_TOTAL = "TOTAL";
	public static final String FIELD_MIN = "MIN";
	public static final String FIELD_MAX = "MAX";
	public static final String FIELD_AVG = "AVG";
	public static final String FIELD_OPS = "OPS";
	public static final String FIELD_PASS = "PASS";
	public static final String FIELD_FAIL = "FAIL";

	public static final String[] FIELDS = {
			// PLEASE MAINTAIN THIS IN THE SAME ORDER AS THE RESULTS
			FIELD_COUNT, FIELD_TOTAL, FIELD_MIN, FIELD_MAX, FIELD_AVG,
			FIELD_OPS, FIELD_PASS, FIELD_FAIL };

	/** Returns the data in RESULTS REPORT format, in the order of FIELDS. */
	public String[] getRawResults(long elapsedTime) {
		// OPS is count per second, e.g. 500 over 10000 ms gives 50.0. average() divides by count,
		// so a Result with count 0 throws ArithmeticException here.
		return new String[] { Long.toString(count()), Long.toString(total()),
				Long.toString(min()), Long.toString(max()),
				Long.toString(average()),
				Double.toString((1000.0 * count()) / elapsedTime),
				Long.toString(getPass()), Long.toString(getFail()) };
	}

	/**
	 * Returns the data in summary format.
	 * @param elapsedTime Elapsed time in milliseconds.
	 * @param result true to report the total per second instead of the count per second */
	public String getCSV(long elapsedTime, boolean result) {
		if (total == 0)
			return String.valueOf(count);

		// Without an elapsed time the rate and pass/fail columns are left out.
		if (elapsedTime == 0)
			return count + ",\t" + total
					+ ((Long.toString(total).length() < 7) ? ",\t\t"
							: ",\t") + min + ",\t" + max + ",\t" + average();
		else {

			String tps = "";
			if (result) {
				tps = Double.toString((1000.0 * total) / elapsedTime);
			} else {
				tps = Double.toString((1000.0 * count) / elapsedTime);
			}
			int i = tps.indexOf('.');
			if (i != -1) {
				// Cuts the text two digits after the point without rounding: 12.3456 becomes
				// 12.34, and a shorter one such as 2.0 stays as it is.
				tps = tps.substring(0, Math.min(i + 3, tps.length()));
			}

			return count + ",\t" + total
					+ ((Long.toString(total).length() < 7) ? ",\t\t"
							: ",\t") + min + ",\t" + max + ",\t" + average()
					+ ",\t" + tps + ",\t\t" + passCount + "/"
					+ failCount;
		}
	}

	/**
	 * Average the latency of the total.
	 * @return Latency in milliseconds.
	 */
	public long average() {
		// Integer division truncates, e.g. total 1005 over count 10 gives 100. Count 0 throws
		// ArithmeticException.
		return total / count;
	}

	/**
	 * Counts the number of latencies.
	 * @return count
	 */
	public long count() {
		return count;
	}

	public long getPass() {
		return passCount;
	}

	public long getFail() {
		return failCount;
	}

	/**
	 * Returns the maximum latency.
	 * @return maximum latency time in milliseconds.
	 */
	public long max() {
		return max;
	}

	/**
	 * Returns the minimum latency recorded.
	 * @return minimum latency time in milliseconds.
	 */
	public long min() {
		return min;
	}

	/**
	 * Totals the latency values stored.
	 * @return the total elapsed time in milliseconds for all Results.
	 */
	public long total() {
		return total;
	}

	private long count;
	private long total;
	private long min;
	private long max;
	private int resultType;
	private long passCount;
	private long failCount;
}
