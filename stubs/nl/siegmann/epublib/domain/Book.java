/*
 * A small stand-in for epublib written for this project: only the members the app calls.
 */
package nl.siegmann.epublib.domain;

/**
 * An EPUB book as read by EpubReader.
 */
public class Book {
	private final Metadata metadata;
	private final Resources resources;
	private final Spine spine;
	private final TableOfContents tableOfContents;
	private final Resource coverImage;

	public Book(Metadata metadata, Resources resources, Spine spine, TableOfContents tableOfContents, Resource coverImage) {
		this.metadata = metadata;
		this.resources = resources;
		this.spine = spine;
		this.tableOfContents = tableOfContents;
		this.coverImage = coverImage;
	}

	public Metadata getMetadata() {
		return metadata;
	}

	public Resources getResources() {
		return resources;
	}

	public Spine getSpine() {
		return spine;
	}

	public TableOfContents getTableOfContents() {
		return tableOfContents;
	}

	/**
	 * The cover image, or null when the book names none.
	 */
	public Resource getCoverImage() {
		return coverImage;
	}

	/**
	 * The first title of the metadata, or "".
	 */
	public String getTitle() {
		return metadata.getFirstTitle();
	}
}
