/*
 * A stand-in for HtmlSpanner written for this project.
 */
package net.nightwhistler.htmlspanner.handlers;

import android.text.SpannableStringBuilder;
import android.text.style.TypefaceSpan;

import net.nightwhistler.htmlspanner.SpanStack;
import net.nightwhistler.htmlspanner.TagNodeHandler;

import org.htmlcleaner.TagNode;

/**
 * pre: the text as it stands, white space and line breaks kept, in a monospace font.
 */
public class PreHandler extends TagNodeHandler {

	@Override
	public void beforeChildren(TagNode node, SpannableStringBuilder builder, SpanStack spanStack) {
		appendNewLines(builder, 1);
	}

	@Override
	public boolean rendersContent() {
		return true;
	}

	@Override
	public void handleTagNode(TagNode node, SpannableStringBuilder builder, int start, int end, SpanStack spanStack) {
		builder.append(node.getText());
		appendNewLines(builder, 1);
		spanStack.pushSpan(new TypefaceSpan("monospace"), start, builder.length());
	}
}
