/*
 * Loads the last-used remote from its JSON file and then repeats a learn step. The learn button
 * takes a button name and asks the IR channel for a code on a background thread. The result is
 * posted through h to addFunction, which places the function in a free cell and rewrites the file.
 * The finish button sets status 0, saves the remote and opens RemoteActivity. If the file cannot
 * be read, a popup closes the screen and no buttons are wired.
 */
package com.cynolio.record;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.cynolio.BaseActivity;
import com.cynolio.Logger;
import com.cynolio.RemoteActivity;
import com.cynolio.controller.ApiConnect;
import com.cynolio.controller.ErrorUtils;
import com.cynolio.controller.HttpConnectionUtils;
import com.cynolio.model.ConfirmPopupInterface;
import com.cynolio.model.GeneralException;
import com.cynolio.model.Globals;
import com.cynolio.model.IRCommunication;
import com.cynolio.model.IRFactory;
import com.cynolio.model.InfraredException;
import com.cynolio.model.RemoteFunction;
import com.cynolio.model.RemoteObj;
import com.cynolio2.R;

import java.io.IOException;
import java.util.HashSet;

/**
 * Records the last-used remote one button at a time: the user names the button, the IR receiver
 * learns its code from the original remote and the function goes into the next free grid cell.
 * Finishing takes the remote off status 9 and opens it.
 */
public class RecordActivity extends BaseActivity {

	/**
	 * How long the receiver waits for the original remote, in ms.
	 */
	static final int LEARN_TIMEOUT = 10000;

	RemoteObj remote;
	IRCommunication IRChannel;
	EditText nameEdit;
	TextView recorded;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.record);
		// One channel is made per screen and reused for every learn.
		IRChannel = IRFactory.createIRChannel();

		try {
			// The file name is the last-used id plus .json, which is the id AddRemoteToLearn
			// stored before starting this screen.
			remote = ApiConnect.mapper.readValue(
					HttpConnectionUtils.readFile(retrieveStringFromPreff(Globals.FAIRY_PREFF_LASTUSED) + ".json"), RemoteObj.class);
		} catch (IOException e) {
			e.printStackTrace();
			showPopupMessage(ErrorUtils.retrieveMessageFromErr(new GeneralException(GeneralException.PARSE_EX)),
					getString(R.string.err_title_err), new ConfirmPopupInterface() {
						@Override
						public void ok() {
							finish();
						}
					});
			// Returning here leaves nameEdit and recorded unset and no listeners attached, so only
			// the popup's ok, which finishes the screen, can run.
			return;
		}

		((TextView) findViewById(R.id.title)).setText(remote.getName());
		nameEdit = (EditText) findViewById(R.id.edit);
		recorded = (TextView) findViewById(R.id.recorded);
		showRecorded();

		findViewById(R.id.learn).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				final String name = nameEdit.getText().toString().trim();
				if (name.length() == 0) {
					showPopupMessage(getString(R.string.please_enter_button_name), getString(R.string.error), null);
					return;
				}
				showLoading();
				// The receiver waits for the original remote, so it is asked on its own thread.
				new Thread() {
					public void run() {
						try {
							// Blocks for up to LEARN_TIMEOUT ms. A null result means nothing
							// arrived in time, and it is reported as a timeout rather than stored.
							final String code = IRChannel.learnIRCode(LEARN_TIMEOUT);
							h.post(new Runnable() {
								public void run() {
									dismissLoading();
									if (code == null) {
										showPopupMessage(getString(R.string.learn_timeout), getString(R.string.error), null);
									} else {
										// The name is the trimmed text captured before the thread
										// started, so edits typed while waiting are ignored.
										addFunction(name, code);
									}
								}
							});
						} catch (InfraredException e) {
							handleIraException(e);
							h.post(new Runnable() {
								public void run() {
									dismissLoading();
								}
							});
							showPopupMessage(getString(R.string.learn_failed), getString(R.string.error), null);
						}
					}
				}.start();
			}
		});

		findViewById(R.id.finish).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Status 0 takes the remote out of the recording state even when no button was
				// learned.
				remote.setStatus(0);
				writeRemoteOnSdcard(remote);
				startActivity(new Intent(RecordActivity.this, RemoteActivity.class));
				finish();
			}
		});
	}

	/**
	 * Puts the learned function in the first free grid cell, row by row with x from 0 to 3,
	 * skipping the top-left one (a custom remote's "+"), and saves the remote.
	 */
	void addFunction(String name, String code) {
		// Each used cell is keyed y*4+x, so x=2, y=1 becomes 6. Because the search starts at 1,
		// cell 0 (the top-left one) is never handed out. With cells 1, 2 and 4 taken, the search
		// stops at 3, which gives x=3, y=0.
		HashSet<Integer> taken = new HashSet<Integer>();
		for (RemoteFunction f : remote.getAll_codes()) {
			taken.add(f.getY() * 4 + f.getX());
		}
		int cell = 1;
		while (taken.contains(cell)) {
			cell++;
		}
		RemoteFunction fct = new RemoteFunction();
		fct.setFunction(name);
		fct.setCode1(code);
		fct.setX(cell % 4);
		fct.setY(cell / 4);
		remote.getAll_codes().add(fct);
		writeRemoteOnSdcard(remote);
		Logger.d("recorded " + name + " at " + fct.getX() + "," + fct.getY());

		// The file is already saved at this point; clearing the name and refreshing the list
		// prepare for the next button.
		nameEdit.setText("");
		showRecorded();
		showPopupMessage(getString(R.string.button_learned, name), getString(R.string.err_title_info), null);
	}

	/**
	 * Rebuilds the label from all functions in stored order, with a leading space and commas
	 * between names, as in " Power, Mute". With no functions, nothing is added after the label
	 * text.
	 */
	private void showRecorded() {
		String names = "";
		for (RemoteFunction f : remote.getAll_codes()) {
			names += (names.length() == 0 ? " " : ", ") + f.getFunction();
		}
		recorded.setText(getString(R.string.recorded_buttons) + names);
	}
}
