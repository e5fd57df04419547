/*
 * Loads frequency-table files bundled as app resources into the database through ItemsOpenHelper,
 * skipping any file it already records as loaded. Three resource arrays give, at each index, the
 * raw resource id, the file name and the encoding, so they must match in length and order.
 */
package com.velvirix.db;

import android.content.Context;
import android.content.res.TypedArray;

import com.lanvobex.sbreader_noad.R;
import com.velvirix.service.IndexerService;

import java.io.IOException;

public class FreqTableFilesLoader {
	/**
	 * Maps each typed-array entry to its resource id; an entry without one yields 0.
	 */
	private static int[] getRawIds(Context ctx, int arrayId) {
	    TypedArray ta = ctx.getResources().obtainTypedArray(arrayId);
	    int n = ta.length();
	    int ids[] = new int[n];
	    for (int i = 0; i < ta.length(); ++i) {
	        ids[i] = ta.getResourceId(i, 0);
	    }
	    ta.recycle();
	    return ids;
	}
	
	public static void LoadFileFreqTables(Context ctx, IndexerService.ProgressNotifier pn) {
		ItemsOpenHelper ioh = new ItemsOpenHelper(ctx);
		int [] rawIds = getRawIds(ctx, R.array.freq_table_id);
		String [] launchFileNames = ctx.getResources().getStringArray(R.array.freq_table_files);
		String [] encodings = ctx.getResources().getStringArray(R.array.freq_table_encoding);
		for(int i = 0; i < launchFileNames.length; ++i) {
			try {
				if(!ioh.isFileLoaded(launchFileNames[i])) {
					if(pn != null) {
						pn.reportFileStatus(i, launchFileNames.length);
						// Interruption is checked only before an unloaded file starts, and loaded
						// files are skipped without progress reports.
						if(pn.isInterruptionRequested()) {
							return;
						}
					}
					ioh.loadFreqTableFile(ctx, rawIds[i], launchFileNames[i], encodings[i], pn);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return;
	}
	public static boolean isAllFilesLoaded(Context ctx) {
		String [] launchFileNames = ctx.getResources().getStringArray(R.array.freq_table_files);
		ItemsOpenHelper ioh = new ItemsOpenHelper(ctx);
		// With an empty name array this returns true.
		for(int i = 0; i < launchFileNames.length; ++i) {
			if(!ioh.isFileLoaded(launchFileNames[i])) {
				return false;
			}
		}
		return true;
	}
}
