// Stand-in for the sign-in library's token call (outside code that can't be had here): the token is
// derived from the account name ("token-" + account), which the code-server stand-in keys backups by.
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import java.io.IOException;

public final class GoogleAuthUtil {

	private GoogleAuthUtil() {
	}

	/**
	 * Throws IOException when the account is not on the device.
	 */
	public static String getToken(Context context, String accountName, String scope) throws IOException {
		for (Account account : AccountManager.get(context).getAccountsByType("com.google")) {
			if (account.name.equals(accountName)) {
				// Made from the name, with the scope ignored; the library fetches an access token
				// from Google.
				return "token-" + accountName;
			}
		}
		throw new IOException("no such account: " + accountName);
	}
}
