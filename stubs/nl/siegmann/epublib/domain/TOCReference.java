/*
 * A small stand-in for epublib written for this project: only the members the app calls.
 */
package nl.siegmann.epublib.domain;

import java.util.ArrayList;
import java.util.List;

/**
 * One entry of the table of contents with its sub-entries.
 */
public class TOCReference extends ResourceReference {
	private final String title;
	private final List<TOCReference> children = new ArrayList<TOCReference>();

	public TOCReference(String title, Resource resource) {
		super(resource);
		this.title = title;
	}

	public String getTitle() {
		return title;
	}

	public List<TOCReference> getChildren() {
		return children;
	}
}
