/*
 * Checks RunRead end to end on books imported as the app imports them: portion order and timing
 * through chapters, the stored place and bookmarks, notices for missing books, display modes,
 * speed gestures, sensors, dialogs, the help tour and the chapter cache. Each test builds a new
 * ReaderBooks, acts through taps, drags, sensor events and clock steps, then checks views of the
 * top activity, the "Preference" shared preferences or ItemsOpenHelper. readToEnd is the common
 * reading path: it records every portion set on text_torun and turns the change times into
 * per-portion durations. The static finders walk view trees for exact text, a view type or a
 * styled word.
 */
package com.velvirix;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.BackgroundColorSpan;
import android.text.style.StyleSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvobex.sbreader_noad.R;
import com.velvirix.db.ItemsOpenHelper;
import com.velvirix.fragments.FineTuneFrgm;
import com.velvirix.fragments.FontDialogFrgm;
import com.velvirix.preferences.MyPreferences;
import com.velvirix.ui.FastReadingLeftShifted;
import com.velvirix.ui.LongClickLinkMovementMethod;
import com.velvirix.ui.LongClickableSpan;
import com.velvirix.ui.SBRClickableSpan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.SensorEventBuilder;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;

import static com.velvirix.ReaderBooks.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The speed reader (RunRead) on books imported as the app imports them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class RunReadTest {
	/**
	 * Two sections titled First and Second. The first has a bold word inside a sentence and a
	 * paragraph ending in a sentence end. Tests depend on this exact word order. "<p>Second</p>"
	 * occurs only once, as the second title, so replacing it renames that title alone.
	 */
	static final String FB2 = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<FictionBook xmlns=\"http://www.gribuser.ru/xml/fictionbook/2.0\">"
			+ "<description><title-info><book-title>Two Tales</book-title><lang>en</lang></title-info></description><body>"
			+ "<section><title><p>First</p></title><p>Alpha <strong>bold</strong> words here, and a rather long tail of words.</p>"
			+ "<p>Second paragraph ends.</p></section>"
			+ "<section><title><p>Second</p></title><p>Beta text goes on.</p></section></body></FictionBook>";

	/**
	 * The reader shows its bottom toolbar while paused; tests use that visibility as the paused
	 * state.
	 */
	static boolean paused(RunRead r) {
		return r.findViewById(R.id.linlaybottolbar).getVisibility() == View.VISIBLE;
	}

	/**
	 * Reads with a tap and records each portion as it is shown, with the time it stays, until the
	 * reader pauses by itself. Portions are recorded when set, not sampled: the clock jumps while
	 * the pause and reading layouts animate under Robolectric.
	 */
	static List<String> readToEnd(ReaderBooks b, RunRead r, List<Integer> millis) {
		// shown and at are filled together by the watcher. Only portions set after the tap are
		// recorded, so the one already on screen is left out.
		List<String> shown = new ArrayList<>();
		List<Long> at = new ArrayList<>();
		TextWatcher w = new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void afterTextChanged(Editable s) {
				shown.add(s.toString());
				at.add(SystemClock.uptimeMillis());
			}
		};
		TextView tv = r.findViewById(R.id.text_torun);
		tv.addTextChangedListener(w);
		b.tap();
		// At most 1200 steps of 50 ms, which is 60 s of clock, so a reader that never pauses still
		// ends the loop.
		for (int i = 0; i < 1200 && !paused(r); i++)
			b.advance(50);
		// Removed so that later changes in the test are not added.
		tv.removeTextChangedListener(w);
		// The closing time gives at one more entry than shown, so each portion gets exactly one
		// duration. Changes at 1000, 1300 and 1600 with the end at 2100 give 300, 300 and 500.
		at.add(SystemClock.uptimeMillis());
		for (int i = 1; i < at.size(); i++)
			millis.add((int) (at.get(i) - at.get(i - 1)));
		return shown;
	}

	@Test
	public void readsPortionsThroughChaptersAndStopsAtBookEnd() throws Exception {
		ReaderBooks b = new ReaderBooks(true);
		// pauses of 0.5 s at punctuation and 2 s between chapters
		b.app.getSharedPreferences("Preference", 0).edit().putInt("pauseOnPunctuation", 5)
				.putInt("PauseBetweenChapters", 20).commit();
		String id = b.importBook("tale.fb2", FB2);
		RunRead r = b.open(id);
		// The first portion on opening is the first chapter's title.
		assertEquals("First", text(r, R.id.text_torun));
		String progress = text(r, R.id.text_readpersent);
		// The width actually stored, falling back to the app's default, is the limit every portion
		// is checked against.
		int width = b.app.getSharedPreferences("Preference", 0).getInt("WidthReach", com.velvirix.preferences.C.DEFA_WIDTH_REACH);
		List<Integer> millis = new ArrayList<>();
		List<String> shown = readToEnd(b, r, millis);
		assertTrue(paused(r));
		// every portion after the one on screen follows the text, the second chapter after the first
		assertEquals("Alpha bold words here, and a rather long tail of words. Second paragraph ends. Second Beta text goes on.",
				String.join(" ", shown));
		for (String p : shown)
			// each portion fits the width or is a single word, and never runs past a sentence end
			assertTrue(p, (p.length() <= width || !p.contains(" ")) && !p.substring(0, p.length() - 1).contains(". "));
		// Two short words share one portion when they fit the width.
		assertTrue(shown.contains("and a"));
		// time = 300 ms a portion at 1000 chars/min and width 5; a sentence end adds its pause,
		// the chapter's end the chapter pause on top
		int tail = millis.get(shown.indexOf("tail")), end = millis.get(shown.indexOf("words.")),
				chapterEnd = millis.get(shown.indexOf("ends."));
		// "words." gets the punctuation pause and "ends." gets it plus the chapter pause. With 0.5
		// s and 2 s set, the margins of 50 and 100 ms leave room for the 50 ms clock steps.
		assertTrue(tail + " " + end + " " + chapterEnd, end - tail >= 450 && chapterEnd - end >= 1900);
		assertNotEquals(progress, text(r, R.id.text_readpersent));
		assertTrue(text(r, R.id.text_speed).contains("1000"));
		// the end of the book is stored as read through
		r.finish();
		b.driver.settle();
		// The read percent is stored only once finish has run through settle.
		assertEquals("100", new ItemsOpenHelper(b.app).getItem(id).getReadpercent());
	}

	@Test
	public void sharedTextIsReadWithoutImport() throws Exception {
		ReaderBooks b = new ReaderBooks(true);
		// Text sent with ACTION_SEND to ContentReciever ends with RunRead on top, and no item is
		// imported.
		b.driver.start(new android.content.Intent(b.app, ContentReciever.class).setAction(android.content.Intent.ACTION_SEND)
				.setType("text/plain").putExtra(android.content.Intent.EXTRA_TEXT, "Shared words to read. Quite soon."));
		RunRead r = b.top();
		List<String> shown = readToEnd(b, r, new ArrayList<Integer>());
		assertEquals("Shared words to read. Quite soon.", String.join(" ", shown));
	}

	@Test
	public void chapterPickedInContentsIsReadFromItsFirstPortion() throws Exception {
		ReaderBooks b = new ReaderBooks(true);
		RunRead r = b.open(b.importBook("tale.fb2", FB2.replace("<p>Second</p>", "<p>Part B Buttercups</p>")));
		// Opens the contents list; the null view is accepted.
		r.onClickListChapter(null);
		b.driver.settle();
		// Position 1 is the second chapter; its three-word title is split so that "Part" comes
		// first.
		shadowOf((ListView) b.driver.top().findViewById(R.id.list_view)).performItemClick(1);
		b.driver.settle();
		assertEquals("Part", text(r, R.id.text_torun));
		assertEquals("B Buttercups Beta text goes on.", String.join(" ", readToEnd(b, r, new ArrayList<Integer>())));
	}

	/** Presses OK on the reader's notice and returns its message. */
	static String okOnNotice(ReaderBooks b) {
		// The message is read before OK is pressed, because pressing it dismisses the dialog.
		android.support.v7.app.AlertDialog n = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
		String message = ((TextView) n.findViewById(android.R.id.message)).getText().toString();
		n.getButton(Dialog.BUTTON_POSITIVE).performClick();
		// settle lets the reader finish after OK.
		b.driver.settle();
		return message;
	}

	@Test
	public void bookWhoseFileIsGoneShowsTheNoticeAndOkEndsTheReader() throws Exception {
		ReaderBooks b = new ReaderBooks(true);
		new MyPreferences(b.app).setIsFastReading(true);
		String id = b.importBook("gone.txt", ReaderBooks.book(3));
		// The stored item stays in the library while its file is removed.
		assertTrue(new ItemsOpenHelper(b.app).getItem(id).getLocalFile().delete());
		b.driver.start(new Intent(b.app, BookDetailed.class).putExtra("id_item", id));
		b.driver.top().findViewById(R.id.bd_read).performClick();
		// settle returns the activity left on top, which is the reader opened from the book's
		// page.
		RunRead r = (RunRead) b.driver.settle();
		assertEquals(b.app.getString(R.string.NoFilesStr), okOnNotice(b));
		assertTrue(r.isFinishing());
		// Finishing the reader goes back to the book's page.
		assertEquals(BookDetailed.class, b.driver.top().getClass());
	}

	@Test
	public void shortcutToARemovedBookShowsTheNoticeAndOkEndsTheReader() throws Exception {
		ReaderBooks b = new ReaderBooks(false);
		new MyPreferences(b.app).setIsFastReading(true);
		// Id 999 was never imported. The tour is not marked seen here, and the notice is still the
		// first dialog checked.
		RunRead r = (RunRead) b.driver.start(new Intent(b.app, WaitPlease.class).setAction(Intent.ACTION_MAIN).putExtra("id_item", "999"));
		assertEquals(b.app.getString(R.string.str_bookRemovedFromLib), okOnNotice(b));
		assertTrue(r.isFinishing());
		// Nothing else was started, so no activity is left.
		assertTrue(b.driver.activities().isEmpty());
	}

	@Test
	public void fileOutsideTheLibraryWithoutAPlaceOpensAtItsStart() throws Exception {
		ReaderBooks b = new ReaderBooks(true);
		String id = b.importBook("tale.fb2", FB2);
		com.velvirix.store.Item it = new ItemsOpenHelper(b.app).getItem(id);
		// Id 999 is not in the library; the file, encoding, type and chapter list come from the
		// stored item and are passed as extras.
		RunRead r = (RunRead) b.driver.start(new Intent(b.app, RunRead.class).putExtra("id_item", "999")
				.putExtra("filename", it.getFile_name()).putExtra("dirname", it.getFile_dir()).putExtra("Encoding", it.getEncoding())
				.putExtra("BookType", it.getBookType()).putParcelableArrayListExtra("chapters_arr", new ItemsOpenHelper(b.app).getChapters(id)));
		assertEquals("First", text(r, R.id.text_torun));
	}

	@Test
	public void flingSwitchesDisplayModesAndKeepsTheMode() throws Exception {
		ReaderBooks b = new ReaderBooks(true);
		RunRead r = b.open(b.importBook("tale.fb2", FB2));
		View flipper = r.findViewById(R.id.runTextFlipper);
		int[] pos = new int[2];
		flipper.getLocationOnScreen(pos);
		// The drag runs through the vertical middle of the flipper.
		float y = pos[1] + flipper.getHeight() / 2f;
		// 300 px in 3 steps of 10 ms is quick enough to count as a fling; each fling moves
		// FastReadingMode on by one.
		b.drag(pos[0] + 50, y, pos[0] + 350, y, 3, 10);
		// mode 1: one word split around its middle letter
		assertEquals(1, b.app.getSharedPreferences("Preference", 0).getInt("FastReadingMode", -1));
		// "First" split around its middle letter gives "Fi", "r" and "st".
		assertEquals("Fi", text(r, R.id.rml_left));
		assertEquals("r", text(r, R.id.rml_central));
		assertEquals("st", text(r, R.id.rml_right));
		b.drag(pos[0] + 50, y, pos[0] + 350, y, 3, 10);
		assertEquals(2, b.app.getSharedPreferences("Preference", 0).getInt("FastReadingMode", -1));
		assertTrue(r.findViewById(R.id.frls).isShown());
		// the mode is kept for the next opening
		r.finish();
		b.driver.settle();
		// The only imported item is opened again from the library list.
		RunRead again = b.open(new ItemsOpenHelper(b.app).getAllItems().get(0).getId());
		assertTrue(again.findViewById(R.id.frls).isShown());
	}

	@Test
	public void scrollPinchFineTunePanelAndAutoAccelerationChangeSpeed() throws Exception {
		ReaderBooks b = new ReaderBooks(true);
		RunRead r = b.open(b.importBook("long.txt", ReaderBooks.book(40)));
		// auto-acceleration (on by default) makes reading a little faster after 24 s
		String set = text(r, R.id.text_speed);
		b.tap();
		// 25 s of clock is past the 24 s after which acceleration starts.
		b.advance(25000);
		assertFalse(paused(r));
		assertNotEquals(set, text(r, R.id.text_speed));
		// This tap pauses reading, so the speed read next is not moving.
		b.tap();
		String before = text(r, R.id.text_speed);
		// a slow upward drag below the text speeds reading up
		b.drag(200, 1500, 200, 1300, 10, 100);
		assertNotEquals(before, text(r, R.id.text_speed));
		// The new speed is stored, not only shown: the stored value differs from 600, which is
		// also the fallback.
		assertNotEquals(600, b.app.getSharedPreferences("Preference", 0).getInt("speedText", 600));
		// a pinch widens the portion: the new width shows while the fingers move
		int width = b.app.getSharedPreferences("Preference", 0).getInt("WidthReach", 5);
		// Five steps widen the span from 100 to 400 px with the fingers still down.
		b.pinchOut(5);
		assertTrue(r.findViewById(R.id.rb_zooming).isShown());
		String shownWidth = text(r, R.id.rb_tv_zoom);
		b.pinchEnd();
		assertFalse(r.findViewById(R.id.rb_zooming).isShown());
		// The width shown during the pinch is the one stored once the fingers are lifted.
		assertEquals(shownWidth, String.valueOf(b.app.getSharedPreferences("Preference", 0).getInt("WidthReach", 5)));
		assertTrue(shownWidth, Integer.parseInt(shownWidth) > width);
		// the fine-tune panel shows and hides
		r.setFineTune(null);
		b.driver.settle();
		assertTrue(r.getSupportFragmentManager().findFragmentById(R.id.fine_tune_frgm).isVisible());
		r.setFineTune(null);
		b.driver.settle();
		assertFalse(r.getSupportFragmentManager().findFragmentById(R.id.fine_tune_frgm).isVisible());
	}

	@Test
	public void pauseShowsTappableWordsThatMoveThePlace() throws Exception {
		ReaderBooks b = new ReaderBooks(true);
		String id = b.importBook("tale.fb2", FB2);
		RunRead r = b.open(id);
		b.tap();
		// 1.5 s of reading moves the place off the chapter title before the pause.
		b.advance(1500);
		assertFalse(paused(r));
		b.tap();
		assertTrue(paused(r));
		TextView bot = r.findViewById(R.id.bottomLines);
		Spanned words = (Spanned) bot.getText();
		// Each word of the paused text below carries its own SBRClickableSpan; more than three are
		// needed to pick the third.
		SBRClickableSpan[] spans = words.getSpans(0, words.length(), SBRClickableSpan.class);
		assertTrue(spans.length > 3);
		String word = words.subSequence(words.getSpanStart(spans[2]), words.getSpanEnd(spans[2])).toString();
		spans[2].onClick(bot);
		b.advance(200);
		// A click moves the place to the word but keeps the reader paused.
		assertTrue(text(r, R.id.text_torun).startsWith(word));
		assertTrue(paused(r));
		// the position is stored on pause and the book opens there again
		r.finish();
		b.driver.settle();
		r = b.open(id);
		assertTrue(text(r, R.id.text_torun), text(r, R.id.text_torun).startsWith(word));
		// a long press moves there and reads on
		bot = r.findViewById(R.id.bottomLines);
		words = (Spanned) bot.getText();
		// A long press on the first word moves there and starts reading.
		words.getSpans(0, words.length(), SBRClickableSpan.class)[0].onLongClick(bot);
		b.advance(200);
		assertFalse(paused(r));
		// MENU pauses
		r.onKeyDown(android.view.KeyEvent.KEYCODE_MENU, null);
		assertTrue(paused(r));
		// a double tap toggles the info overlay
		int vis = r.findViewById(R.id.framespeedtext).getVisibility();
		b.doubleTap();
		assertNotEquals(vis, r.findViewById(R.id.framespeedtext).getVisibility());
	}

	@Test
	public void addBookmarkStoresThePortionOnScreen() throws Exception {
		ReaderBooks b = new ReaderBooks(true);
		String id = b.importBook("tale.fb2", FB2);
		RunRead r = b.open(id);
		b.tap();
		b.advance(1000);
		b.tap();
		// The portion on screen after 1 s of reading and a pause is what the bookmark stores.
		String phrase = text(r, R.id.text_torun);
		r.onAddBookmark(null);
		// The toast message is the bookmark string formatted with that portion.
		assertEquals(b.app.getString(R.string.BookmarkAdded_Str, phrase), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		com.velvirix.bookmark.ItemBookmark bm = new ItemsOpenHelper(b.app).getItemBookmarks(id).get(0);
		assertEquals(phrase, bm.getText());
		// opened at the bookmark (as the bookmark list does), the same portion shows
		r.finish();
		b.driver.settle();
		// The chapter id and word id stored in the bookmark, passed as extras, reopen the reader
		// at that portion.
		r = (RunRead) b.driver.start(new android.content.Intent(b.app, RunRead.class).putExtra("id_item", id)
				.putExtra("id_chap", bm.getId_chapter()).putExtra("id_word", bm.getId_word()));
		assertEquals(phrase, text(r, R.id.text_torun));
	}

	@Test
	public void fontColourAndSettingsDialogs() throws Exception {
		ReaderBooks b = new ReaderBooks(true);
		RunRead r = b.open(b.importBook("tale.fb2", FB2));
		r.onSetFontProp(null);
		b.driver.settle();
		FontDialogFrgm fd = (FontDialogFrgm) r.getSupportFragmentManager().findFragmentByTag("FontDialogTag");
		ListView list = fd.getView().findViewById(R.id.fontlist);
		// Item 2 is checked in the font list and stored as typeface 2 when OK is pressed.
		list.setItemChecked(2, true);
		fd.getView().findViewById(R.id.OkBtn).performClick();
		b.driver.settle();
		assertEquals(2, b.app.getSharedPreferences("Preference", 0).getInt("typeface", 0));
		assertNotEquals(android.graphics.Typeface.SERIF, ((TextView) r.findViewById(R.id.text_torun)).getTypeface());
		// colour scheme: the choice is stored and the screen is built again with the theme
		r.onSetColorSheme(null);
		Dialog d = ShadowDialog.getLatestDialog();
		ListView schemes = ((android.support.v7.app.AlertDialog) d).getListView();
		// The scheme dialog offers five schemes; picking index 3 stores 3.
		assertEquals(5, schemes.getAdapter().getCount());
		schemes.performItemClick(schemes.getChildAt(3), 3, 3);
		b.driver.settle();
		assertEquals(3, b.app.getSharedPreferences("Preference", 0).getInt("ColorSheme", 0));
		// settings screen
		b.top().onSetCommonProp(null);
		b.driver.settle();
		assertEquals(PrefsEdit.class, b.driver.top().getClass());
	}

	@Test
	public void helpTourShowsOnFirstOpen() throws Exception {
		// The tour flag is stored false, so the tour is due.
		ReaderBooks b = new ReaderBooks(false);
		RunRead r = b.open(b.importBook("tale.fb2", FB2));
		b.advance(1000);
		MaterialShowcaseView v = find((ViewGroup) r.getWindow().getDecorView(), MaterialShowcaseView.class);
		assertNotNull(v);
		// The flag is set true while the tour is showing, before it is gone through.
		assertTrue(b.app.getSharedPreferences("Preference", 0).getBoolean("ViewTooltip", false));
		// the first step names the speed banner, in the theme's title colour
		int[] colours = com.velvirix.util.Utils.getShowcaseColors(r);
		TextView title = findText(v, r.getString(R.string.str_ShowcaseTitle0));
		assertEquals(colours[0], title.getCurrentTextColor());
		// a touch goes on to the next step
		long t = android.os.SystemClock.uptimeMillis();
		// An ACTION_UP on the showcase moves to the next step.
		v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_UP, 10, 10, 0));
		b.advance(500);
		v = find((ViewGroup) r.getWindow().getDecorView(), MaterialShowcaseView.class);
		assertNotNull(findText(v, r.getString(R.string.str_showcaseTitle1)));
		// the help menu shows the tour again after it was gone through
		for (int i = 0; i < 8 && v != null; i++) {
			v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_UP, 10, 10, 0));
			b.advance(500);
			v = find((ViewGroup) r.getWindow().getDecorView(), MaterialShowcaseView.class);
		}
		assertEquals(null, v);
		// The help item is handled, returns true and shows the tour again even though the flag is
		// set.
		assertTrue(r.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.action_help)));
		b.advance(500);
		assertNotNull(find((ViewGroup) r.getWindow().getDecorView(), MaterialShowcaseView.class));
	}

	/**
	 * Depth first, returns the first TextView whose whole text equals s, or null when there is
	 * none.
	 */
	static TextView findText(View v, String s) {
		if (v instanceof TextView && s.equals(((TextView) v).getText().toString()))
			return (TextView) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				TextView t = findText(((ViewGroup) v).getChildAt(i), s);
				if (t != null)
					return t;
			}
		return null;
	}

	@SuppressWarnings("unchecked")
	static <T> T find(ViewGroup g, Class<T> c) {
		for (int i = 0; i < g.getChildCount(); i++) {
			View v = g.getChildAt(i);
			if (c.isInstance(v))
				return (T) v;
			if (v instanceof ViewGroup && find((ViewGroup) v, c) != null)
				return find((ViewGroup) v, c);
		}
		return null;
	}

	@Test
	public void coveringTheProximitySensorPausesAndUncoveringReadsOn() throws Exception {
		ReaderBooks b = new ReaderBooks(true);
		SensorManager sm = (SensorManager) b.app.getSystemService(Context.SENSOR_SERVICE);
		Sensor prox = org.robolectric.shadows.ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
		// The sensor is added before the reader opens, so the reader can find it when it sets up
		// its listeners.
		shadowOf(sm).addSensor(prox);
		RunRead r = b.open(b.importBook("tale.fb2", FB2));
		b.tap();
		assertFalse(paused(r));
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(prox)
				.setValues(new float[] { 0f }).setTimestamp(1).build());
		b.advance(700);
		// Within 700 ms of being covered the reader pauses and shows a snackbar.
		assertTrue(paused(r));
		View bar = r.getWindow().getDecorView().findViewById(android.support.design.R.id.snackbar_text);
		assertEquals(b.app.getString(R.string.str_keep_proximity_sensor_enabled), ((TextView) bar).getText().toString());
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(prox)
				.setValues(new float[] { 5f }).setTimestamp(2).build());
		b.advance(700);
		assertFalse(paused(r));
		// Covered and uncovered again within the delay: reading goes on.
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(prox)
				.setValues(new float[] { 0f }).setTimestamp(3).build());
		b.advance(200);
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(prox)
				.setValues(new float[] { 5f }).setTimestamp(4).build());
		b.advance(700);
		// Covered for only 200 ms: the pause waits longer than that, so reading never stops.
		assertFalse(paused(r));
	}

	/** Left still past the timeout (settings' shortest: stored 0 = 10 s, on the wall clock) pauses; moving reads on. */
	@Test
	public void deviceLeftStillPastTheTimeoutPausesAndMovingReadsOn() throws Exception {
		ReaderBooks b = new ReaderBooks(true);
		// 0 is the shortest timeout the settings offer.
		b.app.getSharedPreferences("Preference", 0).edit().putInt("accelSensorTimeOut", 0).commit();
		SensorManager sm = (SensorManager) b.app.getSystemService(Context.SENSOR_SERVICE);
		Sensor accel = org.robolectric.shadows.ShadowSensor.newInstance(Sensor.TYPE_LINEAR_ACCELERATION);
		shadowOf(sm).addSensor(accel);
		RunRead r = b.open(b.importBook("long.txt", ReaderBooks.book(40)));
		b.tap();
		SensorEventBuilder still = SensorEventBuilder.newBuilder().setSensor(accel).setValues(new float[] { 0f, 0f, 0f });
		shadowOf(sm).sendSensorEventToListeners(still.setTimestamp(1).build());
		b.advance(500);
		assertFalse(paused(r));
		// The timeout runs on the wall clock, so the thread really sleeps just past 10 s;
		// advancing the looper would not count.
		Thread.sleep(10100);
		shadowOf(sm).sendSensorEventToListeners(still.setTimestamp(2).build());
		b.advance(100);
		assertTrue(paused(r));
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accel)
				.setValues(new float[] { 1f, 0f, 0f }).setTimestamp(3).build());
		b.advance(100);
		assertFalse(paused(r));
	}

	@Test
	public void chapterIsCachedAndReadBackWithTheSameWords() throws Exception {
		ReaderBooks b = new ReaderBooks(true);
		String id = b.importBook("tale.fb2", FB2);
		RunRead r = b.open(id);
		// The chapter text as built from the book on the first opening.
		String bottom = text(r, R.id.bottomLines);
		r.finish();
		b.driver.settle();
		File[] cached = b.app.getCacheDir().listFiles((dir, name) -> name.startsWith("cec_"));
		// One chapter read gives exactly one "cec_" cache file once the reader has finished.
		assertEquals(1, cached.length);
		r = b.open(id);
		// The second opening reads from the cache and must show the same text.
		assertEquals(bottom, text(r, R.id.bottomLines));
	}

	@Test
	public void htmlAndFb2ChaptersKeepBoldAndHeadings() throws Exception {
		ReaderBooks b = new ReaderBooks(true);
		RunRead r = b.open(b.importBook("tale.fb2", FB2));
		Spanned fb2 = (Spanned) ((TextView) r.findViewById(R.id.bottomLines)).getText();
		// The FB2 strong element keeps a style span on its word.
		assertTrue(hasBold(fb2, "bold"));
		r.finish();
		b.driver.settle();
		r = b.open(b.importBook("web.html",
				"<html><head><title>Web</title></head><body><h1>Heading One</h1><p>Some <b>strong</b> text.</p><p>Another para.</p></body></html>"));
		Spanned html = (Spanned) ((TextView) r.findViewById(R.id.bottomLines)).getText();
		assertTrue(hasBold(html, "strong"));
		// the chapter's size counts its heading line, so the progress line is sane
		assertTrue(text(r, R.id.text_readpersent), text(r, R.id.text_readpersent).matches("\\d{1,2}% read.*"));
		// The two HTML paragraphs stay separated by a line break.
		assertTrue(html.toString(), html.toString().matches("(?s).*text\\.\\s*\\n\\s*Another.*"));
		r.finish();
		b.driver.settle();
		// Each EPUB chapter starts with an h2 heading; the bold word is in the first chapter,
		// which is the one shown.
		r = b.open(b.importEpub("tale.epub", "<h2>Part One</h2><p>Epub <b>heavy</b> words.</p><p>More here.</p>",
				"<h2>Part Two</h2><p>Last words.</p>"));
		Spanned epub = (Spanned) ((TextView) r.findViewById(R.id.bottomLines)).getText();
		assertTrue(epub.toString(), hasBold(epub, "heavy"));
	}

	/**
	 * Any StyleSpan covering exactly the word counts, whatever its style.
	 */
	static boolean hasBold(Spanned s, String word) {
		for (StyleSpan sp : s.getSpans(0, s.length(), StyleSpan.class))
			if (s.subSequence(s.getSpanStart(sp), s.getSpanEnd(sp)).toString().equals(word))
				return true;
		return false;
	}

	@Test
	public void fineTunePanelAndFocusViewMadeInCode() {
		TestHostActivity host = org.robolectric.Robolectric.buildActivity(TestHostActivity.class).setup().get();
		// the fine-tune panel added to a container of the screen
		FineTuneFrgm ft = new FineTuneFrgm();
		// commitNow attaches the fragment at once, so its view can be searched on the next line.
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.custom, ft).commitNow();
		assertNotNull(ft.getView().findViewById(R.id.ft_sb_exposure));
		// the focus view made with a context alone draws its lines and parts in the view's size and colour
		FastReadingLeftShifted v = new FastReadingLeftShifted(host);
		// The 2 passed with "reading" leaves "re" and "ding" as the outer parts checked below.
		v.setText("reading", 2);
		v.setTextColor(Color.RED);
		// Exact width 400, with the height free, gives the view a real size to draw into before
		// draw is called.
		v.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		v.layout(0, 0, 400, v.getMeasuredHeight());
		List<String> drawn = new ArrayList<>();
		// The Canvas records only text and line calls, as text with size and colour or as a line
		// with its stroke width.
		v.draw(new Canvas() {
			@Override
			public void drawText(CharSequence t, int start, int end, float x, float y, Paint p) {
				drawn.add(t.subSequence(start, end) + " " + p.getTextSize() + " " + Integer.toHexString(p.getColor()));
			}

			@Override
			public void drawLine(float x0, float y0, float x1, float y1, Paint p) {
				drawn.add("line " + p.getStrokeWidth());
			}
		});
		// ffff0000 is Color.RED as an ARGB value; both outer parts use the view's text size.
		assertTrue(drawn.toString(), drawn.contains("re " + v.getTextSize() + " ffff0000") && drawn.contains("ding " + v.getTextSize() + " ffff0000"));
		assertTrue(drawn.toString(), drawn.contains("line 2.0"));
	}

	@Test
	public void linkPressGivesOneActionAndLiftingOffTheLinkCancelsIt() {
		List<String> acts = new ArrayList<>();
		SpannableString s = new SpannableString("word and plain text");
		s.setSpan(new LongClickableSpan() {
			public void onClick(View w) {
				acts.add("click");
			}

			public void onLongClick(View w) {
				acts.add("long");
			}
		}, 0, 4, 0);
		TextView tv = new TextView(org.robolectric.RuntimeEnvironment.getApplication());
		tv.setLayoutParams(new ViewGroup.LayoutParams(400, ViewGroup.LayoutParams.WRAP_CONTENT));
		tv.setText(s, TextView.BufferType.SPANNABLE);
		tv.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		tv.layout(0, 0, 400, tv.getMeasuredHeight());
		// held past the delay and lifted in place: the long-click action alone
		press(tv, MotionEvent.ACTION_DOWN, 5);
		// 800 ms held makes the long-click fire, and the lift that follows adds no click.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
		press(tv, MotionEvent.ACTION_UP, 5);
		// a short tap clicks
		press(tv, MotionEvent.ACTION_DOWN, 5);
		press(tv, MotionEvent.ACTION_UP, 5);
		// pressed, dragged off the link and lifted over plain text: nothing fires later, no highlight stays
		press(tv, MotionEvent.ACTION_DOWN, 5);
		press(tv, MotionEvent.ACTION_UP, 100);
		// If the cancelled press had still fired, a long entry would be added here.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
		assertEquals("[long, click]", acts.toString());
		// No pressed-state highlight is left on the text afterwards.
		assertEquals(0, ((Spanned) tv.getText()).getSpans(0, s.length(), BackgroundColorSpan.class).length);
	}

	private static void press(TextView tv, int action, float x) {
		// Every event has down and event time 0 and y 5, so only x and the action differ; it goes
		// straight to the shared movement method, not through the view.
		MotionEvent e = MotionEvent.obtain(0, 0, action, x, 5, 0);
		LongClickLinkMovementMethod.getInstance().onTouchEvent(tv, (Spannable) tv.getText(), e);
		e.recycle();
	}
}
