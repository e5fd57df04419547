/*
 * Shows the preference screen from R.xml.main_preference, backed by the SharedPreferences file
 * "Preference". After loading, it enables the soft-start duration slider and disables the adaptive
 * delay item.
 */
package com.velvirix.fragments;

import android.os.Bundle;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;

import com.miverix.UI.SeekBarPreference;
import com.lanvobex.sbreader_noad.R;

public class SBR_prefs extends PreferenceFragmentCompat {

	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		getPreferenceManager().setSharedPreferencesName("Preference");
		addPreferencesFromResource(R.xml.main_preference);
		
		{
		// Both keys must exist in main_preference, because the lookups are used without null
		// checks.
		final Preference adaptiveDelay=getPreferenceManager().findPreference("AdaptiveDelay");
		final SeekBarPreference pref=(SeekBarPreference) getPreferenceManager().findPreference("softStartDuration");
		pref.setEnabled(true);
		adaptiveDelay.setEnabled(false);
		}
	}
	
}
