/*
 * Shows two seek bars: one for an integer WO value on a linear scale and one for an exposure value
 * on a power curve. User drags are reported to the host activity through the listener interfaces
 * that onAttach casts it to. onCreateView sets the bounds and EXP_SCALE from C, then positions the
 * bars from the "currWO" and "currExp" arguments. setParams depends on that setup and moves the
 * bars without notifying the listeners, because only fromUser changes are forwarded.
 */
package com.velvirix.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.lanvobex.sbreader_noad.R;
import com.velvirix.preferences.C;

public class FineTuneFrgm extends Fragment {
	
// the host activity is expected to implement these listeners
	
	
public interface ChangeWOListener{
	public void onChangeWO(int newWO);
}

public interface ChangeExpListener{
	public void onChangeExp(float newExp);
}


	private ChangeExpListener cExpListener = null;
	private ChangeWOListener cWOListener = null;
	
	
@Override
public void onAttach(Activity activity) {

	// A host that does not implement an interface leaves that listener null, because the cast
	// failure is swallowed.
	try {
		cExpListener = (ChangeExpListener) activity;
	} catch (ClassCastException e) {
		;
	}
	
	try {
		cWOListener = (ChangeWOListener) activity;
	} catch (ClassCastException e) {
		;
	}
	
	super.onAttach(activity);
}


	/**
	 * EXP_POWER is the curve exponent, and MAX_EXP_SB_SIZE is the number of exposure bar steps.
	 */
	private float EXP_POWER = 3.1f;
	
	private int MIN_WO, MAX_WO;
	private int MIN_EXP, MAX_EXP;
	private int MAX_EXP_SB_SIZE = 1000;
	private float EXP_SCALE;
	
	private SeekBar sb_WO;
	private SeekBar sb_Exp;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View l = inflater.inflate(R.layout.fine_tune, container, false); 


		MIN_WO = C.DEFA_MIN_WO;
		MAX_WO = C.DEFA_MAX_WO;
		MIN_EXP = C.DEFA_MIN_EXP;
		MAX_EXP = C.DEFA_MAX_EXP;
		
		int WOlev = MIN_WO;
		int Explev = C.DEFA_EXPOSITON;
		
		Bundle b = getArguments();
		if (b != null) {
			WOlev = b.getInt("currWO", WOlev);
			Explev = b.getInt("currExp", Explev);
		}
		
		
		// work with sb_WO
		sb_WO = (SeekBar) l.findViewById(R.id.ft_sb_width_reach);
		
		// Progress 0 stands for MIN_WO; with MIN 10, MAX 50 and value 30, the max is 40 and the
		// progress is 20.
		sb_WO.setMax(MAX_WO - MIN_WO);
		sb_WO.setProgress(WOlev - MIN_WO);
		
		sb_WO.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				;	
				
			}			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				if (fromUser) {
					// Forwarding only user drags keeps setProgress calls from onCreateView and
					// setParams from echoing back to the host.
					cWOListener.onChangeWO(progress + MIN_WO);
				}
			}
		});
		
		// work with sb_Exp
		// exposure = progress^EXP_POWER * EXP_SCALE + MIN_EXP
		
		EXP_SCALE = (float) ((float)(MAX_EXP - MIN_EXP) / Math.pow((double)(MAX_EXP_SB_SIZE), (double)EXP_POWER));
		
		sb_Exp = (SeekBar) l.findViewById(R.id.ft_sb_exposure);
		sb_Exp.setMax(MAX_EXP_SB_SIZE);
		
		// This inverts the curve, progress = ((exposure - MIN_EXP) / EXP_SCALE)^(1/3.1), and the
		// int cast truncates toward zero.
		sb_Exp.setProgress(
				(int) Math.pow((double)(Explev - MIN_EXP) / (double)EXP_SCALE,
						(double)(1 / EXP_POWER)
						));
		
		sb_Exp.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				if (fromUser) {
					cExpListener.onChangeExp(
							(float)(Math.pow((double)progress, (double) EXP_POWER) 
							* EXP_SCALE + MIN_EXP));
				}
			}
		});
		
		
		return l;
	}
	
	/**
	 * Uses the same inverse mapping as onCreateView and needs the bars and EXP_SCALE that
	 * onCreateView sets.
	 */
	public void setParams(int newWO, float newExp) {
		sb_WO.setProgress(newWO - MIN_WO);
		sb_Exp.setProgress(
				(int) Math.pow( (double)((newExp - MIN_EXP) / EXP_SCALE),
					(double)(1 / EXP_POWER)
				));
	}
}
