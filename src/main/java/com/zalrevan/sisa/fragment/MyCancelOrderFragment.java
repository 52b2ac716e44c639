/*
 * Loads the current user's cancelled orders into a swipe-to-refresh list. initViews builds the
 * views, a single ArrayList shared with MyOrderAdapter and the refresh listener; setupViews and
 * each swipe call getDataFromNet. The reply is parsed item by item into Schedule objects, then
 * swapped into the shared list and the adapter is notified, while the progress bar, the spinner
 * and the empty-list tip are settled in every outcome.
 */
package com.zalrevan.sisa.fragment;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalrevan.sisa.R;
import com.zalrevan.sisa.adapter.MyOrderAdapter;
import com.zalrevan.sisa.bean.Schedule;
import com.zalrevan.sisa.bean.User;
import com.zalrevan.sisa.config.MyApp;
import com.zalrevan.sisa.util.HttpBase;
import com.zalrevan.sisa.util.HttpUtil;
import com.zalrevan.sisa.util.LogUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的取消订单
 */
public class MyCancelOrderFragment extends BaseFragment {

    private ProgressBar progressBar;
    private ListView myOrderList;
    private SwipeRefreshLayout refreshLayout;
    /**
     * The same list object the adapter holds; the shown code only clears and refills it and never
     * replaces it, so notifyDataSetChanged sees the new rows.
     */
    private ArrayList<Schedule> mDatas;
    private MyOrderAdapter mMyOrderAdapter;
    private HttpUtil mHttpUtil;
    private TextView tv_tip;

    @Override
    public int getLayoutId() {
        return R.layout.fragment_my_cancel_order;
    }

    @Override
    protected void initViews(View view) {
        progressBar = (ProgressBar) view.findViewById(R.id.pb_frament_cancel_order);
        myOrderList = (ListView) view.findViewById(R.id.lv_fragment_my_cancel_order);
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.srl_fragment_my_cancel_order);
        refreshLayout.setColorSchemeResources(R.color.color_colorPrimary);
        mHttpUtil = new HttpUtil(getActivity());
        // Created once per fragment instance, so rows survive a view rebuild and are shown again
        // by the new adapter.
        if (mDatas == null) {
            mDatas = new ArrayList<Schedule>();
        }

        mMyOrderAdapter = new MyOrderAdapter(getActivity(), mDatas);
        myOrderList.setAdapter(mMyOrderAdapter);

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A swipe reloads the whole list, with no paging.
                getDataFromNet();
            }
        });
        // tv_tip is looked up after the listener is set; it is first used only when a reply
        // arrives.
        tv_tip = (TextView) view.findViewById(R.id.tv_tip_fragment_my_cancel_order);
    }

    @Override
    protected void setupViews(Bundle savedInstanceState) {
        // Relies on initViews having set mHttpUtil, the list and the views.
        getDataFromNet();
    }


    /**
     * 从服务器获取我的取消订单信息
     */
    private void getDataFromNet() {
        //-----用户信息---
        User user = MyApp.getInstance().getCurrentUser();

        // Assumes getCurrentUser() returns a non-null user.
        mHttpUtil.GetAllCancelOrder(user.getUser_id(), user.getSessionid(), new HttpBase.JsonObjectListener() {
            @Override
            public void OnSuccess(JSONObject json) {
                try {
                    // Only code 1 counts as success; the rows are read from schedule_list.
                    if (1 == json.getInt("code")) {
                        JSONArray jArray = json.getJSONArray("schedule_list");
                        List<Schedule> schedules = new ArrayList<Schedule>();
                        // Items are built into a separate list first, so a JSONException on any
                        // field leaves mDatas as it was; for example, a bad third item keeps the
                        // rows shown before.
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
                        if (schedules.size() > 0){
                            // INVISIBLE hides the tip but keeps its space in the layout.
                            tv_tip.setVisibility(View.INVISIBLE);
                        }
                    } else {
                        // A code other than 1 shows the server message.
                        showToast(json.getString("msg"));
                    }
                } catch (JSONException e) {
                    // Parse errors are only logged; the finally block still ends the refresh.
                    e.printStackTrace();
                } finally {
                    // Runs on success and on parse errors alike.
                    refreshLayout.setRefreshing(false);
                    // Covers a successful empty reply, a non-1 code on an empty list, and a parse
                    // error before anything was loaded.
                    if(mDatas.size() == 0){
                        tv_tip.setVisibility(View.VISIBLE);
                    }
                    progressBar.setVisibility(View.GONE);
                }
            }

            @Override
            public void OnFailure(HttpBase.ErrorCode reason) {
                // On a network failure the rows already shown stay; only an empty list brings back
                // the tip.
                LogUtils.e("MyCancelOrderFragment", reason.getMsg());
                if(mDatas.size() == 0){
                    tv_tip.setVisibility(View.VISIBLE);
                }
                refreshLayout.setRefreshing(false);
                progressBar.setVisibility(View.GONE);
                // The reason text from the error code is appended to the fixed failure prefix.
                showToast("获取数据失败:" + reason.getMsg());
            }
        });
    }

}
