/*
 * Callback interface with a single method that receives the View being pressed.
 */
package com.cynolio.model;

import android.view.View;

public interface OnStartPressingListener {

	void startPressing(View v);
}
