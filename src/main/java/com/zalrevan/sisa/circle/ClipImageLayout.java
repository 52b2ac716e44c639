/*
 * Square-crop view. It draws the bitmap through mMatrix, darkens everything outside a centred
 * square mFrame and outlines the square. initMatrix sets a scale that covers the frame and centres
 * the image, but only once both the bitmap and a real size are known; mMatrixReady blocks drawing,
 * touch and clip until then. Dragging translates the matrix, and pinching scales it between
 * mMinScale and MAX_ZOOM times that. After each change keepFrameCovered shifts the image so it
 * still covers the frame. clip maps the frame back to bitmap pixels through the inverse matrix and
 * crops that region.
 */
package com.zalrevan.sisa.circle;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.FrameLayout;

import com.zalrevan.sisa.util.DisplayUtil;

/**
 * 裁剪头像：图片可拖动、双指缩放，放到中间的正方形框下，clip() 取出框内的部分
 */
public class ClipImageLayout extends FrameLayout implements ScaleGestureDetector.OnScaleGestureListener {

	/**
	 * 裁出的图最大边长（px），结果要以base64放进JSON上传
	 */
	private static final int MAX_CLIP_SIZE = 300;
	/**
	 * 最多放大到刚好盖满框时的几倍
	 */
	private static final float MAX_ZOOM = 4f;

	private Bitmap mBitmap;
	/**
	 * Maps bitmap pixels to view coordinates. Only a uniform scale and translations are ever
	 * applied to it.
	 */
	private final Matrix mMatrix = new Matrix();
	// 正方形框，view坐标
	private final RectF mFrame = new RectF();
	/**
	 * The gap in px between the frame and the view's shorter edge.
	 */
	private int mHorizontalPadding;
	/**
	 * The scale at which the bitmap just covers the frame; pinching never goes below it.
	 */
	private float mMinScale;
	/**
	 * setBitmap can run before layout, when the frame is still empty. onSizeChanged then builds
	 * the matrix.
	 */
	private boolean mMatrixReady;

	private final Paint mBitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
	private final Paint mShadePaint = new Paint();
	private final Paint mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	private ScaleGestureDetector mScaleDetector;
	/**
	 * The last finger midpoint and pointer count, used to turn each MOVE into a translation delta.
	 */
	private float mLastX;
	private float mLastY;
	private int mLastPointerCount;

	public ClipImageLayout(Context context) {
		this(context, null);
	}

