/*
 * Exercises SpecMail2001DigestCheck from outside. The first test expects a freshly written fixed
 * settings file to fail the digest comparison. The second expects the jar check to report
 * specmail2001.jar as missing under the test class path. The third expects main to print the head
 * of a file's digest, then a jar check failure. System.out is swapped for a buffer and restored in
 * finally, so later tests still print to the console.
 */
package org.dordetix.check;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SpecMail2001DigestCheckTest {

	@Test
	void anAlteredFixedFileIsReported(@TempDir Path dir) throws Exception {
		Path fixed = dir.resolve("SPECmail_fixed.rc");
		Files.writeString(fixed, "RUN_SECONDS = 10\n");
		assertEquals(fixed + " did not match the expected digest, the file has been altered.",
			new SpecMail2001DigestCheck().checkFixedConfigurationFile(fixed.toString()));
	}

	@Test
	void aJarMissingFromTheClassPathIsReported() {
		assertEquals("specmail2001.jar is not in CLASSPATH", new SpecMail2001DigestCheck().checkSpecMailJar());
	}

	@Test
	void mainPrintsTheFirstTenBytesOfAFilesDigest(@TempDir Path dir) throws Exception {
		Path file = dir.resolve("any.rc");
		Files.writeString(file, "RUN_SECONDS = 10\n");
		byte[] digest = MessageDigest.getInstance("SHA-1").digest(Files.readAllBytes(file));
		StringBuilder expected = new StringBuilder();
		// Each digest byte is appended as a signed decimal followed by ", ", so a byte 0xA0
		// appears as -96. The expected text keeps the trailing separator as well.
		for (int i = 0; i < 10; i++) expected.append(digest[i]).append(", ");

		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			SpecMail2001DigestCheck.main(new String[] { file.toString() });
			// The second call passes no file, and its jar check failure is expected as the fifth
			// line of the combined output, lines[4].
			SpecMail2001DigestCheck.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		String[] lines = printed.toString().split("\n");
		assertEquals("First 10 values for digest of: " + file, lines[0]);
		assertEquals(expected.toString(), lines[1]);
		assertEquals("Failed: specmail2001.jar is not in CLASSPATH", lines[4]);
	}
}
