/*
 * Checks Base64 round trips: the demo main in both modes, the wrapping of long output into lines,
 * and decoding input that has no padding. The helper captures what main prints, restores
 * System.out, and returns the output split into lines.
 */
package org.dordetix.specmail;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class Base64Test {

	private static String[] main(String mode) {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			Base64.main(new String[] { mode });
		} finally {
			System.setOut(out);
		}
		return printed.toString().split("\n");
	}

	@Test
	void whatTheMainEncodesDecodesBack() {
		String[] e = main("e");
		// The test relies only on the positions of main's output lines: index 3 holds the encoded
		// sentence and index 5 the encoded byte run.
		assertEquals("SSBhbSBhIGxpdHRsZSB0ZWFjdXAu", e[3]);
		assertEquals("I am a little teacup.", new String(Base64.decode(e[3].getBytes())));
		assertArrayEquals(new byte[] { (byte) 0xff, (byte) 0xf0, (byte) 0xe0, (byte) 0xc0, (byte) 0x80 },
			Base64.decode(e[5].getBytes()));

		String[] d = main("d");
		assertEquals("I am a little teacup.", d[3]);
	}

	@Test
	void longDataIsSplitIntoLinesOf76() {
		byte[] data = new byte[199];
		for (int i = 0; i < data.length; i++) data[i] = (byte) i;
		String encoded = new String(Base64.encode(data));
		// 199 bytes are 66 whole groups of three plus one leftover byte. That gives 268 characters
		// ending in "==", wrapped as 76, 76, 76 and 40.
		String[] lines = encoded.split("\n");
		assertEquals(76, lines[0].length());
		assertEquals(76, lines[1].length());
		assertTrue(encoded.endsWith("==\n"));
		assertArrayEquals(data, Base64.decode(encoded.getBytes()));
	}

	@Test
	void unpaddedInputKeepsItsLastBytes() {
		// "QQ" carries 12 bits, enough for one byte, and "QUI" 18 bits, enough for two; without
		// padding these must still come through.
		assertEquals("A", new String(Base64.decode("QQ".getBytes())));
		assertEquals("AB", new String(Base64.decode("QUI".getBytes())));
	}
}
