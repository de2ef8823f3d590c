/*
 * Handles phone-state broadcasts by reading the call state from the intent and handing off to
 * TaskerService.notifyPhoneCall; answered and idle states are ignored.
 */
package com.cynolio.chatheads;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.cynolio.Logger;
import com.cynolio.model.Globals;

/**
 * Runs the incoming-call tasks while the phone rings, when Settings' mute_on_incoming_call is on.
 */
public class PhoneStateReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
		// The flag is kept as the string "true" or "false", and when it was never set it counts as
		// on.
		String mute = context.getSharedPreferences(Globals.FAIRY_SHARED_PREFF, Context.MODE_PRIVATE).getString(
				"mute_on_incoming_call", "true");
		if (TelephonyManager.EXTRA_STATE_RINGING.equals(state) && mute.equals("true")) {
			Logger.d("incoming call");
			TaskerService.notifyPhoneCall(context);
		}
	}
}
