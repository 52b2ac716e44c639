/*
 * Draws the ImageView content into an offscreen layer, then clears everything outside a centred
 * circle whose diameter is the shorter side. The view therefore shows a round image over whatever
 * lies behind it.
 */
package com.zalrevan.sisa.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 圆形的 ImageView：图片按 centerCrop 铺满后，圆以外的部分被擦掉
 */
public class CircleImageView extends ImageView {

	private final Path mask = new Path();
	private final Paint clearPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public CircleImageView(Context context) {
		this(context, null);
	}

	public CircleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.CENTER_CROP);
		clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int w = getWidth(), h = getHeight();
		// The layer gives CLEAR a transparent backing to erase to; drawing straight onto the
		// canvas would erase what lies beneath the view.
		int layer = canvas.saveLayer(0, 0, w, h, null, Canvas.ALL_SAVE_FLAG);
		super.onDraw(canvas);
		mask.reset();
		mask.addCircle(w / 2f, h / 2f, Math.min(w, h) / 2f, Path.Direction.CW);
		// Inverse filling selects everything outside the circle.
		mask.setFillType(Path.FillType.INVERSE_WINDING);
		canvas.drawPath(mask, clearPaint);
		canvas.restoreToCount(layer);
	}
}
