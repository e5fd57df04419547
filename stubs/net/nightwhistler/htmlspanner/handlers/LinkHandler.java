/*
 * A stand-in for HtmlSpanner written for this project.
 */
package net.nightwhistler.htmlspanner.handlers;

import android.text.SpannableStringBuilder;
import android.text.style.URLSpan;

import net.nightwhistler.htmlspanner.SpanStack;
import net.nightwhistler.htmlspanner.TagNodeHandler;

import org.htmlcleaner.TagNode;

/**
 * a with href: a URLSpan over the link text.
 */
public class LinkHandler extends TagNodeHandler {

	@Override
	public void handleTagNode(TagNode node, SpannableStringBuilder builder, int start, int end, SpanStack spanStack) {
		String href = node.getAttributeByName("href");
		if (href != null) {
			spanStack.pushSpan(new URLSpan(href), start, end);
		}
	}
}
