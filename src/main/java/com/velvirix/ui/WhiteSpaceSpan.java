/*
 * Replaces its text range with blank space of a fixed width. It draws nothing and reports zero
 * font metrics, so it widens a line without adding height.
 */
package com.velvirix.ui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.style.ReplacementSpan;

public class WhiteSpaceSpan extends ReplacementSpan {
public static int WHITE_SPACE_SPAN_ID = 22244;
float mWidth = 0;

	public WhiteSpaceSpan(float width) {
		mWidth = width;
	    }
	    
	    @Override
	    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {}
	    
	    @Override
	    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
	        // fm is null when only the width is asked for. The width is cut to an int, so 12.7
	        // gives 12.
	        if (fm != null) {
	            fm.ascent = 0;
	            fm.descent = 0;
	            fm.top = 0;
	            fm.bottom = 0;
	        }
	        return (int) mWidth;
	    }

	}
