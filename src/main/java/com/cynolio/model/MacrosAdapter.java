/*
 * Binds each macro's name into the shared device_row layout with the regular typeface, inflating a
 * row only when the list offers none to reuse.
 */
package com.cynolio.model;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.cynolio.BaseActivity;
import com.cynolio2.R;

import java.util.List;

/**
 * Rows of macro names.
 */
public class MacrosAdapter extends ArrayAdapter<Macro> {

	public MacrosAdapter(Context context, List<Macro> macros) {
		super(context, R.layout.device_row, macros);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		// Rows the list hands back are reused, so every field must be set here on each call.
		if (row == null)
			row = LayoutInflater.from(getContext()).inflate(R.layout.device_row, parent, false);
		TextView title = (TextView) row.findViewById(R.id.title);
		title.setText(getItem(position).getName());
		title.setTypeface(BaseActivity.tf);
		return row;
	}
}
