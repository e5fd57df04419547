/*
 * Splits a chapter's text into whitespace-separated words and groups them into paragraphs, keeping
 * only each word's start offset, a byte length and the index of each paragraph's last word, so
 * callers can fetch words, paragraphs or char ranges by index. The text is first passed through
 * combineTitleAndText, which prepends a styled title when the text does not already open with it,
 * and every offset points into that combined text. A chapter is built in one of three ways: by
 * scanning text, by reading a FlatBuffers record from saveToFlatBuffers together with the same
 * text, or from a Parcel written by writeToParcel.
 */
package com.velvirix.leksem;

import android.graphics.Typeface;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;

import net.nightwhistler.htmlspanner.HtmlSpanner;

import com.google.flatbuffers.FlatBufferBuilder;
import com.miverix.util.ArrComp;
import com.velvirix.visiblealltext.AnchorSpan;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Chapter implements Parcelable {
	private String name;
	private CharSequence mainText;
	/**
	 * Char offset in mainText of each word's first char, ascending; after construction its length
	 * equals the word count, and getters bound word indices by it.
	 */
	private int startPos[];
	/**
	 * Word lengths capped at 255 and read back with & 0xFF; not trimmed after scanning, so it can
	 * be longer than startPos.
	 */
	private byte len[];
	/**
	 * Index of the last word of each paragraph, in ascending order, which is what lets getWord and
	 * isParagraphEnd use binary search.
	 */
	private int addParagraphs[];
	/**
	 * Number of words stored, and during scanning the next free slot in startPos and len.
	 */
	private int firstFree = 0;
	private int pFree = 0;
	/**
	 * Sum of the capped lengths of all stored words.
	 */
	private int cleanedChars = 0;

	/**
	 * A null fbsData means the text is scanned; otherwise the word and paragraph tables stored in
	 * the record are reused.
	 */
	public static Chapter newInstance(String name, CharSequence text, byte[] fbsData) {
		Chapter chapter;
		if (fbsData == null) {
			chapter = new Chapter(name, text);
		} else {
			chapter = new Chapter(text, fbsData);
		}
		return chapter;
	}

	public Chapter(String name, CharSequence text) {
		this.name = name;
		mainText = combineTitleAndText(name.trim(), text);
		// Group 1 is the word and group 2 the whitespace after it, so each match covers exactly
		// one word plus its spacing.
		Pattern wordSplitter = Pattern.compile("(\\S++)(\\s*)");// last part crops all next spaces
		// Initial guess of one word per five chars; addWord grows both arrays by 1024 when full,
		// so even a text under five chars, giving size 0, works.
		startPos = new int[text.length() / 5];
		len = new byte[text.length() / 5];
		addParagraphs = new int[10];
		Matcher mWordSplitter = wordSplitter.matcher(mainText);
		int lastParagraphStart = 0;
		while (mWordSplitter.find()) {
			addWord(mWordSplitter.start(1), mWordSplitter.end(1));// word without spaces included in group 1
			// A line break anywhere in the following whitespace ends the paragraph at this word;
			// in "end.\n\nNext" the word "end." is marked as last.
			if (mWordSplitter.group(2).indexOf('\n') >= 0) {
				addParagraph(firstFree - 1);
				lastParagraphStart = startPos[firstFree - 1];
			} else if (mWordSplitter.start() - lastParagraphStart > 1024) {
				//add par if right marker
				if (ArrComp.charSequenceEndsWith(mainText.subSequence(mWordSplitter.start(), mWordSplitter.end()),
						ArrComp.OP_OR,
						".",
						";",
						"!",
						"?")) {
					// Once more than 1024 chars have passed since the last paragraph start, a
					// paragraph is also cut when the match ends with one of those marks.
					addParagraph(firstFree - 1);
					lastParagraphStart = startPos[firstFree - 1];
				}
			}
		}
		// Trim to the used part so the array lengths give word and paragraph counts; len keeps its
		// grown size.
		startPos = Arrays.copyOf(startPos, firstFree);
		addParagraphs = Arrays.copyOf(addParagraphs, pFree);
	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them; changing either order alone
	 * misreads the parcel.
	 */
	public Chapter(Parcel in) {
		cleanedChars = in.readInt();
		firstFree = in.readInt();
		len = in.createByteArray();
		mainText = TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(in);
		name = in.readString();
		startPos = in.createIntArray();
		addParagraphs = in.createIntArray();
		pFree = in.readInt();
	}

	/**
	 * The record from saveToFlatBuffers holds no text, so mainText is rebuilt from name and the
	 * given text; the stored offsets only line up when that text equals the one originally
	 * scanned.
	 */
	public Chapter(CharSequence text, byte[] fbsData) {
		Chapter_fb fbRootChapter = Chapter_fb.getRootAsChapter_fb(ByteBuffer.wrap(fbsData));
		name = fbRootChapter.name();
		// Any text stored in the record is read here, but it is replaced by the combined title and
		// text at the end of this constructor.
		if (fbRootChapter.isSpanned()) {
			HtmlSpanner converter = new HtmlSpanner();
			mainText = converter.fromHtml(fbRootChapter.spannedString());
		} else {
			mainText = fbRootChapter.plainString();
		}

		startPos = new int[fbRootChapter.startPosLength()];
		for (int i = 0; i < fbRootChapter.startPosLength(); i++) {
			startPos[i] = fbRootChapter.startPos(i);
		}
		len = new byte[fbRootChapter.lenLength()];
		for (int i = 0; i < fbRootChapter.lenLength(); i++) {
			len[i] = fbRootChapter.len(i);
		}
		addParagraphs = new int[fbRootChapter.addParagraphsLength()];
		for (int i = 0; i < fbRootChapter.addParagraphsLength(); i++) {
			addParagraphs[i] = fbRootChapter.addParagraphs(i);
		}

		firstFree = fbRootChapter.firstFree();
		pFree = fbRootChapter.pFree();
		cleanedChars = fbRootChapter.cleanedChars();
		mainText = combineTitleAndText(name.trim(), text);

	}

	/**
	 * Appends a word index as a paragraph end, growing the array by 10 slots when it is full.
	 */
	private void addParagraph(int word) {
		if (pFree >= addParagraphs.length) {
			addParagraphs = Arrays.copyOf(addParagraphs, addParagraphs.length + 10);
		}
		addParagraphs[pFree] = word;
		pFree++;
	}

	/**
	 * Zero-length segments are skipped. A 300-char word is stored with length 255, so
	 * getOnlyWordsStr returns only its first 255 chars.
	 */
	private void addWord(int start, int end) {
		int length;
		length = end - start;
		if (length != 0) {//void segment
			// Lengths are capped at 255 to fit the byte array (read back with & 0xFF), and
			// cleanedChars counts the capped length.
			if (length > 255) {//just in case word too big for byte
				length = 255;
			}
			if (firstFree >= startPos.length) {
				expandArrs(1024);//adding to arr not bad
			}
			startPos[firstFree] = start;
			len[firstFree] = (byte) length;
			firstFree++;
			cleanedChars += length;
		}
	}

	/**
	 * Compares the title, ignoring case, with the first title.length()+1 chars after leading
	 * whitespace, trimmed: title "Intro" matches "  Intro\nHello" but not "Introduction", whose
	 * slice is "Introd". If there is no match, or the slice runs past the text end and throws, the
	 * title plus a blank line is prepended, bold and 1.5 times larger.
	 */
	private CharSequence combineTitleAndText(String title, CharSequence text) {
		SpannableStringBuilder completeText = new SpannableStringBuilder();
		boolean titleNotInText = true;
		int firstLetter = findFirstLetter(text);
		try {
			if (title.equalsIgnoreCase(text.subSequence(firstLetter,
					firstLetter + title.length() + 1).toString()
					.trim())) {
				titleNotInText = false;
			} //maybe title already included, but with another cases
		} catch (Exception e) {
			//. TODO: log wrong data
		}
		if (titleNotInText) {//chapter name not in text?
			completeText.append(title);
			completeText.append("\n\n");
			completeText.append(text);
			completeText.setSpan(new StyleSpan(Typeface.BOLD),
					0,
					title.length(),
					Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
			completeText.setSpan(new RelativeSizeSpan(1.5f),
					0,
					title.length(),
					Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		} else {
			completeText.append(text);
		}
		return completeText.subSequence(0, completeText.length());
	}

	private void expandArrs(int by) {
		startPos = Arrays.copyOf(startPos, startPos.length + by);
		len = Arrays.copyOf(len, len.length + by);
	}

	/**
	 * Index of the first non-whitespace char, or 0 when there is none, as for empty input.
	 */
	private int findFirstLetter(CharSequence s) {
		Matcher m = Pattern.compile("\\S").matcher(s);
		return m.find() ? m.start() : 0;
	}

	/**
	 * Paragraph 0 starts at offset 0, so it includes the title and leading whitespace; later ones
	 * start at the word after the previous paragraph's last word, or at the last char when no such
	 * word exists.
	 */
	private int getParagraphStart(int paragrapN) {
		if (paragrapN == 0) {
			return 0;
		} else {
			if (addParagraphs[paragrapN - 1] + 1 >= startPos.length) {
				return mainText.length() - 1;
			}
			return startPos[addParagraphs[paragrapN - 1] + 1];
		}
	}

	@Override public int describeContents() {
		return 0;
	}

	public CharSequence getAllText() {
		return mainText;
	}

	/**
	 * Returns the word holding the first non-whitespace char inside the first AnchorSpan whose
	 * name matches ignoring case, using the span start for a blank span, or -1 when none matches.
	 * A mainText that is not Spanned makes the cast throw.
	 */
	public int getAnchorWord(String anchor) {
		int anchorWord = -1;
		AnchorSpan spans[] = ((Spanned) mainText).getSpans(0, mainText.length(), AnchorSpan.class);
		Spanned mainSpanned = (Spanned) mainText;
		int i = 0;
		while ((i < spans.length) && (anchorWord < 0)) {
			if (spans[i].getName().equalsIgnoreCase(anchor)) {
				Pattern wordSplitter = Pattern.compile("\\S");
				Matcher mWordSplitter = wordSplitter.matcher(mainText);
				mWordSplitter.region(mainSpanned.getSpanStart(spans[i]), mainSpanned.getSpanEnd(spans[i]));
				if (mWordSplitter.find()) {
					anchorWord = getWordForOffset(mWordSplitter.start());
				} else {
					anchorWord = getWordForOffset(mainSpanned.getSpanStart(spans[i]));
				}
			}
			i++;
		}
		return anchorWord;
	}

	/**
	 * Paragraph N covers word indices getFirstWordIdx(N) through getLastWordIdx(N), inclusive.
	 */
	public int getFirstWordIdx(int paragraphN) {
		if (paragraphN == 0) {
			return 0;
		} else {
			return addParagraphs[paragraphN - 1] + 1;
		}
	}

	public int getLastWordIdx(int paragraphN) {
		return addParagraphs[paragraphN];
	}

	public String getName() {
		return name;
	}

	/**
	 * Out-of-range indices map to offset 0 instead of throwing.
	 */
	public int getOffsetForWord(int wordN) {
		if ((wordN >= startPos.length) || (wordN < 0)) {
			return 0;
		}
		return startPos[wordN];
	}

	public String getOnlyWordsStr(int wordN) {
		return mainText.subSequence(startPos[wordN], startPos[wordN] + (len[wordN] & 0xFF)).toString();
	}

	/**
	 * Counts paragraph marks only, so words after the last mark, as when text ends without a line
	 * break, belong to no paragraph.
	 */
	public int getParagraphCount() {
		return addParagraphs.length;
	}

	/**
	 * Ends at the next word's start, keeping trailing whitespace, or at the text end after the
	 * last word; cutLastLineBreak then drops one final '\n'.
	 */
	public CharSequence getParagraphWithTail(int paragrapN, boolean cutLastLineBreak) {
		int nextWordN = addParagraphs[paragrapN];
		nextWordN++;
		int end;
		if (nextWordN < startPos.length) {
			end = startPos[nextWordN];
		} else {
			end = mainText.length();
		}
		if (cutLastLineBreak) {
			if (mainText.charAt(end - 1) == '\n') {
				end--;
			}
		}
		return mainText.subSequence(getParagraphStart(paragrapN), end);
	}

	public int getTextLen() {
		return mainText.length();
	}

	/**
	 * Char range from word start up to the start of word end, which is excluded; an end that is
	 * negative or past the last word reaches the text end.
	 */
	public CharSequence getTextPortion(int start, int end) {
		if (mainText.length() == 0) {
			return "";
		}
		if (start < 0) {
			start = 0;
		}
		int pos_start = startPos[start];
		int pos_end;
		if ((end >= startPos.length) || (end < 0)) {
			pos_end = mainText.length();
		} else {
			pos_end = startPos[end];
		}
		return mainText.subSequence(pos_start, pos_end);
	}

	/**
	 * Unlike getOnlyWordsStr, a word that ends a paragraph also takes the whitespace up to the
	 * next word, or up to the text end for the final word.
	 */
	public String getWord(int wordN) {
		if (wordN >= startPos.length) {
			throw new IndexOutOfBoundsException();
		}
		int pos_end;
		int paragraphFound = Arrays.binarySearch(addParagraphs, wordN);
		pos_end = startPos[wordN] + (len[wordN] & 0xFF);
		if (paragraphFound >= 0) {
			if (addParagraphs[paragraphFound] + 1 >= startPos.length) {
				pos_end = mainText.length();
			} else {
				pos_end = startPos[wordN + 1];
			}
		}
		return mainText.subSequence(startPos[wordN], pos_end).toString();
	}

	public int getWordCount() {
		return firstFree;
	}

	/**
	 * Maps a char offset to the word starting at or before it: with startPos {0,6,12} and offset
	 * 8, binarySearch returns -3, giving -(-3)-2 = 1; offsets before the first word yield -1,
	 * clamped to 0.
	 */
	public int getWordForOffset(int offset) {
		int i = Arrays.binarySearch(startPos, offset);
		if (i < 0) {
			i = -i - 2;
		}
		if (i < 0) {
			i = 0;
		}
		return i;
	}

	public int getWordLen(int wordN) {
		return len[wordN] & 0xFF;
	}

	/**
	 * Two passes: count the matching words, then fill an array of that exact size; capped lengths
	 * are compared, so a minWordsLen above 255 matches nothing.
	 */
	public String[] getWords(int minWordsLen) {
		String[] res;
		int i = 0;
		int n = 0;
		for (int wordN = 0; wordN < startPos.length; wordN++) {
			if ((len[wordN] & 0xFF) >= minWordsLen) {
				n++;
			}
		}
		res = new String[n];
		for (int wordN = 0; wordN < startPos.length; wordN++) {
			if ((len[wordN] & 0xFF) >= minWordsLen) {
				res[i] = mainText.subSequence(startPos[wordN], startPos[wordN] + (len[wordN] & 0xFF)).toString();
				i++;
			}
		}
		return res;
	}

	public boolean isParagraphEnd(int wordN) {
		return Arrays.binarySearch(addParagraphs, wordN) >= 0;
	}

	/**
	 * Writes name, word and paragraph tables and counters but not the text. The string and vectors
	 * are created before the table starts, as FlatBuffers requires, and elements go in last to
	 * first because the builder fills from the end, so they read back in their original order.
	 */
	public byte[] saveToFlatBuffers() {
		int addParagraphsOffset, lenOffset, nameOffset, startPosOffset;
		int i, capacity;

		// Size estimate: a byte per text char, four offset bytes and one length byte per word, and
		// four bytes per paragraph mark; the builder grows past it if needed.
		capacity = mainText.length() + startPos.length * (Integer.SIZE / Byte.SIZE + Byte.SIZE / Byte.SIZE) +
				addParagraphs.length * (Integer.SIZE / Byte.SIZE);
		FlatBufferBuilder builder = new FlatBufferBuilder(capacity);
		nameOffset = builder.createString(name);
		Chapter_fb.startStartPosVector(builder, startPos.length);
		for (i = startPos.length - 1; i >= 0; i--) {
			builder.addInt(startPos[i]);
		}
		startPosOffset = builder.endVector();
		Chapter_fb.startLenVector(builder, startPos.length);
		for (i = startPos.length - 1; i >= 0; i--) {
			builder.addByte(len[i]);
		}
		lenOffset = builder.endVector();

		Chapter_fb.startAddParagraphsVector(builder, addParagraphs.length);
		for (i = addParagraphs.length - 1; i >= 0; i--) {
			builder.addInt(addParagraphs[i]);
		}
		addParagraphsOffset = builder.endVector();

		Chapter_fb.startChapter_fb(builder);
		Chapter_fb.addName(builder, nameOffset);
		Chapter_fb.addStartPos(builder, startPosOffset);
		Chapter_fb.addLen(builder, lenOffset);
		Chapter_fb.addAddParagraphs(builder, addParagraphsOffset);
		Chapter_fb.addCleanedChars(builder, cleanedChars);
		Chapter_fb.addPFree(builder, pFree);
		Chapter_fb.addFirstFree(builder, firstFree);

		Chapter_fb.finishChapter_fbBuffer(builder, Chapter_fb.endChapter_fb(builder));

		return builder.sizedByteArray();
	}

	/**
	 * Field order must match the Parcel constructor's read order.
	 */
	@Override public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(cleanedChars);
		dest.writeInt(firstFree);
		dest.writeByteArray(len);
		TextUtils.writeToParcel(mainText, dest, flags);
		dest.writeString(name);
		dest.writeIntArray(startPos);
		dest.writeIntArray(addParagraphs);
		dest.writeInt(pFree);
	}

	public static final Creator<Chapter> CREATOR = new Creator<Chapter>() {
		@Override public Chapter createFromParcel(Parcel in) {
			return new Chapter(in);
		}

		@Override public Chapter[] newArray(int size) {
			return new Chapter[size];
		}
	};
}
