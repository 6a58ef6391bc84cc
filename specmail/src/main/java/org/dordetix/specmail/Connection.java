package org.dordetix.specmail;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;

/**
 * SPECmail2001 protocol classes
 */

/**
 * A connection to a SPECmail2001 mail server
 */
class Connection {

	// Object data
	private final String protocol;
	private final String name;
	public static int verbosity = 0;
	private Socket sessionSock;
	private CommReader inStream;
	private CommWriter outStream;
	boolean closed = false;
	private int accuTime;
	long initialTime;

	/**
	 * chooseLineType and computeDataRate
	 * Choose a line type index and a data rate for each connection
	 *
	 * @param config the configuration. This value has no default.
	 * @return the line type index to be used for this connection
	 */
	 private int chooseLineType( Configuration config ) {
		// Picks an index by cumulative percentages; e.g. {50, 30, 20} and a draw of 65 give acc
		// 50, then 80, so index 1.
		int i = 0;
		double acc = 0.0;
		double rate = 100.0 * Math.random();
		for (i = 0; i < config.ratePercent.length; i++) {
			acc += config.ratePercent[i];
			if (rate < acc) {
				// Found the rate, break
				break;
			}
		}
		// If the percentages sum below 100 and the draw lands past the last entry, index 0 is
		// used.
		int lineRate = (i == config.ratePercent.length) ? 0 : i; // default for extra entropy/rounding errors
		if (verbosity > 1) {
			Configuration.println("Thread "+name+"+"+EventScheduler.threadId()+" line emulates @ "+lineRate);
		}
		return lineRate;
	 }

	 private int computeDataRate( int lineType, Configuration config ) {
		 // Index 0 means no emulation: rate 0 turns pacing off, and modemDataRate[0] is never
		 // read.
		 return lineType == 0 ? 0 : config.modemDataRate[lineType];
	 }

	/**
	 * Connection constructor
	 * Makes a connection to the SPECmail2001 mail server
	 *
	 * @param server           the fully-qualified hostname to contact
	 * @param port             the port to use on the destination host
	 * @param config           the configuration to read values from
	 * 
	 * @exception IOException if an exception is received from any I/O method
	 */
	public Connection( String server, int port, Configuration config,
		String proto, String _name, boolean modemEmulate ) throws IOException {

		protocol = proto;
		name = _name;

		// create socket for connection
		sessionSock = new Socket( server, port );

		// creates the readers/writers
		inStream = new CommReader( new InputStreamReader( sessionSock.getInputStream() ) );
		outStream = new CommWriter( new OutputStreamWriter( sessionSock.getOutputStream() ) );

		// Seconds become milliseconds; a value of 0 makes socket reads wait without a time limit.
		int protoTimeout = config.getIntValue( "PROTOCOL_TIMEOUT_SECONDS" ) * 1000;
		sessionSock.setSoTimeout( protoTimeout );
		// Turns off Nagle's algorithm so short command lines are sent at once instead of being
		// held for coalescing.
		sessionSock.setTcpNoDelay( true );

		if (modemEmulate) {
			// One rate is drawn per connection and shared by both directions.
			int dataRate = computeDataRate(chooseLineType( config ), config);
			inStream.setDataRate( dataRate );
			outStream.setDataRate( dataRate );
		}
	}

	/**
	 * sendCommand
	 * Sends a command to the server, flushing output
	 *
	 * @param command    the command to send, null = open connection
	 *
	 * @exception IOException if an exception is received from any I/O method
	 */
	protected void sendCommand( String command ) throws IOException {
		sendCommand( command, true );
	}

	/**
	 * sendCommand
	 * Sends a command to the server, flushing output
	 *
	 * @param command    the command to send, null = open connection
	 * @param flush      push the data on the stream in sendCommand itself?
	 *
	 * @exception IOException if an exception is received from any I/O method
	 */
	protected void sendCommand( String command, boolean flush ) throws IOException {

		// After close, commands are silently dropped.
		if (closed) {
			return;
		}

		// null stands for the connect step: the socket is already open, so nothing is sent and the
		// caller reads the greeting.
		if (command == null) {
			if (verbosity > 3) Configuration.println( name+"+"+EventScheduler.threadId()+" command: Connect" );
			return;
		}

		if (verbosity > 3) Configuration.println( name+"+"+EventScheduler.threadId()+" command: " + command );
		outStream.write(command, 0, command.length());
		// write EOL
		outStream.write("\r\n", 0, 2);
		// Passing false lets a caller queue several lines and flush them together.
		if (flush) outStream.flush();
	}

	/**
	 * readLine
	 * Read a line from the server, and assign to response
	 *
	 * @exception IOException if an exception is received from any I/O method
	 *
	 * @return the input line
	 */
	public String readLine() throws IOException { return inStream.readLine(); }

	/**
	 * close
	 * Close this connection
	 *
	 */
	public void close() {
		closed = true;
		try {
			if (sessionSock != null) sessionSock.close();
			sessionSock = null;
			if (inStream != null) inStream.close();
			inStream = null;
			if (outStream != null) outStream.close();
			outStream = null;
		}
		catch (IOException e) { }
	}

	/****************************************************************************
	 * timer methods
	 ***************************************************************************/

	/**
	 * startTimer
	 * Start the transaction timer, restarting it if it is already running.
	 */
	public void startTimer() { initialTime = System.currentTimeMillis(); }

	/**
	 * stopTimer
	 * Stop the transaction timer and add this transaction's duration to the
	 * accumulated time. Do nothing if timer is not running.
	 */
	public void stopTimer() {
		// initialTime 0 marks a stopped timer, so stopTimer without a matching startTimer adds
		// nothing.
		if (initialTime == 0) return;
		// Milliseconds are summed in an int until readTimer clears them.
		accuTime += System.currentTimeMillis() - initialTime;
		initialTime = 0;
	}

	/**
	 * readTimer
	 * Read the accumulated duration of the transactions
	 * @return run time, clearing timer
	 */
	public int readTimer() { int result = accuTime; accuTime = 0; return result; }
}
