package com.velvirix.parsers;

import android.graphics.Bitmap;

import com.velvirix.store.Item;
import com.velvirix.util.ImagesUtil;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads an FB2 book with SAX. From the title-info of the description it fills the item (title,
 * authors, genres, annotation, language) and from the publish-info the publisher. The binary
 * that the coverpage names (else the first image binary) is written to output as a 100x150 PNG,
 * like the EPUB covers. Names are compared without their namespace prefix, so the parser need
 * not be namespace aware.
 */
public class getBinarySax extends DefaultHandler {

	private final Item item;
	private final FileOutputStream output;

	// Element names from the root down to the current element
	private final ArrayList<String> path = new ArrayList<String>();
	private final StringBuilder text = new StringBuilder();

	private final ArrayList<String> authors = new ArrayList<String>();
	private final ArrayList<String> genres = new ArrayList<String>();
	private String firstName = "";
	private String lastName = "";
	private String nickName = "";
	private final StringBuilder annotation = new StringBuilder();

	private String coverId = null;
	private boolean inCoverBinary = false;
	private boolean coverWritten = false;
	private final StringBuilder binary = new StringBuilder();

	public getBinarySax(Item item, FileOutputStream output) {
		this.item = item;
		this.output = output;
	}

	private static String localName(String localName, String qName) {
		String name = (localName == null || localName.length() == 0) ? qName : localName;
		return name.substring(name.indexOf(':') + 1);
	}

	private boolean inTitleInfo() {
		return path.size() >= 3 && path.get(1).equals("description") && path.get(2).equals("title-info");
	}

	private boolean inPublishInfo() {
		return path.size() >= 3 && path.get(1).equals("description") && path.get(2).equals("publish-info");
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		String name = localName(localName, qName);
		path.add(name);
		text.setLength(0);

		if (inTitleInfo()) {
			if (name.equals("author") && path.size() == 4) {
				firstName = "";
				lastName = "";
				nickName = "";
			} else if (name.equals("image") && path.contains("coverpage") && coverId == null) {
				for (int i = 0; i < attributes.getLength(); i++) {
					if (localName(attributes.getLocalName(i), attributes.getQName(i)).equals("href")) {
						String href = attributes.getValue(i);
						coverId = href.startsWith("#") ? href.substring(1) : href;
					}
				}
			} else if (name.equals("p") && path.contains("annotation") && annotation.length() > 0) {
				annotation.append('\n');
			}
		} else if (name.equals("binary") && path.size() == 2 && !coverWritten) {
			String id = attributes.getValue("id");
			String type = attributes.getValue("content-type");
			boolean isImage = type == null || type.startsWith("image");
			// Without a coverpage the first image is taken
			inCoverBinary = coverId != null ? coverId.equals(id) : isImage;
			binary.setLength(0);
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		if (inCoverBinary) {
			binary.append(ch, start, length);
		} else if (inTitleInfo() && path.contains("annotation")) {
			annotation.append(ch, start, length);
		} else {
			text.append(ch, start, length);
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		String name = localName(localName, qName);
		String value = text.toString().trim();

		if (inTitleInfo()) {
			int depth = path.size();
			if (name.equals("book-title") && depth == 4) {
				item.setTitle(value);
			} else if (name.equals("genre") && depth == 4) {
				if (value.length() > 0) genres.add(value);
			} else if (name.equals("lang") && depth == 4) {
				item.setLang(value);
			} else if (depth == 5 && path.get(3).equals("author")) {
				if (name.equals("first-name")) firstName = value;
				else if (name.equals("last-name")) lastName = value;
				else if (name.equals("nickname")) nickName = value;
			} else if (name.equals("author") && depth == 4) {
				String author = (firstName + " " + lastName).trim();
				if (author.length() == 0) author = nickName;
				if (author.length() > 0) authors.add(author);
			} else if (name.equals("annotation") && depth == 4) {
				item.setAnnotation(annotation.toString().replaceAll("[ \\t\\r]*\\n[ \\t\\r\\n]*", "\n")
						.replaceAll("[ \\t\\r]+", " ").trim());
			} else if (name.equals("title-info")) {
				item.setAuthor(join(authors));
				item.setGenre(join(genres));
			}
		} else if (inPublishInfo()) {
			if (name.equals("publisher") && path.size() == 4) {
				item.setPublisher(value);
			}
		} else if (name.equals("binary") && inCoverBinary) {
			inCoverBinary = false;
			coverWritten = writeCover(binary.toString());
			binary.setLength(0);
		}

		path.remove(path.size() - 1);
		text.setLength(0);
	}

	/**
	 * Decodes the base64 image and writes it scaled to 100x150 as PNG. False when it does not
	 * decode, so a later image may still be taken.
	 */
	private boolean writeCover(String base64) {
		Bitmap bm = ImagesUtil.getBitmapFromBinar(base64);
		if (bm == null) {
			return false;
		}
		try {
			Bitmap.createScaledBitmap(bm, 100, 150, true).compress(Bitmap.CompressFormat.PNG, 90, output);
			output.flush();
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	private static String join(ArrayList<String> values) {
		StringBuilder sb = new StringBuilder();
		for (String v : values) {
			if (sb.length() != 0) sb.append(", ");
			sb.append(v);
		}
		return sb.toString();
	}
}
