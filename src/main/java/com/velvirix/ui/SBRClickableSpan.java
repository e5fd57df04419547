/*
 * Base for long-clickable spans that keep an int id for subclasses and draw without underline.
 */
package com.velvirix.ui;

import android.text.TextPaint;

public abstract class SBRClickableSpan extends LongClickableSpan {
	protected final int id;
	
	public SBRClickableSpan(int id){
		this.id = id;
	}

	@Override
	public void updateDrawState(TextPaint paint) {
		paint.setUnderlineText(false);

	}	
}
