package org.zallevia.filedialog;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Define a packet of assets that should be generally built together.
 */
public final class FileDialogProperties implements Parcelable {
	/**
	 * Tested against SELECT_DIRECTORIES_ONLY (2) and SELECT_FILES_ONLY (4).
	 */
	public int selectionFlags;
	/** This will be the folder the dialog starts in. */
	public String startPath;
	/** Should we show the {@link #upIcon} and the '..' notation showing the parent folder (that can be navigated to.) */
	public boolean showParent;
	/** the icon that shows up representing the parent folder.  If this icon is set, it will be used
	 * as the top icon during level navigation.*/
	public Bitmap upIcon = null;
	/** Use this icon as the folder icon in all the places we are showing folders.  If not set, the default
	 * folder icon from the resources is used. */
	public Bitmap folderIcon=null;
	/** The icon shown for files.  If not set, the default file icon from the resources is used.*/
	public Bitmap fileIcon=null;
	/** This must be the R.string resource reference.  It will show up in the title of the dialog; 0 means no title.*/
	public int titleResId=0;
	/** When not 0, the button that opens the create panel is hidden. */
	public int hideCreateButton =1;
	
	/* internal flag we use to handle the ListView. */
	int listMode;
	public FileChooserFileFilter filter;

	public FileDialogProperties() {
		
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Fields must be read in exactly the order writeToParcel writes them; any change must be made
	 * to both methods together.
	 */
	private FileDialogProperties(Parcel in) {
		showParent = in.readInt()==1;
		filter = in.readParcelable(FileChooserFileFilter.class.getClassLoader());
		fileIcon = in.readParcelable(Bitmap.class.getClassLoader());
		folderIcon = in.readParcelable(Bitmap.class.getClassLoader());
		hideCreateButton = in.readInt();
		selectionFlags = in.readInt();
		startPath = in.readString();
		titleResId = in.readInt();
		upIcon = in.readParcelable(Bitmap.class.getClassLoader());
		listMode = in.readInt();
	}
	
	/** The CREATOR that allows us to make objects of this type. */
	public static final Parcelable.Creator<FileDialogProperties> CREATOR = new Parcelable.Creator<FileDialogProperties>()
	{
		public FileDialogProperties createFromParcel(Parcel in)
		{
			return new FileDialogProperties(in);
		}

		public FileDialogProperties[] newArray(int size) {
			return new FileDialogProperties[size];
		}
	};
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// A boolean is stored as the int 1 or 0.
		dest.writeInt(showParent==true?1:0);
		dest.writeParcelable(filter, flags);
		dest.writeParcelable(fileIcon, flags);
		dest.writeParcelable(folderIcon, flags);
		dest.writeInt(hideCreateButton);
		dest.writeInt(selectionFlags);
		dest.writeString(startPath);
		dest.writeInt(titleResId);
		dest.writeParcelable(upIcon, flags);
		dest.writeInt(listMode);
	}

}
