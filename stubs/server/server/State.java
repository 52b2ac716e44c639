package server;

import com.google.gson.Gson;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for the app's backend data: everything the replacement server knows, held in memory.
 * It starts from /seed.json (field names = the seed's keys); sessions, validation codes, uploads
 * and charges are made at run time. Guard changes with synchronized (state).
 */
public class State {

	/** how long a charge stays open for payment */
	public static final int CHARGE_SECONDS = 3600;

	/** order status numbers as the screens read them (MyOrderFragment); 6 = cancelled */
	public static final int BOOKED = 1, APPLY_START = 2, REFUSED_START = 3, STARTED = 4, FINISHED = 5, CANCELLED = 6;

	public static class User {
		public int id;
		public String phone = "", email = "";
		/** as the app sends it: MD5 of the plain password, compared as is */
		public String passwd;
		public String name;
		public int sex;
		/** a file name under image_host, or an absolute URL */
		public String portrait;
		public String im_user_id;
		public String push_token;
		/** the last position the app reported, null until then */
		public Double latitude, longitude;
		/** guides added through add_im_contact */
		public List<Integer> contacts = new ArrayList<>();
	}

	/** a guide (identity 1) or a travel agency (identity 2, with staff guides to book) */
	public static class Guide {
		public int id, identity, staff = 1;
		public String name, portrait, im_user_id, area, introduce;
		public int sex, active_grade, online;
		public int score_sum, score_num, order_num;
		/** cents */
		public int reservation, charge_per_hour;
		/** null while the guide's position is unknown */
		public Double latitude, longitude;

		public int averageScore() {
			return score_num == 0 ? 0 : Math.round((float) score_sum / score_num);
		}
	}

	public static class CustomerService {
		public String name, portrait, im_user_id, introduction;
		public int sex, score_sum, score_num;
	}

	public static class Talk {
		public int id, guide_id;
		/** yyyy-MM-dd */
		public String date, words;
		/** picture names without ".png"; each has a small copy named name + "_s" */
		public List<String> images = new ArrayList<>();
	}

	public static class Area {
		public String service_area, name_en, image;
	}

	public static class LocalInfo {
		/** type 1 scenic spot, 2 shopping, 3 hotel, 4 cuisine */
		public int id, type;
		public String name, location, introduction, image;
		public List<Talk> talks = new ArrayList<>();
	}

	public static class Coupon {
		public String code, name;
		/** yyyy-MM-dd, the last day it can be used */
		public String expiration_date;
		public int discount;
		/** user id, 0 while nobody has taken it */
		public int owner;
		/** the order it paid for, 0 while unused */
		public int used_by;
	}

	public static class Version {
		public int version_code;
		public String version_name, apk_url;
	}

	/** a charge handed to the payment host; only the host (the tests) marks it paid */
	public static class Charge {
		public String id, channel;
		/** "reservation" or "service" */
		public String kind;
		public long created;
		public boolean paid;
	}

	/** a booking (schedule) */
	public static class Order {
		public int id, user_id, guide_id;
		public String date, area;
		public int status = BOOKED;
		public boolean reservation_paid, service_paid;
		/** cents */
		public int reservation, reservation_final, charge_per_hour, service_charge, service_charge_final;
		public String coupon_code;
		public String place_order_time, service_start_time, service_end_time, order_cancel_time;
		/** the rating the user gave, 0 = none yet */
		public int score;
		/** the last charge issued for it */
		public Charge charge;
	}

	public Map<String, String> payment_channels = new HashMap<>();
	public Version version;
	public List<Area> service_areas = new ArrayList<>();
	public CustomerService customer_service;
	public List<Guide> guides = new ArrayList<>();
	public List<Talk> talks = new ArrayList<>();
	public List<LocalInfo> local_information = new ArrayList<>();
	public List<User> users = new ArrayList<>();
	public List<Coupon> coupons = new ArrayList<>();
	public List<Order> orders = new ArrayList<>();

	/** sessionid -> user id */
	public Map<String, Integer> sessions = new HashMap<>();
	/** phone number or email -> the last validation code sent to it */
	public Map<String, String> codes = new HashMap<>();
	/** uploaded picture uri (under image_host) -> bytes */
	public Map<String, byte[]> uploads = new HashMap<>();
	public int uploadCount;

	public static State load() {
		try (Reader in = new InputStreamReader(State.class.getResourceAsStream("/seed.json"), StandardCharsets.UTF_8)) {
			return new Gson().fromJson(in, State.class);
		} catch (Exception e) {
			throw new IllegalStateException("cannot read /seed.json", e);
		}
	}

	public User user(int id) {
		for (User u : users)
			if (u.id == id)
				return u;
		return null;
	}

	/** by phone number or email */
	public User account(String account) {
		for (User u : users)
			if (account.equals(u.phone) || account.equalsIgnoreCase(u.email))
				return u;
		return null;
	}

	public Guide guide(int id) {
		for (Guide g : guides)
			if (g.id == id)
				return g;
		return null;
	}

	public Order order(int id) {
		for (Order o : orders)
			if (o.id == id)
				return o;
		return null;
	}

	public Coupon coupon(String code) {
		for (Coupon c : coupons)
			if (c.code.equalsIgnoreCase(code))
				return c;
		return null;
	}

	public LocalInfo localInfo(int id) {
		for (LocalInfo l : local_information)
			if (l.id == id)
				return l;
		return null;
	}

	/**
	 * Whether every guide of g is booked on that date. Paid bookings always count; an unpaid one
	 * counts while its charge is open, unless it is forUser's own (forUser 0: only paid bookings count).
	 */
	public boolean full(Guide g, String date, int forUser) {
		int held = 0;
		for (Order o : orders)
			if (o.guide_id == g.id && o.date.equals(date) && o.status != CANCELLED
					&& (o.reservation_paid || (forUser != 0 && o.user_id != forUser && o.charge != null
							&& o.charge.created + CHARGE_SECONDS > System.currentTimeMillis() / 1000)))
				held++;
		return held >= Math.max(1, g.staff);
	}
}
