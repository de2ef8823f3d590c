/*
 * Has no layout of its own: it shows a confirm popup at once, and on OK lets ListRemotes pick a
 * function for one cell of a home-screen widget. The answer is written into the widget's stored
 * button grid, a JSON WidgetButtons object kept through SmartWidget. A broadcast then asks the
 * widget to redraw, and the activity finishes whatever the outcome.
 */
package com.cynolio;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.cynolio.controller.ApiConnect;
import com.cynolio.model.ConfirmDialogInterface;
import com.cynolio.model.Globals;
import com.cynolio.model.Macro;
import com.cynolio.model.RemoteFunction;
import com.cynolio.model.WidgetButtons;
import com.cynolio2.R;

/**
 * Opened by an unassigned widget button (extras message, x, y, appWidgetId). OK picks a function
 * through ListRemotes and stores it in that cell of the widget; cancel stores nothing.
 */
public class WidgetButtonNotSetActivity extends BaseActivity {

	int x;
	int y;
	int appWidgetId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Missing extras default to 0, so a launch without them edits cell 0,0 of widget id 0.
		x = getIntent().getIntExtra("x", 0);
		y = getIntent().getIntExtra("y", 0);
		appWidgetId = getIntent().getIntExtra("appWidgetId", 0);

		showPopupOkCancel(getIntent().getStringExtra("message"), getString(R.string.information), new ConfirmDialogInterface() {

			@Override
			public boolean ok() {
				Intent chooseRemotes = new Intent(WidgetButtonNotSetActivity.this, ListRemotes.class);
				chooseRemotes.putExtra("chooseRemote", "chooseRemote");
				chooseRemotes.putExtra("function", "anything");
				startActivityForResult(chooseRemotes, Globals.RESULT_ALLCODES);
				return false;
			}

			@Override
			public boolean cancel() {
				finish();
				return false;
			}
		}, false);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Backing out of ListRemotes arrives here as RESULT_CANCELED, and nothing is stored.
		if (resultCode == Activity.RESULT_CANCELED) {
			Logger.d("selection canceled");
		} else if (data != null) {
			RemoteFunction fctCHosen = (RemoteFunction) data.getSerializableExtra("function");
			// A macro is stored as a RemoteFunction flagged as a macro, the form SmartWidget plays.
			if (fctCHosen instanceof Macro) {
				RemoteFunction rmtFct = new RemoteFunction();
				rmtFct.setFunction(((Macro) fctCHosen).getName().toUpperCase());
				rmtFct.setMacro(true);
				rmtFct.setFunctionsMacro(((Macro) fctCHosen).getFunctions());
				rmtFct.setRepeatCount(fctCHosen.getRepeatCount());
				fctCHosen = rmtFct;
			}
			// Any failure in reading, changing or writing the grid is only printed; the update
			// broadcast is still sent.
			try {
				WidgetButtons buttons = ApiConnect.mapper.readValue(SmartWidget.getString(this, appWidgetId, SmartWidget.KEY_WIDGET_BUTTONS, "{}"), WidgetButtons.class);
				// The grid is indexed row first: y picks the row and x the column.
				buttons.getFunctions()[y][x] = fctCHosen;
				SmartWidget.saveString(this, appWidgetId, SmartWidget.KEY_WIDGET_BUTTONS, ApiConnect.mapper.writeValueAsString(buttons));
			} catch (Exception e) {
				e.printStackTrace();
			}
			Intent update = new Intent(SmartWidget.ACTION_UPDATE_WIDGETS);
			update.putExtra(SmartWidget.WIDGET_ID, appWidgetId);
			sendBroadcast(update);
		}
		finish();
	}
}
