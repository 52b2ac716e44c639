/*
 * Lists the current user's coupons, each row showing a coupon name and an expiration date.
 * setupView creates the coupon list, hooks up pull-to-refresh and calls setupData. The setupData
 * callback fills the list, sets a SimpleAdapter and removes the loading indicator. requestSuccess
 * links the two: a pull fetches again only after a failed or unreadable load.
 */
package com.zalrevan.sisa.ui;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;

import com.zalrevan.sisa.R;
import com.zalrevan.sisa.util.HttpBase;
import com.zalrevan.sisa.util.HttpUtil;
import com.zalrevan.sisa.util.SaveUtil;
import com.zalrevan.sisa.widget.TitleBar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyCouponActivity extends BaseActivity {

	private SwipeRefreshLayout refreshLayout;
	private ListView couponList;
	private List<Map<String, String>> coupons;
	/**
	 * This starts true and is set false when a load fails or its reply cannot be read, so refreshing
	 * after a successful load just stops the spinner.
	 */
	private boolean requestSuccess = true;
	private ProgressBar progressBar;

	@Override
	public int getLayoutId() {
		return R.layout.activity_my_coupon;
	}

	@SuppressLint("InflateParams")
	@Override
	public void initViews() {
		// Shown until the first reply arrives; both callback paths remove it from rootContainer.
		progressBar = createProgressBar(context, null, 0);
		progressBar.setVisibility(View.VISIBLE);
		couponList = (ListView) findViewById(R.id.lv_coupon_activity_my_coupon);
		View footerView = LayoutInflater.from(context).inflate(
				R.layout.include_footer_view_my_coupon, null);
		// Passing false makes the footer unselectable, so it acts as a fixed trailer below the
		// coupons.
		couponList.addFooterView(footerView, null, false);
		refreshLayout = (SwipeRefreshLayout) findViewById(R.id.srl_activity_my_coupon);
		refreshLayout.setColorSchemeResources(R.color.color_colorPrimary);
		TitleBar title = (TitleBar) findViewById(R.id.titlebar_activity_my_coupon);
		title.setLeftText("返回");
		title.setLeftImage(R.drawable.icon_back_white);
		title.setTitleText("我的优惠券");
		title.setLeftButtonClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}

	@Override
	public void setupView(Bundle bundle) {
		// Created once; successful loads append to it and a parse error empties it.
		coupons = new ArrayList<Map<String, String>>();
		refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

			@Override
			public void onRefresh() {
				// After a successful load a pull only stops the spinner; only a failed load leads
				// to a new request.
				if (!requestSuccess) {
					setupData();
				}else {
					refreshLayout.setRefreshing(false);
				}

			}
		});
		setupData();

	}

	/**
	 * <p>加载数据<p>
	 *
	 */
	protected void setupData() {
		HttpUtil httpUtil = new HttpUtil(context);
		httpUtil.GetMyCoupon(SaveUtil.getInValue("user_id"),
				SaveUtil.getValue("sessionid"),
				new HttpBase.JsonObjectListener() {

					@Override
					public void OnSuccess(JSONObject json) {
						JSONArray jsonArray = null;
						JSONObject jsonObject = null;
						try {
							// Set before parsing so that a later exception inside the try can
							// still flip it back to false.
							requestSuccess = true;
							jsonArray = json.getJSONArray("coupon_info_list");
							int count = jsonArray.length();
							for (int i = 0; i < count; i++) {
								jsonObject = jsonArray.getJSONObject(i);
								Map<String, String> map = new HashMap<String, String>();
								map.put("coupon_name", jsonObject
										.getString("coupon_name"));
								map.put("expiration_date", jsonObject
										.getString("expiration_date"));
								coupons.add(map);
							}
							// The from and to arrays pair up by index: coupon_name fills
							// coupon_name_item_my_coupon and expiration_date fills
							// date_item_my_coupon.
							SimpleAdapter simpleAdapter = new SimpleAdapter(
									context, coupons,
									R.layout.item_my_coupon, new String[] {
											"coupon_name", "expiration_date" },

									new int[] { R.id.coupon_name_item_my_coupon,
											R.id.date_item_my_coupon });
							couponList.setAdapter(simpleAdapter);
						} catch (Exception e) {
							e.printStackTrace();
							requestSuccess = false;
							// Clearing drops the maps added before the error, so the next
							// successful load does not start from half a list.
							coupons.clear();
							showToast("数据解析失败");
						}finally{
							refreshLayout.setRefreshing(false);
							rootContainer.removeView(progressBar);
						}

					}

					@Override
					public void OnFailure(HttpBase.ErrorCode reason) {
						// Marks the load as failed so the next pull sends a new request.
						requestSuccess = false;
						showToast("获取优惠券信息失败" + reason);
						refreshLayout.setRefreshing(false);
						rootContainer.removeView(progressBar);
					}
				});

	}

}
