/*
 * Shows two order pages, an order list fragment and a cancelled-order list fragment, in a
 * ViewPager under two header tabs, keeping the highlighted tab in step with the visible page.
 * Tapping a header calls setSelect, which highlights the tab and moves the pager. Swiping the
 * pager fires onPageSelected, which only highlights the tab. initViews must run before setupView,
 * because setupView uses the fragments, pager and headers that initViews creates.
 */
package com.zalrevan.sisa.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.zalrevan.sisa.R;
import com.zalrevan.sisa.fragment.MyCancelOrderFragment;
import com.zalrevan.sisa.fragment.MyOrderFragment;
import com.zalrevan.sisa.widget.TitleBar;

import java.util.ArrayList;
import java.util.List;

public class MyIndentActivity extends BaseActivity implements View.OnClickListener{	
	private TextView mOrderView;
	private TextView mCancelOrderView;
	private ViewPager mViewPager;
	private MyOrderFragment mMyOrderFragment;
	private MyCancelOrderFragment mMyCancelOrderFragment;
	/**
	 * The order fixes the page indexes: 0 is MyOrderFragment and 1 is MyCancelOrderFragment,
	 * matching the cases in setTab.
	 */
	private List<Fragment> mFragments;
	private FragmentPagerAdapter mAdapter;	
	@Override
	public int getLayoutId() {
		return R.layout.activity_my_indent;
	}
	@Override
	public void initViews() {
		TitleBar title = (TitleBar) findViewById(R.id.titlebar_activity_my_indent);
		title.setLeftText("返回");
		title.setTitleText("我的订单");
		title.setLeftImage(R.drawable.icon_back_white);
		title.setLeftButtonClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		mOrderView = (TextView) findViewById(R.id.tv_left_header_activity_my_indent);
		mCancelOrderView = (TextView) findViewById(R.id.tv_right_header_activity_my_indent);
		mMyOrderFragment = new MyOrderFragment();		
		mMyCancelOrderFragment = new MyCancelOrderFragment();
		mFragments = new ArrayList<Fragment>();
		mFragments.add(mMyOrderFragment);
		mFragments.add(mMyCancelOrderFragment);
		mViewPager = (ViewPager) findViewById(R.id.center_activity_my_indent);
	}

	@Override
	public void setupView(Bundle bundle) {
		// getItem hands back the same fragment instances held in mFragments rather than creating
		// new ones.
		mAdapter = new FragmentPagerAdapter(getSupportFragmentManager()) {

			@Override
			public int getCount() {
				return mFragments.size();
			}

			@Override
			public Fragment getItem(int position) {
				return mFragments.get(position);
			}
		};
		mViewPager.setAdapter(mAdapter);
	
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			// 页面变化时调用
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			// 页面跳转完后调用
			@Override
			public void onPageSelected(int position) {
				// Reads the pager's current item, which equals position once a page change has
				// finished.
				setTab(mViewPager.getCurrentItem());
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
		// Selecting page 0 at start sets the tab colours directly, because moving the pager to the
		// page it already shows need not fire onPageSelected.
		setSelect(0);
		mOrderView.setOnClickListener(this);
		mCancelOrderView.setOnClickListener(this);
		
	}

	// 设置主标签
	// position表示标签位置
	private void setSelect(int position) {
		// The tab is highlighted first. If setCurrentItem then changes the page, onPageSelected
		// calls setTab again with the same index.
		setTab(position);
		mViewPager.setCurrentItem(position);
	}

	private void setTab(int position) {

		// Only 0 and 1 are handled; any other index leaves both headers unchanged.
		switch (position) {
		case 0:
				mOrderView.setSelected(true);
				mCancelOrderView.setSelected(false);
				mOrderView.setTextColor(context.getResources().getColor(R.color.text_color_select));
				mCancelOrderView.setTextColor(context.getResources().getColor(R.color.text_color_not_select));
				break;	
		case 1:
				mOrderView.setSelected(false);
				mCancelOrderView.setSelected(true);
				mOrderView.setTextColor(context.getResources().getColor(R.color.text_color_not_select));
				mCancelOrderView.setTextColor(context.getResources().getColor(R.color.text_color_select));
				break;
		}

	}
	
	@Override
	public void onClick(View v) {
				
		// Views are compared by identity because this activity is the click listener for both
		// headers.
		if (v == mOrderView) {
			setSelect(0);
		}				
		else if (v == mCancelOrderView) {
			setSelect(1);
		}
	}

}
