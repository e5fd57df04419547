/*
 * Answers search-suggestion queries by matching the lowercased last URI path segment against the
 * start of each word in every stored item's title-and-author text, and leaves the other
 * ContentProvider operations as no-ops. onCreate builds the database helper and preferences that
 * query reads. query loads all items, sorts them by the sort preference, and adds one cursor row
 * per matching word until the row limit is used up.
 */
package com.velvirix.db;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.velvirix.preferences.MyPreferences;
import com.velvirix.store.Item;
import com.velvirix.util.Utils;

import java.util.ArrayList;
import java.util.Iterator;

public class LibSuggestionsProvider extends ContentProvider {

	/**
	 * The SearchManager column names let the search UI show TEXT_1 (the matched word) and TEXT_2
	 * (the full line), and pass the item id back as intent data.
	 */
	private static final String[] RES_COLUMNS = { BaseColumns._ID,
			SearchManager.SUGGEST_COLUMN_TEXT_1,
			SearchManager.SUGGEST_COLUMN_TEXT_2,
			SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID };

	ItemsOpenHelper db;
	MyPreferences prefs;

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public boolean onCreate() {
		this.db = new ItemsOpenHelper(getContext());
		this.prefs = new MyPreferences(getContext());
		return false;
	}

	@Override
	public Cursor query(final Uri u, final String[] projection, final String selection,
			final String[] selectionArgs, final String sortOrder) {
		MatrixCursor re = null;
		final String querystr = u.getLastPathSegment().toLowerCase();
		int lim;
		try {
			// A missing or non-numeric "limit" makes parseInt throw, so lim falls back to 10.
			lim = Integer.parseInt(u.getQueryParameter("limit"));
		} catch (final Exception e) {
			lim = 10;
		}
		Item item;
		final ArrayList<Item> al = this.db.getAllItems();
		Utils.sortarray(al, this.prefs.getSortBooks());
		final Iterator<Item> iterator = al.iterator();
		re = new MatrixCursor(LibSuggestionsProvider.RES_COLUMNS);
		while (lim > 0 && iterator.hasNext()) {
			item = iterator.next();
			String titleAndAuthor;
			// The same preference value that drives the sort picks the text order: 0 gives "Title
			// - Author", and any other value gives "Author - Title".
			if (this.prefs.getSortBooks() == 0) {
				titleAndAuthor = item.getTitle() + " - " + item.getAuthor();
			} else {
				titleAndAuthor = item.getAuthor() + " - " + item.getTitle();
			}
			// Splitting on whitespace turns "Dune - Herbert" into "Dune", "-" and "Herbert", so
			// the query "he" matches only "Herbert"; an item with several matching words adds
			// several rows that share one _ID.
			final String[] wordBuffer = titleAndAuthor.split("\\s");

			for (final String element : wordBuffer) {
				if (element.toLowerCase().startsWith(querystr)) {
					re.addRow(new String[] { item.getId(), element, titleAndAuthor,
							item.getId() });
					// lim counts rows across all items, so with lim 2 an item that matches three
					// words contributes only two rows.
					if (--lim <= 0) {
						// limit reached: the outer loop ends too
						break;
					}
				}
			}
		}
		return re;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		return 0;
	}

}
