/*
 * A ViewPager that catches IllegalArgumentException from its touch handling and treats that event
 * as unhandled. It takes over the gesture as soon as the finger moves more than 4 pixels sideways
 * between two events.
 */
package com.zalrevan.sisa.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * 自定义的viewpager，捕获触摸处理中的 IllegalArgumentException，水平移动超过阈值时拦截事件
 */

public class MyViewPager extends ViewPager {

    public MyViewPager(Context context) {
        super(context);
    }

    public MyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private float preX;

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        try {
            // The superclass sees every event first, so its own drag tracking stays current even
            // when this method decides on its own.
            boolean superIntercepts = super.onInterceptTouchEvent(ev);
            if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                preX = ev.getX();
                return superIntercepts;
            }
            // preX follows each small move, so this checks only the step since the last event.
            // Example: down at 100, then a move to 103 is kept, and a move to 108 then intercepts.
            if(Math.abs(ev.getX() - preX) > 4){
                return true;
            } else {
                preX = ev.getX();
                return superIntercepts;
            }

        }catch (IllegalArgumentException ex){
            ex.printStackTrace();
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent me) {
        try {
            return super.onTouchEvent(me);

        }catch (IllegalArgumentException ex){
            ex.printStackTrace();
            return false;
        }
    }
}
