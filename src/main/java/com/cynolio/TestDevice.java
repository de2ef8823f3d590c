/*
 * Walks the user through infrared code candidates for one device until one works, then downloads
 * and opens the matching remote. onCreate reads the candidate models, brand, type, chosen model
 * and optional function name from the launching intent, moves the chosen model to the front and
 * expands each model into a flat list of send attempts. codesLeft counts down through that list,
 * and every getCurrent helper reads the entry at index list size minus codesLeft. TEST and TRY
 * NEXT transmit the current entry over the IR channel. YES fetches the remote's JSON for the
 * current id and version, stores it, registers the device on a background thread and opens
 * RemoteActivity, whose result either closes this screen or lets testing go on.
 */
package com.cynolio;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cynolio.controller.ApiConnect;
import com.cynolio.controller.ErrorUtils;
import com.cynolio.controller.HttpConnectionUtils;
import com.cynolio.controller.Utils;
import com.cynolio.model.Analytics;
import com.cynolio.model.ApiCallback;
import com.cynolio.model.ConfirmDialogInterface;
import com.cynolio.model.GeneralException;
import com.cynolio.model.Globals;
import com.cynolio.model.IRCommunication;
import com.cynolio.model.IRFactory;
import com.cynolio.model.InfraredException;
import com.cynolio.model.Model;
import com.cynolio.model.RemoteFunction;
import com.cynolio2.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.codehaus.jackson.type.TypeReference;

public class TestDevice extends BaseActivity implements View.OnClickListener {

