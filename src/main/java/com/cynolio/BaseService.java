/*
 * Gives services the same preference helpers as BaseActivity, all reading and writing the one
 * private preferences file named by Globals.FAIRY_SHARED_PREFF. Missing strings read as "" unless
 * a default is passed, missing ints read as 0, and each write commits synchronously with its
 * result ignored.
 */
package com.cynolio;

import android.app.Service;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.cynolio.model.Globals;

/**
 * Abstract, so each concrete service still supplies its own binding and lifecycle.
 */
public abstract class BaseService extends Service {

	public String retrieveStringFromPreff(String key) {
		SharedPreferences remotePreffs = getSharedPreferences(Globals.FAIRY_SHARED_PREFF, MODE_PRIVATE);
		return remotePreffs.getString(key, "");
	}
	
	public String retrieveStringFromPreff(String key, String defaultValue) {
		SharedPreferences remotePreffs = getSharedPreferences(Globals.FAIRY_SHARED_PREFF, MODE_PRIVATE);
		return remotePreffs.getString(key, defaultValue);
	}

	public int retrieveIntFromPreff(String key) {
		SharedPreferences remotePreffs = getSharedPreferences(Globals.FAIRY_SHARED_PREFF, MODE_PRIVATE);
		return remotePreffs.getInt(key, 0);
	}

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


}
