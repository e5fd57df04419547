/*
 * A small stand-in for epublib written for this project: only the members the app calls.
 */
package nl.siegmann.epublib.domain;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * One file of the book: its manifest id, its href relative to the package document, its media
 * type and its bytes.
 */
public class Resource {
	private final String id;
	private final String href;
	private final String mediaType;
	private final byte[] data;

	public Resource(String id, byte[] data, String href, String mediaType) {
		this.id = id;
		this.data = data;
		this.href = href;
		this.mediaType = mediaType;
	}

	public String getId() {
		return id;
	}

	public String getHref() {
		return href;
	}

	public String getMediaType() {
		return mediaType;
	}

	public byte[] getData() throws IOException {
		return data;
	}

	/**
	 * A new stream over the bytes on each call.
	 */
	public InputStream getInputStream() throws IOException {
		return new ByteArrayInputStream(data);
	}
}
