/*
 * Creates one shared Apache HttpClient on first use and uses it to POST URL-encoded form
 * parameters, returning the response body as text. Any failure while building, sending or reading
 * the request becomes a GeneralException of type INTERNET_EX, which ApiConnect passes on to
 * callbacks.
 */
package com.cynolio.controller;

import com.cynolio.Logger;
import com.cynolio.model.GeneralException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class HttpConnection {

	/**
	 * Shared client; getClient builds it on first call and returns the same instance afterwards.
	 */
	static DefaultHttpClient client;

	private HttpConnection() {

	}

	public static DefaultHttpClient getClient() {
		if (client == null) {
			HttpParams params = new BasicHttpParams();

			// Up to 100 pooled connections in total, and a connect timeout of 15000 ms, that is 15
			// seconds.
			ConnManagerParams.setMaxTotalConnections(params, 100);
			HttpConnectionParams.setConnectionTimeout(params, 15000);

			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);

			// Create and initialize scheme registry
			SchemeRegistry schemeRegistry = new SchemeRegistry();
			schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

			// Create an HttpClient with the ThreadSafeClientConnManager.
			// This connection manager must be used if more than one thread will
			// be using the HttpClient.
			ClientConnectionManager cm = new ThreadSafeClientConnManager(params, schemeRegistry);

			client = new DefaultHttpClient(cm, params);
		}
		return client;
	}

	/**
	 * A null map sends an empty form body. Pairs follow the map's iteration order.
	 */
	public static String doPost(HashMap<String, String> params, String url) throws Exception {

		Logger.d("#REQ", url + " ");
		HttpPost httpost = new HttpPost(url);
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();

		if (params != null) {
			Set<Map.Entry<String, String>> entryset = params.entrySet();
			Iterator<Map.Entry<String, String>> iterator = entryset.iterator();

			while (iterator.hasNext()) {
				Map.Entry<String, String> mapentry = iterator.next();

				String key = mapentry.getKey().toString();
				String value = mapentry

				.getValue();
				nvps.add(new BasicNameValuePair(key, value));
			}
		}
		try {
			// Form-encodes the pairs as UTF-8, so a map with udid=a b becomes the body "udid=a+b".
			httpost.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));

			// The status code is not checked, so the body of any HTTP status is returned.
			HttpEntity entity = getClient().execute(httpost).getEntity();

			String resp = convertStreamToString(entity.getContent());
			Logger.d("#RESP" + resp);
			return resp;

		}
		catch (Exception e) {
			e.printStackTrace();

			// The original exception is printed and replaced, so callers only ever see
			// INTERNET_EX.
			throw new GeneralException(GeneralException.INTERNET_EX);

		}
	}

	/**
	 * Reads the stream with the platform default charset and ends every line with "\n", so the
	 * body "a\r\nb" comes back as "a\nb\n". A read error stops reading and returns what was read
	 * so far. The stream is closed in every case.
	 */
	public static String convertStreamToString(InputStream is) {
		/*
		 * To convert the InputStream to String we use the BufferedReader.readLine() method. We iterate until the BufferedReader
		 * return null which means there's no more data to read. Each line will appended to a StringBuilder and returned as String.
		 */
		BufferedReader read = new BufferedReader(new InputStreamReader(is));
		StringBuilder buff = new StringBuilder();

		try {
			String line;
			while ((line = read.readLine()) != null) {
				buff.append(line + "\n");
			}
		}
		catch (IOException e) {
		}
		finally {
			try {
				is.close();
			}
			catch (IOException e) {
			}
		}
		return buff.toString();
	}
}
