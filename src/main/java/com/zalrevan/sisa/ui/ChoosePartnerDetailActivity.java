/*
 * Shows one guide's profile and opens a chat or an order with them, in one of two modes chosen by
 * the "isService" extra. In list mode the profile is a ListView header filled from the "guide"
 * extra, and the guide's talks are fetched in pages of six, first by setupView and then by
 * loadMore when scrolling stops at the bottom. In service mode the list is hidden, and a fixed
 * header is filled by a server request that also stores the service person's IM id and name in
 * SaveUtil for the consultation button. Both buttons first require a logged-in user. setupView
 * relies on isService and talkList having been set by initViews.
 */
package com.zalrevan.sisa.ui;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.easemob.chatuidemo.activity.ChatActivity;
import com.zalrevan.sisa.Interface.HttpListener;
import com.zalrevan.sisa.R;
import com.zalrevan.sisa.adapter.ChoosePartnerDetailAdater;
import com.zalrevan.sisa.bean.Guide;
import com.zalrevan.sisa.bean.IMUser;
import com.zalrevan.sisa.bean.Talk;
import com.zalrevan.sisa.bean.User;
import com.zalrevan.sisa.config.MyApp;
import com.zalrevan.sisa.db.DataHelper;
import com.zalrevan.sisa.logister.LoginActivity;
import com.zalrevan.sisa.util.BitmapUtil;
import com.zalrevan.sisa.util.DialogUtil;
import com.zalrevan.sisa.util.HttpBase;
import com.zalrevan.sisa.util.HttpUtil;
import com.zalrevan.sisa.util.SaveUtil;
import com.zalrevan.sisa.widget.CircleImageView;
import com.zalrevan.sisa.widget.TitleBar;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens to its own list's scrolling to trigger paging, and to the consultation and appointment
 * buttons.
 */
