/*
 * Walks the user through picking a device in three steps (type, then brand, then model), using
 * three list views on one screen and showing one at a time. A first request fills dataStore, a map
 * from each type to its brands. Choosing a brand sends a second request for that type and brand's
 * models. chosenTypeBrand records which list is showing, and it drives both the help popup and the
 * back button. Tapping a model, or receiving exactly one, opens TestDevice when the model is
 * flagged as a TV remote and ChooseFunction otherwise, passing type, brand, model name and the
 * full model list as extras.
 */
package com.cynolio;

import android.animation.LayoutTransition;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cynolio.controller.ApiConnect;
import com.cynolio.controller.ErrorUtils;
import com.cynolio.controller.Utils;
import com.cynolio.model.ApiCallback;
import com.cynolio.model.ConfirmDialogInterface;
import com.cynolio.model.DeviceAdapter;
import com.cynolio.model.GeneralException;
import com.cynolio.model.Globals;
import com.cynolio.model.Model;
import com.cynolio2.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.codehaus.jackson.type.TypeReference;

public class ChooseDevice extends BaseActivity {

	ListView chooseDeviceType;
	ListView chooseDeviceBrand;
	ListView chooseDeviceModel;

	List<String> devicesTypes = new ArrayList<String>();
	List<String> devicesBrands = new ArrayList<String>();
	/**
	 * Filled by retrieveData: keys are device types and values are the brand names listed for that
	 * type. The whole map is also passed to the missing-device report popup.
	 */
	HashMap<String, List<String>> dataStore = new HashMap<String, List<String>>();
	/**
	 * The anonymous subclass keeps the full generic type at runtime, so Jackson can build a map of
	 * string lists rather than raw collections.
	 */
	TypeReference<HashMap<String, List<String>>> typeRef = new TypeReference<HashMap<String, List<String>>>() {
	};

	DeviceAdapter adapter;
	ImageView help;
	ViewGroup listGroup;
	View reportContainer;

	TypeReference<ArrayList<Model>> typeRefModels = new TypeReference<ArrayList<Model>>() {
	};
	/**
	 * Models returned for the current type and brand. In the model list, row n maps to
	 * modelsData[n - 2] because two header rows sit above them.
	 */
	ArrayList<Model> modelsData = new ArrayList<Model>();
	List<String> models = new ArrayList<String>();

	String chosenType;
	String chosenBrand;
	String chosenModel;
	TextView chooseDeviceText;
	/**
	 * These three values mark the visible step, and they are also handed to DeviceAdapter as its
	 * list mode.
	 */
	int TYPE = 0;
	int BRAND = 1;
	int MODEL = 2;

