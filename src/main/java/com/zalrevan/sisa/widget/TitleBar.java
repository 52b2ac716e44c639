/*
 * Builds a title bar entirely in code: a left LinearLayout with an icon and text, a centred title,
 * and a right FrameLayout stacking an icon, text and a red unread dot. Every child starts hidden,
 * and each setter both sets the content and makes it visible, so only what a caller sets appears.
 * The left and right containers carry a pressed-state background, and all sizes go through dp,
 * which converts with DisplayUtil.
 */
package com.zalrevan.sisa.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalrevan.sisa.util.DisplayUtil;

/**
 * 标题栏：左边图片+文字，中间标题，右边图片或文字（带未读消息红点）。
 * 子控件全部在代码里创建，左右两边设置了监听后才可点击。
 */
public class TitleBar extends RelativeLayout {

	private LinearLayout left;
	private ImageView leftImage;
	private TextView leftText;
	private TextView title;
	private FrameLayout right;
	private ImageView rightImage;
	private TextView rightText;
	private View remind;

	public TitleBar(Context context) {
		this(context, null);
	}

	public TitleBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		left = new LinearLayout(context);
		left.setOrientation(LinearLayout.HORIZONTAL);
		left.setGravity(Gravity.CENTER_VERTICAL);
		// 10dp horizontal padding widens the touch area around the icon and text.
		left.setPadding(dp(10), 0, dp(10), 0);
		// pressedBackground builds a new StateListDrawable on each call, so the two containers do
		// not share one drawable's pressed state.
		left.setBackgroundDrawable(pressedBackground());
		leftImage = new ImageView(context);
		leftImage.setVisibility(View.GONE);
		// The icon is fixed at 24dp square, and the text follows it to the right.
		left.addView(leftImage, new LinearLayout.LayoutParams(dp(24), dp(24)));
		leftText = newText(context, 15);
		leftText.setVisibility(View.GONE);
		left.addView(leftText);
		// Full height, so the whole bar height on the left can be pressed.
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		lp.addRule(ALIGN_PARENT_LEFT);
		lp.addRule(CENTER_VERTICAL);
		addView(left, lp);

		title = newText(context, 18);
		// The 200dp cap keeps a long title from running under the side containers; newText
		// ellipsizes any overflow at the end.
		title.setMaxWidth(dp(200));
		RelativeLayout.LayoutParams tp = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// Centred in the whole bar rather than between the side containers, so the title stays
		// centred whatever the side widths are.
		tp.addRule(CENTER_IN_PARENT);
		addView(title, tp);

		right = new FrameLayout(context);
		right.setPadding(dp(10), 0, dp(10), 0);
		right.setBackgroundDrawable(pressedBackground());
		rightImage = new ImageView(context);
		rightImage.setVisibility(View.GONE);
		// Icon and text share the centre of the right container, so setting both makes them
		// overlap.
		right.addView(rightImage, new FrameLayout.LayoutParams(dp(24), dp(24),
				Gravity.CENTER));
		rightText = newText(context, 15);
		rightText.setVisibility(View.GONE);
		right.addView(rightText, new FrameLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
				Gravity.CENTER));
		// 未读消息的小红点，在右边图标的右上角
		remind = new View(context);
		GradientDrawable dot = new GradientDrawable();
		dot.setShape(GradientDrawable.OVAL);
		dot.setColor(Color.RED);
		remind.setBackgroundDrawable(dot);
		remind.setVisibility(View.GONE);
		// The dot is 8dp, pinned top-right with a 10dp top margin. Its right edge sits at the
		// container's 10dp padding, next to the icon.
		FrameLayout.LayoutParams dotParams = new FrameLayout.LayoutParams(
				dp(8), dp(8), Gravity.TOP | Gravity.RIGHT);
		dotParams.topMargin = dp(10);
		right.addView(remind, dotParams);
		RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		rp.addRule(ALIGN_PARENT_RIGHT);
		rp.addRule(CENTER_VERTICAL);
		addView(right, rp);
	}

	private TextView newText(Context context, int sp) {
		TextView tv = new TextView(context);
		tv.setTextColor(Color.WHITE);
		// Sizes are in sp, so they follow the user's font scale.
		tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
		tv.setSingleLine(true);
		tv.setEllipsize(TextUtils.TruncateAt.END);
		tv.setGravity(Gravity.CENTER);
		return tv;
	}

	private StateListDrawable pressedBackground() {
		StateListDrawable bg = new StateListDrawable();
		// The pressed state shows black at alpha 0x33 (51 of 255, about 20%). The empty state set
		// is the fallback and must be added last, because StateListDrawable takes the first match.
		bg.addState(new int[] { android.R.attr.state_pressed },
				new ColorDrawable(0x33000000));
		bg.addState(new int[] {}, new ColorDrawable(Color.TRANSPARENT));
		return bg;
	}

	private int dp(float value) {
		return DisplayUtil.dip2px(getContext(), value);
	}

	public void setTitleText(String text) {
		title.setText(text);
	}

	public void setLeftText(String text) {
		leftText.setText(text);
		leftText.setVisibility(View.VISIBLE);
	}

	public void setLeftImage(int resId) {
		leftImage.setImageResource(resId);
		leftImage.setVisibility(View.VISIBLE);
	}

	public void setRightText(String text) {
		rightText.setText(text);
		rightText.setVisibility(View.VISIBLE);
	}

	public void setRightImage(int resId) {
		rightImage.setImageResource(resId);
		rightImage.setVisibility(View.VISIBLE);
	}

	public void setLeftButtonClickListener(View.OnClickListener listener) {
		// Setting a listener makes the container clickable, and only then does its pressed
		// background show.
		left.setOnClickListener(listener);
	}

	public void setRightButtonClickListener(View.OnClickListener listener) {
		right.setOnClickListener(listener);
	}

	public void setRemindVisible(boolean visible) {
		// Toggles only the dot; the right icon and text stay as they were set.
		remind.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	/**
	 * Takes a color string such as "#FF5500". Color.parseColor throws IllegalArgumentException for
	 * a string it cannot parse.
	 */
	public void setBackgroundColor(String color) {
		setBackgroundColor(Color.parseColor(color));
	}
}
