package com.zalrevan.sisa;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import com.zalrevan.sisa.ui.MyMainActivity;
import com.zalrevan.sisa.ui.SplashActivity;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
	@Test
	public void startsToMain() throws Exception {
		SplashActivity a = Robolectric.buildActivity(SplashActivity.class).setup().get();
		Intent next = null;
		for (int i = 0; i < 500 && next == null; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			next = shadowOf(a).getNextStartedActivity();
		}
		assertNotNull(next);
		assertEquals(MyMainActivity.class.getName(), next.getComponent().getClassName());
		MyMainActivity m = Robolectric.buildActivity(MyMainActivity.class, next).setup().get();
		assertNotNull(m);
	}
}
