/*
 * Fills the locker's password screen using the platform's one-line list item layout, whose single
 * text view becomes the button for emergency calls.
 */
package com.telnolin.android.example;

import android.view.View;
import android.widget.TextView;

import com.telnolin.android.theftprotection.IkarusDeviceLocker;

/**
 * Password screen of devices locked with a password hash; it still offers emergency calls.
 */
public class ExamplePasswordActivity extends IkarusDeviceLocker.OldPasswordActivity {
	@Override
	protected int getLayoutId() {
		return android.R.layout.simple_list_item_1;
	}

	@Override
	protected void doOnCreate() {
		// text1 is the only view in simple_list_item_1, so this lookup and cast depend on
		// getLayoutId returning that layout.
		final TextView emergencyCall = (TextView) findViewById(android.R.id.text1);
		emergencyCall.setText("Emergency call");
		emergencyCall.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				launchEmergencyDialer();
			}
		});
	}
}
