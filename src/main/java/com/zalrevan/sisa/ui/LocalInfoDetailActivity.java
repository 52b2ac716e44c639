/*
 * Shows one local-info entry: a list header with name, location, introduction and picture,
 * followed by a list of talks with their image URLs. initViews reads the LocalInfo passed under
 * Local, takes its id and builds the header and list, so it must run before setupView, which
 * attaches the adapter and starts the request. One response feeds both parts: the header is
 * updated on the UI thread and the parsed talks are appended to the adapter. The bitmap cache
 * holds the header picture under the LocalInfo's image key.
 */
package com.zalrevan.sisa.ui;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrevan.sisa.Interface.HttpListener;
import com.zalrevan.sisa.R;
import com.zalrevan.sisa.adapter.ChoosePartnerDetailAdater;
import com.zalrevan.sisa.bean.LocalInfo;
import com.zalrevan.sisa.bean.Talk;
import com.zalrevan.sisa.util.BitmapUtil;
import com.zalrevan.sisa.util.HttpBase;
import com.zalrevan.sisa.util.HttpUtil;
import com.zalrevan.sisa.widget.TitleBar;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocalInfoDetailActivity extends BaseActivity {
	private TitleBar title;
	private HttpUtil http;
	/**
	 * Backing list shared with the adapter; rows arrive through adapter.addDatas rather than
	 * direct adds.
	 */
	private ArrayList<Talk> datas;
	private ChoosePartnerDetailAdater adapter;
	private int id;
	private ListView talklist;
	private LocalInfo infoDetail;
	private BitmapUtil.BitmapCache cache;

	private HeadView headview;
	private View headerView;
	private View footerView;

	@Override
	public int getLayoutId() {
		return R.layout.item_localinfo_detail;
	}

	@Override
	public void initViews() {
		title = (TitleBar) findViewById(R.id.titlebar_activity_localinfo_detail);
		title.setLeftText("返回");
		title.setLeftImage(R.drawable.icon_back_white);
		title.setTitleText("当地情报详情");
		title.setLeftButtonClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		cache = new BitmapUtil.BitmapCache();
		infoDetail = (LocalInfo) getIntent().getSerializableExtra("Local");
		http = new HttpUtil(context);

		// Requires the Local extra; its id selects the record fetched in getDataFromNet.
		id = infoDetail.getId();
		initlistView();

	}

	@Override
	public void setupView(Bundle bundle) {
		datas = new ArrayList<Talk>();
		adapter = new ChoosePartnerDetailAdater(context, datas);
		talklist.setAdapter(adapter);
		getDataFromNet();
	}

	private void initlistView() {
		initheadview();
		talklist = (ListView) findViewById(R.id.lv_activity_activity_localinfo_detail);
		// The header is added here, before setupView attaches the adapter.
		talklist.addHeaderView(headerView);
	}

	private void getDataFromNet() {
		http.GetLocalInfoDetail(id, new HttpBase.JsonObjectListener() {

			@Override
			public void OnSuccess(JSONObject json) {
				List<Talk> list = null;
				try {
					// A null response leaves list null, so nothing is added and no message is
					// shown.
					if (json != null) {
						// A missing name, location, introduction or image key is caught inside the
						// posted runnable and only printed, while a bad talk_list throws from
						// praseJson and shows the parse-failure toast.
						dopraseJson(json);
						list = praseJson(json);
					}
					if (list != null) {
						adapter.addDatas(list);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					showToast("数据解析失败");
				}
			}

			@Override
			public void OnFailure(HttpBase.ErrorCode reason) {
				showToast("获取当地情报详情失败");
			}

		});

	}

	private void dopraseJson(final JSONObject json) throws JSONException {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				try {
					headview.name.setText(json.getString("name"));
					headview.location.setText(json.getString("location"));
					headview.imformation.setText(json
							.getString("introduction"));
					// The cache is checked and filled under infoDetail.getImage(), while a miss
					// downloads from the response's image field, passing places to
					// LoadAndCacheBitmap.
					if (cache.getBitmap(infoDetail.getImage()) != null) {
						headview.image.setImageBitmap(cache.getBitmap(infoDetail.getImage()));
					} else {
						BitmapUtil.LoadAndCacheBitmap(LocalInfoDetailActivity.this,
								json.getString("image"), "places",
								new HttpListener.OnEntityConnectListener<Bitmap>() {

									@Override
									public void OnSuccess(Bitmap entity) {
										headview.image.setImageBitmap(entity);
										cache.putBitmap(infoDetail.getImage(),
												entity);
									}

								});
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	private void initheadview() {
		headerView = LayoutInflater.from(context).inflate(
				R.layout.include_header_localinfo_detail, null, false);
		headview = new HeadView();
		headview.image = (ImageView) headerView
				.findViewById(R.id.image_item_choose_place);
		headview.name = (TextView) headerView.findViewById(R.id.item_name_place);
		headview.location = (TextView) headerView
				.findViewById(R.id.item_location_place);
		headview.imformation = (TextView) headerView
				.findViewById(R.id.item_formation_place);
	}

	class HeadView {
		private ImageView image;
		private TextView name;
		private TextView location;
		private TextView imformation;
	}

	/**
	 * Any missing key in any entry throws, so the whole list is discarded rather than partly
	 * shown.
	 */
	private List<Talk> praseJson(JSONObject json) throws JSONException {
		JSONArray ja = json.getJSONArray("talk_list");
		List<Talk> data = new ArrayList<Talk>(ja.length());

		for (int i = 0; i < ja.length(); i++) {
			JSONObject jo = ja.getJSONObject(i);
			Talk talk = new Talk();
			talk.setId(jo.getInt("talk_id"));
			talk.setContent(jo.getString("words"));
			JSONArray jsonArray = jo.getJSONArray("talk_image_list");
			List<Talk.TalkBitmapUrl> list = new ArrayList<Talk.TalkBitmapUrl>();
			for (int j = 0; j < jsonArray.length(); j++) {
				JSONObject jsonObject = jsonArray.getJSONObject(j);
				Talk.TalkBitmapUrl url = new Talk.TalkBitmapUrl();
				url.setBigUrl(jsonObject.getString("image"));
				url.setSmallUrl(jsonObject.getString("small_image"));
				list.add(url);
			}
			// Type is the image count minus one: three images give 2, and no images give -1.
			talk.setType(jsonArray.length() - 1);
			talk.setUrls(list);
			data.add(talk);
		}
		return data;
	}

}
