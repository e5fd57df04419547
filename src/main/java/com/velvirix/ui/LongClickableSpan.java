package com.velvirix.ui;

import android.text.style.ClickableSpan;
import android.view.View;

/**
 * A ClickableSpan that also gets long clicks. LongClickLinkMovementMethod calls onLongClick once a
 * press lasts its delay.
 */
public abstract class LongClickableSpan extends ClickableSpan {
	/**
	 * Performs the action which should be executed on long click.
	 * <p>
	 * This method is called when the user performs a long click on the link.
	 * Specific implementations of this class should override this method and
	 * perform the desired action.
	 * <p>
	 * 
	 * @param widget
	 *            The view that contains the {@link LongClickableSpan}.
	 */
	public abstract void onLongClick(View widget);

}
