/*
 * Builds and sends the app's HTTP API requests and hands each reply to a caller-supplied listener.
 * Most public methods put their arguments into a list of MyKeyValues entries, append the current
 * time in milliseconds to a URL from MyConfig.URL, and pass both to the HttpBase instance created
 * in the constructor. A few wrap the caller's listener so the JSON reply is parsed into a User,
 * IMUser, Schedule or list of ids, and turn a JSONException into an ErrorCode failure; Login also
 * stores the parsed user in MyApp and SaveUtil. Image methods delegate to HttpBase bitmap loaders,
 * and UpLoadImage encodes its bitmap through AsyncUtil before sending. Paging and score arguments
 * are checked up front, throwing IllegalArgumentException before any request is queued.
 */
package com.zalrevan.sisa.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.android.volley.Request;
import com.zalrevan.sisa.Interface.HttpListener.OnEntityConnectListener;
import com.zalrevan.sisa.Interface.HttpListener.OnEntityListConnectListener;
import com.zalrevan.sisa.Interface.HttpListener.OnSimpleConnectListener;
import com.zalrevan.sisa.bean.IMUser;
import com.zalrevan.sisa.bean.MyKeyValues;
import com.zalrevan.sisa.bean.Schedule;
import com.zalrevan.sisa.bean.User;
import com.zalrevan.sisa.config.MyApp;
import com.zalrevan.sisa.config.MyConfig;
import com.zalrevan.sisa.util.HttpBase.ErrorCode;
import com.zalrevan.sisa.util.HttpBase.JsonObjectListener;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("SimpleDateFormat")
public class HttpUtil {

	/**
	 * Added as the "p_version" entry in the requests that carry one, so changing it changes all of
	 * those requests at once; Register and Login include it, while GetValidateCode, CheckVersion
	 * and the local-info requests do not.
	 */
	private static final int P_VERSION = 1;
	/**
	 * The only state this class holds: every request, image load and StopQueue call goes through
	 * this one HttpBase.
	 */
	HttpBase base;

	/**
	 * The context is only handed to HttpBase; this class does nothing else with it.
	 */
	public HttpUtil(Context context) {
		base = new HttpBase(context);
	}

	/**
	 * Forwards directly to HttpBase; this class has no state of its own to reset afterwards.
	 */
	public void StopQueue() {
		base.stopQueue();
	}

	/**
	 * 获取验证码，手机号为空时按邮箱获取
	 */
	public void GetValidateCode(String phone_num, String email,
								JsonObjectListener jsonObjectListener) {
		// Exactly one identifier is sent. A phone number of null or "" sends the email, and
		// otherwise only the phone number is sent. For example, ("", "a@b") sends email=a@b, while
		// ("123", "a@b") sends phone_num=123 and drops the email.
		List<MyKeyValues> keyValues = new ArrayList<MyKeyValues>();
		if (phone_num == null || phone_num.equals(""))
			keyValues.add(new MyKeyValues("email", email, 6));
		else
			keyValues.add(new MyKeyValues("phone_num", phone_num,
					6));
		// The millisecond timestamp appended to the URL makes calls made in different milliseconds
		// use different URLs; every request in this class builds its URL the same way.
		base.doGetEntityConnect(Request.Method.POST,
                MyConfig.URL.Get_Validate_code
						+ System.currentTimeMillis(), keyValues, false,
				jsonObjectListener);
	}

