// Stand-in for Google Play services' com.google.android.gms.plus.PlusOneButton (not served here;
// Google+ is shut down). A "+1" text button; a click hands the listener an ACTION_VIEW intent for
// the URL given to initialize().
package com.google.android.gms.plus;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

public class PlusOneButton extends FrameLayout {

	public interface OnPlusOneClickListener {
		void onPlusOneClick(Intent intent);
	}

	private String mUrl;
	private OnPlusOneClickListener mListener;

	public PlusOneButton(Context context) {
		this(context, null);
	}

	public PlusOneButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		TextView label = new TextView(context);
		label.setText("+1");
		label.setGravity(Gravity.CENTER);
		addView(label, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
	}

	public void initialize(String url, OnPlusOneClickListener plusOneClickListener) {
		mUrl = url;
		setOnPlusOneClickListener(plusOneClickListener);
	}

	public void setOnPlusOneClickListener(OnPlusOneClickListener listener) {
		mListener = listener;
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mListener != null && mUrl != null) {
					mListener.onPlusOneClick(new Intent(Intent.ACTION_VIEW, Uri.parse(mUrl)));
				}
			}
		});
	}
}
