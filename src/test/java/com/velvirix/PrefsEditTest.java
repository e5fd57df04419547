package com.velvirix;

import android.content.SharedPreferences;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanvobex.sbreader_noad.R;
import com.miverix.UI.SeekBarPreference;
import com.velvirix.preferences.MyPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static com.velvirix.ReaderBooks.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The settings screen opened from the reader, and the stored forms MyPreferences reads. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class PrefsEditTest {

	static PreferenceFragmentCompat prefs(PrefsEdit p) {
		return (PreferenceFragmentCompat) p.getSupportFragmentManager().findFragmentById(R.id.prefs_container);
	}

	/** Clicks the row of the list that shows the given text, as a finger would. */
	static void clickRow(ReaderBooks b, PrefsEdit p, int label) {
		RecyclerView list = prefs(p).getListView();
		String want = p.getString(label);
		for (int pos = 0; pos < list.getAdapter().getItemCount(); pos++) {
			list.scrollToPosition(pos);
			b.advance(100);
			for (int i = 0; i < list.getChildCount(); i++)
				if (hasText(list.getChildAt(i), want)) {
					list.getChildAt(i).performClick();
					b.advance(100);
					return;
				}
		}
		throw new AssertionError("no row " + want);
	}

	static boolean hasText(View v, String t) {
		if (v instanceof TextView && t.equals(((TextView) v).getText().toString()))
			return true;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				if (hasText(((ViewGroup) v).getChildAt(i), t))
					return true;
		return false;
	}

	@Test
	public void softStartAndSensorsChangedOnTheScreenReachTheReader() throws Exception {
		ReaderBooks b = new ReaderBooks(true);
		RunRead r = b.open(b.importBook("long.txt", ReaderBooks.book(20)));
		r.onSetCommonProp(null);
		b.driver.settle();
		PrefsEdit p = (PrefsEdit) b.driver.top();
		clickRow(b, p, R.string.pref_isSoftStartEnabled_sum);
		// both sensors off: back on the reader, the sensors are set up again without them
		assertTrue(r.getSupportFragmentManager().findFragmentByTag("SensorFragment") != null);
		clickRow(b, p, R.string.pref_isCloseSensorEnabled);
		clickRow(b, p, R.string.pref_isAccelSensorEnabled);
		p.onSupportNavigateUp();
		b.driver.settle();
		assertTrue(b.driver.top() == r);
		assertTrue(r.getSupportFragmentManager().findFragmentByTag("SensorFragment") == null);
		String full = text(r, R.id.text_speed);
		b.tap();
		// reading starts slower and reaches the set speed after the soft-start period (10 s)
		assertTrue(full + " " + text(r, R.id.text_speed), !full.equals(text(r, R.id.text_speed)));
		b.advance(11000);
		assertEquals(full, text(r, R.id.text_speed));
	}

	@Test
	public void storedFormsAreTheOnesMyPreferencesReads() throws Exception {
		ReaderBooks b = new ReaderBooks(true);
		// values an older version stored as ints: 2 is on, anything else off
		b.app.getSharedPreferences("Preference", 0).edit().putInt("isCloseSensorEnabled", 1)
				.putInt("isAccelSensorEnabled", 2).commit();
		PrefsEdit p = (PrefsEdit) b.driver.start(new android.content.Intent(b.app, PrefsEdit.class));
		SharedPreferences sp = b.app.getSharedPreferences("Preference", 0);
		assertFalse(sp.getBoolean("isCloseSensorEnabled", true));
		assertTrue(sp.getBoolean("isAccelSensorEnabled", false));
		PreferenceFragmentCompat f = prefs(p);
		assertFalse(((CheckBoxPreference) f.findPreference("isCloseSensorEnabled")).isChecked());
		assertFalse(f.findPreference("AdaptiveDelay").isEnabled());
		MyPreferences mp = new MyPreferences(b.app);
		// defaults shown on the screen are the ones MyPreferences falls back to
		assertEquals(10000, mp.getSSPeriod());
		assertEquals(0.7f, mp.getSSRate(), 1e-6);
		assertEquals(30000, mp.getAccelSensorTimeOut());
		// offsets: seconds less 2, percent less 50, seconds less 10, tenths of a second
		((SeekBarPreference) f.findPreference("softStartDuration")).setValue(13);
		((android.support.v7.preference.SeekBarPreference) f.findPreference("softStartLowringRate")).setValue(30);
		((android.support.v7.preference.SeekBarPreference) f.findPreference("accelSensorTimeOut")).setValue(5);
		((android.support.v7.preference.SeekBarPreference) f.findPreference("PauseBetweenChapters")).setValue(15);
		clickRow(b, p, R.string.pref_AutoSpeed);
		assertEquals(15000, mp.getSSPeriod());
		assertEquals(0.8f, mp.getSSRate(), 1e-6);
		assertEquals(15000, mp.getAccelSensorTimeOut());
		assertEquals(1500, mp.getChapPause());
		assertFalse(mp.isAutoAccel());
	}
}
