/*
 * A month calendar that flips between two 7-column grids: an upward swipe shows the next month and
 * a downward swipe the previous one. currentCalendar and the iMonthViewCurrent counters track the
 * month on screen. Each flip moves the counters, refreshes the adapter of the hidden grid and lets
 * ViewFlipper animate to that grid. Tapping a cell highlights it, restores the cell highlighted
 * before it through the static preHolder and preTextColor, and reports the date to
 * OnDateChangeListener. All static fields are shared by every instance of the class.
 */
package com.zalrevan.sisa.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ViewFlipper;

import com.zalrevan.sisa.R;
import com.zalrevan.sisa.adapter.GridViewAdapter;

import java.util.Calendar;
import java.util.Date;

/**
 * 上下滑动切换月份的日历控件
 */
public class MyCalendarView extends ViewFlipper implements View.OnTouchListener {

    /**
     * Each constructor sets these to today's date, with a 1-based month, for example 3 for March.
     */
    public static int selectYear = -1;
    public static int selectMonth = -1;
    public static int selectDay = -1;

    /**
     * The holder and original text colour of the last highlighted cell. They let the next tap undo
     * that highlight, even on the other grid or in another instance.
     */
    public static GridViewAdapter.ViewHolder preHolder;
    public static int preTextColor;

    private float firstY;

    /**
     * While this is true, onTouch consumes every event, so no swipe or tap reaches the grids.
     */
    private boolean animRunning;
    /**
     * The minimum vertical distance, in pixels, between press and release that triggers a flip.
     */
    private int flipSpacing = 100;

    //自定义view widget
    private GridView[] gridViews;

    //自定义view widget 的adapter
    private GridViewAdapter[] gridViewAdapters;

    //关于选择时间的变化
    private OnDateChangeListener onDateChangeListener;
    private OnPageChangeListener mOnPageChangeListener;

    private Calendar currentCalendar;

    private Date selectDate;

    /**
     * These hold the displayed month as Calendar's 0-based month; setNextViewItem shows how they
     * cross a year end.
     */
    private int iMonthViewCurrentMonth;
    private int iMonthViewCurrentYear;

    //index
    private int currentIndex;
    /**
     * currentIndex is the grid on screen and otherIndex the hidden one. They are always 0 and 1 in
     * some order, and they swap on each flip.
     */
    private int otherIndex;

    //每周的第一天
    private int iFirstDayOfWeek = Calendar.MONDAY;

    public MyCalendarView(Context context) {
        super(context);
        init(context);
        setupView(context);
    }

