/*
 * Checks the reading screens' lists for a test book imported by PagerBook: the full-text list of
 * NavigationText2, the table of contents and the bookmarks. Each is reached from RunRead, PageView
 * or the full-text list, and each must bring the reader to the chosen place. read opens the book
 * from its detail screen in RunRead or PageView. pick checks and taps a row of the list screen on
 * top. rows and longPress read the full-text list without its header and footer rows. A test uses
 * one driver throughout, so the screen stack left by one step carries into the next.
 */
package com.velvirix.visiblealltext;

import android.app.Activity;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvobex.sbreader_noad.R;
import com.velvirix.AppDriver;
import com.velvirix.BookDetailed;
import com.velvirix.RunRead;
import com.velvirix.bookmark.Bookmarks;
import com.velvirix.chapter.ChaptersListActiivity;
import com.velvirix.preferences.MyPreferences;
import com.velvirix.ui.SBRClickableSpan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class NavigationListsTest {
	private final AppDriver d = new AppDriver();

	private RunRead runRead() throws Exception {
		return (RunRead) read(true);
	}

	/** Opens the book from its detail screen, imported on the first call, in one reader or the other. */
	private Activity read(boolean fast) throws Exception {
		// The preference decides which reader the detail screen's read button opens, so it is set
		// before the click.
		new MyPreferences(RuntimeEnvironment.getApplication()).setIsFastReading(fast);
		// Only the first call imports the book and opens its detail screen. Later calls finish the
		// screens above it until it is on top again.
		if (d.top() == null)
			d.start(new Intent(RuntimeEnvironment.getApplication(), BookDetailed.class)
					.putExtra("id_item", PagerBook.importBook(d)));
		while (!(d.top() instanceof BookDetailed)) {
			d.top().finish();
			d.settle();
		}
		d.top().findViewById(R.id.bd_read).performClick();
		d.settle();
		TextView tv = d.top().findViewById(R.id.tv_main);
		// With fast set, the condition stops before tv is read, so only the paged reader is
		// polled, for up to 200 rounds of 20 ms.
		for (int i = 0; i < 200 && !fast && tv.getText().length() == 0; i++) {
			Thread.sleep(20);
			d.settle();
		}
		return d.top();
	}

	/** Checks the rows of the list screen on top, then taps one. */
	private void pick(Class<?> screen, int row, int... ids) {
		assertSame(screen, d.top().getClass());
		ListView lv = d.top().findViewById(R.id.list_view);
		// Builds the row view from the adapter. An id of 0 checks the row view itself as a
		// TextView, any other id checks a child of it, and each must show text.
		View v = lv.getAdapter().getView(row, null, lv);
		for (int id : ids)
			assertFalse(((TextView) (id == 0 ? v : v.findViewById(id))).getText().toString().isEmpty());
		shadowOf(lv).performItemClick(row);
		d.settle();
	}

	/** The text of each row of the full-text list, headers excluded. */
	private static String rows(NavigationText2 nav) {
		ListView lv = nav.findViewById(R.id.listView1);
		StringBuilder sb = new StringBuilder();
		// Header and footer rows, as the ListView counts them, are skipped so only paragraph rows
		// are joined.
		for (int i = lv.getHeaderViewsCount(); i < lv.getAdapter().getCount() - lv.getFooterViewsCount(); i++)
			sb.append(lv.getAdapter().getItem(i)).append('\n');
		return sb.toString();
	}

	private NavigationText2 fullText(Activity reader) {
		reader.findViewById(R.id.botBar_navButton).performClick();
		d.settle();
		return (NavigationText2) d.top();
	}

	private void longPress(NavigationText2 nav, String rowStart, int word) {
		ListView lv = nav.findViewById(R.id.listView1);
		for (int i = lv.getHeaderViewsCount(); i < lv.getAdapter().getCount() - lv.getFooterViewsCount(); i++) {
			Spanned row = (Spanned) lv.getAdapter().getItem(i);
			if (row.toString().startsWith(rowStart)) {
				// word indexes the row's clickable spans in order, so index 1 of "Chapter3
				// paragraph 5 ..." is "paragraph".
				row.getSpans(0, row.length(), SBRClickableSpan.class)[word].onLongClick(lv);
				d.settle();
				return;
			}
		}
		// Fails with the whole list's text, so the message shows which rows were there instead.
		fail(rowStart + " not in " + rows(nav));
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void fullTextMarksPortionTurnsChaptersAndReturnsLongPressedWord() throws Exception {
		RunRead rr = runRead();
		NavigationText2 nav = fullText(rr);
		assertEquals(View.VISIBLE, nav.findViewById(R.id.tv_tooltip1).getVisibility());
		ListView lv = nav.findViewById(R.id.listView1);
		Spanned first = (Spanned) lv.getAdapter().getItem(1);
		// The underline in the first row starts at offset 0, so the four characters up to index 4
		// are "Part".
		assertEquals("Part", first.toString().substring(first.getSpanStart(first.getSpans(0, first.length(), UnderlineSpan.class)[0]), 4));
		View prev = lv.getAdapter().getView(0, null, lv), next = lv.getAdapter().getView(lv.getAdapter().getCount() - 1, null, lv);
		// In the first chapter the previous-chapter row is hidden. It becomes visible once next
		// has moved the list on.
		assertEquals(View.GONE, prev.getVisibility());
		next.performClick();
		assertTrue(rows(nav).startsWith("Part 2"));
		assertEquals(View.VISIBLE, prev.getVisibility());
		prev.performClick();
		assertTrue(rows(nav).startsWith("Part 1"));
		// the seek bar near its end opens the last chapter
		PageViewTest.tap(d, nav.findViewById(R.id.seekbar_alltext), 0.95f);
		assertTrue(rows(nav), rows(nav).startsWith("Part 3"));
		// Characters 6 to 9 hold the number: for "Read: 95.12%" they are "95.1", which must be
		// above 67.
		assertTrue(text(nav, R.id.text_readpersent_alltext), Float.parseFloat(text(nav, R.id.text_readpersent_alltext).substring(6, 10)) > 67);
		// Long-pressing the second word of paragraph 5 returns to the same RunRead, with that word
		// shown and the text after it in its bottom lines.
		longPress(nav, "Chapter3 paragraph 5 ", 1);
		assertSame(rr, d.top());
		assertEquals("paragraph", text(rr, R.id.text_torun));
		assertTrue(text(rr, R.id.bottomLines).startsWith("5 has some"));
		// the tooltip is shown once
		nav = fullText(rr);
		assertEquals(View.GONE, nav.findViewById(R.id.tv_tooltip1).getVisibility());
		assertTrue(rows(nav).startsWith("Part 3"));
	}

	@Test
	public void fullTextOfSharedText() throws Exception {
		// Shared plain text opens in RunRead through ContentReciever, with no import through the
		// detail screen.
		d.start(new Intent(RuntimeEnvironment.getApplication(), com.velvirix.ContentReciever.class)
				.setAction(Intent.ACTION_SEND).setType("text/plain")
				.putExtra(Intent.EXTRA_TEXT, "Shared words one two three.\nSecond line of the shared text."));
		RunRead rr = (RunRead) d.top();
		NavigationText2 nav = fullText(rr);
		assertTrue(rows(nav), rows(nav).contains("Second line of the shared text."));
		// the last word of a paragraph can be pressed too
		longPress(nav, "Second line", 5);
		assertSame(rr, d.top());
		assertEquals("text.", text(rr, R.id.text_torun));
	}

	@Test
	public void tableOfContentsFromEachScreenGoesToTheChapter() throws Exception {
		RunRead rr = runRead();
		NavigationText2 nav = fullText(rr);
		shadowOf(nav).clickMenuItem(R.id.action_toc);
		d.settle();
		ListView toc = d.top().findViewById(R.id.list_view);
		// The contents list holds chapter names as items, so row 2 is "Part 3".
		assertEquals("Part 3", toc.getAdapter().getItem(2));
		pick(ChaptersListActiivity.class, 2, 0);
		assertTrue(rows(nav).startsWith("Part 3"));
		nav.finish();
		d.settle();
		rr.onClickListChapter(null);
		d.settle();
		pick(ChaptersListActiivity.class, 1);
		// Blank lines are collapsed first, so the check does not depend on the spacing between the
		// chapter number and its name.
		assertTrue(text(rr, R.id.bottomLines), text(rr, R.id.bottomLines).replace("\n\n", "\n").startsWith("2\nChapter 2"));
		// read(false) finishes screens down to the detail screen and then opens the paged reader
		// on the same book.
		PageView pv = (PageView) read(false);
		shadowOf(pv).clickMenuItem(R.id.action_toc);
		d.settle();
		pick(ChaptersListActiivity.class, 2);
		assertTrue(text(pv, R.id.tv_main).startsWith("Part 3"));
	}

	@Test
	public void bookmarksFromEachScreenGoToTheBookmark() throws Exception {
		PageView pv = (PageView) read(false);
		// The anchored link places the page at the marked spot, and that page becomes the
		// bookmark's text.
		pv.openLink("ch2.xhtml#deep");
		String here = text(pv, R.id.tv_main);
		pv.onAddBookmark(null);
		pv.openLink("Ch3.xhtml");
		shadowOf(pv).clickMenuItem(R.id.action_bookmarks);
		d.settle();
		View row = ((ListView) d.top().findViewById(R.id.list_view)).getAdapter().getView(0, null, null);
		assertEquals("Part 2", ((TextView) row.findViewById(R.id.bm_chapter)).getText().toString());
		// The row's text, trimmed, is the start of the bookmarked page.
		assertTrue(here.startsWith(((TextView) row.findViewById(R.id.bm_text)).getText().toString().trim()));
		assertTrue(((TextView) row.findViewById(R.id.bm_percent)).getText().toString().endsWith("%"));
		pick(Bookmarks.class, 0, R.id.bm_date);
		assertEquals(here, text(pv, R.id.tv_main));
		RunRead rr = runRead();
		rr.onClickListChapter(null);
		d.settle();
		pick(ChaptersListActiivity.class, 0);
		rr.onClickListBookmark(null);
		d.settle();
		pick(Bookmarks.class, 0);
		// Opening the bookmark in RunRead shows the first word of the bookmarked page in
		// text_torun.
		assertEquals(here.split(" ")[0], text(rr, R.id.text_torun));
		NavigationText2 nav = fullText(rr);
		nav.onClickListChapter(null);
		d.settle();
		pick(ChaptersListActiivity.class, 2);
		shadowOf(nav).clickMenuItem(R.id.action_bookmarks);
		d.settle();
		pick(Bookmarks.class, 0);
		// The bookmark picked from the full-text list's menu moves the list back to Part 2, after
		// the contents had moved it to Part 3.
		assertTrue(rows(nav).startsWith("Part 2"));
	}
}
