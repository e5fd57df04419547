package com.velvirix.visiblealltext;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Second child (dummyView) of the page ViewSwitcher. PageView.prepareSwitcher draws the page
 * being left into a bitmap and sets it here, so the old page stays on screen while the switcher
 * animates to the TextView that already holds the next page. It draws its current state onto a
 * canvas through View.draw, which is also the Animator method.
 */
public class AnimatedImageView extends ImageView implements Animator {

	public AnimatedImageView(Context context) {
		super(context);
		init();
	}

	public AnimatedImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public AnimatedImageView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	private void init() {
		// The snapshot is taken at the switcher's size from its top left corner, so it is shown
		// unscaled from the top left, covering the old page exactly.
		setScaleType(ScaleType.MATRIX);
	}
}
