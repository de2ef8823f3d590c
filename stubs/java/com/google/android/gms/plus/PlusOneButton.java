// Stand-in for the sign-in library's +1 button (outside code that can't be had here): a plain View
// that shows the page it stands for as its content description; there is no service to send a +1 to.
package com.google.android.gms.plus;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class PlusOneButton extends View {

	public PlusOneButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void initialize(PlusClient client, String url, int activityRequestCode) {
		// Only labels the view; the library's button draws itself.
		setContentDescription(url);
	}
}
