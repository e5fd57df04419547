/*
 * A stand-in for HtmlSpanner written for this project.
 */
package net.nightwhistler.htmlspanner.handlers;

import android.text.SpannableStringBuilder;

import app.text.spans.CenterAlignmentSpan;
import app.text.spans.NormalAlignmentSpan;
import app.text.spans.OppositeAlignmentSpan;

import net.nightwhistler.htmlspanner.SpanStack;
import net.nightwhistler.htmlspanner.TagNodeHandler;

import org.htmlcleaner.TagNode;

/**
 * A block: starts on a new line and ends with lineBreaks line breaks (2 leave a blank line).
 * The align attribute gives an alignment span over the block.
 */
public class ParagraphHandler extends TagNodeHandler {
	private final int lineBreaks;

	public ParagraphHandler(int lineBreaks) {
		this.lineBreaks = lineBreaks;
	}

	@Override
	public void beforeChildren(TagNode node, SpannableStringBuilder builder, SpanStack spanStack) {
		appendNewLines(builder, 1);
	}

	@Override
	public void handleTagNode(TagNode node, SpannableStringBuilder builder, int start, int end, SpanStack spanStack) {
		appendNewLines(builder, lineBreaks);
		Object alignment = alignmentSpan(node.getAttributeByName("align"));
		if (alignment != null) {
			spanStack.pushSpan(alignment, start, builder.length());
		}
		addBlockSpans(node, spanStack, start, builder.length());
	}

	/**
	 * Spans a kind of block adds over its whole range, line breaks included.
	 */
	protected void addBlockSpans(TagNode node, SpanStack spanStack, int start, int end) {
	}

	/**
	 * center; left or justify; right — else null.
	 */
	public static Object alignmentSpan(String align) {
		if (align == null) {
			return null;
		}
		align = align.trim().toLowerCase();
		if (align.equals("center")) {
			return new CenterAlignmentSpan();
		} else if (align.equals("left") || align.equals("justify") || align.equals("start")) {
			return new NormalAlignmentSpan();
		} else if (align.equals("right") || align.equals("end")) {
			return new OppositeAlignmentSpan();
		}
		return null;
	}
}
