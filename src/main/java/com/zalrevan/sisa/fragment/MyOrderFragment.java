/*
 * Lists the user's orders and routes a tap on a row to a screen chosen by the order's status.
 * getDataFromNet loads the list into a single ArrayList shared with MyOrderAdapter, on setupViews
 * and on every swipe. Screens opened for a result report back through onActivityResult, which
 * edits the shared list in place: a cancelled order's row is removed, and a row whose service was
 * started is switched to status 4 so later taps open the map chat.
 */
package com.zalrevan.sisa.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalrevan.sisa.R;
import com.zalrevan.sisa.adapter.MyOrderAdapter;
import com.zalrevan.sisa.bean.Schedule;
import com.zalrevan.sisa.bean.User;
import com.zalrevan.sisa.config.MyApp;
import com.zalrevan.sisa.ui.MapChatActivity;
import com.zalrevan.sisa.ui.OrderDetailActivity;
import com.zalrevan.sisa.ui.OrderDetailFinishActivity;
import com.zalrevan.sisa.ui.StartServiceActivity;
import com.zalrevan.sisa.util.HttpBase;
import com.zalrevan.sisa.util.HttpUtil;
import com.zalrevan.sisa.util.LogUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的所有定单
 */
public class MyOrderFragment extends BaseFragment {
    /**
     * Values of Schedule.getOrder_status compared in onItemClick; 4 is also written locally after
     * StartServiceActivity succeeds.
     */
    private static final int ORDER_STATUS_HAS_BOOK =1;
    private static final int ORDER_STATUS_HAS_APPLY_START =2;
    private static final int ORDER_STATUS_HAS_refuse_START =3;
    private static final int ORDER_STATUS_HAS_START =4;

    private static final int ORDER_STATUS_HAS_FINISH =5;

    /**
     * Values of Schedule.getPayment_status; a finished order opens the finish screen only for one
     * of these two.
     */
    private static final int PAY_STATUS_NO_PAY =1;
    private static final int PAY_STATUS_HAS_PAY =2;

    /**
     * Request codes that onActivityResult uses to tell the two result-returning screens apart.
     */
    private static final int REQUEST_ODER_DETAIL = 1;
    private static final int REQUEST_START_SERVER = 2;


    private ProgressBar progressBar;
    private ListView myIndentList;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Shared with the adapter and only cleared, refilled or edited in place, so the adapter sees
     * every change after notifyDataSetChanged.
     */
    private ArrayList<Schedule> mDatas;
    private MyOrderAdapter mMyOrderAdapter;
    private HttpUtil mHttpUtil;
    private TextView tv_tip;
    /**
     * Row index of the last tap on a status 2 or 3 order, read when StartServiceActivity returns;
     * -1 until such a tap.
     */
    private int clickPosition = -1;

    @Override
    public int getLayoutId() {
        return R.layout.fragment_my_order;
    }

