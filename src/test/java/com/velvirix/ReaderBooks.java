/*
 * Drives the reader under Robolectric the way a user would. A book is written into the app's
 * files, imported through FileLoaderService, and its id is looked up in ItemsOpenHelper; RunRead
 * is then started with that id through one shared AppDriver. Gestures are built as MotionEvents
 * and passed straight to the touch listener of relLayTouch on the activity on top. Each gesture
 * ends by running the main looper clock with advance, so that delayed handlers get to run.
 * pinchOut and pinchEnd share the field last, so pinchEnd belongs after a pinchOut.
 */
package com.velvirix;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.lanvobex.sbreader_noad.R;
import com.velvirix.db.ItemsOpenHelper;
import com.velvirix.service.FileLoaderService;
import com.velvirix.store.Item;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

/** Test helper for the reader: imports a small book the way the app does and acts as a user on RunRead. */
class ReaderBooks {
	/**
	 * Every preference, file and service call below goes through this one Application.
	 */
	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Each helper here that starts, waits for or looks up activities does so through this driver.
	 */
	final AppDriver driver = new AppDriver();

	ReaderBooks(boolean tourSeen) {
		// commit writes synchronously, so the tour flag is stored before any activity in the test
		// reads it.
		app.getSharedPreferences("Preference", 0).edit().putBoolean("ViewTooltip", tourSeen).commit();
	}

	/** Writes the file, imports it through FileLoaderService and returns the new item's id. */
	String importBook(String name, String content) throws Exception {
		// The name must contain a dot: the lookup below cuts the stem at the first '.', so
		// "long.txt" matches items whose file name contains "long", and a name without a dot makes
		// substring throw.
		File f = new File(app.getFilesDir(), name);
		try (FileOutputStream o = new FileOutputStream(f)) {
			o.write(content.getBytes("UTF-8"));
		}
		FileLoaderService.startActionStart(app, new Uri[] { Uri.fromFile(f) }, 0, false);
		// settle lets the import finish before the items are queried.
		driver.settle();
		for (Item it : new ItemsOpenHelper(app).getAllItems())
			if (it.getFile_name() != null && it.getFile_name().contains(name.substring(0, name.indexOf('.'))))
				return it.getId();
		// Reached when no stored item's file name contains the stem.
		throw new AssertionError("not imported: " + name);
	}

	/** Writes a small EPUB (zip) with the given XHTML chapters and imports it. */
	String importEpub(String name, String... chapters) throws Exception {
		// Builds a minimal EPUB. The container entry points to OEBPS/content.opf, and chapter i
		// becomes OEBPS/c{i}.xhtml, listed in the manifest and in the spine in argument order. For
		// example, two chapters give c0 and c1, read in that order.
		File f = new File(app.getFilesDir(), name);
		try (java.util.zip.ZipOutputStream z = new java.util.zip.ZipOutputStream(new FileOutputStream(f))) {
			put(z, "mimetype", "application/epub+zip");
			put(z, "META-INF/container.xml", "<?xml version=\"1.0\"?><container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\"><rootfiles><rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>");
			StringBuilder man = new StringBuilder(), spine = new StringBuilder();
			for (int i = 0; i < chapters.length; i++) {
				man.append("<item id=\"c").append(i).append("\" href=\"c").append(i).append(".xhtml\" media-type=\"application/xhtml+xml\"/>");
				spine.append("<itemref idref=\"c").append(i).append("\"/>");
				put(z, "OEBPS/c" + i + ".xhtml", "<?xml version=\"1.0\" encoding=\"utf-8\"?><html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>c</title></head><body>" + chapters[i] + "</body></html>");
			}
			// The title is fixed, and the lookup below matches on it, so after several EPUB
			// imports the first item titled "Epub Tale" is returned.
			put(z, "OEBPS/content.opf", "<?xml version=\"1.0\"?><package xmlns=\"http://www.idpf.org/2007/opf\" version=\"2.0\" unique-identifier=\"id\"><metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:title>Epub Tale</dc:title><dc:identifier id=\"id\">x1</dc:identifier><dc:language>en</dc:language></metadata><manifest>" + man + "</manifest><spine>" + spine + "</spine></package>");
		}
		FileLoaderService.startActionStart(app, new Uri[] { Uri.fromFile(f) }, 0, false);
		driver.settle();
		for (Item it : new ItemsOpenHelper(app).getAllItems())
			if ("Epub Tale".equals(it.getTitle()))
				return it.getId();
		throw new AssertionError("not imported: " + name);
	}

	/**
	 * Writes one UTF-8 entry and closes it, so entries never overlap.
	 */
	private static void put(java.util.zip.ZipOutputStream z, String name, String text) throws Exception {
		z.putNextEntry(new java.util.zip.ZipEntry(name));
		z.write(text.getBytes("UTF-8"));
		z.closeEntry();
	}

	RunRead open(String id) {
		// Only the item id is passed; RunRead loads the rest itself.
		return (RunRead) driver.start(new Intent(app, RunRead.class).putExtra("id_item", id));
	}

