package org.dordetix.specmail;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;

/**
 * <code>CommReader</code> extends BufferedReader to emulate a slow line,
 * such as a modem of a given rate.
 */
class CommReader extends BufferedReader
{
	// Class Data
	private static final int READER_BUFSIZE = 4096;
	private static boolean debug = false;

	// Object Data
	private int dataRate; // in characters/second

	/**
	 * CommReader constructor
	 * Creates objects of type CommReader
	 * @param reader the Reader object to buffer
	 */
	public CommReader(Reader reader) {
		super( reader, READER_BUFSIZE );
	}
	/**
	 * readLine
	 * Emulates a slow line for readLine
	 * Assumes that readLine is always called to read an entire command
	 * @return the string read from the line
	 * @exception IOException if an exception is received from the BufferedReader
	 */
	public String readLine() throws IOException {
		int sleepInterval = 0;
		// The line is read first and the delay follows, so the pause models transfer time of data
		// already received.
		String s = super.readLine();
		if (dataRate != 0 && s != null) {
			// The line terminator is not counted; e.g. 28 characters at 56 chars/s sleep 500 ms.
			sleepInterval = (int) (s.length() * 1000L / dataRate);
			// Short lines still sleep at least 1 ms. A rate of 0 disables pacing, and null at end
			// of stream skips it.
			if (sleepInterval == 0) {
				sleepInterval = 1;
			}
			try {
				Thread.sleep(sleepInterval);
			}
			catch (Exception e) { }
			if (debug) {
				Configuration.println("Data rate: " + dataRate + ", read slept " + sleepInterval + " ms.");
			}
		}
		return s;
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
