/*
 * Answers the app's HTTP calls from a State kept in memory. handle sends picture paths to
 * serveImage and the local-information page to localHtml. Every other /sisa/customer/ name goes
 * through call to one handler, which runs while holding the lock on the State object, as do
 * applyStart, finishService and moveGuide, the methods that stand for the guide's side. Handlers
 * read their parameters through num, dbl, str and opt, which throw Fail; handle turns a Fail into
 * code and msg, any other runtime error into code 12, and an unknown name into a 404. Nothing
 * leaves the machine: validation codes are only printed, uploads stay in memory, charges are built
 * locally, and reset drops every change by loading the seed again.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stands in for the app's backend (http://.../sisa/customer/...): a loopback HTTP server that
 * answers the JSON calls of util/HttpUtil from the in-memory {@link State} seeded from /seed.json,
 * and serves the pictures (seed placeholders and uploads) under /sisa/images/.
 * Replies follow HttpBase: HTTP 200, "code" 1 with the data beside it, or another code with "msg".
 * What the guide's own app and the payment host would do are the Java methods below.
 */
public class BackendServer {

	private final HttpServer http;
	private final ExecutorService executor;
	private volatile State state;
	private final String root;
	private final SecureRandom random = new SecureRandom();

	private BackendServer(int port) throws IOException {
		state = State.load();
		http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		executor = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "backend-server");
			t.setDaemon(true);
			return t;
		});
		http.setExecutor(executor);
		http.createContext("/", this::handle);
		root = "http://127.0.0.1:" + http.getAddress().getPort() + "/sisa/";
	}

	/** port 0 = any free port; binds 127.0.0.1 */
	public static BackendServer start(int port) throws IOException {
		BackendServer s = new BackendServer(port);
		s.http.start();
		return s;
	}

	/** the value for the system property sisa.base_url, ending with "/" */
	public String baseUrl() {
		return root + "customer/";
	}

	public String imageHost() {
		return root + "images/";
	}

	public State state() {
		return state;
	}

	/** starts again from the seed, as the tests do before each test */
	public void reset() {
		state = State.load();
	}

	public void stop() {
		http.stop(0);
		executor.shutdownNow();
	}

	// ---- what the guide's app and the payment host do ----

	/** the guide asks to start the service (order 1 or 3 -> 2) */
	public void applyStart(int scheduleId) {
		synchronized (state) {
			State.Order o = state.order(scheduleId);
			if (o == null || !o.reservation_paid || (o.status != State.BOOKED && o.status != State.REFUSED_START))
				throw new IllegalStateException("order " + scheduleId + " cannot be asked to start");
			o.status = State.APPLY_START;
		}
	}

	/** the guide finishes the service (4 -> 5): the charge is the started hours times the hourly rate */
	public void finishService(int scheduleId) {
		synchronized (state) {
			State.Order o = state.order(scheduleId);
			if (o == null || o.status != State.STARTED)
				throw new IllegalStateException("order " + scheduleId + " is not in service");
			Date end = new Date();
			o.service_end_time = time(end);
			long ms = end.getTime() - parseTime(o.service_start_time).getTime();
			long hours = Math.max(1, (ms + 3599999) / 3600000);
			o.service_charge = (int) hours * o.charge_per_hour;
			o.service_charge_final = o.service_charge;
			o.service_paid = false;
			o.status = State.FINISHED;
		}
	}

	/** the guide's app reports where the guide is */
	public void moveGuide(int guideId, double latitude, double longitude) {
		synchronized (state) {
			State.Guide g = state.guide(guideId);
			if (g == null)
				throw new IllegalArgumentException("no guide " + guideId);
			g.latitude = latitude;
			g.longitude = longitude;
		}
	}

	/** the last validation code sent to a phone number or email, or null */
	public String lastValidationCode(String account) {
		synchronized (state) {
			return state.codes.get(account);
		}
	}

	// ---- HTTP ----

	/** a business error: HTTP 200 with code and msg */
	static class Fail extends RuntimeException {
		final int code;

		Fail(int code, String msg) {
			super(msg);
			this.code = code;
		}
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			if (path.startsWith("/sisa/images/")) {
				serveImage(ex, path.substring("/sisa/images/".length()));
				return;
			}
			if (!path.startsWith("/sisa/customer/")) {
				send(ex, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
				return;
			}
			String name = path.substring("/sisa/customer/".length());
			if (name.equals("base/get_local_information_detail_html")) {
				localHtml(ex);
				return;
			}
			byte[] body = ex.getRequestBody().readAllBytes();
			JsonObject reply;
			synchronized (state) {
				try {
					String text = new String(body, StandardCharsets.UTF_8).trim();
					JsonElement req = text.isEmpty() ? new JsonObject() : JsonParser.parseString(text);
					if (!req.isJsonObject())
						throw new Fail(11, "请求参数校验失败！");
					reply = call(name, req.getAsJsonObject());
				} catch (Fail f) {
					reply = new JsonObject();
					reply.addProperty("code", f.code);
					reply.addProperty("msg", f.getMessage());
				} catch (RuntimeException e) {
					e.printStackTrace();
					reply = new JsonObject();
					reply.addProperty("code", 12);
					reply.addProperty("msg", "服务器异常！");
				}
			}
			if (reply == null)
				send(ex, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
			else
				send(ex, 200, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
		} finally {
			ex.close();
		}
	}

	private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, bytes.length);
		ex.getResponseBody().write(bytes);
	}

	private void serveImage(HttpExchange ex, String name) throws IOException {
		byte[] bytes;
		synchronized (state) {
			bytes = state.uploads.get(name);
		}
		if (bytes == null && !name.contains("..")) {
			try (InputStream in = BackendServer.class.getResourceAsStream("/images/" + name)) {
				if (in != null)
					bytes = in.readAllBytes();
			}
		}
		if (bytes == null) {
			send(ex, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
			return;
		}
		send(ex, 200, (bytes[0] & 0xff) == 0xff ? "image/jpeg" : "image/png", bytes);
	}

	private JsonObject call(String name, JsonObject r) {
		switch (name) {
			case "base/get_validate_code": return getValidateCode(r);
			case "base/upload_image": return uploadImage(r);
			case "base/check_version": return checkVersion(r);
			case "base/get_supported_service_area": return serviceAreas();
			case "base/get_travel_agency_ad": return customerService();
			case "base/get_local_information_list_by_type": return localList(r);
			case "base/get_local_information_detail": return localDetail(r);
			case "user/register": return register(r);
			case "user/login": return login(r);
			case "user/logout": return logout(r);
			case "user/reset_passwd": return resetPassword(r);
			case "user/save_userinfo": return saveUserInfo(r);
			case "user/report_latitude_and_longitude": return reportPosition(r);
			case "coupon/list_my_coupon": return myCoupons(r);
			case "coupon/add": return addCoupon(r);
			case "schedule/query_guide": return queryGuide(r);
			case "talk/list_with_page": return talks(r);
			case "schedule/preview_pay_reservation": return preview(r);
			case "schedule/pay_reservation": return payReservation(r);
			case "schedule/list_all_wait_start_order": return orderList(r, false);
			case "schedule/list_all_cancelled_order": return orderList(r, true);
			case "schedule/get_schedule_info": return scheduleInfo(r);
			case "schedule/cancel_order": return cancelOrder(r);
			case "schedule/start_service": return startService(r, true);
			case "schedule/refuse_start_service": return startService(r, false);
			case "schedule/pay_service": return payService(r);
			case "schedule/list_wait_pay_order": return waitPayOrders(r);
			case "schedule/list_guide_im_user_info": return guideContacts(r);
			case "schedule/add_im_contact": return addContact(r);
			case "schedule/get_guide_latitude_and_longitude": return guidePosition(r);
			case "schedule/evaluate_guide": return evaluateGuide(r);
			default: return null;
		}
	}

	// ---- request reading ----

	private static Fail badParam(String key) {
		return new Fail(11, "请求参数校验失败！(" + key + ")");
	}

	private static int num(JsonObject r, String key) {
		JsonElement e = r.get(key);
		if (e == null || !e.isJsonPrimitive() || !e.getAsJsonPrimitive().isNumber())
			throw badParam(key);
		return e.getAsInt();
	}

	private static double dbl(JsonObject r, String key) {
		JsonElement e = r.get(key);
		if (e == null || !e.isJsonPrimitive() || !e.getAsJsonPrimitive().isNumber())
			throw badParam(key);
		return e.getAsDouble();
	}

	/** a string that may be absent; "" counts as absent */
	private static String opt(JsonObject r, String key) {
		JsonElement e = r.get(key);
		if (e == null || e.isJsonNull() || !e.isJsonPrimitive())
			return null;
		String s = e.getAsString().trim();
		return s.isEmpty() ? null : s;
	}

	private static String str(JsonObject r, String key) {
		String s = opt(r, key);
		if (s == null)
			throw badParam(key);
		return s;
	}

	/** a date yyyy-MM-dd after today */
	private static String futureDate(JsonObject r) {
		String d = str(r, "schedule_date");
		try {
			if (LocalDate.parse(d).isAfter(LocalDate.now()))
				return d;
		} catch (RuntimeException e) {
			// falls through to the parameter error
		}
		throw badParam("schedule_date");
	}

	/** user_id (or the given key) and sessionid must belong together: code 10 otherwise */
	private State.User session(JsonObject r, String idKey) {
		int id = num(r, idKey);
		String sid = opt(r, "sessionid");
		Integer owner = sid == null ? null : state.sessions.get(sid);
		if (owner == null || owner != id)
			throw new Fail(10, "session校验失败,请重新登录！");
		return state.user(id);
	}

	private State.User session(JsonObject r) {
		return session(r, "user_id");
	}

	private State.Order myOrder(State.User u, JsonObject r) {
		State.Order o = state.order(num(r, "schedule_id"));
		if (o == null)
			throw badParam("schedule_id");
		if (o.user_id != u.id)
			throw new Fail(13, "没有操作权限！");
		return o;
	}

	private State.Guide guideParam(JsonObject r) {
		State.Guide g = state.guide(num(r, "guide_id"));
		if (g == null)
			throw badParam("guide_id");
		return g;
	}

	// ---- reply building ----

	private static JsonObject ok() {
		JsonObject o = new JsonObject();
		o.addProperty("code", 1);
		return o;
	}

	private static String time(Date d) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(d);
	}

	private static Date parseTime(String s) {
		try {
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(s);
		} catch (Exception e) {
			throw new IllegalStateException("bad time " + s, e);
		}
	}

	/** a picture as an absolute URL: names are under image_host */
	private String url(String picture) {
		if (picture == null || picture.isEmpty())
			return "";
		if (picture.startsWith("http://") || picture.startsWith("https://"))
			return picture;
		return imageHost() + picture;
	}

	/** what to store for a portrait the app sends: our own URLs are kept as names */
	private String stored(String picture) {
		return picture != null && picture.startsWith(imageHost()) ? picture.substring(imageHost().length()) : picture;
	}

	private JsonArray talkImages(List<String> images) {
		JsonArray a = new JsonArray();
		for (String name : images) {
			JsonObject i = new JsonObject();
			i.addProperty("image", url(name + ".png"));
			i.addProperty("small_image", url(name + "_s.png"));
			a.add(i);
		}
		return a;
	}

	private static boolean expired(State.Coupon c) {
		return LocalDate.parse(c.expiration_date).isBefore(LocalDate.now());
	}

	private static <T> List<T> page(List<T> all, int start, int count) {
		if (start < 0 || count < 0)
			throw badParam("start_index");
		return new ArrayList<>(all.subList(Math.min(start, all.size()), Math.min(start + count, all.size())));
	}

	// ---- base/ ----

	private JsonObject getValidateCode(JsonObject r) {
		String phone = opt(r, "phone_num");
		String account = phone != null ? phone : opt(r, "email");
		if (account == null || !(account.matches("1\\d{10}") || account.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")))
			throw badParam(phone != null ? "phone_num" : "email");
		String code = String.format("%06d", random.nextInt(1000000));
		state.codes.put(account, code);
		// No SMS or mail can be sent: the code is written here for the person at the console.
		System.out.println("[BackendServer] validation code for " + account + ": " + code);
		return ok();
	}

	private JsonObject uploadImage(JsonObject r) {
		if (num(r, "image_type") != 1)
			throw badParam("image_type");
		byte[] bytes;
		try {
			bytes = Base64.getDecoder().decode(str(r, "image_data"));
		} catch (IllegalArgumentException e) {
			throw new Fail(101, "上传的文件格式错误");
		}
		String ext;
		if (bytes.length > 3 && (bytes[0] & 0xff) == 0xff && (bytes[1] & 0xff) == 0xd8)
			ext = ".jpg";
		else if (bytes.length > 8 && (bytes[0] & 0xff) == 0x89 && bytes[1] == 'P' && bytes[2] == 'N' && bytes[3] == 'G')
			ext = ".png";
		else
			throw new Fail(101, "上传的文件格式错误");
		String uri = "upload/" + (++state.uploadCount) + ext;
		state.uploads.put(uri, bytes);
		JsonObject o = ok();
		o.addProperty("image_host", imageHost());
		o.addProperty("image_uri", uri);
		return o;
	}

	private JsonObject checkVersion(JsonObject r) {
		int current = num(r, "version_code");
		State.Version v = state.version;
		JsonObject o = ok();
		o.addProperty("has_new", v.version_code > current ? 1 : 0);
		o.addProperty("version_code", v.version_code);
		o.addProperty("version_name", v.version_name);
		o.addProperty("apk_url", root + v.apk_url);
		return o;
	}

	private JsonObject serviceAreas() {
		JsonArray list = new JsonArray();
		for (State.Area a : state.service_areas) {
			JsonObject i = new JsonObject();
			i.addProperty("service_area", a.service_area);
			i.addProperty("name_en", a.name_en);
			i.addProperty("image", url(a.image));
			list.add(i);
		}
		JsonObject o = ok();
		o.add("service_area_list", list);
		return o;
	}

	private JsonObject customerService() {
		State.CustomerService c = state.customer_service;
		JsonObject o = ok();
		o.addProperty("guide_portrait", url(c.portrait));
		o.addProperty("guide_name", c.name);
		o.addProperty("sex", c.sex);
		o.addProperty("average_score", c.score_num == 0 ? 0 : Math.round((float) c.score_sum / c.score_num));
		o.addProperty("score_num", c.score_num);
		o.addProperty("introduction", c.introduction);
		o.addProperty("guide_im_user_id", c.im_user_id);
		return o;
	}

	private JsonObject localList(JsonObject r) {
		int type = num(r, "information_type");
		if (type < 1 || type > 4)
			throw badParam("information_type");
		List<State.LocalInfo> all = new ArrayList<>();
		for (State.LocalInfo l : state.local_information)
			if (l.type == type)
				all.add(l);
		JsonArray list = new JsonArray();
		for (State.LocalInfo l : page(all, num(r, "start_index"), num(r, "count_limit"))) {
			JsonObject i = new JsonObject();
			i.addProperty("id", l.id);
			i.addProperty("name", l.name);
			i.addProperty("location", l.location);
			i.addProperty("introduction", l.introduction);
			i.addProperty("image", url(l.image));
			list.add(i);
		}
		JsonObject o = ok();
		o.add("local_information_list", list);
		return o;
	}

	private JsonObject localDetail(JsonObject r) {
		State.LocalInfo l = state.localInfo(num(r, "id"));
		if (l == null)
			throw badParam("id");
		JsonArray talks = new JsonArray();
		for (State.Talk t : l.talks) {
			JsonObject i = new JsonObject();
			i.addProperty("talk_id", t.id);
			i.addProperty("words", t.words);
			i.add("talk_image_list", talkImages(t.images));
			talks.add(i);
		}
		JsonObject o = ok();
		o.addProperty("name", l.name);
		o.addProperty("location", l.location);
		o.addProperty("introduction", l.introduction);
		o.addProperty("image", url(l.image));
		o.add("talk_list", talks);
		return o;
	}

	/** the local information page the main screen's shop tile shows in a WebView */
	private void localHtml(HttpExchange ex) throws IOException {
		State.LocalInfo l = null;
		String query = ex.getRequestURI().getRawQuery();
		synchronized (state) {
			if (query != null)
				for (String p : query.split("&"))
					if (p.startsWith("id="))
						try {
							l = state.localInfo(Integer.parseInt(URLDecoder.decode(p.substring(3), StandardCharsets.UTF_8)));
						} catch (NumberFormatException e) {
							l = null;
						}
			if (l == null) {
				send(ex, 404, "text/html; charset=utf-8", "<html><body>没有该情报</body></html>".getBytes(StandardCharsets.UTF_8));
				return;
			}
			StringBuilder h = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>")
					.append(esc(l.name)).append("</title></head><body><h1>").append(esc(l.name)).append("</h1><p>")
					.append(esc(l.location)).append("</p><img src=\"").append(url(l.image)).append("\" width=\"100%\"><p>")
					.append(esc(l.introduction)).append("</p>");
			for (State.Talk t : l.talks) {
				h.append("<div><p>").append(esc(t.words)).append("</p>");
				for (String img : t.images)
					h.append("<img src=\"").append(url(img + "_s.png")).append("\"> ");
				h.append("</div>");
			}
			send(ex, 200, "text/html; charset=utf-8", h.append("</body></html>").toString().getBytes(StandardCharsets.UTF_8));
		}
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	// ---- user/ ----

	private void checkCode(String account, String code) {
		if (code == null || !code.equals(state.codes.get(account)))
			throw new Fail(103, "验证码错误");
	}

	private JsonObject register(JsonObject r) {
		String account = str(r, "account");
		boolean phone = account.matches("1\\d{10}");
		if (!phone && !account.contains("@"))
			throw badParam("account");
		String passwd = str(r, "passwd");
		String name = str(r, "user_name");
		int sex = num(r, "sex");
		if (sex != 1 && sex != 2)
			throw badParam("sex");
		if (state.account(account) != null)
			throw new Fail(104, "用户已存在");
		checkCode(account, opt(r, "validate_code"));
		state.codes.remove(account);
		State.User u = new State.User();
		for (State.User x : state.users)
			u.id = Math.max(u.id, x.id);
		u.id++;
		if (phone)
			u.phone = account;
		else
			u.email = account;
		u.passwd = passwd;
		u.name = name;
		u.sex = sex;
		u.portrait = stored(opt(r, "user_portrait"));
		u.im_user_id = "user_" + u.id;
		u.push_token = opt(r, "push_token");
		state.users.add(u);
		return ok();
	}

	private JsonObject login(JsonObject r) {
		State.User u = state.account(str(r, "account"));
		String passwd = opt(r, "passwd");
		if (u == null || !u.passwd.equals(passwd))
			throw new Fail(102, "用户名或密码错误");
		String sid = UUID.randomUUID().toString().replace("-", "");
		state.sessions.put(sid, u.id);
		u.push_token = opt(r, "push_token");
		JsonObject o = ok();
		o.addProperty("user_id", u.id);
		o.addProperty("sessionid", sid);
		o.addProperty("phone_num", u.phone);
		o.addProperty("email", u.email);
		o.addProperty("user_name", u.name);
		o.addProperty("user_portrait", url(u.portrait));
		o.addProperty("sex", u.sex);
		o.addProperty("im_user_id", u.im_user_id);
		return o;
	}

	private JsonObject logout(JsonObject r) {
		State.User u = session(r);
		state.sessions.remove(opt(r, "sessionid"));
		u.push_token = null;
		return ok();
	}

	private JsonObject resetPassword(JsonObject r) {
		String phone = opt(r, "phone_num");
		String account = phone != null ? phone : str(r, "email");
		String passwd = str(r, "passwd");
		checkCode(account, opt(r, "validate_code"));
		State.User u = state.account(account);
		if (u == null)
			throw new Fail(102, "用户名或密码错误");
		state.codes.remove(account);
		u.passwd = passwd;
		return ok();
	}

	private JsonObject saveUserInfo(JsonObject r) {
		State.User u = session(r);
		String email = opt(r, "email");
		String name = str(r, "user_name");
		int sex = num(r, "sex");
		if (sex != 1 && sex != 2)
			throw badParam("sex");
		if (email != null && !email.equalsIgnoreCase(u.email)) {
			if (!email.contains("@"))
				throw badParam("email");
			checkCode(email, opt(r, "validate_code"));
			State.User other = state.account(email);
			if (other != null && other != u)
				throw new Fail(104, "用户已存在");
			state.codes.remove(email);
			u.email = email;
		}
		u.name = name;
		u.sex = sex;
		String portrait = opt(r, "user_portrait");
		if (portrait != null)
			u.portrait = stored(portrait);
		return ok();
	}

	private JsonObject reportPosition(JsonObject r) {
		State.User u = session(r);
		u.latitude = dbl(r, "latitude");
		u.longitude = dbl(r, "longitude");
		return ok();
	}

	// ---- coupon/ ----

	private JsonObject myCoupons(JsonObject r) {
		State.User u = session(r);
		JsonArray list = new JsonArray();
		for (State.Coupon c : state.coupons)
			if (c.owner == u.id && c.used_by == 0) {
				JsonObject i = new JsonObject();
				i.addProperty("coupon_name", c.name);
				i.addProperty("expiration_date", c.expiration_date);
				list.add(i);
			}
		JsonObject o = ok();
		o.add("coupon_info_list", list);
		return o;
	}

	private JsonObject addCoupon(JsonObject r) {
		State.User u = session(r);
		State.Coupon c = state.coupon(str(r, "coupon_code"));
		if (c == null)
			throw badParam("coupon_code");
		if (c.owner == u.id)
			throw new Fail(106, "不能重复领取该优惠券");
		if (c.owner != 0)
			throw new Fail(105, "该优惠券已经被领取");
		// the screen reads 12 as "expired"
		if (expired(c))
			throw new Fail(12, "该优惠券已过期");
		c.owner = u.id;
		return ok();
	}

	// ---- guides and talks ----

	private JsonObject guideJson(State.Guide g) {
		JsonObject i = new JsonObject();
		i.addProperty("guide_id", g.id);
		i.addProperty("guide_name", g.name);
		i.addProperty("guide_portrait", url(g.portrait));
		i.addProperty("guide_im_user_id", g.im_user_id);
		i.addProperty("sex", g.sex);
		i.addProperty("average_score", g.averageScore());
		i.addProperty("score_num", g.score_num);
		i.addProperty("orderNum", g.order_num);
		i.addProperty("introduce", g.introduce);
		i.addProperty("active_grade", g.active_grade);
		i.addProperty("online_tag", g.online);
		i.addProperty("identity_tag", g.identity);
		return i;
	}

	/**
	 * Both tabs of the consultation screen call this, so both lists come back. A page that starts
	 * past the end of a list gives null, which the screen reads as "no more".
	 */
	private JsonObject queryGuide(JsonObject r) {
		String date = opt(r, "schedule_date");
		String area = opt(r, "service_area");
		int sex = num(r, "sex");
		int sort = num(r, "sort_by");
		int start = num(r, "start_index");
		int count = num(r, "count_limit");
		if (date != null)
			try {
				LocalDate.parse(date);
			} catch (RuntimeException e) {
				throw badParam("schedule_date");
			}
		Comparator<State.Guide> order;
		if (sort == 1)
			order = Comparator.comparingInt((State.Guide g) -> -g.order_num);
		else if (sort == 2)
			order = Comparator.comparingInt((State.Guide g) -> -g.averageScore()).thenComparingInt(g -> -g.score_num);
		else if (sort == 3)
			order = Comparator.comparingInt((State.Guide g) -> -g.active_grade).thenComparingInt(g -> -g.online);
		else
			order = Comparator.comparingInt((State.Guide g) -> 0);
		JsonObject o = ok();
		for (int identity = 1; identity <= 2; identity++) {
			List<State.Guide> all = new ArrayList<>();
			for (State.Guide g : state.guides)
				if (g.identity == identity && (area == null || area.equals(g.area)) && (sex == 0 || g.sex == sex)
						&& (date == null || !state.full(g, date, 0)))
					all.add(g);
			all.sort(order.thenComparingInt(g -> g.id));
			List<State.Guide> rows = page(all, start, count);
			JsonElement list;
			if (rows.isEmpty() && start > 0) {
				list = JsonNull.INSTANCE;
			} else {
				JsonArray a = new JsonArray();
				for (State.Guide g : rows)
					a.add(guideJson(g));
				list = a;
			}
			o.add(identity == 1 ? "guide_info_list" : "travel_agency_info_list", list);
		}
		return o;
	}

	private JsonObject talks(JsonObject r) {
		State.Guide g = guideParam(r);
		List<State.Talk> all = new ArrayList<>();
		for (State.Talk t : state.talks)
			if (t.guide_id == g.id)
				all.add(t);
		all.sort(Comparator.comparing((State.Talk t) -> t.date).reversed().thenComparingInt(t -> -t.id));
		JsonArray list = new JsonArray();
		for (State.Talk t : page(all, num(r, "start_index"), num(r, "count_limit"))) {
			JsonObject i = new JsonObject();
			i.addProperty("talk_id", t.id);
			i.addProperty("words", t.words);
			i.addProperty("publish_date", t.date);
			i.add("talk_image_list", talkImages(t.images));
			list.add(i);
		}
		JsonObject o = ok();
		o.addProperty("count", list.size());
		o.add("guide_talk_list", list);
		return o;
	}

	// ---- bookings and payment ----

	private State.Guide bookable(JsonObject r, String area) {
		State.Guide g = guideParam(r);
		if (!area.equals(g.area))
			throw badParam("service_area");
		return g;
	}

	/** the user's best coupon that is theirs, unused and not expired */
	private State.Coupon bestCoupon(State.User u) {
		State.Coupon best = null;
		for (State.Coupon c : state.coupons)
			if (c.owner == u.id && c.used_by == 0 && !expired(c) && (best == null || c.discount > best.discount))
				best = c;
		return best;
	}

	private JsonObject preview(JsonObject r) {
		State.User u = session(r);
		String date = futureDate(r);
		String area = str(r, "service_area");
		State.Guide g = bookable(r, area);
		if (state.full(g, date, u.id)) {
			if (g.identity == 2)
				throw new Fail(11, "该旅行社的导购员工全被预约");
			throw new Fail(107, "该档期已被预定");
		}
		State.Coupon c = bestCoupon(u);
		JsonObject o = ok();
		o.addProperty("schedule_date", date);
		o.addProperty("service_area", area);
		o.addProperty("guide_name", g.name);
		o.addProperty("guide_portrait", url(g.portrait));
		o.addProperty("reservation", g.reservation);
		o.addProperty("reservation_final", Math.max(0, g.reservation - (c == null ? 0 : c.discount)));
		if (c != null) {
			o.addProperty("coupon_name", c.name);
			o.addProperty("coupon_code", c.code);
		}
		return o;
	}

	private String channel(JsonObject r) {
		String channel = state.payment_channels.get(String.valueOf(num(r, "payment_type")));
		if (channel == null)
			throw new Fail(12, "该支付方式还没开通");
		return channel;
	}

	/** a charge object as the payment SDK takes it, for the amount still owed on the order */
	private JsonObject charge(State.Order o, String kind, String channel, int amount) {
		// No payment service is asked for this charge: its id is made up here from a random UUID,
		// and the charge is only recorded on the order, so the amount in the reply is never
		// collected through any channel.
		State.Charge c = new State.Charge();
		c.id = "ch_" + UUID.randomUUID().toString().replace("-", "").substring(0, 24);
		c.kind = kind;
		c.channel = channel;
		c.created = System.currentTimeMillis() / 1000;
		o.charge = c;
		JsonObject j = new JsonObject();
		j.addProperty("id", c.id);
		j.addProperty("object", "charge");
		j.addProperty("created", c.created);
		j.addProperty("paid", false);
		j.addProperty("channel", channel);
		j.addProperty("amount", amount);
		j.addProperty("time_expire", c.created + State.CHARGE_SECONDS);
		JsonObject metadata = new JsonObject();
		metadata.addProperty("schedule_id", o.id);
		metadata.addProperty("kind", kind);
		j.add("metadata", metadata);
		return j;
	}

	private JsonObject payReservation(JsonObject r) {
		State.User u = session(r);
		String date = futureDate(r);
		String area = str(r, "service_area");
		State.Guide g = bookable(r, area);
		String channel = channel(r);
		State.Order o = null;
		for (State.Order x : state.orders)
			if (x.user_id == u.id && x.guide_id == g.id && x.date.equals(date) && x.status != State.CANCELLED && !x.reservation_paid)
				o = x;
		// also when this user has an unpaid try of their own: others may have paid for the guide since
		if (state.full(g, date, u.id))
			throw new Fail(107, "该档期已被预定");
		State.Coupon c = null;
		String code = opt(r, "coupon_code");
		if (code != null) {
			c = state.coupon(code);
			if (c == null || c.owner != u.id || expired(c))
				throw badParam("coupon_code");
			if (c.used_by != 0)
				throw new Fail(108, "优惠券已被使用");
		}
		if (o == null) {
			o = new State.Order();
			for (State.Order x : state.orders)
				o.id = Math.max(o.id, x.id);
			o.id++;
			o.user_id = u.id;
			o.guide_id = g.id;
			o.date = date;
			o.area = area;
			state.orders.add(o);
		}
		o.reservation = g.reservation;
		o.reservation_final = Math.max(0, g.reservation - (c == null ? 0 : c.discount));
		o.charge_per_hour = g.charge_per_hour;
		o.coupon_code = c == null ? null : c.code;
		o.place_order_time = time(new Date());
		JsonObject reply = ok();
		reply.addProperty("schedule_id", o.id);
		reply.addProperty("payment_status", 1);
		reply.addProperty("payment_amount", o.reservation_final);
		reply.add("pingxx_charge", charge(o, "reservation", channel, o.reservation_final));
		return reply;
	}

	/** payment_status as the screens read it: the service fee, 1 unpaid / 2 paid */
	private static int paymentStatus(State.Order o) {
		return o.service_paid ? 2 : 1;
	}

	private JsonObject orderList(JsonObject r, boolean cancelled) {
		State.User u = session(r);
		List<State.Order> mine = new ArrayList<>();
		for (State.Order o : state.orders)
			if (o.user_id == u.id && o.reservation_paid && (o.status == State.CANCELLED) == cancelled)
				mine.add(o);
		mine.sort(Comparator.comparingInt((State.Order o) -> -o.id));
		JsonArray list = new JsonArray();
		for (State.Order o : mine)
			list.add(order(new JsonObject(), o));
		JsonObject reply = ok();
		reply.add("schedule_list", list);
		return reply;
	}

	/** the keys of an order that its list row and its schedule info share */
	private JsonObject order(JsonObject j, State.Order o) {
		State.Guide g = state.guide(o.guide_id);
		j.addProperty("schedule_id", o.id);
		j.addProperty("schedule_date", o.date);
		j.addProperty("order_status", o.status);
		j.addProperty("service_area", o.area);
		j.addProperty("guide_id", g.id);
		j.addProperty("guide_name", g.name);
		j.addProperty("guide_portrait", url(g.portrait));
		j.addProperty("guide_sex", g.sex);
		j.addProperty("guide_im_user_id", g.im_user_id);
		j.addProperty("payment_status", paymentStatus(o));
		return j;
	}

	private JsonObject scheduleInfo(JsonObject r) {
		State.Order o = myOrder(session(r), r);
		JsonObject j = order(ok(), o);
		j.addProperty("reservation", o.reservation);
		j.addProperty("reservation_final", o.reservation_final);
		j.addProperty("service_charge", o.service_charge);
		j.addProperty("service_charge_final", o.service_charge_final);
		j.addProperty("service_charge_per_hour", o.charge_per_hour);
		j.addProperty("service_charge_instruction",
				"服务费每小时" + o.charge_per_hour / 100 + "元，不足1小时按1小时计算");
		j.addProperty("place_order_time", o.place_order_time);
		j.addProperty("service_start_time", o.service_start_time);
		j.addProperty("service_end_time", o.service_end_time);
		j.addProperty("order_cancel_time", o.order_cancel_time);
		return j;
	}

	private JsonObject cancelOrder(JsonObject r) {
		State.Order o = myOrder(session(r), r);
		if (o.status != State.BOOKED || !o.reservation_paid)
			throw badParam("schedule_id");
		o.status = State.CANCELLED;
		o.order_cancel_time = time(new Date());
		return ok();
	}

	/** the user's answer to the guide's request to start */
	private JsonObject startService(JsonObject r, boolean accept) {
		State.Order o = myOrder(session(r), r);
		if (o.status != State.APPLY_START)
			throw badParam("schedule_id");
		if (accept) {
			o.status = State.STARTED;
			o.service_start_time = time(new Date());
		} else {
			o.status = State.REFUSED_START;
		}
		return ok();
	}

	private JsonObject payService(JsonObject r) {
		State.Order o = myOrder(session(r), r);
		String channel = channel(r);
		if (o.status != State.FINISHED)
			throw badParam("schedule_id");
		JsonObject reply = ok();
		reply.addProperty("payment_status", paymentStatus(o));
		if (!o.service_paid) {
			reply.addProperty("payment_amount", o.service_charge_final);
			reply.add("pingxx_charge", charge(o, "service", channel, o.service_charge_final));
		}
		return reply;
	}

	private JsonObject waitPayOrders(JsonObject r) {
		State.User u = session(r);
		JsonArray ids = new JsonArray();
		for (State.Order o : state.orders)
			if (o.user_id == u.id && o.status == State.FINISHED && !o.service_paid)
				ids.add(o.id);
		JsonObject reply = ok();
		reply.add("wait_pay_order_id_list", ids);
		return reply;
	}

	// ---- chat contacts and positions ----

	/** the guides of the user's orders and those the user added as contacts */
	private JsonObject guideContacts(JsonObject r) {
		State.User u = session(r);
		Set<Integer> ids = new LinkedHashSet<>();
		for (State.Order o : state.orders)
			if (o.user_id == u.id && o.reservation_paid && o.status != State.CANCELLED)
				ids.add(o.guide_id);
		ids.addAll(u.contacts);
		JsonArray list = new JsonArray();
		for (int id : ids) {
			State.Guide g = state.guide(id);
			JsonObject i = new JsonObject();
			i.addProperty("im_user_id", g.im_user_id);
			i.addProperty("user_portrait", url(g.portrait));
			i.addProperty("user_name", g.name);
			i.addProperty("user_id", g.id);
			i.addProperty("sex", g.sex);
			list.add(i);
		}
		JsonObject reply = ok();
		reply.add("im_user_info_list", list);
		return reply;
	}

	private JsonObject addContact(JsonObject r) {
		State.User u = session(r, "customer_id");
		State.Guide g = guideParam(r);
		if (!u.contacts.contains(g.id))
			u.contacts.add(g.id);
		return ok();
	}

	private JsonObject guidePosition(JsonObject r) {
		session(r);
		State.Guide g = guideParam(r);
		// the screens read 12 as "the guide is offline"
		if (g.latitude == null || g.longitude == null)
			throw new Fail(12, "导游不在线，位置不详");
		JsonObject o = ok();
		o.addProperty("latitude", g.latitude);
		o.addProperty("longitude", g.longitude);
		return o;
	}

	private JsonObject evaluateGuide(JsonObject r) {
		State.Order o = myOrder(session(r), r);
		int score = num(r, "score");
		if (score < 1 || score > 5)
			throw badParam("score");
		if (num(r, "guide_id") != o.guide_id || o.status != State.FINISHED || o.score != 0)
			throw badParam("schedule_id");
		o.score = score;
		State.Guide g = state.guide(o.guide_id);
		g.score_sum += score;
		g.score_num++;
		return ok();
	}
}