    @Override
    protected void initViews(View view) {
        progressBar = (ProgressBar) view.findViewById(R.id.pb_frament_my_order);
        myIndentList = (ListView) view.findViewById(R.id.lv_fragment_my_order);
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.srl_fragment_my_order);
        refreshLayout.setColorSchemeResources(R.color.color_colorPrimary);
        mHttpUtil = new HttpUtil(getActivity());
        // Created once per fragment instance so loaded rows outlive a view rebuild.
        if (mDatas == null) {
            mDatas = new ArrayList<Schedule>();
        }
        mMyOrderAdapter = new MyOrderAdapter(getActivity(), mDatas);
        myIndentList.setAdapter(mMyOrderAdapter);

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getDataFromNet();
            }
        });
        tv_tip = (TextView) view.findViewById(R.id.tv_tip_fragment_my_order);
    }

    @Override
    protected void setupViews(Bundle savedInstanceState) {

        // Relies on initViews having run, since it uses mHttpUtil, mDatas and the views set there.
        getDataFromNet();

        myIndentList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A status value other than the five constants matches no case, and the tap does
                // nothing.
                switch (mDatas.get(position).getOrder_status()){
                    case ORDER_STATUS_HAS_BOOK:
                        Intent intent = new Intent(getActivity(), OrderDetailActivity.class);
                        // The detail screen gets the row index as Position; onActivityResult
                        // expects it back as CancelPosition when the order is cancelled.
                        intent.putExtra("schedule", (Serializable) mMyOrderAdapter.getItem(position));
                        intent.putExtra("Position", position);
                        startActivityForResult(intent, REQUEST_ODER_DETAIL);
                        break;
                    case ORDER_STATUS_HAS_APPLY_START:
                    case ORDER_STATUS_HAS_refuse_START:
                        // Remembered so onActivityResult knows which row to mark as started.
                        clickPosition = position;

                        Intent start_server_intent = new Intent(getActivity(), StartServiceActivity.class);
                        start_server_intent.putExtra("schedule_id",mDatas.get(position).getSchedule_id());
                        start_server_intent.putExtra("guide_id",mDatas.get(position).getGuide_id());
                        start_server_intent.putExtra("guide_portrait",mDatas.get(position).getGuide_portrait());
                        startActivityForResult(start_server_intent,REQUEST_START_SERVER);
                        break;
                    case ORDER_STATUS_HAS_FINISH:
                        // Both payment states open the same screen with only the schedule id; any
                        // other payment status opens nothing.
                        if(PAY_STATUS_NO_PAY == mDatas.get(position).getPayment_status()){
                            //===未支付===
                            Intent intent_finish = new Intent(getActivity(), OrderDetailFinishActivity.class);
                            intent_finish.putExtra("schedule_id",mDatas.get(position).getSchedule_id());
                            startActivity(intent_finish);//不需要返回
                        }else if(PAY_STATUS_HAS_PAY == mDatas.get(position).getPayment_status()) {
                            //===已支付===
                            Intent intent_finish = new Intent(getActivity(), OrderDetailFinishActivity.class);
                            intent_finish.putExtra("schedule_id",mDatas.get(position).getSchedule_id());
                            startActivity(intent_finish);//不需要返回
                        }
                        break;
                    case ORDER_STATUS_HAS_START:
                        //地图显示位置聊天
                        Intent share_location_intent = new Intent(getActivity(),MapChatActivity.class);
                        // The whole Schedule is passed as an extra, so it must be Parcelable or
                        // Serializable.
                        share_location_intent.putExtra("schedule",mDatas.get(position));
                        startActivity(share_location_intent);
                        break;
                }

            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Removes the cancelled row by the index the detail screen returns; for example,
        // CancelPosition 2 drops the third row and shifts the later rows up. A value of -1 means
        // no index came back, and nothing changes.
        if(resultCode == OrderDetailActivity.RESULT_CANCEI_ORDER && requestCode == REQUEST_ODER_DETAIL){
            int position = data.getIntExtra("CancelPosition", -1);
            if (position >= 0) {
                mDatas.remove(position);
                mMyOrderAdapter.notifyDataSetChanged();
                // Removing the last row shows the empty tip without a reload.
                if(mDatas.size() == 0){
                    tv_tip.setVisibility(View.VISIBLE);
                }
            }
        }

        // Updates the row locally instead of reloading; clickPosition keeps its value after use.
        if(requestCode == REQUEST_START_SERVER && resultCode == StartServiceActivity.Result_code){
            if(clickPosition != -1) {
                mDatas.get(clickPosition).setOrder_status(ORDER_STATUS_HAS_START);
                mMyOrderAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * 从服务器获取我的定单信息
     */
    private void getDataFromNet() {
        //-----用户信息---
        final User user = MyApp.getInstance().getCurrentUser();

        // getUser_id and getSessionid are called on the user without a null check, so a current
        // user is assumed.
        mHttpUtil.GetAllStartOrder(user.getUser_id(), user.getSessionid(), new HttpBase.JsonObjectListener() {
            @Override
            public void OnSuccess(JSONObject json) {
                try {
                    // Only code 1 counts as success; any other code shows the server's msg text
                    // and keeps the current rows.
                    if (1 == json.getInt("code")) {
                        JSONArray jArray = json.getJSONArray("schedule_list");
                        List<Schedule> schedules = new ArrayList<Schedule>();
                        // Because the items are parsed into a separate list, mDatas changes only
                        // once every item has parsed.
                        for(int i = 0; i < jArray.length();i++) {
                            //-----逐条解析-----
                            JSONObject jsonItem = jArray.getJSONObject(i);

                            Schedule schedule = new Schedule();

                            //本条订单ID
                            schedule.setSchedule_id(jsonItem.getInt("schedule_id"));
                            //导游ID
                            schedule.setGuide_id(jsonItem.getInt("guide_id"));
                            //可服务时间
                            schedule.setSchedule_date(jsonItem.getString("schedule_date"));
                            //订单状态
                            schedule.setOrder_status(jsonItem.getInt("order_status"));
                            //可服务区域
                            schedule.setService_area(jsonItem.getString("service_area"));
                            //导游姓名
                            schedule.setGuide_name(jsonItem.getString("guide_name"));
                            //导游头像
                            schedule.setGuide_portrait(jsonItem.getString("guide_portrait"));
                            //导游性别
                            schedule.setGuide_sex(jsonItem.getInt("guide_sex"));
                            //"guide_im_user_id":导游的IM用户ID
                            schedule.setGuide_im_user_id(jsonItem.getString("guide_im_user_id"));
                            //订单付款状态  (例：1：未付款 2：已付款)
                            schedule.setPayment_status(jsonItem.getInt("payment_status"));
                            schedules.add(schedule);
                        }
                        // A reply replaces the rows shown; an empty one leaves the tip.
                        mDatas.clear();
                        mDatas.addAll(schedules);
                        mMyOrderAdapter.notifyDataSetChanged();
						if(schedules.size() > 0){
							// INVISIBLE hides the tip while keeping its layout space.
							tv_tip.setVisibility(View.INVISIBLE);
                        }
                    } else {
                        showToast(json.getString("msg"));
                    }
                } catch (JSONException e) {
                    // A missing field in any item discards the whole batch without a toast.
                    e.printStackTrace();
                } finally {
                    refreshLayout.setRefreshing(false);
					// Runs in every OnSuccess outcome, so an empty result, a non-1 code on an
					// empty list, or a parse error before any load all show the tip.
					if(mDatas.size() == 0){
						tv_tip.setVisibility(View.VISIBLE);
					}
                    progressBar.setVisibility(View.GONE);
                }
            }

            @Override
            public void OnFailure(HttpBase.ErrorCode reason) {
                // Network failures stop both progress indicators first, then report the reason in
                // a toast.
                refreshLayout.setRefreshing(false);
                progressBar.setVisibility(View.GONE);
                LogUtils.e("MyOrderFragment", reason.getMsg());
                showToast("获取数据失败:" + reason.getMsg());
                // Loaded rows are kept.
                if(mDatas.size() == 0){
                    tv_tip.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        // Adds nothing beyond the Fragment's own teardown.
        super.onDestroy();
    }




}
