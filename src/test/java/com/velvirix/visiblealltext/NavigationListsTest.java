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
import com.velvirix.ui.SBRClickableSpan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class NavigationListsTest {
	private final AppDriver d = new AppDriver();

	private RunRead runRead() throws Exception {
		String id = PagerBook.importBook(d);
		d.start(new Intent(RuntimeEnvironment.getApplication(), BookDetailed.class).putExtra("id_item", id));
		d.top().findViewById(R.id.bd_read).performClick();
		d.settle();
		return (RunRead) d.top();
	}

	/** The text of each row of the full-text list, headers excluded. */
	private static String rows(NavigationText2 nav) {
		ListView lv = nav.findViewById(R.id.listView1);
		StringBuilder sb = new StringBuilder();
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
				row.getSpans(0, row.length(), SBRClickableSpan.class)[word].onLongClick(lv);
				d.settle();
				return;
			}
		}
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
		assertEquals("Part", first.toString().substring(first.getSpanStart(first.getSpans(0, first.length(), UnderlineSpan.class)[0]), 4));
		View prev = lv.getAdapter().getView(0, null, lv), next = lv.getAdapter().getView(lv.getAdapter().getCount() - 1, null, lv);
		assertEquals(View.GONE, prev.getVisibility());
		next.performClick();
		assertTrue(rows(nav).startsWith("Part 2"));
		assertEquals(View.VISIBLE, prev.getVisibility());
		prev.performClick();
		assertTrue(rows(nav).startsWith("Part 1"));
		// the seek bar near its end opens the last chapter
		PageViewTest.tap(d, nav.findViewById(R.id.seekbar_alltext), 0.95f);
		assertTrue(rows(nav), rows(nav).startsWith("Part 3"));
		assertTrue(text(nav, R.id.text_readpersent_alltext), Float.parseFloat(text(nav, R.id.text_readpersent_alltext).substring(6, 10)) > 67);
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
		d.start(new Intent(RuntimeEnvironment.getApplication(), com.velvirix.ContentReciever.class)
				.setAction(Intent.ACTION_SEND).setType("text/plain")
				.putExtra(Intent.EXTRA_TEXT, "Shared words one two three.\nSecond line of the shared text."));
		RunRead rr = (RunRead) d.top();
		NavigationText2 nav = fullText(rr);
		assertTrue(rows(nav), rows(nav).contains("Second line of the shared text."));
		longPress(nav, "Second line", 3);
		assertSame(rr, d.top());
		assertEquals("the", text(rr, R.id.text_torun));
	}
}
