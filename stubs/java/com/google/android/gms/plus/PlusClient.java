// Stand-in for the sign-in client (outside code that can't be had here): connect() signs in at once
// with the device's first account of type "com.google" from AccountManager, or reports a failure
// without resolution when the device has none.
package com.google.android.gms.plus;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;

public class PlusClient {

	private final Context context;
	private final GooglePlayServicesClient.ConnectionCallbacks callbacks;
	private final GooglePlayServicesClient.OnConnectionFailedListener failedListener;
	private volatile String accountName;
	private volatile boolean connected;

	PlusClient(Context context, GooglePlayServicesClient.ConnectionCallbacks callbacks,
			GooglePlayServicesClient.OnConnectionFailedListener failedListener) {
		this.context = context;
		this.callbacks = callbacks;
		this.failedListener = failedListener;
	}

	public void connect() {
		Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");
		if (accounts.length == 0) {
			failedListener.onConnectionFailed(new ConnectionResult("no com.google account on this device"));
			return;
		}
		// Takes the first account without asking, unlike the library, where the user picks one.
		accountName = accounts[0].name;
		connected = true;
		// Runs on the caller's thread before connect() returns; the library connects
		// asynchronously and calls back later.
		callbacks.onConnected(null);
	}

	public void disconnect() {
		connected = false;
	}

	public boolean isConnected() {
		return connected;
	}

	/**
	 * The signed-in account's name, or null once the default account has been cleared.
	 */
	public String getAccountName() {
		return accountName;
	}

	public void clearDefaultAccount() {
		accountName = null;
	}

	public static class Builder {

		private final Context context;
		private final GooglePlayServicesClient.ConnectionCallbacks callbacks;
		private final GooglePlayServicesClient.OnConnectionFailedListener failedListener;

		public Builder(Context context, GooglePlayServicesClient.ConnectionCallbacks callbacks,
				GooglePlayServicesClient.OnConnectionFailedListener failedListener) {
			this.context = context;
			this.callbacks = callbacks;
			this.failedListener = failedListener;
		}

		/**
		 * Scopes are only asked of a real sign-in service; there is none here.
		 */
		public Builder setScopes(String... scopes) {
			return this;
		}

		public PlusClient build() {
			return new PlusClient(context, callbacks, failedListener);
		}
	}
}
