/*
 * Receives a dialog's confirmed values as a Bundle, plus its tag identifying the dialog.
 */
package com.velvirix.fragments;

import android.os.Bundle;

public interface OkButtFragmListener {
	
	public void onOkButtonPressed(Bundle fragmentData, String FragmTag);

}
