package com.velvirix;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.velvirix.db.ItemsOpenHelper;
import com.velvirix.leksem.Chapter;
import com.velvirix.parsers.aBookFile;
import com.velvirix.util.TextCalc;
import com.velvirix.util.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Rules under the reader: adaptive delays, the chapter word index and its cache form. */
@RunWith(RobolectricTestRunner.class)
public class ReaderRulesTest {

	@Test
	public void adaptiveDelayCountsEachWordOnce() {
		ItemsOpenHelper helper = new ItemsOpenHelper(RuntimeEnvironment.getApplication());
		SQLiteDatabase db = helper.getWritableDatabase();
		String[][] freqs = { { "rarely", "2.2" }, { "common", "4.5" }, { "reader", "3.0" } };
		for (String[] f : freqs) {
			ContentValues cv = new ContentValues();
			cv.put("hash", Utils.HashCode64_2(f[0]));
			cv.put("freq", Float.parseFloat(f[1]));
			db.insert("words", null, cv);
		}
		TextCalc calc = new TextCalc(helper);
		calc.loadChapter(new Chapter("T", "rarely common reader unknownish tiny"));
		assertFalse(calc.isTextCompatible()); // 3 of 4 long words are known: delays are used
		// a rare word adds time by its frequency, a common one nothing (not the previous word's
		// time again), an unknown word its share once, a short word nothing
		assertEquals(Math.round(1000 * (2.2f / 4.4f) / 2), calc.CachedCalcAddDelay(new String[] { "Rarely,", "common" }, 1000));
		assertEquals(500, calc.CachedCalcAddDelay(new String[] { "unknownish", "tiny" }, 1000));
		assertEquals(0, calc.CachedCalcAddDelay(new String[] { "common" }, 1000));
	}

	@Test
	public void longWordsAndTheCacheFormKeepTheWordIndex() {
		char[] l = new char[130];
		Arrays.fill(l, 'x');
		String longWord = new String(l);
		Chapter c = new Chapter("Title", "A " + longWord + " end.\nNext paragraph here.");
		// Title, A, long word, end., Next, paragraph, here.
		assertEquals(7, c.getWordCount());
		assertEquals(longWord, c.getWord(2));
		assertEquals(130, c.getWordLen(2));
		assertEquals(longWord, c.getOnlyWordsStr(2));
		assertEquals(1, c.getWords(130).length);
		assertTrue(c.isParagraphEnd(3));
		// the cache form gives back the same words and paragraphs
		Chapter back = new Chapter("A " + longWord + " end.\nNext paragraph here.", c.saveToFlatBuffers());
		assertEquals(c.getWordCount(), back.getWordCount());
		for (int i = 0; i < c.getWordCount(); i++)
			assertEquals(c.getWord(i), back.getWord(i));
		assertEquals(c.getParagraphCount(), back.getParagraphCount());
		assertEquals("Title", back.getName());
	}

	@Test
	public void oldCacheFilesAreCleanedToThirty() throws Exception {
		File dir = RuntimeEnvironment.getApplication().getCacheDir();
		for (int i = 0; i < 33; i++) {
			File f = new File(dir, "cec_" + i);
			f.createNewFile();
			f.setLastModified(1000000L * (i + 1));
		}
		new File(dir, "other").createNewFile();
		aBookFile.cleanOldCacheFiles(com.velvirix.preferences.C.CACHE_FILES_NUM, RuntimeEnvironment.getApplication());
		String[] left = dir.list((d, n) -> n.startsWith("cec_"));
		assertEquals(30, left.length);
		assertFalse(new File(dir, "cec_0").exists());
		assertTrue(new File(dir, "cec_32").exists() && new File(dir, "other").exists());
	}
}
