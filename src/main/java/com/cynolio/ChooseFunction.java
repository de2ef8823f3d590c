/*
 * Shows a chosen model's other_codes in a list and moves on to TestDevice for the tapped entry.
 * The model arrives serialized in the chosenModel extra, and the list position indexes other_codes
 * directly because the list has no header rows.
 */
package com.cynolio;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.cynolio.model.FunctionAdapter;
import com.cynolio.model.Model;
import com.cynolio2.R;

/**
 * Lists the functions (other_codes) of a model that has no power code. Tapping one opens
 * TestDevice for that function, passing on the extras this screen was opened with.
 */
public class ChooseFunction extends BaseActivity {

	ListView listFunctions;
	Model chosenModel;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_remotes);
		listFunctions = (ListView) findViewById(R.id.listRemotes);
		((TextView) findViewById(R.id.chooseDeviceText)).setText(R.string.choose_fct);
		chosenModel = (Model) getIntent().getSerializableExtra("chosenModel");
		Logger.d("functions of model " + chosenModel.getModel() + ": " + chosenModel.getOther_codes().size());
		listFunctions.setAdapter(new FunctionAdapter(this, chosenModel.getOther_codes()));
		listFunctions.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				Intent testtv = new Intent(ChooseFunction.this, TestDevice.class);
				// Copies every extra this screen got, chosenModel included, then adds the function
				// name; because it is added afterwards, it replaces any earlier value under that
				// key.
				testtv.putExtras(getIntent());
				testtv.putExtra("function", chosenModel.getOther_codes().get(arg2).getFunction());
				startActivity(testtv);
			}
		});
	}
}
