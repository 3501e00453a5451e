/*
 * Feeds JVueStat a seven-line usage log and checks its per-product report on standard output, with
 * user.home pointed at the temporary folder and System.out captured, both restored in finally. A
 * second test checks that LicUsageStat's saved position after parsing a CRLF log equals the file's
 * byte length.
 */
package com.melsanor.util.stat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Runs JVueStat on a small usage log and checks the per-product sums. */
public class JVueStatTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void sumsUsersByCheapestCoveringProduct() throws Exception {
		File log = tmp.newFile("licusage.out");
		try (FileWriter w = new FileWriter(log)) {
			w.write("FileOpened, Office, alice\n");
			w.write("FileClosed, Office, alice\n");
			// A product field with a "|" and ":7" still leads bob to be reported under 2D.
			w.write("FileClosed, Office|2D:7, bob\n");
			w.write("FileClosed, EDA, carol\n");
			w.write("FileClosed, 3D, dave\n");
			w.write("FileClosed, Office, alice\n");
			// erin's two products, 3D and EDA, are reported together under EMP.
			w.write("FileClosed, 3D|EDA, erin\n");
		}
		String home = System.getProperty("user.home");
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// Properties are global to the JVM, so both are put back in finally even if main throws.
		System.setProperty("user.home", tmp.getRoot().getPath()); // state dir goes to the temp folder
		System.setOut(new PrintStream(buf, true, "UTF-8"));
		try {
			JVueStat.main(new String[] { log.getPath() });
		} finally {
			System.setOut(out);
			System.setProperty("user.home", home);
		}
		// Removing carriage returns lets the expected "\n" text match on any platform's line
		// separator.
		String report = buf.toString("UTF-8").replace("\r", "");
		assertTrue(report, report.contains(" Office\nUsers:\n  alice\n1 user(s)"));
		assertTrue(report, report.contains(" 2D\nUsers:\n  bob\n1 user(s)"));
		assertTrue(report, report.contains(" EDA\nUsers:\n  carol\n1 user(s)"));
		assertTrue(report, report.contains(" 3D\nUsers:\n  dave\n1 user(s)"));
		assertTrue(report, report.contains(" EMP\nUsers:\n  erin\n1 user(s)"));
		// alice appears in three lines but counts once, giving five distinct users.
		assertTrue(report, report.contains("Total of 5 user(s)"));
	}

	@Test
	public void savedPositionIsTheEndOfACrLfLog() throws Exception {
		File log = tmp.newFile("crlf.out");
		try (FileWriter w = new FileWriter(log)) {
			w.write("FileClosed, Office, alice\r\nFileClosed, 2D, bob\r\n");
		}
		LicUsageStat st = new LicUsageStat(null);
		st.parseUsageLog(log.getPath());
		// The position must count the \r bytes: 25 + 2 and 19 + 2 bytes per line make 48, the
		// file's length.
		assertEquals(log.length(), st.getLastPos());
	}
}
