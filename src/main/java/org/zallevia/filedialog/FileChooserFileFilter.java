package org.zallevia.filedialog;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.FileFilter;

import org.zallevia.filedialog.filters.EndsByFileFilter;
import org.zallevia.filedialog.filters.FolderFileFilter;

/**
 * Base of the file dialog's filters, so that a filter travels inside {@link FileDialogProperties}.
 * The parcel holds a type tag followed by what the filter's write() puts there; CREATOR reads the
 * tag and rebuilds the matching filter.
 */
public abstract class FileChooserFileFilter implements FileFilter, Parcelable {

	private static final int TYPE_FOLDER = 0;
	private static final int TYPE_ENDS_BY = 1;

	/**
	 * Writes the filter's own data, after the type tag.
	 */
	public abstract void write(Parcel parcel, int flags);

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt((this instanceof EndsByFileFilter) ? TYPE_ENDS_BY : TYPE_FOLDER);
		write(dest, flags);
	}

	public static final Parcelable.Creator<FileChooserFileFilter> CREATOR = new Parcelable.Creator<FileChooserFileFilter>()
	{
		public FileChooserFileFilter createFromParcel(Parcel in)
		{
			if (in.readInt() == TYPE_ENDS_BY)
				return new EndsByFileFilter(in.createStringArray());
			return new FolderFileFilter();
		}

		public FileChooserFileFilter[] newArray(int size) {
			return new FileChooserFileFilter[size];
		}
	};
}
