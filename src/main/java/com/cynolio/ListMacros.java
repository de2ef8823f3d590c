/*
 * Lists the user's saved macros, parsed from macro66.json each time the activity resumes and
 * written back to that file in the app's private folder after every add, delete or edit. Tapping a
 * row opens the macro in ListFunctionsPerMacro, or, when launched with a "chooseRemote" extra,
 * hands the macro back to the caller and finishes. The footer row creates a new macro through a
 * name dialog, and a long press asks before deleting one. Edited macros return through
 * onActivityResult, which swaps them into macroHolder in place of currentMacro. macroHolder's list
 * is shared by the adapter, the save routine and every handler.
 */
package com.cynolio;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cynolio.controller.ApiConnect;
import com.cynolio.controller.HttpConnectionUtils;
import com.cynolio.model.Analytics;
import com.cynolio.model.ConfirmDialogInterface;
import com.cynolio.model.Globals;
import com.cynolio.model.Macro;
import com.cynolio.model.MacroHolder;
import com.cynolio.model.MacrosAdapter;
import com.cynolio2.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.map.JsonMappingException;

public class ListMacros extends BaseActivity {

	/**
	 * Replaced on each resume by retrieveMacros, so handlers look up its list when they run rather
	 * than keeping a reference to it.
	 */
	MacroHolder macroHolder = new MacroHolder();

	MacrosAdapter adapter;
	String macroName = "";
	/**
	 * The macro last opened or created; onActivityResult finds it in the list with
	 * contains/indexOf to decide which entry to replace.
	 */
	Macro currentMacro = new Macro();
	ImageView help;
	ListView listRemotes;

	/**
	 * Set on row clicks and only read for logging.
	 */
	int index = 0;

	/**
	 * Fixed in onCreate; it decides whether a row tap edits the macro or selects it and returns.
	 */
	boolean chooseRemote = false;

