package org.dordetix.specmail;

import java.io.ByteArrayOutputStream;

//
// Base64 - provides base64 encoding and decoding services
//

public class Base64 {

	private static final byte pad64 = '=';

	private static final String charSet =
		"ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

	//
	// maximum output line length
	private static int MAX_LINE = 76;

	//
	// encode - Base64 encoder for network transmission
	//
	// input:
	//  data - bytes to encode
	//
	// return:
	//  the encoded bytes, with a newline every MAX_LINE characters and at the end
	//
	public static byte[] encode(byte[] data)
	{
		long len = 0, rlen = 0;
		int c1, c2, c3, chunk;
		int inidx = 0, outidx = 0;
		ByteArrayOutputStream out;

		len = data.length;

		// base64 data is 133% (4/3) the size of the original, plus one newline per line
		rlen = ((len + 2 ) / 3) * 4;
		// Adds one newline per started 76-character line; e.g. 57 input bytes give 76 characters,
		// plus 1 newline, for 77.
		if (rlen > 0) {
			rlen += ((rlen - 1) / MAX_LINE) + 1;         /* room for newlines */
		}
		// Empty input gives capacity 0, but the stream grows to hold the single trailing newline.
		out = new ByteArrayOutputStream((int)rlen); // temporary buffer
		// put the characters
		for (chunk = 0; len > 0; len -= 3, chunk++) {
			// Is time for a newline
			if (chunk == MAX_LINE / 4) {
				// chunk counts 4-character groups, so 76 / 4 = 19 groups fill a line.
				out.write('\n');
				chunk = 0;
			}

			c1 = len > 0 ? data[inidx++] : 0;
			// Java bytes are signed; adding 256 maps -128..-1 to 128..255 so the shifts index
			// charSet correctly.
			if (c1 < 0) {
				c1 += 256;
			}
			c2 = len > 1 ? data[inidx++] : 0;
			if (c2 < 0) {
				c2 += 256;
			}

			out.write((byte) charSet.charAt(c1 >> 2));
			out.write((byte) charSet.charAt(((c1 & 0x3) << 4) | ((c2 & 0xF0) >> 4)));

			// full group of 3 input bytes
			if (len > 2) {
				c3 = data[inidx++];
				if (c3 < 0) {
					c3 += 256;
				}
				out.write((byte) charSet.charAt(((c2 & 0xF) << 2) | ((c3 & 0xC0) >> 6)));
				out.write((byte) charSet.charAt(c3 & 0x3F));
			} 
			// 2 bytes in last group
			else if (len == 2) {
				// Encode it and pad once
				out.write((byte) charSet.charAt((c2 & 0xF) << 2));
				out.write(pad64);
			} else {
				// 1 byte in last group, pad twice
				out.write(pad64);
				out.write(pad64);
			}
		}
		out.write('\n'); // trailing newline
		return out.toByteArray();
	}

	//
	// decode - Base64 decoder
	//
	// input:
	//  data - bytes to decode
	//
	// return:
	//  the decoded bytes; decoding stops at the first pad or invalid character
	//
	// Base64 decoding prescribed by RFC 1521 is not useful in this application
	//  because we do not demand a padded bit stream.
	//
	public static byte[] decode(byte[] data)
	{
		char inChar = pad64;
		byte[] outNibble = new byte[3];
		int state = 0;
		long len, rlen;
		int inidx = 0, outidx = 0;
		int pos;
		ByteArrayOutputStream out;

		len = data.length;
		rlen = len * 3 / 4;
		out = new ByteArrayOutputStream(rlen > 0 ? (int)rlen : 1); // temporary buffer
		while(len > 0) {
			// convert a base64 alphanumeric digit to an unsigned char
			inChar = (char)data[inidx++];
			// Skip whitespace
			if (Character.isWhitespace(inChar)) {
				len--;
				continue;
			}
			// quit at the end of the text block
			if (inChar == pad64) {
				break;
			}
			// sanity check
			if ((pos = charSet.indexOf(inChar)) == -1) {
				break;
			}
			// state is the number of 6-bit digits already held in the current group; bytes are
			// written only after the fourth.
			switch (state) {
				case 0:
					outNibble[2] = 0;
					outNibble[1] = 0;
					outNibble[0] = 0;
					outNibble[0] = (byte) (pos << 2);
					state = 1;
					break;
				case 1:
					// pos is 0..63, so pos >> 4 supplies the low 2 bits of the first byte.
					outNibble[0] |= pos >> 4;
					outNibble[1] = (byte) ((pos & 0xf) << 4);
					state = 2;
					break;
				case 2:
					outNibble[1] |= pos >> 2;
					outNibble[2] = (byte) ((pos & 0x3) << 6);
					state = 3;
					break;
				case 3:
					outNibble[2] |= pos;
					out.write(outNibble[0]);
					out.write(outNibble[1]);
					out.write(outNibble[2]);
					state = 0;
					break;
				default:
			}
			len--;
		}
		/*
		 * We are done decoding Base-64 chars.
		 * If we stopped on a pad char, or the data
		 * ended without one, flush the bytes of the
		 * partial group.
		 */
		if (inChar == pad64 || state > 1) {	// We got a pad char or a partial group
			if (inidx < data.length) {
				inChar = (char) data[inidx++]; // Skip it, get next
			}
			// Two digits carry 12 bits, enough for one byte; three digits carry 18 bits, enough
			// for two.
			switch (state) {
				case 2: // one byte of info
					out.write(outNibble[0]);
					break;
				case 3:	// two bytes of info
					out.write(outNibble[0]);
					out.write(outNibble[1]);
					break;
				default:
					break;
			}
		}
		return out.toByteArray();
	}

	/**
	 * The argument "e" selects encoding; any other argument selects decoding.
	 */
	public static void main ( String[] argv ) {
		System.out.println( "Base64: " );
		for (int i = 0; i < argv.length; i++) {
			System.out.println(argv[i]);
		}
		if (argv.length < 1) {
			System.out.println("Usage: org.dordetix.specmail.Base64 [de]\n");
			return;
		}
		try {
			if (argv[0].compareTo("e") == 0) {
				System.out.println("Encoding 'I am a little teacup.' (should print 'SSBhbSBhIGxpdHRsZSB0ZWFjdXAu')");
				String sample = "I am a little teacup.";
				System.out.println(new String(Base64.encode(sample.getBytes())));
				System.out.println(new String(Base64.encode(new byte[]{(byte)0xff,(byte)0xf0,(byte)0xe0,(byte)0xc0,(byte)0x80})));
			}
			else {
				System.out.println("Decoding 'SSBhbSBhIGxpdHRsZSB0ZWFjdXAu' (should print 'I am a little teacup.'");
				String sample = "SSBhbSBhIGxpdHRsZSB0ZWFjdXAu";
				System.out.println(new String(Base64.decode(sample.getBytes())));
				System.out.println(new String(Base64.decode(new String("//DgwIA=").getBytes())));
			}
		}
		catch (Exception e) { }
	}
}
