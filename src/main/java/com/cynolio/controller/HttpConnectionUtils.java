/*
 * Wraps HttpConnection for simple GET and POST calls, and keeps small text files in the app's
 * private remotes folder. Network failures reach callers only as GeneralException with
 * INTERNET_EX, so a caller learns that a call failed but not why. File names given to readFile and
 * writeFile are resolved against the folder that folder() returns.
 */
package com.cynolio.controller;

import android.content.Context;

import com.cynolio.ApplicationContext;
import com.cynolio.Logger;
import com.cynolio.model.GeneralException;
import com.cynolio.model.Globals;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpGet;

public class HttpConnectionUtils {

	public static String doPost(HashMap<String, String> params, String url) throws Exception {
		return HttpConnection.doPost(params, url);
	}

	/**
	 * GETs url and returns the body whatever the HTTP status. Any failure becomes
	 * GeneralException(INTERNET_EX), as in HttpConnection.doPost.
	 */
	public static String readFromUrl(String url) throws Exception {
		Logger.d("#REQ", url + " ");
		try {
			// A null entity, a refused connection and a read error all land in the catch below as
			// the same INTERNET_EX.
			HttpEntity entity = HttpConnection.getClient().execute(new HttpGet(url)).getEntity();
			String resp = HttpConnection.convertStreamToString(entity.getContent());
			Logger.d("#RESP" + resp);
			return resp;
		}
		catch (Exception e) {
			e.printStackTrace();
			throw new GeneralException(GeneralException.INTERNET_EX);
		}
	}

	/**
	 * Reads a file of the remotes folder. A missing file throws FileNotFoundException.
	 */
	public static String readFile(String name) throws IOException {
		return HttpConnection.convertStreamToString(new FileInputStream(new File(folder(), name)));
	}

	/**
	 * Writes text as UTF-8 into a file of the remotes folder, replacing it.
	 */
	public static void writeFile(String name, String text) throws IOException {
		// Opening the stream empties any existing file, so a failed write can leave it empty or
		// partial; finally still closes the handle.
		FileOutputStream out = new FileOutputStream(new File(folder(), name));
		try {
			out.write(text.getBytes("UTF-8"));
		}
		finally {
			out.close();
		}
	}

	private static File folder() {
		// getDir creates the folder on first use, and MODE_PRIVATE keeps it readable only by this
		// app.
		return ApplicationContext.getAppContext().getDir(Globals.FAIRY_FOLDER, Context.MODE_PRIVATE);
	}
}
