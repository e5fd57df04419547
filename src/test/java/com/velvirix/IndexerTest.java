package com.velvirix;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanvobex.sbreader_noad.R;
import com.velvirix.db.FreqTableFilesLoader;
import com.velvirix.db.ItemsOpenHelper;
import com.velvirix.preferences.MyPreferences;
import com.velvirix.service.IndexerService;
import com.velvirix.util.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * Adaptive delays: the word index that RunRead has IndexerService build, the delays TextCalc gives
 * rare words, IndexController's pause, resume and stop, and clearing the index.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class IndexerTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final AppDriver driver = new AppDriver();

	/** Shares text with the app ("Read now"), which opens it in RunRead. */
	private RunRead readSharedText(String text) {
		new MyPreferences(app).setViewTooltip(true);
		driver.start(new Intent(app, ContentReciever.class).setAction(Intent.ACTION_SEND).setType("text/plain")
				.putExtra(Intent.EXTRA_TEXT, text));
		return (RunRead) driver.top();
	}

	@Test
	public void firstReadBuildsIndexThenRareWordStaysLonger() {
		new MyPreferences(app).setIsOneWordShow(true);
		// Not from a bundled book; all but one of its words of 5 letters or more are in the tables.
		RunRead read = readSharedText("Every night geese cross the creek below the maple trees and stone walls.");
		// The service ran while RunRead started and told it so.
		assertTrue(FreqTableFilesLoader.isAllFilesLoaded(app));
		assertEquals("Indexing finished, adaptive delays activated", ShadowToast.getTextOfLatestToast());

		// A tap on the word starts reading; each word stays on screen for its delay.
		View flipper = read.findViewById(R.id.runTextFlipper);
		float x = flipper.getLeft() + flipper.getWidth() / 2f, y = flipper.getTop() + flipper.getHeight() / 2f;
		View touch = read.findViewById(R.id.relLayTouch);
		long t = SystemClock.uptimeMillis();
		touch.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		touch.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		TextView word = read.findViewById(R.id.text_torun);
		Map<String, Long> shown = new HashMap<>();
		String last = word.getText().toString();
		long since = SystemClock.uptimeMillis();
		for (int ms = 0; ms < 4000; ms++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
			String now = word.getText().toString();
			if (!now.equals(last)) {
				shown.put(last, SystemClock.uptimeMillis() - since);
				last = now;
				since = SystemClock.uptimeMillis();
			}
		}
		// 300 ms a word; "maple" (3.52) is rare, "geese" is in no table: each gets more time.
		assertEquals(Long.valueOf(300), shown.get("cross"));
		assertEquals(Long.valueOf(300 + 60), shown.get("maple"));
		assertEquals(Long.valueOf(300 + 300), shown.get("geese"));
	}

	/**
	 * Holds the indexer as a table's first rows are about to be written, until the test lets it
	 * go on; a request made meanwhile is seen at the 500th line, inside the table.
	 */
	@Implements(SQLiteDatabase.class)
	public static class HeldLoad {
		static volatile boolean hold;
		static final Semaphore reached = new Semaphore(0), release = new Semaphore(0);
		@RealObject
		private SQLiteDatabase db;

		@Implementation
		protected void beginTransactionNonExclusive() {
			if (hold && Looper.myLooper() != Looper.getMainLooper()) {
				hold = false;
				reached.release();
				release.acquireUninterruptibly();
			}
			reflector(Db.class, db).beginTransactionNonExclusive();
		}

		@ForType(SQLiteDatabase.class)
		interface Db {
			@Direct
			void beginTransactionNonExclusive();
		}
	}

	private ServiceController<IndexerService> indexer;
	private int starts;

	/**
	 * Starts the indexer as Utils.changeAdaptiveDelayMode does, a later start on the same service;
	 * it waits before the first rows.
	 */
	private ShadowService startHeldIndexer() throws InterruptedException {
		HeldLoad.hold = true;
		if (indexer == null)
			indexer = Robolectric.buildService(IndexerService.class,
					new Intent(app, IndexerService.class).putExtra("com.miverix.service.indexer.task_NUM", 0)).create();
		ShadowService service = shadowOf(indexer.startCommand(0, ++starts).get());
		assertTrue(HeldLoad.reached.tryAcquire(10, TimeUnit.SECONDS));
		return service;
	}

	/** Opens IndexController as a tap on the indexer's notification does. */
	private IndexController openController() {
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = shadowOf(nm).getNotification(1);
		return (IndexController) driver.start(shadowOf(n.contentIntent).getSavedIntent());
	}

	private void waitFor(TextView view, int stringId) {
		String expected = app.getString(stringId);
		for (int i = 0; i < 100 && !expected.contentEquals(view.getText()); i++)
			driver.runFor(100);
		assertEquals(expected, view.getText().toString());
	}

	@Test
	@Config(shadows = HeldLoad.class)
	public void controllerStopsPausesAndResumesIndexingThenIndexIsCleared() throws Exception {
		// Stop ends the indexing and turns adaptive delays off.
		ShadowService service = startHeldIndexer();
		IndexController controller = openController();
		controller.findViewById(R.id.btnCancel).performClick();
		assertTrue(controller.isFinishing());
		driver.settle();
		HeldLoad.release.release();
		for (int i = 0; i < 100 && !service.isStoppedBySelf(); i++)
			Thread.sleep(50);
		assertTrue(service.isStoppedBySelf());
		assertFalse(FreqTableFilesLoader.isAllFilesLoaded(app));
		assertFalse(new MyPreferences(app).isAdaptiveDelayEnabled());
		// It stopped inside the English table: its first rows are in, its later ones not.
		ItemsOpenHelper index = new ItemsOpenHelper(app);
		assertFalse(index.isFileLoaded("freq_en.txt"));
		HashSet<Long> keys = new HashSet<>(Arrays.asList(Utils.HashCode64_2("about"), Utils.HashCode64_2("orchard")));
		assertEquals(Collections.singleton(Utils.HashCode64_2("about")), index.getWordFreqsSQ(keys).keySet());

		// Turned on again, the same service runs afresh: pause holds the indexing until resume.
		new MyPreferences(app).setAdaptiveDelayEnabled(true);
		startHeldIndexer();
		controller = openController();
		Button pauseResume = controller.findViewById(R.id.btnPauseResume);
		TextView status = controller.findViewById(R.id.tv_status);
		pauseResume.performClick();
		driver.settle();
		HeldLoad.release.release();
		waitFor(status, R.string.str_indexing_paused);
		assertEquals(app.getString(R.string.str_resume), pauseResume.getText().toString());
		// The bar counts 100 a table: paused inside the first of two.
		ProgressBar bar = controller.findViewById(R.id.pbIndexing);
		assertEquals(200, bar.getMax());
		assertTrue("progress " + bar.getProgress(), bar.getProgress() > 0 && bar.getProgress() < 100);
		driver.runFor(1000);
		assertFalse(FreqTableFilesLoader.isAllFilesLoaded(app));

		pauseResume.performClick();
		waitFor(status, R.string.str_indexing_finished);
		assertEquals(200, bar.getProgress());
		assertEquals(View.GONE, pauseResume.getVisibility());
		assertEquals(View.GONE, controller.findViewById(R.id.btnCancel).getVisibility());
		assertTrue(FreqTableFilesLoader.isAllFilesLoaded(app));
		assertTrue(new MyPreferences(app).isAdaptiveDelayEnabled());

		// Adaptive delays turned off with the index loaded: RunRead has the service clear it.
		new MyPreferences(app).setAdaptiveDelayEnabled(false);
		readSharedText("About storm waves zebra.");
		assertEquals(app.getString(R.string.str_word_index_cleared), ShadowToast.getTextOfLatestToast());
		assertFalse(FreqTableFilesLoader.isAllFilesLoaded(app));
	}
}
