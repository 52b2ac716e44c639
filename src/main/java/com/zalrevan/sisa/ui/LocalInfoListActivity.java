/*
 * Shows four local-info categories as pages of a ViewPager and keeps a matching row of tab labels
 * in step with it. Each page's fragment is created on first request and kept in a field. Swiping
 * reaches chagePos through the page listener; tapping a label goes through click, which updates
 * the labels and moves the pager. pos and the tabs array together record which label is currently
 * selected.
 */
package com.zalrevan.sisa.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.zalrevan.sisa.R;
import com.zalrevan.sisa.fragment.BaseLocalListFragment;
import com.zalrevan.sisa.fragment.Department_storeFragment;
import com.zalrevan.sisa.fragment.HotelFragment;
import com.zalrevan.sisa.fragment.LialiFragment;
import com.zalrevan.sisa.fragment.Sceni_spotFragment;
import com.zalrevan.sisa.widget.TitleBar;

public class LocalInfoListActivity extends BaseActivity {
	private TitleBar title;
	/**
	 * Indexed by pager position: scenic spot 0, department store 1, hotel 2, liali 3.
	 */
	private TextView[] tabs = new TextView[4];
	/**
	 * Index of the selected tab; starts at 0 to match tabs[0] being selected in initViews.
	 */
	private int pos = 0;
	
	private ViewPager viewPager;

	private Sceni_spotFragment sceni_spotFragment;
	private Department_storeFragment department_storeFragment;
	private HotelFragment hotelFragment;
	private LialiFragment lialiFragment;
	
	@Override
	public int getLayoutId() {
		return R.layout.activity_localinfolist;
	}

	
	
	@Override
	public void initViews() {
		tabs[0] = (TextView) findViewById(R.id.scenic_spot);
		tabs[0].setSelected(true);
		tabs[1] = (TextView) findViewById(R.id.department_store);
		tabs[2] = (TextView) findViewById(R.id.hotel);
		tabs[3] = (TextView) findViewById(R.id.liali);
		title = (TitleBar) findViewById(R.id.title_activity_locallist);
		title.setLeftImage(R.drawable.icon_back_white);
		title.setLeftText("返回");
		title.setTitleText("当地情报");
		title.setLeftButtonClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		initViewPager();
	}
	
	private void initViewPager(){
		viewPager = (ViewPager) findViewById(R.id.viewPager);
		// With four pages, an off-screen limit of 3 keeps every page attached while any one is
		// shown.
		viewPager.setOffscreenPageLimit(3);
		viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
			@Override
			public int getCount() {
				return 4;
			}
			@Override
			public Fragment getItem(int position) {
				// A position outside 0 to 3 would return null; getCount keeps positions within
				// four.
				BaseLocalListFragment fragment = null;
				switch (position) {
				case 0:
					if (sceni_spotFragment == null) {
						sceni_spotFragment = new Sceni_spotFragment();
					}
					fragment = sceni_spotFragment;
					break;
				case 1:
					if (department_storeFragment == null) {
						department_storeFragment = new Department_storeFragment();
					}
					fragment = department_storeFragment;
					break;
				case 2:
					if (hotelFragment== null) {
						hotelFragment = new HotelFragment();
					}
					fragment = hotelFragment;
					break;
				case 3:
					if (lialiFragment == null) {
						lialiFragment = new LialiFragment();
					}
					fragment = lialiFragment;
					break;
				}
				return fragment;
			}
		});
		
		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}
			@Override
			public void onPageSelected(int position) {
				chagePos(position);
			}
			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
	}

	@Override
	public void setupView(Bundle bundle) {

	}
	
	public void click(View v) {
		int dex = -1;
		switch (v.getId()) {
		case R.id.scenic_spot:
			dex = 0;
			break;
		case R.id.department_store:
			dex = 1;
			break;
		case R.id.hotel:
			dex = 2;
			break;
		case R.id.liali:
			dex = 3;
			break;
		}
		
		// Unknown view ids leave dex at -1, and the click does nothing.
		if(dex>-1&&dex<tabs.length){
			chagePos(dex);
			// Jumps without smooth scrolling; the page listener may call chagePos again with the
			// same index, which leaves the same tab selected.
			viewPager.setCurrentItem(dex,false);
		}
	}
	
	private void chagePos(int position){
		// Clearing the old tab before selecting the new one keeps a single tab selected, and still
		// works when both indexes are the same.
		tabs[pos].setSelected(false);
		tabs[position].setSelected(true);
		pos = position;
	}

}
