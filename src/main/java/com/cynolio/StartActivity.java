/*
 * Routes the app at launch and then closes itself. onCreate registers for GCM when no id exists
 * yet, counts launches, records the first launch time once, and seeds a default preference. It
 * then opens RemoteActivity when a last-used remote is stored, or ChooseDevice otherwise. Two
 * background jobs are started before finish: ping copies each key of the server's JSON reply into
 * preferences, and the license check reports its outcome through pingLvl.
 */
package com.cynolio;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;

import com.google.android.gcm.GCMRegistrar;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.StrictPolicy;
import com.cynolio.controller.HttpConnectionUtils;
import com.cynolio.controller.Utils;
import com.cynolio.model.Globals;

import java.net.URLEncoder;
import java.util.Iterator;

import org.json.JSONObject;

public class StartActivity extends BaseActivity {
	
	private LicenseCheckerCallback mLicenseCheckerCallback;
	private LicenseChecker mChecker;
	private Handler mHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Logger.d("start activity "+retrieveStringFromPreff(Globals.FAIRY_PREFF_LASTUSED));
		
		final String regId = GCMRegistrar.getRegistrationId(this);
		// An empty registration id means the device is not yet registered with GCM.
		if (regId.equals("")) {
			GCMRegistrar.register(this, Globals.GCM_SENDER_ID);
		}
		
		putIntToPreff("num_starts", retrieveIntFromPreff("num_starts") + 1);
		
		final String firstStartStr = retrieveStringFromPreff("first_start", "0");
		// The first start time is kept as a string of epoch milliseconds, and "0" marks it as
		// unset. Because it is written only when still 0, later launches keep the original time.
		final long firstStart = Long.parseLong(firstStartStr);
		
		if(firstStart == 0){
			putStringToPreff("first_start", ""+System.currentTimeMillis());
		}
		
		// Seeds "true" only when the stored string is empty, so a value the user has set is never
		// overwritten.
		if(retrieveStringFromPreff(Globals.FAIRY_PREFF_CUSTOM_SHOWAGAIN).equals("")){
			putStringToPreff(Globals.FAIRY_PREFF_CUSTOM_SHOWAGAIN, "true");
		}
		
		if (!retrieveStringFromPreff(Globals.FAIRY_PREFF_LASTUSED).equals("")) {
			Intent remote = new Intent(this, RemoteActivity.class);
			// Passes the forward_to_settings request on to RemoteActivity; it is ignored when the
			// user is sent to ChooseDevice.
			if(getIntent().hasExtra("forward_to_settings")){
				remote.putExtra("forward_to_settings", true);
			}
			startActivity(remote);
		} else {
			Intent choose = new Intent(this, ChooseDevice.class);
			startActivity(choose);
		}
		
		ping();
		doLicenseCheck();
		// This activity only routes, so finishing it keeps it out of the back stack once the next
		// screen opens.
		finish();
	}

	private void ping() {
		new Thread(){
			
			public void run(){
				try {
					// Reports 2 as the version when the package lookup fails.
					int v = 2;
					try{
						PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
						v = pInfo.versionCode;
					}catch(Exception ex){
						ex.printStackTrace();
					}
					// The udid and email values are URL-encoded; the brand name and version are
					// appended as they are.
					String info = HttpConnectionUtils.readFromUrl(Globals.PING+"?udid="+ URLEncoder.encode(getIdd(),"UTF-8") +"&brand=" + Utils.getBrandName() + "&email=" + URLEncoder.encode(ApplicationContext.getEmail(StartActivity.this), "UTF-8") + "&v="+v);
					// store every returned key as a "settings_" preference
					JSONObject obj = new JSONObject(info);
					// For example, a reply of {"a":1} stores "1" under "settings_a". An exception
					// partway through stops the loop, but keys already stored stay.
					Iterator<String> keys = obj.keys();
					while(keys.hasNext()){
						String key = keys.next();
						putStringToPreff("settings_"+key, obj.getString(key));
					}
					
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	private void doLicenseCheck() {
		mLicenseCheckerCallback = new MyLicenseCheckerCallback();
		// Uses StrictPolicy and Globals.LVL_KEY; the result comes back to
		// MyLicenseCheckerCallback.
		mChecker = new LicenseChecker(this, new StrictPolicy(), Globals.LVL_KEY);
		mChecker.checkAccess(mLicenseCheckerCallback);
	}
	
	/**
	 * Reads the ANDROID_ID setting name through Settings.System.getString.
	 */
	public String getIdd() {
		return android.provider.Settings.System.getString(super.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mChecker != null)
			mChecker.onDestroy();
	}
	
	/**
	 * Looks up the installer of both com.cynolio and com.cynolio2, turning a null result or an
	 * exception into "". The second name wins when it is not empty. The status, code and installer
	 * are then sent on a new thread.
	 */
	private void pingLvl(final String status, final int statusCode){
		new Thread(){
			
			public void run(){
				try {
					PackageManager packageManager = getPackageManager();
					String installer = "";
					String installer2 = "";
					
					try{
						installer = packageManager.getInstallerPackageName("com.cynolio");
					}catch(Exception ex){
						
					}
					    
					if (installer == null) {
				        installer = "";
				    }
					
					try{
						installer2 = packageManager.getInstallerPackageName("com.cynolio2");
					}catch(Exception ex){
						
					}
					    
					if (installer2 == null) {
						installer2 = "";
				    }
					String inst = installer;
					 if (installer2.length() > 0){
						 inst = installer2;
					 }
					
					
					HttpConnectionUtils.readFromUrl(Globals.LVL_PING + "?udid=" + URLEncoder.encode(getIdd(),"UTF-8") + 
						"&status=" + URLEncoder.encode(status, "UTF-8") + "&statusCode="+statusCode+
						"&inst="+URLEncoder.encode(inst, "UTF-8"));
					
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}
	

	/**
	 * Maps each license outcome to a status string, "allow", "dont_allow" or "error", and passes
	 * it with its code to pingLvl.
	 */
	private class MyLicenseCheckerCallback implements LicenseCheckerCallback {
		@Override
		public void allow(int policyReason) {
			pingLvl("allow", policyReason);
				
		}

		@Override
		public void dontAllow(int policyReason) {
			pingLvl("dont_allow", policyReason);
		}

		@Override
		public void applicationError(int errorCode) {
			pingLvl("error", errorCode);
		}
	}
}
