/*
 * Serves as the common parent for the app's activities, giving them shared popups, a loading
 * spinner, preference helpers, font handling and a missing-device report form. Popups are built
 * from layouts and use two app fonts that are loaded once into static fields. The message and
 * OK/Cancel popups are posted through the handler h, so worker threads can raise them. The report
 * form checks the typed brand against a type-to-brands map, then either redirects the user or
 * posts the report from a background thread, with showLoading and dismissLoading around the
 * request. The preference helpers all use one private preferences file, and the start and stop
 * lifecycle hooks report to the analytics tracker.
 */
package com.cynolio;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.cynolio.chatheads.TaskerService;
import com.cynolio.controller.ErrorUtils;
import com.cynolio.controller.HttpConnectionUtils;
import com.cynolio.controller.Utils;
import com.cynolio.model.ConfirmDialogInterface;
import com.cynolio.model.ConfirmPopupInterface;
import com.cynolio.model.GeneralException;
import com.cynolio.model.Globals;
import com.cynolio.model.InfraredException;
import com.cynolio.model.RemoteObj;
import com.cynolio2.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class BaseActivity extends Activity {
	/**
	 * Set only when the loading dialog is first built, and reused by every later showLoading call.
	 */
	private View gearBig, gearSmall;

	/**
	 * Loaded once per process in the static block from the app's assets. That block needs
	 * ApplicationContext.getAppContext() to be ready before this class is first used; findViewById
	 * and the popups apply these fonts.
	 */
	public static Typeface tf_bold, tf;
	static {
		if (tf_bold == null)
			tf_bold = Typeface.createFromAsset(ApplicationContext.getAppContext().getAssets(), "font_bold.ttf");
		if (tf == null)
			tf = Typeface.createFromAsset(ApplicationContext.getAppContext().getAssets(), "font_regular.ttf");
	}
	/**
	 * Loading dialog, built lazily by showLoading and kept for reuse; dismissLoading does nothing
	 * until it exists.
	 */
	Dialog pd;
	/**
	 * Created on first popup use and shared by later popups.
	 */
	public LayoutInflater inflater = null;
	/**
	 * Bound to the thread that constructs the activity, normally the main thread, so runnables
	 * posted to it can touch views.
	 */
	public Handler h = new Handler();

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Volume key presses are forwarded to TaskerService and then passed on to super, so normal
		// volume handling and the return value still come from the platform.
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
			TaskerService.notifyVolumeDown(this);
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP)
			TaskerService.notifyVolumeUp(this);
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Builds and shows a one-button info popup on h's thread, so it can be called from worker
	 * threads. ErrorUtils picks the icon from the title, and with a null callback OK just closes
	 * the popup.
	 */
	public void showPopupMessage(final String message, final String title, final ConfirmPopupInterface callback) {
		h.post(new Runnable() {

			public void run() {
				if (inflater == null)
					inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
				View infoPopupLayout = inflater.inflate(R.layout.popup_info_layout, null);
				ImageView icon = (ImageView) infoPopupLayout.findViewById(R.id.icon);
				icon.setImageDrawable(ErrorUtils.retrievePopupIconByTitle(title));
				TextView messageTxt = (TextView) infoPopupLayout.findViewById(R.id.message);
				messageTxt.setText(message);
				messageTxt.setTypeface(tf);
				TextView titleTv = (TextView) infoPopupLayout.findViewById(R.id.title);
				titleTv.setText(title);

				titleTv.setTypeface(tf_bold);
				final Dialog dialog = new Dialog(BaseActivity.this, android.R.style.Theme_Translucent_NoTitleBar);
				dialog.setContentView(infoPopupLayout);
				dialog.show();

				TextView ok = (TextView) infoPopupLayout.findViewById(R.id.ok);
				ok.setTypeface(tf_bold);
				ok.setOnClickListener(new OnClickListener() {

					public void onClick(View arg0) {
						if (callback != null) {
							callback.ok();
						}
						dialog.dismiss();
					}
				});

				// Only the custom help text gets the show-again row, and only while the stored
				// flag is exactly "true"; a missing key reads as "" and keeps the row hidden.
				if (message.equals(getString(R.string.custom_help))) {

					if (retrieveStringFromPreff(Globals.FAIRY_PREFF_CUSTOM_SHOWAGAIN).equals("true")) {
						LinearLayout check = (LinearLayout) infoPopupLayout.findViewById(R.id.again);
						check.setVisibility(View.VISIBLE);

						CheckBox checkBox = (CheckBox) check.findViewById(R.id.check);

						checkBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {

							@Override
							public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
								// Ticking the box stores "false", so the row stays hidden the next
								// time this help is shown; unticking it within the same popup
								// stores "true" again.
								if (buttonView.isChecked()) {
									putStringToPreff(Globals.FAIRY_PREFF_CUSTOM_SHOWAGAIN, "false");
								} else {
									putStringToPreff(Globals.FAIRY_PREFF_CUSTOM_SHOWAGAIN, "true");
								}

							}
						});
					}
				}
			}

		});
	}

	/**
	 * Builds and shows the dialog directly instead of posting to h, so callers must be on the UI
	 * thread.
	 */
	public void showLoading() {
		if (pd == null) {
			if (inflater == null)
				inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			View root = inflater.inflate(R.layout.popup_loading_layout, null);
			gearSmall = root.findViewById(R.id.gearSmall);
			gearBig = root.findViewById(R.id.gearBig);
			pd = new Dialog(BaseActivity.this, android.R.style.Theme_Translucent_NoTitleBar);
			pd.setContentView(root);
		}
		// The animations start only when the dialog goes from hidden to showing, so repeated calls
		// while it is up do not restart the gears.
		if (!pd.isShowing()) {
			Logger.d("show loading");
			pd.show();
			// RotateAnimation takes its pivot in pixels, so the dp offsets are scaled by density;
			// at density 2 the small gear turns about (60, 60) px and the big one about (100, 100)
			// px.
			float dpi = getResources().getDisplayMetrics().density;
			// The small gear turns clockwise once every 1200 ms, forever.
			RotateAnimation animSmall = new RotateAnimation(0f, 360f, 30f * dpi, 30f * dpi);
			animSmall.setInterpolator(new LinearInterpolator());
			animSmall.setDuration(1200);
			animSmall.setRepeatCount(Animation.INFINITE);
			gearSmall.startAnimation(animSmall);

			// The big gear turns the other way, once every 2000 ms, forever.
			RotateAnimation animBig = new RotateAnimation(360f, 0f, 50f * dpi, 50f * dpi);
			animBig.setInterpolator(new LinearInterpolator());
			animBig.setDuration(2000);
			animBig.setRepeatCount(Animation.INFINITE);
			gearBig.startAnimation(animBig);
		}
	}

	public void dismissLoading() {
		if (pd != null) {
			pd.dismiss();
		}
	}

	/**
	 * Shorthand that uses the standard OK and Cancel labels.
	 */
	public void showPopupOkCancel(String message, String title, ConfirmDialogInterface callback, boolean email) {
		showPopupOkCancel(message, title, callback, email, getString(R.string.ok), getString(R.string.cancel));
	}

	/**
	 * Posts to h, so callers on any thread get a two-button popup. The callback's boolean results
	 * are ignored, and either button closes the dialog after calling it.
	 */
	public void showPopupOkCancel(final String message, final String title, final ConfirmDialogInterface callback, final boolean email, final String okTXT, final String cancelTXT) {
		Logger.d(message);
		h.post(new Runnable() {

			public void run() {
				if (inflater == null)
					inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
				View infoPopupLayout = inflater.inflate(R.layout.popup_ok_cancel, null);
				ImageView icon = (ImageView) infoPopupLayout.findViewById(R.id.icon);
				icon.setImageDrawable(ErrorUtils
						.retrievePopupIconByTitle(getString(R.string.err_title_info)));
				TextView messageTxt = (TextView) infoPopupLayout.findViewById(R.id.message);
				messageTxt.setText(message);
				messageTxt.setTypeface(tf);
				TextView titleTv = (TextView) infoPopupLayout.findViewById(R.id.title);
				titleTv.setText(title);
				titleTv.setTypeface(tf_bold);
				final Dialog dialog = new Dialog(BaseActivity.this, android.R.style.Theme_Translucent_NoTitleBar);
				dialog.setContentView(infoPopupLayout);
				// An exception from show() is swallowed, and the buttons below are still wired up.
				try {
					dialog.show();
				} catch (Exception e) {
				}

				TextView ok = (TextView) infoPopupLayout.findViewById(R.id.ok);
				ok.setText(okTXT);
				// The email flag overrides okTXT with the email label; showContactUsPopup relies
				// on this.
				if (email) {
					ok.setText(R.string.email);
				}
				ok.setTypeface(tf_bold);
				ok.setOnClickListener(new OnClickListener() {

					public void onClick(View arg0) {
						if (callback != null) {
							callback.ok();
						}
						dialog.dismiss();
					}
				});

				TextView cancel = (TextView) infoPopupLayout.findViewById(R.id.cancel);
				cancel.setTypeface(tf_bold);
				cancel.setText(cancelTXT);
				cancel.setOnClickListener(new OnClickListener() {

					public void onClick(View arg0) {
						if (callback != null) {
							callback.cancel();
						}
						dialog.dismiss();
					}
				});
			}
		});
	}

	/**
	 * Only logs the message; no popup is shown.
	 */
	public void showPopupOkCancel(String message) {
		Logger.d("ERR ERR ERR ERR ERR" + message);
		return;
	}

	/**
	 * Shows the message with an EMAIL button that opens a mail to the support address.
	 */
	public void showContactUsPopup(final String message) {
		showPopupOkCancel(message, getString(R.string.err_title_info), new ConfirmDialogInterface() {

			public boolean ok() {
				// Opens a mail composer through a mailto URI, with the popup message as the body
				// text; the dialog closes after startActivity returns.
				Intent mail = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + getString(R.string.contact_email)));
				mail.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(mail);
				return false;
			}

			public boolean cancel() {
				return false;
			}
		}, true);
	}

	public void showError(GeneralException ex) {
	}

	/**
	 * Only logs which kind of infrared failure occurred; nothing is shown to the user.
	 */
	public void handleIraException(InfraredException e) {
		if (e.getExceptionType() == InfraredException.IRA_SYSTEM_SERVICE) {
			Logger.d("device without ira");
		} else {
			Logger.d("send function dowes not exist");
		}
	}

	/**
	 * Every preference helper here uses the one private file named by Globals.FAIRY_SHARED_PREFF;
	 * a missing string reads as "".
	 */
	public String retrieveStringFromPreff(String key) {
		SharedPreferences remotePreffs = getSharedPreferences(Globals.FAIRY_SHARED_PREFF, MODE_PRIVATE);
		return remotePreffs.getString(key, "");
	}

	public String retrieveStringFromPreff(String key, String defaultValue) {
		SharedPreferences remotePreffs = getSharedPreferences(Globals.FAIRY_SHARED_PREFF, MODE_PRIVATE);
		return remotePreffs.getString(key, defaultValue);
	}

	/**
	 * A missing int reads as 0, so a stored 0 cannot be told apart from an unset key.
	 */
	public int retrieveIntFromPreff(String key) {
		SharedPreferences remotePreffs = getSharedPreferences(Globals.FAIRY_SHARED_PREFF, MODE_PRIVATE);
		return remotePreffs.getInt(key, 0);
	}

	/**
	 * commit() writes synchronously on the calling thread, and its success flag is discarded.
	 */
	public void putStringToPreff(String key, String value) {
		SharedPreferences remotePreffs = getSharedPreferences(Globals.FAIRY_SHARED_PREFF, MODE_PRIVATE);
		Editor e = remotePreffs.edit();
		e.putString(key, value);
		e.commit();
	}

	public void putIntToPreff(String key, int value) {
		SharedPreferences remotePreffs = getSharedPreferences(Globals.FAIRY_SHARED_PREFF, MODE_PRIVATE);
		Editor e = remotePreffs.edit();
		e.putInt(key, value);
		e.commit();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * Branding runs after the layout is set, so the createdBy view can be found; both overloads do
	 * the same.
	 */
	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		handleBranding();
	}

	@Override
	public void setContentView(View view) {
		super.setContentView(view);
		handleBranding();
	}

	/**
	 * Fills the createdBy label, when the layout has one, with one of two app-name strings chosen
	 * by the device check in Utils.
	 */
	private void handleBranding() {
		if (findViewById(R.id.createdBy) != null) {
			TextView tv = (TextView) findViewById(R.id.createdBy);
			if (Utils.isSamsung()) {
				tv.setText(R.string.app_name_s4);
			} else {
				tv.setText(R.string.app_name_htc);
			}
		}
	}

	// Applies the app fonts to every TextView looked up through this activity
	@Override
	public View findViewById(int id) {
		View v = super.findViewById(id);
		// Bold text keeps a bold look through tf_bold, while any other style, or no typeface, gets
		// tf. Views that are not TextViews are returned without font changes.
		if (v instanceof TextView) {
			if (((TextView) v).getTypeface() != null) {
				if (((TextView) v).getTypeface().getStyle() == android.graphics.Typeface.BOLD) {
					((TextView) v).setTypeface(tf_bold);
				} else {
					((TextView) v).setTypeface(tf);
				}
			} else {
				((TextView) v).setTypeface(tf);
			}
		} else
			v = super.findViewById(id);
		return v;
	}

	@SuppressWarnings("unused")
	private String retrieveStringFunction(String fct) {
		return "";
	}

	/**
	 * Posts to a handler on the main looper, so worker threads such as the report senders can show
	 * a toast.
	 */
	public void createToast(final String message) {
		Handler h = new Handler(Looper.getMainLooper());
		h.post(new Runnable() {

			@Override
			public void run() {
				Toast.makeText(BaseActivity.this, message, Toast.LENGTH_LONG).show();

			}
		});
	}

	/**
	 * Builds and shows the dialog directly, so it must run on the UI thread. type, brand and model
	 * are trimmed below without checks, so callers pass non-null strings, and dataStore maps each
	 * device type to its list of brands.
	 */
	public void createPopupReport(String type, final String brand, final String model, final HashMap<String, List<String>> dataStore) {
		final View infoPopupLayout = getLayoutInflater().inflate(R.layout.popup_info_layout, null);
		ImageView icon = (ImageView) infoPopupLayout.findViewById(R.id.icon);
		icon.setImageDrawable(getResources().getDrawable(R.drawable.popup_icon_warning));
		final TextView messageTxt = (TextView) infoPopupLayout.findViewById(R.id.message);
		messageTxt.setText(getString(R.string.device_missing_message));
		messageTxt.setTypeface(tf);
		TextView titleTv = (TextView) infoPopupLayout.findViewById(R.id.title);
		titleTv.setText(getString(R.string.err_title_info));
		titleTv.setTypeface(tf_bold);

		final EditText brandEdit = (EditText) infoPopupLayout.findViewById(R.id.editBrand);
		// A brand counts as known when it is not blank and not "any", and it is then prefilled.
		// Otherwise the field is shown as a single-line input for the user to fill.
		if (brand != null && brand.trim().length() != 0 && !brand.trim().equals("any")) {
			brandEdit.setText(brand);
		} else {
			brandEdit.setVisibility(View.VISIBLE);
			brandEdit.setSingleLine();
			brandEdit.setTypeface(tf);
		}

		final EditText nameEdit = (EditText) infoPopupLayout.findViewById(R.id.edit);
		nameEdit.setVisibility(View.VISIBLE);
		nameEdit.setHint(R.string.enter_details);
		nameEdit.setMinLines(2);
		nameEdit.setTypeface(tf);

		// Each of these steps replaces the text instead of appending to it. With type "tv", brand
		// "X" and model "Y", the field ends up showing only the model line.
		if (!type.trim().equals("")) {
			nameEdit.setText(" " + getString(R.string.device_type) + ": " + type);
		}

		if (!brand.trim().equals("")) {
			nameEdit.setText(" " + getString(R.string.brand) + ": " + brand);
		}

		if (!model.trim().equals("")) {
			nameEdit.setText(" " + getString(R.string.model) + " : " + model);
		}

		// An "any" placeholder clears the prefill and shows a hint asking for that value; the
		// checks run in order, so an "any" model leaves the last hint.
		if (type.equals("any") || type.equals("general")) {
			nameEdit.setText("");
			nameEdit.setHint(R.string.please_type_model);
		}

		if (brand.equals("any")) {
			nameEdit.setText("");
			nameEdit.setHint(R.string.please_type_brand);
		}

		if (model.equals("any")) {
			nameEdit.setText("");
			nameEdit.setHint("Eg. X-1956");
		}

		final Dialog dialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
		dialog.setContentView(infoPopupLayout);
		dialog.show();

		final TextView ok = (TextView) infoPopupLayout.findViewById(R.id.ok);
		ok.setText(getString(R.string.other_report_send));
		ok.setTypeface(tf_bold);
		ok.setOnClickListener(new OnClickListener() {

			public void onClick(View arg0) {

				// Blank details, and further down a blank brand, each stop the send with an error
				// popup while the form stays open.
				if (nameEdit.getText().toString().trim().length() == 0) {
					showPopupMessage(getString(R.string.please_enter_model), getString(R.string.error), null);
				} else {
					if (brandEdit.getText().toString().trim().length() != 0) {
						String enteredBrand = brandEdit.getText().toString().trim();
						// Collects the upper-cased device types whose brand list contains the
						// entered brand, ignoring case; a type is added once for each matching
						// brand entry.
						ArrayList<String> typesWithBrand = new ArrayList<String>();
						Set<String> types = dataStore.keySet();
						for (String deviceType : types) {
							List<String> brands = dataStore.get(deviceType);
							for (String brand : brands) {
								if (brand.equalsIgnoreCase(enteredBrand)) {
									typesWithBrand.add(deviceType.toUpperCase());
								}
							}
						}

						// If the brand already exists under the current type, the user is told to
						// try all its models and the form closes without sending.
						if (typesWithBrand.contains(type.toUpperCase())) {
							showPopupMessage(getString(R.string.please_try_all_models), getString(R.string.error), null);
							dialog.dismiss();
							return;
						}

						if (typesWithBrand.size() > 0) {
							String message = getString(R.string.please_try_brands);
							message = message + "\n\n";
							for (String matchingType : typesWithBrand) {
								message = message + matchingType;
								message = message + ", ";
							}

							// Drops the trailing ", ", so matches TV and AC leave the message
							// ending in "TV, AC".
							message = message.substring(0, message.length() - 2);
							// OK sends the user to device selection and finishes this activity;
							// Cancel sends the report anyway.
							showPopupOkCancel(message, getString(R.string.information), new ConfirmDialogInterface() {
								@Override
								public boolean ok() {
									Intent i = new Intent(BaseActivity.this, ChooseDevice.class);
									startActivity(i);
									finish();
									return false;
								}

								@Override
								public boolean cancel() {
									showLoading();
									new Thread() {
										public void run() {
											// The report holds the device id, the details text,
											// the type, the typed brand, the model, the account
											// email and the version code when it can be read; if
											// the lookup fails, "version" is left out.
											HashMap<String, String> params = new HashMap<String, String>();
											params.put("udid", ApplicationContext.getUDID());
											params.put("missing", nameEdit.getText().toString());
											params.put("type", type);
											params.put("brand", brandEdit.getText().toString());
											params.put("model", model);
											params.put("email", ApplicationContext.getEmail(BaseActivity.this));

											try {
												int versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
												params.put("version", versionCode + "");
											} catch (Exception ex) {
											}
											try {
												// A send error shows an error instead of the
												// toast and keeps the form open.
												HttpConnectionUtils.doPost(params, Globals.REPORT);
											} catch (Exception e) {
												e.printStackTrace();
												dismissLoading();
												showPopupMessage(ErrorUtils.retrieveMessageFromErr(new GeneralException(GeneralException.INTERNET_EX)), getString(R.string.err_title_err), null);
												return;
											}
											// On success the spinner and the form close and a
											// toast confirms the send; createToast is used because
											// this code runs off the UI thread.
											dismissLoading();
											dialog.dismiss();
											createToast(getString(R.string.other_report_sent));
										};
									}.start();
									return false;
								}
							}, false);

							return;
						} else {
							// No other type carries this brand, so the report is sent right away
							// on a background thread, with the same fields and outcomes as the
							// Cancel path above.
							showLoading();
							new Thread() {
								public void run() {
									HashMap<String, String> params = new HashMap<String, String>();
									params.put("udid", ApplicationContext.getUDID());
									params.put("missing", nameEdit.getText().toString());
									params.put("type", type);
									params.put("brand", brandEdit.getText().toString());
									params.put("model", model);
									params.put("email", ApplicationContext.getEmail(BaseActivity.this));

									try {
										int versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
										params.put("version", versionCode + "");
									} catch (Exception ex) {
									}
									try {
										HttpConnectionUtils.doPost(params, Globals.REPORT);
									} catch (Exception e) {
										e.printStackTrace();
										dismissLoading();
										showPopupMessage(ErrorUtils.retrieveMessageFromErr(new GeneralException(GeneralException.INTERNET_EX)), getString(R.string.err_title_err), null);
										return;
									}
									dismissLoading();
									dialog.dismiss();
									createToast(getString(R.string.other_report_sent));
								};
							}.start();
						}
					} else {
						showPopupMessage(getString(R.string.please_enter_brand), getString(R.string.error), null);
					}
				}
			}
		});

		// When the app version info loads, the form is updated on the UI thread through
		// messageTxt.post. If this build is not the latest, sending is replaced by a link to the
		// store page.
		ApplicationContext.setVersionLoadedListener(new Runnable() {

			@Override
			public void run() {
				messageTxt.post(new Runnable() {

					@Override
					public void run() {
						boolean isLastVersion = ApplicationContext.isLastVersion();
						if (!isLastVersion) {
							messageTxt.setText(getString(R.string.device_missing_message_pirate));
							nameEdit.setEnabled(false);
							ok.setText(R.string.update_from_google_play);
							ok.setBackgroundResource(R.drawable.setup_button_green_patch);
							
							float dpi = getResources().getDisplayMetrics().density;
							
							// Padding of 30, 10, 30 and 15 dp is converted to pixels and
							// truncated; at density 1.5 that gives 45, 15, 45 and 22.
							ok.setPadding((int)(30*dpi), (int)(10*dpi), (int)(30*dpi), (int)(15*dpi));
							// Replaces the send listener, so OK no longer submits a report.
							ok.setOnClickListener(new OnClickListener() {

								@Override
								public void onClick(View arg0) {
									Intent i = new Intent(Intent.ACTION_VIEW);
									// The market URI is built from this app's package name.
									i.setData(Uri.parse("market://details?id=" + ApplicationContext.getAppContext().getPackageName()));
									startActivity(i);
								}
							});
						}
					}
				});
			}
		});

	}

	/**
	 * Static shortcut that hands the remote to ApplicationContext for writing.
	 */
	public static void writeRemoteOnSdcard(RemoteObj remote) {
		ApplicationContext.writeRemoteOnSdcard(remote);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Start and stop are reported to EasyTracker in the matching lifecycle calls, so each
		// activity's visible period is tracked.
		EasyTracker.getInstance().activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}
}
