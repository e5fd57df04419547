/*
 * A small stand-in for epublib written for this project: only the members the app calls.
 */
package nl.siegmann.epublib.domain;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The manifest resources, found by id or by href (relative to the package document).
 */
public class Resources {
	private final Map<String, Resource> byHref = new LinkedHashMap<String, Resource>();
	private final Map<String, Resource> byId = new LinkedHashMap<String, Resource>();

	public Resource add(Resource resource) {
		byHref.put(resource.getHref(), resource);
		if (resource.getId() != null) {
			byId.put(resource.getId(), resource);
		}
		return resource;
	}

	public Resource getById(String id) {
		return id == null ? null : byId.get(id);
	}

	/**
	 * A fragment ("#...") is ignored. Null when no resource has this href.
	 */
	public Resource getByHref(String href) {
		if (href == null) {
			return null;
		}
		int hash = href.indexOf('#');
		if (hash >= 0) {
			href = href.substring(0, hash);
		}
		return byHref.get(href);
	}
}
