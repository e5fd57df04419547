package com.velvirix;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.FrameLayout;

/** A plain host screen for library parts that no screen of the app uses yet. */
public class TestHostActivity extends AppCompatActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FrameLayout content = new FrameLayout(this);
		content.setId(android.R.id.custom);
		setContentView(content);
	}
}
