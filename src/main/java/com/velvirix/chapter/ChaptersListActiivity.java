/*
 * Shows the table of contents of a book passed in by the caller and returns the index of the
 * tapped chapter. onCreate turns the chapters into a list of names in the same order, so the
 * tapped row's position is also the chapter's index. The activity reads no database.
 */
package com.velvirix.chapter;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.lanvobex.sbreader_noad.R;
import com.velvirix.parsers.ChaptersEntry;
import com.velvirix.preferences.MyPreferences;
import com.velvirix.util.Utils;

import java.util.ArrayList;

/**
 * Table of contents. Lists the chapters passed in "chapters_arr" by name; a tap returns
 * RESULT_OK with the int extra "id_chap", the index of the chapter in that list.
 */
public class ChaptersListActiivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Utils.setColorScheme(this, new MyPreferences(this));
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list_chapters);
		final Toolbar toolbar = (Toolbar) findViewById(R.id.ms_toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		ArrayList<ChaptersEntry> chapters = getIntent().getParcelableArrayListExtra("chapters_arr");
		// A missing extra is treated as no chapters, so the list is empty and the empty view
		// shows.
		if (chapters == null) chapters = new ArrayList<ChaptersEntry>();
		ArrayList<String> names = new ArrayList<String>();
		for (ChaptersEntry entry : chapters) {
			names.add(entry.getName_section());
		}

		ListView listView = (ListView) findViewById(R.id.list_view);
		listView.setAdapter(new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1, names));
		listView.setEmptyView(findViewById(android.R.id.empty));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent result = new Intent();
				// The row position is sent as an int, so for the third row the caller gets 2.
				result.putExtra("id_chap", position);
				setResult(RESULT_OK, result);
				finish();
			}
		});
	}

	@Override
	public boolean onSupportNavigateUp() {
		// Leaving by the Up button sets no result, so the caller receives RESULT_CANCELED.
		finish();
		return super.onSupportNavigateUp();
	}
}
