package com.velvirix.store;

import android.content.Context;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.lanvobex.sbreader_noad.R;
import com.velvirix.parsers.aBookFile;
import com.velvirix.preferences.C;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * One book of the library, as stored by ItemsOpenHelper. Text getters give "" rather than null.
 * file_dir is the full URI string of the book (file:// or content://), or a plain directory path
 * that holds file_name; an empty file_dir means the book bundled in the assets.
 */
public class Item {

	private String id;
	private String title;
	private String author;
	private String lang;
	private String publisher;
	private String annotation;
	private String genre;
	private String type;
	private String image_url;
	private String file_dir;
	private String file_name;
	private String encoding;
	private String readpercent;
	private String id_chapter;
	private String id_word;
	private String date_open;

	public Item() {
	}

	private static String nn(String s) {
		return s == null ? "" : s;
	}

	private static String nnNumber(String s) {
		return TextUtils.isEmpty(s) ? "0" : s;
	}

	public String getId() {
		return id;
	}

	public String getTitle() {
		return nn(title);
	}

	public String getAuthor() {
		return nn(author);
	}

	public String getGenre() {
		return nn(genre);
	}

	public String getAnotation() {
		return nn(annotation);
	}

	public String getPublisher() {
		return nn(publisher);
	}

	public String getLang() {
		return nn(lang);
	}

	/**
	 * "fb2", "fb2.gz", "epub", "html" or "txt".
	 */
	public String getType() {
		return nn(type);
	}

	/**
	 * null when none is stored (EPUB items): aBookFile then detects it.
	 */
	public String getEncoding() {
		return TextUtils.isEmpty(encoding) ? null : encoding;
	}

	public String getFile_name() {
		return nn(file_name);
	}

	public String getFile_dir() {
		return nn(file_dir);
	}

	/**
	 * The cover: a path or a file:// URI string, or "" when the book has none.
	 */
	public String getImageStrUri() {
		return nn(image_url);
	}

	/**
	 * Epoch milliseconds of the last opening as a String, "0" if never opened.
	 */
	public String getDate_open() {
		return nnNumber(date_open);
	}

	public String getReadpercent() {
		return nnNumber(readpercent);
	}

	public String getId_chapter() {
		return nnNumber(id_chapter);
	}

	public String getId_word() {
		return nnNumber(id_word);
	}

	/**
	 * 1 fb2, 2 txt, 3 html, 4 epub, 7 fb2.gz; a type not stored is found from the file name as
	 * aBookFile.detectFileType does.
	 */
	public int getBookType() {
		String t = getType();
		if ("fb2".equals(t)) return 1;
		if ("txt".equals(t)) return 2;
		if ("html".equals(t)) return 3;
		if ("epub".equals(t)) return 4;
		if ("fb2.gz".equals(t)) return 7;
		return aBookFile.detectFileType(getFile_name());
	}

	public boolean haveAPicture() {
		return !TextUtils.isEmpty(image_url);
	}

	public void setImage_url(String image_url) {
		this.image_url = image_url;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public void setGenre(String genre) {
		this.genre = genre;
	}

	public void setAnnotation(String annotation) {
		this.annotation = annotation;
	}

	public void setPublisher(String publisher) {
		this.publisher = publisher;
	}

	public void setLang(String lang) {
		this.lang = lang;
	}

	/**
	 * Opens the book file itself, the way aBookFile.getBookFile finds it.
	 */
	public InputStream getInputStream(Context ctx) throws IOException {
		String dir = getFile_dir();
		if (TextUtils.isEmpty(dir)) {
			return ctx.getAssets().open(ctx.getString(R.string.single_book_name_str));
		}
		if (dir.startsWith("content://")) {
			InputStream is = ctx.getContentResolver().openInputStream(Uri.parse(dir));
			if (is == null) throw new IOException("Can't open " + dir);
			return is;
		}
		return new FileInputStream(getLocalFile());
	}

	/**
	 * The book's file on the device, for a file_dir that is neither empty nor a content URI: a
	 * plain directory holds file_name, a file URI names the file itself.
	 */
	public File getLocalFile() {
		String dir = getFile_dir();
		return dir.startsWith("/") ? new File(dir, getFile_name()) : new File(Uri.parse(dir).getPath());
	}

	/**
	 * 1: a file elsewhere on the device, opened where it lies; 2: a content URI (nothing to delete
	 * from disk); 0: the app's own copy (its book folders) or the bundled asset.
	 */
	public int getFileType(Context ctx) {
		String dir = getFile_dir();
		if (dir.startsWith("content://")) return 2;
		if (TextUtils.isEmpty(dir)) return 0;
		String path = dir.startsWith("/") ? new File(dir, getFile_name()).getAbsolutePath() : Uri.parse(dir).getPath();
		if (path == null) return 0;
		if (isInside(path, ctx.getFilesDir()) || isInside(path, C.DEFA_INTERNAL_BOOKS_DIR)) {
			return 0;
		}
		File[] extDirs = ContextCompat.getExternalFilesDirs(ctx, null);
		if (extDirs != null) {
			for (File ext : extDirs) {
				if (isInside(path, ext)) return 0;
			}
		}
		return 1;
	}

	private static boolean isInside(String path, File dir) {
		return dir != null && path.startsWith(dir.getAbsolutePath() + File.separator);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof Item)) return false;
		Item other = (Item) o;
		return id != null && id.equals(other.id);
	}

	@Override
	public int hashCode() {
		return id != null ? id.hashCode() : System.identityHashCode(this);
	}

	public static class Builder {
		private final Item item = new Item();

		public Builder setId(String id) {
			item.id = id;
			return this;
		}

		public Builder setTile(String title) {
			item.title = title;
			return this;
		}

		public Builder setAuthor(String author) {
			item.author = author;
			return this;
		}

		public Builder setLang(String lang) {
			item.lang = lang;
			return this;
		}

		public Builder setPublisher(String publisher) {
			item.publisher = publisher;
			return this;
		}

		public Builder setAnnotation(String annotation) {
			item.annotation = annotation;
			return this;
		}

		public Builder setGenre(String genre) {
			item.genre = genre;
			return this;
		}

		public Builder setType(String type) {
			item.type = type;
			return this;
		}

		public Builder setImage_url(String image_url) {
			item.image_url = image_url;
			return this;
		}

		public Builder setFile_dir(String file_dir) {
			item.file_dir = file_dir;
			return this;
		}

		public Builder setFile_name(String file_name) {
			item.file_name = file_name;
			return this;
		}

		public Builder setEncoding(String encoding) {
			item.encoding = encoding;
			return this;
		}

		public Builder setReadpercent(String readpercent) {
			item.readpercent = readpercent;
			return this;
		}

		public Builder setId_chapter(String id_chapter) {
			item.id_chapter = id_chapter;
			return this;
		}

		public Builder setId_word(String id_word) {
			item.id_word = id_word;
			return this;
		}

		public Builder setDate_open(String date_open) {
			item.date_open = date_open;
			return this;
		}

		public Item build() {
			return item;
		}
	}
}
