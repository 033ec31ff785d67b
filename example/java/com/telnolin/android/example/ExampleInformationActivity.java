/*
 * Gives the locker's information screen its layout, the platform's one-line list item layout
 * simple_list_item_1.
 */
package com.telnolin.android.example;

import com.telnolin.android.theftprotection.IkarusDeviceLocker;

/**
 * Shown while the device is locked: tells the owner how to unlock it.
 */
public class ExampleInformationActivity extends IkarusDeviceLocker.InformationActivity {
	@Override
	protected int getLayoutId() {
		return android.R.layout.simple_list_item_1;
	}
}
