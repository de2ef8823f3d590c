/*
 * Lets the user pick one function of a stored remote and hands it back to the caller. onCreate
 * parses the remote's saved JSON and merges its buttons, codes and numbers into one sorted list.
 * It drops macros when a macro extra is present, removes a placeholder entry and moves the
 * function named by the function extra to the top. A tap returns that entry as the functionResult
 * extra with Globals.RESULT_SELECT_FCT and closes the screen.
 */
package com.cynolio;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.cynolio.controller.ApiConnect;
import com.cynolio.controller.HttpConnectionUtils;
import com.cynolio.controller.IconImageGetter;
import com.cynolio.model.ConfirmPopupInterface;
import com.cynolio.model.FunctionAdapter;
import com.cynolio.model.Globals;
import com.cynolio.model.RemoteFunction;
import com.cynolio.model.RemoteObj;
import com.cynolio2.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;

public class ListFunctions extends BaseActivity {

	ListView listRemotes;
	FunctionAdapter adapter;
	TextView chooseDeviceText;
	ArrayList<RemoteFunction> allFct = new ArrayList<RemoteFunction>();
	RemoteObj remote;
	String remoteID;
	String function = "";
	/**
	 * Set when a macro extra is present, whatever its value; when true, macro functions are left
	 * out of the list.
	 */
	boolean macro = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_remotes);
		listRemotes = (ListView) findViewById(R.id.listRemotes);
		chooseDeviceText = (TextView) findViewById(R.id.chooseDeviceText);
		chooseDeviceText.setText(getString(R.string.choose_fct));
		remoteID = getIntent().getStringExtra("remoteID");
		if (getIntent().getStringExtra("function") != null) {
			function = getIntent().getStringExtra("function");
		}
		if (getIntent().getStringExtra("macro") != null) {
			macro = true;
		}
		try {
			// Reads the file named remoteID plus .json. On a read or parse error the trace is
			// printed and the list is built from whatever allFct already holds.
			remote = ApiConnect.mapper.readValue(
					HttpConnectionUtils.readFile(remoteID + ".json"),
					RemoteObj.class);
			Logger.d("fill adapter with fct for remote : " + remote.getName());
			allFct.addAll(remote.getTv_buttons().values());
			allFct.addAll(remote.getAll_codes());
			allFct.addAll(remote.getNumbers().values());
			if (macro) {
				ArrayList<RemoteFunction> deletes = new ArrayList<RemoteFunction>();
				for (RemoteFunction rmt : allFct) {
					if (rmt.isMacro()) {
						deletes.add(rmt);
					}
				}

				// Matches are collected first and removed afterwards, because removing inside the
				// for-each loop would throw ConcurrentModificationException.
				allFct.removeAll(deletes);
			}
			removeFakeFunction();
			Collections.sort(allFct);
			for (RemoteFunction f : allFct) {
				f.setRemoteSource(remote.getName());
			}

			boolean isCustom;
			// isCustom is only logged here.
			if (retrieveStringFromPreff(Globals.FAIRY_CUSTOMS).contains(remote.getName())) {
				isCustom = true;
			} else {
				isCustom = false;
			}

			Logger.d("is custom ?" + isCustom);

			if (allFct.size() <= 0) {
				showPopupMessage(getString(R.string.list_remotes_noButtons),
						getString(R.string.err_title_info),
						new ConfirmPopupInterface() {

							@Override
							public void ok() {
								finish();
							}
						});
				// Returning here skips the adapter and the click listener; OK on the popup closes
				// the activity.
				return;
			} else {
				// Only the first entry after sorting is checked, so a blank function further down
				// the list stays.
				if (allFct.get(0).getFunction().trim().equals("")) {
					allFct.remove(0);
				}
				// move the requested function to the top of the list
				int index = retrieveFunction();
				// -1 means not found and 0 is already on top, so only a positive index is moved.
				if (index > 0) {
					RemoteFunction fct = allFct.remove(index);
					allFct.add(0, fct);
				}
			}
		} catch (JsonParseException e) {
			e.printStackTrace();
		} catch (JsonMappingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		adapter = new FunctionAdapter(this, allFct);

		listRemotes.setAdapter(adapter);

		listRemotes.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				RemoteFunction fct = allFct.get(arg2);
				Intent intent = new Intent();
				intent.putExtra("functionResult", fct);
				setResult(Globals.RESULT_SELECT_FCT, intent);
				finish();

			}
		});

	}

	/**
	 * Created on first use and reused for later buttons.
	 */
	IconImageGetter iconGetter = null;

	void setTextPerButton(Button b, String fct) {
		// The fct_fake placeholder shows as a plus sign; the text is parsed as HTML, with icons
		// supplied by the image getter.
		if (fct.equals("fct_fake")) {
			fct = "+";
		}
		if (iconGetter == null) {
			iconGetter = new IconImageGetter(this);
		}
		b.setText(Html.fromHtml(fct, iconGetter, null));

	}

	private void removeFakeFunction() {
		for (RemoteFunction fct : allFct) {
			if (fct.getFunction().contains("fct_fake")) {
				allFct.remove(fct);
				// Removes only the first match, and the break ends the loop right after removal,
				// avoiding ConcurrentModificationException.
				break;
			}
		}
	}

	private int retrieveFunction() {
		String real_fct = "";
		// The function extra is a tv_buttons key, and its mapped function string is what gets
		// searched for in allFct. An unknown key searches for the empty string.
		if (remote.getTv_buttons().get(function) != null) {
			real_fct = remote.getTv_buttons().get(function).getFunction();
		}
		for (RemoteFunction fct : allFct) {
			if (fct.getFunction().equals(real_fct)) {
				Logger.d("found");
				return allFct.indexOf(fct);
			}
		}
		return -1;
	}
}
