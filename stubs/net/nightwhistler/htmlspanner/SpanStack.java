/*
 * A stand-in for HtmlSpanner written for this project: only the members the app calls.
 */
package net.nightwhistler.htmlspanner;

import android.text.SpannableStringBuilder;
import android.text.Spanned;

import java.util.ArrayList;
import java.util.List;

/**
 * Spans collected while the tree is rendered; they are set on the text once it is complete.
 */
public class SpanStack {
	private final List<Object> spans = new ArrayList<Object>();
	private final List<int[]> ranges = new ArrayList<int[]>();

	public void pushSpan(Object span, int start, int end) {
		if (span == null || start < 0 || end < start) {
			return;
		}
		spans.add(span);
		ranges.add(new int[] { start, end });
	}

	/**
	 * Last pushed first (outer elements finish last). Empty ranges (anchors of empty elements)
	 * are kept as points.
	 */
	public void applySpans(HtmlSpanner spanner, SpannableStringBuilder builder) {
		for (int i = spans.size() - 1; i >= 0; i--) {
			int start = Math.min(ranges.get(i)[0], builder.length());
			int end = Math.min(ranges.get(i)[1], builder.length());
			builder.setSpan(spans.get(i), start, end,
					start == end ? Spanned.SPAN_MARK_MARK : Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		spans.clear();
		ranges.clear();
	}
}
