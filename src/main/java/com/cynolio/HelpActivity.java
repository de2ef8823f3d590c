/*
 * Sets the help layout in onCreate and handles no input, menus or results of its own.
 */
package com.cynolio;

import android.os.Bundle;

import com.cynolio2.R;

/**
 * Shows the app's help text.
 */
public class HelpActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help);
		// The lookup applies the app's font to the text.
		findViewById(R.id.helpText);
	}
}
