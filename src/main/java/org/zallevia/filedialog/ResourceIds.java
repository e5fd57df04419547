/*
 * Gives every layout, drawable, string and view id the file dialog needs a constant named as its
 * resource, sorted by kind into four nested classes; each constant takes its value from the
 * matching field of the app's generated R class, so all the dialog's resource lookups can go
 * through these classes.
 */
package org.zallevia.filedialog;

import com.lanvobex.sbreader_noad.R;

/**
 * The resources of the file dialog, gathered in one place so that the dialog's classes name no R
 * class themselves.
 */
public final class ResourceIds {

	/**
	 * Two layouts: the dialog's main screen and a single list row.
	 */
	public static final class LayoutIds {
		public static final int file_dialog_main = R.layout.file_dialog_main;
		public static final int file_dialog_row = R.layout.file_dialog_row;
	}

	public static final class DrawableIds {
		public static final int folder = R.drawable.folder;
		public static final int file = R.drawable.file;
	}

	public static final class StringIds {
		public static final int fd_location = R.string.fd_location;
		public static final int fd_cant_read_folder = R.string.fd_cant_read_folder;
	}

	/**
	 * View ids, each copied under its resource name unchanged, so a lookup here reads like one on
	 * R.id.
	 */
	public static final class ViewIds {
		public static final int path = R.id.path;
		public static final int fdEditTextFile = R.id.fdEditTextFile;
		public static final int fdButtonSelect = R.id.fdButtonSelect;
		public static final int fdButtonSelectCancel = R.id.fdButtonSelectCancel;
		public static final int fdButtonNew = R.id.fdButtonNew;
		public static final int fdLinearLayoutSelect = R.id.fdLinearLayoutSelect;
		public static final int fdLinearLayoutCreate = R.id.fdLinearLayoutCreate;
		public static final int fdButtonCancel = R.id.fdButtonCancel;
		public static final int fdButtonCreate = R.id.fdButtonCreate;
		public static final int fdrowtext = R.id.fdrowtext;
		public static final int info1 = R.id.info1;
		public static final int info2 = R.id.info2;
		public static final int fdrowimage = R.id.fdrowimage;
		public static final int selected = R.id.selected;
	}
}
