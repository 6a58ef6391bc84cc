package org.dordetix.specmail;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.Writer;

/**
 * <code>CommWriter</code> extends BufferedWriter to emulate a slow line
 */
class CommWriter extends BufferedWriter
{
	// Class Data
	private static final int WRITER_BUFSIZE = 4096;
	private static boolean debug = false;

	// Object Data
	private int dataRate; // in characters/second

	/**
	 * CommWriter constructor
	 * Creates objects of type CommWriter
	 * @param writer the Writer object to buffer
	 */
	public CommWriter(Writer writer) {
		super( writer, WRITER_BUFSIZE );
	}
	/**
	 * write
	 * Emulates a slow line for writes
	 * @param str the string to write
	 * @param offset the offset at which to start writing
	 * @param len the number of characters to write
	 * @exception IOException if an exception is received from the BufferedWriter
	 */
	public void write(String str, int offset, int len) throws IOException {
		int sleepInterval = 0;
		if (dataRate != 0) {
			// Adjust delay to yield bytes/second of dataRate
			sleepInterval = (int) (len * 1000L / dataRate);
			if (sleepInterval == 0) {
				sleepInterval = 1;
			}
			try {
				// Pacing is by character count only. Only this String overload sleeps, and the
				// sleep comes before buffering; data reaches the socket on flush.
				Thread.sleep(sleepInterval);
			}
			catch (Exception e) { }
			if (debug) {
				Configuration.println("Data rate: " + dataRate + ", write slept " + sleepInterval + " ms.");
			}
		}
		super.write(str, offset, len);
	}

	/**
	 * setDataRate
	 * Set the data rate of the comm line
	 * @param _dataRate the number of bytes per second on the line
	 */
	public void setDataRate( int _dataRate ) {
		dataRate = _dataRate;
	}
}
