/*
 * Shows the bookmarks of one book as a list and hands the tapped one back to the calling activity.
 * onCreate loads the bookmarks once from ItemsOpenHelper. The same list feeds both BookmarkAdapter
 * and the click listener, so a row's position indexes the bookmark it shows. Nothing is written to
 * the database here.
 */
package com.velvirix.bookmark;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvobex.sbreader_noad.R;
import com.velvirix.db.ItemsOpenHelper;
import com.velvirix.preferences.MyPreferences;
import com.velvirix.util.Utils;

import java.util.ArrayList;

/**
 * Bookmarks of the book given by the String extra "id_item". A tap returns RESULT_OK with the
 * String extras "id_chap" and "id_word" of the bookmark.
 */
public class Bookmarks extends AppCompatActivity {

	private static final String DATE_PATTERN = "yyyy-MM-dd HH:mm";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Runs ahead of super.onCreate and setContentView, so whatever it sets is in place before
		// any view of the layout is inflated.
		Utils.setColorScheme(this, new MyPreferences(this));
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bookmarks);
		final Toolbar toolbar = (Toolbar) findViewById(R.id.ms_toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		String id_item = getIntent().getStringExtra("id_item");
		// The list comes back newest first. A null id gives an empty list, and then the view at
		// android.R.id.empty shows instead of rows.
		final ArrayList<ItemBookmark> bookmarks =
				new ItemsOpenHelper(this).getItemBookmarks(id_item);

		ListView listView = (ListView) findViewById(R.id.list_view);
		listView.setAdapter(new BookmarkAdapter(this, bookmarks));
		listView.setEmptyView(findViewById(android.R.id.empty));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ItemBookmark bookmark = bookmarks.get(position);
				Intent result = new Intent();
				// Both values go back as Strings, while the table of contents returns "id_chap" as
				// an int.
				result.putExtra("id_chap", bookmark.getId_chapter());
				result.putExtra("id_word", bookmark.getId_word());
				setResult(RESULT_OK, result);
				finish();
			}
		});
	}

	@Override
	public boolean onSupportNavigateUp() {
		// No result is set on this path, so the caller receives RESULT_CANCELED and no extras.
		finish();
		return super.onSupportNavigateUp();
	}

	/**
	 * One bookmark_row per bookmark: date, chapter name, text and percent read.
	 */
	private static class BookmarkAdapter extends ArrayAdapter<ItemBookmark> {

		BookmarkAdapter(Context context, ArrayList<ItemBookmark> bookmarks) {
			super(context, R.layout.bookmark_row, bookmarks);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			// A recycled row is reused as it is, and every field below is set again so it never
			// keeps the previous bookmark's text.
			if (row == null) {
				row = LayoutInflater.from(getContext())
						.inflate(R.layout.bookmark_row, parent, false);
			}
			// For a stored percent of "37" the last field reads 37.0%, and for "0.5" it reads
			// 0.5%. The decimal separator follows the default locale.
			ItemBookmark bookmark = getItem(position);
			// The date is stored as epoch milliseconds.
			((TextView) row.findViewById(R.id.bm_date)).setText(
					Utils.getTimeDate(Long.parseLong(bookmark.getDate()), DATE_PATTERN));
			((TextView) row.findViewById(R.id.bm_chapter)).setText(bookmark.getChapterName());
			((TextView) row.findViewById(R.id.bm_text)).setText(bookmark.getText());
			// The fast reader stores a whole percent, the page reader a fraction: both are shown
			// with one decimal.
			((TextView) row.findViewById(R.id.bm_percent)).setText(
					String.format("%.1f%%", Float.parseFloat(bookmark.getPercent())));
			return row;
		}
	}
}
