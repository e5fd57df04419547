package com.velvirix;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.widget.FrameLayout;

import com.lanvobex.take5.RateDialog;

/**
 * A plain host screen for library parts that no screen of the app uses yet. As the README shows, it
 * hands its activity results to the ShareFragment, whose handler starts the share screens.
 */
public class TestHostActivity extends AppCompatActivity implements RateDialog.DialogButtonsHost {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FrameLayout content = new FrameLayout(this);
		content.setId(android.R.id.custom);
		setContentView(content);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Fragment share = getSupportFragmentManager().findFragmentByTag("share");
		if (share != null)
			share.onActivityResult(requestCode, resultCode, data);
	}
}
