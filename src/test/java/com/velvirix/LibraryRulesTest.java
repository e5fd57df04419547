/*
 * Exercises the rules under the library screen without starting it. Utils.sortarray runs on one
 * shared list for each menu order, and LibItemsAdapter's pending deletions are driven through its
 * click handler. EndsByFileFilter is checked on a real folder before and after a Parcel round
 * trip. The suggestions content provider is queried directly through the ContentResolver.
 */
package com.velvirix;

import android.app.Application;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.view.View;

import com.lanvobex.sbreader_noad.R;
import com.velvirix.db.ItemsOpenHelper;
import com.velvirix.preferences.C;
import com.velvirix.store.Item;
import com.velvirix.store.LibItem;
import com.velvirix.store2.LibItemsAdapter;
import com.velvirix.util.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.zallevia.filedialog.FileDialogProperties;
import org.zallevia.filedialog.filters.EndsByFileFilter;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** The rules under the library screen: sort orders, pending deletions, the import filter, suggestions. */
@RunWith(RobolectricTestRunner.class)
public class LibraryRulesTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Builds a book with only the fields the sort orders compare, plus its id.
	 */
	private static Item item(String id, String title, String author, String genre, String dateOpen) {
		return new Item.Builder().setId(id).setTile(title).setAuthor(author).setGenre(genre).setDate_open(dateOpen).build();
	}

	private static String ids(List<Item> items) {
		StringBuilder sb = new StringBuilder();
		for (Item i : items)
			sb.append(i.getId()).append(' ');
		return sb.toString().trim();
	}

	@Test
	public void everySortOrderOfTheMenu() {
		// The mixed case in titles, authors and genres means an order passes only if it ignores
		// case. For order 0, "Apple" before "banana" before "cherry" gives 10 9 2.
		ArrayList<Item> items = new ArrayList<>(Arrays.asList(item("9", "banana", "Lee", "drama", "1700000000000"),
				item("10", "Apple", "lee", "Poetry", "0"), item("2", "cherry", "Ames", "prose", "1700000005000")));
		String[] expected = { "10 9 2", "2 10 9", "9 10 2", "2 9 10", "10 9 2" };
		// The list is sorted in place and never reset. Where keys tie, as "Lee" and "lee" do in
		// order 1, the expected ids keep the order left by the pass before. Order 3 puts the
		// latest date first: 1700000005000, then 1700000000000, then 0 give 2 9 10.
		for (int sort = 0; sort < expected.length; sort++) {
			Utils.sortarray(items, sort);
			assertEquals("sort " + sort, expected[sort], ids(items));
		}
	}

	private View view(int id) {
		View v = new View(app);
		v.setId(id);
		return v;
	}

	@Test
	public void undoAndDeleteFromDiskTakeTheBookOutOfThePendingDeletions() {
		final List<String> pending = new ArrayList<>(), fromDisk = new ArrayList<>();
		// Position 0 of the adapter holds the single web card, so the books sit at positions 1 to
		// 3. The listener records which ids reach pending deletion or deletion from disk.
		LibItemsAdapter adapter = new LibItemsAdapter(app,
				new ArrayList<>(Arrays.asList(item("1", "A", "", "", "0"), item("2", "B", "", "", "0"), item("3", "C", "", "", "0"))),
				new LibItem[] { new LibItem("Web", "http://127.0.0.1/", "") }, new LibItemsAdapter.OnCardActionListener() {
					public void onPendingDeleted(Item[] items) {
						for (Item i : items)
							pending.add(i.getId());
					}

					public void onBookDelFromDiskClicked(Item item) {
						fromDisk.add(item.getId());
					}

					public void onBookCardClicked(Item item) {
					}

					public void onWebLibCardClicked(LibItem link_item) {
					}
				});
		// Every book is marked for deletion. Position 1 then reports view type 2, the pending
		// card, and cancelling it brings back type 1.
		for (int i = 1; i <= 3; i++)
			adapter.deleteItem(i);
		assertEquals(2, adapter.getItemViewType(1));
		adapter.onViewClicked(view(R.id.tv_cancel), 1);
		assertEquals(1, adapter.getItemViewType(1));
		// Deleting from disk hands only book 2 to the listener and removes it from the adapter at
		// once, leaving the web card and books 1 and 3.
		adapter.onViewClicked(view(R.id.tv_delfromdisk), 2);
		assertEquals(Arrays.asList("2"), fromDisk);
		assertEquals(3, adapter.getItemCount());
		// deletePending hands over only book 3, the one still pending, and removes it. The count
		// drops from 3 to 2, the restored book 1 stays a normal card, and nothing is left pending.
		adapter.deletePending();
		assertEquals(Arrays.asList("3"), pending);
		assertEquals(2, adapter.getItemCount());
		assertEquals(1, adapter.getItemViewType(1));
		assertFalse(adapter.hasPendingItems());
	}

	@Test
	public void importFilterKeepsBooksAndFoldersAlsoAfterTravellingWithTheDialogProperties() throws Exception {
		File dir = new File(app.getFilesDir(), "pick");
		new File(dir, "Sub").mkdirs();
		for (String n : new String[] { "a.FB2", "b.fb2.gz", "c.epub", "d.txt", "e.pdf", "f.zip", "g.doc" })
			new File(dir, n).createNewFile();
		FileDialogProperties props = new FileDialogProperties();
		props.filter = new EndsByFileFilter(C.AllowedExt);
		// The properties are written into a Parcel and read back through CREATOR.
		// setDataPosition(0) rewinds the parcel so reading starts at the first written value.
		Parcel parcel = Parcel.obtain();
		props.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		FileDialogProperties back = FileDialogProperties.CREATOR.createFromParcel(parcel);
		// Both the original and the unparcelled filter must keep the folder, the upper-case a.FB2,
		// the gzipped fb2, the epub and the txt, and drop the pdf, zip and doc files.
		for (FileFilter filter : new FileFilter[] { props.filter, back.filter }) {
			TreeSet<String> names = new TreeSet<>();
			for (File f : dir.listFiles(filter))
				names.add(f.getName());
			assertEquals("[Sub, a.FB2, b.fb2.gz, c.epub, d.txt]", names.toString());
		}
		// With no extension list the filter rejects even a book file.
		assertFalse(new EndsByFileFilter(null).accept(new File(dir, "a.FB2")));
	}

	/**
	 * Passes the query as the last path segment. A "?limit=" part in the string becomes the URI's
	 * query parameter.
	 */
	private int suggestions(String query) {
		Cursor c = app.getContentResolver().query(
				Uri.parse("content://com.lanvobex.sbreader_noad.LibSuggestionsProvider/search_suggest_query/" + query), null, null,
				null, null);
		return c.getCount();
	}

	@Test
	public void suggestionsStopAtTheLimitAndListEveryMatchingWord() {
		ItemsOpenHelper db = new ItemsOpenHelper(app);
		// Six books, Sea 0 to Sea 5, all by Ann Seaton.
		for (int i = 0; i < 6; i++)
			db.addItem(new Item.Builder().setTile("Sea " + i).setAuthor("Ann Seaton").build());
		// "Sea n - Ann Seaton": two matching words per book.
		assertEquals(3, suggestions("sea?limit=3"));
		// The match ignores case and finds twelve words, yet the count stops at 10 when no limit
		// is passed. "seat" matches only Seaton, once per book, giving 6.
		assertEquals(10, suggestions("SEA"));
		assertEquals(6, suggestions("seat"));
		assertEquals(0, suggestions("zzz"));
	}
}