    public MyCalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
        setupView(context);
    }

    //初始化，设置默认的时间，界面
    private void init(Context context) {

        currentCalendar = Calendar.getInstance();
        // 今日
        selectYear = currentCalendar.get(Calendar.YEAR);
        selectMonth = currentCalendar.get(Calendar.MONTH) + 1; // 0-11+1
        selectDay = currentCalendar.get(Calendar.DAY_OF_MONTH);

        // The counters are read from the 1st of the month. The time is then reset to now, so
        // selectDate in setupView starts as the current moment.
        currentCalendar.set(Calendar.DATE, 1);
        iMonthViewCurrentMonth = currentCalendar.get(Calendar.MONTH);
        iMonthViewCurrentYear = currentCalendar.get(Calendar.YEAR);
        currentCalendar.setTimeInMillis(System.currentTimeMillis());
        currentCalendar.setFirstDayOfWeek(iFirstDayOfWeek); // 周一是第一天

        slideUpIn = AnimationUtils.loadAnimation(context, R.anim.slide_up_in);
        slideUpOut = AnimationUtils.loadAnimation(context, R.anim.slide_up_out);
        slideDownIn = AnimationUtils.loadAnimation(context, R.anim.slide_down_in);
        slideDownOut = AnimationUtils.loadAnimation(context, R.anim.slide_down_out);
    }


    public void setOnDateChangeListener(OnDateChangeListener onDateChangeListener) {
        this.onDateChangeListener = onDateChangeListener;
    }


    //设置view
    private void setupView(Context context) {
        selectDate = currentCalendar.getTime();

        currentIndex = 0;
        otherIndex = 1;

        Calendar[] calendars = new Calendar[2];
        calendars[0] = Calendar.getInstance();
        calendars[1] = Calendar.getInstance();
        // The second grid starts on next month, but showNext or showPrevious refreshes it with
        // currentCalendar before it is shown.
        calendars[1].add(Calendar.MONTH, 1);

        gridViews = new MyGridView[2];
        gridViewAdapters = new GridViewAdapter[2];

        for (int i = 0; i < gridViewAdapters.length; i++) {
            gridViews[i] = new MyGridView(context);
            gridViews[i].setOnTouchListener(this);

            gridViewAdapters[i] = new GridViewAdapter(context, calendars[i]);
            gridViews[i].setAdapter(gridViewAdapters[i]);
            gridViews[i].setOnItemClickListener(new DateClickListener(gridViewAdapters[i]));
        }

        this.addView(gridViews[0]);
        this.addView(gridViews[1]);
    }


    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (animRunning) {
            return true;
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                firstY = event.getY();
                break;
            case MotionEvent.ACTION_UP:
                float lastY = event.getY();
                // Example: a press at y=400 and a release at y=250 gives 150 > 100, so the next
                // month is shown. A drag of 100 pixels or less in either direction does nothing.
                if (firstY - lastY > flipSpacing) {
                    //手势向上，显示下个月的日历
                    showNext();
                } else if(lastY - firstY > flipSpacing) {
                    //手势向下，显示前一个月的日历
                    showPrevious();
                }
                break;
        }
        // Returning false leaves the event to the grid, so item clicks still fire.
        return false;
    }


    private Animation slideUpIn;
    private Animation slideUpOut;
    private Animation slideDownIn;
    private Animation slideDownOut;

    /**向下
     */
    @Override
    public void showPrevious() {
        //animation
        this.setInAnimation(slideDownIn);
        this.setOutAnimation(slideDownOut);

        // The month moves first and the indices swap next, so the adapter refreshed below belongs
        // to the hidden grid. With only two children, super.showPrevious lands on that same grid.
        this.setPrevViewItem();
        //index change
        int tempIndex = currentIndex;
        currentIndex = otherIndex;
        otherIndex = tempIndex;

        gridViewAdapters[currentIndex].refreshDate(currentCalendar);

        super.showPrevious();
    }

    /**向上
     */
    @Override
    public void showNext() {
        //animation
        this.setInAnimation(slideUpIn);
        this.setOutAnimation(slideUpOut);

        this.setNextViewItem();

        //index change
        int tempIndex = currentIndex;
        currentIndex = otherIndex;
        otherIndex = tempIndex;

        // The order is the same as in showPrevious: with two children, the next child is the
        // hidden grid that was just refreshed.
        gridViewAdapters[currentIndex].refreshDate(currentCalendar);

        super.showNext();
    }

    public OnPageChangeListener getOnPageChangeListener() {
        return mOnPageChangeListener;
    }
    public void setOnPageChangeListener(OnPageChangeListener mOnPageChangeListener) {
        this.mOnPageChangeListener = mOnPageChangeListener;
    }


    /**
     * Steps the counter back one month. The wrap fires only when the counter reaches 0, so January
     * (0) goes to -1, which the lenient Calendar reads as December of the year before.
     */
    private void setPrevViewItem() {

        iMonthViewCurrentMonth--;

        if (iMonthViewCurrentMonth == 0) {
            iMonthViewCurrentMonth = 12;
            iMonthViewCurrentYear--;
        }

        // Setting the day to 1 keeps a date such as the 31st from spilling into the following
        // month when the new month is shorter.
        currentCalendar.set(Calendar.DAY_OF_MONTH, 1);
        currentCalendar.set(Calendar.MONTH, iMonthViewCurrentMonth);
        currentCalendar.set(Calendar.YEAR, iMonthViewCurrentYear);
    }


    /**
     * Example from December: the counter goes from 11 to 12, which the lenient Calendar reads as
     * January of the next year. The following flip reaches 13, resets the counter to 1 and
     * increments the year, which gives February, so the page stays right across the year end.
     */
    private void setNextViewItem() {
        iMonthViewCurrentMonth++;

        if (iMonthViewCurrentMonth == 13) {
            iMonthViewCurrentMonth = 1;
            iMonthViewCurrentYear++;
        }

        //注意一定要按顺序赋值
        currentCalendar.set(Calendar.DAY_OF_MONTH, 1);
        currentCalendar.set(Calendar.MONTH, iMonthViewCurrentMonth);
        currentCalendar.set(Calendar.YEAR, iMonthViewCurrentYear);

    }


    /**
     * Today until a cell is tapped, then the date of the tapped cell.
     */
    public Date getSelectDate() {
        return selectDate;
    }

    //自定义GridView的点击事件
    private class DateClickListener implements AdapterView.OnItemClickListener{

        private GridViewAdapter gridViewAdapter;

        public DateClickListener(GridViewAdapter gridViewAdapter) {
            this.gridViewAdapter = gridViewAdapter;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Undoes the previous highlight first, using the colour saved when that cell was
            // highlighted.
            if (preHolder != null) {
                preHolder.back.setSelected(false);
                preHolder.tv_day.setTextColor(preTextColor);
                preHolder.tv_month.setTextColor(preTextColor);
            }

            GridViewAdapter.ViewHolder holder = (GridViewAdapter.ViewHolder) view.getTag();
            // The colour is saved before the text turns white, so the next tap can restore it.
            preTextColor = holder.tv_day.getCurrentTextColor();
            holder.back.setSelected(true);
            holder.tv_day.setTextColor(getResources().getColor(R.color.text_color_white));
            holder.tv_month.setTextColor(getResources().getColor(R.color.text_color_white));
            preHolder = holder;

            // The adapter maps the tapped position to its Date.
            selectDate = gridViewAdapter.getItem(position);

            Calendar calendar = Calendar.getInstance();
            calendar.setTime(selectDate);

            // These locals hide the static fields of the same names, and this click leaves those
            // fields unchanged.
            int selectYear = calendar.get(Calendar.YEAR);
            int selectMonth = calendar.get(Calendar.MONTH);
            int selectDay = calendar.get(Calendar.DATE);

            // The listener gets Calendar's 0-based month, for example 2 for March, and must be set
            // before the first tap. The adapter below gets the 1-based month.
            onDateChangeListener.onSelectDateChange(selectYear,selectMonth,selectDay);

            gridViewAdapter.setCurretnSelect(selectYear,selectMonth + 1,selectDay);

        }
    }

    //自定义view widget
    public static class MyGridView extends GridView{

        public MyGridView(Context context) {
            super(context);

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
            this.setLayoutParams(lp); // 设置GridView的布局参数
            this.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
            this.setNumColumns(7); // 7列显示
            this.setGravity(Gravity.CENTER_VERTICAL);
            this.setVerticalScrollBarEnabled(false);
        }
    }


    //date 变化传递
    public interface OnDateChangeListener{
        void onSelectDateChange(int year, int month, int day);
    }

    //变化更新
    public interface OnPageChangeListener {
        void onPageSelected(int year);
    }



}
