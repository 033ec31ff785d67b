package com.telnolin.android.example;

import com.telnolin.android.theftprotection.IkarusDeviceLocker;

/**
 * Password screen of devices locked with a password hash.
 */
public class ExamplePasswordActivity extends IkarusDeviceLocker.OldPasswordActivity {
	@Override
	protected int getLayoutId() {
		return android.R.layout.simple_list_item_1;
	}
}
