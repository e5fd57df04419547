package com.velvirix.visiblealltext;

import android.annotation.SuppressLint;
import android.os.Build;
import android.text.Layout;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.style.ReplacementSpan;
import android.widget.TextView;

import com.velvirix.ui.WhiteSpaceSpan;

/**
 * Justifies text for a TextView. The text is laid out the way the view will lay it out, and each
 * line that does not end a paragraph is stretched to the view's width by widening its inner
 * spaces with WhiteSpaceSpans. Characters and the spans already on the text stay as they are, so
 * offsets and clickable words keep working.
 */
public class SpanJustifier {

	/**
	 * @param text text to show, with or without spans
	 * @param tv the view that will show it; before the view has a width the text comes back
	 *           unjustified
	 * @return a copy of the text with the widening spans added
	 */
	public static SpannableString JustifyCharSequence(CharSequence text, TextView tv) {
		SpannableString result = new SpannableString(text);
		int width = tv.getWidth() - tv.getCompoundPaddingLeft() - tv.getCompoundPaddingRight();
		if (width <= 0 || result.length() == 0) {
			return result;
		}
		TextPaint paint = tv.getPaint();
		Layout layout = makeLayout(result, tv, width);

		// The last line of the text and the last line of each paragraph stay as they are.
		for (int line = 0; line < layout.getLineCount() - 1; line++) {
			int start = layout.getLineStart(line);
			int end = layout.getLineEnd(line);
			if (result.charAt(end - 1) == '\n'
					|| layout.getParagraphAlignment(line) != Layout.Alignment.ALIGN_NORMAL
					|| layout.getLineContainsTab(line)) {
				continue;
			}
			int visibleEnd = layout.getLineVisibleEnd(line);
			// leading spaces (an indent) are not widened
			int first = start;
			while (first < visibleEnd && isGap(result.charAt(first))) {
				first++;
			}
			int gaps = 0;
			for (int i = first; i < visibleEnd; i++) {
				if (isWidenable(result, i)) {
					gaps++;
				}
			}
			// one pixel is kept free so rounding never pushes a word to the next line
			float extra = width - layout.getLineMax(line) - 1f;
			if (gaps == 0 || extra <= 0f) {
				continue;
			}
			float add = extra / gaps;
			float carry = 0f;
			for (int i = first; i < visibleEnd; i++) {
				if (isWidenable(result, i)) {
					// WhiteSpaceSpan takes whole pixels; the fractions are carried to the next gap
					float gapWidth = Layout.getDesiredWidth(result, i, i + 1, paint) + add + carry;
					int wholeWidth = (int) gapWidth;
					carry = gapWidth - wholeWidth;
					result.setSpan(new WhiteSpaceSpan(wholeWidth), i, i + 1,
							Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
			}
		}
		return result;
	}

	private static boolean isGap(char c) {
		return c == ' ' || c == '\u00A0';
	}

	private static boolean isWidenable(Spanned text, int i) {
		return isGap(text.charAt(i)) && text.getSpans(i, i + 1, ReplacementSpan.class).length == 0;
	}

	/**
	 * Lays the text out with the view's paint and, from API 23, its break strategy and
	 * hyphenation, so the lines match what the view shows.
	 */
	@SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	private static Layout makeLayout(CharSequence text, TextView tv, int width) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return StaticLayout.Builder.obtain(text, 0, text.length(), tv.getPaint(), width)
					.setAlignment(Layout.Alignment.ALIGN_NORMAL)
					.setLineSpacing(tv.getLineSpacingExtra(), tv.getLineSpacingMultiplier())
					.setIncludePad(tv.getIncludeFontPadding())
					.setBreakStrategy(tv.getBreakStrategy())
					.setHyphenationFrequency(tv.getHyphenationFrequency())
					.build();
		}
		return new StaticLayout(text, tv.getPaint(), width, Layout.Alignment.ALIGN_NORMAL,
				1f, 0f, tv.getIncludeFontPadding());
	}
}
