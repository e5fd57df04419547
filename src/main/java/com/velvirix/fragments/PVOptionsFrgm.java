/*
 * A dialog with two radio groups: key mode (none or paging) and page mode (horizontal, vertical or
 * both). Choices pass in and out as indexes into keyIds and PaginIds, so the array order is the
 * contract with callers. newInstance stores them under "PageMode" and "KeyMode", getLayout checks
 * the matching buttons, and OK maps the checked ids back to indexes for an OkButtFragmListener
 * activity.
 */
package com.velvirix.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import com.lanvobex.sbreader_noad.R;

public class PVOptionsFrgm extends DialogFragment {
	
	private RadioGroup rg_paging;
	private RadioGroup rg_keys;
	
	private static final int[] keyIds = {R.id.rb_key_none, R.id.rb_key_paging};
	private static final int[] PaginIds = {R.id.rb_paging_horizontal, R.id.rb_paging_vertical, R.id.rb_paging_both};
	
	
	/**
	 * A linear search that returns -1 when the id is absent, for example when no button is checked
	 * and the group reports -1.
	 */
	private int findRadioBtnIndex(int[] arr, int what){
		int i = 0;
		for (i = 0; i < arr.length; i++){
			if (what == arr[i]) {
				return i;
			}
		}
		return -1;
	}
	
	
	private View getLayout(LayoutInflater inflater, Bundle savedInstanceState,
			ViewGroup container) {

		Bundle args = getArguments();

		// Keys missing from the chosen bundle read as 0, which checks the first button of each
		// group.
		if (savedInstanceState == null) {
			savedInstanceState = args;
		}
		
		View l = inflater.inflate(R.layout.frgm_page_viewer_options, container);
		
		rg_keys = (RadioGroup) l.findViewById(R.id.rg_keys);
		// KeyMode must be 0 or 1 and PageMode 0 to 2; any other value throws
		// ArrayIndexOutOfBoundsException.
		rg_keys.check(keyIds[savedInstanceState.getInt("KeyMode")]);

		rg_paging = (RadioGroup) l.findViewById(R.id.rg_paging);
		rg_paging.check(PaginIds[savedInstanceState.getInt("PageMode")]);
		
		return l;
	}

	public static PVOptionsFrgm newInstance(int pageData, int keyData) {
		PVOptionsFrgm frgm = new PVOptionsFrgm();

		Bundle args = new Bundle();
		args.putInt("PageMode", pageData);
		args.putInt("KeyMode", keyData);
		frgm.setArguments(args);

		return frgm;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		AlertDialog.Builder bob = new AlertDialog.Builder(getActivity());
		bob.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (getActivity() instanceof OkButtFragmListener) {
					Bundle Data = new Bundle();
					int var = 0;
					
					var = findRadioBtnIndex(keyIds, rg_keys.getCheckedRadioButtonId());
					// With nothing checked, the value passed in through the arguments is returned
					// unchanged.
					var = var < 0 ? getArguments().getInt("KeyMode") : var;
					Data.putInt("KeyMode", var);
					
					var = findRadioBtnIndex(PaginIds, rg_paging.getCheckedRadioButtonId());
					var = var < 0 ? getArguments().getInt("PageMode") : var;
					Data.putInt("PageMode", var);
					
					OkButtFragmListener listen = (OkButtFragmListener) getActivity();
					if (listen != null) {
						listen.onOkButtonPressed(Data, getTag());
					}
				}
				dismiss();
			}
		});
		bob.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dismiss();
			}
		});
		// The view is inflated with no parent because the AlertDialog hosts it.
		bob.setView(getLayout(getActivity().getLayoutInflater(), savedInstanceState, null));
		return bob.create();
	}
}
