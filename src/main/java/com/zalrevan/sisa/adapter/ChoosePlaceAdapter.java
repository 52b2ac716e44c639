/*
 * Binds Place rows into the scenic-spot list: each row shows a Chinese and an English name over a
 * picture, and tapping the picture opens ChooseDateActivity for that Place. Pictures come first
 * from the adapter's own in-memory BitmapCache. On a miss they come from
 * BitmapUtil.LoadAndCacheBitmap, whose success callback shows the bitmap and stores it in that
 * cache.
 */
package com.zalrevan.sisa.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrevan.sisa.Interface.HttpListener;
import com.zalrevan.sisa.R;
import com.zalrevan.sisa.bean.Place;
import com.zalrevan.sisa.ui.ChooseDateActivity;
import com.zalrevan.sisa.util.BitmapUtil;

import java.util.List;

/**
 * 景区item
 * 
 */
public class ChoosePlaceAdapter extends MyBaseAdapter<ChoosePlaceAdapter.ViewHolder, Place> {

	private BitmapUtil.BitmapCache cache = new BitmapUtil.BitmapCache();

	public ChoosePlaceAdapter(Context context, List<Place> data) {
		super(context, data);
	}

	public List<Place> getDatas() {
		return mDatas;
	}

	/**
	 * Uses the position as the row id, so an id follows the slot, not the Place.
	 */
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getRawView(Context context, ViewGroup parent, int position) {
		return LayoutInflater.from(context).inflate(R.layout.item_choose_place, parent, false);
	}

	@Override
	public ViewHolder initHolder(View view, int position) {
		ViewHolder holder = new ViewHolder();
		holder.background = (ImageView) view.findViewById(R.id.image_item_choose_place);
		holder.chinaName = (TextView) view.findViewById(R.id.tv_china_name_item_choose_place);
		holder.englishName = (TextView) view.findViewById(R.id.tv_english_name_item_choose_place);
		return holder;
	}

	@SuppressLint("NewApi")
	private void setBackgroundOfVersion(View view, Drawable drawable) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
			view.setBackground(drawable);
		else
			view.setBackgroundDrawable(drawable);
	}

	@Override
	public void initView(final ViewHolder holder, int position, View view, ViewGroup parent, Place item) {
		final Place place = mDatas.get(position);
		holder.chinaName.setText(place.getChinaName());
		holder.englishName.setText(place.getEnglishName());
		// The placeholder is set first, so a row never keeps an earlier picture while its own
		// loads, or when the Place has no URL.
		holder.background.setImageResource(R.drawable.loading_place);
		if (place.getUrl() != null) {

			// A cache hit is drawn at once. A miss starts an asynchronous load that handles only
			// success, so a failed load leaves the placeholder.
			if (cache.getBitmap(place.getUrl()) != null) {
				holder.background.setImageBitmap(cache.getBitmap(place.getUrl()));
			} else {
				BitmapUtil.LoadAndCacheBitmap(mContext, place.getUrl(), "places", new HttpListener.OnEntityConnectListener<Bitmap>() {
					@Override
					public void OnSuccess(Bitmap entity) {
						holder.background.setImageBitmap(entity);
						cache.putBitmap(place.getUrl(), entity);
					}
				});
			}
		}
		holder.background.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, ChooseDateActivity.class);
				// putExtra accepts the Place only because it is Serializable or Parcelable.
				intent.putExtra("place", place);
				mContext.startActivity(intent);

			}
		});
	}

	class ViewHolder {
		ImageView background;
		TextView chinaName;
		TextView englishName;
	}
}
