/*
 * A stand-in for HtmlSpanner written for this project.
 */
package net.nightwhistler.htmlspanner.handlers;

import app.text.spans.ListBulletSpan;

import net.nightwhistler.htmlspanner.SpanStack;

import org.htmlcleaner.TagNode;

/**
 * li: a line with a bullet, or with its number inside an ol.
 */
public class ListItemHandler extends ParagraphHandler {

	public ListItemHandler() {
		super(1);
	}

	@Override
	protected void addBlockSpans(TagNode node, SpanStack spanStack, int start, int end) {
		TagNode parent = node.getParent();
		if (parent != null && "ol".equals(parent.getName())) {
			int number = 0;
			for (TagNode sibling : parent.getChildTagList()) {
				if ("li".equals(sibling.getName())) {
					number++;
				}
				if (sibling == node) {
					break;
				}
			}
			spanStack.pushSpan(new ListBulletSpan(number), start, end);
		} else {
			spanStack.pushSpan(new ListBulletSpan(), start, end);
		}
	}
}