	/**
	 * 上传图片，图片在后台线程中转换为字符串
	 */
	public void UpLoadImage(final int image_type, final Bitmap bitmap,
							final JsonObjectListener listener) {
		// Work is split in two steps. onDoInBackground turns the bitmap into a string, and
		// onFinished builds and sends the request from that string, so the request depends on
		// onDoInBackground having set image_data first.
		AsyncUtil.execute(new AsyncUtil.CallBack() {

			// Shared between the two callback steps: written by onDoInBackground and read by
			// onFinished.
			String image_data = null;

			@Override
			public void onPrepare() {
			}

			@Override
			public void onFinished() {
				// If the conversion threw, image_data is still null here and the request is sent
				// with that null value rather than being skipped.
				List<MyKeyValues> keyValues = new ArrayList<MyKeyValues>();
				keyValues.add(new MyKeyValues("image_type", image_type,
						1));
				keyValues.add(new MyKeyValues("image_data", image_data,
						5));
				// The only request in this class that passes true as the fourth argument to
				// doGetEntityConnect; every other call passes false.
				base.doGetEntityConnect(Request.Method.POST,
                        MyConfig.URL.UpLoadImage
								+ System.currentTimeMillis(), keyValues,
						true, listener);
			}

			@Override
			public void onDoInBackground() {
				try {
					image_data = BitmapUtil.Bitmap2String(bitmap);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * 版本升降级信息
	 */
	public void CheckVersion(int version_code,
			JsonObjectListener jsonObjectListener) {
		// version_code is the only value the caller supplies; app_type and sys_type are fixed in
		// code.
		List<MyKeyValues> keyValues = new ArrayList<MyKeyValues>();
		keyValues.add(new MyKeyValues("app_type", 2,
				1));
		keyValues.add(new MyKeyValues("sys_type", 2,
				1));
		keyValues.add(new MyKeyValues("version_code", version_code,
				1));

		base.doGetEntityConnect(Request.Method.POST,
                MyConfig.URL.Check_Version
						+ System.currentTimeMillis(), keyValues, false,
				jsonObjectListener);
	}

	/**
	 * 获取服务城市列表
	 */
	public void GetSupportedServiceArea(JsonObjectListener jsonObjectListener) {
		// Sent as a GET with an empty parameter list, so only the timestamped URL varies between
		// calls.
		List<MyKeyValues> keyValues = new ArrayList<MyKeyValues>();

		base.doGetEntityConnect(Request.Method.GET,
                MyConfig.URL.Get_Service_Support_Area
						+ System.currentTimeMillis(), keyValues, false,
				jsonObjectListener);
	}

	/**
	 * 获取支付宝订单信息
	 */
	public void GetAlipayOrderInfo(String app_id, String appenv,
			String out_trade_no, String subject, String body,
			JsonObjectListener jsonObjectListener) {
		// All five strings are added as given, with no null or empty checks, so a missing value is
		// passed on to MyKeyValues unchanged.
		List<MyKeyValues> keyValues = new ArrayList<MyKeyValues>();
		keyValues.add(new MyKeyValues("app_id", app_id, 6));
		keyValues.add(new MyKeyValues("appenv", appenv, 6));
		keyValues.add(new MyKeyValues("out_trade_no", out_trade_no,
				6));
		keyValues.add(new MyKeyValues("subject", subject, 6));
		keyValues.add(new MyKeyValues("body", body, 6));

		base.doGetEntityConnect(Request.Method.POST,
                MyConfig.URL.GetAlipayOrderInfo
						+ System.currentTimeMillis(), keyValues, false,
				jsonObjectListener);
	}

	/**
	 * 获取微信订单信息
	 */
	public void GetWeiXinOrderInfo(String out_trade_no,
			JsonObjectListener jsonObjectListener) {
		List<MyKeyValues> keyValues = new ArrayList<MyKeyValues>();
		keyValues.add(new MyKeyValues("out_trade_no", out_trade_no,
				6));

		base.doGetEntityConnect(Request.Method.POST,
                MyConfig.URL.GetWeiXinOrderInfo
						+ System.currentTimeMillis(), keyValues, false,
				jsonObjectListener);
	}

	/**
	 * 用户注册，密码以MD5形式上传
	 */
	public void Register(String push_token, String phone_num,
			String validate_code, String passwd, String user_name, int sex,
			String user_portrait, JsonObjectListener jsonObjectListener) {
		// The phone number is sent under the key "account", the same key Login uses for its
		// account argument.
		List<MyKeyValues> keyValues = new ArrayList<MyKeyValues>();
		keyValues.add(new MyKeyValues("sys_type", 2,
				1));
		keyValues.add(new MyKeyValues("p_version", P_VERSION, 1));
		keyValues.add(new MyKeyValues("push_token", push_token,
				6));
		keyValues
				.add(new MyKeyValues("account", phone_num, 6));
		keyValues.add(new MyKeyValues("validate_code", validate_code,
				6));
		// The password is hashed with PasswordUtil.getMD5 before it is added. ResetPassWord and
		// ChangePassWord hash it the same way, so the raw password never enters their parameter
		// lists.
		keyValues.add(new MyKeyValues("passwd", PasswordUtil.getMD5(passwd),
				6));
		keyValues.add(new MyKeyValues("user_name", user_name,
				6));
		keyValues.add(new MyKeyValues("sex", sex, 1));
		keyValues.add(new MyKeyValues("user_portrait", user_portrait,
				6));

		base.doGetEntityConnect(Request.Method.POST,
                MyConfig.URL.Register
						+ System.currentTimeMillis(), keyValues, false,
				jsonObjectListener);
	}

	/**
	 * 用户登录，成功后保存用户信息
	 */
	public void Login(String account, String passwd, String push_token,
			final OnSimpleConnectListener lisener) {
		// The caller's listener has no payload. Success is reported only after the reply has been
		// parsed and stored locally, and any error from the request or the parsing comes back
		// through OnFailure.
		List<MyKeyValues> keyValues = new ArrayList<MyKeyValues>();
		keyValues.add(new MyKeyValues("sys_type", 2,
				1));
		keyValues.add(new MyKeyValues("p_version", P_VERSION, 1));
		keyValues.add(new MyKeyValues("account", account, 6));
		// Unlike Register, ResetPassWord and ChangePassWord, no hashing happens here: passwd is
		// added exactly as passed in.
		keyValues
				.add(new MyKeyValues("passwd", passwd, 6));
		keyValues.add(new MyKeyValues("push_token", push_token,
				6));
		base.doGetEntityConnect(Request.Method.POST,
                MyConfig.URL.Login
						+ System.currentTimeMillis(), keyValues, false,
				new JsonObjectListener() {
					@Override
					public void OnSuccess(JSONObject json) {
						// Every field except sex is read with getInt or getString, which throw
						// JSONException when the key is absent, so a reply missing any of them
						// goes straight to the catch and nothing is stored.
						User user = new User();
						try {
							user.setUser_id(json.getInt("user_id"));
							user.setSessionid(json.getString("sessionid"));
							user.setPhone_num(json.getString("phone_num"));
							user.setEmail(json.getString("email"));
							user.setUser_name(json.getString("user_name"));
							user.setUser_portrait(json
									.getString("user_portrait"));
							// isNull is true for both a missing key and an explicit JSON null, so
							// sex is read only when present and otherwise left as the User
							// default.
							if (!json.isNull("sex"))
								user.setSex(json.getInt("sex"));
							user.setIm_user_id(json.getString("im_user_id"));

							// Every field has been read before this point, so the global user is
							// replaced only by a fully built object.
							MyApp.getInstance().setUser(user);

							// These reads repeat keys that already succeeded above, so no
							// JSONException can occur after MyApp has been updated; the in-memory
							// and saved user always change together.
							SaveUtil.commit("user_id", json.getInt("user_id"));
							SaveUtil.commit("sessionid",
									json.getString("sessionid"));
							SaveUtil.commit("user_portrait",
									json.getString("user_portrait"));

							// Called last, so a listener reacting to success can rely on MyApp and
							// SaveUtil already holding the new session.
							lisener.OnSuccess();
						} catch (JSONException e) {
							e.printStackTrace();
							// Code -3 marks a local parse failure; GetUserInfo, GetIMUserInfo and
							// getUnPaidOrderId use the same code, while GetScheduleInfo uses -1.
							lisener.OnFailure(new ErrorCode(-3,
									"JSON解析异常"));
						}
					}

					@Override
					public void OnFailure(ErrorCode reason) {
						lisener.OnFailure(reason);
					}
				});
	}

	/**
	 * 用户退出登录
	 */
	public void Logout(int user_id, String sessionid, String push_token,
			JsonObjectListener jsonObjectListener) {
		// Only sends the request; nothing stored by Login in MyApp or SaveUtil is cleared here,
		// whatever the reply.
		List<MyKeyValues> keyValues = new ArrayList<MyKeyValues>();
		keyValues.add(new MyKeyValues("user_id", user_id, 1));
		keyValues.add(new MyKeyValues("sessionid", sessionid,
				6));
		keyValues.add(new MyKeyValues("push_token", push_token,
				6));

		base.doGetEntityConnect(Request.Method.POST,
                MyConfig.URL.Logout
						+ System.currentTimeMillis(), keyValues, false,
				jsonObjectListener);
	}

	/**
	 * 获取旅行社广告信息
	 */
	public void getServicePerson(JsonObjectListener jsonObjectListener) {
		// Like GetSupportedServiceArea, a GET with no parameters, and the reply goes to the caller
		// untouched.
		List<MyKeyValues> keyValues = new ArrayList<MyKeyValues>();
		base.doGetEntityConnect(Request.Method.GET,
                MyConfig.URL.GetSerVicePerSon
						+ System.currentTimeMillis(), keyValues, false,
				jsonObjectListener);
	}

	/**
	 * 重置密码
	 */
	public void ResetPassWord(String phone_num, String email,
			String validate_code, String passwd,
			JsonObjectListener jsonObjectListener) {
		// Both phone_num and email are always added, even when one is null or empty; unlike
		// GetValidateCode, there is no choosing between them here.
		List<MyKeyValues> keyValues = new ArrayList<MyKeyValues>();
		keyValues.add(new MyKeyValues("phone_num", phone_num,
				6));
		keyValues.add(new MyKeyValues("email", email, 6));
		keyValues.add(new MyKeyValues("validate_code", validate_code,
				6));
		keyValues.add(new MyKeyValues("passwd", PasswordUtil.getMD5(passwd),
				6));

		base.doGetEntityConnect(Request.Method.POST,
                MyConfig.URL.ResetPassWord
						+ System.currentTimeMillis(), keyValues, false,
				jsonObjectListener);
	}

	/**
	 * 登录后修改密码
	 */
	public void ChangePassWord(int user_id, String sessionid,
			String validate_code, String passwd,
			JsonObjectListener jsonObjectListener) {
		// The account is identified by user_id plus sessionid rather than by phone or email as in
		// ResetPassWord; the password is hashed the same way.
		List<MyKeyValues> keyValues = new ArrayList<MyKeyValues>();
		keyValues.add(new MyKeyValues("user_id", user_id, 1));
		keyValues.add(new MyKeyValues("sessionid", sessionid,
				6));
		keyValues.add(new MyKeyValues("validate_code", validate_code,
				6));
		keyValues.add(new MyKeyValues("passwd", PasswordUtil.getMD5(passwd),
				6));

		base.doGetEntityConnect(Request.Method.POST,
                MyConfig.URL.ChangePassWord
						+ System.currentTimeMillis(), keyValues, false,
				jsonObjectListener);
	}

	/**
	 * 获取用户基本信息
	 */
	public void GetUserInfo(int user_id, String sessionid,
			final OnEntityConnectListener<User> lisener) {
		// Parses the reply into a new User and hands it to the listener. Unlike Login, it does not
		// touch MyApp or SaveUtil.
		List<MyKeyValues> keyValues = new ArrayList<MyKeyValues>();
		keyValues.add(new MyKeyValues("p_version", P_VERSION, 1));
		keyValues.add(new MyKeyValues("user_id", user_id, 1));
		keyValues.add(new MyKeyValues("sessionid", sessionid,
				6));

		base.doGetEntityConnect(Request.Method.POST,
                MyConfig.URL.GetUserInfo
						+ System.currentTimeMillis(), keyValues, false,
				new JsonObjectListener() {
					@Override
					public void OnSuccess(JSONObject json) {
						User user = new User();
						try {
							// Here user_id is optional and left at the User default when null,
							// whereas Login treats it as required; the string fields remain
							// required.
							if (!json.isNull("user_id"))
								user.setUser_id(json.getInt("user_id"));
							user.setSessionid(json.getString("sessionid"));
							user.setPhone_num(json.getString("phone_num"));
							user.setEmail(json.getString("email"));
							user.setUser_name(json.getString("user_name"));
							user.setUser_portrait(json
									.getString("user_portrait"));
							if (!json.isNull("sex"))
								user.setSex(json.getInt("sex"));
							user.setIm_user_id(json.getString("im_user_id"));
						} catch (JSONException e) {
							e.printStackTrace();
							lisener.OnFailure(new ErrorCode(-3,
									"JSON解析异常"));
							// Returning here keeps the listener from receiving OnSuccess after
							// OnFailure for the same reply.
							return;
						}
						// Kept outside the try, so an exception thrown by the listener's own
						// OnSuccess is not caught and reported as a parse failure.
						lisener.OnSuccess(user);
					}

					@Override
					public void OnFailure(ErrorCode reason) {
						lisener.OnFailure(reason);
					}
				});
	}

	/**
	 * 保存用户信息到服务器
	 */
	public void SaveUserInfo(int user_id, String sessionid, String email,
			String validate_code, String user_name, String user_portrait,
			int sex, JsonObjectListener jsonObjectListener) {
		// All eight fields are added on every call, whichever of them the caller actually changed.
		List<MyKeyValues> keyValues = new ArrayList<MyKeyValues>();
		keyValues.add(new MyKeyValues("p_version", P_VERSION, 1));
		keyValues.add(new MyKeyValues("user_id", user_id, 1));
		keyValues.add(new MyKeyValues("sessionid", sessionid,
				6));
		keyValues.add(new MyKeyValues("email", email, 6));
		keyValues.add(new MyKeyValues("validate_code", validate_code,
				6));
		keyValues.add(new MyKeyValues("user_name", user_name,
				6));
		keyValues.add(new MyKeyValues("user_portrait", user_portrait,
				6));
		keyValues.add(new MyKeyValues("sex", sex, 1));

		base.doGetEntityConnect(Request.Method.POST,
                MyConfig.URL.SaveUserInfo
						+ System.currentTimeMillis(), keyValues, false,
				jsonObjectListener);
	}

	/**
	 * 获取im用户信息
	 */
	public void GetIMUserInfo(String im_user_id,
			final OnEntityConnectListener<IMUser> listener) {
		// Looks up by im_user_id alone, with no session or p_version, and parses only three fields
		// of the reply into an IMUser.
		List<MyKeyValues> keyValues = new ArrayList<MyKeyValues>();
		keyValues.add(new MyKeyValues("im_user_id", im_user_id,
				6));

		base.doGetEntityConnect(Request.Method.POST,
                MyConfig.URL.GetIMUserInfo
						+ System.currentTimeMillis(), keyValues, false,
				new JsonObjectListener() {
					@Override
					public void OnSuccess(JSONObject json) {
						IMUser imUser = new IMUser();
						try {
							// The reply's "user_name" is stored as the IMUser nick name; a missing
							// user_name or user_portrait fails the whole parse.
							imUser.setNick_name(json.getString("user_name"));
							imUser.setUser_portrait(json
									.getString("user_portrait"));
							if (!json.isNull("sex"))
								imUser.setSex(json.getInt("sex"));
						} catch (JSONException e) {
							// Unlike the other parse failures in this class, nothing is printed
							// before the failure is reported.
							listener.OnFailure(new ErrorCode(-3,
									"JSON解析异常"));
							return;
						}
						listener.OnSuccess(imUser);
					}

					@Override
					public void OnFailure(ErrorCode reason) {
						listener.OnFailure(reason);
					}
				});
	}

	/**
	 * 上传用户的实时地理位置
	 */
	public void ReportPosition(int user_id, String sessionid, float latitude,
			float longitude, JsonObjectListener jsonObjectListener) {
		// Latitude and longitude are taken as floats and added directly, with no range check.
		List<MyKeyValues> keyValues = new ArrayList<MyKeyValues>();
		keyValues.add(new MyKeyValues("p_version", P_VERSION, 1));
		keyValues.add(new MyKeyValues("sessionid", sessionid,
				6));
		keyValues.add(new MyKeyValues("user_id", user_id, 1));
		keyValues.add(new MyKeyValues("latitude", latitude,
				2));
		keyValues.add(new MyKeyValues("longitude", longitude,
				2));

		base.doGetEntityConnect(Request.Method.POST,
                MyConfig.URL.ReportPosition
						+ System.currentTimeMillis(), keyValues, false,
				jsonObjectListener);
	}

	/**
	 * 优惠券列表
	 */
	public void GetMyCoupon(int user_id, String sessionid,
			JsonObjectListener jsonObjectListener) {
		// Standard session request: p_version, user_id and sessionid, with the reply passed
		// through unparsed.
		List<MyKeyValues> keyValues = new ArrayList<MyKeyValues>();
		keyValues.add(new MyKeyValues("p_version", P_VERSION, 1));
		keyValues.add(new MyKeyValues("user_id", user_id, 1));
		keyValues.add(new MyKeyValues("sessionid", sessionid,
				6));

		base.doGetEntityConnect(Request.Method.POST,
                MyConfig.URL.GetMyCoupon
						+ System.currentTimeMillis(), keyValues, false,
				jsonObjectListener);
	}

	/**
	 * 添加优惠券
	 */
	public void AddNewCoupon(int user_id, String sessionid, String coupon_code,
			JsonObjectListener jsonObjectListener) {
		// Same session entries as GetMyCoupon plus the coupon code, added without checks.
		List<MyKeyValues> keyValues = new ArrayList<MyKeyValues>();
		keyValues.add(new MyKeyValues("p_version", P_VERSION, 1));
		keyValues.add(new MyKeyValues("user_id", user_id, 1));
		keyValues.add(new MyKeyValues("sessionid", sessionid,
				6));
		keyValues.add(new MyKeyValues("coupon_code", coupon_code,
				6));

		base.doGetEntityConnect(Request.Method.POST,
                MyConfig.URL.AddNewCoupon
						+ System.currentTimeMillis(), keyValues, false,
				jsonObjectListener);
	}

	/**
	 * 向导预约列表
	 */
	public void QueryGuide(String schedule_date, String service_area, int sex,
			int sort_by, int start_index, int count_limit,
			JsonObjectListener jsonObjectListener) {
		// Only a negative start_index is rejected, so 0 is accepted here; count_limit is not
		// checked at all. For example, start_index 0 with count_limit 0 is still sent.
		if (start_index < 0)
			throw new IllegalArgumentException("start_index < 0");
		List<MyKeyValues> keyValues = new ArrayList<MyKeyValues>();
		keyValues.add(new MyKeyValues("p_version", P_VERSION, 1));
		keyValues.add(new MyKeyValues("schedule_date", schedule_date,
				6));
		keyValues.add(new MyKeyValues("service_area", service_area,
				6));
		keyValues.add(new MyKeyValues("sex", sex, 1));
		keyValues.add(new MyKeyValues("sort_by", sort_by, 1));
		keyValues.add(new MyKeyValues("start_index", start_index,
				1));
		keyValues.add(new MyKeyValues("count_limit", count_limit,
				1));

		base.doGetEntityConnect(Request.Method.POST,
                MyConfig.URL.QueryGuide
						+ System.currentTimeMillis(), keyValues, false,
				jsonObjectListener);
	}
	
	/**
	 * 分页获取留言信息
	 */
	public void getTalkbypage(int guide_id, int start_index,
			int count_limit, JsonObjectListener jsonObjectListener) {
		// Same rule as QueryGuide: negative start_index throws, this time with no message, and 0
		// is allowed.
		if (start_index < 0)
			throw new IllegalArgumentException();

		List<MyKeyValues> keyValues = new ArrayList<MyKeyValues>();
		keyValues.add(new MyKeyValues("p_version", P_VERSION, 1));
		keyValues.add(new MyKeyValues("guide_id", guide_id, 1));
		keyValues.add(new MyKeyValues("start_index", start_index,
				1));
		keyValues.add(new MyKeyValues("count_limit", count_limit,
				1));

		base.doGetEntityConnect(Request.Method.POST,
                MyConfig.URL.GetGuideTalk
						+ System.currentTimeMillis(), keyValues, false,
				jsonObjectListener);
	}

	/**
	 * 预览预约支付信息
	 */
	public void PreviewList(int user_id, String sessionid, int guide_id,
			String schedule_date, String service_area,
			JsonObjectListener jsonObjectListener) {
		// Sends the same guide, date and area entries as PayReservation, but without payment_type
		// or coupon_code.
		List<MyKeyValues> keyValues = new ArrayList<MyKeyValues>();
		keyValues.add(new MyKeyValues("p_version", P_VERSION, 1));
		keyValues.add(new MyKeyValues("user_id", user_id, 1));
		keyValues.add(new MyKeyValues("sessionid", sessionid,
				6));
		keyValues.add(new MyKeyValues("guide_id", guide_id, 1));
		keyValues.add(new MyKeyValues("schedule_date", schedule_date,
				6));
		keyValues.add(new MyKeyValues("service_area", service_area,
				6));

		base.doGetEntityConnect(Request.Method.POST,
                MyConfig.URL.PreviewList
						+ System.currentTimeMillis(), keyValues, false,
				jsonObjectListener);
	}

	/**
	 * 支付预约费用
	 */
	public void PayReservation(int user_id, String sessionid, int guide_id,
			String schedule_date, String service_area, int payment_type,
			String coupon_code, JsonObjectListener jsonObjectListener) {
		// coupon_code is always added, even when the caller has none to use; the payment itself is
		// handled by the reply the listener receives.
		List<MyKeyValues> keyValues = new ArrayList<MyKeyValues>();
		keyValues.add(new MyKeyValues("p_version", P_VERSION, 1));
		keyValues.add(new MyKeyValues("user_id", user_id, 1));
		keyValues.add(new MyKeyValues("sessionid", sessionid,
				6));
		keyValues.add(new MyKeyValues("guide_id", guide_id, 1));
		keyValues.add(new MyKeyValues("schedule_date", schedule_date,
				6));
		keyValues.add(new MyKeyValues("service_area", service_area,
				6));
		keyValues.add(new MyKeyValues("payment_type", payment_type,
				1));
		keyValues.add(new MyKeyValues("coupon_code", coupon_code,
				6));

		base.doGetEntityConnect(Request.Method.POST,
                MyConfig.URL.PayRaeservation
						+ System.currentTimeMillis(), keyValues, false,
				jsonObjectListener);
	}


	/**
	 * 获取预约支付结果
	 */
	public void GetPayResult(int user_id, String sessionid, int schedule_id,
			JsonObjectListener jsonObjectListener) {
		// The reply is passed to the caller unparsed; interpreting the payment result is the
		// listener's job.
		List<MyKeyValues> keyValues = new ArrayList<MyKeyValues>();
		keyValues.add(new MyKeyValues("p_version", P_VERSION, 1));
		keyValues.add(new MyKeyValues("user_id", user_id, 1));
		keyValues.add(new MyKeyValues("sessionid", sessionid,
				6));
		keyValues.add(new MyKeyValues("schedule_id", schedule_id,
				6));

		base.doGetEntityConnect(Request.Method.POST,
                MyConfig.URL.GetPayResult
						+ System.currentTimeMillis(), keyValues, false,
				jsonObjectListener);
	}

	/**
	 * 待出发的订单列表
	 */
	public void ListAllWaitStartOrder(int user_id, String sessionid,
			JsonObjectListener jsonObjectListener) {
		// Same request as GetAllStartOrder, which uses the same URL and the same three entries.
		List<MyKeyValues> keyValues = new ArrayList<MyKeyValues>();
		keyValues.add(new MyKeyValues("p_version", P_VERSION, 1));
		keyValues.add(new MyKeyValues("user_id", user_id, 1));
		keyValues.add(new MyKeyValues("sessionid", sessionid,
				6));

		base.doGetEntityConnect(Request.Method.POST,
                MyConfig.URL.ListAllWaitStartOrder
						+ System.currentTimeMillis(), keyValues, false,
				jsonObjectListener);
	}

	/**
	 * 分页获取我的订单列表
	 */
	public void ListMyOrderByPage(int user_id, String sessionid,
			int start_index, int count_limit,
			JsonObjectListener jsonObjectListener) {
		// Paging here starts at 1, stricter than QueryGuide and getTalkbypage. For example,
		// start_index 0 throws here but is accepted there, and count_limit 0 also throws here.
		if (start_index < 1 || count_limit < 1)
			throw new IllegalArgumentException(
					"start_index < 1 || count_limit < 1");

		List<MyKeyValues> keyValues = new ArrayList<MyKeyValues>();
		keyValues.add(new MyKeyValues("p_version", P_VERSION, 1));
		keyValues.add(new MyKeyValues("user_id", user_id, 1));
		keyValues.add(new MyKeyValues("sessionid", sessionid,
				6));
		keyValues.add(new MyKeyValues("start_index", start_index,
				1));
		keyValues.add(new MyKeyValues("count_limit", count_limit,
				1));

		base.doGetEntityConnect(Request.Method.POST,
                MyConfig.URL.ListMyOrderByPage
						+ System.currentTimeMillis(), keyValues, false,
				jsonObjectListener);
	}

	/**
	 * 获取本地资讯列表
	 */
	public void GetLocalInfoList(int start_index, int count_limit,
			int information_type, JsonObjectListener listener) {
		// No session entries and no argument checks; any start_index, count_limit or
		// information_type is sent as given.
		List<MyKeyValues> keyValues = new ArrayList<MyKeyValues>();
		keyValues.add(new MyKeyValues("start_index", start_index,
				1));
		keyValues.add(new MyKeyValues("count_limit", count_limit,
				1));
		keyValues.add(new MyKeyValues("information_type", information_type,
				1));

		base.doGetEntityConnect(Request.Method.POST,
                MyConfig.URL.GetLocalList
						+ System.currentTimeMillis(), keyValues, false,
				listener);
	}

	/**
	 * 根据资讯ID获取资讯详情
	 */
	public void GetLocalInfoDetail(int id, JsonObjectListener listener) {
		// The only entry is the item id; the reply is passed through unparsed.
		List<MyKeyValues> keyValues = new ArrayList<MyKeyValues>();
		keyValues.add(new MyKeyValues("id", id, 1));

		base.doGetEntityConnect(Request.Method.POST,
                MyConfig.URL.GetLocalListDetail
						+ System.currentTimeMillis(), keyValues, false, listener);
	}

	/**
	 * 获取订单详情
	 */
	public void GetScheduleInfo(int user_id, String sessionid, int schedule_id,
			final OnEntityConnectListener<Schedule> lisener) {
		// Parses the reply into a Schedule. Some fields are required, some default to 0, and the
		// rest are optional and left unset when null.
		List<MyKeyValues> keyValues = new ArrayList<MyKeyValues>();
		keyValues.add(new MyKeyValues("p_version", P_VERSION, 1));
		keyValues.add(new MyKeyValues("user_id", user_id, 1));
		keyValues.add(new MyKeyValues("sessionid", sessionid,
				6));
		keyValues
				.add(new MyKeyValues("schedule_id", schedule_id, 1));

		base.doGetEntityConnect(Request.Method.POST,
                MyConfig.URL.GetScheduleInfo
						+ System.currentTimeMillis(), keyValues, false,
				new JsonObjectListener() {
					@Override
					public void OnSuccess(JSONObject json) {
						Schedule schedule = new Schedule();
						try {
							// schedule_id is optional; when null it keeps the Schedule default
							// rather than an explicit 0.
							if (!json.isNull("schedule_id"))
								schedule.setSchedule_id(json
										.getInt("schedule_id"));

							// schedule_date, service_area, guide_name, guide_portrait and
							// guide_im_user_id are read unguarded, so any of them missing sends
							// the whole reply to the catch.
							schedule.setSchedule_date(json
									.getString("schedule_date"));

							// order_status and guide_id are the only fields set to an explicit 0
							// when null; every other guarded field keeps its default.
							if (!json.isNull("order_status"))
								schedule.setOrder_status(json
										.getInt("order_status"));
							else
								schedule.setOrder_status(0);

							schedule.setService_area(json
									.getString("service_area"));

							if (!json.isNull("guide_id"))
								schedule.setGuide_id(json.getInt("guide_id"));
							else
								schedule.setGuide_id(0);

							schedule.setGuide_name(json.getString("guide_name"));
							schedule.setGuide_portrait(json
									.getString("guide_portrait"));

							// From here on, each numeric or time field is read only when present
							// and non-null, so a partial reply still yields a Schedule.
							if (!json.isNull("guide_sex"))
								schedule.setGuide_sex(json.getInt("guide_sex"));
							schedule.setGuide_im_user_id(json
									.getString("guide_im_user_id"));

							if (!json.isNull("payment_status"))
								schedule.setPayment_status(json
										.getInt("payment_status"));
							if (!json.isNull("reservation"))
								schedule.setReservation(json
										.getInt("reservation"));
							if (!json.isNull("reservation_final"))
								schedule.setReservation_final(json
										.getInt("reservation_final"));
							if (!json.isNull("service_charge"))
								schedule.setService_charge(json
										.getInt("service_charge"));
							if (!json.isNull("service_coupon_name"))
								schedule.setService_coupon_name(json
										.getString("service_coupon_name"));
							if (!json.isNull("service_charge_final"))
								schedule.setService_charge_final(json
										.getInt("service_charge_final"));
							if (!json.isNull("place_order_time"))
								schedule.setPlace_order_time(json
										.getString("place_order_time"));
							if (!json.isNull("service_start_time"))
								schedule.setService_start_time(json
										.getString("service_start_time"));
							if (!json.isNull("service_end_time"))
								schedule.setService_end_time(json
										.getString("service_end_time"));
							if (!json.isNull("order_cancel_time"))
								schedule.setOrder_cancel_time(json
										.getString("order_cancel_time"));
							if (!json.isNull("service_charge_per_hour"))
								schedule.setService_charge_per_hour(json
										.getInt("service_charge_per_hour"));
							if (!json.isNull("service_charge_instruction"))
								schedule.setService_charge_instruction(json
										.getString("service_charge_instruction"));

							// Inside the try, unlike GetUserInfo, so the listener receives success
							// only after every read above has passed.
							lisener.OnSuccess(schedule);
						} catch (JSONException e) {
							// Code -1 here, not the -3 used by the other parsers, and the JSON
							// exception message is appended to the text.
							lisener.OnFailure(new ErrorCode(-1,
									"json解析失败" + e.getMessage()));
						}
					}

					@Override
					public void OnFailure(ErrorCode reason) {
						lisener.OnFailure(reason);
					}
				});
	}

	/**
	 * 取消订单
	 */
	public void CancelOrder(int user_id, String sessionid, int schedule_id,
			JsonObjectListener jsonObjectListener) {
		// CancelOrder, StartService, RefuseStartService and GetPaySercieResult send identical
		// entry lists and differ only in their URL.
		List<MyKeyValues> keyValues = new ArrayList<MyKeyValues>();
		keyValues.add(new MyKeyValues("p_version", P_VERSION, 1));
		keyValues.add(new MyKeyValues("user_id", user_id, 1));
		keyValues.add(new MyKeyValues("sessionid", sessionid,
				6));
		keyValues
				.add(new MyKeyValues("schedule_id", schedule_id, 1));

		base.doGetEntityConnect(Request.Method.POST,
                MyConfig.URL.CancleOrder
						+ System.currentTimeMillis(), keyValues, false,
				jsonObjectListener);
	}

	/**
	 * 开始服务
	 */
	public void StartService(int user_id, String sessionid, int schedule_id,
			JsonObjectListener jsonObjectListener) {
		// Same entries as CancelOrder; only the URL differs.
		List<MyKeyValues> keyValues = new ArrayList<MyKeyValues>();
		keyValues.add(new MyKeyValues("p_version", P_VERSION, 1));
		keyValues.add(new MyKeyValues("user_id", user_id, 1));
		keyValues.add(new MyKeyValues("sessionid", sessionid,
				6));
		keyValues
				.add(new MyKeyValues("schedule_id", schedule_id, 1));

		base.doGetEntityConnect(Request.Method.POST,
                MyConfig.URL.StartService
						+ System.currentTimeMillis(), keyValues, false,
				jsonObjectListener);
	}

	/**
	 * 拒绝开始服务
	 */
	public void RefuseStartService(int user_id, String sessionid,
			int schedule_id, JsonObjectListener jsonObjectListener) {
		// Same entries as CancelOrder; only the URL differs.
		List<MyKeyValues> keyValues = new ArrayList<MyKeyValues>();
		keyValues.add(new MyKeyValues("p_version", P_VERSION, 1));
		keyValues.add(new MyKeyValues("user_id", user_id, 1));
		keyValues.add(new MyKeyValues("sessionid", sessionid,
				6));
		keyValues
				.add(new MyKeyValues("schedule_id", schedule_id, 1));

		base.doGetEntityConnect(Request.Method.POST,
                MyConfig.URL.RefuseStartService
						+ System.currentTimeMillis(), keyValues, false,
				jsonObjectListener);
	}

	/**
	 * 对服务进行支付
	 */
	public void PayService(int user_id, String sessionid, int schedule_id,
			int payment_type, JsonObjectListener jsonObjectListener) {
		// The CancelOrder entries plus payment_type.
		List<MyKeyValues> keyValues = new ArrayList<MyKeyValues>();
		keyValues.add(new MyKeyValues("p_version", P_VERSION, 1));
		keyValues.add(new MyKeyValues("user_id", user_id, 1));
		keyValues.add(new MyKeyValues("sessionid", sessionid,
				6));
		keyValues
				.add(new MyKeyValues("schedule_id", schedule_id, 1));
		keyValues.add(new MyKeyValues("payment_type", payment_type,
				1));

		base.doGetEntityConnect(Request.Method.POST,
                MyConfig.URL.PayService
						+ System.currentTimeMillis(), keyValues, false,
				jsonObjectListener);
	}

	/**
	 * 获取服务支付结果
	 */
	public void GetPaySercieResult(int user_id, String sessionid,
			int schedule_id, JsonObjectListener jsonObjectListener) {
		// Same entries as CancelOrder; the reply is passed through unparsed.
		List<MyKeyValues> keyValues = new ArrayList<MyKeyValues>();
		keyValues.add(new MyKeyValues("p_version", P_VERSION, 1));
		keyValues.add(new MyKeyValues("user_id", user_id, 1));
		keyValues.add(new MyKeyValues("sessionid", sessionid,
				6));
		keyValues
				.add(new MyKeyValues("schedule_id", schedule_id, 1));

		base.doGetEntityConnect(Request.Method.POST,
                MyConfig.URL.GetPayServiceResult
						+ System.currentTimeMillis(), keyValues, false,
				jsonObjectListener);
	}

	/**
	 * 取得客户在服务过程中可以联系的导游IM用户信息列表
	 */
	public void GetGuideIMUserList(int user_id, String sessionid,
			JsonObjectListener jsonObjectListener) {
		// Standard session request; the reply is returned to the caller as raw JSON.
		List<MyKeyValues> keyValues = new ArrayList<MyKeyValues>();
		keyValues.add(new MyKeyValues("p_version", P_VERSION, 1));
		keyValues.add(new MyKeyValues("user_id", user_id, 1));
		keyValues.add(new MyKeyValues("sessionid", sessionid,
				6));

		base.doGetEntityConnect(Request.Method.POST,
                MyConfig.URL.ListGuideIMUserInfo
						+ System.currentTimeMillis(), keyValues, false,
				jsonObjectListener);
	}

	/**
	 * 添加指定导游到客户的IM联系人列表中
	 */
	public void AddGuideIMUser(String sessionid, int guide_id,
			int customer_id, JsonObjectListener jsonObjectListener) {
		// No user_id is sent. The customer is given as customer_id, alongside the session and the
		// guide.
		List<MyKeyValues> keyValues = new ArrayList<MyKeyValues>();
		keyValues.add(new MyKeyValues("p_version", P_VERSION, 1));
		keyValues.add(new MyKeyValues("guide_id", guide_id, 1));
		keyValues.add(new MyKeyValues("sessionid", sessionid,
				6));
		keyValues
				.add(new MyKeyValues("customer_id", customer_id, 1));

		base.doGetEntityConnect(Request.Method.POST,
                MyConfig.URL.AddGuideIMUserInfo
						+ System.currentTimeMillis(), keyValues, false,
				jsonObjectListener);
	}

	/**
	 * 取得指定导游地理位置
	 */
	public void GetGuidePosition(int user_id, String sessionid, int guide_id,
			JsonObjectListener jsonObjectListener) {
		// Standard session request plus guide_id; the position comes back in the unparsed reply.
		List<MyKeyValues> keyValues = new ArrayList<MyKeyValues>();
		keyValues.add(new MyKeyValues("p_version", P_VERSION, 1));
		keyValues.add(new MyKeyValues("user_id", user_id, 1));
		keyValues.add(new MyKeyValues("sessionid", sessionid,
				6));
		keyValues.add(new MyKeyValues("guide_id", guide_id, 1));

		base.doGetEntityConnect(Request.Method.POST,
                MyConfig.URL.GetGuidePosition
						+ System.currentTimeMillis(), keyValues, false,
				jsonObjectListener);
	}

	/**
	 * 评价导游，分数为1到5
	 */
	public void ScoreGuide(int user_id, String sessionid, int guide_id,
			int schedule_id, int score, JsonObjectListener jsonObjectListener) {
		// Accepts only 1 to 5 inclusive. For example, 0 or 6 throws before anything is sent, while
		// 1 and 5 pass.
		if (score > 5 || score < 1)
			throw new IllegalArgumentException("score > 5 || score < 1");

		List<MyKeyValues> keyValues = new ArrayList<MyKeyValues>();
		keyValues.add(new MyKeyValues("p_version", P_VERSION, 1));
		keyValues.add(new MyKeyValues("user_id", user_id, 1));
		keyValues.add(new MyKeyValues("sessionid", sessionid,
				6));
		keyValues.add(new MyKeyValues("guide_id", guide_id, 1));
		keyValues
				.add(new MyKeyValues("schedule_id", schedule_id, 1));
		keyValues.add(new MyKeyValues("score", score, 1));

		base.doGetEntityConnect(Request.Method.POST,
				MyConfig.URL.ScoreGuide
						+ System.currentTimeMillis(), keyValues, false,
				jsonObjectListener);
	}

	/**
	 * 待出发
	 */
	public void GetAllStartOrder(int user_id, String sessionid,
			JsonObjectListener jsonObjectListener) {
		// Sends exactly what ListAllWaitStartOrder sends: the same URL constant and the same three
		// entries.
		List<MyKeyValues> keyValues = new ArrayList<MyKeyValues>();
		keyValues.add(new MyKeyValues("p_version", P_VERSION, 1));
		keyValues.add(new MyKeyValues("user_id", user_id, 1));
		keyValues.add(new MyKeyValues("sessionid", sessionid,
				6));

		base.doGetEntityConnect(Request.Method.POST,
                MyConfig.URL.ListAllWaitStartOrder
						+ System.currentTimeMillis(), keyValues, false,
				jsonObjectListener);
	}

	/**
	 * 已取消
	 */
	public void GetAllCancelOrder(int user_id, String sessionid,
			JsonObjectListener jsonObjectListener) {
		// Same three session entries as GetAllStartOrder, sent to the cancelled-order URL instead.
		List<MyKeyValues> keyValues = new ArrayList<MyKeyValues>();
		keyValues.add(new MyKeyValues("p_version", P_VERSION, 1));
		keyValues.add(new MyKeyValues("user_id", user_id, 1));
		keyValues.add(new MyKeyValues("sessionid", sessionid,
				6));

		base.doGetEntityConnect(Request.Method.POST,
                MyConfig.URL.ListAllCancelOrder
						+ System.currentTimeMillis(), keyValues, false,
				jsonObjectListener);
	}

	/**
	 * 从网路上加载图片
	 */
	public void GetBitmapFromNet(String url,
			OnEntityConnectListener<Bitmap> listener) {
		// Uses HttpBase.getBitmapFromNet, a different path from the doGetBitmap calls used by
		// LoadImage and LoadBitmap; no size is passed.
		base.getBitmapFromNet(url, listener);
	}

	/**
	 * 获取未支付Order Id
	 */
	public void getUnPaidOrderId(int user_id, final String sessionid,
			final OnEntityListConnectListener<Integer> listener) {
		// Reports OnStart, then converts the reply's id array into a List of Integer.
		List<MyKeyValues> keyValues = new ArrayList<MyKeyValues>();
		keyValues.add(new MyKeyValues("p_version", P_VERSION,
				1));
		keyValues.add(new MyKeyValues("user_id", user_id, 1));
		keyValues.add(new MyKeyValues("sessionid", sessionid,
				6));

		// Called synchronously before the request is handed to HttpBase, so the listener sees
		// OnStart before any reply or failure.
		listener.OnStart();

		base.doGetEntityConnect(Request.Method.POST,
                MyConfig.URL.GetUnPaidOrderId
						+ System.currentTimeMillis(), keyValues, false,
				new JsonObjectListener() {
					@Override
					public void OnSuccess(JSONObject json) {
						try {
							// The reply's "wait_pay_order_id_list" must be present; a missing key
							// fails the parse.
							JSONArray array = json
									.getJSONArray("wait_pay_order_id_list");
							List<Integer> list = new ArrayList<Integer>();
							// An empty array yields an empty list and still reports success. One
							// unreadable element fails the whole list, so no partial result is
							// delivered.
							for (int i = 0; i < array.length(); i++)
								list.add(array.getInt(i));
							listener.OnSuccess(list);
						} catch (JSONException e) {
							e.printStackTrace();
							listener.OnFailure(new ErrorCode(-3,
									"数据解析失败"));
						}
					}

					@Override
					public void OnFailure(ErrorCode reason) {
						listener.OnFailure(reason);
					}
				});
	}

	/**
	 * 加载图片
	 */
	public void LoadImage(String url, final ImageView image) {
		// 计算需要加载的图片大小，减少像素数据的传输
		int width = image.getWidth();
		// Taken at call time. A view not yet laid out reports 0 for both sizes, which matches the
		// 0, 0 the listener overload passes.
		int height = image.getHeight();
		base.doGetBitmap(url, width, height,
				new OnEntityConnectListener<Bitmap>() {
					@Override
					public void OnSuccess(Bitmap entity) {
						// Only success is handled here, so on failure the ImageView keeps whatever
						// it showed before.
						image.setImageBitmap(entity);
					}
				});
	}

	/**
	 * 加载图片
	 */
	public void LoadImage(String url, final GetBitmapListener listener) {
		// Passes 0, 0 as the size, the same values LoadImage(url, image) passes for a view that
		// has no size yet.
		base.doGetBitmap(url, 0, 0, new OnEntityConnectListener<Bitmap>() {
			@Override
			public void OnSuccess(Bitmap entity) {
				listener.OnSuccess(entity);
			}

			@Override
			public void OnFailure(ErrorCode reason) {
				// The ErrorCode is flattened with toString, so the listener gets text only, not
				// the numeric code.
				listener.OnFailure(reason.toString());
			}
		});
	}

	/**
	 * Same as LoadImage with a listener, but the caller chooses the width and height passed to
	 * doGetBitmap.
	 */
	public void LoadBitmap(String url, int width, int height,
			final GetBitmapListener listener) {
		base.doGetBitmap(url, width, height,
				new OnEntityConnectListener<Bitmap>() {
					@Override
					public void OnSuccess(Bitmap entity) {
						listener.OnSuccess(entity);
					}

					@Override
					public void OnFailure(ErrorCode reason) {
						listener.OnFailure(reason.toString());
					}
				});
	}

	/**
	 * Callback for LoadImage and LoadBitmap: it receives the bitmap, or the failure reason as a
	 * string built from ErrorCode.toString.
	 */
	public interface GetBitmapListener {
		void OnSuccess(Bitmap entity);

		void OnFailure(String reason);
	}
}
