/*
 * A Spinner that passes a reselection of the current item on to its listener as an ordinary
 * selection.
 */
package com.cynolio.model;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

/**
 * A Spinner that also tells its OnItemSelectedListener when the item already selected is picked
 * again.
 */
public class NDSpinner extends Spinner {

	public NDSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setSelection(int position) {
		// Compared before the super call, because afterwards the positions always match; a stock
		// Spinner says nothing on a same-position selection, hence the manual call.
		boolean same = position == getSelectedItemPosition();
		super.setSelection(position);
		if (same)
			reselected(position);
	}

	@Override
	public void setSelection(int position, boolean animate) {
		boolean same = position == getSelectedItemPosition();
		super.setSelection(position, animate);
		if (same)
			reselected(position);
	}

	private void reselected(int position) {
		// With no listener there is no one to tell.
		if (getOnItemSelectedListener() != null)
			getOnItemSelectedListener().onItemSelected(this, getSelectedView(), position, getSelectedItemId());
	}
}
