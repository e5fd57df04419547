/*
 * Splits a character stream into lines like BufferedReader, but also ends a line early once it has
 * passed maxLineSize characters (128 by default), at a space character outside a <...> tag. The
 * space that caused the split is held in prevReadChar and starts the next line, so no characters
 * are lost. readLine holds the reader's lock around the shared buffer.
 */
package com.velvirix.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;

public class LineBufferedReader extends BufferedReader {
	int   maxLineSize = 128;
	StringBuffer lineBuffer = new StringBuffer();
	char  prevReadChar = 0;

	public LineBufferedReader(Reader in) {
		super(in);
	}
	
	public LineBufferedReader(Reader in, int maxLineSize) {
		this(in);
		this.maxLineSize = maxLineSize;
	}

	@Override
	public String readLine() throws IOException {
		synchronized (this) {

			int ci;
			// Tag tracking restarts with each call, so a tag left open across a line break is not
			// seen as open on the next line.
			boolean intag = false;

			lineBuffer.setLength(0);
			if (prevReadChar != 0) {
				lineBuffer.append(prevReadChar);
				prevReadChar = 0;
			}
			while ((ci = read()) != -1) {
				if (ci == '\r' && lineBuffer.length() == 0) {
					continue;
				}
				if (ci == '\n') {
					final int lineLen = lineBuffer.length();
					if (lineLen > 0 && lineBuffer.substring(lineLen - 1).equals("\r")) {
						lineBuffer.setLength(lineLen - 1);
					}
					return lineBuffer.toString();
				}
				if (ci == '<') intag = true;
				if (ci == '>') intag = false;
				final char cc = (char) ci;
				lineBuffer.append(cc);					
				// break overlong lines at a space outside of markup tags
				if (lineBuffer.length() > maxLineSize && !intag && Character.isSpaceChar(cc)) {
					lineBuffer.setLength(lineBuffer.length() - 1);
					prevReadChar = cc;
					return lineBuffer.toString();
				}	
			}
			if (lineBuffer.length() == 0) {
				return null;
			}
			return lineBuffer.toString();
		}
	}
}
