package com.velvirix.ui;

import android.graphics.Color;
import android.os.Handler;
import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.BackgroundColorSpan;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * Tells a click from a long click on a LongClickableSpan. DOWN highlights the span and schedules
 * onLongClick after tapDuration. UP cancels that and clicks if the finger moved less than 10 px.
 */
public class LongClickLinkMovementMethod extends LinkMovementMethod {
	/**
	 * A single instance is shared, so lastX, lastY and the handler are shared by every TextView
	 * that uses it.
	 */
	private static LongClickLinkMovementMethod sInstance;
	private final int tapDuration = 700; // in ms
	private int lastX = 0;
	private int lastY = 0;
	private boolean isLongClicked = false;
	private Handler h = new Handler();

	public static MovementMethod getInstance() {

		if (sInstance == null)
			sInstance = new LongClickLinkMovementMethod();

		return sInstance;
	}

	private void removeAllBCSpans(Spannable buffer) {
		BackgroundColorSpan backSpans[] = buffer.getSpans(0, buffer.length(), BackgroundColorSpan.class);
		for (int i = 0; i < backSpans.length; i++)
			buffer.removeSpan(backSpans[i]);
	}

	// Handles clicks and long clicks on LongClickableSpan links
	@Override
	public boolean onTouchEvent(final TextView widget, Spannable buffer, MotionEvent event) {

		int action = event.getAction();

		// reset on cancel
		if (action == MotionEvent.ACTION_CANCEL) {
			// A cancelled gesture drops the pending long click and the highlight.
			h.removeCallbacksAndMessages(null);
			removeAllBCSpans(buffer);
		}

		if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN)) {

			// Calculate distance between begin and end of click, affect click on
			// travel lesser then 10
			int x = (int) event.getX();
			int y = (int) event.getY();
			// Measured from the previous DOWN or UP, so on UP this is the travel since DOWN.
			int dx = Math.abs(x - lastX);
			int dy = Math.abs(y - lastY);
			lastX = x;
			lastY = y;

			// Convert view coordinates into layout coordinates: remove the padding, add the
			// scroll.
			x -= widget.getTotalPaddingLeft();
			y -= widget.getTotalPaddingTop();

			x += widget.getScrollX();
			y += widget.getScrollY();

			Layout layout = widget.getLayout();
			int line = layout.getLineForVertical(y);
			int off = layout.getOffsetForHorizontal(line, x);

			LongClickableSpan[] link = buffer.getSpans(off, off, LongClickableSpan.class);

			if (link.length != 0 || action == MotionEvent.ACTION_UP) {
				if (action == MotionEvent.ACTION_UP){
					// This stops a long click that has not run yet, also when the finger is lifted
					// off the link. A short travel on a link calls onClick unless the long click has
					// already run.
					h.removeCallbacksAndMessages(null);
					removeAllBCSpans(buffer);
					if (link.length != 0 && dx < 10 && dy < 10 && !isLongClicked) {
						link[0].onClick(widget);
					}
				} else if (action == MotionEvent.ACTION_DOWN){
					isLongClicked = false;
					buffer.setSpan(new BackgroundColorSpan(Color.DKGRAY), buffer.getSpanStart(link[0]), buffer.getSpanEnd(link[0]), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					
					h.postDelayed(new Runnable() {
						@Override
						public void run() {
							isLongClicked = true;
							link[0].onLongClick(widget);
							
						}
					}, tapDuration);
				}
			}
		}

		// Every event is consumed, including touches outside links.
		return true;
	}
	}
