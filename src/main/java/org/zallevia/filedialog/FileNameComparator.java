package org.zallevia.filedialog;

import java.io.File;
import java.util.Comparator;

/**
 * <p>
 * Compares two {@link File} objects.  Directories sort before files.  Names starting with the same
 * letter (ignoring case) put capitals BEFORE lowercase and then compare the rest of the name;
 * all other names use the built in comparison of {@link File}.</p>
 * @see {@link Comparator}
 */
public final class FileNameComparator implements Comparator {
	
	public int compare(Object o1, Object o2) {
		int returnVal = -1;   //the returned value for our comparison.
		
		File f1 = (File)o1;
		File f2 = (File)o2;

		/* files after directories; if both objects are from the same branch, we're going to have to do some more detailed work: */
		if(!f1.isDirectory() && f2.isDirectory())
			returnVal = 1;
		else if(f1.isDirectory() && !f2.isDirectory())
		{
			returnVal = -1;
		}
		else
		{
			String s1 = f1.getName();
			String s2 = f2.getName(); 

			// Reads the first character, so a name must be at least one character long.
			if(s1.toLowerCase().charAt(0) == s2.toLowerCase().charAt(0))
			{
				// if s1 is capital, and s2 is lowercase, we return -1 (s1 before s2).
				if(s1.charAt(0) < s2.charAt(0)){
					returnVal = -1;
				}
				// if s1 is lowercase, and s2 is uppercase, we return +1 (s1 sorts AFTER s2).
				else if (s1.charAt(0) > s2.charAt(0)){
					returnVal = 1;
				}
				else if(f1.getName().charAt(0) == f2.getName().charAt(0))
				{
					// same first character: compare the rest of the name (not the path).
					returnVal = s1.substring(1).compareTo(s2.substring(1));
				}
			}
			else // continue to use the existing built in comparator
				returnVal = f1.compareTo(f2);
		}

		return returnVal;
	}

}