	public ClipImageLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		// A FrameLayout skips onDraw by default, and this view draws the image and the shade
		// itself.
		setWillNotDraw(false);
		mHorizontalPadding = DisplayUtil.dip2px(context, 20);
		mShadePaint.setColor(0x99000000);
		mBorderPaint.setColor(0xFFFFFFFF);
		mBorderPaint.setStyle(Paint.Style.STROKE);
		mBorderPaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.5f,
				getResources().getDisplayMetrics()));
		mScaleDetector = new ScaleGestureDetector(context, this);
	}

	/**
	 * 要裁剪的图
	 */
	public void setBitmap(Bitmap bitmap) {
		mBitmap = bitmap;
		mMatrixReady = false;
		initMatrix();
		invalidate();
	}

	/**
	 * 取出框内的图，边长最多 MAX_CLIP_SIZE。只读原图和当前矩阵，可在后台线程调用
	 */
	public Bitmap clip() {
		Bitmap source = mBitmap;
		if (source == null || !mMatrixReady) {
			return null;
		}
		Matrix inverse = new Matrix();
		// The inverse maps view coordinates back to bitmap pixels.
		new Matrix(mMatrix).invert(inverse);
		RectF rect = new RectF(mFrame);
		inverse.mapRect(rect);
		// Rounding can put an edge a fraction outside the bitmap, so both edges are clamped at 0.
		// Example: a mapped top-left of (-0.3, 10.6) becomes (0, 11).
		int left = Math.max(0, Math.round(rect.left));
		int top = Math.max(0, Math.round(rect.top));
		int size = Math.round(Math.min(rect.width(), rect.height()));
		// Trimmed so that left + size and top + size stay inside the bitmap; createBitmap throws
		// if the region runs past an edge.
		size = Math.min(size, Math.min(source.getWidth() - left, source.getHeight() - top));
		if (size <= 0) {
			return null;
		}
		Matrix scale = null;
		// Example: a region of 900 px gives s = 300 / 900, so the result is 300 x 300, with
		// filtering on.
		if (size > MAX_CLIP_SIZE) {
			scale = new Matrix();
			float s = (float) MAX_CLIP_SIZE / size;
			scale.setScale(s, s);
		}
		return Bitmap.createBitmap(source, left, top, size, size, scale, true);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Example: a 1080 x 1920 view with 60 px padding gives side 960 and a frame from (60, 480)
		// to (1020, 1440).
		float side = Math.min(w, h) - 2 * mHorizontalPadding;
		mFrame.set((w - side) / 2, (h - side) / 2, (w + side) / 2, (h + side) / 2);
		// The old matrix was set up for the old frame, so it is rebuilt for the new size.
		mMatrixReady = false;
		initMatrix();
	}

	/**
	 * 图刚好盖满框，居中
	 */
	private void initMatrix() {
		if (mBitmap == null || mFrame.width() <= 0) {
			return;
		}
		int bw = mBitmap.getWidth();
		int bh = mBitmap.getHeight();
		// The larger ratio makes the bitmap's shorter side fill the frame. Example: a 960 px frame
		// and a 2000 x 1000 bitmap give max(0.48, 0.96) = 0.96, so the image is drawn 1920 x 960.
		mMinScale = Math.max(mFrame.width() / bw, mFrame.height() / bh);
		mMatrix.setScale(mMinScale, mMinScale);
		// Moves the scaled bitmap's centre onto the frame's centre. In the example above the x
		// shift is 540 - 1920 / 2 = -420.
		mMatrix.postTranslate(mFrame.centerX() - bw * mMinScale / 2, mFrame.centerY() - bh * mMinScale / 2);
		mMatrixReady = true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mBitmap != null && mMatrixReady) {
			canvas.drawBitmap(mBitmap, mMatrix, mBitmapPaint);
		}
		int w = getWidth();
		int h = getHeight();
		// 框外变暗
		canvas.drawRect(0, 0, w, mFrame.top, mShadePaint);
		// The four rectangles tile the area around the frame without overlapping, so the shade is
		// the same darkness everywhere.
		canvas.drawRect(0, mFrame.bottom, w, h, mShadePaint);
		canvas.drawRect(0, mFrame.top, mFrame.left, mFrame.bottom, mShadePaint);
		canvas.drawRect(mFrame.right, mFrame.top, w, mFrame.bottom, mShadePaint);
		canvas.drawRect(mFrame, mBorderPaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mBitmap == null || !mMatrixReady) {
			return false;
		}
		// The scale detector sees every event first. The same events then drive the drag below, so
		// during a pinch the image also follows the fingers' midpoint.
		mScaleDetector.onTouchEvent(event);

		// 拖动：跟着所有手指的中点走，手指数变化时重新取起点，避免跳动
		int count = event.getPointerCount();
		int action = event.getActionMasked();
		// On POINTER_UP the lifting finger is still in the event. It is skipped so the midpoint is
		// taken over the fingers that remain.
		boolean up = action == MotionEvent.ACTION_POINTER_UP;
		float x = 0;
		float y = 0;
		int n = 0;
		for (int i = 0; i < count; i++) {
			if (up && i == event.getActionIndex()) {
				continue;
			}
			x += event.getX(i);
			y += event.getY(i);
			n++;
		}
		if (n > 0) {
			x /= n;
			y /= n;
		}
		// When a second finger lands, the midpoint jumps to halfway between the fingers.
		// Re-anchoring here keeps the next MOVE from turning that jump into a sudden pan.
		if (n != mLastPointerCount) {
			mLastX = x;
			mLastY = y;
			mLastPointerCount = n;
		}

		switch (action) {
		case MotionEvent.ACTION_MOVE:
			mMatrix.postTranslate(x - mLastX, y - mLastY);
			keepFrameCovered();
			mLastX = x;
			mLastY = y;
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Reset so that the next gesture's first event re-anchors, even if it again has a
			// single finger.
			mLastPointerCount = 0;
			break;
		}
		// Returns true so the view keeps receiving the rest of the gesture.
		return true;
	}

	@Override
	public boolean onScale(ScaleGestureDetector detector) {
		// Scale range example: with mMinScale 0.96 the allowed range is 0.96 to 3.84. At scale 3.5
		// a factor of 1.2 would reach 4.2, so the factor is cut to 3.84 / 3.5, about 1.097.
		float scale = getScale();
		float factor = detector.getScaleFactor();
		// 不小于盖满框的大小，不大于它的 MAX_ZOOM 倍
		if (scale * factor < mMinScale) {
			factor = mMinScale / scale;
		} else if (scale * factor > mMinScale * MAX_ZOOM) {
			factor = mMinScale * MAX_ZOOM / scale;
		}
		mMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
		// Scaling around the focus point can pull an edge inside the frame, so the image is
		// shifted back.
		keepFrameCovered();
		invalidate();
		return true;
	}

	@Override
	public boolean onScaleBegin(ScaleGestureDetector detector) {
		// Returning true accepts the pinch, so onScale is called for it.
		return true;
	}

	@Override
	public void onScaleEnd(ScaleGestureDetector detector) {
	}

	private float getScale() {
		float[] values = new float[9];
		mMatrix.getValues(values);
		// The matrix holds only a uniform scale plus translations, so MSCALE_X is the whole scale.
		return values[Matrix.MSCALE_X];
	}

	/**
	 * 移回去，让图始终盖满框
	 */
	private void keepFrameCovered() {
		RectF rect = new RectF(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
		mMatrix.mapRect(rect);
		float dx = 0;
		float dy = 0;
		// The image is never smaller than the frame, so on each axis at most one side can be
		// short. Example: image left at 100 and frame left at 60 gives dx = -40.
		if (rect.left > mFrame.left) {
			dx = mFrame.left - rect.left;
		} else if (rect.right < mFrame.right) {
			dx = mFrame.right - rect.right;
		}
		if (rect.top > mFrame.top) {
			dy = mFrame.top - rect.top;
		} else if (rect.bottom < mFrame.bottom) {
			dy = mFrame.bottom - rect.bottom;
		}
		mMatrix.postTranslate(dx, dy);
	}
}
