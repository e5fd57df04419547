package org.zallevia.filedialog.filters;

import android.annotation.SuppressLint;
import android.os.Parcel;

import java.io.File;
import java.util.Arrays;

import org.zallevia.filedialog.FileChooserFileFilter;

/**
 * Filter by file ending. With that filter you get only those files which end with one of the suffixes defined
 */
@SuppressLint("DefaultLocale")
public class EndsByFileFilter extends FileChooserFileFilter
{
	/**
	 * All possible suffixes that are allowed with that filter
	 */
	String[] suffixList;

	/**
	 * Constructor that saves all possible suffixes in lowercase, sorted.
	 * @param suffixes suffixes that may be allowed
	 */
	public EndsByFileFilter(String[] suffixes)
	{
		// A null array becomes an empty list, so accept then rejects every file.
		if (suffixes != null)
		{
			suffixList = new String[suffixes.length];
			for (int i = 0; i  < suffixes.length; i++)
			{
				// Lowercased to match the lowercased name in accept, e.g. ".JPG" and "photo.jpg"
				// both compare as ".jpg". A null element throws here.
				suffixList[i] = suffixes[i].toLowerCase();							
			}
			Arrays.sort(suffixList);
		}
		else
		{
			suffixList = new String[0];
		}
	}

	/**
	 * Main accept method to check of a file if it is allowed or not
	 */
	@Override
	public boolean accept(File pathname)
	{
		// compare case-insensitively by working everything to lowercase
		String checkName = pathname.getName().toLowerCase();
		// Folders pass, so that the dialog can still open them.
		boolean accept = pathname.isDirectory();

		for ( String suffix : suffixList )
		{
			// as soon as one element matches we return true
			if (checkName.endsWith(suffix))
			{
				accept = true;
				break;
			}
		}
		return accept;
	}

	
	@Override
	public int describeContents()
	{
		return 0;
	}

	
	@Override
	public void write(Parcel parcel, int flags)
	{		
		// Writes the lowercased, sorted copy rather than the array given.
		parcel.writeStringArray(suffixList);
	}
}
