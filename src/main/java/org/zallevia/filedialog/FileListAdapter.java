package org.zallevia.filedialog;

import android.content.Context;
import android.database.DataSetObserver;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.io.File;
import java.io.FileFilter;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;
import java.util.Vector;

/**
 * Similar to an {@link android.widget.ArrayAdapter}, but specific to files and folders, including handling
 * of 'Up' navigation.  A folder '..' displayed in this list (at the top) actually represents the parent file/folder of the current folder.
 */
public final class FileListAdapter implements ListAdapter {
	/** Holder of all the basic GUI elements in each item in the file list. */
	protected final class ViewHolder {
		protected TextView		  nameView;	   // The view showing the names of the File objects.
		protected TextView		  sizeView;	   // the view showing the length of File objects.
		protected TextView		  dateView;	   // The view showing the date of the File objects.
		protected ImageView		  iconView;    // The view showing the display icon for this item.
		protected ImageView		  selectedView;// the view to mark this item as selected.
	}
	
	/** singleton instance of the {@link FileNameComparator} used to sort the files in the GUI. */
	private static final FileNameComparator fileComparator = new FileNameComparator();
	/** the current folder being displayed. */
	String currentPath ="/";
	/** String containing the previous folders path. */
	private String parentPath;
	/** A map of all File objects that hold a value in their associated names field.
	 * Note that only the parent entry (..) will currently have an override specified.*/
	private Map<File, String> displayNames;
	/** Maps Folder names TO scroll positions, so when we 'Go Back One Level' we can carry a memory of where the user's scroller was. */
	HashMap<String, Integer> positionMap;
	/** Remembrance stack, so we can retreat to prior positions. */
	Stack<String> pathHistory;
	/** The content of the current folder being analyzed. */
	private Vector<File> files;
	/** The objects to perform notifications about changes in various GUI elements */
	private Vector<DataSetObserver> observers;
	/** The icon provider where we get all the icons for rendering our list.  Also, a link to the context
	 * (for date formatting). */
	private IconProvider iconProvider;
	/** The position in the overall list (adapter) that is currently selected. */
	private int selectedPosition=-1;
	/** What type of items are we wanting to show to the user in this FileList? */
	private int listMode;
	/** should we display the '..' notation for containing folder. */
	private boolean showParent;
	private FileFilter fileFilter;
	
	/** Construct a list adapter based upon the current resource being bound for.
	 * @param resource The provider of the icons and the context.
	 * @param startPath The path to retrieve the initial root of the file system.
	 * @param listMode 2 to show folders only, 4 to hide folders unless the parent entry is shown
	 * @param showParent true if you want to show a parent folder in the list ('..')*/
	public FileListAdapter(IconProvider resource, final String startPath, final int listMode, final boolean showParent, final FileFilter filter){
		this.observers = new Vector<DataSetObserver>();
		this.displayNames = new HashMap<File, String>();
		this.pathHistory	  = new Stack<String>();
		this.positionMap	  = new HashMap<String,Integer>();
		
		iconProvider = resource;
		this.listMode= listMode;
		this.showParent = showParent;
		this.fileFilter = filter;
		
		loadDirectory(startPath);
	}

