/*
 * A small stand-in for epublib written for this project: only the members the app calls.
 */
package nl.siegmann.epublib.domain;

public class Author {
	private final String firstname;
	private final String lastname;

	public Author(String firstname, String lastname) {
		this.firstname = firstname;
		this.lastname = lastname;
	}

	public String getFirstname() {
		return firstname;
	}

	public String getLastname() {
		return lastname;
	}
}
