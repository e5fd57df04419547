/*
 * Holds app-wide constants and defaults: URL prefixes treated as external links, a default books
 * folder on external storage, reading-speed defaults and limits, request codes, a cache size and
 * the accepted book file endings. Most of these fields are public static but not final, so a
 * change at runtime affects every reader of the default.
 */
package com.velvirix.preferences;

import android.os.Environment;

import java.io.File;

public class C {

	public static final String[] EXTERNAL_URLS = {"https://", "http://", "market://", "ftp://", "mailto:"};
	
	/**
	 * Resolved once, when the class is first loaded, against the external storage root at that
	 * moment.
	 */
	public static final File DEFA_INTERNAL_BOOKS_DIR = new File(Environment.getExternalStorageDirectory(), "Books/SBReader");
	public static boolean DEFA_IS_FOCUS_MARK = false;
	public static boolean DEFA_IS_ONE_WORD_SHOW = false;
	public static boolean DEFA_IS_PUNCT_DELAY = false;
	public static int DEFA_EXPOSITON = 300;
	public static int DEFA_WIDTH_REACH = 5;
	public static int DEFA_TOTAL_CHAR = 0;
	public static int DEFA_TOTAL_BOOKS = 0;
	/**
	 * Indexed in parallel with MyPreferences.KEY_MODES_TARGETS. Index 0 gives PageViewer a default
	 * of 1, and index 1 gives RunRead a default of 0.
	 */
	static final int[] DEFA_KEYMODES = {1, 0}; 
	public static int DEFA_MIN_WO = 5;
	public static int DEFA_MAX_WO = 100;
	public static int DEFA_MIN_EXP = 50;
	public static int DEFA_MAX_EXP = 5000;
	public static int REQUEST_CODE_OK = 1;
	public static int REQUEST_CODE_FAIL = 2;
	public static int CACHE_FILES_NUM = 30;
	/**
	 * Several entries have no leading dot, so callers matching on these must compare file-name
	 * endings.
	 */
	public static String[] AllowedExt = {".txt", ".fb2", "fb2.zip",
			"fb2.gz", "fb2.gz1", ".htm", ".html", ".shtml", ".epub", ".dok", ".utf8", ".uni"};
	
}