	/** Actual working part of the initial load and refresh.  Synchronized to force this method to only execute one at a time.
	 * @param curPath The full path to the folder we want to search/display. */
	private synchronized void loadDirectory(String curPath)
	{
		// Selection is cleared only when the folder changes, so reloading the same path keeps the
		// marked row.
		if(!currentPath.equals(curPath))
			selectedPosition=-1;
		currentPath = curPath;
		// Entries are keyed by File, so an old parent entry would otherwise keep its '..' name
		// after navigating away.
		displayNames.clear(); // there might be override names in there.  We don't want to keep those...
		File curPathFile = new File(currentPath);
		// Taken from the requested path, before any fallback to "/" below.
		parentPath		 = curPathFile.getParent();
		
		File[] filteredList;
        if(fileFilter !=null)
                filteredList = curPathFile.listFiles(fileFilter); //apply filter if set by user
        else
                filteredList =curPathFile.listFiles(); //list all files

        // listFiles returns null for a non-folder or unreadable path; the list then falls back to
        // the root folder "/", which is shown empty when it cannot be read either.
        if(filteredList == null) {	//not a directory OR directory not readable
        	currentPath = "/";
    		curPathFile = new File(currentPath);
    		File[] rootList = curPathFile.listFiles();
            files = rootList == null ? new Vector<File>() : new Vector<File>(Arrays.asList(rootList));
		}
        else {
        	files = new Vector<File>(Arrays.asList(filteredList));
		}
		// Sorting happens before the parent entry is added, so '..' is never moved away from index
		// 0.
		Collections.sort(files, fileComparator);
		 
		// Walks backwards so each removal only shifts entries that have already been checked.
		for(int i=files.size()-1;i>=0;i--)
		{
			File f = files.elementAt(i);
			switch(listMode) {
			case 2: // folders only
				if(!f.isDirectory())
					files.remove(f);
				break;
			// In mode 4, folders are removed when showParent is false and all kept when it is
			// true.
			case 4: // folders are kept only while the parent entry is shown
				if(f.isDirectory() && showParent == false)
					files.remove(f);
				break;
			}
		}
		// No '..' entry at the root. It is added after filtering, so mode 2 and mode 4 never
		// remove it.
		if(!currentPath.equals("/") && showParent)
		{
			File parent = curPathFile.getParentFile();
			files.add(0, parent);
			displayNames.put(parent,  "..");
		}
		
		// The constructor runs before any observer registers, so the first load notifies nobody.
		for(int i=0;i<observers.size();i++)
			observers.elementAt(i).onInvalidated();
	}
	
	/** Move the file list view UP one directory.  Basically this is the ACTION method linked to the 'up' button*/
	public final void navigateUp()
	{
		// parentPath is null at the root, so 'up' does nothing there.
		if(parentPath != null){
			navigateTo(parentPath);
		}
	}
	
	/** Tells the list display to move to the specified path.  Basically, reconstructs 
	 * the contents of {@link #files} and tells the list how to update itself.
	 * @param aDirectory the path to the new folder.*/
	protected final void navigateTo(String aDirectory)
	{
		// Observers get onInvalidated from loadDirectory, then onChanged here.
		loadDirectory(aDirectory);
		for(int i=0;i<observers.size();i++)
			observers.elementAt(i).onChanged();
	}

	/** Adds a per folder reference to an entry (position).  This way, when we 'go back' one folder, we know 
	 * what folder we are going back to, and where to position the scroll bar.
	 * @param aDirectory The folder we will later retreat TO.
	 * @param viewPosition The location in the list we want to return to.*/
	public final void pushHistory(String aDirectory, int viewPosition){
		// associate the scroll position with it.
		
		positionMap.put(aDirectory, viewPosition);
		// track this move/path.
		pathHistory.push(aDirectory);
	}

	@Override
	public final boolean areAllItemsEnabled() {
		return true;
	}

	/** Takes the last folder off the pathHistory and navigates back to it.
	 * @return The position in the list (0, 1, 2, 3..) of where we left the view.  That is, the position
	 * the user was at when the directory they are retreating to was stored.  If there is no record, the result is 0 (zero).
	 */
	public final int popHistory()
	{
		// the path that will be the next current folder.
		String backTrackDirectory = pathHistory.pop();
		if(backTrackDirectory != null)
		{
			// Because currentPath already equals the target, loadDirectory sees no change and
			// keeps selectedPosition.
			currentPath= backTrackDirectory;
			navigateTo(backTrackDirectory);
			
			// done using this path, remove it so we have no memories.  Only remember as long as we need to.
			if(positionMap.containsKey(backTrackDirectory))
			{

				// Each position is read once and then removed.
				int position = positionMap.get(backTrackDirectory);
				positionMap.remove(backTrackDirectory); 
				return position;
			}	
		}
		return 0;
	}
	
	@Override
	public final int getCount() {
		return files.size();
	}

	@Override
	public final Object getItem(int position) {
		return files.elementAt(position);
	}

	@Override
	public final long getItemId(int position) {
		return position;
	}

