package com.miverix.UI;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.support.v7.preference.Preference;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Preference that stores an int chosen on a SeekBar. A click opens a small dialog with the
 * SeekBar and the chosen number; OK stores it. The range is 0 to android:max (100 when absent);
 * android:defaultValue gives the value before the first choice.
 */
public class SeekBarPreference extends Preference {

	private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

	private int mMax = 100;
	private int mValue = 0;

	public SeekBarPreference(Context context) {
		super(context);
	}

	public SeekBarPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		readMax(attrs);
	}

	public SeekBarPreference(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		readMax(attrs);
	}

	private void readMax(AttributeSet attrs) {
		if (attrs != null) {
			mMax = attrs.getAttributeIntValue(ANDROID_NS, "max", mMax);
		}
	}

	public int getValue() {
		return mValue;
	}

	public void setValue(int value) {
		mValue = Math.max(0, Math.min(value, mMax));
		persistInt(mValue);
		notifyChanged();
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		return a.getInt(index, 0);
	}

	@Override
	protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
		if (restorePersistedValue) {
			mValue = getPersistedInt(mValue);
		} else {
			setValue((Integer) defaultValue);
		}
	}

	@Override
	protected void onClick() {
		Context context = getContext();
		final TextView valueText = new TextView(context);
		valueText.setGravity(Gravity.CENTER_HORIZONTAL);
		valueText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		valueText.setText(String.valueOf(mValue));

		final SeekBar seekBar = new SeekBar(context);
		seekBar.setMax(mMax);
		seekBar.setProgress(mValue);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
				valueText.setText(String.valueOf(progress));
			}

			@Override
			public void onStartTrackingTouch(SeekBar bar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar bar) {
			}
		});

		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		int padding = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20,
				context.getResources().getDisplayMetrics()));
		layout.setPadding(padding, padding, padding, 0);
		layout.addView(valueText);
		layout.addView(seekBar);

		new AlertDialog.Builder(context)
				.setTitle(getTitle())
				.setView(layout)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						int newValue = seekBar.getProgress();
						if (callChangeListener(newValue)) {
							setValue(newValue);
						}
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.create().show();
	}
}
