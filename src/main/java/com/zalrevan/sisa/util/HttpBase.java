/*
 * Wraps one Volley request queue per instance to send JSON requests and fetch images, turning
 * every outcome into a listener call. doGetEntityConnect builds the body with JSONUtil.List2Json,
 * optionally strips backslashes through file_direction_repair, checks connectivity, then queues
 * the request. The reply's "code" field picks either success or doOnErrorCode. Failures reach
 * callers as ErrorCode objects: negative numbers for local or transport problems, and the server's
 * own number for recognised server errors.
 */
package com.zalrevan.sisa.util;

import android.content.Context;
import android.graphics.Bitmap;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.zalrevan.sisa.Interface.HttpListener;
import com.zalrevan.sisa.bean.MyKeyValues;
import com.zalrevan.sisa.config.MyApp;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Volley进行网络请求的基类
 * 
 */
public class HttpBase {

	public static String push_token = "";
	/**
	 * Created in the constructor and shared by every request this instance sends; once stopQueue
	 * has run, requests added later are not processed.
	 */
	private RequestQueue queue = null;

	public HttpBase(Context context) {
		queue = Volley.newRequestQueue(context);
	}

	/**
	 * Halts the queue's dispatcher threads; each constructor call starts a fresh queue, so the
	 * owner should stop it when done.
	 */
	public void stopQueue() {
		if (queue != null) {
			queue.stop();
		}
	}

