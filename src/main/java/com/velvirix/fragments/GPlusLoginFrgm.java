/*
 * A sign-in / sign-out dialog whose two buttons forward clicks to the host activity through
 * LoginDialogListener. The factory stores "isSigned". When that flag is true, onCreateView hides
 * sign-in, shows sign-out and swaps the message text; otherwise the layout's default visibility
 * stays. onClick handles both buttons and then dismisses.
 */
package com.velvirix.fragments;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanvobex.sbreader_noad.R;

public class GPlusLoginFrgm extends DialogFragment implements View.OnClickListener {
	
	public interface LoginDialogListener {
		public void OnSingInClicked();
		public void OnSingOutClicked();
	}
	
	public static GPlusLoginFrgm getGPlusLoginFrgm(boolean isSigned){
		GPlusLoginFrgm frag = new GPlusLoginFrgm();
		Bundle data = new Bundle();
		data.putBoolean("isSigned", isSigned);
		frag.setArguments(data);
		return frag;
	}

	private View sign_in_btn;
	private View sign_out_btn;
	
	
	@Override
	public void onClick(View v) {
		
		LoginDialogListener listener =  null;
		
		// If the host does not implement the listener, the method returns here and the dialog
		// stays open.
		try {
			listener = (LoginDialogListener) this.getActivity();
		} catch (ClassCastException e){
			return;
		}
	 
		if (v.getId() == R.id.sign_in_button){
			if (listener != null){
				listener.OnSingInClicked();
			}
		} else if (v.getId() == R.id.sign_out_button) {
			if (listener != null) {
				listener.OnSingOutClicked();
			}
			// The buttons are flipped back to the signed-out state before dismissing.
			sign_in_btn.setVisibility(View.VISIBLE);
			sign_out_btn.setVisibility(View.GONE);
		}	
		dismiss();
	}


	
	@Override
	public void onCreate(Bundle savedInstanceState) {	
		super.onCreate(savedInstanceState);
	}

	 
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View l = inflater.inflate(R.layout.gplus_login, container);
		
		sign_in_btn = l.findViewById(R.id.sign_in_button);
		
		sign_in_btn.setOnClickListener(this);
		
		
		sign_out_btn = l.findViewById(R.id.sign_out_button);
		sign_out_btn.setOnClickListener(this);
		
		getDialog().setTitle(R.string.str_cloud_services_sign_in);
		
		Bundle bdl = getArguments();
		if (bdl != null){
			// If the key is absent, false is used, so the signed-out layout is kept.
			if (bdl.getBoolean("isSigned", false)){
				sign_in_btn.setVisibility(View.GONE);
				sign_out_btn.setVisibility(View.VISIBLE);
				((TextView)l.findViewById(R.id.tv_gplus_main_text)).setText(R.string.str_gplus_so_message);
			}
		}
		
		
		return l;
	}
	
	
}