@SuppressLint("InflateParams")
public class ChoosePartnerDetailActivity extends BaseActivity implements
		AbsListView.OnScrollListener, View.OnClickListener {
	/**
	 * list
	 */
	private ListView talkList;
	/**
	 * 列表viewdapter
	 */
	private ChoosePartnerDetailAdater adapter;
	/**
	 * 滚动头部TAb
	 */
	private View floatTab;

	/**
	 * Found by the same id that service mode later looks up again as item_chosepanter and makes
	 * visible.
	 */
	private LinearLayout headerFloat;
	/**
	 * 头部view
	 */
	private View headerView;
	/**
	 * more footView
	 */
	private View footerView;
	/**
	 * 是否已滚动到底部
	 */
	private boolean isAtBottom;
	/**
	 * 网络请求
	 */
	private HttpUtil http;
	/**
	 * 浮动item头
	 */
	private View item_chosepanter;

	/**
	 * 返回结果
	 */
	private String result = "加载完成";
	/**
	 * 导购说说的List
	 */
	private List<Talk> datas;
	/**
	 * 是否可以加载更多
	 */
	private boolean hasMore = true;

	private TextView orderTab, orderHeader;

	/**
	 * Looked up in the activity layout only in service mode; in list mode the same ids are read
	 * from inside the header view through HeadView instead.
	 */
	private CircleImageView avatar;
	private TextView name, no_grade, gradeNum, introduce;
	private RatingBar ratingbar;
	private RelativeLayout consultation, appointment;
	private boolean isService; // 是否是客服
	/**
	 * Read from the "guide" extra; list mode dereferences it in getDataFromNet, loadMore and
	 * onClick, while initHeadView checks it for null.
	 */
	private Guide guide;
	private IMUser mImsuer;
	private String date_str, place;
	/**
	 * Captured when the activity object is built, which can be before login, so onClick re-reads
	 * it.
	 */
	private User user = MyApp.getInstance().getCurrentUser();

	@Override
	public int getLayoutId() {
		return R.layout.activity_choose_partner_detail;
	}

	@Override
	public void initViews() {
		// isService is read first because initListView, called below, branches on it.
		isService = this.getIntent().getBooleanExtra("isService", false);
		guide = (Guide) getIntent().getSerializableExtra("guide");
		date_str = getIntent().getStringExtra("date");
		place = getIntent().getStringExtra("place");

		// http must exist before initListView runs, because initHeadView loads the avatar through
		// it.
		http = new HttpUtil(context);
		talkList = (ListView) findViewById(R.id.lv_activity_choose_partner_detail);
		headerFloat = (LinearLayout) findViewById(R.id.float_tab_activity_choose_partner_detail);
		initListView();
		/**
		 * 设置标题
		 */
		TitleBar title = (TitleBar) findViewById(R.id.titlebar_activity_choose_partner_detail);
		title.setLeftText("挑选人员");
		title.setLeftImage(R.drawable.icon_back_white);
		title.setTitleText("人员详情");

		title.setLeftButtonClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		talkList.setOnScrollListener(this);
		consultation = (RelativeLayout) findViewById(R.id.consultation);
		appointment = (RelativeLayout) findViewById(R.id.appointment);
		consultation.setOnClickListener(this);
		appointment.setOnClickListener(this);
	}

	@SuppressLint("InflateParams")
	private void initListView() {
		// List mode adds the header and a hidden footer; service mode never attaches an adapter,
		// so datas and adapter stay null there.
		if (!isService) {
			initHeadView();
			talkList.addHeaderView(headerView);
			footerView = LayoutInflater.from(context).inflate(
					R.layout.include_footer_view_for_more, null, false);
			talkList.addFooterView(footerView);
			// The footer's visibility also serves as the "page loading" flag checked in
			// onScrollStateChanged.
			footerView.setVisibility(View.GONE);
		} else {
			talkList.setVisibility(View.GONE);
			item_chosepanter = findViewById(R.id.float_tab_activity_choose_partner_detail);
			item_chosepanter.setVisibility(View.VISIBLE);
			avatar = (CircleImageView) findViewById(R.id.avatar_activity_choose_partner_detail);
			name = (TextView) findViewById(R.id.name_head_choose_partner_detail);
			ratingbar = (RatingBar) findViewById(R.id.rating_head_choose_partner_detail);
			no_grade = (TextView) findViewById(R.id.no_grade_head_choose_partner_detail);
			gradeNum = (TextView) findViewById(R.id.grade_num_head_choose_partner_detail);
			introduce = (TextView) findViewById(R.id.introduce_head_choose_partner_detail);
			getServicePerson();
		}
	}

	/**
	 * 解析日期
	 * 
	 * @param date
	 * @return
	 */
	private String getFormatDate(String date, String place) {
		// Expects three dash-separated parts, e.g. "a-b-c" with place "X" gives "a年b月c日去X"; with
		// fewer than three parts the indexing throws ArrayIndexOutOfBoundsException.
		String[] strs = date.split("-");
		return strs[0] + "年" + strs[1] + "月" + strs[2] + "日去" + place;
	}

	@Override
	public void setupView(Bundle bundle) {
		// Service mode skips this because its header is filled by getServicePerson and has no
		// list.
		if (!isService) {
			datas = new ArrayList<Talk>();
			adapter = new ChoosePartnerDetailAdater(context, datas);
			talkList.setAdapter(adapter);
			getDataFromNet();
		}
	}

	@Override
	public void onClick(View v) {
		// Neither button works without a current user; the dialog offers the login screen and the
		// click is not replayed afterwards.
		if (MyApp.getInstance().getCurrentUser() == null) {
			toLogin();
		} else {
			// 登录可能发生在页面打开之后
			user = MyApp.getInstance().getCurrentUser();
			if (v.getId() == R.id.appointment) {// 选择导购服务，以及相关信息，跳到一个订单界面
				// A service person cannot be booked, so only list mode reaches the order screen.
				if (isService) {
					showToast("抱歉，此guider不能提供此服务");
					return;
				}
				Intent intent = new Intent(context, ConfirmOrderActivity.class);
				// These extras are the same values held in place, date_str and guide.
				intent.putExtra("place", getIntent().getStringExtra("place"));
				intent.putExtra("date", getIntent().getStringExtra("date"));
				intent.putExtra("guide", guide);
				startActivity(intent);
			}
			if (v.getId() == R.id.consultation) {// 进入聊天界面
				final DataHelper dataHelper = new DataHelper(context);
				if (isService) { // 客服
					Intent intent = new Intent(context, ChatActivity.class);
					intent.putExtra("chatType", 1);
					// These values come from the SaveUtil entries written by getServicePerson, so
					// until that request succeeds they hold whatever was stored earlier.
					intent.putExtra("userId", SaveUtil.getValue("userId"));
					intent.putExtra("nickname", SaveUtil.getValue("nickname"));
					startActivity(intent);
				} else {
					// The guide's IM id is stored locally once the server has added the guide, so
					// AddGuideIMUser is sent until it succeeds for this guide on this device.
					if (!dataHelper.haveGuiderInfo(guide.getGuide_im_user_id())) {
						http.AddGuideIMUser(SaveUtil.getValue("sessionid"),guide.getGuide_id(), user.getUser_id(),
								new HttpBase.JsonObjectListener() {
									@Override
									public void OnSuccess(JSONObject json) {
										dataHelper.add(guide.getGuide_im_user_id());
										Log.d("add", "添加成功");
									}

									@Override
									public void OnFailure(HttpBase.ErrorCode reason) {
										Log.d("add", "添加失败");
									}
								});
					}
					// The chat opens at once, without waiting for AddGuideIMUser to answer.
					Intent mIntent = new Intent(context, ChatActivity.class);
					mIntent.putExtra("chatType", 1);
					mIntent.putExtra("nickname", guide.getGuide_name());
					mIntent.putExtra("userId", guide.getGuide_im_user_id());
					startActivity(mIntent);
				}
			}

		}
	}

	private void toLogin() {
		// Confirming opens LoginActivity with "Ordering" set to true; cancelling only closes the
		// dialog.
		DialogUtil.createConfirmDialog(context, "提醒", "您还未登录，现在去登录?", "确定",
				"取消", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						Intent intent = new Intent(context, LoginActivity.class);
						intent.putExtra("Ordering", true);
						startActivity(intent);
					}
				}, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).show();
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// True when the last row is visible and the rows overflow the screen, e.g. first 4,
		// visible 6, total 10 gives true, while total 6 with 6 visible gives false. Header and
		// footer rows count in these totals.
		if (firstVisibleItem + visibleItemCount == totalItemCount
				&& totalItemCount > visibleItemCount)
			isAtBottom = true;
		else
			isAtBottom = false;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// A page is requested only when scrolling stops at the bottom and no page is loading (the
		// footer shows while one is). Once an empty page has set hasMore to false, no further
		// request is made.
		if (isAtBottom && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
			if (hasMore && footerView.getVisibility() != View.VISIBLE)
				loadMore();
		}

	}

	/**
	 * 获取导购说说
	 */
	private void getDataFromNet() {
		// Requests the first page, offset 0 and size 6, and replaces the adapter's data; an empty
		// page leaves the adapter unchanged and does not clear hasMore.
		http.getTalkbypage(guide.getGuide_id(), 0, 6,
				new HttpBase.JsonObjectListener() {
					@Override
					public void OnSuccess(JSONObject json) {
						try {
							List<Talk> list = praseJson(json);
							if (list.size() != 0) {
								adapter.setDatas(list);
							}
						} catch (JSONException e) {
							e.printStackTrace();
							showToast("数据解析失败");
						}
					}

					@Override
					public void OnFailure(HttpBase.ErrorCode reason) {
						showToast("获取导购说说失败");
					}
				});

	}

	/**
	 * Holds the views inside the list header so initHeadView can fill them; the activity's own
	 * fields of the same names are used only in service mode.
	 */
	class HeadView {
		CircleImageView avatar;
		TextView name, no_grade, gradeNum, introduce;
		RatingBar ratingbar;
		LinearLayout head;
	}

	private HeadView headview;

	@SuppressLint("InflateParams")
	private void initHeadView() {
		headerView = LayoutInflater.from(context).inflate(
				R.layout.include_header_view_choose_partner_detail, null);
		headview = new HeadView();
		headview.avatar = (CircleImageView) headerView
				.findViewById(R.id.avatar_activity_choose_partner_detail);
		headview.name = (TextView) headerView
				.findViewById(R.id.name_head_choose_partner_detail);
		headview.ratingbar = (RatingBar) headerView
				.findViewById(R.id.rating_head_choose_partner_detail);
		headview.no_grade = (TextView) headerView
				.findViewById(R.id.no_grade_head_choose_partner_detail);
		headview.gradeNum = (TextView) headerView
				.findViewById(R.id.grade_num_head_choose_partner_detail);
		headview.introduce = (TextView) headerView
				.findViewById(R.id.introduce_head_choose_partner_detail);
		headview.head = (LinearLayout) headerView
				.findViewById(R.id.include_headview);
		// With no guide the header keeps its layout defaults.
		if (guide != null) {
			http.LoadImage(guide.getGuide_portrait(), headview.avatar);
			headview.name.setText(guide.getGuide_name());

			// A sex value of 1 shows the man icon, and any other value shows the woman icon.
			if (guide.getSex() == 1) {
				headview.name.setCompoundDrawablesWithIntrinsicBounds(null,
						null, this.getResources().getDrawable(R.drawable.man),
						null);
			} else {
				headview.name.setCompoundDrawablesWithIntrinsicBounds(null, null, this
						.getResources().getDrawable(R.drawable.woman), null);
			}

			float score = guide.getScore();
			// A score of zero shows the "no grade" text in place of the rating bar and count.
			if (score == 0) {
				headview.no_grade.setVisibility(View.VISIBLE);
				headview.ratingbar.setVisibility(View.GONE);
				headview.gradeNum.setVisibility(View.GONE);
			} else {
				headview.no_grade.setVisibility(View.GONE);
				headview.ratingbar.setVisibility(View.VISIBLE);
				headview.ratingbar.setRating(score);
				headview.gradeNum.setText(guide.getScore_num() + "人评分");
			}

			headview.introduce.setText(guide.getIntroduce());
		}
	}

	/**
	 * 初始化服务头部的view
	 */
	private void getServicePerson() {
		// OnSuccess moves its view updates onto the UI thread with runOnUiThread, while OnFailure
		// shows its toast directly from the listener.
		new HttpUtil(context).getServicePerson(new HttpBase.JsonObjectListener() {

			@Override
			public void OnSuccess(final JSONObject json) {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						try {
							// The portrait is optional; when present it is loaded through
							// BitmapUtil and cached under the key "guide_portrait".
							if (!json.isNull("guide_portrait")) {
								BitmapUtil.LoadAndCacheBitmap(context, json
										.getString("guide_portrait"),
										"guide_portrait",
										new HttpListener.OnEntityConnectListener<Bitmap>() {

											@Override
											public void OnSuccess(
													Bitmap entity) {
												avatar.setImageBitmap(entity);
											}

										});
							}
							name.setText(json.getString("guide_name"));
							if (json.getInt("sex") == 1) {
								name.setCompoundDrawablesWithIntrinsicBounds(
										null,
										null,
										ChoosePartnerDetailActivity.this
												.getResources().getDrawable(
														R.drawable.man), null);
							} else {
								name.setCompoundDrawablesWithIntrinsicBounds(
										null,
										null,
										ChoosePartnerDetailActivity.this
												.getResources().getDrawable(
														R.drawable.woman), null);
							}

							// Read with getInt, so a fractional average is cut to whole stars,
							// e.g. 4.5 shows 4.
							float score = json.getInt("average_score");
							if (score == 0) {
								no_grade.setVisibility(View.VISIBLE);
								ratingbar.setVisibility(View.GONE);
								gradeNum.setVisibility(View.GONE);
							} else {
								no_grade.setVisibility(View.GONE);
								ratingbar.setVisibility(View.VISIBLE);
								ratingbar.setRating(score);
								gradeNum.setText(json.getString("score_num")
										+ "人评分");
							}

							introduce.setText(json.getString("introduction"));
							// Stored so the consultation button in service mode can open the chat
							// with this IM id and name.
							SaveUtil.commit("userId",
									json.getString("guide_im_user_id"));
							SaveUtil.commit("nickname",
									json.getString("guide_name"));
						} catch (JSONException e) {
							e.printStackTrace();
							showToast("获取客服信息失败");
						}

					}
				});
			}

			@Override
			public void OnFailure(HttpBase.ErrorCode reason) {
				showToast("获取客服信息失败");
			}
		});
	}

	/**
	 * 底部加载更多
	 */
	private void loadMore() {
		// Showing the footer marks a page as loading, which blocks further loads until it is
		// hidden.
		footerView.setVisibility(View.VISIBLE);
		result = "加载完成";
		final long start = System.currentTimeMillis();
		// The offset is the number of talks already in the adapter, e.g. 6 after the first page,
		// so the next request asks for talks 6 to 11.
		http.getTalkbypage(guide.getGuide_id(), adapter.getData().size(), 6,
				new HttpBase.JsonObjectListener() {
					@Override
					public void OnSuccess(JSONObject json) {
						try {
							List<Talk> data = praseJson(json);
							if (data.size() != 0) {
								adapter.addDatas(data);
							} else {
								// result is set afresh by each load and is what the toast shows
								// once the footer is hidden.
								result = "没有更多";
								hasMore = false;
							}

						} catch (JSONException e) {
							e.printStackTrace();
							result = "加载失败！";
						}
						// Keeps the footer visible for at least 1000 ms, e.g. a reply after 300 ms
						// hides it 700 ms later, and the toast appears when it is hidden.
						long costTime = System.currentTimeMillis() - start;
						if (costTime < 1000) {// 控制加载动画的持续时间，好看
							new Handler().postDelayed(new Runnable() {
								@Override
								public void run() {
									// 加载完成
									footerView.setVisibility(View.GONE);
									showToast(result);
								}
							}, 1000 - costTime);
						} else {
							footerView.setVisibility(View.GONE);
							showToast(result);
						}
					}

					@Override
					public void OnFailure(HttpBase.ErrorCode reason) {
						long costTime = System.currentTimeMillis() - start;
						if (costTime < 1000) {
							new Handler().postDelayed(new Runnable() {
								@Override
								public void run() {
									footerView.setVisibility(View.GONE);
								}
							}, 1000 - costTime);
						} else {
							footerView.setVisibility(View.GONE);
						}
						// The failure toast is shown at once, even though the footer may stay up
						// until the 1000 ms minimum has passed.
						showToast("加载失败");
					}
				});
	}

	/**
	 * Json解析
	 * 
	 * @param json
	 * @return
	 * @throws JSONException
	 */
	private List<Talk> praseJson(JSONObject json) throws JSONException {
		// The loop runs to "count", not to the array's length; a count larger than the array makes
		// getJSONObject throw JSONException, which the callers catch.
		int count = json.getInt("count");
		JSONArray ja = json.getJSONArray("guide_talk_list");
		List<Talk> data = new ArrayList<Talk>(count);
		for (int i = 0; i < count; i++) {
			JSONObject jo = ja.getJSONObject(i);
			Talk talk = new Talk();
			talk.setId(jo.getInt("talk_id"));
			talk.setContent(jo.getString("words"));
			// publish_date must have three numeric dash-separated parts; a non-number throws
			// NumberFormatException, which is not the JSONException the callers catch.
			String[] strs = jo.getString("publish_date").split("-");
			talk.setYear(Integer.parseInt(strs[0]));
			talk.setMonth(Integer.parseInt(strs[1]));
			talk.setDay(Integer.parseInt(strs[2]));
			JSONArray jsonArray = jo.getJSONArray("talk_image_list");
			List<Talk.TalkBitmapUrl> list = new ArrayList<Talk.TalkBitmapUrl>();
			Talk.TalkBitmapUrl url;
			for (int j = 0; j < jsonArray.length(); j++) {
				JSONObject jsonObject = jsonArray.getJSONObject(j);
				url = new Talk.TalkBitmapUrl();
				url.setBigUrl(jsonObject.getString("image"));
				url.setSmallUrl(jsonObject.getString("small_image"));
				list.add(url);
			}
			// The type is the image count minus one, e.g. no images gives -1 and three images give
			// 2.
			talk.setType(jsonArray.length() - 1);
			talk.setUrls(list);
			data.add(talk);
		}
		return data;
	}

}
