/*
 * Drives the library screen and the book details through AppDriver, usually starting from the
 * launcher intent. Books go straight into ItemsOpenHelper, backed by small FB2 files written to
 * app or external storage. The helpers find cards by adapter position: positions below webCards()
 * hold web library cards, and books follow in the stored sort order. Each test taps views, menu
 * items, dialogs or a swipe callback, then calls driver.settle() or runFor(). That lets posted
 * work and new activities run before the asserts read the top activity, the preferences or the
 * database.
 */
package com.velvirix;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.lanvobex.sbreader_noad.R;
import com.miverix.gameservices.GameHelperFragment;
import com.velvirix.db.ItemsOpenHelper;
import com.velvirix.fragments.GPlusLoginFrgm;
import com.velvirix.preferences.MyPreferences;
import com.velvirix.store.Item;
import com.velvirix.visiblealltext.PageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.xmlpull.v1.XmlPullParser;
import org.zallevia.filedialog.FileDialogFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The library screen and book details, as the app starts them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class LibraryTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Preferences and database open on the same test application the started activities use, so
	 * values set here are the ones they read.
	 */
	private final MyPreferences prefs = new MyPreferences(app);
	private final ItemsOpenHelper db = new ItemsOpenHelper(app);
	/**
	 * Not final because tests that start the app a second time replace it with a new AppDriver.
	 */
	private AppDriver driver = new AppDriver();

	/** A small FB2 book. */
	static File fb2(File dir, String name, String title) throws IOException {
		// Writes a minimal FictionBook with genre prose, author Ann Lee, language en and one
		// section whose paragraph contains the title. The folder is created first so a missing
		// parent does not fail the write.
		dir.mkdirs();
		File f = new File(dir, name);
		Files.write(f.toPath(), ("<?xml version=\"1.0\" encoding=\"utf-8\"?><FictionBook xmlns=\"http://www.gribuser.ru/xml/fictionbook/2.0\">"
				+ "<description><title-info><genre>prose</genre><author><first-name>Ann</first-name><last-name>Lee</last-name></author>"
				+ "<book-title>" + title + "</book-title><lang>en</lang></title-info></description><body><section><title><p>One</p></title>"
				+ "<p>The first words of " + title + " are here, and then some more words.</p></section></body></FictionBook>").getBytes("UTF-8"));
		return f;
	}

	private String addBook(String title, String author, String cover) throws IOException {
		File f = fb2(new File(app.getFilesDir(), "books"), title + ".fb2", title);
		db.addItem(new Item.Builder().setTile(title).setAuthor(author).setGenre("prose").setLang("en").setPublisher("Pub " + title)
				.setAnnotation("About " + title).setType("fb2").setFile_dir(Uri.fromFile(f).toString()).setFile_name(f.getName())
				.setEncoding("utf-8").setImage_url(cover).build());
		ArrayList<Item> all = db.getAllItems();
		return all.get(all.size() - 1).getId();
	}

	private Activity library() {
		// Marks the help and the sign-in offer as already shown, so the launcher lands on the
		// library with nothing above it.
		prefs.setIsModalShown(true);
		prefs.setSingInShownStatus(1);
		return launch();
	}

	private Activity launch() {
		return driver.start(new Intent(app, WaitPlease.class).setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
	}

	private int webCards() {
		// Web cards come first in the list, one per title in the resource array, so book positions
		// start at this count.
		return app.getResources().getStringArray(R.array.weblib_titles).length;
	}

	private RecyclerView list() {
		return (RecyclerView) driver.top().findViewById(R.id.rv_library);
	}

	private RecyclerView.ViewHolder holder(int pos) {
		// Scrolling binds the card at that position and settle lets the layout run.
		// findViewHolderForAdapterPosition finds only a bound holder.
		list().scrollToPosition(pos);
		driver.settle();
		return list().findViewHolderForAdapterPosition(pos);
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private String title(int pos) {
		return text(holder(pos).itemView, R.id.item_title);
	}

	private int resId(ImageView v) {
		// Reads the resource id the drawable was created from, via its Robolectric shadow, to tell
		// the noimage placeholder from a loaded cover.
		return shadowOf(v.getDrawable()).getCreatedFromResId();
	}

	private void clickMenu(int id) {
		shadowOf(driver.top()).clickMenuItem(id);
		driver.settle();
	}

	private <T> T fragment(String tag) {
		// The cast is unchecked: the caller's variable type picks T, and null comes back when no
		// fragment has the tag.
		return (T) ((FragmentActivity) driver.top()).getSupportFragmentManager().findFragmentByTag(tag);
	}

	@Test
	public void libraryShowsWebCardsThenBooksWithTheirData() throws Exception {
		// A real 20 by 30 PNG gives the first book a cover file to load.
		File cover = new File(app.getFilesDir(), "cover.png");
		try (FileOutputStream out = new FileOutputStream(cover)) {
			Bitmap.createBitmap(20, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		addBook("Zebra Days", "Bob Ray", cover.getAbsolutePath());
		addBook("apple Tales", "Ann Lee", "");
		library();
		int w = webCards();
		// The two books follow the web cards.
		assertEquals(w + 2, list().getAdapter().getItemCount());
		View web = holder(0).itemView;
		assertEquals(app.getResources().getStringArray(R.array.weblib_titles)[0], text(web, R.id.wl_cell_Title));
		assertEquals(app.getResources().getStringArray(R.array.weblib_addresses)[0], text(web, R.id.wl_cell_URL));
		assertEquals(app.getResources().getStringArray(R.array.weblib_descriptions)[0], text(web, R.id.wl_cell_desc));
		// Sorted by title (the stored order 0) without regard to case.
		View first = holder(w).itemView;
		// apple Tales was added second but comes first, since a sorts before Z once case is
		// ignored.
		assertEquals("apple Tales", text(first, R.id.item_title));
		assertEquals("Ann Lee", text(first, R.id.item_author));
		assertEquals(app.getString(R.string.Readed_S_Str, "0"), text(first, R.id.item_readed));
		assertEquals(app.getString(R.string.FormatStr, "fb2"), text(first, R.id.item_format));
		assertEquals(R.drawable.noimage, resId((ImageView) first.findViewById(R.id.imageitemtech)));
		assertEquals(R.drawable.ic_src_local, resId((ImageView) first.findViewById(R.id.iv_src_icon)));
		View second = holder(w + 1).itemView;
		assertEquals("Zebra Days", text(second, R.id.item_title));
		// Gives the cover 300 ms of run time before checking that the image is no longer the
		// placeholder.
		driver.runFor(300);
		assertTrue(resId((ImageView) second.findViewById(R.id.imageitemtech)) != R.drawable.noimage);
	}

	@Test
	public void bookCardOpensDetailsWhoseReadButtonStartsTheFastReader() throws Exception {
		String id = addBook("Zebra Days", "Bob Ray", "");
		library();
		// The only book card sits right after the web cards.
		holder(webCards()).itemView.performClick();
		Activity details = driver.settle();
		assertEquals(BookDetailed.class, details.getClass());
		View v = details.getWindow().getDecorView();
		assertEquals("Zebra Days", text(v, R.id.bd_title));
		assertEquals("Bob Ray", text(v, R.id.bd_author));
		assertEquals("prose", text(v, R.id.bd_genre));
		assertEquals("en", text(v, R.id.bd_lang));
		assertEquals("Pub Zebra Days", text(v, R.id.bd_publisher));
		assertEquals("About Zebra Days", text(v, R.id.bd_annotation));
		assertEquals(app.getString(R.string.FormatStr, "fb2"), text(v, R.id.bd_format));
		assertEquals(app.getString(R.string.Readed_S_Str, "0"), text(v, R.id.bd_progress));
		assertEquals(View.VISIBLE, details.findViewById(R.id.bd_tooltip).getVisibility());
		// Showing the hint stores the flag, and with that flag set a later details screen hides
		// the hint.
		assertTrue(prefs.getIsBDTooltipShown());
		details.findViewById(R.id.bd_read).performClick();
		Activity reader = driver.settle();
		assertEquals(RunRead.class, reader.getClass());
		// The reader receives the book by its id in the id_item extra.
		assertEquals(id, reader.getIntent().getStringExtra("id_item"));
	}

	@Test
	public void detailsHintShowsOnceAndAnUnknownBookEndsWithTheError() throws Exception {
		String id = addBook("Zebra Days", "Bob Ray", "");
		prefs.setIsBDTooltipShown(true);
		Activity details = driver.start(new Intent(app, BookDetailed.class).putExtra("id_item", id));
		assertEquals(View.GONE, details.findViewById(R.id.bd_tooltip).getVisibility());
		driver = new AppDriver();
		// No book has id 999, so the screen shows the removed-from-library message and finishes
		// once that is confirmed.
		Activity unknown = driver.start(new Intent(app, BookDetailed.class).putExtra("id_item", "999"));
		android.support.v7.app.AlertDialog error = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.str_bookRemovedFromLib), text(error.getWindow().getDecorView(), android.R.id.message));
		error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		driver.settle();
		assertTrue(unknown.isFinishing());
	}

	@Test
	public void shortcutWithABookOpensThePageReaderAtIt() throws Exception {
		String id = addBook("Zebra Days", "Bob Ray", "");
		prefs.setIsFastReading(false);
		// This intent has no launcher category but carries a book id, and fast reading is off. The
		// launcher ends up with the page reader as its only activity, so the library is never
		// started.
		driver.start(new Intent(app, WaitPlease.class).setAction(Intent.ACTION_MAIN).putExtra("id_item", id));
		assertEquals(1, driver.activities().size());
		assertEquals(PageView.class, driver.top().getClass());
		assertEquals(id, driver.top().getIntent().getStringExtra("id_item"));
	}

	@Test
	public void sortMenuStoresTheOrderAndSortsTheListAgain() throws Exception {
		addBook("Alpha", "Zed Young", "");
		addBook("Beta", "Amy Old", "");
		Activity main = library();
		int w = webCards();
		assertEquals("Alpha", title(w));
		main.findViewById(R.id.imageView_more).performClick();
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		assertEquals(5, popup.getMenu().size());
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.sort_author));
		driver.settle();
		// Author order is stored as 1 and puts Beta (Amy Old) ahead of Alpha (Zed Young).
		assertEquals(1, prefs.getSortBooks());
		assertEquals("Beta", title(w));
	}

	private void swipe(int pos) throws Exception {
		RecyclerView rv = list();
		// ItemTouchHelper is attached to the list as an item decoration, so the helper is found
		// among the decorations.
		ItemTouchHelper helper = null;
		for (int i = 0; i < rv.getItemDecorationCount(); i++)
			if (rv.getItemDecorationAt(i) instanceof ItemTouchHelper)
				helper = (ItemTouchHelper) rv.getItemDecorationAt(i);
		// The callback is a private field of ItemTouchHelper. Reflection reads it so a swipe can
		// be fired without touch events.
		Field f = ItemTouchHelper.class.getDeclaredField("mCallback");
		f.setAccessible(true);
		ItemTouchHelper.Callback callback = (ItemTouchHelper.Callback) f.get(helper);
		// Web library cards cannot be swiped.
		assertEquals(0, callback.getMovementFlags(rv, holder(0)));
		RecyclerView.ViewHolder h = holder(pos);
		assertTrue(callback.getMovementFlags(rv, h) != 0);
		// onSwiped is called as a completed left swipe would call it.
		callback.onSwiped(h, ItemTouchHelper.LEFT);
		driver.settle();
	}

	@Test
	public void swipedBookCanBeRestoredDeletedFromDiskOrLeavesWhenTheScreenStops() throws Exception {
		String a = addBook("Alpha", "A", ""), b = addBook("Beta", "B", ""), c = addBook("Gamma", "C", "");
		File fileB = new File(Uri.parse(db.getItem(b).getFile_dir()).getPath());
		library();
		int w = webCards();
		// Alpha is swiped, then cancelled, and returns to its place.
		swipe(w);
		holder(w).itemView.findViewById(R.id.tv_cancel).performClick();
		driver.settle();
		assertEquals("Alpha", title(w));
		// Beta is swiped and deleted from disk: its file and row are gone, and two books remain.
		swipe(w + 1);
		holder(w + 1).itemView.findViewById(R.id.tv_delfromdisk).performClick();
		driver.settle();
		assertFalse(fileB.exists());
		assertNull(db.getItem(b));
		assertEquals(w + 2, list().getAdapter().getItemCount());
		// After its swipe Gamma is only pending, so its row is still in the database.
		swipe(w + 1);
		assertNotNull(db.getItem(c));
		// The help from the toolbar covers the library, which stops and hands over the pending book.
		clickMenu(R.id.action_help);
		assertEquals(ModalInfo.class, driver.top().getClass());
		// Only the pending Gamma is removed; the restored Alpha stays.
		assertNull(db.getItem(c));
		assertNotNull(db.getItem(a));
	}

	private Dialog fileDialog() {
		clickMenu(R.id.action_add_file);
		// The dialog is shown by a fragment tagged FileDialog on the library's fragment manager.
		return ((FileDialogFragment) fragment("FileDialog")).getDialog();
	}

	private static void tapRow(Dialog d, int pos) {
		ListView lv = (ListView) d.findViewById(android.R.id.list);
		// The row view comes from the adapter, so the click listener gets the same view, position
		// and id a tap on that row gives.
		lv.performItemClick(lv.getAdapter().getView(pos, null, lv), pos, pos);
	}

	@Test
	public void fileDialogOpensFoldersAndImportsTheTappedBook() throws Exception {
		// The start folder Books holds a Novels folder, which contains an fb2 book and a pdf.
		File start = new File(Environment.getExternalStorageDirectory(), "Books"), sub = new File(start, "Novels");
		fb2(sub, "story.fb2", "Harbour Lights");
		Files.write(new File(sub, "notes.pdf").toPath(), new byte[] { 1 });
		// The dialog opens at the last stored path.
		prefs.setLastOpenPath(start.getAbsolutePath());
		library();
		Dialog d = fileDialog();
		ListView lv = (ListView) d.findViewById(android.R.id.list);
		TextView path = (TextView) d.findViewById(R.id.path);
		// Row 0 is the parent entry and row 1 is the Novels folder.
		assertEquals(sub, lv.getAdapter().getItem(1));
		tapRow(d, 1);
		driver.settle();
		assertTrue(path.getText().toString().endsWith(sub.getAbsolutePath()));
		assertEquals(2, lv.getAdapter().getCount()); // "..", story.fb2; not the pdf
		// Back goes up one folder rather than closing the dialog.
		d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(path.getText().toString().endsWith(start.getAbsolutePath()));
		// The first tap enters Novels again and the second imports story.fb2. Its folder is then
		// stored as the last path, and its title appears on the new card.
		tapRow(d, 1);
		tapRow(d, 1);
		driver.settle();
		assertEquals(sub.getAbsolutePath(), prefs.getLastOpenPath(null));
		assertEquals(webCards() + 1, list().getAdapter().getItemCount());
		assertEquals("Harbour Lights", title(webCards()));
	}

	@Test
	public void txtBookFromTheFileDialogShowsItsFileNameOnTheCard() throws Exception {
		File start = new File(Environment.getExternalStorageDirectory(), "Books");
		start.mkdirs();
		Files.write(new File(start, "notes.txt").toPath(), "Plain words.\n".getBytes());
		prefs.setLastOpenPath(start.getAbsolutePath());
		library();
		// Row 1 is notes.txt, and tapping it imports the book at once.
		tapRow(fileDialog(), 1);
		driver.settle();
		assertEquals("notes.txt", title(webCards()));
	}

	@Test
	public void fileDialogChoosesAFolderAndCreatesOne() throws Exception {
		File start = new File(Environment.getExternalStorageDirectory(), "Books"), sub = new File(start, "Novels");
		sub.mkdirs();
		prefs.setLastOpenPath(start.getAbsolutePath());
		library();
		Dialog d = fileDialog();
		tapRow(d, 1);
		// Select takes the folder the dialog shows, Novels after the tap, stores it and closes the
		// dialog.
		d.findViewById(R.id.fdButtonSelect).performClick();
		driver.settle();
		assertEquals(sub.getAbsolutePath(), prefs.getLastOpenPath(null));
		assertFalse(d.isShowing());
		d = fileDialog();
		assertTrue(((TextView) d.findViewById(R.id.path)).getText().toString().endsWith(sub.getAbsolutePath()));
		// New opens the create panel, and Create makes the named folder inside the current one and
		// moves the stored path into it.
		d.findViewById(R.id.fdButtonNew).performClick();
		assertEquals(View.VISIBLE, d.findViewById(R.id.fdLinearLayoutCreate).getVisibility());
		((TextView) d.findViewById(R.id.fdEditTextFile)).setText("Fresh");
		d.findViewById(R.id.fdButtonCreate).performClick();
		driver.settle();
		assertTrue(new File(sub, "Fresh").isDirectory());
		assertEquals(new File(sub, "Fresh").getAbsolutePath(), prefs.getLastOpenPath(null));
	}

	@Test
	public void searchSuggestionOpensThatBooksDetails() throws Exception {
		addBook("Harbour Lights", "Ann Lee", "");
		String id = addBook("Lantern Road", "Bob Ray", "");
		Activity main = library();
		MenuItem item = ((Toolbar) main.findViewById(R.id.ms_toolbar)).getMenu().findItem(R.id.action_search);
		item.expandActionView();
		SearchView sv = (SearchView) item.getActionView();
		// Robolectric's SearchManager knows no searchable: read the one the manifest names, as Android does.
		int xml = app.getPackageManager().getActivityInfo(main.getComponentName(), PackageManager.GET_META_DATA)
				.metaData.getInt("android.app.searchable");
		// getActivityMetaData is a hidden static method of SearchableInfo. Reflection calls it
		// with the activity, the searchable XML parser and the component.
		Method m = SearchableInfo.class.getDeclaredMethod("getActivityMetaData", Context.class, XmlPullParser.class, ComponentName.class);
		m.setAccessible(true);
		SearchableInfo info = (SearchableInfo) m.invoke(null, main, app.getResources().getXml(xml), main.getComponentName());
		sv.setSearchableInfo(info);
		// The box filters only in a shown window, which Robolectric's is not: the query it makes is run here.
		Cursor c = app.getContentResolver().query(new Uri.Builder().scheme("content").authority(info.getSuggestAuthority())
				.appendPath(SearchManager.SUGGEST_URI_PATH_QUERY).appendPath("lant").appendQueryParameter("limit", "50").build(), null, null, null, null);
		assertEquals(1, c.getCount());
		// Handing the cursor to the box's suggestions adapter makes its row 0 the one the item
		// click reads.
		sv.getSuggestionsAdapter().changeCursor(c);
		SearchView.SearchAutoComplete box = (SearchView.SearchAutoComplete) sv.findViewById(R.id.search_src_text);
		// Firing the box's item listener at position 0 picks that suggestion and opens its book's
		// details.
		box.getOnItemClickListener().onItemClick(null, null, 0, 0);
		Activity top = driver.settle();
		assertEquals(BookDetailed.class, top.getClass());
		assertEquals(id, top.getIntent().getStringExtra("id_item"));
	}

	@Test
	public void firstStartShowsTheHelpWhoseIconOpensTheServiceMenu() {
		// A count of read books, so the reset from the service menu can be seen.
		prefs.setTotalBookRead(3);
		launch();
		assertEquals(ModalInfo.class, driver.top().getClass());
		assertTrue(prefs.getIsModalShown());
		// 400 ms of run time pass before the help text is read.
		driver.runFor(400);
		TextView tv = (TextView) driver.top().findViewById(R.id.textViewinfo);
		assertTrue(tv.getText().toString().contains(app.getPackageName()));
		// Ten taps on the help icon bring up a service menu of three entries.
		for (int i = 0; i < 10; i++)
			driver.top().findViewById(R.id.modal_icon).performClick();
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(3, menu.getListView().getAdapter().getCount());
		shadowOf(menu).clickOnItem(1); // reset achievements
		driver.settle();
		assertEquals(0, prefs.getTotalBookRead());
		assertEquals(SBReaderMain.class, driver.top().getClass());
	}

	@Test
	public void signInIsOfferedOnceThenSignsInAndOutFromTheToolbar() throws Exception {
		prefs.setIsModalShown(true);
		launch();
		assertNotNull(fragment("GPlusLogin"));
		// The first offer of sign-in sets the status to 1, so a later launch with a fresh driver
		// does not offer it again.
		assertEquals(1, prefs.getSignInShownStatus());
		driver = new AppDriver();
		launch();
		assertNull(fragment("GPlusLogin"));
		// The toolbar still opens the sign-in dialog. Its button stores status 1 and adds the
		// GameHelperFragment.
		clickMenu(R.id.action_signin);
		((GPlusLoginFrgm) fragment("GPlusLogin")).getDialog().findViewById(R.id.sign_in_button).performClick();
		driver.settle();
		assertEquals(1, prefs.getGplusStatus());
		GameHelperFragment helper = fragment("GameHelperFragment");
		assertNotNull(helper);
		clickMenu(R.id.action_signin);
		View out = ((GPlusLoginFrgm) fragment("GPlusLogin")).getDialog().findViewById(R.id.sign_out_button);
		assertEquals(View.VISIBLE, out.getVisibility());
		out.performClick();
		driver.settle();
		assertEquals(0, prefs.getGplusStatus());
		// Reflection reads the helper's private mDisconnected flag, which signing out sets.
		Field f = GameHelperFragment.class.getDeclaredField("mDisconnected");
		f.setAccessible(true);
		assertTrue((Boolean) f.get(helper));
	}

	@Test
	public void webLibraryCardOpensWebBrowseAndImportsWhatItReturns() throws Exception {
		library();
		holder(0).itemView.performClick();
		Activity web = driver.settle();
		assertEquals(WebBrowse.class, web.getClass());
		// The card passes its address to WebBrowse in the URL_str extra.
		assertEquals(app.getResources().getStringArray(R.array.weblib_addresses)[0], web.getIntent().getStringExtra("URL_str"));
		File f = fb2(new File(Environment.getExternalStorageDirectory(), "Books/SBReader"), "tale.fb2", "Downloaded Tale");
		// WebBrowse's result is set here with one downloaded FB2 path in Downloaded_Files.
		// Finishing returns that result to the library, which imports the book.
		web.setResult(Activity.RESULT_OK, new Intent().putExtra("Downloaded_Files", new String[] { f.getAbsolutePath() }));
		web.finish();
		driver.settle();
		assertEquals(SBReaderMain.class, driver.top().getClass());
		assertEquals("Downloaded Tale", title(webCards()));
	}
}
