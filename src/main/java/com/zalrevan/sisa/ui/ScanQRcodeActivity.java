/*
 * Scans a coupon QR code from the camera preview, one frame at a time. openCamera starts the
 * preview and asks for a single frame. onPreviewFrame hands the frame bytes and preview size to a
 * background decode thread, and decode posts either decode_succeeded with the text or
 * decode_failed back to the main-thread handler. A failure asks for the next frame; a success
 * passes the code to AddCouponActivity.doSubmit. The camera field is shared state: onPause
 * releases it and sets it to null, which makes the handler drop late results, and onResume reopens
 * it once a surface exists.
 */
package com.zalrevan.sisa.ui;

import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.zalrevan.sisa.R;
import com.zalrevan.sisa.util.HttpUtil;
import com.zalrevan.sisa.util.StringUtil;
import com.zalrevan.sisa.widget.TitleBar;

/**
 * 扫描优惠券二维码：相机预览的一帧交给后台线程解码，
 * 解出的码交给 AddCouponActivity.doSubmit，失败（R.id.decode_failed）时再取下一帧
 */
public class ScanQRcodeActivity extends BaseActivity implements
		SurfaceHolder.Callback, Camera.PreviewCallback {

	private SurfaceView preview;
	/**
	 * True between surfaceCreated and surfaceDestroyed; onResume uses it to decide whether the
	 * camera can open now or must wait for the surface callback.
	 */
	private boolean hasSurface;
	private Camera camera;
	/**
	 * Captured in openCamera and sent along with each frame, because decode needs the size to read
	 * the NV21 bytes.
	 */
	private int previewWidth, previewHeight;
	private HttpUtil httpUtil;

	private HandlerThread decodeThread;
	private Handler decodeHandler;
	/**
	 * Used only on the decode thread, and reset after every attempt so that state from one frame
	 * does not carry over to the next.
	 */
	private final QRCodeReader reader = new QRCodeReader();

	/**
	 * Runs on the main looper, so doSubmit and requestFrame are called on the UI thread even
	 * though decoding happens elsewhere.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// 相机已释放（界面暂停）时丢弃结果，onResume 会重新开始扫描
			if (camera == null)
				return;
			if (msg.what == R.id.decode_succeeded) {
				String code = (String) msg.obj;
				// For a code that passes isCouponCode, no further frame is requested here.
				AddCouponActivity.doSubmit(code, ScanQRcodeActivity.this,
						httpUtil, ScanQRcodeActivity.this);
				// 不是优惠码时 doSubmit 只提示，不会回调，过一会儿继续扫描
				if (!StringUtil.isCouponCode(code))
					sendEmptyMessageDelayed(R.id.decode_failed, 2000);
			} else if (msg.what == R.id.decode_failed) {
				requestFrame();
			}
		}
	};

	public Handler getHandler() {
		return handler;
	}

	@Override
	public int getLayoutId() {
		return R.layout.activity_scan_qrcode;
	}

	@Override
	public void initViews() {
		TitleBar title = (TitleBar) findViewById(R.id.titlebar_activity_scan_qrcode);
		title.setLeftImage(R.drawable.icon_back_white);
		title.setLeftText("返回");
		title.setTitleText("扫描二维码");
		title.setLeftButtonClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		preview = (SurfaceView) findViewById(R.id.sv_preview_activity_scan_qrcode);
		httpUtil = new HttpUtil(context);
	}

	@Override
	public void setupView(Bundle savedInstanceState) {
		// onPreviewFrame posts to decodeHandler, so this thread and handler must exist before the
		// first frame arrives; the thread lives until onDestroy.
		decodeThread = new HandlerThread("decode");
		decodeThread.start();
		decodeHandler = new Handler(decodeThread.getLooper()) {
			@Override
			public void handleMessage(Message msg) {
				decode((byte[]) msg.obj, msg.arg1, msg.arg2);
			}
		};
	}

	@Override
	protected void onResume() {
		super.onResume();
		SurfaceHolder holder = preview.getHolder();
		// If the surface survived the pause, the camera opens at once; otherwise surfaceCreated
		// opens it later.
		if (hasSurface) {
			openCamera(holder);
		} else {
			holder.addCallback(this);
		}
	}

	@Override
	protected void onPause() {
		// The frame callback is cleared before release so that no frame reaches onPreviewFrame
		// after the camera is gone. Setting camera to null also makes the main handler ignore
		// results still in flight.
		if (camera != null) {
			camera.setOneShotPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
		// While a surface exists, the callback stays registered so that surfaceDestroyed can still
		// reset hasSurface.
		if (!hasSurface) {
			preview.getHolder().removeCallback(this);
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Ends the decode looper; messages still waiting on it are not processed.
		decodeThread.quit();
		super.onDestroy();
	}

	private void openCamera(SurfaceHolder holder) {
		try {
			// Camera.open() returns the first back-facing camera, or null when there is none. Both
			// that case and an exception end the activity with a toast.
			camera = Camera.open();
			if (camera == null)
				throw new RuntimeException("no back-facing camera");
			camera.setPreviewDisplay(holder);
		} catch (Exception e) {
			if (camera != null) {
				camera.release();
				camera = null;
			}
			showToast("无法打开相机");
			finish();
			return;
		}
		// Rotates only the on-screen preview for portrait; the bytes passed to onPreviewFrame keep
		// the sensor orientation.
		camera.setDisplayOrientation(90);
		Camera.Parameters parameters = camera.getParameters();
		// Continuous focus is set only when the device lists it among its supported modes.
		if (parameters.getSupportedFocusModes() != null
				&& parameters.getSupportedFocusModes().contains(
						Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
			parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
			camera.setParameters(parameters);
		}
		// Read after setParameters so that the size matches what the preview will actually
		// deliver.
		Camera.Size size = camera.getParameters().getPreviewSize();
		previewWidth = size.width;
		previewHeight = size.height;
		camera.startPreview();
		requestFrame();
	}

	/**
	 * A one-shot callback delivers one frame and then unregisters, so each decode result drives
	 * the next request, and no frames pile up while one is being decoded.
	 */
	private void requestFrame() {
		if (camera != null)
			camera.setOneShotPreviewCallback(this);
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		// arg1 and arg2 carry the preview width and height along with the frame bytes.
		decodeHandler.obtainMessage(0, previewWidth, previewHeight, data)
				.sendToTarget();
	}

	/**
	 * 在解码线程上运行：预览帧（NV21）的亮度平面交给 ZXing
	 */
	private void decode(byte[] data, int width, int height) {
		Result result = null;
		try {
			// The whole frame is the crop (offset 0,0, full size). The luminance plane is the
			// first width*height bytes of NV21; for example, 640x480 gives 307200 bytes.
			PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(
					data, width, height, 0, 0, width, height, false);
			result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)));
		} catch (ReaderException e) {
			// 这一帧里没有二维码
		} finally {
			// Runs after both a found code and a ReaderException.
			reader.reset();
		}
		// One reply is posted per decoded frame, and that reply is what keeps the scan loop going.
		if (result != null) {
			Message.obtain(handler, R.id.decode_succeeded, result.getText())
					.sendToTarget();
		} else {
			Message.obtain(handler, R.id.decode_failed).sendToTarget();
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Guards against a repeated callback opening the camera twice.
		if (!hasSurface) {
			hasSurface = true;
			openCamera(holder);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		hasSurface = false;
	}
}
