/*
 * Adds nothing to BaseActivity; onCreate only calls the parent.
 */
package com.cynolio;

import android.os.Bundle;

public class GeneralRemoteActivity extends BaseActivity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
}
