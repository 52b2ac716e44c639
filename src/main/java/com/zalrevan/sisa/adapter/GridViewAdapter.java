/*
 * Builds the 42 dates of a six-week, Monday-first month grid and colours each cell. refreshDate
 * finds the Monday on or before the 1st and fills mDatas with consecutive days. initView checks
 * each date against three things: today, read from MyCalendarView's static fields; the selection,
 * held in static fields of this class and so shared by every instance; and the month being shown.
 * The shown month is 0-11, while today and the selection are 1-12, so each comparison first
 * converts the cell's month to 1-12. The constructor clears the shared selection before the first
 * fill.
 */
package com.zalrevan.sisa.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalrevan.sisa.R;
import com.zalrevan.sisa.widget.MyCalendarView;

import java.util.Calendar;
import java.util.Date;

/**
 * 日历一个月的格子：固定6周42格，周一开头，前后补上月和下月的日子
 * 
 */
public class GridViewAdapter extends MyBaseAdapter<GridViewAdapter.ViewHolder, Date> {

	/**
	 * Six rows of seven is always enough: the longest spill is a 31-day month starting on Sunday,
	 * which needs offset 6 + 31 = 37 cells.
	 */
	private static final int DAY_COUNT = 42;
	private static final int COLOR_DAY = 0xFF333333;
	/**
	 * Greys the days padded in from the previous or next month.
	 */
	private static final int COLOR_OTHER_MONTH = 0xFFBBBBBB;

	/**
	 * 选中的日子（月份1-12）。日历的两页共用，所以翻回来时另一页不会还显示旧的选择；
	 * 新建日历时清掉。
	 */
	private static int selectYear = -1;
	private static int selectMonth = -1;
	private static int selectDay = -1;

	// 显示的年月（月份0-11）
	private int showYear;
	private int showMonth;

	public GridViewAdapter(Context context, Calendar calendar) {
		super(context);
		selectYear = -1;
		selectMonth = -1;
		selectDay = -1;
		refreshDate(calendar);
	}

	/**
	 * 换成 calendar 所在的月份。只读出年月，calendar 本身不保留（调用者会接着改它）
	 */
	public void refreshDate(Calendar calendar) {
		showYear = calendar.get(Calendar.YEAR);
		showMonth = calendar.get(Calendar.MONTH);
		Calendar c = Calendar.getInstance();
		// clear() zeroes the time fields, so every cell's Date is the start of its day and each
		// add(DATE, 1) steps exactly one day.
		c.clear();
		c.set(showYear, showMonth, 1);
		// 周一为0 ... 周日为6
		int offset = (c.get(Calendar.DAY_OF_WEEK) + 5) % 7;
		// Example: if the 1st is a Wednesday, DAY_OF_WEEK is 4 and the offset is (4 + 5) % 7 = 2,
		// so the grid starts two days earlier, on Monday. If the 1st is a Sunday (value 1), the
		// offset is 6.
		c.add(Calendar.DATE, -offset);
		mDatas.clear();
		for (int i = 0; i < DAY_COUNT; i++) {
			mDatas.add(c.getTime());
			c.add(Calendar.DATE, 1);
		}
		// The grid redraws every cell, so the new month and any colours that change with it appear
		// together.
		notifyDataSetChanged();
	}

	/**
	 * 记下选中的日子（月份1-12），重画后它仍显示为选中
	 */
	public void setCurretnSelect(int year, int month, int day) {
		selectYear = year;
		selectMonth = month;
		selectDay = day;
		notifyDataSetChanged();
	}

	@Override
	public View getRawView(Context context, ViewGroup parent, int position) {
		return LayoutInflater.from(context).inflate(R.layout.item_calendar_day, parent, false);
	}

	@Override
	public ViewHolder initHolder(View view, int position) {
		ViewHolder holder = new ViewHolder();
		holder.back = view.findViewById(R.id.back_item_calendar_day);
		holder.tv_day = (TextView) view.findViewById(R.id.tv_day_item_calendar_day);
		holder.tv_month = (TextView) view.findViewById(R.id.tv_month_item_calendar_day);
		return holder;
	}

	@Override
	public void initView(ViewHolder holder, int position, View view, ViewGroup parent, Date item) {
		Calendar c = Calendar.getInstance();
		c.setTime(item);
		int year = c.get(Calendar.YEAR);
		int month = c.get(Calendar.MONTH) + 1;
		int day = c.get(Calendar.DAY_OF_MONTH);
		// MyCalendarView 的静态字段是今天（月份1-12）
		boolean isToday = year == MyCalendarView.selectYear && month == MyCalendarView.selectMonth
				&& day == MyCalendarView.selectDay;

		holder.tv_day.setText(String.valueOf(day));
		if (isToday) {
			holder.tv_month.setText("今天");
		} else if (day == 1) {
			holder.tv_month.setText(month + "月");
		} else {
			holder.tv_month.setText("");
		}

		int color;
		// The selection is checked first, so a selected day shows white text on the selected
		// background even when it is today or falls in another month.
		if (year == selectYear && month == selectMonth && day == selectDay) {
			holder.back.setSelected(true);
			color = mContext.getResources().getColor(R.color.text_color_white);
		} else {
			holder.back.setSelected(false);
			if (isToday) {
				color = mContext.getResources().getColor(R.color.color_colorPrimary);
			} else if (year == showYear && month == showMonth + 1) {
				// showMonth is 0-11 and month is 1-12, hence the + 1. Padding days from the
				// neighbouring months fail this test and fall through to the grey colour.
				color = COLOR_DAY;
			} else {
				color = COLOR_OTHER_MONTH;
			}
		}
		// Both lines of the cell share one colour, so the "今天" and "N月" labels follow the day
		// number.
		holder.tv_day.setTextColor(color);
		holder.tv_month.setTextColor(color);
	}

	/**
	 * 放在格子的tag里，MyCalendarView 点击时直接改它的选中状态和文字颜色
	 */
	public static class ViewHolder {
		public View back;
		public TextView tv_day;
		public TextView tv_month;
	}
}
