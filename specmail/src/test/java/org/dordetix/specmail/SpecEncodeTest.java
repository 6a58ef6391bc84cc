/*
 * Writes a raw result file with ResultRawReporter in the order open, configuration, results,
 * close. It then has SpecEncode append the Base64 of the file's own bytes. The test checks that
 * this tail decodes back to the original bytes, and that CalcResult still reads the file. The HTML
 * it formats must embed the tail between BEGIN and END markers and show the DATA row.
 */
package org.dordetix.specmail;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SpecEncodeTest {

	@Test
	void tailIsTheBase64OfTheRawFileAndTheReportStillReadsIt(@TempDir Path dir) throws Exception {
		Configuration config = MailTestSupport.config();
		ResultSet results = new ResultSet();
		results.add("SMTP DATA", 120);
		results.add("SMTP DATA", 80);
		File raw = dir.resolve("output.raw").toFile();
		ResultRawReporter reporter = new ResultRawReporter(raw.getPath());
		reporter.open(config);
		reporter.write(config);
		// Two DATA timings, 120 and 80 ms, average (120 + 80) / 2 = 100 ms.
		reporter.write(config, results.getRawResults(10000));
		reporter.close();
		byte[] before = Files.readAllBytes(raw.toPath());

		SpecEncode.encodeFileIntoItself(raw);

		byte[] after = Files.readAllBytes(raw.toPath());
		// The tail is every byte past the original length, which is what encodeFileIntoItself
		// appended.
		String tail = new String(after, before.length, after.length - before.length);
		assertEquals(new String(Base64.encode(before)), tail);
		assertArrayEquals(before, Base64.decode(tail.getBytes()));

		CalcResult result = CalcResult.readResult(raw.getPath());
		File html = result.formatHTML(true);
		String page = Files.readString(html.toPath());
		assertTrue(page.contains("<!-- BEGIN SPEC encoded specmail.raw\n" + tail + "END SPEC encoded specmail.raw -->"));
		// 2 DATA commands at 100% load, 100 ms on average
		assertTrue(page.contains("<TD>SMTP Data</TD>\n  <TD ALIGN=RIGHT><STRONG>2</STRONG>"), page);
		assertTrue(page.contains("<STRONG>100.00</STRONG>"), page);
	}
}