	/**
	 * Request code passed when starting RemoteActivity from retrieveAndSaveRemote;
	 * onActivityResult only reacts to results that carry it.
	 */
	public static final int REQUEST_TESTDEVICE = 103;
	/**
	 * Result codes checked in onActivityResult: success closes this screen, and fail restores the
	 * TRY NEXT label so testing can continue.
	 */
	public static final int RESULT_TESTDEVICE_FAIL = 203;
	public static final int RESULT_TESTDEVICE_SUCCESS = 204;
	String brand;
	LinearLayout buttonsLayout;
	LinearLayout buttonsLayout2;
	LinearLayout buttonsLayout3;
	Button cancel;
	Model chosenModel;
	String function;
	ImageView help;
	LayoutInflater inflater;
	IRCommunication irChannel;
	TextView modelText;
	Button ok;
	RelativeLayout parentLayout;
	ImageView separator;
	Button test;
	RelativeLayout textsLayout;
	RelativeLayout textsLayout2;
	RelativeLayout textsLayout3;
	Button tryNext;
	TextView turnoffTXT;
	TextView turnoffTXT2;
	TextView turnoffTXT22;
	TextView turnoffTXT3;
	TextView txtLine4;
	String type;
	Button yes;
	/**
	 * Models taken from the intent; onCreate reorders them so that the chosen model's codes are
	 * tried first.
	 */
	ArrayList<Model> modelsToTest = new ArrayList<Model>();
	/**
	 * Power candidates, used only when function is POWER; each entry is a Model copy whose
	 * power_code_1 holds the code to send.
	 */
	ArrayList<Model> allModelsToTest = new ArrayList<Model>();
	/**
	 * Candidates for a named function, with one RemoteFunction copy per attempt and the code to
	 * send held in code1.
	 */
	ArrayList<RemoteFunction> allFunctions = new ArrayList<RemoteFunction>();
	/**
	 * Countdown of candidates still to try, where the current one sits at index size minus
	 * codesLeft. With 8 candidates, a value of 8 points at index 0 and a value of 5 at index 3. It
	 * stays -1 until generateCodesToTest sets it.
	 */
	int codesLeft = -1;
	View codeSending;
	/**
	 * Default function name; comparing function against it chooses between the power list and the
	 * function list in every helper below.
	 */
	String POWER = "power";
	TypeReference<String> typeRef = new TypeReference<String>() {
	};
	boolean hasNoPower = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.test_tv);
		findViewById(R.id.chooseDeviceText);
		ok = (Button) findViewById(R.id.ok);
		cancel = (Button) findViewById(R.id.cancel);
		test = (Button) findViewById(R.id.test);
		tryNext = (Button) findViewById(R.id.trynext);
		yes = (Button) findViewById(R.id.yes);
		textsLayout = (RelativeLayout) findViewById(R.id.wifiLayout);
		textsLayout2 = (RelativeLayout) findViewById(R.id.wifiLayout2);
		textsLayout3 = (RelativeLayout) findViewById(R.id.wifiLayout3);
		buttonsLayout = (LinearLayout) findViewById(R.id.okcancelLayout);
		buttonsLayout2 = (LinearLayout) findViewById(R.id.okcancelLayout2);
		buttonsLayout3 = (LinearLayout) findViewById(R.id.okcancelLayout3);
		parentLayout = (RelativeLayout) findViewById(R.id.parentLayout);
		txtLine4 = (TextView) findViewById(R.id.turnoffTXT34);
		turnoffTXT = (TextView) findViewById(R.id.turnoffTXT);
		turnoffTXT2 = (TextView) findViewById(R.id.turnoffTXT2);
		turnoffTXT22 = (TextView) findViewById(R.id.turnoffTXT22);
		turnoffTXT3 = (TextView) findViewById(R.id.turnoffTXT3);
		help = (ImageView) findViewById(R.id.help);
		codeSending = findViewById(R.id.code_sending);
		findViewById(R.id.testTxt1);

		ok.setOnClickListener(this);
		cancel.setOnClickListener(this);
		test.setOnClickListener(this);
		tryNext.setOnClickListener(this);
		yes.setOnClickListener(this);
		help.setOnClickListener(this);
		// The candidate list arrives as a serialized extra. If it is absent or empty, the activity
		// finishes right after showing the message.
		modelsToTest = (ArrayList<Model>) getIntent().getSerializableExtra(
				"modelData");
		brand = getIntent().getStringExtra("brand");
		type = getIntent().getStringExtra("type");
		chosenModel = (Model) getIntent().getSerializableExtra("chosenModel");
		Logger.d("test device id " + chosenModel.getId());
		// A function extra switches the screen from power testing to that named function and
		// relabels the texts and the TEST button.
		if (getIntent().getStringExtra("function") != null) {
			function = getIntent().getStringExtra("function");
			turnoffTXT.setText(getResources().getString(
					R.string.prepareDeviceForTesting));
			turnoffTXT2.setText(getResources().getString(
					R.string.preparedForChanges));
			turnoffTXT22.setText(R.string.ready_to_test);
			test.setText("Execute " + function.toUpperCase());
		} else
			function = POWER;
		if (modelsToTest == null || modelsToTest.size() == 0) {
			showPopupOkCancel("somehow you ended up here and we don't have codes .. please email us");
			finish();
			return;
		}
		// Moves the chosen model to the front. It is inserted at 0, and its old copy, now shifted
		// one place to the right, is removed at indexChosen + 1. Example: chosen D at index 3 in
		// [A,B,C,D,E] gives [D,A,B,C,E]. Models whose name contains "other" keep the intent's
		// order.
		if (chosenModel != null && !chosenModel.getModel().toLowerCase().contains("other")) {
			int indexChosen = modelsToTest.indexOf(chosenModel);
			// Takes the list's own instance, found through Model.equals, so the field and the list
			// entry are the same object.
			chosenModel = modelsToTest.get(indexChosen);
			modelsToTest.add(0, chosenModel);
			modelsToTest.remove(indexChosen + 1);
		}
		Logger.d("arrived with model " + chosenModel.getModel());
		// The layout is built first so that modelText exists before TRY NEXT rewrites it. The
		// candidates are built before any click can read codesLeft.
		createDeviceLayout();
		generateCodesToTest();
		if (irChannel == null) {
			irChannel = IRFactory.createIRChannel();
		}
	}

	/**
	 * generate the code models from the original model
	 */
	private void generateCodesToTest() {
		Logger.d("models to test to generate code " + modelsToTest.size()
				+ " and id " + modelsToTest.get(0).getId());
		// Each model whose first power code is not the nonexistent marker yields up to four
		// attempts in this order: code 1, code 2, code 1 with repeat count 3, and code 2 with
		// repeat count 3. A model with both codes gives 4 entries, and one with only code 1 gives
		// 2.
		if (function.equals(POWER)) {
			for (Model m : modelsToTest) {
				if (!m.getPower_code_1().trim().equals(Globals.FCT_NONEXISTENT)) {
					Logger.d("CUCUCI ");
					if (!m.getPower_code_1().trim().equals("")) {
						Model newMod = new Model(m);
						newMod.setVersion(1);
						newMod.setId(m.getId());
						allModelsToTest.add(newMod);
					}
					if (!m.getPower_code_2().trim().equals("")) {
						Model newMod = new Model(m);
						// Version 2 copies move the second code into power_code_1, because
						// getCurrentCode reads power_code_1 in power mode.
						newMod.setPower_code_1(newMod.getPower_code_2());
						newMod.setVersion(2);
						newMod.setId(m.getId());
						allModelsToTest.add(newMod);
					}
					if (!m.getPower_code_1().trim().equals("")) {
						Model newMod = new Model(m);
						newMod.setVersion(1);
						newMod.setId(m.getId());
						// The same code again with a repeat count of 3, tried after that model's
						// plain sends.
						newMod.setRepeatCount(3);
						allModelsToTest.add(newMod);
					}
					if (!m.getPower_code_2().trim().equals("")) {
						Model newMod = new Model(m);
						newMod.setPower_code_1(newMod.getPower_code_2());
						newMod.setVersion(2);
						newMod.setId(m.getId());
						newMod.setRepeatCount(3);
						allModelsToTest.add(newMod);
					}
				}
			}
			// Starting the countdown at the list size makes the first entry the current one.
			codesLeft = allModelsToTest.size();
		} else {
			// Applies the same four-attempt expansion to every RemoteFunction whose name matches.
			// Version 2 copies get their second code moved into code1, and the hex flag is copied
			// explicitly onto each copy.
			for (Model m : modelsToTest) {
				for (RemoteFunction remF : m.getOther_codes()) {
					if (remF.getFunction().equals(function)) {
						if (!remF.getCode1().trim().equals("")) {
							RemoteFunction newFct = new RemoteFunction(remF);
							newFct.setVersion(1);
							newFct.setId(m.getId());
							newFct.setHex(remF.isHex());
							allFunctions.add(newFct);
						}
						if (!remF.getCode2().trim().equals("")) {
							RemoteFunction newFct = new RemoteFunction(remF);
							newFct.setVersion(2);
							newFct.setCode1(newFct.getCode2());
							newFct.setId(m.getId());
							newFct.setHex(remF.isHex());
							allFunctions.add(newFct);
						}
						if (!remF.getCode1().trim().equals("")) {
							RemoteFunction newFct = new RemoteFunction(remF);
							newFct.setVersion(1);
							newFct.setId(m.getId());
							newFct.setRepeatCount(3);
							newFct.setHex(remF.isHex());
							allFunctions.add(newFct);
						}
						if (!remF.getCode2().trim().equals("")) {
							RemoteFunction newFct = new RemoteFunction(remF);
							newFct.setVersion(2);
							newFct.setCode1(newFct.getCode2());
							newFct.setId(m.getId());
							newFct.setRepeatCount(3);
							newFct.setHex(remF.isHex());
							allFunctions.add(newFct);
						}
					}
				}
			}
			codesLeft = allFunctions.size();
		}
	}

	@Override
	public void onClick(View v) {
		if (v == help)
			showPopupMessage(getString(R.string.test_devices_help),
					getString(R.string.err_title_info), null);
		// OK moves from step one to step two by removing the first text and button groups and
		// showing the second ones.
		if (v == ok) {
			parentLayout.removeView(textsLayout);
			textsLayout2.setVisibility(View.VISIBLE);
			parentLayout.removeView(buttonsLayout);
			buttonsLayout2.setVisibility(View.VISIBLE);
		}
		// TEST sends the current candidate without moving the countdown and then shows step three,
		// so pressing it again resends the same code.
		if (v == test) {
			sendCode(getCurrentCode());
			loadDidItWork();
		}
		if (v == cancel) {
			finish();
		}
		if (v == tryNext) {
			// generate the model

			codesLeft--;
			// codesLeft is lowered first, which makes the next entry current. The label is updated
			// before the bounds check; at codesLeft 0 the index equals the list size, so
			// getCurrentModel falls back to the chosen model's name.
			modelText.setText(getCurrentModel());
			// Once every candidate is used up, reporting is offered unless the stored setting is
			// exactly "false". An unset value, read as "", counts as enabled.
			if (codesLeft <= 0) {
				tryNext.setText(R.string.no);
				// tell user no remote was found
				String reporting = retrieveStringFromPreff(
						"settings_has_reporting", "");
				boolean hasReporting = true;
				if (reporting.equals("false"))
					hasReporting = false;
				if (hasReporting) {
					// HTC devices get an OK choice that opens the smart-remote popup. On both
					// variants, cancel opens the report popup for this type and brand with the
					// model set to "any".
					if (Utils.isHTC()) {
						showPopupOkCancel(
								getString(R.string.other_htc_email_register),
								getString(R.string.err_title_info),
								new ConfirmDialogInterface() {

									@Override
									public boolean ok() {
										ApplicationContext.createPopupSmartRemote(TestDevice.this);
										return false;
									}

									@Override
									public boolean cancel() {
										createPopupReport(type, brand, "any",
												new HashMap<String, List<String>>());
										return false;
									}
								}, false, getString(R.string.other_htc_register), getString(R.string.other_htc_email));

					} else
						showPopupOkCancel(
								getResources()
										.getString(
												R.string.other_samsung_email_register),
								getString(R.string.err_title_info),
								new ConfirmDialogInterface() {

									@Override
									public boolean ok() {
										return false;
									}

									@Override
									public boolean cancel() {
										createPopupReport(type, brand, "any",
												new HashMap<String, List<String>>());
										return false;
									}
								}, false, getString(R.string.other_samsung_cancel), getString(R.string.other_htc_report));
				} else {
					showPopupMessage(getString(R.string.other_no_report),
							getString(R.string.err_title_info), null);
				}
			} else {
				// Sends the new current candidate and shows how many remain after it; when that
				// number is 0, the button reads NO.
				sendCode(getCurrentCode());
				if (codesLeft - 1 == 0)
					tryNext.setText(R.string.no);
				txtLine4.setText(" (" + (codesLeft - 1) + " "
						+ getString(R.string.x_codes_remaining) + ")");
			}
		}
		if (v == yes) {
			if (function.equals(POWER) && codesLeft - 1 == allModelsToTest.size()) {
				showPopupMessage(getString(R.string.click_test), getString(R.string.err_title_warning), null);
			} else if (!function.equals(POWER) && codesLeft - 1 == allFunctions.size()) {
				showPopupMessage(getString(R.string.click_test), getString(R.string.err_title_warning), null);
			} else {
				// YES downloads and stores the remote for the entry at size minus codesLeft, which
				// is the candidate that was last sent.
				showLoading();
				retrieveAndSaveRemote();
			}
		}
	}

	/**
	 * Switches to step three and adapts its texts to the tested function. String.replace changes
	 * nothing once the phrase is gone, so later calls leave the texts as they were after the first
	 * call.
	 */
	private void loadDidItWork() {
		parentLayout.removeView(textsLayout2);
		parentLayout.removeView(buttonsLayout2);
		textsLayout3.setVisibility(View.VISIBLE);
		buttonsLayout3.setVisibility(View.VISIBLE);

		turnoffTXT2.setText(turnoffTXT2.getText().toString()
				.replace("turn ON", getString(R.string.execute)));
		turnoffTXT3.setText(turnoffTXT3.getText()
				.toString()
				.replace("your device",
						function + " of "));

		// Shows the count after the current candidate: with 8 candidates and codesLeft at 8, it
		// reads 7.
		txtLine4.setText(" (" + (codesLeft - 1) + " "
				+ getString(R.string.x_codes_remaining) + ")");
		if (codesLeft - 1 == 0)
			tryNext.setText(R.string.no);
	}

	/**
	 * An empty code, such as the one getCurrentCode returns for a marker candidate or an exhausted
	 * list, sends nothing and shows no indicator.
	 */
	private void sendCode(final String codes) {
		if (!codes.equals("")) {
			// The send happens when the 200 ms fade-in of the sending indicator ends. A 200 ms
			// fade-out follows, and it hides the indicator again.
			AlphaAnimation alpha = new AlphaAnimation(0.0f, 1.0f);
			alpha.setDuration(200);
			alpha.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationEnd(Animation arg0) {
					try {
						// The code string is captured at call time, but the repeat count and hex
						// flag are read here, from whichever entry is current when the fade-in
						// ends.
						Logger.d("send code current repeat count "
								+ getCurrentRepeatCount() + " and  model "
								+ chosenModel.getModel());
						// Codes longer than 2500 characters are cut to their first 2500 before
						// they are transmitted.
						int maxLen = 2500;
						String code = codes;
						if (code.length() > maxLen) {
							code = code.substring(0, maxLen);
						}
						irChannel
								.sendIRCode(code, getCurrentRepeatCount(), getCurrentHex());
					} catch (InfraredException e) {
						// Infrared failures are passed to handleIraException, and the fade-out
						// still runs afterwards.
						e.printStackTrace();
						handleIraException(e);
					}
					AlphaAnimation alpha = new AlphaAnimation(1.0f, 0.0f);
					alpha.setDuration(200);
					alpha.setAnimationListener(new Animation.AnimationListener() {

						@Override
						public void onAnimationStart(Animation animation) {
						}

						@Override
						public void onAnimationRepeat(Animation animation) {
						}

						@Override
						public void onAnimationEnd(Animation animation) {
							codeSending.setVisibility(View.GONE);
						}
					});
					codeSending.startAnimation(alpha);
				}

				@Override
				public void onAnimationRepeat(Animation arg0) {
				}

				@Override
				public void onAnimationStart(Animation arg0) {
					codeSending.setVisibility(View.VISIBLE);
				}
			});
			codeSending.startAnimation(alpha);
		}
	}

	/**
	 * Returns the current candidate's id. When the index is out of range, as it is once codesLeft
	 * reaches 0 or below, the first candidate's id is used instead.
	 */
	private String getCurrentId() {
		String id = "";
		if (function.equals(POWER)) {
			try {
				id = allModelsToTest.get(allModelsToTest.size() - codesLeft)
						.getId();
			} catch (Exception e) {
				id = allModelsToTest.get(0).getId();
			}
		} else {
			try {
				id = allFunctions.get(allFunctions.size() - codesLeft).getId();
			} catch (Exception e) {
				id = allFunctions.get(0).getId();
			}
		}
		return id;
	}

	/**
	 * Returns the current candidate's version, or 1 when the index is out of range.
	 */
	private int getCurrentVersion() {
		int version = 1;
		if (function.equals(POWER)) {
			try {
				version = allModelsToTest.get(
						allModelsToTest.size() - codesLeft).getVersion();
			} catch (Exception e) {
				;
			}
		} else {
			try {
				version = allFunctions.get(allFunctions.size() - codesLeft)
						.getVersion();
			} catch (Exception e) {
				;
			}
		}
		return version;
	}

	/**
	 * In power mode this returns the current candidate's model name in upper case. Function mode
	 * shows the chosen model, and any failure falls back to the chosen model as well.
	 */
	private String getCurrentModel() {
		String crrModel = "";
		try {
			if (function.equals(POWER))
				crrModel = allModelsToTest
						.get(allModelsToTest.size() - codesLeft).getModel()
						.toUpperCase();
			else
				crrModel = chosenModel.getModel().toUpperCase();
		} catch (Exception e) {
			crrModel = chosenModel.getModel().toUpperCase();
		}
		return crrModel;
	}

	/**
	 * Returns the current candidate's repeat count, or 1 when the index is out of range.
	 */
	private int getCurrentRepeatCount() {
		int count = 1;
		try {
			if (function.equals(POWER))
				count = allModelsToTest
						.get(allModelsToTest.size() - codesLeft)
						.getRepeatCount();
			else
				count = allFunctions.get(allFunctions.size() - codesLeft)
						.getRepeatCount();
		} catch (Exception e) {
			;
		}
		return count;
	}

	/**
	 * Returns the current candidate's hex flag, or true when the index is out of range.
	 */
	private boolean getCurrentHex() {
		boolean hex = true;
		try {
			if (function.equals(POWER))
				hex = allModelsToTest.get(allModelsToTest.size() - codesLeft)
						.isHex();
			else
				hex = allFunctions.get(allFunctions.size() - codesLeft).isHex();
		} catch (Exception e) {
			;
		}
		return hex;
	}

	/**
	 * Returns the code to transmit for the current candidate, or "" when there is nothing to send.
	 */
	private String getCurrentCode() {
		String code = "";
		int total = 0;
		if (function.equals(POWER))
			total = allModelsToTest.size();
		else
			total = allFunctions.size();
		int curr = total - codesLeft;
		// When the list is exhausted, the else branch hands over to the TRY NEXT handler, which
		// lowers codesLeft once more and shows the no-match dialogs. That handler sends nothing
		// when codesLeft is 0 or below, so the call never loops back here.
		if (codesLeft > 0) {
			Logger.d("codes left " + codesLeft + " FUNCTION " + function);
			if (function.equals(POWER)) {
				// A marker candidate is warned about and returns "", so nothing is sent for it. The
				// next TRY NEXT moves on to the candidate after it.
				if (allModelsToTest.get(curr).getPower_code_1().trim()
						.equals(Globals.FCT_NONEXISTENT)) {
					showPopupOkCancel(
							getResources().getString(
									R.string.test_device_no_power,
									allModelsToTest.get(curr).getModel()),
							getString(R.string.err_title_warning),
							null, false);
				} else
					code = allModelsToTest.get(curr).getPower_code_1();
			} else
				code = allFunctions.get(curr).getCode1();
		} else
			onClick(tryNext);
		return code;
	}

	/**
	 * Fills the type, brand and model header from the intent values. modelText is kept in a field
	 * because TRY NEXT rewrites it.
	 */
	private void createDeviceLayout() {
		TextView typeText = (TextView) findViewById(R.id.type);
		TextView brandText = (TextView) findViewById(R.id.brand);
		modelText = (TextView) findViewById(R.id.model);
		typeText.setText(type.toUpperCase());
		brandText.setText(brand.toUpperCase());
		modelText.setText(chosenModel.getModel().toUpperCase());
	}

	/**
	 * Asks the codes endpoint for the remote of the current candidate, identified by its id,
	 * version and repeat count.
	 */
	private void retrieveAndSaveRemote() {
		Logger.d("retrieve and save remote " + getCurrentId() + " "
				+ getCurrentVersion() + " repeat count" + getCurrentRepeatCount());
		showLoading();
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("id", getCurrentId());
		params.put("version", getCurrentVersion() + "");
		params.put("repeatCount", getCurrentRepeatCount() + "");
		ApiConnect.retrieveData(Globals.CODES, params, new ApiCallback<String>() {

			@Override
			public void onError(GeneralException ex) {
				Logger.d("error " + ex.getClass());
				dismissLoading();
				showPopupMessage(
						ErrorUtils.retrieveMessageFromErr(ex),
						getString(R.string.err_title_err),
						null);

			}

			@Override
			public void onSuccess(String entity) {
				try {
					// The response body is written unchanged to <id>.json in the app-private
					// folder, replacing any earlier file for that id.
					File mydir = getDir(Globals.FAIRY_FOLDER, MODE_PRIVATE); // Creating an internal dir
					File fileWithinMyDir = new File(mydir, getCurrentId()
							+ ".json"); // Getting a file within the dir

					Analytics
							.get(TestDevice.this)
							.sendAppEvent("saved_remote", getCurrentId());
					if (fileWithinMyDir.exists())
						fileWithinMyDir.delete();
					FileOutputStream fos = new FileOutputStream(fileWithinMyDir);
					try {
						fos.write(entity.getBytes());
					} finally {
						fos.close();
					}
					Logger.d("saved remote " + getCurrentId());
				} catch (Exception e1) {
					// A storage failure shows a message and stops here: nothing is registered,
					// counted or opened.
					dismissLoading();
					showPopupMessage(
							getString(R.string.err_internalStorage)
									,
							getString(R.string.err_title_err),
							null);
					return;
				}

				// Device registration runs on a background thread, which keeps the network call
				// off the UI thread. Its failures are only printed, and a failed package lookup
				// just leaves the version field out.
				new Thread() {
					public void run() {
						HashMap<String, String> params = new HashMap<String, String>();
						params.put("device",
								getCurrentId());
						params.put("email",
								ApplicationContext.getEmail(TestDevice.this));
						params.put("repeat",
								getCurrentRepeatCount() + "");
						try {
							int versionCode = TestDevice.this.getPackageManager()
									.getPackageInfo(getPackageName(), 0).versionCode;
							params.put("version", versionCode + "");

						} catch (Exception e) {
						}
						try {
							HttpConnectionUtils.doPost(params,
									Globals.ADD_DEVICE);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}.start();
				// Opens the saved remote in testing mode and waits for its verdict in
				// onActivityResult. The stored remote count then goes up by one, and this id
				// becomes the last used remote.
				Intent remote = new Intent(TestDevice.this,
						RemoteActivity.class);
				remote.putExtra("id", getCurrentId());
				remote.putExtra("version", getCurrentVersion());
				remote.putExtra("testing", true);
				startActivityForResult(remote, REQUEST_TESTDEVICE);
				// add number of remotes and last opened remote
				putIntToPreff(Globals.FAIRY_NO_REMOTES,
						retrieveIntFromPreff(Globals.FAIRY_NO_REMOTES) + 1);
				putStringToPreff(Globals.FAIRY_PREFF_LASTUSED, getCurrentId());
				dismissLoading();
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A success result ends the test screen. A fail result resets the button, which may read
		// NO, back to TRY NEXT. Any other result leaves the screen unchanged.
		if (requestCode == REQUEST_TESTDEVICE) {
			if (resultCode == RESULT_TESTDEVICE_SUCCESS) {
				finish();
			} else if (resultCode == RESULT_TESTDEVICE_FAIL) {
				tryNext.setText(R.string.try_next);
			}
		}
	}

}
