/*
 * Sets the title from R.string.about and shows the about layout; it keeps no state.
 */
package com.RendaLor;

import android.app.Activity;
import android.os.Bundle;

/**
 * Shows the app name and version.
 */
public class AndroidV2About extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.about);
		setContentView(R.layout.about);
	}
}
