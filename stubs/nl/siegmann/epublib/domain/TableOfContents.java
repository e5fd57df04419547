/*
 * A small stand-in for epublib written for this project: only the members the app calls.
 */
package nl.siegmann.epublib.domain;

import java.util.ArrayList;
import java.util.List;

/**
 * The top-level entries of the table of contents.
 */
public class TableOfContents {
	private final List<TOCReference> tocReferences = new ArrayList<TOCReference>();

	public List<TOCReference> getTocReferences() {
		return tocReferences;
	}
}
