/*
 * A stand-in for HtmlSpanner written for this project.
 */
package net.nightwhistler.htmlspanner.handlers;

import app.text.spans.CenterAlignmentSpan;

import net.nightwhistler.htmlspanner.SpanStack;

import org.htmlcleaner.TagNode;

/**
 * center: a centred block.
 */
public class CenterHandler extends ParagraphHandler {

	public CenterHandler() {
		super(1);
	}

	@Override
	protected void addBlockSpans(TagNode node, SpanStack spanStack, int start, int end) {
		spanStack.pushSpan(new CenterAlignmentSpan(), start, end);
	}
}
