/*
 * Shows Schedule orders as rows with the guide's avatar and name, the date, the service area, and
 * a status label. The label's text and colour are chosen from order_status, and for finished
 * orders also from payment_status. The adapter holds the caller's list itself.
 */
package com.zalrevan.sisa.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.zalrevan.sisa.R;
import com.zalrevan.sisa.bean.Schedule;
import com.zalrevan.sisa.widget.CircleImageView;

import java.util.ArrayList;

/**
 * 我的订单item（当前订单和已取消订单共用）
 * 
 */
public class MyOrderAdapter extends MyBaseAdapter<MyOrderAdapter.ViewHolder, Schedule> {

	/**
	 * 列表就是调用者自己的 ArrayList，调用者改完列表后自己 notifyDataSetChanged
	 */
	public MyOrderAdapter(Context context, ArrayList<Schedule> data) {
		super(context, data);
	}

	@Override
	public View getRawView(Context context, ViewGroup parent, int position) {
		return LayoutInflater.from(context).inflate(R.layout.item_my_order, parent, false);
	}

	@Override
	public ViewHolder initHolder(View view, int position) {
		ViewHolder holder = new ViewHolder();
		holder.avatar = (CircleImageView) view.findViewById(R.id.civ_avatar_item_my_order);
		holder.name = (TextView) view.findViewById(R.id.tv_name_item_my_order);
		holder.date = (TextView) view.findViewById(R.id.tv_date_item_my_order);
		holder.place = (TextView) view.findViewById(R.id.tv_place_item_my_order);
		holder.status = (TextView) view.findViewById(R.id.tv_status_item_my_order);
		return holder;
	}

	@Override
	public void initView(ViewHolder holder, int position, View view, ViewGroup parent, Schedule item) {
		holder.name.setText(item.getGuide_name());
		// Plain string concatenation, so a null value would appear as the text "null".
		holder.date.setText("日期：" + item.getSchedule_date());
		holder.place.setText("地点：" + item.getService_area());
		Picasso.with(mContext).load(item.getGuide_portrait()).placeholder(R.drawable.default_avatar)
				.error(R.drawable.default_avatar).into(holder.avatar);
		// 状态值同 MyOrderFragment：1预约 2导游申请开始 3拒绝开始 4服务中 5结束（付款状态 1未付 2已付）
		switch (item.getOrder_status()) {
		// Any status outside 1-5 goes to default and shows as cancelled in grey. For status 5,
		// only payment 1 shows "待付款" in red; any other payment value, such as 2, shows "已完成" in
		// grey.
		case 1:
			setStatus(holder.status, "已预约", R.color.second_color_green);
			break;
		case 2:
			setStatus(holder.status, "导游申请开始服务", R.color.third_color_red);
			break;
		case 3:
			setStatus(holder.status, "已拒绝开始服务", R.color.first_color_grey);
			break;
		case 4:
			setStatus(holder.status, "服务中", R.color.color_colorPrimary);
			break;
		case 5:
			if (item.getPayment_status() == 1) {
				setStatus(holder.status, "待付款", R.color.third_color_red);
			} else {
				setStatus(holder.status, "已完成", R.color.first_color_grey);
			}
			break;
		default:
			setStatus(holder.status, "已取消", R.color.first_color_grey);
			break;
		}
	}

	/**
	 * Sets the text and its colour together so the two always match; getColor turns the resource
	 * id into an ARGB value.
	 */
	private void setStatus(TextView status, String text, int colorId) {
		status.setText(text);
		status.setTextColor(mContext.getResources().getColor(colorId));
	}

	class ViewHolder {
		CircleImageView avatar;
		TextView name;
		TextView date;
		TextView place;
		TextView status;
	}
}
