/*
 * Lets the user edit one macro's ordered list of steps. The macro arrives serialized in the macro
 * extra, and its own functions list is the adapter's data, so adding or removing a step changes
 * the macro directly before the list is refreshed. Two footer rows add either a function, picked
 * through ListRemotes and returned in onActivityResult, or a delay typed into a dialog. A long
 * press asks before removing a step, and the edited macro is handed back only when the user
 * presses back.
 */
package com.cynolio;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cynolio.model.ConfirmDialogInterface;
import com.cynolio.model.FunctionAdapter;
import com.cynolio.model.Globals;
import com.cynolio.model.Macro;
import com.cynolio.model.RemoteFunction;
import com.cynolio2.R;

/**
 * Edits the steps of the macro given in the "macro" extra. Leaving returns the changed macro under
 * RESULT_CHANGE_MACRO.
 */
public class ListFunctionsPerMacro extends BaseActivity {

	ListView listRemotes;
	FunctionAdapter adapter;
	ImageView help;
	/**
	 * The macro being edited; the caller sees the changes only through the result set on back
	 * press.
	 */
	Macro macro;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_remotes);
		macro = (Macro) getIntent().getSerializableExtra("macro");
		((TextView) findViewById(R.id.chooseDeviceText)).setText(macro.getName());
		listRemotes = (ListView) findViewById(R.id.listRemotes);
		help = (ImageView) findViewById(R.id.help);

		// This local inflater is not the inherited field that createDelayPopup checks, so that
		// field may still be null when the popup opens.
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View addFunction = inflater.inflate(R.layout.device_row, null, false);
		TextView footerTxt = (TextView) addFunction.findViewById(R.id.title);
		footerTxt.setText(getString(R.string.macro_add_function));
		footerTxt.setTypeface(tf_bold);
		addFunction.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The "macro" extra leaves macros out, so a macro never holds another.
				Intent chooseRemotes = new Intent(ListFunctionsPerMacro.this, ListRemotes.class);
				chooseRemotes.putExtra("chooseRemote", "chooseRemote");
				chooseRemotes.putExtra("function", "");
				chooseRemotes.putExtra("macro", "macro");
				startActivityForResult(chooseRemotes, Globals.RESULT_REMOTE);
			}
		});
		// Both footers are added before setAdapter, the order older Android versions require for
		// ListView footers.
		listRemotes.addFooterView(addFunction);

		View addDelay = inflater.inflate(R.layout.device_row, null, false);
		footerTxt = (TextView) addDelay.findViewById(R.id.title);
		footerTxt.setText(getString(R.string.macro_add_delay));
		footerTxt.setTypeface(tf_bold);
		addDelay.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				createDelayPopup();
			}
		});
		listRemotes.addFooterView(addDelay);

		// The adapter wraps the macro's own list, so later adds and removes on that list need only
		// notifyDataSetChanged.
		adapter = new FunctionAdapter(this, macro.getFunctions());
		listRemotes.setAdapter(adapter);

		listRemotes.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
				// The confirmation text names the step by its function label, and the step is
				// removed only when ok is chosen.
				showPopupOkCancel(getString(R.string.macro_remove_step, macro.getFunctions().get(position).getFunction()),
						getString(R.string.err_title_info), new ConfirmDialogInterface() {

							@Override
							public boolean ok() {
								macro.getFunctions().remove(position);
								adapter.notifyDataSetChanged();
								return false;
							}

							@Override
							public boolean cancel() {
								return false;
							}
						}, false);
				return false;
			}
		});

		help.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showPopupMessage(getString(R.string.macro_help), getString(R.string.err_title_info), null);
			}
		});
	}

	private void createDelayPopup() {
		if (inflater == null)
			inflater = getLayoutInflater();
		View infoPopupLayout = inflater.inflate(R.layout.popup_info_layout, null);
		ImageView icon = (ImageView) infoPopupLayout.findViewById(R.id.icon);
		icon.setImageDrawable(getResources().getDrawable(R.drawable.popup_icon_info));
		TextView messageTxt = (TextView) infoPopupLayout.findViewById(R.id.message);
		messageTxt.setText(getString(R.string.macro_enter_delay));
		messageTxt.setTypeface(tf);
		TextView titleTv = (TextView) infoPopupLayout.findViewById(R.id.title);
		titleTv.setText(getString(R.string.err_title_info));
		titleTv.setTypeface(tf_bold);

		final EditText delayEdit = (EditText) infoPopupLayout.findViewById(R.id.edit);
		delayEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
		delayEdit.setVisibility(View.VISIBLE);

		final Dialog dialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
		dialog.setContentView(infoPopupLayout);
		dialog.show();
		TextView ok = (TextView) infoPopupLayout.findViewById(R.id.ok);
		ok.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// An empty text or one that is not a number is refused, and the dialog stays open.
				int length;
				try {
					// A value too large for an int also throws NumberFormatException and is
					// refused the same way.
					length = Integer.parseInt(delayEdit.getText().toString().trim());
				} catch (NumberFormatException e) {
					showPopupMessage(getString(R.string.macro_delay_null), getString(R.string.error), null);
					return;
				}
				RemoteFunction delay = new RemoteFunction();
				delay.setDelay(true);
				delay.setDelayLength(length);
				// Example: typing 1500 gives a step with delayLength 1500, labeled by formatting
				// macro_delay_step with 1500.
				delay.setFunction(getString(R.string.macro_delay_step, length));
				macro.getFunctions().add(delay);
				adapter.notifyDataSetChanged();
				dialog.dismiss();
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// ListRemotes hands on every pick (remote function or own function) as RESULT_REMOTE.
		if (resultCode == Globals.RESULT_REMOTE) {
			// The requestCode is not checked, so any RESULT_REMOTE answer appends its function as
			// the macro's last step.
			macro.getFunctions().add((RemoteFunction) data.getSerializableExtra("function"));
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onBackPressed() {
		Intent result = new Intent();
		result.putExtra("macro", macro);
		// The result is set before super.onBackPressed, which finishes the activity, so the result
		// reaches the caller.
		setResult(Globals.RESULT_CHANGE_MACRO, result);
		super.onBackPressed();
	}
}
