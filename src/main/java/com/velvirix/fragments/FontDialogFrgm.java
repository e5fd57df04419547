/*
 * A dialog for picking a typeface from R.array.name_font and a font size on a 0–40 seek bar.
 * newInstance stores the initial choices under "id_typeface" and "font_size". onCreateView reads
 * saved state when it exists and the arguments otherwise, and onSaveInstanceState writes the
 * current choices back under the same keys. OK hands those values and the fragment tag to an
 * OkButtFragmListener activity; Cancel only dismisses.
 */
package com.velvirix.fragments;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;

import com.lanvobex.sbreader_noad.R;

public class FontDialogFrgm extends DialogFragment {

	protected SeekBar sbFontSize;
	protected ListView fontList;

	public static FontDialogFrgm newInstance(int tf, int fs) {
		FontDialogFrgm frgm = new FontDialogFrgm();

		// Supply typeface and font size as arguments.
		Bundle args = new Bundle();
		args.putInt("id_typeface", tf);
		args.putInt("font_size", fs);
		frgm.setArguments(args);

		return frgm;
	}

	/**
	 * The typeface is stored as the checked list position, an index into name_font, and the size
	 * as raw bar progress.
	 */
	private Bundle saveDataToBundle(Bundle b) {
		b.putInt("id_typeface", fontList.getCheckedItemPosition());
		b.putInt("font_size", sbFontSize.getProgress());
		return b;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Bundle args = getArguments();

		// After recreation, saved state holds the user's unconfirmed edits, which take priority
		// over the original arguments.
		if (savedInstanceState == null) {
			savedInstanceState = args;
		}

		getDialog().setTitle(R.string.str_font_settings);

		View l = inflater.inflate(R.layout.frgm_fonts, container);

		// SeekBar here

		sbFontSize = (SeekBar) l.findViewById(R.id.seeksetsize);
		sbFontSize.setMax(40);
		// When the key is absent, the size defaults to 4.
		sbFontSize.setProgress(savedInstanceState.getInt("font_size", 4));

		// Fontlist here

		fontList = (ListView) l.findViewById(R.id.fontlist);
		ListAdapter fontListAdapter = new ArrayAdapter<String>(getActivity(),
				android.R.layout.simple_list_item_single_choice, getActivity()
						.getResources().getStringArray(R.array.name_font));
		fontList.setAdapter(fontListAdapter);
		fontList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		// A missing key reads as 0, which checks the first font.
		fontList.setItemChecked(savedInstanceState.getInt("id_typeface"), true);

		// setting buttons

		Button cancel = (Button) l.findViewById(R.id.CancelBtn);
		cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismissAllowingStateLoss();
			}
		});

		Button ok = (Button) l.findViewById(R.id.OkBtn);
		ok.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// If the activity does not implement the listener, OK does nothing and the dialog
				// stays open.
				if (getActivity() instanceof OkButtFragmListener) {
					OkButtFragmListener mActivity = (OkButtFragmListener) getActivity();

					Bundle b = saveDataToBundle(new Bundle());
					
					mActivity.onOkButtonPressed(b, getTag());
					dismissAllowingStateLoss();
				}
			}
		});

		return l;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		
		saveDataToBundle(outState);		
		
		super.onSaveInstanceState(outState);
	}
}
