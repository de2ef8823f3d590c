/*
 * Binds name rows into the shared device_row layout and reuses rows the list hands back. In
 * my-remotes mode it relies on the hosting activity being a ListRemotes: it asks that activity for
 * each row's visibility and passes taps back to it.
 */
package com.cynolio.model;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cynolio.BaseActivity;
import com.cynolio.ListRemotes;
import com.cynolio2.R;

import java.util.List;

/**
 * Rows of names (device types, brands, models or remotes). type is the number of header rows at
 * the top (the chooser's TYPE 0, BRAND 1, MODEL 2), shown in bold. In my-remotes mode each row
 * also shows its remote's visibility, and a tap on it toggles that.
 */
public class DeviceAdapter extends ArrayAdapter<String> {

	private int type;
	private boolean myRemotes = false;

	public DeviceAdapter(Context context, List<String> items, int type) {
		super(context, R.layout.device_row, items);
		this.type = type;
	}

	public void setMyRemotes(boolean myRemotes) {
		this.myRemotes = myRemotes;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View row = convertView;
		if (row == null)
			row = LayoutInflater.from(getContext()).inflate(R.layout.device_row, parent, false);
		TextView title = (TextView) row.findViewById(R.id.title);
		title.setText(getItem(position));
		// With type 2, rows 0 and 1 are bold and the rest use the regular face.
		title.setTypeface(position < type ? BaseActivity.tf_bold : BaseActivity.tf);

		ImageView eye = (ImageView) row.findViewById(R.id.eye);
		// isVisible answers with a View visibility constant: GONE hides the toggle, VISIBLE shows
		// it checked, and any other value shows it unchecked. When myRemotes is off the cast is
		// never made, so any context works.
		int visible = myRemotes ? ((ListRemotes) getContext()).isVisible(position) : View.GONE;
		if (visible == View.GONE) {
			eye.setVisibility(View.GONE);
			// Clearing the listener keeps a recycled row from holding on to another position's
			// toggle.
			eye.setOnClickListener(null);
		} else {
			eye.setVisibility(View.VISIBLE);
			eye.setImageResource(visible == View.VISIBLE ? R.drawable.check_on : R.drawable.check_off);
			// position is final, so each listener toggles the row it was bound for; rebinding the
			// row replaces the listener.
			eye.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// toggleVisibility redraws the list
					((ListRemotes) getContext()).toggleVisibility(position);
				}
			});
		}
		return row;
	}
}
