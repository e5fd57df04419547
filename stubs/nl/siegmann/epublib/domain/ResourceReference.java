/*
 * A small stand-in for epublib written for this project: only the members the app calls.
 */
package nl.siegmann.epublib.domain;

/**
 * A reference to a resource of the book (from the spine or the table of contents).
 */
public class ResourceReference {
	protected final Resource resource;

	public ResourceReference(Resource resource) {
		this.resource = resource;
	}

	/**
	 * May be null when the target is not in the manifest.
	 */
	public Resource getResource() {
		return resource;
	}

	/**
	 * The manifest id of the resource, or null when there is no resource.
	 */
	public String getResourceId() {
		return resource == null ? null : resource.getId();
	}
}
