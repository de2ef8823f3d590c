/*
 * Shows the remotes stored as JSON files in the app's private folder. Depending on the launching
 * intent, it either lets the user open, rename, edit or delete them, or acts as a picker that
 * hands a chosen remote or function back to its caller. retrieveAllRemotes fills two lists in
 * step: row names in the adapter and RemoteObj entries in remotesList. One list position therefore
 * indexes both, and taps, long presses and deletes all rely on that. In picker mode a tap either
 * returns the remote id at once or opens a function list, whose result onActivityResult relays
 * back with setResult and finish.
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
import android.widget.Toast;

import com.cynolio.controller.ApiConnect;
import com.cynolio.controller.HttpConnectionUtils;
import com.cynolio.model.ConfirmDialogInterface;
import com.cynolio.model.DeviceAdapter;
import com.cynolio.model.Globals;
import com.cynolio.model.Macro;
import com.cynolio.model.RemoteFunction;
import com.cynolio.model.RemoteObj;
import com.cynolio.record.RecordActivity;
import com.cynolio2.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Lists the saved remotes, or lets the user pick a remote for a function.
 */
public class ListRemotes extends BaseActivity {

	ListView listRemotes;
	DeviceAdapter adapter;
	ImageView help;

	/**
	 * Row titles; the adapter is built on this list and kept index-aligned with remotesList.
	 */
	ArrayList<String> remotes = new ArrayList<String>();
	/**
	 * True when the intent carries a chooseRemote extra; it switches taps from opening a remote to
	 * picking one for the caller.
	 */
	boolean chooseRemote = false;
	/**
	 * Function key passed by the caller in picker mode; it stays empty when browsing. The values
	 * all_numbers and colors mean only a remote id is wanted, so taps return at once and no footer
	 * rows are added.
	 */
	String fct = "";
	/**
	 * Only a remote whose id equals this value is left out of the list.
	 */
	String idNOT = "";
	/**
	 * Text from the noNumbers extra; any remote whose id occurs inside it (a substring test) is
	 * skipped. For example, a value of "a1,b2" hides remote b2.
	 */
	String idNoNumbers = "";

