/*
 * Converts dp to pixels using the display density, rounding to the nearest pixel for non-negative
 * values. At density 1.5, 11dp is 16.5 and becomes 17.
 */
package com.zalrevan.sisa.util;

import android.content.Context;

/**
 * 单位换算
 */
public class DisplayUtil {

	public static int dip2px(Context context, float dpValue) {
		float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}
}
