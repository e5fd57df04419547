/*
 * Contract for anything that draws itself onto a supplied Canvas.
 */
package com.velvirix.visiblealltext;

import android.graphics.Canvas;

public interface Animator {
	public void draw(Canvas canvas);
}
