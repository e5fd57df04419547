/*
 * Reads a book through a content URI: the constructor opens the URI once so the base class can
 * detect the encoding, and each getInputStream call asks the ContentResolver for a new stream on
 * the same URI.
 */
package com.velvirix.parsers;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import java.io.FileNotFoundException;
import java.io.InputStream;

public class ContentBookFile extends aBookFile {
	final ContentResolver mContentResolver;
	final Uri mUri;
	public ContentBookFile(Context context, String fname, int checkTypeFile, String enc) throws FileNotFoundException {
		super(context.getContentResolver().openInputStream(Uri.parse(fname)), checkTypeFile, enc);
		mContentResolver = context.getContentResolver();
		mUri = Uri.parse(fname);
	}
	@Override
	protected InputStream getInputStream() throws FileNotFoundException {
		return mContentResolver.openInputStream(mUri);
	}

}
