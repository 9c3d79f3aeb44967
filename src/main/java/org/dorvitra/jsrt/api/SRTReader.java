package org.dorvitra.jsrt.api;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/***
 * \file SRTReader.java
 * 
 * Reads SRT data from a UTF-8 text file
 * 
 ***/
public class SRTReader {

	private static final String TIME_SEPARATOR = "-->";

	/**
	 * Byte order mark as it appears after UTF-8 decoding.
	 */
	private static final char BOM = '\uFEFF';

	private SRTReader() {
	}

	/***
	 * Reads SRT data from a text file. Each block is a number line, a
	 * "HH:mm:ss,SSS --> HH:mm:ss,SSS" line and one or more text lines, and
	 * ends at a blank line or at the end of the file.
	 * 
	 * \param srtFile - input file, UTF-8 with or without a BOM; LF or CRLF
	 * line ends
	 * 
	 * \return SRT data container, iterated in number order
	 * 
	 * \throws InvalidSRTException if the content is not in SRT format
	 * \throws SRTReaderException if the file cannot be opened or read
	 ***/
	public static SRTInfo read(File srtFile) throws InvalidSRTException,
			SRTReaderException {
		SRTInfo info = new SRTInfo();
		try (BufferedReader br = new BufferedReader(new InputStreamReader(
				new FileInputStream(srtFile), Charset.forName("UTF-8")))) {
			int lineNo = 0;
			String line;
			while ((line = br.readLine()) != null) {
				lineNo++;
				// Only the first line can carry the BOM. Left in place, it would make the first
				// number fail to parse.
				if (lineNo == 1 && line.length() > 0 && line.charAt(0) == BOM) {
					line = line.substring(1);
				}
				// Extra blank lines between blocks are skipped.
				if (line.trim().isEmpty()) {
					continue;
				}
				// Any non-blank line outside a block must be a cue number, so text that runs on
				// past a blank line fails here.
				int number = parseNumber(line, lineNo);

				String timeLine = br.readLine();
				// The count moves on before the null check so the message names the line where the
				// time was expected.
				lineNo++;
				if (timeLine == null) {
					throw new InvalidSRTException("Missing time line at line "
							+ lineNo);
				}
				Date[] times = parseTimes(timeLine, lineNo);

				// readLine strips both LF and CRLF line ends.
				List<String> text = new ArrayList<>();
				// The block ends at the first blank or whitespace-only line. Text lines keep their
				// own spaces.
				while ((line = br.readLine()) != null && !line.trim().isEmpty()) {
					lineNo++;
					text.add(line);
				}
				if (line != null) {
					// Counts the blank line that ended the block.
					lineNo++;
				}
				// A number and time line followed at once by a blank line or the end of the file
				// is rejected.
				if (text.isEmpty()) {
					throw new InvalidSRTException("Missing text in block "
							+ number + " before line " + lineNo);
				}
				info.add(new SRT(number, times[0], times[1], text
						.toArray(new String[text.size()])));
			}
		} catch (IOException ex) {
			// Also covers a missing file (FileNotFoundException).
			throw new SRTReaderException("Failed to read " + srtFile, ex);
		}
		return info;
	}

	private static int parseNumber(String line, int lineNo) {
		try {
			// trim allows padding around the number, and a leading + or - sign also parses, as
			// Integer.parseInt allows.
			return Integer.parseInt(line.trim());
		} catch (NumberFormatException ex) {
			throw new InvalidSRTException("Bad number at line " + lineNo
					+ ": " + line, ex);
		}
	}

	private static Date[] parseTimes(String line, int lineNo) {
		// Splits at the first "-->". parse trims each side, so "00:00:01,000-->00:00:02,000" with
		// no spaces also works, while anything after the end time fails.
		int sep = line.indexOf(TIME_SEPARATOR);
		if (sep < 0) {
			throw new InvalidSRTException("Bad time line at line " + lineNo
					+ ": " + line);
		}
		try {
			Date start = SRTTimeFormat.parse(line.substring(0, sep));
			Date end = SRTTimeFormat.parse(line.substring(sep
					+ TIME_SEPARATOR.length()));
			return new Date[] { start, end };
		} catch (ParseException ex) {
			throw new InvalidSRTException("Bad time line at line " + lineNo
					+ ": " + line, ex);
		}
	}
}
