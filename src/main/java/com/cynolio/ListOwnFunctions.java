/*
 * Keeps a list of user-made functions, each a name plus a code stored as code1, in a file that is
 * read once in onCreate and rewritten in full after each addition. The loaded list is handed to
 * the adapter, so additions appear after notifyDataSetChanged. The same screen serves as a browser
 * and, when started with a chooseRemote extra, as a picker whose tap returns one function to the
 * caller.
 */
package com.cynolio;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cynolio.controller.ApiConnect;
import com.cynolio.controller.HttpConnectionUtils;
import com.cynolio.model.FunctionAdapter;
import com.cynolio.model.Globals;
import com.cynolio.model.RemoteFunction;
import com.cynolio2.R;

import java.io.IOException;
import java.util.ArrayList;

import org.codehaus.jackson.type.TypeReference;

/**
 * The user's own functions, kept as a JSON array in ownfunctions.json in the remotes folder. In
 * chooser mode a tap returns the function under RESULT_SELECT_CUSTOM_FCT.
 */
public class ListOwnFunctions extends BaseActivity {

	ListView listRemotes;
	FunctionAdapter adapter;
	ImageView help;
	ArrayList<RemoteFunction> functions = new ArrayList<RemoteFunction>();
	/**
	 * True when the chooseRemote extra has any value; only then does a tap on a row do anything.
	 */
	boolean chooseRemote = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_remotes);
		((TextView) findViewById(R.id.chooseDeviceText)).setText(getString(R.string.list_own_functions));
		listRemotes = (ListView) findViewById(R.id.listRemotes);
		help = (ImageView) findViewById(R.id.help);

		if (getIntent().getStringExtra("chooseRemote") != null) {
			chooseRemote = true;
		}

		// A missing or unreadable file leaves the list empty.
		try {
			// The list must be loaded before the adapter is built, because the adapter keeps the
			// list object it is given and a later reassignment would not reach it.
			functions = ApiConnect.mapper.readValue(HttpConnectionUtils.readFile("ownfunctions.json"),
					new TypeReference<ArrayList<RemoteFunction>>() {
					});
		} catch (IOException e) {
			Logger.d("no own functions yet");
		}

		// This local inflater shadows the inherited field, which createFunctionPopup checks for
		// null and fills itself.
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View footerView = inflater.inflate(R.layout.device_row, null, false);
		TextView footerTxt = (TextView) footerView.findViewById(R.id.title);
		footerTxt.setText(getString(R.string.own_functions_add_new));
		footerTxt.setTypeface(tf_bold);
		footerView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				createFunctionPopup();
			}
		});
		// The footer is added before setAdapter, as ListView on older Android versions requires.
		listRemotes.addFooterView(footerView);

		adapter = new FunctionAdapter(this, functions);
		listRemotes.setAdapter(adapter);

		listRemotes.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (chooseRemote) {
					Intent intent = new Intent();
					// The chosen function travels under functionResult and the activity ends at
					// once, so the caller gets exactly one function.
					intent.putExtra("functionResult", functions.get(position));
					setResult(Globals.RESULT_SELECT_CUSTOM_FCT, intent);
					finish();
				}
			}
		});

		help.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showPopupMessage(getString(R.string.own_functions_help), getString(R.string.err_title_info), null);
			}
		});
	}

	private void createFunctionPopup() {
		if (inflater == null)
			inflater = getLayoutInflater();
		View infoPopupLayout = inflater.inflate(R.layout.popup_info_layout, null);
		ImageView icon = (ImageView) infoPopupLayout.findViewById(R.id.icon);
		icon.setImageDrawable(getResources().getDrawable(R.drawable.popup_icon_info));
		TextView messageTxt = (TextView) infoPopupLayout.findViewById(R.id.message);
		messageTxt.setText(getString(R.string.own_functions_enter));
		messageTxt.setTypeface(tf);
		TextView titleTv = (TextView) infoPopupLayout.findViewById(R.id.title);
		titleTv.setText(getString(R.string.err_title_info));
		titleTv.setTypeface(tf_bold);

		// The name goes in the editBrand field and the code in the edit field, both from the
		// shared popup layout.
		final EditText nameEdit = (EditText) infoPopupLayout.findViewById(R.id.editBrand);
		nameEdit.setHint(R.string.own_functions_name);
		nameEdit.setVisibility(View.VISIBLE);
		final EditText codeEdit = (EditText) infoPopupLayout.findViewById(R.id.edit);
		codeEdit.setHint(R.string.own_functions_code);
		codeEdit.setVisibility(View.VISIBLE);

		final Dialog dialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
		dialog.setContentView(infoPopupLayout);
		dialog.show();
		TextView ok = (TextView) infoPopupLayout.findViewById(R.id.ok);
		ok.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A name or code that is empty or only whitespace is refused, and the dialog stays
				// open.
				if (nameEdit.getText().toString().trim().length() == 0 || codeEdit.getText().toString().trim().length() == 0) {
					showPopupMessage(getString(R.string.own_functions_null), getString(R.string.error), null);
					return;
				}
				RemoteFunction fct = new RemoteFunction();
				fct.setFunction(nameEdit.getText().toString().trim());
				fct.setCode1(codeEdit.getText().toString().trim());
				functions.add(fct);
				adapter.notifyDataSetChanged();
				try {
					// The whole list is written again, so the file matches what is shown. If the
					// write fails, the new entry stays on screen but is missing from the file the
					// next time the screen opens.
					HttpConnectionUtils.writeFile("ownfunctions.json", ApiConnect.mapper.writeValueAsString(functions));
				} catch (IOException e) {
					e.printStackTrace();
				}
				dialog.dismiss();
			}
		});
	}
}
