/*
 * Checks that ResultSet sums timings per name into CSV rows sorted by name, with count, total,
 * min, max, average and a rate per second over the interval given to getCSV. It also checks that
 * QuickSort ends on repeated keys and that an empty ResultSet yields no CSV.
 */
package org.dordetix.specmail;

import static org.junit.jupiter.api.Assertions.*;

import java.time.Duration;
import java.util.Arrays;
import java.util.Vector;

import org.junit.jupiter.api.Test;

class ResultTest {

	@Test
	void theRslRateKeepsAtMostTwoDecimals() throws Exception {
		Result.init(MailTestSupport.config());
		ResultSet rs = new ResultSet();
		rs.add("SMTP DATA", 7000);
		rs.add("SMTP DATA", 3000);
		rs.add("POP3 RETR", 10);
		rs.add("POP3 RETR", 10);
		rs.add("POP3 RETR", 10);
		String[] csv = rs.getCSV(1000);
		// 3 in one second is a rate of 3.0; 2 at 1 s and 7 s against a 5 s limit pass once
		assertEquals("POP3 RETR,\t\t3,\t30,\t\t10,\t10,\t10,\t3.0,\t\t3/0", csv[1]);
		assertEquals("SMTP DATA,\t\t2,\t10000,\t\t3000,\t7000,\t5000,\t2.0,\t\t1/1", csv[2]);
		assertTrue(rs.getCSV(3000)[1].contains(",\t1.0,"));
		// 3 calls over 7000 ms is 0.4285…, and the row shows 0.42, so extra digits are cut rather
		// than rounded.
		assertTrue(rs.getCSV(7000)[1].contains(",\t0.42,"));
	}

	@Test
	void equalKeysSortAndAnEmptySetHasNoCsv() {
		Vector v = new Vector(Arrays.asList("b", "a", "b", "a"));
		// The sort runs under a preemptive timeout, so a loop on equal keys fails the test instead
		// of hanging it.
		assertTimeoutPreemptively(Duration.ofSeconds(5), () -> new QuickSort().sort(v));
		assertEquals(Arrays.asList("a", "a", "b", "b"), v);
		assertNull(new ResultSet().toCSV());
	}
}
