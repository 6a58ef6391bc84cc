package org.dordetix.specmail;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * SpecEncode
 * Appends to a closed raw result file its own content, Base64 encoded, after
 * its last line; CalcResult copies those lines into the HTML report.
 */
public class SpecEncode {

	public static void encodeFileIntoItself(File file) throws IOException {
		byte[] data = new byte[(int) file.length()];
		FileInputStream in = new FileInputStream(file);
		try {
			int n = 0;
			while (n < data.length) {
				int r = in.read(data, n, data.length - n);
				if (r < 0) break;
				n += r;
			}
		} finally {
			in.close();
		}
		FileOutputStream out = new FileOutputStream(file, true);
		try {
			out.write(Base64.encode(data));
		} finally {
			out.close();
		}
	}
}
