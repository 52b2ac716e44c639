/*
 * Abstract fragment that pages through guides fetched with QueryGuide for a date and place taken
 * from the arguments. The sex and sort filters and the isMajor flag can be changed by broadcasts.
 * Subclasses implement praseJson, usually by calling guide_parseJson or travel_parseJson; these
 * fill the shared mData field that both loaders read after parsing. setupViews loads the first 10
 * rows with setAdapterDatas, which replaces the list. Scrolling to the bottom calls loadMore,
 * which appends the next 10. The caller must register receiver with intentFilter for the filter
 * broadcasts to arrive.
 */
package com.zalrevan.sisa.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrevan.sisa.R;
import com.zalrevan.sisa.adapter.ChoosePartnerAdapter;
import com.zalrevan.sisa.bean.Guide;
import com.zalrevan.sisa.ui.ChoosePartnerDetailActivity;
import com.zalrevan.sisa.ui.ConsultationActivity;
import com.zalrevan.sisa.util.HttpBase;
import com.zalrevan.sisa.util.HttpUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseChoosePartnerFragment extends BaseAppFragment {

	private String date, place;

	private View footerView;

	protected ChoosePartnerAdapter adapter;

	private TextView noData;

	private ListView lv;

	private List<Guide> mData;

	/**
	 * isMajor stays false until an "isMajor_changed" broadcast; isGuider comes only from the
	 * arguments.
	 */
	private boolean isMajor, isGuider;

	private final int Sex_All = 0;

	/**
	 * Sex and Sort both start at 0 and are sent with every query, first page and later pages
	 * alike.
	 */
	private int Sex = Sex_All;

	private final int Sort_By_Default = 0;

	private int Sort = Sort_By_Default;
	// 用来记录ListView是否执行到最底部
	private boolean istEnd = false;
	// ListView  是否还有更多的数据
	private boolean hasMore = true;
	
	protected IntentFilter intentFilter = new IntentFilter();

	// 加载更多结束后提示的文字
	private String result = "加载完成";

	@Override
	public int getLayoutId() {
		return R.layout.fragment_choosepartner;
	}

	@Override
	protected void initViews(View v) {
		intentFilter.addAction("sex_changed");
		intentFilter.addAction("sort_changed");
		intentFilter.addAction("isMajor_changed");
		
		Bundle b = getArguments();
		if (b != null) {
			place = b.getString("place");
			date = b.getString("date");
			isGuider = b.getBoolean("isGuider");
		}

		// Inflated once and added to the list for each load-more, then removed again.
		footerView = LayoutInflater.from(getActivity()).inflate(
				R.layout.include_footer_view_for_more, null, false);
		
		noData = (TextView) v.findViewById(R.id.tv_tip_activity_choose_partner);
		
		lv = (ListView) v.findViewById(R.id.lv_activity_choose_partner);
		
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent i = new Intent(getActivity(),
						ChoosePartnerDetailActivity.class);
				// The footer is added as non-selectable, so clicks only reach data rows and
				// position indexes the adapter data.
				i.putExtra("guide", adapter.getDatas().get(
						position));
				i.putExtra("date", date);
				i.putExtra("place", place);
				startActivity(i);
			}
		});

		lv.setOnScrollListener(new AbsListView.OnScrollListener() {
		
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// The footer is in the list only while a page is loading.
				if (istEnd && hasMore && lv.getFooterViewsCount() == 0 && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					loadMore();
				}
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// For example, with first 5, visible 5 and total 10, the bottom is reached. If all
				// 10 rows fit on screen (visible 10 of 10), the end flag stays false, so a short
				// list never pages.
				if (firstVisibleItem + visibleItemCount == totalItemCount
						&& visibleItemCount < totalItemCount) {
					istEnd = true;
				} else {
					istEnd = false;
				}
			}
		});
	}
	
	
	/**
	 * 加载更多
	 */
	protected void loadMore(){
		lv.addFooterView(footerView, null, false);
		footerView.setVisibility(View.VISIBLE);
		result = "加载完成";
		HttpUtil http = new HttpUtil(getActivity());
		final long startTime = System.currentTimeMillis();
		
		// The next page starts at the number of rows already shown; after the first page this is
		// 10, so rows 10 to 19 are requested.
		int idex = 0;
		if (adapter != null) {
			idex = adapter.getDatas().size();
		}
		
		http.QueryGuide(date, place, Sex, Sort, idex, 10, new HttpBase.JsonObjectListener() {
			
			@Override
			public void OnSuccess(JSONObject json) {
				try {
					praseJson(json);
					// A null or empty page ends paging until the next reload.
					if (mData != null && mData.size() > 0)
						adapter.addDatas(mData);
					else {
						result = "没有更多";
						hasMore = false;
					}		
				} catch (JSONException e) {
					e.printStackTrace();
					result = "加载失败";
				}
				long currentTime = System.currentTimeMillis();
				long offTime = currentTime - startTime;
				// The footer stays visible for at least one second. For example, a reply after 300
				// ms schedules its removal 700 ms later.
				if (offTime < 1000) {
					new Handler().postDelayed(new Runnable() {

						@Override
						public void run() {
							footerView.setVisibility(View.GONE);
							lv.removeFooterView(footerView);
							showToast(result);
						}
					}, 1000 - offTime);
				} else {
					footerView.setVisibility(View.GONE);
					lv.removeFooterView(footerView);
					showToast(result);
				}
			}
			
			@Override
			public void OnFailure(HttpBase.ErrorCode reason) {
				long currentTime = System.currentTimeMillis();
				long offTime = currentTime - startTime;
				if (offTime < 1000) {
					new Handler().postDelayed(new Runnable() {

						@Override
						public void run() {
							footerView.setVisibility(View.GONE);
							lv.removeFooterView(footerView);
						}
					}, 1000 - offTime);
				} else {
					footerView.setVisibility(View.GONE);
					lv.removeFooterView(footerView);
				}
				// The failure toast shows at once, even when the footer removal is delayed.
				showToast("加载失败");
			}
		});
	}
	
	
	@Override
	public void onResume() {
		super.onResume();
		
	}

	@Override
	protected void setupViews(Bundle savedInstanceState) {
		// Built with the current isMajor, which is false unless a broadcast came before this.
		adapter = new ChoosePartnerAdapter(getActivity(), isMajor, isGuider);
		
		lv.setAdapter(adapter);
		
		lv.setEmptyView(noData);

		setAdapterDatas(date, place, Sex, Sort, 0, 10);

	}

	protected BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if ("sex_changed".equals(intent.getAction())) {
				// If the extra is missing, the current value is kept; the list then reloads from
				// index 0.
				Sex = intent.getIntExtra("Sex", Sex);
				setAdapterDatas(date, place, Sex, Sort, 0, 10);
			} else if ("sort_changed".equals(intent.getAction())) {
				Sort = intent.getIntExtra("Sort", Sort);
				setAdapterDatas(date, place, Sex, Sort, 0, 10);
			}
			else if ("isMajor_changed".equals(intent.getAction())) {
				isMajor = intent.getBooleanExtra("isMajor", false);
				// isMajor is only given to the adapter's constructor, so a change needs a new
				// adapter before the reload.
				adapter = new ChoosePartnerAdapter(context, isMajor, isGuider);
				lv.setAdapter(adapter);
				setAdapterDatas(date, place, Sex, Sort, 0, 10);
			}
		}
	};

	public abstract void praseJson(JSONObject json) throws JSONException;

	protected void guide_parseJson(JSONObject json) throws JSONException {
		Gson gson = new Gson();
		// Both parsers fill mData as a List of Guide and differ only in the JSON key they read.
		String jsonlist = json.getString("guide_info_list");
		mData = gson.fromJson(jsonlist, new TypeToken<List<Guide>>() {
		}.getType());
	}

	protected void travel_parseJson(JSONObject json) throws JSONException {
		Gson gson = new Gson();
		String jsonlist = json.getString("travel_agency_info_list");
		mData = gson.fromJson(jsonlist, new TypeToken<List<Guide>>() {
		}.getType());
	}


	private void setAdapterDatas(String schedule_date, String service_area,
			int sex, int sort_by, int start_index, int count_limit) {
		// Resets the paging state so that a new filter can page again after an earlier empty page.
		hasMore = true;
		result = "加载完成";
		HttpUtil http = new HttpUtil(getActivity());
		http.QueryGuide(schedule_date, service_area, sex, sort_by, start_index,
				count_limit, new HttpBase.JsonObjectListener() {
					
					@Override
					public void OnSuccess(final JSONObject json) {
						
						// Parsing and updating the adapter go through ConsultationActivity's
						// static instance, so that activity must exist when the reply arrives.
						ConsultationActivity.getInstance().runOnUiThread(
								new Runnable() {
									
									@Override
									public void run() {
										try {
											praseJson(json);
											// Unlike in loadMore, an empty list here replaces the
											// data, and the empty view then shows.
											if (mData != null)
												adapter.setDatas(mData);
										} catch (JSONException e) {
											e.printStackTrace();
											showToast("获得数据失败");
										}

									}
								});

					}
					
					@Override
					public void OnFailure(HttpBase.ErrorCode reason) {
						showToast("获得数据失败");
					}
				});
	}
}