	/**
	 * -1 until onCreate sets it to TYPE; afterwards it holds TYPE, BRAND or MODEL for the list on
	 * screen.
	 */
	int chosenTypeBrand = -1;
	boolean showOtherModel = true;
	boolean hasNoPowerModel = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.choose_device);
		help = (ImageView) findViewById(R.id.help);
		chooseDeviceType = (ListView) findViewById(R.id.listViewType);
		chooseDeviceBrand = (ListView) findViewById(R.id.listViewBrand);
		chooseDeviceModel = (ListView) findViewById(R.id.listViewModel);
		chooseDeviceText = (TextView) findViewById(R.id.chooseDeviceText);
		chooseDeviceText.setTypeface(tf_bold);
		reportContainer = findViewById(R.id.reportMissingDeviceContainer);
		// Hidden at start; nothing in this class makes it visible again.
		reportContainer.setVisibility(View.GONE);
		showLoading();
		// The request is asynchronous: the type list appears only when the brands request
		// succeeds, and the loading indicator stays until either callback runs.
		retrieveData();
		chosenTypeBrand = TYPE;
		Logger.d("is hard acc ? " + chooseDeviceBrand.isHardwareAccelerated());
		chooseDeviceType.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// Switches to the brand step. The brand rows are the list stored under the tapped
				// type, in the order the server gave them.
				chosenTypeBrand = BRAND;
				chosenType = devicesTypes.get(arg2);
				devicesBrands = dataStore.get(devicesTypes.get(arg2));
				Logger.d("for type selected " + devicesTypes.get(arg2)
						+ " we have " + devicesBrands.size() + " brands");
				chooseDeviceType.setVisibility(View.GONE);
				chooseDeviceBrand.setVisibility(View.VISIBLE);
				setBrandsAdapter();
				// A case-insensitive substring match, so any type whose name includes climate also
				// gets an information popup after the brand list is shown.
				if (chosenType.toLowerCase().contains("climate")) {
					showPopupMessage(
							getString(R.string.climate_control_info),
							getString(R.string.information), null);
				}
			}
		});

		chooseDeviceBrand.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// Row 0 and the row at devicesBrands.size() - 1 never fetch models; these are
				// where setBrandsAdapter puts the type header and OTHER. Every row between them
				// sets the brand and loads its models. For a size of 5, rows 1 to 3 fetch.
				if (arg2 != 0 && arg2 != devicesBrands.size() - 1) {
					chosenBrand = devicesBrands.get(arg2);
					retrieveModelsData();
				}
				if (arg2 == devicesBrands.size() - 1) {
					// Reporting counts as enabled unless the stored value is exactly false, so a
					// missing setting (the empty default) keeps it on.
					String has_reporting = retrieveStringFromPreff("settings_has_reporting", "");
					boolean hasReport = has_reporting.equals("false") ? false : true;

					if (hasReport) {
						// In both branches ok and cancel return false, and cancel opens the
						// missing-device report for the chosen type with the brand "any".
						if (Utils.isHTC()) {
							showPopupOkCancel(
									getString(R.string.other_htc_email_register),
									getString(R.string.err_title_info),
									new ConfirmDialogInterface() {

										@Override
										public boolean ok() {
											// On HTC devices the confirm button opens the smart
											// remote popup instead of the report.
											ApplicationContext
													.createPopupSmartRemote(ChooseDevice.this);
											return false;
										}

										@Override
										public boolean cancel() {
											createPopupReport(chosenType, "any", "", dataStore);
											return false;
										}
									}, false, getString(R.string.other_htc_register), getString(R.string.other_htc_email));
						} else {
							showPopupOkCancel(
									getResources()
											.getString(
													R.string.other_samsung_email_register2),
									getString(R.string.err_title_info),
									new ConfirmDialogInterface() {

										@Override
										public boolean ok() {
											return false;
										}

										@Override
										public boolean cancel() {
											createPopupReport(chosenType, "any", "", dataStore);
											return false;
										}
									}, false, getString(R.string.other_samsung_cancel),
									getString(R.string.other_htc_report));
						}
					} else {
						showPopupMessage(
								getString(R.string.other_no_report),
								getString(R.string.err_title_info), null);
					}
					return;
				}
			}
		});

		chooseDeviceModel.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				Logger.d("model clicked " + arg2);
				// chosenModel is read before the header check, so tapping a header row also sets
				// it.
				chosenModel = models.get(arg2);
				boolean test = false;
				// the first two rows are the type and brand headers
				if (arg2 == 0 || arg2 == 1 || test) {
					// A header row opens TestDevice only when its text contains other, ignoring
					// case. It passes a new Model that carries just the name.
					if (adapter.getItem(arg2).toString().toLowerCase()
							.contains("other")) {
						Intent testtv = new Intent(ChooseDevice.this,
								TestDevice.class);
						testtv.putExtra("type", chosenType);
						testtv.putExtra("model", chosenModel);
						testtv.putExtra("brand", chosenBrand);
						testtv.putExtra("modelData", modelsData);
						Model m = new Model();
						m.setModel(chosenModel);
						testtv.putExtra("chosenModel", m);
						startActivity(testtv);
					}
				} else {

					// Model rows are offset by the two headers, so tapping row 3 reads
					// modelsData[1]. TV-remote models go to TestDevice; all others go to
					// ChooseFunction with the full Model.
					if (modelsData.get(arg2 - 2).isTv_remote()) {
						Intent testtv = new Intent(ChooseDevice.this,
								TestDevice.class);
						testtv.putExtra("type", chosenType);
						testtv.putExtra("model", chosenModel);
						testtv.putExtra("brand", chosenBrand);
						testtv.putExtra("modelData", modelsData);
						Model m = new Model();
						m.setModel(chosenModel);
						testtv.putExtra("chosenModel", m);
						startActivity(testtv);
					} else {
						Intent testtv = new Intent(ChooseDevice.this,
								ChooseFunction.class);
						testtv.putExtra("type", chosenType);
						testtv.putExtra("model", chosenModel);
						testtv.putExtra("brand", chosenBrand);
						testtv.putExtra("modelData", modelsData);
						testtv.putExtra("chosenModel", modelsData.get(arg2 - 2));
						startActivity(testtv);
					}
				}
			}
		});
		
		// Animates children of layoutList as they appear, so switching which list is visible
		// animates the newly shown one.
		LayoutTransition l = new LayoutTransition();
		l.enableTransitionType(LayoutTransition.APPEARING);

		listGroup = (ViewGroup) findViewById(R.id.layoutList);
		listGroup.setLayoutTransition(l);
		help.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The help text follows the current step. The brand help is formatted with the
				// chosen type, and the model help with brand plus type.
				if (chosenTypeBrand == BRAND) {
					showPopupMessage(
							getString(R.string.choose_brand_help, chosenType),
							getString(R.string.err_title_info), null);
				} else if (chosenTypeBrand == MODEL) {
					showPopupMessage(
							getString(R.string.choose_model_help, chosenBrand
									+ " " + chosenType),
							getString(R.string.err_title_info), null);
				} else {
					showPopupMessage(
							getString(R.string.choose_devices_help),
							getString(R.string.err_title_info), null);
				}
			}
		});

	}

	private void setModelsAdapter() {
		// Rebuilds the model rows from scratch on each call. Any model not flagged as a TV remote
		// sets showOtherModel to false and hasNoPowerModel to true; nothing in this class resets
		// them.
		models.clear();
		if (modelsData.size() > 0) {
			for (Model m : modelsData) {
				if (!m.isTv_remote()) {
					showOtherModel = false;
					Logger.d("model no power " + m.getModel());
					hasNoPowerModel = true;
				}
				models.add(m.getModel());
			}
			adapter = new DeviceAdapter(this, models, MODEL);

			// Inserting the brand and then the type at index 0 leaves the type in row 0 and the
			// brand in row 1, which is the layout the model click handler expects.
			adapter.insert(chosenBrand, 0);
			adapter.insert(chosenType, 0);
			chooseDeviceModel.setAdapter(adapter);
			adapter.notifyDataSetChanged();
		} else {
			showContactUsPopup(getResources().getString(R.string.no_selection));
		}
	}

	private void setBrandsAdapter() {
		if (devicesBrands.size() > 0) {
			adapter = new DeviceAdapter(this, devicesBrands, BRAND);
			// The type header and the trailing OTHER row are added together, and only when the
			// first brand entry does not already contain the type name.
			if (!adapter.getItem(0).contains(chosenType)) {
				adapter.insert(chosenType, 0);
				adapter.insert("OTHER", adapter.getCount());
			}
			chooseDeviceBrand.setAdapter(adapter);
			adapter.notifyDataSetChanged();
		} else {
			showContactUsPopup(getResources().getString(R.string.no_selection));
		}
	}

	private void setTypeAdapter() {

		Logger.d("success size " + dataStore.size());
		// Types come from a HashMap key set, which has no defined order, so they are sorted into
		// natural string order before display.
		Collections.sort(devicesTypes);
		if (devicesTypes.size() > 0) {
			adapter = new DeviceAdapter(this, devicesTypes, TYPE);

			chooseDeviceType.setAdapter(adapter);
			adapter.notifyDataSetChanged();
		} else {
			showContactUsPopup(getResources().getString(R.string.no_selection));
		}
	}

	private void retrieveData() {
		showLoading();

		// Requests Globals.BRANDS with no parameters. On failure the mapped error message is shown
		// and the type list stays empty.
		ApiConnect.retrieveAndParse(Globals.BRANDS, null, typeRef,
				new ApiCallback<HashMap<String, List<String>>>() {

					@Override
					public void onError(GeneralException ex) {
						Logger.d("error " + GeneralException.getExceptionType());

						showPopupMessage(
								ErrorUtils.retrieveMessageFromErr(ex),
								getString(R.string.err_title_err),null);
						dismissLoading();
					}

					@Override
					public void onSuccess(HashMap<String, List<String>> entity) {
						dataStore = entity;
						// Keys are appended rather than replaced, so devicesTypes holds each type
						// once only if this succeeds once per activity.
						devicesTypes.addAll(dataStore.keySet());
						setTypeAdapter();
						dismissLoading();
					}

				});

	}

	private void retrieveModelsData() {

		// The models request is keyed by both the current type and the current brand.
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("type", chosenType);
		params.put("brand", chosenBrand);

		showLoading();
		ApiConnect.retrieveAndParse(Globals.MODELS, params, typeRefModels,
				new ApiCallback<ArrayList<Model>>() {

					@Override
					public void onError(GeneralException ex) {
						Logger.d("error " + GeneralException.getExceptionType());

						showPopupMessage(
								ErrorUtils.retrieveMessageFromErr(ex),
								getString(R.string.err_title_err),null);
						dismissLoading();
					}

					@Override
					public void onSuccess(ArrayList<Model> entity) {
						Logger.d("retrieved models " + entity.size());
						modelsData = entity;
						// The screen changes only after the response arrives; an error leaves the
						// brand list showing.
						setModelsdata();
						dismissLoading();
					}
				});
	}

	private void setModelsdata() {
		// More than one model shows the model list. Exactly one skips the list and opens the next
		// screen directly. An empty result changes nothing, so the brand list stays.
		if (modelsData.size() > 1) {
			chooseDeviceType.setVisibility(View.GONE);
			chooseDeviceBrand.setVisibility(View.GONE);
			chooseDeviceModel.setVisibility(View.VISIBLE);
			chosenTypeBrand = MODEL;
			setModelsAdapter();
		} else if (modelsData.size() > 0) {
			Model m = modelsData.get(0);
			if (m != null) {
				chosenModel = m.getModel();
				// Uses the same TV-remote split as a model tap, and passes the single Model itself
				// as chosenModel.
				if (m.isTv_remote()) {
					Intent testtv = new Intent(ChooseDevice.this,
							TestDevice.class);
					testtv.putExtra("type", chosenType);
					testtv.putExtra("model", chosenModel);
					testtv.putExtra("brand", chosenBrand);
					testtv.putExtra("modelData", modelsData);
					testtv.putExtra("chosenModel", modelsData.get(0));
					startActivity(testtv);
				} else {
					Intent testtv = new Intent(ChooseDevice.this,
							ChooseFunction.class);
					testtv.putExtra("type", chosenType);
					testtv.putExtra("model", chosenModel);
					testtv.putExtra("brand", chosenBrand);
					testtv.putExtra("modelData", modelsData);
					testtv.putExtra("chosenModel", modelsData.get(0));
					startActivity(testtv);
				}
			}
		}

	}

	@Override
	public void onBackPressed() {
		// Back steps from model to brand and from brand to type, and leaves the activity only from
		// the type list. The brand list keeps its rows, so returning from models needs no new
		// request.
		if (chosenTypeBrand == BRAND) {
			chooseDeviceType.setVisibility(View.VISIBLE);
			chooseDeviceBrand.setVisibility(View.GONE);
			chosenTypeBrand = TYPE;
		} else if (chosenTypeBrand == MODEL) {
			chooseDeviceModel.setVisibility(View.GONE);
			chooseDeviceBrand.setVisibility(View.VISIBLE);
			chooseDeviceType.setVisibility(View.GONE);
			chosenTypeBrand = BRAND;
		} else {
			super.onBackPressed();
		}
	}

}
