/*
 * Shows LocalInfo items as rows with an image, a name and a location. Clicking a row opens
 * LocalInfoDetailActivity with that item attached as an extra. Rows come from MyBaseAdapter, which
 * inflates a new view for each position.
 */
package com.zalrevan.sisa.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.zalrevan.sisa.R;
import com.zalrevan.sisa.bean.LocalInfo;
import com.zalrevan.sisa.ui.LocalInfoDetailActivity;

import java.util.List;

/**
 * 当地情报item，点击打开详情
 * 
 */
public class LocaInfoAdapter extends MyBaseAdapter<LocaInfoAdapter.ViewHolder, LocalInfo> {

	public LocaInfoAdapter(Context context, List<LocalInfo> data) {
		super(context, data);
	}

	/**
	 * 列表每次都从第0条重新取，所以取到的整页代替原有的项
	 */
	public void addDatas(List<LocalInfo> data) {
		// mDatas may be the same list that was passed to the constructor, so clear() and addAll
		// also change that caller's list. An empty page leaves the list empty.
		mDatas.clear();
		mDatas.addAll(data);
		notifyDataSetChanged();
	}

	@Override
	public View getRawView(Context context, ViewGroup parent, int position) {
		return LayoutInflater.from(context).inflate(R.layout.item_localinfo, parent, false);
	}

	@Override
	public ViewHolder initHolder(View view, int position) {
		ViewHolder holder = new ViewHolder();
		holder.image = (ImageView) view.findViewById(R.id.iv_image_item_localinfo);
		holder.name = (TextView) view.findViewById(R.id.tv_name_item_localinfo);
		holder.location = (TextView) view.findViewById(R.id.tv_location_item_localinfo);
		return holder;
	}

	@Override
	public void initView(ViewHolder holder, int position, View view, ViewGroup parent, final LocalInfo item) {
		holder.name.setText(item.getName());
		holder.location.setText(item.getLocation());
		// Picasso loads the URL asynchronously and shows loading_place both while it loads and if
		// the load fails.
		Picasso.with(mContext).load(item.getImage()).placeholder(R.drawable.loading_place)
				.error(R.drawable.loading_place).into(holder.image);
		// A new listener is set on every bind. Row views are never reused, so each listener
		// captures the item for its own row.
		view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, LocalInfoDetailActivity.class);
				// This works because LocalInfo is Serializable; the detail screen reads it back
				// under the same "Local" key.
				intent.putExtra("Local", item);
				mContext.startActivity(intent);
			}
		});
	}

	class ViewHolder {
		ImageView image;
		TextView name;
		TextView location;
	}
}