	ArrayList<RemoteObj> remotesList = new ArrayList<RemoteObj>();
	/**
	 * Set when the caller passes a macro extra; it hides the macro footer, forwards a macro flag
	 * to ListFunctions and selects the macro help text.
	 */
	boolean macro = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.list_remotes);

		listRemotes = (ListView) findViewById(R.id.listRemotes);
		help = (ImageView) findViewById(R.id.help);

		adapter = new DeviceAdapter(this, remotes, -1);

		if (getIntent().getSerializableExtra("macro") != null) {
			macro = true;
		}
		if (getIntent().getStringExtra("chooseRemote") != null) {
			fct = getIntent().getStringExtra("function");
			if (fct.equals("all_numbers") || fct.equals("colors")) {
				idNoNumbers = getIntent().getStringExtra("noNumbers");
				Logger.d("received no numbers " + idNoNumbers);
			}

			idNOT = "";
			chooseRemote = true;

		} else {
			// Only browsing mode marks the adapter as showing the user's own remotes.
			adapter.setMyRemotes(true);
		}
		Logger.d("function chosen " + fct);
		// Loaded before the footers and adapter are attached; onResume loads again, so the first
		// start reads the folder twice.
		retrieveAllRemotes();
		Logger.d("id NOT in list remotes " + idNOT);
		// Footers are added before setAdapter below, which older ListView versions require. Their
		// rows come after the remotes and handle clicks through their own listeners.
		if (!macro && !fct.equals("all_numbers") && !fct.equals("colors")) {
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View footerView = inflater.inflate(R.layout.device_row, null, false);
			TextView footerTxt = ((TextView) footerView.findViewById(R.id.title));
			footerTxt.setText(getString(R.string.list_remotes_macrosTitle));
			footerTxt.setTypeface(tf_bold);
			footerView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent selectMacro = new Intent(ListRemotes.this, ListMacros.class);
					// The chooseRemote flag is forwarded so ListMacros also acts as a picker; its
					// result comes back through onActivityResult.
					if (chooseRemote) {
						selectMacro.putExtra("chooseRemote", "chooseRemote");
					}
					startActivityForResult(selectMacro, Globals.RESULT_SELECT_MACRO);
				}
			});
			listRemotes.addFooterView(footerView);
		}

		if (!fct.equals("all_numbers") && !fct.equals("colors")) {
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View footerView = inflater.inflate(R.layout.device_row, null, false);
			TextView footerTxt = ((TextView) footerView.findViewById(R.id.title));
			footerTxt.setText(getString(R.string.list_own_functions));
			footerTxt.setTypeface(tf_bold);
			footerView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent selectOwnFunction = new Intent(ListRemotes.this, ListOwnFunctions.class);
					if (chooseRemote) {
						selectOwnFunction.putExtra("chooseRemote", "chooseRemote");
					}
					startActivityForResult(selectOwnFunction, Globals.RESULT_SELECT_CUSTOM_FCT);
				}
			});
			listRemotes.addFooterView(footerView);
		}

		listRemotes.setAdapter(adapter);

		listRemotes.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (chooseRemote) {

					// Number and color pickers need only the remote, so its id goes straight back
					// to the caller, with the function key echoed as functionSent.
					if (fct.equals("all_numbers") || fct.equals("colors")) {
						Logger.d("pressed ID " + remotesList.get(position).getId());
						Intent rem = new Intent();
						rem.putExtra("remoteID", remotesList.get(position).getId());
						rem.putExtra("functionSent", fct);
						setResult(Globals.RESULT_REMOTE, rem);
						finish();
					} else {
						// Other functions need a specific button, so the user picks it in
						// ListFunctions and the result is forwarded in onActivityResult.
						Intent result = new Intent(ListRemotes.this, ListFunctions.class);
						result.putExtra("remoteID", remotesList.get(position).getId());
						result.putExtra("function", fct);
						if (macro) {
							result.putExtra("macro", "macro");
						}
						startActivityForResult(result, Globals.RESULT_SELECT_FCT);

					}
				} else {

					RemoteObj remote = remotesList.get(position);

					// Stored as the last used remote before RemoteActivity opens; the intent below
					// carries no remote id.
					putStringToPreff(Globals.FAIRY_PREFF_LASTUSED, remote.getId());

					// status 9: remote created by recording, offer to continue it
					if (remote.getStatus() == 9) {

						showPopupOkCancel(getString(R.string.recorded_remote_prompt), getString(R.string.information), new ConfirmDialogInterface() {

							@Override
							public boolean ok() {
								Intent inte = new Intent(ListRemotes.this, RecordActivity.class);
								startActivity(inte);
								return false;
							}

							@Override
							public boolean cancel() {
								Intent inte = new Intent(ListRemotes.this, RemoteActivity.class);
								startActivity(inte);
								return false;
							}

						}, false, getString(R.string.continue_rec), getString(R.string.show_remote));

						return;
					}

					Intent inte = new Intent(ListRemotes.this, RemoteActivity.class);
					startActivity(inte);
				}

			}
		});

		help.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (macro) {
					showPopupMessage(getString(R.string.list_remotes_help_macro), getString(R.string.err_title_info), null);
				} else {
					showPopupMessage(getString(R.string.list_remotes_help), getString(R.string.err_title_info), null);
				}
			}
		});

		listRemotes.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {

				// Long press edits remotes only in browsing mode, where it is consumed so no tap
				// follows.
				if (!chooseRemote)
					editRemotePopup(position);

				return !chooseRemote;
			}
		});

	}

	public void editRemotePopup(final int position) {
		// Built inside a runnable posted through h; the dialog offers rename, edit and delete for
		// the row at position.
		h.post(new Runnable() {
			@Override
			public void run() {
				if (inflater == null) {
					inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				}
				View infoPopupLayout = inflater.inflate(R.layout.popup_edit_button, null);
				TextView titleTv = (TextView) infoPopupLayout.findViewById(R.id.title);
				titleTv.setTypeface(tf_bold);
				titleTv.setVisibility(View.GONE);

				final Dialog dialog = new Dialog(ListRemotes.this, android.R.style.Theme_Translucent_NoTitleBar);
				dialog.setContentView(infoPopupLayout);
				dialog.show();

				final TextView rename = (TextView) infoPopupLayout.findViewById(R.id.rename);
				final TextView edit = (TextView) infoPopupLayout.findViewById(R.id.move);
				final TextView delete = (TextView) infoPopupLayout.findViewById(R.id.delete);

				delete.setText(R.string.delete);
				edit.setText(R.string.edit);
				rename.setText(R.string.rename);
				rename.setTypeface(tf_bold);
				edit.setTypeface(tf_bold);
				delete.setTypeface(tf_bold);

				View.OnClickListener listener = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The dialog is closed before any action; v is matched by identity against
						// the three captured views.
						dialog.dismiss();
						if (v == delete) {
							confirmCancel(position);
						}
						if (v == edit) {
							// Edit selects the remote through the last-used preference and opens
							// RemoteActivity with edit set to true.
							putStringToPreff(Globals.FAIRY_PREFF_LASTUSED, remotesList.get(position).getId());
							Intent remote = new Intent(ListRemotes.this, RemoteActivity.class);
							remote.putExtra("edit", true);
							startActivity(remote);
						}
						if (v == rename) {
							createNamePopup(position);
						}

					}
				};

				rename.setOnClickListener(listener);
				edit.setOnClickListener(listener);
				delete.setOnClickListener(listener);
			}
		});
	}

	/**
	 * Prefills the current name. Blank or whitespace-only input is refused with a message.
	 * Otherwise the untrimmed text becomes the name, the remote is written back, and the list is
	 * reloaded from the folder.
	 */
	private void createNamePopup(final int position) {
		if (inflater == null) {
			inflater = getLayoutInflater();
		}
		View infoPopupLayout = inflater.inflate(R.layout.popup_info_layout, null);

		ImageView icon = (ImageView) infoPopupLayout.findViewById(R.id.icon);
		icon.setImageDrawable(getResources().getDrawable(R.drawable.popup_icon_info));

		TextView messageTxt = (TextView) infoPopupLayout.findViewById(R.id.message);
		messageTxt.setText(getString(R.string.enter_new_remote_name));
		messageTxt.setTypeface(tf);

		TextView titleTv = (TextView) infoPopupLayout.findViewById(R.id.title);
		titleTv.setText(getString(R.string.err_title_info));
		titleTv.setTypeface(tf_bold);

		final EditText nameEdit = (EditText) infoPopupLayout.findViewById(R.id.edit);
		nameEdit.setVisibility(View.VISIBLE);

		nameEdit.setText(remotesList.get(position).getName());

		final Dialog dialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
		dialog.setContentView(infoPopupLayout);
		dialog.show();

		TextView ok = (TextView) infoPopupLayout.findViewById(R.id.ok);
		ok.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (nameEdit.getText().toString().trim().length() == 0) {
					showPopupMessage(getString(R.string.please_enter_remote_name), getString(R.string.error), null);
				} else {
					remotesList.get(position).setName(nameEdit.getText().toString());
					writeRemoteOnSdcard(remotesList.get(position));
					dialog.dismiss();
					retrieveAllRemotes();
				}
			}
		});
	}

	/**
	 * Asks before deleting the row at position, showing its adapter name. On OK the remote's
	 * <id>.json file is deleted from the private folder, and the row is removed from both aligned
	 * lists at the same index. The stored remote count is then set to the new list size.
	 */
	public void confirmCancel(final int position) {
		showPopupOkCancel(getString(R.string.list_remotes_delete, adapter.getItem(position)), getString(R.string.err_title_warning), new ConfirmDialogInterface() {

			@Override
			public boolean ok() {

				String deleteId = remotesList.get(position).getId();

				Logger.d("delete " + adapter.getItem(position) + "with id " + remotesList.get(position).getId());

				File mydir = ApplicationContext.getAppContext().getDir(Globals.FAIRY_FOLDER, Context.MODE_PRIVATE);
				File fileWithinMyDir = new File(mydir, deleteId + ".json");
				fileWithinMyDir.delete();

				Toast.makeText(ListRemotes.this, getString(R.string.list_remote_remDeleted), Toast.LENGTH_SHORT).show();

				remotesList.remove(position);
				remotes.remove(position);

				adapter.notifyDataSetChanged();

				putIntToPreff(Globals.FAIRY_NO_REMOTES, remotesList.size());

				// If the deleted remote was the last used one, the first remaining remote takes
				// its place. With none left, the preference is emptied and StartActivity opens;
				// deleting the only remote, for example, sets the count to 0 and the last-used
				// value to empty.
				if (retrieveStringFromPreff(Globals.FAIRY_PREFF_LASTUSED).equals(deleteId)) {
					if (remotesList.size() >= 1) {
						putStringToPreff(Globals.FAIRY_PREFF_LASTUSED, remotesList.get(0).getId());
					} else {
						putStringToPreff(Globals.FAIRY_PREFF_LASTUSED, "");
						Intent chooseDev = new Intent(ListRemotes.this, StartActivity.class);
						startActivity(chooseDev);
					}

				}

				return false;
			}

			@Override
			public boolean cancel() {
				return false;
			}
		}, false);

	}

	@Override
	protected void onResume() {
		super.onResume();
		retrieveAllRemotes();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Results are told apart by resultCode rather than requestCode. Each of the three cases
		// wraps the picked function or macro under function, echoes the original fct as
		// functionSent, returns RESULT_REMOTE and closes this screen.
		if (resultCode != RESULT_CANCELED) {
			if (resultCode == Globals.RESULT_SELECT_FCT) {
				RemoteFunction fctObj = (RemoteFunction) data.getSerializableExtra("functionResult");

				Logger.d("on result received from fct " + fctObj.getFunction() + "and sent " + fct);

				Intent fctInt = new Intent();
				fctInt.putExtra("function", fctObj);
				fctInt.putExtra("functionSent", fct);
				setResult(Globals.RESULT_REMOTE, fctInt);
				finish();
			}
			if (resultCode == Globals.RESULT_SELECT_MACRO) {
				Macro macroFct = (Macro) data.getSerializableExtra("macroResult");

				Intent fctInt = new Intent();
				fctInt.putExtra("function", macroFct);
				fctInt.putExtra("functionSent", fct);
				setResult(Globals.RESULT_REMOTE, fctInt);
				finish();
			}
			if (resultCode == Globals.RESULT_SELECT_CUSTOM_FCT) {
				RemoteFunction fctObj = (RemoteFunction) data.getSerializableExtra("functionResult");

				Logger.d("on result received from fct " + fctObj.getFunction() + "and sent " + fct);

				Intent fctInt = new Intent();
				fctInt.putExtra("function", fctObj);
				fctInt.putExtra("functionSent", fct);
				setResult(Globals.RESULT_REMOTE, fctInt);
				finish();
			}
		}
	}

	/**
	 * Positions past the last remote, such as footer rows, get GONE: with three remotes, position
	 * 3 is GONE. Otherwise the preference remote_visible_<id>, defaulting to true, gives VISIBLE
	 * or INVISIBLE.
	 */
	public int isVisible(int position) {
		if (position >= remotesList.size()) {
			return View.GONE;
		}
		if (retrieveStringFromPreff("remote_visible_" + remotesList.get(position).getId(), "true").equals("true")) {
			return View.VISIBLE;
		} else {
			return View.INVISIBLE;
		}
	}

	/**
	 * Flips the same string preference between true and false. A remote with no stored value
	 * starts as visible and becomes hidden on the first toggle; the adapter then redraws.
	 */
	public void toggleVisibility(int position) {
		if (retrieveStringFromPreff("remote_visible_" + remotesList.get(position).getId(), "true").equals("true")) {
			putStringToPreff("remote_visible_" + remotesList.get(position).getId(), "false");
		} else {
			putStringToPreff("remote_visible_" + remotesList.get(position).getId(), "true");
		}
		adapter.notifyDataSetChanged();
	}

	private void retrieveAllRemotes() {

		// Both lists are cleared together so they stay index-aligned as rows are added below.
		remotesList.clear();
		adapter.clear();

		File mydir = getDir(Globals.FAIRY_FOLDER, Context.MODE_PRIVATE);

		Logger.d("path " + mydir.getAbsolutePath() + " " + mydir.list().length);

		// list all the directory contents
		File listRemotes[] = mydir.listFiles();

		for (File file : listRemotes) {

			// Files whose name contains macro are skipped; every other file is parsed as a
			// RemoteObj.
			if (file.getName().contains("macro")) {
				continue;
			}
			try {

				// A read or parse failure throws IOException, which the empty catch below
				// swallows, so that file is simply left out.
				RemoteObj remote = ApiConnect.mapper.readValue(HttpConnectionUtils.readFile(file.getName()), RemoteObj.class);
				// The id is the file name up to its first dot, so abc.json gives abc.
				remote.setId(file.getName().substring(0, file.getName().indexOf(".")));

				if (!remote.getId().equals(idNOT) && !idNoNumbers.contains(remote.getId())) {
					adapter.add(remote.getName());
					remotesList.add(remote);
					Logger.d("name " + remote.getName() + " and id " + file.getName().substring(0, file.getName().indexOf(".")));
				}
			} catch (IOException e) {
			}
		}
	}

}
