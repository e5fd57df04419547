package com.velvirix.visiblealltext;

/**
 * When current view is not ready to be filled.
 */

@SuppressWarnings("serial")
public class NotReadyException extends Exception {
	/**
	 * Thrown by the PageSplitter constructor while the target TextView still has zero width.
	 */
	public NotReadyException(String detailMessage) {
		super(detailMessage);
	}
}
