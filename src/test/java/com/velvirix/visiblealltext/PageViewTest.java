/*
 * Exercises the paged reader PageView on PagerBook's imported book, and PageSplitter on its own.
 * It covers turning pages by swipe, volume keys and seek bar; in-book and external links, with a
 * back stack that outlives recreation; taps that hide the bars; the font, options and colour
 * dialogs; help; bookmarks; the page-turn picture; and how a chapter is split into pages. Native
 * graphics mode gives real text layouts and bitmaps. open imports the book once per test and goes
 * through the detail screen. shown then waits for the background page load and sets the pv and tv
 * fields that the helpers read.
 */
package com.velvirix.visiblealltext;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.lanvobex.sbreader_noad.R;
import com.velvirix.AppDriver;
import com.velvirix.BookDetailed;
import com.velvirix.db.ItemsOpenHelper;
import com.velvirix.preferences.MyPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class PageViewTest {
	private final AppDriver d = new AppDriver();
	/**
	 * Set by the first open, so later opens reuse the same import and the same detail screen.
	 */
	private String id;
	private PageView pv;
	private TextView tv;

	/** Imports the book and opens it from its detail screen as the app does (fast reading off). */
	private PageView open() throws Exception {
		if (id == null) {
			id = PagerBook.importBook(d);
			new MyPreferences(RuntimeEnvironment.getApplication()).setIsFastReading(false);
			d.start(new Intent(RuntimeEnvironment.getApplication(), BookDetailed.class).putExtra("id_item", id));
		}
		d.top().findViewById(R.id.bd_read).performClick();
		d.settle();
		// shown also sets pv and tv, which the helpers below read.
		return shown((PageView) d.top());
	}

	/** Waits for the page that the reader loads in the background. */
	private PageView shown(PageView a) throws Exception {
		pv = a;
		tv = a.findViewById(R.id.tv_main);
		// The page text arrives in the background, so this polls for up to 200 rounds of 20 ms,
		// running the driver each time.
		for (int i = 0; i < 200 && tv.getText().length() == 0; i++) {
			Thread.sleep(20);
			d.settle();
		}
		return a;
	}

	private String status() {
		return ((TextView) pv.findViewById(R.id.tv_status_line)).getText().toString();
	}

	private String page() {
		return tv.getText().toString();
	}

	private void key(int code) {
		pv.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		pv.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		d.settle();
	}

	private void swipe(View v, float dx, float dy) {
		long t = SystemClock.uptimeMillis();
		// A drag from (200, 400) in four equal steps over 50 ms. A negative dx swipes left, which
		// the first test shows turns to the next page.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, 400, 0));
		for (int i = 1; i <= 4; i++)
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, 200 + dx * i / 4, 400 + dy * i / 4, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 200 + dx, 400 + dy, 0));
		d.settle();
	}

	private void tap(View v, float x) {
		tap(v, x, 400);
	}

	/** Touches the seek bar at this share of its width. */
	static void tap(AppDriver d, View sb, float share) {
		tap(sb, sb.getWidth() * share, sb.getHeight() / 2f);
		d.settle();
	}

	private static void tap(View v, float x, float y) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, x, y, 0));
		// Running the main looper for 100 ms after the touch lets delayed handlers run before the
		// caller checks.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	private void link(String url) {
		Spanned sp = (Spanned) tv.getText();
		// Finds the link span whose URL matches exactly on the current page and clicks it as the
		// TextView would.
		for (URLSpan u : sp.getSpans(0, sp.length(), URLSpan.class))
			if (u.getURL().equals(url)) {
				u.onClick(tv);
				d.settle();
				return;
			}
		fail("no link " + url + " on " + page());
	}

	@Test
	public void pagesTurnByFlingKeysAndSeekBarAcrossChapters() throws Exception {
		open();
		assertTrue(page().startsWith("Part 1"));
		assertTrue(status().startsWith("0.00% | Part 1"));
		swipe(tv, -300, 0);
		assertTrue(page(), page().contains("Chapter1 paragraph 1"));
		String second = page();
		swipe(tv, 300, 0);
		assertTrue(page().startsWith("Part 1"));
		// Presses volume up at most eight times, each press turning forward, until the status
		// names Part 2.
		for (int i = 0; i < 8 && !status().contains("Part 2"); i++)
			key(KeyEvent.KEYCODE_VOLUME_UP);
		assertTrue(page(), page().startsWith("Part 2"));
		assertNotEquals("0.00%", status().substring(0, 5));
		// Volume down from the start of Part 2 lands on the last page of Part 1, which ends with
		// "reading." and does not start with a chapter title.
		key(KeyEvent.KEYCODE_VOLUME_DOWN);
		assertTrue(status().contains("Part 1"));
		assertTrue(page(), page().endsWith("reading.") && !page().startsWith("Part"));
		// the seek bar near its end opens the last chapter
		tap(d, pv.findViewById(R.id.seekbar_alltext), 0.95f);
		assertTrue(status(), status().contains("Part 3"));
		// A percentage starting with "Read: 9" is 90 or more.
		assertTrue(((TextView) pv.findViewById(R.id.text_readpersent_alltext)).getText().toString().startsWith("Read: 9"));
		assertNotEquals(second, page());
	}

	@Test
	public void linksOpenAnchorsBackReturnsExternalGoesToSystem() throws Exception {
		open();
		// The anchored link opens Part 2 at the page holding the anchor. Back then returns to the
		// first page instead of closing the screen.
		link("ch2.xhtml#deep");
		assertTrue(status().contains("Part 2"));
		assertTrue(page(), page().contains("Deepmark word here."));
		key(KeyEvent.KEYCODE_BACK);
		assertFalse(pv.isFinishing());
		assertTrue(page().startsWith("Part 1"));
		// a file name in mixed case
		link("Ch3.xhtml");
		assertTrue(page().startsWith("Part 3"));
		key(KeyEvent.KEYCODE_BACK);
		assertTrue(page().startsWith("Part 1"));
		for (URLSpan u : ((Spanned) tv.getText()).getSpans(0, tv.getText().length(), URLSpan.class))
			if (u.getURL().startsWith("http")) u.onClick(tv);
		Intent sys = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, sys.getAction());
		assertEquals("http://example.org/", sys.getDataString());
		assertTrue(page().startsWith("Part 1"));
		// With no link history left, Back finishes the screen.
		key(KeyEvent.KEYCODE_BACK);
		assertTrue(pv.isFinishing());
	}

	@Test
	public void tapTogglesBottomBarDoubleTapTogglesToolbarKeptInSettings() throws Exception {
		open();
		View bar = pv.findViewById(R.id.linlayseekbaralltext);
		// One tap and 500 ms of driver time hide the bottom bar. Two quick taps then hide the
		// toolbar, which makes the text view taller.
		tap(tv, 200);
		d.runFor(500);
		assertEquals(View.GONE, bar.getVisibility());
		int height = tv.getHeight();
		String before = page();
		tap(tv, 200);
		tap(tv, 200);
		d.runFor(500);
		assertFalse(pv.getSupportActionBar().isShowing());
		assertTrue(tv.getHeight() > height);
		// split again for the taller page: the page starts where it did and holds more text
		assertTrue(page().startsWith("Part 1"));
		assertTrue(page().length() > before.length());
		// The toolbar's state is stored, so the next open starts with it hidden.
		assertFalse(new MyPreferences(pv).getPVToolBarVisible());
		pv.finish();
		d.settle();
		open();
		assertFalse(pv.getSupportActionBar().isShowing());
	}

	private void okDialog(String tag) {
		// Both dialogs are DialogFragments. An AlertDialog is confirmed through its positive
		// button, and any other dialog through its OkBtn view.
		DialogFragment f = (DialogFragment) pv.getSupportFragmentManager().findFragmentByTag(tag);
		android.app.Dialog dl = f.getDialog();
		if (dl instanceof android.app.AlertDialog)
			((android.app.AlertDialog) dl).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
		else
			dl.findViewById(R.id.OkBtn).performClick();
		d.settle();
	}

	@Test
	public void fontPagingKeyAndColourOptionsKeepThePlace() throws Exception {
		open();
		key(KeyEvent.KEYCODE_VOLUME_UP);
		key(KeyEvent.KEYCODE_VOLUME_UP);
		String firstWords = page().substring(0, 30);
		pv.onSetFontProp(null);
		d.settle();
		DialogFragment font = (DialogFragment) pv.getSupportFragmentManager().findFragmentByTag("FontDialog");
		((android.widget.SeekBar) font.getDialog().findViewById(R.id.seeksetsize)).setProgress(4);
		okDialog("FontDialog");
		// Progress 10 maps to size 18, so progress 4 gives 4 - 10 + 18 = 12.
		assertEquals(4 - 10 + 18, new MyPreferences(pv).getFontSizeAllText());
		// Splitting again at the new size keeps the words that started the page before on the
		// shown page.
		assertTrue(page(), page().contains(firstWords));
		pv.onSetCommonProp(null);
		d.settle();
		DialogFragment opt = (DialogFragment) pv.getSupportFragmentManager().findFragmentByTag("OptFragment");
		((android.widget.RadioButton) opt.getDialog().findViewById(R.id.rb_key_none)).setChecked(true);
		((android.widget.RadioButton) opt.getDialog().findViewById(R.id.rb_paging_vertical)).setChecked(true);
		okDialog("OptFragment");
		String here = page();
		// rb_key_none turns off paging by keys, so onKeyDown returns false for volume up. Vertical
		// paging ignores horizontal swipes and turns on vertical ones.
		assertFalse(pv.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
		swipe(tv, -300, 0);
		assertEquals(here, page());
		swipe(tv, 0, -300);
		assertNotEquals(here, page());
		swipe(tv, 0, 300);
		assertEquals(here, page());
		pv.onSetColorSheme(null);
		android.support.v7.app.AlertDialog dl = (android.support.v7.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
		// Item 2 of the colour list is stored as scheme 2. shown is then run on the screen on top
		// before the page is compared.
		shadowOf(dl.getListView()).performItemClick(2);
		d.settle();
		assertEquals(2, new MyPreferences(pv).getColorSheme());
		shown((PageView) d.top());
		assertTrue(page(), page().startsWith(here.substring(0, 30)));
	}

	@Test
	public void helpOnFirstOpenAndFromMenu() throws Exception {
		open();
		ViewSwitcher help = pv.findViewById(R.id.vs_help);
		// Help shows on the first open. Two taps close it, it stays closed on the next open, and
		// the menu shows it again.
		assertEquals(View.VISIBLE, help.getVisibility());
		tap(help, 200);
		tap(help, 200);
		assertEquals(View.GONE, help.getVisibility());
		pv.finish();
		d.settle();
		open();
		help = pv.findViewById(R.id.vs_help);
		assertEquals(View.GONE, help.getVisibility());
		shadowOf(pv).clickMenuItem(R.id.action_help);
		assertEquals(View.VISIBLE, help.getVisibility());
	}

	@Test
	public void placeKeptOnPauseAndBookmarkStored() throws Exception {
		open();
		link("ch2.xhtml#deep");
		String here = page();
		pv.onAddBookmark(null);
		// The toast quotes the start of the page. The bookmark stores the chapter index as a
		// string, "1" for Part 2, and a percent above a third.
		assertTrue(ShadowToast.getTextOfLatestToast().contains(here.substring(0, 20)));
		com.velvirix.bookmark.ItemBookmark bm = new ItemsOpenHelper(pv).getItemBookmarks(id).get(0);
		assertEquals("1", bm.getId_chapter());
		assertEquals("Part 2", bm.getChapterName());
		assertTrue(Float.parseFloat(bm.getPercent()) > 33);
		pv.finish();
		d.settle();
		// Finishing saves the chapter on the item, and the next open shows the same page.
		assertEquals("1", new ItemsOpenHelper(pv).getItem(id).getId_chapter());
		open();
		assertEquals(here, page());
	}

	@Test
	public void pageTurnAnimatesFromSnapshotOfOldPageToNewPage() throws Exception {
		open();
		ViewSwitcher vs = pv.findViewById(R.id.vs_allTextMain);
		AnimatedImageView dummy = pv.findViewById(R.id.dummyView);
		// Two turns check that the picture is taken anew on each turn rather than kept from the
		// first.
		for (int turn = 0; turn < 2; turn++) {
			android.graphics.Bitmap old = snapshot(vs);
			pv.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
			// the text shows the new page; the picture beside it holds the page left
			assertSame(tv, vs.getCurrentView());
			android.graphics.Bitmap pic = ((android.graphics.drawable.BitmapDrawable) dummy.getDrawable()).getBitmap();
			// sameAs compares pixels. The picture must equal the snapshot taken before the turn
			// and differ from the new page drawn now.
			assertTrue(pic.sameAs(old));
			assertFalse(pic.sameAs(snapshot(vs)));
			d.settle();
			assertSame(tv, vs.getCurrentView());
		}
	}

	private android.graphics.Bitmap snapshot(View vs) {
		// An RGB_565 bitmap the size of the switcher, with only the text view drawn into it.
		android.graphics.Bitmap b = android.graphics.Bitmap.createBitmap(vs.getWidth(), vs.getHeight(), android.graphics.Bitmap.Config.RGB_565);
		tv.draw(new android.graphics.Canvas(b));
		return b;
	}

	@Test
	public void pagesSplitToTheChapterEndWithoutLosingLines() throws Exception {
		open();
		tap(tv, 200);
		d.runFor(500);
		int words = 0;
		for (int i = 0; i < 30 && !status().contains("Part 3"); i++) {
			android.text.Layout l = tv.getLayout();
			// The bottom of the last line must lie within the content height, padding removed, so
			// no line is cut off.
			assertTrue(page(), l.getLineBottom(l.getLineCount() - 1) <= tv.getHeight() - tv.getPaddingTop() - tv.getPaddingBottom());
			// Words are summed page by page until the status reaches Part 3, so only chapters 1
			// and 2 are counted.
			words += page().split("\\s+").length;
			key(KeyEvent.KEYCODE_VOLUME_UP);
		}
		// every word of chapters 1 and 2 was on some page, once
		int expected = 0;
		for (int n = 1; n <= 2; n++)
			expected += android.text.Html.fromHtml(PagerBook.chapter(n)).toString().replace("C" + n, "").trim().split("\\s+").length + 2;
		assertEquals(expected, words);
	}

	@Test
	public void lastLineThatDoesNotFitStartsAPage() throws Exception {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 30; i++)
			sb.append("Word").append(i).append(" and some more text. ");
		// Thirty sentences of five words each plus a final word, laid out 300 px wide with the
		// break and hyphenation settings the TextView uses.
		com.velvirix.leksem.Chapter ch = new com.velvirix.leksem.Chapter("Name", sb.append("Lastword."));
		TextView v = new TextView(RuntimeEnvironment.getApplication());
		android.text.StaticLayout l = android.text.StaticLayout.Builder.obtain(ch.getAllText(), 0,
				ch.getAllText().length(), v.getPaint(), 300).setBreakStrategy(v.getBreakStrategy())
				.setHyphenationFrequency(v.getHyphenationFrequency()).build();
		int last = l.getLineCount() - 1;
		// the whole chapter but the lower half of its last line fits on one page
		int h = (l.getLineTop(last) + l.getLineBottom(last)) / 2 - l.getTopPadding() + l.getBottomPadding();
		v.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
		v.layout(0, 0, 300, h);
		PageSplitter ps = new PageSplitter(ch, v);
		// The cut last line moves to a second page, and the index of the last word maps to page 1,
		// since pages count from 0.
		assertEquals(2, ps.getPagesCount());
		assertTrue(ps.getPageContent(1).toString().endsWith("Lastword."));
		assertEquals(1, ps.getPage(ch.getWordCount() - 1));
	}

	@Test
	public void pageLowerThanALineHoldsALineAPage() throws Exception {
		com.velvirix.leksem.Chapter ch = new com.velvirix.leksem.Chapter("Name", "First words of a chapter that wraps onto several lines. Lastword.");
		TextView v = new TextView(RuntimeEnvironment.getApplication());
		// Heights 0 and 4 are lower than any line. Each page still holds a line, so the text
		// spreads over more than two pages with nothing lost or repeated.
		for (int h : new int[] { 0, 4 }) {
			v.measure(View.MeasureSpec.makeMeasureSpec(150, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
			v.layout(0, 0, 150, h);
			PageSplitter ps = new PageSplitter(ch, v);
			StringBuilder all = new StringBuilder();
			for (int i = 0; i < ps.getPagesCount(); i++)
				all.append(ps.getPageContent(i)).append(' ');
			assertTrue(ps.getPagesCount() > 2);
			// Whitespace is normalised, since page breaks may drop or add spaces between words.
			assertEquals(ch.getAllText().toString().trim().replaceAll("\\s+", " "), all.toString().trim().replaceAll("\\s+", " "));
		}
	}

	@Test
	public void linksResolveChapterAndAnchor() throws Exception {
		open();
		key(KeyEvent.KEYCODE_VOLUME_UP);
		String page2 = page();
		// An unknown file shows the badLink toast and keeps the current page.
		pv.openLink("nosuch.xhtml#deep");
		assertEquals(pv.getString(R.string.badLink), ShadowToast.getTextOfLatestToast());
		assertEquals(page2, page());
		// another chapter without an anchor opens at its start, whatever the old word was
		pv.openLink("Ch3.xhtml");
		assertTrue(page(), page().startsWith("Part 3"));
		// an unknown anchor opens the chapter at its start; a known one at its page
		pv.openLink("ch2.xhtml#nope");
		assertTrue(page().startsWith("Part 2"));
		pv.openLink("ch2.xhtml#DEEP");
		assertTrue(page().contains("Deepmark"));
		// the link to where the reader already is adds no step back
		pv.openLink("ch2.xhtml#deep");
		// Three steps back: to Part 2's start, reached before #DEEP, then to Part 3, then to
		// page2. The failed link and the repeated one added none.
		String[] back = { "Part 2", "Part 3", page2 };
		for (String b : back) {
			key(KeyEvent.KEYCODE_BACK);
			assertTrue(page(), page().startsWith(b));
		}
		key(KeyEvent.KEYCODE_BACK);
		assertTrue(pv.isFinishing());
	}

	@Test
	public void backStackOutlivesARotation() throws Exception {
		id = PagerBook.importBook(d);
		// Built with a controller so that recreate can rebuild the same activity after the
		// qualifier change.
		ActivityController<PageView> c = Robolectric.buildActivity(PageView.class,
				new Intent(RuntimeEnvironment.getApplication(), PageView.class).putExtra("id_item", id)).setup().visible();
		shown(c.get());
		link("ch2.xhtml#deep");
		pv.openLink("Ch3.xhtml");
		// Switching to landscape and recreating checks that the link history is kept for the new
		// activity.
		RuntimeEnvironment.setQualifiers("+land");
		c.recreate();
		shown(c.get());
		assertTrue(page().startsWith("Part 3"));
		key(KeyEvent.KEYCODE_BACK);
		assertTrue(page(), page().contains("Deepmark"));
		key(KeyEvent.KEYCODE_BACK);
		assertTrue(page().startsWith("Part 1"));
		key(KeyEvent.KEYCODE_BACK);
		assertTrue(pv.isFinishing());
	}
}
