/*
 * A stand-in for HtmlSpanner written for this project.
 */
package net.nightwhistler.htmlspanner.handlers.attributes;

import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;

import app.text.spans.CustomLineHeightSpan;

import net.nightwhistler.htmlspanner.HtmlSpanner;
import net.nightwhistler.htmlspanner.SpanStack;
import net.nightwhistler.htmlspanner.TagNodeHandler;
import net.nightwhistler.htmlspanner.handlers.ParagraphHandler;

import org.htmlcleaner.TagNode;

/**
 * Renders a tag with another handler and, while styling is allowed, adds the tag's style
 * attribute: text-align, font-weight: bold, font-style: italic, line-height.
 */
public class StyleAttributeHandler extends TagNodeHandler {
	private final TagNodeHandler wrappedHandler;

	public StyleAttributeHandler(TagNodeHandler wrappedHandler) {
		this.wrappedHandler = wrappedHandler;
	}

	@Override
	public void setSpanner(HtmlSpanner spanner) {
		super.setSpanner(spanner);
		wrappedHandler.setSpanner(spanner);
	}

	@Override
	public void beforeChildren(TagNode node, SpannableStringBuilder builder, SpanStack spanStack) {
		wrappedHandler.beforeChildren(node, builder, spanStack);
	}

	@Override
	public boolean rendersContent() {
		return wrappedHandler.rendersContent();
	}

	@Override
	public void handleTagNode(TagNode node, SpannableStringBuilder builder, int start, int end, SpanStack spanStack) {
		wrappedHandler.handleTagNode(node, builder, start, end, spanStack);
		String style = node.getAttributeByName("style");
		if (style == null || getSpanner() == null || !getSpanner().isAllowStyling()) {
			return;
		}
		end = builder.length();
		// This stub reads only text-align, font-weight, font-style and line-height from the style
		// attribute and ignores every other property, whereas HtmlSpanner compiles the
		// declarations into a Style and also applies properties such as color and font-size.
		for (String declaration : style.split(";")) {
			int colon = declaration.indexOf(':');
			if (colon < 0) {
				continue;
			}
			String property = declaration.substring(0, colon).trim().toLowerCase();
			String value = declaration.substring(colon + 1).trim().toLowerCase();
			if (property.equals("text-align")) {
				spanStack.pushSpan(ParagraphHandler.alignmentSpan(value), start, end);
			} else if (property.equals("font-weight") && (value.equals("bold") || value.equals("bolder")
					|| value.matches("[6-9]00"))) {
				spanStack.pushSpan(new StyleSpan(Typeface.BOLD), start, end);
			} else if (property.equals("font-style") && (value.equals("italic") || value.equals("oblique"))) {
				spanStack.pushSpan(new StyleSpan(Typeface.ITALIC), start, end);
			} else if (property.equals("line-height")) {
				try {
					if (value.endsWith("px")) {
						spanStack.pushSpan(new CustomLineHeightSpan(Integer.valueOf(
								Math.round(Float.parseFloat(value.substring(0, value.length() - 2))))), start, end);
					} else if (value.endsWith("%")) {
						spanStack.pushSpan(new CustomLineHeightSpan(Float.valueOf(
								Float.parseFloat(value.substring(0, value.length() - 1)) / 100f)), start, end);
					} else {
						spanStack.pushSpan(new CustomLineHeightSpan(Float.valueOf(value)), start, end);
					}
				} catch (NumberFormatException e) {
					// units other than px and % are not supported
				}
			}
		}
	}
}
