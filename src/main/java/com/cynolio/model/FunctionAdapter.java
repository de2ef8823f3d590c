/*
 * Binds each RemoteFunction's label into the device_row layout and renders it as HTML, so an icon
 * label shows its asset image.
 */
package com.cynolio.model;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.cynolio.BaseActivity;
import com.cynolio.controller.IconImageGetter;
import com.cynolio2.R;

import java.util.List;

/**
 * Rows of functions, labelled as on the remote's buttons (an <img> label shows its icon).
 */
public class FunctionAdapter extends ArrayAdapter<RemoteFunction> {

	private IconImageGetter iconGetter;

	public FunctionAdapter(Context context, List<RemoteFunction> functions) {
		super(context, R.layout.device_row, functions);
		// One getter serves every row, and it opens the asset again on each bind, so nothing is
		// cached here.
		iconGetter = new IconImageGetter(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		if (row == null)
			row = LayoutInflater.from(getContext()).inflate(R.layout.device_row, parent, false);
		TextView title = (TextView) row.findViewById(R.id.title);
		// The label is parsed as HTML, so a < or & in a plain label is read as markup.
		title.setText(Html.fromHtml(getItem(position).getFunction(), iconGetter, null));
		title.setTypeface(BaseActivity.tf);
		return row;
	}
}
