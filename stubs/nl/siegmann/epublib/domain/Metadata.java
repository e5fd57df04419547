/*
 * A small stand-in for epublib written for this project: only the members the app calls.
 */
package nl.siegmann.epublib.domain;

import java.util.ArrayList;
import java.util.List;

/**
 * Dublin Core metadata of the package document. Lists are empty, never null; the language is ""
 * when the book names none.
 */
public class Metadata {
	private final List<String> titles = new ArrayList<String>();
	private final List<Author> authors = new ArrayList<Author>();
	private final List<String> descriptions = new ArrayList<String>();
	private final List<String> publishers = new ArrayList<String>();
	private String language = "";

	public List<String> getTitles() {
		return titles;
	}

	public List<Author> getAuthors() {
		return authors;
	}

	public List<String> getDescriptions() {
		return descriptions;
	}

	public List<String> getPublishers() {
		return publishers;
	}

	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	/**
	 * The first non-empty title, or "".
	 */
	public String getFirstTitle() {
		for (String title : titles) {
			if (title != null && title.length() > 0) {
				return title;
			}
		}
		return "";
	}
}
