/*
 * Static helpers that build org.json values for request bodies: a typed key/value list becomes one
 * object and image path maps become an array. replaceBlank strips whitespace from a string.
 */
package com.zalrevan.sisa.util;

import android.annotation.SuppressLint;

import com.zalrevan.sisa.bean.MyKeyValues;

import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONUtil {

	@SuppressLint("NewApi")
	public static JSONObject List2Json(List<MyKeyValues> keys) throws JSONException {
		JSONObject json = new JSONObject();
		for (int i = 0; i < keys.size(); i++) {
			MyKeyValues key = keys.get(i);
			// Types 1 to 4 store the value as is, 5 and 6 require a String, 7 requires JSON array
			// text, and any other type is skipped. A repeated key keeps its last value, and an
			// empty list gives {}.
			switch (key.getType()) {
				case 1:
					json.put(key.getKey(), key.getValue());
					break;
				case 2:
					json.put(key.getKey(), key.getValue());
					break;
				case 3:
					json.put(key.getKey(), key.getValue());
					break;
				case 4:
					json.put(key.getKey(), key.getValue());
					break;
				case 5:
				case 6:
					json.put(key.getKey(), (String) key.getValue());
					break;
				case 7:
					json.put(key.getKey(), new JSONArray((String) key.getValue()));
					break;
				default:
					break;
			}
		}
		return json;
	}

	// List<Map<String, String>> --> JSONArray，每项包含小图和大图
	public static JSONArray UriList2JsonArray(List<Map<String, String>> list) throws JSONException {
		JSONArray json_array = new JSONArray();
		for (int i = 0; i < list.size(); i++) {
			JSONObject json_obj = new JSONObject();
			Map<String, String> map = list.get(i);
			json_obj.put("small_image", map.get("small_image"));
			// The map's "big_image" is sent as "image". A missing entry yields null, which
			// org.json put treats as removing the key, so that key is left out.
			json_obj.put("image", map.get("big_image"));
			json_array.put(json_obj);
			LogUtils.i("JSONUtil", "json" + json_obj);
		}
		LogUtils.i("JSONUtil", "jsonarray" + json_array);
		return json_array;
	}

	public static String replaceBlank(String str) {
		String dest = "";
		if (str != null) {
			// Null input returns an empty string; "a b\t\n" becomes "ab".
			Pattern p = Pattern.compile("\\s*|\t|\r|\n");
			Matcher m = p.matcher(str);
			dest = m.replaceAll("");
		}
		return dest;
	}

}
