package org.dorvitra.jsrt.api;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;

/***
 * \file SRTWriter.java
 * 
 * Writes SRT data into a text file
 * 
 ***/
public class SRTWriter {

	/***
	 * Writes SRT data into a text file
	 * 
	 * \param srtFile - output file
	 * \param srtInfo - SRT data container
	 * 
	 * \throws SRTWriterException
	 ***/
	public static void write(File srtFile, SRTInfo srtInfo)
			throws SRTWriterException {
		// PrintWriter methods never throw IOException. Only opening the file can fail here; later
		// write errors are not reported.
		try (PrintWriter pw = new PrintWriter(srtFile)) {
			for (SRT srt : srtInfo) {
				pw.println(srt.number);
				pw.println(SRTTimeFormat.format(srt.startTime) + " --> "
						+ SRTTimeFormat.format(srt.endTime));
				for (String text : srt.text) {
					pw.println(text);
				}
				// The blank line ends each block of number, time range and text lines.
				pw.println();
			}
		} catch (IOException ex) {
			throw new SRTWriterException(ex);
		}
	}
}
