/*
 * Hosts a consultation screen that swaps a personnel list and a travel-agency list in one
 * container, and relays filter choices to them as broadcasts. setupView builds both fragments from
 * the launching intent's place and date and shows the personnel one first. click switches between
 * the two tabs and shows or hides the filter buttons. Picks from the two popup menus and the major
 * toggle go out as broadcasts with actions sex_changed, sort_changed and isMajor_changed, each
 * carrying the chosen value. The Sex, Sort and isMajor fields keep the last choice across these
 * handlers.
 */
package com.zalrevan.sisa.ui;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zalrevan.sisa.R;
import com.zalrevan.sisa.fragment.PersonnelFragment;
import com.zalrevan.sisa.fragment.Travel_agencyFragment;
import com.zalrevan.sisa.widget.PopupDialog;
import com.zalrevan.sisa.widget.TitleBar;

public class ConsultationActivity extends BaseActivity implements
		View.OnClickListener {

	/**
	 * The screen last created, set in initViews.
	 */
	public static ConsultationActivity instance;

	private TitleBar title;
	private Button order, sex, major_white, major_light;
	private TextView travel_companion, travel_agency;

	private PersonnelFragment personnelFragment;
	private Travel_agencyFragment travel_agencyFragment;

	private String place, date;
	private PopupDialog dialog_sex, dialog_sort;

	/**
	 * Values broadcast under the Sex extra; they match the sex menu's item positions one for one.
	 */
	private final int Sex_All = 0;
	private final int Sex_Man = 1;
	private final int Sex_Woman = 2;
	private int Sex = 0;

	/**
	 * Values broadcast under the Sort extra; the sort menu's item order differs from these
	 * numbers, as its listener shows.
	 */
	private final int Sort_By_Default = 0;
	private final int Sort_By_Indent = 1;
	private final int Sort_By_Grade = 2;
	private final int Sort_By_Active = 3;

	private int Sort = 0;

	/**
	 * Decides which of major_white and major_light is visible: true shows major_light; click reads
	 * it to restore that state when the personnel tab is shown again.
	 */
	private boolean isMajor = false;

	public static ConsultationActivity getInstance() {
		return instance;
	}

	@Override
	public int getLayoutId() {
		return R.layout.activity_choose_partner;
	}

	@Override
	public void initViews() {
		instance = this;
		title = (TitleBar) findViewById(R.id.title_activity_choose_partner);
		title.setLeftImage(R.drawable.icon_back_white);
		title.setLeftText("返回");
		title.setTitleText("旅行咨询");
		title.setLeftButtonClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		order = (Button) findViewById(R.id.order_activity_choose_partner);
		sex = (Button) findViewById(R.id.sex_activity_choose_partner);

		major_white = (Button) findViewById(R.id.zhuanye_activity_choose_partner_white);
		major_light = (Button) findViewById(R.id.zhuanye_activity_choose_partner_light);

		order.setOnClickListener(this);
		sex.setOnClickListener(this);
		major_white.setOnClickListener(this);
		major_light.setOnClickListener(this);

		travel_companion = (TextView) findViewById(R.id.travel_companion);
		travel_agency = (TextView) findViewById(R.id.travel_agency);
		travel_companion.setSelected(true);

		// The order of addMenuItem calls fixes the positions onItemSelected receives, so
		// reordering them changes which value is sent.
		dialog_sex = new PopupDialog(context);
		dialog_sex.addMenuItem("全部");
		dialog_sex.addMenuItem("男");
		dialog_sex.addMenuItem("女");

		dialog_sort = new PopupDialog(context);
		dialog_sort.addMenuItem("按活跃度排序");
		dialog_sort.addMenuItem("按订单排序");
		dialog_sort.addMenuItem("按评分排序");

		dialog_sex.setMenuListener(new PopupDialog.MenuListener() {

			@Override
			public void onItemSelected(int item) {
				Intent intent = new Intent();
				intent.setAction("sex_changed");
				// An item outside 0 to 2 keeps the previous Sex, which is still broadcast.
				if (item == 0) {
					Sex = Sex_All;
				} else if (item == 1) {
					Sex = Sex_Man;
				} else if (item == 2) {
					Sex = Sex_Woman;
				}
				intent.putExtra("Sex", Sex);
				sendBroadcast(intent);
			}
		});

		dialog_sort.setMenuListener(new PopupDialog.MenuListener() {
			@Override
			public void onItemSelected(int item) {
				Intent intent = new Intent();
				intent.setAction("sort_changed");
				// Menu position 0 maps to Sort_By_Active (3), 1 to Sort_By_Indent (1) and 2 to
				// Sort_By_Grade (2); any other position keeps Sort and resends its old value.
				if (item == 0) {
					Sort = Sort_By_Active;
				} else if (item == 1) {
					Sort = Sort_By_Indent;
				} else if (item == 2) {
					Sort = Sort_By_Grade;
				}
				intent.putExtra("Sort", Sort);
				sendBroadcast(intent);
			}
		});
	}

	/*
	 * 旅行大咖和旅行社的切换
	 */
	public void click(View v) {

		// Uses the framework FragmentManager with the fragments built in setupView, so setupView
		// must have run before any tab is clicked.
		FragmentManager fm = getFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		Intent intent = new Intent();
		// The nochaged broadcast carries no extras and goes out on every call, even when the view
		// matches neither tab, in which case an empty transaction is committed.
		intent.setAction("nochaged");
		if (v.getId() == R.id.travel_companion) {
			travel_companion.setSelected(true);
			travel_agency.setSelected(false);
			sex.setVisibility(View.VISIBLE);
			order.setVisibility(View.VISIBLE);
			// Exactly one major button is shown, picked by isMajor, so the toggle survives a visit
			// to the agency tab.
			major_white.setVisibility(isMajor ? View.GONE : View.VISIBLE);
			major_light.setVisibility(isMajor ? View.VISIBLE : View.GONE);
			transaction.replace(R.id.choose_partner, personnelFragment);
		} else if (v.getId() == R.id.travel_agency) {
			travel_companion.setSelected(false);
			travel_agency.setSelected(true);
			// The agency tab hides the filters; INVISIBLE keeps their layout space, while
			// major_light uses GONE and gives its space up.
			sex.setVisibility(View.INVISIBLE);
			order.setVisibility(View.INVISIBLE);
			major_white.setVisibility(View.INVISIBLE);
			major_light.setVisibility(View.GONE);
			transaction.replace(R.id.choose_partner, travel_agencyFragment);
		}

		sendBroadcast(intent);
		transaction.commit();
	}

	@Override
	public void setupView(Bundle bundle) {
		Intent intent = getIntent();
		place = intent.getStringExtra("place");
		// The date is read from the extra named data.
		date = intent.getStringExtra("data");

		personnelFragment = PersonnelFragment.newInstance(place, date);
		travel_agencyFragment = Travel_agencyFragment
				.newInstance(place, date);

		setDefaultFragment();
	}

	private void setDefaultFragment() {
		FragmentManager fm = getFragmentManager();
		// 开启事务
		FragmentTransaction transaction = fm.beginTransaction();

		transaction.replace(R.id.choose_partner, personnelFragment);
		transaction.commit();
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent();
		intent.setAction("isMajor_changed");
		// Only the major toggles broadcast here; sex and order just open their menus, whose
		// listeners send their own broadcasts.
		if (v == sex) {
			dialog_sex.show();
		} else if (v == order) {
			dialog_sort.show();
		} else if (v == major_white) {
			isMajor = true;
			major_white.setVisibility(View.GONE);
			major_light.setVisibility(View.VISIBLE);
			intent.putExtra("isMajor", isMajor);
			sendBroadcast(intent);
		} else if (v == major_light) {
			isMajor = false;
			major_white.setVisibility(View.VISIBLE);
			major_light.setVisibility(View.GONE);
			intent.putExtra("isMajor", isMajor);
			sendBroadcast(intent);
		}
	}

}