	TextView title;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_remotes);
		title = (TextView) findViewById(R.id.chooseDeviceText);
		title.setText(getString(R.string.list_macro_title));

		listRemotes = (ListView) findViewById(R.id.listRemotes);
		help = (ImageView) findViewById(R.id.help);

		// Dismissed at the end of retrieveMacros, which runs from onResume.
		showLoading();

		// Only the extra's presence matters, not its value.
		if (getIntent().getStringExtra("chooseRemote") != null) {
			chooseRemote = true;
		}

		LayoutInflater inflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

		View footerView = inflater.inflate(R.layout.device_row, null, false);
		TextView footerTxt = (TextView) footerView.findViewById(R.id.title);
		footerTxt.setText(getString(R.string.macro_add_new));
		footerTxt.setTypeface(tf_bold);
		listRemotes.addFooterView(footerView);
		footerView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				createNamePopup();
			}
		});

		listRemotes.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				Logger.d("choose remote " + chooseRemote);
				// With no header views, the row position is also the macro's index in
				// macroHolder's list.
				currentMacro = adapter.getItem(arg2);
				if (!chooseRemote) {
					index = arg2;
					Logger.d("clicked " + arg2 + " size "
							+ macroHolder.getMacros().size());
					goToMacro();
				} else {
					Intent intent = new Intent();
					// The adapter wraps this same list, so this is the macro just read into
					// currentMacro.
					intent.putExtra("macroResult", macroHolder
							.getMacros().get(arg2));
					setResult(Globals.RESULT_SELECT_MACRO, intent);
					finish();

				}

			}
		});

		listRemotes.setOnItemLongClickListener(new OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
					final int arg2, long arg3) {
				// The position is final so the confirm callback can remove that entry; both
				// callbacks return false.
				showPopupOkCancel(getString(R.string.macro_delete_macro,
						macroHolder.getMacros().get(arg2).getName()),
						getString(R.string.err_title_info),
						new ConfirmDialogInterface() {

							@Override
							public boolean ok() {
								// The adapter shares this list, so removing, notifying and then
								// saving keeps the screen and the file in step.
								macroHolder.getMacros().remove(arg2);
								adapter.notifyDataSetChanged();
								saveMacros();
								return false;
							}

							@Override
							public boolean cancel() {
								return false;
							}
						}, false);

				return true;
			}
		});

		help.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showPopupMessage(getString(R.string.macro_list_help),
						getString(R.string.err_title_info), null);
			}
		});

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Must come before setAdapter: the reload replaces macroHolder, and the adapter has to
		// wrap the new list. onActivityResult runs before onResume, so its save is what this
		// reload reads back.
		retrieveMacros();
		setAdapter();
	}

	void setAdapter() {
		adapter = new MacrosAdapter(this, macroHolder.getMacros());
		listRemotes.setAdapter(adapter);
	}

	void retrieveMacros() {
		try {
			// A missing file is created empty before reading. On any IOException the previous
			// macroHolder stays in place and loading is still dismissed.
			File mydir = this.getDir(Globals.FAIRY_FOLDER, MODE_PRIVATE); // Creating an
																// internal dir;
			File fileWithinMyDir = new File(mydir, "macro66.json"); // Getting a
																	// file
																	// Within
																	// dir.

			if (!fileWithinMyDir.exists()) {
				fileWithinMyDir.createNewFile();
			}
			macroHolder = ApiConnect.mapper.readValue(
					HttpConnectionUtils.readFile("macro66.json"),
					MacroHolder.class);
			Logger.d("how many macros ? " + macroHolder.getMacros().size());
		} catch (IOException e) {
			e.printStackTrace();
		}
		dismissLoading();
	}

	void saveMacros() {
		File parent = this.getDir(Globals.FAIRY_FOLDER, MODE_PRIVATE);
		File fileWithinMyDir = new File(parent, "macro66.json"); // Getting a
																	// file
																	// within dir.
		try {
			// Overwrites the whole file with the current holder on each call.
			FileOutputStream stream = new FileOutputStream(fileWithinMyDir);
			try {
				ApiConnect.mapper.writeValue(stream, macroHolder);
			} catch (JsonGenerationException e) {
				e.printStackTrace();
			} catch (JsonMappingException e) {
				e.printStackTrace();
			} catch (IOException e) {

				e.printStackTrace();
			}

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}

	private void createNamePopup() {
		// Uses the inherited inflater field and sets it on first use; the inflater in onCreate is
		// a separate local.
		if (inflater == null)
			inflater = getLayoutInflater();
		final View infoPopupLayout = inflater.inflate(
				R.layout.popup_info_layout, null);
		ImageView icon = (ImageView) infoPopupLayout.findViewById(R.id.icon);
		icon.setImageDrawable(getResources().getDrawable(
				R.drawable.popup_icon_info));
		TextView messageTxt = (TextView) infoPopupLayout
				.findViewById(R.id.message);
		messageTxt.setText(getString(R.string.enter_name_newMacro));
		messageTxt.setTypeface(tf);
		TextView titleTv = (TextView) infoPopupLayout.findViewById(R.id.title);
		titleTv.setText(getString(R.string.err_title_info));
		titleTv.setTypeface(tf_bold);

		final EditText nameEdit = (EditText) infoPopupLayout
				.findViewById(R.id.edit);
		nameEdit.setVisibility(View.VISIBLE);

		final Dialog dialog = new Dialog(this,
				android.R.style.Theme_Translucent_NoTitleBar);
		dialog.setContentView(infoPopupLayout);
		dialog.show();
		TextView ok = (TextView) infoPopupLayout.findViewById(R.id.ok);
		ok.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Names that are empty or only whitespace are rejected. An accepted name is stored
				// trimmed, while macroName keeps the raw text.
				if (nameEdit.getText().toString().trim().length() == 0) {
					showPopupMessage(getString(R.string.enter_name_null),
							getString(R.string.error), null);
				} else {
					macroName = nameEdit.getText().toString();
					Logger.d("macro name " + macroName);
					Macro newMacro = new Macro();
					newMacro.setName(macroName.trim());
					Analytics.get(ListMacros.this).sendUserEvent(
							"saved_macro", macroName.trim() + "");
					macroHolder.getMacros().add(newMacro);
					currentMacro = newMacro;
					dialog.dismiss();
					// The new macro is already in the list, so the save after opening the editor
					// includes it.
					goToMacro();
					saveMacros();
				}

			}
		});

	}

	void goToMacro() {
		Intent listFuctions = new Intent(this, ListFunctionsPerMacro.class);
		listFuctions.putExtra("macro", currentMacro);
		// The request code reuses RESULT_CHANGE_MACRO; onActivityResult checks the result code,
		// not the request code.
		startActivityForResult(listFuctions, Globals.RESULT_CHANGE_MACRO);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode != Activity.RESULT_CANCELED) {
			if (resultCode == Globals.RESULT_CHANGE_MACRO) {
				// For this result code, data is expected to carry the edited macro under "macro".
				Macro returned = (Macro) data.getSerializableExtra("macro");
				Logger.d("clicked result " + index + " size "
						+ macroHolder.getMacros().size());
				// The replacement keeps the macro's position. If currentMacro is not found, the
				// list stays as it is but is still saved and rebound.
				if (macroHolder.getMacros().contains(currentMacro)) {
					int ind = macroHolder.getMacros().indexOf(currentMacro);
					macroHolder.getMacros().remove(ind);
					macroHolder.getMacros().add(ind, returned);
				}

				saveMacros();
				setAdapter();

			}
		}

	}

}
