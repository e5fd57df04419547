/*
 * A stand-in for HtmlSpanner written for this project: it turns HTML into a Spannable with
 * HtmlCleaner and the handlers in net.nightwhistler.htmlspanner.handlers, and offers only the
 * members the app calls.
 */
package net.nightwhistler.htmlspanner;

import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;

import net.nightwhistler.htmlspanner.handlers.BlockquoteHandler;
import net.nightwhistler.htmlspanner.handlers.CenterHandler;
import net.nightwhistler.htmlspanner.handlers.HeaderHandler;
import net.nightwhistler.htmlspanner.handlers.IgnoredTagHandler;
import net.nightwhistler.htmlspanner.handlers.LinkHandler;
import net.nightwhistler.htmlspanner.handlers.ListItemHandler;
import net.nightwhistler.htmlspanner.handlers.NewLineHandler;
import net.nightwhistler.htmlspanner.handlers.ParagraphHandler;
import net.nightwhistler.htmlspanner.handlers.PreHandler;
import net.nightwhistler.htmlspanner.handlers.StyledTextHandler;
import net.nightwhistler.htmlspanner.handlers.UnderlineHandler;

import org.htmlcleaner.CleanerProperties;
import org.htmlcleaner.ContentNode;
import org.htmlcleaner.HtmlCleaner;
import org.htmlcleaner.TagNode;

import org.apache.commons.io.IOUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HtmlSpanner {
	private static final Pattern DECLARED_CHARSET = Pattern.compile(
			"(?:encoding|charset)\\s*=\\s*[\"']?([A-Za-z0-9._:-]+)", Pattern.CASE_INSENSITIVE);
	private final Map<String, TagNodeHandler> handlers = new HashMap<String, TagNodeHandler>();
	private final HtmlCleaner htmlCleaner;
	private boolean allowStyling = true;

	public HtmlSpanner() {
		CleanerProperties props = new CleanerProperties();
		props.setOmitComments(true);
		// Text nodes come with entities already decoded
		props.setDeserializeEntities(true);
		htmlCleaner = new HtmlCleaner(props);
		registerBuiltInHandlers();
	}

	public void registerHandler(String tagName, TagNodeHandler handler) {
		handlers.put(tagName, handler);
		handler.setSpanner(this);
	}

	/**
	 * The handler registered for this tag, or null.
	 */
	public TagNodeHandler getHandlerFor(String tagName) {
		return handlers.get(tagName);
	}

	/**
	 * Whether the style attribute of a tag is applied (text-align, font-weight, font-style,
	 * line-height). On by default.
	 */
	public void setAllowStyling(boolean allowStyling) {
		this.allowStyling = allowStyling;
	}

	public boolean isAllowStyling() {
		return allowStyling;
	}

	public Spannable fromHtml(String html) {
		return fromTagNode(htmlCleaner.clean(html));
	}

	/**
	 * The stream is read in the encoding that its byte order mark, XML declaration or meta tag
	 * names, else as UTF-8.
	 */
	public Spannable fromHtml(InputStream inputStream) throws IOException {
		byte[] data = IOUtils.toByteArray(inputStream);
		String charset = "UTF-8";
		int offset = 0;
		Matcher m = DECLARED_CHARSET.matcher(new String(data, 0, Math.min(data.length, 1024), "ISO-8859-1"));
		if (data.length >= 3 && (data[0] & 0xFF) == 0xEF && (data[1] & 0xFF) == 0xBB && (data[2] & 0xFF) == 0xBF) {
			offset = 3;
		} else if (data.length >= 2 && ((data[0] & 0xFF) == 0xFE || (data[0] & 0xFF) == 0xFF)) {
			charset = "UTF-16";
		} else if (m.find()) {
			try {
				charset = Charset.forName(m.group(1)).name();
			} catch (IllegalArgumentException e) {
				// unknown name: UTF-8
			}
		}
		return fromTagNode(htmlCleaner.clean(new ByteArrayInputStream(data, offset, data.length - offset), charset));
	}

	public Spannable fromTagNode(TagNode node) {
		SpannableStringBuilder result = new SpannableStringBuilder();
		SpanStack spanStack = new SpanStack();
		applyHandler(result, node, spanStack);
		spanStack.applySpans(this, result);
		return result;
	}

	private void applyHandler(SpannableStringBuilder builder, TagNode node, SpanStack spanStack) {
		TagNodeHandler handler = handlers.get(node.getName());
		if (handler == null) {
			// A tag without handler (html, body, span ...) gives just its children
			renderChildren(builder, node, spanStack);
			return;
		}
		handler.beforeChildren(node, builder, spanStack);
		int start = builder.length();
		if (!handler.rendersContent()) {
			renderChildren(builder, node, spanStack);
		}
		handler.handleTagNode(node, builder, start, builder.length(), spanStack);
	}

	private void renderChildren(SpannableStringBuilder builder, TagNode node, SpanStack spanStack) {
		for (Object child : node.getAllChildren()) {
			if (child instanceof ContentNode) {
				appendText(builder, ((ContentNode) child).getContent());
			} else if (child instanceof TagNode) {
				applyHandler(builder, (TagNode) child, spanStack);
			}
		}
	}

	/**
	 * White space runs (no-break spaces included) become one space, and none is added after a
	 * space or line break.
	 */
	private static void appendText(SpannableStringBuilder builder, String text) {
		String collapsed = text.replaceAll("[\\s\u00A0]+", " ");
		if (collapsed.startsWith(" ")
				&& (builder.length() == 0 || Character.isWhitespace(builder.charAt(builder.length() - 1)))) {
			collapsed = collapsed.substring(1);
		}
		builder.append(collapsed);
	}

	/**
	 * Only these tags get a handler. Tags such as img, sub, sup, big and small, which the library
	 * itself renders, fall to the default branch of applyHandler here, so only their children's
	 * text comes out, with no span.
	 */
	private void registerBuiltInHandlers() {
		TagNodeHandler bold = new StyledTextHandler(Typeface.BOLD);
		TagNodeHandler italic = new StyledTextHandler(Typeface.ITALIC);
		registerHandler("b", bold);
		registerHandler("strong", bold);
		registerHandler("i", italic);
		registerHandler("em", italic);
		registerHandler("cite", italic);
		registerHandler("dfn", italic);
		registerHandler("u", new UnderlineHandler());

		registerHandler("br", new NewLineHandler());
		registerHandler("p", new ParagraphHandler(2));
		registerHandler("div", new ParagraphHandler(1));
		registerHandler("ul", new ParagraphHandler(1));
		registerHandler("ol", new ParagraphHandler(1));
		registerHandler("li", new ListItemHandler());
		registerHandler("blockquote", new BlockquoteHandler());
		registerHandler("center", new CenterHandler());
		registerHandler("pre", new PreHandler());

		float[] headerSizes = { 1.5f, 1.4f, 1.3f, 1.2f, 1.1f, 1f };
		for (int i = 0; i < headerSizes.length; i++) {
			registerHandler("h" + (i + 1), new HeaderHandler(headerSizes[i]));
		}

		registerHandler("a", new LinkHandler());

		TagNodeHandler ignored = new IgnoredTagHandler();
		registerHandler("head", ignored);
		registerHandler("script", ignored);
		registerHandler("style", ignored);
	}
}
