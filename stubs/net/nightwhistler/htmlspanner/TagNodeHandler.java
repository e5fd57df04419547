/*
 * A stand-in for HtmlSpanner written for this project: only the members the app calls.
 */
package net.nightwhistler.htmlspanner;

import android.text.SpannableStringBuilder;

import org.htmlcleaner.TagNode;

/**
 * Renders one kind of tag. HtmlSpanner calls beforeChildren, then renders the children (unless
 * rendersContent() is true), then calls handleTagNode with the range the children produced.
 */
public abstract class TagNodeHandler {
	private HtmlSpanner spanner;

	public void setSpanner(HtmlSpanner spanner) {
		this.spanner = spanner;
	}

	public HtmlSpanner getSpanner() {
		return spanner;
	}

	public void beforeChildren(TagNode node, SpannableStringBuilder builder, SpanStack spanStack) {
	}

	/**
	 * True when the handler writes the node's content itself, so the children are not rendered.
	 */
	public boolean rendersContent() {
		return false;
	}

	public abstract void handleTagNode(TagNode node, SpannableStringBuilder builder, int start, int end, SpanStack spanStack);

	/**
	 * Makes non-empty output end with at least count line breaks (existing ones count).
	 */
	public static void appendNewLines(SpannableStringBuilder builder, int count) {
		if (builder.length() == 0) {
			return;
		}
		int have = 0;
		for (int i = builder.length() - 1; i >= 0 && have < count; i--) {
			char c = builder.charAt(i);
			if (c == '\n') {
				have++;
			} else if (c != ' ') {
				break;
			}
		}
		for (; have < count; have++) {
			builder.append('\n');
		}
	}
}
