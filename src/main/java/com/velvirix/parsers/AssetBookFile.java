package com.velvirix.parsers;

import android.annotation.SuppressLint;
import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Book bundled in the app assets. Every read reopens the asset by its file name, so a consumed
 * stream is never reused.
 */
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

	@Override
	public ArrayList<ChaptersEntry> indexedArrayChapters() throws Exception {
		ArrayList<ChaptersEntry> retVal = new ArrayList<ChaptersEntry>();

		// A fresh asset stream is opened for each indexing pass.
		InputStream is = context.getAssets().open(filename);
		
		// Codes follow detectFileType. Any other code returns an empty list.
		try {
			switch (checkTypeFile) {
			case 1:
				getDataXmlToDb.indexedFb2Chapters(retVal, is, enc);
				break;
			case 7:
				getDataXmlToDb.indexedGZFb2Chapters(retVal, is, enc);
				break;

			case 2:
				getDataXmlToDb.indexedTXTChapters(retVal, is,  enc);
				break;
			case 3:
				getDataXmlToDb.indexLIBRUHTMLChapters(retVal, is,  enc);
				break;
			case 4:
				getDataXmlToDb.indexEPUBChapters(retVal, is);
				break; 
			}
		} finally {
			is.close();
		}

		return retVal;
	}
}
