/*
 * Passes directories and rejects everything else; it keeps no fields.
 */
package org.zallevia.filedialog.filters;

import android.os.Parcel;

import java.io.File;

import org.zallevia.filedialog.FileChooserFileFilter;

public class FolderFileFilter extends FileChooserFileFilter
{
	@Override
	public boolean accept( File pathname )
	{
		return pathname.isDirectory();
	}
	
	@Override
	public int describeContents()
	{
		return 0;
	}

	/**
	 * With no fields, nothing is written, so the parcel stays empty.
	 */
	@Override
	public void write( Parcel parcel, int flags ) {}	
}
