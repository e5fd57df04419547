package org.zallevia.filedialog;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Source of the row icons of {@link FileListAdapter}, and of the context used for date formatting.
 */
public interface IconProvider {
	Bitmap getFileIcon();
	Bitmap getUpIcon();
	Bitmap getFolderIcon();
	Context getContext();
}
