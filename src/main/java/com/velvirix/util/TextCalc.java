/*
 * Estimates extra display time for a group of words from how common they are, using word
 * frequencies looked up by a 64-bit word hash. loadChapter must run first: it gathers the
 * chapter's distinct words of five or more letters and fetches their frequencies into wordCache.
 * CachedCalcAddDelay returns 0 unless more than half of those words were found.
 */
package com.velvirix.util;

import com.velvirix.db.ItemsOpenHelper;
import com.velvirix.leksem.Chapter;

import java.util.HashSet;
import java.util.TreeMap;

public class TextCalc {

	enum TrimState { 
		leadingChars, Word, TrailingChars
	};

	private TreeMap<Long, Float> wordCache = null;
	private ItemsOpenHelper helper;
	private boolean isTextCompatible = true;

	public TextCalc(ItemsOpenHelper helper) {
		super();
		this.helper = helper;
	}

	/**
	 * Also trims and lowercases oWords in place. With 10 words and addDelayMillis 300, a word of
	 * frequency 2.2 adds round(300*0.5/10) = 15, an unknown word adds 30, and a word of 4.0 or
	 * more adds nothing.
	 */
	public int CachedCalcAddDelay(String[] oWords, int addDelayMillis) {
		int res = 0;
		if (wordCache == null || isTextCompatible) return res;
		int addDelay = 0;
		for (int i = 0; i < oWords.length; i++) {
		    addDelay = 0;
		    if (oWords[i].length() < 5 ) continue;
		    oWords[i] = TextUtils.trimNonChar(oWords[i]);
		    if (oWords[i].length() < 5 ) continue;
		    oWords[i] = oWords[i].toLowerCase();
			Float frequency = wordCache.get(Utils.HashCode64_2(oWords[i]));
			if (frequency != null) {
		    	float fr = frequency.floatValue();
				if (fr < 4.0) {
					addDelay = Math.round((addDelayMillis * ((4.4F-fr)/4.4F))/oWords.length);
		    	}
		    } else {
				addDelay = addDelayMillis/oWords.length;
			}
			res += addDelay;
			if (addDelay > 0) {
				Object[] ob = {oWords[i], (frequency==null?-1F:frequency.floatValue()), addDelay};
				// TODO Logging
			}
		}
		return res;
	}

	public void dropCache() {
		wordCache.clear();
	}

	public boolean isTextCompatible() {
		return isTextCompatible;
	}

	public void loadChapter(Chapter currentChapter) {
		HashSet<Long> unicalWords = new HashSet<Long>();
		String[] words = currentChapter.getWords(5);
		for (String word : words) {
			word = TextUtils.trimNonChar(word);
			word = word.toLowerCase();
		    if (word.length() >= 5 )
		    	unicalWords.add(Utils.HashCode64_2(word.toLowerCase()));
		}
		
		wordCache = helper.getWordFreqsSQ(unicalWords);
		
		// An empty word set gives 0/0 = NaN, which fails the test. Once cleared, isTextCompatible
		// is never set back to true.
		final float compatible = (float)(wordCache.size()) / unicalWords.size();
		if (compatible > 0.5) isTextCompatible = false;
		{
			// TODO Logging
			Object[] ob = {unicalWords.size(), wordCache.size(), compatible, isTextCompatible};
		}
	}
}