	/**
	 * 支持json的 Get、Post请求
	 *  
	 * @param method
	 *            请求方式GET、POST
	 * @param url
	 *            请求网址
	 * @param keyValues
	 *            请求的json数据
	 * @param isFile
	 *            是否去掉json中的转义字符“\”
	 * @param listener
	 *            回调
	 */
	void doGetEntityConnect(int method, String url, List<MyKeyValues> keyValues, boolean isFile,
			final JsonObjectListener listener) {
		// On a JSONException nothing is sent and -3 is reported at once on the caller's thread.
		JSONObject json = null;
		try {
			json = JSONUtil.List2Json(keyValues);
			if (isFile) {
				json = file_direction_repair(json.toString());
			} 
		} catch (JSONException e) {
			e.printStackTrace();
			listener.OnFailure(new ErrorCode(-3, "JSON解析异常"));
			return;
		}
		LogUtils.d(getClass().getName(), "请求的json：" + json + "  url :" + url);
		// Connectivity is checked only after the body is built, so a bad body reports -3 even when
		// offline; an offline request reports -4 and nothing is queued.
		if (!MyApp.getInstance().isNetWorkEnable()) {
			listener.OnFailure(new ErrorCode(-4, "无网络"));
		} else {
			JsonObjectRequest jsonobjRequest = new JsonObjectRequest(method, url, json,
			// 请求成功回调
					new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject response) {
							LogUtils.d(getClass().getName(), "response:" + response);
							int code;
							try {
								// A reply without an integer "code" throws here and is reported as
								// -3. Only code 1 counts as success; any other code is an error,
								// with or without "msg".
								code = response.getInt("code");
								if (code == 1) {
									listener.OnSuccess(response);
								} else {
									String msg = response.optString("msg");
									doOnErrorCode(code, msg, listener);
								}
							} catch (JSONException e) {
								e.printStackTrace();
								listener.OnFailure(new ErrorCode(-3, "JSON解析异常"));
							}

						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							LogUtils.d(getClass().getName(), "失败");
							LogUtils.d("VOLLEY", error.toString());
							// Any transport failure, timeout or error status becomes -2; the
							// Volley detail is only logged.
							listener.OnFailure(new ErrorCode(-2, "联网失败"));
						}
					});
			// Ten-second timeout with one retry; Volley grows the timeout by timeout times the
			// multiplier, so the retry waits 20 s and a silent server fails after about 30 s in
			// total.
			jsonobjRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 1, 1.0f));
			queue.add(jsonobjRequest);
		}
	}

	
	/**
	 * http图片获取
	 * 
	 * @param url
	 *            图片网址
	 */
	public void getBitmapFromNet(String url,final HttpListener.OnEntityConnectListener<Bitmap> listener) {
		LogUtils.d("Bitmap Fetch", "URL : " + url);
		// A maxWidth and maxHeight of 0 decode the image at full size; RGB_565 uses two bytes per
		// pixel and drops alpha, about half the memory of ARGB_8888.
		ImageRequest imageRequest = new ImageRequest(url, new Response.Listener<Bitmap>() {
			@Override
			public void onResponse(Bitmap bitmap) {
				listener.OnSuccess(bitmap);
			}
		}, 0, 0, Bitmap.Config.RGB_565, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				listener.OnFailure(new ErrorCode(-2, "Request Net Fail"));
			}
		});
		imageRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 1, 1.0f));
		queue.add(imageRequest);
	}

	/**
	 * JSON数据的错误处理
	 * 
	 * @param code
	 *            返回的错误码
	 * @param msg
	 *            错误码的错误信息
	 */
	private void doOnErrorCode(int code, String msg, JsonObjectListener listener) {
		// Listed server codes are passed through with a fixed local message rather than the
		// server's msg; any other code, including 0, becomes -1.
		switch (code) {
			case 101:// 上传的文件格式错误
				listener.OnFailure(new ErrorCode(101, "上传的文件格式错误"));
				break;
			case 102:// 用户名或密码错误
				listener.OnFailure(new ErrorCode(102, "用户名或密码错误"));
				break;
			case 103:// 验证码错误
				listener.OnFailure(new ErrorCode(103, "验证码错误"));
				break;
			case 104:// 用户已存在
				listener.OnFailure(new ErrorCode(104, "用户已存在"));
				break;
			case 105:// 该优惠券已经被领取
				listener.OnFailure(new ErrorCode(105, "该优惠卷已经被领取"));
				break;
			case 106:// 不能重复领取该优惠券
				listener.OnFailure(new ErrorCode(106, "不能重复领取该优惠卷"));
				break;
			case 107:// 该档期已被预定
				listener.OnFailure(new ErrorCode(107, "该档期已被预定"));
				break;
			case 108:// 优惠券已被使用
				listener.OnFailure(new ErrorCode(108, "优惠卷已被使用"));
				break;
			case 10:// session校验失败,请重新登录！
				listener.OnFailure(new ErrorCode(10, "session校验失败,请重新登录！"));
				break;
			case 11:// 请求参数校验失败！
				listener.OnFailure(new ErrorCode(11, "请求参数校验失败！"));
				break;
			case 12:// 服务器异常！
				listener.OnFailure(new ErrorCode(12, "服务器异常！"));
				break;
			case 13:// 没有操作权限！
				listener.OnFailure(new ErrorCode(13, "没有操作权限！"));
				break;
			default:// 未知错误
				listener.OnFailure(new ErrorCode(-1, "未知错误"));
				break;
		}
	}

	/**
	 * 去掉字符串中所有的转义字符“\”，再解析为JSONObject
	 * 
	 * @param old_str
	 *            原json字符串
	 * @return 去掉“\”后的JSONObject
	 * @throws JSONException
	 */
	private JSONObject file_direction_repair(String old_str) throws JSONException {
		// Compacts the array in place: j trails i and only non-backslash characters are copied
		// forward, so the first j characters are the result. For example, {"p":"a\/b.jpg"} becomes
		// {"p":"a/b.jpg"}.
		int j = 0;
		char[] cha = old_str.toCharArray();
		for (int i = 0; i < cha.length; i++) {
			if (cha[i] != '\\') {
				cha[j++] = cha[i];
			}
		}
		return new JSONObject(new String(cha, 0, j));
	}

	// 加载图片
	void doGetBitmap(String url, int width, int height, final HttpListener.OnEntityConnectListener<Bitmap> listener) {
		// Unlike getBitmapFromNet, width and height cap the decoded size and ARGB_8888 keeps
		// alpha. No retry policy is set, so Volley's default applies, and a failure reports -1
		// rather than -2.
		ImageRequest request_image = new ImageRequest(
		// String url,
				url,
				// Response.Listener<Bitmap> listener,
				new Response.Listener<Bitmap>(){
					@Override
					public void onResponse(Bitmap response) {
						listener.OnSuccess(response);
					}
				},
				// int maxWidth,
				width,
				// int maxHeight,
				height,
				// Config decodeConfig,
				Bitmap.Config.ARGB_8888,
				// Response.ErrorListener errorListener
				new Response.ErrorListener(){
					@Override
					public void onErrorResponse(VolleyError error) {
						listener.OnFailure(new ErrorCode(-1, "下载图片失败"));
					} });
		queue.add(request_image);
	}

	/**
	 * Failure value handed to listeners: -1 to -4 come from this class, while 10 to 13 and 101 to
	 * 108 echo the server's code.
	 */
	public static class ErrorCode {
		private int code;
		private String msg;

		public ErrorCode(int code, String msg) {
			this.code = code;
			this.msg = msg;
		}

		public int getCode() {
			return code;
		}

		public void setCode(int code) {
			this.code = code;
		}

		public String getMsg() {
			return msg;
		}

		public void setMsg(String msg) {
			this.msg = msg;
		}

		@Override
		public String toString() {
			return "ErrorCode [code=" + code + ", msg=" + msg + "]";
		}

	}

	/**
	 * Each doGetEntityConnect call produces exactly one of these two calls, and OnSuccess fires
	 * only for server code 1.
	 */
	public interface JsonObjectListener {
		public void OnFailure(ErrorCode error);

		public void OnSuccess(JSONObject json);
	}

}
