/*
 * Base class for the list adapters. getView builds each row in a fixed order: getRawView inflates
 * it, initHolder finds its child views, setTag stores the holder, and initView fills it from the
 * item. convertView is ignored, so no row is ever reused. The items live in mDatas, and getCount
 * and getItem read straight from it.
 */
package com.zalrevan.sisa.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 列表adapter的基类
 * H：每行的holder，T：每行的数据
 * 
 * 子类按位置各自选布局（如 ChoosePartnerDetailAdater 有四种布局），所以每行都新建，
 * 不复用别的布局建出来的 convertView。
 */
public abstract class MyBaseAdapter<H, T> extends BaseAdapter {

	protected Context mContext;
	protected List<T> mDatas;

	/**
	 * 从空列表开始
	 */
	public MyBaseAdapter(Context context) {
		this(context, null);
	}

	/**
	 * 直接使用传入的列表；传入null时从空列表开始
	 */
	public MyBaseAdapter(Context context, List<T> data) {
		this.mContext = context;
		// With null, a new ArrayList is used, so getCount never sees null. Otherwise the caller's
		// list is kept as is, and changes to it show only after notifyDataSetChanged.
		this.mDatas = data != null ? data : new ArrayList<T>();
	}

	@Override
	public int getCount() {
		return mDatas.size();
	}

	@Override
	public T getItem(int position) {
		return mDatas.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so it does not follow an item when the list is reordered.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new view for every call; the subclass may pick a different layout for each position.
		View view = getRawView(mContext, parent, position);
		H holder = initHolder(view, position);
		// The tag is set before initView, so anything initView attaches, such as a click handler,
		// can already read the holder from the view.
		view.setTag(holder);
		initView(holder, position, view, parent, getItem(position));
		return view;
	}

	/**
	 * 建这一行的view
	 */
	public abstract View getRawView(Context context, ViewGroup parent, int position);

	/**
	 * 找出这一行里的控件
	 */
	public abstract H initHolder(View view, int position);

	/**
	 * 把数据填进这一行
	 */
	public abstract void initView(H holder, int position, View view, ViewGroup parent, T item);
}
