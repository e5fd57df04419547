package com.velvirix.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.text.TextUtils;

import com.velvirix.bookmark.ItemBookmark;
import com.velvirix.parsers.ChaptersEntry;
import com.velvirix.parsers.aBookFile;
import com.velvirix.preferences.BookPositionHolder;
import com.velvirix.service.IndexerService;
import com.velvirix.store.Item;
import com.velvirix.util.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.TreeMap;

/**
 * The library database: the books (items), the chapters of each book, the bookmarks, and the
 * word-frequency dictionary used for adaptive delays together with the names of the frequency
 * files already loaded into it. Every instance opens the same database file, from any thread.
 *
 * Frequency files (R.raw, loaded by loadFreqTableFile): text in the given encoding, one word per
 * line as "word&lt;TAB&gt;frequency". The frequency is a float on the scale TextCalc reads: 4.0 and
 * above is a common word (no added delay); below 4.0 a rare one, whose added delay grows as
 * (4.4 - frequency) / 4.4 (for example log10 of the occurrences per billion words). A word in no
 * file gets the full added delay. Empty lines, lines starting with '#', lines without a TAB or
 * with a frequency that is not a number are skipped, and so are words shorter than 5 letters,
 * which TextCalc never looks up. The key is Utils.HashCode64_2 of the word trimmed and
 * lower-cased exactly as TextCalc does it.
 */
