/*
 * Posts form parameters to a URL on an AsyncTask and hands the outcome to an ApiCallback. Both
 * helpers add a "udid" parameter unless the caller gave one. retrieveAndParse turns the response
 * into the type named by a TypeReference using the shared Jackson mapper, while retrieveData
 * passes back the raw text. Failures reach onError from the background thread. onSuccess runs in
 * onPostExecute, on the main thread, and only for a non-null result.
 */
package com.cynolio.controller;

import android.os.AsyncTask;

import com.cynolio.ApplicationContext;
import com.cynolio.model.ApiCallback;
import com.cynolio.model.GeneralException;

import java.io.IOException;
import java.util.HashMap;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;

public class ApiConnect {

	/**
	 * The same mapper also serializes and reads the tasks TaskerService keeps in preferences.
	 */
	public static final ObjectMapper mapper = new ObjectMapper();
	static {
		initMapper();
	}

	private static void initMapper() {
		// Unknown JSON fields are ignored instead of failing, so a response or stored task may
		// carry fields its class lacks.
		mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
	}

	public static <T> void retrieveAndParse(final String url, final HashMap<String, String> initialParams,
			final TypeReference<T> typeReference, final ApiCallback<T> callback) {
		AsyncTask<Void, Void, T> task = new AsyncTask<Void, Void, T>() {

			@SuppressWarnings("unchecked")
			@Override
			protected T doInBackground(Void... params) {
				T data = null;
				String response = "";
				// When the caller passes a map, the udid is added to that same map, not to a copy.
				HashMap<String, String> realParams = initialParams;
				try {
					if (realParams == null) {
						realParams = new HashMap<String, String>();
					}

					if (!realParams.containsKey("udid"))
						realParams.put("udid", ApplicationContext.getUDID());

				}
				catch (Exception e) {
				}

				try {
					response = HttpConnection.doPost(realParams, url);
				}
				catch (Exception e) {
					// Any other failure reaches the callback as an internet error. onError is
					// called here on the background thread.
					if (e instanceof GeneralException) {
						callback.onError((GeneralException) e);
					} else
						callback.onError(new GeneralException(GeneralException.INTERNET_EX));
				}

				// After a failed request the response is still "", so parsing is skipped and data
				// stays null. A blank reply also gives null, and then neither callback runs.
				if (!response.trim().equals("")) {
					if (mapper == null) {
						initMapper();
					}
					else {
						try {
							// Each parse failure reports PARSE_EX through onError and leaves data
							// null.
							data = (T) mapper.readValue(response, typeReference);
						}
						catch (JsonParseException e) {
							callback.onError(new GeneralException(GeneralException.PARSE_EX));
							e.printStackTrace();
						}
						catch (JsonMappingException e) {
							callback.onError(new GeneralException(GeneralException.PARSE_EX));
							e.printStackTrace();
						}
						catch (IOException e) {
							callback.onError(new GeneralException(GeneralException.PARSE_EX));
							e.printStackTrace();
						}

					}

				}

				return data;
			}

			@Override
			protected void onPostExecute(T result) {
				if (result != null) {
					callback.onSuccess(result);
				}
			}
		};
		task.execute();
	}

	public static <T> void retrieveData(final String url, final HashMap<String, String> initialParams,
			final ApiCallback<T> callback) {
		AsyncTask<Void, Void, T> task = new AsyncTask<Void, Void, T>() {

			@SuppressWarnings("unchecked")
			@Override
			protected T doInBackground(Void... params) {

				String response = "";
				HashMap<String, String> realParams = initialParams;
				try {
					if (realParams == null) {
						realParams = new HashMap<String, String>();
					}

					if (!realParams.containsKey("udid"))
						realParams.put("udid", ApplicationContext.getUDID());

				}
				catch (Exception e) {
				}
				try {
					response = HttpConnection.doPost(realParams, url);
				}
				catch (Exception e) {
					if (e instanceof GeneralException) {
						callback.onError((GeneralException) e);
					} else
						callback.onError(new GeneralException(GeneralException.INTERNET_EX));
					// A null result makes onPostExecute skip onSuccess, so after a failure only
					// onError has run.
					response = null;
				}

				// The raw text is returned through an unchecked cast, so T has to accept a String.
				// After a failure it is null, so onSuccess is skipped.
				return (T) response;
			}

			@Override
			protected void onPostExecute(T result) {
				if (result != null) {
					callback.onSuccess(result);
				}
			}
		};
		task.execute();
		Thread th = new Thread() {

			@Override
			public void run() {
			}
		};
		th.start();
	}
}
