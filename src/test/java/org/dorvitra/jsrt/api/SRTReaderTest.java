package org.dorvitra.jsrt.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SRTReaderTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Writes the text as UTF-8 into a new file in the rule's temporary folder.
	 */
	private File write(String content) throws IOException {
		File f = tmp.newFile();
		try (OutputStream out = new FileOutputStream(f)) {
			out.write(content.getBytes(Charset.forName("UTF-8")));
		}
		return f;
	}

	/** Time of day in the default zone, read the way VideoPlayerActivity reads it. */
	private static long millisOfDay(Date d) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(d);
		// Packs the hour, minute, second and millisecond into milliseconds. For example,
		// 01:02:03,004 gives ((1 * 60 + 2) * 60 + 3) * 1000 + 4 = 3723004.
		return ((cal.get(Calendar.HOUR_OF_DAY) * 60L + cal.get(Calendar.MINUTE)) * 60
				+ cal.get(Calendar.SECOND)) * 1000 + cal.get(Calendar.MILLISECOND);
	}

	@Test
	public void readsCuesInNumberOrder() throws IOException {
		// Cues out of order, a BOM, CRLF line ends, no blank line after the last cue.
		File f = write("\uFEFF2\r\n00:01:02,500 --> 01:02:03,004\r\nПривет\r\n\r\n"
				+ "1\r\n00:00:00,000 --> 00:00:01,250\r\nfirst line\r\nsecond line");

		SRTInfo info = SRTReader.read(f);

		assertEquals(2, info.size());
		// Iteration runs in cue number order, so cue 1 comes first though the file lists cue 2
		// first.
		Iterator<SRT> it = info.iterator();
		SRT first = it.next();
		SRT second = it.next();
		assertEquals(1, first.number);
		assertEquals(0L, millisOfDay(first.startTime));
		assertEquals(1250L, millisOfDay(first.endTime));
		assertEquals(Arrays.asList("first line", "second line"), first.text);
		assertEquals(2, second.number);
		// 00:01:02,500 is (1 * 60 + 2) * 1000 + 500 = 62500.
		assertEquals(62500L, millisOfDay(second.startTime));
		assertEquals(3723004L, millisOfDay(second.endTime));
		assertEquals(Arrays.asList("Привет"), second.text);

		// Numbers that are not there find and remove nothing.
		info.remove(0);
		// Cue 3 is absent, just like cue 0 above.
		info.remove(3);
		assertEquals(null, info.get(0));
		assertEquals(2, info.size());
		info.remove(1);
		assertEquals(1, info.size());
		// Removing cue 1 leaves cue 2 reachable by its own number.
		assertEquals(second, info.get(2));
	}

	@Test
	public void rejectsBadFilesWithTheMatchingException() throws IOException {
		// Three bad inputs: a "->" arrow without milliseconds, a non-numeric cue number, and a cue
		// with no text line.
		for (String bad : new String[] { "1\n00:00:01 -> 00:00:02\ntext\n",
				"x\n00:00:01,000 --> 00:00:02,000\ntext\n",
				"1\n00:00:01,000 --> 00:00:02,000\n\n" }) {
			try {
				SRTReader.read(write(bad));
				fail("InvalidSRTException expected for: " + bad);
			} catch (InvalidSRTException expected) {
				// expected
			}
		}
		try {
			// A missing file fails with SRTReaderException, not InvalidSRTException.
			SRTReader.read(new File(tmp.getRoot(), "missing.srt"));
			fail("SRTReaderException expected");
		} catch (SRTReaderException expected) {
			// expected
		}
	}
}
