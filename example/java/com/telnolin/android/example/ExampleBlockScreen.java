/*
 * Shows a single text view that names the package the app blocker put into the start intent.
 */
package com.telnolin.android.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.telnolin.android.appblocking.IkarusAppBlocker;

/**
 * Opened over a blocked app; names the app it blocks.
 */
public class ExampleBlockScreen extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final TextView text = new TextView(this);
		// The extra is read under the key the blocker itself supplies; if the extra is absent,
		// getStringExtra yields null and the text reads "null is blocked".
		text.setText(getIntent().getStringExtra(IkarusAppBlocker.getBlockScreenActivityIntentExtraKey()) + " is blocked");
		setContentView(text);
	}
}
