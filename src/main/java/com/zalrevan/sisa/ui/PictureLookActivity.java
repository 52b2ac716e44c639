/*
 * Shows a set of images as pages, starting at the page given by the intent's "position" extra.
 * Below the pages is a row of dots, one for each URI in the "uris" extra. The selected dot follows
 * the current page. per_point holds the index of the selected dot so it can be cleared when the
 * page changes, and -1 means no dot is selected.
 */
package com.zalrevan.sisa.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zalrevan.sisa.R;
import com.zalrevan.sisa.adapter.PictureLookAdapter;
import com.zalrevan.sisa.util.DisplayUtil;
import com.zalrevan.sisa.widget.MyViewPager;

import java.util.ArrayList;

public class PictureLookActivity extends BaseActivity {

	private MyViewPager viewPager;
	private LinearLayout point_layout;
	private PictureLookAdapter adapter;
	private ImageView[] points;
	private int per_point = -1;

	@Override
	public int getLayoutId() {
		return R.layout.activity_picture_look;
	}

	@Override
	public void initViews() {
		viewPager = (MyViewPager) findViewById(R.id.vp_activity_picture_look);
		point_layout = (LinearLayout) findViewById(R.id.point_layout_activity_picture_look);
		Intent intent = getIntent();
		// The "uris" extra must be present; its size fixes the number of dots and pages.
		ArrayList<String> uris=intent.getStringArrayListExtra("uris");
		adapter = new PictureLookAdapter(context,uris);
		viewPager.setAdapter(adapter);
		int currentItem = intent.getIntExtra("position", 0);
		// The page listener is added only in setupView, so initPoint marks the starting dot
		// itself.
		viewPager.setCurrentItem(currentItem,true);
		initPoint(uris.size(), currentItem);
	}

	@Override
	public void setupView(Bundle bundle) {
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// The previous dot is cleared before the new one is marked, so only one dot is
				// selected at a time.
				if (per_point != -1) {
					points[per_point].setSelected(false);
				}
				points[position].setSelected(true);
				per_point = position;
			}
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}
			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
	}

	/**
	 * 初始化POINT
	 */
	private void initPoint(int size, int currentItem) {
		points = new ImageView[size];
		for (int i = 0; i < size; i++) {
			ImageView image = new ImageView(context);
			addPoint(context, point_layout, image);
			points[i] = image;
		}
		// A start position at or past the image count leaves all dots unselected and per_point at
		// -1. For example, with 3 images and position 3, no dot is marked.
		if (size > currentItem) {
			if (null != points[currentItem]) {
				points[currentItem].setSelected(true);
				per_point = currentItem;
			}
		}
	}

	private void addPoint(Context context, LinearLayout layout,ImageView point) {
		final int POINT_SIZE = 8;
		final int POINT_MARGIN = 3;
		// The dot is added before its params are read: the LinearLayout gives it
		// LinearLayout.LayoutParams, which makes the cast work.
		layout.addView(point);
		point.setBackgroundResource(R.drawable.bg_point_picture_look);
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) point.getLayoutParams();
		// Each dot is an 8dp square with 3dp on each side, so adjacent dots are 6dp apart.
		params.height = DisplayUtil.dip2px(context, POINT_SIZE);
		params.width = DisplayUtil.dip2px(context, POINT_SIZE);
		params.leftMargin = DisplayUtil.dip2px(context, POINT_MARGIN);
		params.rightMargin = DisplayUtil.dip2px(context, POINT_MARGIN);
		point.setLayoutParams(params);
	}
}