	RunRead top() {
		// Throws ClassCastException if another activity is on top.
		return (RunRead) driver.top();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private void touch(View v, int action, long down, float x, float y) {
		// The down time is kept across one gesture while the event time is the current clock, so
		// the listener sees real durations.
		MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
		// Calls the listener directly, bypassing view dispatch; this fails if relLayTouch has no
		// touch listener set.
		org.robolectric.Shadows.shadowOf(v).getOnTouchListener().onTouch(v, e);
		e.recycle();
	}

	/** A single tap on the reading area, confirmed after the double-tap timeout. */
	void tap() {
		View v = top().findViewById(R.id.relLayTouch);
		long down = SystemClock.uptimeMillis();
		touch(v, MotionEvent.ACTION_DOWN, down, 100, 300);
		touch(v, MotionEvent.ACTION_UP, down, 100, 300);
		// 400 ms of clock lets the single-tap confirmation fire after the double-tap window.
		advance(400);
	}

	void doubleTap() {
		View v = top().findViewById(R.id.relLayTouch);
		long down = SystemClock.uptimeMillis();
		touch(v, MotionEvent.ACTION_DOWN, down, 100, 300);
		touch(v, MotionEvent.ACTION_UP, down, 100, 300);
		// Moves the clock on by 50 ms, so the second tap falls inside the double-tap window.
		SystemClock.sleep(50);
		long down2 = SystemClock.uptimeMillis();
		touch(v, MotionEvent.ACTION_DOWN, down2, 100, 300);
		touch(v, MotionEvent.ACTION_UP, down2, 100, 300);
		advance(400);
	}

	/** A finger moved from (x0,y0) to (x1,y1) in steps, fast enough for a fling when quick. */
	void drag(float x0, float y0, float x1, float y1, int steps, long stepMs) {
		View v = top().findViewById(R.id.relLayTouch);
		long down = SystemClock.uptimeMillis();
		touch(v, MotionEvent.ACTION_DOWN, down, x0, y0);
		for (int i = 1; i <= steps; i++) {
			SystemClock.sleep(stepMs);
			// Points are interpolated linearly: from x 50 to 350 in 3 steps gives moves at 150,
			// 250 and 350. Speed follows stepMs.
			touch(v, MotionEvent.ACTION_MOVE, down, x0 + (x1 - x0) * i / steps, y0 + (y1 - y0) * i / steps);
		}
		touch(v, MotionEvent.ACTION_UP, down, x1, y1);
		advance(400);
	}

	/**
	 * Lets the main looper's clock run for the given time. Unlike AppDriver.settle, this stops
	 * after that time while reading keeps posting its next portion.
	 */
	void advance(long millis) {
		// Runs in 50 ms slices and rounds up: 120 ms runs 150 ms, and 0 runs nothing.
		for (long t = 0; t < millis; t += 50)
			org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
	}

	/** Two fingers moved apart from a span of 100 px to one of 100 + 60 * steps px. */
	void pinchOut(int steps) {
		View v = top().findViewById(R.id.relLayTouch);
		long down = SystemClock.uptimeMillis();
		MotionEvent.PointerProperties[] pp = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		pp[0].id = 0;
		pp[1].id = 1;
		View.OnTouchListener l = org.robolectric.Shadows.shadowOf(v).getOnTouchListener();
		l.onTouch(v, two(down, MotionEvent.ACTION_DOWN, pp, 1, 100));
		l.onTouch(v, two(down, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), pp, 2, 100));
		for (int i = 1; i <= steps; i++) {
			SystemClock.sleep(20);
			l.onTouch(v, two(down, MotionEvent.ACTION_MOVE, pp, 2, 100 + 60 * i));
		}
		last = steps;
	}

	/**
	 * Step count of the last pinchOut, so pinchEnd lifts at the same span; it is 0 before any
	 * pinch.
	 */
	int last;

	void pinchEnd() {
		View v = top().findViewById(R.id.relLayTouch);
		MotionEvent.PointerProperties[] pp = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		pp[0].id = 0;
		pp[1].id = 1;
		View.OnTouchListener l = org.robolectric.Shadows.shadowOf(v).getOnTouchListener();
		long down = SystemClock.uptimeMillis();
		// The second finger goes up first and the last finger after it, both at the final span.
		l.onTouch(v, two(down, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), pp, 2, 100 + 60 * last));
		l.onTouch(v, two(down, MotionEvent.ACTION_UP, pp, 1, 100 + 60 * last));
		advance(100);
	}

	/**
	 * The span is split evenly around x 400 at y 800, so span 100 puts the fingers at 350 and 450.
	 * n selects how many of the two pointers the event carries.
	 */
	private static MotionEvent two(long down, int action, MotionEvent.PointerProperties[] pp, int n, float span) {
		MotionEvent.PointerCoords[] pc = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
		pc[0].x = 400 - span / 2;
		pc[0].y = 800;
		pc[1].x = 400 + span / 2;
		pc[1].y = 800;
		return MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, n, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	/**
	 * One line per sentence, each with two sentence ends and its own number; 0 gives an empty
	 * book.
	 */
	static String book(int sentences) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < sentences; i++)
			sb.append("Once upon a time, there was a reader number ").append(i).append(". He read books quickly!\n");
		return sb.toString();
	}
}
