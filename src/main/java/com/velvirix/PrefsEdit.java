/*
 * Hosts the SBR_prefs settings fragment under a toolbar with an up arrow. It sets RESULT_OK before
 * any input, so the caller gets OK whichever way the screen is left, and up simply finishes. Both
 * sensor flags are read and written back through their setters before the fragment is attached.
 */
package com.velvirix;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import com.lanvobex.sbreader_noad.R;
import com.velvirix.fragments.SBR_prefs;
import com.velvirix.preferences.MyPreferences;
import com.velvirix.util.Utils;

@SuppressLint("NewApi")
public class PrefsEdit extends AppCompatActivity {

	private MyPreferences Preference;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Preference = new MyPreferences(this);
		// Each sensor flag is written back with the value just read, so its setter runs once on
		// every open.
		Preference.setAccelSensorEnabled(Preference.isAccelSensorEnabled());
		Preference.setCloseSensorEnabled(Preference.isCloseSensorEnabled());
		Utils.setColorScheme(this, Preference);
		setContentView(R.layout.main_prefs);
		final Toolbar toolbar = (Toolbar) findViewById(R.id.ms_toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportFragmentManager().beginTransaction().replace(R.id.prefs_container, new SBR_prefs())
				.commit();
		// Set up front, so leaving with back also reports RESULT_OK.
		setResult(RESULT_OK);
	}

	@Override
	public boolean onSupportNavigateUp() {
		finish();
		return super.onSupportNavigateUp();
	}
}
