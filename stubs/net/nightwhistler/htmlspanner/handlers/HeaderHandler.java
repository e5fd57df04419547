/*
 * A stand-in for HtmlSpanner written for this project.
 */
package net.nightwhistler.htmlspanner.handlers;

import android.graphics.Typeface;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;

import net.nightwhistler.htmlspanner.SpanStack;

import org.htmlcleaner.TagNode;

/**
 * h1-h6: a bold block, relativeSize times the text size, followed by a blank line.
 */
public class HeaderHandler extends ParagraphHandler {
	private final float relativeSize;

	public HeaderHandler(float relativeSize) {
		super(2);
		this.relativeSize = relativeSize;
	}

	@Override
	protected void addBlockSpans(TagNode node, SpanStack spanStack, int start, int end) {
		spanStack.pushSpan(new StyleSpan(Typeface.BOLD), start, end);
		spanStack.pushSpan(new RelativeSizeSpan(relativeSize), start, end);
	}
}
