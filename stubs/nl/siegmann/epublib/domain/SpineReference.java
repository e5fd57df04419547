/*
 * A small stand-in for epublib written for this project: only the members the app calls.
 */
package nl.siegmann.epublib.domain;

/**
 * One entry of the reading order.
 */
public class SpineReference extends ResourceReference {

	public SpineReference(Resource resource) {
		super(resource);
	}
}