public class ItemsOpenHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "items.db";
	private static final int DATABASE_VERSION = 1;

	private static final String TABLE_ITEMS = "items";
	private static final String TABLE_CHAPTERS = "chapters";
	private static final String TABLE_BOOKMARKS = "bookmarks";
	private static final String TABLE_WORDS = "words";
	private static final String TABLE_FREQ_FILES = "freq_files";

	private static final String[] ITEM_COLUMNS = { "_id", "title", "author", "lang", "publisher",
			"annotation", "genre", "type", "image_url", "file_dir", "file_name", "encoding",
			"readpercent", "id_chapter", "id_word", "date_open" };
	private static final String[] CHAPTER_COLUMNS = { "start_section", "end_section",
			"name_section", "total_chars" };
	private static final String[] BOOKMARK_COLUMNS = { "date", "id_item", "chapter_name", "text",
			"percent", "id_chapter", "id_word", "extra", "file_name", "file_dir" };

	/** Rows written in one transaction while a frequency file loads. */
	private static final int FREQ_BATCH = 500;
	/** SQLite takes at most 999 parameters in one statement. */
	private static final int MAX_QUERY_ARGS = 500;
	private static final int MIN_WORD_LENGTH = 5;

	private final Context mContext;

	public ItemsOpenHelper(Context context) {
		super(appContext(context), DATABASE_NAME, null, DATABASE_VERSION);
		mContext = appContext(context);
	}

	private static Context appContext(Context context) {
		Context app = context.getApplicationContext();
		return app != null ? app : context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// "IF NOT EXISTS": loaders on several threads may open a new database at the same time.
		db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_ITEMS + " ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, author TEXT, lang TEXT, "
				+ "publisher TEXT, annotation TEXT, genre TEXT, type TEXT, image_url TEXT, "
				+ "file_dir TEXT, file_name TEXT, encoding TEXT, "
				+ "readpercent TEXT DEFAULT '0', id_chapter TEXT DEFAULT '0', "
				+ "id_word TEXT DEFAULT '0', date_open TEXT DEFAULT '0')");
		db.execSQL("CREATE INDEX IF NOT EXISTS items_file_name ON " + TABLE_ITEMS + " (file_name)");
		db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_CHAPTERS + " ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, id_item INTEGER NOT NULL, "
				+ "num INTEGER NOT NULL, start_section INTEGER, end_section INTEGER, "
				+ "name_section TEXT, total_chars INTEGER)");
		db.execSQL("CREATE INDEX IF NOT EXISTS chapters_item ON " + TABLE_CHAPTERS + " (id_item, num)");
		db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_BOOKMARKS + " ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, date TEXT, id_item TEXT, "
				+ "chapter_name TEXT, text TEXT, percent TEXT, id_chapter TEXT, id_word TEXT, "
				+ "extra TEXT, file_name TEXT, file_dir TEXT)");
		db.execSQL("CREATE INDEX IF NOT EXISTS bookmarks_item ON " + TABLE_BOOKMARKS + " (id_item)");
		db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_WORDS + " (hash INTEGER PRIMARY KEY, freq REAL)");
		db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_FREQ_FILES + " (name TEXT PRIMARY KEY)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_ITEMS);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_CHAPTERS);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_BOOKMARKS);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_WORDS);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_FREQ_FILES);
		onCreate(db);
	}

	// ---------------------------------------------------------------- items

	private static String str(Cursor c, int index) {
		return c.isNull(index) ? null : c.getString(index);
	}

	private static Item itemFromCursor(Cursor c) {
		return new Item.Builder()
				.setId(str(c, 0))
				.setTile(str(c, 1))
				.setAuthor(str(c, 2))
				.setLang(str(c, 3))
				.setPublisher(str(c, 4))
				.setAnnotation(str(c, 5))
				.setGenre(str(c, 6))
				.setType(str(c, 7))
				.setImage_url(str(c, 8))
				.setFile_dir(str(c, 9))
				.setFile_name(str(c, 10))
				.setEncoding(str(c, 11))
				.setReadpercent(str(c, 12))
				.setId_chapter(str(c, 13))
				.setId_word(str(c, 14))
				.setDate_open(str(c, 15))
				.build();
	}

	/**
	 * Stores a new book; its id is given by the database. Unless the item carries them, the
	 * position starts at chapter 0, word 0, 0 percent, and date_open at "0" (never opened), so
	 * that a position restored from the cloud wins over it.
	 */
	public void addItem(Item item) {
		ContentValues cv = new ContentValues();
		cv.put("title", item.getTitle());
		cv.put("author", item.getAuthor());
		cv.put("lang", item.getLang());
		cv.put("publisher", item.getPublisher());
		cv.put("annotation", item.getAnotation());
		cv.put("genre", item.getGenre());
		cv.put("type", item.getType());
		cv.put("image_url", item.getImageStrUri());
		cv.put("file_dir", item.getFile_dir());
		cv.put("file_name", item.getFile_name());
		cv.put("encoding", item.getEncoding());
		cv.put("readpercent", item.getReadpercent());
		cv.put("id_chapter", item.getId_chapter());
		cv.put("id_word", item.getId_word());
		cv.put("date_open", item.getDate_open());
		getWritableDatabase().insert(TABLE_ITEMS, null, cv);
	}

	/**
	 * Returns null for an unknown (or null) id.
	 */
	public Item getItem(String id) {
		if (id == null) return null;
		Cursor c = getReadableDatabase().query(TABLE_ITEMS, ITEM_COLUMNS, "_id = ?",
				new String[] { id }, null, null, null);
		try {
			return c.moveToFirst() ? itemFromCursor(c) : null;
		} finally {
			c.close();
		}
	}

	/**
	 * All books, in the order they were added.
	 */
	public ArrayList<Item> getAllItems() {
		ArrayList<Item> items = new ArrayList<Item>();
		Cursor c = getReadableDatabase().query(TABLE_ITEMS, ITEM_COLUMNS, null, null, null, null,
				"_id");
		try {
			while (c.moveToNext()) {
				items.add(itemFromCursor(c));
			}
		} finally {
			c.close();
		}
		return items;
	}

	/**
	 * Writes the given columns (readpercent, id_chapter, id_word, date_open, ...) of one book. An
	 * unknown id changes nothing.
	 */
	public void updateItem(String id, ContentValues cv) {
		if (id == null) return;
		getWritableDatabase().update(TABLE_ITEMS, cv, "_id = ?", new String[] { id });
	}

	/**
	 * Removes a book from the library with its chapters and bookmarks; the book file stays.
	 */
	public void deleteItem(String id) {
		if (id == null) return;
		SQLiteDatabase db = getWritableDatabase();
		String[] args = new String[] { id };
		db.beginTransaction();
		try {
			db.delete(TABLE_CHAPTERS, "id_item = ?", args);
			db.delete(TABLE_BOOKMARKS, "id_item = ?", args);
			db.delete(TABLE_ITEMS, "_id = ?", args);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * True when a book with this file name is in the library.
	 */
	public boolean isBookFileLoaded(String fileName) {
		if (fileName == null) return false;
		Cursor c = getReadableDatabase().query(TABLE_ITEMS, new String[] { "_id" },
				"file_name = ?", new String[] { fileName }, null, null, null, "1");
		try {
			return c.moveToFirst();
		} finally {
			c.close();
		}
	}

	/**
	 * The id of the (latest added) book whose file_dir is this URI, or null.
	 */
	public String getIDForUri(Uri uri) {
		if (uri == null) return null;
		Cursor c = getReadableDatabase().query(TABLE_ITEMS, new String[] { "_id" },
				"file_dir = ?", new String[] { uri.toString() }, null, null, "_id DESC", "1");
		try {
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			c.close();
		}
	}

	public void clearImgUrl(String id) {
		if (id == null) return;
		ContentValues cv = new ContentValues();
		cv.put("image_url", "");
		getWritableDatabase().update(TABLE_ITEMS, cv, "_id = ?", new String[] { id });
	}

	// ---------------------------------------------------------------- positions (cloud)

	private static int parseIntLoose(String s) {
		if (TextUtils.isEmpty(s)) return 0;
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			try {
				return Math.round(Float.parseFloat(s.trim()));
			} catch (NumberFormatException e1) {
				return 0;
			}
		}
	}

	private static long parseLongLoose(String s) {
		if (TextUtils.isEmpty(s)) return 0L;
		try {
			return Long.parseLong(s.trim());
		} catch (NumberFormatException e) {
			return 0L;
		}
	}

	/**
	 * One position per book file name (the name is the same on every device, the folder is not).
	 * When several books share a file name, the one opened last gives the position.
	 */
	public BookPositionHolder[] getMergedBookPositions() {
		TreeMap<String, BookPositionHolder> positions = new TreeMap<String, BookPositionHolder>();
		Cursor c = getReadableDatabase().query(TABLE_ITEMS,
				new String[] { "file_name", "id_word", "id_chapter", "readpercent", "date_open" },
				null, null, null, null, "_id");
		try {
			while (c.moveToNext()) {
				String bookFile = str(c, 0);
				if (TextUtils.isEmpty(bookFile)) continue;
				BookPositionHolder bph = new BookPositionHolder(bookFile,
						parseIntLoose(str(c, 1)), parseIntLoose(str(c, 2)),
						parseIntLoose(str(c, 3)), parseLongLoose(str(c, 4)));
				BookPositionHolder known = positions.get(bookFile);
				if (known == null || known.getLastOpen() < bph.getLastOpen()) {
					positions.put(bookFile, bph);
				}
			}
		} finally {
			c.close();
		}
		return positions.values().toArray(new BookPositionHolder[positions.size()]);
	}

	/**
	 * Writes each position to the books with its file name, unless the book was opened here
	 * later than the position was taken. Positions of books not in this library are skipped.
	 */
	public void saveBookPositions(BookPositionHolder[] positions) {
		if (positions == null) return;
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		try {
			for (BookPositionHolder bph : positions) {
				if (bph == null || TextUtils.isEmpty(bph.getBookFile())) continue;
				Cursor c = db.query(TABLE_ITEMS, new String[] { "_id", "date_open" },
						"file_name = ?", new String[] { bph.getBookFile() }, null, null, null);
				try {
					while (c.moveToNext()) {
						if (parseLongLoose(str(c, 1)) > bph.getLastOpen()) continue;
						ContentValues cv = new ContentValues();
						cv.put("id_word", String.valueOf(bph.getWord_id()));
						cv.put("id_chapter", String.valueOf(bph.getChap_id()));
						cv.put("readpercent", String.valueOf(bph.getReadpercent()));
						cv.put("date_open", String.valueOf(bph.getLastOpen()));
						db.update(TABLE_ITEMS, cv, "_id = ?", new String[] { c.getString(0) });
					}
				} finally {
					c.close();
				}
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	// ---------------------------------------------------------------- chapters

	private ArrayList<ChaptersEntry> readChapters(String id_item) {
		ArrayList<ChaptersEntry> chapters = new ArrayList<ChaptersEntry>();
		Cursor c = getReadableDatabase().query(TABLE_CHAPTERS, CHAPTER_COLUMNS, "id_item = ?",
				new String[] { id_item }, null, null, "num");
		try {
			while (c.moveToNext()) {
				chapters.add(new ChaptersEntry(c.getInt(0), c.getInt(1), c.isNull(2) ? "" : c.getString(2),
						c.getInt(3), id_item));
			}
		} finally {
			c.close();
		}
		return chapters;
	}

	/**
	 * Replaces the stored chapters of a book by these, kept in this order.
	 */
	public void setChapters(String id_item, ArrayList<ChaptersEntry> chapters) {
		if (id_item == null) return;
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		try {
			db.delete(TABLE_CHAPTERS, "id_item = ?", new String[] { id_item });
			if (chapters != null) {
				int num = 0;
				for (ChaptersEntry ce : chapters) {
					ContentValues cv = new ContentValues();
					cv.put("id_item", id_item);
					cv.put("num", num++);
					cv.put("start_section", ce.getStart_section());
					cv.put("end_section", ce.getEnd_section());
					cv.put("name_section", ce.getName_section());
					cv.put("total_chars", ce.getTotalChars());
					db.insert(TABLE_CHAPTERS, null, cv);
				}
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * The chapters of a book in reading order, each carrying the book id. The first call for a
	 * book indexes its file (as the readers open it) and stores the result. An unknown id, or a
	 * book file that cannot be read, gives an empty list.
	 */
	public ArrayList<ChaptersEntry> getChapters(String id_item) {
		if (id_item == null) return new ArrayList<ChaptersEntry>();
		ArrayList<ChaptersEntry> chapters = readChapters(id_item);
		if (chapters.isEmpty()) {
			Item item = getItem(id_item);
			if (item != null) {
				try {
					aBookFile bookFile = aBookFile.getBookFile(mContext, item.getFile_dir(),
							item.getFile_name(), item.getBookType(), item.getEncoding());
					ArrayList<ChaptersEntry> indexed = bookFile.indexedArrayChapters();
					if (!indexed.isEmpty()) {
						setChapters(id_item, indexed);
						chapters = readChapters(id_item);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return chapters;
	}

	// ---------------------------------------------------------------- bookmarks

	public void addItemBookmark(ItemBookmark bookmark) {
		String[] f = bookmark.toArray();
		ContentValues cv = new ContentValues();
		for (int i = 0; i < BOOKMARK_COLUMNS.length; i++) {
			cv.put(BOOKMARK_COLUMNS[i], f[i]);
		}
		getWritableDatabase().insert(TABLE_BOOKMARKS, null, cv);
	}

	/**
	 * The bookmarks of one book, newest first.
	 */
	public ArrayList<ItemBookmark> getItemBookmarks(String id_item) {
		ArrayList<ItemBookmark> bookmarks = new ArrayList<ItemBookmark>();
		if (id_item == null) return bookmarks;
		Cursor c = getReadableDatabase().query(TABLE_BOOKMARKS, BOOKMARK_COLUMNS, "id_item = ?",
				new String[] { id_item }, null, null, "CAST(date AS INTEGER) DESC, _id DESC");
		try {
			while (c.moveToNext()) {
				String[] f = new String[BOOKMARK_COLUMNS.length];
				for (int i = 0; i < f.length; i++) {
					f[i] = str(c, i);
				}
				bookmarks.add(new ItemBookmark(f));
			}
		} finally {
			c.close();
		}
		return bookmarks;
	}

	// ---------------------------------------------------------------- word frequencies

	/**
	 * The word key TextCalc looks up: the word trimmed of non-letters and lower-cased, or null
	 * when that leaves fewer than 5 letters.
	 */
	private static String dictionaryWord(String word) {
		String w = com.velvirix.util.TextUtils.trimNonChar(word.trim());
		if (w.length() < MIN_WORD_LENGTH) return null;
		return w.toLowerCase();
	}

	/**
	 * The stored frequency of each of these keys that is in the dictionary (never null).
	 */
	public TreeMap<Long, Float> getWordFreqsSQ(HashSet<Long> keys) {
		TreeMap<Long, Float> result = new TreeMap<Long, Float>();
		if (keys == null || keys.isEmpty()) return result;
		SQLiteDatabase db = getReadableDatabase();
		Iterator<Long> it = keys.iterator();
		while (it.hasNext()) {
			ArrayList<String> args = new ArrayList<String>();
			StringBuilder in = new StringBuilder();
			while (it.hasNext() && args.size() < MAX_QUERY_ARGS) {
				if (in.length() > 0) in.append(',');
				in.append('?');
				args.add(String.valueOf(it.next()));
			}
			Cursor c = db.query(TABLE_WORDS, new String[] { "hash", "freq" },
					"hash IN (" + in + ")", args.toArray(new String[args.size()]), null, null, null);
			try {
				while (c.moveToNext()) {
					result.put(c.getLong(0), c.getFloat(1));
				}
			} finally {
				c.close();
			}
		}
		return result;
	}

	/**
	 * True when the frequency file of this name has been loaded completely.
	 */
	public boolean isFileLoaded(String name) {
		if (name == null) return false;
		Cursor c = getReadableDatabase().query(TABLE_FREQ_FILES, new String[] { "name" },
				"name = ?", new String[] { name }, null, null, null);
		try {
			return c.moveToFirst();
		} finally {
			c.close();
		}
	}

	/**
	 * Empties the dictionary; no file counts as loaded afterwards.
	 */
	public void clearDictonary() {
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		try {
			db.delete(TABLE_WORDS, null, null);
			db.delete(TABLE_FREQ_FILES, null, null);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	private static BufferedReader openRaw(Context ctx, int rawId, String enc) throws IOException {
		InputStream is;
		try {
			is = ctx.getResources().openRawResource(rawId);
		} catch (Resources.NotFoundException e) {
			throw new IOException("No raw resource " + rawId, e);
		}
		return new BufferedReader(new InputStreamReader(is, TextUtils.isEmpty(enc) ? "UTF-8" : enc));
	}

	/**
	 * Waits while pn asks for a pause and reports the status when the pause ends. False when an
	 * interruption ends the load.
	 */
	private static boolean holdWhilePaused(IndexerService.ProgressNotifier pn, int lineNum, int totalLines) {
		if (!pn.isPauseRequsted()) return !pn.isInterruptionRequested();
		while (pn.isPauseRequsted() && !pn.isInterruptionRequested()) {
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				return false;
			}
		}
		if (pn.isInterruptionRequested()) return false;
		pn.reportRecordStatus(lineNum, totalLines);
		return true;
	}

	/**
	 * Loads one frequency file (format in the class comment) into the dictionary and marks name
	 * as loaded once the whole file is in. pn may be null. Otherwise progress goes to
	 * pn.reportRecordStatus(line, lines) at the start, at most once per pn.getNotifyPeriod() and
	 * when a pause starts or ends; a pause request, seen at the start and every FREQ_BATCH lines,
	 * holds the loading until it is lifted, and an interruption request ends it, leaving the file
	 * unmarked (rows written so far stay; a later load writes them again).
	 */
	public void loadFreqTableFile(Context ctx, int rawId, String name, String enc,
			IndexerService.ProgressNotifier pn) throws IOException {
		int totalLines = 0;
		BufferedReader counter = openRaw(ctx, rawId, enc);
		try {
			while (counter.readLine() != null) totalLines++;
		} finally {
			counter.close();
		}
		if (totalLines == 0) totalLines = 1;

		SQLiteDatabase db = getWritableDatabase();
		SQLiteStatement insert = db.compileStatement(
				"INSERT OR REPLACE INTO " + TABLE_WORDS + " (hash, freq) VALUES (?, ?)");
		BufferedReader reader = openRaw(ctx, rawId, enc);
		int lineNum = 0;
		long lastReport = 0L;
		boolean inTransaction = false;
		try {
			if (pn != null) {
				if (pn.isInterruptionRequested()) return;
				pn.reportRecordStatus(0, totalLines);
				if (!holdWhilePaused(pn, 0, totalLines)) return;
				lastReport = System.currentTimeMillis();
			}
			db.beginTransactionNonExclusive();
			inTransaction = true;
			String line;
			while ((line = reader.readLine()) != null) {
				if (lineNum == 0 && line.length() > 0 && line.charAt(0) == '\uFEFF') {
					line = line.substring(1);
				}
				lineNum++;
				int tab = line.indexOf('\t');
				if (tab > 0 && !line.startsWith("#")) {
					String word = dictionaryWord(line.substring(0, tab));
					if (word != null) {
						try {
							float freq = Float.parseFloat(line.substring(tab + 1).trim());
							insert.bindLong(1, Utils.HashCode64_2(word));
							insert.bindDouble(2, freq);
							insert.executeInsert();
						} catch (NumberFormatException e) {
							// not a number: the line is skipped
						}
					}
				}
				if (lineNum % FREQ_BATCH == 0 && pn != null) {
					db.setTransactionSuccessful();
					db.endTransaction();
					inTransaction = false;
					if (pn.isInterruptionRequested()) return;
					if (pn.isPauseRequsted()) {
						pn.reportRecordStatus(lineNum, totalLines);
						if (!holdWhilePaused(pn, lineNum, totalLines)) return;
						lastReport = System.currentTimeMillis();
					} else if (System.currentTimeMillis() - lastReport >= pn.getNotifyPeriod()) {
						pn.reportRecordStatus(lineNum, totalLines);
						lastReport = System.currentTimeMillis();
					}
					db.beginTransactionNonExclusive();
					inTransaction = true;
				}
			}
			ContentValues cv = new ContentValues();
			cv.put("name", name);
			db.insertWithOnConflict(TABLE_FREQ_FILES, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
			db.setTransactionSuccessful();
		} finally {
			if (inTransaction) db.endTransaction();
			insert.close();
			reader.close();
		}
		if (pn != null) pn.reportRecordStatus(totalLines, totalLines);
	}
}
