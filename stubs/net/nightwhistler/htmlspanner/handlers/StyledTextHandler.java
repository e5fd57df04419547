/*
 * A stand-in for HtmlSpanner written for this project.
 */
package net.nightwhistler.htmlspanner.handlers;

import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;

import net.nightwhistler.htmlspanner.SpanStack;
import net.nightwhistler.htmlspanner.TagNodeHandler;

import org.htmlcleaner.TagNode;

/**
 * Bold or italic text (a Typeface style).
 */
public class StyledTextHandler extends TagNodeHandler {
	private final int typefaceStyle;

	public StyledTextHandler(int typefaceStyle) {
		this.typefaceStyle = typefaceStyle;
	}

	@Override
	public void handleTagNode(TagNode node, SpannableStringBuilder builder, int start, int end, SpanStack spanStack) {
		spanStack.pushSpan(new StyleSpan(typefaceStyle), start, end);
	}
}
