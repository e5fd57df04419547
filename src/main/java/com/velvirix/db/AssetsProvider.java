package com.velvirix.db;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Read-only access to the app's asset files as content://com.miverix.sbreader.pro.assets/&lt;asset
 * path&gt;, so that bundled books go through the same import and reading code as any shared
 * book. query answers the display name; openFile opens the asset.
 */
public class AssetsProvider extends ContentProvider {

	private static final String[] DEFAULT_COLUMNS = { OpenableColumns.DISPLAY_NAME };

	@Override
	public boolean onCreate() {
		return true;
	}

	/**
	 * The asset path of a URI: its path without the leading slash.
	 */
	private static String getAssetPath(Uri uri) throws FileNotFoundException {
		String path = uri.getPath();
		while (path != null && path.startsWith("/")) {
			path = path.substring(1);
		}
		if (path == null || path.length() == 0) {
			throw new FileNotFoundException(uri.toString());
		}
		return path;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		String path;
		try {
			path = getAssetPath(uri);
			getContext().getAssets().open(path).close();
		} catch (IOException e) {
			return null;
		}
		String[] columns = projection != null ? projection : DEFAULT_COLUMNS;
		Object[] row = new Object[columns.length];
		for (int i = 0; i < columns.length; i++) {
			if (OpenableColumns.DISPLAY_NAME.equals(columns[i])) {
				row[i] = path.substring(path.lastIndexOf('/') + 1);
			}
		}
		MatrixCursor cursor = new MatrixCursor(columns, 1);
		cursor.addRow(row);
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		return "application/octet-stream";
	}

	/**
	 * Assets are mostly stored compressed, without a file descriptor of their own, so the asset is
	 * copied to a private temporary file that is opened and then unlinked: the descriptor stays
	 * readable and nothing is left behind.
	 */
	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		if (mode != null && !mode.equals("r")) {
			throw new FileNotFoundException("Read-only: " + uri);
		}
		String path = getAssetPath(uri);
		File tmp = null;
		try {
			tmp = File.createTempFile("asset_", null, getContext().getCacheDir());
			FileUtils.copyInputStreamToFile(getContext().getAssets().open(path), tmp);
			return ParcelFileDescriptor.open(tmp, ParcelFileDescriptor.MODE_READ_ONLY);
		} catch (IOException e) {
			FileNotFoundException fnf = new FileNotFoundException(uri.toString());
			fnf.initCause(e);
			throw fnf;
		} finally {
			if (tmp != null) tmp.delete();
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
