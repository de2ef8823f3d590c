/*
 * Checks the typed name, writes a new RemoteObj with status 9 and a time-based id, records that id
 * in the preferences as a custom remote and as the last-used one, and raises the remote count. It
 * then hands over to RecordActivity, which loads the remote through that last-used id.
 */
package com.cynolio.record;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.cynolio.BaseActivity;
import com.cynolio.Logger;
import com.cynolio.model.Globals;
import com.cynolio.model.RemoteObj;
import com.cynolio2.R;

/**
 * Asks the name of a remote to learn, saves it as an empty grid remote with status 9 (made by
 * recording) and opens RecordActivity on it.
 */
public class AddRemoteToLearn extends BaseActivity {

	EditText nameEdit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.add_remote_to_learn);

		nameEdit = (EditText) findViewById(R.id.edit);
		findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Names that are empty or only whitespace stop here with a popup, and nothing is
				// written.
				String name = nameEdit.getText().toString().trim();
				if (name.length() == 0) {
					showPopupMessage(getString(R.string.please_enter_remote_name), getString(R.string.error), null);
					return;
				}
				// The id must hold no dot: readers take the file name up to its first dot.
				String id = "record" + System.currentTimeMillis();
				RemoteObj remote = new RemoteObj();
				remote.setId(id);
				remote.setName(name);
				remote.setStatus(9);
				writeRemoteOnSdcard(remote);
				Logger.d("new remote to learn " + id);

				// Listed as custom, as RemoteActivity expects of a remote made by recording.
				putStringToPreff(Globals.FAIRY_CUSTOMS, retrieveStringFromPreff(Globals.FAIRY_CUSTOMS) + "_" + id);
				// The preferences are updated after the file is written, so RecordActivity,
				// started next, finds the file under this id.
				putIntToPreff(Globals.FAIRY_NO_REMOTES, retrieveIntFromPreff(Globals.FAIRY_NO_REMOTES) + 1);
				putStringToPreff(Globals.FAIRY_PREFF_LASTUSED, id);

				startActivity(new Intent(AddRemoteToLearn.this, RecordActivity.class));
				finish();
			}
		});
	}
}
