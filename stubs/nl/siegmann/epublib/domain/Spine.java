/*
 * A small stand-in for epublib written for this project: only the members the app calls.
 */
package nl.siegmann.epublib.domain;

import java.util.ArrayList;
import java.util.List;

/**
 * The reading order of the book.
 */
public class Spine {
	private final List<SpineReference> spineReferences = new ArrayList<SpineReference>();

	public List<SpineReference> getSpineReferences() {
		return spineReferences;
	}

	public int size() {
		return spineReferences.size();
	}

	/**
	 * The resource at this place of the reading order, or null outside it.
	 */
	public Resource getResource(int index) {
		if (index < 0 || index >= spineReferences.size()) {
			return null;
		}
		return spineReferences.get(index).getResource();
	}
}
