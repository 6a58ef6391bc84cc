/*
 * Starts the built programs as separate JVMs from target/specmail2001.jar and the check jar,
 * against a GreenMail server in this JVM. Each run test writes the two settings files into a
 * temporary folder, starts specmailclient and waits for its ready line. It then runs specmail in
 * that folder and checks its output, the result folder it writes, and what specmailreporter makes
 * of it. The client process is destroyed after each test.
 */
package org.dordetix.specmail;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.junit.jupiter.api.io.TempDir;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

/**
 * The programs as the README starts them, from the built jars: the load
 * generator, the master in a folder with the two settings files, and the
 * report tool.
 */
class MasterRunIT {

	@RegisterExtension
	static GreenMailExtension greenMail = MailTestSupport.greenMail();

	@TempDir
	Path dir;
	Process client;

	/**
	 * The paths are relative to the working directory, so the tests must run from the specmail
	 * module after both jars are built.
	 */
	static final String CLASSPATH = new File("target/specmail2001.jar").getAbsolutePath() + File.pathSeparator
		+ new File("../check/target/check.jar").getAbsolutePath();

	static ProcessBuilder java(String... args) {
		// Uses the java of the running JVM; --add-exports opens the JDK-internal sun.rmi.registry
		// package to the class path code.
		List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
			"--add-exports", "java.rmi/sun.rmi.registry=ALL-UNNAMED", "-cp", CLASSPATH));
		command.addAll(Arrays.asList(args));
		// Merging stderr into stdout means output() reads everything through one stream.
		return new ProcessBuilder(command).redirectErrorStream(true);
	}

	static String output(Process p) throws Exception {
		// Reading to the end of the stream returns only once the process closes its output; the
		// wait then allows at most 60 s for it to exit.
		String out = new String(p.getInputStream().readAllBytes());
		assertTrue(p.waitFor(60, TimeUnit.SECONDS));
		return out;
	}

	void startClient() throws Exception {
		File log = dir.resolve("client.log").toFile();
		client = java("specmailclient").redirectOutput(log).start();
		// Polls the log up to 100 times at 100 ms, about ten seconds, for the client's ready line.
		for (int i = 0; i < 100 && !Files.readString(log.toPath()).contains("ready..."); i++)
			Thread.sleep(100);
		assertTrue(Files.readString(log.toPath()).contains("ready..."), Files.readString(log.toPath()));
	}

	@AfterEach
	void stopClient() throws Exception {
		if (client != null) {
			client.destroy();
			// Waits for the client to exit, so the next test never starts its own client while
			// this one is still running.
			client.waitFor();
		}
	}

	// the test settings as SPECmail_fixed.rc and SPECmail_config.rc, naming this host
	void writeSettings() throws Exception {
		String host = InetAddress.getLocalHost().getHostName();
		Files.copy(Path.of("src/test/resources/test_fixed.rc"), dir.resolve("SPECmail_fixed.rc"));
		// The replacements only work if test_config.rc holds exactly those two localhost lines;
		// they point CLIENTS and SINK_SERVERS at this host.
		Files.writeString(dir.resolve("SPECmail_config.rc"), Files.readString(Path.of("src/test/resources/test_config.rc"))
			.replace("CLIENTS = localhost", "CLIENTS = " + host).replace("SINK_SERVERS = localhost", "SINK_SERVERS = " + host));
	}

	Process master(String... args) throws Exception {
		List<String> command = new ArrayList<>(Arrays.asList("specmail"));
		command.addAll(Arrays.asList(args));
		return java(command.toArray(new String[0])).directory(dir.toFile()).start();
	}

	@Test
	void theThreeProgramsPrintTheVersion() throws Exception {
		assertTrue(output(java("specmail", "-v").start()).contains("SPECmail2001 v1.01"));
		assertTrue(output(java("specmailclient", "-v").start()).contains("SPECmail2001 v1.01"));
		assertTrue(output(java("specmailreporter", "-v").start()).contains("SPECmail2001 v1.01"));
	}

	@Test
	void aRunWritesTheRawFileWithItsTailAndTheRslFileAndTheReporterFormatsIt() throws Exception {
		MailTestSupport.addUsers(greenMail);
		writeSettings();
		startClient();

		Process master = master("-init");
		BufferedReader in = new BufferedReader(new InputStreamReader(master.getInputStream()));
		StringBuilder out = new StringBuilder();
		boolean sent = false;
		for (String line; (line = in.readLine()) != null; ) {
			out.append(line).append('\n');
			// one message to the sink while the 80% level records
			if (!sent && line.endsWith("Recording...")) {
				// This message goes to port 4025 at this host's name, the sink's address, rather
				// than to GreenMail on 127.0.0.2. The raw file is later expected to count its one
				// RCPT at the 80% level.
				GreenMailUtil.sendTextEmail("x@remote1.dordetix.test", "y@mail.dordetix.test", "to the sink", "body",
					new ServerSetup(4025, InetAddress.getLocalHost().getHostName(), "smtp"));
				sent = true;
			}
		}
		assertTrue(master.waitFor(60, TimeUnit.SECONDS));
		assertEquals(0, master.exitValue(), out.toString());
		// The indexOf comparisons check the order of phases in the master's output, not just that
		// each appears.
		assertTrue(out.indexOf("CLEAN done.") < out.indexOf("mailbox initialization complete."), out.toString());
		assertTrue(out.indexOf("VERIFY done... reporting") < out.indexOf("TEST LOAD = 80%"), out.toString());
		assertTrue(out.toString().contains("Killing clients..."), out.toString());
		assertTrue(client.waitFor(10, TimeUnit.SECONDS), "the master ends the load generator");

		// The master writes a folder whose name starts with "result-"; the first match is taken.
		File result = dir.toFile().listFiles((d, name) -> name.startsWith("result-"))[0];
		String raw = Files.readString(result.toPath().resolve("output.raw"));
		// Everything up to and including the END line is the plain raw data. The rest is the
		// Base64 copy that SpecEncode appends, and it must decode back to exactly that prefix.
		int tail = raw.indexOf("END SPECmail2001 v1.01\n") + "END SPECmail2001 v1.01\n".length();
		assertEquals(raw.substring(0, tail), new String(Base64.decode(raw.substring(tail).getBytes())));
		for (String level : new String[] { "80", "100", "120" }) {
			assertTrue(raw.contains("RESULT.SMTP_DATA." + level + ".COUNT"), level);
			assertTrue(raw.contains("RESULT.POP3_STAT." + level + ".COUNT"), level);
		}
		assertTrue(raw.contains("RESULT.SMTPSINK_RCPT.80.COUNT = \"1\""), raw);
		String rsl = Files.readString(result.toPath().resolve("output.rsl"));
		// Splitting on the table header counts its occurrences: three headers give four pieces,
		// one for each load level.
		assertEquals(3, rsl.split("Result,\t\t\tCount").length - 1, rsl);

		String report = output(java("specmailreporter", "-d", "output.raw").directory(result).start());
		assertTrue(report.contains("Wrote output.html"), report);
		String html = Files.readString(result.toPath().resolve("output.html"));
		assertTrue(html.contains("Detailed Results -- 120% Load"));
		assertTrue(html.contains("<TD>SINK Connect Error</TD>"));
		assertFalse(html.contains("SMTP Data Count could not be found"), html);
	}

	@Test
	void aWorkloadFilesTuplesReplaceTheStandardOnes() throws Exception {
		MailTestSupport.addUsers(greenMail);
		for (int n = 1; n <= 100; n++)
			MailTestSupport.deliver(n, 100);
		writeSettings();
		String host = InetAddress.getLocalHost().getHostName();
		// The workload file cleans only test1..test10 and initializes only test100, in place of
		// the standard tuples.
		Files.writeString(dir.resolve("workload.rc"), "CLEANLOAD_0 = \"" + host + ",POP3CLEAN,test1-test10,127.0.0.2\"\n"
			+ "INITLOAD_0 = \"" + host + ",SMTPINIT,test100-test100,127.0.0.2\"\n");
		startClient();

		String out = output(master("-initonly", "-workload", "workload.rc"));
		assertTrue(out.contains("Not a spec run"), out);
		for (int n = 1; n <= 10; n++)
			assertEquals(0, MailTestSupport.count(greenMail, n), "mailbox " + n);
		// Mailbox 100 is left out because initialization may add to it; mailboxes 11..99 must keep
		// their one message.
		for (int n = 11; n <= 99; n++)
			assertEquals(1, MailTestSupport.count(greenMail, n), "mailbox " + n);
	}

	@Test
	void aCompliantRunRefusesToStartWhileTheDigestChecksFail() throws Exception {
		writeSettings();
		startClient();

		// Without matching digests, a compliant run must stop before any phase starts, which the
		// absent CLEAN and TEST LOAD lines show.
		String out = output(master("-compliant"));
		assertTrue(out.contains("Benchmark manager failed SPECmail JAR file check"), out);
		assertTrue(out.contains("SPECmail_fixed.rc did not match the expected digest"), out);
		assertTrue(out.contains("One or more remote load generators failed the SPECmail JAR file check."), out);
		assertFalse(out.contains("Setting CLEAN workload"), out);
		assertFalse(out.contains("TEST LOAD"), out);
	}
}
