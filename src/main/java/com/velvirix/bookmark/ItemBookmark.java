package com.velvirix.bookmark;

/**
 * One bookmark of a book. The readers build it from 10 strings in this order: date (epoch ms),
 * id_item, chapter name, text, percent (a whole number from RunRead, a fraction from PageView),
 * id_chapter, id_word, an unused field (""), file name and file dir.
 */
public class ItemBookmark {

	private static final int FIELDS_COUNT = 10;

	private final String[] fields = new String[FIELDS_COUNT];

	public ItemBookmark(String[] f) {
		if (f == null || f.length != FIELDS_COUNT) {
			throw new IllegalArgumentException("A bookmark takes exactly " + FIELDS_COUNT + " fields");
		}
		for (int i = 0; i < FIELDS_COUNT; i++) {
			fields[i] = f[i] == null ? "" : f[i];
		}
	}

	public String getDate() {
		return fields[0];
	}

	public String getId_item() {
		return fields[1];
	}

	public String getChapterName() {
		return fields[2];
	}

	public String getText() {
		return fields[3];
	}

	public String getPercent() {
		return fields[4];
	}

	public String getId_chapter() {
		return fields[5];
	}

	public String getId_word() {
		return fields[6];
	}

	public String getFile_name() {
		return fields[8];
	}

	public String getFile_dir() {
		return fields[9];
	}

	/**
	 * The 10 fields in the constructor's order.
	 */
	public String[] toArray() {
		return fields.clone();
	}
}
