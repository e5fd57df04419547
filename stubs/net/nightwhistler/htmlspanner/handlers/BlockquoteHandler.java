/*
 * A stand-in for HtmlSpanner written for this project.
 */
package net.nightwhistler.htmlspanner.handlers;

import android.text.style.LeadingMarginSpan;

import net.nightwhistler.htmlspanner.SpanStack;

import org.htmlcleaner.TagNode;

/**
 * An indented block followed by a blank line.
 */
public class BlockquoteHandler extends ParagraphHandler {

	public BlockquoteHandler() {
		super(2);
	}

	@Override
	protected void addBlockSpans(TagNode node, SpanStack spanStack, int start, int end) {
		spanStack.pushSpan(new LeadingMarginSpan.Standard(30), start, end);
	}
}
