package org.dordetix.specmail;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.StringTokenizer;

/**
 * SmtpSinkEventScheduler
 *
 * The sink for remote mail: from start() to stop() it listens on SMTP_PORT at
 * the address of its tuple's server (the sink host itself) and answers each
 * connection, in a thread of its own, as an SMTP server that keeps nothing.
 * Like SmtpInit it drives itself and counts its own thread.
 */
class SmtpSinkEventScheduler extends MailEventScheduler {

	private String sinkHost;
	private int port;
	private ServerSocket listener;

	// no timed events
	protected void makeNewThread() { }
	protected void startThreadMaker() { }
	public double getNextInterval() { return 1e9; }

	/**
	 * Takes one connection and answers it in a thread of its own; returns at
	 * once when stop() has closed the listening socket.
	 */
	public void doEvent() {
		final Socket s;
		try {
			s = listener.accept();
		}
		catch (IOException e) {
			return;
		}
		new Thread() { public void run() { session(s); } }.start();
	}

	private void reply(Writer out, String line) throws IOException {
		out.write(line + EOL);
		out.flush();
	}

	void session(Socket s) {
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
			Writer out = new OutputStreamWriter(s.getOutputStream());
			addResult(CONNECT, 0);
			reply(out, "220 " + sinkHost + " SMTP sink ready");
			String line;
			while ((line = in.readLine()) != null) {
				String command = line.toUpperCase();
				if (command.startsWith("HELO") || command.startsWith("EHLO") || command.startsWith("MAIL FROM")) {
					reply(out, "250 OK");
				}
				else if (command.startsWith("RCPT TO")) {
					addResult("RCPT", 0);
					reply(out, "250 OK");
				}
				else if (command.startsWith("DATA")) {
					reply(out, "354 End data with <CR><LF>.<CR><LF>");
					long startTime = System.currentTimeMillis();
					long size = 0;
					long sentAt = 0;
					while ((line = in.readLine()) != null && !line.equals(".")) {
						size += line.length() + 2;
						// the send time in the "Subject: @<millis>" form that SmtpSendEventScheduler writes
						if (sentAt == 0 && line.startsWith("Subject: @")) {
							StringTokenizer st = new StringTokenizer(line, "@ ");
							st.nextToken();
							try {
								sentAt = Long.parseLong(st.nextToken());
							}
							catch (Exception e) { }
						}
					}
					if (line == null) break;
					long now = System.currentTimeMillis();
					addResult("DATA", size, 0, now - startTime);
					if (sentAt != 0) addResult("Relay", now - sentAt);
					reply(out, "250 OK");
				}
				else if (command.startsWith("QUIT")) {
					reply(out, "221 Bye");
					return;
				}
				else {
					reply(out, "500 Command not recognized");
				}
			}
			// the client went away before QUIT
			addResult("* Connect Error", 0);
		}
		catch (IOException e) {
			addResult("* Connect Error", 0);
			if (!stopped) Configuration.println("Warning: Thread " + name + "+" + threadId() + " sink session failed (" + e + ")");
		}
		finally {
			try { s.close(); } catch (IOException e) { }
		}
	}

	public synchronized void start() {
		try {
			listener = new ServerSocket();
			listener.setReuseAddress(true);
			listener.bind(new InetSocketAddress(sinkHost, port));
		}
		catch (IOException e) {
			System.err.println("Error: SmtpSinkEventScheduler(" + name + ") can't listen on " + sinkHost + ":" + port + ": " + e);
			e.printStackTrace();
			System.exit(1);
		}
		Thread t = new Thread() {
			public void run() {
				while (!listener.isClosed())
					doEvent();
				Configuration.println("SmtpSink done.");
				synchronized (SmtpSinkEventScheduler.this) {
					nStopped++;
					SmtpSinkEventScheduler.this.notifyAll();
				}
			}
		};
		nStarted++;
		t.start();
	}

	/**
	 * Closes the listening socket, which ends the listening thread.
	 */
	public synchronized void stop() {
		super.stop();
		try {
			if (listener != null) listener.close();
		}
		catch (IOException e) { }
	}

	SmtpSinkEventScheduler(WorkLoadTuple tuple, Configuration config, ResultSet results) {
		super("SmtpSinkEventScheduler", "SMTPSINK", config, results, 1.0, tuple.beginUser, tuple.endUser);
		// a sink named as host:port (a second load generator) listens at the host
		int colon = tuple.serverName.indexOf(':');
		sinkHost = (colon < 0) ? tuple.serverName : tuple.serverName.substring(0, colon);
		port = config.getIntValue("SMTP_PORT");
	}
}
