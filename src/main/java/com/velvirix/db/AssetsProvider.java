package com.velvirix.db;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Read-only access to the app's asset files as content://com.miverix.sbreader.pro.assets/&lt;asset
 * path&gt;, so that bundled books go through the same import and reading code as any shared
 * book. query answers the display name and size; openFile opens the asset.
 */
public class AssetsProvider extends ContentProvider {

	private static final String[] DEFAULT_COLUMNS = { OpenableColumns.DISPLAY_NAME,
			OpenableColumns.SIZE };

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

	private long getAssetSize(String path) throws IOException {
		try {
			AssetFileDescriptor afd = getContext().getAssets().openFd(path);
			long length = afd.getLength();
			afd.close();
			if (length >= 0) return length;
		} catch (IOException e) {
			// a compressed asset has no descriptor of its own: it is counted below
		}
		InputStream is = getContext().getAssets().open(path);
		try {
			long length = 0;
			byte[] buff = new byte[8192];
			int n;
			while ((n = is.read(buff)) > 0) length += n;
			return length;
		} finally {
			is.close();
		}
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		String path;
		long size;
		try {
			path = getAssetPath(uri);
			size = getAssetSize(path);
		} catch (IOException e) {
			return null;
		}
		String[] columns = projection != null ? projection : DEFAULT_COLUMNS;
		Object[] row = new Object[columns.length];
		for (int i = 0; i < columns.length; i++) {
			if (OpenableColumns.DISPLAY_NAME.equals(columns[i])) {
				row[i] = path.substring(path.lastIndexOf('/') + 1);
			} else if (OpenableColumns.SIZE.equals(columns[i])) {
				row[i] = size;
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
			InputStream in = getContext().getAssets().open(path);
			try {
				tmp = File.createTempFile("asset_", null, getContext().getCacheDir());
				OutputStream out = new FileOutputStream(tmp);
				try {
					byte[] buff = new byte[8192];
					int n;
					while ((n = in.read(buff)) > 0) out.write(buff, 0, n);
				} finally {
					out.close();
				}
			} finally {
				in.close();
			}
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
