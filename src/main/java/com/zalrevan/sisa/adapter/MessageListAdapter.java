/*
 * Lists chat contacts (IMUser) as rows with a round avatar and a nickname. MyBaseAdapter inflates
 * a fresh row for each position. The adapter holds the caller's list itself rather than a copy.
 */
package com.zalrevan.sisa.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.zalrevan.sisa.R;
import com.zalrevan.sisa.bean.IMUser;
import com.zalrevan.sisa.widget.CircleImageView;

import java.util.ArrayList;

/**
 * 消息列表item：客服和我的导游
 * 
 */
public class MessageListAdapter extends MyBaseAdapter<MessageListAdapter.ViewHolder, IMUser> {

	/**
	 * 列表就是调用者自己的 ArrayList，调用者改完列表后自己 notifyDataSetChanged
	 */
	public MessageListAdapter(Context context, ArrayList<IMUser> data) {
		super(context, data);
	}

	@Override
	public View getRawView(Context context, ViewGroup parent, int position) {
		return LayoutInflater.from(context).inflate(R.layout.item_message, parent, false);
	}

	@Override
	public ViewHolder initHolder(View view, int position) {
		ViewHolder holder = new ViewHolder();
		holder.avatar = (CircleImageView) view.findViewById(R.id.civ_avatar_item_message);
		holder.name = (TextView) view.findViewById(R.id.tv_name_item_message);
		return holder;
	}

	/**
	 * The avatar is loaded by Picasso, which shows default_avatar both while loading and on error.
	 */
	@Override
	public void initView(ViewHolder holder, int position, View view, ViewGroup parent, IMUser item) {
		holder.name.setText(item.getNick_name());
		// 客服没有头像（null），显示默认头像
		Picasso.with(mContext).load(item.getUser_portrait()).placeholder(R.drawable.default_avatar)
				.error(R.drawable.default_avatar).into(holder.avatar);
	}

	/**
	 * MyBaseAdapter.getView stores this holder as the row's tag.
	 */
	class ViewHolder {
		CircleImageView avatar;
		TextView name;
	}
}
