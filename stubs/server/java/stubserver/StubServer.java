/*
 * Stand-in for three services this project cannot reach: the SkyPriority backend (under /api/),
 * the TapTarget analytics service (under /analytics/<bundle-with-dashes>/) and the TapTarget
 * messaging service (under /messagingservice/, plus its websocket in ChatSocket). Written for this
 * project. Each endpoint the app calls works on the data files in stubs/server/data (airports,
 * surveys, users, fences, ...) and keeps what is posted in memory, readable with records(kind).
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StubServer {

	private static final Charset UTF8 = Charset.forName("UTF-8");
	private static final String[] LANGS = {"en", "es", "zh"};

	/** Every key TapFence(JSONObject) reads; a fence missing one gets "" (or 0 for numbers). */
	private static final String[] FENCE_KEYS = {"id", "geofencetypeid", "name", "lat", "lon", "radius", "address",
			"userid", "bundleid", "tapconnectboxid", "redirectURL", "ibeacon_uuid", "ibeacon_major", "ibeacon_minor",
			"ibeacon_radius", "ibeacon_background", "email", "distance"};
	private static final String FENCE_NUMBERS = " id geofencetypeid lat lon radius tapconnectboxid distance ";

	// data files
	private final JSONArray users, airports, airlines, types, surveys, news, messages, faqs, localizations, bundles;
	private final JSONObject images;
	/** Touchpoints spelled out from airports.json: one per airport, airline and listed type. */
	private final List<JSONObject> touchpoints = new ArrayList<JSONObject>();

	/** What callers stored, by kind: survey, support, device, log, geofence_entry, push_registration, callback, chat. */
	private final Map<String, List<JSONObject>> records = new HashMap<String, List<JSONObject>>();

	private HttpServer http;
	private ExecutorService executor;
	private ChatSocket socket;

	private StubServer(File dataDir) throws IOException, JSONException {
		users = readArray(dataDir, "users.json");
		airports = readArray(dataDir, "airports.json");
		airlines = readArray(dataDir, "airlines.json");
		types = readArray(dataDir, "touchpointtypes.json");
		surveys = readArray(dataDir, "surveys.json");
		news = readArray(dataDir, "news.json");
		messages = readArray(dataDir, "messages.json");
		faqs = readArray(dataDir, "faqs.json");
		localizations = readArray(dataDir, "localizations.json");
		bundles = readArray(dataDir, "taptarget.json");
		images = new JSONObject(new String(Files.readAllBytes(new File(dataDir, "images.json").toPath()), UTF8));

		for (int i = 0; i < airports.length(); i++) {
			JSONObject airport = airports.getJSONObject(i);
			JSONArray list = airport.getJSONArray("airlines");
			for (int j = 0; j < list.length(); j++) {
				JSONObject entry = list.getJSONObject(j);
				JSONArray typeids = entry.getJSONArray("touchpointtypes");
				for (int k = 0; k < typeids.length(); k++) {
					JSONObject type = find(types, "id", typeids.getString(k));
					JSONObject tp = new JSONObject();
					// id = airport * 10000 + airline * 100 + type, e.g. airport 1, airline 2, type 12: 10212
					tp.put("id", String.valueOf(airport.getLong("id") * 10000 + entry.getLong("airline_id") * 100 + type.getLong("id")));
					tp.put("airport_id", airport.getString("id"));
					tp.put("airline_id", entry.getString("airline_id"));
					tp.put("touchpointtype_id", type.getString("id"));
					tp.put("name", type.get("name"));
					tp.put("enabled", "1");
					tp.put("isarrival", type.getString("isarrival"));
					tp.put("isdeparture", type.getString("isdeparture"));
					tp.put("istransfer", type.getString("istransfer"));
					touchpoints.add(tp);
				}
			}
		}
	}

	// ------------------------------------------------------------------------------------------
	// start, stop, settings, records
	// ------------------------------------------------------------------------------------------

	/** Starts the HTTP server and the websocket; 0 picks a free port. */
	public static StubServer start(int httpPort, int wsPort) throws Exception {
		final StubServer server = new StubServer(findDataDir());
		InetAddress loopback = InetAddress.getLoopbackAddress();
		server.executor = Executors.newCachedThreadPool();
		server.http = HttpServer.create(new InetSocketAddress(loopback, httpPort), 0);
		server.http.setExecutor(server.executor);
		server.http.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				server.handle(exchange);
			}
		});
		server.http.start();
		server.socket = new ChatSocket(new InetSocketAddress(loopback, wsPort));
		try {
			server.socket.startAndWait();
		} catch (Exception e) {
			server.http.stop(0);
			server.executor.shutdownNow();
			throw e;
		}
		return server;
	}

	public int getHttpPort() {
		return http.getAddress().getPort();
	}

	public int getWsPort() {
		return socket.getPort();
	}

	public void stop() {
		http.stop(0);
		executor.shutdownNow();
		try {
			socket.stop(1000);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** The system properties that point the app at this server, in the README's order. */
	public Map<String, String> settings() {
		String host = InetAddress.getLoopbackAddress().getHostAddress();
		String base = "http://" + host + ":" + getHttpPort();
		Map<String, String> s = new LinkedHashMap<String, String>();
		s.put("skypriority.base_url", base + "/api/");
		s.put("taptarget.analytics_url", base + "/analytics/%1$s/");
		s.put("taptarget.messaging_url", base + "/messagingservice/");
		s.put("taptarget.chat_url", base + "/messagingservice/");
		s.put("taptarget.chat_socket", "ws://" + host + ":" + getWsPort());
		return s;
	}

	/** settings() as -D options, single-quoted for a shell. */
	public String settingsLine() {
		StringBuilder b = new StringBuilder();
		for (Map.Entry<String, String> e : settings().entrySet())
			b.append(b.length() > 0 ? " " : "").append("-D").append(e.getKey()).append("='").append(e.getValue()).append("'");
		return b.toString();
	}

	/** Copies of what was stored under kind, oldest first. */
	public synchronized List<JSONObject> records(String kind) {
		List<JSONObject> copy = new ArrayList<JSONObject>();
		List<JSONObject> list = records.get(kind);
		if (list != null)
			for (JSONObject o : list)
				copy.add(copy(o));
		return copy;
	}

	public static void main(String[] args) throws Exception {
		int httpPort = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		int wsPort = args.length > 1 ? Integer.parseInt(args[1]) : 8081;
		final StubServer server = start(httpPort, wsPort);
		Runtime.getRuntime().addShutdownHook(new Thread() {
			@Override
			public void run() {
				server.stop();
			}
		});
		System.out.println("Stub server on http port " + server.getHttpPort() + ", websocket port " + server.getWsPort()
				+ ". Point the app at it with:");
		System.out.println(server.settingsLine());
		Thread.currentThread().join();
	}

	// ------------------------------------------------------------------------------------------
	// HTTP
	// ------------------------------------------------------------------------------------------

	private static class Reply {
		final int status;
		final String type;
		final byte[] body;

		Reply(int status, String type, byte[] body) {
			this.status = status;
			this.type = type;
			this.body = body;
		}
	}

	private static class HttpError extends Exception {
		private static final long serialVersionUID = 1L;
		final int status;

		HttpError(int status, String message) {
			super(message);
			this.status = status;
		}
	}

	private void handle(HttpExchange exchange) throws IOException {
		Reply reply;
		try {
			String path = exchange.getRequestURI().getPath();
			String method = exchange.getRequestMethod();
			Map<String, String> params = parseForm(exchange.getRequestURI().getRawQuery());
			if (method.equals("POST"))
				params.putAll(parseForm(new String(readAll(exchange.getRequestBody()), UTF8)));
			String host = exchange.getRequestHeaders().getFirst("Host");
			String server = "http://" + (host != null ? host : InetAddress.getLoopbackAddress().getHostAddress() + ":" + getHttpPort());

			if (path.startsWith("/images/") && path.endsWith(".png")) {
				reply = image(path.substring(8, path.length() - 4));
			} else {
				JSONObject json;
				if (path.startsWith("/api/")) {
					json = api(path.substring(5), method, params, exchange.getRequestHeaders().getFirst("apitoken"));
				} else if (path.startsWith("/analytics/") && path.indexOf('/', 11) > 0) {
					int slash = path.indexOf('/', 11);
					json = analytics(path.substring(11, slash), path.substring(slash + 1), method, params);
				} else if (path.startsWith("/messagingservice/")) {
					json = messaging(path.substring(18), method, params);
				} else {
					throw new HttpError(404, "Not found");
				}
				reply = jsonReply(200, json, server);
			}
		} catch (HttpError e) {
			reply = errorReply(e.status, e.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
			reply = errorReply(500, e.toString());
		}
		try {
			exchange.getResponseHeaders().set("Content-Type", reply.type);
			exchange.sendResponseHeaders(reply.status, reply.body.length > 0 ? reply.body.length : -1);
			OutputStream out = exchange.getResponseBody();
			out.write(reply.body);
			out.close();
		} finally {
			exchange.close();
		}
	}

	/** The picture URLs in the data start with {server}, which becomes the host the caller used. */
	private static Reply jsonReply(int status, JSONObject json, String server) {
		String text = json.toString().replace("{server}", server);
		// Non-ASCII is escaped, so the reply reads the same whatever charset the reader assumes.
		StringBuilder b = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c < 0x80)
				b.append(c);
			else
				b.append(String.format("\\u%04x", (int) c));
		}
		return new Reply(status, "application/json; charset=utf-8", b.toString().getBytes(UTF8));
	}

	private static Reply errorReply(int status, String message) {
		try {
			return jsonReply(status, new JSONObject().put("error", message), "");
		} catch (JSONException e) {
			return new Reply(status, "text/plain; charset=utf-8", String.valueOf(message).getBytes(UTF8));
		}
	}

	// ------------------------------------------------------------------------------------------
	// SkyPriority backend
	// ------------------------------------------------------------------------------------------

	private synchronized JSONObject api(String endpoint, String method, Map<String, String> p, String apitoken) throws Exception {
		String lang = lang(p.get("lang"));
		long since = parseLong(p.get("lastsynctimestamp"));
		JSONObject user = apitoken == null ? null : find(users, "apitoken", apitoken);

		if (endpoint.equals("user/login")) {
			expect(method, "POST");
			JSONObject u = find(users, "login", p.get("login"));
			if (u == null || !u.getString("password").equals(p.get("password")))
				throw new HttpError(401, "Invalid credentials");
			return result(pick(u, lang, "userid", "name", "apitoken"));
		}

		if (endpoint.equals("airport/list")) {
			expect(method, "GET");
			JSONArray result = new JSONArray();
			for (int i = 0; i < airports.length(); i++)
				if (changed(airports.getJSONObject(i), since))
					result.put(airport(airports.getJSONObject(i), lang, false));
			// a survey goes out when it or one of its questions changed; questions without their own
			// timestamp go with their survey
			JSONArray surveyList = new JSONArray();
			for (int i = 0; i < surveys.length(); i++) {
				JSONObject survey = surveys.getJSONObject(i);
				boolean surveyChanged = changed(survey, since);
				boolean questionChanged = false;
				JSONArray questions = new JSONArray();
				JSONArray qs = survey.getJSONArray("questions");
				for (int j = 0; j < qs.length(); j++) {
					JSONObject q = qs.getJSONObject(j);
					boolean changed = changed(q, since);
					questionChanged |= changed;
					if (changed || (surveyChanged && !isDeleted(q))) {
						JSONObject out = pick(q, lang, "id", "name", "sortorder", "showmessage", "isdeleted");
						out.put("survey_id", survey.getString("id"));
						out.put("is_deleted", isDeleted(q) ? "1" : "0");
						out.put("is_updated", "0");
						questions.put(out);
					}
				}
				if (!isDeleted(survey) && (surveyChanged || questionChanged)) {
					JSONObject out = pick(survey, lang, "id", "touchpointtype_id", "name");
					out.put("surveyquestions", questions);
					surveyList.put(out);
				}
			}
			return result(result).put("surveys", surveyList);
		}

		if (endpoint.equals("airport/get")) {
			expect(method, "GET");
			JSONObject airport = find(airports, "id", p.get("airportid"));
			if (airport == null || isDeleted(airport))
				throw new HttpError(404, "Unknown airport");
			JSONObject detail = new JSONObject();
			detail.put("airportairlines", airportAirlines(airport, lang));
			detail.put("touchpoints", airportTouchpoints(airport, lang));
			return result(detail);
		}

		if (endpoint.equals("airport/getAll")) {
			expect(method, "GET");
			JSONArray result = new JSONArray();
			for (int i = 0; i < airports.length(); i++)
				if (!isDeleted(airports.getJSONObject(i)))
					result.put(airport(airports.getJSONObject(i), lang, true));
			return result(result);
		}

		if (endpoint.equals("faq/list")) {
			expect(method, "GET");
			JSONArray result = new JSONArray();
			for (int i = 0; i < faqs.length(); i++)
				result.put(pick(faqs.getJSONObject(i), lang, "id", "title", "text", "sortorder").put("isdeleted", isDeleted(faqs.getJSONObject(i)) ? "1" : "0"));
			return result(result);
		}

		if (endpoint.equals("news/get")) {
			expect(method, "GET");
			JSONArray result = new JSONArray();
			for (int i = 0; i < news.length(); i++) {
				JSONObject item = news.getJSONObject(i);
				if (changed(item, since))
					result.put(pick(item, lang, "id", "title", "text", "date", "picture").put("isdeleted", isDeleted(item) ? "1" : "0"));
			}
			return result(result);
		}

		if (endpoint.equals("localization/list")) {
			expect(method, "GET");
			JSONArray result = new JSONArray();
			for (int i = 0; i < localizations.length(); i++) {
				JSONObject loc = localizations.getJSONObject(i);
				if (changed(loc, since))
					for (String l : LANGS)
						result.put(new JSONObject().put("keyandroid", loc.getString("keyandroid"))
								.put("value", text(loc, "value", l)).put("langname", l));
			}
			return result(result);
		}

		// the rest serve or store the caller's own data
		if (endpoint.equals("message/list") || endpoint.equals("leaderboard/get") || endpoint.equals("survey/submit")
				|| endpoint.equals("support/submit") || endpoint.equals("device/register")) {
			if (user == null)
				throw new HttpError(401, apitoken == null ? "Missing apitoken" : "Unknown apitoken");
		} else {
			throw new HttpError(404, "Not found");
		}
		String userid = user.getString("userid");

		if (endpoint.equals("message/list")) {
			expect(method, "GET");
			JSONArray result = new JSONArray();
			for (int i = 0; i < messages.length(); i++) {
				JSONObject m = messages.getJSONObject(i);
				if (m.getString("user_id").equals(userid) && changed(m, since))
					result.put(pick(m, lang, "id", "user_id", "title", "text", "date", "isdeleted"));
			}
			return result(result);
		}

		if (endpoint.equals("leaderboard/get")) {
			expect(method, "GET");
			List<JSONObject> submitted = list("survey");
			int mine = 0;
			for (JSONObject s : submitted)
				if (s.getString("userid").equals(userid))
					mine++;
			return result(new JSONObject().put("mysurveycount", String.valueOf(mine))
					.put("totalsurveycount", String.valueOf(submitted.size())));
		}

		if (endpoint.equals("survey/submit")) {
			expect(method, "POST");
			JSONObject survey = find(surveys, "id", p.get("surveyid"));
			if (survey == null || isDeleted(survey))
				throw new HttpError(400, "Unknown survey");
			if (find(touchpoints, "id", p.get("touchpointid")) == null)
				throw new HttpError(400, "Unknown touchpoint");
			try {
				new JSONObject(p.containsKey("questionanswers") ? p.get("questionanswers") : "{}");
			} catch (JSONException e) {
				throw new HttpError(400, "questionanswers is not a JSON object");
			}
			int count = (int) parseLong(p.get("picturecount"));
			JSONArray sizes = new JSONArray();
			for (int i = 0; i < count; i++) {
				String picture = p.get("picture" + i);
				if (picture == null)
					throw new HttpError(400, "Missing picture" + i);
				byte[] bytes;
				try {
					bytes = Base64.getMimeDecoder().decode(picture);
				} catch (IllegalArgumentException e) {
					throw new HttpError(400, "picture" + i + " is not base64");
				}
				sizes.put(bytes.length);
			}
			JSONObject record = new JSONObject(p);
			record.put("userid", userid);
			record.put("picturesizes", sizes);
			list("survey").add(record);
			return result("ok");
		}

		if (endpoint.equals("support/submit")) {
			expect(method, "POST");
			String question = p.get("question");
			if (question == null || question.trim().length() == 0)
				throw new HttpError(400, "Empty question");
			JSONObject record = new JSONObject(p);
			record.put("userid", userid);
			list("support").add(record);
			return result("ok");
		}

		// device/register: one registration per device and push service, replaced by a newer one
		expect(method, "POST");
		if (p.get("deviceaddress") == null || p.get("pushaddress") == null)
			throw new HttpError(400, "deviceaddress and pushaddress are needed");
		JSONObject record = new JSONObject(p);
		record.put("userid", userid);
		replace("device", record, "deviceaddress", "pushservice");
		return result("ok");
	}

	private JSONObject airport(JSONObject a, String lang, boolean withDetail) throws JSONException {
		JSONObject out = pick(a, lang, "id", "name", "code", "city", "lat", "lon", "number", "street", "zip", "country",
				"picture_url", "timestampupdated", "isdeleted");
		if (withDetail) {
			out.put("airportairlines", airportAirlines(a, lang));
			out.put("touchpoints", airportTouchpoints(a, lang));
		}
		return out;
	}

	private JSONArray airportAirlines(JSONObject airport, String lang) throws JSONException {
		JSONArray out = new JSONArray();
		JSONArray list = airport.getJSONArray("airlines");
		for (int i = 0; i < list.length(); i++) {
			JSONObject airline = find(airlines, "id", list.getJSONObject(i).getString("airline_id"));
			out.put(new JSONObject().put("airline", pick(airline, lang, "id", "name", "code", "picture_url", "isdeleted")));
		}
		return out;
	}

	private JSONArray airportTouchpoints(JSONObject airport, String lang) throws JSONException {
		JSONArray out = new JSONArray();
		for (JSONObject tp : touchpoints) {
			if (!tp.getString("airport_id").equals(airport.getString("id")))
				continue;
			JSONObject o = pick(tp, lang, "id", "airport_id", "airline_id", "touchpointtype_id", "name", "enabled",
					"isarrival", "isdeparture", "istransfer");
			o.put("touchpointtype", pick(find(types, "id", tp.getString("touchpointtype_id")), lang,
					"id", "name", "icon", "allow_picture", "sortorder"));
			out.put(o);
		}
		return out;
	}

	/** A row goes out when it changed after since; a deleted row only to a caller that synced before. */
	private static boolean changed(JSONObject row, long since) {
		return row.optLong("timestampupdated") > since && !(since == 0 && isDeleted(row));
	}

	private static boolean isDeleted(JSONObject row) {
		return "1".equals(row.optString("isdeleted"));
	}

	private static String lang(String lang) {
		for (String l : LANGS)
			if (l.equals(lang))
				return l;
		return "en";
	}

	private static JSONObject result(Object result) throws JSONException {
		return new JSONObject().put("result", result);
	}

	// ------------------------------------------------------------------------------------------
	// TapTarget analytics service
	// ------------------------------------------------------------------------------------------

	private synchronized JSONObject analytics(String bundlePath, String endpoint, String method, Map<String, String> p) throws Exception {
		JSONObject bundle = null;
		for (int i = 0; i < bundles.length(); i++)
			if (bundles.getJSONObject(i).getString("bundleid").replace(".", "-").equals(bundlePath))
				bundle = bundles.getJSONObject(i);

		if (endpoint.equals("bulk")) {
			expect(method, "POST");
			// an unknown bundle tells the library to drop what it queued
			if (bundle == null)
				return new JSONObject().put("status", "drop");
			JSONArray logs;
			try {
				logs = new JSONArray(p.containsKey("json") ? p.get("json") : "");
			} catch (JSONException e) {
				throw new HttpError(400, "json is not a JSON array");
			}
			for (int i = 0; i < logs.length(); i++)
				list("log").add(logs.getJSONObject(i));
			return new JSONObject().put("status", "ok");
		}

		if (endpoint.equals("isInGeofence")) {
			expect(method, "POST");
			if (p.get("deviceId") == null || p.get("geofenceid") == null)
				throw new HttpError(400, "deviceId and geofenceid are needed");
			list("geofence_entry").add(new JSONObject(p));
			return new JSONObject().put("status", "ok");
		}

		if (endpoint.equals("register")) {
			expect(method, "POST");
			if (p.get("deviceId") == null || p.get("regid") == null)
				throw new HttpError(400, "deviceId and regid are needed");
			replace("push_registration", new JSONObject(p), "deviceId", "pushservice");
			return new JSONObject().put("status", "ok");
		}

		if (endpoint.equals("fences")) {
			expect(method, "GET");
			JSONArray result = new JSONArray();
			JSONArray fences = bundle == null ? new JSONArray() : bundle.getJSONArray("fences");
			for (int i = 0; i < fences.length(); i++) {
				JSONObject fence = fences.getJSONObject(i);
				JSONObject out = new JSONObject();
				for (String key : FENCE_KEYS) {
					Object value = fence.opt(key);
					if (value == null)
						value = key.equals("bundleid") ? bundle.getString("bundleid") : FENCE_NUMBERS.contains(" " + key + " ") ? 0 : "";
					out.put(key, value);
				}
				result.put(out);
			}
			return result(result);
		}

		throw new HttpError(404, "Not found");
	}

	// ------------------------------------------------------------------------------------------
	// TapTarget messaging service
	// ------------------------------------------------------------------------------------------

	private synchronized JSONObject messaging(String endpoint, String method, Map<String, String> p) throws Exception {
		expect(method, "POST");
		if (!Arrays.asList("getSettings", "startCall", "addCallback", "getChatForDevice", "sendToServer").contains(endpoint))
			throw new HttpError(404, "Not found");
		String bundleid = p.get("bundle");
		JSONObject bundle = find(bundles, "bundleid", bundleid);
		if (bundle == null)
			throw new HttpError(404, "Unknown bundle");

		if (endpoint.equals("getSettings"))
			return new JSONObject().put("settings", bundle.getJSONObject("settings"));

		if (endpoint.equals("startCall"))
			return new JSONObject().put("tel", "tel:" + bundle.getString("tel"));

		if (endpoint.equals("addCallback")) {
			if (p.get("deviceid") == null)
				throw new HttpError(400, "deviceid is needed");
			list("callback").add(new JSONObject(p));
			return new JSONObject().put("status", "ok");
		}

		if (endpoint.equals("getChatForDevice")) {
			if (p.get("deviceid") == null)
				throw new HttpError(400, "deviceid is needed");
			JSONArray out = new JSONArray();
			for (JSONObject m : conversation(bundleid, p.get("deviceid")))
				out.put(new JSONObject().put("from_userid", m.get("from_userid")).put("message", m.get("message"))
						.put("ctime", m.get("ctime")));
			return new JSONObject().put("messages", out);
		}

		// sendToServer
		String deviceid = p.get("from_deviceid");
		String message = p.get("message");
		if (deviceid == null || message == null || message.length() == 0)
			throw new HttpError(400, "from_deviceid and message are needed");
		conversation(bundleid, deviceid);
		addChat(bundleid, deviceid, deviceid, message);
		socket.notifyDevice(deviceid);
		return new JSONObject().put("status", "ok");
	}

	/** A device's chat, opened with the bundle's greeting the first time it is asked for. */
	private List<JSONObject> conversation(String bundleid, String deviceid) throws JSONException {
		List<JSONObject> out = new ArrayList<JSONObject>();
		for (JSONObject m : list("chat"))
			if (m.getString("bundle").equals(bundleid) && m.getString("deviceid").equals(deviceid))
				out.add(m);
		JSONObject bundle = find(bundles, "bundleid", bundleid);
		if (out.isEmpty() && bundle != null && bundle.optString("greeting").length() > 0)
			out.add(addChat(bundleid, deviceid, "0", bundle.getString("greeting")));
		return out;
	}

	private JSONObject addChat(String bundleid, String deviceid, String from, String message) throws JSONException {
		JSONObject m = new JSONObject().put("bundle", bundleid).put("deviceid", deviceid).put("from_userid", from)
				.put("message", message).put("ctime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()));
		list("chat").add(m);
		return m;
	}

	// ------------------------------------------------------------------------------------------
	// pictures named in the data: solid PNGs in the colour images.json gives
	// ------------------------------------------------------------------------------------------

	private Reply image(String name) throws Exception {
		String color = images.optString(name, null);
		if (color == null)
			throw new HttpError(404, "Unknown image");
		int rgb = Integer.parseInt(color.substring(1), 16);
		int size = 64;
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		DeflaterOutputStream deflate = new DeflaterOutputStream(raw);
		for (int y = 0; y < size; y++) {
			deflate.write(0);
			for (int x = 0; x < size; x++) {
				deflate.write(rgb >> 16);
				deflate.write(rgb >> 8);
				deflate.write(rgb);
			}
		}
		deflate.close();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		png.write(new byte[] {(byte) 137, 80, 78, 71, 13, 10, 26, 10});
		ByteArrayOutputStream header = new ByteArrayOutputStream();
		DataOutputStream h = new DataOutputStream(header);
		h.writeInt(size);
		h.writeInt(size);
		h.write(new byte[] {8, 2, 0, 0, 0});
		chunk(png, "IHDR", header.toByteArray());
		chunk(png, "IDAT", raw.toByteArray());
		chunk(png, "IEND", new byte[0]);
		return new Reply(200, "image/png", png.toByteArray());
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
		DataOutputStream d = new DataOutputStream(out);
		byte[] t = type.getBytes(UTF8);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		d.writeInt(data.length);
		d.write(t);
		d.write(data);
		d.writeInt((int) crc.getValue());
	}

	// ------------------------------------------------------------------------------------------
	// helpers
	// ------------------------------------------------------------------------------------------

	private List<JSONObject> list(String kind) {
		List<JSONObject> list = records.get(kind);
		if (list == null) {
			list = new ArrayList<JSONObject>();
			records.put(kind, list);
		}
		return list;
	}

	/** Stores record, replacing an earlier one with the same value under key. */
	private void replace(String kind, JSONObject record, String... keys) throws JSONException {
		List<JSONObject> list = list(kind);
		for (Iterator<JSONObject> it = list.iterator(); it.hasNext();) {
			JSONObject stored = it.next();
			boolean same = true;
			for (String key : keys)
				same &= stored.optString(key).equals(record.optString(key));
			if (same)
				it.remove();
		}
		list.add(record);
	}

	/** The data row's value for key as text: the lang entry of a translated value, numbers as text. */
	private static String text(JSONObject row, String key, String lang) {
		Object value = row.opt(key);
		if (value == null || value == JSONObject.NULL)
			return null;
		if (value instanceof JSONObject) {
			JSONObject t = (JSONObject) value;
			return t.has(lang) ? t.optString(lang) : t.optString("en");
		}
		return String.valueOf(value);
	}

	/** A reply object of the given keys, all as strings; keys the row lacks are left out. */
	private static JSONObject pick(JSONObject row, String lang, String... keys) throws JSONException {
		JSONObject out = new JSONObject();
		for (String key : keys) {
			String value = text(row, key, lang);
			if (value != null)
				out.put(key, value);
		}
		return out;
	}

	private static JSONObject find(JSONArray array, String key, String value) throws JSONException {
		for (int i = 0; value != null && i < array.length(); i++)
			if (value.equals(array.getJSONObject(i).optString(key)))
				return array.getJSONObject(i);
		return null;
	}

	private static JSONObject find(List<JSONObject> list, String key, String value) {
		for (JSONObject o : list)
			if (value != null && value.equals(o.optString(key)))
				return o;
		return null;
	}

	private static JSONObject copy(JSONObject o) {
		try {
			return new JSONObject(o.toString());
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void expect(String method, String wanted) throws HttpError {
		if (!method.equals(wanted))
			throw new HttpError(405, "Use " + wanted);
	}

	private static long parseLong(String s) {
		try {
			return s == null ? 0 : Long.parseLong(s.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** application/x-www-form-urlencoded (also a query string), UTF-8; a name without '=' gets "". */
	private static Map<String, String> parseForm(String form) throws UnsupportedEncodingException {
		Map<String, String> map = new LinkedHashMap<String, String>();
		if (form == null || form.length() == 0)
			return map;
		for (String pair : form.split("&")) {
			if (pair.length() == 0)
				continue;
			int eq = pair.indexOf('=');
			String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
			String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
			map.put(name, value);
		}
		return map;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0;)
			out.write(buffer, 0, n);
		return out.toByteArray();
	}

	private static JSONArray readArray(File dir, String name) throws IOException, JSONException {
		return new JSONArray(new String(Files.readAllBytes(new File(dir, name).toPath()), UTF8));
	}

	/** System property stubserver.data, else stubs/server/data in the working directory or above it. */
	private static File findDataDir() {
		String property = System.getProperty("stubserver.data");
		if (property != null)
			return new File(property);
		for (File dir = new File("").getAbsoluteFile(); dir != null; dir = dir.getParentFile()) {
			File data = new File(dir, "stubs/server/data");
			if (data.isDirectory())
				return data;
		}
		throw new IllegalStateException("stubs/server/data not found; set -Dstubserver.data=<folder>");
	}
}
