package org.zallevia.filedialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.HashMap;
import java.util.Stack;

/**
 * This class is both the Dialog and the user interface for showing to the user.
 * This class is expecting the host Activity to implement the interface {@link FileDialogCallback}
 */
@SuppressWarnings("boxing")
public final class FileDialogFragment extends DialogFragment implements 
		DialogInterface.OnKeyListener, AdapterView.OnItemClickListener, IconProvider {
	
	/**
	 * listener that will be notified when user selects a file or asks to create one
	 */
	public interface FileDialogCallback{
		/**
		 * callback for when user select a file
		 * @param filePath
		 */
		void onFileSelected(String filePath);
		/**
		 * callback for when the user presses Create
		 * @param filePath
		 */
		void onCreateClicked(String filePath);
	}
	
	/**
	 * define what types of entities the user can select from the dialog and have a response posted:
	 */
	/**
	 * When this flag is set, a folder can be chosen with the select button.
	 */
	public static final int SELECT_DIRECTORIES_ONLY =2;
	/**
	 * Flag saying that whenever the user taps a non-directory file on the dialog,
	 * it is selected and reported to the callback.
	 */
	public static final int SELECT_FILES_ONLY	  	=4;
	
	
	
	/**
	 * Path handed to onFileSelected. It starts as the starting folder and then tracks the last
	 * opened folder or tapped file.
	 */
	private File selectedFile;
	
	/** the list adapter that is associated with our ListView for showing all the files in the
	 * selected folder to the user.  */
	private FileListAdapter fileAdapter;
	/** Button used to confirm the current selection.*/
	private Button selectButton;
	
	private Button cancelButton;

	/** Used to hide the soft keyboard when switching panels. */
	private InputMethodManager inputMethodManager;
	private EditText fileNameInput;
	private FileDialogProperties properties;
	private LinearLayout selectPanel;
	private LinearLayout createPanel;
    private TextView pathLabel;// the location at the top which shows the user what the currently valid path is being seen.	
	private ListView fileListView;
	
	/**
	 * Properties travel in the arguments under "FILECHOOSER_PROP", the same key
	 * onSaveInstanceState writes.
	 */
	public static FileDialogFragment newInstance(FileDialogProperties fileDialogProperties) {
		FileDialogFragment fileDialogFragment = new FileDialogFragment();
		Bundle args = new Bundle();
		args.putParcelable("FILECHOOSER_PROP", fileDialogProperties);
		fileDialogFragment.setArguments(args);
		return fileDialogFragment;
	}
	
	/**
	 * Switching panels always disables Select, so every item tap starts with Select off until a
	 * readable folder or file enables it again.
	 */
	private void showSelectPanel(View rootView) {
		createPanel.setVisibility(View.GONE);
		selectPanel.setVisibility(View.VISIBLE);
		inputMethodManager.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
		selectButton.setEnabled(false);
	}

	/** Interface method to allow the CLASS to define the icon.
	 *
	 */
	 @Override
	public Bitmap getFileIcon() {
		return properties.fileIcon;
	}
	/** Interface method to define the Icon to return, if not already set in the Resource src.
	 *
	 */
	 @Override
	public Bitmap getUpIcon() {
		return properties.upIcon;
	}
	/** Interface method to allow the CLASS to define the icon.
	 *
	 */
	@Override
	public Bitmap getFolderIcon() {
		return properties.folderIcon;
	}
	
	@Override
	public Context getContext() {
		return getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// Saved state wins over arguments, so after recreation the saved properties, with the
		// icons decoded below, are used.
		Bundle bundle = savedInstanceState;
		if(bundle == null)
			bundle = getArguments();
		
		properties = bundle.getParcelable("FILECHOOSER_PROP");
		
		View view = inflater.inflate(ResourceIds.LayoutIds.file_dialog_main, container, false);

		if(properties.titleResId != 0) {
			getDialog().setTitle(properties.titleResId);
		}
		// Missing icons are filled in on the properties object itself, so they are saved with it.
		// The up icon defaults to the folder drawable.
		if(properties.folderIcon==null)
			properties.folderIcon = BitmapFactory.decodeResource(this.getResources(), ResourceIds.DrawableIds.folder);
		if(properties.fileIcon==null)
			properties.fileIcon = BitmapFactory.decodeResource(this.getResources(), ResourceIds.DrawableIds.file);
		if(properties.upIcon==null)
			properties.upIcon = BitmapFactory.decodeResource(this.getResources(), ResourceIds.DrawableIds.folder);
		
			
		pathLabel =   			(TextView)view.findViewById(ResourceIds.ViewIds.path);
		fileNameInput =   			(EditText)view.findViewById(ResourceIds.ViewIds.fdEditTextFile);
		inputMethodManager = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

		// prepare the 'choose a folder' button for use.
		selectButton = (Button) view.findViewById(ResourceIds.ViewIds.fdButtonSelect);
		selectButton.setEnabled(false);
		selectButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(selectedFile != null && getActivity() instanceof FileDialogCallback) {
					((FileDialogCallback) getActivity()).onFileSelected(selectedFile.getAbsolutePath());
					dismiss();
				}
			}
			
	    });
		
		cancelButton = (Button) view.findViewById(ResourceIds.ViewIds.fdButtonSelectCancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
			
	    });
				
		Button createButton = (Button) view.findViewById(ResourceIds.ViewIds.fdButtonNew);
		createButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				createPanel.setVisibility(View.VISIBLE);
				selectPanel.setVisibility(View.GONE);
				inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
				selectButton.setEnabled(false);
				fileNameInput.setText("");
				fileNameInput.requestFocus();
			}
			
		});
		if(properties.hideCreateButton != 0) {
			createButton.setVisibility(View.GONE);
		}
		
		//param panel
		selectPanel = (LinearLayout) view.findViewById(ResourceIds.ViewIds.fdLinearLayoutSelect);
		createPanel = (LinearLayout) view.findViewById(ResourceIds.ViewIds.fdLinearLayoutCreate);
		createPanel.setVisibility(View.GONE);
		
		Button cancelButton = (Button) view.findViewById(ResourceIds.ViewIds.fdButtonCancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showSelectPanel(v);
			}
		});
		
		Button createFolderButton = (Button) view.findViewById(ResourceIds.ViewIds.fdButtonCreate);
		createFolderButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(fileNameInput.getText().length()>0) {
					if(getActivity() instanceof FileDialogCallback) {
						((FileDialogCallback) getActivity()).onCreateClicked(fileAdapter.currentPath+File.separator+fileNameInput.getText());
						dismiss();
					}
				}
			}
			

		});
		
		// prepare the current path:
		String startingFolder = properties.startPath;
		// "Current_Path" exists only in saved state, so a recreated dialog reopens the folder last
		// shown, not startPath.
		if(bundle.containsKey("Current_Path"))
			startingFolder = bundle.getString("Current_Path");
		selectedFile = new File(startingFolder);
		// The initial folder can be selected only when the directory flag is set.
		if(selectedFile.isDirectory() && (properties.selectionFlags & FileDialogFragment.SELECT_DIRECTORIES_ONLY) == FileDialogFragment.SELECT_DIRECTORIES_ONLY)
			selectButton.setEnabled(true);
		
		// Now, populate the list adapter and tell the respective dialog listener to then render it as it is set.
		fileAdapter = new FileListAdapter(this, startingFolder, 
				properties.listMode, properties.showParent, properties.filter);
		
		if(bundle!=null)
		{
			// restore the navigation history, if it was saved.
			if(bundle.containsKey("PathHistory"))
				fileAdapter.pathHistory = (Stack<String>) bundle.getSerializable("PathHistory");
			if(bundle.containsKey("PosMap"))
				fileAdapter.positionMap = (HashMap<String, Integer>) bundle.getSerializable("PosMap");
		}
		
		fileListView = (ListView) view.findViewById(android.R.id.list);
		fileListView.setAdapter(fileAdapter);
		fileListView.setOnItemClickListener(this);
		pathLabel.setText(getText(ResourceIds.StringIds.fd_location) + ": " + fileAdapter.currentPath);
		getDialog().setOnKeyListener(this);
		return view;
	}

	/** When the user clicks on a list item, this listener method is called.  It is basically INDEX+LISTNER based. */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		
		File clickedFile = (File) fileAdapter.getItem(position);
		
		if(clickedFile != null)
		{
			//make visible select panel when no create panel is visiable
			showSelectPanel(view);
			// If it is a directory, we must navigate in, regardless of the selection type.
			if(clickedFile.isDirectory()){
				boolean folderCanBeOpened = true;
				boolean restrictedFolder = false;
				selectButton.setEnabled(false);		// disable the button, until we're ready for it to be active (find a file):
				
				if(clickedFile.canRead() == false)
					restrictedFolder = true;

				// Only enable the SELECT button if I can read the contents	
				try{
					// some paths might not be accessible.
					if(clickedFile.canRead())
					{
						// Captured before navigateTo, which overwrites currentPath.
						String backHistoryFolder = fileAdapter.currentPath;
						/** ESSENTIAL: The List View positions are specified where 0,1,2,3.... correlate to TOP, 2nd row, 3rd row, 4th row
						 * ... So saving the value of 'position' is good, since rows don't move (at least ones off screen). */
						fileAdapter.navigateTo(clickedFile.getAbsolutePath());
						// Stores the tapped row's index in the old folder; onKey later scrolls
						// back to it with setSelection.
						fileAdapter.pushHistory(backHistoryFolder, position);
						// Posted so the label updates after the list has taken the new contents.
						pathLabel.post(new Runnable(){

							@Override
							public void run() {
								pathLabel.setText(getText(ResourceIds.StringIds.fd_location) + ": " + fileAdapter.currentPath);
							}
						});
						selectedFile = clickedFile;
						// Any readable folder that is opened enables Select, whatever the
						// selection flags.
						selectButton.setEnabled(true);
					}
				
				}catch(Exception e){
					// the folder can't be opened.
					folderCanBeOpened = false;
				}
				
				//ALERT the user (indicate to the user that this is invalid).
				if(!folderCanBeOpened || restrictedFolder){
					// Unreadable folders are not entered; the list stays where it was.
					new AlertDialog.Builder(getActivity())
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle( "[" + clickedFile.getName() + "] " + getText(ResourceIds.StringIds.fd_cant_read_folder))
					.setPositiveButton("OK", null)
					.show();
				}

			}
			// If it is a FILE and files may be selected, select it and report it to the host.
			else if((properties.selectionFlags & FileDialogFragment.SELECT_FILES_ONLY) != 0){
				selectedFile = clickedFile;
				selectButton.setEnabled(true);
				// A tapped file is reported at once and the dialog stays open; Select can report
				// it again.
				if(getActivity() instanceof FileDialogCallback) {
					((FileDialogCallback) getActivity()).onFileSelected(selectedFile.getAbsolutePath());
				}
			}
		}
	}

	/** Renders the BACK BUTTON navigation operational.  Is also used to capture any pathway exits from the ListView. */
	@Override
	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		boolean returnValue = false;	// if we aren't consuming this event, then this value must be false.
		
		// Only ACTION_DOWN is consumed. The matching ACTION_UP returns false and goes on to the
		// dialog's own key handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			// the back press is consumed here unless there is nothing to go back to
			returnValue = true;
			//disable button
			selectButton.setEnabled(false);
			// revert to 'select panel from create' if needed
			if(createPanel.getVisibility() == View.VISIBLE) {
				createPanel.setVisibility(View.GONE);
				selectPanel.setVisibility(View.VISIBLE);
			} else {
				//revert to file selection 
				if(!fileAdapter.pathHistory.isEmpty())
				{
					int pos = fileAdapter.popHistory();
					// Scrolls to the row that was tapped when this folder was left, or to 0 if no
					// position was stored.
					fileListView.setSelection(pos);
					pathLabel.setText(getText(ResourceIds.StringIds.fd_location) + ": " + fileAdapter.currentPath);
				} else {
					// at the starting folder, back goes on to the dialog and closes it
					returnValue = false;
				}
			}
		}

		return returnValue;
	}
	

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putParcelable("FILECHOOSER_PROP", properties);
		// Saved alongside the current path so that onCreateView can restore both history and
		// scroll positions.
		outState.putSerializable("PathHistory", fileAdapter.pathHistory);
		outState.putSerializable("PosMap", fileAdapter.positionMap);
		outState.putString("Current_Path", fileAdapter.currentPath);
		super.onSaveInstanceState(outState);
	}

}
