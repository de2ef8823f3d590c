/*
 * Application subclass that keeps itself in a static field so static helpers can reach a Context,
 * preferences and app files without one being passed in. The helpers cover a stable device id, the
 * first Google account, saving a RemoteObj as JSON, a dialog that creates an empty custom remote
 * and records it in shared preferences, and the version check against the value StartActivity
 * stores. Every helper reads instance, so none may run before onCreate has set it.
 */
package com.cynolio;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cynolio.controller.ApiConnect;
import com.cynolio.model.Globals;
import com.cynolio.model.RemoteObj;
import com.cynolio2.R;

import java.io.File;
import java.util.UUID;

/**
 * The application object: gives static access to the app context and holds helpers shared by the
 * screens.
 */
public class ApplicationContext extends Application {

	/**
	 * StartActivity stores the server's "last_version" answer under this key.
	 */
	private static final String LAST_VERSION = "settings_last_version";

	/**
	 * Set once in onCreate and never cleared; every static helper here dereferences it.
	 */
	private static ApplicationContext instance;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}

	public static Context getAppContext() {
		return instance;
	}

	/**
	 * All preference helpers use this one private file, so the udid, the custom-remote list, the
	 * remote counter and the last version are stored together.
	 */
	private static SharedPreferences preffs() {
		return instance.getSharedPreferences(Globals.FAIRY_SHARED_PREFF, MODE_PRIVATE);
	}

	/**
	 * The device's ANDROID_ID, or else a random id made once and kept in preferences.
	 */
	public static String getUDID() {
		String id = Settings.Secure.getString(instance.getContentResolver(), Settings.Secure.ANDROID_ID);
		if (id == null || id.length() == 0) {
			id = preffs().getString("udid", "");
			// The fallback is written once and read back on later calls, so the id stays the same
			// across calls and restarts as long as the preferences survive.
			if (id.length() == 0) {
				id = UUID.randomUUID().toString();
				preffs().edit().putString("udid", id).commit();
			}
		}
		return id;
	}

	/**
	 * The first Google account on the device, or "" when there is none.
	 */
	public static String getEmail(Context context) {
		// Only accounts of type com.google count; when there are several, the order AccountManager
		// returns decides which one is used.
		Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");
		if (accounts.length > 0)
			return accounts[0].name;
		return "";
	}

	/**
	 * Saves the remote as <id>.json in the remotes folder, replacing the old file.
	 */
	public static void writeRemoteOnSdcard(RemoteObj remote) {
		File mydir = instance.getDir(Globals.FAIRY_FOLDER, MODE_PRIVATE);
		try {
			// A write failure is only printed, so the caller cannot tell whether the file was
			// saved.
			ApiConnect.mapper.writeValue(new File(mydir, remote.getId() + ".json"), remote);
			Logger.d("saved remote " + remote.getId());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Asks for a name and makes a new empty custom remote with it, then opens it.
	 */
	public static void createPopupSmartRemote(final Activity activity) {
		View infoPopupLayout = activity.getLayoutInflater().inflate(R.layout.popup_info_layout, null);
		ImageView icon = (ImageView) infoPopupLayout.findViewById(R.id.icon);
		icon.setImageDrawable(activity.getResources().getDrawable(R.drawable.popup_icon_info));
		TextView messageTxt = (TextView) infoPopupLayout.findViewById(R.id.message);
		messageTxt.setText(activity.getString(R.string.enter_new_remote_name));
		messageTxt.setTypeface(BaseActivity.tf);
		TextView titleTv = (TextView) infoPopupLayout.findViewById(R.id.title);
		titleTv.setText(activity.getString(R.string.err_title_info));
		titleTv.setTypeface(BaseActivity.tf_bold);
		final EditText nameEdit = (EditText) infoPopupLayout.findViewById(R.id.edit);
		nameEdit.setVisibility(View.VISIBLE);
		nameEdit.setTypeface(BaseActivity.tf);

		final Dialog dialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);
		dialog.setContentView(infoPopupLayout);
		dialog.show();

		TextView ok = (TextView) infoPopupLayout.findViewById(R.id.ok);
		ok.setTypeface(BaseActivity.tf_bold);
		ok.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Surrounding whitespace is dropped, so a name of only spaces counts as empty and
				// the dialog stays open.
				String name = nameEdit.getText().toString().trim();
				if (name.length() == 0) {
					Toast.makeText(activity, R.string.please_enter_remote_name, Toast.LENGTH_SHORT).show();
					return;
				}
				// The id must hold no dot: readers take the file name up to its first dot.
				String id = "custom" + System.currentTimeMillis();
				RemoteObj remote = new RemoteObj();
				remote.setId(id);
				remote.setName(name);
				// lets the number pad be filled from another remote
				remote.setHas_numbers(true);
				writeRemoteOnSdcard(remote);

				SharedPreferences preffs = preffs();
				// FAIRY_CUSTOMS is one string of ids, each preceded by an underscore: "" becomes
				// "_custom1001", then "_custom1001_custom2002". The remote count goes up by one
				// and the new id becomes the last used one, all in one commit before
				// RemoteActivity starts.
				preffs.edit().putString(Globals.FAIRY_CUSTOMS, preffs.getString(Globals.FAIRY_CUSTOMS, "") + "_" + id)
						.putInt(Globals.FAIRY_NO_REMOTES, preffs.getInt(Globals.FAIRY_NO_REMOTES, 0) + 1)
						.putString(Globals.FAIRY_PREFF_LASTUSED, id).commit();
				dialog.dismiss();
				activity.startActivity(new Intent(activity, RemoteActivity.class));
			}
		});
	}

	/**
	 * Runs listener at once when the latest version is known (stored from the server's ping
	 * answer); otherwise it is not run.
	 */
	public static void setVersionLoadedListener(Runnable listener) {
		// The listener is not kept, so if the version is not known yet, a later answer will not
		// run it.
		if (preffs().getString(LAST_VERSION, "").length() > 0)
			listener.run();
	}

	/**
	 * False only when the server named a newer version than this one.
	 */
	public static boolean isLastVersion() {
		// Example: installed versionCode 12 with a stored "13" gives false, and "12" or "11" gives
		// true. A missing value, or one that is not an integer, also gives true.
		String last = preffs().getString(LAST_VERSION, "").trim();
		if (last.length() == 0)
			return true;
		try {
			int versionCode = instance.getPackageManager().getPackageInfo(instance.getPackageName(), 0).versionCode;
			return versionCode >= Integer.parseInt(last);
		} catch (Exception e) {
			e.printStackTrace();
			return true;
		}
	}
}
