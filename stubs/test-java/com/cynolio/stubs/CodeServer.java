// Stand-in for the code-database server (outside code that can't be had here): a small HTTP server
// on 127.0.0.1 that answers the app's requests from stubs/data/codes.json, records every request,
// and keeps backups per sign-in token in memory.
package com.cynolio.stubs;

import com.cynolio.model.Globals;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CodeServer {

	/**
	 * Read from the project root, where Maven runs.
	 */
	public static final String DATA_FILE = "stubs/data/codes.json";

	/**
	 * One request: its path (e.g. "/models") and its parameters from the query string and the form body.
	 */
	public static class Request {
		public final String path;
		public final Map<String, String> params;

		Request(String path, Map<String, String> params) {
			this.path = path;
			this.params = params;
		}

		@Override
		public String toString() {
			return path + " " + params;
		}
	}

	private static final List<Request> requests = Collections.synchronizedList(new ArrayList<Request>());
	private static final Map<String, String> backups = Collections.synchronizedMap(new HashMap<String, String>());
	private static HttpServer server;
	private static JSONObject data;

	/**
	 * Loads the data file, forgets earlier requests and backups, and listens on 127.0.0.1:port.
	 */
	public static synchronized void start(int port) throws IOException {
		try {
			data = new JSONObject(new String(Files.readAllBytes(Paths.get(DATA_FILE)), StandardCharsets.UTF_8));
		} catch (JSONException e) {
			throw new IOException(DATA_FILE + ": " + e.getMessage(), e);
		}
		requests.clear();
		backups.clear();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", CodeServer::handle);
		server.start();
	}

	public static synchronized void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
	}

	/**
	 * Every request since start, oldest first (tests may clear it).
	 */
	public static List<Request> requests() {
		return requests;
	}

	/**
	 * The recorded requests to one path, e.g. requests("/report").
	 */
	public static List<Request> requests(String path) {
		List<Request> found = new ArrayList<Request>();
		synchronized (requests) {
			for (Request r : requests) {
				if (r.path.equals(path))
					found.add(r);
			}
		}
		return found;
	}

	private static void handle(HttpExchange exchange) throws IOException {
		int status = 200;
		String answer;
		try {
			Map<String, String> params = new LinkedHashMap<String, String>();
			parseForm(exchange.getRequestURI().getRawQuery(), params);
			parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), params);
			Request request = new Request(exchange.getRequestURI().getPath(), params);
			requests.add(request);
			answer = answer(request);
			if (answer == null) {
				status = 404;
				answer = error("unknown request " + request.path);
			}
		} catch (Exception e) {
			e.printStackTrace();
			status = 500;
			answer = error(String.valueOf(e));
		}
		byte[] body = answer.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	/**
	 * Adds the pairs of an application/x-www-form-urlencoded text (a query string or a form body).
	 */
	private static void parseForm(String text, Map<String, String> params) {
		if (text == null || text.length() == 0)
			return;
		for (String pair : text.split("&")) {
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
	}

	private static String answer(Request request) throws JSONException {
		Map<String, String> p = request.params;
		switch (request.path) {
			case "/ping":
				return data.getJSONObject("settings").toString();
			case "/lvl_ping":
				return "ok";
			case "/brands":
				return brands().toString();
			case "/models":
				return models(p.get("type"), p.get("brand")).toString();
			case "/codes":
				JSONObject model = findModel(p.get("id"));
				if (model == null)
					return error("unknown model " + p.get("id"));
				return remote(model, number(p.get("version"), 1), number(p.get("repeatCount"), 1)).toString();
			case "/report":
			case "/add_device":
			case "/associate_model":
				System.out.println("CodeServer " + request);
				return "ok";
			case "/backup":
				return backup(p.get("token"), p.get("remotes"));
			case "/restore":
				return restore(p.get("token"));
			default:
				return null;
		}
	}

	private static String error(String reason) {
		try {
			return new JSONObject().put("result", "error").put("reason", reason).toString();
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private static int number(String text, int otherwise) {
		try {
			return Integer.parseInt(text);
		} catch (NumberFormatException e) {
			return otherwise;
		}
	}

	/**
	 * Device type to its brand names: {"TV":["Samsung","LG"],...}.
	 */
	private static JSONObject brands() throws JSONException {
		JSONObject types = data.getJSONObject("types");
		JSONObject answer = new JSONObject();
		for (Iterator<String> it = types.keys(); it.hasNext();) {
			String type = it.next();
			JSONArray names = new JSONArray();
			for (Iterator<String> b = types.getJSONObject(type).keys(); b.hasNext();)
				names.put(b.next());
			answer.put(type, names);
		}
		return answer;
	}

	/**
	 * The models of a type and brand, each with its power codes and every other button in
	 * other_codes; an unknown type or brand gives [].
	 */
	private static JSONArray models(String type, String brand) throws JSONException {
		JSONArray answer = new JSONArray();
		JSONObject brands = data.getJSONObject("types").optJSONObject(type == null ? "" : type);
		JSONArray list = brands == null ? null : brands.optJSONArray(brand == null ? "" : brand);
		if (list == null)
			return answer;
		for (int i = 0; i < list.length(); i++) {
			JSONObject m = list.getJSONObject(i);
			JSONArray others = new JSONArray();
			JSONArray buttons = m.getJSONArray("buttons");
			for (int j = 0; j < buttons.length(); j++) {
				JSONObject b = buttons.getJSONObject(j);
				others.put(new JSONObject().put("function", b.getString("function")).put("code1", b.getString("code1"))
						.put("code2", b.optString("code2")).put("hex", m.getBoolean("hex")));
			}
			answer.put(new JSONObject().put("id", m.getString("id")).put("model", m.getString("model"))
					.put("power_code_1", m.getString("power_code_1")).put("power_code_2", m.getString("power_code_2"))
					.put("tv_remote", m.getBoolean("tv_remote")).put("hex", m.getBoolean("hex")).put("other_codes", others));
		}
		return answer;
	}

	/**
	 * The model with this id, with "brand" added; null when there is none.
	 */
	private static JSONObject findModel(String id) throws JSONException {
		JSONObject types = data.getJSONObject("types");
		for (Iterator<String> t = types.keys(); t.hasNext();) {
			JSONObject brands = types.getJSONObject(t.next());
			for (Iterator<String> b = brands.keys(); b.hasNext();) {
				String brand = b.next();
				JSONArray list = brands.getJSONArray(brand);
				for (int i = 0; i < list.length(); i++) {
					if (list.getJSONObject(i).getString("id").equals(id))
						return new JSONObject(list.getJSONObject(i).toString()).put("brand", brand);
				}
			}
		}
		return null;
	}

	/**
	 * The model's remote at this version: code1 of every function is the button's code2 at version 2
	 * when it has one, its code1 otherwise. Buttons with a "key" go to tv_buttons, numbers (digit_0..digit_9) or
	 * colors; the rest, and the power button of a non-TV model, fill all_codes 4 to a row.
	 */
	private static JSONObject remote(JSONObject m, int version, int repeatCount) throws JSONException {
		boolean hex = m.getBoolean("hex");
		boolean tv = m.getBoolean("tv_remote");
		JSONObject tvButtons = new JSONObject();
		JSONObject numbers = new JSONObject();
		JSONObject colors = new JSONObject();
		JSONArray grid = new JSONArray();
		JSONArray buttons = new JSONArray();
		String power = m.getString("power_code_1");
		if (power.length() > 0 && !power.equals(Globals.FCT_NONEXISTENT))
			buttons.put(new JSONObject().put("function", "Power").put("key", tv ? Globals.FCT_POWER : "")
					.put("code1", m.getString("power_code_1")).put("code2", m.getString("power_code_2")));
		JSONArray rest = m.getJSONArray("buttons");
		for (int i = 0; i < rest.length(); i++)
			buttons.put(rest.getJSONObject(i));
		for (int i = 0; i < buttons.length(); i++) {
			JSONObject b = buttons.getJSONObject(i);
			String code = version == 2 && b.optString("code2").length() > 0 ? b.getString("code2") : b.getString("code1");
			JSONObject fct = new JSONObject().put("function", b.getString("function")).put("code1", code)
					.put("code2", "").put("hex", hex).put("repeatCount", repeatCount).put("version", version);
			String key = b.optString("key");
			if (key.startsWith("digit_")) {
				numbers.put(key, fct);
			} else if (key.equals(Globals.FCT_RED) || key.equals(Globals.FCT_GREEN) || key.equals(Globals.FCT_YELLOW)
					|| key.equals(Globals.FCT_BLUE)) {
				colors.put(key, fct);
			} else if (key.length() > 0) {
				tvButtons.put(key, fct);
			} else {
				fct.put("x", grid.length() % 4).put("y", grid.length() / 4);
				grid.put(fct);
			}
		}
		return new JSONObject().put("id", m.getString("id")).put("name", m.getString("brand") + " " + m.getString("model"))
				.put("brand", m.getString("brand")).put("is_tv", tv).put("has_numbers", numbers.length() > 0)
				.put("has_colors", colors.length() > 0).put("height", Math.max(0, (grid.length() - 1) / 4))
				.put("tv_buttons", tvButtons).put("numbers", numbers).put("colors", colors).put("all_codes", grid);
	}

	/**
	 * Keeps the posted remotes (a JSON text mapping file names to contents) under the token.
	 */
	private static String backup(String token, String remotes) throws JSONException {
		if (token == null || token.length() == 0)
			return error("not signed in");
		if (remotes == null)
			return error("no remotes");
		backups.put(token, remotes);
		return new JSONObject().put("result", "ok").toString();
	}

	/**
	 * The remotes last backed up under the token, as the JSON text they were posted as.
	 */
	private static String restore(String token) throws JSONException {
		String remotes = token == null ? null : backups.get(token);
		if (remotes == null)
			return error("no backup for this account");
		return new JSONObject().put("result", "ok").put("remotes", remotes).toString();
	}
}
