package com.zalrevan.sisa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.TextView;

import com.zalrevan.sisa.Interface.HttpListener;
import com.zalrevan.sisa.config.MyApp;
import com.zalrevan.sisa.util.HttpBase;
import com.zalrevan.sisa.util.HttpUtil;
import com.zalrevan.sisa.util.PasswordUtil;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.BackendServer;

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
		assertNotNull(MyApp.getInstance().getUser_2());
	}
}
