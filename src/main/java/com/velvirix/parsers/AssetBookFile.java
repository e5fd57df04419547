/*
 * Reads a book bundled in the app's assets: the constructor opens the asset once so the base class
 * can detect its encoding, and each getInputStream call reopens the same asset by name.
 */
package com.velvirix.parsers;

import android.annotation.SuppressLint;
import android.content.Context;

import java.io.IOException;
import java.io.InputStream;

@SuppressLint("DefaultLocale")
public class AssetBookFile extends aBookFile {
	private String filename;
	private Context context;
	
	public AssetBookFile(Context context, String filename, int checkTypeFile, String enc) throws IOException {
		super(context.getAssets().open(filename), checkTypeFile, enc);
		this.filename = filename;
		this.context = context;
	}

	@Override
	protected InputStream getInputStream() throws IOException {
		return context.getAssets().open(filename);
	}
}
