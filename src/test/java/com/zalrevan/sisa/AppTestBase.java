package com.zalrevan.sisa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrevan.sisa.Interface.HttpListener;
import com.zalrevan.sisa.config.MyApp;
import com.zalrevan.sisa.ui.ClipPictureActivity;
import com.zalrevan.sisa.util.HttpBase;
import com.zalrevan.sisa.util.HttpUtil;
import com.zalrevan.sisa.util.PasswordUtil;
import com.zalrevan.sisa.widget.TitleBar;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import server.BackendServer;
import server.State;

/**
 * What the tests share: the backend replacement on loopback, which the base-URL setting points
 * the app at, and waiting on the main looper while replies come in.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	protected static final BackendServer SERVER;

	static {
		try {
			SERVER = BackendServer.start(0);
		} catch (java.io.IOException e) {
			throw new IllegalStateException(e);
		}
		System.setProperty("sisa.base_url", SERVER.baseUrl());
	}

	@Before
	public void networkUp() {
		SERVER.reset();
		// As Android tells the app when the network comes up: NetWorkReceiver sets MyApp's flag.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle(20);
	}

	/** Runs the main looper until the condition holds; fails after 15 s. */
	protected static void idleUntil(BooleanSupplier condition) {
		long deadline = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < deadline);
			idle(10);
		}
	}

	/** Runs the main looper for about the given time, letting other threads answer. */
	protected static void idle(long millis) {
		for (long i = 0; i < millis; i += 10) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			try {
				Thread.sleep(2);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** Waits for the screen that the activity starts, checks its class and returns its intent. */
	protected static Intent nextStarted(Activity from, Class<? extends Activity> expected) {
		final Intent[] next = new Intent[1];
		idleUntil(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
		assertNotNull(next[0].getComponent());
		assertEquals(expected.getName(), next[0].getComponent().getClassName());
		return next[0];
	}

	/** Opens the screen that the activity starts, as Android would. */
	protected static <T extends Activity> T openNext(Activity from, Class<T> expected) {
		return Robolectric.buildActivity(expected, nextStarted(from, expected)).setup().get();
	}

	/** The text of a TextView on the screen. */
	protected static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** The network goes down or comes back, as Android tells the app. */
	protected static void network(boolean up) {
		Context app = RuntimeEnvironment.getApplication();
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(up ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle(20);
	}

	/** Picks the item of the bottom menu just shown. */
	protected static void choose(String item) {
		Dialog menu = ShadowDialog.getLatestDialog();
		assertTrue(menu.isShowing());
		ListView items = menu.findViewById(R.id.lv_dialog_popup_order);
		idle(50);
		for (int i = 0; i < items.getCount(); i++)
			if (item.equals(items.getItemAtPosition(i))) {
				items.performItemClick(items.getChildAt(i - items.getFirstVisiblePosition()), i, i);
				idle(400);
				return;
			}
		fail("no menu item " + item);
	}

	/**
	 * A finger pulls the list down from its top and lets go. Robolectric draws no frames, so the
	 * spinner's animation is then run to its end by drawing frames past it, as the screen would.
	 */
	protected static void pull(ViewGroup refresh) {
		long t = SystemClock.uptimeMillis();
		float x = refresh.getWidth() / 2f;
		refresh.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
		for (int y = 30; y <= 410; y += 20)
			refresh.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, x, y, 0));
		refresh.dispatchTouchEvent(MotionEvent.obtain(t, t + 420, MotionEvent.ACTION_UP, x, 410, 0));
		for (int i = 0; i < refresh.getChildCount(); i++) {
			Animation a = refresh.getChildAt(i).getAnimation();
			if (a != null)
				a.setStartTime(refresh.getDrawingTime() - a.computeDurationHint() - 1);
		}
		Canvas screen = new Canvas(Bitmap.createBitmap(refresh.getWidth(), refresh.getHeight(), Bitmap.Config.ARGB_8888));
		// an animation past its end asks for one more frame before it reports its end
		refresh.draw(screen);
		refresh.draw(screen);
		idle(100);
	}

	/** Waits for the dialog with this message and returns it. */
	protected static AlertDialog dialog(String message) {
		idleUntil(() -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			return d != null && d.isShowing() && message.contentEquals(shadowOf(d).getMessage());
		});
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Taps a dialog button; the dialog hands the tap on through the main looper. */
	protected static void press(AlertDialog d, int which) {
		assertTrue(d.getButton(which).performClick());
		idle(50);
	}

	/** Waits for the toast, then forgets it so that the same text can be waited for again. */
	protected static void toast(String text) {
		idleUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
		ShadowToast.reset();
	}

	/** The title bar's right button (its children: left, title, right). */
	protected static View rightButton(TitleBar bar) {
		return bar.getChildAt(2);
	}

	/** Crops and uploads the picture in the screen the activity opened, and hands its result back. */
	protected static Intent crop(Activity from) {
		Intent toCrop = nextStarted(from, ClipPictureActivity.class);
		ClipPictureActivity clip = Robolectric.buildActivity(ClipPictureActivity.class, toCrop).setup().get();
		idle(100);
		clip.findViewById(R.id.tv_clip_activity_clip_picture).performClick();
		idleUntil(clip::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(clip).getResultCode());
		Intent result = shadowOf(clip).getResultIntent();
		shadowOf(from).receiveResult(toCrop, Activity.RESULT_OK, result);
		idle(50);
		return result;
	}

	/** The payment host confirms the last charge issued for this order; false when none is open. */
	protected static boolean confirmPayment(int scheduleId) {
		State state = SERVER.state();
		synchronized (state) {
			State.Order o = state.order(scheduleId);
			if (o == null || o.charge == null || o.charge.paid)
				return false;
			o.charge.paid = true;
			if (o.charge.kind.equals("reservation")) {
				o.reservation_paid = true;
				state.guide(o.guide_id).order_num++;
				if (o.coupon_code != null)
					state.coupon(o.coupon_code).used_by = o.id;
			} else {
				o.service_paid = true;
			}
			return true;
		}
	}

	/** Logs in through the app's own HttpUtil, which keeps the user in MyApp. */
	protected static void login(String account, String password) {
		final boolean[] done = new boolean[1];
		new HttpUtil(RuntimeEnvironment.getApplication()).Login(account, PasswordUtil.getMD5(password),
				HttpBase.push_token, new HttpListener.OnSimpleConnectListener() {
					@Override
					public void OnSuccess() {
						done[0] = true;
					}

					@Override
					public void OnFailure(HttpBase.ErrorCode reason) {
						throw new AssertionError(reason.toString());
					}
				});
		idleUntil(() -> done[0]);
		assertNotNull(MyApp.getInstance().getCurrentUser());
	}
}