	@Override
	public final int getItemViewType(int position) {
		return ResourceIds.LayoutIds.file_dialog_row;
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder dataHolder;
	
		/** Does the row view exist already?
		 * convertView will be non-null for recycled views, but we need access to the descriptor info at each call.
		 */
		if (convertView == null) {
			
			LayoutInflater mInflater = (LayoutInflater) parent.getContext().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			
			int resource = ResourceIds.LayoutIds.file_dialog_row;

			// But populate it by fetching the elements to light up for this render.
			convertView = mInflater.inflate(resource, parent, false);
			
			dataHolder = new ViewHolder();
			dataHolder.nameView   =		(TextView) convertView.findViewById(ResourceIds.ViewIds.fdrowtext);
			dataHolder.sizeView   = 	(TextView) convertView.findViewById(ResourceIds.ViewIds.info1);
			dataHolder.dateView   = 	(TextView) convertView.findViewById(ResourceIds.ViewIds.info2);
			dataHolder.iconView   =		(ImageView)convertView.findViewById(ResourceIds.ViewIds.fdrowimage);
			dataHolder.selectedView=	(ImageView)convertView.findViewById(ResourceIds.ViewIds.selected);
			// make sure we don't lose the reference of these GUI items; this prevents extra lookups for the same item.
			convertView.setTag(dataHolder);
		}
		else
			dataHolder = (ViewHolder) convertView.getTag();

		// Toggles only between GONE and VISIBLE; a marker left INVISIBLE by the layout is not
		// changed.
		if(position==selectedPosition && dataHolder.selectedView.getVisibility() == View.GONE)
			dataHolder.selectedView.setVisibility(View.VISIBLE);
		else if(position!=selectedPosition && dataHolder.selectedView.getVisibility() == View.VISIBLE)
			dataHolder.selectedView.setVisibility(View.GONE);
		
		File displayFile = files.elementAt(position);
		if(displayFile != null)
		{
			if(dataHolder.nameView != null){
				if(displayNames.containsKey(displayFile)) {
					//a name has been adopted to show the user a replacement string for this file, so display the replacement name.
					dataHolder.nameView.setText(displayNames.get(displayFile));
				} 
				else{	//standard name
					dataHolder.nameView.setText(displayFile.getName());
				}
			}

			if(dataHolder.iconView != null) {
				//determine which icon to display:
				
				if(displayNames.containsKey(displayFile) && displayFile.isDirectory() && displayNames.get(displayFile).equals("..")) //parent entry shown as ".."
					dataHolder.iconView.setImageBitmap(iconProvider.getUpIcon());
				else {		//check if folder:
					if(displayFile.isDirectory())
						dataHolder.iconView.setImageBitmap(iconProvider.getFolderIcon());
					else 	//default, move along items in list
						dataHolder.iconView.setImageBitmap(iconProvider.getFileIcon());
				}
			}

			// human readable size in 1024 based units
			long length = displayFile.length();
			String sizeText;
			if(length <= 0L)
				sizeText = "0";
			else {
				String[] units = {"B", "KB", "MB", "GB", "TB"};
				// The index is floor(log base 1024 of length). For example, 1536 gives 1.06, so
				// index 1, and 1536/1024 prints "1.5 KB"; 1023 gives index 0, "1,023 B". The units
				// cover lengths below 1024^5.
				int unitIndex = (int) (Math.log10(length) / Math.log10(1024.0));
				sizeText = new DecimalFormat("#,##0.#").format(length / Math.pow(1024.0, unitIndex)) + " " + units[unitIndex];
			}
			dataHolder.sizeView.setText(sizeText);
	        // The date format follows the user's locale settings from the provider's context.
	        dataHolder.dateView.setText(DateFormat.getDateFormat(iconProvider.getContext()).format(new Date(displayFile.lastModified())));     
		}

		return convertView;
	}
	

	@Override
	public final int getViewTypeCount() {
		return 1;
	}

	@Override
	public final boolean hasStableIds() {
		return true;
	}

	@Override
	public final boolean isEmpty() {
		return false;
	}

	@Override
	public final boolean isEnabled(int position) {
		return true;
	}

	@Override
	public final void registerDataSetObserver(DataSetObserver observer) {
		observers.add(observer);
	}

	@Override
	public final void unregisterDataSetObserver(DataSetObserver observer) {
		observers.remove(observer);
	}

}
