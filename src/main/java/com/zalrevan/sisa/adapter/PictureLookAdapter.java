/*
 * ViewPager adapter showing one network image per page. instantiateItem creates an ImageView, adds
 * it to the container and starts a Picasso load into it. The view itself is the page key.
 * destroyItem cancels any pending load and removes the view.
 */
package com.zalrevan.sisa.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.zalrevan.sisa.R;

import java.util.ArrayList;

/**
 * 全屏看图，每页一张网络图片
 * 
 */
public class PictureLookAdapter extends PagerAdapter {

	private Context mContext;
	/**
	 * The caller's list is used directly; changes to it need notifyDataSetChanged on the pager.
	 */
	private ArrayList<String> mUris;

	public PictureLookAdapter(Context context, ArrayList<String> uris) {
		this.mContext = context;
		this.mUris = uris;
	}

	@Override
	public int getCount() {
		return mUris.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// instantiateItem returns the ImageView itself, so identity is the right test.
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		ImageView image = new ImageView(mContext);
		image.setScaleType(ImageView.ScaleType.FIT_CENTER);
		container.addView(image, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		// 按页面大小解码，大图不会整张读进内存
		Picasso.with(mContext).load(mUris.get(position)).placeholder(R.drawable.loading_picture)
				.error(R.drawable.loading_picture).fit().centerInside().into(image);
		return image;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		ImageView image = (ImageView) object;
		// Cancelled before removal so that a load finishing late does not write into a page that
		// has been dropped.
		Picasso.with(mContext).cancelRequest(image);
		container.removeView(image);
	}
}
